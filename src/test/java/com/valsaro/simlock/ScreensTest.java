/*
 * Exercises the screens through the test device: the welcome permission flow, the status screen in
 * each unlock state, the read-more dialogs, history, help, about, both menu styles and settings.
 * Each test seeds preferences or history rows directly, reopens the app and compares texts and
 * visibility flags with string resources. The two text helpers differ: the inherited one reads
 * from the activity in front, while the static one reads from any given view tree, such as a
 * dialog or a list row.
 */
package com.valsaro.simlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.simlock.host.Device;

import org.junit.Test;

import java.util.Date;

/**
 * Jobs 1, 3, 8, 11 to 16: the welcome and status screens, history, help, about, the menus and
 * settings.
 */
public class ScreensTest extends AppTestBase {

    /**
     * Needed for dialogs and adapter rows, whose views are outside the front activity's layout.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }


    private int visibility(int id) {
        return device.front().findViewById(id).getVisibility();
    }

    @Test
    public void welcomeGrantedShowsContinueAndDeniedShowsRetry() throws Exception {
        device.launch();
        // A denial that can still be asked again hides Continue and offers Retry and Exit.
        device.answerPermission(false, true);
        assertEquals(device.app.getString(R.string.message_permission_read_phone_state_denied), text(R.id.welcome_text));
        assertEquals(View.GONE, visibility(R.id.proceed_view));
        assertEquals("Retry", text(R.id.retry_button));
        assertEquals("Exit", text(R.id.cancel_button));

        // Retrying and granting brings back the welcome text and Continue, and the exit button
        // becomes Cancel.
        device.tap("Retry");
        device.answerPermission(true, false);
        assertEquals(View.VISIBLE, visibility(R.id.proceed_view));
        assertEquals(View.GONE, visibility(R.id.retry_button));
        assertEquals("Cancel", text(R.id.cancel_button));
        assertEquals(device.app.getString(R.string.welcome_activity_text), text(R.id.welcome_text));
    }

    @Test
    public void welcomeDeniedForGoodOffersAppDetails() throws Exception {
        device.launch();
        // A denial that cannot be asked again turns the retry button into a link to the system's
        // app-details screen.
        device.answerPermission(false, false);
        assertEquals(device.app.getString(R.string.message_permission_read_phone_state_denied_permanently),
                text(R.id.welcome_text));
        assertEquals("App details", text(R.id.retry_button));
        device.front().findViewById(R.id.retry_button).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(device.app).getNextStartedActivity().getAction());
    }

    @Test
    public void statusScreenShowsEachStateAndLocksAnExpiredUnlock() throws Exception {
        // Locked state 0: no status text, and both unlock options are offered.
        assertTrue(statusScreen() instanceof SimUnlockActivity);
        assertEquals(View.GONE, visibility(R.id.textViewDeviceNotReady));
        assertEquals(View.VISIBLE, visibility(R.id.viewPermanentUnlock));
        assertEquals(View.VISIBLE, visibility(R.id.viewTemporaryUnlock));

        // A temporary unlock one day ahead shows the server message, hides the temporary option
        // and shows the permanent description in full, without its read-more link.
        SimLockStatus.setUnlockUntil(device.app, System.currentTimeMillis() + 86400000L);
        SimLockStatus.setServerMessage(device.app, "Unlocked until Friday.");
        device.launch();
        assertEquals("Unlocked until Friday.", text(R.id.textViewDeviceNotReady));
        assertEquals(View.GONE, visibility(R.id.viewTemporaryUnlock));
        assertEquals(View.GONE, visibility(R.id.perm_unlock_read_more));
        assertEquals(device.app.getString(R.string.read_more_permanent_description), text(R.id.perm_unlock_description));

        // Permanent state: its title is shown and neither option is offered.
        SimLockStatus.setUnlockedPermanent(device.app);
        device.launch();
        assertEquals(device.app.getString(R.string.title_unlocked_permanent), text(R.id.textViewDeviceNotReady));
        assertEquals(View.GONE, visibility(R.id.viewPermanentUnlock));
        assertEquals(View.GONE, visibility(R.id.viewTemporaryUnlock));

        // An expiry one second in the past: relaunching resets the state to 0 and restores the
        // locked layout.
        SimLockStatus.setUnlockUntil(device.app, System.currentTimeMillis() - 1000);
        device.launch();
        assertEquals(0, SimLockStatus.getUnlockState(device.app));
        assertEquals(View.GONE, visibility(R.id.textViewDeviceNotReady));
        assertEquals(View.VISIBLE, visibility(R.id.viewTemporaryUnlock));
    }

    @Test
    public void readMoreDialogsShowTheirTexts() throws Exception {
        statusScreen();
        device.tap("Read more");
        Dialog permanent = Device.dialog();
        assertEquals(device.app.getString(R.string.read_more_permanent_title), text(permanent.getWindow().getDecorView(), R.id.subtitle));

        ((ViewGroup) device.front().findViewById(R.id.viewTemporaryUnlock)).getChildAt(1).performClick();
        device.settle();
        assertFalse(permanent.isShowing());
        View temporary = Device.dialog().getWindow().getDecorView();
        assertEquals(device.app.getString(R.string.read_more_temporary_title), text(temporary, R.id.subtitle));
        assertEquals(device.app.getString(R.string.read_more_temporary_description), text(temporary, R.id.description));
    }

    /**
     * Action names get the package prefix; the until column is left empty.
     */
    private void addHistory(String action, int status, long stamp, String result) {
        ContentValues values = new ContentValues();
        values.put("action", "com.valsaro.simlock." + action);
        values.put("status", status);
        values.put("stamp", stamp);
        values.put("result", result);
        device.app.getContentResolver().insert(HistoryProvider.CONTENT_URI, values);
    }

