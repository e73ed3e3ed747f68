/*
 * Lists the logged actions from the content URI in the launching intent, newest first. The query
 * drops successful key registrations. A SimpleCursorAdapter maps the stamp and result columns to
 * two text views, and its view binder formats the time and chooses the message from each row's
 * action and status.
 */
package com.valsaro.simlock;

import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

public class HistoryActivity extends MenuActivity {

    private static final String TAG = HistoryActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        ListView list = findViewById(R.id.history_list_view);
        Uri uri = getIntent().getData();
        AppLog.log(TAG, "Viewing: " + uri);

        // The selection keeps a row unless it is a REGISTER_KEY action with status "1". Sorting by
        // _id descending puts the latest entry first.
        Cursor c = getContentResolver().query(uri, null, "(action!=\"com.valsaro.simlock.REGISTER_KEY\") OR (status!=\"1\")", null, "_id DESC");
        // Ties the cursor to the activity lifecycle, so it is deactivated and closed along with
        // the activity.
        startManagingCursor(c);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.history_list_item, c, new String[]{"stamp",
                "result"}, new int[]{R.id.history_date, R.id.history_message});
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                Resources r = getResources();
                String messageText = "";
                // columnIndex is the cursor's index for the bound column, so cases 3 and 5 rely on
                // stamp and result sitting at those positions in the provider's columns. Any other
                // index returns false, and the adapter then binds the text itself.
                switch (columnIndex) {
                    case 3:
                        long time = cursor.getLong(cursor.getColumnIndexOrThrow("stamp"));
                        // The stamp is read as milliseconds since the epoch and shown as 12-hour
                        // time followed by month/day/year.
                        messageText = DateFormat.format("hh:mm aa MM/dd/yyyy", new Date(time)).toString();
                        ((TextView) view).setText(messageText);
                        return true;
                    case 5:
                        String action = cursor.getString(cursor.getColumnIndexOrThrow("action"));
                        int result = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                        String resultMessage = cursor.getString(cursor.getColumnIndexOrThrow("result"));
                        // Successful unlock actions show their stored result text. Any other
                        // successful action returns false and falls back to default binding.
                        if (result == 1) {
                            if ("com.valsaro.simlock.PERMANENT_UNLOCK".equals(action) || "com.valsaro.simlock.PARTIAL_UNLOCK".equals(action)) {
                                messageText = resultMessage;
                            } else if ("com.valsaro.simlock.TEMPORARY_UNLOCK".equals(action)) {
                                messageText = resultMessage;
                            } else if ("com.valsaro.simlock.REGISTER_KEY".equals(action)) {
                                return false;
                            } else {
                                return false;
                            }
                        } else {
                            if ("com.valsaro.simlock.REGISTER_KEY".equals(action)) {
                                return false;
                            }
                            AppLog.log(TAG, "Message text: " + resultMessage);
                            AppLog.log(TAG, "resultCode: " + result);
                            // A failed row with no stored text shows the generic unlock-failed
                            // title instead.
                            if (resultMessage == null)
                                resultMessage = r.getString(R.string.title_unlock_failed);
                            messageText = resultMessage;
                        }
                        ((TextView) view).setText(messageText);
                        return true;
                    default:
                        AppLog.log(TAG, "Unknown column: " + columnIndex);
                }
                return false;
            }
        });

        list.setAdapter(adapter);
    }
}
