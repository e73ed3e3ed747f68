/*
 * Drives the service, the boot and shutdown receivers and the success screen, then reads what the
 * platform shadows recorded: notifications by id, alarms by action, reboot reasons and toasts.
 * Each helper runs the pending work before it returns, so the asserts that follow see the finished
 * result. Notification 2 is the ongoing restart reminder and 3 the expiry reminder. State is
 * seeded straight into the preferences to pick each branch.
 */
package com.valsaro.simlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Jobs 9, 17 and 18: the success screen's restart, the service's notifications and the boot
 * receiver.
 */
public class NotificationsTest extends AppTestBase {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private void startService(String action) throws Exception {
        // The action is prefixed with the package name and sent explicitly to the service as a
        // foreground start.
        ContextCompat.startForegroundService(device.app,
                new Intent("com.valsaro.simlock." + action, null, device.app, SimLockService.class));
        device.settle();
    }

    private void broadcast(String action) {
        device.app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so idling it delivers the broadcast before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        return shadowOf(device.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String notificationText(int id) {
        // Throws NullPointerException when no notification with that id is posted.
        return notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Object reboots() {
        // One reason string per reboot request, in call order; an empty list means no reboot was
        // asked for.
        return shadowOf(device.app.getSystemService(PowerManager.class)).getRebootReasons();
    }

    @Test
    public void successScreenRestartLaterPostsTheReminderAndRestartNowReboots() throws Exception {
        ContentValues row = new ContentValues();
        row.put("action", "com.valsaro.simlock.PERMANENT_UNLOCK");
        row.put("status", 1);
        row.put("result", "Removed for good.");
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The screen is opened on the URI of the inserted history row, so its message comes from
        // that row's result column.
        device.open(new Intent(Intent.ACTION_VIEW, device.app.getContentResolver().insert(HistoryProvider.CONTENT_URI, row),
                device.app, UnlockSucceededActivity.class).putExtra("key-reboot-required", true));
        assertEquals("Removed for good.", text(R.id.textViewUnlockSucceededMessage));

        // Restart later hides its own button, swaps in the restart-needed text and posts an
        // ongoing reminder, but does not reboot yet.
        device.tap("Restart later");
        assertEquals(View.GONE, device.front().findViewById(R.id.buttonRestartLater).getVisibility());
        assertEquals(device.app.getString(R.string.textview_restart_needed), text(R.id.textViewUnlockSucceededDescription));
        Notification reminder = notification(2);
        assertEquals(Notification.FLAG_ONGOING_EVENT, reminder.flags);
        assertEquals(Collections.emptyList(), reboots());
        // Firing the reminder's first action is what triggers the reboot, with the user-action
        // reason.
        reminder.actions[0].actionIntent.send();
        device.settle();
        assertEquals(Collections.singletonList("SimLock: user action"), reboots());

        // Restart now reboots again with the same reason, so there are two entries.
        device.tap("Restart now");
        assertEquals(Arrays.asList("SimLock: user action", "SimLock: user action"), reboots());
    }

    @Test
    public void scheduleNotificationsSetsTheReminderAndTheExpiredAlarms() throws Exception {
        // Expiry 30 days ahead; the reminder alarm is expected seven days earlier.
        long until = System.currentTimeMillis() + 30 * DAY;
        SimLockStatus.setUnlockUntil(device.app, until);
        startService("SCHEDULE_NOTIFICATIONS");
        Map<String, Long> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(device.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.triggerAtTime);
        }
        // The clock time is replaced, not rounded: an expiry at 09:30 on day 30 gives a reminder
        // at 12:00 local time on day 23.
        Calendar noon = Calendar.getInstance();
        noon.setTimeInMillis(until - 7 * DAY);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        assertEquals((Long) noon.getTimeInMillis(), alarms.get("com.valsaro.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION"));
        // The expired alarm fires at the exact expiry millisecond.
        assertEquals((Long) until, alarms.get("com.valsaro.simlock.SHOW_EXPIRED_NOTIFICATION"));
    }

    @Test
    public void expireReminderPostsTheDaysLeftOncePerUnlock() throws Exception {
        // Just under 3.5 days remain by the time the service runs, and the text must say 3 days.
        SimLockStatus.setUnlockUntil(device.app, System.currentTimeMillis() + 3 * DAY + DAY / 2);
        startService("SHOW_EXPIRE_REMINDER_NOTIFICATION");
        assertEquals("The SIM unlock expires in 3 days.", notificationText(3));

        // Once shown for an unlock, a second run posts nothing, even after the first notification
        // is cancelled.
        device.app.getSystemService(NotificationManager.class).cancelAll();
        startService("SHOW_EXPIRE_REMINDER_NOTIFICATION");
        assertNull(notification(3));

        // A new unlock resets the shown flag; with DAY / 12, i.e. two hours, left, the text is the
        // expires-today message.
        SimLockStatus.setUnlockUntil(device.app, System.currentTimeMillis() + DAY / 12);
        startService("SHOW_EXPIRE_REMINDER_NOTIFICATION");
        assertEquals(device.app.getString(R.string.notification_unlock_expires_message_today), notificationText(3));
    }

    @Test
    public void expiredNotificationShowsTheDialogWhoseDismissalReboots() throws Exception {
        // The dialog is checked on the status screen, and no reboot happens until OK dismisses it.
        statusScreen();
        startService("SHOW_EXPIRED_NOTIFICATION");
        assertTrue(device.screen().contains(device.app.getString(R.string.dialog_unlock_expired_message)));
        assertEquals(Collections.emptyList(), reboots());
        device.tap("OK");
        assertEquals(Collections.singletonList("SimLock: unlock expired"), reboots());
    }

    @Test
    public void bootAfterPermanentUnlockClearsTheRestartAndDisablesTheApp() throws Exception {
        // A permanent unlock with a restart owed: booting must show the permanent toast, disable
        // the app for the user, remove reminder 2, clear the flag and start the scheduling action.
        SimLockStatus.setUnlockedPermanent(device.app);
        SimLockStatus.setRebootPending(device.app, true);
        // Posts reminder 2 first, so the boot can be seen removing it.
        startService("SHOW_RESTART_REMINDER_NOTIFICATION");
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(device.app.getString(R.string.toast_device_permanent_unlocked_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                device.app.getPackageManager().getApplicationEnabledSetting(device.app.getPackageName()));
        assertNull(notification(2));
        assertFalse(SimLockStatus.isRebootPending(device.app));
        assertEquals("com.valsaro.simlock.SCHEDULE_NOTIFICATIONS", shadowOf(device.app).getNextStartedService().getAction());
    }

    @Test
    public void bootAfterTemporaryUnlockShowsItsToast() throws Exception {
        // After a temporary unlock, booting shows the temporary toast and leaves the app's enabled
        // setting at its default.
        SimLockStatus.setUnlockUntil(device.app, System.currentTimeMillis() + DAY);
        SimLockStatus.setRebootPending(device.app, true);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(device.app.getString(R.string.toast_device_temporary_unlocked_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                device.app.getPackageManager().getApplicationEnabledSetting(device.app.getPackageName()));
    }

    @Test
    public void shutdownIsNotedOnlyWhileARebootIsPending() {
        // With no restart pending, a shutdown is not recorded.
        broadcast(Intent.ACTION_SHUTDOWN);
        assertFalse(SimLockStatus.isShutdownPending(device.app));
        SimLockStatus.setRebootPending(device.app, true);
        broadcast(Intent.ACTION_SHUTDOWN);
        assertTrue(SimLockStatus.isShutdownPending(device.app));
    }

    @Test
    public void reopeningWhileTheRestartIsOwedOpensTheRestartScreen() throws Exception {
        // While a restart is owed, opening the app lands on the success screen with the restart
        // text and the ongoing reminder 2.
        SimLockStatus.setRebootPending(device.app, true);
        assertTrue(statusScreen() instanceof UnlockSucceededActivity);
        assertEquals(device.app.getString(R.string.textview_restart_needed), text(R.id.textViewUnlockSucceededDescription));
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification(2).flags);

        // Once a shutdown has been noted, the app opens on the normal status screen instead.
        SimLockStatus.setShutdownPending(device.app, true);
        assertTrue(device.launch() instanceof SimUnlockActivity);
    }
}
