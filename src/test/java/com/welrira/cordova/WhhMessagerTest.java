/*
 * Exercises WhhMessager's actions over the bridge a page uses: the push actions against a posted
 * notification, coordinate conversion against AMap's converter, and the one-slot background
 * location task. The start action only records a start-service intent, so startTask takes that
 * intent and runs LocationService's create and first start command by hand. CordovaHost empties
 * the task slot after each test, so every test begins with none running.
 */
package com.welrira.cordova;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.welrira.cordova.wmp_carmapmobile_shell.amapService.LocationService;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class WhhMessagerTest extends CordovaHost {

    /**
     * Asserting one notification first shows that the zero counted later comes from the action
     * clearing notifications.
     */
    private NotificationManager postNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification());
        assertEquals(1, shadowOf(manager).size());
        return manager;
    }

    @Test
    public void getApnId_1() throws Exception {
        NotificationManager manager = postNotification();
        JSONObject res = exec("getApnId_1", "[]");
        assertEquals(0, res.getInt("errorCode"));
        assertFalse(res.getString("registrationID").isEmpty());
        assertEquals(0, shadowOf(manager).size());
        // The ID is kept in SharedPreferences after the first call, so the second call returns the
        // same one.
        assertEquals(res.getString("registrationID"), exec("getApnId_1", "[]").getString("registrationID"));
    }

    @Test
    public void resetApnBadge_1() throws Exception {
        NotificationManager manager = postNotification();
        assertEquals(0, exec("resetApnBadge_1", "[]").getInt("errorCode"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void convertLocation() throws Exception {
        // Keys are unquoted, which org.json accepts. The first point, 39.915/116.404, must come
        // back as 39.90865634/116.39762709 to seven decimals.
        JSONObject res = exec("convertLocation", "[{locations:[{lat:39.915,lng:116.404},{lat:31.2,lng:121.5}]}]");
        assertEquals(0, res.getInt("errorCode"));
        JSONArray locations = res.getJSONArray("locations");
        assertEquals(2, locations.length());
        assertEquals(39.90865634, locations.getJSONObject(0).getDouble("lat"), 1e-7);
        assertEquals(116.39762709, locations.getJSONObject(0).getDouble("lng"), 1e-7);
        // The second point is checked against AMap's own BAIDU conversion of the same coordinates,
        // to nine decimals.
        DPoint second = new CoordinateConverter(activity).from(CoordinateConverter.CoordType.BAIDU)
                .coord(new DPoint(31.2, 121.5)).convert();
        assertEquals(second.getLatitude(), locations.getJSONObject(1).getDouble("lat"), 1e-9);
        assertEquals(second.getLongitude(), locations.getJSONObject(1).getDouble("lng"), 1e-9);
    }

    @Test
    public void convertLocationRefusesNoPoints() throws Exception {
        // An empty locations list and a missing argument object both get errorCode -1 with the
        // same fixed message.
        for (String args : new String[]{"[{locations:[]}]", "[]"}) {
            JSONObject res = exec("convertLocation", args);
            assertEquals(-1, res.getInt("errorCode"));
            assertEquals("转换出错", res.getString("errorMsg"));
        }
        WhhMessager plugin = (WhhMessager) webView.getCordovaWebView().getPluginManager().getPlugin("WhhMessager");
        // Called directly rather than through the bridge, execute returns false for the empty
        // argument list.
        assertFalse(plugin.execute("convertLocation", new JSONArray("[]"),
                new CallbackContext("WhhMessager2", webView.getCordovaWebView())));
    }

    /**
     * The intent must name LocationService and carry the task ID and scheduleTime 3000. The
     * service is then built from it and given start command 1 with flags 0, which creates its AMap
     * client.
     */
    private ServiceController<LocationService> startTask(String taskId) {
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(taskId, started.getStringExtra("locationTaskID"));
        assertEquals(3000, started.getIntExtra("scheduleTime", 0));
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startGettingLocationBackgroundAllTheTime() throws Exception {
        // A fixed device ID makes the task ID checkable: the ID, '@', then 13 digits.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        JSONObject res = exec("startGettingLocationBackgroundAllTheTime", "[{scheduleTime:3000}]");
        assertEquals(0, res.getInt("errorCode"));
        String taskId = res.getString("locationTaskID");
        assertTrue(taskId, taskId.matches("a1b2c3d4@\\d{13}"));
        startTask(taskId);

        // While a task is registered, a second start gets -1 and a message naming the running
        // task.
        JSONObject again = exec("startGettingLocationBackgroundAllTheTime", "[{scheduleTime:3000}]");
        assertEquals(-1, again.getInt("errorCode"));
        assertTrue(again.getString("errorMsg"), again.getString("errorMsg").contains(taskId));
        // getNextStartedService in startTask took the first intent off the list, so any
        // LocationService intent still here would come from the refused start.
        for (Intent started : shadowOf(activity.getApplication()).getAllStartedServices()) {
            assertNotEquals(LocationService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void backgroundTaskForwardsAmapErrors() throws Exception {
        String[] userdata = new String[1];
        // The error reaches this app-local receiver in the userdata extra, wrapped as "{ errorMsg:
        // '...".
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                userdata[0] = intent.getStringExtra("userdata");
            }
        }, new IntentFilter("BACK_LOCTION_TASK_ERROR"));
        String taskId = exec("startGettingLocationBackgroundAllTheTime", "[{scheduleTime:3000}]").getString("locationTaskID");
        startTask(taskId);
        // AMap answers on its own schedule, so this waits up to about 15 seconds for the receiver.
        runMainLooperUntil(() -> userdata[0] != null);
        assertNotNull(userdata[0]);
        assertTrue(userdata[0], userdata[0].startsWith("{ errorMsg: 'location Error, ErrCode:12,"));
    }

    @Test
    public void endGettingLocationBackgroundAllTheTime() throws Exception {
        String taskId = exec("startGettingLocationBackgroundAllTheTime", "[{scheduleTime:3000}]").getString("locationTaskID");
        LocationService service = startTask(taskId).get();

        JSONObject res = exec("endGettingLocationBackgroundAllTheTime", "[{locationTaskID:'" + taskId + "'}]");
        assertEquals(0, res.getInt("errorCode"));
        assertEquals(taskId, res.getString("locationTaskID"));
        // The close broadcast is delivered on the main looper; idling it runs the service's
        // receiver, which calls stopSelf.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Ending an ID that is no longer running still answers 0, and the next start succeeds, so
        // the slot was freed.
        JSONObject second = exec("endGettingLocationBackgroundAllTheTime", "[{locationTaskID:'" + taskId + "'}]");
        assertEquals(0, second.getInt("errorCode"));
        String next = exec("startGettingLocationBackgroundAllTheTime", "[{scheduleTime:3000}]").getString("locationTaskID");

        // The new instance can still end the task the old one started, and a new start then
        // succeeds, so task state outlives the plugin instance.
        webView.getCordovaWebView().getPluginManager().init(); // as when a new page loads: a new plugin instance
        assertEquals(0, exec("endGettingLocationBackgroundAllTheTime", "[{locationTaskID:'" + next + "'}]").getInt("errorCode"));
        assertEquals(0, exec("startGettingLocationBackgroundAllTheTime", "[{scheduleTime:3000}]").getInt("errorCode"));
    }
}
