// 替身厂商推送服务端：华为、小米、OPPO、vivo、TPNS 的推送 REST 接口在本机的替身（stand-in for the vendors'
// push servers, which can't be had here）。应用的厂商接口请求经 OkHttpClientUtils 的拦截器改发到 zwsh.stub 的地址，
// 路径不变，所以把它挂在平台替身的同一个 HttpServer 上（mount）。
// 各接口按厂商的要求鉴权：取令牌的接口校验应用凭据后发令牌（华为 OAuth、OPPO、vivo），推送接口校验令牌
// （小米 key=AppSecret、TPNS Basic accessId:secretKey 直接校验凭据），再校验目标token，按厂商的格式应答。
// 凭据默认与应用代码里写的一致（占位值，密钥为空）。收到的推送请求记在 pushes 里。
// TPNS 接受的透传消息（message_type "message"）交给目标token的设备：TPNS 客户端替身注册后连上 GET /tpns/connect?token=，
// 每条消息的 message 对象占一行，空行保持连接；没连着时消息留着，连上再发。
package com.oblafen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import static com.oblafen.stub.PlatformStub.read;
import static com.oblafen.stub.PlatformStub.str;

/**
 * Serves vendor push endpoints from the handlers that mount registers on a shared HttpServer. Each
 * endpoint goes through the context wrapper, which reads the configured auth header and the body,
 * answers non-POST requests with 405 and turns any exception from a handler into a 400 JSON
 * answer. It records a Push only for endpoints given a vendor name, so the token endpoints are not
 * logged. The token endpoints put random ids into tokens keyed to their vendor, and the push
 * handlers check those ids through issued. For TPNS, tpnsPush queues each message's JSON per token
 * in messages, and tpnsConnect drains that queue; it writes a blank line after each idle 200 ms
 * poll and stops once a newer connection for the same token replaces it.
 */
public class VendorPushStub {

    public volatile String huaweiAppId = "YOUR_HUAWEI_APP_ID";
    public volatile String huaweiAppSecret = "";
    public volatile String xiaomiAppSecret = "";
    public volatile String oppoAppKey = "YOUR_OPPO_APP_KEY";
    public volatile String oppoMasterSecret = "";
    public volatile String vivoAppId = "YOUR_VIVO_APP_ID";
    public volatile String vivoAppKey = "YOUR_VIVO_APP_KEY";
    public volatile String vivoAppSecret = "";
    public volatile String tpnsAccessId = "YOUR_TPNS_ACCESS_ID";
    public volatile String tpnsSecretKey = "";

    /**
     * 一个推送请求：厂商（huawei、xiaomi、oppo、vivo、tpns）、鉴权请求头、请求体、是否接受、应答
     */
    public static class Push {
        public String vendor;
        public String authorization;
        public String body;
        public boolean accepted;
        public String answer;
    }

    public final List<Push> pushes = new CopyOnWriteArrayList<>();
    /**
     * 发出的令牌 -> 厂商
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /**
     * TPNS token -> 待发的透传消息；token -> 连着的设备连接
     */
    private final Map<String, BlockingDeque<String>> messages = new ConcurrentHashMap<>();
    private final Map<String, HttpExchange> connections = new ConcurrentHashMap<>();

    private static class Answer {
        final int status;
        final boolean ok;
        final JsonObject json;

        Answer(int status, boolean ok, JsonObject json) {
            this.status = status;
            this.ok = ok;
            this.json = json;
        }
    }

    private interface Api {
        Answer call(String authorization, String path, String body) throws Exception;
    }

    /**
     * 把各厂商的接口挂到 server 上（路径与平台接口不重叠）
     */
    public void mount(HttpServer server) {
        context(server, "/oauth2/v3/token", null, null, this::huaweiToken);
        context(server, "/v1/", "huawei", "Authorization", this::huaweiPush);
        context(server, "/v3/message/regid", "xiaomi", "Authorization", this::xiaomiPush);
        context(server, "/server/v1/auth", null, null, this::oppoAuth);
        context(server, "/server/v1/message/notification/unicast", "oppo", "auth_token", this::oppoPush);
        context(server, "/message/auth", null, null, this::vivoAuth);
        context(server, "/message/send", "vivo", "authToken", this::vivoPush);
        context(server, "/v3/push/app", "tpns", "Authorization", this::tpnsPush);
        server.createContext("/tpns/connect", this::tpnsConnect);
    }

    /**
     * 该 TPNS token 的设备连着
     */
    public boolean isConnected(String token) {
        return connections.containsKey(token);
    }

