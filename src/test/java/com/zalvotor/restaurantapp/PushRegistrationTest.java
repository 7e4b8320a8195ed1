/*
 * Drives push registration end to end: some component starts GCMRegistrationIntentService,
 * runStartedRegistration takes that start from the recorded started services and runs it until it
 * stops itself, and the tests then compare the saved register_id, the server session and the
 * Intercom client with the install's token. The starters covered are the login screen, the
 * instance-id listener, the keep-alive poll once enough heartbeats have passed, and a direct start
 * under different stored sessions. Each start must be consumed in turn, since the helper takes
 * only the next recorded one.
 */
package com.zalvotor.restaurantapp;

import static com.zalvotor.restaurantapp.AppTestSupport.backend;
import static com.zalvotor.restaurantapp.AppTestSupport.signIn;
import static com.zalvotor.restaurantapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalvotor.restaurantapp.activity.LoginActivity;

import backend.BackendServer;

import io.intercom.android.sdk.Intercom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token is stored, sent to the server and handed to Intercom, again on refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private Application app;
    private BackendServer server;
    private String token;
    private SharedPreferences login;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = backend();
        // The returned token names the restaurant session on the backend and is used to look up
        // what the server stored for it.
        token = signIn(app, "maria@bellavista.com", "bella123", 101);
        login = app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
    }

    /** The install's token as Play services hands it out. */
    private String instanceToken() {
        return com.google.android.gms.iid.a.c(app).a("sender", "GCM", null);
    }

    /** Takes the next started service, checks it is the registration and runs it to its end. */
    private void runStartedRegistration() {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails unless the next started service is the registration, so if another service was
        // started first the test breaks here.
        assertEquals(GCMRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        GCMRegistrationIntentService service = Robolectric.buildService(GCMRegistrationIntentService.class, started)
                .create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 15000);
    }

    @Test
    public void loginScreenRegistersTheToken() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        runStartedRegistration();

        String pushToken = instanceToken();
        // The same token must end up in three places: register_id in the login preferences, the
        // server session with platform GCM, and the Intercom client.
        assertEquals(pushToken, login.getString("register_id", ""));
        assertEquals(pushToken, server.session("live", token).getString("push_token"));
        assertEquals("GCM", server.session("live", token).getString("platform"));
        assertEquals(pushToken, Intercom.client().getPushToken());
    }

    @Test
    public void tokenRefreshAndHalfDayPassRegisterAgain() {
        // A token refresh seen by the listener service leads to a new registration start.
        Robolectric.buildService(GCMInstanceIDListenerService.class).create().startCommand(0, 1);
        runStartedRegistration();
        assertEquals(instanceToken(), Intercom.client().getPushToken());

        // Sticky, so a later lookup of the battery state gets this 80-of-100 level without having
        // received the broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        ServiceKeepAlivePolling polling = Robolectric.buildService(ServiceKeepAlivePolling.class).create().get();
        SharedPreferences heartbeats = app.getSharedPreferences("PollHeartbeatsPrefs", Context.MODE_PRIVATE);
        // With the counter at 721 a poll run starts no registration.
        heartbeats.edit().putLong("HeartbeatsCounter", 721).commit();
        // Clears earlier starts so the null check below sees only what this poll run started.
        shadowOf(app).clearStartedServices();
        new KeepAlivePollTask(polling).run();
        assertNull(shadowOf(app).getNextStartedService());

        // At 1440 the run raises the counter to 1441 and starts a registration.
        heartbeats.edit().putLong("HeartbeatsCounter", 1440).commit();
        new KeepAlivePollTask(polling).run();
        assertEquals(1441, heartbeats.getLong("HeartbeatsCounter", 0));
        runStartedRegistration();
    }

    @Test
    public void registrationFollowsTheStoredSessions() throws Exception {
        // A restaurant session only: sent, not handed to Intercom.
        login.edit().putString("LoginToken", "").commit();
        // Started directly, not through a screen or the listener.
        app.startService(new Intent(app, GCMRegistrationIntentService.class));
        runStartedRegistration();
        assertEquals(instanceToken(), login.getString("register_id", ""));
        assertEquals(instanceToken(), server.session("live", token).getString("push_token"));
        // Intercom gets no token because LoginToken is empty.
        assertNull(Intercom.client().getPushToken());

        // A user session only: stored and handed to Intercom.
        login.edit().putString("LoginToken", "U-token").putString("RestaurantLoginToken", "")
                .remove("register_id").commit();
        // register_id was removed above, so the check below passes only if this run saves the
        // token again.
        app.startService(new Intent(app, GCMRegistrationIntentService.class));
        runStartedRegistration();
        assertEquals(instanceToken(), login.getString("register_id", ""));
        // With RestaurantLoginToken empty the server session is not checked in this part.
        assertEquals(instanceToken(), Intercom.client().getPushToken());
    }
}
