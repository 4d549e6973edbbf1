/*
 * Shows GalleryItem tiles in a grid, each with an image and a title. Image paths that are not
 * valid URLs are resolved against the service domain. Text is white in dark mode and translucent
 * black otherwise. A tap passes the item bound to the tile to an optional ItemListener.
 */
package com.zensaren.premier.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.premier.R;
import com.zensaren.premier.models.GalleryItem;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link com.zensaren.premier.models.GalleryItem}
 */
public class GalleryGridAdapter extends RecyclerView.Adapter<GalleryGridAdapter.ViewHolder> {

    ArrayList<GalleryItem> mValues;
    Context mContext;
    String domain;
    /**
     * Unboxed in setData's ternary, so it must not be null.
     */
    Boolean isDarkMode = false;
    /**
     * May be null, in which case taps are ignored.
     */
    protected ItemListener mListener;

    public GalleryGridAdapter(Context context, ArrayList<GalleryItem> values, ItemListener itemListener, String serviceDomain, Boolean isDark) {
        mValues = values;
        mContext = context;
        mListener = itemListener;
        domain = serviceDomain;
        isDarkMode = isDark;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the adapter's context instead of the parent's.
        View view = (LayoutInflater.from(mContext)).inflate(R.layout.gallery_grid_item, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GalleryItem item = mValues.get(position);
        holder.setData(item);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public interface ItemListener {
        void onItemClick(GalleryItem item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;
        public SimpleDraweeView imageView;
        /**
         * The item captured by the last setData call, which onClick passes on.
         */
        GalleryItem item;
        public RelativeLayout relativeLayout;
        public LinearLayout textContainer;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            textView = view.findViewById(R.id.textView);
            imageView = view.findViewById(R.id.imageView);
            relativeLayout = view.findViewById(R.id.relativeLayout);
            textContainer = view.findViewById(R.id.textContainer);
        }

        public void setData(GalleryItem it) {
            item = it;
            String url = item.getImage();
            // relative image paths are resolved against the service domain
            if (!URLUtil.isValidUrl(item.getImage())) {
                // Plain concatenation: domain D with path "img/1.jpg" gives D + "img/1.jpg", with
                // no separator added.
                url = domain + (item.getImage());
            }
            Uri uri = Uri.parse(url);
            imageView.setImageURI(uri);

            textView.setText(item.getTitle());
            // "#8a000000" is read as #AARRGGBB, which is black at alpha 0x8A out of 0xFF.
            textView.setTextColor(Color.parseColor(isDarkMode ? "#FFFFFF" : "#8a000000"));
        }

        @Override
        public void onClick(View view) {

            // The listener gets the item captured at bind time, not one looked up by position.
            if (mListener != null)
                mListener.onItemClick(item);

        }
    }
}
