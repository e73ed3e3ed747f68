/*
 * Common parent activity. On create it locks the screen to portrait and registers two notification
 * channels. On every resume it checks permissions, and while they are missing it opens
 * WelcomeActivity and closes the current screen.
 */
package com.valsaro.simlock;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

public class BaseActivity extends Activity {

	private static final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Create required notification channels: "channel_app" for user facing notifications
	 * and "channel_service" for service level notifications.
	 */
	private void createNotificationChannels() {
		// NotificationChannel exists only from API 26 (O), so on older versions nothing is
		// created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create notification channel for user facing notifications
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channelApp = new NotificationChannel("channel_app", "Application", importance);

			// Create notification channel for service notifications
			importance = NotificationManager.IMPORTANCE_MIN;
			NotificationChannel channelSvc = new NotificationChannel("channel_service", "System Service", importance);

			// Creating a channel whose id already exists does not duplicate it, so running this on
			// every onCreate is fine.
			NotificationManager nm = getSystemService(NotificationManager.class);
			nm.createNotificationChannel(channelApp);
			nm.createNotificationChannel(channelSvc);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLog.log(TAG, "onConfigurationChanged");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		createNotificationChannels();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// WelcomeActivity is excluded so that it does not relaunch itself in a loop. finish
		// removes the current screen, so Back cannot return to it while permissions are missing.
		if (!SystemUtils.arePermissionsGranted(this) && !(this instanceof WelcomeActivity)) {
			Intent welcome = new Intent(this, WelcomeActivity.class);
			startActivity(welcome);
			finish();
		}

	}
}
