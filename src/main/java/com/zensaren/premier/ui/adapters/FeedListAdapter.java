/*
 * Shows FeedItem values as rows of the feed_list_item layout, with a title, a relative timestamp,
 * a status cut to 200 characters, a clickable link, a profile picture, an optional feed image and
 * an optional action button. onBindViewHolder shows or hides each optional part, so that a
 * recycled row never keeps the previous row's content. Taps on the button, the image or the row
 * all reach one onClick, which reads the item at its current position in the shared list. A button
 * tap parses the item's button data as JSON and, depending on its type code, opens
 * FunctionsWActivity, FunctionsLActivity or GalleryPhotosActivity. JSON errors are logged to
 * Crashlytics instead of opening a screen.
 */
package com.zensaren.premier.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.premier.R;
import com.zensaren.premier.models.FeedItem;
import com.zensaren.premier.ui.activites.FeedDetailActivity;
import com.zensaren.premier.ui.activites.FeedImageActivity;
import com.zensaren.premier.ui.activites.FunctionsLActivity;
import com.zensaren.premier.ui.activites.FunctionsWActivity;
import com.zensaren.premier.ui.activites.GalleryPhotosActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.MyViewHolder> {
    private Context context;
    /**
     * Shared with the caller by reference. Binding and clicks both index into it directly.
     */
    private List<FeedItem> feedItems;

    public FeedListAdapter(Context context, List<FeedItem> feedItems) {
        this.context = context;
        this.feedItems = feedItems;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        FeedItem item = feedItems.get(position);

        // A holder is reused across rows, so a null title clears the previous row's title; the
        // same holds for the timestamp below.
        if (item.getTitle() != null)
            holder.title.setText(item.getTitle());
        else
            holder.title.setText("");

        // Converting timestamp into x ago format

        Log.d("CallHttp", "time " + item.getTimeStamp());
        // The timestamp is a string of epoch milliseconds. Long.parseLong throws
        // NumberFormatException if it is not numeric.
        if (item.getTimeStamp() != null) {
            // At SECOND_IN_MILLIS resolution, a stamp 30000 ms before now renders as "30 seconds
            // ago", while older stamps move to coarser units.
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(Long.parseLong(item.getTimeStamp()), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);

            Log.d("CallHttp", "time " + timeAgo.toString());
            Log.d("CallHttp", "time " + System.currentTimeMillis());
            holder.timestamp.setText(timeAgo);

        } else {
            holder.timestamp.setText("");
        }


        // Check for empty status message
        if (item.getStatus() != null && !TextUtils.isEmpty(item.getStatus())) {
            String status = item.getStatus();
            // Same 200-character cut as in the contact list: a 250-character status keeps its
            // first 200 characters plus the suffix.
            if (item.getStatus().length() > 200)
                status = item.getStatus().substring(0, 200) + "... [Ver más]";
            holder.statusMsg.setText(status);
            holder.statusMsg.setVisibility(View.VISIBLE);
        } else {
            // status is empty, remove from view
            holder.statusMsg.setVisibility(View.GONE);
        }

        // Checking for null feed url


        if (item.getUrl() != null) {
            // The URL is used as both the href and the visible text, and Html.fromHtml turns it
            // into a link span.
            holder.url.setText(Html.fromHtml("<a href=\"" + item.getUrl() + "\">"
                    + item.getUrl() + "</a> "));

            // Making url clickable
            holder.url.setMovementMethod(LinkMovementMethod.getInstance());
            holder.url.setVisibility(View.VISIBLE);
        } else {
            // url is null, remove from the view
            holder.url.setVisibility(View.GONE);
        }

        // user profile pic
        Uri uri = Uri.parse(item.getProfilePic());
        holder.profilePic.setImageURI(uri);

        //Feed image
        if (item.getImage() != null) {
            holder.feedImageView.setVisibility(View.VISIBLE);

            Uri img = Uri.parse(item.getImage());

            // Fresco sizes the drawee from this width-to-height ratio, so the row height is set
            // before the image loads.
            holder.feedImageView.setAspectRatio(item.getAspectRatio());
            holder.feedImageView.setImageURI(img);
        } else {
            holder.feedImageView.setVisibility(View.GONE);
        }

        // The button appears only when type, title and data are all non-null. onClick checks the
        // same three values before acting.
        if(item.getBtnType() != null && item.getBtnTitle() != null && item.getBtnData() != null){
            holder.btn.setText(item.getBtnTitle());
            holder.btn.setVisibility(View.VISIBLE);
        }
        else{
            holder.btn.setVisibility(View.GONE);

        }
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView timestamp;
        TextView statusMsg;
        TextView url;
        SimpleDraweeView profilePic;
        SimpleDraweeView feedImageView;
        Button btn;


        /**
         * Private, so only this adapter creates holders.
         */
        private MyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.name);
            timestamp = itemView.findViewById(R.id.timestamp);
            statusMsg = itemView.findViewById(R.id.txtStatusMsg);
            url = itemView.findViewById(R.id.txtUrl);
            profilePic = itemView.findViewById(R.id.profilePic);
            feedImageView = itemView.findViewById(R.id.feedImage1);
            btn = itemView.findViewById(R.id.btn);

            // The button, the image and the row all share this listener, and onClick tells them
            // apart by view id.
            btn.setOnClickListener(this);
            feedImageView.setOnClickListener(this);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            // Only JSONException is caught, so a missing extra still throws. A tap while the row
            // is being removed or rebound has no position and is ignored.
            try {
                int position = getAdapterPosition(); // gets item position
                if (position == RecyclerView.NO_POSITION) return;
                // The item is looked up from the live list at tap time.
                FeedItem item = feedItems.get(position);

                if(item != null) {
                    switch (view.getId()) {
                        case R.id.btn:
                            if(item.getBtnType() != null && item.getBtnTitle() != null && item.getBtnData() != null) {
                                // The type code chooses the target screen: "W", "L" or "G". Any
                                // other code does nothing.
                                switch (item.getBtnType()) {
                                    case "W":
                                        // Empty button data opens nothing. Data that is not valid
                                        // JSON throws a JSONException, which is handled in the
                                        // catch below.
                                        if(item.getBtnData() != null && !item.getBtnData().equals("")) {
                                            JSONObject jsonObject = new JSONObject(item.getBtnData());
                                            String title = null;
                                            // isNull is true both when a key is absent and when
                                            // its value is JSON null, so such fields reach the
                                            // intent as null extras.
                                            if (!jsonObject.isNull("title"))
                                                title = jsonObject.getString("title");
                                            String url = null;
                                            if (!jsonObject.isNull("url"))
                                                url = jsonObject.getString("url");
                                            String multiUser = null;
                                            if (!jsonObject.isNull("multiUser"))
                                                multiUser = jsonObject.getString("multiUser");
                                            String data = null;
                                            if (!jsonObject.isNull("data"))
                                                data = jsonObject.getString("data");

                                            Intent intent = new Intent(view.getContext(), FunctionsWActivity.class);
                                            intent.putExtra("multiUser", multiUser);
                                            intent.putExtra("title", title);
                                            intent.putExtra("url", url);
                                            // Only data falls back to "" when absent. title, url
                                            // and multiUser may be passed as null.
                                            if (data != null) {
                                                intent.putExtra("data", data);
                                            } else {
                                                intent.putExtra("data", "");
                                            }
                                            view.getContext().startActivity(intent);
                                        }
                                        break;

                                    case "L":
                                        // Same fields as the "W" case, parsed the same way, but
                                        // they go to FunctionsLActivity.
                                        if(item.getBtnData() != null && !item.getBtnData().equals("")) {
                                            JSONObject jsonObject = new JSONObject(item.getBtnData());
                                            String title = null;
                                            if (!jsonObject.isNull("title"))
                                                title = jsonObject.getString("title");
                                            String url = null;
                                            if (!jsonObject.isNull("url"))
                                                url = jsonObject.getString("url");
                                            String multiUser = null;
                                            if (!jsonObject.isNull("multiUser"))
                                                multiUser = jsonObject.getString("multiUser");
                                            String data = null;
                                            if (!jsonObject.isNull("data"))
                                                data = jsonObject.getString("data");

                                            Intent intent = new Intent(view.getContext(), FunctionsLActivity.class);
                                            intent.putExtra("multiUser", multiUser);
                                            intent.putExtra("title", title);
                                            intent.putExtra("url", url);
                                            if (data != null) {
                                                intent.putExtra("data", data);
                                            } else {
                                                intent.putExtra("data", "");
                                            }
                                            view.getContext().startActivity(intent);
                                        }
                                        break;

                                    case "G":
                                        if (item.getBtnData() != null && !item.getBtnData().equals("")) {
                                            JSONObject jsonObject = new JSONObject(item.getBtnData());
                                            // getInt throws a JSONException if "id" is missing or
                                            // is not a number. No screen opens in that case.
                                            int id = jsonObject.getInt("id");
                                            String title = null;
                                            if (!jsonObject.isNull("title"))
                                                title = jsonObject.getString("title");

                                            Intent intent = new Intent(view.getContext(), GalleryPhotosActivity.class);
                                            // The id is sent as a string, so an id of 42 arrives
                                            // as "42".
                                            intent.putExtra("id", "" + id);
                                            intent.putExtra("title", title);
                                            view.getContext().startActivity(intent);
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;

                        // Image taps always open the full image, whatever the button fields hold.
                        case R.id.feedImage1:
                            Intent imageIntent = new Intent(view.getContext(), FeedImageActivity.class);
                            imageIntent.putExtra("feedItem", item);
                            view.getContext().startActivity(imageIntent);
                            break;

                        // Every other id, including the row itself, opens the detail screen.
                        default:
                            Intent detailIntent = new Intent(view.getContext(), FeedDetailActivity.class);
                            detailIntent.putExtra("feedItem", item);
                            view.getContext().startActivity(detailIntent);
                            break;
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                // The position is read again here only to put the feed's title into the log line.
                Crashlytics.log("Code 700 - Feed title " + feedItems.get(getAdapterPosition()).getTitle() + " - Malformed feed smart link JSON");
                Crashlytics.logException(e);
            }
        }
    }


}
