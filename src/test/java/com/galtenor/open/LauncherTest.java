/*
 * Runs the launcher activity KXQP as Android starts it and checks each start path end to end. The
 * paths are the first start, which extracts the game carried in the app's APK, a start without
 * room, later starts that hand the installed or updated game to the engine, moves between phone
 * storage and the SD card, a start with no game, patching, network errors, the app update offer
 * and the back-key exit. Results are read from the calls sdkCalls records, the files under root,
 * the preferences and the dialogs shown. hugeGameApk writes a hand-built ZIP to serve as the app's
 * APK, and nextStart chains launches so several starts can be compared.
 */
package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galtenor.open.platform.NextChapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher activity's jobs, each through KXQP as Android starts it. */
public class LauncherTest extends AppTest {

    @Test
    public void firstStartExtractsTheCarriedGameAndCleansUp() throws Exception {
        // A leftover APK under apk/ and a config file in root are created here, and the first
        // start must delete both.
        new File(root + "apk").mkdirs();
        assertTrue(new File(root + "apk/1.apk").createNewFile());
        assertTrue(new File(root + "config").createNewFile());

        KXQP kxqp = AppStart.launch();
        TextView text = kxqp.findViewById(app.getResources().getIdentifier("text_first", "id", AppStart.PKG));
        // The first start shows first_time_start while it extracts the carried game.
        assertEquals(string("first_time_start"), text.getText().toString());
        await(() -> !sdkCalls("startApp").isEmpty());

        assertEquals(md5(new File(SERVER, GAME_LIB + "-1.jar")), md5(jar()));
        assertTrue(new File(root + "game_res/3rd/config/" + GAME_LIB + ".cfg").exists());
        // firstStartOpen must turn false, and resExtracted must hold the game_res folder under
        // root.
        assertFalse(prefs("extractInfo").getBoolean("firstStartOpen", true));
        assertEquals(root + "game_res/", prefs("extractInfo").getString("resExtracted", null));
        // The start also broadcasts a home-screen shortcut request named after the app.
        assertEquals(string("app_name"), lastBroadcast(app, "com.android.launcher.action.INSTALL_SHORTCUT")
                .getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertFalse(new File(root + "apk/1.apk").exists());
        assertFalse(new File(root + "config").exists());
    }

    /** A zip whose game entry claims far more bytes than any disk has (a zip64 size). */
    private File hugeGameApk() throws Exception {
        File f = new File(app.getCacheDir(), "huge.apk");
        // The config entry's text, stored uncompressed with its real CRC so that it reads back
        // intact.
        byte[] cfg = "gameId=20000\ngameLib=com.galtenor.game\nversion=1\nlevel=1\n".getBytes();
        byte[][] names = {"assets/extract/3rd/config/com.galtenor.game.cfg".getBytes(),
                "assets/extract/3rd/apk/com.galtenor.game.apk".getBytes()};
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(cfg);
        // ZIP fields are little-endian. The 1024 bytes easily hold the two local headers with the
        // config data, the two central entries and the end record, about 425 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        int[] offsets = new int[2];
        // Each local file header holds the signature, version 20, no flags, method 0 (stored), a
        // zero time and date, the CRC, both sizes, the name length, no extra field, and then the
        // name.
        for (int i = 0; i < 2; i++) {
            offsets[i] = b.position();
            int len = i == 0 ? cfg.length : 0;
            b.putInt(0x04034b50).putShort((short) 20).putShort((short) 0).putShort((short) 0).putInt(0)
                    .putInt(i == 0 ? (int) crc.getValue() : 0).putInt(len).putInt(len)
                    .putShort((short) names[i].length).putShort((short) 0).put(names[i]);
            if (i == 0) {
                b.put(cfg);
            }
        }
        // cen records where the central directory starts, since the end record needs its offset
        // and its size.
        int cen = b.position();
        for (int i = 0; i < 2; i++) {
            int len = i == 0 ? cfg.length : 0;
            // Central headers use version 45 for zip64. For the game entry, an uncompressed size
            // of 0xFFFFFFFF says the real size sits in a 12-byte extra field, while the config
            // entry keeps its true sizes.
            b.putInt(0x02014b50).putShort((short) 45).putShort((short) 45).putShort((short) 0).putShort((short) 0)
                    .putInt(0).putInt(i == 0 ? (int) crc.getValue() : 0).putInt(len).putInt(i == 0 ? len : 0xFFFFFFFF)
                    .putShort((short) names[i].length).putShort((short) (i == 0 ? 0 : 12)).putShort((short) 0)
                    .putShort((short) 0).putShort((short) 0).putInt(0).putInt(offsets[i]).put(names[i]);
            if (i == 1) {
                // The zip64 extra field has header id 1, data size 8, and an uncompressed size of
                // 2^60 bytes, about 1.15e18.
                b.putShort((short) 1).putShort((short) 8).putLong(1L << 60);
            }
        }
        int end = b.position();
        // The end of central directory record has disk numbers 0, two entries on this disk and two
        // in total, the directory's size and offset, and no comment.
        b.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 2).putShort((short) 2)
                .putInt(end - cen).putInt(cen).putShort((short) 0);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only the filled part of the buffer is written.
            out.write(b.array(), 0, b.position());
        }
        return f;
    }

    @Test
    public void tooLittleSpaceShowsTheDialogThenFinishes() throws Exception {
        // Pointing the app's sourceDir at the hand-built zip makes its claimed game size the one
        // the first start must fit. The dialog names storage_sd, and its button closes the
        // launcher without any jar written.
        app.getApplicationInfo().sourceDir = hugeGameApk().getPath();
        KXQP kxqp = Robolectric.buildActivity(KXQP.class).create().get();
        assertTrue(dialogTitled(string("not_enought_space")));
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains(string("storage_sd")));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(kxqp.isFinishing());
        assertFalse(jar().exists());
    }

    @Test
    public void laterStartHandsTheInstalledGameToTheEngine() throws Exception {
        firstStart();
        // With newvername set to 1, the second start's startApp call must carry updated=true, make
        // one makeCache call and mark game 20000 as running.
        prefs("gameInfo").edit().putString("newvername", "1").commit();
        AppStart.launch();
        await(() -> sdkCalls("startApp").size() == 2);
        String call = sdkCalls("startApp").get(1);
        assertTrue(call, call.startsWith("startApp " + jar().getPath()));
        assertTrue(call, call.contains("updated=true"));
        assertEquals(1, sdkCalls("makeCache").size());
        assertEquals("20000", prefs("gameInfo").getString("runningGameId", null));
    }

    /** Starts the launcher again, waits for its game start, then closes it as the first start does. */
    private String nextStart() throws Exception {
        // Counting calls before the launch lets the wait find this start's own call, which is then
        // returned.
        int before = sdkCalls("startApp").size();
        AppStart.launch();
        await(() -> sdkCalls("startApp").size() == before + 1);
        AppStart.launcher.pause().stop().destroy();
        AppStart.runUntil(() -> false, 200);
        return sdkCalls("startApp").get(before);
    }

    @Test
    public void updatedGameMovedToTheSdCardStaysUpdatedAtLaterStarts() throws Exception {
        // With external storage removed, the first start and the update both land on phone storage
        // under /data/data.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        firstStart();
        DownloadComponentService.startDownload(app, serverEntry(false));
        await(() -> progressed(100));
        assertTrue(new File("/data/data/" + AppStart.PKG + "/game_res/3rd/jar/" + GAME_LIB + ".jar").exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // After the card is mounted, two more starts must each keep version 2 at jar()'s path.
        nextStart();
        String third = nextStart();
        assertTrue(third, third.startsWith("startApp " + jar().getPath()));
        assertEquals(md5(new File(SERVER, GAME_LIB + "-2.jar")), md5(jar()));
        // Only KXQP activities were shown across the three starts, so no download screen opened.
        assertEquals(Arrays.asList(KXQP.class, KXQP.class, KXQP.class),
                AppStart.activities.stream().map(Object::getClass).collect(Collectors.toList()));
    }

    @Test
    public void gameOnPhoneStorageIsCopiedToTheSdCardMountedBeforeTheUpdatePromptIsDeclined() throws Exception {
        // The game is installed with the card removed, then the card is mounted before the update
        // offer arrives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        firstStart();
        Robolectric.buildActivity(KXQP.class).create();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // downloadNewApk is called off the main thread, so the dialog is awaited rather than
        // checked at once.
        new Thread(() -> GameJNI.downloadNewApk("apk", "2", "http://127.0.0.1/files/open-2.apk", "2097152", false, "0123")).start();
        await(() -> dialogTitled(string("update_available")));
        // Declining the offer must start version 1 from jar()'s path with its config beside it.
        click(AlertDialog.BUTTON_NEGATIVE);
        await(() -> sdkCalls("startApp").size() == 2);
        assertTrue(sdkCalls("startApp").get(1).startsWith("startApp " + jar().getPath()));
        assertEquals(md5(new File(SERVER, GAME_LIB + "-1.jar")), md5(jar()));
        assertTrue(new File(root + "game_res/3rd/config/" + GAME_LIB + ".cfg").exists());
    }

    @Test
    public void updateReadyOnPhoneStorageIsStartedInsteadOfTheSdCardGame() throws Exception {
        firstStart();
        // A ready version 2 on phone storage must be chosen over the SD card's version 1 at the
        // next start, and it is moved so that no ready jar is left.
        File readyJar = readyVersion2("/data/data/" + AppStart.PKG + "/");
        String second = nextStart();
        assertTrue(second, second.startsWith("startApp " + jar().getPath()));
        assertEquals(md5(new File(SERVER, GAME_LIB + "-2.jar")), md5(jar()));
        assertFalse(readyJar.exists());
    }

    @Test
    public void noGameInstalledDownloadsTheServersGameThenStartsIt() throws Exception {
        // With this change to the app's APK no game is installed, so the start must open
        // NextChapter as the second activity, download version 2 and start it.
        apk("AndroidManifest.xml", "none");
        AppStart.launch();
        await(() -> !sdkCalls("startApp").isEmpty());
        assertTrue(AppStart.activities.get(1) instanceof NextChapter);
        assertEquals(md5(new File(SERVER, GAME_LIB + "-2.jar")), md5(jar()));
        assertTrue(sdkCalls("startApp").get(0).startsWith("startApp " + jar().getPath()));
    }

    @Test
    public void newerGameOnTheServerIsPatchedThenStarted() throws Exception {
        firstStart();
        // The download list is queried once before the launch. The start then opens NextChapter as
        // the third activity, fetches the patch from 1 to 2 and starts the result.
        VersionManager.getInstance().queryDlList(0);
        AppStart.launch();
        await(() -> sdkCalls("startApp").size() == 2);
        assertTrue(AppStart.activities.get(2) instanceof NextChapter);
        assertEquals(md5(new File(SERVER, GAME_LIB + "-2.jar")), md5(jar()));
        assertTrue(AppStart.server.requests.contains("/files/" + GAME_LIB + "-1-2.patch"));
        assertTrue(sdkCalls("startApp").get(1).startsWith("startApp " + jar().getPath()));
    }

    @Test
    public void noNetworkOrNoServerWithoutAGameShowsItsDialog() throws Exception {
        apk("AndroidManifest.xml", "none");
        // With setNetwork(-1) and no game, the start must show network_error with
        // enable_internet_access as its message.
        AppStart.setNetwork(-1);
        AppStart.launch();
        await(() -> dialogTitled(string("network_error")));
        assertEquals(string("enable_internet_access"), String.valueOf(shadowOf(dialog()).getMessage()));

        AppStart.setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        // With the spare domain set to port 1 of the local host, the start must fail with
        // err_connect_to_server, and its button closes the launcher.
        prefs("domain").edit().putString("spareDomainOpen", "127.0.0.1:1").commit();
        KXQP kxqp = AppStart.launch();
        await(() -> dialogTitled(string("error")));
        assertEquals(string("err_connect_to_server"), String.valueOf(shadowOf(dialog()).getMessage()));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(kxqp.isFinishing());
    }

    @Test
    public void appUpdateIsDownloadedThenOfferedForInstall() throws Exception {
        firstStart();
        java.util.List<OTAUpdateInfo> updates = VersionManager.getInstance().queryUpdateInfo(new org.apache.http.params.BasicHttpParams());
        // The query lists two updates, and the first one is offered again below.
        assertEquals(2, updates.size());
        AppStart.launch();
        await(() -> dialogTitled(string("update_available")));
        assertEquals(string("update_available_update_hint"), String.valueOf(shadowOf(dialog()).getMessage()));
        File apk = new File(root + "apk/open-2.apk");
        assertEquals(md5(new File(SERVER, "open-2.apk")), md5(apk));
        assertEquals("finished", prefs("kxqp").getString("apkDownloadStatusOpen", null));
        // The update dialog appears before any new game start, so only firstStart's call exists.
        assertTrue(sdkCalls("startApp").size() == 1);

        // Counting fetches of open-2.apk shows that the second offer reuses the finished file
        // instead of downloading it again.
        int fetched = java.util.Collections.frequency(AppStart.server.requests, "/files/open-2.apk");
        dialog().dismiss();
        OTAUpdateInfo u = updates.get(0);
        new Thread(() -> GameJNI.downloadNewApk(u.type, u.version, u.url, u.size, u.force, u.md5)).start();
        await(() -> dialogTitled(string("update_available")));
        assertEquals(fetched, java.util.Collections.frequency(AppStart.server.requests, "/files/open-2.apk"));
    }

    @Test
    public void appUpdateWithABadFileOffersARetryOrTellsTheError() throws Exception {
        Robolectric.buildActivity(KXQP.class).create();
        String url = "http://127.0.0.1:" + AppStart.server.port() + "/files/open-2.apk";
        // A wrong MD5 on a forced update deletes the file and offers a retry.
        new Thread(() -> GameJNI.downloadNewApk("apk", "2", url, "100", true, "0123")).start();
        await(() -> dialogTitled(string("ds_error_dload_failed")));
        assertEquals(string("do_you_want_to_retry"), String.valueOf(shadowOf(dialog()).getMessage()));
        assertFalse(new File(root + "apk/open-2.apk").exists());

        // An unforced update whose file is missing only shows the failure as a toast.
        new Thread(() -> GameJNI.downloadNewApk("apk", "2", url + ".missing", "100", false, "0123")).start();
        await(() -> string("ds_error_dload_failed").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void backKeyAsksThenExitsAndLeavesTheCheckToTheService() throws Exception {
        ActivityController<KXQP> controller = Robolectric.buildActivity(KXQP.class).create();
        KXQP kxqp = controller.get();
        // The back key opens a hint dialog, and confirming it finishes the launcher.
        kxqp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTitled(string("hint")));
        assertEquals(string("exit_dialog_titile"), String.valueOf(shadowOf(dialog()).getMessage()));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(kxqp.isFinishing());
        // Destroying the finished launcher starts a gameverchk intent with check set to true and
        // makes an allowPreStart call.
        controller.destroy();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(AppStart.PKG + ".action.gameverchk", check.getAction());
        assertTrue(check.getBooleanExtra("check", false));
        assertFalse(sdkCalls("allowPreStart").isEmpty());
    }
}
