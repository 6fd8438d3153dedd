package com.bratatra.pixota.model;

/**
 * Receives the events that AppState raises, each with its data or null.
 */
public interface StateListener {

    /**
     * Called from the outbox transfer thread and the SMS receiving thread as well, not only the UI
     * thread.
     */
    void handleEvent(String event, Object data);
}
