// Stand-in for Play services' ConnectionResult (not served by any registry): called members only.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
