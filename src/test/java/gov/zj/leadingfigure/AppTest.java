/*
 * Base for Robolectric tests that drive the real activities against a local map server started
 * from the stubs folder. The server starts once and its URL goes into the leadingfigure.server
 * system property before the first test's activities run; each started activity's controller is
 * kept so closeActivities can destroy those still alive. Helpers sign in, wait on conditions while
 * pumping the main looper, find catalogue rows by mapid and render views to bitmaps, which hold
 * real pixels because of the native graphics mode.
 */
package gov.zj.leadingfigure;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import gov.zj.leadingfigure.data.MapData;
import gov.zj.leadingfigure.network.DownLoadStatus;
import gov.zj.leadingfigure.util.adpter.CatalogAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Runs the app against the map server of stubs/, as the start does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Map files served by the stub server; tests compare downloads against them.
     */
    static final File MAPS = new File("stubs/mapserver/maps");
    /**
     * Static so one server is reused by every test in the run.
     */
    static MapServer server;
    /**
     * Controllers of the activities started in the current test, in start order, so after signIn
     * index 0 is the login screen and index 1 the main screen.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Started only once, so the URL in the property stays the same across tests.
        if (server == null) {
            server = new MapServer(MAPS, new File("stubs/mapserver/users.txt"));
            System.setProperty("leadingfigure.server", server.url());
        }
    }

    @After
    public void closeActivities() {
        // The throttle is reset so a test that slowed downloads does not slow the next one.
        MapServer.throttle = 0;
        for (ActivityController<?> controller : controllers) {
            // Activities a test already destroyed are skipped rather than destroyed again.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the returned activity is
        // already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 15 s; idling the main looper each round lets callbacks
        // posted from background threads run.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The login result arrives later, so callers wait for it, for example with nextStarted.
     */
    LoginActivity submit(Intent launch, String name, String password) {
        LoginActivity login = start(LoginActivity.class, launch);
        ((EditText) login.findViewById(R.id.user_name)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** Signs in as a user of the sample file and waits for the catalogue. */
    MainActivity signIn() throws InterruptedException {
        submit(new Intent(), "leader", "zj2024");
        // Opens MainActivity with the intent login started, which carries the user and type
        // extras.
        return openMain(nextStarted());
    }

    MainActivity openMain(Intent intent) throws InterruptedException {
        MainActivity main = start(MainActivity.class, intent);
        // The catalogue fills asynchronously, so having any group shows it has loaded.
        waitFor(() -> catalog(main).getGroupCount() > 0);
        return main;
    }

    static CatalogAdapter catalog(Activity main) {
        return (CatalogAdapter) ((ExpandableListView) main.findViewById(R.id.catalog_lsv)).getExpandableListAdapter();
    }

    /** Group and child position of a map in the catalogue. */
    static int[] find(Activity main, String mapid) {
        CatalogAdapter adapter = catalog(main);
        // Groups are scanned in order and the first match wins.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChild(g, c).mapid.equals(mapid)) {
                    return new int[]{g, c};
                }
            }
        }
        throw new AssertionError("no row " + mapid);
    }

    /** The row of a map, bound by the adapter as the list binds it. */
    static View row(Activity main, String mapid) {
        int[] at = find(main, mapid);
        // A null convertView asks the adapter to build a new row view instead of reusing one.
        return catalog(main).getChildView(at[0], at[1], false, null, (ExpandableListView) main.findViewById(R.id.catalog_lsv));
    }

    static MapData.Data item(Activity main, String mapid) {
        int[] at = find(main, mapid);
        return catalog(main).getChild(at[0], at[1]);
    }

    static MapData.Data download(MainActivity main, String mapid) throws InterruptedException {
        // Clicking the status icon of an idle map starts its download.
        row(main, mapid).findViewById(R.id.iv_status).performClick();
        // The last progress message is handled on the main looper, and may reset the status
        // until the completion message follows it.
        waitFor(() -> item(main, mapid).status == DownLoadStatus.COMPLETE
                && catalog(main).getChildHold(mapid).downloadBar.getProgress() == 100);
        // Returns the live catalogue item, whose fields keep changing with later events.
        return item(main, mapid);
    }

    static void open(Activity main, String mapid) {
        // Clicking the left block opens the map, and idling runs what the click posted.
        row(main, mapid).findViewById(R.id.left_block).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets layout, posted work and 200 ms animations run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static Bitmap draw(View view) {
        // The view must be laid out already, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves what the activity shows as target/NAME.png. */
    static void screenshot(Activity activity, String name) throws IOException {
        // Idles first so pending UI updates appear in the picture.
        shadowOf(Looper.getMainLooper()).idle();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
