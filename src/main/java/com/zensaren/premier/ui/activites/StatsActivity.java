/*
 * Shows a statistics web page in a WebView, inside a themed screen with a toolbar logo, an avatar
 * button and a bottom navigation bar. onCreate applies the stored theme before inflating the
 * layout, then binds the views and configures the toolbar, bottom bar and WebView through
 * SettingsManager. It may switch the locale and restart itself, and it sends the Firebase instance
 * token to the backend when the token has changed. The flags mbReloadPressed and mbErrorOccured
 * are shared between retry/childChange and the WebViewClient callbacks, and together they decide
 * when the error overlay is hidden. onResume acts on switch flags that other screens leave in
 * SettingsManager.
 */
package com.zensaren.premier.ui.activites;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.crashlytics.android.Crashlytics;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.services.MyApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class StatsActivity extends AppCompatActivity {

    SettingsManager settingsManager;
    WebView webView;
    private WebView mWebView = null;

    Toolbar myToolbar;
    AHBottomNavigation bottomNavigation;
    Button retryBtn;
    ProgressBar progressbar_webView;
    LinearLayout container_progress;
    SimpleDraweeView current_user;

    private LinearLayout mlLayoutRequestError = null;
    private Handler mhErrorLayoutHide = null;

    /**
     * Set by onReceivedError. retry and childChange clear it right after starting a load, and the
     * page callbacks for that load arrive later on the UI thread. While it is true, onPageFinished
     * leaves the error overlay visible.
     */
    private boolean mbErrorOccured = false;
    /**
     * True from a user-started retry or child change until a page finishes without error. Plain
     * link navigation never sets it, so ordinary page loads never hide the overlay.
     */
    private boolean mbReloadPressed = false;

    /**
     * The theme must be set before setContentView so the layout inflates with that theme's
     * attributes. setLocale may finish this instance and start a new one, but getToken still runs
     * here first.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_stats);
        linkViews();
        setUpToolbar();
        setUpBottomBar(0);
        setUpWebView();

        if ( !settingsManager.hasCorrectLanguage() ) {
            setLocale(settingsManager.getLanguage());
        }
        getToken();
    }

    //Vincula todos los views
    private void linkViews(){
        //Enlaza todos los views
        myToolbar = findViewById(R.id.my_toolbar);
        bottomNavigation = findViewById(R.id.ahnavigation);
        retryBtn = findViewById(R.id.btnRetry);
        webView = findViewById(R.id.web_tareas);
        progressbar_webView = findViewById( R.id.progressbar_calificaciones );
        container_progress = findViewById( R.id.progress_container );
        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        current_user = findViewById(R.id.current_user);

        //Acción en caso de apretar el botón reintentar
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                retry();
            }
        });


    }


    public void setUpToolbar(){
        //Configurar myToolbar
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar :  R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar); //Establecer myToolbar

        //Título en myToolbar
        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setTitle(" " + getResources().getString(R.string.stats_title));
            getSupportActionBar().setDisplayShowHomeEnabled(true); //Mostrar botón con íco en myToolbar
        }

        // The logo address is built from the school id. The upd query value from getFbLogo changes
        // the URL whenever that value changes, so cached copies under the old URL are not reused.
        // Passing 0 for width and height skips resizing.
        insertLogoInToolbar(this, Uri.parse("https://storage.googleapis.com/ibox-media/images/logos/logo-small-" + settingsManager.getIdSchool() +".png?upd=" + settingsManager.getFbLogo()), 0, 0);

        // When the avatar status is "S", the child user's own image is used, versioned by
        // getFbAvatar. Any other status falls back to the shared default image.
        Uri avatar = Uri.parse("https://storage.googleapis.com/ibox-media/avatars/" + (settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar() : "0.png"));
        current_user.setImageURI(avatar);

        current_user.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent settings_activity = new Intent(StatsActivity.this, SettingsActivity.class);
                startActivity(settings_activity);
            }
        });
    }

    /**
     * Fetches a decoded bitmap through the Fresco pipeline and puts it in the action bar as its
     * icon. Results are delivered on the UI thread executor, so setIcon runs on the main thread.
     * Resizing applies only when both width and height are positive.
     */
    public void insertLogoInToolbar(Context context, final Uri image, int width, int height) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(image);
        if (width > 0 && height > 0) builder.setResizeOptions(new ResizeOptions(width, height));

        final DataSource dataSource = imagePipeline.fetchDecodedImage(builder.build(), context);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {

            @Override public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // Only the final result is used; intermediate results are skipped. The bitmap
                // passed to this callback belongs to the pipeline and may be recycled once the
                // callback returns, so a copy is wrapped before the data source is closed.
                if (dataSource.isFinished() && bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap));

                    if ( getSupportActionBar() != null ) {
                        getSupportActionBar().setIcon(drawable);
                    }

                    dataSource.close();
                }
            }
            @Override public void onFailureImpl(DataSource source) {
                if (source != null) { source.close(); }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    public void setUpWebView() {

        // SettingsManager configures the WebView and starts the page load. The view it returns
        // replaces the field, so every later reload, goBack and loadUrl uses that instance.
        webView = settingsManager.setUpWebView(webView, "D", "N", "app/alice-stats.php", null);
        webView.setWebViewClient( new myWebclient() );

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Progress reaches 100 only when a load completes, and then both the spinner and
                // its container are hidden. retry, childChange and loads from
                // shouldOverrideUrlLoading show them again.
                if (progress == 100) {
                    progressbar_webView.setVisibility(View.GONE);
                    container_progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
                // Without storage permission, a dialog is shown and this download is dropped. The
                // user has to start it again after granting access.
                if (checkPermissions()) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    // Sends the page's cookies and user agent with the DownloadManager request, so
                    // the download runs in the same session as the WebView.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getResources().getString(R.string.web_downloading));
                    // The guessed file name comes from the URL, the Content-Disposition header and
                    // the MIME type. It is used both as the notification title and as the file
                    // name in the public Downloads folder.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.web_downloading), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Created here on the UI thread, so the handler's callback also runs on the main thread.
        mhErrorLayoutHide = getErrorLayoutHideHandler();
    }

    /**
     * Below API 23, storage permission is granted at install time, so this returns true. On API 23
     * and above it returns true only when the permission is granted. Otherwise it shows a dialog
     * whose positive button requests the permission with request code 1, and it returns false at
     * once without waiting for the user.
     */
    public boolean checkPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setTitle(getResources().getString(R.string.web_permission_title)) //set alertdialog title
                        .setMessage(getResources().getString(R.string.web_permission_msg)) //set alertdialog message
                        .setPositiveButton(
                                getResources().getString(R.string.web_check_permissions),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        requestPermissions(permission, 1); // 1 is an integer constant
                                    }
                                })
                        .show();
                // AlertDialog.getButton returns a button only after show(), which is why the
                // colour is set here and not in the builder.
                alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorActive));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Reloads the current page and marks the load as user-started, so a clean finish hides the
     * error overlay.
     */
    public void retry(){
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        webView.reload();
        mbErrorOccured = false;
    }

    /**
     * Called when the selected child changes. It loads the page again with the current URL
     * parameters instead of reloading the old address.
     */
    public void childChange(){
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        String url = "app/alice-stats.php" + settingsManager.getUrlParams();
        // The relative path has no scheme, so it fails isValidUrl. The domain from getFbDomain is
        // then prepended to make an absolute address.
        if ( !URLUtil.isValidUrl(url) ) {
            url = settingsManager.getFbDomain() + url;
        }
        webView.loadUrl(url);
        mbErrorOccured = false;
    }

    private void showErrorLayout() {
        mlLayoutRequestError.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout() {
        // Posts a message with code 10000 to be handled after 200 ms. The handler ignores the code
        // and always hides the overlay.
        mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200);
    }

    private Handler getErrorLayoutHideHandler() {
        return new Handler(new Handler.Callback() {
            public boolean handleMessage(@NonNull Message message) {
                mlLayoutRequestError.setVisibility(View.GONE);
                return true;
            }
        });
    }

    /**
     * The argument is the tab shown as selected for this screen. Tabs 1, 2 and 3 open the
     * Functions, Main and Contact screens with no transition and finish this one. Any other
     * position does nothing, and true is returned for every position.
     */
    private void setUpBottomBar(int posicionRecursoMenu){
        settingsManager.setUpBottomBar(bottomNavigation, posicionRecursoMenu).setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override public boolean onTabSelected(int position, boolean wasSelected) {
                if ( position == 2 ) {
                    Intent nav_activity = new Intent(StatsActivity.this, MainActivity.class);
                    startActivity(nav_activity);
                    overridePendingTransition(0, 0);
                    nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if ( position == 1 ) {
                    Intent nav_activity = new Intent(StatsActivity.this, FunctionsActivity.class);
                    startActivity(nav_activity);
                    overridePendingTransition(0, 0);
                    nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if ( position == 3 ) {
                    Intent nav_activity = new Intent(StatsActivity.this, ContactActivity.class);
                    startActivity(nav_activity);
                    overridePendingTransition(0, 0);
                    nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
                return true;
            }
        });
    }

    /**
     * Fetches the current instance token and posts it to the backend together with the user id and
     * device details. The request is sent only when the token is non-empty and differs from the
     * stored one. For example, stored "abc" and fetched "abc" sends nothing, while fetched "xyz"
     * posts "xyz" and saves it when the response arrives.
     */
    public void getToken(){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // A failed token fetch is only logged, and the stored token stays unchanged.
                if (!task.isSuccessful()) {
                    Log.w("Error:", "getInstanceId failed", task.getException());
                    return;
                }

                final String token = task.getResult().getToken();

                if ( !token.isEmpty() && !token.equals(settingsManager.getToken()) ) {

                    String version = String.valueOf(Build.VERSION.SDK_INT);
                    String brand = Build.MANUFACTURER;
                    String model = Build.MODEL;

                    Map<String, String> params = new HashMap<>();
                    params.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
                    params.put("token", token);
                    params.put("version", version);
                    params.put("brand", brand);
                    params.put("model", model);
                    params.put("os", "Android");


                    JSONObject parameters = new JSONObject(params);

                    String url =  settingsManager.getFbDomain() + "api/v2/token/upd/";
                    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
                        @Override public void onResponse(JSONObject response) {
                            VolleyLog.d("CallHttp", "Response: " + response.toString());
                            if ( !response.toString().isEmpty() ) {
                                // The token is saved only on the success path. A request error
                                // leaves the old value in place, so the comparison triggers
                                // another post the next time getToken runs.
                                settingsManager.setToken(token);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d("Error:", "" + error.getMessage());
                        }
                    });

                    // The request runs on the application-wide Volley queue, so it is not tied to
                    // this activity's lifetime.
                    MyApplication.getInstance().addToRequestQueue(req);
                }
            }
        });
    }


    /**
     * Steps back through the WebView's history first. Only on the first page does Back open the
     * Main screen and finish this one.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()){
            webView.goBack();
        } else {
            Intent nav_activity = new Intent(StatsActivity.this, MainActivity.class);
            startActivity(nav_activity);
            overridePendingTransition(0, 0);
            nav_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up/Home item only finishes this screen and does not open the Main screen, unlike
            // Back.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the avatar after a child switch using the same status rule as setUpToolbar. Any
     * exception is printed and sent to Crashlytics with the parent user id.
     */
    private void updateAvatar(){
        try {
            SimpleDraweeView current_user = findViewById(R.id.current_user);
            String avatar_file = settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar() : "0.png";

            current_user.setImageURI( Uri.parse( "https://storage.googleapis.com/ibox-media/avatars/" + avatar_file ) );

        } catch (Exception ex) {
            //Capturar y guardar error
            ex.printStackTrace();

            Crashlytics.log("Code 701 - User " + settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()");
            Crashlytics.logException(ex);
        }
    }

    /**
     * An empty language code leaves everything unchanged. Otherwise the resources configuration is
     * updated, using setLocale on API 24 and above and the locale field on older versions. The
     * activity then restarts so layout and strings reload in the new language.
     */
    public void setLocale(String lang) {
        if ( ! lang.equals("") ) {
            Locale myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(myLocale);
            } else {
                conf.locale = myLocale;
            }

            res.updateConfiguration(conf, dm);
            Intent refresh = new Intent(this, StatsActivity.class);
            finish();
            startActivity(refresh);
        }
    }

    /**
     * Each switch flag is cleared before it is acted on, so each action runs only once per change.
     * A child switch reloads the page and the avatar. A school, language or theme switch restarts
     * the activity with its own intent, so onCreate applies the new settings. Both blocks can run
     * in the same pass.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ( settingsManager.getHasChildSwitch() ) {
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }

        if ( settingsManager.getHasSchoolSwitch() || settingsManager.getHasLanguageSwitch() || settingsManager.getHasThemeSwitch() ) {
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);
            finish();
            startActivity(getIntent());
        }

    }



    /**
     * Connects WebView load results to the shared flags that drive the error overlay and the
     * progress spinner.
     */
    public class myWebclient extends WebViewClient {

        public void onPageFinished(WebView view, String url) {
            // onPageFinished also fires after a failed load. The error flag keeps the overlay up
            // in that case, and the overlay is hidden only when a user-started load ends cleanly.
            if ( !mbErrorOccured && mbReloadPressed ) {
                hideErrorLayout();
                mbReloadPressed = false; // reset it back since reload was successful
            }
            super.onPageFinished(view, url);
        }

        /**
         * This is the older error callback. The platform's default newer overload forwards only
         * main-frame errors here, so failures of page resources do not show the overlay.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mbErrorOccured = true;
            showErrorLayout();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Both branches return true, so the WebView never navigates by itself. A URL for which
         * hasUrlPrefix is false is loaded into this same view with the spinner shown. A URL for
         * which it is true is not loaded here at all.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ( !settingsManager.hasUrlPrefix(url) ) {
                progressbar_webView.setVisibility(View.VISIBLE);
                container_progress.setVisibility(View.VISIBLE);
                view.loadUrl(url);

                return true;
            } else {
                return true;
            }
        }
    }


}
