package com.valsaro.simlock;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * This is the main options activity. It allows to register key, unlock or check
 * status.
 */
public class SimUnlockActivity extends MenuActivity {

	private static final String TAG = SimUnlockActivity.class.getName();

	private UnlockResultReceiver mReceiver;

	/** The processing dialog. */
	private ProcessingDialogFragment mProgressDialog = null;

	/** The read more dialog. */
	private AlertDialog mReadMoreDialog = null;


	/**
	 * Static so the receiver never pins a destroyed activity; setActivity repoints it at the
	 * current instance after a configuration change.
	 */
	private static class UnlockResultReceiver extends ResultReceiver {

		private SimUnlockActivity activity;

		public UnlockResultReceiver() {
			// Created on the main thread, so onReceiveResult runs there and may touch views.
			super(new Handler());
		}

		public void setActivity(SimUnlockActivity act) {
			activity = act;
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle bundle) {
			final Uri uri = bundle
					.getParcelable("key-result-uri");
			final String action = bundle.getString("key-action");
			final String resultString = bundle
					.getString("key-result-string");
			final boolean rebootRequired = bundle
					.getBoolean("key-reboot-required");
			// The progress dialog is dismissed before any navigation, so it does not outlive this
			// screen.
			activity.dismissProgressDialog();

			// Key registration keeps the user here. Every other action, including RESET_SLB, opens
			// a result screen and closes this one.
			if ("com.valsaro.simlock.REGISTER_KEY".equals(action)) {
				if (resultCode == 1) {
					activity.updateUi();
					AppLog.info(TAG, "Successfully registered the key");
				}
			} else {
				Intent intent;
				if (resultCode == 1) {
					intent = new Intent(Intent.ACTION_VIEW, uri, activity,
							UnlockSucceededActivity.class);
					// The history row URI is passed as the intent data, so the result screen can
					// show that entry.
					intent.putExtra("key-reboot-required",
							rebootRequired);
				} else {
					intent = new Intent(Intent.ACTION_VIEW, uri, activity,
							UnlockFailedActivity.class);
				}
				activity.startActivity(intent);
				activity.finish();
			}
		}
	}

	/**
	 * Shows progress dialog.
	 *
	 * @param message
	 *            Message to show.
	 */
	private void showProgressDialog(String message) {

		if (mProgressDialog == null) {
			mProgressDialog = new ProcessingDialogFragment();
		}

		mProgressDialog.setMessage(message);

		if (!mProgressDialog.isAdded()) {
			mProgressDialog.show(getFragmentManager(), TAG);
		}

	}

