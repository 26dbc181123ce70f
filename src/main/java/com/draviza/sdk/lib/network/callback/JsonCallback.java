/*
 * Turns an OkHttp response into one JSONObject and reports the result to the subclass on the
 * Android main thread. A non-200 status, an unparsable body and a transport error each become
 * onFailure(code, msg), with -1 as the code for transport errors.
 */
package com.draviza.sdk.lib.network.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCallback extends BaseCallback {
    /**
     * Bound to the main looper, so onSuccess and onFailure(int, String) run on the UI thread, not
     * on OkHttp's worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onFailure(int code, String msg);

    public abstract void onSuccess(JSONObject json);

    @Override
    public void onFailure(Call call, IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(-1, e.getMessage());
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // Only status 200 counts as success; for example, a 404 with message "Not Found"
            // becomes onFailure(404, "404:Not Found").
            if (response.code() != 200) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFailure(response.code(), response.code() + ":" + response.message());
                    }
                });
                return;
            }
            // The body must be a single JSON object; an array or non-JSON text throws
            // JSONException.
            final JSONObject object = new JSONObject(response.body().string());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(object);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFailure(response.code(), "Server exception");
                }
            });
        } catch (IOException e) {
            // A body cut off while it is read is a transport failure.
            onFailure(call, e);
        } finally {
            // Closing releases the connection; the posted Runnables read only the status code and
            // message, which remain available after close.
            if (response.body() != null) {
                response.close();
            }
        }
    }
}
