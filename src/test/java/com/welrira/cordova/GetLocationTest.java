/*
 * Calls getLocation twice. Without permission, it requests coarse location with request code 1 and
 * still answers later with AMap's error rather than timing out. Once both location permissions are
 * granted, the answer carries another AMap code.
 */
package com.welrira.cordova;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class GetLocationTest extends CordovaHost {

    @Test
    public void getLocationAsksForPermissionThenAnswersAmapNotTimeOut() throws Exception {
        JSONObject res = execAnsweredLater("getLocation", "[]");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // -1 is the plugin's failure code; AMap's own code travels inside errorMsg, 12 here and 13
        // after permissions are granted.
        assertEquals(-1, res.getInt("errorCode"));
        assertTrue(res.optString("errorMsg"), res.optString("errorMsg").startsWith("location Error, ErrCode:12,"));

        // AMap ends the first client on a thread of its own; a client started before that thread ends gets no answer.
        runMainLooperUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("amapLocManagerThread")));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        res = execAnsweredLater("getLocation", "[]");
        assertEquals(-1, res.getInt("errorCode"));
        assertTrue(res.optString("errorMsg"), res.optString("errorMsg").startsWith("location Error, ErrCode:13,"));
    }
}
