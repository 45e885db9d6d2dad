/*
 * Replaces the stored snapshot of the active page with a fresh capture from the active webview,
 * keyed by its URL and the device's current orientation. It then reports success together with the
 * download list, even when no URL tag was set and nothing was captured.
 */
package com.quatevia.sharkfest.wipcommands;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.enums.PageOrientation;

public class WIPCommandUpdateSnapshot extends WIPCommand {

    @Override
    public void run() {
        if (flipletActivity.getWebviewManager().getActiveWebview().getTag(R.string.webUrl) != null) {
            String url = flipletActivity.getWebviewManager().getActiveWebview().getTag(R.string.webUrl).toString();

            Bitmap currentWebviewSnapshot = flipletActivity.getWebviewManager().getActiveWebviewSnapshot();
            PageOrientation pageOrientation;

            // Uses the device orientation rather than the edition's, so Both is never passed here.
            if(flipletActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                pageOrientation = PageOrientation.Portrait;
            }else{
                pageOrientation = PageOrientation.Landscape;
            }

            flipletActivity.getSnapshotManager().updateSnapshot(url, pageOrientation, currentWebviewSnapshot);
        }

        responseJSON.put("success", "TRUE");
        responseJSON.put("downloads", flipletActivity.getDownloadManager().getDownloadListStringArray());

        if (callback != null) {
            callback.success(getJSONResponseString());
        }
    }
}
