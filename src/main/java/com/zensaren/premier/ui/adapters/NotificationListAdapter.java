/*
 * Shows notification items as rows with status text, time elapsed since the item and a profile
 * picture, and opens a screen when a row is tapped. The adapter fills a reused holder from the
 * shared item list in onBindViewHolder. The holder's click handler reads the tapped item's link
 * type, parses its link data as JSON and starts one of three activities with extras taken from
 * that JSON. If the link type is unknown, the link data is empty or the JSON can't be parsed, no
 * screen opens; a parse failure is logged to Crashlytics.
 */
package com.zensaren.premier.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.premier.R;
import com.zensaren.premier.models.NotificationItem;
import com.zensaren.premier.ui.activites.FunctionsLActivity;
import com.zensaren.premier.ui.activites.FunctionsWActivity;
import com.zensaren.premier.ui.activites.GalleryPhotosActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.MyViewHolder> {

    private Context context;
    /**
     * The adapter keeps a reference to the caller's list, not a copy. After changing the list, the
     * caller must notify the adapter so that rows, counts and tap lookups agree.
     */
    private List<NotificationItem> notificationItems;

    public NotificationListAdapter(Context context, List<NotificationItem> notificationItems) {
        this.context = context;
        this.notificationItems = notificationItems;
    }

    /**
     * Inner (non-static) class, so its click handler can read the adapter's list.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView status, timestamp;
        SimpleDraweeView profilePic;

        public MyViewHolder(View view) {
            super(view);
            status = view.findViewById(R.id.status);
            timestamp = view.findViewById(R.id.timestamp);
            profilePic = view.findViewById(R.id.profilePic);
            // The whole row is the tap target, and the holder handles its own clicks.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is NO_POSITION (-1) while the list is changing, and such a tap
            // is ignored; the item is looked up at tap time, so it reflects the list as it is now.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            NotificationItem selectedItem = notificationItems.get(getAdapterPosition());
            // A null item, a null link type or null link data each end the tap without doing
            // anything.
            if (selectedItem != null) {
                String linkType = selectedItem.getLinkType();
                // These locals start as null and are set only from keys present in the JSON, so an
                // absent key reaches the intent as a null extra.
                String id = null;
                String title = null;
                String url = null;
                String multiUser = null;
                String data = null;
                if (linkType != null && selectedItem.getLinkData() != null) {
                    // Link data is a JSON object describing the screen to open
                    switch (linkType) {
                        case "L":
                            // Empty link data is skipped, so no activity starts and nothing is
                            // logged.
                            if (selectedItem.getLinkData() != null && !selectedItem.getLinkData().equals("")) {
                                try {
                                    JSONObject linkJson = new JSONObject(selectedItem.getLinkData());
                                    // isNull is true both for a missing key and for an explicit
                                    // JSON null, so either case leaves the field null.
                                    if (!linkJson.isNull("title")) {
                                        // getString also accepts non-string values and turns them
                                        // into text, so a numeric title arrives as its digits.
                                        title = linkJson.getString("title");
                                    }
                                    if (!linkJson.isNull("url")) {
                                        url = linkJson.getString("url");
                                    }
                                    if (!linkJson.isNull("multiUser")) {
                                        multiUser = linkJson.getString("multiUser");
                                    }
                                    if (!linkJson.isNull("data")) {
                                        data = linkJson.getString("data");
                                    }
                                    Intent functionsIntent = new Intent(view.getContext(), FunctionsLActivity.class);
                                    functionsIntent.putExtra("multiUser", multiUser);
                                    functionsIntent.putExtra("title", title);
                                    functionsIntent.putExtra("url", url);
                                    // Unlike the other extras, data is never null in the intent,
                                    // because a missing value becomes an empty string.
                                    if (data != null) {
                                        functionsIntent.putExtra("data", data);
                                    } else {
                                        functionsIntent.putExtra("data", "");
                                    }
                                    view.getContext().startActivity(functionsIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Crashlytics.log("Code 700" + " - Notification id " + selectedItem.getId() + " - " + "Malformed notification smart link JSON");
                                    Crashlytics.logException(e);
                                }
                            }
                            break;
                        // This case works like "L" but starts FunctionsWActivity.
                        case "W":
                            if (selectedItem.getLinkData() != null && !selectedItem.getLinkData().equals("")) {
                                try {
                                    JSONObject linkJson = new JSONObject(selectedItem.getLinkData());
                                    if (!linkJson.isNull("title")) {
                                        title = linkJson.getString("title");
                                    }
                                    if (!linkJson.isNull("url")) {
                                        url = linkJson.getString("url");
                                    }
                                    if (!linkJson.isNull("multiUser")) {
                                        multiUser = linkJson.getString("multiUser");
                                    }
                                    if (!linkJson.isNull("data")) {
                                        data = linkJson.getString("data");
                                    }
                                    Intent functionsIntent = new Intent(view.getContext(), FunctionsWActivity.class);
                                    functionsIntent.putExtra("multiUser", multiUser);
                                    functionsIntent.putExtra("title", title);
                                    functionsIntent.putExtra("url", url);
                                    if (data != null) {
                                        functionsIntent.putExtra("data", data);
                                    } else {
                                        functionsIntent.putExtra("data", "");
                                    }
                                    view.getContext().startActivity(functionsIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Crashlytics.log("Code 700" + " - Notification id " + selectedItem.getId() + " - " + "Malformed notification smart link JSON");
                                    Crashlytics.logException(e);
                                }
                            }
                            break;
                        case "G":
                            if (selectedItem.getLinkData() != null && !selectedItem.getLinkData().equals("")) {
                                try {
                                    JSONObject linkJson = new JSONObject(selectedItem.getLinkData());
                                    // The id is required: if it is missing or not a number, getInt
                                    // throws and the catch below runs. The int is turned into a
                                    // String extra, so an id of 42 is sent as "42".
                                    id = "" + linkJson.getInt("id");
                                    if (!linkJson.isNull("title")) {
                                        title = linkJson.getString("title");
                                    }
                                    Intent galleryIntent = new Intent(view.getContext(), GalleryPhotosActivity.class);
                                    galleryIntent.putExtra("id", id);
                                    galleryIntent.putExtra("title", title);
                                    view.getContext().startActivity(galleryIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Crashlytics.log("Code 700" + " - Notification id " + selectedItem.getId() + " - " + "Malformed notification smart link JSON");
                                    Crashlytics.logException(e);
                                }
                            }
                            break;
                    }
                }
            }

        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent gives the row its layout params. attachToRoot is false because
        // RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        NotificationItem notificationItem = notificationItems.get(position);
        // A null field clears its view, so a recycled holder keeps nothing from an earlier row.
        if (notificationItem.getStatus() != null) {
            holder.status.setText(notificationItem.getStatus());
        } else {
            holder.status.setText("");
        }
        if (notificationItem.getTimeStamp() != null) {
            // The timestamp must be epoch milliseconds written as a decimal string. Any other text
            // makes parseLong throw NumberFormatException during binding. Because the resolution
            // is seconds, a very recent item shows seconds elapsed instead of rounding down to
            // minutes.
            CharSequence timeElapsed = DateUtils.getRelativeTimeSpanString(Long.parseLong(notificationItem.getTimeStamp()), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            holder.timestamp.setText(timeElapsed);
        } else {
            holder.timestamp.setText("");
        }
        if (notificationItem.getProfilePic() != null) {
            Uri uri = Uri.parse(notificationItem.getProfilePic());
            holder.profilePic.setImageURI(uri);
        } else {
            // A null URI clears any picture left by the row this holder showed before.
            holder.profilePic.setImageURI((Uri) null);
        }

    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list on every call.
        return notificationItems.size();
    }

}
