package com.kr.samguk.google.base;

/**
 * Handles one Unity message id; param is the message's string payload.
 */
public interface IUnityMsgListener {
    void OnCall(String param);
}
