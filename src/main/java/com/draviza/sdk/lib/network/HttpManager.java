/*
 * Provides one shared OkHttp client through which the SDK sends requests, each carrying a common
 * set of game and device headers plus a time-based sign header. The constructor runs once, on the
 * first getInstance call. It sets up logging interceptors, 8-second timeouts and TLS 1.2 on older
 * devices, then fills a shared Headers.Builder from ApiUrls game info. Each request method, under
 * the instance lock, recomputes the sign into that builder, may set a token header, copies the
 * builder into an immutable Request and hands it to OkHttp. Token headers written to the shared
 * builder stay there for later requests of any method.
 */
package com.draviza.sdk.lib.network;

import android.os.Build;

import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.debug.DebugLog;
import com.draviza.sdk.lib.network.interceptor.HttpLogInterceptor;
import com.draviza.sdk.lib.network.interceptor.LogInterceptor;
import com.draviza.sdk.util.CryptoUtil;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.DeviceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class HttpManager {
    /**
     * Content type for every JSON body built here: post, postObject, put, deleteWithAccessToken,
     * patch and patchWithAccessToken.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set as the tag on every request built here; cancelAll cancels only calls whose tag equals
     * this value.
     */
    private static final String TAG = "bbg-req";
    private OkHttpClient client;
    /**
     * Mutable header set shared by all requests; methods write sign and token headers into it and
     * then copy it with build(), so it is only changed while holding this instance's lock.
     */
    private Headers.Builder headers;
    /**
     * Kept as fields so enableFullLogging can change their level after the client has been built.
     */
    private HttpLogInterceptor httpLogInterceptor;
    private LogInterceptor logInterceptor;

    private HttpManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // log
        httpLogInterceptor = new HttpLogInterceptor("BBGSDK");
        logInterceptor = new LogInterceptor("BBGSDK");
        // The level is chosen once, from DebugLog at construction time; with logging off, both
        // interceptors stay at NONE until enableFullLogging is called.
        if (DebugLog.isEnabled()) {
            httpLogInterceptor.setLevel(HttpLogInterceptor.LogLevel.BODY);
            logInterceptor.setLevel(LogInterceptor.LogLevel.BODY);
        } else {
            httpLogInterceptor.setLevel(HttpLogInterceptor.LogLevel.NONE);
            logInterceptor.setLevel(LogInterceptor.LogLevel.NONE);
        }
        httpLogInterceptor.setLoggerLevel(Level.INFO);
        builder.addInterceptor(httpLogInterceptor);
        logInterceptor.setLoggerLevel(Level.INFO);
        builder.addInterceptor(logInterceptor);

        // read/write/connect timeout
        builder.readTimeout(8, TimeUnit.SECONDS);
        builder.writeTimeout(8, TimeUnit.SECONDS);
        builder.connectTimeout(8, TimeUnit.SECONDS);
        // The client is built only here and never rebuilt, so the timeouts, interceptors and TLS
        // settings are fixed for the life of the singleton.
        client = enableTls12(builder)
                .build();

        // default headers
        headers = new Headers.Builder();
        // Without game info at construction, the default headers stay empty and are never filled
        // later except through setHeader. The sign then hashes the text "null" for each missing
        // field, because Headers.Builder.get returns null.
        if (ApiUrls.getInstance().getGameInfo() == null) {
            return;
        }
        String adId = ApiUrls.getInstance().getGameInfo().getAppsflyerId();
        String packageId = ApiUrls.getInstance().getGameInfo().getPackageId();
        String channelId = ApiUrls.getInstance().getGameInfo().getGameChannel();
        String gameId = ApiUrls.getInstance().getGameInfo().getGameId();
        String versionId = ApiUrls.getInstance().getGameInfo().getVersionId();
        String devUniqueId = ApiUrls.getInstance().getGameInfo().getDeviceId();
        String areaId = ApiUrls.getInstance().getGameInfo().getGameRegion();
        // OkHttp's Headers.Builder.add throws on a null value, so any null game-info field makes
        // construction of the singleton fail.
        headers
                .add("adId", adId)
                .add("packageId", packageId)
                .add("channelId", channelId)
                .add("gameId", gameId)
                .add("versionId", versionId)
                .add("devUniqueId", devUniqueId)
                .add("areaId", areaId)
                .add("os", "android")
                .add("osVersion", DeviceUtil.getSdkVersion())
                .add("model", DeviceUtil.getModel())
                .add("v", "1.6.0@android");
    }

    /**
     * Replaces every existing value for key, so later requests send only this value.
     */
    public synchronized void setHeader(String key,String value) {
        headers.set(key,value);
        headers.build();
    }

    // force TLS 1.2 on API 16-21, where it is not enabled by default
    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make JSSE use the platform's default key managers, trust managers
                // and random source.
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                // OkHttp tries these specs in list order: TLS 1.2 only first, then the wider
                // compatible set as a fallback. CLEARTEXT must be present for OkHttp to allow
                // plain http URLs.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // A failure is only logged, and the builder keeps whatever was set before the
                // exception, so the client is still built, possibly without TLS 1.2 forced.
                DebugLog.logError("Error while setting TLS 1.2 : " + exc.toString());
            }
        }
        return client;
    }

    /**
     * Takes effect on later requests without rebuilding the client, because the same interceptor
     * objects sit in its chain.
     */
    public void enableFullLogging() {
        httpLogInterceptor.setLevel(HttpLogInterceptor.LogLevel.BODY);
        logInterceptor.setLevel(LogInterceptor.LogLevel.BODY);
    }

    /**
     * Blocks the calling thread until a response arrives or a timeout or network error throws
     * IOException. The caller owns the returned Response and must close it.
     */
    public Response getSync(String url, Map<String, String> params, String refreshToken) throws IOException {
        Request request;
        // The shared builder is changed and copied under the same lock as the other calls.
        synchronized (this) {
            String currentLongDate = DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHH");
            String gameId = headers.get("gameId");
            String packageId = headers.get("packageId");
            String versionId = headers.get("versionId");
            String areaId = headers.get("areaId");
            String adId = headers.get("adId");
            // The sign hashes "yyyyMMddHH@gameId@packageId@versionId@areaId@adId". With unchanged
            // headers, it therefore changes only when the hour turns, even though it is recomputed
            // for each request.
            headers.set("sign", CryptoUtil.hash(currentLongDate + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId).toLowerCase());
            // The refresh token stays in the shared builder, so every later request of any method
            // sends it too.
            headers.set("refreshToken", refreshToken);
            // HttpUrl.parse returns null for a malformed url, so newBuilder then throws
            // NullPointerException.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            if (params != null) {
                for (String key : params.keySet()) {
                    // addQueryParameter percent-encodes each key and value, and the map's
                    // iteration order decides the query order.
                    urlBuilder.addQueryParameter(key, params.get(key));
                }
            }
            request = new Request.Builder()
                    .url(urlBuilder.build())
                    .tag(TAG)
                    .get()
                    .headers(headers.build())
                    .build();
        }
        // Executed outside the lock so a slow network does not stop other threads from building
        // and queuing requests.
        return client.newCall(request).execute();
    }

    /**
     * The lock is re-entered by get, which Java monitors allow, so no other thread can change the
     * headers between setting the token and signing.
     */
    public synchronized void getWithAccessToken(String url, Map<String, String> params, String accessToken, Callback responseCallback) {
        headers.set("accessToken", accessToken);
        get(url, params, responseCallback);
    }

    /**
     * Returns at once; OkHttp calls responseCallback on its own worker thread. Any token headers
     * left by earlier calls are sent as well.
     */
    public synchronized void get(String url, Map<String, String> params, Callback responseCallback) {
        String currentLongDate = DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        headers.set("sign", CryptoUtil.hash(currentLongDate + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId).toLowerCase());
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                urlBuilder.addQueryParameter(key, params.get(key));
            }
        }
        // headers.build() copies the builder into immutable Headers, so later changes to the
        // shared builder do not affect this queued request.
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(TAG)
                .get()
                .headers(headers.build())
                .build();
        client.newCall(request).enqueue(responseCallback);
    }

    public synchronized void post(String url, Map<String, String> params, Callback responseCallback) {
        String currentLongDate = DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        headers.set("sign", CryptoUtil.hash(currentLongDate + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId).toLowerCase());
        // The string map is serialized to a JSON object by the shared Gson instance and sent as
        // the request body.
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonProvider.getGson().toJson(params, Map.class));
        Request request = new Request.Builder()
                .url(url)
                .tag(TAG)
                .headers(headers.build())
                .post(body)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }

    /**
     * Builds the same request as post, but map values may be any object Gson can serialize, such
     * as numbers or nested maps.
     */
    public synchronized void postObject(String url, boolean ifAccessToken, Map<String, Object> params, Callback responseCallback) {
        String currentLongDate = DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        headers.set("sign", CryptoUtil.hash(currentLongDate + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonProvider.getGson().toJson(params, Map.class));
        Request request = new Request.Builder()
                .url(url)
                .tag(TAG)
                .headers(headers.build())
                .post(body)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }

    /**
     * The token is set before post signs; it is not part of the signed string.
     */
    public synchronized void postWithAccessToken(String url, Map<String, String> params, String accessToken, Callback responseCallback) {
        headers.set("accessToken", accessToken);
        post(url, params, responseCallback);
    }

    public synchronized void putWithAccessToken(String url, Map<String, String> params, String accessToken, Callback responseCallback) {
        headers.set("accessToken", accessToken);
        put(url, params, responseCallback);
    }


    public synchronized void put(String url, Map<String, String> params, Callback responseCallback) {
        String currentLongDate = DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        headers.set("sign", CryptoUtil.hash(currentLongDate + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonProvider.getGson().toJson(params, Map.class));
        Request request = new Request.Builder()
                .url(url)
                .tag(TAG)
                .headers(headers.build())
                .put(body)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }

    /**
     * Builds the request inline rather than delegating: it sets the token, then signs, and sends
     * DELETE with a JSON body, which OkHttp accepts.
     */
    public synchronized void deleteWithAccessToken(String url, Map<String, String> params, String accessToken, Callback responseCallback) {
        headers.set("accessToken", accessToken);
        String currentLongDate = DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        headers.set("sign", CryptoUtil.hash(currentLongDate + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonProvider.getGson().toJson(params, Map.class));
        Request request = new Request.Builder()
                .url(url)
                .tag(TAG)
                .headers(headers.build())
                .delete(body)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }


    /**
     * Yields the same request as calling patch after setting accessToken; the signing steps are
     * repeated inline.
     */
    public synchronized void patchWithAccessToken(String url, Map<String, String> params, String accessToken, Callback responseCallback) {
        headers.set("accessToken", accessToken);
        String currentLongDate = DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        headers.set("sign", CryptoUtil.hash(currentLongDate + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonProvider.getGson().toJson(params, Map.class));
        Request request = new Request.Builder()
                .url(url)
                .tag(TAG)
                .headers(headers.build())
                .patch(body)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }

    public synchronized void patch(String url, Map<String, String> params, Callback responseCallback) {
        String currentLongDate = DateUtil.formatMillis(System.currentTimeMillis(), "yyyyMMddHH");
        String gameId = headers.get("gameId");
        String packageId = headers.get("packageId");
        String versionId = headers.get("versionId");
        String areaId = headers.get("areaId");
        String adId = headers.get("adId");
        headers.set("sign", CryptoUtil.hash(currentLongDate + "@" + gameId + "@" + packageId + "@" + versionId + "@" + areaId + "@" + adId).toLowerCase());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, GsonProvider.getGson().toJson(params, Map.class));
        Request request = new Request.Builder()
                .url(url)
                .tag(TAG)
                .headers(headers.build())
                .patch(body)
                .build();
        client.newCall(request).enqueue(responseCallback);
    }


    /**
     * InstanceHolder is initialized on the first call, so the constructor, including its read of
     * ApiUrls game info, runs then and only once, guarded by JVM class-initialization locking.
     */
    public static HttpManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Cancels both waiting and in-flight calls carrying TAG. OkHttp then reports each cancelled
     * async call to its callback's onFailure with an IOException, and a blocked getSync throws.
     */
    public void cancelAll() {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(TAG)) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag().equals(TAG)) {
                call.cancel();
            }
        }
    }

    private static class InstanceHolder {
        static final HttpManager instance = new HttpManager();
    }
}
