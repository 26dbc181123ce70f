/*
 * Logs request and response bodies instead of the request and status lines: it overrides intercept
 * entirely, so the parent's logging does not run. Any level other than NONE, including BASIC, logs
 * both bodies.
 */
package com.draviza.sdk.lib.network.interceptor;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs request and response bodies (from BASIC on) to a java.util.logging logger.
 */
public class LogInterceptor extends HttpLogInterceptor {

    public LogInterceptor(String tag) {
        super(tag);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == LogLevel.NONE) {
            return chain.proceed(request);
        }
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            // Writes the body into a separate buffer, leaving the request to be sent untouched;
            // the buffer's bytes are then decoded as UTF-8.
            request.body().writeTo(buffer);
            logger.log(loggerLevel, "request body: " + buffer.readUtf8());
        }
        Response response = chain.proceed(request);
        // peekBody copies at most 1,048,576 bytes and leaves the response body unread for the
        // caller.
        logger.log(loggerLevel, "response body: " + response.peekBody(1024 * 1024).string());
        return response;
    }
}
