/*
 * Shows the user's notifications in a list, filled first from the local notification table and
 * then refreshed from a server endpoint over Volley. Two Firestore documents are watched: one for
 * the parent user and one for the branch office. When the "notification" field of either differs
 * from the value last seen, the list is fetched again. A successful response replaces both the
 * table rows and the in-memory list that the adapter shares, and only then is the new field value
 * saved in settings. The bottom bar, the toolbar home button and back all follow the fromHome flag
 * read from the launching intent.
 */
package com.zensaren.premier.ui.activites;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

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
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zensaren.premier.R;
import com.zensaren.premier.extensions.MyDividerItemDecoration;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.NotificationItem;
import com.zensaren.premier.services.MyApplication;
import com.zensaren.premier.ui.adapters.NotificationListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {

    Toolbar myToolbar;
    RecyclerView recyclerView;
    TabLayout tabs;

    private List<NotificationItem> notificationItems;
    private NotificationListAdapter mAdapter;
    private View errorScreen;
    private AHBottomNavigation bottomNavigation;

    View loading;
    CoreDataManager mainDB;
    SettingsManager settingsManager;
    FirebaseFirestore db;
    /**
     * Registrations returned by addSnapshotListener, kept so onDestroy can detach both listeners.
     */
    ListenerRegistration userListener, branchOfficeListener;

    /**
     * Last seen values of each document's notification field; a snapshot triggers a fetch only
     * when its trimmed value differs from these. They start empty and are loaded from settings in
     * onCreate.
     */
    String currentUserNotification = "";
    String currentBranchOfficeNotification = "";
    /**
     * Set from the "fromHome" extra; true makes every way home just finish this screen, while
     * false starts MainActivity instead.
     */
    Boolean fromHome=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_notifications);
        linkViews();
        mainDB = new CoreDataManager(this);
        setUpToolbar();
        setUpBottomBar(2);
        // setUpRecyclerView must run before getLocalNotifications, since it creates the
        // notificationItems list that the latter clears and fills.
        setUpRecyclerView();
        setUpFirebase();
        getLocalNotifications();
        // Opening this screen resets the new-notification counter to zero.
        settingsManager.setNewNotificationCount(0);
        currentUserNotification = settingsManager.getFbUserNotification();
        currentBranchOfficeNotification = settingsManager.getFbBranchOfficeNotification();
        getIntentData();
    }

    private void linkViews(){
        myToolbar =  findViewById(R.id.my_toolbar);
        loading=findViewById(R.id.login_progress);
        recyclerView=  findViewById(R.id.recycler_view);
        errorScreen = findViewById(R.id.errorScreen);
        bottomNavigation=findViewById(R.id.ahnavigation);
    }

    public void getIntentData(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromHome = extras.getBoolean("fromHome",false);
        }
    }

    public void setUpToolbar() {
        // The toolbar gets the light action bar overlay when the app theme is LightTheme, and the
        // dark overlay for any other theme.
        myToolbar.getContext().setTheme(settingsManager.getTheme()== R.style.LightTheme ?  R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(" "+ getResources().getString(R.string.notifications_title));
        }
    }

    public void setUpFirebase(){
        db = FirebaseFirestore.getInstance();
        getUserFirebase();
        getBranchOfficeFirebase();
    }

    public void getUserFirebase(){

        // The document id is the parent user id as a string; for example, id 42 watches users/42.
        final DocumentReference docRefUser = db.collection("users").document(String.valueOf((settingsManager.getIdParentUser())));
        userListener = docRefUser.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                try{
                    // A listener error is logged as code 603 and that snapshot is ignored.
                    if (e != null) {
                        Crashlytics.log("Code 603 - User " + settingsManager.getIdParentUser() +" - firestore expection");
                        Crashlytics.logException(e);

                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData()+"");
                        // A missing notification field makes get return null and toString throw;
                        // that lands in the catch below and is logged as code 602.
                        String value = snapshot.get("notification").toString().trim();
                        // Only a changed value triggers a fetch. It is passed as the user
                        // timestamp so parseJsonNotification can save it once the response is
                        // stored.
                        if(!currentUserNotification.equals(value)){
                            currentUserNotification = value;
                            fetchNotifications(value,null);
                        }

                    } else {
                        // A missing document is turned into an exception so it is logged through
                        // the same catch as a null field.
                        throw new NullPointerException("Code 601 - User " + settingsManager.getIdParentUser() +" - Firebase document does not exist ");
                    }
                } catch (Exception exception){
                    Crashlytics.log("Code 602 - User " + settingsManager.getIdParentUser() +" - Firebase value in user document is null");
                    Crashlytics.logException(exception);
                }



            }
        });

    }

    public void getBranchOfficeFirebase(){

        // Mirrors the user listener for the branch office document. A change is passed as the
        // second fetch argument, so only the branch office value is saved after parsing.
        final DocumentReference docRefBranchOffice = db.collection("branchOffices").document(String.valueOf((settingsManager.getIdBranchOffice())));
        branchOfficeListener = docRefBranchOffice.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                try{
                    if (e != null) {
                        Crashlytics.log("Code 603 - Branch office " + settingsManager.getIdBranchOffice() +" - firestore expection");
                        Crashlytics.logException(e);
                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData()+"");
                        String value = snapshot.get("notification").toString().trim();
                        if(!currentBranchOfficeNotification.equals(value)){
                            currentBranchOfficeNotification = value;
                            fetchNotifications(null,value);
                        }
                    } else {
                        throw new NullPointerException("Code 601 - Branch Office " + settingsManager.getIdBranchOffice() +" - Firebase document does not exist ");
                    }
                } catch (Exception exception){
                    Crashlytics.log("Code 602 - Branch office " + settingsManager.getIdBranchOffice() +" - Firebase value in branch office document is null");
                    Crashlytics.logException(exception);
                }



            }
        });

    }

    private void getLocalNotifications() {
        // Cleared first so the shared adapter list holds only what is read from the table.
        notificationItems.clear();
        Cursor data= mainDB.getAllData("table_notification", "",null);
        // An empty table means nothing is cached yet. The spinner is shown and a fetch starts with
        // both timestamps null, so that fetch saves no settings value. The error screen stays
        // visible until a successful parse hides it.
        if(data.getCount() == 0) {
            data.close();
            loading.setVisibility(View.VISIBLE);
            fetchNotifications(null,null);
            errorScreen.setVisibility(View.VISIBLE);
            return;
        }
        while(data.moveToNext()) {
            NotificationItem item = new NotificationItem();
            // Columns 1 to 6 map to id, status, picture, time stamp, link type and link data, and
            // column 0 is not read. The id column is read as text and parsed, so a non-numeric
            // value throws.
            item.setId(Integer.parseInt(data.getString(1)));
            item.setStatus(data.getString(2));
            item.setProfilePic(data.getString(3));
            item.setTimeStamp(data.getString(4));
            item.setLinkType(data.getString(5));
            item.setLinkData(data.getString(6));
            notificationItems.add(item);
        }
        // The adapter holds this same list instance, so filling it in place and notifying is
        // enough to redraw.
        mAdapter.notifyDataSetChanged();
        loading.setVisibility(View.GONE);
        data.close();
    }

    private void fetchNotifications(final String timeStampUser,final String timeStampBO) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("idUser",String.valueOf(settingsManager.getIdParentUser()));
        // An empty stored language falls back to the device locale; for example, a stored "" on a
        // device set to Spanish sends "es".
        params.put("language",!settingsManager.getLanguage().equals("") ? settingsManager.getLanguage() : Locale.getDefault().getLanguage());

        JSONObject parameters = new JSONObject(params);
        // The path is appended directly to the stored domain, so that domain needs its trailing
        // slash for the URL to be well formed.
        String url = settingsManager.getFbDomain()+ "api/v2/notification/get/";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        VolleyLog.d("CallHttp", "Response: " + response.toString());

                        if (!response.toString().isEmpty()) {
                            parseJsonNotification(response,timeStampUser,timeStampBO);
                        }
                    }
                }, new Response.ErrorListener() {

            // A failed request hides the spinner and shows the error screen. No timestamp is saved
            // in settings, so the stored values stay as they were before the fetch.
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error:", "" + error.getMessage());
                loading.setVisibility(View.GONE);
                errorScreen.setVisibility(View.VISIBLE);
            }
        });
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * An "error" key wins over "data": its detail message is shown and nothing is stored. A "data"
     * array replaces the whole table and list. A body with neither key changes nothing and leaves
     * the spinner as it was.
     */
    private void parseJsonNotification(JSONObject response, String timeStampUser, String timeStampBO) {

        try {
            if (response.has("error")) {
                String message = response.getJSONObject("error").getString("detail");
                settingsManager.displayError(message);
            } else if (response.has("data")) {
                // Table and list are wiped before the loop, so the server's array becomes the full
                // new set rather than an addition to the old one.
                mainDB.deleteAll("table_notification");
                notificationItems.clear();

                JSONArray jsonNotifications = response.getJSONArray("data");
                for (int i = 0; i < jsonNotifications.length(); i++) {

                    JSONObject notificationObject = (JSONObject) jsonNotifications.get(i);

                    int id = notificationObject.getInt("id");
                    String status = notificationObject.isNull("status") ? null : notificationObject.getString("status");
                    String profilePic = notificationObject.isNull("profilePic") ? null : notificationObject.getString("profilePic");
                    String timeStamp = notificationObject.isNull("timeStamp") ? null : notificationObject.getString("timeStamp");
                    String linkType = notificationObject.isNull("linkType") ? null : notificationObject.getString("linkType");
                    // linkData must be a JSON object, stored as its serialized text; any other
                    // JSON type there throws JSONException.
                    String linkData = notificationObject.isNull("linkData") ? null : String.valueOf(notificationObject.getJSONObject("linkData"));

                    // Only the first element's id is saved as the last notification id, so the
                    // array's order decides which id is kept.
                    if(i==0){
                        settingsManager.setIdLastNotification(id);
                    }

                    NotificationItem item = new NotificationItem();
                    item.setId(id);
                    item.setStatus(status);
                    item.setProfilePic(profilePic);
                    item.setTimeStamp(timeStamp);
                    item.setLinkType(linkType);
                    item.setLinkData(linkData);
                    notificationItems.add(item);
                    mainDB.insertNotification(id,status,profilePic,timeStamp,linkType,linkData);
                }
                // Timestamps are saved only after every element has parsed. A JSONException
                // partway through leaves the rows inserted so far, skips these saves and the
                // adapter refresh, and is only logged.
                if(timeStampUser!=null){
                    settingsManager.setFbUserNotification(timeStampUser);
                }
                if(timeStampBO!=null){
                    settingsManager.setFbBranchOfficeNotification(timeStampBO);
                }
                mAdapter.notifyDataSetChanged();

                loading.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the error screen's space in the layout while
                // hiding it.
                errorScreen.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    private void setUpRecyclerView() {
        notificationItems = new ArrayList<>();
        // The adapter keeps this list instance, so other methods must change it in place and never
        // reassign the field.
        mAdapter = new NotificationListAdapter(this, notificationItems);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));
        recyclerView.setAdapter(mAdapter);
    }

    private void setUpBottomBar(int defaultPosition) {
        // The bar is configured through settingsManager with the default position passed from
        // onCreate, and the returned bar gets the tab listener.
        AHBottomNavigation bottom = settingsManager.setUpBottomBar(bottomNavigation,defaultPosition);
        bottom.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tab 2 leaves like the home button does: it finishes when opened from home, and
                // otherwise starts MainActivity on top.
                if (position == 2) {
                    if(fromHome){
                        finish();
                    } else {
                        Intent intent = new Intent(NotificationsActivity.this, MainActivity.class);
                        startActivity(intent);
                    }

                } else if(position == 1){
                    Intent intent = new Intent(NotificationsActivity.this, FunctionsActivity.class);
                    // The other tabs start their screen in a fresh task, clearing the current one,
                    // and then finish this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                } else if (position == 0){
                    Intent intent = new Intent(NotificationsActivity.this, StatsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (position == 3) {
                    Intent intent = new Intent(NotificationsActivity.this, ContactActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
                // Returning true accepts every selection, including positions that match no
                // branch.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button follows the fromHome rule, and the item is still passed to the
        // superclass afterwards.
        if(item.getItemId() == android.R.id.home) {
                if(fromHome){
                    finish();
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so when not opened from home this activity stays in
        // the stack under the new MainActivity.
        if(fromHome){
            finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without removal the listeners would keep triggering fetches that update this destroyed
        // screen's views.
        userListener.remove();
        branchOfficeListener.remove();
    }
}
