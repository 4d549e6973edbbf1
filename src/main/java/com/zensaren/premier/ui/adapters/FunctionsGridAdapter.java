/*
 * Shows FunctionItem tiles in a grid, each with a title, an image and two background colours. In
 * dark mode, fixed colours replace the item's own colours. Image paths that are not valid URLs are
 * prefixed with the service domain. A tap passes the tile's item to an optional ItemListener.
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
import com.zensaren.premier.models.FunctionItem;

import java.util.ArrayList;

public class FunctionsGridAdapter extends RecyclerView.Adapter<FunctionsGridAdapter.ViewHolder> {

    /**
     * May be null, in which case taps are ignored.
     */
    protected ItemListener mListener;
    ArrayList<FunctionItem> mValues;
    Context mContext;
    String domain;
    /**
     * Unboxed in setData's ternaries, so it must not be null.
     */
    Boolean isDarkMode = false;

    public FunctionsGridAdapter(Context context, ArrayList<FunctionItem> values, ItemListener itemListener, Boolean isDark, String serviceDomain) {
        mValues = values;
        mContext = context;
        mListener = itemListener;
        isDarkMode = isDark;
        domain = serviceDomain;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the adapter's context instead of the parent's.
        View view = (LayoutInflater.from(mContext)).inflate(R.layout.function_grid_item, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FunctionItem item = mValues.get(position);
        holder.setData(item);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    public interface ItemListener {
        void onItemClick(FunctionItem item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;
        public SimpleDraweeView imageView;
        public RelativeLayout relativeLayout;
        /**
         * Captured at bind time, so a tap reports whatever item was last bound to this holder.
         */
        FunctionItem item;
        public LinearLayout textContainer;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            textView = view.findViewById(R.id.textView);
            imageView = view.findViewById(R.id.imageView);
            relativeLayout = view.findViewById(R.id.relativeLayout);
            textContainer = view.findViewById(R.id.textContainer);
        }

        public void setData(FunctionItem it) {
            item = it;
            textView.setText(item.getTitle());
            // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise, so item colours must use one of those forms.
            textView.setTextColor(Color.parseColor(isDarkMode ? "#FFFFFF" : item.getTextColor()));
            String url = item.getImage();
            // relative image paths are resolved against the service domain
            if (!URLUtil.isValidUrl(item.getImage())) {
                // No separator is inserted, so a domain D and a path "icons/a.png" become D +
                // "icons/a.png" exactly as written.
                url = domain + (item.getImage());
            }
            Uri uri = Uri.parse(url);
            imageView.setImageURI(uri);
            // In dark mode these two fixed colours replace color1 and color2.
            relativeLayout.setBackgroundColor(Color.parseColor(isDarkMode ? "#282828" : item.getColor1()));
            textContainer.setBackgroundColor(Color.parseColor(isDarkMode ? "#000000" : item.getColor2()));
        }

        @Override
        public void onClick(View view) {

            if (mListener != null)
                mListener.onItemClick(item);

        }
    }
}
