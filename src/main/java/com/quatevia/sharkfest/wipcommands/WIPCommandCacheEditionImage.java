/*
 * Pre-renders page snapshots for a set of editions while a progress overlay is shown; all view
 * changes are posted through runOnUiThread. A first pass collects each edition's page URLs and the
 * orientations to snapshot, locks the activity's orientation for single-orientation editions, and
 * adds up the total for the progress bar. A second pass requests one snapshot per URL and
 * orientation and blocks on a latch until each one ends. It then reports success and, unless
 * triggered directly, removes the overlay and loads the default page. setHandleIds and
 * setFlipletActivity must be called before run().
 */
package com.quatevia.sharkfest.wipcommands;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatevia.sharkfest.GlobalApplicationVariables;
import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.dimension.ScreenUtility;
import com.quatevia.sharkfest.enums.DeviceClassification;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.manager.FlipletBitmapFactory;
import com.quatevia.sharkfest.model.Edition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class WIPCommandCacheEditionImage extends WIPCommand {

    /**
     * The editions to cache, keyed by handle id; run() iterates this list, so it must be set
     * first.
     */
    private List<Integer> handleIds;
    private FrameLayout webviewFrameLayout;
    private FrameLayout imageProgressLayout;
    private ProgressBar imageCachingProgressBar;
    /**
     * The number of snapshots expected across all editions; it is the progress bar's maximum and
     * also shows when the last snapshot is done.
     */
    private int totalImages=0;
    private TextView progressStatus;
    /**
     * When true, the overlay is left in place and the default page is not loaded after caching.
     */
    private boolean triggeredDirectly=false;


    /**
     * Both maps are keyed by handle id and filled in the first pass, so the second pass can reuse
     * them without asking the edition manager again.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, ArrayList<String>> editionURLs = new HashMap<Integer, ArrayList<String>>();

    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, ArrayList<PageOrientation>> editionPageOrientations = new HashMap<Integer, ArrayList<PageOrientation>>();
    @Override
    public void run() {
        webviewFrameLayout= (FrameLayout)flipletActivity.findViewById(R.id.fliplet_frame_layout);
        imageProgressLayout = (FrameLayout) flipletActivity.getLayoutInflater().inflate(R.layout.image_caching_progress_dialog,null);

        //Setting the flipbook image, with default onclick listener
        final ImageView coverImage = (ImageView) imageProgressLayout.findViewById(R.id.coverImage);
        coverImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("Image Clicked", "Image Clicked");
            }
        });
        coverImage.setImageBitmap(new FlipletBitmapFactory(flipletActivity).loadBitmap());

        imageCachingProgressBar =(ProgressBar) imageProgressLayout.findViewById(R.id.progressBar);
        progressStatus = (TextView) imageProgressLayout.findViewById(R.id.status);
        imageCachingProgressBar.setProgress(0);


        for (final Integer handleId : handleIds)  {
            final ArrayList<String> urlList = flipletActivity.getEditionManager().getPageURLS(handleId);
            editionURLs.put(handleId, urlList);
            Edition edition = flipletActivity.getEditionManager().getEditionInformation(handleId);
            final ArrayList<PageOrientation> pageOrientations = new ArrayList<PageOrientation>();
            final PageOrientation pgOrtn = PageOrientation.getEnum(edition.getEditionOrientation());
            final DeviceClassification device= flipletActivity.getDeviceClassification(ScreenUtility.getMinimumScreenWidthDp(flipletActivity));
            // An edition marked Both gets Portrait and Landscape on any device; otherwise a phone
            // gets Portrait only, and other devices get the edition's own orientation.
            if(pgOrtn.equals(PageOrientation.Both)){

                pageOrientations.add(PageOrientation.Portrait);
                pageOrientations.add(PageOrientation.Landscape);

            }else{

                if(device == DeviceClassification.DEVICE_PHONE){
                    pageOrientations.add(PageOrientation.Portrait);
                }else{
                    pageOrientations.add(pgOrtn);
                }


                // For single-orientation editions, the activity is locked to match: Landscape on
                // devices other than phones, Portrait otherwise, keeping the reverse variant if
                // the screen is already reversed. The lock is queued on the UI thread and may take
                // effect after the loop has moved on.
                flipletActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run(){

                        if(pgOrtn.name().equals("Landscape") && device != DeviceClassification.DEVICE_PHONE){
                            if(flipletActivity.screenOrientation()==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
                                flipletActivity.setLockOrientation(PageOrientation.Landscape);
                                flipletActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }else{
                                flipletActivity.setLockOrientation(PageOrientation.Landscape);
                                flipletActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                        else {
                            if(flipletActivity.screenOrientation()==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
                                flipletActivity.setLockOrientation(PageOrientation.Portrait);
                                flipletActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            }else{
                                flipletActivity.setLockOrientation(PageOrientation.Portrait);
                                flipletActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }

                    }
                });

            }
            editionPageOrientations.put(handleId, pageOrientations);
            // For example, an edition of 10 URLs marked Both adds 20, and a Landscape edition on a
            // phone adds 10.
            totalImages = totalImages + (pageOrientations.size() * urlList.size());

        }

        imageCachingProgressBar.setMax(totalImages);
        // Both the indeterminate and the determinate drawables get the same colour tint.
        imageCachingProgressBar.getIndeterminateDrawable().setColorFilter(0xFF444444, android.graphics.PorterDuff.Mode.SRC_IN);
        imageCachingProgressBar.getProgressDrawable().setColorFilter(0xFF444444, android.graphics.PorterDuff.Mode.SRC_IN);

        flipletActivity.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // The snapshot manager's webview layout is made fully opaque before snapshotting
                // starts.
                flipletActivity.getSnapshotManager().layoutForWebviews.setAlpha(1.0f);
            }});

        for (final Integer handleId : handleIds)  {

            ArrayList<String> urlList = editionURLs.get(handleId);
            List<PageOrientation> pageOrientations = editionPageOrientations.get(handleId);

            for (final String url : urlList)
            {
                for (final PageOrientation snapshotPageOrientation : pageOrientations)
                {
                    Log.e("snapShots", "snapShots"+snapshotPageOrientation);
                    flipletActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {

                            // The overlay is added when indexOfChild reports it as absent, but
                            // never for the default edition, so caching the default edition shows
                            // no overlay.
                            if(webviewFrameLayout.indexOfChild(imageProgressLayout)<=0 && !handleId.equals(GlobalApplicationVariables.DEFAULT_EDITION_ID)){

                                webviewFrameLayout.addView(imageProgressLayout);

                            }


                            // Progress is read on the UI thread; after 3 of 20 snapshots it shows
                            // "Optimising 4 of 20 screens".
                            progressStatus.setText("Optimising "+(imageCachingProgressBar.getProgress()+1)+" of "+totalImages+" screens");


                        }});
                    Log.e("snapshotting the urls", "snapShotting urls");

                    flipletActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });

                    // A fresh latch per snapshot makes the loop wait for createSnapshot's
                    // callback, so snapshots run strictly one at a time. A request refused because
                    // the same snapshot is still being taken counts as done.
                    final CountDownLatch snapshotCompletionSignal = new CountDownLatch(1);
                    boolean requested = flipletActivity.getSnapshotManager().createSnapshot(url, snapshotPageOrientation, new AsyncCommandResponder() {

                        @Override
                        public Object call() throws Exception {

                            incrementImageCachingProgress();
                            snapshotCompletionSignal.countDown();

                            return true;
                        }

                    });
                    // Without this, a refused request would leave the latch at one, and await
                    // would block this thread forever.
                    if (!requested) {
                        incrementImageCachingProgress();
                        snapshotCompletionSignal.countDown();
                    }
                    try {
                        // An interrupt here skips the cache clearing and the final check for this
                        // snapshot and moves on to the next one.
                        snapshotCompletionSignal.await();
                        //Clearing WebView cache after every page snapshot
                        flipletActivity.getSnapshotManager().webView.post(new Runnable() {
                            @Override
                            public void run() {
                                flipletActivity.getSnapshotManager().webView.clearCache(true);
                            }
                        });
                        // Increments are posted to the UI thread, so this sees only the ones
                        // already applied; once the bar reaches totalImages, the snapshot manager
                        // loads its dummy page.
                        if(imageCachingProgressBar.getProgress()==totalImages){

                            flipletActivity.getSnapshotManager().loadDummyPage();

                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }
            }


        }
        // Success is reported as the string "TRUE" once every snapshot has completed or been
        // refused.
        responseJSON.put("success", "TRUE");
        if(callback != null){
            callback.success(getJSONResponseString());
        }

        // The overlay is removed both before loadDefaultPage and in its completion responder;
        // removeView has no effect on a view that is no longer a child.
        if(!triggeredDirectly) {
            flipletActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    webviewFrameLayout.removeView(imageProgressLayout);

                    flipletActivity.loadDefaultPage( new AsyncCommandResponder(){
                        @Override
                        public Object call() throws Exception{
                            flipletActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    webviewFrameLayout.removeView(imageProgressLayout);
                                }
                            });
                            return null;
                        }
                    });
                }
            });
        }

    }

    public void setHandleIds(List<Integer> handleIds) {
        this.handleIds = handleIds;
    }

    /**
     * The null check covers calls made before run() has set up the bar; each call posts a single
     * increment to the UI thread.
     */
    private void incrementImageCachingProgress(){

        if (imageCachingProgressBar != null) {

            flipletActivity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    imageCachingProgressBar.incrementProgressBy(1);


                }
            });

        }

    }

    /**
     * Nothing clears this flag, so once it is set it holds for the life of the command.
     */
    public void setTriggeredDirectly() {
        this.triggeredDirectly = true;
    }
}
