/*
 * Shows the failure result of an unlock attempt. onCreate reads the row at the intent's data URI
 * once, puts its result column in the message view and sets a fixed failure title beside it. The
 * screen closes itself in onStop unless it is only hidden by multi-window mode or being recreated
 * for a configuration change.
 */
package com.valsaro.simlock;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Failed activity.
 */
public class UnlockFailedActivity extends MenuActivity {
    private static final String TAG = UnlockFailedActivity.class.getSimpleName();

    private void setTextOf(int id, String data) {
        TextView textView = findViewById(id);
        textView.setText(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unlock_failed);

        Uri data = getIntent().getData();
        Cursor cursor = null;

        // Any exception from the query is swallowed and leaves the cursor null, so both views keep
        // the text the layout gives them.
        try {
            cursor = getContentResolver().query(data, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != cursor) {
            cursor.moveToFirst();
            String unlockResult = cursor.getString(
                    cursor.getColumnIndexOrThrow("result"));

            setTextOf(R.id.textViewUnlockFailedMessage, unlockResult);
            setTextOf(R.id.textViewUnlockFailedReason,
                    getResources().getString(R.string.title_unlock_failed));

            cursor.close();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppLog.debug(TAG, "onStop()");

        boolean isFinishing = true;
        // Before API 24 there is no multi-window mode to check, so every stop finishes the
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode() || isChangingConfigurations()) {
                isFinishing = false;
            }
        }
        if (isFinishing) {
            // Close the app if it loses focus (Multi-window mode is OFF, not rotating, etc.)
            finish();
        }
    }
}
