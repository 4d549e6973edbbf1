package com.zensaren.premier.ui.activites;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.FeedItem;

/**
 * One feed item in full, drawn with the feed row layout: title, relative time, the whole status
 * text (the list cuts it at 200 characters), link, profile picture and image. The row's action
 * button is not shown here.
 */
public class FeedDetailActivity extends AppCompatActivity {

    SettingsManager settingsManager;
    FeedItem feedItem;

    TextView title;
    TextView timestamp;
    TextView statusMsg;
    TextView url;
    SimpleDraweeView profilePic;
    SimpleDraweeView feedImageView;
    Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        // The theme must be set before setContentView, or the views inflate with the manifest's
        // theme.
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.feed_list_item);
        // The caller must pass the item under "feedItem"; nothing below checks it for null.
        feedItem = (FeedItem) getIntent().getSerializableExtra("feedItem");
        linkViews();
        setUpFeedItem();
    }

    private void linkViews() {
        title = findViewById(R.id.name);
        timestamp = findViewById(R.id.timestamp);
        statusMsg = findViewById(R.id.txtStatusMsg);
        url = findViewById(R.id.txtUrl);
        profilePic = findViewById(R.id.profilePic);
        feedImageView = findViewById(R.id.feedImage1);
        btn = findViewById(R.id.btn);
    }

    private void setUpFeedItem() {
        if (feedItem.getTitle() != null)
            title.setText(feedItem.getTitle());

        // The timestamp is epoch milliseconds as text, shown as "x ago" like the feed list does
        if (feedItem.getTimeStamp() != null) {
            // Long.parseLong throws NumberFormatException on text that is not a whole number. A
            // time 90000 ms before now shows as "1 minute ago".
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(Long.parseLong(feedItem.getTimeStamp()), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            timestamp.setText(timeAgo);
        }

        // The status is shown whole, without the list's 200 character cut
        if (!TextUtils.isEmpty(feedItem.getStatus())) {
            statusMsg.setText(feedItem.getStatus());
            // Visibility is set on both branches, so the result does not hang on the row layout's
            // default.
            statusMsg.setVisibility(View.VISIBLE);
        } else {
            statusMsg.setVisibility(View.GONE);
        }

        if (feedItem.getUrl() != null) {
            url.setText(Html.fromHtml("<a href=\"" + feedItem.getUrl() + "\">"
                    + feedItem.getUrl() + "</a> "));
            // Making url clickable
            url.setMovementMethod(LinkMovementMethod.getInstance());
            url.setVisibility(View.VISIBLE);
        } else {
            url.setVisibility(View.GONE);
        }

        // user profile pic
        profilePic.setImageURI(Uri.parse(feedItem.getProfilePic()));

        //Feed image
        if (feedItem.getImage() != null) {
            feedImageView.setVisibility(View.VISIBLE);
            // The aspect ratio is set before the image so the view keeps its size while it loads
            feedImageView.setAspectRatio(feedItem.getAspectRatio());
            feedImageView.setImageURI(Uri.parse(feedItem.getImage()));
        } else {
            feedImageView.setVisibility(View.GONE);
        }

        // The row's action button belongs to the list and has no use on this screen.
        btn.setVisibility(View.GONE);
    }
}
