/*
 * Holds two custom permission name strings as constants in a nested permission class.
 */
package com.bradalia.app;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.bradalia.app.permission.C2D_MESSAGE";
        public static final String GEOFENCE_OPERATION="com.bradalia.app.service.AugustService.GEOFENCE_OPERATION";
    }
}
