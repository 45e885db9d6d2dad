package com.quatevia.sharkfest.manager.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.manager.FlipletBitmapFactory;

import java.util.List;

/**
 * PagerAdapter that is used to display the pages of an edition as thumbnail images.
 */
public class ThumbnailViewAdapter extends PagerAdapter {

    /**
     * Each position indexes both this list and urls, so urls must hold at least as many entries as
     * snapshots.
     */
    private final List<FlipletBitmapFactory> snapshots;
    private final List<String>               urls;
    private final Context                    context;
    private final PageOrientation pageOrientation;
    /**
     * Evaluates to 25.0; this same value is passed to loadBitmap for every thumbnail.
     */
    private final float                      pageSizeInPercentage = 0.25f * 100;

    /**
     * Returns a new instance of this adapter, which requires a context, the page snapshots and
     * urls linked to the snapshots and the page orientation.
     *
     * @param context         the context of the current application.
     * @param snapshots       the page snapshots from the current edition.
     * @param urls            the urls of the current edition.
     * @param pageOrientation the page orientation of the displayed pages.
     */
    public ThumbnailViewAdapter(final Context context, final List<FlipletBitmapFactory> snapshots,
                                final List<String> urls, final PageOrientation pageOrientation) {
        this.context = context;
        this.snapshots = snapshots;
        this.urls = urls;
        this.pageOrientation = pageOrientation;
    }

    @Override
    public float getPageWidth(final int position) {
        // ViewPager reads this as a fraction of its own width, so each thumbnail takes 27% and
        // about 3.7 pages (1 / 0.27) show at once.
        final float pageWidth = 0.27f;
        return pageWidth;
    }

    @Override
    public int getCount() {
        return snapshots.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // instantiateItem returns the item view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View itemView = inflater.inflate(R.layout.page_viewer_item, container, false);
        final ImageView imgSnapshot = (ImageView) itemView.findViewById(R.id.page);
        // The bitmap is loaded anew each time a position is instantiated, including when it
        // scrolls back into range.
        imgSnapshot.setImageBitmap(snapshots.get(position).loadBitmap(pageSizeInPercentage));
        itemView.setTag(position);
        container.addView(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The context must be a FlipletActivity, or this cast throws ClassCastException on
                // click.
                final FlipletBitmapFactory bitmap = ((FlipletActivity) context)
                        .getSnapshotManager().getSnapshot(urls.get(position), pageOrientation);
                ((FlipletActivity) context).getWebviewManager().loadUrl(urls.get(position),
                        pageOrientation, null, bitmap, null);
            }
        });
        return itemView;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The root of page_viewer_item must be a FrameLayout, or this cast throws
        // ClassCastException.
        container.removeView((FrameLayout) object);
    }
}
