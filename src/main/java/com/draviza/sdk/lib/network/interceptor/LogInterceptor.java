package com.draviza.sdk.lib.network.interceptor;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs request and response bodies at BODY level to a java.util.logging logger.
 */
public class LogInterceptor implements Interceptor {

    public enum LogLevel {
        NONE, BODY
    }

    private volatile LogLevel level = LogLevel.NONE;
    private Level loggerLevel = Level.INFO;
    private final Logger logger;

    public LogInterceptor(String tag) {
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
        if (level == LogLevel.NONE) {
            return chain.proceed(request);
        }
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            logger.log(loggerLevel, "request body: " + buffer.readUtf8());
        }
        Response response = chain.proceed(request);
        logger.log(loggerLevel, "response body: " + response.peekBody(1024 * 1024).string());
        return response;
    }
}
