package com.valsaro.simlock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;

import com.valsaro.simlock.host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test on a new device, with the stand-ins of stubs/host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Device device;

    @Before
    public void setUp() throws Exception {
        // A new Device for each test, so nothing carries over from one test to the next.
        device = new Device();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones too, so the server is always stopped.
        device.server.stop();
    }

    /** The text of a view on the screen in front. */
    protected String text(int id) {
        return ((TextView) device.front().findViewById(id)).getText().toString();
    }

    /** Opens the app as a user who has granted the permission and registered the key. */
    protected Activity statusScreen() throws Exception {
        // With the permission granted and the key marked registered before launch, launch opens
        // the status screen instead of the welcome screen.
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SimLockStatus.setKeyRegistered(device.app);
        return device.launch();
    }
}
