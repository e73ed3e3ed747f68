/*
 * Handles boot and shutdown broadcasts to finish a SIM unlock that needed a restart. At shutdown
 * it marks a shutdown as pending, but only when a reboot is pending. After boot it clears these
 * flags, shows a toast for a permanent or temporary unlock, disables the app after a permanent
 * unlock and cancels notification 2. Every boot ends by starting SimLockService in the foreground.
 */
package com.valsaro.simlock;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.log(TAG, "onReceive: " + intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            if (SimLockStatus.isRebootPending(context)) {
                SimLockStatus.setRebootPending(context, false);
                // Permanent is checked before temporary, so when both flags are set only the
                // permanent toast shows and the app is disabled.
                if (SimLockStatus.isUnlockedPermanent(context)) {
                    Toast.makeText(context, R.string.toast_device_permanent_unlocked_msg, Toast.LENGTH_LONG).show();
                    // Disable the app once the device is permanently unlocked
                    PackageManager p = context.getPackageManager();
                    if (p != null)
                        p.setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 1);
                } else if (SimLockStatus.isUnlockedTemporary(context)) {
                    Toast.makeText(context, R.string.toast_device_temporary_unlocked_msg, Toast.LENGTH_LONG).show();
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(2);
            }
            if (SimLockStatus.isShutdownPending(context)) {
                SimLockStatus.setShutdownPending(context, false);
            }

            Intent service = new Intent("com.valsaro.simlock.SCHEDULE_NOTIFICATIONS", null, context, SimLockService.class);
            // ContextCompat falls back to startService below API 26.
            ContextCompat.startForegroundService(context, service);
        } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            if (SimLockStatus.isRebootPending(context)) {
                // The shutdown-pending flag is set only while a reboot is pending, so an ordinary
                // shutdown leaves it untouched.
                SimLockStatus.setShutdownPending(context, true);
            }
        }
    }
}
