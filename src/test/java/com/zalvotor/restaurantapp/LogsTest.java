/*
 * Covers LogStore, a ring buffer of timestamped lines, and the ways out of it. Capacity defaults
 * to 3600, and MainActivity sets it to 5000, clearing the buffer only when the value changes.
 * Long-pressing My Account opens a window of about three seconds in which About shows a LogDialog;
 * its OK button sends an ACTION_SEND mail whose attachment is served by a content provider under
 * AUTHORITY. readLines and storedLines read back what the provider serves and what the buffer
 * holds, oldest first, and the provider test checks that only files lying directly in the cache
 * directory are served.
 */
package com.zalvotor.restaurantapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cake.order.merchant.R;
import com.zalvotor.restaurantapp.activity.MainActivity;
import com.zalvotor.restaurantapp.notify.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The log ring buffer, the log dialog mailed through CachedFileProvider, clearing. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Authority of the provider that serves the mailed log file; the provider test builds content
     * URIs from it.
     */
    private static final String AUTHORITY = "com.gloriafood.RestaurantApp.provider";

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.backend();
        AppTestSupport.signIn(app, "maria@bellavista.com", "bella123", 101);
        // LoginRunnable stores the server's is_white_label (false for maria) after the user id.
        Utils.setWhiteLabel(app, false);
    }

    @Test
    public void longPressAccountThenAboutMailsTheLogsAndLongPressOrdersClearsThem() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent mail = mailLogs(main);
        List<String> dialogRows = new ArrayList<>();
        ListAdapter rows = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view_dialog)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            dialogRows.add(((TextView) rows.getView(i, null, null)).getText().toString());
        }
        // The log dialog lists buffer lines, among them the main screen's opening entry and the
        // restaurant id line.
        assertTrue(dialogRows.stream().anyMatch(row -> row.endsWith(" MainScreen - Opened by USER")));
        assertTrue(dialogRows.stream().anyMatch(row -> row.contains(" RESTAURANT_ID: ")));

        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App Logs", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment starts with exactly the rows the dialog showed; it may hold more, since
        // the screen keeps logging.
        assertEquals(dialogRows, readLines(attachment).subList(0, dialogRows.size()));

        // Long-pressing the orders setting clears the buffer but keeps the capacity at 5000.
        main.findViewById(R.id.text_view_settings_orders).performLongClick();
        // Background work of the screen may log again at once; no line from before the clear stays.
        assertTrue(storedLines().stream().noneMatch(
                line -> line.endsWith(" MainScreen - Opened by USER") || line.contains(" RESTAURANT_ID: ")));
        assertEquals(5000, LogStore.getMaxLogs(main));
    }

    @Test
    public void mainScreenSetsCapacityTo5000ClearingOnlyWhenItDiffers() {
        // Before the main screen runs, the capacity is still the default 3600.
        LogStore.addLog(app, "before the main screen");
        assertEquals(3600, LogStore.getMaxLogs(app));
        // Changing the capacity from 3600 to 5000 clears the buffer, so the earlier line is gone
        // and only the screen's own entries remain.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(5000, LogStore.getMaxLogs(app));
        List<String> lines = storedLines();
        assertFalse(lines.stream().anyMatch(line -> line.endsWith(" before the main screen")));
        assertTrue(lines.stream().anyMatch(line -> line.endsWith(" MainScreen - Opened by USER")));

        // Same capacity this time, so nothing is cleared: the count grows and the oldest line
        // stays in place.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(LogStore.getLogCount(app) > lines.size());
        assertEquals(lines.get(0), LogStore.getLogLine(app, 0));
    }

    @Test
    public void ringBufferWrapsAroundAndReadsOldestFirst() throws Exception {
        // Capacity 3, then a clear, so the buffer starts empty and wraps after three lines.
        LogStore.setMaxLogs(app, 3);
        LogStore.clearLogs(app);
        for (String line : new String[]{"a", "b", "c"}) {
            LogStore.addLog(app, line);
        }
        assertEquals(3, LogStore.getLogCount(app));
        assertTrue(LogStore.getLogLine(app, 0).endsWith(" a"));
        // d and e overwrite the two oldest slots, a and b; the count stays at 3 and reading still
        // starts at the oldest, c.
        LogStore.addLog(app, "d");
        LogStore.addLog(app, "e");
        assertEquals(3, LogStore.getLogCount(app));
        List<String> exported = readLines(LogStore.exportLogFile(app));
        assertEquals(3, exported.size());
        // Each line is HH:MM:SS, a space, then the text.
        assertTrue(exported.get(0).matches("\\d\\d:\\d\\d:\\d\\d c"));
        assertTrue(exported.get(1).endsWith(" d"));
        assertTrue(exported.get(2).endsWith(" e"));

        // Clearing resets the count to 0 and leaves the capacity at 3; the next line lands at
        // index 0.
        LogStore.clearLogs(app);
        assertEquals(3, LogStore.getMaxLogs(app));
        assertEquals(0, LogStore.getLogCount(app));
        LogStore.addLog(app, "f");
        assertEquals(1, LogStore.getLogCount(app));
        assertTrue(LogStore.getLogLine(app, 0).endsWith(" f"));
    }

    @Test
    public void aWriteThatFailedMidwayDoesNotStopLaterLogs() {
        try {
            // A null context throws partway through the write; the later addLog still lands as the
            // newest line.
            LogStore.addLog(null, "lost");
            fail();
        } catch (NullPointerException expected) {
        }
        LogStore.addLog(app, "kept");
        assertTrue(LogStore.getLogLine(app, LogStore.getLogCount(app) - 1).endsWith(" kept"));
    }

    @Test
    public void providerServesOnlyFilesDirectlyInTheCache() throws Exception {
        Files.write(new File(app.getCacheDir(), "other.txt").toPath(), "x\n".getBytes(StandardCharsets.UTF_8));
        // A file lying directly in the cache directory is served by name.
        assertEquals(List.of("x"), readLines(Uri.parse("content://" + AUTHORITY + "/other.txt")));

        Files.write(new File(app.getCacheDir().getParentFile(), "outside.txt").toPath(), "y\n".getBytes(StandardCharsets.UTF_8));
        new File(app.getCacheDir(), "sub").mkdirs();
        Files.write(new File(app.getCacheDir(), "sub/inner.txt").toPath(), "z\n".getBytes(StandardCharsets.UTF_8));
        // An encoded traversal, the parent name, a subdirectory path (encoded or not) and an
        // absent file must all be refused.
        for (String path : new String[]{"..%2Foutside.txt", "..", "sub%2Finner.txt", "sub/inner.txt", "missing.txt"}) {
            try {
                app.getContentResolver().openInputStream(Uri.parse("content://" + AUTHORITY + "/" + path));
                fail("served " + path);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }

    @Test
    public void aboutOffersTheLogsOnlyForThreeSecondsAfterTheLongPress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long pressed = System.currentTimeMillis();
        // The long press sets showRestaurantId; it clears on its own after about three seconds,
        // checked as at least 2900 ms to allow for timer slack.
        main.findViewById(R.id.layout_my_account).performLongClick();
        assertTrue(main.showRestaurantId);
        AppTestSupport.waitFor(() -> !main.showRestaurantId, 5000);
        assertTrue(System.currentTimeMillis() - pressed >= 2900);

        // Once the window has passed, About opens about_us_path in a browser and no log dialog
        // appears.
        main.findViewById(R.id.button_about).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.about_us_path), browser.getDataString());
    }

    @Test
    public void logMailGoesToTheWhiteLabelAddressAndWithoutGmailShowsAToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the white-label flag set the mail goes to the partner address, and removing the
        // stored key afterwards does not change the recipient.
        Utils.setWhiteLabel(main, true);
        String[] partner = {"help-partner@example.com"};
        assertArrayEquals(partner, mailLogs(main).getStringArrayExtra(Intent.EXTRA_EMAIL));
        app.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE).edit().remove("11_is_white_label").commit();
        assertArrayEquals(partner, mailLogs(main).getStringArrayExtra(Intent.EXTRA_EMAIL));

        // checkActivities makes starting an activity with no handler throw; the app then shows the
        // toast and no mail is started.
        shadowOf((Application) app).checkActivities(true);
        assertNull(mailLogs(main));
        assertEquals("There is no gmail client installed.", ShadowToast.getTextOfLatestToast());
    }

    /** Long-press My Account, About, OK in the log dialog; returns the mail intent started. */
    private static Intent mailLogs(MainActivity main) {
        main.findViewById(R.id.layout_my_account).performLongClick();
        main.findViewById(R.id.button_about).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be the showing LogDialog, or the About click did not open the log
        // window.
        assertTrue(dialog instanceof LogDialog && dialog.isShowing());
        dialog.findViewById(R.id.button_dialog_ok).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads indices 0 to count − 1, which the ring-buffer test shows is oldest first.
     */
    private List<String> storedLines() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < LogStore.getLogCount(app); i++) {
            lines.add(LogStore.getLogLine(app, i));
        }
        return lines;
    }

    /** Reads what the provider serves; left open, as closing it under JDK 17 needs java.io opened. */
    private List<String> readLines(Uri uri) throws Exception {
        String text = new String(app.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8);
        // An empty stream yields an empty list, where splitting would give one empty line.
        return text.isEmpty() ? List.of() : List.of(text.split("\n"));
    }
}
