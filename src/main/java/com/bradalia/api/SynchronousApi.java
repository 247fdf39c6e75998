package com.bradalia.api;

import com.bradalia.app.App;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import proguard.annotation.KeepName;

/**
 * Turns a callback-style AugustApi call into a blocking one: the named method is found by
 * reflection, invoked on App's API with an extra Callback to onResponseReceived, and the caller
 * waits on a fresh latch that this callback releases. The instance lock serializes calls.
 */
public class SynchronousApi {
    private static final LogUtil LOG = LogUtil.getLogger(SynchronousApi.class);
    private CountDownLatch waitLatch;

    // calls the named AugustApi method with the given args plus a callback, then waits up to 30s for the response
    public synchronized AugustApi.Request sendAndWait(String apiMethodName, Object ... apiArgs) throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException {
        Callback onResponse = new Callback(this, "onResponseReceived", AugustApi.Response.class);
        Object[] argsWithCallback = new Object[apiArgs.length +1];
        Class[] argClasses = new Class[apiArgs.length + 1];
        for (int i = 0; i < apiArgs.length; i++) {
            argsWithCallback[i] = apiArgs[i];
            // Lookup uses each argument's runtime class, so a null argument throws here and an
            // Integer argument will not match an int parameter.
            argClasses[i] = apiArgs[i].getClass();
        }
        argsWithCallback[apiArgs.length] = onResponse;
        argClasses[apiArgs.length] = Callback.class;
        Method method = null;
        try {
            method = AugustApi.class.getMethod(apiMethodName, argClasses);
        }
        catch (NoSuchMethodException e) {
            LOG.error("Couldn't find method {} with args {}", apiMethodName, argClasses);
            throw e;
        }
        waitLatch = new CountDownLatch(1);

        AugustApi.Request request = (AugustApi.Request) method.invoke(App.getApi(), argsWithCallback);
        try {
            // Waits at most 30000 ms; the result is ignored, so the Request is returned whether or
            // not a response came.
            waitLatch.await(30000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOG.warn("sendAndWait was interrupted");
            Thread.currentThread().interrupt();
        }
        return request;
    }

    /**
     * Lock for the notify in onResponseReceived; sendAndWait waits on waitLatch.
     */
    private Object obj = new Object();

    @KeepName
    public void onResponseReceived(AugustApi.Response response) {
        // Not synchronized, so it can run while sendAndWait holds the lock.
        waitLatch.countDown();
        synchronized (obj) {
            obj.notifyAll();
        }
    }
}
