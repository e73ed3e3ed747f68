/*
 * Shows the outcome of a successful SIM operation, read from the row at the intent's data URI, and
 * offers to restart now or later. The row's result becomes the message. Its action, together with
 * the key-reboot-required extra, picks the description. With no data URI the screen goes straight
 * to the restart-later state. onRestartLater also reaches that state from its button, and it
 * clears the intent's data so that any onCreate reading this same intent takes the no-URI path.
 */
package com.valsaro.simlock;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Unlocked activity.
 */
public class UnlockSucceededActivity extends MenuActivity {
    private static final String TAG = UnlockSucceededActivity.class.getName();

    private void setTextOf(int id, String data) {
        TextView textView = findViewById(id);

        textView.setText(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unlock_succeeded);

        Uri uri = getIntent().getData();

        if (null != uri) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            // A missing extra counts as needing a reboot, so only an explicit false selects the
            // restart-optional texts.
            boolean isRebootRequired =
                    getIntent().getBooleanExtra("key-reboot-required", true);

            if (null != cursor) {
                Resources res = getResources();

                cursor.moveToFirst();
                String action = cursor.getString(
                        cursor.getColumnIndexOrThrow("action"));
                String unlockResult = cursor.getString(
                        cursor.getColumnIndexOrThrow("result"));

                AppLog.debug(TAG, "Unlock message: " + unlockResult + " rebootRequired: " +
                        isRebootRequired);

                if (null != unlockResult) {
                    setTextOf(R.id.textViewUnlockSucceededMessage, unlockResult);
                }

                int resId;

                // For example, false with action RESET_SLB gives the optional-restart SLB text and
                // false with any other action gives the optional-restart unlock text. True with
                // RESET_SLB gives the SLB-reset text, and true with any other action leaves the
                // layout's description.
                if (!isRebootRequired) {
                    if ("com.valsaro.simlock.RESET_SLB".equals(action)) {
                        resId = R.string.message_slb_reset_succeeded_restart_optional;
                    } else {
                        resId = R.string.message_unlock_succeeded_restart_optional;
                    }

                    setTextOf(R.id.textViewUnlockSucceededDescription, res.getString(resId));
                }
                else if ("com.valsaro.simlock.RESET_SLB".equals(action)) {
                    resId = R.string.message_slb_reset_succeeded;

                    setTextOf(R.id.textViewUnlockSucceededDescription, res.getString(resId));
                }
                cursor.close();
            }
        }
        else {
            // With no row to show, the screen switches at once to the restart-later texts and
            // starts the reminder.
            onRestartLater(null);
        }
    }

    /**
     * Click handler of "Restart Later" button.
     * Starts a background service to display a restart reminder notification.
     */
    public void onRestartLater(View view) {
        TextView messageView = findViewById(R.id.textViewUnlockSucceededMessage);
        TextView descriptionView = findViewById(R.id.textViewUnlockSucceededDescription);

        messageView.setText(R.string.textview_settings_not_applied);
        descriptionView.setText(R.string.textview_restart_needed);

        Button   buttonRestartLater = findViewById(R.id.buttonRestartLater);

        // Hiding the button means the reminder can't be requested a second time from this screen.
        buttonRestartLater.setVisibility(View.GONE);
        getIntent().setData(null);

        Intent intent = new Intent("com.valsaro.simlock.SHOW_RESTART_REMINDER_NOTIFICATION",
                null,
                this,
                SimLockService.class);
        // ContextCompat starts this as a foreground service on API 26 and later and as a plain
        // service before that. The service gets only the action, with no data URI.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Click handler of "Restart Now" button.
     * Starts a device reboot.
     */
    public void onRestartNow(View view) {
        SystemUtils.rebootDevice(this, "SimLock: user action");
        finish();
    }
}
