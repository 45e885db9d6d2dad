package com.quatevia.sharkfest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs FlipletActivity under Robolectric as Android would, and plays the host's part that
 * Robolectric lacks: when a web view of the app loads a page, it delivers the page-finished
 * callback and the ready signal the page's script sends (pugpig://onPageReady), and it talks to
 * the plugin through Cordova's bridge as cordova.js does. Used by the start (AppStart) and the
 * tests.
 */
public class AppDriver {

    /** One answer of the plugin to a call. */
    public static class Reply {
        public final String action;
        final String callbackId;
        public final boolean ok;
        public final String message;

        Reply(String action, String callbackId, boolean ok, String message) {
            this.action = action;
            this.callbackId = callbackId;
            this.ok = ok;
            this.message = message;
        }

        @Override
        public String toString() {
            return action + " " + (ok ? "OK" : "ERROR") + " " + message;
        }
    }

    public ActivityController<FlipletActivity> controller;
    public FlipletActivity activity;
    public final List<Reply> replies = new ArrayList<>();
    private final Consumer<String> out;
    private final Map<WebView, String> seenUrls = new IdentityHashMap<>();
    private final Map<String, String> actionsByCallbackId = new HashMap<>();
    private Object cordovaNative;
    private int bridgeSecret;
    private int callbackCount;
    /** Whether pages send their ready signal: in the page web view, in the snapshot web view. */
    public boolean pagesSignalReady = true;
    public boolean snapshotPagesSignalReady = true;
    /** Loads in the snapshot web view whose ready signal was held back. */
    public int heldSnapshotLoads;
    private int logsSeen;
    private String progress = "";
    /** The javascript: urls the app loaded into the page web view, in order. */
    public final List<String> scripts = new ArrayList<>();
    private View video;

    public AppDriver(Consumer<String> out) {
        this.out = out;
    }

    public AppDriver() {
        this(line -> { });
    }

    /** Creates, starts and resumes the activity, then waits for its first page. */
    public FlipletActivity start() {
        controller = Robolectric.buildActivity(FlipletActivity.class).setup();
        activity = controller.get();
        if (!waitUntil(this::pageShown, 120_000)) {
            throw new AssertionError("The app showed no page");
        }
        openBridge();
        return activity;
    }

    /** Lets the app run for a moment: the main looper and the page loads. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        deliverPageLoads();
        if (cordovaNative != null && !activity.isDestroyed()) {
            readMessages((String) invokeNative("retrieveJsMessages", new Class<?>[]{int.class, boolean.class}, bridgeSecret, false));
        }
        String shownProgress = shownProgress();
        if (!shownProgress.isEmpty() && !shownProgress.equals(progress)) {
            out.accept(shownProgress);
        }
        progress = shownProgress;
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public boolean waitUntil(BooleanSupplier condition, long timeoutMilliseconds) {
        long end = System.currentTimeMillis() + timeoutMilliseconds;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump();
        }
        return true;
    }

    public void waitSeconds(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            pump();
        }
    }

    /** Calls the plugin and waits for its answer and for the app to settle; null when none came. */
    public Reply call(String action, String jsonArguments) {
        int answered = replies.size();
        String callbackId = send(action, jsonArguments);
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 120_000;
        Reply reply = null;
        while (System.currentTimeMillis() < end) {
            pump();
            for (int i = answered; i < replies.size() && reply == null; i++) {
                if (replies.get(i).callbackId.equals(callbackId)) {
                    reply = replies.get(i);
                }
            }
            if (!quiet()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > (reply == null ? 3000 : 300)) {
                break;
            }
        }
        return reply;
    }

    /** Calls the plugin and returns its success answer as JSON. */
    public JSONObject answer(String action, String jsonArguments) throws JSONException {
        Reply reply = call(action, jsonArguments);
        if (reply == null || !reply.ok) {
            throw new AssertionError(action + " answered " + reply);
        }
        return new JSONObject(reply.message);
    }

