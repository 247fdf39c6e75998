/*
 * Keeps one lock's connection up for one owner by polling on the handler. connect marks the
 * watchdog active, starts the lock connecting and records when waiting began. It then schedules
 * onCheckConnectionState, which reschedules itself every TIMEOUT ms while the watchdog stays
 * connected and the lock stays authorized. If no secure connection appears within the reconnect
 * timeout, the owner gets onConnectTimeout and the lock connects again. Once the connection is
 * secure, keep-alive mode requests the status of an inactive lock. disconnect clears the flag, so
 * the next check stops rescheduling.
 */
package com.bradalia.lock;

import com.bradalia.app.CallbackHandler;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import proguard.annotation.KeepName;

/**
 * Implements a watchdog to keep a comm lock connection secured
 */

public class AugustLockConnectionWatchdog {

    private static final LogUtil LOG = LogUtil.getLogger(AugustLockConnectionWatchdog.class);

    static final long TIMEOUT = 2000; 

    /**
     * Held per watchdog. Each connect call sets it for this watchdog only.
     */
    long _waitingTimeout = 0;

    CallbackHandler _handler;
    AugustLockComm _lock;
    AugustLockCallback _owner;
    AugustLockComm.ConnectionStrategy _autoReconnect;
    boolean _bConnect;
    boolean _bKeepAlive;

    Callback onCheckConnectionState = new Callback(this, "onCheckConnectionState");

    long _waitingStartTime;

    public AugustLockConnectionWatchdog(CallbackHandler handler, AugustLockComm lock, AugustLockCallback owner) {
        _handler = handler;
        _lock = lock;
        _owner = owner;
        _autoReconnect = AugustLockComm.ConnectionStrategy.CONNECTION_SIMPLE;
        LOG.debug("Watchdog " + _owner + " created: watching lock " + lock.getName());
    }

    public AugustLockComm.ConnectionStrategy getConnectionStrategy() {
        return _autoReconnect;
    }

    /**
     * Does nothing while already connected, so a later caller cannot change the strategy,
     * keep-alive flag or timeout until disconnect.
     */
    synchronized public void connect(AugustLockComm.ConnectionStrategy connStrategy, long reconnectTimeout, boolean bKeepAlive)
    {
        if (!_bConnect) {
            _bConnect = true;
            _bKeepAlive = bKeepAlive;
            LOG.debug("Watchdog " + _owner + " connecting to lock: " + _lock.getName());
            _autoReconnect = connStrategy;
            _lock.connect();
            _waitingStartTime = System.currentTimeMillis();
            _waitingTimeout = reconnectTimeout;
            watch();
        }
    }

    synchronized public void disconnect()
    {
        if (_bConnect) {
            _bConnect = false;
            _autoReconnect = AugustLockComm.ConnectionStrategy.CONNECTION_SIMPLE;
            _lock.disconnect();
            LOG.debug("Watchdog " + _owner + " disconnecting from lock: " + _lock.getName());
        }
    }

    public boolean isConnected()
    {
        return _lock.isConnectedSecurely();
    }
    
    @KeepName
    public void onCheckConnectionState()
    {
        boolean bWatch = false;
        synchronized (this) {
            if (_bConnect) {
                if (_lock.isAuthorizedToConnect()) {
                    if (!_lock.isConnectedSecurely()) {
                        // Example: with reconnectTimeout 5000 and checks every 2000 ms, elapsed
                        // 2000 and 4000 stay within the limit, and at 6000 it reconnects and
                        // restarts the clock.
                        if (System.currentTimeMillis() - _waitingStartTime > _waitingTimeout) {
                            _waitingStartTime = System.currentTimeMillis();
                            bWatch = true;
                        }
                    } else {
                        // Check to get the current status of the lock
                        if (_bKeepAlive && !_lock.isActive()) {
                            _lock.requestLockStatus(false);
                        }
                    }
                    // Not reached when disconnected or not authorized, which ends polling.
                    watch();
                }
            }
        }

        // Runs outside the monitor, so the owner callback and the reconnect do not hold this
        // watchdog's lock.
        if (bWatch) {
            LOG.debug("Watchdog, connection timeout reconnecting to lock: {}", _lock.getName());
            _owner.onConnectTimeout(_lock);
            _lock.connect();
        }
    }

    protected void watch()
    {
        _handler.runLaterOnce(onCheckConnectionState, TIMEOUT);
    }
}
