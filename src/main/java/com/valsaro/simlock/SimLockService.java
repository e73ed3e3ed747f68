/*
 * Runs SIM lock operations as queued intents on the IntentService worker thread. onHandleIntent
 * handles the notification, scheduling and reboot actions inside the service and sends every other
 * action to handleServerRequest. handleServerRequest drives a TrustletProtocol built from the
 * SecureHttpClient and preferences that onCreate sets up, records the outcome through
 * SimLockStatus, inserts a HistoryProvider row and reports the code and a bundle to the caller's
 * ResultReceiver. A successful temporary unlock queues SCHEDULE_NOTIFICATIONS, whose alarms later
 * bring the reminder and expired actions back into this same service.
 */
package com.valsaro.simlock;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.security.GeneralSecurityException;
import java.util.Calendar;

/**
 * SimLock service.
 * Performs unlock requests in background.
 *
 */
public class SimLockService extends IntentService {

    /**
     * Serves both as the worker thread name passed to the superclass constructor and as the log
     * tag.
     */
    private static final String TAG = SimLockService.class.getName();

    /**
     * Set in onCreate; supplies the server URL there and is handed to every TrustletProtocol built
     * in handleServerRequest.
     */
    private SharedPreferences preferences;

    /**
     * Stays null if construction in onCreate throws; handleServerRequest passes it to
     * TrustletProtocol as it is.
     */
    private SecureHttpClient serverClient;

    public SimLockService() {
        super(TAG);
    }

    /**
     * Gets the IMEI to be used for the Key generation.
     *
     * @return the IMEI. Could return null.
     */
    private String getImeiForKey() {

        // The IMEI is the key material for REGISTER_KEY; without READ_PHONE_STATE this is null and
        // reaches registerKey unchanged.
        return getDeviceImei();

    }

