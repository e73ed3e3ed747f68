/*
 * Runs key registration and each kind of unlock end to end against a local HTTP unlock server,
 * then checks which screen opens, its text and what the app stored. registered walks the welcome
 * screen, the permission grant and Continue, so the key is registered. pointAt rewrites the server
 * URL preference, which the tests use to reach a server without this device's key, a missing path,
 * or a hand-built server that cuts its reply short.
 */
package com.valsaro.simlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valsaro.simlock.host.UnlockServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 2, 4, 5, 6, 7 and 10: key registration and the unlocks, against the stand-in server.
 */
public class UnlockTest extends AppTestBase {

    /** Launches the app, grants the permission and registers the key. */
    private Activity registered() throws Exception {
        device.launch();
        device.answerPermission(true, false);
        return device.tap("Continue");
    }

    private void pointAt(String url) {
        // commit writes synchronously, so the new URL is stored before the next tap sends a
        // request.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("pref_server_url", url).commit();
    }

    @Test
    public void registerKeyOpensTheStatusScreen() throws Exception {
        assertTrue(registered() instanceof SimUnlockActivity);
        assertTrue(SimLockStatus.isKeyRegistered(device.app));
    }

    @Test
    public void registerKeyFailureShowsTheErrorWithExit() throws Exception {
        device.launch();
        device.answerPermission(true, false);
        // With the server stopped, Continue fails: the welcome screen stays with the unreachable
        // text and only Exit, and no key is stored.
        device.server.stop();
        assertTrue(device.tap("Continue") instanceof WelcomeActivity);
        assertEquals(device.app.getString(R.string.message_server_unreachable), text(R.id.welcome_text));
        assertEquals(View.GONE, device.front().findViewById(R.id.proceed_view).getVisibility());
        assertEquals("Exit", text(R.id.cancel_button));
        assertFalse(SimLockStatus.isKeyRegistered(device.app));
    }

    @Test
    public void permanentUnlockIsStoredAndShowsTheServerMessage() throws Exception {
        registered();
        assertTrue(device.tap("Permanent unlock") instanceof UnlockSucceededActivity);
        assertEquals("The SIM lock of this device is removed for good.", text(R.id.textViewUnlockSucceededMessage));
        assertTrue(SimLockStatus.isUnlockedPermanent(device.app));
        // A permanent unlock also leaves a restart pending.
        assertTrue(SimLockStatus.isRebootPending(device.app));
    }

    @Test
    public void temporaryUnlockStoresTheGrantedExpiryAndSetsTheAlarms() throws Exception {
        registered();
        // The exact send time is unknown, so the expiry must fall between before-tap and after-tap
        // plus the granted seconds.
        long before = System.currentTimeMillis();
        assertTrue(device.tap("Temporary unlock") instanceof UnlockSucceededActivity);
        long until = SimLockStatus.getUnlockUntil(device.app);
        assertTrue(SimLockStatus.isUnlockedTemporary(device.app));
        assertTrue(until >= before + UnlockServer.TEMPORARY_SECONDS * 1000L
                && until <= System.currentTimeMillis() + UnlockServer.TEMPORARY_SECONDS * 1000L);
        assertTrue(text(R.id.textViewUnlockSucceededMessage).startsWith("The SIM lock of this device is lifted until"));
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(device.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // Both expiry alarms are scheduled as part of the unlock itself.
        assertTrue(alarms.contains("com.valsaro.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION"));
        assertTrue(alarms.contains("com.valsaro.simlock.SHOW_EXPIRED_NOTIFICATION"));
    }

    @Test
    public void partialUnlockShowsTheServerMessageAndKeepsTheLock() throws Exception {
        registered();
        assertTrue(device.tap("Partial unlock") instanceof UnlockSucceededActivity);
        assertEquals("The SIM lock of this device is partly lifted.", text(R.id.textViewUnlockSucceededMessage));
        // A partial unlock shows the server's text but leaves the state at 0.
        assertEquals(0, SimLockStatus.getUnlockState(device.app));
    }

    @Test
    public void resetSlbSucceedsAndIsRefusedInLocalMessagesMode() throws Exception {
        registered();
        // In local-messages mode, Reset SLB stays on the status screen and records no RESET_SLB
        // history row.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("pref_local_messages", true).commit();
        assertTrue(device.menu("Reset SLB") instanceof SimUnlockActivity);
        Cursor sent = device.app.getContentResolver().query(HistoryProvider.CONTENT_URI, null,
                "action=?", new String[]{"com.valsaro.simlock.RESET_SLB"}, null);
        assertEquals(0, sent.getCount());
        sent.close();

        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("pref_local_messages", false).commit();
        // With the mode off, the reset succeeds and shows its success description.
        assertTrue(device.menu("Reset SLB") instanceof UnlockSucceededActivity);
        assertEquals(device.app.getString(R.string.message_slb_reset_succeeded), text(R.id.textViewUnlockSucceededDescription));
    }

    @Test
    public void failedScreenShowsTheMappedServerErrorAndAnHttpError() throws Exception {
        registered();
        UnlockServer other = new UnlockServer();   // holds no key of this device
        pointAt(other.url());
        assertTrue(device.tap("Permanent unlock") instanceof UnlockFailedActivity);
        // The failing request shows the text mapped from error code 1, and the state stays locked.
        assertEquals(device.app.getString(R.string.message_unlock_error_code_1), text(R.id.textViewUnlockFailedMessage));
        assertEquals(0, SimLockStatus.getUnlockState(device.app));
        other.stop();

        device.launch();
        // Swapping the path gives a 404, shown as the status code with its reason phrase.
        pointAt(device.server.url().replace("/unlock/unlock", "/none"));
        assertTrue(device.tap("Partial unlock") instanceof UnlockFailedActivity);
        assertEquals("HTTP 404 (Not Found)", text(R.id.textViewUnlockFailedMessage));
    }

    @Test
    public void responseCutShortOfItsLengthFailsTheUnlock() throws Exception {
        registered();
        // Port 0 binds any free port; the test reads the real port back from getAddress.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Announces 64 bytes but sends 15 and then closes, so the client gets a truncated
            // body, which the app reports as unreachable.
            exchange.sendResponseHeaders(200, 64);
            exchange.getResponseBody().write("<Partly lifted.".getBytes());
            exchange.getResponseBody().flush();
            exchange.close();
        });
        cut.start();
        pointAt("http://127.0.0.1:" + cut.getAddress().getPort() + "/");
        assertTrue(device.tap("Partial unlock") instanceof UnlockFailedActivity);
        assertEquals(device.app.getString(R.string.message_server_unreachable), text(R.id.textViewUnlockFailedMessage));
        cut.stop(0);
    }
}
