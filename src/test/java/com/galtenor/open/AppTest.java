package com.galtenor.open;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** What every test starts from: a fresh install on a device with the stand-in server reachable. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String GAME_LIB = "com.galtenor.game";
    static final File SERVER = new File("target/server");
    Application app;
    String root;

    @Before
    public void setUpDevice() throws Exception {
        app = AppStart.prepare();
        root = Environment.getExternalStorageDirectory() + "/." + AppStart.PKG + "/";
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", AppStart.PKG));
    }

    File jar() {
        return new File(root + "game_res/3rd/jar/" + GAME_LIB + ".jar");
    }

    static String md5(File f) throws Exception {
        return UpdateServer.md5(f);
    }

    /** The GameSdk calls logged so far that start with the given name. */
    static List<String> sdkCalls(String name) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameSdk")) {
            if (item.msg.startsWith(name)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    static void await(BooleanSupplier done) throws Exception {
        assertTrue("timed out", AppStart.runUntil(done, 30000));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog and lets its handler run. */
    static void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static boolean dialogTitled(String title) {
        AlertDialog d = dialog();
        return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
    }

    /** The first start as the launcher makes it: the game extracted and started, then the launcher closed. */
    void firstStart() throws Exception {
        AppStart.launch();
        await(() -> !sdkCalls("startApp").isEmpty());
        AppStart.launcher.pause().stop().destroy();
        AppStart.runUntil(() -> false, 200);
    }

    /** An APK for sourceDir that carries the given entries, each with the given bytes. */
    File apk(String... namesAndTexts) throws Exception {
        File f = new File(app.getCacheDir(), "test.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes());
            }
        }
        app.getApplicationInfo().sourceDir = f.getPath();
        return f;
    }

    /** The last broadcast sent with the given action, or null. */
    static Intent lastBroadcast(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
