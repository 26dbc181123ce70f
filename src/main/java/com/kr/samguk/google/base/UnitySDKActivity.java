package com.kr.samguk.google.base;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The Unity bridge: Unity calls OnUnityMessage(msgId, param), which runs the listener registered
 * for msgId; SendMsgToUnity hands "msgId|msg" back to Unity.
 */
public abstract class UnitySDKActivity extends UnityPlayerActivity {
    public static final String UNITY_OBJECT = "SDKManager";
    public static final String UNITY_METHOD = "OnSDKMessage";

    private final Map<Integer, IUnityMsgListener> listeners = new HashMap<Integer, IUnityMsgListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RegisterEventListeners();
    }

    protected abstract void RegisterEventListeners();

    protected void RegisterListener(int msgId, IUnityMsgListener listener) {
        listeners.put(msgId, listener);
    }

    /**
     * Called by Unity. A message id without a listener is ignored.
     */
    public void OnUnityMessage(int msgId, String param) {
        IUnityMsgListener listener = listeners.get(msgId);
        if (listener != null) {
            listener.OnCall(param);
        }
    }

    public void SendMsgToUnity(int msgId, String msg) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, msgId + "|" + msg);
    }
}
