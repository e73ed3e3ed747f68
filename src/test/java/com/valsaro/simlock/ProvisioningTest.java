/*
 * Checks what happens when the trusted service reports an error during an unlock. The failed
 * screen must show the trusted-service error text, the attestation restore must broadcast its
 * progress states in order, and exactly one history row must record the failure.
 */
package com.valsaro.simlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 19: attestation restore. In this test's own process the stand-in trustlet holds no device
 * key, so every request fails with its error code #16781312.
 */
public class ProvisioningTest extends AppTestBase {

    @Test
    public void trustedServiceErrorRestoresAttestationAndRetriesOnce() throws Exception {
        statusScreen();
        assertTrue(device.tap("Permanent unlock") instanceof UnlockFailedActivity);
        String message = device.app.getString(R.string.message_ts_error_code);
        assertEquals(message, text(R.id.textViewUnlockFailedMessage));

        List<Integer> states = new ArrayList<>();
        for (Intent broadcast : shadowOf(device.app).getBroadcastIntents()) {
            // Only progress broadcasts are kept; a broadcast without the state extra reads as 0.
            if ("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE".equals(broadcast.getAction())) {
                states.add(broadcast.getIntExtra("com.gd.mobicore.pa.ifc.State", 0));
            }
        }
        // Exactly these six states, in this order; any missing, repeated or reordered state fails
        // the test.
        assertEquals(Arrays.asList(100, 200, 300, 400, 500, 1000), states);

        Cursor rows = device.app.getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null);
        // One row for the whole request, and its result holds the same error text as the screen.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(message, rows.getString(rows.getColumnIndexOrThrow("result")));
        rows.close();
    }
}
