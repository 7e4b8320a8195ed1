/*
 * Checks where the main screen's help buttons lead. The feedback screen builds a mail intent whose
 * recipient depends on the stored white-label flag, and the support button opens the Intercom
 * composer. The admin, terms and about buttons open their resource URLs in a browser. setUp signs
 * in, stores white label as false and builds MainActivity. openFeedback clicks the feedback button
 * on it and builds FeedbackActivity from the started intent, so each test reaches the screen the
 * way a user would.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.FeedbackActivity;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.notify.Utils;

import io.intercom.android.sdk.Intercom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The feedback mail, the support composer, and the admin, terms and about pages. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndLinksTest {

    private Context app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.backend();
        AppTestSupport.signIn(app, "maria@bellavista.com", "bella123", 101);
        // LoginRunnable stores the server's is_white_label (false for maria) after the user id.
        Utils.setWhiteLabel(app, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void feedbackMailCarriesDeviceInfoAndSupportOpensTheComposer() {
        FeedbackActivity feedback = openFeedback();
        feedback.findViewById(R.id.button_feedback).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The whole mail body is compared as one string: the app version, the OS release, the
        // device info from Utils and an empty message prompt. Any change to the labels or line
        // breaks fails here.
        assertEquals("App version: 1.0\nAndroid version: " + Build.VERSION.RELEASE + "\nDevice info: "
                + Utils.buildDeviceInfo(feedback) + "\n\nYour message: \n", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The composer count is compared with its value before the click because the Intercom
        // client can keep its count across tests.
        int opened = Intercom.client().getComposerOpenCount();
        main.findViewById(R.id.button_support_contact).performClick();
        assertEquals(opened + 1, Intercom.client().getComposerOpenCount());
    }

    @Test
    public void feedbackGoesToTheWhiteLabelAddressUnlessStoredFalseAndWithoutMailClientShowsAToast() {
        Utils.setWhiteLabel(app, true);
        FeedbackActivity feedback = openFeedback();
        String[] partner = {"feedback-partner@example.com"};
        feedback.findViewById(R.id.button_feedback).performClick();
        assertArrayEquals(partner, shadowOf(feedback).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
        // After removing the stored flag, the partner address is still used, so a missing value
        // counts as white label; only a stored false selects the default address.
        app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit().remove("11_is_white_label").commit();
        feedback.findViewById(R.id.button_feedback).performClick();
        assertArrayEquals(partner, shadowOf(feedback).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With activity checking on, starting an intent that nothing resolves fails. This stands
        // in for a device with no mail client, so nothing is recorded and a toast is shown
        // instead.
        shadowOf((Application) app).checkActivities(true);
        feedback.findViewById(R.id.button_feedback).performClick();
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void adminTermsAndAboutOpenTheirPagesInTheBrowserOnATablet() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_admin).getVisibility());
        int[] buttons = {R.id.button_admin, R.id.button_terms, R.id.button_about};
        int[] pages = {R.string.restaurant_admin_path, R.string.terms_and_conditions_path, R.string.about_us_path};
        // The button and page arrays pair by index, so each click's intent must carry the URL
        // string at the same position.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(app.getString(pages[i]), browser.getDataString());
        }
    }

    @Test
    public void adminRowIsHiddenOnAPhone() {
        assertEquals(View.GONE, main.findViewById(R.id.layout_admin).getVisibility());
    }

    private FeedbackActivity openFeedback() {
        main.findViewById(R.id.button_feedback).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
    }
}
