/*
 * Feeds push broadcasts straight into the app's two receivers, with the notification extras as
 * JSON under "cn.jpush.android.EXTRA". A notification opened while the app is in front must expand
 * the catalogue group for its type. One opened while MainActivity is not in front must start the
 * login with that type, which is passed on after sign-in. Extras without a type must start and
 * broadcast nothing.
 */
package gov.zj.leadingfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import gov.zj.leadingfigure.jpush.MyReceiver;
import gov.zj.leadingfigure.jpush.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    private static Intent push(String action, String extras) {
        return new Intent(action).putExtra("cn.jpush.android.EXTRA", extras);
    }

    @Test
    public void notificationOpenedInFrontExpandsItsType() throws Exception {
        MainActivity main = signIn();
        new MyReceiver().onReceive(main, push("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"type\":\"行政区划\"}"));
        // Group 1 of the catalogue list is the group expected for the type "行政区划".
        waitFor(() -> ((ExpandableListView) main.findViewById(R.id.catalog_lsv)).isGroupExpanded(1));
    }

    @Test
    public void notificationOpenedBehindStartsTheSignInWithItsType() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("login", true).putString("name", "leader").putString("password", "zj2024").apply();
        // With isForeground false and "event" set to "opened", the receiver gets an opened
        // notification while the main screen is not in front.
        MainActivity.isForeground = false;
        new PushMessageReceiver().onReceive(RuntimeEnvironment.getApplication(),
                push("cn.jpush.android.intent.RECEIVE_MESSAGE", "{\"type\":\"专题地图\"}").putExtra("event", "opened"));
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The saved credentials let this login sign in by itself and hand the type on under
        // MainActivity.KEY_TYPE.
        start(LoginActivity.class, login);
        assertEquals("专题地图", nextStarted().getStringExtra(MainActivity.KEY_TYPE));
    }

    @Test
    public void notificationWithoutATypeSendsNothing() throws Exception {
        MainActivity main = signIn();
        new MyReceiver().onReceive(main, push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{}"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
