/*
 * Stand-in for the SDK's server, not the real one: loopback HTTP on the JDK's
 * com.sun.net.httpserver. It works from its input: one account per device id, role reports and
 * events kept, order numbers issued, a product's channel product id, and confirm checks the Base64
 * purchase in channel_data against the order. Every answer is {"code", "msg", "data"}; code 0 is ok.
 */
package com.velvonex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VelvonexServer {
    /** Role reports and events, as received. */
    public static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static final Map<String, JSONObject> accounts = new HashMap<>();
    private static final Map<String, JSONObject> orders = new HashMap<>();
    private static final Set<String> usedTokens = new HashSet<>();
    private static HttpServer server;
    private static int nextId = 10000;

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", VelvonexServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath().substring(1), request).toString();
        } catch (Exception e) {
            answer = "{\"code\":1,\"msg\":\"bad request\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "account/guest": {
                String deviceId = request.getJSONObject("device").optString("device_id");
                if (deviceId.isEmpty() || request.optString("app_id").isEmpty()) {
                    return refuse("no device id or app id");
                }
                JSONObject account = accounts.get(deviceId);
                if (account == null) {
                    String uid = String.valueOf(nextId++);
                    account = new JSONObject().put("uid", uid).put("user_name", "guest" + uid)
                            .put("authorize_code", UUID.randomUUID().toString());
                    accounts.put(deviceId, account);
                }
                return ok(account.put("temp_token", UUID.randomUUID().toString()));
            }
            case "account/logout": {
                JSONObject account = account(request.optString("uid"));
                if (account == null || !account.optString("temp_token").equals(request.optString("token"))) {
                    return refuse("not signed in");
                }
                account.remove("temp_token");
                return ok(new JSONObject());
            }
            case "role/report":
            case "event":
                reports.add(request.put("path", path));
                return ok(new JSONObject());
            case "pay/product": {
                String productId = request.optString("product_id");
                if (request.optString("velvonex_product_id").isEmpty() || productId.isEmpty()) {
                    return refuse("unknown product");
                }
                return ok(new JSONObject().put("channel_product_id", productId));
            }
            case "pay/order": {
                if (account(request.optString("uid")) == null || !(request.optDouble("amount", 0) > 0)) {
                    return refuse("order refused");
                }
                String orderSn = "VX" + nextId++;
                orders.put(orderSn, request);
                return ok(new JSONObject().put("order", new JSONObject().put("order_sn", orderSn)));
            }
            case "pay/confirm": {
                JSONObject order = orders.get(request.optString("order_sn"));
                String channelData = request.getJSONObject("channel_product").optString("channel_data");
                JSONObject purchase = new JSONObject(new JSONObject(new String(Base64.getUrlDecoder().decode(channelData),
                        StandardCharsets.UTF_8)).getString("mOriginalJson"));
                if (order == null || order.has("confirmed")
                        || !purchase.optString("productId").equals(order.optString("product_id"))
                        || purchase.optInt("purchaseState", -1) != 0
                        || !usedTokens.add(purchase.optString("purchaseToken"))) {
                    return refuse("confirm refused");
                }
                order.put("confirmed", true);
                return ok(request);
            }
            default:
                return refuse("unknown path " + path);
        }
    }

    private static JSONObject account(String uid) {
        for (JSONObject account : accounts.values()) {
            if (account.optString("uid").equals(uid)) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
    }

    private static JSONObject refuse(String message) throws JSONException {
        return new JSONObject().put("code", 1).put("msg", message);
    }
}
