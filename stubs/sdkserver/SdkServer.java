// Stand-in for the game's SDK server (plain, not the real service): an HTTP server on 127.0.0.1 keeping everything in memory.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every path the SDK calls. Requests are form, JSON or query parameters; the SDK's HTTP helper adds
 * "time" (echoed in content.data, whose lists are joined with ','), "did" and, once logged in, "token".
 * Replies are {"ret": 1 ok / other codes, "msg", "content"}. The caller is found by "uid", else by "token":
 * a login token, a saved "custom_token,uid" credential or an "x:" account key. The custom_token is a JWT
 * "e30.<payload>.<login token>" whose payload holds the uid and the claims name, links, reg_time, is_new. CodedString values are
 * AES/ECB/PKCS5 under the MD5 of the app key (meta-data stardust_res_APP_KEY as written), Base64; the OAuth
 * state is signed with the same key. Nothing here decodes the SDK's hidden strings: unknown keys are ignored.
 */
public class SdkServer {
    public final String key;
    public volatile PrintStream log;
    /** Remote config (/sdk/api/config/), notice fields of /sdk/user/info, down events (event -> {v, d}), white device ids. */
    public final JSONObject config = new JSONObject(), notice = new JSONObject(), down = new JSONObject();
    public final Set<String> white = new HashSet<>();
    /** When set, orders are paid on this web page: each order reply names it as extra "ty" (DES under the app key). */
    public volatile String payPage;
    /** When set, each new account finds this unread reply from support (its customer-service dot is on). */
    public volatile String support;
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>(), tokens = new HashMap<>(), index = new HashMap<>(), once = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>(), oauth = new HashMap<>();
    private final Map<String, Map<String, Long>> boards = new HashMap<>();
    private final Random random = new Random();
    private int seq = 100000;
    private HttpServer http;

    static class Account {
        String uid, token, pwd, save, transferId, transferPwd, name = "";
        final long reg = now();
        boolean fresh = true;
        final Map<String, String> links = new LinkedHashMap<>();
        final JSONObject role = new JSONObject(), lb = new JSONObject();
        final List<JSONObject> cs = new ArrayList<>();
    }

