/*
 * Exercises, under Robolectric's shadows, four parts of the app: the file listener that ends
 * processes when game files are deleted, the public helpers of the GameUtil singleton, the unzip
 * guard against entries that climb out of their folder, and the native patcher behind
 * DownloadComponentService.upgradeByPatch. Each test works on the inherited app, storage root and
 * server folder. Because the listener reports deletions on its own thread, its test polls with
 * await instead of asserting at once.
 */
package com.galtenor.open;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** The file listener, GameUtil's public calls, and the native patcher. */
public class PartsTest extends AppTest {

    @Test
    public void deletedGameFilesEndTheProcessesThatUseThem() throws Exception {
        // Gives the GameUtil singleton the application context before any listener is started.
        GameUtil.getIntance().setContext(app);
        // A fake plugin process: the package name with the ":platform.gameplugin" suffix and a pid
        // one above this process. That lets a kill of the plugin be told apart from a kill of this
        // process, and the same uid set below makes it one of the app's own.
        ActivityManager.RunningAppProcessInfo plugin = new ActivityManager.RunningAppProcessInfo(
                AppStart.PKG + ":platform.gameplugin", android.os.Process.myPid() + 1, new String[] {AppStart.PKG});
        plugin.uid = android.os.Process.myUid();
        // The shadow ActivityManager now reports this plugin as the only running process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(plugin));
        jar().getParentFile().mkdirs();
        // The jar must exist before watching starts, so that the delete below is an event the
        // listener sees.
        assertTrue(jar().createNewFile());
        // Marks game 20000 as running; after the kill the test expects this key cleared and
        // selfKill set.
        prefs("gameInfo").edit().putString("runningGameId", "20000").commit();

        FileListener jarListener = new FileListener(jar().getParent() + "/", jar().getName(), FileListener.LISTENER_TYPE_KILL_THIRD);
        jarListener.startWatching();
        assertTrue(jar().delete());
        // Waits until the watcher thread has killed the plugin pid.
        await(() -> ShadowProcess.wasKilled(plugin.pid));
        jarListener.stopWatching();
        // KILL_THIRD ends only the other process and leaves this one alive.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(prefs("gameInfo").getString("runningGameId", null));
        assertTrue(prefs("gameInfo").getBoolean("selfKill", false));

        // root already ends in "/", as root + "game_res" shows; KILL_ALL watches game_res itself.
        FileListener rootListener = new FileListener(root, "game_res", FileListener.LISTENER_TYPE_KILL_ALL);
        rootListener.startWatching();
        File gameRes = new File(root + "game_res");
        // Deletes innermost first, because File.delete fails on a non-empty folder; the empty name
        // last removes game_res itself.
        for (String dir : new String[] {"3rd/jar", "3rd/config", "3rd", ""}) {
            new File(gameRes, dir).delete();
        }
        // KILL_ALL is expected to kill this very process.
        await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        rootListener.stopWatching();
    }

