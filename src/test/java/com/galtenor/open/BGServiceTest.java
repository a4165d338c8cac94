package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;


import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** The background service's jobs, each started with the intents the app sends. */
public class BGServiceTest extends AppTest {
    @Test
    public void gameDownloadIsCheckedAndInstalledThenReported() throws Exception {
        GameDetail detail = serverEntry(true);
        // The whole-jar entry saves beside the installed jar under a .dload name, and the finished
        // file must match the server's version 2.
        assertTrue(detail.savePath.endsWith("game_res/3rd/jar/" + GAME_LIB + ".jar.dload"));
        DownloadComponentService.startDownload(app, detail);
        // The downloading/ config exists as soon as the start call returns, and it must be gone
        // after the install.
        assertTrue(new File(root + "game_res/3rd/downloading/" + GAME_LIB + ".cfg").exists());
        await(() -> progressed(100));
        assertEquals(md5(new File(SERVER, GAME_LIB + "-2.jar")), md5(jar()));
        // The installed config must carry version 2 and point at the final jar path, not at the
        // .dload path.
        GameDetail installed = VersionManager.getInstance().parseLocalConfig(root + "game_res/3rd/config/" + GAME_LIB + ".cfg");
        assertEquals("2", installed.version);
        assertEquals(jar().getPath(), installed.savePath);
        assertFalse(new File(root + "game_res/3rd/downloading/" + GAME_LIB + ".cfg").exists());
        assertEquals(GAME_LIB + ".cfg", prefs("extractInfo").getString("components", null));
        // The server logs every request path, so joining them lets one substring check find the
        // statistics report.
        assertTrue(String.join(" ", AppStart.server.requests).contains("/statistics.php?action=2"));
    }

    @Test
    public void patchTurnsTheInstalledGameIntoTheNewVersion() throws Exception {
        // The patch entry's omd5 must equal the MD5 of the installed version 1, or the patch has
        // nothing valid to apply to.
        installVersion1();
        GameDetail detail = serverEntry(false);
        assertTrue(detail.patch);
        assertEquals(md5(jar()), detail.omd5);
        DownloadComponentService.startDownload(app, detail);
        await(() -> progressed(100));
        assertEquals(detail.nmd5, md5(jar()));
        // Both the temporary _new.jar and the downloaded patch file must be removed once the
        // patched jar is in place.
        assertFalse(new File(root + "game_res/3rd/jar/" + GAME_LIB + "_new.jar").exists());
        assertFalse(new File(detail.savePath).exists());
    }

    @Test
    public void checkWithoutAGameFetchesAppAndGameUpdates() throws Exception {
        installVersion1();
        File shellJar = new File("/data/data/" + AppStart.PKG + "/.platformcache/tmp/shell/shell.jar");
        // The shell jar is deleted first, so its return proves that the check fetched it.
        shellJar.delete();
        AppStart.deliver(new Intent(AppStart.PKG + ".action.gameverchk"));
        File apk = new File(root + "apk/open-2.apk");
        // The wait ends only when all three jobs are done, whatever order they finish in: the game
        // jar, the APK and the shell version.
        await(() -> progressed(100) && "finished".equals(prefs("kxqp").getString("apkDownloadStatusOpen", null))
                && "2".equals(prefs("shell").getString("currentShellVersion", null)));
        assertEquals(md5(new File(SERVER, GAME_LIB + "-2.jar")), md5(jar()));
        assertEquals(md5(new File(SERVER, "open-2.apk")), md5(apk));
        assertTrue(shellJar.exists());
        assertTrue(prefs("shell").getBoolean("updating", false));

        shellJar.delete();
        // Counting earlier fetches of shell.zip lets the wait below tell this request apart from
        // the one made by the check above.
        int fetched = java.util.Collections.frequency(AppStart.server.requests, "/files/shell.zip");
        // An MD5 of 0123 cannot match any file, so this shell download for version 3 must be
        // rejected after the fetch.
        AppStart.deliver(new Intent(AppStart.PKG + DownloadService.ACTION_DLOADSVC).putExtra("filename", "shell.zip")
                .putExtra("filepath", root + "apk").putExtra("md5", "0123").putExtra("type", "shell").putExtra("version", "3")
                .putExtra("urlpath", "http://127.0.0.1:" + AppStart.server.port() + "/files/shell.zip"));
        // The rejection comes after the request, so the wait also needs the service to be idle
        // again.
        await(() -> java.util.Collections.frequency(AppStart.server.requests, "/files/shell.zip") > fetched
                && !AppStart.service.get().isBusy());
        // After the mismatch, the shell jar is not recreated, the .dload part is removed and the
        // recorded shell version stays 2.
        assertFalse(shellJar.exists());
        assertFalse(new File(root + "apk/shell.zip.dload").exists());
        assertEquals("2", prefs("shell").getString("currentShellVersion", null));
    }

