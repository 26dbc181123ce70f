/*
 * Stand-in for Unity's UnityPlayer: UnitySendMessage logs each message the game's scripts would
 * receive and keeps it in `messages` (newest last) for tests and the start to read.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
        messages.add(message);
    }
}
