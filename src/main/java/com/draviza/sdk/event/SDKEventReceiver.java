package com.draviza.sdk.event;

/**
 * Receives the SDK's events (see EventPublisher). A detached receiver gets no more events.
 */
public abstract class SDKEventReceiver {
    private volatile boolean detached = false;

    /**
     * Called on the publishing thread with the event id and its parameters.
     */
    public abstract void onEvent(int eventId, Object... params);

    public void detach() {
        detached = true;
    }

    public boolean isDetached() {
        return detached;
    }
}