    /**
     * 设备连接：新连接顶替同一token的旧连接；发不出去的消息放回去
     */
    private void tpnsConnect(HttpExchange ex) throws IOException {
        String token = form(String.valueOf(ex.getRequestURI().getRawQuery())).getOrDefault("token", "");
        BlockingDeque<String> queue = messages.computeIfAbsent(token, t -> new LinkedBlockingDeque<>());
        connections.put(token, ex);
        ex.sendResponseHeaders(200, 0);
        String message = null;
        try (OutputStream out = ex.getResponseBody()) {
            while (connections.get(token) == ex) {
                message = queue.poll(200, TimeUnit.MILLISECONDS);
                out.write(((message == null ? "" : message) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                message = null;
            }
        } catch (IOException | InterruptedException e) {
            if (message != null) {
                queue.addFirst(message);
            }
        } finally {
            connections.remove(token, ex);
        }
    }

    private Answer huaweiToken(String authorization, String path, String body) {
        Map<String, String> form = form(body);
        if (!"client_credentials".equals(form.get("grant_type")) || !huaweiAppId.equals(form.get("client_id"))
                || !huaweiAppSecret.equals(form.get("client_secret"))) {
            return new Answer(400, false, json("error", 1101, "sub_error", 20001, "error_description", "invalid client"));
        }
        return new Answer(200, true, json("access_token", issue("huawei"), "expires_in", 3600, "token_type", "Bearer"));
    }

    private Answer huaweiPush(String authorization, String path, String body) {
        if (!path.equals("/v1/" + huaweiAppId + "/messages:send") || !issued(authorization, "Bearer ", "huawei")) {
            return new Answer(401, false, json("code", "80200001", "msg", "Oauth authentication error"));
        }
        JsonObject message = parse(body).getAsJsonObject("message");
        if (message == null || !targets(message.get("token"))) {
            return new Answer(400, false, json("code", "80300007", "msg", "All the tokens are invalid"));
        }
        return new Answer(200, true, json("code", "80000000", "msg", "Success", "requestId", id()));
    }

    private Answer xiaomiPush(String authorization, String path, String body) {
        if (!("key=" + xiaomiAppSecret).equals(authorization)) {
            return new Answer(200, false, json("result", "error", "code", 21301, "description", "认证失败", "trace_id", id()));
        }
        if (form(body).getOrDefault("registration_id", "").trim().isEmpty()) {
            return new Answer(200, false, json("result", "error", "code", 10017, "description", "缺少registration_id", "trace_id", id()));
        }
        JsonObject answer = json("result", "ok", "code", 0, "description", "成功", "info", "Received push messages for 1 REGID", "trace_id", id());
        answer.add("data", json("id", id()));
        return new Answer(200, true, answer);
    }

    private Answer oppoAuth(String authorization, String path, String body) throws Exception {
        Map<String, String> form = form(body);
        if (!oppoAppKey.equals(form.get("app_key"))) {
            return new Answer(200, false, json("code", 14, "message", "Invalid App Key"));
        }
        if (!hash("SHA-256", oppoAppKey + form.get("timestamp") + oppoMasterSecret).equals(form.get("sign"))) {
            return new Answer(200, false, json("code", 16, "message", "Invalid Signature"));
        }
        JsonObject answer = json("code", 0, "message", "Success");
        answer.add("data", json("auth_token", issue("oppo"), "create_time", System.currentTimeMillis()));
        return new Answer(200, true, answer);
    }

    private Answer oppoPush(String authorization, String path, String body) {
        if (!issued(authorization, "", "oppo")) {
            return new Answer(200, false, json("code", 11, "message", "Invalid AuthToken"));
        }
        String message = form(body).get("message");
        if (message == null || !targets(parse(message).get("target_value"))) {
            return new Answer(200, false, json("code", 10000, "message", "Invalid target_value"));
        }
        JsonObject answer = json("code", 0, "message", "Success");
        answer.add("data", json("messageId", id()));
        return new Answer(200, true, answer);
    }

    private Answer vivoAuth(String authorization, String path, String body) throws Exception {
        JsonObject request = parse(body);
        if (!vivoAppId.equals(str(request, "appId")) || !vivoAppKey.equals(str(request, "appKey"))) {
            return new Answer(200, false, json("result", 10202, "desc", "appId或appKey不合法"));
        }
        String sign = hash("MD5", (vivoAppId + vivoAppKey + str(request, "timestamp") + vivoAppSecret).trim());
        if (!sign.equals(str(request, "sign"))) {
            return new Answer(200, false, json("result", 10205, "desc", "sign不合法"));
        }
        return new Answer(200, true, json("result", 0, "desc", "请求成功", "authToken", issue("vivo")));
    }

    private Answer vivoPush(String authorization, String path, String body) {
        if (!issued(authorization, "", "vivo")) {
            return new Answer(200, false, json("result", 10000, "desc", "authToken不合法"));
        }
        if (!targets(parse(body).get("regId"))) {
            return new Answer(200, false, json("result", 10302, "desc", "regId不能为空"));
        }
        return new Answer(200, true, json("result", 0, "desc", "请求成功", "taskId", id()));
    }

    private Answer tpnsPush(String authorization, String path, String body) {
        String basic = Base64.getEncoder().encodeToString((tpnsAccessId + ":" + tpnsSecretKey).getBytes(StandardCharsets.UTF_8));
        if (!("Basic " + basic).equals(authorization)) {
            return new Answer(200, false, json("ret_code", 1008003, "err_msg", "Authentication failed", "seq", 0));
        }
        JsonObject request = parse(body);
        if (!"token".equals(str(request, "audience_type")) || !targets(request.get("token_list"))) {
            return new Answer(200, false, json("ret_code", 1008002, "err_msg", "Parameter missing: token_list", "seq", 0));
        }
        if ("message".equals(str(request, "message_type"))) {
            for (JsonElement token : request.getAsJsonArray("token_list")) {
                messages.computeIfAbsent(token.getAsString(), t -> new LinkedBlockingDeque<>()).add(request.get("message").toString());
            }
        }
        return new Answer(200, true, json("ret_code", 0, "err_msg", "NULL", "seq", 0, "push_id", id()));
    }

    private void context(HttpServer server, String path, String vendor, String authHeader, Api api) {
        server.createContext(path, ex -> {
            String authorization = authHeader == null ? null : ex.getRequestHeaders().getFirst(authHeader);
            String body = read(ex.getRequestBody());
            Answer answer;
            try {
                answer = "POST".equals(ex.getRequestMethod()) ? api.call(authorization, ex.getRequestURI().getPath(), body)
                        : new Answer(405, false, json("error", "method not allowed"));
            } catch (Exception e) {
                answer = new Answer(400, false, json("error", "bad request: " + e));
            }
            if (vendor != null) {
                Push push = new Push();
                push.vendor = vendor;
                push.authorization = authorization;
                push.body = body;
                push.accepted = answer.ok;
                push.answer = answer.json.toString();
                pushes.add(push);
            }
            System.out.println("[vendor-push-stub] " + ex.getRequestURI().getPath() + " -> " + answer.status + " " + answer.json);
            byte[] out = answer.json.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer.status, out.length);
            try (OutputStream stream = ex.getResponseBody()) {
                stream.write(out);
            }
        });
    }

    private String issue(String vendor) {
        String token = id();
        // The real vendors' auth endpoints hand out tokens that expire, and Huawei reports
        // expires_in 3600 for its tokens. Here nothing ever removes an entry from tokens, so an
        // issued token stays valid for as long as this object lives.
        tokens.put(token, vendor);
        return token;
    }

    /**
     * 鉴权请求头去掉前缀后是该厂商发出的令牌
     */
    private boolean issued(String authorization, String prefix, String vendor) {
        return authorization != null && authorization.startsWith(prefix)
                && vendor.equals(tokens.get(authorization.substring(prefix.length())));
    }

    /**
     * 目标token：非空字符串，或全为非空字符串的非空数组
     */
    private static boolean targets(JsonElement element) {
        // Real push servers reject registration tokens that no device ever obtained. This check
        // only needs non-blank strings, so any made-up token is accepted, and every one queued by
        // tpnsPush is kept until a device connects with it.
        if (element == null || element.isJsonNull()) {
            return false;
        }
        if (!element.isJsonArray()) {
            return !element.getAsString().trim().isEmpty();
        }
        JsonArray array = element.getAsJsonArray();
        for (JsonElement target : array) {
            if (!targets(target)) {
                return false;
            }
        }
        return array.size() > 0;
    }

    private static JsonObject json(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Number) {
                object.addProperty((String) keysAndValues[i], (Number) value);
            } else {
                object.addProperty((String) keysAndValues[i], (String) value);
            }
        }
        return object;
    }

    private static JsonObject parse(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return form;
    }

    /**
     * 小写十六进制摘要
     */
    private static String hash(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
