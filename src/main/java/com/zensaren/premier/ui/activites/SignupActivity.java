/*
 * Shows a web page inside a WebView, with the address, title, popup flag and a JSON string of
 * options (zoom, cache, backHistory) taken from the intent extras. onCreate applies the stored
 * theme, parses the extras, builds the toolbar and then the WebView, and may relaunch the page
 * under WebActivity when the stored language differs. The WebView client routes "theme:" and
 * "finish:" links back into the app and loads other links itself behind a progress overlay. Two
 * shared flags, mbErrorOccured and mbReloadPressed, tie load errors, the retry button and reloads
 * after a child switch to when the error layout is shown or hidden.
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
import android.webkit.WebSettings;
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
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {

    String url;
    Toolbar myToolbar;
    Button retryBtn;
    WebView webView;
    String title, multiUser;
    LinearLayout container_progress;
    ProgressBar progressbar_webView;
    SimpleDraweeView current_user;

    private WebView mWebView = null;
    private LinearLayout mlLayoutRequestError = null;
    private Handler mhErrorLayoutHide = null;

    /**
     * Set by onReceivedError and cleared by retry and childChange; while it is true,
     * onPageFinished leaves the error layout visible.
     */
    private boolean mbErrorOccured = false;
    /**
     * Set by retry and childChange, and cleared by onPageFinished once it has scheduled the error
     * layout to hide.
     */
    private boolean mbReloadPressed = false;
    /**
     * These start as "", and getIntentData keeps "" for a key that the JSON holds as null, so the
     * later switch and equals calls always get a string.
     */
    String zoom = "",
            cache = "",
            backHistory = "",
            isPopup = "";
    /** Whether a theme switch was pending when this screen was built, already in that theme. */
    boolean hadThemeSwitch;

    /**
     * Raw JSON from the "data" extra; parsed by getIntentData and passed on unchanged when
     * setLocale relaunches the page.
     */
    String extraData = "";

    FirebaseFirestore db;
    SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         settingsManager = new SettingsManager(this);
         // The theme is applied before setContentView so the inflated views pick it up.
         setTheme(settingsManager.getTheme());
         hadThemeSwitch = settingsManager.getHasThemeSwitch();
        setContentView(R.layout.activity_web);
        linkViews();
        settingsManager = new SettingsManager( this);
        getIntentData();
        setUpToolbar();
        setUpWebView();
        // When the language is wrong, setLocale finishes this screen and starts WebActivity with
        // the same extras.
        if (!settingsManager.hasCorrectLanguage())
        setLocale(settingsManager.getLanguage());
    }

    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        retryBtn = findViewById(R.id.btnRetry);
        webView = findViewById(R.id.web_tareas);
        progressbar_webView = findViewById(R.id.progressbar_calificaciones);
        container_progress = findViewById(R.id.progress_container);
        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        current_user = findViewById(R.id.current_user);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retry();
            }
        });
    }

    /**
     * Intercepts navigation and load results for webView; it reads and writes the activity's error
     * and reload flags.
     */
    public class myWebclient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url){

            // The error layout is hidden only after a reload that retry or childChange asked for,
            // and only when no error came in since; for example, retry sets the reload flag, the
            // page finishes cleanly, and the hide is scheduled and the flag cleared.
            if (!mbErrorOccured && mbReloadPressed){
                hideErrorLayout();
                mbReloadPressed = false;
            }
            super.onPageFinished(view,url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Leaves the flag set so a later onPageFinished for the same load cannot hide the
            // layout.
            mbErrorOccured = true;
            showErrorLayout();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view,url,favicon);
        }

        /**
         * Checked in order: URLs that hasUrlPrefix accepts are swallowed and nothing loads; then
         * the "theme:" and "finish:" schemes; anything else is loaded here.
         */
        public boolean shouldOverrideUrlLoading (WebView view, String url) {

            if (settingsManager.hasUrlPrefix(url)) {
                return true;

            } else if (url.startsWith("theme:")) {
                // Drops the six characters of "theme:", so "theme:3" gives 3; text that is not a
                // number makes Integer.parseInt throw NumberFormatException.
                String theme = url.substring(6);

                settingsManager.setTheme(Integer.parseInt(theme));
                settingsManager.setHasThemeSwitch(true);
                // Restarts with the same intent so the new onCreate applies the new theme; because
                // the switch flag is already set, the new instance records hadThemeSwitch as true
                // and its onResume does not close it.
                finish();
                startActivity(getIntent());

                return true;

            } else if (url.startsWith ("finish:")) {

                finish();
                return true;

            }else {

                progressbar_webView.setVisibility(ProgressBar.VISIBLE);
                container_progress.setVisibility(LinearLayout.VISIBLE);
                // The URL is loaded explicitly, so the progress overlay covers every in-page
                // navigation, and true keeps the WebView from loading it again.
                view.loadUrl(url);
                return true;

            }
        }

    }

    /**
     * getString with a default returns "" for keys that are missing, so title, url and the other
     * fields always hold a string.
     */
    public void getIntentData () {
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            title = extras.getString("title", "");
            multiUser = extras.getString("multiUser", "");
            url = extras.getString("url", "");
            isPopup = extras.getString("isPopup", "");
            extraData = extras.getString("data", "");

            // Only a non-empty "data" extra is parsed; if parsing fails, the values not yet read
            // stay "" and the failure is logged as code 700.
            if(!extraData.equals("")){

                try {
                    JSONObject json = new JSONObject(extraData);
                    zoom = json.isNull("zoom") ? "" : json.getString ("zoom");
                    cache = json.isNull("cache") ? "" : json.getString ("cache");
                    backHistory = json.isNull("backHistory") ? "" : json.getString ("backHistory");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed web " + title + " JSON");
                    Crashlytics.logException(e);
                }
            }
        }
    }

    public void setUpToolbar () {
        // The toolbar overlay is picked by whether the stored theme is LightTheme, so its title
        // and icons suit that background.
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // A popup ("S") gets no up arrow, so it cannot be left through the toolbar.
            if(!isPopup.equals("S"))
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The avatar view stays hidden on this screen even after updateAvatar sets its image.
        current_user.setVisibility(View.GONE);

    }

    public void setUpWebView(){

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // Only "D", "N", "E" and "O" pick a cache mode; "" or any other value uses LOAD_DEFAULT.
        switch (cache) {
            case "D":
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                break;
            case "N":
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                break;
            case "E":
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                break;
            case "O":
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                break;
            default:
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                break;
        }

        // Zoom is on only for exactly "S"; anything else, including "", turns it off.
        if(zoom.equals("S")){
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);

        } else {
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
        webView.setWebViewClient(new myWebclient());

        webView.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress){

                // The progress overlay hides only when the load reaches 100.
                if (progress == 100) {

                    progressbar_webView.setVisibility(ProgressBar.GONE);
                    container_progress.setVisibility(LinearLayout.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Without the storage permission this shows the request dialog and drops this
                // download, so the user has to start it again after granting.
                if (checkPermissions()) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);

                    // Forwards the WebView's cookies for this URL so DownloadManager's request
                    // carries the same session as the page.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);

                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getResources().getString(R.string.web_downloading));
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.web_downloading), Toast.LENGTH_LONG).show();
                }
            }
        });

        // hideErrorLayout posts to this handler, so it has to exist before any page finishes
        // loading.
        mhErrorLayoutHide = getErrorLayoutHideHandler();

    }

    public boolean checkPermissions() {
        // Before Android M permissions are granted at install time; from M on, any state other
        // than PERMISSION_DENIED counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {

            return true;

        } else {

            new AlertDialog.Builder(SignupActivity.this, R.style.AlertDialogStyle)
                    .setTitle(getResources().getString(R.string.web_permission_title))
                    .setMessage(getResources().getString(R.string.web_permission_msg))
                    .setPositiveButton(getResources().getString(R.string.web_check_permissions), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                            requestPermissions(permissions, 1);
                        }
                    })
                    .show()
                    .getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorActive));

            return false;
        }
    }

    /**
     * Shows the overlay and marks a reload so the next clean onPageFinished hides the error
     * layout.
     */
    public void retry(){
        progressbar_webView.setVisibility(ProgressBar.VISIBLE);
        container_progress.setVisibility(LinearLayout.VISIBLE);
        mbReloadPressed = true;
        webView.reload();
        mbErrorOccured = false;
    }

    /**
     * Reloads the page for the newly chosen child by adding getUrlParams to the stored url, and
     * marks the reload like retry does.
     */
    public void childChange(){

        progressbar_webView.setVisibility(ProgressBar.VISIBLE);
        container_progress.setVisibility(LinearLayout.VISIBLE);
        mbReloadPressed = true;

        String fullURL = url + settingsManager.getUrlParams();

        // A url that URLUtil does not accept as a full address gets getFbDomain() put in front.
        if (!URLUtil.isValidUrl(url)) {
            fullURL = settingsManager.getFbDomain() + fullURL;
        }

        webView.loadUrl(fullURL);
        mbErrorOccured = false;
    }

    private void showErrorLayout(){

        mlLayoutRequestError.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout(){

        // The message code 10000 is not read by the handler; any message hides the layout 200 ms
        // after the page finished.
        mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200);
    }

    private Handler getErrorLayoutHideHandler(){
        // Created without a Looper, so it uses the looper of the thread calling setUpWebView, the
        // UI thread in onCreate.
        return ( new Handler (new Handler.Callback() {

            @Override
            public boolean handleMessage(@NonNull Message msg) {
                mlLayoutRequestError.setVisibility(View.GONE);
                return true;
            }
        }));
    }

    public void setUpFirebase () {
        db = FirebaseFirestore.getInstance();
        getUserFirebase();
    }

    /**
     * Listens to this parent user's document in the "users" collection and closes the screen
     * whenever its "popup" field is not "S".
     */
    public void getUserFirebase () {
        final DocumentReference docRef = db.collection("users").document(String.valueOf(settingsManager.getIdParentUser()));
        docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {

                try {
                    // A listener error is logged as code 603 and the snapshot is ignored.
                    if (e != null) {
                        Crashlytics.log("Code 603 - User " + settingsManager.getIdParentUser() + " - firestore expection");
                        Crashlytics.logException(e);
                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData() + "");

                        // A missing "popup" field makes get return null and toString throw, which
                        // the catch below logs as code 602.
                        if(!snapshot.get("popup").toString().trim().equals("S")){
                            finish();
                        }
                    }
                    else{
                        // A missing document is turned into an exception so that it is logged
                        // through the same catch as code 602.
                        throw new NullPointerException("Code 601 - User " + settingsManager.getIdParentUser() + " - Firebase document does not exist ");
                    }
                } catch (Exception e1) {
                    Crashlytics.log("Code 602 - User " + settingsManager.getIdParentUser() + " - Firebase value in user document is null");
                    Crashlytics.logException(e1);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Back steps through page history only when backHistory is "S" and there is history;
        // otherwise non-popups close.
        if (webView.canGoBack() && backHistory.equals("S")) {
            webView.goBack();
        }
        else if(!isPopup.equals("S")){
            finish();
        }
        else {
            // A popup is never closed by back; the user is sent to the home screen and this
            // activity stays in its task.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home)
            this.finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the avatar image address from settings and loads it into current_user; any failure is
     * logged as code 701.
     */
    private void updateAvatar() {

        try{
            SimpleDraweeView avatarView = findViewById(R.id.current_user);

            String urlAvatar = "0.png";

            if(settingsManager.getAvatarStatus().equals("S")){
                // With an avatar, for example child id 12 and getFbAvatar() 3, this gives
                // "12.png?upd=3"; without one, "0.png" is used.
                urlAvatar = settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar();
            }

            String urlDomain = settingsManager.getFbDomain() + "https://media.example/avatars/";
            avatarView.setImageURI(Uri.parse(urlDomain + urlAvatar));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(e);
        }
    }

    public void setLocale(String lang) {
        // An empty language code leaves the locale and the screen as they are.
        if(!lang.equals("")) {
            Locale locale = new Locale(lang);
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }

            // Changes the locale of this activity's resources; the relaunch below shows the page
            // with it.
            resources.updateConfiguration(config, dm);

            // The same extras go to WebActivity, including the raw "data" JSON, so zoom, cache and
            // back history carry over.
            Intent intent = new Intent(this, WebActivity.class);
            finish();
            intent.putExtra("multiUser", multiUser);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.putExtra("isPopup", isPopup);
            intent.putExtra("data", extraData);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one child switch causes one reload and one
        // avatar update.
        if (settingsManager.getHasChildSwitch()) {
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }

        // A theme change made elsewhere after this screen was built closes it rather than showing
        // it under the old theme.
        if (settingsManager.getHasThemeSwitch() && !hadThemeSwitch)
            finish();
    }

}
