/*
 * Shows the home feed screen and keeps it in step with three Firestore documents: one for the
 * school, one for the user and one for the branch office. On create, cached feed rows are read
 * from the local database into the list. Snapshot listeners then compare each document's fields
 * with values saved in SettingsManager. When a field differs, a Volley POST fetches the feed, the
 * notifications or the popups. Feed and notification responses replace the matching local table,
 * and feed responses also refresh the list. The same documents can log the user out, block the app
 * or change the server domain, logo and expected version. The listeners are removed in onDestroy.
 */
package com.zensaren.premier.ui.activites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zensaren.premier.R;
import com.zensaren.premier.extensions.MyDividerItemDecoration;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.FeedItem;
import com.zensaren.premier.services.MyApplication;
import com.zensaren.premier.ui.adapters.FeedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Firestore, Volley and Fresco callback below runs on this activity's fields. The views,
 * list and managers must therefore be set up in onCreate before any callback can arrive.
 */
public class MainActivity extends AppCompatActivity {

    RecyclerView recyclerView;

    // Firebase database
    FirebaseFirestore db;
    /**
     * Registrations are kept so onDestroy can detach the snapshot listeners. Each is assigned once
     * by setUpFirebase during onCreate.
     */
    ListenerRegistration schoolListener, userListener, branchOfficeListener;
    /**
     * The adapter holds this same list instance. The code clears and refills it in place and then
     * notifies the adapter. Assigning a new list here would leave the adapter showing the old one.
     */
    private List<FeedItem> feedItems;
    private FeedListAdapter mAdapter;
    /**
     * Local cache holding the "table_feed" and "table_notification" rows. Each server response
     * overwrites the matching table.
     */
    CoreDataManager mainDB;
    /**
     * Persisted state read and written throughout. It holds the ids, the server domain, the last
     * applied Firestore values and the UI flags checked in onResume.
     */
    SettingsManager settingsManager;

    // Error screen
    private View errorScreen;

    // Navigation bar
    private AHBottomNavigation bottomNavigation;

    // Top bar tabs
    TabLayout tabs;
    Toolbar myToolbar;

    // Top bar notifications
    TextView notificationBadge;
    SimpleDraweeView current_user;
    ImageView notificationsBell;

    // Loading progress
    View loading;

