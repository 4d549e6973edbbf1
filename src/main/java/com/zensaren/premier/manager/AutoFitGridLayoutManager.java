package com.zensaren.premier.manager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout manager that allows a variable number of columns of a specific width.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

  private int columnWidth;
  private boolean columnWidthChanged = true;

  /**
   * Starts with one span; the real count is set on the first layout pass, once the view size is
   * known.
   */
  public AutoFitGridLayoutManager(Context context, int columnWidth) {
    super(context, 1);

    setColumnWidth(columnWidth);
  }

  /**
   * Zero, negative or unchanged widths are ignored, so the span count is left as it was.
   */
  private void setColumnWidth(int newColWidth) {
    if (newColWidth > 0 && newColWidth != columnWidth) {
      columnWidth = newColWidth;
      columnWidthChanged = true;
    }
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

    // Span count is recomputed only after the column width changes, once the view has a size, so
    // later layout passes keep the last span count even if the view is resized.
    if (columnWidthChanged && columnWidth > 0 && getWidth() > 0 && getHeight() > 0) {
      int totalSpace;
      int startSpacing;

      if (getOrientation() == RecyclerView.VERTICAL) {
        totalSpace = getWidth() - getPaddingRight();
        startSpacing = getPaddingLeft();
      } else {
        totalSpace = getHeight() - getPaddingTop();
        startSpacing = getPaddingBottom();
      }

      // One column fits per columnWidth of usable space, never fewer than one. For example, 1080
      // usable px with columnWidth 300 gives 1080 / 300 = 3 spans; a space narrower than one
      // column still gives 1.
      int spanCount = Math.max(1, (totalSpace - startSpacing) / columnWidth);
      setSpanCount(spanCount);
      columnWidthChanged = false;
    }
    // Runs on every pass, after any span change, so children are laid out with the current count.
    super.onLayoutChildren(recycler, state);
  }
}
