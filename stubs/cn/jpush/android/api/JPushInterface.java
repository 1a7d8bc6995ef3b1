package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for JPush's Android SDK, which no registry here serves, and for its push server: only
 * the two members the plugin calls. The registration ID the server would hand out is made here the
 * first time it is asked for and kept in the app's SharedPreferences.
 */
public class JPushInterface {

    private static final String PREFS = "jpush_stand_in";
    private static final String REGISTRATION_ID = "registration_id";

    public static void clearAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(REGISTRATION_ID, id).commit();
        }
        return id;
    }
}
