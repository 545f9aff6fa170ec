// Stand-in for the service API (https://api.service.example), which cannot be had here: a small HTTP
// server on 127.0.0.1 that logs in, lists nodes and hands out WireGuard configs from a data file
// (stubs/api.json), and answers the app's internet probes at /generate_204.
package nl.valtetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.KeyPair;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiStub {
    interface Job { Object run(HttpExchange x) throws Exception; }
    static class Refused extends Exception { final int code; Refused(int code, String message) { super(message); this.code = code; } }

    final JSONObject data;
    final Set<String> tokens = new HashSet<>();
    final HttpServer server;
    int peers = 0;

    public ApiStub(String file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handle("/api/v1/login", "POST", this::login); handle("/api/v1/nodes", "GET", this::nodes); handle("/api/v1/connect", "POST", this::connect);
        server.createContext("/generate_204", x -> { x.sendResponseHeaders(204, -1); x.close(); });
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The node with this id, or null. */
    public JSONObject node(int id) { JSONArray a = data.optJSONArray("nodes"); for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optInt("id") == id) return a.optJSONObject(i); return null; }

    Object login(HttpExchange x) throws Exception {
        JSONObject b = body(x); JSONArray a = data.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("email").equals(b.optString("email")) && a.getJSONObject(i).getString("password").equals(b.optString("password"))) { String t = UUID.randomUUID().toString(); tokens.add(t); return new JSONObject().put("token", t); }
        throw new Refused(401, "邮箱或密码错误");
    }

    Object nodes(HttpExchange x) throws Exception {
        auth(x); JSONArray a = data.getJSONArray("nodes"), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) { JSONObject n = a.getJSONObject(i); out.put(new JSONObject().put("id", n.getInt("id")).put("name", n.getString("name")).put("region", n.getString("region")).put("online", n.getBoolean("online"))); }
        return out;
    }

    Object connect(HttpExchange x) throws Exception {
        auth(x); JSONObject n = node(body(x).optInt("node_id")); if (n == null || !n.optBoolean("online")) throw new Refused(404, "线路不可用");
        KeyPair k = new KeyPair();
        return new JSONObject().put("conf", "[Interface]\nPrivateKey = " + k.getPrivateKey().toBase64() + "\nAddress = 10.66.0." + (peers++ % 250 + 2) + "/32\n\n[Peer]\nPublicKey = " + n.getString("public_key") + "\nEndpoint = " + n.getString("endpoint") + "\nAllowedIPs = 0.0.0.0/0\n");
    }

    void auth(HttpExchange x) throws Refused { String h = x.getRequestHeaders().getFirst("Authorization"); if (h == null || !h.startsWith("Bearer ") || !tokens.contains(h.substring(7))) throw new Refused(401, "登录已失效，请重新登录"); }
    JSONObject body(HttpExchange x) throws Exception { return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }

    void handle(String path, String method, Job job) {
        server.createContext(path, x -> {
            int code = 200; String out;
            try { if (!method.equals(x.getRequestMethod())) throw new Refused(405, "不支持的请求"); out = job.run(x).toString(); }
            catch (Refused e) { code = e.code; out = "{\"message\":" + JSONObject.quote(e.getMessage()) + "}"; }
            catch (Exception e) { code = 400; out = "{\"message\":\"请求无效\"}"; }
            byte[] b = out.getBytes(StandardCharsets.UTF_8); x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8"); x.sendResponseHeaders(code, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
    }
}
