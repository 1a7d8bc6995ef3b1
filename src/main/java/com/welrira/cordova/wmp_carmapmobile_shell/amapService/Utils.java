/*
 * Builds the close intent from the same constant LocationService filters on, so sending it stops
 * that service.
 */
package com.welrira.cordova.wmp_carmapmobile_shell.amapService;

import android.content.Intent;

public class Utils {

    public static final String CLOSE_BRODECAST_INTENT_ACTION_NAME = "com.welrira.cordova.amapService.CLOSE_LOCATION_SERVICE";

    /** 通知后台定位服务结束的广播 */
    public static Intent getCloseBrodecastIntent() {
        return new Intent(CLOSE_BRODECAST_INTENT_ACTION_NAME);
    }
}
