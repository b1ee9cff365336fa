/*
 * Drives the whole app inside one Robolectric run. The constructor clears singletons left by an
 * earlier test, registers the VPN service package, and binds both service actions to one
 * KeyVPNService. It also grants storage permission and registers the p12 and pfx MIME types.
 * launch records each activity with its starter. pump turns the main looper, launches activities
 * the app asked to start, and delivers the results of finished ones. waitFor and settle repeat
 * pump until a condition holds or a time passes, and top is the newest activity not finishing.
 */
package com.melletra.vpn.android.gui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.melletra.vpn.android.gui.activity.MelletraVPNStartActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.adapter.VPNListAdapter;
import com.melletra.vpn.android.gui.backend.ConnectivityClient;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.keyvpn.RemoteKeyVPNServiceUtilsConn;
import com.melletra.vpn.android.keyvpn.IEnterpriseMelletraVpnService;
import com.melletra.vpn.android.keyvpn.IKeyVPNServiceUtils;
import com.melletra.vpn.android.keyvpn.KeyVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, done as Android would: the VPN service
 * app (the stand-in KeyVPNService) is installed and answers both binds, storage may be read, and
 * each activity the app starts is launched, its result handed back to the one that started it.
 */
public class AppHost {

    public static final String SERVICE_PKG = "com.melletra.vpn.android";

    public final Application app;
    /** The stand-in service's two interfaces, to look at what the app stored there. */
    public final IEnterpriseMelletraVpnService vpn;
    public final IKeyVPNServiceUtils utils;

    /**
     * Controllers are kept in launch order. top scans them from the end, and pump removes an entry
     * once its activity finishes.
     */
    private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    /**
     * Keyed by the started activity. Only activities launched by another activity get entries
     * here, and pump removes both entries when it handles the result.
     */
    private final Map<Activity, Activity> starters = new HashMap<>();
    private final Map<Activity, Intent> startIntents = new HashMap<>();

    public AppHost() throws Exception {
        // This runs before getApplication, so no MasterControl or client singleton from an earlier
        // test is reachable while this app starts.
        resetApp();
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE_PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SERVICE_PKG;
        // With the package installed, the app's lookups of the VPN service package find it.
        shadowOf(app.getPackageManager()).installPackage(info);
        KeyVPNService service = Robolectric.setupService(KeyVPNService.class);
        // One service instance answers both actions, so vpn and utils work against the same
        // service object.
        vpn = IEnterpriseMelletraVpnService.Stub.asInterface(
                bind(service, "com.melletra.vpn.BIND_MELLETRA_SERVICE"));
        utils = IKeyVPNServiceUtils.Stub.asInterface(
                bind(service, "com.melletra.vpn.KEYVPN_SERVICE_UTILS"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Maps both extensions so that MimeTypeMap lookups for .p12 and .pfx answer
        // application/x-pkcs12.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("p12", "application/x-pkcs12");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pfx", "application/x-pkcs12");
    }

    private IBinder bind(KeyVPNService service, String action) {
        Intent intent = new Intent(action);
        intent.setClassName(SERVICE_PKG, SERVICE_PKG + ".keyvpn.KeyVPNService");
        IBinder binder = service.onBind(intent);
        // Registers the binder with the shadow application, so a bindService call with a matching
        // intent receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), binder);
        return binder;
    }

    /** The app's singletons outlive a test in Robolectric's class loader; a new start has none. */
    private static void resetApp() throws Exception {
        // If no instance exists there is nothing to shut down. Otherwise the live instance is shut
        // down before the field is cleared.
        Field me = MasterControl.class.getDeclaredField("m_Me");
        me.setAccessible(true);
        if (me.get(null) != null) {
            MasterControl.getInstance().shutdown();
            me.set(null, null);
        }
        SettingsClient.deleteInstance();
        ConnectivityClient.deleteInstance();
        RemoteKeyVPNServiceUtilsConn.deleteInstance();
        // These static flags also survive between tests, so they are reset to false here.
        VPNListAdapter.m_lock = false;
        VPNListAdapter.connectState = false;
        VPNListAdapter.disconnectState = false;
    }

    /** Starts the app at its launcher activity and runs it until the VPN list shows. */
    public VPNStatusActivity start() {
        launch(MelletraVPNStartActivity.class, new Intent(Intent.ACTION_MAIN), null);
        // The start activity must lead on to VPNStatusActivity within 15 seconds; once the wait
        // returns, the cast holds.
        waitFor(() -> top() instanceof VPNStatusActivity, 15000);
        return (VPNStatusActivity) top();
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent, Activity starter) {
        // The class is set on the intent itself, so the intent stored for a result carries the
        // component.
        intent.setClass(app, cls);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        live.add(controller);
        T activity = controller.get();
        // Only activities with a starter get a result delivered later; the launcher activity has
        // none.
        if (starter != null) {
            starters.put(activity, starter);
            startIntents.put(activity, intent);
        }
        // setup runs create, start and resume and makes the activity visible, so its onCreate runs
        // here.
        controller.setup();
        return activity;
    }

    /** The newest activity that is still running. */
    public Activity top() {
        for (int i = live.size() - 1; i >= 0; i--) {
            Activity a = live.get(i).get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    /** One turn of the system: the main looper, activities started, results of finished ones. */
    public void pump() {
        // The looper is idled first so that queued messages can start or finish activities before
        // the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // The starter is whatever activity is on top when the start is noticed, not
            // necessarily the one that called startActivity.
            Activity starter = top();
            try {
                launch(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                        started, starter);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // The new activity's queued work may start yet another activity, which the loop picks
            // up next.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop iterates over a copy because finished controllers are removed from live inside
        // it.
        for (ActivityController<? extends Activity> c : new ArrayList<>(live)) {
            Activity a = c.get();
            if (a.isFinishing()) {
                live.remove(c);
                Activity starter = starters.remove(a);
                // A result is delivered only while the starter is still running. receiveResult
                // looks up the request by the intent the activity was started with, so the stored
                // start intent is passed back.
                if (starter != null && !starter.isFinishing()) {
                    shadowOf(starter).receiveResult(startIntents.get(a),
                            shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                startIntents.remove(a);
                // The finished activity is driven through pause, stop and destroy so its onDestroy
                // runs, and then the looper runs whatever that posted.
                c.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Runs the app until the condition holds; fails after timeoutMs. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Timing uses the wall clock. Each pump happens before the check, so a condition met on
        // the last pump still passes after the deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; top activity " + top());
            }
            try {
                // The short sleep lets work on other threads move on between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app for a while, for work that shows nothing to wait on. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last pump after the time runs out handles anything posted during the final sleep.
        pump();
    }

    /** The view under root showing this text (the layouts give some buttons and texts no id). */
    public static TextView withText(View root, String text) {
        // The search is depth first, with children in index order. The first match wins, so when a
        // text appears in two views only the earlier one is found.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
