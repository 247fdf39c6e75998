/*
 * Once the service finishes its post-sign-in handling, opens calibration for the lock just
 * provisioned. The constructor asks to wait for requests, and onSignInComplete then runs
 * completeProvision through the current activity.
 */
package com.bradalia.app;

import com.bradalia.service.AugustService;
import com.bradalia.util.Callback;

import java.util.HashMap;
import java.util.Map;

import proguard.annotation.KeepName;

/* This class is setup as a PostSignInHandler to automatically advance to calibration once sign-in handling completes */
public class ProvisionPostSignInHandler extends PostSignInHandler {
    String _lockId;
    Callback completeProvision = new Callback(this, "completeProvision");

    ProvisionPostSignInHandler(String lockId, AugustService service) {
        super(service);
        _lockId = lockId;
        setWaitForRequests(true);
    }

    @Override
    public void onSignInComplete() {
        _service.getCurrentActivity().runUIMethod(completeProvision);
    }

    @KeepName
    public void completeProvision() {
        _service.getCurrentActivity().showWaitingMessage(null, false);
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("LOCK_ID", _lockId);
        m.put("NEW_LOCK", true);
        // The lock id and a true NEW_LOCK flag are passed as parameters to CalibrationActivity.
        _service.getCurrentActivity().callActivityAndClearStackWithParams(CalibrationActivity.class, m);
    }
}