	/**
	 * Perform actual unlock request.
	 *
	 * @param action
	 *            Type of unlock operation.
	 */
	private void sendUnlockAction(String action, int messageId) {

		String message = getString(messageId);
		showProgressDialog(message);

		final Intent intent = new Intent(action, null, this,
				SimLockService.class);

		// The receiver is passed in the intent, so results still arrive after a configuration
		// change, which reuses the same receiver.
		intent.putExtra("key-receiver", this.mReceiver);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Updates UI depending on the device state.
	 */
	private void updateUi() {
		AppLog.info(TAG, "updateUi");

		final TextView deviceNotReadyView = findViewById(R.id.textViewDeviceNotReady);
		final View unlockPermanent = findViewById(R.id.viewPermanentUnlock);
		final View unlockTemporary = findViewById(R.id.viewTemporaryUnlock);

		deviceNotReadyView.setVisibility(View.VISIBLE);
		// Permanent unlock is checked first and wins over any stored temporary state.
		if (SimLockStatus.isUnlockedPermanent(this)) {
			AppLog.info(TAG, "device is unlocked permanent");
			deviceNotReadyView.setText(R.string.title_unlocked_permanent);
			unlockPermanent.setVisibility(View.GONE);
			unlockTemporary.setVisibility(View.GONE);
		} else if (isTemporarilyUnlocked()) {
			AppLog.info(TAG, "device is unlocked temporary");
			deviceNotReadyView.setText(SimLockStatus.getTemporaryUnlockMessage(this));
			unlockPermanent.setVisibility(View.VISIBLE);
			unlockTemporary.setVisibility(View.GONE);
			final TextView descriptionView = findViewById(R.id.perm_unlock_description);
			descriptionView.setText(R.string.read_more_permanent_description);
			final View readMore = findViewById(R.id.perm_unlock_read_more);
			readMore.setVisibility(View.GONE);
		} else {
			deviceNotReadyView.setVisibility(View.GONE);
			unlockPermanent.setVisibility(View.VISIBLE);
			unlockTemporary.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * @return true if temporarily unlocked and the time isn't out yet.
	 */
	private boolean isTemporarilyUnlocked() {
		AppLog.info(TAG, "isTemporaryUnlocked");

		// The state value 1 marks a temporary unlock.
		boolean isTemporarilyUnlocked = SimLockStatus.getUnlockState(this) == 1;

		if (isTemporarilyUnlocked) {
			long now = System.currentTimeMillis();
			long until = SimLockStatus.getUnlockUntil(this);
			// Side effect: an expired temporary unlock is written back as locked, so merely
			// checking status can change stored state.
			if (now < until) {
				isTemporarilyUnlocked = true;
			} else {
				AppLog
						.info(TAG,
								"Device was temporary unlocked but the time is past due. Setting as locked.");
				AppLog.info(TAG, "Current time: " + now + " end time: "
						+ until);
				SimLockStatus.setLocked(this);

				isTemporarilyUnlocked = false;
			}
		}
		return isTemporarilyUnlocked;
	}

	/**
	 * Dismissed progress dialog.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog == null) {
			// After a configuration change the restored dialog is found by its tag.
			mProgressDialog = (ProcessingDialogFragment) getFragmentManager().findFragmentByTag(TAG);
		}
		if (mProgressDialog != null) {
			if (mProgressDialog.isAdded()) {
				// Dismissed even while paused, since no later call would close it.
				mProgressDialog.dismissAllowingStateLoss();
				mProgressDialog = null;
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the layout from predefined xml
		this.setContentView(R.layout.activity_sim_unlock);

		// Set default values if preference manager does not have any.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// Keep the result receiver across configuration changes.
		mReceiver = (UnlockResultReceiver) getLastNonConfigurationInstance();
		// A fresh receiver is created only on first launch. After a rotation the retained one
		// keeps any request still in flight connected.
		if (mReceiver == null) {
			mReceiver = new UnlockResultReceiver();
		}
		mReceiver.setActivity(this);

	}

	/**
	 * Start partial unlock.
	 *
	 * @param view
	 *            the triggering view.
	 */
	public void onPartialUnlock(final View view) {
		sendUnlockAction("com.valsaro.simlock.PARTIAL_UNLOCK", R.string.partial_unlock_message);
	}

	/**
	 * Start permanent unlock operation.
	 *
	 * @param view
	 *            Triggering view.
	 */
	public void onPermanentUnlock(View view) {
		sendUnlockAction("com.valsaro.simlock.PERMANENT_UNLOCK", R.string.permanent_unlock_message);
	}

	public void onReadMorePermanent(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.read_more_dialog, null);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(dialogLayout);
		builder.setTitle(R.string.read_more_perm_dialog_title);

		// Add action buttons
		builder.setPositiveButton(R.string.dialog_ok, null);

		AlertDialog dialog = builder.create();

		final TextView title = dialogLayout
				.findViewById(R.id.subtitle);
		title.setText(R.string.read_more_permanent_title);

		final TextView description = dialogLayout
				.findViewById(R.id.description);
		description.setText(R.string.read_more_permanent_description);

		// At most one read-more dialog is open at a time; a previous one is closed before the new
		// one is shown.
		if (mReadMoreDialog != null) {
			mReadMoreDialog.dismiss();
		}
		mReadMoreDialog = dialog;
		dialog.show();

	}

	public void onReadMoreTemporary(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get the layout inflater
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.read_more_dialog, null);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(dialogLayout);
		builder.setTitle(R.string.read_more_temp_dialog_title);

		// Add action buttons
		builder.setPositiveButton(R.string.dialog_ok, null);

		AlertDialog dialog = builder.create();

		final TextView title = dialogLayout
				.findViewById(R.id.subtitle);
		title.setText(R.string.read_more_temporary_title);

		final TextView description = dialogLayout
				.findViewById(R.id.description);
		description.setText(R.string.read_more_temporary_description);

		if (mReadMoreDialog != null) {
			mReadMoreDialog.dismiss();
		}
		mReadMoreDialog = dialog;
		dialog.show();
	}

	/**
	 * Reset SIM Lock blob.
	 *
	 * @param item
	 *            User selected menu item.
	 */
	@Override
	public void onResetSlb(MenuItem item) {
		AppLog.info(TAG, "onResetSlb");
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		final boolean local = sp.getBoolean("pref_local_messages", false);
		// In local-messages mode the reset is not sent at all, and only a log line records the
		// refusal.
		if (local) {
			AppLog.info(TAG, "Cannot reset SIM Lock blob in local mode!");
		} else {
			sendUnlockAction("com.valsaro.simlock.RESET_SLB", R.string.reset_slb);
		}
	}

	/**
	 * Supplies the receiver to the new instance created after a configuration
	 * change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mReceiver;
	}

	/**
	 * On start activity.

	 */
	@Override
	protected void onStart() {
		super.onStart();
		AppLog.info(TAG, "onStart");
		updateUi();
	}

	/**
	 * OnStop activity.
	 *
	 */
	@Override
	protected void onStop() {
		super.onStop();
		AppLog.info(TAG, "onStop");
		// Dismissed on stop so the dialog window is not leaked when the activity goes away.
		if (mReadMoreDialog != null) {
			mReadMoreDialog.dismiss();
			mReadMoreDialog = null;
		}
	}

	/**
	 * Start temporary unlock.
	 *
	 * @param view
	 *            the triggering view.
	 */
	public void onTemporaryUnlock(View view) {
		sendUnlockAction("com.valsaro.simlock.TEMPORARY_UNLOCK", R.string.temporary_unlock_message);
	}

}
