package com.quatevia.sharkfest.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.FlipletWebView;
import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.dimension.ScreenUtility;
import com.quatevia.sharkfest.enums.DeviceClassification;
import com.quatevia.sharkfest.enums.PageAnimation;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.manager.adapter.ThumbnailViewAdapter;
import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Shows the edition pages in the activity's web view: loads them, plays the page transitions over
 * the page's snapshot, keeps the stack of shown pages for the back key, and shows the thumbnail
 * navigator and the slide gesture. Every change to the views runs on the UI thread, so the
 * commands may call in from the thread pool.
 */
public class WebviewManager {

    private static final long TRANSITION_DURATION_MILLISECONDS = 400;

    private FlipletActivity context;
    private String webRoot;
    private FlipletWebView webView;

    /**
     * Every page shown, the current one on top. Only touched on the UI thread.
     */
    private final ArrayList<PageData> pageDataStack = new ArrayList<PageData>();

    private ImageView transitionView;
    private boolean animating = false;
    private ViewPager navigator;
    private SlideView slideView;

    public void setWebRoot(String webRoot) {
        this.webRoot = webRoot;
    }

    public void setContext(Context context) {
        this.context = (FlipletActivity) context;
        this.webView = (FlipletWebView) this.context.findViewById(R.id.flipletWebView);
    }

    public FlipletWebView getActiveWebview() {
        return webView;
    }

    /**
     * The url of the shown page, relative to the web root, e.g. "12/page_1.html".
     */
    public String getCurrentURL() {
        Object url = webView.getTag(R.string.webUrl);
        return url == null ? null : url.toString();
    }

    public boolean isAnimating() {
        return animating;
    }

    public View getSlideView() {
        return slideView;
    }