    @Test
    public void apkDownloadResumesAndOffersTheInstallNotification() throws Exception {
        File full = new File(SERVER, "open-2.apk");
        File apk = new File(root + "apk/open-2.apk");
        apk.getParentFile().mkdirs();
        // Only the first 1000 bytes are written, so the service has a part file to resume from;
        // the final MD5 match shows that the rest was appended.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(Files.readAllBytes(full.toPath()), 0, 1000);
        }
        Intent intent = new Intent(AppStart.PKG + DownloadService.ACTION_DLOADSVC);
        intent.putExtra("filename", "open-2.apk").putExtra("filepath", apk.getParent())
                .putExtra("urlpath", "http://127.0.0.1:" + AppStart.server.port() + "/files/open-2.apk")
                .putExtra("md5", md5(full)).putExtra("type", "apk").putExtra("version", "2");
        AppStart.deliver(intent);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals(md5(full), md5(apk));
        // A condition that is never true turns this into a plain wait, so the permission change
        // and the finish broadcast can settle before they are checked.
        AppStart.runUntil(() -> false, 300);
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(Files.getPosixFilePermissions(apk.toPath().getParent()).contains(PosixFilePermission.OTHERS_WRITE));
        assertEquals("finished", prefs("kxqp").getString("apkDownloadStatusOpen", null));
        // FINISH_INTENT must carry the version given in the start intent.
        Intent finished = lastBroadcast(app, DownloadService.FINISH_INTENT);
        assertEquals("2", finished.getStringExtra(DownloadService.VERSION));
    }

    @Test
    public void domainCheckStoresTheSpareDomainThenTheIdleServiceEnds() throws Exception {
        // Clearing the spare domain means the value awaited below can only come from this check.
        prefs("domain").edit().putString("spareDomainOpen", "").commit();
        AppStart.deliver(new Intent(AppStart.PKG + BGService.ACT_BACKUP_DOMAIN_CHK));
        await(() -> "127.0.0.1:80".equals(GameUtil.getSpareDomain(app)));
        // Once idle, the service first asks the app to unbind and only later kills its process,
        // which is why the first kill check must still be false.
        await(() -> lastBroadcast(app, AppStart.PKG + ".action.unbindreq") != null);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void workKeepsTheServiceAliveUntilItsLastRemove() throws Exception {
        BGService service = AppStart.service.get();
        // A null intent still returns START_STICKY and leaves the service idle.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertFalse(service.isBusy());
        Object work = new Object();
        // The object is registered twice, by add and by addMsg with code 7, and remove undoes only
        // the first, so eleven idle seconds must pass with no unbind request and no kill.
        service.add(work);
        service.addMsg(work, 7);
        service.remove(work);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppStart.runUntil(() -> false, 300);
        assertNull(lastBroadcast(app, AppStart.PKG + ".action.unbindreq"));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Removing the message registration, here twice, lets the service end: it kills its
        // process and sends the unbind request.
        service.removeMsg(work, 7);
        service.removeMsg(work, 7);
        await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNotNull(lastBroadcast(app, AppStart.PKG + ".action.unbindreq"));
    }

    @Test
    public void updateMadeWhileTheGameRunsIsConveyedOnceTheAppLeavesTheFront() throws Exception {
        installVersion1();
        // With runningGameId set, the patched jar goes to ready/ and the installed version 1 stays
        // untouched.
        prefs("gameInfo").edit().putString("runningGameId", "20000").commit();
        DownloadComponentService.startDownload(app, serverEntry(false));
        await(() -> progressed(100));
        File ready = new File(root + "game_res/3rd/ready/jar/" + GAME_LIB + ".jar");
        assertTrue(ready.exists());
        assertEquals(md5(new File(SERVER, GAME_LIB + "-1.jar")), md5(jar()));
        // Eleven minutes of main-looper time let the service move the ready jar into place, clear
        // the running mark and set selfKill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertFalse(ready.exists());
        assertEquals(md5(new File(SERVER, GAME_LIB + "-2.jar")), md5(jar()));
        assertNull(prefs("gameInfo").getString("runningGameId", null));
        assertTrue(prefs("gameInfo").getBoolean("selfKill", false));
    }
}
