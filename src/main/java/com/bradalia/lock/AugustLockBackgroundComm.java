/*
 * Queues background operations per lock id and drives them to completion on handler-scheduled
 * passes. addOp records at most one AUTO_UNLOCK per lock and schedules executeOps. Each pass walks
 * every lock id, connects to the lock, and moves each PendingOp from PENDING (send or retry the
 * unlock) to COMPLETED (hold the connection for a while) to FINISHED (removed). Empty queues are
 * dropped from the map and the lock is disconnected. Passes repeat every PENDING_TIMEOUT ms until
 * no queue remains. init must run before addOp, since it supplies the service, handler and lock
 * manager.
 */
package com.bradalia.lock;

import android.content.Context;
import android.os.Vibrator;

import com.bradalia.app.CallbackHandler;
import com.bradalia.ble.BLEOperation;
import com.bradalia.service.AugustService;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import proguard.annotation.KeepName;

/**
 * This class manages the background connection to lock
 */

public class AugustLockBackgroundComm implements AugustLockCallback {
    private static final LogUtil LOG = LogUtil.getLogger(AugustLockBackgroundComm.class);

    /**
     * Maps a lock id to its queue. This map is also the outer lock for every map change, and addOp
     * and executeOps take it before any queue's own lock.
     */
    Map<String, List<PendingOp>> _operationMap;
    AugustService _service;
    CallbackHandler _handler;
    AugustLockManager _manager;

    Callback executeOps = new Callback(this, "executeOps");

    /**
     * Delay in ms between scheduled passes while any queue remains.
     */
    long PENDING_TIMEOUT = 2000;
    /**
     * How long, in ms, a completed operation keeps the connection before it is marked FINISHED.
     */
    long PENDING_CONNECTION_TIMEOUT = 5000;

    /**
     * Pending Operation
     */
    public enum Operation {
        AUTO_UNLOCK,
    }

    public enum PendingOpState {
        PENDING,
        COMPLETED,
        FINISHED
    }
    /**
     * op stays null until the command has been sent. connectionTimeout is an absolute
     * System.currentTimeMillis deadline and stays 0 until the command completes.
     */
    public class PendingOp {
        Operation opCode;
        BLEOperation op;
        long connectionTimeout;
        PendingOpState state = PendingOpState.PENDING;
    }

    public AugustLockBackgroundComm()
    {
        _operationMap = new HashMap<>();
    }

    public void init(AugustService service, AugustLockManager manager)
    {
        _service = service;
        _handler = service.getHandler();
        _manager = manager;
    }

    /**
     * Creates and stores an empty queue when id is missing, so even hasOp adds an entry; later
     * executeOps passes drop empty entries.
     */
    protected List<PendingOp> getQueue(String id)
    {
        List<PendingOp> queue;
        synchronized (_operationMap) {
            queue = _operationMap.get(id);
            if (queue == null) {
                queue = new ArrayList<>();
                _operationMap.put(id, queue);
            }
        }
        return queue;
    }

    public void addOp(String id, Operation op) {
        synchronized (_operationMap) {
            List<PendingOp> queue = getQueue(id);

            synchronized (queue) {
                addOp(queue, op);
            }
        }
        // Schedules a pass right away, even when the op was already queued.
        _handler.runLaterOnce(executeOps, 0);
    }

    public boolean hasOp(String id, Operation op)
    {
        List<PendingOp> queue = getQueue(id);

        synchronized (queue) {
            return findOp(queue, op) != null;
        }
    }

    /**
     * Returns the op when a new entry was added, or null when an AUTO_UNLOCK was already queued,
     * so each queue holds at most one AUTO_UNLOCK.
     */
    protected Object addOp(List<PendingOp> queue, Operation op) {
        switch (op) {
            case AUTO_UNLOCK:
                if (findOp(queue, Operation.AUTO_UNLOCK) == null) {
                    PendingOp pendingOp = new PendingOp();
                    pendingOp.opCode = op;
                    queue.add(pendingOp);
                    break;
                }
                // already queued: report nothing added
            default:
                op = null;
                break;
        }
        return op;
    }

    /**
     * Returns the matching Operation constant itself rather than the PendingOp, or null when
     * nothing matches.
     */
    protected Object findOp(List<PendingOp> queue, Operation op) {
        synchronized (queue) {
            for (PendingOp pOp: queue) {
                if (pOp.opCode.equals(op)) {
                    return op;
                }
            }
        }
        return null;
    }

