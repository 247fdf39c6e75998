// Stand-in for the Crashlytics crash-reporting library (not served by any registry): called members only.
// It reports nowhere; logged exceptions go to standard error.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }

    public static void logException(Throwable e) {
        System.err.println("[Crashlytics stand-in] " + e);
    }
}
