package com.bradalia.bridge;

import com.bradalia.model.AugustLock;
import com.bradalia.util.Callback;

/**
 * Gives access to a lock model and refreshes its bridge details with a completion callback.
 */
public interface IAugustLock {

    /**
     * @return The August Lock model.
     */
    public AugustLock getAugustLock();

    /**
     * Update Bridge information.
     * @param onComplete - the function called upon completion.
     */
    public void updateBridgeInfo(final Callback onComplete);
}