    /** Hands the action to the plugin through _cordovaNative.exec, as cordova.js does. */
    public String send(String action, String jsonArguments) {
        String callbackId = "WIPPlugin" + (++callbackCount);
        actionsByCallbackId.put(callbackId, action);
        // Answers that are ready at once come back as exec's result, as cordova.js reads them.
        readMessages((String) invokeNative("exec", new Class<?>[]{int.class, String.class, String.class, String.class, String.class},
                bridgeSecret, "WIPPlugin", action, callbackId, jsonArguments));
        return callbackId;
    }

    /** The page the app shows: the page web view's webUrl. */
    public String shownPage() {
        Object url = activity.findViewById(R.id.flipletWebView).getTag(R.string.webUrl);
        return url == null ? null : url.toString();
    }

    public boolean pageShown() {
        View webView = activity.findViewById(R.id.flipletWebView);
        return activity.isActivityReady() && webView.getTag(R.string.webUrl) != null && webView.getTag(R.string.loadingFlag) == null;
    }

    /** Error lines the app logged since the last call. */
    public List<String> newErrors() {
        List<String> errors = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.type >= Log.ERROR) {
                errors.add(item.tag + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")"));
            }
        }
        return errors;
    }

    /**
     * The back key. On a device the page web view holds the focus (createViews asks for it) and
     * gets the key first; Robolectric's web view has no size and takes no focus, so the key is
     * handed to it here, and what it leaves goes on to the activity as the window would pass it.
     */
    public void back() {
        View webView = activity.findViewById(R.id.flipletWebView);
        KeyEvent.DispatcherState state = activity.getWindow().getDecorView().getKeyDispatcherState();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (!webView.dispatchKeyEvent(event)) {
                event.dispatch(activity, state, activity);
            }
        }
        settle();
    }

    public void pause() {
        controller.pause();
        settle();
    }

    public void resume() {
        controller.resume();
        settle();
    }

    /** Destroys the activity once its idle cleaner has closed the stores, then starts it anew. */
    public void restart() {
        controller.pause();
        waitUntil(() -> activity.getEditionManager() == null, 30_000);
        controller.stop().destroy();
        seenUrls.clear();
        start();
    }

    /** A tap on a link in the shown page; a relative link is taken from the page's url. */
    public void link(String url) {
        WebView webView = activity.findViewById(R.id.flipletWebView);
        String page = "file://" + activity.getExternalFilesDir(activity.getString(R.string.editionsDirectory)) + "/" + shownPage();
        String absolute = url.contains(":") ? url : page.substring(0, page.lastIndexOf('/') + 1) + url;
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, absolute)) {
            webView.loadUrl(absolute);
        }
        settle();
    }

    /** A tap on thumbnail N of the navigator. */
    public void tap(int thumbnail) {
        ViewPager navigator = findView(ViewPager.class);
        if (navigator == null) {
            throw new IllegalStateException("The navigator is not shown");
        }
        navigator.setCurrentItem(thumbnail, false);
        waitUntil(() -> navigator.findViewWithTag(thumbnail) != null, 5_000);
        navigator.findViewWithTag(thumbnail).performClick();
        settle();
    }

    /** A horizontal swipe across the slide view. */
    public void swipe(boolean toTheLeft) {
        View slideView = activity.getWebviewManager().getSlideView();
        if (slideView == null) {
            throw new IllegalStateException("The slide gesture is not on");
        }
        float width = slideView.getWidth() > 0 ? slideView.getWidth() : 1000;
        float from = width / 2;
        long downTime = SystemClock.uptimeMillis();
        slideView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, from, 100, 0));
        for (int step = 1; step <= 5; step++) {
            float x = from + (toTheLeft ? -1 : 1) * step * width * 0.1f;
            slideView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + step * 16, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        float to = from + (toTheLeft ? -1 : 1) * width * 0.5f;
        slideView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, to, 100, 0));
        settle();
    }

    /** The orientation sensor's reading, handed to the app's orientation listener on the UI thread. */
    public void rotate(int degrees) {
        OrientationEventListener listener = ReflectionHelpers.getField(activity, "orientationEventListener");
        activity.runOnUiThread(() -> listener.onOrientationChanged(degrees));
        settle();
    }

    /** A page's video going full screen (show) or back: the page web view's chrome client is told, as the web view tells it. */
    public void video(boolean show) {
        WebChromeClient chromeClient = shadowOf((WebView) activity.findViewById(R.id.flipletWebView)).getWebChromeClient();
        if (show) {
            video = new View(activity);
            chromeClient.onShowCustomView(video, () -> { });
        } else {
            chromeClient.onHideCustomView();
        }
        settle();
    }

    public boolean videoShown() {
        return video != null && video.getParent() == activity.findViewById(R.id.fliplet_frame_layout);
    }

    /** Waits until the app has nothing running and the shown page is ready. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60_000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            pump();
            if (!quiet()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private boolean quiet() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) activity.getThreadPool();
        View webView = activity.findViewById(R.id.flipletWebView);
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && (activity.isFinishing() || webView.getTag(R.string.loadingFlag) == null)
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The progress text of an overlay over the page web view; empty when none is shown. */
    private String shownProgress() {
        ViewGroup frame = activity.findViewById(R.id.fliplet_frame_layout);
        for (int i = frame.getChildCount() - 1; i >= 0 && frame.getChildAt(i).getId() != R.id.flipletWebView; i--) {
            TextView status = frame.getChildAt(i).findViewById(R.id.status);
            if (status != null) {
                return status.getText().toString();
            }
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T findView(Class<T> type) {
        ViewGroup frame = activity.findViewById(R.id.fliplet_frame_layout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (type.isInstance(frame.getChildAt(i))) {
                return (T) frame.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The host's part of a page load: a web view that was given a page since the last look gets
     * onPageFinished and then the page's ready signal.
     */
    private void deliverPageLoads() {
        List<WebView> webViews = new ArrayList<>();
        webViews.add(activity.findViewById(R.id.flipletWebView));
        ViewGroup snapshotLayout = activity.findViewById(R.id.fliplet_webview_layout);
        for (int i = 0; i < snapshotLayout.getChildCount(); i++) {
            webViews.add((WebView) snapshotLayout.getChildAt(i));
        }
        for (WebView webView : webViews) {
            String url = shadowOf(webView).getLastLoadedUrl();
            // Each load gives a new url string, so a reload of the same page counts too.
            if (url == null || url == seenUrls.get(webView)) {
                continue;
            }
            seenUrls.put(webView, url);
            boolean snapshotPage = webView instanceof SnapshottingWebView;
            if (url.startsWith("javascript:") && !snapshotPage) {
                scripts.add(url);
            } else if (url.startsWith("file:") && !shadowOf(webView).wasDestroyCalled()) {
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                if (snapshotPage ? snapshotPagesSignalReady : pagesSignalReady) {
                    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "pugpig://onPageReady");
                } else if (snapshotPage) {
                    heldSnapshotLoads++;
                }
            }
        }
    }

    /** The gap_init prompt that cordova.js sends through the chrome client gives the bridge secret. */
    private void openBridge() {
        WebView webView = activity.findViewById(R.id.flipletWebView);
        cordovaNative = shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(answered -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(), "", "gap_init:0", result);
        bridgeSecret = Integer.parseInt(result.getStringResult());
    }

    /** Reads the callbacks that the bridge hands over, packed as cordova.js receives them. */
    private void readMessages(String messages) {
        while (messages != null && messages.length() > 1) {
            int space = messages.indexOf(' ');
            int length = Integer.parseInt(messages.substring(0, space));
            String message = messages.substring(space + 1, space + 1 + length);
            messages = messages.substring(space + 1 + length);
            // "S01 <callbackId> s<text>": S or F, keep-callback flag, status, id, payload.
            String[] parts = message.split(" ", 3);
            boolean ok = parts[0].charAt(0) == 'S';
            String payload = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2];
            Reply reply = new Reply(actionsByCallbackId.get(parts[1]), parts[1], ok, payload);
            replies.add(reply);
            out.accept(reply.toString());
        }
    }

    private Object invokeNative(String name, Class<?>[] types, Object... arguments) {
        try {
            Method method = cordovaNative.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(cordovaNative, arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
