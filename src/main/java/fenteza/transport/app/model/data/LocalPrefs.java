/*
 * Static accessors over the default SharedPreferences, reached through the application context on
 * each call so any Context works. Writes use apply, which changes the in-memory values at once and
 * saves to disk in the background, so a read straight after a set sees the new value. Keys are
 * public so other code can read a value directly, as UpdateStart does with the log.
 */
package fenteza.transport.app.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's settings and update state, kept in the default SharedPreferences.
 */
public class LocalPrefs {
    /**
     * One growing string, one stamped line per entry, each ended by "\n".
     */
    public static final String ESAVL_UPDATE_LOG = "ESAVL_UPDATE_LOG";
    public static final String AUTO_UPDATE_ENABLED = "auto_update_enabled";
    public static final String AUTO_UPDATE_ENABLED_ONLY_WIFI = "auto_update_enabled_only_wifi";
    public static final String LAST_UPDATED_AT = "last_updated_at";
    public static final String LAST_UPDATED_AT_DATETIME = "last_updated_at_datetime";
    public static final String LONG_CHECK_FOR_UPDATE = "long_check_for_update";
    public static final String INITIALIZED_FOR_VERSION = "initialized_for_version";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Appends a line, stamped with the current time, to the updater's log.
     */
    public static synchronized void addESAVL_UPDATE_LOG(Context context, String line) {
        // Locale.US keeps the stamp's digits and format the same whatever the device language.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Read, append and write back; synchronized so two adds in this process cannot both read
        // the same old log and lose a line. This method only ever appends.
        String log = prefs(context).getString(ESAVL_UPDATE_LOG, "");
        prefs(context).edit().putString(ESAVL_UPDATE_LOG, log + stamp + " " + line + "\n").apply();
    }

    public static boolean getauto_update_enabled(Context context) {
        // Defaults to true: auto update is on until the key is stored as false.
        return prefs(context).getBoolean(AUTO_UPDATE_ENABLED, true);
    }

    public static boolean getAuto_update_enabled_only_wifi(Context context) {
        // Defaults to false: without a stored value updates are not limited to wifi.
        return prefs(context).getBoolean(AUTO_UPDATE_ENABLED_ONLY_WIFI, false);
    }

    /**
     * The day of the last successful update, as DateHelpers.getCurrentDay gives it; 0 before any.
     */
    public static int getLast_updated_at(Context context) {
        return prefs(context).getInt(LAST_UPDATED_AT, 0);
    }

    /**
     * Takes the day first and the context second, unlike the getters.
     */
    public static void setLast_updated_at(int day, Context context) {
        prefs(context).edit().putInt(LAST_UPDATED_AT, day).apply();
    }

    /**
     * A millisecond time, unlike the day number kept under LAST_UPDATED_AT.
     */
    public static void setLast_updated_at_DateTime(long millis, Context context) {
        prefs(context).edit().putLong(LAST_UPDATED_AT_DATETIME, millis).apply();
    }

    /**
     * Records when the versions were last checked with the web API.
     */
    public static void setLongCheckForUpdate(Context context) {
        prefs(context).edit().putLong(LONG_CHECK_FOR_UPDATE, System.currentTimeMillis()).apply();
    }

    /**
     * Records, once for each app version, that this version has been initialized; answers true
     * on the first call for the installed version.
     */
    public static boolean setInitializedForCurrentVersionOnce(Context context) {
        int version;
        try {
            // versionCode of the installed package; if the lookup fails the method answers false
            // and stores nothing.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // An equal stored version means this version already had its first call; the default 0
        // makes the very first call answer true, as long as versionCode is not 0.
        if (prefs(context).getInt(INITIALIZED_FOR_VERSION, 0) == version) {
            return false;
        }
        // Stored before answering true, so the next call answers false even if the caller's
        // one-time work then fails.
        prefs(context).edit().putInt(INITIALIZED_FOR_VERSION, version).apply();
        return true;
    }
}
