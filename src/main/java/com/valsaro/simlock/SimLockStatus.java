/*
 * Keeps the unlock facts in a private preferences file, one key per fact, behind static getters
 * and setters. Setters use apply, so a write is seen at once in this process and reaches disk
 * later. The unlock state is an int, 0, 1 or 2, read as 0 when nothing is stored. A temporary
 * unlock stores its expiry in milliseconds and clears the reminder flag in the same edit. The
 * restart facts come in two steps: reboot_pending first, then shutdown_pending once the restart is
 * under way. isReset and isProcessingReboot only read those two flags.
 */
package com.valsaro.simlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * The stored unlock state, one shared preference per fact.
 */
public class SimLockStatus {

    /** Unlock states: 0 locked, 1 temporarily unlocked, 2 permanently unlocked. */
    private static final int LOCKED = 0;
    private static final int UNLOCKED_TEMPORARY = 1;
    private static final int UNLOCKED_PERMANENT = 2;

    private SimLockStatus() {
    }

    /**
     * Every accessor opens the same named file, so all of them share one set of keys.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("simlock_status", Context.MODE_PRIVATE);
    }

    public static int getUnlockState(Context context) {
        // With no stored value the device counts as locked.
        return prefs(context).getInt("unlock_state", LOCKED);
    }

    public static boolean isUnlockedPermanent(Context context) {
        return getUnlockState(context) == UNLOCKED_PERMANENT;
    }

    public static boolean isUnlockedTemporary(Context context) {
        return getUnlockState(context) == UNLOCKED_TEMPORARY;
    }

    public static void setLocked(Context context) {
        // Only the state key changes; a stored expiry and server message stay in the file.
        prefs(context).edit().putInt("unlock_state", LOCKED).apply();
    }

    public static void setUnlockedPermanent(Context context) {
        prefs(context).edit().putInt("unlock_state", UNLOCKED_PERMANENT).apply();
    }

    /**
     * Stores a new temporary unlock; its expiry reminder is not shown yet.
     */
    public static void setUnlockUntil(Context context, long until) {
        // One edit, so a reader never sees the temporary state without its expiry or with the
        // previous unlock's reminder flag.
        prefs(context).edit().putInt("unlock_state", UNLOCKED_TEMPORARY).putLong("unlock_until", until)
                .putBoolean("expire_reminder_shown", false).apply();
    }

    public static long getUnlockUntil(Context context) {
        // Milliseconds since the epoch, or 0 when no temporary unlock was ever stored.
        return prefs(context).getLong("unlock_until", 0);
    }

    /**
     * The server's message, or else a text naming the expiry.
     */
    public static String getTemporaryUnlockMessage(Context context) {
        String message = prefs(context).getString("server_message", null);
        // A missing or empty server message falls back to the expiry date, in the device's date
        // format.
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.title_unlocked_temporary_until,
                    DateFormat.getDateFormat(context).format(new Date(getUnlockUntil(context))));
        }
        return message;
    }

    public static void setServerMessage(Context context, String message) {
        prefs(context).edit().putString("server_message", message).apply();
    }

    public static boolean isKeyRegistered(Context context) {
        return prefs(context).getBoolean("key_registered", false);
    }

    public static void setKeyRegistered(Context context) {
        prefs(context).edit().putBoolean("key_registered", true).apply();
    }

    public static boolean isExpireReminderShown(Context context) {
        return prefs(context).getBoolean("expire_reminder_shown", false);
    }

    public static void setExpireReminderShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean("expire_reminder_shown", shown).apply();
    }

    /**
     * The restart that an unlock asks for and that has not happened yet.
     */
    public static boolean isRebootPending(Context context) {
        return prefs(context).getBoolean("reboot_pending", false);
    }

    public static void setRebootPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean("reboot_pending", pending).apply();
    }

    /**
     * A shutdown noted while the pending restart is under way.
     */
    public static boolean isShutdownPending(Context context) {
        return prefs(context).getBoolean("shutdown_pending", false);
    }

    public static void setShutdownPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean("shutdown_pending", pending).apply();
    }

    /**
     * An unlock has left its restart pending.
     */
    public static boolean isReset(Context context) {
        return isRebootPending(context);
    }

    /**
     * That restart is already under way.
     */
    public static boolean isProcessingReboot(Context context) {
        return isShutdownPending(context);
    }
}
