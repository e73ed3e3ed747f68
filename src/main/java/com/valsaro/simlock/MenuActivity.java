package com.valsaro.simlock;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

import java.lang.reflect.Field;

/**
 * Parent activity features.
 *
 *   - common menu actions
 *   - Display the custom menu dialog instead of the default options menu
 *
 * Base activity for all screens. It provides the shared menu handlers and chooses between the
 * custom dropdown menu and the default options menu.
 */
public class MenuActivity extends BaseActivity {
    private static final String TAG = MenuActivity.class.getSimpleName();

    public void onAbout(MenuItem item) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Finishes this screen and then brings the home screen to the front in a new task.
     */
    public void onClose(MenuItem item) {
        finish();

        // Launch the home screen
        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Remove the built-in Option menu key from the ActionsBar.
         * The custom menu items will be placed in the dropdown dialog.
         */
        try {
            // Reflection forces the overflow menu to appear even on devices with a hardware menu
            // key. Any failure is ignored and the default behaviour is kept.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField =
                    ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (null != menuKeyField) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Inflate either the custom dropdown menu or the default options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The welcome screen always uses the inherited options menu.
        if (this instanceof WelcomeActivity) {
            return super.onCreateOptionsMenu(menu);
        }

        if (Build.VERSION.SDK_INT >= Integer.MAX_VALUE) {

            // Place Custom menu items into Dropdown View
            MenuInflater menuInflater = getMenuInflater();

            menuInflater.inflate(R.menu.sim_unlock_custom, menu);

            MenuItem menuItem = menu.findItem(R.id.main_menu);

            if (null != menuItem) {
                View actionView = menuItem.getActionView();

                if (null != actionView) {
                    Button button = actionView.findViewById(R.id.custom_menu_button);

                    if (null != button) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View view) {
                                onShowCustomMenu(view);
                            }
                        });
                    }
                }
            }
        }
        else {
            // Place menu items into the default OptionsMenu
            MenuInflater menuInflater = getMenuInflater();

            menuInflater.inflate(R.menu.sim_unlock, menu);
        }
        return true;
    }

    public void onHelp(MenuItem item) {
        startActivity(new Intent(this, HelpActivity.class));
    }
    public void onHistory(MenuItem item) {
        startActivity(new Intent(Intent.ACTION_VIEW, HistoryProvider.CONTENT_URI, this,
                HistoryActivity.class));
    }


    /**
     * Open the Dropdown menu when the user touches the Device Menu button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is always passed on to super, even after the custom menu has been opened.
        if ((keyCode == KeyEvent.KEYCODE_MENU) &&
                (Build.VERSION.SDK_INT >= Integer.MAX_VALUE)) {
            AppLog.debug(TAG, "Device menu button pressed. Open custom options menu.");

            // Open the custom menu instead of the default OptionsMenu
            onShowCustomMenu(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handle the visibility of menu items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Build.VERSION.SDK_INT >= Integer.MAX_VALUE) {
            return super.onPrepareOptionsMenu(menu);
        }

        // Hide current activity's menu item
        MenuItem item = null;

        // Hide current activity
        if (this instanceof HistoryActivity) {
            item = menu.findItem(R.id.action_history);
        }
        else if (this instanceof HelpActivity) {
            item = menu.findItem(R.id.action_help);
        }
        else if (this instanceof AboutActivity) {
            item = menu.findItem(R.id.action_about);
        }
        else if (this instanceof WelcomeActivity) {
            item = menu.findItem(R.id.action_history);
            if (null != item) {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.action_help);
            if (null != item) {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.action_about);
        }

        if (null != item) {
            item.setVisible(false);
        }
        return true;
    }
    public void onResetSlb(MenuItem item) {
    }

    /**
     * Show the "Settings" Activity.
     */
    public void onSettings(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Show the custom menu dialog.
     */
    public void onShowCustomMenu(View view) {
        new MenuDialogFragment().show(getFragmentManager(), null);
    }
}