    /**
     * The executeOps Callback binds this method by name, so renaming it breaks scheduling. Lock
     * ids the manager cannot resolve keep their queue and are tried again on the next pass.
     */
    @KeepName
    public void executeOps()
    {
        synchronized (_operationMap) {
            Set<String> lockIds = _operationMap.keySet();
            List<String> finished = null;
            for (String lockId : lockIds) {
                AugustLockComm lock = _manager.getLockById(lockId);
                List<PendingOp> queue = getQueue(lockId);
                if (lock != null && queue.size() > 0) {
                    executeOps(lock, queue);
                }
                if (queue.size() == 0) {
                    if (finished == null) {
                        finished = new ArrayList<>();
                    }
                    finished.add(lockId);
                }
            }
            // Removal waits until after the loop because removing from the map while iterating its
            // keySet would throw ConcurrentModificationException.
            if (finished != null) {
                for (String lockId : finished) {
                    _operationMap.remove(lockId);
                }
            }
            if (_operationMap.size() > 0) {
                _handler.runLaterOnce(executeOps, PENDING_TIMEOUT);
            } else {
                LOG.debug("Background comm handler is exiting..., no more operations.");
            }
        }
    }

    /**
     * If the connect attempt leaves the lock unconnected, this returns early and leaves the queue
     * untouched for the next pass.
     */
    public void executeOps(AugustLockComm lock, List<PendingOp> queue)
    {
        if (lock == null) {
            return;
        }

        synchronized (queue) {
            // Connect to get the status of the lock
            _service.getLockManager().connect(lock, this, AugustLockComm.ConnectionStrategy.CONNECTION_SIMPLE);

            if (!lock.isConnected()) {
                return;
            }

            // i advances only when an entry stays as it is. An entry just moved to COMPLETED, or
            // just retried, is examined again at the same index. A FINISHED entry is removed, so
            // the next one shifts into i.
            for (int i = 0; i < queue.size(); ) {
                PendingOp pop = queue.get(i);

                switch (pop.state) {
                    case PENDING:
                        switch (pop.opCode) {
                            case AUTO_UNLOCK:
                                if (pop.op == null) {
                                    LOG.debug("auto-unlock command queued for lock {}", lock.getName());
                                    pop.op = lock.autoUnlock();
                                    ++i;
                                } else {
                                    AugustLockOperation op = (AugustLockOperation)pop.op;
                                    if (op.isComplete()) {
                                        LOG.debug("auto-unlock command complete for lock {}", lock.getName());
                                        Vibrator vibrator = (Vibrator)_service.getSystemService(Context.VIBRATOR_SERVICE);
                                        vibrator.vibrate(1000);

                                        // Initialize the connection timeout
                                        if (pop.connectionTimeout == 0) {
                                            // Set only once. Completion at time T gives T + 5000.
                                            // With passes 2000 ms apart, the entry stays COMPLETED
                                            // at T+2000 and T+4000, turns FINISHED at T+6000, and
                                            // is removed on the pass after that.
                                            pop.connectionTimeout = PENDING_CONNECTION_TIMEOUT + System.currentTimeMillis();
                                        }

                                        // Change the state to COMPLETED
                                        pop.state = PendingOpState.COMPLETED;
                                    } else if (lock.isOperationPending(op)) {
                                        ++i;
                                    } else {
                                        // operation no longer pending, retry
                                        LOG.debug("auto-unlock command retry for lock {}", lock.getName());
                                        lock.retryOperation(op);
                                    }
                                }
                                break;
                        }
                        break;
                    case COMPLETED:
                        // wait until the connection timeout expires
                        if (System.currentTimeMillis() > pop.connectionTimeout) {
                            pop.state = PendingOpState.FINISHED;
                        }
                        ++i;
                        break;
                    case FINISHED:
                        queue.remove(i);
                        break;
                }
            }
            if (queue.size() == 0) {
                // Drops the connection once nothing is left for this lock; the caller then removes
                // the empty queue from the map.
                _service.getLockManager().disconnect(lock, this);
            }
        }
    }

    /**
     * Lock callbacks are ignored here; progress is tracked by polling in executeOps.
     */
    @Override
    public void onConnectTimeout(AugustLockComm lock) {

    }

    @Override
    public void onScanTimeout() {

    }

    @Override
    public void onUpdateLocks() {

    }

    @Override
    public void onUpdateLockStatus(AugustLockComm lock) {

    }
}
