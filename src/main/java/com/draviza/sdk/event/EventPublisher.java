/*
 * Delivers each published event to every registered receiver that is not detached, calling them
 * one after another on the caller's thread. The single instance comes from the Holder idiom, so it
 * is created on the first instance() call.
 */
package com.draviza.sdk.event;

import com.draviza.sdk.SdkCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each event to the receivers registered through DraviZaSdk.registerSDKEventReceiver, on
 * the publishing thread.
 */
public class EventPublisher {

    private EventPublisher() {
    }

    public static EventPublisher instance() {
        return Holder.INSTANCE;
    }

    public void publish(int eventId, Object... params) {
        // The list is shared with registration code and locked on itself; copying it under the
        // lock lets receivers register or unregister during delivery, and onEvent runs outside the
        // lock.
        List<SDKEventReceiver> receivers = SdkCore.defaultSdk().getEventReceivers();
        List<SDKEventReceiver> copy;
        synchronized (receivers) {
            copy = new ArrayList<SDKEventReceiver>(receivers);
        }
        for (SDKEventReceiver receiver : copy) {
            // Detachment is checked at delivery time, so a receiver detached after the copy was
            // taken still gets nothing.
            if (!receiver.isDetached()) {
                receiver.onEvent(eventId, params);
            }
        }
    }

    private static class Holder {
        static final EventPublisher INSTANCE = new EventPublisher();
    }
}