    /**
     * Processes Unlock request.
     *
     * @param intent Operation details.
     */
    private void handleServerRequest(final Intent intent) {

        AppLog.info(TAG, "onHandleServerRequest");

        // The action picks the operation and is also stored in the history row and echoed back
        // under key-action.
        String action = intent.getAction();
        // Stays empty for a successful call when the server returns no message, so the caller and
        // the history row get an empty result text.
        String resultString = "";

        final Resources resources = getResources();
        // The temporary branch adds "until" here first; the common columns are added after the try
        // block.
        final ContentValues values = new ContentValues();

        // Starts at 3 and keeps that value when GeneralSecurityException or
        // ExceptionInInitializerError is caught, because those handlers do not set it; 1 means
        // success, 2 an unknown action, anything else comes from SimLockException.getCode.
        int resultCode = 3;

        // Declared outside the try so the SimLockException handler can ask it for the server
        // message.
        SimLockInterface sl = null;

        try {
            sl = new TrustletProtocol(this.serverClient, this.preferences);

            if ("com.valsaro.simlock.REGISTER_KEY".equals(action)) {

                final String key = getImeiForKey();
                sl.registerKey(key);

                resultCode = 1;

            } else if ("com.valsaro.simlock.RESET_SLB".equals(action)) {
                sl.resetSLB();

                resultCode = 1;

            } else {
                // Read only for the unlock branches; it is null when permission is missing or the
                // TelephonyManager returns none.
                final String ident = getUnlockSubscriberId();

                if ("com.valsaro.simlock.PERMANENT_UNLOCK".equals(action)) {
                    sl.permanentUnlock(ident);
                    String msg = sl.getServerMessage();
                    if (msg != null) {
                        resultString = msg;
                    }

                    // The status is written only after permanentUnlock returns, so a call that
                    // throws leaves the stored state unchanged.
                    SimLockStatus.setUnlockedPermanent(this);
                    SimLockStatus.setServerMessage(this, msg);
                    SimLockStatus.setRebootPending(this, true);

                    resultCode = 1;

                } else if ("com.valsaro.simlock.TEMPORARY_UNLOCK"
                        .equals(action)) {

                    // Later treated as wall-clock milliseconds: it is compared with
                    // System.currentTimeMillis and used as an RTC alarm time in
                    // scheduleNotifications.
                    long until = sl.temporaryUnlock(ident);
                    String msg = sl.getServerMessage();
                    if (msg != null) {
                        resultString = msg;
                    }

                    values.put("until", until);

                    AppLog.info(TAG,
                            "ACTION_TEMPORARY_UNLOCK until timestamp: " + until);

                    SimLockStatus.setUnlockUntil(this, until);
                    SimLockStatus.setServerMessage(this, msg);
                    SimLockStatus.setRebootPending(this, true);

                    // Queued as a separate intent, it runs after this request finishes, so it sees
                    // the unlock-until time stored just above.
                    Intent scheduleNotificationIntent = new Intent(
                            "com.valsaro.simlock.SCHEDULE_NOTIFICATIONS", null,
                            this, SimLockService.class);

                    ContextCompat.startForegroundService(this,
                            scheduleNotificationIntent);

                    resultCode = 1;

                } else if ("com.valsaro.simlock.PARTIAL_UNLOCK"
                        .equals(action)) {
                    sl.partialUnlock(ident);

                    String msg = sl.getServerMessage();
                    if (msg != null) {
                        resultString = msg;
                    }

                    resultCode = 1;

                } else {
                    // No protocol call is made; the unknown action is still written to history and
                    // reported.
                    resultString = "Unknown operation: " + action;
                    resultCode = 2;
                }

            }

        } catch (SimLockException ex) {
            AppLog.error(TAG, "Got exception: " + ex);
            // The exception's code replaces the default; codes 3 and 5 get the retry and local
            // message handling below, and code 6 gets the server message handling.
            resultCode = ex.getCode();
            AppLog.error(TAG, "Exception code: " + resultCode);
            resultString = ex.getMessage();
            if ((resultCode == 3)
                    || (resultCode == 5)) {
                if ((resultString != null)
                        && resultString.contains("error code #16781312")) {
                    // This extra marks the resubmitted intent, so a second failure with the same
                    // text skips the restore and is reported normally.
                    final boolean retry = intent.getBooleanExtra(
                            "key-action-retry", false);
                    if (!retry) {

                        // Restore the attestation material, then retry once
                        if (restoreAttestation()) {

                            // Waits 5000 ms after a successful restore before resubmitting; if
                            // interrupted, the trace is printed and the intent is resubmitted
                            // anyway.
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Put flag that will make sure we only retry once
                            intent.putExtra("key-action-retry",
                                    true);
                            // Then retry
                            ContextCompat.startForegroundService(this, intent);
                            // Returning here writes no history row and sends nothing to the
                            // receiver for this attempt; the resubmitted intent carries the same
                            // key-receiver extra, so the caller hears only the retry's outcome.
                            return;
                        }
                    }
                }
            }

            // For code 6 the protocol's server message, when present, takes the place of the
            // exception text before the mapping below.
            if (resultCode == 6) {
                AppLog.info(TAG, "Trying to get serverMessage");
                final String tpaMsg = sl.getServerMessage();
                if (tpaMsg != null) {
                    AppLog.info(TAG, "Got a server message: " + tpaMsg);
                    AppLog.info(TAG, "The message string shall be: "
                            + tpaMsg);
                    // Overrides the exception message
                    resultString = tpaMsg;
                }
            }

            if (resultCode == 6) {
                // Only these exact strings, with nothing after the colon, map to localized texts.
                if ("Remote server error 1: ".equals(resultString)) {
                    resultString = getString(R.string.message_unlock_error_code_1);
                } else if ("Remote server error 2: ".equals(resultString)) {
                    resultString = getString(R.string.message_unlock_error_code_2);
                } else if ("Remote server error 3: ".equals(resultString)) {
                    resultString = getString(R.string.message_unlock_error_code_3);
                } else if ("Remote server error 4: ".equals(resultString)) {
                    resultString = getString(R.string.message_unlock_error_code_4);
                } else {
                    // Any other "Remote server error" text loses everything up to the first colon:
                    // "Remote server error 7: Card blocked" becomes " Card blocked", leading space
                    // kept. The length test needs at least two characters after the colon, so
                    // "Remote server error 7: " stays as it is.
                    if ((resultString != null)
                            && (resultString.startsWith("Remote server error"))) {
                        final int sep = resultString.indexOf(":");
                        if ((sep > 0) && ((sep + 1) < (resultString.length() - 1))) {
                            final String serverMsg = resultString
                                    .substring(sep + 1);
                            if (!TextUtils.isEmpty(serverMsg)) {
                                resultString = serverMsg;
                            }
                        }
                    }
                }
            } else if ((resultCode == 3)
                    || (resultCode == 5)) {
                // For codes 3 and 5 the raw exception text is always replaced by one of two
                // localized messages, chosen by whether it contains the given error code text.
                if ((resultString != null)
                        && resultString.contains("error code #69632")) {
                    resultString = getString(R.string.message_ts_error_time_not_available);
                } else {
                    resultString = getString(R.string.message_ts_error_code);
                }
            }
            AppLog.info(TAG, "Done handling the SimLockException");
        } catch (GeneralSecurityException ex) {
            AppLog.error(TAG, "Got exception: " + ex);
            // resultCode is left at its initial 3 for this case.
            resultString = ex.getMessage();
        } catch (ExceptionInInitializerError ex) {
            AppLog.error(TAG, "Got exception: " + ex);
            resultString = resources
                    .getString(R.string.message_exception_in_initializer);
        }

        // The receiver is optional; when it is absent the outcome is only recorded in history.
        ResultReceiver resultReceiver = intent
                .getParcelableExtra("key-receiver");
        AppLog.info(TAG, "onHandleServerRequest: resultCode: " + resultCode
                + " resultString: " + resultString);

        values.put("action", action);
        values.put("status", resultCode);
        values.put("result", resultString);
        values.put("stamp", System.currentTimeMillis());
        // The returned row URI goes to the caller as key-result-uri, where SimUnlockActivity opens
        // it in UnlockSucceededActivity or UnlockFailedActivity.
        final Uri uri = getContentResolver().insert(
                HistoryProvider.CONTENT_URI, values);

        AppLog.info(TAG, "Done with " + intent);

        Bundle recvData = new Bundle();
        recvData.putString("key-action", action);
        recvData.putString("key-result-string", resultString);
        recvData.putParcelable("key-result-uri", uri);
        // Set to true for every outcome, failures included.
        recvData.putBoolean("key-reboot-required", true);

        if (resultReceiver != null) {
            resultReceiver.send(resultCode, recvData);
        }
    }

