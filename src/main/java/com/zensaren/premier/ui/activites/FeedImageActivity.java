package com.zensaren.premier.ui.activites;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.zensaren.premier.R;
import com.zensaren.premier.extensions.zoomable.zoomable.DoubleTapGestureListener;
import com.zensaren.premier.extensions.zoomable.zoomable.ZoomableDraweeView;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.FeedItem;

/**
 * A feed item's image alone, full screen: pinch or double tap to zoom, drag to move the zoomed
 * image.
 */
public class FeedImageActivity extends AppCompatActivity {

    SettingsManager settingsManager;
    FeedItem feedItem;
    ZoomableDraweeView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.photo_pager_item);
        // The caller must pass the item under "feedItem"; setUpImage reads it without a null
        // check.
        feedItem = (FeedItem) getIntent().getSerializableExtra("feedItem");
        contentView = findViewById(R.id.fullscreen_content);
        setUpImage();
    }

    private void setUpImage() {
        // The hierarchy shows a progress bar and fits the whole image inside the screen, as the
        // gallery pager does.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new ProgressBarDrawable())
                .build();
        // The hierarchy goes on before any controller, so the first load already draws with
        // FIT_CENTER and the progress bar.
        contentView.setHierarchy(hierarchy);

        // A contact item carries no image, so there is nothing to load for it
        if (feedItem.getImage() != null) {
            AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(feedItem.getImage()))
                    .setTapToRetryEnabled(true)
                    .build();
            contentView.setController(ctrl);
        }
        // The tap listener is attached even when there is no image.
        contentView.setTapListener(new DoubleTapGestureListener(contentView));
    }
}
