/*
 * Hosts the Cordova web view that shows installed editions, and wires together the managers for
 * editions, snapshots, downloads, web views, application information and the WIP web service.
 * onCreate builds a shared priority thread pool and the managers, then starts
 * InstallEditionAsyncTask. That task copies preloaded edition bundles out of the assets, installs
 * them, snapshots every page of the default edition and finally loads its default page;
 * isActivityReady stays false until it has waited for every edition. On pause a
 * SnapshotManagerCleaner thread waits for the pool and WIP command processing to go idle and then
 * closes the managers, and onResume recreates whichever of them were closed. An
 * OrientationEventListener turns sensor angles into requested screen orientations and web view
 * dimensions, limited by the orientation lock set through setLockOrientation.
 */
package com.quatevia.sharkfest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatevia.sharkfest.datasources.remote.EditionJSON;
import com.quatevia.sharkfest.datasources.remote.WIPWebservice;
import com.quatevia.sharkfest.dimension.ScreenUtility;
import com.quatevia.sharkfest.enums.DeviceClassification;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.manager.ApplicationInformationManager;
import com.quatevia.sharkfest.manager.DownloadManager;
import com.quatevia.sharkfest.manager.EditionManager;
import com.quatevia.sharkfest.manager.FlipletBitmapFactory;
import com.quatevia.sharkfest.manager.SnapshotManager;
import com.quatevia.sharkfest.manager.WebviewManager;
import com.quatevia.sharkfest.model.ApplicationInformation;
import com.quatevia.sharkfest.model.Edition;
import com.quatevia.sharkfest.util.FileUtility;
import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;
import com.quatevia.sharkfest.wipcommands.WIPCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

/**
 * Acts as its own CordovaInterface, so plugins get this activity, its thread pool and its activity
 * result routing.
 */
public class FlipletActivity extends CordovaActivity implements CordovaInterface {
    private static final String TAG = FlipletActivity.class.getSimpleName();
    /**
     * Plugin that receives the next onActivityResult; set by startActivityForResult or
     * setActivityResultCallback and not cleared after use.
     */
    private CordovaPlugin activityResultCallback = null;
    private String applicationMode = null;

    private DownloadManager downloadManager;
    private ApplicationInformationManager applicationInformationManager;
    /**
     * Separate from downloadManager: it writes with the cover image file extension into the cover
     * images directory instead of the bundles directory.
     */
    private DownloadManager coverImagesDownloadManager;

    /*
    Holds the value of user's device screen orientation
     */
    private int deviceScreenOrientation;

    /**
     * Orientation of the edition whose page is currently displayed
     */
    private PageOrientation currentDisplayedEditionOrientation;

    /**
     *Static Handle to the webview.
     */
    private static FlipletWebView flipletWebView;


    private WIPWebservice wipWebservice;

    /**
     * Replaced with a new Handler on every onResume, which runs on the main thread, so it posts to
     * the main looper; being static, the most recently resumed instance sets it.
     */
    private static Handler mainHandler;

    private EditionManager editionManager;
    /**
     * Static like flipletWebView and assigned in makeWebView, so each new activity instance
     * overwrites both.
     */
    private static SystemWebViewEngine engine;
    private WebviewManager webviewManager;
    private SnapshotManager snapshotManager;

    //Threadpool used globally for all services(WIP Webservice and snapshotting)
    private ExecutorService threadPool;

    public boolean isSnapshotting = false;
    /**
     * Non-null from onPause or onBackPressed until onResume interrupts and drops it.
     */
    private SnapshotManagerCleaner snapshotManagerCleaner = null;

    //Set while WIP commands are being processed, keeps the cleaner from closing the managers
    private boolean wipCommandsProcessingFlag = false;

    /*
    Boolean indicating whether on pause is called
     */
    private boolean isActivityPaused = false;

    /**
     * Boolean indicating whether CordovaActivity onDestroy() is about to be called.
     */
    private boolean isActivityToBeDestroyed = false;

    /**
     * Polls the shared thread pool once a second. Once the pool has no running or queued tasks and
     * no WIP command processing was flagged, on two checks in a row, it closes the managers on the
     * UI thread and ends. An interrupt during its sleep ends it without closing anything, which is
     * how onResume cancels it.
     */
    private class SnapshotManagerCleaner extends Thread {
        /**
         * Consecutive idle checks seen so far; any busy check resets it, so a brief gap between
         * two tasks does not trigger closing.
         */
        private int processCompleteVerifyCount = 0;

        @Override
        public void run() {
            // The cast holds because onCreate always builds threadPool as a ThreadPoolExecutor.
            ThreadPoolExecutor activeThreadPool = (ThreadPoolExecutor) FlipletActivity.this.threadPool;

            // Close the managers once the pool has been idle on two consecutive checks
            while (true) {
                // Example: if a snapshot task is still queued on the first check the count stays
                // 0; if the pool is empty on the next two checks, closing happens on the third,
                // about two seconds after the pool drained.
                if (activeThreadPool.getActiveCount() == 0 && activeThreadPool.getQueue().size() == 0 && !wipCommandsProcessingFlag) {
                    processCompleteVerifyCount++;

                    if (processCompleteVerifyCount == 2) {
                        processCompleteVerifyCount = 0;

                        // Closing runs on the UI thread; when run() is itself on the UI thread
                        // (the synchronous path in onPause) runOnUiThread executes this
                        // immediately. Each field is nulled so onResume knows to rebuild it.
                        FlipletActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The snapshot manager is only closed once InstallEditionAsyncTask
                                // has set isActivityReady; before that it stays open and onResume
                                // leaves it alone.
                                if (snapshotManager != null && isActivityReady) {
                                    snapshotManager.close();
                                    snapshotManager = null;
                                }
                                if (editionManager != null) {
                                    editionManager.close();
                                    editionManager = null;
                                }

                                if (applicationInformationManager != null) {
                                    applicationInformationManager.close();
                                    applicationInformationManager = null;
                                }

                                if (webviewManager != null) {
                                    webviewManager.close();
                                    webviewManager = null;
                                }

                                if (wipWebservice != null) {
                                    wipWebservice.close();
                                    wipWebservice = null;

                                }
                            }
                        });
                        // One close ends the thread; a later pause creates a fresh cleaner.
                        return;
                    }
                } else {
                    processCompleteVerifyCount = 0;
                }

