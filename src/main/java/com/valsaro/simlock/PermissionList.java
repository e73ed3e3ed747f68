package com.valsaro.simlock;

import android.Manifest;

/**
 * Static array of mandatory runtime permissions required by
 * the WelcomeActivity to work properly.
 *
 * @see WelcomeActivity#onRequestPermissionsResult
 */
public class PermissionList {

    /**
     * Permissions must be requested and granted to run the SimLock app.
     * There is no other option for a user but to grant all of them.
     */
    public static final String[] mandatoryPermissions = {
            Manifest.permission.READ_PHONE_STATE
    };
}
