package com.bratatra.pixota.ui;

/**
 * A background task that loads the thumbnails of a page and can be cancelled.
 */
public abstract class LoaderTask implements Runnable {

    /**
     * Stops the task and notifies the lock.
     */
    protected abstract void cancel();

    /**
     * Sets the object that cancel() notifies.
     */
    protected abstract void setLock(Object lock);

    protected abstract boolean isFinished();
}