                // Cleared after every check, so code processing WIP commands has to call
                // setWipCommandsProcessingFlag(true) again within each second to keep holding the
                // cleaner off.
                wipCommandsProcessingFlag = false;

                try {
                    // The sleep is also where interrupt() from onResume lands, ending the loop
                    // through InterruptedException.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {return;}
            }
        }
    }


    /**
     * Tracks whether or not the WebView is ready or not to process WIP commands and load pages.
     *
     *
     */
    private boolean isActivityReady;

    /**
     * Smallest-width threshold in dp: 640 and above is a tablet, anything below it a phone.
     */
    private static final int MINIMUM_TABLET_WIDTH_DP = 640;

    private TextView progressStatus;
    private FrameLayout imageProgressLayout;
    private ProgressBar imageCachingProgressBar;
    /**
     * Number of html pages counted by copyBundles; used as the progress bar maximum and in the
     * status text.
     */
    private int totalImages = 0;

    /**
     * Called only when the keyboard state flips, not on every layout pass.
     */
    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Guesses keyboard visibility from how much of the root view the visible window frame leaves
     * uncovered, and reports only changes of that guess, tracked in wasOpened.
     */
    private void setKeyboardListener(final OnKeyboardVisibilityListener listener) {
        // Watches the first child of the content frame, the root of the layout set by
        // setContentView, so this must run after setContentView.
        final View activityRootView = ((ViewGroup) getActivity().findViewById(android.R.id.content))
                .getChildAt(0);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final int DefaultKeyboardDP = 200;
            // Lollipop includes button bar in the root. Add height of button bar (48dp) to maxDiff
            private final int EstimatedKeyboardDP = DefaultKeyboardDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);

            // Reused on every layout pass instead of allocating a new Rect each time.
            private final Rect r = new Rect();

            @Override
            public void onGlobalLayout() {
                // Convert the dp to pixels.
                int estimatedKeyboardHeight = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, activityRootView.getResources().getDisplayMetrics());

                // Conclude whether the keyboard is shown or not.
                activityRootView.getWindowVisibleDisplayFrame(r);
                // Example: a root 2000 px tall with a visible frame 1100 px tall gives a 900 px
                // difference; with the 248 dp estimate at density 3.0 (744 px) the keyboard counts
                // as shown.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeight;

                // Layout passes that leave the state unchanged are ignored, so the listener fires
                // once per opening and once per closing.
                if (isShown == wasOpened) {
                    return;
                }

                wasOpened = isShown;
                listener.onVisibilityChanged(isShown);
            }
        });
    }

    /**
     * Last keyboard state; both orientation listeners also read it and ignore sensor changes while
     * it is true.
     */
    private boolean wasOpened;

    /**
     * Undoes what pause set up: re-reads stored data, cancels a pending cleaner, rebuilds each
     * manager the cleaner closed, clears snapshots if the Android API level changed, and tells the
     * page it resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is built in configureOrientationEventListener during onCreate, which always
        // precedes the first onResume; onPause disables it.
        orientationEventListener.enable();
        mainHandler = new Handler();



        // Reloads the map persisted by write(); read returns null when the file is absent or
        // unreadable, so an empty map is used instead.
        this.storedData = read(this);

        if (storedData == null) {
            this.storedData = new HashMap<>();
        }

        // Cancelled before the managers are checked, otherwise a cleaner reaching its second idle
        // check could close managers that were just rebuilt below.
        if (snapshotManagerCleaner != null) {
            snapshotManagerCleaner.interrupt();
            snapshotManagerCleaner = null;
        }

        // Each manager is rebuilt only if the cleaner nulled it, so managers that survived the
        // pause keep their state.
        if (snapshotManager == null) {
            initSnapshotManager();
        }
        if (editionManager == null) {
            initEditionManager();
        }

        if (applicationInformationManager == null) {
            initApplicationInformationManager();
        }

        if (webviewManager == null) {
            initWebviewManager();
        }

        if (wipWebservice == null) {
            initWIPWebservice();
        }

        // Runs after the managers exist because it needs the application information, edition and
        // snapshot managers; snapshots of every local edition are deleted when the stored API
        // level differs from the running one.
        if (detectApiVersionChange()) {
            deleteSnapshots();
        }


        // The resume event and the API version update only happen when a web view is active;
        // otherwise isActivityPaused keeps its earlier value.
        if (getWebviewManager().getActiveWebview() != null) {
            String resumeJS = "javascript:try{cordova.fireDocumentEvent('resume');}catch(e){console.log('exception firing resume event from native');};";

            getWebviewManager().getActiveWebview().loadUrl(resumeJS);

            ApplicationInformation applicationInformation = getApplicationInformationManager().getApplicationInformation();
            applicationInformation.setApiVersion();
            getApplicationInformationManager().setApplicationInformation(applicationInformation);


          isActivityPaused = false;
        }

    }

    /**
     * String map persisted across launches through write(); refreshed from disk on each onResume
     * and never null after it.
     */
    private HashMap<String, String> storedData;
    /**
     * Serialises any object with Java serialization into serlization/StoredData.srl under the
     * app's private files directory, replacing the previous file; errors are only printed. read()
     * expects what was written to be a HashMap<String, String>.
     */
    public static void write(Context c, Object nameOfClass) //This is the method for the write file
    {
        File f = new File(c.getFilesDir().getAbsolutePath() + File.separator + "serlization");
        if (!f.exists()) {
            // Creates the directory on first use so the output stream can open the file.
            f.mkdirs();
        }
        String fileName = "StoredData.srl";
        try {
            ObjectOutput fo = new ObjectOutputStream(new FileOutputStream(
                    f + File.separator + fileName));
            fo.writeObject(nameOfClass); //this will parse the class in the file
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when the file is missing, corrupt or holds an unknown class; onResume turns
     * that into an empty map.
     */
    private static HashMap<String, String> read(Context c) //This is the method for the reader file
    {
        String fileName = "StoredData.srl";
        HashMap<String, String> ReturnClass = null;
        File f = new File(c.getFilesDir().getAbsolutePath() + File.separator + "serlization");

        try {
            ObjectInputStream fi = new ObjectInputStream(new FileInputStream(
                    f + File.separator + fileName));
            // Unchecked cast; the file must have been written from a HashMap<String, String>.
            ReturnClass = (HashMap<String,String>) fi.readObject();
            fi.close();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return ReturnClass;
    }
    /**
     * Whenever the system bars come back (the fullscreen flag is cleared in the reported
     * visibility), reapplies a fixed set of system UI visibility flags to the decor view.
     */
    public void UiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(0x00001706);
                }

            }
        });
    }

    /**
     * Deletes the stored snapshot of every page of every local edition in each orientation the
     * edition declares; editions marked Both lose both the portrait and the landscape snapshot.
     */
    private void deleteSnapshots() {
        List<Edition> editionList = this.editionManager.getLocalEditions();

        for (Edition edition: editionList) {
            //Get each page
            int currentEditionID = edition.getEditionId();
            ArrayList<String> urlList = this.editionManager.getPageURLS(currentEditionID);

            PageOrientation pageOrientation = PageOrientation.getEnum(this.editionManager.getEditionInformation(currentEditionID).getEditionOrientation());


            for (String url: urlList) {
                // Null entries in the page list are skipped.
                if (url != null) {
                    if (pageOrientation.equals(PageOrientation.Both)) {
                        this.snapshotManager.deleteSnapshot(url,PageOrientation.Portrait);
                        this.snapshotManager.deleteSnapshot(url,PageOrientation.Landscape);
                    } else {
                        this.snapshotManager.deleteSnapshot(url,pageOrientation);
                    }
                }
            }
        }


    }

    /**
     * Fires the JavaScript pause event and hands manager cleanup to a SnapshotManagerCleaner that
     * waits for background work to go idle.
     */
    @Override
    protected void onPause() {
        // Set before super.onPause so isActivityPaused() already reports true during the rest of
        // pause handling.
        isActivityPaused = true;
        super.onPause();
        orientationEventListener.disable();


        if (getWebviewManager().getActiveWebview() != null) {
            // The try/catch inside the script keeps a page without cordova loaded from throwing;
            // the failure is only logged to the console.
            getWebviewManager().getActiveWebview().loadUrl("javascript:try{cordova.fireDocumentEvent('pause');}catch(e){console.log('exception firing pause event from native');};");
        }

        snapshotManagerCleaner = new SnapshotManagerCleaner();

        // Normally the cleaner runs on its own thread. After setActivityToBeDestroyed, run()
        // executes on this thread instead, blocking until the pool is idle and the managers are
        // closed, so closing finishes before the activity goes away.
        if (!isActivityToBeDestroyed) {
            snapshotManagerCleaner.start();
        } else {
            snapshotManagerCleaner.run();
        }

    }

    /**
     * Does the same pause handling as onPause and then starts the home screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        isActivityPaused = true;
        if (getWebviewManager().getActiveWebview() != null) {
            getWebviewManager().getActiveWebview().loadUrl("javascript:try{cordova.fireDocumentEvent('pause');}catch(e){console.log('exception firing pause event from native');};");
        }

        snapshotManagerCleaner = new SnapshotManagerCleaner();

        if (!isActivityToBeDestroyed) {
            snapshotManagerCleaner.start();
        } else {
            snapshotManagerCleaner.run();
        }

        // The MAIN action with the HOME category opens the launcher.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);


    }

    /**
     * Stops the pool from taking new work, marks the activity as not ready for WIP commands and
     * destroys the web view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish but rejects new submissions.
        threadPool.shutdown();

        isActivityReady = false;

        FlipletWebView webview = (FlipletWebView) findViewById(R.id.flipletWebView);

        // findViewById returns null if the layout holds no such view.
        if (webview != null) {
            webview.destroy();
        }

        installEditionProgressDialog = null;

        this.finish();
    }

    /**
     * A stored value of 0 means no level was recorded yet and never counts as a change. Example:
     * stored 28 on a device now reporting 30 gives true; stored 0 gives false whatever the device
     * reports.
     */
    private boolean detectApiVersionChange() {
        return getApplicationInformationManager().getApplicationInformation().getApiVersion() != 0 && getApplicationInformationManager().getApplicationInformation().getApiVersion() != Build.VERSION.SDK_INT;
    }

    /**
     * Cordova's init calls this; it uses the FlipletWebView from fliplet_layout instead of
     * creating one, so setContentView must have run first. The view and the engine go into static
     * fields exposed by getFlipletWebView and getEngine.
     */
    @Override
    protected CordovaWebView makeWebView() {
        flipletWebView = (FlipletWebView)findViewById(R.id.flipletWebView);



        engine =  new SystemWebViewEngine(flipletWebView);
        // The view is bound to this activity and the engine before CordovaWebViewImpl wraps the
        // same engine.
        flipletWebView.init(this, engine);


        return new CordovaWebViewImpl(engine);


    }

    /**
     * Content comes from setContentView in onCreate, so this only gives the Cordova view touch
     * focus.
     */
    @Override
    protected void createViews() {
        appView.getView().requestFocusFromTouch();

    }

    /**
     * Whether the activity is about to be destroyed.
     * @return  boolean
     */
    public boolean isActivityToBeDestroyed() {
        return isActivityToBeDestroyed;
    }

    /**
     * Tracks whether or not the WebView is ready or not to process WIP commands and load pages.
     * @return boolean
     */
    public boolean isActivityReady() {
        return isActivityReady;
    }

    /*
     * The threadpool used for executing WIP commands and snapshotting.
     */
    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Permission handling does nothing: requests are dropped and hasPermission reports false for
     * every permission.
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {

    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    public ApplicationInformationManager getApplicationInformationManager() {
        return applicationInformationManager;
    }

    public DownloadManager getCoverImagesDownloadManager() {
        return coverImagesDownloadManager;
    }

    /**
     *  Load the default page for the device
     * @param callback callback fired when page has finished loading
     */
    public void loadDefaultPage(AsyncCommandResponder callback) {
        // defaultEdition must already be set, by InstallEditionAsyncTask or setDefaultEdition; its
        // orientation is recorded before loading so the orientation listeners see the new
        // edition's value.
        String defaultPageURL = this.getEditionManager().getDefaultPageURL(defaultEdition.getEditionId());

        PageOrientation pageOrientation = PageOrientation.getEnum(defaultEdition.getEditionOrientation());
        setCurrentDisplayedEditionOrientation(pageOrientation);
        this.getWebviewManager().loadUrl(defaultPageURL, pageOrientation, null, null, callback);
    }

    /**
     * The web root is the editions directory in app-specific external storage, the same root the
     * edition and snapshot managers use.
     */
    private void initWebviewManager() {
        webviewManager = new WebviewManager();
        this.webviewManager.setWebRoot(this.getExternalFilesDir(getString(R.string.editionsDirectory)).getAbsolutePath());
        this.webviewManager.setContext(this);
    }

    public static SystemWebViewEngine getEngine() {
        return engine;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public EditionManager getEditionManager() {
        return editionManager;
    }

    public static FlipletWebView getFlipletWebView() {
        return flipletWebView;
    }

    public int getDeviceScreenOrientation() {
        return deviceScreenOrientation;
    }

    public void setDeviceScreenOrientation(int deviceScreenOrientation) {
        this.deviceScreenOrientation = deviceScreenOrientation;
    }

    /**
     * Marks whether WIP commands are being processed
     * @param wipCommandsProcessingFlag boolean, which indicates whether wip commands are in process
     */
    public void setWipCommandsProcessingFlag(final boolean wipCommandsProcessingFlag) {
        // The cleaner clears this flag after each of its checks, so a true value only holds it off
        // for the next check.
        this.wipCommandsProcessingFlag = wipCommandsProcessingFlag;
    }

    public WIPWebservice getWIPWebservice() {
        return wipWebservice;
    }

    public WebviewManager getWebviewManager() {
        return webviewManager;
    }

    public SnapshotManager getSnapshotManager() {
        return snapshotManager;
    }


    /**
     * Snapshots render into fliplet_webview_layout, so this needs setContentView to have run; the
     * wait after rendering is passed on as the raw string resource.
     */
    private void initSnapshotManager() {
        snapshotManager = new SnapshotManager();
        snapshotManager.setLimitForSimultaneousSnapshotting();
        snapshotManager.setLinearLayout((LinearLayout) findViewById(R.id.fliplet_webview_layout));
        snapshotManager.setWebRoot(this.getExternalFilesDir(getString(R.string.editionsDirectory)).getAbsolutePath());
        snapshotManager.setSnapshotDirectoryPath(this.getExternalFilesDir(getString(R.string.snapshotsDirectory)).getAbsolutePath());
        snapshotManager.setContext(this);
        snapshotManager.setUrlLoadingTimesInMilliSeconds(FlipletActivity.this.getString(R.string.waitTimeMillisecondsAfterPageRendered));
    }

    /**
     * Besides creating the manager, copies Cordova's JavaScript files and plugins folder from the
     * app assets into the web root on every call, so pages loaded from there can reach them;
     * cordova.js is written twice, once under the name phonegap.js.
     */
    private void initEditionManager() {
        String webroot = this.getExternalFilesDir(getString(R.string.editionsDirectory)).getAbsolutePath();

        editionManager = new EditionManager();
        editionManager.setWebRoot(webroot);

        editionManager.setContext(this);


        // Copy cordova.js (also as phonegap.js) and cordova_plugins.js into the webroot directory
        FileUtility.copyFileFromAsset(this, "www/cordova_plugins.js", webroot + "/cordova_plugins.js");
        FileUtility.copyFileFromAsset(this, "www/cordova.js", webroot + "/phonegap.js");
        FileUtility.copyFileFromAsset(this, "www/cordova.js", webroot + "/cordova.js");

        FileUtility.copyPluginsFolder(this, webroot);
    }

    /**
     * Edition bundles go into the bundles directory with the edition file extension.
     */
    private void initDownloadManager() {
        downloadManager = new DownloadManager();
        downloadManager.setContext(this);
        downloadManager.setFileExtension(FlipletActivity.this.getString(R.string.editionFileExtension));
        String bundlesDirectory = FlipletActivity.this.getExternalFilesDir(getString(R.string.bundlesDirectory)).getAbsolutePath();
        downloadManager.setDownloadDirectory(bundlesDirectory);
    }

    private void initCoverImagesDownloadManager() {
        coverImagesDownloadManager = new DownloadManager();
        coverImagesDownloadManager.setContext(FlipletActivity.this);
        coverImagesDownloadManager.setFileExtension(FlipletActivity.this.getString(R.string.coverImageFileExtension));
        String coverImagesDirectory = FlipletActivity.this.getExternalFilesDir(getString(R.string.coverImagesDirectory)).getAbsolutePath();
        coverImagesDownloadManager.setDownloadDirectory(coverImagesDirectory);

    }


    /**
     * Returns either DeviceClassification.DEVICE_PHONE if the screenWidthDP
     * is less than MINIMUM_TABLET_WIDTH_DP or returns DeviceClassification.DEVICE_TABLET
     * if screenWidthDP is greater than or equal to MINIMUM_TABLET_WIDTH_DP
     *
     * @param screenWidthDP The current width of the device
     * @return a DeviceClassification specifying whether the device is a tablet or phone
     */
    public DeviceClassification getDeviceClassification(float screenWidthDP) {
        // Example: a smallest width of 600 dp gives a phone, 640 or 800 dp a tablet.
        DeviceClassification device = DeviceClassification.DEVICE_PHONE;
        if (screenWidthDP >= MINIMUM_TABLET_WIDTH_DP) {
            device = DeviceClassification.DEVICE_TABLET;
        }

        return device;
    }

    /**
     * Phones show landscape-only editions as portrait; Portrait and Both pass through unchanged.
     * The stored value gates the orientation listeners, which do nothing while it is null.
     */
    public void setCurrentDisplayedEditionOrientation(PageOrientation pageOrientation) {
        currentDisplayedEditionOrientation = pageOrientation;

        //Map landscape to portrait if user device is a phone
        if (getDeviceClassification(ScreenUtility.getMinimumScreenWidthDp(this)) == DeviceClassification.DEVICE_PHONE) {
            if (pageOrientation == PageOrientation.Landscape) {
                currentDisplayedEditionOrientation = PageOrientation.Portrait;
            }
        }
    }

    /**
     * Unlike the other managers this one is opened explicitly here; both onCreate and onResume may
     * call it.
     */
    private void initApplicationInformationManager() {
        applicationInformationManager = new ApplicationInformationManager();
        applicationInformationManager.setContext(this);
        applicationInformationManager.open();
    }


    /**
     * Reads the whole asset preloaded/<fileName>.js into a UTF-8 string, or returns null when it
     * cannot be opened or read; the buffer is sized from available().
     */
    public String loadJSONFromAsset(String fileName) {
        String json = null;
        try {

            InputStream is = getAssets().open("preloaded/" + fileName + ".js");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Remembers the plugin so onActivityResult can hand the result back to it; when a plugin
     * starts the activity, keepRunning is cleared first.
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activityResultCallback = command;

        Object keepRunningLocalCopy = keepRunning;

        // If multitasking turned on, then disable it for activities that
        // start other activities.
        if (command != null) {
            keepRunning = false;
        }


        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void setMainHandler(Handler mainHandler) {
        FlipletActivity.mainHandler = mainHandler;
    }

    /**
     * Only the "exit" message is acted on, by finishing the activity; every message returns null.
     */
    @Override
    public Object onMessage(String id, Object data) {
        LOG.d(TAG, "onMessage(" + id + "," + data + ")");
        if ("exit".equals(id)) {
            super.finish();
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * Forwards the result to the last plugin registered; the callback stays set afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = this.activityResultCallback;
        if(callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Makes the next onPause or onBackPressed run the cleaner synchronously on the calling thread.
     */
    public void setActivityToBeDestroyed() {
        this.isActivityToBeDestroyed = true;
    }

    /**
     * Starts as the device's natural orientation from getDeviceDefaultOrientation, which decides
     * which listener is built; afterwards the listener overwrites it with each orientation it
     * requests.
     */
    private int currentOrientation;
    /**
     * Orientations the current page allows; while null no rotation branch applies, so the screen
     * stays as it is.
     */
    private PageOrientation lockedToOrientation;
    private OrientationEventListener orientationEventListener;
    /**
     * Phones are pinned to portrait at once; tablets start from the current display rotation. The
     * listener then maps sensor angles in four 90-degree sectors to requested orientations, acting
     * only on sectors the lock allows, and resizes the web view to match.
     */
    private void configureOrientationEventListener() {
        // Detect the users device default orientation . either default to  portrait mode or Landscape mode
        currentOrientation = getDeviceDefaultOrientation();
        DeviceClassification deviceType = getDeviceClassification(ScreenUtility.getMinimumScreenWidthDp(this));

        if (deviceType == DeviceClassification.DEVICE_PHONE) {
            this.deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            this.setRequestedOrientation(this.deviceScreenOrientation);
        } else {
            deviceScreenOrientation = screenOrientation();
        }

        //Create orientation listener based on the user device type
        if (currentOrientation == 1)

        {
            /******************* Code Related to update the orientation changes *********************/
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {



                    // Ignore device orientation transitions while the keyboard is shown.
                    if (wasOpened) {
                        return;
                    }

                    // Nothing happens until an edition is displayed, nor while the web view
                    // manager is animating, so a rotation does not cut into an animation.
                    if (webviewManager == null || currentDisplayedEditionOrientation == null || webviewManager.isAnimating()) {
                        return;
                    }

                    // normal Portrait
                    if (orientation >= 315 && orientation <= 360 || orientation >= 0 && orientation <= 44) {
                        if (lockedToOrientation == PageOrientation.Portrait ||
                                lockedToOrientation == PageOrientation.Both) {

                            FlipletActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                            webviewManager.changeWebviewDimensions(PageOrientation.Portrait);

                            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        }
                    }
                    // Landscape left
                    else if (orientation >= 45 && orientation <= 134) {
                        if (lockedToOrientation == PageOrientation.Landscape ||
                                lockedToOrientation == PageOrientation.Both) {

                            webviewManager.changeWebviewDimensions(PageOrientation.Landscape);

                            currentOrientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            FlipletActivity.this.setRequestedOrientation(currentOrientation);

                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        }
                    }
                    // upside down portrait
                    else if (orientation >= 135 && orientation <= 224) {
                        if (lockedToOrientation == PageOrientation.Portrait ||
                                lockedToOrientation == PageOrientation.Both) {

                            FlipletActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                            webviewManager.changeWebviewDimensions(PageOrientation.Portrait);

                            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }
                    }
                    //  Landscape right
                    else if (orientation >= 225 && orientation <= 314) {
                        if (lockedToOrientation == PageOrientation.Landscape
                                || lockedToOrientation == PageOrientation.Both) {

                            webviewManager.changeWebviewDimensions(PageOrientation.Landscape);

                            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            FlipletActivity.this.setRequestedOrientation(currentOrientation);

                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        }
                    }
                }
            };
            /******************* End orientation change code *********************/

        } else if (currentOrientation == 0) {



            /******************* Code Related to update the orientation changes *********************/
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {


                    // Ignore device orientation transitions while the keyboard is shown.
                    if (wasOpened) {
                        return;
                    }

                    if (webviewManager== null || currentDisplayedEditionOrientation== null) {
                        return;
                    }


                    if (orientation >= 315 && orientation <= 360 || orientation >= 0 && orientation <= 44) {
                        if (lockedToOrientation == PageOrientation.Landscape ||
                                lockedToOrientation == PageOrientation.Both) {

                            webviewManager.changeWebviewDimensions(PageOrientation.Landscape);

                            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            FlipletActivity.this.setRequestedOrientation(currentOrientation);

                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        }
                    }
                    else if (orientation >= 45 && orientation <= 134) {
                        if (lockedToOrientation == PageOrientation.Portrait ||
                                lockedToOrientation == PageOrientation.Both) {

                            FlipletActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                            webviewManager.changeWebviewDimensions(PageOrientation.Portrait);

                            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                            }
                    }
                    else if (orientation >= 135 && orientation <= 224) {
                        if (lockedToOrientation == PageOrientation.Landscape ||
                                lockedToOrientation == PageOrientation.Both) {

                            webviewManager.changeWebviewDimensions(PageOrientation.Landscape);

                            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            FlipletActivity.this.setRequestedOrientation(currentOrientation);

                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                        }
                    }
                    else if (orientation >= 225 && orientation <= 314) {
                        if (lockedToOrientation == PageOrientation.Portrait ||
                                lockedToOrientation == PageOrientation.Both) {


                            FlipletActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                            webviewManager.changeWebviewDimensions(PageOrientation.Portrait);

                            currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }
                    }
                }
            };
            /******************* End orientation change code *********************/
        }

        // getDeviceDefaultOrientation only returns 0 or 1, so one of the two branches has always
        // assigned the listener by now.
        orientationEventListener.enable(); // Enable the OrientationEventListener

    }

    private void initWIPWebservice() {
        wipWebservice = new WIPWebservice();
        wipWebservice.setContext(this);
    }

    public HashMap<String,String> getStoredData() {
        return storedData;
    }

    public void setStoredData(HashMap<String,String> storedData) {
        this.storedData=storedData;
    }



    /**
     * Translates the display rotation into an ActivityInfo orientation relative to
     * currentOrientation. Portrait-natural devices map 0, 90, 180 and 270 degrees to portrait,
     * landscape, reverse portrait and reverse landscape; otherwise 0 is landscape, 90 reverse
     * portrait, 180 reverse landscape and 270 portrait. Example: a landscape-natural tablet at
     * ROTATION_90 gives reverse portrait.
     */
    public int screenOrientation() {
        final WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_0:
                default:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_90:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_0:
                default:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return screenOrientation;
    }

    public String getApplicationMode() {
        return applicationMode;
    }

    public void setApplicationMode(String applicationMode) {
        this.applicationMode = applicationMode;
    }


    private ProgressDialog installEditionProgressDialog;
    private FrameLayout webviewFrameLayout;
    private Edition defaultEdition;
    private JSONObject defaultJS;
    private Object keepRunning;

    /**
     * Infers the natural orientation from the rotation and the current configuration together: a
     * landscape configuration at 0 or 180 degrees, or a portrait one at 90 or 270, means the
     * device is landscape-natural. Example: a device at ROTATION_90 reporting portrait is
     * landscape-natural.
     */
    private int getDeviceDefaultOrientation() {
        WindowManager windowManager =  (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Configuration config = this.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // the device's natural orientation is landscape:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else if ((rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Copies from the assets each edition's preloaded <id>.zip unless that edition is already
     * installed at the same or a newer public time, then counts html entries in every plain file
     * directly inside the parent of the bundles directory and returns that count.
     */
    private int copyBundles(ArrayList<Edition> editions) {

        int totalimgs = 0;
        // Copy edition bundles to external storage
        File copyDestinationDirectory = FlipletActivity.this.getExternalFilesDir(FlipletActivity.this.getString(R.string.bundlesDirectory));
        String destinationDirectory = copyDestinationDirectory.getAbsolutePath();

        for (Edition edition : editions) {

            // Copy edition bundle from assets to external storage.
            if (FlipletActivity.this.getEditionManager().isInstalled(edition.getEditionId()) &&
                    (FlipletActivity.this.getEditionManager().getEditionInformation(edition.getEditionId()).getEditionExternalTimePublic()
                            >=
                            edition.getEditionExternalTimePublic())) {
                // Equal public times count as up to date, so only a strictly newer preloaded
                // bundle is copied over an installed edition.
                continue;
            }
            String copiedFileName = edition.getEditionId() + ".zip";
            String source = "preloaded/" + copiedFileName;
            String destinationFileName = destinationDirectory + copiedFileName;
            FileUtility.copyFileFromAsset(FlipletActivity.this, source, destinationFileName);

        }

        // Count the html pages in the copied bundles
        File folder = new File(destinationDirectory);
        // The scan covers the parent of the bundles directory and skips subdirectories.
        folder = folder.getParentFile();
        // The whole entry name has to match, so only top-level names of letters, digits and
        // underscores followed by one character and html count; index.html and page_2.html count,
        // pages/a.html does not.
        String pattern= "[a-zA-Z0-9_]*.html";
        Pattern p = Pattern.compile(pattern);
        ZipFile zipFile = null;
        for (final File listOfFile : folder.listFiles()) {
            if (!listOfFile.isDirectory()) {
                try {
                    zipFile = new ZipFile(listOfFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while(entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();

                    if(!entry.isDirectory() && p.matcher(entry.getName()).matches()){
                        totalimgs=totalimgs+1;
                    }
                }
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }}
        return totalimgs;
    }

    public boolean isActivityPaused() {
        return isActivityPaused;
    }

    public PageOrientation getCurrentDisplayedEditionOrientation() {
        return this.currentDisplayedEditionOrientation;
    }

    public void setLockOrientation(PageOrientation orientation) {
        this.lockedToOrientation = orientation;
    }

    public void setDefaultEdition(Edition defaultEdition) {
        this.defaultEdition = defaultEdition;
    }

    public JSONObject getDefaultJS() {
        return this.defaultJS;
    }

    public void setDefaultJS(JSONObject defaultJS) {
        this.defaultJS = defaultJS;
    }

    /**
     * The progress change is posted to the UI thread; nothing happens until the progress bar has
     * been looked up.
     */
    private void incrementImageCachingProgress() {
        if (imageCachingProgressBar != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageCachingProgressBar.incrementProgressBy(1);
                }
            });
        }
    }

    /**
     * Orders commands by their numeric priority, ascending, so the PriorityBlockingQueue hands out
     * the smallest value first. Example: priorities 1 and 3 compare as -1, putting 1 ahead of 3.
     */
    private class ComparePriority<T extends WIPCommand> implements Comparator<T> {

        @Override
        public int compare(T o1, T o2) {
            int compare = -1;

            if (o1.getPriority().getPriority() >= o2.getPriority().getPriority()) {
                if (o1.getPriority().getPriority() == o2.getPriority().getPriority()) {
                    compare = 0;
                } else if (o1.getPriority().getPriority() > o2.getPriority().getPriority()) {
                    compare = 1;
                }
            }

            return compare;
        }

    }

    /**
     * Work queue of the shared thread pool, initial capacity 20 and unbounded. Waiting tasks are
     * reordered by ComparePriority, so each one must be a WIPCommand for the comparator's cast to
     * succeed.
     */
    private final PriorityBlockingQueue<Runnable> priorityQueue = new PriorityBlockingQueue<Runnable>(20, new ComparePriority());


    /**
     * Installs preloaded editions on first run or when newer bundles ship, off the UI thread and
     * with every view change posted through runOnUiThread; it returns only once each edition has
     * been installed or skipped and the default edition's snapshots are done.
     */
    private class InstallEditionAsyncTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            // Views are looked up and inflated here but only changed inside runOnUiThread blocks.
            webviewFrameLayout = ((FrameLayout) findViewById(R.id.fliplet_frame_layout));
            // Define the custom dialog
            imageProgressLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.image_caching_progress_dialog, null);

            //Add the image branding if there is a delay
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView coverImage = (ImageView) imageProgressLayout.findViewById(R.id.coverImage);
                    FlipletBitmapFactory flipletBitmapFactory = new FlipletBitmapFactory(FlipletActivity.this);
                    coverImage.setImageBitmap(flipletBitmapFactory.loadBitmap());



                    imageCachingProgressBar = (ProgressBar) imageProgressLayout.findViewById(R.id.progressBar);
                    progressStatus = (TextView) imageProgressLayout.findViewById(R.id.status);
                    imageCachingProgressBar.setProgress(0);
                    int color = 0xFF444444;
                    imageCachingProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    imageCachingProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            });

            // Computed once so all snapshot callbacks use the same phone or tablet decision.
            final DeviceClassification device = getDeviceClassification(ScreenUtility.getMinimumScreenWidthDp(FlipletActivity.this));

            //This line loads Default.js which contains Default Edition HTML File and its corresponding Edition Information
            String defaultJsonString = loadJSONFromAsset("Default");
            String preloadedJsonString = loadJSONFromAsset("Preloaded");


            final EditionJSON editionJSON = new EditionJSON(FlipletActivity.this);
            editionJSON.fromJSON(defaultJsonString);
            // Default.js is parsed first and the first edition in the resulting list becomes the
            // default; Preloaded.js is parsed only when present and non-empty.
            if (preloadedJsonString != null && preloadedJsonString.length() > 0) {
                editionJSON.fromJSON(preloadedJsonString);
            }


            FlipletActivity.this.defaultEdition = editionJSON.getEditions().get(0);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // totalImages is still 0 here; the real maximum is set again after counting
                    // below.
                    getSnapshotManager().layoutForWebviews.setAlpha(1);

                    imageCachingProgressBar.setMax(totalImages);
                }
            });

            GlobalApplicationVariables.DEFAULT_EDITION_ID = FlipletActivity.this.defaultEdition.getEditionId();

            // One count per edition: editions already up to date count down at once, the others
            // when their install callback finishes.
            final CountDownLatch installationSignal = new CountDownLatch(editionJSON.getEditions().size());

            // Copy edition bundles to external storage
            File copyDestinationDirectory = FlipletActivity.this.getExternalFilesDir(FlipletActivity.this.getString(R.string.bundlesDirectory));
            String destinationDirectory = copyDestinationDirectory.getAbsolutePath();


            ArrayList<Edition> defaultEditionList = new ArrayList<Edition>(1);
            defaultEditionList.add(defaultEdition);

            // The count returned after copying the default bundle becomes totalImages; the second
            // call copies the remaining bundles and its count is discarded.
            totalImages=copyBundles(defaultEditionList);

            copyBundles(editionJSON.getEditions());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageCachingProgressBar.setMax(totalImages);
                }
            });

            for (final Edition edition : editionJSON.getEditions()) {

                // Same up-to-date test as in copyBundles; such editions are neither saved again
                // nor reinstalled.
                if (FlipletActivity.this.getEditionManager().isInstalled(edition.getEditionId()) &&
                        (FlipletActivity.this.getEditionManager().getEditionInformation(edition.getEditionId()).getEditionExternalTimePublic()
                                >=
                                edition.getEditionExternalTimePublic())) {
                    installationSignal.countDown();
                    continue;
                }

                //Save edition information
                FlipletActivity.this.getEditionManager().saveEdition(edition);

                String copiedFileName = edition.getEditionId() + ".zip";
                String source = "preloaded/" + copiedFileName;
                String destinationFileName = destinationDirectory + copiedFileName;

                File copyFile = new File(copyDestinationDirectory, copiedFileName);

                if (!copyFile.exists()) {
                    try {
                        copyFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }

                //Copy editions from assets to external storage
                FileUtility.copyFileFromAsset(FlipletActivity.this, source, destinationFileName);



                // Runs when the edition manager reports the install. For the default edition it
                // first snapshots every page and blocks until all snapshots report back; every
                // edition then counts installationSignal down.
                AsyncCommandResponder callbackResponder = new AsyncCommandResponder() {
                    @Override
                    public Object call() throws Exception {

                        // Snapshots are generated for all pages of the default edition only.
                        if (edition.getEditionId() == FlipletActivity.this.defaultEdition.getEditionId()) {

                            // If the Edition supports both orientations, then we should show both portrait and landscape version.
                            // Else, show the one corresponding to its edition orientation.
                            // If the user's device is a phone, then landscape is already covered by portrait.
                            ArrayList<PageOrientation> pageOrientations = new ArrayList<PageOrientation>();

                            // A phone snapshots portrait only; a tablet snapshots the edition's
                            // declared orientation, or both for Both. Example: a Both edition of
                            // 10 pages on a tablet needs 20 snapshots.
                            if (device == DeviceClassification.DEVICE_PHONE) {
                                pageOrientations.add(PageOrientation.Portrait);
                            } else {
                                PageOrientation pageOrientation = PageOrientation.getEnum(edition.getEditionOrientation());
                                if (pageOrientation.equals(PageOrientation.Both)) {
                                    pageOrientations.add(PageOrientation.Portrait);
                                    pageOrientations.add(PageOrientation.Landscape);
                                } else {
                                    pageOrientations.add(pageOrientation);
                                }

                            }


                            final List<String> editionURLs = FlipletActivity.this.getEditionManager().getPageURLS(edition.getEditionId());

                            // Sized as pages times orientations so await returns only after every
                            // snapshot callback has run.
                            final CountDownLatch editionSnapshotsCompleteSignal = new CountDownLatch(editionURLs.size() * pageOrientations.size());

                            for (String url : editionURLs) {

                                for (PageOrientation snapshotPageOrientation : pageOrientations) {
                                    //Show the progress layout on the UI thread
                                    FlipletActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The progress layout is added unless it already sits
                                            // at index 1 or later in the frame.
                                            if (webviewFrameLayout.indexOfChild(imageProgressLayout) <= 0) {
                                                webviewFrameLayout.addView(imageProgressLayout);
                                            }
                                        }
                                    });

                                    FlipletActivity.this.snapshotManager.createSnapshot(url, snapshotPageOrientation, new AsyncCommandResponder() {
                                        @Override
                                        public Object call() throws Exception {
                                            // The status text uses the progress before this
                                            // snapshot's increment plus one, so the first snapshot
                                            // shows "Optimising 1 of N screens".
                                            progressStatus.setText("Optimising " + (imageCachingProgressBar.getProgress()+1)+ " of " + totalImages + " screens");
                                            incrementImageCachingProgress();
                                            editionSnapshotsCompleteSignal.countDown();
                                            return null;
                                        }
                                    });

                                }
                            }
                            // Blocks the install callback's thread until every snapshot of this
                            // edition has finished.
                            editionSnapshotsCompleteSignal.await();

                        }
                        installationSignal.countDown();

                        return false;
                    }
                };
                // The same responder is passed as both callback arguments of install.
                FlipletActivity.this.getEditionManager().install(edition.getEditionId(), destinationFileName, callbackResponder, callbackResponder);
            }

            if (editionJSON.getEditions().size() > 0) {
                try {
                    // Holds this background thread until every edition has counted down, so
                    // onPostExecute only runs after all installs.
                    installationSignal.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Set only after the wait, so WIP commands and page loads see the activity as ready
            // once every install has finished.
            isActivityReady = true;



            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            FlipletActivity.this.loadDefaultPage(new AsyncCommandResponder() {
                @Override
                public Object call() throws Exception {
                    FlipletActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (installEditionProgressDialog != null && installEditionProgressDialog.isShowing()) {
                                installEditionProgressDialog.hide();
                            }
                        }
                    });

                    return null;
                }
            });

        }

    }
    /**
     * Order matters: the pool exists before any manager uses it, setContentView precedes
     * super.init and the managers that look up layout views, and the install task starts last,
     * once every manager is in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiChangeListener();
        int threadSize = getResources().getInteger(R.integer.WIPThreadPoolSize);
        // Core and maximum size are equal, so the pool keeps a fixed number of threads and further
        // tasks wait in priorityQueue in priority order; the 10 second keep-alive only affects
        // threads above the core size.
        threadPool = new ThreadPoolExecutor(threadSize, threadSize, 10, TimeUnit.SECONDS, priorityQueue);
        // Runs before setContentView; it reads screen width and rotation, not views.
        configureOrientationEventListener();
        initApplicationInformationManager();

        // Initialise values such as Screen Widths, Screen Density etc
        GlobalApplicationVariables.initValues(this);

        // Set the state of this flag to be false before we do anything else
        isActivityReady = false;

        // Initialise the progress dialog which will be displayed when the app is being installed for the first time
        installEditionProgressDialog = new ProgressDialog(this);
        installEditionProgressDialog.setMessage(getString(R.string.loading_message));
        installEditionProgressDialog.setCancelable(false);

        setContentView(R.layout.fliplet_layout);
        // super.init builds the Cordova web view through makeWebView, which looks up the view set
        // by setContentView just before.
        super.init();
        // Cordova's engine turns universal access on while it sets the page web view up.
        flipletWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        initEditionManager();

        initWebviewManager();
        initDownloadManager();
        initSnapshotManager();
        initCoverImagesDownloadManager();

        // Resizes the web view to the area left above the keyboard when it opens and back to its
        // own height when it closes.
        setKeyboardListener(new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                final View activityRootView = findViewById(R.id.flipletWebView);

                final Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                final int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                // Example: a root 2000 px tall and a 900 px difference lay the web view out 1100
                // px tall while the keyboard is visible.
                final int flipletWebViewHeight = visible ? activityRootView.getRootView().getHeight() - heightDiff : activityRootView.getHeight();

                // Resize the webview to the area left visible by the keyboard
                flipletWebView.layout(0, 0, activityRootView.getRootView().getWidth(), flipletWebViewHeight);
            }
        });

        // Installation runs in the background; isActivityReady turns true only when it has
        // finished.
        InstallEditionAsyncTask installEditionAsyncTask = new InstallEditionAsyncTask();
        installEditionAsyncTask.execute();
    }

}
