/*
 * Turns device state into short strings. Battery level and charge status come from a
 * battery-changed Intent passed in by the caller, and the connection type comes from
 * ConnectivityManager's active network.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.text.TextUtils;

/**
 * Device facts for the gameInfo JSON sent with the init request and the login.
 */
public class DeviceUtils {

    /** The battery level in percent, "" when the battery broadcast is missing. */
    public static String getBatteryLevel(Intent batteryStatus) {
        if (batteryStatus == null) {
            return "";
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A negative level or a non-positive scale gives ""; the scale check also prevents
        // division by zero.
        if (level < 0 || scale <= 0) {
            return "";
        }
        // Integer division truncates: level 45 on a scale of 50 gives "90", and level 1 on a scale
        // of 3 gives "33".
        return Integer.toString(level * 100 / scale);
    }

    public static String getBatteryStatus(Intent batteryStatus) {
        // A null Intent maps to -1, which falls through to "Unknown".
        int status = batteryStatus == null ? -1 : batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "Charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "Discharging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "Full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "Not charging";
            default:
                return "Unknown";
        }
    }

    /** "WIFI", "MOBILE <subtype>" or "NONE". Needs ACCESS_NETWORK_STATE. */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not yet connected still reports "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return TextUtils.isEmpty(info.getSubtypeName()) ? "MOBILE" : "MOBILE " + info.getSubtypeName();
        }
        // Any type other than Wi-Fi or mobile reports the platform's own type name.
        return info.getTypeName();
    }
}
