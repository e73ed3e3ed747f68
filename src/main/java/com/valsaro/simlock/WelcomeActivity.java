package com.valsaro.simlock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Starting activity features.
 *
 *   - register the key with the server
 *   - ask for the phone state permission
 */
public class WelcomeActivity extends MenuActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    private ProcessingDialogFragment processingDialog = null;

    private RegisterKeyReceiver resultReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Registration is skipped only when the key is registered and every mandatory permission
        // is granted.
        boolean isRegistered = SimLockStatus.isKeyRegistered(this);

        if (isRegistered && mandatoryPermissionsAreGranted()) {
            startMainActivity();
        }
        else {
            // Start a new registration process
            resultReceiver = (RegisterKeyReceiver) getLastNonConfigurationInstance();

            if (null == resultReceiver) {
                resultReceiver = new RegisterKeyReceiver();
            }
            resultReceiver.setWelcomeActivity(this);

            setContentView(R.layout.welcome);
            checkMandatoryPermissions();
        }
    }

    /**
     * Callback called when the user responded to permission request
     * by the {@code requestPermissions()}.
     *
     * @param requestCode integer request code originally supplied to {@code requestPermissions()},
     *   allowing you to identify who this result came from.
     * @param permissions String array; the requested permissions. Never null.
     * @param grantResults int array; the grant results for the corresponding permissions which is
     *   either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     *
     * @see androidx.core.app.ActivityCompat#requestPermissions
     * @see androidx.core.content.ContextCompat#checkSelfPermission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        AppLog.debug(TAG, "onRequestPermissionsResult requestCode: " + requestCode);

        // Validate requestCode
        switch (requestCode) {
            // 100 is the request code used by checkMandatoryPermissions.
            case 100:
                // Only the first result is checked. PermissionList holds a single permission.
                if ((grantResults.length > 0) &&
                        (PackageManager.PERMISSION_GRANTED == grantResults[0])) {

                    AppLog.debug(TAG, "onRequestPermissionsResult: PERMISSION_GRANTED");
                    onPermissionGranted();
                }
                else {
                    AppLog.debug(TAG, "onRequestPermissionsResult: PERMISSION_DENIED");

                    /*
                     * The user has denied the permission.
                     * The shouldShowRequestPermissionRationale() function indicates whether
                     * the user has checked the "Never show again" checkbox on the permission
                     * request dialog. It returns false, if
                     * - the user has just denied the permission for the first time,
                     * - a "Don't allow" option is selected in the system Settings.
                     */
                    boolean alwaysDeny = !ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.READ_PHONE_STATE);

                    onPermissionDenied(alwaysDeny);
                }
                break;
            default:
                AppLog.debug(TAG, "onRequestPermissionsResult unexpected requestCode");
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppLog.debug(TAG, "onStop");

        // The dialog reference is dropped on stop, so the next showProcessingDialog creates a
        // fresh fragment.
        processingDialog = null;

        boolean isFinishing = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode() || isChangingConfigurations()) {
                isFinishing = false;
            }
        }
        if (isFinishing) {
            // Close the app if it loses focus (Multi-window mode is OFF, not rotating, etc.)
            finish();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Return object that needs to be preserved
        return resultReceiver;
    }


    /**
     * Start a SimLock operation:
     * display a dialog when waiting for operation completes
     * and run the operation from SimLockService.
     */
    private void startSimLockAction(String action, int messageId) {
        showProcessingDialog(getString(messageId));

        Intent serviceCmd = new Intent(action, null, this, SimLockService.class);

        // The service reports back through this receiver, handled in
        // RegisterKeyReceiver.onReceiveResult.
        serviceCmd.putExtra("key-receiver", resultReceiver);
        ContextCompat.startForegroundService(this, serviceCmd);
    }

    /**
     * The function runs when a runtime mandatory permission is denied.
     * Show the message with a button to retry or to open the App Info system screen.
     *
     * @param appInfoOption true if the permission is denied permanently; the button then
     *   opens the App Info screen. If false, the button repeats the permission request.
     */
    private void onPermissionDenied(final boolean appInfoOption) {
        AppLog.debug(TAG, "onPermissionDenied permanentlyDenied: " + appInfoOption);

        // Permission denied
        findViewById(R.id.proceed_view).setVisibility(View.GONE);

        Button retryButton = findViewById(R.id.retry_button);

        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appInfoOption) {
                    // Open the App info screen in the system Settings Activity
                    SystemUtils.openAppDetailsScreen(getApplicationContext());
                }
                else {
                    // Repeat mandatory permissions request
                    checkMandatoryPermissions();
                }
            }
        });

        int messageId;
        TextView desc = findViewById(R.id.welcome_text);

        if (appInfoOption) {
            retryButton.setText(R.string.welcome_button_app_details);
            messageId = R.string.message_permission_read_phone_state_denied_permanently;
        }
        else {
            retryButton.setText(R.string.welcome_button_retry);
            messageId = R.string.message_permission_read_phone_state_denied;
        }
        desc.setText(messageId);

        Button cancelButton = findViewById(R.id.cancel_button);

        cancelButton.setText(R.string.welcome_button_exit);
    }

    /**
     * Show the processing dialog.
     */
    private void showProcessingDialog(String message) {
        AppLog.debug(TAG, "showProcessingDialog: message = " + message);

        if (processingDialog == null) {
            processingDialog = new ProcessingDialogFragment();
        }
        processingDialog.setMessage(message);
        processingDialog.show(getFragmentManager(), TAG);
    }

    private boolean mandatoryPermissionsAreGranted() {
        AppLog.debug(TAG, "mandatoryPermissionsAreGranted");

        boolean result = true;

        for (String permission : PermissionList.mandatoryPermissions) {

            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Validate the mandatory permissions.
     */
    private void checkMandatoryPermissions() {
        AppLog.debug(TAG, "checkMandatoryPermissions");

        if (mandatoryPermissionsAreGranted()) {
            AppLog.debug(TAG, "checkSelfPermission: GRANTED");

            onPermissionGranted();
        }
        else {
            AppLog.debug(TAG, "checkSelfPermission: NOT GRANTED");
            AppLog.debug(TAG, "requestPermissions");

            // Request the missing permissions in a system dialog
            ActivityCompat.requestPermissions(this,
                    PermissionList.mandatoryPermissions,
                    100);
        }
    }

    /**
     * Dismiss the processing dialog.
     */
    private void dismissProcessingDialog() {
        AppLog.debug(TAG, "dismissProcessingDialog()");

        if (processingDialog == null) {
            // After a stop or a configuration change the shown dialog is found by its tag.
            processingDialog = (ProcessingDialogFragment) getFragmentManager().findFragmentByTag(TAG);
        }

        // Dismisses while the fragment is attached, even while paused, since no later call would
        // close it.
        if (processingDialog != null && processingDialog.isAdded()) {
            processingDialog.dismissAllowingStateLoss();
            processingDialog = null;
            AppLog.debug(TAG, "dialog dismissed");
        }
    }

    /**
     * Called when the mandatory permissions are granted.
     */
    public void onPermissionGranted() {
        // Runs once permissions are granted. It either moves on to the main screen or shows the
        // "Continue" view for key registration.
        AppLog.debug(TAG, "onPermissionGranted");

        boolean isKeyRegistered = SimLockStatus.isKeyRegistered(this);

        if (isKeyRegistered) {
            startMainActivity();
        }
        else {
            // Update UI
            findViewById(R.id.proceed_view).setVisibility(View.VISIBLE);
            findViewById(R.id.retry_button).setVisibility(View.GONE);

            Button cancelButton = findViewById(R.id.cancel_button);

            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(R.string.welcome_button_cancel);

            TextView desc = findViewById(R.id.welcome_text);

            desc.setText(R.string.welcome_activity_text);
        }
    }

    public void showErrorMessage(String message) {
        // Display the error message and the "Exit" button.
        TextView desc = findViewById(R.id.welcome_text);

        desc.setText(message);

        findViewById(R.id.proceed_view).setVisibility(View.GONE);

        findViewById(R.id.retry_button).setVisibility(View.GONE);

        Button cancelButton = findViewById(R.id.cancel_button);

        cancelButton.setText(R.string.welcome_button_exit);
    }

    public void startMainActivity() {
        AppLog.debug(TAG, "startMainActivity");

        // Open SimUnlockActivity or UnlockSucceededActivity as needed
        boolean isReset =
                SimLockStatus.isReset(this);
        boolean isProcessingReboot =
                SimLockStatus.isProcessingReboot(this);

        // The success screen opens only after a reset whose reboot is not still being processed.
        if (isReset && !isProcessingReboot) {
            openUnlockSucceededActivity();
        }
        else {
            openSimUnlockActivity();
        }
    }

    public void openSimUnlockActivity() {
        // Open the SIM unlock screen
        startActivity(new Intent(this, SimUnlockActivity.class));
        finish();
    }

    /**
     * Open the UnlockSucceededActivity.
     */
    public void openUnlockSucceededActivity() {
        startActivity(new Intent(this, UnlockSucceededActivity.class));
        finish();
    }

    /**
     * Click handler of the "Exit" button.
     */
    public void onClose(View view) {
        finish();
    }

    /**
     * Click handler of the "Continue" button.
     */
    public void onContinue(View view) {
        // Stays disabled afterwards. Failure replaces the view with an error message, and success
        // leaves the activity.
        view.setEnabled(false);   // Disable the button while the key is being registered

        startSimLockAction("com.valsaro.simlock.REGISTER_KEY", R.string.register_key_message);
    }

    /**
     * The result receiver.
     */
    private static class RegisterKeyReceiver extends ResultReceiver {
        /// Activity that handles the received results
        private WelcomeActivity welcomeActivity;

        public RegisterKeyReceiver() {
            // The Handler binds to the creating thread's looper, so results are delivered on that
            // thread.
            super(new Handler());
        }

        public void setWelcomeActivity(WelcomeActivity activity) {
            welcomeActivity = activity;
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            String action = resultData.getString(
                    "key-action");
            String resultString = resultData.getString("key-result-string");

            welcomeActivity.dismissProcessingDialog();

            if ("com.valsaro.simlock.REGISTER_KEY".equals(action)) {
                // Handle the result of REGISTER_KEY
                if (1 == resultCode) {
                    AppLog.debug(TAG, "Successfully registered the key");

                    // Successful register new key
                    SimLockStatus.setKeyRegistered(welcomeActivity);

                    welcomeActivity.openSimUnlockActivity();
                }
                else {
                    welcomeActivity.showErrorMessage(resultString);
                }
            }
        }
    }
}
