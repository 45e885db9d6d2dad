/*
 * Drives the plugin's web-service actions through AppDriver against a StubWebService, an HTTP
 * server on the loopback address that reads its data from stubs/data. Before each test the server
 * starts and setWSEndpoint points the app at its port; after each test the server is stopped.
 * Tests call actions by name with JSON-array arguments, then check the JSON they answer, the app's
 * stored editions and users, and the tracking records the server received. Stopping the server
 * partway through a test is how the offline branches are reached.
 */
package com.quatevia.sharkfest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quatevia.sharkfest.model.Edition;
import com.quatevia.sharkfest.util.SHA1;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.StubWebService;

/** The plugin's actions that talk to the web service, here its stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceActionsTest {

    private final AppDriver app = new AppDriver();
    private StubWebService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; getPort gives the chosen one for the endpoint
        // URL.
        service = new StubWebService(0, new File("stubs/data"));
        app.start();
        assertTrue(app.call("setWSEndpoint", "[null, \"http://127.0.0.1:" + service.getPort() + "\"]").ok);
    }

    @After
    public void stop() {
        service.stop();
    }

    private String login() throws Exception {
        // The email and password go in the second and fourth slots. The token returned at the end
        // is the one that later checks compare against.
        JSONObject answer = app.answer("loginUser", "[null, \"reader@example.com\", null, \"sharkfest\"]");
        assertEquals("TRUE", answer.getString("success"));
        return answer.getJSONObject("user_info").getString("user_authentication_token");
    }

    /**
     * Keeps only the edition ids, in the answer's own order, so that the order can be compared
     * too, for example [3, 2].
     */
    private JSONArray editionIds(JSONObject answer) throws Exception {
        JSONArray editions = answer.getJSONArray("editions");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < editions.length(); i++) {
            ids.put(editions.getJSONObject(i).getInt("edition_id"));
        }
        return ids;
    }

    @Test
    public void loginKeepsTheUserAndAWrongPasswordIsRefused() throws Exception {
        // A refused login answers "FALSE" with the app's own text "Authentication Failed", not the
        // "Wrong email or password" text the server sends.
        JSONObject refused = app.answer("loginUser", "[null, \"reader@example.com\", null, \"tiger\"]");
        assertEquals("FALSE", refused.getString("success"));
        assertEquals("Authentication Failed", refused.getString("message"));

        String token = login();
        // After login, the user's JSON is kept in the application information with the issued
        // token and user_id "17" from the account data.
        assertEquals(token, app.activity.getApplicationInformationManager().getApplicationInformation()
                .getLoggedInUser().getJson().get("user_authentication_token"));
        assertEquals("17", app.activity.getApplicationInformationManager().getApplicationInformation()
                .getLoggedInUser().getJson().get("user_id"));
    }

    @Test
    public void accessTokenIsGivenOnlyWhileLoggedIn() throws Exception {
        // getAccessToken answers FALSE before login, the login token while logged in, and FALSE
        // again after logoutUser.
        assertEquals("FALSE", app.answer("getAccessToken", "[]").getString("success"));
        String token = login();
        assertEquals(token, app.answer("getAccessToken", "[]").getString("token"));

        assertEquals("TRUE", app.answer("logoutUser", "[]").getString("success"));
        assertEquals("FALSE", app.answer("getAccessToken", "[]").getString("success"));
    }

    @Test
    public void verifyLoginAsksTheServiceAboutTheToken() throws Exception {
        // verifyLogin fails while no user is logged in and succeeds once the server confirms the
        // stored token.
        assertEquals("FALSE", app.answer("verifyLogin", "[]").getString("success"));
        login();
        assertEquals("TRUE", app.answer("verifyLogin", "[]").getString("success"));

        service.stop();
        // Each server keeps the tokens it issued in its own map, so a fresh server does not know
        // the token the app still holds. The endpoint must move to the new server because it
        // listens on another free port.
        service = new StubWebService(0, new File("stubs/data"));
        app.call("setWSEndpoint", "[null, \"http://127.0.0.1:" + service.getPort() + "\"]");
        assertFalse("a token the service never issued", app.call("verifyLogin", "[]").ok);
    }

    @Test
    public void endpointSurvivesTheIdleCleanerAndResume() throws Exception {
        // The endpoint set in @Before has to outlive the cleaner dropping the web-service object;
        // login after resume works only if the rebuilt object still uses this server's port.
        app.pause();
        assertTrue(app.waitUntil(() -> app.activity.getWIPWebservice() == null, 10_000));
        app.resume();
        login();
    }

    @Test
    public void queryEditionInformationAnswersLocalRemoteOrAll() throws Exception {
        // The second argument picks the source: 4 gives the server's editions [3, 2], 2 the
        // installed edition [1], and 1 gives all of them, server editions first.
        assertEquals(new JSONArray("[3, 2]").toString(), editionIds(app.answer("queryEditionInformation", "[null, 4]")).toString());
        assertEquals(new JSONArray("[1]").toString(), editionIds(app.answer("queryEditionInformation", "[null, 2]")).toString());
        JSONObject all = app.answer("queryEditionInformation", "[null, 1]");
        assertEquals(new JSONArray("[3, 2, 1]").toString(), editionIds(all).toString());
        assertTrue(all.getJSONArray("editions").getJSONObject(1).getString("edition_cover_image").startsWith("file:///"));
        assertTrue(new File(app.activity.getCoverImagesDownloadManager().getDownloadDirectory(), "2.png").length() > 0);

        service.stop();
        // With the server stopped, a server query answers FALSE but still lists the installed
        // edition 1.
        JSONObject offline = app.answer("queryEditionInformation", "[null, 4]");
        assertEquals("FALSE", offline.getString("success"));
        assertEquals(new JSONArray("[1]").toString(), editionIds(offline).toString());
    }

    @Test
    public void refreshEditionInformationReplacesTheKnownEditions() throws Exception {
        // The server's list replaces the known editions: three of them, with edition 2 titled from
        // its edition.json and its cover turned into a local file URL.
        JSONObject answer = app.answer("refreshEditionInformation", "[1]");
        assertEquals("TRUE", answer.getString("success"));
        assertEquals(3, answer.getJSONArray("editions").length());
        Edition spring = app.activity.getEditionManager().getEditionInformation(2);
        assertEquals("Spring issue", spring.getEditionTitle());
        assertTrue(spring.getEditionCoverImage().startsWith("file://"));

        service.stop();
        // With the server down, the list comes back empty rather than holding the installed
        // edition.
        assertEquals(0, app.answer("refreshEditionInformation", "[1]").getJSONArray("editions").length());
    }

    @Test
    public void downloadEditionInstallsItAndViewEditionShowsIt() throws Exception {
        login();
        // The query runs first so that the app knows edition 2 before downloadEdition asks for it.
        app.answer("queryEditionInformation", "[null, 4]");
        assertEquals("TRUE", app.answer("downloadEdition", "[2, \"null\"]").getString("success"));
        assertTrue(app.activity.getEditionManager().isInstalled(2));
        // Right after the download, the download list reports edition 2 as COMPLETE.
        JSONObject download = app.answer("getDownloadInformation", "[]").getJSONArray("downloads").getJSONObject(0);
        assertEquals(2, download.getInt("edition_id"));
        assertEquals("COMPLETE", download.getString("download_status"));

        // Edition 2 is in the second slot and page index 1 in the fourth, so page_1 is shown.
        // Opening the edition snapshots its pages, and the finished download no longer appears in
        // the list.
        app.answer("viewEdition", "[null, 2, null, 1, null, \"SlideUp\"]");
        assertEquals("2/page_1.html", app.shownPage());
        File snapshots = app.activity.getExternalFilesDir(app.activity.getString(R.string.snapshotsDirectory));
        assertTrue(new File(snapshots, "2/page_0-portrait.png").length() > 0);
        assertEquals(0, app.answer("getDownloadInformation", "[]").getJSONArray("downloads").length());

        // Edition 9 is known neither to the app nor to the server, so the answer is "Unknown
        // Edition".
        assertEquals("Unknown Edition", app.answer("downloadEdition", "[9, \"null\"]").getString("message"));
    }

    @Test
    public void downloadEditionWithOptionsNeedsAnEditionId() throws Exception {
        app.answer("queryEditionInformation", "[null, 4]");
        // An id of -1 counts as no id, and the call fails with "edition_id not provided".
        AppDriver.Reply missing = app.call("downloadEditionWithOptions", "[-1, \"null\"]");
        assertFalse(missing.ok);
        assertEquals("edition_id not provided", new JSONObject(missing.message).getString("message"));

        // With id 3 and the option "full", the pages are unpacked under the "editions" external
        // files folder.
        assertEquals("TRUE", app.answer("downloadEditionWithOptions", "[3, \"full\"]").getString("success"));
        assertTrue(new File(app.activity.getExternalFilesDir("editions"), "3/page_1.html").isFile());
    }

    @Test
    public void editionTheServiceDoesNotKnowFailsToDownload() {
        // Edition 9 is saved in the app only. The server has no folder for it and refuses the
        // download, so the edition stays uninstalled.
        Edition local = new Edition();
        local.setEditionId(9);
        app.activity.getEditionManager().saveEdition(local);
        assertFalse(app.call("downloadEdition", "[9, \"null\"]").ok);
        assertFalse(app.activity.getEditionManager().isInstalled(9));
    }

    @Test
    public void deleteEditionRemovesADownloadedEdition() throws Exception {
        app.answer("queryEditionInformation", "[null, 4]");
        app.answer("downloadEdition", "[2, \"null\"]");
        assertEquals("TRUE", app.answer("deleteEdition", "[null, 2]").getString("success"));
        assertFalse(app.activity.getEditionManager().isInstalled(2));
    }

    @Test
    public void downloadCoverImageFetchesACoverOnce() throws Exception {
        Edition edition = new Edition();
        edition.setEditionId(2);
        // The cover URL points at the server's /editions/2/cover.png route, which sends that
        // edition's cover.png.
        edition.setEditionCoverImage("http://127.0.0.1:" + service.getPort() + "/editions/2/cover.png");
        app.activity.getEditionManager().saveEdition(edition);

        assertEquals("TRUE", app.answer("downloadCoverImage", "[null, 2]").getString("success"));
        String cover = app.activity.getEditionManager().getEditionInformation(2).getEditionCoverImage();
        assertTrue(new File(cover.substring("file://".length())).length() > 0);
        assertEquals("FALSE", app.answer("downloadCoverImage", "[null, 2]").getString("success"));
        assertEquals("Unknown Edition", app.answer("downloadCoverImage", "[null, 8]").getString("message"));
    }

    @Test
    public void trackingDataIsStoredUntilTheServiceKeepsIt() throws Exception {
        login();
        // The data is escaped twice, once for the Java string and once inside the JSON array,
        // which gives {"event":"open"}. With false the record waits in the store (count 1), while
        // true, as in storedTrackingDataNeedsALoggedInUser, sends it to the server.
        String hash = app.answer("storeTrackingData", "[\"{\\\"event\\\":\\\"open\\\"}\", false]").getString("trackingHash");
        assertEquals(1, app.answer("getStoredTrackingData", "[]").getInt("count"));
        // An empty hash argument sends the stored record, and its hash comes back in
        // trackingDataList.
        assertEquals(hash, app.answer("sendStoredTrackingData", "[\"\"]").getJSONArray("trackingDataList").getString(0));
        // The server's records are read only after settle.
        app.settle();

        assertEquals(1, service.getTrackingRecords().size());
        JSONObject record = new JSONObject(service.getTrackingRecords().get(0).toJSONString());
        assertEquals("open", record.getString("event"));
        // The app stamps action_time and sets tracking_hash to the SHA-1 of its decimal text, the
        // same pairing the server checks when it sets is_stored.
        assertEquals(SHA1.SHA1(String.valueOf(record.getLong("action_time"))), record.getString("tracking_hash"));
        // The store is empty once the record has been sent.
        assertEquals(0, app.answer("getStoredTrackingData", "[]").getInt("count"));
    }

    @Test
    public void storedTrackingDataIsSentByItsHash() throws Exception {
        login();
        String hash = app.answer("storeTrackingData", "[\"{\\\"event\\\":\\\"close\\\"}\", false]").getString("trackingHash");
        // Passing the hash sends just that stored record, which also empties the store.
        app.answer("sendStoredTrackingData", "[\"" + hash + "\"]");
        app.settle();
        assertEquals("close", service.getTrackingRecords().get(0).get("event"));
        assertEquals(0, app.answer("getStoredTrackingData", "[]").getInt("count"));
    }

    @Test
    public void storedTrackingDataNeedsALoggedInUser() {
        // Sending at once works without a logged-in user, but reading the store fails when no one
        // is logged in.
        app.call("storeTrackingData", "[\"{\\\"event\\\":\\\"open\\\"}\", true]");
        app.settle();
        assertEquals(1, service.getTrackingRecords().size());
        assertFalse(app.call("getStoredTrackingData", "[]").ok);
    }

    @Test
    public void sendTrackingDataTellsThePageWhatTheServiceAnswered() throws Exception {
        // The page learns the outcome through a javascript URL naming flDataTrackingSent, which
        // carries status success and the server's result. is_stored is true there because the
        // server sets it only when tracking_hash matches the SHA-1 of action_time.
        String hash = app.answer("sendTrackingData", "[\"{\\\"event\\\":\\\"swipe\\\"}\"]").getString("trackingHash");
        app.settle();
        assertEquals(hash, service.getTrackingRecords().get(0).get("tracking_hash"));
        WebView page = app.activity.findViewById(R.id.flipletWebView);
        String event = shadowOf(page).getLastLoadedUrl();
        assertTrue(event, event.contains("flDataTrackingSent") && event.contains("\"status\" : \"success\"") && event.contains("\"is_stored\\\":true"));

        // The same data sent as a quoted JSON string.
        String quotedHash = app.answer("sendTrackingData", "[\"\\\"{\\\\\\\"event\\\\\\\":\\\\\\\"swipe\\\\\\\"}\\\"\"]").getString("trackingHash");
        app.settle();
        // The quoted form is unwrapped to the same object, so the second record reaches the server
        // with the hash that the action answered.
        assertEquals(quotedHash, service.getTrackingRecords().get(1).get("tracking_hash"));
    }
}
