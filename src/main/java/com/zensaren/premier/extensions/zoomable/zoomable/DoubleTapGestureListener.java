package com.zensaren.premier.extensions.zoomable.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tap listener for a ZoomableDraweeView: a double tap zooms in to DOUBLE_TAP_SCALE around the
 * tapped point, or back to 1x when the image is already zoomed. Callers override
 * onSingleTapConfirmed for single taps.
 */
public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ZoomableDraweeView mDraweeView;

    public DoubleTapGestureListener(ZoomableDraweeView zoomableDraweeView) {
        mDraweeView = zoomableDraweeView;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Any scale above 1x counts as zoomed, so a double tap at 1.2x or at the maximum always
        // returns to 1x.
        if (mDraweeView.getScale() > 1f) {
            mDraweeView.reset();
        } else {
            // The tapped point stays fixed on screen while zooming in.
            mDraweeView.zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
        }
        return true;
    }
}