    /**
     * The order matters. The theme has to be set before setContentView so inflated views pick it
     * up. linkViews must follow setContentView. setUpRecyclerView creates feedItems, which
     * getLocalFeed clears, so it has to come before the feed calls. Snapshot callbacks are
     * delivered later on the main thread, so cached items appear first and a server response
     * replaces them afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get theme
        settingsManager = new SettingsManager(this);
        // setTheme only affects views inflated after it, which is why it comes before
        // setContentView.
        setTheme(settingsManager.getTheme());

        // Inflates the layout whose views linkViews looks up next; before this call those lookups
        // would return null.
        setContentView(R.layout.activity_main);
        linkViews();
        mainDB = new CoreDataManager(this);


        setUpToolbar();
        // Position 2 is marked as the selected bottom tab for this screen.
        setUpBottomBar(2);
        setUpRecyclerView();

        setUpFirebase();
        setUpTabs();

        getLocalFeed();
    }

    /**
     * Caches the views from activity_main once. Every later method uses these fields instead of
     * looking the views up again.
     */
    private void linkViews(){
        myToolbar = findViewById(R.id.my_toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        errorScreen = findViewById(R.id.errorScreen);
        bottomNavigation = findViewById(R.id.ahnavigation);
        tabs = findViewById(R.id.tab_layout);
        current_user = findViewById(R.id.current_user);
        notificationsBell = findViewById(R.id.hotlist_bell);
        notificationBadge = findViewById(R.id.txtCount);
        loading = findViewById(R.id.login_progress);
    }

    // Get local database data and load
    private void getLocalFeed() {
        // The list is cleared first, so a repeated load does not duplicate rows.
        feedItems.clear();
        // The cursor is closed on both branches below, once its rows have been used.
        Cursor allData = mainDB.getAllData("table_feed", "", null);
        // With an empty cache, the spinner is shown and the feed is fetched. Null stamps mean a
        // successful response updates no stored Firestore value.
        if (allData.getCount() == 0) {
            allData.close();
            loading.setVisibility(View.VISIBLE);
            fetchFeed(null, null);
        } else {
            while (allData.moveToNext()) {
                FeedItem item = new FeedItem();
                // Columns are read by position starting at 1, so column 0 is not read. The id is
                // stored as text, so a non-numeric value throws NumberFormatException here.
                item.setId(Integer.parseInt(allData.getString(1)));
                item.setTitle(allData.getString(2));
                item.setImage(allData.getString(3));
                item.setStatus(allData.getString(4));
                item.setProfilePic(allData.getString(5));
                item.setTimeStamp(allData.getString(6));
                item.setUrl(allData.getString(7));
                // The aspect ratio comes back as the text written by parseJsonFeed through
                // String.valueOf. For example, "1.5" becomes 1.5f, and items stored without an
                // image read back as 0.0.
                item.setAspectRatio((float) Double.parseDouble(allData.getString(8)));
                item.setBtnTitle(allData.getString(9));
                item.setBtnType(allData.getString(10));
                item.setBtnData(allData.getString(11));
                item.setReceiver(allData.getString(12));
                feedItems.add(item);
            }
            // One notification after the whole cursor is read redraws the list once instead of
            // once per row.
            mAdapter.notifyDataSetChanged();
            loading.setVisibility(View.GONE);
            allData.close();
        }
    }

    /**
     * The two stamps are not sent to the server. They are passed on to parseJsonFeed and saved
     * only after a successful parse. A failed request therefore leaves the stored stamp unchanged,
     * and the next snapshot still sees a difference.
     */
    private void fetchFeed(final String timeStampUser, final String timeStampBO) {
        Map<String, String> postParam = new HashMap<String, String>();
        // The language is the stored setting, or the device locale's language when the stored
        // value is empty. For example, an empty setting on a Spanish device sends "es".
        postParam.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
        //Check language settings manager
        postParam.put("language", (!settingsManager.getLanguage().equals("") ? settingsManager.getLanguage() : Locale.getDefault().getLanguage()));

        // POST JSON Request
        JSONObject jsonObject = new JSONObject(postParam);

        // The path is appended straight onto the domain saved by the school listener, so the
        // stored domain is expected to end with "/".
        String URL = settingsManager.getFbDomain() + "api/v2/feed/get/";

        // A JsonObjectRequest sends the map as a JSON body and hands the parsed reply to the
        // listener.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URL, jsonObject, new Response.Listener<JSONObject>() { // define Listener<JSONObject>() category

            @Override
            public void onResponse(JSONObject response) { // Parse response
                Log.d("CallHttp", "Response: " + response.toString());
                if (!response.toString().isEmpty()) {
                    parseJsonFeed(response,timeStampUser,timeStampBO );
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error:", "" + error.getMessage());
                // A network failure shows the error screen but leaves any items already in the
                // list in place.
                errorScreen.setVisibility(View.VISIBLE);
            }
        });
        // Requests go through the shared application queue. Volley delivers both listeners on the
        // main thread, so they can touch views directly.
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * An "error" key takes precedence over "data" and only shows its detail text. A reply with
     * neither key changes nothing, including the spinner.
     */
    private void parseJsonFeed(JSONObject response, String timeStampUser, String timeStampBO) {
        try {
            if (response.has("error")) {
                // Recieved error in getting Json
                JSONObject jObj = response.getJSONObject("error");
                String errorMsg = jObj.getString("detail");
                settingsManager.displayError(errorMsg);
            } else if (response.has("data")) {
                // Recieved Json
                mainDB.deleteAll("table_feed"); // remove old feed from database
                feedItems.clear(); // remove old feed

                JSONArray feedArray = response.getJSONArray("data");

                for (int i = 0; i < feedArray.length(); i++) {
                    // Each array entry must be an object, or the cast throws ClassCastException,
                    // which the JSONException handler below does not catch.
                    JSONObject feedObj = (JSONObject) feedArray.get(i);

                    // new values from json feed
                    int idFeed = feedObj.getInt("id");
                    String title = feedObj.isNull("title") ? null : feedObj.getString("title");
                    String img = feedObj.isNull("image") ? null : feedObj.getString("image");
                    String status = feedObj.isNull("status") ? null : feedObj.getString("status");
                    String profilePic = feedObj.isNull("profilePic") ? null : feedObj.getString("profilePic");
                    String timeStamp = feedObj.isNull("timeStamp") ? null : feedObj.getString("timeStamp");
                    String url = feedObj.isNull("url") ? null : feedObj.getString("url");
                    // A missing or null "aspectRatio", as items without an image may have, reads
                    // as 0.
                    float aspectRatio = feedObj.isNull("aspectRatio") ? 0 : (float) feedObj.getDouble("aspectRatio");
                    String receiver = feedObj.isNull("receiver") ? null : feedObj.getString("receiver");
                    String btnTitle = feedObj.isNull("btnTitle") ? null : feedObj.getString("btnTitle");
                    String btnType = feedObj.isNull("btnType") ? null : feedObj.getString("btnType");
                    // btnData must be a nested object when present. It is kept as its JSON text,
                    // and a plain string value would throw JSONException here.
                    String btnData = feedObj.isNull("btnData") ? null : String.valueOf(feedObj.getJSONObject("btnData"));

                    // Add new feed to listview and database
                    FeedItem item = new FeedItem();
                    item.setId(idFeed);
                    item.setTitle(title);
                    item.setImage(img);
                    item.setStatus(status);
                    item.setProfilePic(profilePic);
                    item.setTimeStamp(timeStamp);
                    item.setUrl(url);
                    // Items without an image never get an aspect ratio from the network. Their
                    // database row still receives the parsed value, which is 0 when the field is
                    // null.
                    if (img != null) item.setAspectRatio(aspectRatio);
                    item.setReceiver(receiver);
                    item.setBtnTitle(btnTitle);
                    item.setBtnType(btnType);
                    item.setBtnData(btnData);

                    feedItems.add(item);
                    // The float is written as text, for example 1.5f as "1.5", which getLocalFeed
                    // parses back.
                    mainDB.insertFeed(idFeed, title, img, status, profilePic, timeStamp, url, String.valueOf(aspectRatio), receiver, btnTitle,btnType,btnData);
                }
                // An empty data array shows the error screen.
                if (feedArray.length()<1) {errorScreen.setVisibility(View.VISIBLE);} else {errorScreen.setVisibility(View.GONE);}

                // Set fb value
                if (timeStampUser != null) { settingsManager.setFbUserFeed(timeStampUser); }
                if (timeStampBO != null) { settingsManager.setFbBranchOfficeFeed(timeStampBO);}

                // notify data changes to list adapter
                mAdapter.notifyDataSetChanged();
                // Hides the spinner that getLocalFeed shows when the cache was empty.
                loading.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("CallHttp", "C " + e);
            // The report includes the parent user id so a failing account can be identified in the
            // crash logs.
            Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed feed JSON");
            Crashlytics.logException(e);
            // The list may have been cleared before the failure, so the adapter is told.
            mAdapter.notifyDataSetChanged();
            errorScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the same request pattern as fetchFeed, with the stamps carried through to
     * parseJsonNotification. Failures are only logged, so the feed screen is not affected.
     */
    private void fetchNotifications(final String timeStampUser,final String timeStampBO) {
        Map<String, String> postParam = new HashMap<>();
        postParam.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
        //Check language settings
        postParam.put("language", (!settingsManager.getLanguage().equals("") ? settingsManager.getLanguage() : Locale.getDefault().getLanguage()));

        // POST JSON Request
        JSONObject jsonObject = new JSONObject(postParam);

        String URL = settingsManager.getFbDomain() + "api/v2/notification/get/";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URL, jsonObject, new Response.Listener<JSONObject>() { // define Listener<JSONObject>() category

            @Override
            public void onResponse(JSONObject response) { // Parse response
                VolleyLog.d("CallHttp", "Response: " + response.toString());
                if (!response.toString().isEmpty()) {
                    parseJsonNotification(response,timeStampUser,timeStampBO);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error:", "" + error.getMessage());
            }
        });
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Counts notifications newer than the last one seen and stores the newest id. Example: with 40
     * stored and ids 45, 43, 40, 38 returned, the count is 2 and 45 is saved. The stored id is
     * read before it is overwritten, so every entry is compared with the old value. An empty array
     * stores 0 and a count of 0.
     */
    private void parseJsonNotification(JSONObject response, String timeStampUser, String timeStampBO) {
        try {
            // Any "error" key or a missing "data" key leaves the cached notifications and the
            // badge untouched.
            if (!response.has("data") || response.has("error")) return;
            // The old table is emptied before parsing. A malformed entry then leaves only the rows
            // inserted before it.
            mainDB.deleteAll("table_notification"); // remove old notifications from database

            JSONArray notificationArray = response.getJSONArray("data");
            int firstNotificationId = 0;
            int newNotifications = 0;

            for (int i = 0; i < notificationArray.length(); i++) {
                JSONObject notificationObj = (JSONObject) notificationArray.get(i);

                // new values from json feed
                int idNotification = notificationObj.getInt("id");
                String status = notificationObj.isNull("status") ? null : notificationObj.getString("status");
                String profilePic = notificationObj.isNull("profilePic") ? null : notificationObj.getString("profilePic");
                String timeStamp = notificationObj.isNull("timeStamp") ? null : notificationObj.getString("timeStamp");
                String linkType = notificationObj.isNull("linkType") ? null : notificationObj.getString("linkType");
                // linkData must be a nested object when present, and it is stored as its JSON
                // text.
                String linkData = notificationObj.isNull("linkData") ? null : String.valueOf(notificationObj.getJSONObject("linkData"));

                // The first entry's id becomes the stored last id, which assumes the server lists
                // newest first.
                if (i == 0) firstNotificationId = idNotification;

                if (settingsManager.getIdLastNotification() < idNotification) newNotifications++;

                mainDB.insertNotification(idNotification, status, profilePic, timeStamp, linkType, linkData); // Insert into local database
            }

            // Update number of unread notifications
            settingsManager.setIdLastNotification(firstNotificationId); // save the first notification id of the list
            settingsManager.setNewNotificationCount(newNotifications); // save the number of unread notifications
            // The badge shows the same count that was just persisted. setUpToolbar restores that
            // count after a restart.
            updateBadgeCount(newNotifications);

            // Set fb value
            if (timeStampUser != null) { settingsManager.setFbUserNotification(timeStampUser); }
            if (timeStampBO != null) { settingsManager.setFbBranchOfficeNotification(timeStampBO);}

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed notifications JSON");
            Crashlytics.logException(e);
        }
    }

    /**
     * This request sends the key "idParentUser" rather than "idUser", and it carries no language.
     */
    private void fetchPopup() {
        Map<String, String> postParam = new HashMap<>();
        postParam.put("idParentUser", String.valueOf(settingsManager.getIdParentUser()));

        // POST JSON Request
        JSONObject jsonObject = new JSONObject(postParam);

        String URL = settingsManager.getFbDomain() + "api/v2/popup/get/";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URL, jsonObject, new Response.Listener<JSONObject>() { // define Listener<JSONObject>() category

            @Override
            public void onResponse(JSONObject response) { // Parse response
                VolleyLog.d("CallHttp", "Response: " + response.toString());
                if (!response.toString().isEmpty()) {
                    parsePopup(response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error:", "" + error.getMessage());
                // Unlike the notification fetch, a popup failure shows the error screen.
                errorScreen.setVisibility(View.VISIBLE);
            }
        });
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Each popup entry starts its own WebActivity right away. Several entries open one after
     * another, with the last on top.
     */
    private void parsePopup(JSONObject response) {
        try {
            if (response.has("error")) {
                // Recieved error in getting Json
                JSONObject jObj = response.getJSONObject("error");
                String errorMsg = jObj.getString("detail");
                settingsManager.displayError(errorMsg);
            } else if (response.has("data")) {
                JSONArray popupArray = response.getJSONArray("data");

                for (int i = 0; i < popupArray.length(); i++) {
                    JSONObject popupObj = (JSONObject) popupArray.get(i);

                    // new values from json popup
                    String title = popupObj.isNull("title") ? null : popupObj.getString("title");
                    String url = popupObj.isNull("url") ? null : popupObj.getString("url");
                    String multiUser  = popupObj.isNull("multiUser") ? null : popupObj.getString("multiUser");
                    String data = popupObj.isNull("data") ? null : popupObj.getString("data");

                    // Open popup in web activity
                    Intent popupIntent = new Intent(this, WebActivity.class);
                    popupIntent.putExtra("multiUser", multiUser);
                    popupIntent.putExtra("title", title);
                    popupIntent.putExtra("url", url);
                    popupIntent.putExtra("isPopup", "S");
                    // A null "data" field is passed as an empty string, so the extra is always
                    // present.
                    if (data!=null) { popupIntent.putExtra("data", data); } else { popupIntent.putExtra("data", ""); }
                    startActivity(popupIntent);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed notifications JSON");
            Crashlytics.logException(e);
        }
    }

    /**
     * The overlay is chosen from the stored theme: the light theme gets the normal action bar
     * overlay and any other theme gets the dark one. It is applied to the toolbar's context before
     * setSupportActionBar.
     */
    public void setUpToolbar() {
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme ?
                R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);

        setSupportActionBar(myToolbar);
        if (getSupportActionBar()!=null) {
            // The school's logo stamp is part of the image address, so a new stamp gives a new URI
            // and the pipeline loads a fresh image.
            insertLogoInToolbar(this, Uri.parse("https://storage.googleapis.com/ibox-media/images/logos/logo-small-" + settingsManager.getIdSchool() + ".png?upd=" + settingsManager.getFbLogo()), 0, 0);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(" " + getResources().getString(R.string.main_title));
        }
        // When the avatar status is "S", the picture is the child user's image, with its stamp in
        // the address. Any other status uses the generic image.
        Uri profile = Uri.parse("https://storage.googleapis.com/ibox-media/avatars/" + (settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar() : "0.png"));
        current_user.setImageURI(profile);

        // The badge and the bell both open NotificationsActivity with "fromHome" set to true.
        notificationBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NotificationsActivity.class);
                intent.putExtra("fromHome", true);
                startActivity(intent);
            }
        });

        notificationsBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NotificationsActivity.class);
                intent.putExtra("fromHome", true);
                startActivity(intent);
            }
        });

        current_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        // The badge shows the persisted count straight away, before any notification fetch
        // finishes.
        updateBadgeCount(settingsManager.getNewNotificationCount());
    }

