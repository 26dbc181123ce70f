package com.draviza.sdk.lib.network.callback;

import okhttp3.Callback;

/**
 * Base of the SDK's OkHttp callbacks.
 */
public abstract class BaseCallback implements Callback {
}
