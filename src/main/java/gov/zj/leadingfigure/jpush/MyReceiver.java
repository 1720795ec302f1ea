/*
 * Handles JPush broadcast intents and tells them apart by action string. It logs every intent with
 * its extras, which printBundle formats. When a notification arrives or is opened,
 * openNotification parses the EXTRA JSON and reads its type field. If MainActivity.isForeground is
 * set, the type goes out in a MESSAGE_RECEIVED_ACTION broadcast. Otherwise an opened notification
 * starts LoginActivity in a new task, with the type under MainActivity.KEY_TYPE.
 */
package gov.zj.leadingfigure.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import gov.zj.leadingfigure.LoginActivity;
import gov.zj.leadingfigure.MainActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        Log.e(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        // The registration id is only logged here; nothing stores it.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.e(TAG, "[MyReceiver] 接收Registration Id : " + regId);

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.e(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.e(TAG, "[MyReceiver] 接收到推送下来的通知");

            // An arriving notification uses the same routing as an opened one.
            // processCustomMessage broadcasts only while MainActivity is in the foreground, so
            // arrivals are otherwise just logged.
            processCustomMessage(context, bundle);

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.e(TAG, "[MyReceiver] 用户点击打开了通知");

            // If the app is in the foreground, the running activity receives the type by
            // broadcast. If not, the app is launched at LoginActivity instead.
            if (MainActivity.isForeground) {
                processCustomMessage(context, bundle);
            } else {
                Intent mainIntent = new Intent(context, LoginActivity.class);
                Bundle openBundle = new Bundle();
                JSONObject json = openNotification(bundle);
                String type = json.optString("type");
                // optString returns an empty string for a missing key, so a notification without a
                // type starts LoginActivity with an empty extras bundle.
                if (!TextUtils.isEmpty(type)) {
                    openBundle.putString(MainActivity.KEY_TYPE, type);
                }
                mainIntent.putExtras(openBundle);
                // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP
                // clears any activities above an existing LoginActivity in the task.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mainIntent);
            }

        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.e(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.e(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.e(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // The notification id and connection flag are read with their typed getters. The EXTRA
        // JSON is expanded to one line per inner key, and every other key is read as a string.
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            }else if (key.equals("cn.jpush.android.EXTRA")) {
                // A missing or empty extra adds nothing for that key, and the loop moves to the
                // next one.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.e(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        // Example: an extra of {"type":"news"} appends
                        // "key:cn.jpush.android.EXTRA, value: [type - news]" on a new line.
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // Malformed extra JSON is only logged; the remaining keys are still printed.
                    Log.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        // Two conditions stop the broadcast: MainActivity not in the foreground, or an extra with
        // no non-empty type.
        if (MainActivity.isForeground) {
            JSONObject json = openNotification(bundle);
            String type = json.optString("type");
            if(!TextUtils.isEmpty(type)){
                // The broadcast carries only the type string under KEY_TYPE.
                Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
                msgIntent.putExtra(MainActivity.KEY_TYPE, type);
                context.sendBroadcast(msgIntent);
            }
        }
    }

    /**
     * On any parse failure, including a missing or malformed extra, this returns an empty
     * JSONObject. Callers can then call optString directly and get an empty type, which skips both
     * the broadcast and the extra.
     */
    private JSONObject openNotification(Bundle bundle){
        String extra = bundle.getString("cn.jpush.android.EXTRA");
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
