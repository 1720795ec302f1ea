/*
 * Covers signing in and out: submitting the form with a good or a wrong password, and a saved
 * sign-in that skips typing. It also covers signing out through the confirm dialog and the server
 * refusing the map list without a session cookie. The boolean "login" in default shared
 * preferences is the state these tests share: it is set on success, stays false on failure and is
 * cleared on sign-out.
 */
package gov.zj.leadingfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import gov.zj.leadingfigure.network.CookieCache;
import gov.zj.leadingfigure.network.HttpApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.HttpException;

public class LoginTest extends AppTest {

    /**
     * The default preferences of the test application, where the tests read and seed "login",
     * "name" and "password".
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void signInReachesMainWithTheUser() throws Exception {
        // The "type" extra given to the form must be handed on to MainActivity together with the
        // user name.
        LoginActivity login = submit(new Intent().putExtra("type", "专题地图"), "leader", "zj2024");
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("leader", main.getStringExtra("user"));
        assertEquals("专题地图", main.getStringExtra("type"));
        assertTrue(login.isFinishing());
        assertTrue(pref.getBoolean("login", false));
        screenshot(openMain(main), "catalogue");
    }

    @Test
    public void wrongPasswordStaysOnTheForm() throws Exception {
        LoginActivity login = submit(new Intent(), "leader", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(pref.getBoolean("login", false));
    }

    @Test
    public void savedSignInSignsInAgain() throws Exception {
        // With "login" true and saved credentials, starting the form must sign in at once and open
        // MainActivity for the saved user, with nothing typed.
        pref.edit().putBoolean("login", true).putString("name", "staff").putString("password", "map123").apply();
        start(LoginActivity.class, new Intent());
        assertEquals("staff", nextStarted().getStringExtra("user"));
    }

    @Test
    public void signOutShowsTheForm() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the confirm dialog must finish MainActivity, clear "login" and
        // start the form.
        waitFor(main::isFinishing);
        assertFalse(pref.getBoolean("login", true));
        Intent form = nextStarted();
        assertEquals(LoginActivity.class.getName(), form.getComponent().getClassName());
        // The form started after sign-out must not sign in on its own; after a pause no further
        // activity has been started, since "login" is now false.
        start(LoginActivity.class, form);
        Thread.sleep(300);
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void mapListNeedsTheLoginCookie() {
        HttpApi api = Injection.provideRepository();
        // Releasing the cookie cache first makes the list request go out without a session, which
        // must be answered with HTTP 401. After a login whose info code is 200, the same api
        // object must get all 4 maps.
        CookieCache.getInstance().release();
        try {
            api.list().blockingFirst();
            fail("served without a session");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
        assertEquals(200, api.login("leader", "zj2024").blockingFirst().info.code);
        assertEquals(4, api.list().blockingFirst().data.length);
    }
}
