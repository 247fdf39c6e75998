// Stand-in for the NewRelic monitoring agent (not served by any registry): called members only. It reports nowhere.
package com.newrelic.agent.android;

import android.app.Application;

public class NewRelic {
    private final String token;

    private NewRelic(String token) {
        this.token = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public void start(Application application) {
    }
}
