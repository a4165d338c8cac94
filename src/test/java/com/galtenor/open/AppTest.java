package com.galtenor.open;

import static org.junit.Assert.assertEquals;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.params.BasicHttpParams;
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

    static final String PROGRESS = AppStart.PKG + DownloadComponentService.PROGRESS_INTENT;
    static final String ERROR = AppStart.PKG + DownloadComponentService.ERROR_INTENT;

    /** Version 1 of the game installed as the first start leaves it. */
    void installVersion1() throws Exception {
        jar().getParentFile().mkdirs();
        Files.copy(new File(SERVER, GAME_LIB + "-1.jar").toPath(), jar().toPath());
        File cfg = new File(root + "game_res/3rd/config/" + GAME_LIB + ".cfg");
        cfg.getParentFile().mkdirs();
        Files.copy(new File("src/main/assets/extract/3rd/config/" + GAME_LIB + ".cfg").toPath(), cfg.toPath());
    }

    /** Version 2 of the game as the service leaves an update made while the game ran: in <dir>game_res/3rd/ready/. */
    File readyVersion2(String dir) throws Exception {
        File readyJar = new File(dir + "game_res/3rd/ready/jar/" + GAME_LIB + ".jar");
        readyJar.getParentFile().mkdirs();
        Files.copy(new File(SERVER, GAME_LIB + "-2.jar").toPath(), readyJar.toPath());
        GameDetail d = new GameDetail("20000", "2", "1", "1", "Game", GAME_LIB, 0);
        d.savePath = readyJar.getPath();
        VersionManager.getInstance().generateCfgFile(dir + "game_res/3rd/ready/config/" + GAME_LIB + ".cfg", d, true);
        return readyJar;
    }

    GameDetail serverEntry(boolean full) {
        List<GameDetail> list = VersionManager.getInstance().queryDlList(0, full, new BasicHttpParams());
        assertEquals(1, list.size());
        return list.get(0);
    }

    boolean progressed(int progress) {
        Intent last = lastBroadcast(app, PROGRESS);
        return last != null && last.getIntExtra(DownloadComponentService.PROGRESS, 0) == progress;
    }

    /** Whether the game download reported the error of that string's name. */
    boolean reported(String error) {
        for (Intent sent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (ERROR.equals(sent.getAction()) && string(error).equals(sent.getStringExtra(DownloadComponentService.ERROR))) {
                return true;
            }
        }
        return false;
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
        Intent[] sent = shadowOf(app).getBroadcastIntents().toArray(new Intent[0]);
        for (int i = sent.length - 1; i >= 0; i--) {
            if (sent[i] != null && action.equals(sent[i].getAction())) {
                return sent[i];
            }
        }
        return null;
    }
}
