/*
 * Holds one eagerly built instance that writes the background task's status string under a single
 * key in a private preferences file; resetToInit is the same write with the stop value.
 */
package com.welrira.cordova.wmp_carmapmobile_shell.amapService;

import android.content.Context;

import com.welrira.cordova.WhhMessager;

/**
 * Keeps the background location task's status in the app's SharedPreferences, as
 * WhhMessager.BACK_LOCTION_TASK_STATUS_RUNNING or BACK_LOCTION_TASK_STATUS_STOP.
 */
public class LocationStatusManager {

    private static final String PREFS = "location_status";
    private static final String KEY_STATUS = "bac_loc_task_status";
    private static final LocationStatusManager instance = new LocationStatusManager();

    public static LocationStatusManager getInstance() {
        return instance;
    }

    /** 回到初始状态：没有后台定位在进行 */
    public void resetToInit(Context context) {
        setStatus(context, WhhMessager.BACK_LOCTION_TASK_STATUS_STOP);
    }

    public void setStatus(Context context, String status) {
        // apply() returns before the write reaches disk, but a later read in the same process
        // already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_STATUS, status).apply();
    }
}
