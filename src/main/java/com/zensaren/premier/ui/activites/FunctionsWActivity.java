/*
 * Shows a web page passed in through the intent inside a themed WebView, with a toolbar, bottom
 * navigation and an error panel. onCreate applies the stored theme, reads the title and url, and
 * reads a JSON "data" extra whose zoom, cache and backHistory strings configure the WebView
 * through SettingsManager. A load error shows the error panel. A retry or child change sets
 * mbReloadPressed, so the next page that finishes with no error hides the panel after a short
 * Handler delay. Downloads go to the system DownloadManager once storage permission is held.
 * onResume reloads the page after a child or language switch and closes the activity after a theme
 * switch.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionsWActivity extends AppCompatActivity {
    String title;
    String multiUser;
    String url;
    /**
     * Defaults to "" so the emptiness check in getIntentData and the putExtra in setLocale work
     * when the intent has no extras.
     */
    String extraData = "";

    Toolbar myToolbar;
    WebView webView;
    Button retryBtn;
    ProgressBar progressbar_webView;
    LinearLayout container_progress;
    SimpleDraweeView current_user;

    /**
     * These three strings stay "" unless the JSON data sets them; JSONObject.isNull is also true
     * for a missing key. Only backHistory is read in this class, where "S" turns on back
     * navigation through page history.
     */
    String cache = "";
    String zoom = "";
    String backHistory = "";

    private WebView mWebView = null;
    private LinearLayout mlLayoutRequestError = null;
    /**
     * Set by getErrorLayoutHideHandler in setUpWebView, so the error panel can only be hidden
     * after the WebView is set up.
     */
    private Handler mhErrorLayoutHide = null;
    /**
     * Set by onReceivedError; cleared by retry and childChange so that only errors from the new
     * load count.
     */
    private boolean mbErrorOccured = false;
    /**
     * Set by retry and childChange, and cleared once a page finishes with no error; a page that
     * finishes without it leaves the error panel as it is.
     */
    private boolean mbReloadPressed = false;

    SettingsManager settingsManager;

    AHBottomNavigation bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsManager = new SettingsManager(this);
        // The theme must be set before setContentView so the inflated views use it.
        setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_functions_w);

        // Order matters: the later steps use the view fields bound here, and setUpToolbar and
        // setUpWebView read title, multiUser, url, cache and zoom from getIntentData.
        linkViews();
        getIntentData();
        setUpToolbar();
        setUpBottomBar(1);
        setUpWebView();

        // Runs last because setLocale finishes this instance and restarts it with the same extras;
        // an empty language does nothing there.
        if(!settingsManager.hasCorrectLanguage()) setLocale(settingsManager.getLanguage());
    }

    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        bottomNavigation = findViewById(R.id.ahnavigation);
        retryBtn = findViewById(R.id.btnRetry);
        webView = findViewById(R.id.web_tareas);
        progressbar_webView = findViewById(R.id.progressbar_calificaciones);
        container_progress = findViewById(R.id.progress_container);
        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        current_user = findViewById(R.id.current_user);

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    /**
     * Without extras, multiUser stays null and setUpToolbar would throw on multiUser.equals. A
     * JSON key set to null stores "" in zoom, cache or backHistory.
     */
    public void getIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("title", "");
            multiUser = extras.getString("multiUser", "");
            url = extras.getString("url", "");
            extraData = extras.getString("data", "");

            // Only non-empty data is parsed. On a parse failure zoom, cache and backHistory keep
            // "", the failure is logged to Crashlytics with the parent user id and title, and the
            // activity carries on.
            if(!extraData.equals("")){
                try {
                    JSONObject extra = new JSONObject(extraData);
                    zoom = extra.isNull("zoom")?"": extra.getString("zoom");
                    cache = extra.isNull("cache")?"": extra.getString("cache");
                    backHistory = extra.isNull("backHistory")?"": extra.getString("backHistory");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.log("Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed functions " + title + " JSON");
                    Crashlytics.logException(e);
                }

            }
        }
    }

    /*************************
     *
     *  Toolbar and bottom bar
     *
     * ***********************/

    public void setUpToolbar() {
        // The overlay is applied to the toolbar's context before setSupportActionBar. The light
        // app theme gets the standard ActionBar overlay, and every other theme gets the dark one.
        myToolbar.getContext().setTheme((settingsManager.getTheme() == R.style.LightTheme) ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // With "S" the avatar shows the child's image (child id + ".png?upd=" + getFbAvatar())
        // when the avatar status is "S", or else the generic 0.png. Tapping it opens
        // SettingsActivity, and onResume picks up any switch made there. Any other value hides the
        // avatar.
        if (multiUser.equals("S")){
            Uri destAvatar = Uri.parse("https://storage.googleapis.com/ibox-media/avatars/"
                    + (settingsManager.getAvatarStatus().equals("S")
                    ? settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar() : "0.png"));
            current_user.setImageURI(destAvatar);

            current_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(FunctionsWActivity.this, SettingsActivity.class);
                    FunctionsWActivity.this.startActivity(settingsIntent);
                }
            });
        } else {
            current_user.setVisibility(View.GONE);
        }
    }

    /*************************
     *  Web view
     * ***********************/

    public void setUpWebView() {
        // SettingsManager configures the WebView and returns it, and the field is replaced with
        // that result, so the clients and listener below are set on the returned instance.
        webView = settingsManager.setUpWebView(webView, cache, zoom, url,null);

        webView.setWebViewClient(new myWebclient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int percent) {
                // The progress overlay is hidden only at 100 percent; shouldOverrideUrlLoading,
                // retry and childChange show it again.
                if (percent == 100) {
                    progressbar_webView.setVisibility(View.GONE);
                    container_progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, percent);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // When permission is missing, checkPermissions shows a dialog and returns false,
                // so this download is dropped and has to be started again after the grant.
                if(checkPermissions()){
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    // The session cookies and user agent are copied onto the request so the
                    // download is made with the same session as the page. The file name is guessed
                    // from the URL, Content-Disposition and MIME type, and the file is saved in
                    // the public Downloads folder.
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

        // The Handler is built with no Looper argument, so it binds to the thread running
        // setUpWebView (the main thread, from onCreate), where it can change the view's
        // visibility.
        mhErrorLayoutHide = getErrorLayoutHideHandler();
    }

    public class myWebclient extends WebViewClient
    {

        @Override
        public void onPageFinished(WebView view, String url)
        {
            //sin error recibido en la url cargada y boton de recarga para provocar la ocultación
            if (!mbErrorOccured && mbReloadPressed)
            {
                // The hide is delayed by the Handler, and the flag is cleared so later navigations
                // do not queue further hides.
                hideErrorLayout();
                mbReloadPressed = false;
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Any error shows the panel; it stays visible until a retry or child change is
            // followed by a page that finishes with no new error.
            mbErrorOccured = true;
            showErrorLayout();

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // URLs with a prefix known to SettingsManager are swallowed: true is returned and
            // nothing loads. A "finish:" URL lets the page close this activity.
            if (settingsManager.hasUrlPrefix(url))
            {
                return true;
            }
            else if(url.startsWith("finish:")){
                finish();
                return true;
            }
            else
            {
                progressbar_webView.setVisibility(View.VISIBLE);
                container_progress.setVisibility(View.VISIBLE);

                // The URL is loaded by hand, so true keeps the WebView from loading it again.
                view.loadUrl(url);
                return true;
            }
        }
    }

    public boolean checkPermissions() {
        // A runtime check is only needed on API 23 and up; older versions grant the permission at
        // install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_DENIED){
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionsWActivity.this, R.style.AlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.web_permission_title));
                builder.setMessage(getResources().getString(R.string.web_permission_msg));
                builder.setPositiveButton(getResources().getString(R.string.web_check_permissions), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // Request code 1. The grant only matters on the next download attempt,
                        // because the download that triggered this dialog has already been
                        // dropped.
                        requestPermissions(permission, 1);
                    }
                });
                AlertDialog dialog = builder.show();
                // getButton is called after show(), because the button only exists once the dialog
                // is created.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorActive));
                return false;
            }else{
                return true;
            }
        }else{
            //permission is automatically granted on sdk < 23 upon installation
            return true;
        }
    }

    /**
     * Reloads the current page. mbReloadPressed lets onPageFinished hide the error panel, and the
     * error flag is cleared so only an error from this reload counts.
     */
    public void retry() {
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);

        mbReloadPressed = true;
        webView.reload();
        mbErrorOccured = false;
    }

    /**
     * Rebuilds the page for the currently selected child, loading the intent url plus
     * SettingsManager's URL params instead of reloading the old address.
     */
    public void childChange() {
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);

        mbReloadPressed = true;

        String fullUrl = url + settingsManager.getUrlParams();

        // The check is on url, not fullUrl: a short url such as "path" becomes getFbDomain() +
        // "path" + getUrlParams(), while a full url is used as is.
        if(!URLUtil.isValidUrl(url)){//if is not full url (shortened) then add until the domain
            fullUrl = settingsManager.getFbDomain() + fullUrl;
        }

        webView.loadUrl(fullUrl);
        mbErrorOccured = false;
    }

    private void showErrorLayout()
    {
        mlLayoutRequestError.setVisibility(View.VISIBLE);
    }

    //onPageFinished puede ser por una url bien o mal
    //el Handler oculta el error pasado un tiempo
    private void hideErrorLayout()
    {
        // Posts a message to hide the panel after DISMISS_TIME_MS (200 ms); showErrorLayout
        // cancels nothing, so a newer error can be hidden by a pending message.
        mhErrorLayoutHide.sendEmptyMessageDelayed(MESSAGE_DISMISS_ERROR, DISMISS_TIME_MS);
    }

    private Handler getErrorLayoutHideHandler()
    {
        return new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(@NonNull Message msg)
            {
                // msg.what is not checked, so any message sent to this Handler hides the panel.
                mlLayoutRequestError.setVisibility(View.GONE);
                return true;
            }
        });
    }

    private void setUpBottomBar(int current) {
        // Tab 1 is marked current. Each tab, tab 1 included, starts its activity with NEW_TASK and
        // CLEAR_TASK, which clears the back stack, and then finishes this one; true accepts the
        // selection.
        settingsManager.setUpBottomBar(bottomNavigation, current).setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                switch (position) {
                    case 0:
                        Intent statsIntent = new Intent(FunctionsWActivity.this, StatsActivity.class);
                        statsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        FunctionsWActivity.this.startActivity(statsIntent);
                        FunctionsWActivity.this.finish();
                        break;
                    case 1:
                        Intent functionsIntent = new Intent(FunctionsWActivity.this, FunctionsActivity.class);
                        functionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        FunctionsWActivity.this.startActivity(functionsIntent);
                        FunctionsWActivity.this.finish();
                        break;
                    case 2:
                        Intent mainIntent = new Intent(FunctionsWActivity.this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        FunctionsWActivity.this.startActivity(mainIntent);
                        FunctionsWActivity.this.finish();
                        break;
                    case 3:
                        Intent contactIntent = new Intent(FunctionsWActivity.this, ContactActivity.class);
                        contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        FunctionsWActivity.this.startActivity(contactIntent);
                        FunctionsWActivity.this.finish();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history only when backHistory is "S"; otherwise it closes the
        // activity even if the WebView has history.
        if(webView.canGoBack() && "S".equals(backHistory)){
            webView.goBack();
        }else{
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the activity; the superclass is still called afterwards.
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same avatar URL rule as setUpToolbar. Any exception is logged to Crashlytics with
     * the parent user id, and the avatar is left as it was.
     */
    private void updateAvatar() {
        try{
            // This local lookup shadows the current_user field.
            SimpleDraweeView current_user = findViewById(R.id.current_user);
            String avatarPath = "0.png";//generic
            if(settingsManager.getAvatarStatus().equals("S")){
                avatarPath = settingsManager.getIdChildUser()+ ".png?upd="+settingsManager.getFbAvatar();
            }
            String avatarUrl = "https://storage.googleapis.com/ibox-media/avatars/" +avatarPath;
            Uri destAvatar=Uri.parse(avatarUrl);
            current_user.setImageURI(destAvatar);
        }catch(Exception e){
            e.printStackTrace();
            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(e);
        }

    }

    public void setLocale(String lang) {

        if(!lang.equals("")){
            Locale myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(myLocale);
            } else {
                conf.locale = myLocale;
            }

            // Updates the app Resources configuration; the views already inflated keep their old
            // strings, hence the restart below.
            res.updateConfiguration(conf, dm);

            // The new instance gets the same four extras, so it shows the same page with the same
            // settings in the new language.
            Intent refresh = new Intent(this, FunctionsWActivity.class);
            finish();
            refresh.putExtra("multiUser", multiUser);
            refresh.putExtra("title", title);
            refresh.putExtra("url", url);
            refresh.putExtra("data", extraData);
            startActivity(refresh);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Either switch reloads the page for the current child and refreshes the avatar; only the
        // child switch flag is cleared here.
        if (settingsManager.getHasChildSwitch() || settingsManager.getHasLanguageSwitch()) {
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }

        if(settingsManager.getHasThemeSwitch()){
            // A theme switch closes the activity without restarting it; the flag is not cleared
            // here.
            finish();
        }
    }

    /**
     * Delay in milliseconds before the error panel is hidden after a clean reload.
     */
    private static final long DISMISS_TIME_MS = 200L;
    /**
     * Used as the message what; the Handler callback does not read it.
     */
    private static final int MESSAGE_DISMISS_ERROR = 10000;
}
