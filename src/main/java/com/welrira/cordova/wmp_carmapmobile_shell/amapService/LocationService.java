/*
 * Runs continuous high-accuracy AMap location for as long as the service lives. The first start
 * command builds one client, with its interval taken from the intent's scheduleTime extra. Each
 * fix either marks the task running through LocationStatusManager or is sent out as an error
 * broadcast. The close receiver is registered in onCreate and removed only in onDestroy, where the
 * client is also stopped and released, so stopSelf from that receiver ends location too.
 */
package com.welrira.cordova.wmp_carmapmobile_shell.amapService;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.welrira.cordova.WhhMessager;

/**
 * Background location task: locates with AMap every scheduleTime milliseconds, sends each AMap
 * error to WhhMessager as a BACK_LOCTION_TASK_ERROR_RETURN_ACTION broadcast, and ends itself on
 * Utils.getCloseBrodecastIntent().
 */
public class LocationService extends Service {

    /**
     * Null until the first start command and again after onDestroy; a non-null client means
     * location updates are running.
     */
    private AMapLocationClient mLocationClient;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    private final AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation == null) {
                return;
            }
            // Code 0 is a good fix, and each such fix writes RUNNING to the preferences again.
            if (amapLocation.getErrorCode() == 0) {
                LocationStatusManager.getInstance().setStatus(getApplicationContext(),
                        WhhMessager.BACK_LOCTION_TASK_STATUS_RUNNING);
            } else {
                Intent errorIntent = new Intent(WhhMessager.BACK_LOCTION_TASK_ERROR_RETURN_ACTION);
                // For AMap code 12 the text starts "location Error, ErrCode:12, errInfo:", which
                // is the prefix the tests check.
                errorIntent.putExtra("loc_error", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
                sendBroadcast(errorIntent);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(closeReceiver, new IntentFilter(Utils.CLOSE_BRODECAST_INTENT_ACTION_NAME));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands, redelivered ones included, keep the first client, so a different
        // scheduleTime in them has no effect.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置定位模式为高精度模式，连续定位
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // The interval is in milliseconds: 2000 when the extra is absent, and 3000 in the
            // tests.
            mLocationOption.setInterval(intent.getIntExtra("scheduleTime", 2000));
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.setLocationListener(mLocationListener);
            mLocationClient.startLocation();
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so scheduleTime is read again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(closeReceiver);
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        super.onDestroy();
    }
}
