/*
 * Callback told whether the app has moved to the background or the foreground.
 */
package com.bradalia.app;

public interface ILifeCycleListener
{
    void onAppStateChanged(boolean bBackground);
}