    @Test
    public void gameUtilServesDeviceDataFilesChannelAndShellVersion() throws Exception {
        GameUtil util = GameUtil.getIntance();
        util.setContext(app);
        // The parameter is Base64 text that is then URL-encoded, so the test undoes the URL
        // encoding first and the Base64 second.
        String data = new String(Base64.decode(URLDecoder.decode(util.getSDKDataParam(), "UTF-8"), Base64.DEFAULT));
        JSONObject json = new JSONObject(data);
        assertEquals(AppStart.PKG, json.getString("pkgname"));
        assertEquals("35", json.getString("sdkver"));
        // meminfo is a decimal number followed by a unit, such as "1.5GB".
        assertTrue(json.getString("meminfo").matches("[0-9.]+(KB|MB|GB)"));
        assertTrue(new String(Base64.decode(URLDecoder.decode(util.getSurveyData(), "UTF-8"), Base64.DEFAULT)).contains("\"sdkver\""));

        File v1 = new File(SERVER, GAME_LIB + "-1.jar");
        // computeFileMd5 must agree with the test's own MD5 of the same jar; a missing file gives
        // null instead of an exception.
        assertEquals(md5(v1), util.computeFileMd5(v1.getPath()));
        assertNull(util.computeFileMd5(root + "missing"));
        new File(root).mkdirs();
        // The folder was just created and the file still doesn't exist, yet a positive free space
        // is expected.
        assertTrue(GameUtil.getFreeSpace(root + "missing") > 0);
        // Pulls the single named entry out of the jar (a zip) into frame/.
        assertTrue(util.extractFrame(v1.getPath(), root + "frame/", "AndroidManifest.xml"));
        assertTrue(new File(root + "frame/AndroidManifest.xml").length() > 0);

        assertEquals("1", GameUtil.getVersionCode(app));
        util.saveChId();
        // Removing savedch after saving makes getSavedChId fall back to "00".
        prefs("extractInfo").edit().remove("savedch").commit();
        assertEquals("00", util.getSavedChId());
        assertEquals("1", util.getCurrentShellVersion());
        // Even a blank argument leaves "1" recorded as the current shell version in the shell
        // prefs.
        util.saveShellVersionToFile(" ");
        assertEquals("1", prefs("shell").getString("currentShellVersion", null));
        assertEquals("1", util.getParam(v1.getPath()).getString("newvername"));

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A BitmapDrawable yields its own Bitmap instance; a ColorDrawable yields null.
        assertSame(bitmap, GameUtil.drawableToBitmap(new BitmapDrawable(app.getResources(), bitmap)));
        assertNull(GameUtil.drawableToBitmap(new ColorDrawable(0xff00ff00)));
        assertNotNull(GameUtil.getAppIcon(app, v1.getPath()));
    }

    @Test
    public void unzipRefusesAnEntryOutsideItsFolder() throws Exception {
        File zip = new File(app.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.txt"));
            // The second entry's "../" would place it beside the target folder; neither entry has
            // any data.
            out.putNextEntry(new ZipEntry("../evil.txt"));
        }
        File folder = new File(app.getCacheDir(), "unzipped");
        try {
            GameUtil.getIntance().unZipFile(zip, folder.getPath());
            fail("unzipped an entry outside the folder");
        } catch (ZipException expected) {
            // The refusal must come before anything is written outside the folder.
            assertFalse(new File(app.getCacheDir(), "evil.txt").exists());
        }
    }

    @Test
    public void nativePatchRebuildsTheNewFileAndRefusesABadPatch() throws Exception {
        File dir = app.getCacheDir();
        // Seed 1 makes the 20000 random bytes, and with them the patch, the same on every run.
        byte[] old = new byte[20000];
        new Random(1).nextBytes(old);
        // The new data is 24000 bytes: a copy padded with zeros, one bit flipped at 100, and its
        // last 4000 bytes set to the first 4000 of the old data. That gives bsdiff both a change
        // and a repeated block.
        byte[] changed = Arrays.copyOf(old, 24000);
        changed[100] ^= 1;
        System.arraycopy(old, 0, changed, 20000, 4000);
        File oldFile = new File(dir, "old"), newFile = new File(dir, "new"), patch = new File(dir, "patch"), out = new File(dir, "out");
        Files.write(oldFile.toPath(), old);
        Files.write(newFile.toPath(), changed);
        // Needs the bsdiff tool on the PATH; exit code 0 means the patch was written.
        assertEquals(0, new ProcessBuilder("bsdiff", oldFile.getPath(), newFile.getPath(), patch.getPath()).start().waitFor());

        DownloadComponentService service = new DownloadComponentService(AppStart.service.get(), app);
        assertTrue(service.upgradeByPatch(oldFile.getPath(), "", out.getPath(), "", patch.getPath(), 0));
        assertArrayEquals(changed, Files.readAllBytes(out.toPath()));

        byte[] bad = Files.readAllBytes(patch.toPath());
        // Corrupts a byte past bsdiff's 32-byte header, inside its compressed data.
        bad[40] ^= 0x55;
        Files.write(patch.toPath(), bad);
        // Writes to out2, so that output left by the good run can't pass for a result.
        assertFalse(service.upgradeByPatch(oldFile.getPath(), "", new File(dir, "out2").getPath(), "", patch.getPath(), 0));
        // Uses a missing old file and passes the plain new file as the patch; false is expected.
        assertFalse(service.upgradeByPatch(new File(dir, "none").getPath(), "", out.getPath(), "", newFile.getPath(), 0));
    }
}
