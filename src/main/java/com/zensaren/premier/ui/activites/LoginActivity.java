/*
 * Runs the sign-in screen for school 8. onCreate forces the light theme, resets the stored theme
 * to 0 and opens the local database. It then reads the Firestore document schools/8, which decides
 * whether the school has branch offices and whether the signup link is shown. When the document
 * sets branchOffices to "S", it stores the school's domain and fills a spinner from the
 * branch-office list endpoint. attemptLogin validates the form and posts the credentials to the
 * login endpoint on that stored domain. parseLoginResponse saves the parent and the active child
 * in SettingsManager, stores every child in CoreDataManager and opens BlockedActivity or
 * StatsActivity.
 */
package com.zensaren.premier.ui.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.services.MyApplication;
import com.zensaren.premier.ui.adapters.BranchOfficeSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private AutoCompleteTextView userField;
    private EditText passwordField;
    private View mProgressView;
    Spinner spinner;
    Button loginButton;
    /**
     * Holds the chosen branch office id, or -1 while none is chosen. attemptLogin refuses to
     * submit with -1 only when hasBranchOffices is true, and the spinner listener sets it from the
     * id list, not from the row position.
     */
    int branchOfficeSelected = -1;
    /**
     * Becomes true only after the Firestore document reports "S" for branchOffices. It enables the
     * branch-office check in attemptLogin and adds idBranchOffice to the login body.
     */
    Boolean hasBranchOffices = false;
    TextView signup;

    CoreDataManager mainDB;
    SettingsManager settingsManager;

    FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.LightTheme);
        setContentView(R.layout.activity_login);

        linkViews();

        settingsManager = new SettingsManager(this);
        // Resets the stored theme before anyone signs in. A successful login later overwrites it
        // with the user's own theme value.
        settingsManager.setTheme(0);

        mainDB = new CoreDataManager(this);

        // Must run after linkViews and after settingsManager is created, because the Firestore
        // callback uses mProgressView, signup and settingsManager.
        setUpFirebase();
    }

    private void linkViews(){
        userField = findViewById(R.id.email);
        passwordField= findViewById(R.id.password);
        loginButton = findViewById(R.id.email_sign_in_button);
        mProgressView = findViewById(R.id.login_progress);
        spinner = findViewById(R.id.planets_spinner);
        signup = findViewById(R.id.signup);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key on hardware keyboards, so pressing Enter submits
                // as well as the Done action. Enter comes as a key down and a key up, and only
                // the key down submits.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) attemptLogin();
                    // Returning true marks both the down and the up event of Enter as handled, so
                    // the up event is not processed again elsewhere.
                    return true;
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    /**
     * ---------------------------------------------------------------
     * Main Functions
     * ---------------------------------------------------------------
     */
    public void setUpFirebase(){
        db = FirebaseFirestore.getInstance();
        getSchoolFirebase();
    }

    public void getSchoolFirebase() {
        // The school id "8" is fixed here and matches the idSchool value sent in both POST bodies.
        final DocumentReference docRef = db.collection("schools").document("8");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    boolean documentExists = true;
                    try {
                        if (!document.exists()) {
                            // A missing document is thrown into the catch below so it is logged to
                            // Crashlytics the same way as other failures. documentExists then
                            // stays false, and no fields are read.
                            throw new NullPointerException("Code 601 - School 8 - Firebase document does not exist ");
                        }
                    } catch (Exception e) {
                        Crashlytics.log("Code 601 - School 8 - Firebase document does not exist");
                        Crashlytics.logException(e);
                        documentExists = false;
                    }
                    if (documentExists) {
                        Log.d("DocumentSnapshot data: ", "" + document.getData());
                        try{
                            /* Check if Branch offices */
                            String branchOffices = document.get("branchOffices").toString().trim();
                            if ("S".equals(branchOffices)) {
                                mProgressView.setVisibility(View.VISIBLE);
                                // The domain is saved before the fetch because fetchBranchOffices
                                // and sendCredentials both read it back through getFbDomain. They
                                // append the endpoint path directly, so a domain that ends in a
                                // slash gives the domain followed by "api/v2/...", and one without
                                // a slash runs the two together.
                                String domain = document.get("domain").toString().trim();
                                settingsManager.setFbDomain(domain);
                                fetchBranchOffices();
                                hasBranchOffices = true;
                            }
                            /* Check if Signup Available */
                            String signupCheck = document.get("hasSignup").toString().trim();
                            if("S".equals(signupCheck)){
                                signup.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception e) {
                            Crashlytics.log("Code 602 - School 8 - Firebase value in document is null");
                            Crashlytics.logException(e);
                        }
                    }
                } else {
                    Log.d("CallFB: ", "get failed with ", task.getException());
                    Crashlytics.log("Code 600 - School 8 - with ," + task.getException());
                    Crashlytics.logException(task.getException());
                }
            }
        });
    }


    private void fetchBranchOffices() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("idSchool","8");
        // Builds the body {"idSchool":"8"}; the id is sent as a string, not a number.
        JSONObject jsonObject = new JSONObject(params);

        String endpoint = "api/v2/branch-office/lst/";
        String url = settingsManager.getFbDomain() + endpoint;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                VolleyLog.d("CallHttp", "Response: " + response.toString());
                if (!response.toString().isEmpty()) {
                    mProgressView.setVisibility(View.GONE);
                    setUpSpinner(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressView.setVisibility(View.GONE);
                // Hides the progress view and offers a retry. The retry repeats the same POST
                // against the same stored domain.
                retryFetchBranchOfficesDialog();
            }
        });
        MyApplication.getInstance().addToRequestQueue(jsObjRequest);
    }

    private void setUpSpinner(JSONObject response){
        try {
            // An "error" object takes precedence over "data", and its "detail" text goes to
            // displayError. If neither key is present, nothing happens and the spinner stays
            // hidden.
            if (response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                String message = error.getString("detail");
                settingsManager.displayError(message);
            }
            else if (response.has("data")) {

                /* Pull branch offices from response */
                final ArrayList<String> branchOfficesNameArray = new ArrayList<>();
                final ArrayList<Integer> branchOfficesIdArray = new ArrayList<>();
                JSONArray array = response.getJSONArray("data");
                int len= array.length();

                // Names and ids are collected into two parallel lists, so index i in one always
                // matches index i in the other.
                for (int i = 0; i < len; i++) {
                    JSONObject branchOffice = (JSONObject) array.get(i);
                    String name = branchOffice.getString("name").trim();
                    int id=branchOffice.getInt("id");
                    branchOfficesNameArray.add(name);
                    branchOfficesIdArray.add(id);
                }

                spinner.setVisibility(View.VISIBLE);
                // Setting up spinner with adapter
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, branchOfficesNameArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The wrapping adapter adds a placeholder row with the nothing-selected layout.
                // That is why real offices start at position 1.
                spinner.setAdapter( new BranchOfficeSpinnerAdapter( adapter, R.layout.contact_spinner_row_nothing_selected, this));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                        // Position 0 is the "nothing selected" row
                        if (pos != 0) {
                            // Maps a row back to an office id by removing the placeholder offset.
                            // For example, position 2 reads index 1, which is the second office
                            // returned. Choosing the placeholder again keeps the previous
                            // selection.
                            branchOfficeSelected = branchOfficesIdArray.get(pos - 1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log("Code 700 - School 8 - Malformed Branch offices JSON");
            Crashlytics.logException(e);
        }

    }

    public void retryFetchBranchOfficesDialog(){
        // Offers only a retry button, and pressing it calls fetchBranchOffices again.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.general_connection_error))
                .setMessage(getResources().getString(R.string.login_branch_office_error_message))
                .setPositiveButton(getResources().getString(R.string.general_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        fetchBranchOffices();
                    }
                })
                .setIcon(R.drawable.ic_signal_wifi_off_black_24dp).show();
    }

    /**
     * ---------------------------------------------------------------
     * Button Actions
     * ---------------------------------------------------------------
     */

    public void signupi(View view) {
        // Opens SignupActivity with a title, a fixed page address for school 8 and multiUser set
        // to "N" as extras.
        Intent signupIntent = new Intent(this, SignupActivity.class);
        signupIntent.putExtra("multiUser", "N");
        signupIntent.putExtra("title", getResources().getString(R.string.login_sign_up));
        signupIntent.putExtra("url", "https://school-portal.example/sandbox/jsons/test.php?idSchool=8");
        startActivity(signupIntent);
    }

    public void resetPwd(View view) {
        // Reuses SignupActivity for the password-reset page, changing only the title and the
        // address.
        Intent resetPwdIntent = new Intent(this, SignupActivity.class);
        resetPwdIntent.putExtra("multiUser", "N");
        resetPwdIntent.putExtra("title", getResources().getString(R.string.login_forget_pwd));
        resetPwdIntent.putExtra("url", "https://school-portal.example/app/password-forgot.php");
        startActivity(resetPwdIntent);
    }

    /**
     * ---------------------------------------------------------------
     * Helpers
     * ---------------------------------------------------------------
     */

    private void attemptLogin() {

        // Clears old field errors first, so only the problem found in this attempt is shown.
        userField.setError(null);
        passwordField.setError(null);

        String userName = userField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The checks run in order and only the first failure is reported. For example, if both
        // fields are empty, only the user field gets an error. Every branch that sets cancel also
        // sets focusView, so requestFocus below always has a view.
        if (TextUtils.isEmpty(userName)) {
            userField.setError(getResources().getString(R.string.login_user_required));
            focusView = userField;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getResources().getString(R.string.login_pwd_required));
            focusView = passwordField;
            cancel = true;
        } else if (hasBranchOffices && branchOfficeSelected == -1) {
            Toast.makeText(this, getResources().getString(R.string.login_branch_office_required), Toast.LENGTH_LONG).show();
            focusView = spinner;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mProgressView.setVisibility(View.VISIBLE);
            sendCredentials(userName, password);
        }
    }


    public void sendCredentials(String userName, String password) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("idSchool","8");
        if(hasBranchOffices){
            // Sends the office id taken from the response data, not the spinner position.
            params.put("idBranchOffice", String.valueOf(branchOfficeSelected));
        }
        // fld1 and fld2 carry the username and the password.
        params.put("fld1", userName);
        params.put("fld2", password);
        // Uses the language saved in settings unless it is empty. Otherwise it uses the device
        // locale's language code, for example "es".
        String language = !settingsManager.getLanguage().equals("") ? settingsManager.getLanguage() : Locale.getDefault().getLanguage();
        params.put("language", language);

        JSONObject jsonObject = new JSONObject(params);

        String endpoint = "api/v2/user/login/";
        // This class sets the domain only when the school has branch offices. In any other case
        // the URL uses whatever domain SettingsManager already holds.
        String url = settingsManager.getFbDomain() + endpoint;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("CallHttp", "Response: " + response.toString());
                if (!response.toString().isEmpty()) {
                    mProgressView.setVisibility(View.GONE);
                    parseLoginResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressView.setVisibility(View.GONE);
                // The retry runs attemptLogin, not sendCredentials, so the fields are read and
                // validated again before resending.
                retryLoginDialog();

            }
        });
        MyApplication.getInstance().addToRequestQueue(jsObjRequest);
    }

    public void retryLoginDialog(){
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.general_connection_error))
                .setMessage(getResources().getString(R.string.login_error_message))
                .setPositiveButton(getResources().getString(R.string.general_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        attemptLogin();
                    }
                })
                .setIcon(R.drawable.ic_signal_wifi_off_black_24dp).show();
    }

    private void parseLoginResponse(JSONObject response){

        try {
            // Login responses follow the same shape as the branch-office list: an "error" with a
            // "detail", or a "data" object.
            if (response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                String message = error.getString("detail");
                settingsManager.displayError(message);
            }
            else if (response.has("data")) {
                JSONObject data = response.getJSONObject("data");
                JSONObject user = data.getJSONObject("user");

                String userStatus = user.getString("status").trim();

                // Status "N" shows a rejection message and stores nothing.
                if(userStatus.equals("N")){
                    settingsManager.displayError(getResources().getString(R.string.login_negative_status));
                }
                else{
                    // For any other status, the parent id, theme and login flag are saved before
                    // the children are examined. This means hasLogin is already true even when no
                    // active child is found later.
                    settingsManager.setIdParentUser(user.getInt("id"));
                    settingsManager.setTheme(user.getInt("theme"));
                    settingsManager.setHasLogin(true);

                    boolean hasActiveChild = false;
                    if (data.has("children")) {
                        JSONArray array = data.getJSONArray("children");
                        // Every child is written to the local database, and the first one with
                        // status "S" becomes the active child. For example, statuses N, S, S make
                        // the second child active and store its details in settings, while the
                        // third is saved with activeChild "N".
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject child = (JSONObject) array.get(i);
                            int idUser = child.getInt("id_user");
                            int idSchool = child.getInt("id_school");
                            int idBranchOffice = child.getInt("id_branchOffice");
                            String name = child.getString("name");
                            String status = child.getString("status");
                            String avatarStatus = child.getString("avatar");
                            String activeChild = "N";


                            //set first Active Child
                            if(!hasActiveChild && status.equals("S")){
                                hasActiveChild = true;
                                activeChild = "S";
                                settingsManager.setIdChildUser(idUser);
                                settingsManager.setIdSchool(idSchool);
                                settingsManager.setIdBranchOffice(idBranchOffice);
                                settingsManager.setChildName(name);
                                settingsManager.setChildStatus(status);
                                settingsManager.setAvatarStatus(avatarStatus);
                            }
                            mainDB.insertChild(idUser, idSchool, idBranchOffice, name, status, avatarStatus, activeChild);
                        }
                    }

                    // Routing depends on the user's status and on whether an active child exists.
                    // "B" opens BlockedActivity and "S" opens StatsActivity, and finish removes
                    // this screen from the back stack. With no active child, only a toast appears
                    // and the user stays here. Any other status with an active child does nothing.
                    if(user.getString("status").trim().equals("B") && hasActiveChild){
                        startActivity(new Intent(this, BlockedActivity.class));
                        finish();
                    }
                    else if(user.getString("status").trim().equals("S") && hasActiveChild){
                        startActivity(new Intent(this, StatsActivity.class));
                        finish();
                    }
                    else if(!hasActiveChild){
                        Toast.makeText(this, getResources().getString(R.string.settings_blocked_user), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.log("Code 700 - School 8 - Malformed login JSON");
            Crashlytics.logException(e);
        }

    }

}
