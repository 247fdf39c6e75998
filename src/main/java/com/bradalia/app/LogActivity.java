package com.bradalia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bradalia.util.LogUtil;

/**
 * Activity which provides user access to the app's internal log
 */
public class LogActivity extends ServiceActivity
{
    private static final LogUtil LOG = LogUtil.getLogger(LogActivity.class);

    /**
     * Caps how many recent messages are loaded, both at start and when filtering.
     */
    private static final int MAX_LOG_MESSAGES_TO_SHOW = 200;

    TextView _logText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LOG.info("Creating the LogActivity");

        setContentView(R.layout.logview);

        _logText = (TextView) findViewById(R.id.logView);

        // Populate with the current logs since this is Activity start
        String logMessages = LogUtil.getRecentMessages(MAX_LOG_MESSAGES_TO_SHOW, null /* strTagFilter */);
        _logText.setText(logMessages);
    }

    /**
     * Event triggered when user clicks "Clear Displayed Logs" button
     */
    public void onClickClearLog(View view)
    {
        LOG.info("User clicked 'Clear Displayed Logs' button");
        // Clears only the text view. The stored log is untouched, so filtering reloads it.
        _logText.setText("");
    }

    /**
     * Event triggered when user clicks "Filter Logs" button
     */
    public void onClickFilter(View view)
    {
        LOG.info("User clicked 'Filter Logs' button");

        EditText field = (EditText)findViewById(R.id.tagFilter);
        String filter  = field.getText().toString();

        // The field text is passed as typed, including an empty string.
        String logMessages = LogUtil.getRecentMessages(MAX_LOG_MESSAGES_TO_SHOW, filter);
        _logText.setText(logMessages);
    }

    /**
     * Event triggered when user clicks "Upload Logs" button
     */
    public void onClickSend(View view)
    {
        LOG.info("User clicked 'Upload Logs' button");
        sendLog();
    }
}
