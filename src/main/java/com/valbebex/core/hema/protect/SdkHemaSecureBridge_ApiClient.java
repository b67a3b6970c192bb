/*
 * Wraps OkHttp requests against one base URL and reports results through the Callback interface.
 * The async get, post and postForm enqueue the call, read the body on OkHttp's thread, then post
 * parsing and the callback to the main looper. A body that parses as a JSON object yields
 * onSuccess(code, msg, data), any other body yields onFail(HTTP status, raw body), and a transport
 * error yields onFail(-1, message). The token set through setToken becomes a Bearer Authorization
 * header, and getSync and postSync block and return the parsed object instead.
 */
package com.valbebex.core.hema.protect;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * SDK HTTP 封装工具
 * 所有网络请求统一经过此类，负责：
 * - 自动携带 Header: Authorization: Bearer {token}
 * - 统一解析响应格式 {code, msg, data}，响应无法解析为 JSON 对象时回调 onFail（HTTP 状态码 + 原始响应）
 * - 异步回调均投递到主线程
 */
public class SdkHemaSecureBridge_ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Seconds, applied to the connect, read and write timeouts of the shared client.
     */
    private static final int TIMEOUT = 15; // 连接/读/写均 15 秒

    private final OkHttpClient http;
    private final Gson gson;
    private final Handler mainHandler;
    private String baseUrl;
    /**
     * While null, no Authorization header is added to any request.
     */
    private String token;

    /**
     * 统一回调
     */
    public interface Callback {
        /**
         * @param code API 业务码（缺失时为 -1）
         * @param msg  API 消息
         * @param data 原始 JSON 数据字符串（客户端自行解析）
         */
        void onSuccess(int code, String msg, String data);
        /**
         * httpCode is -1 when the call failed in transport, otherwise the HTTP status of a
         * response whose body was not a JSON object.
         */
        void onFail(int httpCode, String error);
    }

    public SdkHemaSecureBridge_ApiClient(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.http = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
        this.gson = new Gson();
        // Bound to the main looper, so every async callback runs on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ======================== GET 请求 ========================

    /**
     * GET 请求（携带 Header: Authorization: Bearer {token}）
     */
    public void get(String path, Callback cb) {
        String url = baseUrl + path;
        Request.Builder rb = new Request.Builder().url(url).get();
        // GET has no withToken switch; the header goes out whenever a token is set.
        if (token != null) rb.header("Authorization", "Bearer " + token);
        http.newCall(rb.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException message may be null, so error can be null.
                mainHandler.post(() -> cb.onFail(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                // The body is read here, off the main thread, because string() performs I/O and
                // consumes the body. A missing body becomes "", which is not a JSON object and so
                // ends in onFail.
                String body = resp.body() != null ? resp.body().string() : "";
                mainHandler.post(() -> {
                    try {
                        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                        // A missing "code" becomes -1. With {"code":0,"msg":null,"data":{"a":1}}
                        // the callback gets 0, "" and "{\"a\":1}"; a missing "data" gives "{}", an
                        // explicit null gives "null".
                        int code = json.has("code") ? json.get("code").getAsInt() : -1;
                        String msg = json.has("msg") && !json.get("msg").isJsonNull() ? json.get("msg").getAsString() : "";
                        String data = json.has("data") ? json.get("data").toString() : "{}";
                        cb.onSuccess(code, msg, data);
                    } catch (Exception e) {
                        // The try also encloses cb.onSuccess, so an exception thrown by the
                        // caller's onSuccess lands here and onFail follows with the raw body.
                        cb.onFail(resp.code(), body);
                    }
                });
            }
        });
    }

    /**
     * 同步 GET（仅在后台线程调用）
     */
    public JsonObject getSync(String path) throws IOException {
        String url = baseUrl + path;
        Request.Builder rb = new Request.Builder().url(url).get();
        if (token != null) rb.header("Authorization", "Bearer " + token);
        // Blocking execute, so callers must be off the main thread; try-with-resources closes the
        // response. The HTTP status is not checked, and a non-object body throws a Gson runtime
        // exception, not IOException.
        try (Response resp = http.newCall(rb.build()).execute()) {
            String body = resp.body() != null ? resp.body().string() : "{}";
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    // ======================== POST 请求 ========================

    /**
     * POST 请求（携带 Header: Authorization: Bearer {token}）
     */
    public void post(String path, Map<String, Object> body, Callback cb) {
        // Defaults to sending the token.
        post(path, body, true, cb);
    }

    /**
     * POST 请求（自定义是否带 token）
     */
    public void post(String path, Map<String, Object> body, boolean withToken, Callback cb) {
        String url = baseUrl + path;
        // Gson turns the map into the JSON body, so nested maps and lists become nested JSON.
        RequestBody rb = RequestBody.create(JSON, gson.toJson(body));
        Request.Builder builder = new Request.Builder().url(url).post(rb);
        // With withToken false the header is left out even when a token is set.
        if (withToken && token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        http.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> cb.onFail(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                String responseBody = resp.body() != null ? resp.body().string() : "";
                mainHandler.post(() -> {
                    try {
                        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
                        int code = json.has("code") ? json.get("code").getAsInt() : -1;
                        String msg = json.has("msg") && !json.get("msg").isJsonNull() ? json.get("msg").getAsString() : "";
                        String data = json.has("data") ? json.get("data").toString() : "{}";
                        cb.onSuccess(code, msg, data);
                    } catch (Exception e) {
                        cb.onFail(resp.code(), responseBody);
                    }
                });
            }
        });
    }

    /**
     * 同步 POST（仅在后台线程调用）
     */
    public JsonObject postSync(String path, Map<String, Object> body) throws IOException {
        String url = baseUrl + path;
        RequestBody rb = RequestBody.create(JSON, gson.toJson(body));
        Request.Builder builder = new Request.Builder().url(url).post(rb);
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        try (Response resp = http.newCall(builder.build()).execute()) {
            // A missing body becomes "{}", so the caller gets an empty object rather than an
            // exception.
            String responseBody = resp.body() != null ? resp.body().string() : "{}";
            return JsonParser.parseString(responseBody).getAsJsonObject();
        }
    }

    /**
     * POST 表单（Content-Type: application/x-www-form-urlencoded）。
     * 响应按 SDK 统一格式解析：可解析时回调 onSuccess（含业务码），否则 onFail。
     */
    public void postForm(String path, Map<String, String> form, Callback cb) {
        // Sends form-encoded fields instead of JSON; the token is always attached when set, and
        // responses are parsed like post.
        String url = baseUrl + path;
        FormBody.Builder formBody = new FormBody.Builder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            formBody.add(e.getKey(), e.getValue());
        }
        Request.Builder builder = new Request.Builder().url(url).post(formBody.build());
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        http.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> cb.onFail(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                String responseBody = resp.body() != null ? resp.body().string() : "";
                mainHandler.post(() -> {
                    try {
                        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
                        int code = json.has("code") ? json.get("code").getAsInt() : -1;
                        String msg = json.has("msg") && !json.get("msg").isJsonNull() ? json.get("msg").getAsString() : "";
                        String data = json.has("data") ? json.get("data").toString() : "{}";
                        cb.onSuccess(code, msg, data);
                    } catch (Exception e) {
                        cb.onFail(resp.code(), responseBody);
                    }
                });
            }
        });
    }

    // ======================== 配置 ========================

    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    /**
     * Passing null removes the Authorization header from later requests.
     */
    public void setToken(String token) { this.token = token; }
}
