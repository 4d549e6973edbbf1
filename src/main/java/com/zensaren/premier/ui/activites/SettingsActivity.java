/*
 * Shows a settings screen that lists the children stored in the local table_child and lets the
 * user switch the active child, change the language, clear Fresco's image caches, log out, or open
 * server pages in WebActivity. onCreate applies the stored theme before inflating the layout,
 * wires the views and their listeners, and builds the child list. It then attaches a Firestore
 * snapshot listener to the parent user's document. When the document's info value differs from the
 * stored one, a Volley POST refetches the user and children, rewrites table_child and the saved
 * selection, and redraws the list; a changed avatar value only updates the stored value and
 * redraws. SettingsManager holds the shared selection and switch flags, and onDestroy removes the
 * listener.
 */
package com.zensaren.premier.ui.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.services.MyApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are assigned in onCreate and linkViews, so every other method assumes onCreate
 * has already run.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Created first in onCreate, because the theme it returns must be applied before
     * setContentView.
     */
    SettingsManager settingsManager;
    /**
     * Local database access. It is created before displayUsers because that method reads
     * table_child through it.
     */
    CoreDataManager mainDB;
    Toolbar myToolbar;
    /**
     * displayUsers clears this container and refills it with an optional separator, then one
     * clickable row for each child that is not the current one.
     */
    LinearLayout childrenContainer;
    /**
     * The avatar and name views form the header for the child whose row has status S, and
     * displayCurrentUser fills them.
     */
    SimpleDraweeView current_avatar;
    TextView current_name;
    /**
     * Assigned from the layout; displayUsers builds its own local separator view inside the
     * container, which is a different view.
     */
    View separatorLine;

    /** Firebase / Cloud Firestore **/
    FirebaseFirestore db;
    /**
     * Handle returned by addSnapshotListener. onDestroy calls remove on it so callbacks stop once
     * the activity is gone.
     */
    ListenerRegistration userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsManager = new SettingsManager(this);
        // The theme must be set before setContentView so the inflated views, and the
        // colorSecondaryText attribute read later, resolve against it.
        this.setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_settings);

        // Runs before setUpToolbar and displayUsers because both use the view fields it assigns.
        linkViews();
        mainDB = new CoreDataManager(this);
        setUpToolbar();
        displayUsers();
        // Attached last, because its first callback can call displayUsers, which needs mainDB and
        // the container already set.
        getUserFirebase();
    }

    /* Linking access between views and the program */
    private void linkViews() {

        myToolbar = findViewById(R.id.my_toolbar);
        childrenContainer = findViewById(R.id.children);
        current_avatar = findViewById(R.id.current_avatar);
        current_name = findViewById(R.id.current_name);

        // The buttons are locals because only their click listeners are needed after this method.
        Button logout = findViewById(R.id.logout);
        Button preferences = findViewById(R.id.preferences);
        Button clearCache = findViewById(R.id.clearCache);
        Button lang = findViewById(R.id.lang);
        Button pwdConfig = findViewById(R.id.pwdConfig);
        Button report = findViewById(R.id.report);
        TextView privacy = findViewById(R.id.privay);
        TextView terms = findViewById(R.id.terms);
        separatorLine = findViewById(R.id.separatorLine);

        //region ============================ START OF LISTENERS ============================
        //---------------------- Listener to sign out the active user
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsManager.logout();
            }
        });

        //---------------------- Listener to open preferences
        preferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each web-page button opens WebActivity with the same three extras: multiUser
                // fixed to N, a localized title, and a relative page path under url.
                Intent i = new Intent(SettingsActivity.this, WebActivity.class);
                i.putExtra("multiUser", "N");
                i.putExtra("title", getResources().getString(R.string.settings_preferences));
                i.putExtra("url", "app/settings.php");
                startActivity(i);
            }
        });

        //---------------------- Listener to clear the cached images
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is built with create() so its buttons can be set one by one before it
                // is shown.
                AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this,R.style.AlertDialogStyle).create();

                dialog.setTitle(getResources().getString(R.string.settings_clear_space));
                dialog.setMessage(getResources().getString(R.string.settings_clear_space_warning));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Clears Fresco's memory and disk caches. clearCaches clears both again,
                        // so the three calls overlap.
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.clearMemoryCaches();
                        imagePipeline.clearDiskCaches();
                        imagePipeline.clearCaches();

                        Toast toast = Toast.makeText(SettingsActivity.this, getResources().getString(R.string.settings_space_released), Toast.LENGTH_LONG);
                        toast.show();

                    }
                });
                // Cancel sits in the neutral slot, which is why the colouring code below fetches
                // BUTTON_NEUTRAL rather than the negative button.
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL,  getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

                //Grab the two buttons
                Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                //Change the color
                btnPositive.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorActive));
                btnNegative.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorActive));
            }
        });

        //---------------------- Listener to change the language
        lang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The names and codes are parallel arrays: the tapped index picks the code, so
                // index 1 gives es.
                final String[] langs = {"English", "Español"};
                final String[] langsCode = {"en", "es"};

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this,R.style.AlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.settings_select_language));
                builder.setItems(langs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The language is saved and the switch flag is set before setLocale
                        // restarts this activity, so the choice is already stored when the new
                        // instance starts.
                        settingsManager.setLanguage(langsCode[which]);
                        settingsManager.setHasLanguageSwitch(true);

                        setLocale(langsCode[which]);
                    }
                });
                builder.show();
            }
        });

        //---------------------- Listener to change the password
        pwdConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, WebActivity.class);
                i.putExtra("multiUser", "N");
                i.putExtra("title", getResources().getString(R.string.settings_change_pwd));
                i.putExtra("url", "app/password.php");
                startActivity(i);
            }
        });

        //---------------------- Listener to provide support to the user
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, WebActivity.class);
                i.putExtra("multiUser", "N");
                i.putExtra("title", getResources().getString(R.string.settings_help));
                i.putExtra("url", "app/support.php");
                startActivity(i);
            }
        });

        //---------------------- Set link to Privacy website
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, WebActivity.class);
                i.putExtra("multiUser", "N");
                i.putExtra("title", getResources().getString(R.string.settings_privacy_policy));
                i.putExtra("url", "app/privacy-policy.php");
                startActivity(i);
            }
        });

        //---------------------- Set link to Terms of Services
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, WebActivity.class);
                i.putExtra("multiUser", "N");
                i.putExtra("title", getResources().getString(R.string.settings_terms));
                i.putExtra("url", "app/terms-of-service.php");
                startActivity(i);
            }
        });
