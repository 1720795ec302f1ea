/*
 * Receives JPush callbacks through the SDK's JPushMessageReceiver, and most of them only log. When
 * a notification is opened, the type field of its extras JSON is routed in one of two ways. If
 * MainActivity.isForeground is set, the type is broadcast with MESSAGE_RECEIVED_ACTION. Otherwise
 * LoginActivity is launched with the type under KEY_TYPE. The routing matches MyReceiver's open
 * path but reads NotificationMessage.notificationExtras.
 */
package gov.zj.leadingfigure.jpush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import gov.zj.leadingfigure.LoginActivity;
import gov.zj.leadingfigure.MainActivity;

import org.json.JSONObject;

public class PushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.e(TAG, "[onMessage] " + customMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageOpened] " + message);
        // Routing or launch failures are printed instead of being thrown back into the SDK
        // callback.
        try {
            // Only an opened notification is routed; onNotifyMessageArrived below just logs.
            if (MainActivity.isForeground) {
                processCustomMessage(context, message);
            } else {
                Intent mainIntent = new Intent(context, LoginActivity.class);
                Bundle openBundle = new Bundle();
                JSONObject json = openNotification(message.notificationExtras);
                String type = json.optString("type");
                // If the type is absent or empty, LoginActivity starts with an empty extras
                // bundle.
                if (!TextUtils.isEmpty(type)) {
                    openBundle.putString(MainActivity.KEY_TYPE, type);
                }
                mainIntent.putExtras(openBundle);
                // NEW_TASK is needed when starting an activity from a receiver context. CLEAR_TOP
                // removes activities above an existing LoginActivity.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mainIntent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        Log.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮");
        Bundle bundle = intent.getExtras();
        // The action extra is only checked for null and logged; nothing else acts on the button
        // click.
        String nActionExtra = bundle.getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");
        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null");
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageArrived] " + message);
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        Log.e(TAG, "[onNotifyMessageDismiss] " + message);
    }

    @Override
    public void onRegister(Context context, String s) {
        Log.e(TAG, "[onRegister] " + s);
    }

    @Override
    public void onConnected(Context context, boolean b) {
        Log.e(TAG, "[onConnected] " + b);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.e(TAG, "[onCommandResult] " + cmdMessage);
    }

    /**
     * There is no foreground check here, because onNotifyMessageOpened calls this only when
     * MainActivity.isForeground is set.
     */
    private void processCustomMessage(Context context, NotificationMessage message) {
        JSONObject json = openNotification(message.notificationExtras);
        String type = json.optString("type");
        if (!TextUtils.isEmpty(type)) {
            Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
            msgIntent.putExtra(MainActivity.KEY_TYPE, type);
            context.sendBroadcast(msgIntent);
        }
    }

    /**
     * For null or non-JSON input this returns an empty JSONObject, so optString yields an empty
     * type and callers skip routing.
     */
    private JSONObject openNotification(String str) {
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

}
