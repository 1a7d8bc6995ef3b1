/*
 * A Cordova plugin whose execute method handles JavaScript actions by name: clearing JPush
 * notifications and reading the registration ID, converting Baidu coordinates, taking one location
 * fix with a 15-second limit, and starting or stopping a background LocationService. The static
 * map slot "bac_loc_task" holds the running background task's ID, and a second start is refused
 * until the end action clears it. Every reply sent goes through callbackContext.success and
 * carries errorCode 0 or -1. Starting registers this instance's receiver, which passes service
 * errors on as a local "BACK_LOCTION_TASK_ERROR" broadcast; ending sends the close broadcast,
 * stops the service and unregisters that receiver.
 */
package com.welrira.cordova;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.welrira.cordova.wmp_carmapmobile_shell.amapService.LocationService;
import com.welrira.cordova.wmp_carmapmobile_shell.amapService.LocationStatusManager;
import com.welrira.cordova.wmp_carmapmobile_shell.amapService.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhhMessager extends CordovaPlugin {

    public static final String BACK_LOCTION_TASK_ERROR_RETURN_ACTION = "BACK_LOCTION_TASK_ERROR_RETURN_ACTION";
    public static final String BACK_LOCTION_TASK_STATUS_RUNNING = "BACK_LOCTION_TASK_STATUS_RUNNING";
    public static final String BACK_LOCTION_TASK_STATUS_STOP = "BACK_LOCTION_TASK_STATUS_STOP";
    /**
     * Overwritten with ANDROID_ID on every execute call, and used as the prefix of background task
     * IDs.
     */
    public static String deviceUuid = "";
    /**
     * Holds only the key "bac_loc_task"; a null value means no background task is running. It is
     * static, so every plugin instance in the process shares the one slot.
     */
    public final static Map<String, String> BACK_LOCTION_CURRENT_TASK_MAP = new HashMap<>();
    private static String locationTaskID;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity activity = cordova.getActivity();
        deviceUuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returned at the end. Unknown actions set it to false, so Cordova reports them as invalid
        // actions. convertLocation also sets it to false, and its success path returns true
        // directly instead.
        boolean pass = true;

        if (action.equals("getApnId_1")) {
            //清除当前的所有通知
            JPushInterface.clearAllNotifications(activity.getApplicationContext());
            String regId = JPushInterface.getRegistrationID(activity.getApplicationContext());
            final JSONObject res = new JSONObject();
            res.put("errorCode", 0);
            res.put("registrationID", regId);
            callbackContext.success(res); // 成功返回
        } else if (action.equals("resetApnBadge_1")) {
            //清除当前的所有通知
            JPushInterface.clearAllNotifications(activity.getApplicationContext());

            final JSONObject res = new JSONObject();
            res.put("errorCode", 0);
            callbackContext.success(res); // 成功返回
        } else if (action.equals("convertLocation")) {
            pass = false;
            // The -1 reply below covers only a missing argument or an empty "locations" array. If
            // args[0] is not an object, or has no "locations" key, an exception leaves execute
            // instead.
            if (args.length() > 0 && ((JSONObject) args.get(0)).getJSONArray("locations").length() > 0) {
                JSONArray locations = ((JSONObject) args.get(0)).getJSONArray("locations");
                CoordinateConverter converter = new CoordinateConverter(activity.getApplicationContext());
                // 待转换坐标类型为百度坐标
                converter.from(CoordinateConverter.CoordType.BAIDU);
                JSONArray newLocationList = new JSONArray();
                for (int i = 0; i < locations.length(); i++) {
                    double lat, lng;
                    // These reads sit outside the try, so a point without lat or lng throws
                    // JSONException and aborts the whole call with no reply.
                    lat = ((JSONObject) locations.get(i)).getDouble("lat");
                    lng = ((JSONObject) locations.get(i)).getDouble("lng");
                    try {
                        converter.coord(new DPoint(lat, lng));
                        DPoint desLatLng = converter.convert();
                        JSONObject newLocation = new JSONObject();
                        newLocation.put("lat", desLatLng.getLatitude());
                        newLocation.put("lng", desLatLng.getLongitude());
                        // Writing by index keeps each output at its input's position, and
                        // JSONArray pads any gap with null. With 3 points, a failure on the second
                        // gives [p0, null, p2]; a failure on the last gives a 2-element array.
                        newLocationList.put(i, newLocation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final JSONObject res = new JSONObject();
                res.put("errorCode", 0);
                res.put("locations", newLocationList);
                callbackContext.success(res); // 成功返回
                // Returning here bypasses pass = false, so a conversion counts as handled.
                return true;
            } else {
                final JSONObject res = new JSONObject();
                res.put("errorCode", -1);
                res.put("errorMsg", "转换出错");
                callbackContext.success(res);
            }
        } else if (action.equals("getLocation")) {

            // Each request gets its own single-thread executor. The job runs there, so another
            // thread can time it out and cancel it.
            ExecutorService executorInner = Executors.newSingleThreadExecutor();
            Future<JSONObject> future = executorInner.submit(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {


                    // Written by the location listener on the SDK's callback thread and polled by
                    // the job thread; the concurrent map makes the write visible to the polling
                    // loop.
                    final Map<String, Boolean> finish = new ConcurrentHashMap<String, Boolean>();
                    finish.put("finish", false);

                    // The client is created for this request only. The listener stops and destroys
                    // it after the first callback.
                    AMapLocationClient mLocationClient = new AMapLocationClient(activity.getApplicationContext());
                    final JSONObject res = new JSONObject();
                    //异步获取定位结果
                    AMapLocationListener mLocationListener = new AMapLocationListener() {
                        @Override
                        public void onLocationChanged(AMapLocation amapLocation) {
                            // A null result still ends the wait, but res stays empty, so the
                            // caller then gets {} with no errorCode.
                            if (amapLocation != null) {
                                try {
                                    if (amapLocation.getErrorCode() == 0) {
                                        res.put("errorCode", 0);
                                        res.put("Latitude", amapLocation.getLatitude());
                                        res.put("Longitude", amapLocation.getLongitude());
                                        res.put("Accuracy", amapLocation.getAccuracy());
                                        res.put("Address", amapLocation.getAddress());
                                        res.put("Country", amapLocation.getCountry());
                                        res.put("Province", amapLocation.getProvince());
                                        res.put("City", amapLocation.getCity());
                                        res.put("District", amapLocation.getDistrict());
                                        res.put("Street", amapLocation.getStreet());
                                        res.put("StreetNum", amapLocation.getStreetNum());
                                    } else {
                                        res.put("errorCode", -1);
                                        res.put("errorMsg", "location Error, ErrCode:"
                                                + amapLocation.getErrorCode() + ", errInfo:"
                                                + amapLocation.getErrorInfo());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Being in finally, the flag is set even if a put fails. This
                                    // way any callback ends the polling loop.
                                    finish.put("finish", true);
                                    mLocationClient.stopLocation();
                                    mLocationClient.onDestroy();
                                }
                            } else {
                                finish.put("finish", true);
                                mLocationClient.stopLocation();
                                mLocationClient.onDestroy();
                            }
                        }
                    };
                    //设置定位回调监听
                    mLocationClient.setLocationListener(mLocationListener);
                    //声明mLocationOption对象
                    AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                    //设置定位模式为高精度模式
                    mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    // 设置定位超时时间
                    mLocationOption.setHttpTimeOut(20000);
                    //单次定位
                    mLocationOption.setLocationCacheEnable(false);
                    // With a one-time fix, the listener is called once, and that single call is
                    // what releases the wait loop.
                    mLocationOption.setOnceLocation(true);
                    mLocationOption.setOnceLocationLatest(true);
                    //地址信息
                    mLocationOption.setNeedAddress(true);
                    //不允许模拟定位
                    mLocationOption.setMockEnable(false);
                    //给定位客户端对象设置定位参数
                    mLocationClient.setLocationOption(mLocationOption);

                    // Only the coarse permission is checked. The request below shows its prompt
                    // asynchronously, and startLocation runs right away using whatever grant
                    // exists at that moment.
                    int checkPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);


                    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }


                    //启动定位
                    mLocationClient.startLocation();

                    // 等待定位回调，任务被取消时停止等待
                    while (!finish.get("finish") && !Thread.currentThread().isInterrupted()) {

                    }
                    //此处让子线程等待主线程调用
                    return res;
                }
            });
            // The wait runs on Cordova's thread pool, so the bridge thread is not held for up to
            // 15 s; execute returns true and the answer comes through callbackContext.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 15 s limit is shorter than the 20 s HTTP timeout set above. If a
                        // lookup takes 18 s, get throws TimeoutException at 15 s, and cancel(true)
                        // then interrupts the job's loop.
                        JSONObject result = future.get(15, TimeUnit.SECONDS);
                        callbackContext.success(result); // 成功返回
                    } catch (InterruptedException ex) {
                        // cancel(true) interrupts the job thread. Its wait loop checks
                        // isInterrupted and returns, so the thread does not keep spinning after
                        // the reply.
                        future.cancel(true);
                        final JSONObject res = new JSONObject();
                        res.put("errorCode", -1);
                        res.put("errorMsg", ex.getMessage());
                        callbackContext.success(res);
                    } catch (ExecutionException ex) {
                        future.cancel(true);
                        final JSONObject res = new JSONObject();
                        res.put("errorCode", -1);
                        res.put("errorMsg", ex.getMessage());
                        callbackContext.success(res);
                    } catch (TimeoutException ex) {
                        future.cancel(true);
                        // FutureTask's timeout exception has no message, and JSONObject.put with a
                        // null value removes the key. A timeout therefore replies {"errorCode":-1}
                        // with no errorMsg.
                        final JSONObject res = new JSONObject();
                        res.put("errorCode", -1);
                        res.put("errorMsg", ex.getMessage());
                        callbackContext.success(res);
                    } catch (Exception ex) {
                        future.cancel(true);
                        final JSONObject res = new JSONObject();
                        res.put("errorCode", -1);
                        res.put("errorMsg", ex.getMessage());
                        callbackContext.success(res);
                    } finally {
                        // shutdown lets the executor's single thread end once the job returns. It
                        // does not interrupt the job itself.
                        executorInner.shutdown();
                        // Returning from finally discards any exception thrown in the catch blocks,
                        // including a JSONException from res.put, so the wait ends quietly.
                        return;
                    }
                }
            });


        } else if (action.equals("startGettingLocationBackgroundAllTheTime")) {

            // This local shadows the static field of the same name; only the local reaches the
            // reply.
            String locationTaskID;
            try {
                // Only one background task may run at a time. While the slot is occupied, the
                // reply is -1 and names the running task.
                if (BACK_LOCTION_CURRENT_TASK_MAP.get("bac_loc_task") != null) {

                    final JSONObject res = new JSONObject();
                    res.put("errorCode", -1);
                    res.put("errorMsg", "之前的定位任务" + BACK_LOCTION_CURRENT_TASK_MAP.get("bac_loc_task") + "尚未结束,不允许开启新的定位任务");
                    callbackContext.success(res);
                    return true;
                }

                // Read from args[0] and passed to LocationService as the "scheduleTime" extra,
                // unchanged.
                int scheduleTime = ((JSONObject) args.get(0)).getInt("scheduleTime");
                Date date = new Date();
                // The ID has the form <ANDROID_ID>@<milliseconds since the epoch>. Two starts in
                // the same millisecond on one device would share an ID, but the slot check above
                // allows only one running task.
                locationTaskID = deviceUuid + "@" + date.getTime();
                // The slot is filled before the service starts, so a failure after this line
                // leaves it occupied until the end action clears it.
                BACK_LOCTION_CURRENT_TASK_MAP.put("bac_loc_task", locationTaskID);
                Intent locationServiceIntent = new Intent(activity, LocationService.class);
                locationServiceIntent.putExtra("locationTaskID", locationTaskID);
                locationServiceIntent.putExtra("scheduleTime", scheduleTime);
                activity.getApplicationContext().startService(locationServiceIntent);

                LocationStatusManager.getInstance().resetToInit(activity.getApplicationContext());

                // Only the error action is listened for. The receiver is registered on this
                // activity, so unregistering must use the same activity and plugin instance.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BACK_LOCTION_TASK_ERROR_RETURN_ACTION);
                //注册定位信息更新广播用于接收子线程反馈
                activity.registerReceiver(locationChangeBroadcastReceiver, intentFilter);
            } catch (Exception ex) {

                final JSONObject res = new JSONObject();
                res.put("errorCode", -1);
                res.put("errorMsg", "启动定位任务失败: " + ex.getMessage() + " " + ex.toString());
                callbackContext.success(res);
                return true;
            }


            final JSONObject res = new JSONObject();
            res.put("errorCode", 0);
            res.put("locationTaskID", locationTaskID);
            callbackContext.success(res); // 成功返回

        } else if (action.equals("endGettingLocationBackgroundAllTheTime")) {

            // The ID is only echoed back in the reply. It is not compared with the ID in the slot,
            // so any value ends the current task.
            String locationTaskID = ((JSONObject) args.get(0)).getString("locationTaskID");

            try {
                // The close intent from Utils is broadcast app-wide before the service is stopped.
                activity.getApplicationContext().sendBroadcast(Utils.getCloseBrodecastIntent());

                Intent locationServiceIntent = new Intent(activity, LocationService.class);
                activity.getApplicationContext().stopService(locationServiceIntent);

                LocationStatusManager.getInstance().resetToInit(activity.getApplicationContext());
                if (locationChangeBroadcastReceiver != null) {
                    activity.unregisterReceiver(locationChangeBroadcastReceiver);//取消定位结果广播接收器注册
                }
                // After a "Receiver not registered" error this line is skipped; the catch below
                // frees the slot then.
                BACK_LOCTION_CURRENT_TASK_MAP.put("bac_loc_task", null);
            } catch (Exception ex) {
                // unregisterReceiver throws IllegalArgumentException with this message when this
                // instance has no registration. That case is treated as a successful stop.
                if (ex.getMessage().contains("Receiver not registered")) {
                    //不报错，防止客户端多次关闭广播接受器时报此错误
                    // The receiver may belong to an earlier plugin instance (the page was loaded
                    // again), so the slot is freed here too, or no task could start again.
                    BACK_LOCTION_CURRENT_TASK_MAP.put("bac_loc_task", null);
                } else {
                    final JSONObject res = new JSONObject();
                    res.put("errorCode", -1);
                    res.put("errorMsg", "关闭定位任务失败: " + ex.getMessage() + " " + ex.toString());
                    callbackContext.success(res);
                    return true;
                }
            }
            // The stop reply returns the caller's own task ID with errorCode 0.
            final JSONObject res = new JSONObject();
            res.put("errorCode", 0);
            res.put("locationTaskID", locationTaskID);
            callbackContext.success(res); // 成功返回
        } else {
            // Unknown actions send no reply; Cordova handles them through the false return value.
            pass = false;

        }
        return pass;
    }

    /**
     * Registered by the start action and unregistered by the end action. It is an instance field,
     * so a new plugin instance cannot unregister an older one's receiver.
     */
    private BroadcastReceiver locationChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BACK_LOCTION_TASK_ERROR_RETURN_ACTION)) {
                String locationResult = intent.getStringExtra("loc_error");
                // Null or blank error texts are dropped without any broadcast.
                if (locationResult != null && !locationResult.trim().equals("")) {
                    Log.i("******定位出错********", locationResult);

                    Intent errorIntent = new Intent("BACK_LOCTION_TASK_ERROR");
                    // Example: an error text of it's down becomes userdata { errorMsg: 'it\'s
                    // down'}, which is not strict JSON because its key is unquoted.
                    Bundle b = new Bundle();
                    // The text is wrapped between single quotes, with backslashes and quotes escaped.
                    b.putString("userdata", "{ errorMsg: '" + locationResult.replace("\\", "\\\\").replace("'", "\\'") + "'}");
                    errorIntent.putExtras(b);
                    // The send is synchronous, so local receivers in this process run before
                    // onReceive returns.
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(errorIntent);
                }
            }
        }
    };
}
