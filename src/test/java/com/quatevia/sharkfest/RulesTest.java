/*
 * Tests the app's parts directly, without the plugin: edition JSON parsing, installing an edition
 * archive, the edition store, downloads, the web service schema and snapshot file names. Each test
 * builds its parts over a fresh TemporaryFolder. The install and download helpers turn the
 * asynchronous jobs into blocking calls by waiting on a CountDownLatch that the completion
 * callback releases. Downloads run against a StubWebService serving stubs/data and against a raw
 * socket that sends a short body. The schema and snapshot tests start a full AppDriver so they
 * have an activity to use as context.
 */
package com.quatevia.sharkfest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatevia.sharkfest.datasources.local.EditionDb;
import com.quatevia.sharkfest.datasources.remote.EditionJSON;
import com.quatevia.sharkfest.datasources.remote.WIPWebservice;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.manager.DownloadManager;
import com.quatevia.sharkfest.manager.EditionManager;
import com.quatevia.sharkfest.model.Edition;
import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import webservice.StubWebService;

/** The rules that the jobs rest on: parsing, installing, downloading, storing, naming. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A new folder for each test, removed afterwards, holds the web roots, archives, database and
     * downloads.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application is the context for parts that need one but no activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The first %d is the id, %s the title and the second %d the internal public time; internal
     * version and size are null, and edition_orientation is present so one test can strip it.
     */
    private static final String EDITION = "{\"edition_cover_image\":\"c.png\",\"edition_id\":%d,\"edition_summary\":\"s\","
            + "\"edition_title\":\"%s\",\"edition_orientation\":1,\"edition_internal_public\":1,"
            + "\"edition_internal_time_public\":%d,\"edition_internal_version\":null,\"edition_internal_force_update\":0,"
            + "\"edition_external_public\":1,\"edition_external_time_public\":5,\"edition_external_version\":3,"
            + "\"edition_external_force_update\":0,\"edition_internal_size\":null,\"edition_product_ids\":[\"a\",\"b\"]}";

    @Test
    public void editionListsAreParsedWithNullsAsZero() throws Exception {
        EditionJSON editionJSON = new EditionJSON();
        // Two editions, 4 and 5, are parsed from one array, and their order is kept.
        editionJSON.fromJSON("[" + String.format(EDITION, 4, "Four", 40L) + "," + String.format(EDITION, 5, "Five", 50L) + "]");

        List<Edition> editions = editionJSON.getEditions();
        assertEquals(2, editions.size());
        Edition four = editions.get(0);
        assertEquals(Integer.valueOf(4), four.getEditionId());
        assertEquals("Four", four.getEditionTitle());
        // The null internal version and size read as 0.
        assertEquals(0, four.getEditionInternalVersion());
        assertEquals(0, four.getEditionInternalSize());
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(four.getEditionProductIds()));
        // toJSON writes the list back out, and the second entry again has id 5.
        assertEquals(5, new JSONArray(editionJSON.toJSON(editions)).getJSONObject(1).getInt("edition_id"));
    }

    @Test
    public void editionMissingARequiredFieldKeepsWhatCameBefore() {
        EditionJSON editionJSON = new EditionJSON();
        // Removing edition_orientation leaves the title parsed but the internal public time at 0.
        editionJSON.fromJSON("[" + String.format(EDITION, 6, "Six", 60L).replace("\"edition_orientation\":1,", "") + "]");
        Edition six = editionJSON.getEditions().get(0);
        assertEquals("Six", six.getEditionTitle());
        assertEquals(0, six.getEditionInternalTimePublic());

        EditionJSON broken = new EditionJSON();
        // Text that is not JSON gives an empty list rather than an exception.
        broken.fromJSON("not json");
        assertTrue(broken.getEditions().isEmpty());
    }

    /** An edition manager over a new web root that knows the edition. */
    private EditionManager editionManager(int editionId) throws Exception {
        // The edition is saved so that install accepts its id; the unsaved id 13 below is refused.
        EditionManager editionManager = new EditionManager();
        editionManager.setWebRoot(folder.newFolder("editions").getAbsolutePath());
        editionManager.setContext(context);
        Edition edition = new Edition();
        edition.setEditionId(editionId);
        editionManager.saveEdition(edition);
        return editionManager;
    }

    /**
     * Writes a small html body under each entry name exactly as given, so an entry such as
     * ../escaped.html is written too.
     */
    private static File zip(File file, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("<html></html>".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    private static boolean install(EditionManager editionManager, int id, File zip) throws Exception {
        // install reports through callbacks; the latch makes the call block for up to ten seconds,
        // and the array flag tells the success callback from the error one.
        CountDownLatch done = new CountDownLatch(1);
        boolean[] installed = {false};
        AsyncCommandResponder success = () -> { installed[0] = true; done.countDown(); return true; };
        AsyncCommandResponder error = () -> { done.countDown(); return false; };
        // This return value only tells whether install accepted the job.
        assertTrue(editionManager.install(id, zip.getAbsolutePath(), success, error));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return installed[0];
    }

    @Test
    public void installedPagesAreTheTopLevelFilesInNameOrder() throws Exception {
        EditionManager editionManager = editionManager(12);

        // Only top-level files count as pages, so images/a.html is left out. Names sort as text,
        // which puts index.html first and page_10 before page_2, and the first page becomes the
        // default.
        assertTrue(install(editionManager, 12, zip(folder.newFile("12.zip"), "page_2.html", "page_10.html", "index.html", "images/a.html")));
        assertEquals(Arrays.asList("12/index.html", "12/page_10.html", "12/page_2.html"), editionManager.getPageURLS(12));
        assertEquals("12/index.html", editionManager.getDefaultPageURL(12));
        // An edition that was never saved is refused at once with false.
        assertFalse("an edition not saved is not installed", editionManager.install(13, "none.zip", null, null));
        editionManager.close();
    }

    @Test
    public void archiveWithAnEntryOutsideTheEditionIsRefusedWhole() throws Exception {
        EditionManager editionManager = editionManager(14);

        // One entry that climbs out with ../ fails the whole install, even though page_0.html is
        // valid: no file lands outside and the edition is not installed.
        assertFalse(install(editionManager, 14, zip(folder.newFile("14.zip"), "page_0.html", "../escaped.html")));
        assertFalse(new File(folder.getRoot(), "escaped.html").exists());
        assertFalse(editionManager.isInstalled(14));
        editionManager.close();
    }

    @Test
    public void editionStoreKeepsItsEntriesAcrossAReopenAndDeletingAllKeepsTheDefault() throws Exception {
        File path = folder.newFolder("db");
        // Three editions are saved out of id order, then the store is closed and opened again on
        // the same path.
        EditionDb db = new EditionDb(path);
        db.open();
        for (int id : new int[]{3, 1, 2}) {
            Edition edition = new Edition();
            edition.setEditionId(id);
            edition.setEditionTitle("Edition " + id);
            db.save(edition);
        }
        db.close();

        EditionDb reopened = new EditionDb(path);
        reopened.open();
        assertEquals("Edition 2", reopened.load(2).getEditionTitle());
        assertEquals(3, reopened.getAllEditions().size());
        // The default id is static global state; setting it to 1 decides which edition
        // deleteAllEditions keeps.
        GlobalApplicationVariables.DEFAULT_EDITION_ID = 1;
        reopened.deleteAllEditions();
        assertEquals(1, reopened.getAllEditions().size());
        assertEquals(Integer.valueOf(1), reopened.getAllEditions().get(0).getEditionId());
        assertNull(reopened.load(2));
        reopened.close();
    }

    private static DownloadManager.DownloadStatus download(DownloadManager downloads, int id, String url) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Blocks until the download callback runs, then reads the status the manager recorded for
        // that id.
        downloads.download(id, url, () -> { done.countDown(); return true; });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return downloads.getDownloadInfo(id).getDownloadStatus();
    }

    @Test
    public void downloadsEndCompleteNotFoundOrIncomplete() throws Exception {
        // Port 0 lets the stub service pick a free port, which getPort reads back.
        StubWebService service = new StubWebService(0, new File("stubs/data"));
        AtomicInteger requests = new AtomicInteger();
        // This server accepts one connection, promises 100 bytes but sends ten and closes, so the
        // download comes up short.
        try (ServerSocket shortAnswers = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket socket = shortAnswers.accept()) {
                    requests.incrementAndGet();
                    // It reads the request before answering.
                    socket.getInputStream().read(new byte[1024]);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nten bytes.".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                    // the test sees what the client made of it
                }
            });
            server.start();
            DownloadManager downloads = new DownloadManager();
            downloads.setContext(context);
            // Files are stored as the id plus .zip in the temporary folder, as the 2.zip size
            // check shows.
            downloads.setFileExtension(".zip");
            downloads.setDownloadDirectory(folder.getRoot().getAbsolutePath());
            String base = "http://127.0.0.1:" + service.getPort() + "/editions/";

            // Edition 2 is in the stub data and comes down whole, 8 is answered as not found, and
            // 9 is cut short.
            assertEquals(DownloadManager.DownloadStatus.COMPLETE, download(downloads, 2, base + "2.zip"));
            assertTrue(Files.size(new File(folder.getRoot(), "2.zip").toPath()) > 0);
            assertEquals(DownloadManager.DownloadStatus.FILE_NOT_FOUND, download(downloads, 8, base + "8.zip"));
            assertEquals(DownloadManager.DownloadStatus.INCOMPLETE, download(downloads, 9, "http://127.0.0.1:" + shortAnswers.getLocalPort() + "/9.zip"));
            // The short-answer server was reached exactly once.
            assertEquals(1, requests.get());

            service.stop();
            // With the service stopped, id 2 still reports COMPLETE, so a finished download is not
            // fetched again; id 8 cannot connect and ends INCOMPLETE.
            assertEquals("a complete download is not fetched again", DownloadManager.DownloadStatus.COMPLETE, download(downloads, 2, base + "2.zip"));
            assertEquals("a retry that cannot connect", DownloadManager.DownloadStatus.INCOMPLETE, download(downloads, 8, base + "8.zip"));
            assertFalse(downloads.isPendingDownload());
            // No download is left pending, and edition 2 comes first in the download list.
            assertEquals(2, new JSONArray(downloads.getDownloadListStringArray().toString()).getJSONObject(0).getInt("edition_id"));
        } finally {
            // The stop sits in finally so the service ends even when an assert fails before the
            // stop above.
            service.stop();
        }
    }

    @Test
    public void endpointWithoutSchemeGetsHttpsAndSchemasMatchExactly() {
        AppDriver app = new AppDriver();
        app.start();
        WIPWebservice webservice = new WIPWebservice();
        webservice.setContext(app.activity);
        assertEquals("https://studio.appbuilder.example", webservice.getWSEndpoint());

        // TEST is taken, Local is refused and leaves TEST in place, and CUSTOM is taken.
        webservice.setCurrentSchema("TEST");
        webservice.setCurrentSchema("Local");
        assertEquals("TEST", webservice.getCurrentSchema());
        webservice.setCurrentSchema("CUSTOM");
        assertEquals("CUSTOM", webservice.getCurrentSchema());
    }

    @Test
    public void snapshotsAreNamedByEditionPageAndOrientationAndPhonesKeepPortrait() {
        AppDriver app = new AppDriver();
        app.start();
        // On a phone, a request for a landscape snapshot leaves the portrait file.
        app.activity.getSnapshotManager().getSnapshot("12/index.html", PageOrientation.Landscape);
        assertSnapshotFile(app, "12/index-portrait.png");
    }

    @Test
    @Config(qualifiers = "sw700dp-w700dp-h1000dp")
    public void tabletsKeepLandscapeSnapshotsApart() {
        AppDriver app = new AppDriver();
        app.start();
        // On a tablet-sized screen, the same request leaves a separate landscape file.
        app.activity.getSnapshotManager().getSnapshot("12/index.html", PageOrientation.Landscape);
        assertSnapshotFile(app, "12/index-landscape.png");
    }

    private static void assertSnapshotFile(AppDriver app, String name) {
        // Looks up the name under the app's snapshots directory, the same place the plugin tests
        // use.
        File snapshots = app.activity.getExternalFilesDir(app.activity.getString(R.string.snapshotsDirectory));
        assertTrue(name, new File(snapshots, name).isFile());
    }
}
