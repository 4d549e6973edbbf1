/*
 * Shows a list of ContactItem values as rows of the feed_list_item layout, filling in the name, a
 * status cut to 200 characters and a profile picture. The adapter keeps the caller's list by
 * reference, so the row count and the item a tap resolves to always reflect that list as it is at
 * that moment. Each view holder sends its taps to onClick. A tap on the feed image opens
 * FeedImageActivity, and a tap anywhere else on the row opens FeedDetailActivity. Both screens
 * receive the tapped item under the extra "feedItem".
 */
package com.zensaren.premier.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.premier.R;
import com.zensaren.premier.models.ContactItem;
import com.zensaren.premier.ui.activites.FeedDetailActivity;
import com.zensaren.premier.ui.activites.FeedImageActivity;

import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.MyViewHolder>{
    private Context context;
    /**
     * Held by reference and never copied, so the caller's later edits to the list are seen by
     * getItemCount and by clicks.
     */
    private List<ContactItem> contactItems;

    public ContactListAdapter(Context context, List<ContactItem> contactItems) {
        this.context = context;
        this.contactItems = contactItems;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ContactItem item = contactItems.get(position);

        holder.name.setText(item.getName());

        // Check for empty status message
        if (!TextUtils.isEmpty(item.getStatus())) {
            String status = item.getStatus();
            // Statuses longer than 200 characters are cut, so a 250-character status shows its
            // first 200 characters followed by the suffix.
            if (item.getStatus().length() > 200)
                status = item.getStatus().substring(0, 200) + "... [Ver más]";
            holder.statusMsg.setText(status);
            // Made visible again every time because a recycled holder may still be GONE from an
            // earlier row that had no status.
            holder.statusMsg.setVisibility(View.VISIBLE);
        } else {
            // status is empty, remove from view
            holder.statusMsg.setVisibility(View.GONE);
        }


        // user profile pic
        Uri uri = Uri.parse(item.getProfilePic());
        // getProfilePic must not return null, because Uri.parse rejects null.
        holder.profilePic.setImageURI(uri);
    }

    @Override
    public int getItemCount() {
        return contactItems.size();
    }

    /**
     * Holds the row's views. The timestamp, url and other fields are looked up here because the
     * layout is shared with the feed list.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView timestamp;
        TextView statusMsg;
        TextView url;
        SimpleDraweeView profilePic;
        SimpleDraweeView feedImageView;


        public MyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            timestamp = itemView.findViewById(R.id.timestamp);
            statusMsg = itemView.findViewById(R.id.txtStatusMsg);
            url = itemView.findViewById(R.id.txtUrl);
            profilePic = itemView.findViewById(R.id.profilePic);
            feedImageView = itemView.findViewById(R.id.feedImage1);

            // The image and the whole row share one listener. A tap on the image is handled by the
            // image alone and does not reach the row.
            feedImageView.setOnClickListener(this);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition(); // gets item position
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed or rebound,
            // and such a tap is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            // The item is read from the live list at tap time, using the position the holder has
            // now, rather than the item captured at bind time.
            ContactItem item = contactItems.get(position);

            // The clicked view's id picks the screen. Only feedImage1 is matched explicitly, and
            // every other id, including the row itself, falls to the detail screen.
            switch (view.getId()) {
                case R.id.feedImage1:
                    Intent imageIntent = new Intent(view.getContext(), FeedImageActivity.class);
                    imageIntent.putExtra("feedItem", item);
                    view.getContext().startActivity(imageIntent);
                    break;
                default:
                    Intent detailIntent = new Intent(view.getContext(), FeedDetailActivity.class);
                    detailIntent.putExtra("feedItem", item);
                    view.getContext().startActivity(detailIntent);
                    break;
            }
        }
    }
}
