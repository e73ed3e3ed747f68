/*
 * Builds one text view from the app name and the installed version name and makes it the whole
 * screen. If the package lookup fails, the version stays empty and only a log line records why.
 */
package com.valsaro.simlock;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends MenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("AboutActivity", "No package info: " + e);
        }
        TextView text = new TextView(this);
        text.setText(getString(R.string.about_text, getString(R.string.app_name), version));
        setContentView(text);
    }
}
