/*
 * The launcher class is taken from the package's launch intent rather than named in the test, so
 * the manifest decides what is started. The test then requires that class to be LoginActivity with
 * its login button visible.
 */
package gov.zj.leadingfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the manifest's launcher activity and saves the screen as target/start.png. */
public class StartTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsSignIn() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The cast is unchecked because Class.forName returns Class<?>, which is why the warning
        // is suppressed above.
        Activity activity = start((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        screenshot(activity, "start");
        assertTrue(activity instanceof LoginActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_btn).getVisibility());
    }
}
