/*
 * Shows one web page in a WebView inside a toolbar screen, configured from intent extras and a
 * SettingsManager that prepares the view and holds shared user, theme and language state. onCreate
 * reads the extras, builds the toolbar and the WebView, then may restart the screen in another
 * locale. The WebView client catches special link schemes, shows or hides a retry layout on load
 * errors, and hands file downloads to the system DownloadManager. When isPopup is "S", a Firestore
 * listener on the parent user's document closes the screen once its "popup" field stops being "S".
 * onResume reacts to child and theme switch flags that other screens leave in SettingsManager.
 */
package com.zensaren.premier.ui.activites;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity {

    Toolbar myToolbar;
    WebView webView;
    ProgressBar progressbar_webView;
    LinearLayout container_progress;
    SimpleDraweeView current_user;

    private WebView mWebView = null;
    private LinearLayout mlLayoutRequestError = null;
    private Handler mhErrorLayoutHide = null;
    /**
     * Set by onReceivedError and cleared by retry and childChange; onPageFinished only hides the
     * error layout while it is false.
     */
    private boolean mbErrorOccured = false;
    /**
     * Marks a reload started by retry or childChange, so that only the next clean page finish
     * hides the error layout.
     */
    private boolean mbReloadPressed = false;

    Button retryBtn;

    FirebaseFirestore db;
    /**
     * Stays null unless setUpFirebase ran, which happens only for popups; onDestroy checks for
     * null before removing it.
     */
    ListenerRegistration userListener;
    SettingsManager settingsManager;

    /**
     * isPopup and the fields after it start as "", so their equals checks work even without
     * extras; title, multiUser and url are only set when extras exist.
     */
    String title, multiUser, url, isPopup = "", extraData = "", extraParam = "";
    String cache = "", zoom = "", backHistory = "";
    /** Whether a theme switch was pending when this screen was built, already in that theme. */
    boolean hadThemeSwitch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsManager = new SettingsManager(this);

        // The theme must be applied before setContentView, or the inflated views keep the manifest
        // theme.
        setTheme(settingsManager.getTheme());
        // Read before any link can set the flag again, so this instance remembers whether it was
        // itself started by a theme switch.
        hadThemeSwitch = settingsManager.getHasThemeSwitch();
        setContentView(R.layout.activity_web);

        linkViews();

        settingsManager = new SettingsManager(this);

        getIntentData();

        setUpToolbar();

        setUpWebView();

        // setLocale finishes this instance and starts a fresh one, so the setup above still runs
        // once in the old locale.
        if(!settingsManager.hasCorrectLanguage()){
            setLocale(settingsManager.getLanguage());
        }

        // Only popup screens watch the user document.
        if(isPopup.equals("S")){
            setUpFirebase();
        }


    }

    private void linkViews() {

        myToolbar = findViewById(R.id.my_toolbar);

        retryBtn = findViewById(R.id.btnRetry);

        webView = findViewById(R.id.web_tareas);

        progressbar_webView = findViewById(R.id.progressbar_calificaciones);

        container_progress = findViewById(R.id.progress_container);

        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);

        current_user = findViewById(R.id.current_user);

        // The retry button reloads the current page through retry.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retry();
            }
        });

    }

    public void getIntentData(){
        // With no extras at all, every field keeps its initial value.
        Bundle bundle = getIntent().getExtras();

        if(bundle != null){

            title = bundle.getString("title", "");
            multiUser = bundle.getString("multiUser", "");
            url = bundle.getString("url","");
            isPopup = bundle.getString("isPopup", "");
            extraParam = bundle.getString("extraParam","");


            extraData = bundle.getString("data", "");

            // JSONObject.isNull is also true for absent keys, so getString below cannot throw; a
            // JSONException can only come from malformed text, which leaves zoom, cache and
            // backHistory all "".
            if(!extraData.equals("")){
                try {
                    JSONObject extraDataJSON = new JSONObject(extraData);
                    // Keys that are JSON null become "", as if they were missing.
                    zoom = extraDataJSON.isNull("zoom") ? "" : extraDataJSON.getString("zoom");
                    cache = extraDataJSON.isNull("cache") ? "" : extraDataJSON.getString("cache");
                    backHistory = extraDataJSON.isNull("backHistory") ? "" : extraDataJSON.getString("backHistory");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed web " + title + " JSON");
                    Crashlytics.logException(e);
                }
            }


        }
    }

    public void setUpToolbar(){

        // Picks a light or dark action bar overlay for the toolbar's own context, matching the
        // saved theme, before it becomes the support action bar.
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // A popup gets no up arrow.
            if(!isPopup.equals("S")) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // With multiUser "S" the avatar opens settings; an avatarStatus of "S" gives "<child
        // id>.png?upd=<fbAvatar>", for example "42.png?upd=7", otherwise "0.png".
        if(multiUser.equals("S")){
            String avatarPath = settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar(): "0.png";
            Uri avatarURI = Uri.parse("https://storage.googleapis.com/ibox-media/avatars/" + avatarPath);


            current_user.setImageURI(avatarURI);
            current_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(WebActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });
        }
        else{
            current_user.setVisibility(View.GONE);
        }
    }

    public void setUpWebView(){

        // SettingsManager returns the WebView it prepared from the cache, zoom, url and extraParam
        // values; that return value replaces the field.
        webView = settingsManager.setUpWebView(webView, cache, zoom, url, extraParam);
        webView.setWebViewClient(new myWebclient());



        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The spinner is hidden only at full progress; retry, childChange and followed
                // links show it again.
                if (progress == 100) {
                    progressbar_webView.setVisibility(View.GONE);
                    container_progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // When permission is missing, the dialog is shown and this download is dropped;
                // the user must follow the link again after granting.
                if(checkPermissions()) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // DownloadManager fetches the file outside the WebView, so the page's cookies
                    // and user agent are copied onto the request to reach the same session.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.setMimeType(mimetype);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getResources().getString(R.string.web_downloading));
                    // The same guessed file name serves as the notification title and as the file
                    // name in the public Downloads folder.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.web_downloading), Toast.LENGTH_LONG).show();
                }

            }
        });

        mhErrorLayoutHide = getErrorLayoutHideHandler();
    }

    /**
     * Below Android M the permission is granted at install time, so it returns true straight away.
     */
    public boolean checkPermissions(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ){
                new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setTitle(getResources().getString(R.string.web_permission_title))
                        .setMessage(getResources().getString(R.string.web_permission_msg))
                        .setPositiveButton(getResources().getString(R.string.web_check_permissions), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Request code 1 is what a permission result for this request
                                // would carry.
                                requestPermissions(permissions, 1);
                            }
                        }).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorActive));
                return false;
            }
        }
        return true;
    }

    /**
     * The error flag is cleared right after reload is called; the page callbacks arrive later on
     * the main thread, so any new error sets it again before onPageFinished.
     */
    public void retry(){
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        webView.reload();
        mbErrorOccured = false;
    }

    /**
     * Builds the URL from the original url plus the current user's parameters and loads it, e.g.
     * "tasks" is not a valid URL, so it becomes the domain, then "tasks", then the parameters.
     */
    public void childChange(){
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;

        String newUrl = url + settingsManager.getUrlParams();

        // Only the original url is tested, not newUrl.
        if(!URLUtil.isValidUrl(url)){
            newUrl = settingsManager.getFbDomain() + newUrl;
        }

        webView.loadUrl(newUrl);

        mbErrorOccured = false;
    }

    private void showErrorLayout() {
        mlLayoutRequestError.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout() {
        // The handler ignores the message code, so this only delays hiding the error layout by 200
        // ms.
        mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200);
    }

    private Handler getErrorLayoutHideHandler() {
        // The handler is bound to the thread that creates it, so the delayed hide runs on the main
        // thread.
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                mlLayoutRequestError.setVisibility(View.GONE);
                return true;
            }
        });
    }



    public class myWebclient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

           // A finish after an error leaves the layout showing, and so does any finish not caused
           // by a retry.
           if (!mbErrorOccured && mbReloadPressed) {
               hideErrorLayout();
                mbReloadPressed = false;
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Uses the older callback signature, which reports main-page load errors.
            mbErrorOccured = true;

            showErrorLayout();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }


        /**
         * Every link is handled here and the method always returns true; plain links are loaded
         * into the same view with the spinner shown.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // URLs with a prefix known to SettingsManager are swallowed and never loaded.
            if(settingsManager.hasUrlPrefix(url)){
                return true;
            }
            else if(url.startsWith("theme:")){
                // Removes the six characters of "theme:"; "theme:5" saves theme 5.
                url = url.substring(6);
                settingsManager.setTheme(Integer.parseInt(url));
                // The switch flag lets other open screens close on resume, while the restarted
                // copy reads the flag as already set and stays.
                settingsManager.setHasThemeSwitch(true);
                finish();
                // Restarts with the same intent, so the new instance rebuilds with the saved theme
                // and the same extras.
                startActivity(getIntent());
                return true;
            }
            else if(url.startsWith("finish:")){
                finish();
                return true;
            }
            progressbar_webView.setVisibility(View.VISIBLE);
            container_progress.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            return true;
        }

    }

    public void setUpFirebase(){

        db = FirebaseFirestore.getInstance();
        getUserFirebase();

    }

    public void getUserFirebase(){

        // The listener fires once with the current document and again on each change, until
        // onDestroy removes it.
        userListener = db.collection("users").document(String.valueOf(settingsManager.getIdParentUser())).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {

                try{

                    // A Firestore error is logged with code 603 and the snapshot is skipped.
                    if (e != null) {
                        Crashlytics.log("Code 603 - User " + settingsManager.getIdParentUser() + " - firestore expection");
                        Crashlytics.logException(e);
                        return;
                    }

                    if(snapshot != null && snapshot.exists()){
                        Log.d("Current data: ", snapshot.getData() + "");

                        // A missing "popup" field makes toString throw; the catch below logs it
                        // with code 602.
                        if(!snapshot.get("popup").toString().trim().equals("S")){
                            finish();
                        }
                    }
                    else {
                        // A missing document is thrown as an exception so the shared catch logs
                        // it, message 601 inside.
                        throw new NullPointerException("Code 601 - User " + settingsManager.getIdParentUser() + " - Firebase document does not exist ");
                    }
                }
                catch (Exception ex){
                    Crashlytics.log("Code 602 - User " + settingsManager.getIdParentUser() + " - Firebase value in user document is null");
                    Crashlytics.logException(ex);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // It only walks history when the backHistory flag is "S".
        if(webView.canGoBack()  && backHistory.equals("S")){
            webView.goBack();
        }
        else if(isPopup.equals("S")){
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        else finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The home item only finishes the screen; the event still passes to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Repeats the avatar path rule from setUpToolbar after a child switch, and a failure is logged
     * with code 701 instead of crashing onResume.
     */
    private void updateAvatar(){
        try{
            SimpleDraweeView current_user = findViewById(R.id.current_user);
            String avatarPath = settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar(): "0.png";
            String avatarURL = "https://storage.googleapis.com/ibox-media/avatars/" + avatarPath;
            Uri uri = Uri.parse(avatarURL);

            current_user.setImageURI(uri);
        }
        catch (Exception e){
            e.printStackTrace();
            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(e);
        }
    }

    public void setLocale(String lang) {
        // An empty language leaves the configuration and the screen untouched.
        if(!lang.equals("")){
            Locale locale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Configuration.setLocale exists from API 17, and the locale field is used below API
            // 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(locale);
            }
            else {
                conf.locale = locale;
            }
            // Changes the app resources in place, then restarts this screen so its views are
            // inflated again in the new locale.
            res.updateConfiguration(conf, dm);
            Intent refresh = new Intent(this, WebActivity.class);
            finish();
            // The extras are copied one by one; backHistory, zoom and cache travel inside "data"
            // and are parsed again.
            refresh.putExtra("multiUser", multiUser);
            refresh.putExtra("title", title);
            refresh.putExtra("url", url);
            refresh.putExtra("isPopup", isPopup);
            refresh.putExtra("data", extraData);
            refresh.putExtra("extraParam", extraParam);
            startActivity(refresh);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the reload so a single child switch reloads the page and
        // avatar only once.
        if(settingsManager.getHasChildSwitch()){
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }
        // A theme change made elsewhere after this screen was built closes it instead of
        // redrawing it in the old theme.
        if(settingsManager.getHasThemeSwitch() && !hadThemeSwitch){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops snapshot callbacks from calling finish on a destroyed
        // activity.
        super.onDestroy();
        // Only a popup listens to the user document.
        if (userListener != null) userListener.remove();
    }
}
