/*
 * Shows a non-cancelable system-level alert telling the user an unlock has expired, then reboots
 * the device once the alert is dismissed. If showing the window throws, the exception is logged
 * and there is no reboot, because the dismiss listener never fires.
 */
package com.valsaro.simlock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

public class ExpiredDialogHelper
{
    private static final String TAG = ExpiredDialogHelper.class.getSimpleName();

    private ExpiredDialogHelper()
    {
    }


    public static void showExpiredDialog(final Context context)
    {
        AppLog.log(TAG, "showExpiredDialog");
        Dialog d = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.dialog_ok, null)
                .setTitle(R.string.dialog_unlock_expired_title)
                .setMessage(R.string.dialog_unlock_expired_message)
                .setCancelable(false)
                .create();

        Window window = d.getWindow();
        // Makes the alert a system window rather than an activity window, so it does not depend on
        // an activity token from the given context.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);

        d.setCanceledOnTouchOutside(false);
        // The OK button has a null listener, so tapping it simply dismisses the dialog, and this
        // listener then starts the reboot.
        d.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                SystemUtils.rebootDevice(context, "SimLock: unlock expired");
            }
        });

        try
        {
            d.show();
        }
        catch (Exception ex)
        {
            AppLog.log(TAG, "showExpiredDialog exception: " + ex);
            return;
        }
    }
}
