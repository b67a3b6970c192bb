/*
 * Runs SdkHemaSecureBridge_ApiClient against the shared SdkServerStub, and in one test against a
 * throwaway HttpServer. Each async result is turned into one string by the callback, and answer()
 * waits for it and takes it. setUp logs in straight at the server, so a valid token exists before
 * any client call. The server's own error codes come back through onSuccess. Only transport
 * failures, HTTP errors and bodies that aren't JSON reach onFail.
 */
package com.valbebex.core.hema.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.valbebex.start.Host;
import com.valbebex.start.TestHost;
import com.valbebex.stubs.SdkServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Filled by the callback and read oldest first; every test but the last waits for each answer
     * before the next call, so the order is fixed.
     */
    private final List<String> answers = new ArrayList<>();
    private final SdkHemaSecureBridge_ApiClient.Callback cb = new SdkHemaSecureBridge_ApiClient.Callback() {
        public void onSuccess(int code, String msg, String data) { answers.add(code + " " + msg + " " + data); }
        public void onFail(int httpCode, String error) { answers.add("fail " + httpCode + " " + error); }
    };
    private SdkHemaSecureBridge_ApiClient api;
    private String token;

    @Before
    public void setUp() throws Exception {
        TestHost.fresh();
        // A base ending in "/" joined to paths starting with "/" still has to reach the stub's
        // exact route names, since any other path gets 404.
        api = new SdkHemaSecureBridge_ApiClient(SdkServerStub.BASE + "/");
        JsonObject form = new JsonObject();
        form.addProperty("account", "player01");
        form.addProperty("password", "secret01");
        token = Host.h5Post("/api/sdk/login_password", form, null).get("token").getAsString();
    }

    private String answer() {
        Host.await("answer", () -> !answers.isEmpty());
        return answers.remove(0);
    }

    private static Map<String, Object> body() {
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", "YOUR_APP_ID");
        return body;
    }

    @Test
    public void getAndPostCarryTheTokenOnlyWhenAskedTo() {
        api.get("/api/sdk/check_token", cb);
        // The stub's 401 is a JSON body sent with HTTP 200, so it arrives as a success. The
        // missing data field prints as {}.
        assertEquals("401 not logged in {}", answer());
        api.setToken(token);
        api.get("/api/sdk/check_token", cb);
        assertTrue(answer().matches("0 ok \\{\"expire_at\":\\d+}"));
        // The false argument keeps the token off this request even though one is set.
        api.post("/api/sdk/user_info", body(), false, cb);
        assertEquals("401 not logged in {}", answer());
        // Without the flag, post sends the token.
        api.post("/api/sdk/user_info", body(), cb);
        assertEquals("0 ok {\"account_id\":\"10001\",\"phone\":\"\",\"is_realname\":0}", answer());
        api.setToken(null);
        api.post("/api/sdk/user_info", body(), cb);
        assertEquals("401 not logged in {}", answer());
    }

    @Test
    public void formPostAndSyncCalls() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("account", "player01");
        form.put("password", "secret01");
        api.postForm("/api/sdk/login_password", form, cb);
        assertTrue(answer().startsWith("0 ok {\"token\":"));
        form.put("password", "wrong");
        api.postForm("/api/sdk/login_password", form, cb);
        // A server-side failure has no data, which prints as {} as in the 401 case.
        assertEquals("1005 wrong account or password {}", answer());

        api.setToken(token);
        // getSync returns the whole {code, msg, data} envelope, not just data.
        assertEquals(0, api.getSync("/api/sdk/check_token").get("code").getAsInt());
        JsonObject info = api.postSync("/api/sdk/user_info", body());
        assertEquals("10001", info.getAsJsonObject("data").get("account_id").getAsString());
        // The stub's 404 makes the sync call throw, where the async calls go to onFail.
        assertThrows(RuntimeException.class, () -> api.getSync("/api/sdk/nowhere"));
    }

    @Test
    public void failurePaths() {
        api.post("/api/sdk/nowhere", body(), cb);
        // A 404 gives onFail the HTTP status and the plain-text body.
        assertEquals("fail 404 not found", answer());
        api.get("/static/placeholder.png", cb);
        // HTTP 200 with a PNG body fails as non-JSON. Its first byte isn't valid UTF-8, so it
        // decodes to U+FFFD.
        assertTrue(answer().startsWith("fail 200 \uFFFDPNG"));
        // With a null body and no token, the stub sees no app_id and answers 1001.
        api.post("/api/sdk/config", null, false, cb);
        assertEquals("1001 unknown app_id {}", answer());
        new SdkHemaSecureBridge_ApiClient("http://127.0.0.1:1").get("/api/sdk/config", cb);
        // Nothing is expected to accept on port 1, so the connection error is reported with status
        // -1.
        assertTrue(answer().startsWith("fail -1 "));
    }

    @Test
    public void nullMessageIsStillASuccess() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers every path with a null msg.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = "{\"code\":0,\"msg\":null,\"data\":{}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        try {
            SdkHemaSecureBridge_ApiClient nullMsg = new SdkHemaSecureBridge_ApiClient("http://127.0.0.1:" + server.getAddress().getPort());
            nullMsg.get("/a", cb);
            nullMsg.post("/a", body(), cb);
            nullMsg.postForm("/a", new HashMap<>(), cb);
            // Two spaces mean the client passes a null msg on as an empty string, not "null". The
            // three answers match, so their order doesn't matter.
            assertEquals(List.of("0  {}", "0  {}", "0  {}"), List.of(answer(), answer(), answer()));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
