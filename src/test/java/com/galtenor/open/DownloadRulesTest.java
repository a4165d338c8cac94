/*
 * Checks the rules a game download depends on: a part file is resumed, a part longer than the
 * whole file is thrown away, an entry downloaded on mobile data fails, and each of three MD5
 * checks stops the install with its own error name. Every failure case goes through
 * startAndAwaitError. It starts the download, waits until reported sees the error name, then lets
 * the remaining work run before the file checks.
 */
package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** The rules a game download rests on: resume, restart, and each MD5 check. */
public class DownloadRulesTest extends AppTest {

    private void startAndAwaitError(GameDetail detail, String error) throws Exception {
        DownloadComponentService.startDownload(app, detail);
        await(() -> reported(error));
        AppStart.runUntil(() -> false, 300);
    }

    @Test
    public void partDownloadResumesAndAnOverlongOneIsDropped() throws Exception {
        GameDetail detail = serverEntry(true);
        byte[] full = Files.readAllBytes(new File(SERVER, GAME_LIB + "-2.jar").toPath());
        File dload = new File(detail.savePath);
        dload.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dload)) {
            // The first 200 bytes of version 2 form a part file, and the matching MD5 afterwards
            // shows that the rest was appended.
            out.write(full, 0, 200);
        }
        DownloadComponentService.startDownload(app, detail);
        // the download's work ends after its last progress; a second start before that is dropped
        await(() -> progressed(100) && !AppStart.service.get().isBusy());
        assertEquals(detail.nmd5, md5(jar()));

        // Writing the jar twice makes the part longer than the whole file, which must fail and
        // delete the part.
        try (FileOutputStream out = new FileOutputStream(dload)) {
            out.write(full);
            out.write(full);
        }
        startAndAwaitError(detail, "Download_Error");
        assertFalse(dload.exists());
    }

    @Test
    public void wifiOnlyDownloadOnMobileDataFailsAndRecordsTheNetwork() throws Exception {
        AppStart.setNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        GameDetail detail = serverEntry(true);
        // The test relies on bit 4 of this entry's flag being clear.
        assertEquals(0, detail.flag & 4);
        startAndAwaitError(detail, "Download_Error");
        String userInfo = new String(Files.readAllBytes(new File(root + "game_res/userinfo.cfg").toPath()));
        // The failure is recorded in userinfo.cfg as exactly this single line.
        assertEquals("<info downloadstatus=\"2\"/>\n", userInfo);
        assertFalse(jar().exists());
    }

    @Test
    public void eachMd5MismatchStopsTheInstall() throws Exception {
        GameDetail detail = serverEntry(true);
        // A wrong dmd5 must remove the part file and the downloading config, and must install no
        // jar.
        detail.dmd5 = "0123";
        startAndAwaitError(detail, "MD5_mismatch");
        assertFalse(new File(detail.savePath).exists());
        assertFalse(new File(root + "game_res/3rd/downloading/" + GAME_LIB + ".cfg").exists());
        assertFalse(jar().exists());

        installVersion1();
        GameDetail patch = serverEntry(false);
        // A wrong nmd5 keeps version 1 installed and removes the temporary _new.jar.
        patch.nmd5 = "4567";
        startAndAwaitError(patch, "new_file_md5_mismatch");
        assertEquals(md5(new File(SERVER, GAME_LIB + "-1.jar")), md5(jar()));
        assertFalse(new File(root + "game_res/3rd/jar/" + GAME_LIB + "_new.jar").exists());

        patch = serverEntry(false);
        // Overwriting the installed jar makes its MD5 differ from the patch's omd5, which must
        // raise its own error while keeping the jar.
        Files.write(jar().toPath(), "another build".getBytes());
        startAndAwaitError(patch, "MD5_of_original_file_mismatch");
        assertTrue(jar().exists());
    }
}
