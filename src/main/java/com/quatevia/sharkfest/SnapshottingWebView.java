/*
 * WebView that loads pages off screen and reports when a page is ready to be captured: DOM storage
 * and JavaScript are on, and after each page load a script is injected that waits for images
 * before signalling. The signal comes back as a request for the onPageReady URL, which
 * shouldOverrideUrlLoading catches and turns into a call to the AsyncCommandResponder stored in
 * the view's callbackId tag. The Context must be a FlipletActivity, because the ready callback is
 * posted to its UI thread.
 */
package com.quatevia.sharkfest;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;

public class SnapshottingWebView extends WebView {

    public SnapshottingWebView(final Context context) {
        super(context);

        setVisibility(View.VISIBLE);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        final WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);
        // File URLs cannot read content from other origins through this view.
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        this.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Once all images have loaded, signal readiness by navigating to pugpig://onPageReady
                final String injectObservers = "javascript:" +
                            "document.addEventListener('deviceready', function() {" +
                                "if (document.querySelector('[name=\\'delaySnapshotUntilReady\\']') === null || " +
                                    "'yes' !== document.querySelector('[name=\\'delaySnapshotUntilReady\\']').content.toLowerCase()) {" +
                                    "setTimeout(function() {" +

                                        "var injectNotification = function() {" +
                                            "var iframe = document.createElement('IFRAME');" +
                                            "iframe.setAttribute('src', 'pugpig://onPageReady');" +
                                            "iframe.setAttribute('style', 'position:absolute; top:0; left:0; width:0; height:0; border:none; margin:0');" +
                                            "document.documentElement.appendChild(iframe);" +
                                            "iframe.parentNode.removeChild(iframe);" +
                                            "iframe = null;" +
                                        "};" +

                                        "var onWindowLoaded = function() {" +
                                            "setTimeout(injectNotification, 0);" +
                                        "};" +

                                        "var onResourcesLoaded = function() {" +
                                            "setTimeout(onWindowLoaded, 0);" +
                                        "};" +

                                        "var trackImages = function() {" +
                                            "var images = document.querySelectorAll('img');" +
                                            "var elementsWithBkgImgs = document.querySelectorAll('[style*=\\'background-image\\'][style*=\\'url(\\']');" +
                                            "var totalImages = images.length + elementsWithBkgImgs.length;" +
                                            "var imageUrls = [];" +
                                            "for (var i = 0, l = images.length; i < l; i++) {" +
                                                "imageUrls.push(images[i].src);" +
                                            "}" +
                                            "for (var j = 0, m = elementsWithBkgImgs.length; j < m; j++) {" +
                                                "var path = elementsWithBkgImgs[j].style.backgroundImage;" +
                                                "imageUrls.push(path.substr(4, path.substr(4).length - 1));" +
                                            "}" +
                                            "if (imageUrls.length === 0) {" +
                                                "onResourcesLoaded();" +
                                            "}" +
                                            "var resourceLoadedCount = 0;" +
                                            "for (var x = 0, y = imageUrls.length; x < y; x++) {" +
                                                "var tempImg = document.createElement('IMG');" +
                                                "tempImg.onload = tempImg.onerror = function() {" +
                                                "resourceLoadedCount++;" +
	                                            "if (resourceLoadedCount >= totalImages) {" +
	                                            "onResourcesLoaded();" +
                                                "}" +
                                                "};" +
                                            "tempImg.src = imageUrls[x];" +
                                            "}" +
                                        "};" +

                                        "trackImages();" +

                                    "}, 0);" +
                                "}" +
                            "});";

                // The script runs on deviceready and does nothing if a meta named
                // delaySnapshotUntilReady has content "yes", in any case. Otherwise it gathers
                // every img src and inline background-image URL, loads each into a throwaway
                // image, and counts load and error events alike; with 2 images and 1 background
                // totalImages is 3, so the third event fires. For url(a.png), substr(4) is
                // "a.png)" of length 6, and keeping 5 characters gives "a.png". After two
                // zero-delay timeouts it adds and removes an iframe pointing at the ready URL.
                loadUrl(injectObservers);
            }

            // The iframe's request for the ready URL arrives here even though the iframe is
            // removed straight away.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean returnValue = true;

                // Returning true for the ready URL keeps the webview from loading that scheme.
                if (url != null && url.equals("pugpig://onPageReady")) {

                    webviewDidFinishLoading();
                }
                else
                {
                    // Every other URL gets WebViewClient's default decision.
                    returnValue = super.shouldOverrideUrlLoading(view, url);
                }

                return returnValue;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.e("Webview Error", "" + errorCode + " - " + description + failingUrl);
            }
        });
    }

    /**
     * Runs on the activity's UI thread. A missing callbackId tag ends in a caught and printed
     * exception, so the signal is then dropped without stopping the app.
     */
    public void webviewDidFinishLoading() {
        ((FlipletActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    SnapshottingWebView.this.invalidate();
                    AsyncCommandResponder asyncCommandResponder = (AsyncCommandResponder) SnapshottingWebView.this.getTag(R.string.callbackId);
                    asyncCommandResponder.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
