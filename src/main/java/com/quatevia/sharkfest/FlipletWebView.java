/*
 * Cordova-backed WebView that shows edition pages, turns on JavaScript and DOM storage, and routes
 * page navigation through its own WebViewClient. A page reports that it is ready by requesting the
 * onPageReady URL, and webviewDidFinishLoading answers by calling the AsyncCommandResponder stored
 * in the view's callbackId tag. Links that carry an animation parameter become
 * WIPCommandViewEdition commands, non-HTML file links open in another app, and web links open from
 * JavaScript in a new window. Full-screen video is laid over the active webview with orientation
 * unlocked, and the saved orientation is restored when the video is hidden. The hosting Context
 * must be a FlipletActivity, because several methods cast it.
 */
package com.quatevia.sharkfest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;
import com.quatevia.sharkfest.wipcommands.WIPCommandViewEdition;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

@SuppressLint("SetJavaScriptEnabled")
public class FlipletWebView extends SystemWebView {

    /**
     * Full-screen custom view currently shown over the active webview; onHideCustomView removes it
     * from that same parent.
     */
    private View videoView;
    private SystemWebViewEngine engine;

    /**
     * Builds new chrome and view clients from the current engine field, so each call replaces the
     * clients installed by any earlier call.
     */
    private void configureView(final Context context) {

        setVisibility(View.VISIBLE);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        final WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // The cast throws ClassCastException if the view was created with any other Context.
        final FlipletActivity flipletActivity = (FlipletActivity)context;

        setWebChromeClient(new SystemWebChromeClient(engine) {

            // Orientation lock in force when video went full screen, kept so onHideCustomView can
            // put it back.
            PageOrientation currentEditionOrientation;

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                FlipletWebView.this.videoView = view;
                view.setBackgroundColor(Color.parseColor("#000000"));
                // The video is added to the FrameLayout that holds the active webview, so it
                // covers the page; that parent must be a FrameLayout or the cast fails.
                final FrameLayout webManagerParent = (FrameLayout)flipletActivity.getWebviewManager().getActiveWebview().getParent();
                webManagerParent.addView(view);
                currentEditionOrientation = flipletActivity.getCurrentDisplayedEditionOrientation();
                // Unlocking lets the user rotate the device while the video plays.
                flipletActivity.setLockOrientation(PageOrientation.None);
                flipletActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            @Override
            public void onHideCustomView() {

                final FrameLayout webManagerParent = (FrameLayout)flipletActivity.getWebviewManager().getActiveWebview().getParent();
                webManagerParent.removeView(FlipletWebView.this.videoView);
                flipletActivity.setCurrentDisplayedEditionOrientation(currentEditionOrientation);
                flipletActivity.setLockOrientation(currentEditionOrientation);
                // Only Portrait and Landscape re-request a fixed orientation; any other saved
                // value leaves the activity's requested orientation unspecified.
                if (currentEditionOrientation.equals(PageOrientation.Portrait)) {
                    flipletActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (currentEditionOrientation.equals(PageOrientation.Landscape)) {
                    flipletActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });

        setWebViewClient(new SystemWebViewClient(engine) {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Page readiness is signalled through pugpig://onPageReady, handled in shouldOverrideUrlLoading
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The ready signal is consumed by returning true, so the webview never tries to
                // load this scheme itself.
                if (url != null && url.equals("pugpig://onPageReady")) {
                    webviewDidFinishLoading();
                    return true;
                }
                
                if (url.contains("animation=")) {
                    // The command runs only while no slide view exists; when one does, the link is
                    // still consumed by the return true below and nothing happens.
                    if (flipletActivity.getWebviewManager().getSlideView() == null) {
                        try {
                            // Expected form: .../<handleId>/<x>_<pageNo>.html?animation=...
                            String [] urlParts = url.split("\\?");
                            String [] folders = urlParts[0].split("/");
                            Integer handleId = Integer.parseInt(folders[folders.length-2]);
                            // Example: ".../12/page_3.html?animation=slide" gives handleId 12 from
                            // the second-last folder, pageNo 3 from the text after "_" in
                            // "page_3", and animation "slide" from the query.
                            Integer pageNo = Integer.parseInt(folders[folders.length-1].split(".html")[0].split("_")[1]);
                            String animation = splitQuery(urlParts[1]).get("animation");
                            WIPCommandViewEdition wipCommandViewEdition = new WIPCommandViewEdition();
                            wipCommandViewEdition.setAnimation(animation);
                            wipCommandViewEdition.setFlipletActivity(flipletActivity);
                            wipCommandViewEdition.setHandleId(handleId);
                            wipCommandViewEdition.setPageNo(pageNo);
                            wipCommandViewEdition.run();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                            // Any parse failure (no query part, no "_", a non-numeric folder)
                            // lands here and returns false, so the webview loads the URL normally.
                            return false;
                        }
                    }
                    return true;
                } else if (url.contains("http://") || url.contains("https://") || url.contains("file://")) {

                    if (url.contains("file://")) {

                        if (url.contains(".html")) {
                            return super.shouldOverrideUrlLoading(view, url);
                        }

                        String mimeType = getMimeType(url);
                        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url).toUpperCase();

                        getContext().getPackageManager();
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setType(mimeType);
                        try {
                            intent.setDataAndType(Uri.parse(url), mimeType);
                            // If no installed app handles the type, startActivity throws and the
                            // toast names the uppercased extension, e.g. "DOCX".
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "File format not supported. Please install an app to open " + fileExtension + " files.", Toast.LENGTH_LONG).show();
                        }

                    } else if (url.contains(".pdf")) {

                        // Remote PDFs open in a new window through a hosted document viewer, with
                        // the URL escaped so it cannot end the quoted JavaScript string.
                        loadUrl("javascript:window.open(encodeURI('https://docs.google.com/gview?embedded=true&url=" + escapeJavaScriptString(url) + "'), '_blank', 'location=yes,EnableViewPortScale=yes');");
                    } else {

                        // Other http and https links open through Cordova's InAppBrowser plugin;
                        // returning true below stops the webview itself from navigating.
                        loadUrl("javascript:cordova.InAppBrowser.open('" + escapeJavaScriptString(url) + "', '_blank', 'location=yes');");
                    }
                }
                else {

                    return super.shouldOverrideUrlLoading(view, url);
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.e("Webview Error", "" + errorCode + " - " + description + failingUrl);
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJavaScriptString(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled too, e.g. a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Splits a query into decoded key/value pairs in their original order; a repeated key keeps
     * its last value, and each pair must contain "=", as a pair without one makes substring throw.
     */
    private Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    /**
     * The back key goes to onKeyDown and onKeyUp below: SystemWebView would hand it to Cordova's
     * web history handling, and onKeyUp would never see it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Every action other than ACTION_UP, including key repeats, goes to onKeyDown.
            return event.getAction() == KeyEvent.ACTION_UP ? onKeyUp(event.getKeyCode(), event) : onKeyDown(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the activity is ready, the back key is always reported as handled, whatever branch
        // runs below.
        boolean returnValue = true;
        final FlipletActivity flipletActivity = (FlipletActivity)getContext();
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (flipletActivity.isActivityReady()) {

                // The order matters: loadPreviousPageInWebview both tests and steps back, so it
                // runs only when the active page has no loading flag, and the destroy check runs
                // only when no previous page was loaded.
                if (flipletActivity.getWebviewManager().getActiveWebview().getTag(R.string.loadingFlag) != null || flipletActivity.getWebviewManager().loadPreviousPageInWebview() || flipletActivity.isActivityToBeDestroyed()) {

                    // Page is still loading, a previous page was loaded in the webview, or activity is already being destroyed.
                    // - Do nothing
                } else {

                    // There is no previous page to load in the webview
                    // - Destroy activity
                    flipletActivity.setActivityToBeDestroyed();
                    // The flag is set before finish so that a second back press arriving before
                    // the activity closes falls into the do-nothing branch above.
                    flipletActivity.finish();
                }
            }
            else {

                // Before the activity is ready, the back key gets the default WebView handling.
                returnValue = super.onKeyUp(keyCode, event);
            }
        }
        else {

            returnValue = super.onKeyUp(keyCode, event);
        }

        return returnValue;
    }

    public void close() {

    }

    /**
     * An engine is stored only the first time, so later calls keep the first engine, but the
     * clients are rebuilt on every call.
     */
    public void init(Context context, SystemWebViewEngine engine) {
        if (this.engine == null) {
            this.engine = engine;
        }
        configureView(context);
    }

    public FlipletWebView(Context context) {
        super(context);

        // The engine field is still unset here, so clients built now get no engine until init
        // configures the view again.
        configureView(context);
    }

    public FlipletWebView(Context context, AttributeSet attributes) {
        // This constructor does not configure the view; init has to be called before the custom
        // clients are in place.
        super(context, attributes);
    }

    public void webviewDidFinishLoading() {
        ((FlipletActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    FlipletWebView.this.invalidate();
                    AsyncCommandResponder asyncCommandResponder = (AsyncCommandResponder) FlipletWebView.this.getTag(R.string.callbackId);
                    // If no responder was stored under callbackId, getTag returns null and the
                    // resulting exception is caught and printed below.
                    asyncCommandResponder.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void didFinishLoading() {

        FlipletActivity flipletActivity = (FlipletActivity)getContext();
        flipletActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Returns null when the URL has no extension or MimeTypeMap does not know the extension; the
     * Intent is then built with a null type.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