    /**
     * Loads the image through Fresco's pipeline and sets it as the action bar icon. It is resized
     * only when both w and h are positive. Both callers pass 0, 0, so the image is decoded at full
     * size. The UI-thread executor lets the callback call setIcon directly.
     */
    public void insertLogoInToolbar(Context context, Uri uri, int w, int h) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();

        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (w > 0 && h > 0) { imageRequestBuilder.setResizeOptions(new ResizeOptions(w, h)); } // If dimensions are provided, resize the drawable

        final DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequestBuilder.build(), context);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // isFinished filters out intermediate results. Only the final bitmap becomes the
                // icon, and then the data source is closed.
                if (dataSource.isFinished() && bitmap != null) { // You can use the bitmap in only limited ways
                    // The bitmap handed to this callback belongs to the pipeline and is released
                    // once the data source closes, so the drawable is built from createBitmap's
                    // result instead.
                    Bitmap bmpCopy = Bitmap.createBitmap(bitmap);
                    Drawable logo = new BitmapDrawable(getResources(), bmpCopy);
                    if (getSupportActionBar()!=null) { getSupportActionBar().setIcon(logo); }
                    dataSource.close();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                // On failure the data source is still closed. No icon is set, so the toolbar keeps
                // whatever icon it already had.
                if (dataSource != null) { dataSource.close(); }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Rebuilds the same logo address as setUpToolbar from the current school id and logo stamp.
     * The school listener calls it after saving a new stamp.
     */
    public void updateLogo() {
        insertLogoInToolbar(this, Uri.parse("https://storage.googleapis.com/ibox-media/images/logos/logo-small-" + settingsManager.getIdSchool() + ".png?upd=" + settingsManager.getFbLogo()), 0, 0);
    }

    /**
     * Negative counts are ignored. A count of 0 hides the badge, and any other count is shown as
     * text, for example 3 as "3". The view change is posted through runOnUiThread, so callers on
     * any thread can use it.
     */
    public void updateBadgeCount(final int count) {
        if (count < 0) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (count == 0) {
                    notificationBadge.setVisibility(View.GONE);
                } else {
                    notificationBadge.setVisibility(View.VISIBLE);
                    notificationBadge.setText(String.valueOf(count));
                }
            }
        });
    }

    /**
     * Refreshes only the avatar after a child switch, without restarting the activity. Any
     * exception is reported with code 701 instead of ending onResume.
     */
    private void updateAvatar() {
        try {
            SimpleDraweeView draweeView = findViewById(R.id.current_user);
            String avatar = settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar() : "0.png";
            draweeView.setImageURI(Uri.parse("https://storage.googleapis.com/ibox-media/avatars/" + avatar));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(e);
        }
    }

    /**
     * SettingsManager builds the navigation items and returns the navigation view, so the listener
     * can be chained. Position 0 opens stats, 1 functions and 3 contact. Each switch finishes this
     * activity with no transition. Position 2, the current screen, does nothing. Returning true
     * accepts the selection.
     */
    private void setUpBottomBar(int currentPosition) {
        // Set up bottom navigation items and on tab selected listener
        settingsManager.setUpBottomBar(bottomNavigation, currentPosition) // home is position 2
                .setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                if (position == 1) {
                    Intent intent = new Intent(MainActivity.this, FunctionsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if (position == 0) { // If stats button pressed
                    Intent intent = new Intent(MainActivity.this, StatsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if (position == 3) { // If contact button pressed
                    Intent intent = new Intent(MainActivity.this, ContactActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
                return true;
            }
        });
    }

    /**
     * The adapter is given the same list that every load method fills, so this must run before
     * getLocalFeed or any parse method touches feedItems.
     */
    private void setUpRecyclerView(){
        feedItems = new ArrayList<>();
        mAdapter = new FeedListAdapter(this, feedItems);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * TabLayout selects the first tab, the feed, as it is added. The listener is attached only
     * after both tabs exist, so that initial selection starts nothing. Choosing the calendar tab
     * replaces this activity.
     */
    private void setUpTabs(){
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.main_tab_feed)));
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.main_tab_calendar)));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 1) {
                    Intent intent = new Intent(MainActivity.this, CalendarActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Each of the four calls starts an asynchronous task and returns at once, so their order does
     * not affect when the results arrive.
     */
    public void setUpFirebase(){
        db = FirebaseFirestore.getInstance();

        getSchoolFirebase();
        getUserFirebase();
        getBranchOfficeFirebase();
        getToken();
    }

    /**
     * A snapshot arrives once at registration and again on every change. Domain, logo, version and
     * status are compared with stored values and acted on.
     */
    public void getSchoolFirebase(){
        schoolListener = db.collection("schools").document(String.valueOf(settingsManager.getIdSchool()))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        try {
                            if (e != null) {
                                Crashlytics.log("Code 603 - User " + settingsManager.getIdParentUser()+ " - School "+ settingsManager.getIdSchool()+" firestore expection");
                                Crashlytics.logException(e);
                                return;
                            }
                            // A missing document is turned into an exception so that it is
                            // reported by the same catch as missing fields.
                            if (snapshot == null || !snapshot.exists()) throw new NullPointerException("Code 601 - School 8 - Firebase document does not exist ");

                            Log.d("Current data: ", "" + snapshot.getData());

                            // toString on a missing field throws NullPointerException. One missing
                            // field therefore skips every check that follows and is reported with
                            // code 602.
                            String domain = snapshot.get("domain").toString().trim() ;
                            String logo = snapshot.get("logo").toString().trim() ;
                            int version = Integer.parseInt(snapshot.get("version").toString()) ;
                            String status = snapshot.get("status").toString().trim() ;

                            // A new domain is saved before fetchFeed runs, so the request already
                            // goes to the new server.
                            if (!settingsManager.getFbDomain().equals(domain)) {
                                settingsManager.setFbDomain(domain);
                                fetchFeed(null,null);
                            }
                            if (!settingsManager.getFbLogo().equals(logo)) {
                                settingsManager.setFbLogo(logo);
                                updateLogo();
                            }
                            // A stored version of 0 means none has been recorded yet, so the
                            // document's value is saved without asking. Example: stored 0 and
                            // document 12 saves 12, while stored 12 and document 13 opens the
                            // update dialog. The version is saved only when the user accepts, so
                            // the dialog appears again on later snapshots.
                            if (settingsManager.getFbVersion() != version) { // New version in fb
                                if (settingsManager.getFbVersion() != 0) { // If a version was already saved
                                    updateApp(version);
                                } else { // First time
                                    settingsManager.setFbVersion(version);
                                }
                            }
                            // "N" logs out through SettingsManager. "B" sets the blocked flag,
                            // opens BlockedActivity and finishes this screen. Any other status
                            // changes nothing.
                            if (status.equals("N")) { // Status N: log out
                                settingsManager.logout();
                            } else if (status.equals("B")) { // Status B: blocked
                                settingsManager.setHasBlocked(true);
                                Intent intent = new Intent(MainActivity.this, BlockedActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        } catch (Exception ex) {
                            Crashlytics.log("Code 602 - School 8 - Firebase value in school document is null");
                            Crashlytics.logException(ex);
                        }
                    }
                });
    }

    /**
     * Same pattern for the user document. Feed and notification stamps go in the user slot, so on
     * success only the user values are saved.
     */
    public void getUserFirebase(){
        userListener = db.collection("users").document(String.valueOf(settingsManager.getIdParentUser()))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        try {
                            if (e != null) {
                                Crashlytics.log("Code 603 - User " + settingsManager.getIdParentUser()+ " - firestore expection");
                                Crashlytics.logException(e);
                                return;
                            }

                            if (snapshot == null || !snapshot.exists()) throw new NullPointerException("Code 601 - User "+ settingsManager.getIdParentUser()+" - Firebase document does not exist ");

                            Log.d("Current data: ", "" + snapshot.getData());

                            String feed = snapshot.get("feed").toString().trim() ;
                            String notification = snapshot.get("notification").toString().trim() ;
                            String userStatus = snapshot.get("status").toString().trim() ;
                            String popup = snapshot.get("popup").toString().trim() ;

                            if (!settingsManager.getFbUserFeed().equals(feed)) fetchFeed(feed,null);
                            if (!settingsManager.getFbUserNotification().equals(notification)) fetchNotifications(notification,null);
                            // Popups are fetched on every snapshot where "popup" is "S". Since
                            // this flag is not a stamp, nothing local stops a repeat while it
                            // stays set.
                            if (popup.equals("S")) fetchPopup();

                            if (userStatus.equals("N")) { // Status N: log out
                                settingsManager.logout();
                            } else if (userStatus.equals("B")) { // Status B: blocked
                                settingsManager.setHasBlocked(true);
                                Intent intent = new Intent(MainActivity.this, BlockedActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        } catch (Exception ex) {
                            Crashlytics.log("Code 602 - User "+ settingsManager.getIdParentUser()+" - Firebase value in user document is null");
                            Crashlytics.logException(ex);
                        }
                    }
                });
    }

    /**
     * Same pattern for the branch-office document. Stamps go in the branch-office slot, and a
     * changed contact value is simply stored.
     */
    public void getBranchOfficeFirebase(){
        branchOfficeListener = db.collection("branchOffices").document(String.valueOf(settingsManager.getIdBranchOffice()))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        try {
                            if (e != null) {
                                Crashlytics.log("Code 603 - Branch office " + settingsManager.getIdBranchOffice()+ " - firestore expection");
                                Crashlytics.logException(e);
                                return;
                            }

                            if (snapshot == null || !snapshot.exists()) throw new NullPointerException("Code 601 - Branch Office "+ settingsManager.getIdBranchOffice()+" - Firebase document does not exist ");

                            Log.d("Current data: ", "" + snapshot.getData());

                            String feed = snapshot.get("feed").toString().trim() ;
                            String notification = snapshot.get("notification").toString().trim() ;
                            String status = snapshot.get("status").toString().trim() ;
                            String contact = snapshot.get("contact").toString().trim() ;

                            if (!settingsManager.getFbBranchOfficeFeed().equals(feed)) fetchFeed(null,feed);
                            if (!settingsManager.getFbBranchOfficeNotification().equals(notification)) fetchNotifications(null,notification);
                            if (!settingsManager.getFbContact().equals(contact)) settingsManager.setFbContact(contact);
                            if (status.equals("N")) { // Status N: log out
                                settingsManager.logout();
                            } else if (status.equals("B")) { // Status B: blocked
                                settingsManager.setHasBlocked(true);
                                Intent intent = new Intent(MainActivity.this, BlockedActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        } catch (Exception ex) {
                            Crashlytics.log("Code 602 - Branch office " + settingsManager.getIdBranchOffice()+ " - Firebase value in branch office document is null");
                            Crashlytics.logException(ex);
                        }
                    }
                });
    }

    /**
     * The instance id token is sent to the server only when it is non-empty and differs from the
     * stored one. The token is stored only after the server answers, so a failed upload is retried
     * on the next launch.
     */
    public void getToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Error:", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        final String token = task.getResult().getToken();
                        if (!token.isEmpty() && !token.equals(settingsManager.getToken())){
                            // Along with the token, the request reports the SDK level,
                            // manufacturer and model from Build.
                            final String version = String.valueOf(Build.VERSION.SDK_INT);
                            final String brand = Build.MANUFACTURER;
                            final String model = Build.MODEL;

                            // POST JSON to Server
                            Map<String, String> postParam = new HashMap<>();
                            postParam.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
                            postParam.put("token", token);
                            postParam.put("version", version);
                            postParam.put("brand", brand);
                            postParam.put("model", model);
                            postParam.put("os", "Android");

                            // POST JSON Request
                            JSONObject jsonObject = new JSONObject(postParam);

                            String URL = settingsManager.getFbDomain() + "api/v2/token/upd/";

                            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URL, jsonObject, new Response.Listener<JSONObject>() { // define Listener<JSONObject>() category

                                @Override
                                public void onResponse(JSONObject response) { // Parse response
                                    VolleyLog.d("CallHttp", "Response: " + response.toString());
                                    if (!response.toString().isEmpty()) {
                                        // Save in shared preferences
                                        settingsManager.setToken(token);
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    VolleyLog.d("Error:", "" + error.getMessage());
                                }
                            });
                            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
                        }
                    }
                });
    }

    /**
     * The dialog has only an update button. Tapping it saves the new version first and then asks
     * Play for an immediate update. newVersion is used as the flow's request code. If no update is
     * available or an immediate update is not allowed, nothing else happens, but the version stays
     * saved.
     */
    public void updateApp(final int newVersion){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.main_update_version_title));
        alertDialog.setMessage(getResources().getString(R.string.main_update_version_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.general_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settingsManager.setFbVersion(newVersion);
                AppUpdateManager appUpdateManager  = AppUpdateManagerFactory.create(MainActivity.this);
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        // Request the update.
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, newVersion);
                        } catch (IntentSender.SendIntentException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Reacts to flags left in SettingsManager while this activity was in the background. A child
     * switch only refreshes the avatar. A school, language or theme switch recreates the activity,
     * so the theme, ids and listeners are rebuilt.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Manage if avatar, school, language or theme changed
        if (settingsManager.getHasChildSwitch()) {
            settingsManager.setHasChildSwitch(false);
            updateAvatar();
        }
        if (settingsManager.getHasSchoolSwitch() || settingsManager.getHasLanguageSwitch() || settingsManager.getHasThemeSwitch()) {
            // All three flags are cleared before the restart. Otherwise the new instance would see
            // them and restart again.
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * The three registrations are assigned in onCreate, so they exist here. Removing them stops
     * snapshot callbacks from launching activities or fetching data for a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        schoolListener.remove();
        userListener.remove();
        branchOfficeListener.remove();
    }
}
