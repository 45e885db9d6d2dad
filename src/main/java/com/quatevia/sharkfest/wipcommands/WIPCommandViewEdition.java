/*
 * Opens one page of an edition in the active webview. It checks that the edition has pages, that
 * the page index exists and that the edition information is known, and answers each failure with a
 * FALSE message. Before loading, it records the edition's orientation on the activity and, if the
 * edition has no snapshots yet, runs the edition-image caching command synchronously. The load
 * gets the stored snapshot for the page. When loading completes, the download entry for the
 * edition is removed, the page's callbackWhenSnapshotFinished meta script is run, and success is
 * reported.
 */
package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.enums.PageAnimation;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.manager.FlipletBitmapFactory;
import com.quatevia.sharkfest.model.Edition;

import java.util.ArrayList;
import java.util.List;

public class WIPCommandViewEdition extends WIPCommand {
    /**
     * Edition handle used both for the page URL lookup and for the edition information.
     */
    private int handleId;
    /**
     * Zero-based index into the edition's page URLs.
     */
    private int pageNo;
    private String animation;

    @Override
    public void run() {
        ArrayList<String> urlList = flipletActivity.getEditionManager().getPageURLS(handleId);
        if(urlList != null && urlList.size() > 0){
            // Only the upper bound is checked. A negative pageNo passes and makes urlList.get
            // throw below.
            if (pageNo >= urlList.size()) {
                responseJSON.put("success", "FALSE");
                responseJSON.put("message", "Unknown Page");

                if (callback != null) {
                    callback.success(getJSONResponseString());
                }
            } else {
                Edition edition = flipletActivity.getEditionManager().getEditionInformation(handleId);
                if (edition == null) {
                    responseJSON.put("success", "FALSE");
                    responseJSON.put("message", "Unknown Edition");

                    if (callback != null) {
                        callback.success(getJSONResponseString());
                    }
                } else {
                    PageAnimation pageAnimation = PageAnimation.getEnum(animation);

                    PageOrientation pageOrientation = PageOrientation.getEnum(edition.getEditionOrientation());

                    List<PageOrientation> pageOrientations = new ArrayList<>();

                    PageOrientation pgOrtn = PageOrientation.getEnum(edition.getEditionOrientation());
                    // Stored so the navigator command can read it and resolve Both to the device
                    // orientation.
                    flipletActivity.setCurrentDisplayedEditionOrientation(pgOrtn);

                    if(pgOrtn.equals(PageOrientation.Both)){
                        pageOrientations.add(PageOrientation.Portrait);
                        pageOrientations.add(PageOrientation.Landscape);
                    }else{
                        pageOrientations.add(pgOrtn);
                    }

                    // Runs the caching command inline on this thread for just this handle, so the
                    // snapshot lookup below sees its result.
                    if(!flipletActivity.getSnapshotManager().doesSnapshotForEditionExists(handleId)){
                        ArrayList<Integer> handleIds = new ArrayList<>();
                        handleIds.add(handleId);
                        WIPCommandCacheEditionImage wipCommandCacheEditionImage = new WIPCommandCacheEditionImage();
                        wipCommandCacheEditionImage.setFlipletActivity(flipletActivity);
                        wipCommandCacheEditionImage.setHandleIds(handleIds);
                        wipCommandCacheEditionImage.setTriggeredDirectly();
                        wipCommandCacheEditionImage.run();
                    }

                    String url = urlList.get(pageNo);
                    // The snapshot is looked up with the edition's own orientation, which may be
                    // Both.
                    FlipletBitmapFactory bitmapFactory = flipletActivity.getSnapshotManager().getSnapshot(url, pageOrientation);

                    AsyncCommandResponder pageLoadCompleteResponder = new AsyncCommandResponder() {
                        @Override
                        public Object call() throws Exception {
                            flipletActivity.getDownloadManager().removeDownloadInfo(handleId);

                            flipletActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Evaluates the content of the first meta tag named
                                    // callbackWhenSnapshotFinished. With no such tag, it evaluates
                                    // an empty string, which does nothing.
                                    flipletActivity.getWebviewManager().getActiveWebview().loadUrl(
                                            "javascript:function getMetaTag() { var m = document.getElementsByTagName('meta');" +
                                                    "for (var i in m) {  if (m[i].name == 'callbackWhenSnapshotFinished') {return m[i].content;}} " +
                                                    "return ''; }eval(getMetaTag());");
                                }
                            });

                            responseJSON.put("success", "TRUE");

                            if (callback != null) {
                                callback.success(getJSONResponseString());
                            }

                            return true;
                        }
                    };

                    flipletActivity.getWebviewManager().loadUrl(url, pageOrientation, pageAnimation, bitmapFactory, pageLoadCompleteResponder);
                }
            }
        }else{
            // A null or empty page list means the handle has no pages.
            responseJSON.put("success", "FALSE");
            responseJSON.put("message", "Unknown Editions");

            if (callback != null) {
                callback.success(getJSONResponseString());
            }
        }


    }

    public void setHandleId(int editonHandleId) {
        this.handleId = editonHandleId;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }
}
