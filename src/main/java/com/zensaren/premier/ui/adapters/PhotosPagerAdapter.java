/*
 * Pages through photos full screen in a ViewPager, with one zoomable Fresco view per page.
 * instantiateItem inflates a page, resolves the image URI the same way as the grid, builds a
 * controller and a hierarchy for it, and adds the page to the container. The page view itself is
 * the key object, which isViewFromObject and destroyItem rely on. A confirmed single tap is passed
 * to FullScreenInterface.
 */
package com.zensaren.premier.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.viewpager.widget.PagerAdapter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.zensaren.premier.R;
import com.zensaren.premier.extensions.FullScreenInterface;
import com.zensaren.premier.extensions.zoomable.zoomable.DoubleTapGestureListener;
import com.zensaren.premier.extensions.zoomable.zoomable.ZoomableDraweeView;
import com.zensaren.premier.models.PhotoItem;

import java.util.ArrayList;

public class PhotosPagerAdapter extends PagerAdapter {
    private Context context;
    ArrayList<PhotoItem> mValues;
    String domain;
    /**
     * Must not be null: each confirmed single tap calls it with no check.
     */
    private FullScreenInterface listener;

    public PhotosPagerAdapter(FullScreenInterface listener, Context context, ArrayList<PhotoItem> values, String domain) {
        this.context = context;
        this.listener = listener;
        mValues = values;
        this.domain = domain;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with no parent and then added to the container below. ViewPager requires the
        // page to be in the container before it is returned.
        View view = LayoutInflater.from(context).inflate(R.layout.photo_pager_item, null);
        PhotoItem item = mValues.get(position);
        ZoomableDraweeView contentView = view.findViewById(R.id.fullscreen_content);
        Uri uri;
        String imageURL = item.getImage();
        // Relative image paths are resolved against the domain
        if (!URLUtil.isValidUrl(item.getImage())) {
            // A path that isn't a full URL gets the domain prepended directly, with no separator
            // added.
            uri = Uri.parse(domain + item.getImage());
        } else {
            uri = Uri.parse(imageURL);
        }
        // With tap-to-retry on, tapping an image whose load failed starts the load again.
        AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setTapToRetryEnabled(true)
                .build();
        // FIT_CENTER shows the whole photo inside the page, and a progress bar is shown while the
        // image loads.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(view.getContext().getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new ProgressBarDrawable())
                .build();

        contentView.setController(ctrl);
        contentView.setHierarchy(hierarchy);
        contentView.setTapListener(new DoubleTapGestureListener(contentView) {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The host is notified first, then the listener's own single-tap handling runs and
                // its result is returned.
                PhotosPagerAdapter.this.listener.clickOnImageEvent();

                return super.onSingleTapConfirmed(e);
            }
        });
        contentView.setIsLongpressEnabled(true);
        container.addView(view);

        // The returned view is the page key that isViewFromObject compares against.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the page view, so the cast holds and the view is removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The comparison is by identity, matching the key that instantiateItem returns.
        return object == view;
    }
}
