/*
 * Stand-in for the restaurant app's backend service, which is not available here. It answers the
 * calls the app makes from in-memory state, never from canned answers: users (email, password, id, white-label and admin flags), restaurants (name, address,
 * coordinates, phone, SMS number, time zone, currency, delivery fee, tax rates, open state and time to
 * opening), which users may use which restaurants (admins: all), user sessions (U-tokens),
 * restaurant sessions (R-tokens, at most one live per restaurant), push tokens, orders per
 * restaurant with a retrieved flag, and the push messages the real service would send a device.
 * It also takes what customers and owners do on the real service: placing an order
 * (POST customer/order) and opening or closing a restaurant (POST owner/restaurant/<id>/open).
 *
 * Two environments share one port, each with its own state seeded from its own section of
 * seed.json: "live" under /api/ and "test" under /test/api/. It listens on 127.0.0.1 only.
 *
 * Run it on its own (from the project root; port 8931, seed stubs/backend/seed.json):
 *   mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dexec.classpathScope=compile
 * Arguments: [port [seedPath]], or -Dbackend.port=... and -Dbackend.seed=...
 * In tests: BackendServer.shared() (started once per JVM on 8931) and reset() before each test.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;

import org.json.*;

public class BackendServer {
    public static final int DEFAULT_PORT = 8931;
    public static final String DEFAULT_SEED = "stubs/backend/seed.json";
    public static final List<String> ENVS = List.of("live", "test");
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Set<String> PAYMENTS = Set.of("CASH", "CARD", "CARD_PHONE", "ONLINE");
    private static final Set<String> STATUSES = Set.of("pending", "accepted", "rejected", "timed_out", "refunded");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Reply NO_CONTENT = new Reply(204, null);
    private static BackendServer shared;

    private final int port;
    private final String seedPath;
    private final Map<String, Env> envs = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    private boolean verbose;

    static class User {
        int id; String email, password; boolean whiteLabel, admin;
        final Set<Integer> restaurants = new LinkedHashSet<>();
    }

    static class Restaurant {
        int id; String name, address, phone, smsNumber, timezone, currency; double latitude, longitude, deliveryFee;
        JSONArray taxes; boolean open;
        Long opensAt; // epoch ms at which a closed restaurant opens again; null: no time known
    }

    static class Session {
        String token, endedBy, pushToken, platform, debugToken, device, confirm;
        int userId, restaurantId, heartbeats; boolean alive = true;
    }

    static class Ord { JSONObject json; int restaurantId; boolean retrieved; long created; }

    static class Env {
        final Map<Integer, User> users = new LinkedHashMap<>();
        final Map<Integer, Restaurant> restaurants = new LinkedHashMap<>();
        final Map<String, Integer> userTokens = new HashMap<>();
        final Map<String, Session> sessions = new LinkedHashMap<>();
        final Map<Integer, Ord> orders = new TreeMap<>();
        final Map<String, List<String>> pushes = new HashMap<>();
        int nextOrderId = 1001, nextItemId = 1, nextPushId = 1;
    }

    /** An HTTP error answer: {"error": message} with this status. */
    static class Http extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        final int code;
        Http(int code, String message) { super(message); this.code = code; }
    }

    record Reply(int code, JSONObject body) { }

    interface JsonCall<T> { T get() throws JSONException; }

    /** Runs f, turning org.json's checked JSONException into an IllegalArgumentException. */
    private static <T> T json(JsonCall<T> f) {
        try {
            return f.get();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private BackendServer(int port, String seedPath) {
        this.port = port;
        this.seedPath = seedPath;
        reset();
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts a server on 127.0.0.1:port, seeded from -Dbackend.seed or stubs/backend/seed.json. */
    public static BackendServer start(int port) {
        return start(port, System.getProperty("backend.seed", DEFAULT_SEED));
    }

    public static BackendServer start(int port, String seedPath) {
        BackendServer server = new BackendServer(port, seedPath);
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
        }
        server.pool = Executors.newCachedThreadPool(r -> daemon(r, false));
        server.http.setExecutor(server.pool);
        server.http.createContext("/", server::handle);
        server.http.start(); // its dispatcher thread is a daemon when the calling thread is one
        return server;
    }

    /** One server per JVM on 8931, started on first use with daemon threads; reset() it per test. */
    public static synchronized BackendServer shared() {
        if (shared == null) {
            shared = CompletableFuture.supplyAsync(() -> start(DEFAULT_PORT), r -> daemon(r, true)).join();
        }
        return shared;
    }

    private static Thread daemon(Runnable r, boolean run) {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        if (run) t.start();
        return t;
    }

    /** Drops all sessions, tokens, orders and pushes and reloads both environments from the seed. */
    public synchronized void reset() {
        try {
            JSONObject seed = new JSONObject(Files.readString(Path.of(seedPath)));
            envs.clear();
            for (String name : ENVS) {
                envs.put(name, new Env());
                if (seed.optJSONObject(name) != null) loadEnv(envs.get(name), seed.getJSONObject(name));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read seed " + Path.of(seedPath).toAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed " + seedPath + ": " + e.getMessage(), e);
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        synchronized (BackendServer.class) {
            if (shared == this) shared = null;
        }
    }

    public int port() { return port; }

    /** http://localhost:<port>/api/ for "live", http://localhost:<port>/test/api/ for "test". */
    public String baseUrl(String env) {
        env(env);
        return "http://localhost:" + port + (env.equals("test") ? "/test/api/" : "/api/");
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT);
        String seed = args.length > 1 ? args[1] : System.getProperty("backend.seed", DEFAULT_SEED);
        start(port, seed).verbose = true;
        System.out.println("Backend stand-in on http://localhost:" + port + "/api/ (live) and /test/api/ (test), "
                + "seed " + seed + ". Ctrl-C stops it.");
    }

    // ------------------------------------------------------------------ customer, owner, test access

    /** What a customer does: places an order (see place() for what is filled in). Returns its JSON. */
    public synchronized JSONObject placeOrder(String env, int restaurantId, JSONObject order) {
        return copy(json(() -> place(env(env), restaurantId, order == null ? new JSONObject() : order)).json);
    }

    /** What an owner does: opens the restaurant, or closes it for ttoMillis (null: no time to opening). */
    public synchronized void setRestaurantOpen(String env, int restaurantId, boolean open, Long ttoMillis) {
        Env e = env(env);
        Restaurant r = restaurant(e, restaurantId);
        r.open = open;
        r.opensAt = open || ttoMillis == null ? null : System.currentTimeMillis() + ttoMillis;
        Session s = liveSession(e, restaurantId);
        if (s != null) push(e, s, "heartbeat," + e.nextPushId++ + (open ? "" : "," + (ttoMillis == null ? "no_tto" : ttoMillis)));
    }

    /** The order as the app would get it now, or null. */
    public synchronized JSONObject order(String env, int id) {
        Env e = env(env);
        expire(e);
        return e.orders.containsKey(id) ? copy(e.orders.get(id).json) : null;
    }

    /**
     * A restaurant session by its R-token, or null: token, user_id, email, restaurant_id, alive,
     * ended_by (logout, taken_over, relogin), push_token, platform, debug_token, heartbeats, device,
     * confirm (the last heartbeat's); keys without a value are left out.
     */
    public synchronized JSONObject session(String env, String token) {
        Env e = env(env);
        Session s = token == null ? null : e.sessions.get(token);
        return s == null ? null : json(() -> obj("token", s.token, "user_id", s.userId,
                "email", e.users.get(s.userId).email, "restaurant_id", s.restaurantId, "alive", s.alive,
                "ended_by", s.endedBy, "push_token", s.pushToken, "platform", s.platform,
                "debug_token", s.debugToken, "heartbeats", s.heartbeats, "device", s.device, "confirm", s.confirm));
    }

    /** The R-token of the restaurant's live session, or null. */
    public synchronized String liveSessionToken(String env, int restaurantId) {
        Session s = liveSession(env(env), restaurantId);
        return s == null ? null : s.token;
    }

    /**
     * The push messages the real service would have sent to this push token, oldest first:
     * "new order <type>,<id>", "heartbeat,<n>" (opened), "heartbeat,<n>,<tto ms>|no_tto" (closed),
     * "heartbeat,<n>,x,<email>" (session taken over by that user).
     */
    public synchronized List<String> pushes(String env, String pushToken) {
        return new ArrayList<>(env(env).pushes.getOrDefault(pushToken, List.of()));
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String env = path.startsWith("/test/api/") ? "test" : path.startsWith("/api/") ? "live" : null;
            if (env == null) throw new Http(404, "no such path (the bases are /api/ and /test/api/)");
            path = path.substring(env.equals("test") ? 10 : 5).replaceAll("/+$", "");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(env, ex.getRequestMethod().toUpperCase(), path, query, body, auth);
            }
        } catch (Http e) {
            reply = new Reply(e.code, json(() -> obj("error", e.getMessage())));
        } catch (JSONException | IllegalArgumentException e) { // includes NumberFormatException
            reply = new Reply(400, json(() -> obj("error", "bad request: " + e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, json(() -> obj("error", String.valueOf(e))));
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code());
        byte[] bytes = reply.body() == null ? null : reply.body().toString().getBytes(StandardCharsets.UTF_8);
        if (bytes != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply.code(), bytes == null ? -1 : bytes.length);
        if (bytes != null) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Reply route(String envName, String method, String path, Map<String, String> q, JSONObject p, String auth)
            throws JSONException {
        Env e = env(envName);
        expire(e);
        switch (method + " " + path) {
            case "POST auth_token": return login(e, p);
            case "DELETE auth_token": return logout(e, auth);
            case "POST order_service/restaurants/list": return restaurantList(e, auth);
            case "POST restaurant_login": return restaurantLogin(e, auth, p, false);
            case "POST restaurant_login/confirm": return restaurantLogin(e, auth, p, true);
            case "POST heartbeat": return heartbeat(e, auth, p);
            case "POST heartbeat_debug":
                session(e, auth).debugToken = p.optString("token");
                return NO_CONTENT;
            case "POST push_token": {
                Session s = session(e, auth);
                if (p.optString("token").isEmpty()) throw new Http(400, "token is required");
                s.pushToken = p.optString("token");
                s.platform = p.optString("platform", "GCM");
                return NO_CONTENT;
            }
            case "GET order": {
                Session s = session(e, auth);
                int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
                Predicate<Ord> keep = switch (q.getOrDefault("filter_by", "all")) {
                    case "not_retrieved" -> o -> !o.retrieved;
                    case "pending" -> o -> o.json.optString("status").equals("pending");
                    case "all" -> o -> true;
                    default -> throw new Http(400, "filter_by must be not_retrieved, pending or all");
                };
                return entries(orders(e, s.restaurantId, keep), limit);
            }
            case "POST order_latest": {
                List<Ord> list = orders(e, session(e, auth).restaurantId, o -> !o.retrieved);
                Reply reply = entries(list, Integer.MAX_VALUE);
                list.forEach(o -> o.retrieved = true);
                return reply;
            }
            case "POST order_all_last_day": {
                long since = System.currentTimeMillis() - 24 * 3600_000L;
                return entries(orders(e, session(e, auth).restaurantId, o -> o.created >= since), Integer.MAX_VALUE);
            }
            case "POST order_test": {
                JSONObject test = obj("source", "test", "client_first_name", "Test", "client_last_name", "Order",
                        "instructions", "This is a test order");
                return new Reply(200, copy(place(e, session(e, auth).restaurantId, test).json));
            }
            case "POST customer/order": {
                JSONObject order = copy(p);
                order.remove("restaurant_id");
                return new Reply(201, copy(place(e, p.optInt("restaurant_id", -1), order).json));
            }
            default:
                break;
        }
        String[] seg = path.split("/");
        if (method.equals("GET") && seg.length == 2 && seg[0].equals("restaurant")) {
            Restaurant r = restaurant(e, id(seg[1]));
            return new Reply(200, obj("id", r.id, "name", r.name, "address", r.address, "phone", r.phone,
                    "sms_number", r.smsNumber, "timezone", r.timezone, "latitude", r.latitude, "longitude", r.longitude));
        }
        if (method.equals("PUT") && seg.length == 2 && seg[0].equals("order")) return updateOrder(e, auth, id(seg[1]), p);
        if (method.equals("POST") && path.matches("owner/restaurant/[^/]+/open")) {
            if (!p.has("open")) throw new Http(400, "open (true/false) is required");
            String tto = p.optString("tto", "");
            Restaurant r = restaurant(e, id(seg[2]));
            setRestaurantOpen(envName, r.id, p.optBoolean("open"),
                    tto.isEmpty() || tto.equals("no_tto") || tto.equals("null") ? null : Long.valueOf(tto));
            long left = r.opensAt == null ? 0 : r.opensAt - System.currentTimeMillis();
            return new Reply(200, obj("id", r.id, "open", r.open,
                    "tto", r.open ? null : r.opensAt == null ? "no_tto" : String.valueOf(left)));
        }
        throw new Http(404, "no route for " + method + " " + path);
    }

    private Reply login(Env e, JSONObject p) throws JSONException {
        String email = normEmail(p.optString("email"));
        for (User u : e.users.values()) {
            if (!email.isEmpty() && normEmail(u.email).equals(email) && u.password.equals(p.optString("password"))) {
                String token = token("U");
                e.userTokens.put(token, u.id);
                return new Reply(200, obj("token", token, "user_id", u.id, "is_white_label", u.whiteLabel,
                        "has_multiple_restaurants", allowed(e, u).size() > 1));
            }
        }
        throw new Http(401, "wrong email or password");
    }

    /** An R-token ends that restaurant session; a U-token ends the user session. */
    private Reply logout(Env e, String auth) {
        String token = need(auth);
        Session s = e.sessions.get(token);
        if (s != null) {
            if (!s.alive) throw new Http(403, "session already ended");
            end(e, s, "logout", null);
            return NO_CONTENT;
        }
        if (e.userTokens.remove(token) != null) return NO_CONTENT;
        throw new Http(401, "unknown token");
    }

    private Reply restaurantList(Env e, String auth) throws JSONException {
        JSONArray list = new JSONArray();
        for (Restaurant r : allowed(e, user(e, auth))) {
            list.put(obj("id", r.id, "name", r.name, "address", r.address, "latitude", r.latitude, "longitude", r.longitude));
        }
        return new Reply(200, obj("restaurants", list));
    }

    private Reply restaurantLogin(Env e, String auth, JSONObject p, boolean confirm) throws JSONException {
        User u = user(e, auth);
        Restaurant r = restaurant(e, p.optInt("restaurant_id", -1));
        if (!allowed(e, u).contains(r)) throw new Http(403, "user " + u.id + " may not use restaurant " + r.id);
        if (p.has("user_id") && p.optInt("user_id", -1) != u.id) throw new Http(403, "user_id does not match the token");
        if (confirm && !p.optBoolean("confirmed")) throw new Http(400, "confirmed must be true");
        Session holder = liveSession(e, r.id);
        if (holder != null && holder.userId != u.id && !confirm) {
            User h = e.users.get(holder.userId);
            return new Reply(200, h.admin ? obj("situation", "409010") : obj("situation", "409020", "logged_in_user", h.email));
        }
        if (holder != null) end(e, holder, holder.userId == u.id ? "relogin" : "taken_over", u.email);
        Session s = new Session();
        s.token = token("R"); s.userId = u.id; s.restaurantId = r.id;
        e.sessions.put(s.token, s);
        return new Reply(200, obj("token", s.token, "restaurant_id", r.id));
    }

    private Reply heartbeat(Env e, String auth, JSONObject p) throws JSONException {
        Session s = session(e, auth);
        s.heartbeats++;
        s.device = p.optString("device", s.device);
        s.confirm = p.has("confirm") ? p.optString("confirm") : null;
        Restaurant r = e.restaurants.get(s.restaurantId);
        long now = System.currentTimeMillis();
        if (!r.open && r.opensAt != null && now >= r.opensAt) {
            r.open = true;
            r.opensAt = null;
        }
        if (r.open) return NO_CONTENT;
        return new Reply(200, obj("open", false, "tto", r.opensAt == null ? "no_tto" : String.valueOf(r.opensAt - now)));
    }

    private Reply updateOrder(Env e, String auth, int id, JSONObject p) throws JSONException {
        Session s = session(e, auth);
        Ord o = e.orders.get(id);
        if (o == null || o.restaurantId != s.restaurantId) throw new Http(404, "no order " + id + " for this restaurant");
        String status = p.optString("status");
        if (!status.equals("accepted") && !status.equals("rejected")) throw new Http(400, "status must be accepted or rejected");
        String current = o.json.getString("status");
        if (!current.equals("pending")) throw new Http(409, "order " + id + " is " + current + ", not pending");
        String now = date(System.currentTimeMillis());
        if (status.equals("accepted")) {
            if (p.has("delivery_time")) o.json.put("delivery_time", Integer.parseInt(p.getString("delivery_time").trim()));
            o.json.put("accepted_at", now);
        } else {
            o.json.put("reject_reason", p.optString("reject_reason", ""));
        }
        o.json.put("status", status).put("is_read", true).put("updated_at", now);
        return new Reply(200, copy(o.json));
    }

    // ------------------------------------------------------------------ orders

    /**
     * Stores a new order; keys given are kept, the rest filled in: id (next free), restaurant_id,
     * status pending, type delivery, created_at/time_received/updated_at now (or created_at given,
     * or created_minutes_ago), expire_in 300, client_* strings (never null), client_id, currency,
     * one item with an option when items are left out, item and option ids, instructions "",
     * total_item_price ((price + options) * quantity), sub_total_price, discount (promo_code given
     * as "CODE" or {code, percent}: that percent of the sub total, 10 by default; else 0),
     * promo_code_id, delivery_fee (the restaurant's; 0 for pickup), taxList from "taxes"
     * [{name, rate}] or the restaurant's rates on sub total minus discount, total_price, payment
     * ("payment" sets delivery_payment and pickup_payment; CASH), for later (fulfill_time,
     * fulfill_in_minutes or for_later true: +60 min; postpone 1), source "online", coordinates,
     * accepted_at and delivery_time for an accepted one. "retrieved": true marks it as fetched.
     */
    private Ord place(Env e, int restaurantId, JSONObject in) throws JSONException {
        Restaurant r = restaurant(e, restaurantId);
        JSONObject o = copy(in);
        long now = System.currentTimeMillis();
        long created = o.has("created_at") ? parseDate(o.getString("created_at"))
                : now - o.optLong("created_minutes_ago", 0) * 60_000L;
        boolean retrieved = o.optBoolean("retrieved");
        String type = o.optString("type", "delivery");
        if (!type.equals("delivery") && !type.equals("pickup")) throw new Http(400, "type must be delivery or pickup");
        boolean delivery = type.equals("delivery");
        int id = o.optInt("id", e.nextOrderId);
        if (e.orders.containsKey(id)) throw new Http(409, "order " + id + " exists");
        e.nextOrderId = Math.max(e.nextOrderId, id + 1);
        o.put("id", id).put("restaurant_id", r.id).put("type", type).put("created_at", date(created));
        def(o, "status", "pending", "time_received", date(created), "updated_at", date(created), "expire_in", 300);
        if (!STATUSES.contains(o.getString("status"))) throw new Http(400, "unknown status " + o.get("status"));
        String[][] client = {{"client_first_name", "Alex"}, {"client_last_name", "Morgan"},
                {"client_email", "alex.morgan@example.com"}, {"client_phone", "+1 555 0142"},
                {"client_address", delivery ? "742 Evergreen Terrace" : ""}};
        for (String[] kv : client) o.put(kv[0], o.isNull(kv[0]) ? kv[1] : o.getString(kv[0]));
        def(o, "client_id", Math.abs(o.getString("client_email").hashCode() % 100000), "currency", r.currency);

        JSONArray items = o.optJSONArray("items"), outItems = new JSONArray();
        if (items == null) {
            items = new JSONArray().put(obj("name", "House Special", "price", 12.5, "quantity", 1,
                    "options", new JSONArray().put(obj("group_name", "Size", "name", "Large", "price", 2.0))));
        }
        double subTotal = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = copy(items.getJSONObject(i));
            if (!item.has("name") || !item.has("price")) throw new Http(400, "each item needs name and price");
            def(item, "id", e.nextItemId++, "quantity", 1, "instructions", "");
            JSONArray options = item.optJSONArray("options"), outOptions = new JSONArray();
            double each = item.getDouble("price");
            for (int j = 0; options != null && j < options.length(); j++) {
                JSONObject opt = copy(options.getJSONObject(j));
                if (!opt.has("name")) throw new Http(400, "each option needs a name");
                def(opt, "id", e.nextItemId++, "group_name", "Options", "price", 0.0);
                each += opt.getDouble("price");
                outOptions.put(opt);
            }
            item.put("options", outOptions);
            def(item, "total_item_price", round(each * item.getInt("quantity")));
            subTotal += item.getDouble("total_item_price");
            outItems.put(item);
        }
        o.put("items", outItems);
        def(o, "sub_total_price", round(subTotal));
        subTotal = o.getDouble("sub_total_price");

        Object promo = o.remove("promo_code");
        JSONObject promoObj = promo instanceof JSONObject ? (JSONObject) promo
                : promo instanceof String && !((String) promo).isEmpty() ? obj("code", promo) : null;
        if (promoObj != null) {
            String code = promoObj.getString("code");
            o.put("promo_code", obj("code", code));
            def(o, "promo_code_id", 100 + Math.abs(code.hashCode() % 900),
                    "discount", round(subTotal * promoObj.optDouble("percent", 10) / 100));
        } else {
            o.remove("promo_code_id");
            def(o, "discount", 0.0);
        }
        def(o, "delivery_fee", delivery ? r.deliveryFee : 0.0);
        JSONArray rates = o.has("taxes") ? (JSONArray) o.remove("taxes") : r.taxes;
        if (!o.has("taxList")) {
            double base = Math.max(0, subTotal - o.getDouble("discount"));
            JSONArray taxList = new JSONArray();
            for (int i = 0; i < rates.length(); i++) {
                JSONObject t = rates.getJSONObject(i);
                taxList.put(obj("name", t.getString("name"), "rate", t.getDouble("rate"),
                        "amount", round(base * t.getDouble("rate"))));
            }
            o.put("taxList", taxList);
        }
        double taxes = 0;
        for (int i = 0; i < o.getJSONArray("taxList").length(); i++) {
            taxes += o.getJSONArray("taxList").getJSONObject(i).getDouble("amount");
        }
        def(o, "total_price", round(subTotal - o.getDouble("discount") + o.getDouble("delivery_fee") + taxes));

        String payment = o.optString("payment", "CASH").toUpperCase();
        def(o, "delivery_payment", payment, "pickup_payment", payment);
        for (String k : List.of("delivery_payment", "pickup_payment")) {
            if (!PAYMENTS.contains(o.getString(k))) throw new Http(400, k + " must be one of " + PAYMENTS);
        }

        Long fulfill = null;
        if (o.has("fulfill_in_minutes")) fulfill = now + o.getLong("fulfill_in_minutes") * 60_000L;
        else if (!o.isNull("fulfill_time")) fulfill = parseDate(o.getString("fulfill_time"));
        else if (o.optBoolean("for_later") || o.optInt("postpone") == 1) fulfill = created + 3600_000L;
        for (String k : List.of("fulfill_time", "fulfill_in_minutes", "for_later", "payment", "created_minutes_ago", "retrieved")) {
            o.remove(k);
        }
        if (fulfill != null) o.put("fulfill_time", date(fulfill)).put("postpone", 1);
        def(o, "postpone", 0, "instructions", "", "is_read", false, "is_first_time", false, "outside_delivery", false,
                "source", "online", "latitude", round6(r.latitude + (delivery ? 0.004 : 0)),
                "longitude", round6(r.longitude + (delivery ? 0.004 : 0)));
        if (o.getString("status").equals("accepted")) {
            def(o, "accepted_at", date(created + 60_000L), "delivery_time", delivery ? 45 : 20);
        }
        if (o.getString("status").equals("rejected")) def(o, "reject_reason", "");

        Ord ord = new Ord();
        ord.json = o; ord.restaurantId = r.id; ord.retrieved = retrieved; ord.created = created;
        e.orders.put(id, ord);
        Session s = liveSession(e, r.id);
        if (s != null) push(e, s, "new order " + type + "," + id);
        return ord;
    }

    /** Pending orders past created_at + expire_in become timed_out. */
    private static void expire(Env e) {
        long now = System.currentTimeMillis();
        for (Ord o : e.orders.values()) {
            if (o.json.optString("status").equals("pending") && now > o.created + o.json.optLong("expire_in") * 1000) {
                json(() -> o.json.put("status", "timed_out").put("updated_at", date(now)));
            }
        }
    }

    /** The restaurant's orders that pass the filter, newest first. */
    private static List<Ord> orders(Env e, int restaurantId, Predicate<Ord> keep) {
        List<Ord> list = new ArrayList<>();
        for (Ord o : e.orders.values()) if (o.restaurantId == restaurantId && keep.test(o)) list.add(o);
        Collections.reverse(list);
        return list;
    }

    /** {"count": how many matched, "entries": the first limit of them}. */
    private static Reply entries(List<Ord> list, int limit) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < list.size() && i < limit; i++) arr.put(copy(list.get(i).json));
        return new Reply(200, obj("count", list.size(), "entries", arr));
    }

    // ------------------------------------------------------------------ state helpers

    private void loadEnv(Env e, JSONObject s) throws JSONException {
        JSONArray rs = s.optJSONArray("restaurants"), us = s.optJSONArray("users"), os = s.optJSONArray("orders");
        for (int i = 0; rs != null && i < rs.length(); i++) {
            JSONObject j = rs.getJSONObject(i);
            Restaurant r = new Restaurant();
            r.id = j.getInt("id"); r.name = j.getString("name"); r.address = j.getString("address");
            r.phone = j.optString("phone", ""); r.smsNumber = j.optString("sms_number", "");
            r.timezone = j.optString("timezone", "UTC");
            r.currency = j.optString("currency", "USD"); r.deliveryFee = j.optDouble("delivery_fee", 0);
            r.latitude = j.optDouble("latitude", 0); r.longitude = j.optDouble("longitude", 0);
            r.taxes = j.has("taxes") ? j.getJSONArray("taxes") : new JSONArray();
            r.open = j.optBoolean("open", true);
            r.opensAt = r.open || j.isNull("tto_ms") ? null : System.currentTimeMillis() + j.getLong("tto_ms");
            e.restaurants.put(r.id, r);
        }
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = new User();
            u.id = j.getInt("id"); u.email = j.getString("email"); u.password = j.getString("password");
            u.whiteLabel = j.optBoolean("is_white_label"); u.admin = j.optBoolean("is_admin");
            JSONArray ids = j.optJSONArray("restaurants");
            for (int k = 0; ids != null && k < ids.length(); k++) u.restaurants.add(ids.getInt(k));
            e.users.put(u.id, u);
        }
        for (int i = 0; os != null && i < os.length(); i++) {
            JSONObject j = copy(os.getJSONObject(i));
            place(e, Integer.parseInt(String.valueOf(j.remove("restaurant_id"))), j);
        }
    }

    private Env env(String name) {
        Env e = envs.get(name);
        if (e == null) throw new IllegalArgumentException("env must be one of " + ENVS + ": " + name);
        return e;
    }

    private static Restaurant restaurant(Env e, int id) {
        Restaurant r = e.restaurants.get(id);
        if (r == null) throw new Http(404, "no restaurant " + id);
        return r;
    }

    /** Admins may use every restaurant of their environment, others those listed for them. */
    private static List<Restaurant> allowed(Env e, User u) {
        List<Restaurant> list = new ArrayList<>();
        for (Restaurant r : e.restaurants.values()) if (u.admin || u.restaurants.contains(r.id)) list.add(r);
        return list;
    }

    private static String need(String auth) {
        if (auth == null || auth.trim().isEmpty()) throw new Http(401, "missing Authorization token");
        return auth.trim();
    }

    private static User user(Env e, String auth) {
        Integer id = e.userTokens.get(need(auth));
        if (id == null) throw new Http(401, "unknown user token");
        return e.users.get(id);
    }

    /** The live restaurant session of this R-token: 401 when missing or unknown, 403 when ended. */
    private static Session session(Env e, String auth) {
        Session s = e.sessions.get(need(auth));
        if (s == null) throw new Http(401, "unknown restaurant token");
        if (!s.alive) throw new Http(403, "restaurant session ended (" + s.endedBy + ")");
        return s;
    }

    private static Session liveSession(Env e, int restaurantId) {
        for (Session s : e.sessions.values()) if (s.alive && s.restaurantId == restaurantId) return s;
        return null;
    }

    private static void end(Env e, Session s, String reason, String byEmail) {
        s.alive = false;
        s.endedBy = reason;
        if (reason.equals("taken_over")) push(e, s, "heartbeat," + e.nextPushId++ + ",x," + byEmail);
    }

    private static void push(Env e, Session s, String message) {
        if (s.pushToken != null) e.pushes.computeIfAbsent(s.pushToken, k -> new ArrayList<>()).add(message);
    }

    // ------------------------------------------------------------------ small utilities

    /** The app strips a trailing ".test" from the email before logging in, so it is ignored on both sides. */
    private static String normEmail(String email) {
        String e = email.trim().toLowerCase();
        return e.endsWith(".test") ? e.substring(0, e.length() - 5) : e;
    }

    private static String token(String prefix) {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        return prefix + HexFormat.of().formatHex(b);
    }

    private static int id(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException x) {
            throw new Http(404, "bad id " + s);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) {
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String date(long millis) { return DATE.format(Instant.ofEpochMilli(millis)); }
    private static long parseDate(String s) {
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (RuntimeException x) {
            throw new Http(400, "dates are yyyy-MM-ddTHH:mm:ss.SSSZ: " + s);
        }
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }
    private static double round6(double v) { return Math.round(v * 1e6) / 1e6; }

    /** Puts each key/value pair whose key is absent or null. */
    private static void def(JSONObject o, Object... kv) throws JSONException {
        for (int i = 0; i < kv.length; i += 2) if (o.isNull((String) kv[i])) o.put((String) kv[i], kv[i + 1]);
    }

    /** {k1: v1, k2: v2, ...}; a null value leaves its key out. */
    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject copy(JSONObject o) { return json(() -> new JSONObject(o.toString())); }
}
