/*
 * Gives the Robolectric tests a shared backend replacement, a way to call it over HTTP as the app
 * does, and a signed-in session written into the shared preferences the app reads. A test usually
 * calls backend() or signInPastTutorial first, then builds activities. While background work
 * finishes, it uses waitFor to keep draining the main looper. signIn makes real HTTP calls to the
 * resource base path, so the backend returned by backend() must be running on that port before it
 * is used.
 */
package com.zalvotor.restaurantapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.BackendServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Shared set-up for the tests: the backend replacement, a signed-in session, waiting. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The backend replacement on the app's port, reset to its seed. */
    public static BackendServer backend() {
        // The server is one shared instance, so it is reset to its seed on every call; otherwise
        // orders, sessions or open/closed states set by an earlier test would leak into the next.
        BackendServer server = BackendServer.shared();
        server.reset();
        return server;
    }

    /** Runs the main looper and waits until the condition holds; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is fixed once. Each round idles the main looper before testing the
        // condition, so callbacks posted by background work run first. The condition is tested
        // before the deadline check, so with a timeout of 0 it is still tried exactly once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            try {
                // A short sleep gives background threads time to post their results; a 5000 ms
                // wait allows roughly 250 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the backend as the app would: a flat JSON body, the raw token in Authorization. */
    public static JSONObject call(String method, String url, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (token != null) {
            // The token is sent as it is, with no scheme prefix, matching what the app sends.
            connection.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            // Output is enabled only when there is a body, so a DELETE or GET with a null body
            // sends no payload.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, which can be null; that case
        // and an empty body both become an empty string.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // An empty body is turned into an empty object so callers always get a JSONObject.
        // http_status is added so a caller can check the status even for error replies. A body
        // that is not JSON makes this throw.
        return new JSONObject(text.isEmpty() ? "{}" : text).put("http_status", code);
    }

    /**
     * Opens a user and a restaurant session on the live backend and stores them as LoginActivity
     * and RestaurantLoginTask do, for the tests that begin after them.
     */
    public static String signIn(Context context, String email, String password, int restaurantId) throws Exception {
        // Endpoint names are appended directly to the base path, so that resource must end with
        // the path separator.
        String base = context.getString(com.cake.order.merchant.R.string.base_path);
        JSONObject user = call("POST", base + "auth_token", null,
                new JSONObject().put("email", email).put("password", password));
        // The restaurant login is authorised with the user token from the first call, and the ids
        // are sent as strings.
        JSONObject restaurant = call("POST", base + "restaurant_login", user.getString("token"),
                new JSONObject().put("restaurant_id", String.valueOf(restaurantId))
                        .put("user_id", String.valueOf(user.getInt("user_id"))).put("email", email));
        String token = restaurant.getString("token");
        // commit() writes synchronously, so activities built right after this call already read
        // the session. The restaurant token is the one later heartbeats send.
        context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("is_testing_version", false)
                .putString("LoginToken", user.getString("token"))
                .putInt("user_id", user.getInt("user_id"))
                .putString("user_email", email)
                .putString("RestaurantLoginToken", token)
                .putInt("restaurant_id", restaurantId)
                .commit();
        return token;
    }

    /** The backend reset, maria signed in at restaurant 101, the first-use tutorial already done. */
    public static BackendServer signInPastTutorial(Context context) throws Exception {
        BackendServer server = backend();
        signIn(context, "maria@bellavista.com", "bella123", 101);
        // Clearing FirstTimeUse skips the first-use tutorial, so MainActivity goes straight to the
        // order list.
        context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimeUse", false).commit();
        return server;
    }
}