//endregion

    }

    /* Sets the app locale and restarts this activity */
    public void setLocale(String lang) {
        // An empty code does nothing: there is no configuration change and no restart.
        if(!lang.equals("")){
            Locale locale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // On API 24 and later setLocale is used; older versions assign the locale field
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(locale);
            } else {
                conf.locale = locale;
            }
            // updateConfiguration changes this Resources object in place, so strings loaded
            // afterwards come from the new language.
            res.updateConfiguration(conf, dm);

            // The activity is finished and started again so that its layout and strings are
            // inflated under the new locale.
            Intent i = new Intent(this, SettingsActivity.class);
            finish();
            startActivity(i);
        }
    }


    /* Displays all users registered in the local database */
    public void displayUsers(){

        // Clearing first lets selectChild, the Firestore listener and parseInfoResponse all call
        // this method repeatedly without duplicating rows.
        if(childrenContainer.getChildCount()>0){
            childrenContainer.removeAllViews();
        }

        // An empty where clause with null arguments loads every row of table_child. Columns are
        // read by index below.
        Cursor res = mainDB.getAllData("table_child", "", null);
        // With no rows the container stays empty and no separator is added.
        if(res.getCount() != 0) {
            // separator line to be added as the first child in the container
            View separatorLine = new View(this);

            // just to assign the layout parameters
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.height_settings_separator));
            params.setMargins(0, (int)getResources().getDimension(R.dimen.margins_settings_separator),0, 0);
            separatorLine.setLayoutParams(params);
            separatorLine.setBackgroundColor(getResources().getColor(R.color.gray));

            childrenContainer.addView(separatorLine);


            // Reads the theme's colorSecondaryText once and uses it for all name labels. It falls
            // back to 0 when the attribute is missing, and recycle releases the TypedArray.
            int[] attrs = new int[] { R.attr.colorSecondaryText };
            TypedArray ta = getTheme().obtainStyledAttributes(attrs);
            int colorSecondaryText = ta.getColor(0, 0);
            ta.recycle();

            // Column 0 is the row id used for selection, 1 is the user id used in the avatar path,
            // 4 is the name, 6 is the avatar flag and 7 is the status.
            while (res.moveToNext()) {
                final int id_child = res.getInt(0);
                int id_user = res.getInt(1);
                String name = res.getString(4);
                String avatarStatus = res.getString(6);     // S: custom avatar, N: default avatar
                String status = res.getString(7);

                // A row whose column 7 is S fills the header instead of the list, so it gets no
                // clickable row; every other row gets one.
                if(status.equals("S")){
                    displayCurrentUser(name, avatarStatus, id_user);
                }
                else {

                    LinearLayout lay = new LinearLayout(this);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, (int) getResources().getDimension(R.dimen.margins_child_settings), 0, 0);
                    lay.setLayoutParams(params);
                    lay.setClickable(true);
                    lay.setOrientation(LinearLayout.HORIZONTAL);
                    // The tag stores the row id, but the click listener uses the captured id_child
                    // rather than the tag.
                    lay.setTag(id_child);

                    // Child avatar
                    SimpleDraweeView item_pic = new SimpleDraweeView(this);
                    // just to assign the layout parameters
                    params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.child_avatar), (int) getResources().getDimension(R.dimen.child_avatar));
                    params.setMargins((int) getResources().getDimension(R.dimen.child_avatar_margin), 0, 0, 0);
                    item_pic.setLayoutParams(params);

                    // A custom avatar combines the user id with the stored Firestore avatar value
                    // as the upd query, so a changed value gives a new URI and Fresco loads it
                    // again. For example, user 42 with value 7 gives 42.png?upd=7. Otherwise the
                    // shared 0.png is shown.
                    String image = (avatarStatus.equals("S")) ? id_user + ".png?upd=" + settingsManager.getFbAvatar() : "0.png";
                    item_pic.setImageURI(Uri.parse("https://media.example/avatars/" + image));

                    // Child name
                    TextView item_name = new TextView(this);
                    // just to assign the layout parameters
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins((int) getResources().getDimension(R.dimen.child_name_margin), 0, 0, 0);
                    params.gravity = Gravity.CENTER;
                    item_name.setLayoutParams(params);
                    item_name.setText(name);
                    item_name.setTextColor(colorSecondaryText);

                    lay.addView(item_pic);
                    lay.addView(item_name);

                    childrenContainer.addView(lay);

                    lay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectChild(id_child);
                        }
                    });
                }

            }
        }
        // Closed on both the empty and the non-empty path.
        res.close();
    }

    public void selectChild(int childId){
        // Looks up the tapped row by its id. An unknown id means the loop never runs, but the list
        // is still redrawn.
        Cursor res = mainDB.getAllData("table_child", " WHERE id = ?", new String[]{String.valueOf(childId)});
        while (res.moveToNext()) {
            String status = res.getString(5);
            // Column 5 must be S for the child to be selected; otherwise a blocked-user toast is
            // shown and nothing is stored.
            if(status.equals("S")){
                int selectedIdUser = res.getInt(1);
                int selectedIdSchool = res.getInt(2);
                int selectedIdBranchOffice = res.getInt(3);
                String selectedName = res.getString(4);
                String selectedAvatar = res.getString(6);

                // Compared before setIdSchool overwrites the old value, so the school-switch flag
                // is raised only when the school actually differs.
                if(selectedIdSchool != settingsManager.getIdSchool()) settingsManager.setHasSchoolSwitch(true);

                settingsManager.setIdChildUser(selectedIdUser);
                settingsManager.setIdSchool(selectedIdSchool);
                settingsManager.setIdBranchOffice(selectedIdBranchOffice);
                settingsManager.setChildName(selectedName);
                settingsManager.setChildStatus(status);
                settingsManager.setAvatarStatus(selectedAvatar);
                settingsManager.setHasChildSwitch(true);

                // Two updates keep a single selected row: every S is first reset to N, then the
                // chosen id is set to S. In the reverse order the reset would also clear the new
                // selection.
                mainDB.updateData("table_child", " isSelected = ? ", new String[]{"S"}, "isSelected","N");
                mainDB.updateData("table_child", " id = ? ", new String[]{String.valueOf(childId)}, "isSelected","S");
            }
            else{
                Toast toast = Toast.makeText(SettingsActivity.this, getResources().getString(R.string.settings_blocked_user), Toast.LENGTH_LONG);
                toast.show();
            }
        }
        res.close();

        mainDB.displayValues();
        settingsManager.displayValues();
        // The list is rebuilt so the newly selected child moves into the header and the previous
        // one becomes a clickable row.
        displayUsers();
    }


    //Gets user document from firebase & runs listener to track changes
    public void getUserFirebase() {

        db = FirebaseFirestore.getInstance();
        // The document id is the parent user id as a string. The listener fires once with the
        // current document and again after each change.
        userListener = db.collection("users").document(String.valueOf(settingsManager.getIdParentUser())).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                try {

                    // A listener error is logged to Crashlytics and the event is otherwise
                    // skipped.
                    if (e != null) {
                        Crashlytics.log("Code 603 - User " + settingsManager.getIdParentUser() + " - User " + settingsManager.getIdParentUser() + " firestore expection");
                        Crashlytics.logException(e);
                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", "" + snapshot.getData());

                        // Calling toString on a missing field throws a NullPointerException, which
                        // the catch below logs instead of letting the callback crash.
                        String info = snapshot.get("info").toString().trim();
                        String avatar = snapshot.get("avatar").toString().trim();

                        //When user document timestamp does not match local timestamp
                        if(!settingsManager.getFbInfo().equals(info)){
                            updateInfo(info);
                        }

                        //When user document current avatar does not match local avatar
                        if(!settingsManager.getFbAvatar().equals(avatar)){
                            settingsManager.setFbAvatar(avatar);
                            displayUsers();
                        }


                    }
                    else {
                        // A missing document is thrown so that it reaches the same catch and is
                        // logged there.
                        throw new NullPointerException("Code 601 - User " + settingsManager.getIdParentUser() + " - Firebase document does not exist ");
                    }

                }
                catch (Exception err){
                    Crashlytics.log("Code 602 - User " + settingsManager.getIdParentUser() + " - Firebase value in user document is null");
                    Crashlytics.logException(err);
                }

            }
        });

    }

    //Makes post request to api to update children and user information
    private void updateInfo(final String timeStamp){

        // The map becomes a JSON body of two string fields.
        Map<String, String> params = new HashMap<>();

        params.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
        params.put("idSchool", "8");

        JSONObject parameters = new JSONObject(params);

        // The stored domain is joined directly to the fixed path, so it is expected to end with a
        // separator.
        String url = settingsManager.getFbDomain() + "api/v2/user/get/";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("CallHttp", "Response a: " + response.toString());
                        // Volley delivers responses on the main thread, so parseInfoResponse can
                        // update views directly.
                        if (!response.toString().isEmpty()){
                            parseInfoResponse(response, timeStamp);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged. The stamp stays unsaved, so the next snapshot
                        // whose info still differs retries the request.
                        VolleyLog.d("Error:", "" + error.getMessage());
                    }
                });

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /* Parsing jSon reply from web service */
    private void parseInfoResponse(JSONObject res, String timeStamp) {
        try {

            // An error object takes precedence over data: its detail goes to displayError and
            // nothing else changes, including the stamp.
            if (res.has("error")) {
                JSONObject jsonError = res.getJSONObject("error");

                String detail = jsonError.getString("detail");

                settingsManager.displayError(detail);
            } else if (res.has("data")) {
                JSONObject jsonData = res.getJSONObject("data");
                JSONObject user = jsonData.getJSONObject("user");

                // A user status of N logs out without touching table_child.
                if(user.getString("status").trim().equals("N")) {
                    settingsManager.logout();
                }
                else{

                    int idParentUser = user.getInt("id");
                    settingsManager.setIdParentUser(idParentUser);
                    boolean isAnyActive = false;
                    // Local children are deleted before being reinserted so the table mirrors the
                    // response. If the response has no children array, the table stays empty.
                    mainDB.deleteAll("table_child");

                    if(jsonData.has("children")) {
                        JSONArray jsonArrayChildren = jsonData.getJSONArray("children");
                        for (int i = 0; i < jsonArrayChildren.length(); i++) {
                            JSONObject jsonChild = (JSONObject) jsonArrayChildren.get(i);
                            int id_user = jsonChild.getInt("id_user");
                            int id_school = jsonChild.getInt("id_school");
                            int id_branchOffice = jsonChild.getInt("id_branchOffice");
                            String name = jsonChild.getString("name");
                            String status = jsonChild.getString("status");
                            String avatar = jsonChild.getString("avatar");
                            String isSelected = "N";

                            // Only the first child with status S is marked selected and copied
                            // into SettingsManager; later active children are stored with
                            // isSelected N. For example, statuses N, S, S select the second child.
                            if(!isAnyActive && status.equals("S")){
                                isAnyActive = true;
                                isSelected = "S";

                                settingsManager.setIdChildUser(id_user);
                                settingsManager.setIdSchool(id_school);
                                settingsManager.setIdBranchOffice(id_branchOffice);
                                settingsManager.setChildName(name);
                                settingsManager.setChildStatus(status);
                                settingsManager.setAvatarStatus(avatar);
                            }
                            mainDB.insertChild(id_user, id_school, id_branchOffice, name, status, avatar, isSelected);
                        }

                        // A children array that holds no active child logs the user out.
                        if(!isAnyActive){
                            settingsManager.logout();
                        }

                    }

                    // The redraw runs on the active-user path whether or not a children array was
                    // present.
                    displayUsers();
                }


                //Stores the new user document timestamp locally
                if(timeStamp != null){
                    settingsManager.setFbInfo(timeStamp);
                }

            }
        } catch (JSONException e) {

            // A JSON exception stops processing where it occurs, possibly after table_child was
            // cleared, and leaves the stamp unsaved so a later differing info retries.
            e.printStackTrace();
            Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed info JSON");
            Crashlytics.logException(e);
        }
    }

    /**
     * Fills the header with the active child and builds the avatar URI the same way as the list
     * rows.
     */
    private void displayCurrentUser(String name, String avatarStatus, int id_user){
        current_name.setText(name);

        String avatar = (avatarStatus.equals("S")) ? id_user + ".png?upd=" + settingsManager.getFbAvatar() : "0.png";

        Uri uri = Uri.parse("https://media.example/avatars/" + avatar);
        current_avatar.setImageURI(uri);
    }

    public void setUpToolbar() {

        // Uses the dark action-bar overlay only under DarkTheme so toolbar text and icons contrast
        // with it. It is set on the toolbar's context before setSupportActionBar.
        myToolbar.getContext().setTheme(settingsManager.getTheme() != R.style.DarkTheme ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);

        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.settings_title));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The up arrow is replaced by a close icon, and its tap arrives as android.R.id.home
            // in onOptionsItemSelected.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();   // close this activity and return to previous activity (if there is any)
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        // When the theme-switch flag is set, the screen closes on returning instead of showing
        // with the old theme. The flag is not cleared here.
        if(settingsManager.getHasThemeSwitch())    {
            finish(); // just close the activity
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops Firestore callbacks from reaching this destroyed activity. It relies on
        // getUserFirebase having assigned userListener in onCreate.
        userListener.remove();
    }
}