    public SdkServer(String key) {
        this.key = key;
        // the remote config, notice, support reply and payment page to start with: {"config": {..}, "notice": {..}, "support": "..", "payPage": ".."} in the JSON file the system property sdkserver.config names
        String file = System.getProperty("sdkserver.config");
        if (file == null) return;
        try {
            JSONObject o = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), StandardCharsets.UTF_8));
            if (o.has("config")) merge(config, o.getJSONObject("config"));
            if (o.has("notice")) merge(notice, o.getJSONObject("notice"));
            support = o.optString("support", null);
            payPage = o.optString("payPage", null);
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("sdkserver.config " + file, e);
        }
    }

    public static void main(String[] args) throws Exception {
        SdkServer s = new SdkServer(args.length > 1 ? args[1] : "");
        s.log = System.out;
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SDK server stand-in on 127.0.0.1:" + s.port());
    }

    public SdkServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Every event, report and tracking call received: {path, uid, event, data}. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject p = new JSONObject();
            form(p, ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                JSONObject j = new JSONObject(body);
                for (Iterator<String> k = j.keys(); k.hasNext(); ) { String n = k.next(); p.put(n, j.get(n)); }
            } else form(p, body);
            if (log != null) log.println(ex.getRequestMethod() + " " + path + " " + p);
            Object r = answer(path, p, ex.getRequestHeaders().getFirst("Host"));
            if (r == null) { status = 404; r = fail(0, "no such path"); }
            if (r instanceof String) type = ((String) r).startsWith("<") ? "text/html; charset=utf-8" : "text/plain";
            if (r instanceof byte[]) type = "image/png";
            out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            type = "text/plain";
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized Object answer(String path, JSONObject p, String host) throws Exception {
        String time = p.optString("time", String.valueOf(now())), country = (p.optString("country").isEmpty() ? "us" : p.optString("country")).toLowerCase();
        String type = p.optString("type"), pid = first(p, "id_token", "access_token", "code");
        Account me = caller(p), a;
        if (path.startsWith("/flowsdk/") || path.equals("/sdk/api/tracking")) {
            Object data = p.has("data") ? p.get("data") : p;
            if (data instanceof String && ((String) data).startsWith("{")) data = new JSONObject((String) data);
            String event = p.optString("event", path.substring(path.lastIndexOf('/') + 1));
            events.add(new JSONObject().put("path", path).put("uid", me == null ? "" : me.uid).put("event", event).put("data", data));
            if (me != null && event.equals("role") && data instanceof JSONObject) merge(me.role, (JSONObject) data);
            return ok(new JSONObject());
        }
        switch (path) {
            case "/proxygo/sdk/api/getTime1":
                return String.valueOf(now());
            case "/sdk/api1/translate":
                String text = p.optString("text");
                return text.isEmpty() ? fail(0, "text is empty") : ok(new JSONObject().put("text", "[" + p.optString("to") + "] " + text));
            case "/sdk/api/config/":
                JSONObject c = new JSONObject(config.toString());
                if (!c.has("game_spirit")) c.put("game_spirit", "http://" + host + "/cs?v=1");
                if (!c.has("game_spirit_dot")) c.put("game_spirit_dot", "http://" + host + "/cs/dot?v=1");
                // the toyo picture (offered beside the payment page) goes out DES-encoded, a path on this server made whole
                if (c.has("toyo")) c.put("toyo", des((c.getString("toyo").startsWith("/") ? "http://" + host : "") + c.getString("toyo")));
                return ok(c);
            case "/sdk/api/checkWhiteDevice":
                String d = decrypt(p.optString("data")), did = d == null || d.split(",").length < 2 ? "" : d.split(",")[1];
                return ok(new JSONObject().put("result", "00" + encrypt(time + "_^" + (white.contains(did) ? did : "-"))));
            case "/sdk/api1/down":
                JSONObject have = obj(p.opt("events")), news = new JSONObject();
                for (Iterator<String> k = down.keys(); k.hasNext(); ) {
                    String e = k.next();
                    if (!down.getJSONObject(e).optString("v").equals(have.optString(e))) news.put(e, down.get(e));
                }
                return ok(news);
            case "/sdk/user/token":
                a = me != null ? me : device(p, country);
                return ok(new JSONObject().put("api_region", country).put("country", country.toUpperCase())
                        .put("firebase_custom_token", a == null ? "" : cred(a).get("custom_token")).put("time", now()));
            case "/sdk/user/info":
                a = me != null ? me : index.get("did:" + p.optString("did"));
                return ok(new JSONObject(notice.toString()).put("data", time + ",1").put("api_region", country)
                        .put("country", country.toUpperCase()).put("token", a == null ? "" : cred(a).get("token")));
            case "/sdk/user1/login":
                if (type.equals("guest")) a = device(p, country);
                else if (!pid.isEmpty()) {
                    a = index.get(type + ":" + pid);
                    if (a == null) link(a = create(country), type, pid);
                } else a = byToken(first(p, "custom_token", "token"));
                return a == null ? fail(type.equals("guest") ? 0 : 2, "login invalid") : ok(login(a));
            case "/sdk/user1/token":
                a = byToken(p.optString("token"));
                return a == null ? fail(2, "token expired") : ok(login(a));
            case "/sdk/user1/link":
                if (me == null || pid.isEmpty()) return fail(0, "not logged in or no platform token");
                a = index.get(type + ":" + pid);
                if (a != null && a != me) return fail(2, "linked to another account");
                if (me.links.containsKey(type)) index.remove(type + ":" + me.links.get(type));
                link(me, type, pid);
                return ok(cred(me));
            case "/sdk/user1/unlink":
                String id = me == null ? null : me.links.remove(type);
                if (id == null) return fail(0, "not linked");
                index.remove(type + ":" + id);
                return ok(new JSONObject().put("links", String.join(",", me.links.keySet())));
            case "/sdk/user1/delete":
                if (me == null) return fail(0, "not logged in");
                accounts.remove(me.uid);
                for (Map<String, Account> m : List.of(tokens, index, once)) m.values().removeIf(me::equals);
                return ok(new JSONObject());
            case "/sdk/user4/account_register":
            case "/sdk/user4/account_login":
                String acc = decrypt(p.optString("account_id")), pwd = decrypt(p.optString("account_pwd"));
                if (acc == null || pwd == null) return fail(0, "bad data");
                if (!acc.matches("[\\w.@-]{4,32}")) return fail(3, "account format");
                if (pwd.length() < 6 || pwd.length() > 32) return fail(4, "password format");
                a = index.get("acc:" + acc);
                if (path.endsWith("register")) {
                    if (a != null) return fail(2, "account exists");
                    index.put("acc:" + acc, a = create(country));
                    a.name = acc;
                    a.pwd = pwd;
                } else if (a == null || !a.pwd.equals(pwd)) return fail(2, "wrong account or password");
                return ok(login(a));
            case "/sdk/user2/oauth_redirect":
                String[] s = p.optString("state").split("\\^");
                if (s.length != 5 || !md5(String.join("^", Arrays.copyOf(s, 4)) + key).equals(s[4])) return "<p>bad state</p>";
                JSONObject r = new JSONObject(p.toString()).put("state_type", s[3]);
                r.remove("state");
                oauth.put(s[0], r);
                return "<p>Signed in, this page can be closed.</p>";
            case "/sdk/user2/oauth_login":
                r = oauth.remove(p.optString("nonce"));
                return r == null ? fail(2, "pending") : ok(r);
            case "/sdk/user3/transfer_get":
                if (me == null) return fail(0, "not logged in");
                merge(me.role, new JSONObject().put("rnm", p.optString("role_name")).put("rid", p.optString("role_id")));
                return ok(new JSONObject().put("data", code(me, p.optString("force").equals("1"))));
            case "/sdk/user3/transfer_token":
                return me == null ? fail(0, "not logged in") : ok(new JSONObject().put("data", code(me, false)));
            case "/sdk/user3/transfer_save":
                a = once.containsKey(p.optString("token")) ? once.get(p.optString("token")) : me;
                if (a == null) return fail(0, "not logged in");
                a.save = p.optString("data");
                return ok(new JSONObject().put("data", code(a, false)));
            case "/sdk/user3/transfer_check":
                a = index.get("transfer:" + p.optString("transfer_id"));
                if (a == null || !a.transferPwd.equals(p.optString("transfer_pwd"))) return fail(2, "wrong transfer id or password");
                String t = hex();
                once.put(t, a);
                return ok(new JSONObject().put("token", t).put("role_name", a.role.optString("rnm")).put("role_id", a.role.optString("rid")));
            case "/sdk/user3/transfer_login":
                a = once.remove(p.optString("token"));
                if (a == null) return fail(2, "transfer token invalid");
                index.remove("transfer:" + a.transferId);
                a.transferId = null;
                return ok(login(a));
            case "/sdk/user3/transfer_load":
                a = once.containsKey(p.optString("token")) ? once.get(p.optString("token")) : me;
                if (a == null) return fail(0, "not logged in");
                return a.save == null ? fail(2, "nothing saved") : ok(new JSONObject().put("data", a.save));
            case "/sdk/api/request":
                if (me == null) return fail(0, "not logged in");
                String sn = String.format("SO%028d", ++seq), product = first(p, "product_id", "game_product_id");
                JSONObject o = new JSONObject(p.toString()).put("order_sn", sn).put("uid", me.uid).put("state", 0)
                        .put("product_type", p.optInt("product_type", 1)).put("package", decrypt(p.optString("package")));
                o.remove("token");
                orders.put(sn, o);
                return ok(new JSONObject().put("data", sn + "," + o.getInt("product_type") + "," + time).put("product_id", product)
                        .put("extra", payPage == null ? null : new JSONObject().put("ty", des(payPage + "?order_sn=" + sn)).put("f", config.has("toyo") ? 0 : 1)));
            case "/sdk/api/response/100":
                o = orders.get(p.optString("order_sn"));
                if (o == null) return ok(new JSONObject().put("data", "1,0," + time).put("order_sn", ""));
                if (o.getInt("state") == 0) o.put("state", 1).put("paid", now());
                return ok(new JSONObject().put("data", o.getInt("product_type") + "," + (o.getInt("state") == 2 ? 1 : 2) + "," + time + "," + o.getLong("paid") + ",0")
                        .put("order_sn", o.getString("order_sn")).put("has_notify_url", false).put("ext", o.optString("ext")).put("product_id", o.optString("product_id")));
            case "/sdk/api/modNotify":
                o = orders.get(p.optString("order_sn"));
                if (o == null || o.getInt("state") == 0) return fail(0, "order unknown or unpaid");
                o.put("state", 2);
                return ok(new JSONObject());
            case "/sdk/api/unfinish":
                StringBuilder list = new StringBuilder(time);
                for (JSONObject u : orders.values())
                    if (me != null && u.getString("uid").equals(me.uid) && u.getInt("state") == 1 && p.optString("order_sn", u.getString("order_sn")).equals(u.getString("order_sn")))
                        list.append(',').append(u.getString("order_sn")).append(',').append(u.optString("product_id"));
                return ok(new JSONObject().put("data", list));
            case "/sdk/api/bonus":
                return ok(new JSONObject().put("data", time));
            case "/sdk/api1/lb/score":
                if (me == null) return fail(0, "not logged in");
                boards.computeIfAbsent(p.optString("board", "global"), k -> new HashMap<>()).put(me.uid, p.optLong("score"));
                return ok(new JSONObject());
            case "/sdk/api1/lb/user":
                if (me == null) return fail(0, "not logged in");
                for (String k : new String[]{"name", "avatar", "ext"}) if (p.has(k)) me.lb.put(k, p.get(k));
                return ok(new JSONObject());
            case "/sdk/api1/lb/query":
                List<Map.Entry<String, Long>> ranked = new ArrayList<>(boards.getOrDefault(p.optString("board", "global"), Map.of()).entrySet());
                boolean up = p.optString("up").equals("1") || p.optString("up").equals("true");
                ranked.sort((x, y) -> up ? Long.compare(x.getValue(), y.getValue()) : Long.compare(y.getValue(), x.getValue()));
                JSONArray board = new JSONArray();
                for (Map.Entry<String, Long> e : ranked.subList(0, Math.min(ranked.size(), p.optInt("limit", 100)))) {
                    a = accounts.get(e.getKey());
                    board.put(new JSONObject(a == null ? "{}" : a.lb.toString()).put("rank", board.length() + 1).put("uid", e.getKey()).put("score", e.getValue()));
                }
                return ok(new JSONObject().put("list", board));
            case "/toyo.png": // a plain picture: one solid square
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
                return png.toByteArray();
            case "/cs":
                a = accounts.get(p.optString("user_id"));
                if (a == null) return "<p>unknown user</p>";
                if (!p.optString("text").isEmpty()) a.cs.add(new JSONObject().put("from", "me").put("text", p.getString("text")).put("read", true));
                StringBuilder page = new StringBuilder("<html><body><h3>Customer service</h3>");
                for (JSONObject m : a.cs) page.append("<p>").append(m.getString("from")).append(": ").append(esc(m.getString("text"))).append("</p>");
                for (JSONObject m : a.cs) m.put("read", true);
                return page.append("<form method=post><input name=text><button>Send</button></form></body></html>").toString();
            case "/cs/reply":
                a = lookup(p.optString("to"));
                if (a == null) return fail(0, "unknown user");
                a.cs.add(new JSONObject().put("from", "support").put("text", p.optString("text")).put("read", false));
                return ok(new JSONObject());
            case "/cs/dot":
                a = lookup(p.optString("to"));
                boolean unread = false;
                for (JSONObject m : a == null ? List.<JSONObject>of() : a.cs) unread |= !m.getBoolean("read");
                return new JSONObject().put("ret", unread ? 1 : 0);
        }
        return null;
    }

    private Account caller(JSONObject p) {
        Account a = accounts.get(p.optString("uid"));
        return a != null ? a : byToken(p.optString("token"));
    }

    private Account lookup(String id) {
        return accounts.containsKey(id) ? accounts.get(id) : byToken(id);
    }

    private Account byToken(String t) {
        String k = t.split(",")[0];
        if (!t.startsWith("x:")) return tokens.get(k.substring(k.lastIndexOf('.') + 1));
        String d = decrypt(t.substring(2));
        return d == null ? null : accounts.get(d.split("&")[0]);
    }

    private Account device(JSONObject p, String country) {
        String did = p.optString("did");
        if (did.isEmpty()) return null;
        return index.computeIfAbsent("did:" + did, k -> create(country));
    }

    private Account create(String country) {
        Account a = new Account();
        a.uid = "u:" + country + ":" + country + ":" + (++seq);
        accounts.put(a.uid, a);
        if (support != null) a.cs.add(new JSONObject(Map.of("from", "support", "text", support, "read", false)));
        return a;
    }

    private void link(Account a, String type, String pid) {
        a.links.put(type, pid);
        index.put(type + ":" + pid, a);
    }

    /** A new login token; the reply content of every login. */
    private JSONObject login(Account a) throws JSONException {
        tokens.remove(a.token);
        a.token = null;
        JSONObject c = cred(a);
        a.fresh = false;
        return c;
    }

    private JSONObject cred(Account a) throws JSONException {
        if (a.token == null) tokens.put(a.token = hex(), a);
        JSONObject claims = new JSONObject().put("name", a.name).put("links", String.join(",", a.links.keySet()))
                .put("reg_time", a.reg).put("is_new", a.fresh ? 1 : 0);
        String payload = new JSONObject().put("uid", a.uid).put("claims", claims).toString();
        // A Firebase custom token is normally a JWT signed with a service account key; here the
        // last segment is the account's login token, which byToken reads back to find the account.
        String jwt = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + a.token;
        return new JSONObject(claims.toString()).put("custom_token", jwt).put("uid", a.uid).put("token", a.token);
    }

    /** The account's transfer code "id,pwd", made anew when forced. */
    private String code(Account a, boolean force) {
        if (a.transferId == null || force) {
            index.remove("transfer:" + a.transferId);
            do a.transferId = String.valueOf(100000000 + random.nextInt(900000000)); while (index.containsKey("transfer:" + a.transferId));
            a.transferPwd = hex().substring(0, 6);
            index.put("transfer:" + a.transferId, a);
        }
        return a.transferId + "," + a.transferPwd;
    }

    private static JSONObject ok(Object content) throws JSONException {
        return new JSONObject().put("ret", 1).put("msg", "ok").put("content", content);
    }

    private static JSONObject fail(int ret, String msg) throws JSONException {
        return new JSONObject().put("ret", ret).put("msg", msg);
    }

    private static String first(JSONObject p, String... keys) {
        for (String k : keys) if (!p.optString(k).isEmpty()) return p.optString(k);
        return "";
    }

    private static JSONObject obj(Object v) throws JSONException {
        return v instanceof JSONObject ? (JSONObject) v : v instanceof String && ((String) v).startsWith("{") ? new JSONObject((String) v) : new JSONObject();
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> k = from.keys(); k.hasNext(); ) { String n = k.next(); into.put(n, from.get(n)); }
    }

    /** URL-encoded pairs; "a[b]=v" nests, "a[]=v" appends, as the SDK's buildQuery writes them. */
    private static void form(JSONObject p, String raw) throws JSONException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            put(p, k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void put(JSONObject o, String k, String v) throws JSONException {
        int i = k.indexOf('[');
        if (i <= 0 || !k.endsWith("]")) { o.put(k, v); return; }
        String head = k.substring(0, i), next = k.substring(i + 1).replaceFirst("]", "");
        if (next.isEmpty()) {
            if (o.optJSONArray(head) == null) o.put(head, new JSONArray());
            o.getJSONArray(head).put(v);
            return;
        }
        if (o.optJSONObject(head) == null) o.put(head, new JSONObject());
        put(o.getJSONObject(head), next, v);
    }

    /** The SDK's payment-page cipher: DES/ECB/PKCS5 under the first 8 bytes of the app key, Base64. */
    private String des(String s) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    private Cipher aes(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
        return c;
    }

    public String encrypt(String s) throws Exception {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE).doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String s) {
        try {
            return new String(aes(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
