/*
 * Turns on the page navigator for the edition shown in the active webview, then answers the caller
 * with a success JSON. When enabling, it takes the edition from the current URL, lists that
 * edition's page URLs, picks one concrete orientation and collects a snapshot for each page before
 * handing everything to the webview manager. If the activity, its webview manager or the active
 * webview's URL tag is missing, the callback is never called.
 */
package com.quatevia.sharkfest.wipcommands;

import android.content.res.Configuration;

import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.manager.FlipletBitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class WIPCommandSetNavigatorEnabled extends WIPCommand {
    private boolean enable;

    @Override
    public void run() {
        if (flipletActivity != null &&
                flipletActivity.getWebviewManager() != null &&
                flipletActivity.getWebviewManager().getActiveWebview().getTag(R.string.webUrl) != null) {

            // Skip pages that belong to edition 0
            if (!flipletActivity.getWebviewManager().getActiveWebview().getTag(R.string.webUrl).toString().split("/")[0].equals("0") && enable) {
                // The edition id is the first path segment of the current URL, so "12/index.html"
                // gives "12". A non-numeric segment makes parseInt below throw.
                String currentLoadedPageUrl = flipletActivity.getWebviewManager().getCurrentURL();
                String editionId = currentLoadedPageUrl.split("/")[0];

                if (editionId.equals("0")) {
                    responseJSON.put("success", "TRUE");
                    if (callback != null) callback.success(getJSONResponseString());
                    return;
                }

                List<String> urls = flipletActivity.getEditionManager().getPageURLS(Integer.parseInt(editionId));
                List<FlipletBitmapFactory> snapshots = new ArrayList<>();

                PageOrientation pageOrientation = flipletActivity.getCurrentDisplayedEditionOrientation();

                // Both is resolved to the device's current orientation, so every snapshot is
                // fetched for a single concrete orientation. The stored value is the one the
                // view-edition command sets.
                if(pageOrientation.equals(PageOrientation.Both)){
                    if(flipletActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                        pageOrientation = PageOrientation.Portrait;
                    }else{
                        pageOrientation = PageOrientation.Landscape;
                    }
                }

                // Snapshots are added in the same order as urls, so the two lists stay
                // index-aligned.
                for (String url : urls) {
                    snapshots.add(flipletActivity.getSnapshotManager().getSnapshot(url, pageOrientation));
                }
                flipletActivity.getWebviewManager().enableNavigator(currentLoadedPageUrl, urls, snapshots, pageOrientation);
            }

            // Also reached when enable is false, so disabling reports success without changing the
            // navigator.
            responseJSON.put("success", "TRUE");
            if (callback != null) {
                callback.success(getJSONResponseString());
            }
        }
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
