/*
 * Shows the photos of one gallery as a grid; the gallery id and title come in as string extras.
 * onCreate reads the extras, titles the toolbar, builds the list and adapter, then POSTs idUser
 * and idGallery to the gallery get endpoint. The reply replaces the shared list and notifies the
 * adapter. Tapping a photo passes the whole list, its position and the title to the slider screen.
 * On resume, a child switch reloads the avatar and photos, and a theme switch closes the screen.
 */
package com.zensaren.premier.ui.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.AutoFitGridLayoutManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.PhotoItem;
import com.zensaren.premier.services.MyApplication;
import com.zensaren.premier.ui.adapters.PhotosGridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryPhotosActivity extends AppCompatActivity implements PhotosGridAdapter.ItemListener{

    FirebaseFirestore db;
    RecyclerView recyclerView;
    PhotosGridAdapter adapter;
    ArrayList<PhotoItem> photoItems;

    SettingsManager settingsManager;

    SimpleDraweeView current_user;

    Toolbar myToolbar;
    ProgressBar loading;

    String title;
    int id_gallery;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsManager = new SettingsManager(this);
        this.setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_gallery_photos);

        linkViews();
        // getIntentData must run before setUpToolbar, which shows title. setUpRecyclerView must
        // run before fetchGallery, whose reply fills photoItems.
        getIntentData();
        setUpToolbar();
        setUpRecyclerView();
        fetchGallery();
    }

    @Override
    public void onItemClick(PhotoItem item, int position) {
        Intent i = new Intent(this, GallerySliderActivity.class);
        // The whole list goes as a parcelable array list, and the position goes as a string, e.g.
        // "3" for the fourth photo.
        i.putParcelableArrayListExtra("photoItems",photoItems);
        i.putExtra("position", ""+position);
        i.putExtra("title", title);
        startActivity(i);
    }



    public void getIntentData(){
        Intent intent = getIntent();
        // The gallery screen sends an album id or "0" for favorites. A missing or non-numeric
        // extra makes parseInt throw NumberFormatException here.
        id_gallery = Integer.parseInt(intent.getStringExtra("id"));
        title = intent.getStringExtra("title");
    }

    public void setUpToolbar() {
        myToolbar.getContext().setTheme(settingsManager.getTheme() ==  R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            // The up arrow is handled in onOptionsItemSelected, which finishes this screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Unlike the gallery screen, the avatar URI is set here even when no domain is stored.
        String avatarPath = "0.png";
        if(settingsManager.getAvatarStatus().equals("S")){
            avatarPath = settingsManager.getIdChildUser() +".png?upd="+ settingsManager.getFbAvatar();
        }

        Uri current_user_uri = Uri.parse("https://storage.googleapis.com/sample-bucket/avatars/"+ avatarPath);
        current_user.setImageURI(current_user_uri);

        current_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(GalleryPhotosActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });

    }

    private void setUpRecyclerView() {
        photoItems = new ArrayList<>();
        adapter = new PhotosGridAdapter(this, photoItems, this, settingsManager.getFbDomain());
        recyclerView.setAdapter(adapter);

        // The photo grid passes 300 to AutoFitGridLayoutManager, where the album grid passes 500.
        AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(this, 300);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void fetchGallery() {
        // The spinner is shown on every fetch, including the refetch from onResume.
        loading.setVisibility(View.VISIBLE);

        Map<String,String> params = new HashMap<>();

        params.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
        params.put("idGallery", String.valueOf(id_gallery));

        JSONObject jsonObject = new JSONObject(params);

        String url = settingsManager.getFbDomain() + "api/v2/gallery/get/";
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("CallHttp", "Response: " +  response.toString());
                        if (!response.toString().isEmpty()) {
                            parseJsonPhotos(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("Error:", "" + error.getMessage());
                        loading.setVisibility(View.GONE);
                        // A network failure shows the general connection error here, where the
                        // album list only hides its spinner.
                        settingsManager.displayError(getResources().getString(R.string.general_connection_error));
                    }
                });
        MyApplication.getInstance().addToRequestQueue(objectRequest);
    }

    private void parseJsonPhotos(JSONObject response) {

        try {

            // This reply's error text is read from "message", where the album list reads "detail".
            if(response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                String message = error.getString("message");
                loading.setVisibility(View.GONE);
                settingsManager.displayError(message);
            }else if (response.has("data")) {
                // The list is cleared in place because the adapter and the slider intent both use
                // this same instance.
                photoItems.clear();
                JSONArray data = response.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = (JSONObject) data.get(i);
                    int _id = obj.getInt("id");
                    String _image = obj.isNull("image") ? null : obj.getString("image");
                    // hasLike is kept as the server's string, or null when missing, and passed to
                    // PhotoItem unchanged.
                    String _like = obj.isNull("hasLike") ? null : obj.getString("hasLike");
                    String _title =obj.isNull("title") ? null : obj.getString("title");
                    PhotoItem item = new PhotoItem(_id, _image, _like,  _title);
                    photoItems.add(item);
                }

                // The grid is made visible only after a reply with a "data" array parses.
                recyclerView.setVisibility(View.VISIBLE);

                loading.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            loading.setVisibility(View.GONE);
            Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed gallery "+ id_gallery +" JSON");
            Crashlytics.logException(e);
        }
    }

    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        loading = findViewById(R.id.loading);
        current_user = findViewById(R.id.current_user);
    }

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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen and returns to whichever screen started it; the item
            // still goes on to the superclass afterwards.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A child switch clears its flag, then reloads the avatar and refetches the photos for
        // this gallery.
        if(settingsManager.getHasChildSwitch()){
            settingsManager.setHasChildSwitch(false);
            updateAvatar();
            fetchGallery();
        }

        // A theme switch only closes this screen and leaves the flag set, so the next screen's
        // onResume can act on it, as the gallery screen's does.
        if(settingsManager.getHasThemeSwitch()) {
            finish();
        }
    }
}
