/*
 * Callback told whether the screen has turned off or back on.
 */
package com.bradalia.app;

public interface IPowerOff
{
    void onScreenOff(boolean bScreenOff);
}
