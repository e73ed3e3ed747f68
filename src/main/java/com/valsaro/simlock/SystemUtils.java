/*
 * Static helpers that reboot the device, check that every entry in
 * PermissionList.mandatoryPermissions is granted, and open this app's system settings page.
 */
package com.valsaro.simlock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class SystemUtils
{
    private static final String TAG = SystemUtils.class.getSimpleName();

    private SystemUtils()
    {
    }


    public static void rebootDevice(Context context, String message)
    {
        AppLog.log(TAG, "rebootDevice");
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        try
        {
            // PowerManager.reboot needs the REBOOT permission, which is reserved for system apps.
            // A SecurityException is logged and the method returns without rebooting.
            pm.reboot(message);
        }
        catch (SecurityException e)
        {
            AppLog.log(TAG, "Got exception: " + e);
            AppLog.log(TAG, "Perhaps the application is not part of system firmware");
        }
    }

    public static boolean arePermissionsGranted(Context context)
    {
        AppLog.log(TAG, "mandatoryPermissionsAreGranted");
        boolean granted = true;
        // Every permission is checked even after one fails, and an empty list yields true.
        for (String p: PermissionList.mandatoryPermissions)
        {
            if(ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
            {
                granted = false;
            }
        }

        return granted;
    }

    public static void openAppDetailsScreen(Context context)
    {
        AppLog.log(TAG, "openApplicationDetailsScreen");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        // NEW_TASK allows the settings screen to be started from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
