/*
 * Drives the plugin's actions through an AppDriver that is started before each test. Each test
 * sends an action name with a JSON argument array, then checks the answer, the page shown, the
 * views stacked in the fliplet frame, or the snapshot files written. Most tests read a result
 * straight from answer or call. The ready-signal tests work differently: they turn off
 * pagesSignalReady or snapshotPagesSignalReady, send without waiting, and release the held work by
 * hand, so they can see that no reply arrives before the signal. Every snapshot check finds its
 * file through the snapshot helper.
 */
package com.quatevia.sharkfest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The plugin's actions that need no web service, called through Cordova as a page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own driver and no app
     * state carries over between tests.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void start() {
        // Every test begins with the app already started on 1/page_0.html, the page that the swipe
        // and caching tests expect as their start.
        app.start();
    }

    private File snapshot(String page) {
        // Maps a page path such as 1/page_0 to 1/page_0-portrait.png in the app's snapshots
        // directory; the default screen is phone-sized, and phones keep the portrait name.
        return new File(app.activity.getExternalFilesDir(app.activity.getString(R.string.snapshotsDirectory)), page + "-portrait.png");
    }

    @Test
    public void applicationSchemaIsSetAndRead() throws Exception {
        // The schema starts as RELEASE, with an endpoint from the app's configuration that carries
        // no scheme.
        JSONObject initial = app.answer("getApplicationSchema", "[]");
        assertEquals("RELEASE", initial.getString("schema"));
        assertEquals("studio.appbuilder.example", initial.getString("ws_url"));

        // The endpoint is also written into the stored application information, which the last
        // assert of this block reads back.
        assertEquals("TRUE", app.answer("setApplicationSchema", "[\"STAGING\", \"http://127.0.0.1:9\"]").getString("success"));
        JSONObject changed = app.answer("getApplicationSchema", "[]");
        assertEquals("STAGING", changed.getString("schema"));
        assertEquals("http://127.0.0.1:9", changed.getString("ws_url"));
        assertEquals("http://127.0.0.1:9", app.activity.getApplicationInformationManager().getApplicationInformation().getWebserviceEndpoint());

        // Schema names match by exact case, so lower-case staging is not taken and STAGING stays.
        app.answer("setApplicationSchema", "[\"staging\", \"http://127.0.0.1:9\"]");
        assertEquals("an unknown name leaves the schema", "STAGING", app.answer("getApplicationSchema", "[]").getString("schema"));
    }

    @Test
    public void webServiceEndpointIsStored() {
        // The endpoint is the second array element, with null in the first; only the reply's ok
        // flag is checked.
        assertTrue(app.call("setWSEndpoint", "[null, \"http://127.0.0.1:9\"]").ok);
        assertEquals("http://127.0.0.1:9", app.activity.getApplicationInformationManager().getApplicationInformation().getWebserviceEndpoint());
        // The action updates two places: the stored information and the web service object both
        // report the new endpoint.
        assertEquals("http://127.0.0.1:9", app.activity.getWIPWebservice().getWSEndpoint());
    }

    @Test
    public void persistedDataIsRetrievedByName() throws Exception {
        // persistData takes the key at index 1 and the value at index 3, while
        // retrievePersistedData takes only the key at index 1.
        assertEquals("TRUE", app.answer("persistData", "[null, \"theme\", null, \"dark\"]").getString("success"));
        assertEquals("dark", app.answer("retrievePersistedData", "[null, \"theme\"]").getString("value_content"));

        // An unknown key raises no error; it gives a FALSE answer with a message.
        JSONObject missing = app.answer("retrievePersistedData", "[null, \"font\"]");
        assertEquals("FALSE", missing.getString("success"));
        assertEquals("Value for key not found", missing.getString("message"));
    }

    @Test
    public void applicationModeAndDefaultJsComeFromDefaultJs() throws Exception {
        // The mode answers internal, and the default JS result holds an edition object whose
        // edition_id is 1.
        assertEquals("internal", app.answer("getApplicationMode", "[]").getString("mode"));
        JSONObject defaultJs = app.answer("getDefaultJS", "[]").getJSONObject("result");
        assertEquals(1, defaultJs.getJSONObject("edition").getInt("edition_id"));
    }

    @Test
    public void phoneIsClassifiedAndOrientationLockAnswers() throws Exception {
        // The default Robolectric screen counts as a phone.
        assertEquals("DEVICE_PHONE", app.answer("getDeviceClassification", "[]").getString("deviceClassification"));
        // The action keeps its misspelled name, and it answers the lower-case string true rather
        // than the TRUE that other actions give.
        assertEquals("true", app.answer("lockOrientaion", "[]").getString("success"));
    }

    @Test
    @Config(qualifiers = "sw640dp-w640dp-h960dp")
    public void screensFrom640dpAreTablets() throws Exception {
        // With a smallest width of 640dp the same call answers DEVICE_TABLET, so the line between
        // phone and tablet sits somewhere between the default phone width and 640dp.
        assertEquals("DEVICE_TABLET", app.answer("getDeviceClassification", "[]").getString("deviceClassification"));
    }

    @Test
    public void viewEditionShowsThePageWithItsTransition() throws Exception {
        // The edition id is at index 1, the page index at index 3 and the transition name at index
        // 5, so edition 1 with page 2 becomes 1/page_2.html.
        assertEquals("TRUE", app.answer("viewEdition", "[null, 1, null, 2, null, \"FlipLeft\"]").getString("success"));
        assertEquals("1/page_2.html", app.shownPage());
        // The transition has already ended by the time the answer is read.
        assertFalse(app.activity.getWebviewManager().isAnimating());

        // Edition 1 has only pages 0 to 2, so page 3 fails, and edition 7 is unknown; neither
        // failure moves the app off the shown page.
        JSONObject unknownPage = app.answer("viewEdition", "[null, 1, null, 3, null, \"Fade\"]");
        assertEquals("Unknown Page", unknownPage.getString("message"));
        assertEquals("Unknown Editions", app.answer("viewEdition", "[null, 7, null, 0, null, \"Fade\"]").getString("message"));
        assertEquals("1/page_2.html", app.shownPage());
    }

    @Test
    public void webviewDidFinishLoadingTellsThatTheShownPageIsReady() {
        // With page ready signals off, the viewEdition reply is held back until
        // webviewDidFinishLoading arrives.
        app.pagesSignalReady = false;
        String viewEdition = app.send("viewEdition", "[null, 1, null, 1, null, \"Fade\"]");
        // The page changes within the wait, yet half a second later there is still no reply and
        // the snapshot image still lies over the page.
        assertTrue(app.waitUntil(() -> "1/page_1.html".equals(app.shownPage()), 30_000));
        app.waitSeconds(0.5);
        assertTrue(app.replies.isEmpty());
        ViewGroup frame = app.activity.findViewById(R.id.fliplet_frame_layout);
        assertTrue("the snapshot stays over the page while it loads", frame.getChildAt(frame.getChildCount() - 1) instanceof ImageView);

        // The call returns null; its effect is to release the held viewEdition reply and to put
        // the web view back on top of the frame.
        assertNull("no answer of its own", app.call("webviewDidFinishLoading", "[]"));
        assertEquals(1, app.replies.size());
        assertEquals("viewEdition", app.replies.get(0).action);
        assertEquals("1/page_1.html", app.shownPage());
        assertEquals(app.activity.findViewById(R.id.flipletWebView), frame.getChildAt(frame.getChildCount() - 1));
        // send returned a non-null value for the pending request.
        assertNotNull(viewEdition);
    }

    @Test
    public void navigatorShowsThumbnailsAndATapOpensThatPage() throws Exception {
        // Enabling the navigator adds a ViewPager as the frame's top child, with one entry per
        // page of edition 1, three in all.
        assertEquals("TRUE", app.answer("setNavigatorEnabled", "[null, true]").getString("success"));
        ViewGroup frame = app.activity.findViewById(R.id.fliplet_frame_layout);
        ViewPager navigator = (ViewPager) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(3, navigator.getAdapter().getCount());

        // Tapping entry 2 opens page_2 and detaches the strip from the view tree.
        app.tap(2);
        assertEquals("1/page_2.html", app.shownPage());
        assertNull("the strip closes", navigator.getParent());
    }

    @Test
    public void horizontalScrollSwipesBetweenTheEditionsPages() throws Exception {
        // swipe(true) is a left swipe, as AppStart maps it, and moves forward; swipe(false) moves
        // back and does nothing on the first page.
        assertEquals("TRUE", app.answer("setHorizontalScrollEnabled", "[null, true]").getString("success"));

        app.swipe(false);
        assertEquals("nothing before the first page", "1/page_0.html", app.shownPage());
        app.swipe(true);
        assertEquals("1/page_1.html", app.shownPage());
        app.swipe(true);
        assertEquals("1/page_2.html", app.shownPage());
        app.swipe(false);
        assertEquals("1/page_1.html", app.shownPage());

        // While horizontal scroll is on, a link with a slide animation leaves the page unchanged.
        app.link("page_0.html?animation=SlideRight");
        assertEquals("links are left to the slide gesture", "1/page_1.html", app.shownPage());
    }

    @Test
    public void returnToDefaultEditionClearsThePagesBehind() throws Exception {
        // The link first pushes page_1 onto the back history, so the return has something to
        // clear.
        app.link("page_1.html?animation=SlideLeft");
        // Returning shows page_2 and drops the history, so a single back finishes the activity
        // instead of going back to page_1.
        assertEquals("TRUE", app.answer("returnToDefaultEdition", "[null, 2]").getString("success"));
        assertEquals("1/page_2.html", app.shownPage());

        app.back();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void updateSnapshotSavesTheShownPage() throws Exception {
        // The start already wrote this snapshot, and deleting it makes the length check below
        // prove that updateSnapshot wrote it again.
        File snapshot = snapshot("1/page_0");
        assertTrue(snapshot.delete());
        JSONObject answer = app.answer("updateSnapshot", "[]");
        assertEquals("TRUE", answer.getString("success"));
        // The answer also carries a downloads array, which is empty here.
        assertEquals(0, answer.getJSONArray("downloads").length());
        assertTrue(snapshot.length() > 0);
    }

    @Test
    public void cacheEditionImagesSnapshotsTheEditionsAgainAndShowsTheDefaultPage() throws Exception {
        // Moving to page_1 first lets the test show that caching ends back on the default page.
        app.link("page_1.html?animation=SlideLeft");
        for (int page = 0; page < 3; page++) {
            // Each delete returning true proves all three snapshots existed after the start.
            assertTrue(snapshot("1/page_" + page).delete());
        }
        // A file of the edition that is not an html page is snapshotted too.
        Files.write(new File(app.activity.getExternalFilesDir("editions"), "1/style.css").toPath(), "p {}".getBytes(StandardCharsets.UTF_8));

        // Every file of edition 1 is snapshotted again, the stylesheet included, under its name
        // with the extension dropped.
        assertEquals("TRUE", app.answer("cacheEditionImages", "[null, [1]]").getString("success"));
        assertTrue(snapshot("1/style").length() > 0);
        for (int page = 0; page < 3; page++) {
            assertTrue(snapshot("1/page_" + page).length() > 0);
        }
        // The page and the frame are checked only after settle, once the answer is in.
        app.settle();
        assertEquals("1/page_0.html", app.shownPage());
        ViewGroup frame = app.activity.findViewById(R.id.fliplet_frame_layout);
        assertEquals("nothing over the page", app.activity.findViewById(R.id.flipletWebView), frame.getChildAt(frame.getChildCount() - 1));
    }

    /** Lets each held snapshot load go with takeSnapShot, as its page would, until that many answers came. */
    private void takeHeldSnapshotsUntilAnswered(int answers) {
        // Counts the held loads already released, so each held load gets exactly one takeSnapShot.
        int taken = 0;
        // A one-minute cap ends the loop even if the answers never come, and the callers'
        // reply-count asserts then fail.
        long end = System.currentTimeMillis() + 60_000;
        while (app.replies.size() < answers && System.currentTimeMillis() < end) {
            // The app runs between pumps, and new held loads show up as a rise in
            // heldSnapshotLoads.
            app.pump();
            if (app.heldSnapshotLoads > taken) {
                taken++;
                app.send("takeSnapShot", "[]");
            }
        }
    }

    @Test
    public void takeSnapShotTellsTheSnapshotViewThatItsPageIsReady() throws Exception {
        assertTrue(snapshot("1/page_0").delete());
        // With this flag off, each snapshot page waits for takeSnapShot before its snapshot is
        // taken.
        app.snapshotPagesSignalReady = false;
        String cache = app.send("cacheEditionImages", "[null, [1]]");
        // One held load has to be released before the single cacheEditionImages reply comes in.
        takeHeldSnapshotsUntilAnswered(1);
        assertEquals(1, app.replies.size());
        assertEquals("cacheEditionImages", app.replies.get(0).action);
        assertTrue(snapshot("1/page_0").length() > 0);
        assertNotNull(cache);

        // With no snapshot under way, it changes nothing and the app goes on.
        app.snapshotPagesSignalReady = true;
        // With the signal back on and nothing held, takeSnapShot has nothing to release, and a
        // later update still succeeds.
        app.call("takeSnapShot", "[]");
        assertEquals("TRUE", app.answer("updateSnapshot", "[]").getString("success"));
    }

    @Test
    public void cacheEditionImagesCountsASnapshotStillBeingTakenAsDone() {
        app.snapshotPagesSignalReady = false;
        app.send("cacheEditionImages", "[null, [1]]");
        // A load is held even though no snapshot was deleted, so caching takes snapshots again
        // whether or not the files exist; waiting for the first hold puts that snapshot in
        // progress before the second request.
        assertTrue(app.waitUntil(() -> app.heldSnapshotLoads == 1, 30_000));

        // The first page's snapshot is pending, held back by its ready signal: this request for it is refused.
        app.send("cacheEditionImages", "[null, [1]]");
        // Releasing the held loads lets both requests answer, and the second reply is also
        // cacheEditionImages.
        takeHeldSnapshotsUntilAnswered(2);
        assertEquals(2, app.replies.size());
        assertEquals("cacheEditionImages", app.replies.get(1).action);
    }

    @Test
    public void deleteEditionKeepsTheDefaultEdition() throws Exception {
        // Edition 1 answers FALSE with a not-installed message and stays installed.
        JSONObject answer = app.answer("deleteEdition", "[null, 1]");
        assertEquals("FALSE", answer.getString("success"));
        assertEquals("Edition not installed", answer.getString("message"));
        assertTrue(app.activity.getEditionManager().isInstalled(1));
    }

    @Test
    public void javascriptErrorsAndUnknownActionsAreLogged() {
        // The error logger answers not ok, and the logged text joins message, URL and line, each
        // followed by a space and a newline, with no space after Line:.
        AppDriver.Reply error = app.call("logJavascriptGlobalError", "[\"boom\", \"file:///page.html\", \"12\"]");
        assertFalse(error.ok);
        assertTrue(app.newErrors().contains("Javascript Global Error: Message: boom \nURL: file:///page.html \nLine:12"));

        // An unknown action still answers ok but is logged at error level under the tag WIP
        // command not found.
        assertTrue(app.call("turnPage", "[]").ok);
        assertTrue(app.newErrors().contains("WIP command not found: turnPage"));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("WIP command not found").get(0).type);
    }
}
