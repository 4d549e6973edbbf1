/*
 * Shows the school's functions as a grid of tiles, loaded first from a local table through mainDB
 * and refreshed from a POST API. onCreate builds the toolbar, bottom bar and grid, starts a
 * Firestore listener on the branch office document, then loads the local rows. The listener
 * compares the document's "functions" value with the one saved in settings, and refetches when
 * they differ. A fetch only starts when the table is empty or the listener finds a new value. The
 * functionItems list is shared with the adapter, and every load clears and refills it before
 * notifying the adapter. Taps open another activity chosen by the item's type, and onResume reacts
 * to switch flags left in settings by other screens.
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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.AutoFitGridLayoutManager;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.FunctionItem;
import com.zensaren.premier.services.MyApplication;
import com.zensaren.premier.ui.adapters.FunctionsGridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's ItemListener, so the grid adapter reports tile taps back through
 * onItemClick.
 */
public class FunctionsActivity extends AppCompatActivity implements FunctionsGridAdapter.ItemListener {

    FirebaseFirestore db;
    /**
     * Set in onCreate through setUpFirebase and removed in onDestroy, so Firestore callbacks stop
     * once the activity is gone.
     */
    ListenerRegistration branchOfficeListener;
    RecyclerView recyclerView;
    SettingsManager settingsManager;
    CoreDataManager mainDB;
    AHBottomNavigation bottomNavigation;
    FunctionsGridAdapter adapter;
    /**
     * This same instance is handed to the adapter in setUpRecyclerView. Loads clear and refill it
     * in place and then call notifyDataSetChanged, rather than building a new list.
     */
    ArrayList<FunctionItem> functionItems;
    ProgressBar loading;
    SimpleDraweeView current_user;
    Toolbar myToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        // The theme must be set before setContentView so the inflated views pick it up.
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_functions);
        linkViews();
        this.settingsManager = new SettingsManager(FunctionsActivity.this);
        mainDB = new CoreDataManager(FunctionsActivity.this);
        setUpToolbar();

        //Set up bottom bar
        setUpBottomBar(1);

        //Setup recycler view
        setUpRecyclerView();

        // setUpRecyclerView has to run before this and getLocalFunctions, because the snapshot
        // callback and the local load both fill functionItems and notify the adapter created
        // there.
        setUpFirebase();

        // With an empty table this also starts fetchFunctions(null). The listener may fetch as
        // well on the same start if the saved marker differs.
        getLocalFunctions();

    }

    /**
     * Must run before setUpToolbar and setUpBottomBar, which use myToolbar, current_user and
     * bottomNavigation.
     */
    private void linkViews(){
        myToolbar = findViewById(R.id.my_toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        bottomNavigation = findViewById(R.id.ahnavigation);
        loading = findViewById(R.id.loading);
        current_user = findViewById(R.id.current_user);
    }

    /**
     * Dispatches on the item's type string: "W", "M" and "L" each open their own activity. Every
     * branch passes multiUser, title and data, with data sent as an empty string when null. Only
     * "W" and "L" pass url.
     */
    @Override
    public void onItemClick(FunctionItem item) {
        // A null or empty type, or any type other than the three cases, does nothing on tap.
        if(item.getType() != null && !item.getType().equals("") ) {
            switch (item.getType()) {
                case "W":
                    // Open website activity
                    Intent websiteIntent = new Intent(FunctionsActivity.this, FunctionsWActivity.class);
                    websiteIntent.putExtra("multiUser", item.getMultiUser());
                    websiteIntent.putExtra("title", item.getTitle());
                    websiteIntent.putExtra("url", item.getUrl());
                    if (item.getData() != null) {
                        websiteIntent.putExtra("data", item.getData());
                    } else {
                        websiteIntent.putExtra("data", "");
                    }
                    startActivity(websiteIntent);
                    break;
                case "M":
                    // Open sub-functions activity
                    Intent multiIntent = new Intent(FunctionsActivity.this, SubFunctionsActivity.class);
                    multiIntent.putExtra("multiUser", item.getMultiUser());
                    multiIntent.putExtra("title", item.getTitle());
                    if (item.getData() != null) {
                        multiIntent.putExtra("data", item.getData());
                    } else {
                        multiIntent.putExtra("data", "");
                    }
                    startActivity(multiIntent);
                    break;
                case "L":
                    // Open the L-type function activity with its url
                    Intent linkIntent = new Intent(FunctionsActivity.this, FunctionsLActivity.class);
                    linkIntent.putExtra("multiUser", item.getMultiUser());
                    linkIntent.putExtra("title", item.getTitle());
                    linkIntent.putExtra("url", item.getUrl());
                    if (item.getData() != null) {
                        linkIntent.putExtra("data", item.getData());
                    } else {
                        linkIntent.putExtra("data", "");
                    }
                    startActivity(linkIntent);
                    break;
            }
        }
    }


    /**
     * Rebuilds the list from every row of table_function. Columns map 1 title, 2 image, 3 color1,
     * 4 color2, 5 url, 6 multiUser, 7 type, 8 data, 9 textColor, the same order insertFunction
     * receives its arguments.
     */
    private void getLocalFunctions() {

        functionItems.clear();
        Cursor cursor = mainDB.getAllData("table_function","",null);
        // When the table is empty the spinner is shown and a fetch is started with a null
        // timestamp, so the saved marker is left alone. The cursor is closed on both paths.
        if (cursor.getCount() == 0) {
            // There is no data
            cursor.close();
            loading.setVisibility(View.VISIBLE);
            fetchFunctions(null);
        } else {
            while (cursor.moveToNext()) {
                FunctionItem currentFunction = new FunctionItem();
                currentFunction.setTitle(cursor.getString(1));
                currentFunction.setImage(cursor.getString(2));
                currentFunction.setColor1(cursor.getString(3));
                currentFunction.setColor2(cursor.getString(4));
                currentFunction.setTextColor(cursor.getString(9));
                currentFunction.setUrl(cursor.getString(5));
                Log.d("TEST", "1 " + cursor.getString(2));
                currentFunction.setMultiUser(cursor.getString(6));
                currentFunction.setType(cursor.getString(7));
                currentFunction.setData(cursor.getString(8));
                functionItems.add(currentFunction);
            }
            // The list already holds every row here, so a single full refresh redraws the grid.
            adapter.notifyDataSetChanged();
            cursor.close();
        }
    }

    /**
     * Posts a JSON body with idSchool, idUser (the parent user id) and language. timeStamp is
     * carried into parseJsonFunctions so the marker is only saved after a successful parse.
     */
    private void fetchFunctions(final String timeStamp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("idSchool", String.valueOf(this.settingsManager.getIdSchool()));
        paramsMap.put("idUser", String.valueOf(this.settingsManager.getIdParentUser()));
        // An empty stored language falls back to the device locale. For example, a stored "" on a
        // device set to Spanish sends "es".
        String language = !settingsManager.getLanguage().equals("") ? settingsManager.getLanguage() : Locale.getDefault().getLanguage();
        paramsMap.put("language", language);
        JSONObject parameters = new JSONObject(paramsMap);
        final String requestURL = settingsManager.getFbDomain() + "api/v2/function/get/";
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, requestURL, parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        VolleyLog.d("CallHttp", "Response: " + response.toString());
                        if (!response.toString().isEmpty()) {
                            parseJsonFunctions(response, timeStamp);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only hides the spinner. The table and the saved marker stay as
                // they were, so a later snapshot with a differing value fetches again.
                VolleyLog.d("Error: ", error.getMessage() + "");
                loading.setVisibility(View.GONE);
            }
        });

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Handles three response shapes. An "error" object shows its detail and keeps the cache. A
     * "data" array replaces both the table and the list. A response with neither key changes
     * nothing and leaves the spinner as it is.
     */
    private void parseJsonFunctions(JSONObject response, String timeStamp) {
        //Remove data from database before this so only most up-to-date information is kept
        try {

            if (response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                String errorDetail = error.getString("detail");
                loading.setVisibility(View.GONE);
                settingsManager.displayError(errorDetail);
            } else if (response.has("data")) {

                // The table and the list are emptied before the loop, so after a full parse they
                // hold exactly the items of this response.
                mainDB.deleteAll("table_function");
                functionItems.clear();

                JSONArray data = response.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = (JSONObject) data.get(i);

                    // The isNull checks turn both a missing key and a JSON null into a Java null,
                    // which is what gets stored and set on the item.
                    String title = item.isNull("title") ? null : item.getString("title");
                    String image = item.isNull("image") ? null : item.getString("image");
                    String color1 = item.isNull("color1") ? null : item.getString("color1");
                    String color2 = item.isNull("color2") ? null : item.getString("color2");
                    String textColor = item.isNull("textColor") ? null : item.getString("textColor");
                    String url = item.isNull("url") ? null : item.getString("url");
                    String multiUser = item.isNull("multiUser") ? null : item.getString("multiUser");
                    String type = item.isNull("type") ? null : item.getString("type");
                    // data must be a JSON object. It is stored as its JSON text, and any other
                    // value makes getJSONObject throw into the catch below.
                    String dataJSON = item.isNull("data") ? null : String.valueOf(item.getJSONObject("data"));

                    FunctionItem currentItem = new FunctionItem();
                    currentItem.setTitle(title);
                    currentItem.setImage(image);
                    currentItem.setColor1(color1);
                    currentItem.setColor2(color2);
                    currentItem.setTextColor(textColor);
                    currentItem.setUrl(url);
                    currentItem.setMultiUser(multiUser);
                    currentItem.setType(type);
                    currentItem.setData(dataJSON);
                    //add to variable
                    functionItems.add(currentItem);

                    //add to database
                    mainDB.insertFunction(title, image, color1, color2, url, multiUser, type, dataJSON, textColor);
                }

                // Only fetches started by the Firestore listener carry a timestamp. Saving it here
                // stops the same snapshot value from triggering another fetch.
                if (timeStamp != null) {
                    settingsManager.setFbFunctions(timeStamp);
                }

                loading.setVisibility(View.GONE);

                //Notify data has changed
                adapter.notifyDataSetChanged();

            }

        } catch (JSONException e) {
            // If one item is malformed, the items parsed before it remain in the table and the
            // list. The adapter is not notified and the marker is not saved, so the next differing
            // snapshot fetches again.
            e.printStackTrace();
            loading.setVisibility(View.GONE);
            Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed functions JSON");
            Crashlytics.logException(e);
        }
    }

    // Sets up Firebase and starts listening to the branch office document
    public void setUpFirebase() {
        // Gets the Firestore instance, then registers the branch office listener whose
        // registration onDestroy removes.
        db = FirebaseFirestore.getInstance();
        getBranchOfficeFirebase();
    }

    public void getBranchOfficeFirebase() {

        db = FirebaseFirestore.getInstance();
        // Listens to branchOffices/<branch office id>. Firestore invokes the callback with the
        // current document and again on each change, on the main thread by default.
        branchOfficeListener = db.collection("branchOffices").document(String.valueOf(this.settingsManager.getIdBranchOffice()))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                        try {
                            // On a listener error, only a Crashlytics log is written, and the grid
                            // keeps whatever it already shows.
                            if (e != null) {
                                Crashlytics.log("Code 603 - Branch office " + FunctionsActivity.this.settingsManager.getIdBranchOffice() + " - firestore expection");
                                Crashlytics.logException(e);

                                return;
                            }

                            // A missing document is turned into an exception and logged by the
                            // catch below under code 602, with the code 601 message in the
                            // exception.
                            if (snapshot != null && snapshot.exists()) {
                                Log.d("Current data: ", "" + snapshot.getData());

                                // A missing "functions" field makes toString throw a
                                // NullPointerException, which goes to the catch below. The trimmed
                                // value acts as a version marker.
                                String functions = snapshot.get("functions").toString().trim();

                                //First check if there are new updates - If yes, then fetch the functions again

                                if (!FunctionsActivity.this.settingsManager.getFbFunctions().equals(functions)) {

                                    fetchFunctions(functions);

                                }

                            } else {
                                throw new NullPointerException("Code 601 - Branch Office " + FunctionsActivity.this.settingsManager.getIdBranchOffice() + " - Firebase document does not exist ");
                            }
                        } catch (Exception ex) {
                            Crashlytics.log("Code 602 - Branch office " + FunctionsActivity.this.settingsManager.getIdBranchOffice() + " - Firebase value in branch office document is null");
                            Crashlytics.logException(ex);
                        }

                    }
                });
    }

    private void setUpRecyclerView() {
        functionItems = new ArrayList<>();

        // set up the RecyclerView
        boolean isDarkTheme = settingsManager.getTheme() == R.style.DarkTheme;
        adapter = new FunctionsGridAdapter(this,functionItems,this, isDarkTheme, settingsManager.getFbDomain());
        recyclerView.setAdapter(adapter);
        // AutoFitGridLayoutManager is given 500 as its second argument.
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(this, 500));


    }

    public void setUpToolbar(){

        // The light theme gets the normal ActionBar overlay on the toolbar's context. Every other
        // theme gets the dark overlay, so the toolbar text contrasts with its background.
        myToolbar.getContext().setTheme((settingsManager.getTheme() == R.style.LightTheme) ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(" "+getResources().getString(R.string.functions_title));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The logo URL is built from the school id, plus an upd query value from getFbLogo. A new
        // upd value gives a new URI, so the pipeline loads the image instead of reusing a cached
        // one. Width and height of 0 skip resizing.
        insertLogoInToolbar(this,
                Uri.parse("https://storage.googleapis.com/example-bucket/images/logos/logo-small-" +
                        settingsManager.getIdSchool() + ".png?upd=" + settingsManager.getFbLogo()),
                0, 0);

        Uri avatarUri;
        // Avatar status "S" selects the child user's own avatar with its upd value. Any other
        // status shows the shared default 0.png.
        if(settingsManager.getAvatarStatus().equals("S")) {
            avatarUri = Uri.parse("https://storage.googleapis.com/example-bucket/avatars/" + settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar());
        } else {
            avatarUri = Uri.parse("https://storage.googleapis.com/example-bucket/avatars/0.png");
        }

        current_user.setImageURI(avatarUri);
        // Tapping the avatar opens SettingsActivity. onResume then picks up whatever was switched
        // there.
        current_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FunctionsActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Fetches the decoded image through the Fresco pipeline and sets it as the action bar icon.
     * Callbacks run on the UI thread executor, so the action bar can be touched directly.
     */
    public void insertLogoInToolbar(final Context ctx, Uri url, int width, int height) {

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(url);
        if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }
        final ImageRequest request = builder.build();
        final DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, ctx);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                // Only the final result is used, so intermediate results are ignored. The data
                // source is closed once the drawable has been set.
                if (dataSource.isFinished() && bitmap != null) {

                    // The drawable wraps the bitmap returned by Bitmap.createBitmap, not the
                    // pipeline's own bitmap reference.
                    bitmap = Bitmap.createBitmap(bitmap);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setIcon(drawable);
                    }
                    dataSource.close();
                }
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                // Closing on failure releases the request; no icon is set in this case.
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Recomputes the avatar URL with the same rule as setUpToolbar and updates the view in place.
     * Any exception is logged under code 701 instead of crashing the resume.
     */
    private void updateAvatar() {
        try {
            SimpleDraweeView current_user = findViewById(R.id.current_user);

            String avatarPath;
            if(settingsManager.getAvatarStatus().equals("S")){
                avatarPath = settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar();
            } else {
                avatarPath = "0.png";
            }

            String fullUrl = "https://storage.googleapis.com/example-bucket/avatars/" + avatarPath;
            current_user.setImageURI(Uri.parse(fullUrl));
        }
        catch (Exception ex){
            ex.printStackTrace();
            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(ex);
        }

    }

    /**
     * Index 1 marks this page as selected. Position 0 opens stats, 2 the main page and 3 contact,
     * and each of them finishes this activity with no transition animation. Reselecting position 1
     * does nothing.
     */
    private void setUpBottomBar(final int index){

        // Call the class which returns the navigation bar for this page
        AHBottomNavigation navigation = this.settingsManager.setUpBottomBar(bottomNavigation, index);

        navigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                if(position == 2){

                    // Open homepage activity
                    Intent intent = new Intent(FunctionsActivity.this, MainActivity.class);
                    startActivity(intent);

                    // To make the startActivity and finish() smoother
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();

                } else if(position == 0){
                    // Open stats activity
                    Intent intent = new Intent(FunctionsActivity.this, StatsActivity.class);
                    startActivity(intent);

                    // To make the startActivity and finish() smoother
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if(position == 3){
                    // Open contact activity
                    Intent intent = new Intent(FunctionsActivity.this, ContactActivity.class);
                    startActivity(intent);

                    // To make the startActivity and finish() smoother
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }



                // Returning true for every position, including 1, marks the tap as handled.
                return true;
            }
        });
    }

    /**
     * Back always goes to MainActivity and finishes this activity, instead of returning to
     * whichever screen came before.
     */
    @Override
    public void onBackPressed() {
        //should not be able to go back to preverious activity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        this.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        //reload if there was an switch
        if(this.settingsManager.getHasChildSwitch()){
            settingsManager.setHasChildSwitch(false);
            updateAvatar();
        }

        // A school, language or theme switch needs a full rebuild. All three flags are cleared
        // first, then the activity finishes and restarts from its own intent, so onCreate applies
        // the new theme and reloads. The restarted instance sees the flags already false, so it
        // does not restart again.
        if(this.settingsManager.getHasSchoolSwitch() || this.settingsManager.getHasLanguageSwitch() || this.settingsManager.getHasThemeSwitch()){
            this.settingsManager.setHasSchoolSwitch(false);
            this.settingsManager.setHasLanguageSwitch(false);
            this.settingsManager.setHasThemeSwitch(false);
            this.finish();
            this.startActivity(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Firestore callbacks, which would otherwise keep calling fetchFunctions and
        // touching this activity's views after it is destroyed.
        branchOfficeListener.remove();
    }
}
