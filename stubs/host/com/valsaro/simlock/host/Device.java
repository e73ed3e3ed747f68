/*
 * Plays the device's part for the app under Robolectric, for the start and the tests: the phone
 * identity, the stand-ins for what lies outside the app (the unlock server, the AndroidCAStore key
 * store, the provisioning agent), the services that the app starts, each run to its end, and the
 * screens that it opens and closes.
 */
package com.valsaro.simlock.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public class Device {

    /**
     * A fixed IMEI and IMSI. On a device, TelephonyManager reports the phone's own; here the
     * constructor sets both on Robolectric's TelephonyManager shadow.
     */
    public static final String IMEI = "356938035643809";
    public static final String IMSI = "310260000000000";

    public final Application app = RuntimeEnvironment.getApplication();

    public final UnlockServer server;

    /** The open screens, the front one first. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    private final Set<Activity> stopped = new HashSet<>();

    /** The last permission request answered. */
    private ShadowActivity.PermissionsRequest answered;

    public Device() throws IOException {
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(IMEI);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
        // The AndroidCAStore type is registered as a JDK security provider that serves a JKS key
        // store. It is not the platform's store of CA certificates.
        Security.addProvider(new AndroidCAStoreProvider());
        server = new UnlockServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server_url", server.url()).commit();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.gd.mobicore.pa",
                "com.gd.mobicore.pa.service.ProvisioningService"), new ProvisioningAgentBinder(app));
    }

    /** The screen in front, or null once the app is closed. */
    public Activity front() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /** Taps the app's icon. */
    public Activity launch() throws Exception {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens a screen as the system would for this intent, then lets the app settle. */
    public Activity open(Intent intent) throws Exception {
        show(intent);
        return settle();
    }

    private void show(Intent intent) throws Exception {
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> next = Robolectric.buildActivity(screen, intent).setup();
        if (below != null && !next.get().isFinishing()) {
            below.stop();
            stopped.add(below.get());
        }
        screens.push(next);
    }

    /**
     * Runs what the app has started, services and screens, and closes the screens that finished,
     * until nothing is left to do.
     */
    public Activity settle() throws Exception {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // Services started since the last pass run one at a time, before any screen started in
            // the same pass is shown. On a device they run alongside the screens.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (ours(service)) {
                    run(service);
                }
            }
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
                if (ours(next)) {
                    show(next);
                }
            }
            for (ActivityController<? extends Activity> screen : screens.toArray(new ActivityController<?>[0])) {
                if (screen.get().isFinishing()) {
                    busy = true;
                    boolean front = screen == screens.peek();
                    if (!stopped.remove(screen.get())) {
                        screen.pause().stop();
                    }
                    screen.destroy();
                    screens.remove(screen);
                    if (front && !screens.isEmpty()) {
                        if (stopped.remove(front())) {
                            screens.peek().restart();
                        }
                        screens.peek().resume();
                    }
                }
            }
        }
        return front();
    }

    /** Other apps' components, such as the provisioning agent's, are not run here. */
    private boolean ours(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    /** Runs a started service until it stops itself, as IntentService does after its intent. */
    private void run(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // A started service gets at most 60 seconds to stop itself, with the main looper idled
        // every 10 ms. It is then stopped and destroyed whether or not it finished, unlike a
        // device, which would let it run on.
        for (long end = System.currentTimeMillis() + 60000;
             !shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The service's foreground notification goes with it, with whatever the app posted under
        // its id.
        service.get().stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.destroy();
    }

    /** Answers the permission request of the screen in front. */
    public Activity answerPermission(boolean granted, boolean askAgain) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(front()).getLastRequestedPermission();
        for (String permission : request.requestedPermissions) {
            if (granted) {
                shadowOf(app).grantPermissions(permission);
            } else {
                shadowOf(app).denyPermissions(permission);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
            }
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        answered = request;
        front().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return settle();
    }

    /** Taps the shown view with this text, in the dialog in front if one shows. */
    public Activity tap(String text) throws Exception {
        View view = find(dialog() != null ? dialog().getWindow().getDecorView() : front().getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalArgumentException("Nothing shows " + text);
        }
        view.performClick();
        return settle();
    }

    /** Picks the options menu's shown item with this title. */
    public Activity menu(String title) throws Exception {
        Menu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.contentEquals(item.getTitle())) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return settle();
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    /** Presses Back. */
    public Activity back() throws Exception {
        front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return settle();
    }

    public Menu optionsMenu() {
        Menu menu = new PopupMenu(front(), front().getWindow().getDecorView()).getMenu();
        if (front().onCreateOptionsMenu(menu)) {
            front().onPrepareOptionsMenu(menu);
        }
        return menu;
    }

    /** The dialog in front, if one shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the screen shows: texts, [buttons], the dialog in front, the menu and notifications. */
    public String screen() {
        if (front() == null) {
            return "(the app is closed)\n";
        }
        StringBuilder out = new StringBuilder("== " + front().getClass().getSimpleName() + "\n");
        texts(front().getWindow().getDecorView(), out);
        ShadowActivity.PermissionsRequest request = shadowOf(front()).getLastRequestedPermission();
        if (request != null && request != answered) {
            out.append("-- permission request: ").append(String.join(", ", request.requestedPermissions)).append('\n');
        }
        if (dialog() != null) {
            out.append("-- dialog\n");
            texts(dialog().getWindow().getDecorView(), out);
        }
        Menu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                out.append("-- menu ").append(menu.getItem(i).getTitle()).append('\n');
            }
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.append("-- notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            CharSequence text = ((TextView) view).getText();
            out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
        } else if (view instanceof WebView) {
            out.append("(web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(")\n");
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                texts(list.getAdapter().getView(i, null, list), out);
            }
            return;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
