// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigation (the AHBottomNavigation
// library, served only in builds that need the old support library, which cannot live beside
// AndroidX). Not the real one: a horizontal bar built in code, one child per item (in the order
// added), each an icon above its title.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The current item is drawn in the accent colour, the others in the inactive colour. A tap on an
 * item, like setCurrentItem, calls the listener with (position, position was already current) and
 * makes the item current when the listener returns true. setCurrentItem before a listener is set
 * (as SettingsManager.setUpBottomBar does) only marks the item.
 */
public class AHBottomNavigation extends LinearLayout {

    /**
     * Only ALWAYS_SHOW is defined in this stub, while the library's enum also has SHOW_WHEN_ACTIVE
     * and ALWAYS_HIDE.
     */
    public enum TitleState {
        ALWAYS_SHOW
    }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private int currentItem = 0;
    private int defaultBackgroundColor = Color.WHITE;
    private int accentColor = 0xFF3F51B5;
    private int inactiveColor = 0xFF747474;
    /** Until ALWAYS_SHOW is set only the current item shows its title, as in the library. */
    private TitleState titleState = null;
    private OnTabSelectedListener tabSelectedListener;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setMinimumHeight(dp(56));
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        createItems();
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
        createItems();
    }

    public void setAccentColor(int color) {
        accentColor = color;
        createItems();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        createItems();
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        createItems();
    }

    /**
     * There is no bounds check here: an index past the last item is stored and no item is drawn as
     * current. The library logs a warning and ignores such an index.
     */
    public void setCurrentItem(int position) {
        selectItem(position);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    private void selectItem(int position) {
        boolean wasSelected = position == currentItem;
        if (tabSelectedListener != null && !tabSelectedListener.onTabSelected(position, wasSelected)) {
            return;
        }
        currentItem = position;
        createItems();
    }

    /** Rebuilds the item views from the items, colours and current position. */
    private void createItems() {
        removeAllViews();
        setBackgroundColor(defaultBackgroundColor);
        for (int i = 0; i < items.size(); i++) {
            AHBottomNavigationItem item = items.get(i);
            int color = i == currentItem ? accentColor : inactiveColor;

            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setOrientation(VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            itemView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item.drawableRes);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            icon.setLayoutParams(new LayoutParams(dp(24), dp(24)));
            itemView.addView(icon);

            TextView title = new TextView(getContext());
            title.setText(item.title);
            title.setTextColor(color);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            title.setVisibility(titleState == TitleState.ALWAYS_SHOW || i == currentItem ? View.VISIBLE : View.GONE);
            itemView.addView(title);

            final int position = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectItem(position);
                }
            });
            addView(itemView);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
