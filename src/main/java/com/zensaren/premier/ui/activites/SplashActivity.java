/*
 * Shows the splash screen in the stored theme and language, and after 750 ms sends the user on. A
 * blocked account goes to BlockedActivity, a logged-in user to StatsActivity, and in each case the
 * splash closes; with neither flag set it stays open.
 */
package com.zensaren.premier.ui.activites;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.zensaren.premier.R;
import com.zensaren.premier.manager.SettingsManager;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    Intent intent;
    /**
     * Delay in milliseconds before the routing below runs.
     */
    int SPLASH_TIME_OUT = 750;
    SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_splash);
        setLocale(settingsManager.getLanguage());

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // Being blocked is checked before login, so a blocked account never
                        // reaches StatsActivity.
                        if(settingsManager.getHasBlocked()){
                            Intent intent = new Intent(SplashActivity.this, BlockedActivity.class);
                            startActivity(intent);
                            finish();

                        } else if (settingsManager.getHasLogin()) {
                            Intent intent = new Intent(SplashActivity.this, StatsActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                },
                SPLASH_TIME_OUT);
    }

    public void setLocale(String lang) {
        // An empty language code leaves the current locale unchanged.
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

            resources.updateConfiguration(config, dm);
        }
    }

}
