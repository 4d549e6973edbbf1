/*
 * Shows photos in a RecyclerView grid and reports taps to an optional listener. Each photo's image
 * string is used as a full URL when URLUtil accepts it; otherwise it is appended to the domain
 * string. The holder keeps the item and position from its last bind, and the click handler passes
 * those to ItemListener.
 */
package com.zensaren.premier.ui.adapters;

import android.content.Context;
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
import com.zensaren.premier.models.PhotoItem;

import java.util.ArrayList;

public class PhotosGridAdapter extends RecyclerView.Adapter<PhotosGridAdapter.ViewHolder> {

    /**
     * The adapter keeps the caller's list by reference, so changes to it need an adapter notify
     * call.
     */
    ArrayList<PhotoItem> mValues;
    Context mContext;
    protected ItemListener mListener;
    /**
     * Prefix for image paths that aren't full URLs. It is concatenated with no separator added, so
     * any slash between them must come from one of the two strings.
     */
    String domain;

    public PhotosGridAdapter(Context context, ArrayList<PhotoItem> values, ItemListener itemListener, String domain) {
        mValues = values;
        mContext = context;
        mListener = itemListener;
        this.domain = domain;
    }

    @Override
    public PhotosGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.photo_grid_item, parent, false);

        return new PhotosGridAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PhotosGridAdapter.ViewHolder holder, int position) {
        PhotoItem item = mValues.get(position);

        // The holder stores the item and position here, and its clicks report exactly these
        // values.
        holder.setData(item, position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;
        public SimpleDraweeView imageView;
        public RelativeLayout relativeLayout;
        public LinearLayout textContainer;
        PhotoItem item;
        /**
         * This is the adapter position at bind time. It stays unchanged until the holder is bound
         * again.
         */
        int position;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textView = itemView.findViewById(R.id.textView);
            imageView = itemView.findViewById(R.id.imageView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            textContainer = itemView.findViewById(R.id.textContainer);
        }

        public void setData(PhotoItem item, int position) {
            this.item = item;
            String imageURL = item.getImage();
            Uri uri;
            // Relative image paths are resolved against the domain
            if (!URLUtil.isValidUrl(item.getImage())) {
                uri = Uri.parse(domain + item.getImage());
            } else {
                uri = Uri.parse(imageURL);
            }
            imageView.setImageURI(uri);
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // With no listener, taps are ignored.
            if (mListener != null) {
                mListener.onItemClick(item, position);
            }
        }
    }

    /**
     * Implemented by the screen that hosts the grid to react to a tapped photo and its index.
     */
    public interface ItemListener {
        void onItemClick(PhotoItem item, int position);
    }
}
