/*
 * Keeps the signed-in user's session and app settings in one private SharedPreferences file and
 * applies them to the UI: it builds the bottom bar, configures and loads WebViews, and routes
 * special link schemes to other apps or screens. Pages on the configured domain get the session
 * values appended as query parameters by getUrlParams, which reads the id getters. The parent,
 * child, school and branch id getters, getChildStatus and getHasLogin call logout when their value
 * is missing. Reading them from an empty store therefore wipes the database and preferences and
 * restarts at the login screen. Every instance opens the same preferences file, so a setter called
 * on one instance is seen by the others.
 */
package com.zensaren.premier.manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.zensaren.premier.R;
import com.zensaren.premier.ui.activites.LoginActivity;
import com.zensaren.premier.ui.activites.WebActivity;

import java.util.Map;

public class SettingsManager {
    /**
     * Used for the preferences file, the database helper, resources, dialogs and starting
     * activities, so it must be able to show dialogs and start activities.
     */
    private Context context;
    /**
     * Opened once in the constructor; every getter and setter below reads and writes this single
     * file by string key.
     */
    private SharedPreferences sharedPreferences;

    public SettingsManager(Context context) {
        this.context = context;
        // The name and private mode are fixed, so all instances share one store; apply() updates
        // the in-memory copy at once, so a later get sees the new value even before the write
        // reaches disk.
        sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    }

    public void logout(){
        // delete db
        CoreDataManager coreDataManager = new CoreDataManager(context);
        // The database is wiped before the preferences are cleared; neither step reads the other,
        // so the order only matters to what a crash in between would leave behind.
        coreDataManager.deleteAll("allDB");

        // start intent to login activity
        sharedPreferences.edit().clear().apply();
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK drops the whole back stack, so Back from the login screen
        // cannot return to a screen that still expects session data; NEW_TASK also lets this start
        // from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);  // clear all activities and sends to restart
        context.startActivity(intent);
    }

    /**
     * Writes every stored key and value to the debug log, masking only the token, for inspecting
     * the current session.
     */
    public void displayValues(){
        // iterates over all and prints to log
        Map<String, ?> prefsMap = sharedPreferences.getAll();
        Log.d("values :","*********USER SETTINGS***********");
        for(Map.Entry<String, ?> entry : prefsMap.entrySet()){
            // never print the session token
            String value = "token".equals(entry.getKey()) ? "***" : entry.getValue().toString();
            Log.d("values :",entry.getKey()+": "+value);
        }
        Log.d("values :","*********USER SETTINGS [END]***********");
    }

    /**
     * Builds the query string that setUpWebView appends to pages on the configured domain. It
     * calls the id getters, so with any id unset (0) it starts logout while still returning a
     * string containing 0 for that id. It always begins with "?" and ends with "&os=android".
     */
    public String getUrlParams() {
        // returns all settings parameters
        return "?idParentUser="+getIdParentUser()+"&idChildUser="+getIdChildUser()+"&idSchool="+getIdSchool()+"&idBranchOffice="+getIdBranchOffice()+"&theme="+getIdTheme()+"&language="+getLanguage()+"&token="+getToken()+"&os=android";
    }

