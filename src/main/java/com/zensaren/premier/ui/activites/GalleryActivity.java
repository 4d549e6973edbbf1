/*
 * Shows a grid of gallery albums for the current branch office, filled from the local gallery
 * table when it has rows and otherwise from a POST to the server's gallery list endpoint. A server
 * reply replaces both the local table and the in-memory list, which the grid adapter holds by
 * reference, so each parse clears that list, refills it and then notifies the adapter. A Firestore
 * snapshot listener on the branch office document compares its "gallery", "likes" and "share"
 * values with those saved in settings. It refetches the list when the gallery value differs and
 * saves that value only after a successful parse. Tapping an album, or the favorites button, opens
 * the photos screen with an id and a title as string extras.
 */
package com.zensaren.premier.ui.activites;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.crashlytics.android.Crashlytics;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.AutoFitGridLayoutManager;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.GalleryItem;
import com.zensaren.premier.services.MyApplication;
import com.zensaren.premier.ui.adapters.GalleryGridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends AppCompatActivity implements GalleryGridAdapter.ItemListener {


    FirebaseFirestore db;
    ListenerRegistration branchOfficeListener;
    RecyclerView recyclerView;
    GalleryGridAdapter adapter;
    ArrayList<GalleryItem> galleryItems;

    SettingsManager settingsManager;

    AHBottomNavigation bottomNavigation;
    SimpleDraweeView current_user;

    Toolbar myToolbar;
    ProgressBar loading;

    CoreDataManager mainDB;

    FloatingActionButton myFab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SettingsManager must exist before setTheme, and the theme must be applied before
        // setContentView so the inflated views take its attributes.
        settingsManager = new SettingsManager(this);
        this.setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_gallery);

        linkViews();

        mainDB = new CoreDataManager(GalleryActivity.this);

        setUpToolbar();
        // 2 is the home tab, which this screen marks as current; the tab listener below maps every
        // tab to the screen of its title, as the other screens do.
        setUpBottomBar(2);
        // setUpRecyclerView creates galleryItems and the adapter, so it must run before
        // getLocalGallery, which clears and fills that list. It must also run before any snapshot
        // reaches the listener that setUpFirebase registers, because that callback can call
        // fetchGallery.
        setUpRecyclerView();
        setUpFirebase();
        getLocalGallery();

        // The stored likes flag is read only here, so a new value written by the snapshot listener
        // shows or hides the button only when the screen is created again.
        if(!settingsManager.getFbLikes().equals("S")){
            myFab.hide();
        }

    }

    @Override
    public void onItemClick(GalleryItem item) {
        // The id goes out as a string because GalleryPhotosActivity reads it with getStringExtra
        // and parses it back to an int.
        Intent i = new Intent(this, GalleryPhotosActivity.class);
        i.putExtra("id", ""+ item.getId());
        i.putExtra("title", item.getTitle());
        Log.d("JAJA", "ID: "+item.getId());
        Log.d("JAJA", "title: "+item.getTitle());
        startActivity(i);
    }

    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        bottomNavigation = findViewById(R.id.ahnavigation);
        loading = findViewById(R.id.loading);
        current_user = findViewById(R.id.current_user);

        myFab = findViewById(R.id.fab);

        // The favorites button opens the same photos screen with id "0", which that screen sends
        // to the server as idGallery.
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(GalleryActivity.this, GalleryPhotosActivity.class);
                i.putExtra("id", "0");
                i.putExtra("title", getResources().getString(R.string.gallery_favorites));
                startActivity(i);
            }
        });
    }

    public void setUpToolbar() {
        // Any stored theme other than LightTheme gets the dark action-bar overlay on the toolbar's
        // context.
        myToolbar.getContext().setTheme(settingsManager.getTheme() ==  R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(" "+getResources().getString(R.string.gallery_title));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Logo and avatar loading are skipped when no domain is stored. The "upd" query value
        // follows the stored logo stamp, so a changed stamp gives a new URI for the same file.
        if(!settingsManager.getFbDomain().equals("")){
            //Fetch toolbar logo

            Uri uri = Uri.parse("https://storage.googleapis.com/sample-bucket/images/logos/logo-small-"+settingsManager.getIdSchool()+".png?upd="+settingsManager.getFbLogo());
            // Passing 0 for width and height makes insertLogoInToolbar skip its resize options.
            insertLogoInToolbar(this, uri, 0, 0);

            //update avatar url
            String avatarPath = "0.png";
            // Unless the avatar status is "S", the shared 0.png is shown. With "S", for example,
            // child user 42 and avatar stamp 7 give 42.png?upd=7.
            if(settingsManager.getAvatarStatus().equals("S")){
                avatarPath = settingsManager.getIdChildUser() +".png?upd="+ settingsManager.getFbAvatar();
            }

            Uri current_user_uri = Uri.parse("https://storage.googleapis.com/sample-bucket/avatars/"+ avatarPath);
            current_user.setImageURI(current_user_uri);
        }

        current_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(GalleryActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });

    }

    /**
     * Shows the albums from the local table when it has any rows; otherwise it shows the spinner
     * and asks the server. The fetch passes a null stamp, so this first load never changes the
     * saved gallery stamp.
     */
    private void getLocalGallery(){
        galleryItems.clear();
        Cursor cursor = mainDB.getAllData("table_gallery", "", null);
        if(cursor.getCount()==0) {
            loading.setVisibility(View.VISIBLE);
            fetchGallery(null);
        }else {
            while (cursor.moveToNext()) {

                GalleryItem item = new GalleryItem();
                // Columns are read by position: 1 is the id, 2 the title and 3 the image; column 0
                // is not read.
                item.setId(cursor.getInt(1));
                item.setTitle(cursor.getString(2));
                item.setImage(cursor.getString(3));

                galleryItems.add(item);
            }
            adapter.notifyDataSetChanged();
        }
        cursor.close();
    }

    /**
     * Posts idUser and idBranchOffice as JSON string values. timeStamp is carried unchanged to
     * parseJsonGallery, and a null value means no stamp is saved. A network error only hides the
     * spinner.
     */
    private void fetchGallery(final String timeStamp) {

        Map<String,String> params = new HashMap<>();

        params.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
        params.put("idBranchOffice", String.valueOf(settingsManager.getIdBranchOffice()));

        JSONObject jsonObject = new JSONObject(params);

        String url = settingsManager.getFbDomain() + "api/v2/gallery/lst/";
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("CallHttp", "Response: " +  response.toString());
                        if (!response.toString().isEmpty()) {
                            parseJsonGallery(response, timeStamp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("Error:", "" + error.getMessage());
                        loading.setVisibility(View.GONE);
                    }
                });
        // Volley delivers both callbacks on the main thread, so they can touch views and the
        // adapter directly.
        MyApplication.getInstance().addToRequestQueue(objectRequest);
    }

    /**
     * A reply with an "error" object shows its "detail" text, and a reply with a "data" array
     * replaces the albums. A reply with neither key leaves the list, the table and the spinner as
     * they are.
     */
    private void parseJsonGallery(JSONObject response, String timeStamp) {

        try {
            if(response.has("error")){
                JSONObject error = response.getJSONObject("error");
                String err = error.getString("detail");
                loading.setVisibility(View.GONE);
                settingsManager.displayError(err);
            }else {
                if (response.has("data")) {
                    // The table and list are emptied before the loop. If an entry fails to parse
                    // partway, both keep only the entries before it and the stamp is not saved, so
                    // the next snapshot with a differing value fetches again.
                    mainDB.deleteAll("table_gallery");
                    galleryItems.clear();
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = (JSONObject) data.get(i);
                        int _id = obj.getInt("id");
                        // isNull is true both for a missing key and for JSON null, and both become
                        // Java null here and in the table.
                        String _title = obj.isNull("title") ? null : obj.getString("title");
                        String _image = obj.isNull("image") ? null : obj.getString("image");

                        GalleryItem item = new GalleryItem();
                        item.setTitle(_title);
                        item.setImage(_image);
                        item.setId(_id);
                        galleryItems.add(item);
                        mainDB.insertGallery(
                                _id,
                                _title,
                                _image);
                    }

                    // The stamp is saved only after every entry has parsed. This is what stops the
                    // snapshot listener from refetching the same gallery version.
                    if(timeStamp!=null){
                        settingsManager.setFbGallery(timeStamp);
                    }

                    loading.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            loading.setVisibility(View.GONE);
            // Code 700 tags parse failures of this reply in Crashlytics.
            Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed gallery JSON");
            Crashlytics.logException(e);
        }
    }

    public void setUpFirebase(){

        db = FirebaseFirestore.getInstance();

        getBranchOfficeFirebase();
    }

    /**
     * Listens to the branchOffices document whose id is the stored branch office id. Firestore
     * calls the listener once with the current data and again on each change, until the
     * registration is removed in onDestroy.
     */
    public void getBranchOfficeFirebase(){
        //listen for updates of the branch office document
        db =  FirebaseFirestore.getInstance();
        DocumentReference docIdRef = db.collection("branchOffices").document(String.valueOf(settingsManager.getIdBranchOffice()));
        branchOfficeListener = docIdRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                try{
                    if (e != null) {
                        Crashlytics.log("Code 603 - Branch office "+ settingsManager.getIdBranchOffice() +" - firestore expection");
                        Crashlytics.logException(e);
                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData() + "");

                        // toString on a missing field throws NullPointerException, which the catch
                        // below logs under code 602. The document-missing case is also thrown into
                        // that catch, so it is logged with the 602 line and carries its 601 text
                        // inside the exception.
                        String gallery_update = snapshot.get("gallery").toString().trim();
                        String social_update = snapshot.get("likes").toString().trim();
                        String share_update = snapshot.get("share").toString().trim();

                        // If the stored stamp is "5" and the document holds "6", the list is
                        // fetched with "6". The stamp becomes "6" only after that reply parses, so
                        // until then every snapshot holding "6" triggers another fetch.
                        if(!settingsManager.getFbGallery().equals(gallery_update)){
                            fetchGallery(gallery_update);
                        }

                        // The likes and share values are only saved here; this screen reads likes
                        // again only in onCreate, to decide whether to show the favorites button.
                        if(!settingsManager.getFbLikes().equals(social_update)){
                            settingsManager.setFbLikes(social_update);
                        }

                        if(!settingsManager.getFbShare().equals(share_update)){
                            settingsManager.setFbShare(share_update);
                        }
                    } else {
                        throw new NullPointerException("Code 601 - Branch Office " + settingsManager.getIdBranchOffice() + " - Firebase document does not exist ");
                    }

                }
                catch (Exception except){
                    Crashlytics.log("Code 602 - Branch office "+ settingsManager.getIdBranchOffice() +" - Firebase value in branch office document is null");
                    Crashlytics.logException(except);

                }
            }
        });

    }

    private void setUpRecyclerView() {

        galleryItems = new ArrayList<>();
        // The adapter holds this same list instance, which is why later code clears and refills it
        // instead of assigning a new list. The dark flag is true only for DarkTheme.
        adapter = new GalleryGridAdapter(this, galleryItems, this, settingsManager.getFbDomain(), settingsManager.getTheme() ==  R.style.DarkTheme);
        recyclerView.setAdapter(adapter);

        // The album grid passes 500 to AutoFitGridLayoutManager, where the photos grid passes 300.
        AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(this, 500);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Fetches and decodes the image through Fresco's pipeline and sets it as the action bar icon.
     * The subscriber runs on the UI-thread executor passed at the end, so the action bar can be
     * touched directly.
     */
    public void insertLogoInToolbar(Context context, Uri uri,int width, int height) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        if(width>0 && height>0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }

        ImageRequest request=builder.build();
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, context);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {

                // isFinished skips intermediate results, so the icon is set once, from the final
                // image, and the data source is closed after that.
                if (dataSource.isFinished() && bitmap != null) {

                    bitmap = Bitmap.createBitmap(bitmap);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setIcon(drawable);
                    }
                    dataSource.close();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                // Closing the data source on failure releases it in this path as well.
                if (dataSource != null) {
                    dataSource.close();
                }

            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Uses the same avatar URI rule as setUpToolbar but without the domain check. Any exception is
     * logged under code 701 instead of ending onResume.
     */
    private void updateAvatar(){

        try {
            SimpleDraweeView user_avatar = findViewById(R.id.current_user);
            String avatarPath = "0.png";
            if(settingsManager.getAvatarStatus().equals("S")){
                avatarPath = settingsManager.getIdChildUser() +".png?upd="+ settingsManager.getFbAvatar();
            }
            Uri uri = Uri.parse("https://storage.googleapis.com/sample-bucket/avatars/"+avatarPath);
            user_avatar.setImageURI(uri);
        }
        catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(e);
        }

    }

    /**
     * Each selected tab starts its screen with no transition and finishes this one. Position 0
     * opens Stats, 1 Functions, 2 Main and 3 Contact. Returning true accepts the selection.
     */
    private void setUpBottomBar(int activeTab){
        settingsManager.setUpBottomBar(bottomNavigation, activeTab)
                .setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                    public boolean onTabSelected(int position, boolean wasSelected)
                    {
                        if(position == 2) {
                            Intent i = new Intent(GalleryActivity.this, MainActivity.class);
                            startActivity(i);
                            overridePendingTransition(0, 0);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            finish();
                        }
                        else if(position == 1) {
                            Intent i = new Intent(GalleryActivity.this, FunctionsActivity.class);
                            startActivity(i);
                            overridePendingTransition(0, 0);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            finish();
                        }
                        else if(position == 0) {
                            Intent i = new Intent(GalleryActivity.this, StatsActivity.class);
                            startActivity(i);
                            overridePendingTransition(0, 0);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            finish();
                        }
                        else if(position == 3) {
                            Intent i = new Intent(GalleryActivity.this, ContactActivity.class);
                            startActivity(i);
                            overridePendingTransition(0, 0);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            finish();
                        }

                        return true;
                    }
                });
    }

    /**
     * Back always opens MainActivity and finishes this screen, so it does not return to whatever
     * screen started this one.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(GalleryActivity.this, MainActivity.class);
        startActivity(i);
        overridePendingTransition(0, 0);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
    }

    /**
     * Each flag is cleared before it is acted on, so a switch is handled once. A school, language
     * or theme switch restarts the screen with the same intent, so onCreate reapplies the theme
     * and reloads the strings and data.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(settingsManager.getHasChildSwitch()){
            settingsManager.setHasChildSwitch(false);
            updateAvatar();
        }

        if(settingsManager.getHasSchoolSwitch()||settingsManager.getHasLanguageSwitch()||settingsManager.getHasThemeSwitch()) {
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);
            //restart the activity
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the registration stops snapshot callbacks from calling fetchGallery and
        // settings code on a destroyed screen.
        branchOfficeListener.remove();
    }
}
