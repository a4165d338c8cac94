// The start (a stand-in for Android's part, run under Robolectric): starts the stand-in update
// server, launches KXQP from the built APK and, for a bounded time, does what the host would do:
// builds each activity the app starts, hands each started or bound service intent to BGService,
// and runs the main looper. Run with: mvn -q test -Dtest=AppStart [-Dserver.dir=FOLDER]
package com.galtenor.open;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.galtenor.open.platform.NextChapter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final String PKG = "com.galtenor.open";
    public static UpdateServer server;
    public static ServiceController<BGService> service;
    public static ActivityController<KXQP> launcher;
    public static final List<Activity> activities = new ArrayList<Activity>();
    private static int startId;

    /**
     * The device as a fresh install finds it: no app data left in the internal storage folder,
     * a home screen app, storage mounted, Wi-Fi on, the server's address set.
     */
    public static Application prepare() throws Exception {
        if (server == null) {
            server = new UpdateServer(new File(System.getProperty("server.dir", "target/server")), 80);
        }
        delete(new File("/data/data/" + PKG));
        GameUtil.instance = null;
        launcher = null;
        activities.clear();
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        service = Robolectric.buildService(BGService.class).create();
        Intent bind = new Intent(PKG + ".action.apkverchk");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BGService.class), service.get().onBind(bind));
        app.getApplicationInfo().sourceDir = new File("target/open.ap_").getAbsolutePath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.getSharedPreferences("domain", Context.MODE_MULTI_PROCESS).edit()
                .putString("spareDomainOpen", "127.0.0.1:" + server.port()).commit();
        return app;
    }

    /** The active network: a connected one of the given type, or none for -1. */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static KXQP launch() {
        launcher = Robolectric.buildActivity(KXQP.class).create().start().resume();
        activities.add(launcher.get());
        return launcher.get();
    }

    /** Hands an intent to BGService as the system would. */
    public static void deliver(Intent intent) {
        service.get().onStartCommand(intent, 0, ++startId);
    }

    /** Does the host's part until done says so or ms pass; returns done's last answer. */
    public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Robolectric lists bound intents with the started ones: the app binds with a bare
            // apkverchk intent (already answered in prepare) and starts services with extras.
            if (started != null) {
                if (started.getExtras() != null || !started.getAction().endsWith(".action.apkverchk")) {
                    deliver(started);
                }
                continue;
            }
            Intent activity = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (activity != null && activity.getComponent() != null
                    && activity.getComponent().getClassName().equals(NextChapter.class.getName())) {
                activities.add(Robolectric.buildActivity(NextChapter.class, activity).setup().get());
                continue;
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        f.delete();
    }

    private static void list(File dir, String indent) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            System.out.println(indent + f.getName() + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
            list(f, indent + "  ");
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        prepare();
        launch();
        runUntil(() -> false, Long.getLong("start.seconds", 40) * 1000);
        System.out.println("==== after the start");
        for (Activity a : activities) {
            System.out.println("activity: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + (message == null ? "" : message.getText()));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("GameSdk calls:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameSdk")) {
            System.out.println("  " + item.msg);
        }
        System.out.println("files under game_res:");
        list(new File(VersionManager.getInstance().getAppRootDir(), "game_res"), "  ");
    }
}
