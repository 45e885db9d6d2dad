/*
 * Runs the app's main activity under Robolectric through an AppDriver and checks how it starts and
 * how it answers host events: the first install with its page snapshots, a second start, pause and
 * resume, the back key, links, rotation and full-screen video. The tests read what the activity
 * did through Robolectric shadows of the WebView, the SensorManager and the activity. They also
 * call plugin actions by name through the driver.
 */
package com.quatevia.sharkfest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatevia.sharkfest.dimension.ScreenUtility;
import com.quatevia.sharkfest.enums.PageOrientation;

import java.io.File;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** The start and the host's events. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit builds a new StartTest for each test method, so every test gets its own driver and
     * activity.
     */
    private final AppDriver app = new AppDriver();

    /**
     * The view is looked up on each call rather than kept, because restart puts a new activity in
     * app.activity, whose WebView is a different view.
     */
    private WebView page() {
        return app.activity.findViewById(R.id.flipletWebView);
    }

    @Test
    public void firstRunInstallsTheDefaultEditionSnapshotsItsPagesAndShowsTheFirst() {
        app.start();

        assertEquals("1/page_0.html", app.shownPage());
        File snapshots = app.activity.getExternalFilesDir(app.activity.getString(R.string.snapshotsDirectory));
        // Each of the three pages needs a non-empty portrait snapshot under the snapshots
        // directory, in a folder named after edition id 1.
        for (String page : new String[]{"page_0", "page_1", "page_2"}) {
            assertTrue(page, new File(snapshots, "1/" + page + "-portrait.png").length() > 0);
        }
        // The status line counts snapshotted screens, so with three pages it ends at "3 of 3".
        assertEquals("Optimising 3 of 3 screens", ((TextView) app.activity.findViewById(R.id.status)).getText().toString());
        ViewGroup frame = app.activity.findViewById(R.id.fliplet_frame_layout);
        // The last child of a frame layout is drawn on top, so the page WebView being last means
        // it covers the progress overlay.
        assertSame("the page is over the progress overlay", page(), frame.getChildAt(frame.getChildCount() - 1));
        ViewGroup snapshotLayout = app.activity.findViewById(R.id.fliplet_webview_layout);
        // Both WebViews are checked: the shown page and the first child of the snapshot layout.
        assertFalse(page().getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(((WebView) snapshotLayout.getChildAt(0)).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void secondStartSkipsInstalledEditions() throws Exception {
        app.start();
        // The pool is taken before restart so that its state can still be read once the activity
        // that owned it is destroyed.
        ExecutorService firstThreadPool = app.activity.getThreadPool();
        app.restart();
        assertTrue("the destroyed activity's command threads end", firstThreadPool.isShutdown());

        assertEquals("1/page_0.html", app.shownPage());
        // A missing status view is taken as the sign that edition 1 was not snapshotted again.
        assertNull("no snapshotting this time", app.activity.findViewById(R.id.status));
        assertTrue(app.activity.getEditionManager().isInstalled(1));
        // A call made through the new page has to reach the new activity, which answers mode
        // "internal".
        assertEquals("the new page talks to the new activity", "internal",
                new JSONObject(app.call("getApplicationMode", "[]").message).getString("mode"));
    }

    @Test
    public void pauseFiresThePauseEventAndTheIdleCleanerClosesTheManagersThatResumeRecreates() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The accelerometer is added before start so that start has a sensor to listen to; the
        // listener counts below track that one listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        app.start();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        app.pause();
        // The pause event reaches the page as a javascript URL that calls fireDocumentEvent, read
        // back as the last loaded URL.
        assertTrue(shadowOf(page()).getLastLoadedUrl().contains("fireDocumentEvent('pause')"));
        assertTrue("the orientation sensor is let go", shadowOf(sensors).getListeners().isEmpty());
        // The managers are dropped by a background cleaner some time after the pause, so the test
        // polls for up to 10 000 ms instead of checking at once.
        assertTrue(app.waitUntil(() -> app.activity.getEditionManager() == null, 10_000));
        assertNull(app.activity.getWebviewManager());
        assertNull(app.activity.getWIPWebservice());

        // Resume must rebuild what the cleaner dropped: the sensor listener comes back, the
        // webview manager exists again, and a local query (argument 2) still finds edition 1.
        app.resume();
        assertTrue(shadowOf(page()).getLastLoadedUrl().contains("fireDocumentEvent('resume')"));
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertNotNull(app.activity.getWebviewManager());
        assertTrue(app.call("queryEditionInformation", "[null, 2]").message.contains("\"edition_id\":1"));
    }

    @Test
    public void backShowsThePreviousPageElseFinishesTheActivity() {
        app.start();
        // The link carries an animation query, yet the shown page is compared without it.
        app.link("page_1.html?animation=SlideLeft");
        assertEquals("1/page_1.html", app.shownPage());

        // The first back pops to page_0 and leaves the activity running; with nothing left to pop,
        // the second back finishes it.
        app.back();
        assertEquals("1/page_0.html", app.shownPage());
        assertFalse(app.activity.isFinishing());

        app.back();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void webLinksOpenInTheInAppBrowserAndOtherFilesInAViewer() {
        app.start();

        // An https link is not loaded in the page; it goes to cordova.InAppBrowser.open through a
        // javascript URL.
        app.link("https://example.org/news");
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("javascript:cordova.InAppBrowser.open('https://example.org/news'"));

        // A relative file link resolves inside the edition folder and opens through an ACTION_VIEW
        // intent, while the page stays on page_0.
        app.link("files/report.pdf");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("/1/files/report.pdf"));
        assertEquals("1/page_0.html", app.shownPage());
    }

    @Test
    public void rotationResizesTheWebViewOnlyWhenTheLockAllowsIt() {
        app.start();
        // Each array holds {width, height} for that orientation, as the checks below read it.
        int[] portrait = ScreenUtility.getDimensions(app.activity, PageOrientation.Portrait);
        int[] landscape = ScreenUtility.getDimensions(app.activity, PageOrientation.Landscape);

        // Under the default lock, a 90-degree turn leaves the WebView at its portrait width.
        app.rotate(90);
        assertEquals(portrait[0], page().getLayoutParams().width);

        // With the lock set to Both, the same turn asks for reverse landscape, and the WebView
        // takes both landscape dimensions.
        app.activity.setLockOrientation(PageOrientation.Both);
        app.rotate(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, app.activity.getRequestedOrientation());
        assertEquals(landscape[0], page().getLayoutParams().width);
        assertEquals(landscape[1], page().getLayoutParams().height);
    }

    @Test
    public void fullScreenVideoIsShownOverThePageAndHiddenAgain() {
        app.start();

        // While the video is full screen, the orientation request is unspecified, so the system
        // may choose; hiding the video asks for portrait again.
        app.video(true);
        assertTrue(app.videoShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());

        app.video(false);
        assertFalse(app.videoShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
    }
}