    /**
     * Loads the page at webRoot/url and calls the callback (which may be null) once the page says
     * it is ready. With an animation and a snapshot, the snapshot plays the transition over the
     * web view while the page loads.
     */
    public void loadUrl(final String url, final PageOrientation pageOrientation, final PageAnimation pageAnimation,
                        final FlipletBitmapFactory snapshot, final AsyncCommandResponder callback) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageDataStack.add(new PageData(url, pageOrientation, pageAnimation));
                showPage(url, pageOrientation, pageAnimation, snapshot, callback);
            }
        });
    }

    /**
     * Shows the page before the current one with the reverse of the animation that opened the
     * current one. Called on the UI thread (the back key).
     *
     * @return false when there is no previous page.
     */
    public boolean loadPreviousPageInWebview() {
        if (pageDataStack.size() < 2) {
            return false;
        }
        PageData current = pageDataStack.remove(pageDataStack.size() - 1);
        PageData previous = pageDataStack.get(pageDataStack.size() - 1);
        FlipletBitmapFactory snapshot = context.getSnapshotManager() == null ? null
                : context.getSnapshotManager().getSnapshot(previous.url, previous.orientation);
        showPage(previous.url, previous.orientation, PageAnimation.getReverseAnimation(current.animation), snapshot, null);
        return true;
    }

    public void clearPageDataStack() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageDataStack.clear();
            }
        });
    }

    /**
     * Sizes the web view for the orientation; Both and None take the orientation the screen has.
     */
    public void changeWebviewDimensions(PageOrientation pageOrientation) {
        if (pageOrientation != PageOrientation.Portrait && pageOrientation != PageOrientation.Landscape) {
            pageOrientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? PageOrientation.Landscape : PageOrientation.Portrait;
        }
        int[] dimensions = ScreenUtility.getDimensions(context, pageOrientation);
        webView.setLayoutParams(new FrameLayout.LayoutParams(dimensions[0], dimensions[1]));
    }

    /**
     * The web view's content as it is drawn now.
     */
    public Bitmap getActiveWebviewSnapshot() {
        FutureTask<Bitmap> drawTask = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                int width = webView.getWidth();
                int height = webView.getHeight();
                if (width <= 0 || height <= 0) {
                    int[] dimensions = ScreenUtility.getDimensions(context);
                    width = dimensions[0];
                    height = dimensions[1];
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                webView.draw(new Canvas(bitmap));
                return bitmap;
            }
        });
        context.runOnUiThread(drawTask);
        try {
            return drawTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the edition's pages as a strip of thumbnails at the bottom, at the current page. A tap
     * on a thumbnail opens that page (ThumbnailViewAdapter), which closes the strip.
     */
    public void enableNavigator(final String currentUrl, final List<String> urls, final List<FlipletBitmapFactory> snapshots,
                                final PageOrientation pageOrientation) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeNavigator();
                navigator = new ViewPager(context);
                navigator.setBackgroundColor(0xCC000000);
                navigator.setAdapter(new ThumbnailViewAdapter(context, snapshots, urls, pageOrientation));
                navigator.setCurrentItem(Math.max(0, urls.indexOf(currentUrl)));
                getFrame().addView(navigator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        context.getResources().getDisplayMetrics().heightPixels / 4, Gravity.BOTTOM));
            }
        });
    }

    /**
     * Puts the slide gesture over the web view: a horizontal swipe shows the pages' snapshots under
     * the finger and opens the next or previous page of the edition. Taps reach the page.
     */
    public void enableSlideGestureWithPages(final String currentUrl, final List<String> urls, final List<FlipletBitmapFactory> snapshots,
                                            final PageOrientation pageOrientation) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeSlideView();
                slideView = new SlideView(urls, snapshots, pageOrientation);
                getFrame().addView(slideView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                arrangeLayers();
            }
        });
    }

    public void close() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeTransition();
                removeNavigator();
                removeSlideView();
                pageDataStack.clear();
            }
        });
    }

    private void showPage(final String url, final PageOrientation pageOrientation, PageAnimation pageAnimation,
                          FlipletBitmapFactory snapshot, final AsyncCommandResponder callback) {
        removeTransition();
        removeNavigator();
        if (slideView != null && !slideView.urls.contains(url)) {
            removeSlideView();
        }

        webView.setTag(R.string.webUrl, url);
        webView.setTag(R.string.loadingFlag, Boolean.TRUE);
        webView.setTag(R.string.callbackId, new AsyncCommandResponder() {
            @Override
            public Object call() throws Exception {
                // Only the first ready signal of a load counts.
                if (webView.getTag(R.string.loadingFlag) == null) {
                    return false;
                }
                webView.setTag(R.string.loadingFlag, null);
                if (!animating) {
                    removeTransition();
                }
                if (callback != null) {
                    callback.call();
                }
                return true;
            }
        });

        // Phones show landscape editions in portrait, as FlipletActivity does.
        boolean phone = context.getDeviceClassification(ScreenUtility.getMinimumScreenWidthDp(context)) == DeviceClassification.DEVICE_PHONE;
        changeWebviewDimensions(phone && pageOrientation == PageOrientation.Landscape ? PageOrientation.Portrait : pageOrientation);

        if (pageAnimation != null && snapshot != null) {
            startTransition(pageAnimation, snapshot);
        }
        arrangeLayers();
        webView.loadUrl("file://" + webRoot + "/" + url);
    }

    private void startTransition(PageAnimation pageAnimation, FlipletBitmapFactory snapshot) {
        Bitmap bitmap = snapshot.loadBitmap();
        if (bitmap == null) {
            return;
        }
        transitionView = new ImageView(context);
        transitionView.setScaleType(ImageView.ScaleType.FIT_XY);
        transitionView.setImageBitmap(bitmap);
        getFrame().addView(transitionView, new FrameLayout.LayoutParams(webView.getLayoutParams()));

        FrameLayout.LayoutParams size = (FrameLayout.LayoutParams) webView.getLayoutParams();
        ViewPropertyAnimator animator = transitionView.animate().setDuration(TRANSITION_DURATION_MILLISECONDS);
        switch (pageAnimation) {
            case SlideLeft:
            case PushLeft:
                transitionView.setTranslationX(size.width);
                animator.translationX(0);
                break;
            case SlideRight:
            case PushRight:
                transitionView.setTranslationX(-size.width);
                animator.translationX(0);
                break;
            case SlideUp:
            case PushUp:
                transitionView.setTranslationY(size.height);
                animator.translationY(0);
                break;
            case SlideDown:
            case PushDown:
                transitionView.setTranslationY(-size.height);
                animator.translationY(0);
                break;
            case FlipLeft:
            case FlipRight:
                transitionView.setRotationY(pageAnimation == PageAnimation.FlipLeft ? 90 : -90);
                animator.rotationY(0);
                break;
            case FlipUp:
            case FlipDown:
                transitionView.setRotationX(pageAnimation == PageAnimation.FlipUp ? -90 : 90);
                animator.rotationX(0);
                break;
            case CurlUp:
            case CurlDown:
                transitionView.setPivotY(pageAnimation == PageAnimation.CurlUp ? size.height : 0);
                transitionView.setScaleY(0);
                animator.scaleY(1);
                break;
            default:
                transitionView.setAlpha(0);
                animator.alpha(1);
                break;
        }

        final ImageView animatedView = transitionView;
        animating = true;
        animator.withEndAction(new Runnable() {
            @Override
            public void run() {
                if (animatedView != transitionView) {
                    return;
                }
                animating = false;
                // The snapshot stays until the page under it is ready.
                if (webView.getTag(R.string.loadingFlag) == null) {
                    removeTransition();
                }
            }
        }).start();
    }

    /**
     * The web view goes over whatever else the frame holds (the first run's progress overlay);
     * the transition, the slide gesture and the navigator stay over the web view.
     */
    private void arrangeLayers() {
        webView.bringToFront();
        for (View view : new View[]{transitionView, slideView, navigator}) {
            if (view != null) {
                view.bringToFront();
            }
        }
    }

    private FrameLayout getFrame() {
        return (FrameLayout) webView.getParent();
    }

    private void removeTransition() {
        animating = false;
        if (transitionView != null) {
            transitionView.animate().cancel();
            getFrame().removeView(transitionView);
            transitionView = null;
        }
    }

    private void removeNavigator() {
        if (navigator != null) {
            getFrame().removeView(navigator);
            navigator = null;
        }
    }

    private void removeSlideView() {
        if (slideView != null) {
            getFrame().removeView(slideView);
            slideView = null;
        }
    }

    private static class PageData {
        final String url;
        final PageOrientation orientation;
        final PageAnimation animation;

        PageData(String url, PageOrientation orientation, PageAnimation animation) {
            this.url = url;
            this.orientation = orientation;
            this.animation = animation;
        }
    }

    /**
     * Transparent over the web view. Touches go on to the web view until they turn into a
     * horizontal drag; the drag moves the current page's snapshot with the finger and brings in
     * the neighbouring page's snapshot, and a release past a quarter of the width opens that page.
     */
    private class SlideView extends FrameLayout {
        private final List<String> urls;
        private final List<FlipletBitmapFactory> snapshots;
        private final PageOrientation pageOrientation;
        private final int touchSlop;
        private final ImageView currentPage;
        private final ImageView neighbourPage;
        private float downX;
        private int neighbour = -1;

        SlideView(List<String> urls, List<FlipletBitmapFactory> snapshots, PageOrientation pageOrientation) {
            super(context);
            this.urls = urls;
            this.snapshots = snapshots;
            this.pageOrientation = pageOrientation;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            currentPage = new ImageView(context);
            neighbourPage = new ImageView(context);
            for (ImageView page : new ImageView[]{currentPage, neighbourPage}) {
                page.setScaleType(ImageView.ScaleType.FIT_XY);
                page.setVisibility(GONE);
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float dx = event.getX() - downX;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    neighbour = -1;
                    webView.dispatchTouchEvent(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (neighbour < 0 && Math.abs(dx) > touchSlop) {
                        startSlide(dx, event);
                    }
                    if (neighbour < 0) {
                        webView.dispatchTouchEvent(event);
                    } else {
                        currentPage.setTranslationX(dx);
                        neighbourPage.setTranslationX(dx < 0 ? dx + width() : dx - width());
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (neighbour < 0) {
                        webView.dispatchTouchEvent(event);
                        return true;
                    }
                    currentPage.setVisibility(GONE);
                    neighbourPage.setVisibility(GONE);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > width() / 4f) {
                        loadUrl(urls.get(neighbour), pageOrientation,
                                neighbour > urls.indexOf(getCurrentURL()) ? PageAnimation.SlideLeft : PageAnimation.SlideRight, null, null);
                    }
                    neighbour = -1;
                    return true;
                default:
                    return true;
            }
        }

        private int width() {
            return getWidth() > 0 ? getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        }

        /**
         * A drag to the left brings in the next page, to the right the previous one; there is
         * nothing to slide past the edition's first or last page.
         */
        private void startSlide(float dx, MotionEvent event) {
            int current = urls.indexOf(getCurrentURL());
            int next = dx < 0 ? current + 1 : current - 1;
            if (current < 0 || next < 0 || next >= urls.size()) {
                return;
            }
            neighbour = next;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            webView.dispatchTouchEvent(cancel);
            cancel.recycle();

            currentPage.setImageBitmap(snapshots.get(current).loadBitmap());
            neighbourPage.setImageBitmap(snapshots.get(next).loadBitmap());
            currentPage.setVisibility(VISIBLE);
            neighbourPage.setVisibility(VISIBLE);
        }
    }
}
