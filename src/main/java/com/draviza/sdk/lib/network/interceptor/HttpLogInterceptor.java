/*
 * Logs a line before and after each OkHttp call, at the java.util.logging level in loggerLevel,
 * under the logger named by the tag. The request line goes out before proceeding and the status
 * line, with the elapsed time, after the response arrives. Nothing is logged while the level is
 * NONE.
 */
package com.draviza.sdk.lib.network.interceptor;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each call's request line and response status (and headers from HEADERS on) to a
 * java.util.logging logger.
 */
public class HttpLogInterceptor implements Interceptor {

    /**
     * Compared by declaration order: HEADERS and BODY both add headers here, so BODY logs the same
     * as HEADERS in this class.
     */
    public enum LogLevel {
        NONE, BASIC, HEADERS, BODY
    }

    /**
     * Volatile, so a setLevel from another thread is seen by the next call.
     */
    protected volatile LogLevel level = LogLevel.NONE;
    protected Level loggerLevel = Level.INFO;
    protected final Logger logger;

    public HttpLogInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public void setLoggerLevel(Level level) {
        loggerLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // With NONE the call passes straight through, skipping the timer and both log lines.
        if (level == LogLevel.NONE) {
            return chain.proceed(request);
        }
        logger.log(loggerLevel, "--> " + request.method() + " " + request.url()
                + (level.compareTo(LogLevel.HEADERS) >= 0 ? "\n" + request.headers() : ""));
        // Elapsed time is nanoseconds divided by 1,000,000 with integer division, so 2,750,000 ns
        // logs as 2ms.
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        // Logged only after proceed returns; if proceed throws, only the request line was written.
        logger.log(loggerLevel, "<-- " + response.code() + " " + request.url() + " ("
                + (System.nanoTime() - start) / 1000000 + "ms)"
                + (level.compareTo(LogLevel.HEADERS) >= 0 ? "\n" + response.headers() : ""));
        return response;
    }
}
