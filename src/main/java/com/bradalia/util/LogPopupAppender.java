/*
 * Logback appender that, when the error-popup debug setting is on, shows each ERROR event as an
 * alert dialog on the most recent activity. Other levels are ignored, nothing is shown when no
 * activity is available, and as with any AppenderBase, events reach append only once the appender
 * is started.
 */
package com.bradalia.util;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.bradalia.app.App;
import com.bradalia.app.BaseActivity;
import com.bradalia.app.R;

public class LogPopupAppender extends AppenderBase<ILoggingEvent> {
    private Context _appContext;

    public LogPopupAppender(Context appContext) {
        _appContext = appContext;
    }

    @Override
    protected void append(ILoggingEvent event) {
        if (App.getSettings()._debugSettings.showPopupOnError) {
            if (event.getLevel() == Level.ERROR) {
                BaseActivity activity = BaseActivity.getMostRecentActivity();
                if (activity != null) {
                    String title = _appContext.getString(R.string.GENERAL_ERROR);
                    // getMessage returns the message pattern before argument substitution, so {}
                    // placeholders appear as written under the logger name.
                    String message = event.getLoggerName() + "\n" + event.getMessage();
                    activity.showAlertDialog(title, message);
                }
            }
        }
    }
}
