package com.zensaren.premier.extensions.zoomable.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;

/**
 * A Drawee view whose image can be zoomed with a pinch and moved with a drag once zoomed. The
 * zoom is one Matrix applied to the whole drawing, from 1x (the image as the hierarchy fits it)
 * up to MAX_SCALE; the view's bounds always stay covered, so a zoomed image cannot be dragged
 * away from an edge. Taps go to the listener given to setTapListener.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {

    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Filled by each getScale call, so no array is made per touch event.
     */
    private final float[] mValues = new float[9];
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mPanDetector;
    private GestureDetector mTapDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init();
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since the last event, so it multiplies the
                // current scale; zoomTo then clamps the product.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mPanDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a zoomed image moves, and not during a pinch; the distances are the finger's
                // travel since the last event, so the image moves the opposite way of the scroll.
                if (getScale() > 1f && !mScaleDetector.isInProgress()) {
                    // This shift can open a gap at an edge; keepInBounds pulls the drawing back
                    // before it is drawn.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepInBounds();
                    invalidate();
                }
                return true;
            }
        });
        // Until a tap listener is set, taps do nothing
        mTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
    }

    /**
     * The listener gets single, double and long taps; a SimpleOnGestureListener also gets the
     * double tap callbacks.
     */
    public void setTapListener(GestureDetector.SimpleOnGestureListener tapListener) {
        // Replaces the detector, so an earlier setIsLongpressEnabled call is lost; call it again
        // after setting a listener.
        mTapDetector = new GestureDetector(getContext(), tapListener);
    }

    public void setIsLongpressEnabled(boolean enabled) {
        mTapDetector.setIsLongpressEnabled(enabled);
    }

    public float getScale() {
        mMatrix.getValues(mValues);
        // Scale X stands for the whole zoom, because the matrix is only scaled by equal X and Y
        // factors and never rotated.
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Zooms to the given scale, kept between 1 and MAX_SCALE, with the point (x, y) of the view
     * staying where it is on screen.
     */
    public void zoomTo(float scale, float x, float y) {
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        // The factor is relative: at 2x, asking for 3x scales by 1.5; at 1x, asking for 0.5 clamps
        // to 1 and scales by 1.
        float factor = scale / getScale();
        mMatrix.postScale(factor, factor, x, y);
        // Scaling about a point near a border can pull an edge inward when zooming out, so the
        // drawing is pushed back.
        keepInBounds();
        invalidate();
    }

    /**
     * Back to 1x, the image as the hierarchy shows it.
     */
    public void reset() {
        // No keepInBounds step is needed, since the identity matrix covers the view exactly.
        mMatrix.reset();
        invalidate();
    }

    /**
     * Moves the zoomed drawing back so that no gap opens between its edges and the view's.
     */
    private void keepInBounds() {
        RectF rect = getZoomedRect();
        float dx = 0;
        float dy = 0;
        // With scale at least 1 the mapped rect is never narrower than the view, so only one side
        // can gap. Example: at 2x on a 100 px view, a left edge at 10 shifts the drawing by -10.
        if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
    }

    private RectF getZoomedRect() {
        // The view's own bounds are mapped, not the drawable's, so the covering rule concerns the
        // area the view shows at 1x.
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    /**
     * A zoomed image that can still move sideways keeps the drag, so a pager around it does not
     * turn the page until the image reaches its edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // At 1x a horizontal drag always goes to the parent.
        if (getScale() <= 1f) {
            return false;
        }
        RectF rect = getZoomedRect();
        // A negative direction asks whether the content can move left, which holds while the left
        // edge is still off screen.
        return direction < 0 ? rect.left < 0 : rect.right > getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees the event first, so onScroll reads this event's pinch state
        // through isInProgress.
        mScaleDetector.onTouchEvent(event);
        mPanDetector.onTouchEvent(event);
        mTapDetector.onTouchEvent(event);
        // The Drawee still sees the touch, for its tap to retry
        super.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming even if the Drawee ignores the down
        // event.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // Inside save and restore, so only this view's own drawing is transformed.
        canvas.concat(mMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