    /**
     * Builds a service PendingIntent with request code 0 for the given action; FLAG_CANCEL_CURRENT
     * cancels any earlier PendingIntent that matches it, so each action holds one current alarm.
     */
    private void scheduleNotification(String serviceAction, long time) {
        AppLog.info(TAG, "scheduleNotification: " + serviceAction + " time: "
                + time);
        final Intent intent = new Intent();
        intent.setClass(this, SimLockService.class);
        intent.setAction(serviceAction);
        PendingIntent pintent = PendingIntent.getService(
                this,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A time of zero or less schedules nothing; a time already past fires at once under
        // AlarmManager.set.
        if (time > 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pintent);
        }

    }

    /**
     * Gets the IMSI to be used for the unlock request.
     *
     * @return the IMSI.
     */
    private String getUnlockSubscriberId() {

        // Only wraps readSubscriberId, so the same permission and null rules apply.
        return readSubscriberId();
    }

    /**
     * Use TelephonyManager to read IMEI Will simply return null if no IMEI is
     * available or if permission query fails
     */
    private String getDeviceImei() {

        String imei = null;

        // Checking first means a missing permission gives null and a warning instead of a
        // SecurityException from TelephonyManager.
        final int permissionStatus = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_PHONE_STATE);

        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {

            // get the device imei
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                imei = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).getDeviceId();

            } else {

                imei = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).getImei();

            }

        } else {

            AppLog.warn(TAG, "Permission not granted for "
                    + android.Manifest.permission.READ_PHONE_STATE);

        }

        return imei;

    }

    /**
     * Use TelephonyManager to read IMSI. Will simply return null if no IMSI is
     * available or if permission query fails
     */
    private String readSubscriberId() {

        String ident = null;

        final int permissionStatus = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_PHONE_STATE);

        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager t = (TelephonyManager) this
                    .getSystemService(TELEPHONY_SERVICE);

            // Returns null when no subscriber ID is available, for example with no SIM.
            ident = t.getSubscriberId();

        } else {

            AppLog.warn(TAG, "Permission not granted for "
                    + android.Manifest.permission.READ_PHONE_STATE);

        }

        return ident;
    }

    /**
     * Restores Attestation Material
     *
     * @return true if the restore succeeded.
     */
    private boolean restoreAttestation() {

        AppLog.info(TAG, "restoreAttestationMaterial");

        // Runs provisioning on the application context; the boolean it returns decides whether
        // handleServerRequest retries the failed request.
        final ProvisioningClient pc = new ProvisioningClient(this.getApplicationContext());
        final boolean success = pc.startProvisioning();
        AppLog.info(TAG, "rootPAConnectAndRegisterRoot succeeded: " + success);

        return success;

    }

    /**
     * Reboots the device on user request.
     */
    private void rebootDevice() {

        // Reached only through the REBOOT_DEVICE action, which the restart notification's button
        // sends.
        SystemUtils.rebootDevice(this, "SimLock: user action");

    }

    private void showRestartNowNotification() {

        AppLog.info(TAG, "onShowRestartNowNotification");

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);

        // Tapping the notification body opens WelcomeActivity; only the action button reboots.
        PendingIntent mainIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, WelcomeActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The restart button sends REBOOT_DEVICE back to this service, which reboots through
        // rebootDevice.
        PendingIntent restartPendingIntent = PendingIntent.getService(this, 0, new Intent(
                "com.valsaro.simlock.REBOOT_DEVICE", null, this, SimLockService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_app")
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(getString(R.string.notification_restart_now_reminder_msg))
                )
                .setContentTitle(getString(R.string.notification_restart_now_reminder_title))
                .setContentText(getString(R.string.notification_restart_now_reminder_msg))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(mainIntent)
                .setAutoCancel(false)
                .addAction(
                        R.drawable.notification_icon_restart,
                        getString(R.string.button_restart_now),
                        restartPendingIntent
                );

        Notification notification = builder.build();

        // Marks the notification ongoing so the user cannot swipe it away; with
        // setAutoCancel(false) a tap does not remove it either.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.priority = Notification.PRIORITY_MAX;

        // The fixed id 2 makes a repeated call replace the earlier restart notification instead of
        // adding another.
        nm.notify(
                2,
                notification
        );

    }

    /**
     * Unlock expiration reminder notification.
     */
    private void showExpireReminderNotification() {
        AppLog.info(TAG, "onShowExpireReminderNotification");
        // The reminder appears at most once per temporary unlock, because the shown flag is set
        // after notify below.
        if (SimLockStatus.isUnlockedTemporary(this) && !SimLockStatus.isExpireReminderShown(this)) {
            long expirationTime = SimLockStatus.getUnlockUntil(this);
            Calendar expiration = Calendar.getInstance();
            expiration.setTimeInMillis(expirationTime);
            Calendar now = Calendar.getInstance();
            // Counts whole days from now until expiry, capped at 7: with expiry 2.5 days ahead,
            // the loop yields 0, 1, 2 and then stops once now has passed expiry, giving 2. Expiry
            // within the day gives 0 and the "today" text. A past expiry gives -1 and no
            // notification.
            int daysLeft = -1;
            while (now.before(expiration)) {
                daysLeft++;
                if (daysLeft >= 7) {
                    break;
                }
                now.add(Calendar.DATE, 1);
            }
            AppLog.info(TAG, "expirationTime: " + expirationTime
                    + " daysLeft: " + daysLeft);
            if (daysLeft >= 0) {

                NotificationManagerCompat nm = NotificationManagerCompat.from(this);

                PendingIntent mainIntent = PendingIntent.getActivity(
                        this, 0, new Intent(),
                        PendingIntent.FLAG_CANCEL_CURRENT);

                String message;
                if (daysLeft == 0) {

                    message = getString(R.string.notification_unlock_expires_message_today);

                } else {

                    // The plural form is chosen by daysLeft, and the same number is formatted into
                    // the text.
                    message = getResources().getQuantityString(R.plurals.notification_unlock_expires_message, daysLeft, daysLeft);

                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_app")
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(message)
                        )
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentIntent(mainIntent)
                        .setAutoCancel(true);

                Notification notification = builder.build();

                notification.priority = Notification.PRIORITY_MAX;

                // Id 1 is the foreground notification of this service, which goes when it stops.
                nm.notify(
                        3,
                        notification
                );

                // After this both this method and scheduleNotifications skip the reminder.
                SimLockStatus.setExpireReminderShown(this, true);

            }

        }

    }

    private void showExpiredNotification() {
        // The dialog helper runs on the main thread with the application context, not on the
        // worker thread that calls this method.
        new Handler(getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        ExpiredDialogHelper.showExpiredDialog(SimLockService.this.getApplicationContext());
                    }
                });
    }

    /**
     * Sets up to two alarms. The reminder is due at noon local time seven days before expiry, so
     * expiry on the 20th at 18:30 gives the 13th at 12:00; with less than a week left that time is
     * already past and the reminder fires at once.
     */
    private void scheduleNotifications() {
        if (SimLockStatus.isUnlockedTemporary(this) && !SimLockStatus.isExpireReminderShown(this)) {
            long now = System.currentTimeMillis();
            long expirationTime = SimLockStatus.getUnlockUntil(this);
            Calendar expirationTimeReminder = Calendar.getInstance();
            expirationTimeReminder.setTimeInMillis(expirationTime);
            expirationTimeReminder.add(Calendar.DATE, -7);
            expirationTimeReminder.set(Calendar.HOUR_OF_DAY, 12);
            expirationTimeReminder.set(Calendar.MINUTE, 0);
            expirationTimeReminder.set(Calendar.SECOND, 0);
            expirationTimeReminder.set(Calendar.MILLISECOND, 0);
            long expirationReminderTime = expirationTimeReminder.getTimeInMillis();
            AppLog.info(TAG, " scheduleNotifications: now: " + now + " expirationReminderTime: " + expirationReminderTime + " expirationTime: " + expirationTime);

            scheduleNotification(
                    "com.valsaro.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION",
                    expirationReminderTime);
        }
        // The expired alarm is set for the unlock-until time itself, even when the reminder has
        // already been shown.
        if (SimLockStatus.isUnlockedTemporary(this)) {
            scheduleNotification("com.valsaro.simlock.SHOW_EXPIRED_NOTIFICATION",
                    SimLockStatus.getUnlockUntil(this));
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        AppLog.info(TAG, "onCreate");

        // On API 26 and later the service is started with startForegroundService, so it must call
        // startForeground; doing so in onCreate covers each start of the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this, "channel_service")
                    .setContentTitle("System Service")
                    .setContentText(getString(R.string.notification_forgroundService_msg))
                    .setSmallIcon(R.drawable.notification_icon)
                    .build();
            startForeground(1, notification);
        }

        // Must come before the client is built, since the server URL is read from these
        // preferences.
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        try {

            // The URL comes from pref_server_url, with a built-in default when the key is unset;
            // the two null arguments are passed as they are.
            this.serverClient = new SecureHttpClient(this.preferences.getString("pref_server_url",
                    "https://unlock.service.example/unlock/unlock"), null, null,
                    this.getApplicationContext());

        } catch (Exception ex) {

            // The failure is only logged, so serverClient stays null for later requests.
            AppLog.info(TAG, "Failed to import certificate: " + ex);

        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AppLog.info(TAG, "onHandleIntent: " + intent);
        final String action = intent.getAction();

        // Any action not matched here, including unknown ones, goes to handleServerRequest, which
        // reports code 2 for unknown actions.
        if ("com.valsaro.simlock.SCHEDULE_NOTIFICATIONS".equals(action)) {

            scheduleNotifications();

        } else if ("com.valsaro.simlock.SHOW_EXPIRE_REMINDER_NOTIFICATION".equals(action)) {

            showExpireReminderNotification();

        } else if ("com.valsaro.simlock.SHOW_EXPIRED_NOTIFICATION".equals(action)) {

            showExpiredNotification();

        } else if ("com.valsaro.simlock.SHOW_RESTART_REMINDER_NOTIFICATION".equals(action)) {

            showRestartNowNotification();

        } else if ("com.valsaro.simlock.REBOOT_DEVICE".equals(action)) {

            rebootDevice();

        } else {

            handleServerRequest(intent);

        }

    }

}
