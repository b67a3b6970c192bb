/*
 * Serves the SDK's HTTP API from in-memory maps for all tests in the JVM, since start only creates
 * one server and later calls return it. Tests call reset and then register apps and accounts
 * before each run. handle reads parameters from a JSON body, or else from the query string and
 * form body, and takes a Bearer token. It routes under the object's lock. Unknown paths get a
 * plain 404. Known ones get HTTP 200 with a code, where data appears only on success. The session
 * routes need a token that exists and hasn't expired, and otherwise answer code 401.
 */
package com.valbebex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the SDK's server (sign-in and billing), which can't be had here: a plain HTTP
 * server on 127.0.0.1:18080 (the port that assets/sdk_sec_bridge_channel.json names), state in
 * memory, answering {"code", "msg", "data"} computed from each request. It does not serve the H5
 * pages; the methods below do what the players and those pages would do outside the app
 * (register, read the SMS, bind a phone, pay).
 */
public class SdkServerStub {

    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static final long SESSION_SECONDS = 7 * 24 * 3600;
    private static SdkServerStub running;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> apps = new HashMap<>();          // app_id → {key, game name, game id}
    private final Map<String, Account> accounts = new HashMap<>();      // accountId → account
    private final Map<String, Session> sessions = new HashMap<>();      // token → session
    private final Map<String, String> smsCodes = new HashMap<>();       // phone → code
    private final Map<String, Boolean> orders = new HashMap<>();        // order_no → paid
    private final List<JsonObject> characters = new ArrayList<>();
    private final List<JsonObject> payReports = new ArrayList<>();

    private static class Account {
        String id, login, password, playerName, phone = "";
        int realname;
    }

    private static class Session {
        String accountId;
        long expireAt;
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized SdkServerStub start() throws IOException {
        if (running == null) {
            SdkServerStub stub = new SdkServerStub();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", stub::handle);
            server.start();
            running = stub;
        }
        return running;
    }

    /** Forgets every app, account, session and order. */
    public synchronized void reset() {
        apps.clear();
        accounts.clear();
        sessions.clear();
        smsCodes.clear();
        orders.clear();
        characters.clear();
        payReports.clear();
    }

    public synchronized void registerApp(String appId, String appKey, String gameName) {
        apps.put(appId, new String[]{appKey, gameName, String.valueOf(100 + apps.size())});
    }

    /** Registers a password account; returns its accountId. */
    public synchronized String registerAccount(String login, String password, String playerName) {
        Account a = newAccount(playerName);
        a.login = login;
        a.password = password;
        return a.id;
    }

    /** The code last sent to that phone, as the player reads it from the SMS. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** What the bind-phone page does. */
    public synchronized void bindPhone(String accountId, String phone) {
        accounts.get(accountId).phone = phone;
    }

    /** What the payment provider does once the player has paid. */
    public synchronized void markPaid(String orderNo) {
        orders.put(orderNo, true);
    }

    public synchronized List<JsonObject> characters() {
        return new ArrayList<>(characters);
    }

    public synchronized List<JsonObject> payReports() {
        return new ArrayList<>(payReports);
    }