    @Test
    public void historyListsNewestFirstWithoutSuccessfulRegistrations() throws Exception {
        // A successful registration (status 1) is left out of the list, so three rows give two
        // items.
        addHistory("REGISTER_KEY", 1, 1000, "The device key is registered.");
        addHistory("PERMANENT_UNLOCK", 3, 2000, null);
        addHistory("TEMPORARY_UNLOCK", 1, 3000, "Unlocked until Friday.");
        statusScreen();
        device.menu("History");
        ListView list = device.front().findViewById(R.id.history_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 must be the row with the largest stamp, 3000.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Unlocked until Friday.", text(newest, R.id.history_message));
        // The row's stamp, 3000 ms after the epoch, in the 12-hour pattern and the test's local
        // time zone.
        assertEquals(DateFormat.format("hh:mm aa MM/dd/yyyy", new Date(3000)).toString(), text(newest, R.id.history_date));
        // A row with a null result shows the unlock-failed title instead.
        assertEquals(device.app.getString(R.string.title_unlock_failed),
                text(list.getAdapter().getView(1, null, list), R.id.history_message));
    }

    @Test
    public void helpShowsItsAssetAndBackGoesBackInIt() throws Exception {
        statusScreen();
        device.menu("Help");
        WebView page = device.front().findViewById(R.id.webViewHelp);
        // The page URL is built from the asset name in a string resource; opening that asset
        // proves the file exists.
        String url = "file:///android_asset/" + device.app.getString(R.string.help_file_asset);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        device.app.getAssets().open(device.app.getString(R.string.help_file_asset)).close();

        // With two page history entries, the first Back goes back inside the page and the second
        // leaves Help.
        shadowOf(page).pushEntryToHistory(url);
        shadowOf(page).pushEntryToHistory(url + "#unlock");
        assertTrue(device.back() instanceof HelpActivity);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(device.back() instanceof SimUnlockActivity);
    }

    @Test
    public void aboutShowsTheNameAndVersion() throws Exception {
        statusScreen();
        assertTrue(device.menu("About") instanceof AboutActivity);
        ViewGroup content = device.front().findViewById(android.R.id.content);
        // The about text puts the app name and the version on separate lines.
        assertEquals("SIM Unlock\nVersion 1.0", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void optionsMenuOpensEachScreenAndHidesTheCurrentOne() throws Exception {
        statusScreen();
        assertTrue(device.menu("History") instanceof HistoryActivity);
        // Asking again for the screen already shown throws, which shows its item is hidden from
        // the menu.
        assertThrows(IllegalArgumentException.class, () -> device.menu("History"));
        assertTrue(device.menu("Help") instanceof HelpActivity);
        assertThrows(IllegalArgumentException.class, () -> device.menu("Help"));
        assertTrue(device.menu("About") instanceof AboutActivity);
        assertThrows(IllegalArgumentException.class, () -> device.menu("About"));
        Activity about = device.front();
        // Close finishes the screen in front.
        device.menu("Close");
        assertTrue(about.isDestroyed());
    }

    @Test
    public void customMenuDialogOffersSettingsAndHidesTheCurrentScreen() throws Exception {
        ((MenuActivity) statusScreen()).onShowCustomMenu(null);
        device.settle();
        // From the status screen, the custom menu dialog offers both Settings and History.
        assertEquals(View.VISIBLE, Device.dialog().findViewById(R.id.menu_settings).getVisibility());
        assertEquals(View.VISIBLE, Device.dialog().findViewById(R.id.menu_history).getVisibility());
        assertTrue(device.tap("History") instanceof HistoryActivity);
        // Choosing an item dismisses the dialog.
        assertNull(Device.dialog());

        ((MenuActivity) device.front()).onShowCustomMenu(null);
        device.settle();
        // On the history screen, the dialog hides the history item.
        assertEquals(View.GONE, Device.dialog().findViewById(R.id.menu_history).getVisibility());
    }

    @Test
    public void settingsClosesAtOnceAndThePreferencesHaveTheirDefaults() throws Exception {
        statusScreen();
        // Opening the app writes the preference defaults, so the key exists and reads false even
        // though the fallback passed here is true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(device.app).contains("pref_local_messages"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("pref_local_messages", true));
        // Opening Settings returns straight to the status screen.
        assertTrue(device.menu("Settings") instanceof SimUnlockActivity);
    }
}
