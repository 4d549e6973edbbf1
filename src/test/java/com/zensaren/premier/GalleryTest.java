/*
 * Robolectric tests for the gallery list, the photo grid, the photo slider with likes and sharing,
 * and the gallery's bottom bar. The list and photo screens are built straight from an intent
 * through app.build and made app.front, then waited on until their grid has tiles, their spinner
 * is hidden or an error dialog shows. Each test first stores a login of parent 101 with child 201.
 * Office options (likes, share, gallery stamp) change by rewriting the branchOffices/1 Firestore
 * document and idling the looper. Likes are counted from "CallHttp" log lines that mention
 * id_photo, so a test waits for server answers rather than for the requests alone.
 */
package com.zensaren.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.premier.manager.AutoFitGridLayoutManager;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.ui.activites.ContactActivity;
import com.zensaren.premier.ui.activites.FunctionsActivity;
import com.zensaren.premier.ui.activites.GalleryActivity;
import com.zensaren.premier.ui.activites.GalleryPhotosActivity;
import com.zensaren.premier.ui.activites.GallerySliderActivity;
import com.zensaren.premier.ui.activites.MainActivity;
import com.zensaren.premier.ui.activites.StatsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    AppRunner app;
    Context context;
    CoreDataManager db;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        context = RuntimeEnvironment.getApplication();
        db = new CoreDataManager(context);
    }

    @After
    public void tearDown() {
        // The database handle opened in setUp is closed before the runner stops.
        db.close();
        app.stop();
    }

    /** Opens the gallery list by intent (no screen of the app starts it) and waits for its tiles. */
    private Activity openGallery() {
        app.front = app.build(GalleryActivity.class, new Intent(context, GalleryActivity.class));
        final RecyclerView list = app.front.findViewById(R.id.recyclerView);
        // Returns once the first tile has been laid out; the first tile is taken to mean the list
        // has loaded.
        return app.waitFor(() -> list.getChildCount() > 0);
    }

    /** The texts the tiles of a grid show, in screen order. */
    private static List<String> tiles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        List<String> texts = new ArrayList<>();
        // Only tiles that are laid out are children, so the list holds what the grid shows on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return texts;
    }

    /**
     * Opens a gallery's photos (id 0: the favourites) as a feed button does, and waits for them or
     * for an error dialog.
     */
    private Activity openPhotos(String id) {
        Intent i = new Intent(context, GalleryPhotosActivity.class).putExtra("id", id).putExtra("title", "Photos");
        app.front = app.build(GalleryPhotosActivity.class, i);
        final View loading = app.front.findViewById(R.id.loading);
        // Success hides the spinner; a failure may show a dialog instead, so either one ends the
        // wait.
        return app.waitFor(() -> loading.getVisibility() == View.GONE || errorShown() != null);
    }

    /** The message of the error dialog in front, or null. */
    private static String errorShown() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed no longer counts, so a dialog from an earlier step does not
        // end a later wait.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private static int photoCount(Activity photos) {
        return ((RecyclerView) photos.findViewById(R.id.recyclerView)).getChildCount();
    }

    /** Taps the photo at that place of the grid and follows into the slider. */
    private Activity openSlider(Activity photos, int position) {
        ((RecyclerView) photos.findViewById(R.id.recyclerView)).getChildAt(position).performClick();
        return app.follow();
    }

    private static String status(Activity slider) {
        return ((TextView) slider.findViewById(R.id.status)).getText().toString();
    }

    private static boolean hearted(Activity slider) {
        ImageView like = slider.findViewById(R.id.like);
        // A photo counts as liked when the like icon is tinted with R.color.favorite in SRC_IN
        // mode; any other filter, or none, counts as not liked.
        return new PorterDuffColorFilter(slider.getColor(R.color.favorite), PorterDuff.Mode.SRC_IN).equals(like.getColorFilter());
    }

    /** Taps like and waits until the server has answered the gallery/likes calls it sent. */
    private void tapLike(Activity slider, int calls) {
        // Counts answers before the tap; the wait ends once the given number of new ones have been
        // logged.
        int before = likeAnswers();
        slider.findViewById(R.id.like).performClick();
        app.waitFor(() -> likeAnswers() == before + calls);
    }

    private static int likeAnswers() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallHttp")) {
            // Counts every "CallHttp" line that mentions id_photo, which the like calls send.
            if (item.msg.contains("id_photo")) n++;
        }
        return n;
    }

    /** Replaces one field of the branch office 1 document, as the school's console does. */
    private void setOffice(String field, String value) {
        DocumentReference office = FirebaseFirestore.getInstance().collection("branchOffices").document("1");
        // Keeps the other fields of the document and replaces one; idling lets the app react to
        // the change before the caller goes on.
        Map<String, Object> data = new HashMap<>(office.get().getResult().getData());
        data.put(field, value);
        office.set(data);
        app.idle();
    }

    @Test
    public void galleryListsTheOfficeGalleriesAndOpensThem() {
        app.storeLogin(101, 201, "Ana Garcia");
        // The first open stores the office's likes flag "S"; the button shows from the next open.
        assertEquals(List.of("Sports day", "Art fair"), tiles(openGallery()));
        Activity gallery = openGallery();
        assertEquals(List.of("Sports day", "Art fair"), tiles(gallery));
        View fab = gallery.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Activity favourites = app.follow();
        assertEquals(GalleryPhotosActivity.class, favourites.getClass());
        // The favourites button opens the photo screen with the reserved id "0".
        assertEquals("0", favourites.getIntent().getStringExtra("id"));

        gallery = openGallery();
        ((RecyclerView) gallery.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        Activity photos = app.follow();
        assertEquals("12", photos.getIntent().getStringExtra("id"));
        assertEquals("Art fair", photos.getIntent().getStringExtra("title"));
    }

    @Test
    public void galleryKeepsItsCacheUntilTheStampChangesAndHidesFavouritesWithoutLikes() throws Exception {
        List<String> sent = app.recordRequests();
        app.storeLogin(101, 201, "Ana Garcia");
        // A stored stamp "1" with a cached row makes the opens below read the table instead of the
        // server.
        new SettingsManager(context).setFbGallery("1");
        db.insertGallery(99, "Old gallery", "img/gallery/99.png");
        // The first list is left and the screen behind it followed, so there is a closed list when
        // the stamp changes.
        openGallery().onBackPressed();
        app.follow();
        final Activity gallery = openGallery();
        assertEquals(List.of("Old gallery"), tiles(gallery));

        // the new stamp is fetched by the open list alone, not by the one left before
        setOffice("likes", "N");
        setOffice("gallery", "2");
        app.waitFor(() -> tiles(gallery).equals(List.of("Sports day", "Art fair")));
        assertEquals("2", new SettingsManager(context).getFbGallery());
        // One fetch in the whole test: the earlier opens read the cache, and the closed list did
        // not fetch again.
        assertEquals(1, AppRunner.count(sent, "api/v2/gallery/lst/"));
        // With likes "N" stored by that fetch, the next open hides the favourites button.
        assertNotEquals(View.VISIBLE, openGallery().findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void photosShowTheGalleryOrTheFavouritesAndTellErrors() {
        app.storeLogin(101, 201, "Ana Garcia");
        RecyclerView grid = openPhotos("11").findViewById(R.id.recyclerView);
        // Gallery 11 holds three photos.
        assertEquals(3, grid.getChildCount());
        // the columns are counted at the first pass that has a size, not at one before it
        grid.setLayoutManager(new AutoFitGridLayoutManager(context, 300));
        // A pass with zero size comes first; the column count must still come from the 960-pixel
        // pass that follows.
        for (int size : new int[]{0, 960}) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, size, size);
        }
        // A 960-pixel width with a 300-pixel column width gives three columns.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        Activity favourites = openPhotos("0");
        // The favourites start with one photo, "Prize giving".
        assertEquals(1, photoCount(favourites));
        Activity slider = openSlider(favourites, 0);
        assertEquals(GallerySliderActivity.class, slider.getClass());
        assertEquals("Prize giving", status(slider));

        openPhotos("99");
        // An id the server does not know shows the server's message; OK dismisses it so the next
        // wait cannot end on it.
        assertEquals("Unknown gallery", errorShown());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.stop();
        openPhotos("11");
        // With the server stopped, the failure is shown as a connection error.
        assertEquals("Connection error", errorShown());
    }

    @Test
    public void sliderLikesForTheChildAndUnlikes() {
        app.storeLogin(101, 201, "Ana Garcia");
        openGallery();
        // openGallery stores the office options first; position 1 of gallery 11 is "Prize giving",
        // already a favourite.
        Activity slider = openSlider(openPhotos("11"), 1);
        assertEquals("Prize giving", status(slider));
        assertTrue(hearted(slider));
        assertEquals(View.VISIBLE, slider.findViewById(R.id.share).getVisibility());

        // One like call unlikes the photo and clears the tint.
        tapLike(slider, 1);
        assertFalse(hearted(slider));
        ((ViewPager) slider.findViewById(R.id.view_pager)).setCurrentItem(0, false);
        app.idle();
        assertEquals("The relay race", status(slider));
        assertFalse(hearted(slider));
        tapLike(slider, 1);
        assertTrue(hearted(slider));

        // 112 left the favourites and 111 came in.
        slider = openSlider(openPhotos("0"), 0);
        assertEquals("The relay race", status(slider));
        // The favourites slider pages only through the favourites, here one photo.
        assertEquals(1, ((ViewPager) slider.findViewById(R.id.view_pager)).getAdapter().getCount());

        setOffice("likes", "N");
        setOffice("share", "N");
        openGallery();
        slider = openSlider(openPhotos("11"), 0);
        // Office likes "N" and share "N" hide both buttons once the gallery list has been opened
        // again and read them.
        assertEquals(View.GONE, slider.findViewById(R.id.like).getVisibility());
        assertEquals(View.GONE, slider.findViewById(R.id.share).getVisibility());
    }

    @Test
    public void withSeveralChildrenTheLikeGoesToThoseInThePhoto() throws Exception {
        List<String> sent = app.recordRequests();
        app.storeLogin(101, 201, "Ana Garcia");
        // A second child makes the like button ask which child the like is for.
        db.insertChild(205, 8, 1, "Sofia Garcia", "S", "N", "N");
        openGallery();
        Activity slider = openSlider(openPhotos("11"), 0);
        slider.findViewById(R.id.like).performClick();
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        // The dialog lists the children by name, the current child first.
        assertEquals("Ana Garcia", rows.getAdapter().getItem(0).toString());
        assertEquals("Sofia Garcia", rows.getAdapter().getItem(1).toString());
        // a choice left with Cancel is forgotten
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        slider.findViewById(R.id.like).performClick();
        app.idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        rows = dialog.getListView();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        int before = likeAnswers();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        // Confirming sends a single likes request, for the child chosen in the dialog.
        assertEquals(1, AppRunner.count(sent, "api/v2/gallery/likes/"));
        app.waitFor(() -> likeAnswers() == before + 1);
        assertTrue(hearted(slider));
        // The favourites now hold two photos: the one liked here and "Prize giving".
        assertEquals(2, photoCount(openPhotos("0")));

        // Unliking goes to the current child, the one the dialog liked for.
        tapLike(slider, 1);
        // One call for the current child removes this photo from the favourites again.
        assertEquals(1, photoCount(openPhotos("0")));
    }

    @Test
    public void shareOffersTheShownPhotoThroughTheFileProvider() {
        app.storeLogin(101, 201, "Ana Garcia");
        openGallery();
        Activity slider = openSlider(openPhotos("11"), 0);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // With the storage permission denied, share asks for it and starts nothing.
        application.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        slider.findViewById(R.id.share).performClick();
        assertEquals("Permission needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(application.getNextStartedActivity());

        application.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The camera folder is created first, so share can write its copy of the photo there.
        camera.mkdirs();
        slider.findViewById(R.id.share).performClick();
        Intent chooser = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share opens a chooser that wraps an ACTION_SEND intent whose stream is a FileProvider
        // URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zensaren.zensaren.provider", uri.getAuthority());
        File[] written = camera.listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].length() > 0);
        // Exactly one non-empty file is written, and the shared URI points at it.
        assertTrue(uri.getPath().endsWith("/DCIM/Camera/" + written[0].getName()));
    }

    @Test
    public void galleryTabsOpenTheScreensOfTheirTitles() {
        app.storeLogin(101, 201, "Ana Garcia");
        // Bottom-bar positions 0 to 3 of the gallery, in order.
        Class<?>[] screens = {StatsActivity.class, FunctionsActivity.class, MainActivity.class, ContactActivity.class};
        for (int tab = 0; tab < screens.length; tab++) {
            // A new gallery is built for each tab through Robolectric directly, since each click
            // finishes the one it was made on.
            Activity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(context, GalleryActivity.class)).setup().get();
            AHBottomNavigation bar = gallery.findViewById(R.id.ahnavigation);
            bar.getChildAt(tab).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[tab].getName(), next.getComponent().getClassName());
            // Every tab starts its screen and closes the gallery.
            assertTrue(gallery.isFinishing());
        }
    }
}