    private Account newAccount(String playerName) {
        Account a = new Account();
        a.id = String.valueOf(10001 + accounts.size());
        a.playerName = playerName;
        accounts.put(a.id, a);
        return a;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/static/placeholder.png")) {
            send(ex, 200, "image/png", Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png")));
            return;
        }
        JsonObject req = readParams(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        JsonObject answer;
        synchronized (this) {
            answer = route(path, req, token);
        }
        if (answer == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject route(String path, JsonObject req, String token) {
        Session session = token != null ? sessions.get(token) : null;
        if (session != null && session.expireAt < System.currentTimeMillis() / 1000) session = null;
        Account account = session != null ? accounts.get(session.accountId) : null;
        String[] app = apps.get(str(req, "app_id"));
        JsonObject data = new JsonObject();
        switch (path) {
            case "/api/sdk/config":
                if (app == null) return fail(1001, "unknown app_id");
                data.addProperty("server_url", BASE);
                data.addProperty("game_name", app[1]);
                data.addProperty("game_logo", BASE + "/static/placeholder.png");
                data.addProperty("platform_logo", BASE + "/static/placeholder.png");
                data.addProperty("shu_splash_url", BASE + "/static/placeholder.png");
                data.addProperty("heng_splash_url", BASE + "/static/placeholder.png");
                data.addProperty("orientation", "portrait");
                return ok(data);
            case "/api/sdk/init":
                if (app == null || !app[0].equals(str(req, "app_key"))) return fail(1002, "invalid app_key");
                data.addProperty("game_id", Integer.parseInt(app[2]));
                data.addProperty("platform_name", "Platform");
                data.addProperty("h5_base", BASE);
                data.addProperty("orientation", "portrait");
                JsonObject floatButton = new JsonObject();
                floatButton.addProperty("enabled", true);
                data.add("float_button", floatButton);
                return ok(data);
            case "/api/sdk/sms_code": {
                String phone = str(req, "phone");
                if (phone.isEmpty()) return fail(1003, "phone required");
                smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return ok(data);
            }
            case "/api/sdk/login_sms": {
                String phone = str(req, "phone");
                String code = smsCodes.get(phone);
                if (code == null || !code.equals(str(req, "code"))) return fail(1004, "wrong sms code");
                smsCodes.remove(phone);
                Account a = accounts.values().stream().filter(x -> phone.equals(x.phone)).findFirst().orElse(null);
                if (a == null) {
                    a = newAccount("player" + phone.substring(Math.max(0, phone.length() - 4)));
                    a.phone = phone;
                }
                return ok(newSession(a));
            }
            case "/api/sdk/login_password": {
                String login = str(req, "account");
                Account a = accounts.values().stream().filter(x -> login.equals(x.login)).findFirst().orElse(null);
                if (a == null || !a.password.equals(str(req, "password"))) return fail(1005, "wrong account or password");
                return ok(newSession(a));
            }
            case "/api/sdk/check_token":
            case "/api/sdk/user_info":
            case "/api/sdk/realname_auth":
            case "/api/sdk/logout":
            case "/api/sdk/recharge_create":
            case "/api/sdk/recharge_verify":
            case "/api/sdk/push_character":
            case "/api/sdk/pay_report":
                if (account == null) return fail(401, "not logged in");
                return withSession(path, req, token, session, account, data);
            default:
                return null;
        }
    }

    private JsonObject withSession(String path, JsonObject req, String token, Session session, Account account, JsonObject data) {
        switch (path) {
            case "/api/sdk/check_token":
                data.addProperty("expire_at", session.expireAt);
                return ok(data);
            case "/api/sdk/user_info":
                data.addProperty("account_id", account.id);
                data.addProperty("phone", account.phone);
                data.addProperty("is_realname", account.realname);
                return ok(data);
            case "/api/sdk/realname_auth":
                if (str(req, "real_name").isEmpty() || str(req, "id_card").length() != 18) {
                    return fail(1006, "invalid real name or id card");
                }
                account.realname = 1;
                data.addProperty("is_realname", 1);
                return ok(data);
            case "/api/sdk/logout":
                sessions.remove(token);
                return ok(data);
            case "/api/sdk/recharge_create": {
                String orderNo = "SO" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                orders.put(orderNo, false);
                data.addProperty("order_no", orderNo);
                return ok(data);
            }
            case "/api/sdk/recharge_verify": {
                Boolean paid = orders.get(str(req, "order_no"));
                if (paid == null) return fail(1007, "no such order");
                if (!paid) return fail(1008, "unpaid");
                data.addProperty("order_no", str(req, "order_no"));
                return ok(data);
            }
            default:
                (path.equals("/api/sdk/push_character") ? characters : payReports).add(req);
                return ok(data);
        }
    }

    private JsonObject newSession(Account a) {
        Session s = new Session();
        s.accountId = a.id;
        s.expireAt = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, s);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("accountId", a.id);
        data.addProperty("expireAt", s.expireAt);
        data.addProperty("playerName", a.playerName);
        return data;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("msg", "ok");
        o.add("data", data);
        return o;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** JSON body, form body or query string, whichever the request carries. */
    private static JsonObject readParams(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }
        String query = ex.getRequestURI().getRawQuery();
        String pairs = (query != null ? query + "&" : "") + body;
        JsonObject o = new JsonObject();
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                o.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return o;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
