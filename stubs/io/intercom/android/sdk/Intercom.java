/*
 * Stand-in for Intercom's client (Intercom's Android client, not served here; Intercom is a
 * support chat service no host here has). It keeps what the app tells it, for a run or test to
 * read through the getters: the api key and app id it was initialized with, the identified
 * user, the push token and icon, and how often the message composer was opened.
 */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

    private static Intercom client;

    private final String apiKey;
    private final String appId;
    private String userId;
    private String email;
    private String pushToken;
    private int pushIcon;
    private int composerOpenCount;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    /** Makes the client that client() gives, replacing any earlier one. */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize has not been called.");
        }
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        // Intercom's client sends this user to its service; this stub only keeps the id and email.
        userId = registration.getUserId();
        email = registration.getEmail();
    }

    public synchronized void setupGCM(String token, int iconResId) {
        // Intercom's client registers the token for push messages; this stub only stores it and
        // the icon.
        pushToken = token;
        pushIcon = iconResId;
    }

    /** The real client opens its chat screen; the stand-in counts the openings. */
    public synchronized void displayMessageComposer() {
        composerOpenCount++;
    }

    /** Forgets the identified user. */
    public synchronized void reset() {
        userId = null;
        email = null;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized String getPushToken() {
        return pushToken;
    }

    public synchronized int getPushIcon() {
        return pushIcon;
    }

    public synchronized int getComposerOpenCount() {
        return composerOpenCount;
    }
}
