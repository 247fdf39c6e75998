/*
 * Runs Callback objects after an optional delay. An instance built with a Looper posts them to
 * that Looper's thread through a Handler, and getInstance returns one on the main looper. An
 * instance from create runs them on its own single-thread scheduled executor instead. Each
 * scheduled callback is kept in a map keyed by its hashCode until its Runner starts, which lets
 * runLaterOnce skip a callback that is already pending. All map access is synchronized on the map.
 */
package com.bradalia.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CallbackHandler {

    /**
     * Shared instance whose callbacks run on the main thread.
     */
    static CallbackHandler g_handler = new CallbackHandler(Looper.getMainLooper());

    /**
     * Only create sets executor, and only the Looper constructor sets _handler. Each instance uses
     * whichever one is non-null.
     */
    private ScheduledExecutorService executor;
    private Handler _handler;

    private CallbackHandler() {
    }

    public CallbackHandler(Looper looper) {
        _handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // Messages come only from run(), which always places a Runner in obj.
                Runnable runnable = (Runnable)msg.obj;
                runnable.run();
            }
        };
    }

    public static CallbackHandler create() {
        CallbackHandler handler = new CallbackHandler();
        handler.executor = Executors.newSingleThreadScheduledExecutor();
        return handler;
    }

    public static CallbackHandler getInstance() {
        return g_handler;
    }


    /**
     * Callbacks whose hashCodes are equal share one entry, so runLaterOnce treats them as the same
     * pending callback.
     */
    private Map<Integer,com.bradalia.util.Callback> _callbacks = new HashMap<>();


    class Runner implements Runnable {
        com.bradalia.util.Callback callback;
        Object[] args;
        Runner(com.bradalia.util.Callback cb, Object... arguments) {
            callback = cb;
            args = arguments;
        }
        @Override
        public void run() {
            // remove from map before calling
            synchronized (_callbacks) {
                // The entry is removed before execution, so a callback that calls runLaterOnce on
                // itself gets rescheduled rather than skipped.
                _callbacks.remove(callback.hashCode());
            }
            callback.execute(args);
        }
    }

    /** Hands what r throws to the thread's uncaught-exception handler, not to a Future nobody reads. */
    private static Runnable reportingFailures(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    Thread current = Thread.currentThread();
                    current.getUncaughtExceptionHandler().uncaughtException(current, t);
                }
            }
        };
    }

    public void run(com.bradalia.util.Callback callback, Object... args) {
        Runner runner = new Runner(callback,args);
        synchronized (_callbacks) {
            // Registering here also makes runLaterOnce skip this callback until it has run.
            _callbacks.put(callback.hashCode(),callback);
        }
        if ( _handler!=null) {
            _handler.sendMessage(_handler.obtainMessage(0,runner));
        } else {
            executor.submit(reportingFailures(runner));
        }
    }

    /**
     * time is in milliseconds. Unlike runLaterOnce, this always schedules, even when the same
     * callback is already pending.
     */
    public void runLater(com.bradalia.util.Callback cb, long time, Object... args) {
        Runner runner = new Runner(cb,args);
        synchronized (_callbacks) {
            _callbacks.put(cb.hashCode(),cb);
        }
        if ( _handler!=null) {
            _handler.postDelayed(runner, time);
        } else {
            executor.schedule(reportingFailures(runner), time, TimeUnit.MILLISECONDS);
        }
    }

    public void runLaterOnce(com.bradalia.util.Callback cb, long time, Object... args) {
        synchronized (_callbacks) {
            // The check and the put share one lock, so two concurrent callers cannot both
            // schedule. Example: two calls within the delay schedule once. runLater then repeats
            // the put, which is harmless.
            if ( _callbacks.containsKey(cb.hashCode()))
                return;
            _callbacks.put(cb.hashCode(),cb);
        }
        runLater(cb,time,args);
    }
}
