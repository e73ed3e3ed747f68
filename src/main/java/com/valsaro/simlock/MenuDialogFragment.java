/*
 * Provides a full-screen menu dialog, hosted by a DialogFragment, whose buttons open the history,
 * help, about or settings screens, or finish the current activity. Each button logs its action and
 * starts its target only while the fragment is still attached to an activity. It then dismisses
 * the menu either way. When the dialog is created, it hides the entry that would reopen the
 * hosting screen. On the welcome screen it hides history, help and about together. Tapping the
 * transparent background also dismisses the menu.
 */
package com.valsaro.simlock;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

public class MenuDialogFragment extends DialogFragment
{
    private static final String TAG = MenuDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        MenuDialog md = new MenuDialog(getActivity());
        Window window = md.getWindow();
        // Stretches the window to fill the screen, so the background view can catch taps anywhere
        // outside the visible menu.
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return md;
    }

    private class MenuDialog extends Dialog
    {
        public MenuDialog(Context context)
        {
            super(context, R.style.MenuDialog);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.menu_dialog);

            /* Under size of a menu window is transparent area which can close
             * the menu window when user clicks it.
             */
            View background = this.findViewById(R.id.dialog_background);
            background.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MenuDialog.this.dismiss();
                }
            });

            View historyButton = this.findViewById(R.id.menu_history_button);
            historyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppLog.log(TAG, "onMenuHistory");
                    // getActivity() returns null once the fragment is detached. In that case
                    // navigation is skipped, but the menu is still dismissed below.
                    Activity activity = getActivity();
                    if(activity != null)
                    {
                        // The intent is explicit to HistoryActivity, so the ACTION_VIEW data URI
                        // is delivered to that activity rather than used to choose the target.
                        Intent intent = new Intent(Intent.ACTION_VIEW, HistoryProvider.CONTENT_URI, activity,
                                HistoryActivity.class);
                        // Uses the fragment's startActivity, which launches through the hosting
                        // activity.
                        startActivity(intent);
                    }
                    MenuDialog.this.dismiss();
                }
            });

            View helpButton = this.findViewById(R.id.menu_help_button);
            helpButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppLog.log(TAG, "onMenuHelp");
                    Activity activity = getActivity();
                    if(activity != null)
                    {
                        Intent intent = new Intent(activity, HelpActivity.class);
                        startActivity(intent);
                    }
                    MenuDialog.this.dismiss();
                }
            });

            View aboutButton = this.findViewById(R.id.menu_about_button);
            aboutButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppLog.log(TAG, "onMenuAbout");
                    Activity activity = getActivity();
                    if(activity != null)
                    {
                        Intent intent = new Intent(activity, AboutActivity.class);
                        startActivity(intent);
                    }
                    MenuDialog.this.dismiss();
                }
            });

            View settingsButton = this.findViewById(R.id.menu_settings_button);
            settingsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppLog.log(TAG, "onMenuSettings");
                    Activity activity = getActivity();
                    if(activity != null)
                    {
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        startActivity(intent);
                    }
                    MenuDialog.this.dismiss();
                }
            });

            View exitButton = this.findViewById(R.id.menu_exit);
            exitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppLog.log(TAG, "onMenuExit");
                    Activity activity = getActivity();
                    if(activity != null)
                    {
                        // Exit finishes only the hosting activity; the menu then dismisses itself
                        // as the other buttons do.
                        activity.finish();
                    }
                    MenuDialog.this.dismiss();
                }
            });

            // The instanceof chain is exclusive, so at most one branch hides entries; the settings
            // check after it is separate.
            Activity activity = getActivity();
            if(activity != null)
            {
                if(activity instanceof HistoryActivity)
                {
                    // The history, help and about branches call setVisibility without null checks,
                    // so their layouts must contain these ids. The welcome branch tolerates
                    // missing ones.
                    this.findViewById(R.id.menu_history).setVisibility(View.GONE);
                }
                else if(activity instanceof HelpActivity)
                {
                    this.findViewById(R.id.menu_help).setVisibility(View.GONE);
                }
                else if(activity instanceof AboutActivity)
                {
                    this.findViewById(R.id.menu_about).setVisibility(View.GONE);
                }
                else if(activity instanceof WelcomeActivity)
                {
                    // On the welcome screen only settings and exit remain visible. Each lookup is
                    // null-checked in case the entry is absent.
                    View menuHistory = this.findViewById(R.id.menu_history);
                    if(menuHistory != null)
                    {
                        menuHistory.setVisibility(View.GONE);
                    }
                    View menuHelp = this.findViewById(R.id.menu_help);
                    if(menuHelp != null)
                    {
                        menuHelp.setVisibility(View.GONE);
                    }
                    View menuAbout = this.findViewById(R.id.menu_about);
                    if(menuAbout != null)
                    {
                        menuAbout.setVisibility(View.GONE);
                    }
                }

                // Settings is hidden only on the settings screen itself.
                View settings = this.findViewById(R.id.menu_settings);
                if(settings != null && activity instanceof SettingsActivity)
                {
                    settings.setVisibility(View.GONE);
                }
            }
        }
    }
}