    /**
     * Adds the four tabs to the given bar, colours it from the current theme and selects the tab
     * at index active; returns the same bar it was given.
     */
    public AHBottomNavigation setUpBottomBar(AHBottomNavigation bottomNavigation, int active){
        // add tabs
        AHBottomNavigationItem mainItem = new AHBottomNavigationItem(context.getResources().getString(R.string.main_title), R.drawable.ic_person_pin_black_24dp);
        AHBottomNavigationItem functionsItem = new AHBottomNavigationItem(context.getResources().getString(R.string.functions_title), R.drawable.ic_dashboard_black_24dp);
        AHBottomNavigationItem statsItem = new AHBottomNavigationItem(context.getResources().getString(R.string.stats_title), R.drawable.ic_home_black_24dp);
        AHBottomNavigationItem contactItem = new AHBottomNavigationItem(context.getResources().getString(R.string.contact_title), R.drawable.ic_phone_black_24dp);

        // The "active" index passed below refers to the order in which the items are added.
        bottomNavigation.addItem(statsItem);
        bottomNavigation.addItem(functionsItem);
        bottomNavigation.addItem(mainItem);
        bottomNavigation.addItem(contactItem);

        // get color
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.colorBottomBar, R.attr.colorInactive, R.attr.colorIconTint});
        int backgroundColor = ta.getColor(0, 0);
        int inactiveColor = ta.getColor(1, 0);
        int accentColor = ta.getColor(2, 0);
        // The colours are read into locals first because the TypedArray must not be used after
        // recycle.
        ta.recycle();

        // Change colors
        bottomNavigation.setDefaultBackgroundColor(backgroundColor);
        bottomNavigation.setAccentColor(accentColor);
        bottomNavigation.setInactiveColor(inactiveColor);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // sets active
        bottomNavigation.setCurrentItem(active);
        return bottomNavigation;
    }

    /**
     * Enables JavaScript and storage, applies the one-letter cache and zoom codes, resolves
     * relative paths against the configured domain and loads the page. Cache codes: D default, N
     * no cache, E cache else network, O cache only; any other code falls back to default. Zoom is
     * on only for "S". Returns the same WebView it was given.
     */
    public WebView setUpWebView(WebView webView, String cacheMode, String zoomMode, String url, String extraParam){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // cache
        switch (cacheMode){
            case "D":   // default
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                break;
            case "N":   // no cache
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                break;
            case "E":   // cache, else network
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                break;
            case "O":   // only cache
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                break;
            default:
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        // zoom
        if(zoomMode.equals("S")) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
        } else {
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
        }

        // scroll
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Build the url extension and load the url
        if(!URLUtil.isValidUrl(url))
        {
            url = getFbDomain() + url;
        }
        if(!isFbDomainUrl(url)){
            // settings parameters are only sent to the configured domain
            webView.loadUrl(url);
        } else if(extraParam != null){
            // getUrlParams already opened the query with "?", so the extra value is joined with
            // "&".
            webView.loadUrl(url + getUrlParams() + "&extraParam=" + extraParam);
        } else {
            webView.loadUrl(url + getUrlParams());
        }
        return webView;
    }

    private boolean isFbDomainUrl(String url){
        String fbDomain = getFbDomain();
        if(url.startsWith(fbDomain)){
            return true;
        }
        String host = Uri.parse(url).getHost();
        String fbHost = Uri.parse(fbDomain).getHost();
        return host != null && fbHost != null && host.equalsIgnoreCase(fbHost);
    }

    /**
     * Returns true when the URL used one of the handled schemes and was acted on here, so the
     * caller should not load it itself. tel:, mailto:, geo:, whatsapp: and deep: go to outside
     * apps; webview: opens WebActivity. logout: signs out, and any other URL returns false.
     */
    public boolean hasUrlPrefix(String url){
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            startOutside(intent);
            return true;
        }
        else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            startOutside(intent);
            return true;
        }
        else if (url.startsWith("geo:") || url.startsWith("whatsapp:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startOutside(intent);
            return true;
        }
        else if (url.startsWith("deep:")) {
            // "deep:" is five characters, so the rest of the string is opened as its own URI by
            // whatever app claims it.
            Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(5)));
            startOutside(deepLinkIntent);
            return true;
        }
        else if (url.startsWith("webview:")) {
            // "webview:" is eight characters. For "webview:news?title=News&zoom=S" this leaves
            // "news?title=News&zoom=S": title is "News", zoom is "S", and cache and backHistory
            // are absent.
            String secondUrl = url.substring(8);
            Uri uri = Uri.parse(secondUrl);
            String title = uri.getQueryParameter("title");
            String multiUser = uri.getQueryParameter("multiUser");
            String zoomMode = uri.getQueryParameter("zoom");
            String cacheMode = uri.getQueryParameter("cache");
            String isBackHistory = uri.getQueryParameter("backHistory");
            String extraParam = uri.getQueryParameter("extraParam");
            // Absent query parameters are null and are concatenated as the text null, so the
            // example above gives "cache": "null" in this JSON string.
            String data = "{\"zoom\": \""+zoomMode+"\", \"cache\": \""+cacheMode+"\", \"backHistory\": \""+isBackHistory+"\"}";

            // remove arguments from url
            if(secondUrl.indexOf("?") != -1){
                // Only the part before the first "?" is passed on, so the example becomes "news".
                // WebActivity receives the settings through the extras rather than the query.
                secondUrl = secondUrl.substring(0, secondUrl.indexOf("?"));
            }

            Intent webIntent = new Intent(context, WebActivity.class);
            webIntent.putExtra("multiUser", multiUser);
            webIntent.putExtra("title", title);
            webIntent.putExtra("url", secondUrl);
            webIntent.putExtra("data", data);
            webIntent.putExtra("extraParam", extraParam);
            context.startActivity(webIntent);
            return true;
        } else if (url.startsWith("logout:"))  {
            logout();
        }
        return false;
    }

    /** Hands the link to the app that handles it; with no such app, the user is told. */
    private void startOutside(Intent intent){
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            displayError(context.getResources().getString(R.string.web_load_error));
        }
    }

    /**
     * True when no language is stored, or when the current locale's text form starts with the
     * stored code. For example, a locale "es_MX" matches a stored "es". From Android N the first
     * locale in the list is used; before it, the single legacy locale.
     */
    public Boolean hasCorrectLanguage(){
        if(!getLanguage().equals("")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.getResources().getConfiguration().getLocales().get(0).toString().startsWith(getLanguage());
            } else {
                return context.getResources().getConfiguration().locale.toString().startsWith(getLanguage());
            }
        }
        return true;
    }

    /**
     * Shows a modal error dialog with a single OK button that only closes it.
     */
    public void displayError(String error){
        AlertDialog errorDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle)
        .setTitle(context.getResources().getString(R.string.general_error))
        .setMessage(error)
        .setIcon(R.drawable.ic_warning_black_24dp)
        .setPositiveButton(context.getResources().getString(R.string.general_ok),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        }).show();

        //change color of button
        errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorActive));
    }

    // Getter/Setters

    public int getIdParentUser(){
        // Zero is both the default for a missing key and the value that triggers logout; the zero
        // is still returned to the caller after logout has started.
        int idParentUser = sharedPreferences.getInt("idParentUser", 0);
        if(idParentUser == 0){
            logout();
        }
        return idParentUser;
    }

    public void setIdParentUser(int idParentUser){
        sharedPreferences.edit().putInt("idParentUser", idParentUser).apply();
    }

    public int getIdChildUser(){
        int idChildUser = sharedPreferences.getInt("idChildUser", 0);
        if(idChildUser == 0){
            logout();
        }
        return idChildUser;
    }

    public void setIdChildUser(int idChildUser){
        sharedPreferences.edit().putInt("idChildUser", idChildUser).apply();
    }

    public String getChildName(){
        return sharedPreferences.getString("childName", "");
    }

    public void setChildName(String childName){
        sharedPreferences.edit().putString("childName", childName).apply();
    }

    public int getIdBranchOffice(){
        int idBranchOffice = sharedPreferences.getInt("idBranchOffice", 0);
        if(idBranchOffice == 0){
            logout();
        }
        return idBranchOffice;
    }

    public void setIdBranchOffice(int idBranchOffice){
        sharedPreferences.edit().putInt("idBranchOffice", idBranchOffice).apply();
    }

    public int getIdSchool(){
        int idSchool =  sharedPreferences.getInt("idSchool", 0);
        if(idSchool == 0){
            logout();
        }
        return idSchool;
    }

    public void setIdSchool(int idSchool){
        sharedPreferences.edit().putInt("idSchool", idSchool).apply();
    }

    public String getChildStatus(){
        // A null or empty status starts logout, and that null or empty value is still returned, so
        // callers may receive null.
        String childStatus = sharedPreferences.getString("childStatus", null);
        if(childStatus == null || childStatus.isEmpty()){
            logout();
        }
        return childStatus;
    }

    public void setChildStatus(String childStatus){
        sharedPreferences.edit().putString("childStatus", childStatus).apply();
    }

    public String getAvatarStatus(){
        return sharedPreferences.getString("avatarStatus", "");
    }

    public void setAvatarStatus(String avatarStatus){
        sharedPreferences.edit().putString("avatarStatus", avatarStatus).apply();
    }

    public Boolean getHasLogin(){
        // A missing or false flag starts logout, and false is still returned.
        Boolean hasLogin = sharedPreferences.getBoolean("hasLogin", false);
        if(!hasLogin){
            logout();
        }
        return hasLogin;
    }

    public void setHasLogin(Boolean hasLogin){
        sharedPreferences.edit().putBoolean("hasLogin", hasLogin).apply();
    }

    public Boolean getHasBlocked(){
        return sharedPreferences.getBoolean("hasBlocked", false);
    }

    public void setHasBlocked(Boolean hasBlocked){
        sharedPreferences.edit().putBoolean("hasBlocked", hasBlocked).apply();
    }

    public Boolean getHasChildSwitch(){
        return sharedPreferences.getBoolean("hasChildSwitch", false);
    }

    public void setHasChildSwitch(Boolean hasChildSwitch){
        sharedPreferences.edit().putBoolean("hasChildSwitch", hasChildSwitch).apply();
    }

    public Boolean getHasSchoolSwitch(){
        return sharedPreferences.getBoolean("hasSchoolSwitch", false);
    }

    public void setHasSchoolSwitch(Boolean hasSchoolSwitch){
        sharedPreferences.edit().putBoolean("hasSchoolSwitch", hasSchoolSwitch).apply();
    }

    public int getIdLastNotification(){
        return sharedPreferences.getInt("idLastNotification", 0);
    }

    public void setIdLastNotification(int idLastNotification){
        sharedPreferences.edit().putInt("idLastNotification", idLastNotification).apply();
    }

    public int getNewNotificationCount(){
        return sharedPreferences.getInt("newNotificationCount", 0);
    }

    public void setNewNotificationCount(int newNotificationCount){
       sharedPreferences.edit().putInt("newNotificationCount", newNotificationCount).apply();
    }

    public String getFbDomain(){
        // Never returns null or empty: an unset or empty stored domain falls back to the built-in
        // default, so storing an empty string through the setter also restores the default.
        String fbDomain = sharedPreferences.getString("domain", null);
        if(fbDomain == null || fbDomain.isEmpty()){
            fbDomain = "https://zensaren.com/";
        }
        return fbDomain;
    }

    public void setFbDomain(String domain){
        sharedPreferences.edit().putString("domain", domain).apply();
    }

    public String getFbFunctions(){
        return sharedPreferences.getString("functions", "");
    }

    public void setFbFunctions(String functions){
        sharedPreferences.edit().putString("functions", functions).apply();
    }

    public String getFbGallery(){
        return sharedPreferences.getString("gallery", "");
    }

    public void setFbGallery(String gallery){
        sharedPreferences.edit().putString("gallery", gallery).apply();
    }

    public String getFbLikes(){
        return sharedPreferences.getString("likes", "");
    }

    public void setFbLikes(String likes){
        sharedPreferences.edit().putString("likes", likes).apply();
    }

    public String getFbShare(){
        return sharedPreferences.getString("share", "");
    }

    public void setFbShare(String share){
        sharedPreferences.edit().putString("share", share).apply();
    }

    public String getFbLogo(){
        return sharedPreferences.getString("logo", "");
    }

    public void setFbLogo(String logo){
        sharedPreferences.edit().putString("logo", logo).apply();
    }

    public int getFbVersion(){
        return sharedPreferences.getInt("version", 0);
    }

    public void setFbVersion(int version){
        sharedPreferences.edit().putInt("version", version).apply();
    }

    public String getFbAvatar(){
        return sharedPreferences.getString("avatar", "");
    }

    public void setFbAvatar(String avatar){
        sharedPreferences.edit().putString("avatar", avatar).apply();
    }

    public String getFbBranchOfficeFeed(){
        return sharedPreferences.getString("branchOfficeFeed", "");
    }

    public void setFbBranchOfficeFeed(String branchOfficeFeed){
        sharedPreferences.edit().putString("branchOfficeFeed", branchOfficeFeed).apply();
    }

    public String getFbUserFeed(){
        return sharedPreferences.getString("userFeed", "");
    }

    public void setFbUserFeed(String userFeed){
        sharedPreferences.edit().putString("userFeed", userFeed).apply();
    }

    public String getFbInfo(){
        return sharedPreferences.getString("info", "");
    }

    public void setFbInfo(String info){
        sharedPreferences.edit().putString("info", info).apply();
    }

    public String getFbBranchOfficeNotification(){
        return sharedPreferences.getString("branchOfficeNotification", "");
    }

    public void setFbBranchOfficeNotification(String branchOfficeNotification){
        sharedPreferences.edit().putString("branchOfficeNotification", branchOfficeNotification).apply();
    }

    public String getFbUserNotification(){
        return sharedPreferences.getString("userNotification", "");
    }

    public void setFbUserNotification(String userNotification){
        sharedPreferences.edit().putString("userNotification", userNotification).apply();
    }

    public String getToken(){
        return sharedPreferences.getString("token", "");
    }

    public void setToken(String token){
        sharedPreferences.edit().putString("token", token).apply();
    }

    /**
     * Raw stored index under the same "theme" key that getTheme maps to a style; getUrlParams
     * sends this number.
     */
    public int getIdTheme(){
        return sharedPreferences.getInt("theme", 0);
    }

    public int getTheme(){
        int theme = sharedPreferences.getInt("theme", 0);
        // The stored index must be 0 to 6 to pick one of these seven styles; 0, the default,
        // selects the light theme, and any other number throws an ArrayIndexOutOfBoundsException.
        int[] themes = {R.style.LightTheme, R.style.BlueTheme, R.style.GreenTheme, R.style.RedTheme, R.style.PinkTheme, R.style.OrangeTheme, R.style.DarkTheme};
        return themes[theme];
    }

    public void setTheme(int theme){
        sharedPreferences.edit().putInt("theme", theme).apply();
    }

    public Boolean getHasThemeSwitch(){
        return sharedPreferences.getBoolean("hasThemeSwitch", false);
    }

    public void setHasThemeSwitch(Boolean hasThemeSwitch){
        sharedPreferences.edit().putBoolean("hasThemeSwitch", hasThemeSwitch).apply();
    }

    /**
     * An empty string means no language preference; hasCorrectLanguage then always reports true.
     */
    public String getLanguage(){
        return sharedPreferences.getString("language", "");
    }

    public void setLanguage(String language){
        sharedPreferences.edit().putString("language", language).apply();
    }

    public Boolean getHasLanguageSwitch(){
        return sharedPreferences.getBoolean("hasLanguageSwitch", false);
    }

    public void setHasLanguageSwitch(Boolean hasLanguageSwitch){
        sharedPreferences.edit().putBoolean("hasLanguageSwitch", hasLanguageSwitch).apply();
    }

    public String getFbContact(){
        return sharedPreferences.getString("contact", "");
    }

    public void setFbContact(String contact){
        sharedPreferences.edit().putString("contact", contact).apply();
    }

}
