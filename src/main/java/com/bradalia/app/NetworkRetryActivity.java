/*
 * Network-error screen with the next button hidden. Tapping Retry pings the API behind a waiting
 * message. The screen closes only when the ping returns a response that is neither a 404 nor a 5xx
 * status.
 */
package com.bradalia.app;

import android.os.Bundle;
import android.view.View;

import com.bradalia.api.AugustApi;
import com.bradalia.util.LogUtil;

import proguard.annotation.KeepName;

public class NetworkRetryActivity extends FormActivity
{
    private static final LogUtil LOG = LogUtil.getLogger(NetworkRetryActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setLayout(R.layout.single_form);
        setActionBarLayout(R.layout.submit_actionbar);
        super.onCreate(savedInstanceState);

        findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
        initFieldsLayout(R.layout.network_error);

        setTitle(getString(R.string.NETWORK_ERROR_TITLE));

        init();
    }

    /**
     * Overridden empty, so the base activity's service-connected behaviour does not run here.
     */
    @Override
    protected void onServiceConnected()
    {
        // do nothing
    }

    /**
     * Routes the ping reply to onResponseRetry by name.
     */
    com.bradalia.util.Callback onResponseRetry = new AugustApi.ApiCallback(this, "onResponseRetry");

    public void onClickRetry(View v)
    {
        LOG.info("User clicked the 'Retry' button");
        App.getApi().ping(onResponseRetry);
        showWaitingMessage(getString(R.string.RETRYING), true);
    }

    @KeepName
    public void onResponseRetry(AugustApi.Response resp)
    {
        showWaitingMessage(getString(R.string.RETRYING), false);

        // For example, status 200 finishes the activity, while 404, 503 or no response at all
        // keeps it open for another retry.
        if(resp.response == null || resp.response.getStatusLine().getStatusCode() == 404 || resp.response.getStatusLine().getStatusCode() >= 500)
        {
            //  no response, a 404 or a 500 level error from the ping, so don't finish this activity.
        }
        else
        {
            finish();
        }
    }
}
