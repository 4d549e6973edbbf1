/*
 * Shows the sub-functions of one group function as a grid and opens the ones of type W or L when
 * tapped. onCreate applies the stored theme, reads the title, multiUser and data extras, builds
 * the toolbar and bottom bar, gives the adapter an empty list, then shows the spinner and posts
 * the request. The answer is parsed into that same list, which the adapter then redraws. onResume
 * refreshes the avatar after a child switch and closes the screen after a school, language or
 * theme switch.
 */
package com.zensaren.premier.ui.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.AutoFitGridLayoutManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.models.Constants;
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
 * The grid of a group function (type "M"): its sub-functions come from the functions endpoint,
 * asked with the group's data, and are not kept in the local database. Taps open W and L items
 * the same way FunctionsActivity does.
 */
public class SubFunctionsActivity extends AppCompatActivity implements FunctionsGridAdapter.ItemListener {

    String title;
    String multiUser;
    /**
     * Starts as "" because getIntentData leaves every field unchanged when the intent has no
     * extras, and fetchSubFunctions calls equals on this one; title and multiUser stay null in
     * that case.
     */
    String extraData = "";

    RecyclerView recyclerView;
    SettingsManager settingsManager;
    AHBottomNavigation bottomNavigation;
    FunctionsGridAdapter adapter;
    /**
     * The adapter holds this list object, so parsing clears and refills it in place instead of
     * replacing it.
     */
    ArrayList<FunctionItem> functionItems;
    ProgressBar loading;
    SimpleDraweeView current_user;
    Toolbar myToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        // The theme has to be set before setContentView so the layout is inflated with the chosen
        // style.
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_functions);
        linkViews();
        // Must run before setUpToolbar, which reads title and multiUser, and before
        // fetchSubFunctions, which reads extraData.
        getIntentData();
        setUpToolbar();

        //Set up bottom bar
        setUpBottomBar(1);

        //Setup recycler view
        setUpRecyclerView();

        // Hidden again by parseJsonSubFunctions when the answer has "error" or "data", or by the
        // error listener when the request fails.
        loading.setVisibility(View.VISIBLE);
        fetchSubFunctions();
    }

    private void linkViews(){
        myToolbar = findViewById(R.id.my_toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        bottomNavigation = findViewById(R.id.ahnavigation);
        loading = findViewById(R.id.loading);
        current_user = findViewById(R.id.current_user);
    }

    public void getIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("title", "");
            multiUser = extras.getString("multiUser", "");
            extraData = extras.getString("data", "");
        }
    }

    @Override
    public void onItemClick(FunctionItem item) {
        // A null or empty type is ignored, and any type other than W or L matches no case, so
        // tapping it does nothing.
        if(item.getType() != null && !item.getType().equals("") ) {
            switch (item.getType()) {
                case "W":
                    // Open website activity
                    Intent websiteIntent = new Intent(SubFunctionsActivity.this, FunctionsWActivity.class);
                    websiteIntent.putExtra("multiUser", item.getMultiUser());
                    websiteIntent.putExtra("title", item.getTitle());
                    websiteIntent.putExtra("url", item.getUrl());
                    // The "data" extra is always put, as "" when the item has none, which is the
                    // same empty default this screen's own getIntentData uses.
                    if (item.getData() != null) {
                        websiteIntent.putExtra("data", item.getData());
                    } else {
                        websiteIntent.putExtra("data", "");
                    }
                    startActivity(websiteIntent);
                    break;
                case "L":
                    // Open the L-type function activity with its url
                    Intent linkIntent = new Intent(SubFunctionsActivity.this, FunctionsLActivity.class);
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
     * Sends the same parameters as FunctionsActivity plus the group's data object under "data",
     * which makes the server answer with the group's sub-functions.
     */
    private void fetchSubFunctions() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // The ids are sent as strings; JSONObject(Map) turns the map into a flat JSON object.
        paramsMap.put("idSchool", String.valueOf(this.settingsManager.getIdSchool()));
        paramsMap.put("idUser", String.valueOf(this.settingsManager.getIdParentUser()));
        // A stored language of "" falls back to the device locale, so with a Spanish locale the
        // value sent is "es".
        String language = !settingsManager.getLanguage().equals("") ? settingsManager.getLanguage() : Locale.getDefault().getLanguage();
        paramsMap.put("language", language);
        JSONObject parameters = new JSONObject(paramsMap);
        try {
            // An empty data extra means the group item had no data, so no "data" key is sent
            if (!extraData.equals("")) {
                // extraData is the JSON text the group item carried, so "{\"id\":3}" is sent as
                // the nested object "data":{"id":3}. If that text does not parse, the exception is
                // logged and the request still goes out without "data".
                parameters.put("data", new JSONObject(extraData));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed functions " + title + " JSON");
            Crashlytics.logException(e);
        }
        // The stored domain followed by the sub-functions path.
        final String requestURL = settingsManager.getFbDomain() + Constants.subFunctionsPath;
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, requestURL, parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        VolleyLog.d("CallHttp", "Response: " + response.toString());
                        if (!response.toString().isEmpty()) {
                            parseJsonSubFunctions(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error: ", error.getMessage() + "");
                // No copy of the sub-functions is kept, so a failed load is reported to the user
                loading.setVisibility(View.GONE);
                // The user gets the generic connection error text, and the grid stays as it was.
                settingsManager.displayError(getResources().getString(R.string.general_connection_error));
            }
        });

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void parseJsonSubFunctions(JSONObject response) {
        try {

            // An "error" object takes precedence over "data", and only its "detail" text is shown.
            // An answer with neither key changes nothing and leaves the spinner showing.
            if (response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                String errorDetail = error.getString("detail");
                loading.setVisibility(View.GONE);
                settingsManager.displayError(errorDetail);
            } else if (response.has("data")) {

                // Clearing first means a second answer replaces the grid instead of adding to it.
                functionItems.clear();

                JSONArray data = response.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = (JSONObject) data.get(i);

                    FunctionItem currentItem = new FunctionItem();
                    // isNull is true both for a missing key and for JSON null, so either case
                    // leaves the field null.
                    currentItem.setTitle(item.isNull("title") ? null : item.getString("title"));
                    currentItem.setImage(item.isNull("image") ? null : item.getString("image"));
                    currentItem.setColor1(item.isNull("color1") ? null : item.getString("color1"));
                    currentItem.setColor2(item.isNull("color2") ? null : item.getString("color2"));
                    currentItem.setTextColor(item.isNull("textColor") ? null : item.getString("textColor"));
                    currentItem.setUrl(item.isNull("url") ? null : item.getString("url"));
                    currentItem.setMultiUser(item.isNull("multiUser") ? null : item.getString("multiUser"));
                    currentItem.setType(item.isNull("type") ? null : item.getString("type"));
                    // The nested object is kept as its JSON text, which is the form the "data"
                    // extra carries to the next screen.
                    currentItem.setData(item.isNull("data") ? null : String.valueOf(item.getJSONObject("data")));
                    functionItems.add(currentItem);
                }

                loading.setVisibility(View.GONE);

                //Notify data has changed
                adapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed functions " + title + " JSON");
            Crashlytics.logException(e);
        }
    }

    private void setUpRecyclerView() {
        functionItems = new ArrayList<>();

        // set up the RecyclerView
        boolean isDarkTheme = settingsManager.getTheme() == R.style.DarkTheme;
        // The adapter is built once with the shared list, this activity as its tap listener, the
        // dark-theme flag and the domain used for images.
        adapter = new FunctionsGridAdapter(this, functionItems, this, isDarkTheme, settingsManager.getFbDomain());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(this, 500));
    }

    public void setUpToolbar(){
        // The toolbar context gets the light action-bar overlay only for LightTheme; every other
        // theme gets the dark overlay. This has to happen before setSupportActionBar.
        myToolbar.getContext().setTheme((settingsManager.getTheme() == R.style.LightTheme) ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The avatar and its link to settings appear only when multiUser is exactly "S"; null or
        // any other value hides the avatar.
        if ("S".equals(multiUser)) {
            updateAvatar();
            current_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SubFunctionsActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            current_user.setVisibility(View.GONE);
        }
    }

    private void updateAvatar() {
        try {
            String avatarPath;
            // With status "S", child 12 and fbAvatar "5", the path is "12.png?upd=5". A new
            // fbAvatar value gives a new URI, so the image is fetched again rather than served
            // from the cached one; any other status uses "0.png".
            if(settingsManager.getAvatarStatus().equals("S")){
                avatarPath = settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar();
            } else {
                avatarPath = "0.png";
            }
            current_user.setImageURI(Uri.parse(Constants.avatarPath + avatarPath));
        }
        catch (Exception ex){
            ex.printStackTrace();
            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(ex);
        }
    }

    /**
     * This screen sits above FunctionsActivity, so every tab starts its screen in a fresh task.
     */
    private void setUpBottomBar(int current) {
        settingsManager.setUpBottomBar(bottomNavigation, current).setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                Intent intent;
                // Tabs 0 to 3 each start a screen, even the tab already selected, since
                // wasSelected is not checked. Any other position returns true without leaving this
                // screen.
                switch (position) {
                    case 0:
                        intent = new Intent(SubFunctionsActivity.this, StatsActivity.class);
                        break;
                    case 1:
                        intent = new Intent(SubFunctionsActivity.this, FunctionsActivity.class);
                        break;
                    case 2:
                        intent = new Intent(SubFunctionsActivity.this, MainActivity.class);
                        break;
                    case 3:
                        intent = new Intent(SubFunctionsActivity.this, ContactActivity.class);
                        break;
                    default:
                        return true;
                }
                // Clearing the task removes this screen and the ones below it, so the chosen tab
                // becomes the only screen; finish closes this one in any case.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes this screen, which returns to the screen below instead of starting a new
        // one.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch flags are left for the screens below, which rebuild themselves; this screen
        // only refreshes its avatar, and closes on a school, language or theme change.
        if (settingsManager.getHasChildSwitch() && "S".equals(multiUser)) {
            updateAvatar();
        }
        // Closing on any of these switches lets the screen below rebuild itself with the new
        // school, language or theme.
        if (settingsManager.getHasSchoolSwitch() || settingsManager.getHasLanguageSwitch() || settingsManager.getHasThemeSwitch()) {
            finish();
        }
    }

}
