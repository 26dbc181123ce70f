/*
 * Stand-in for the Facebook SDK (CallbackManager): hands the login screen's activity result to
 * the callback LoginManager registered.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;

    public interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    private ResultHandler handler;

    public void register(ResultHandler resultHandler) {
        handler = resultHandler;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || handler == null) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
