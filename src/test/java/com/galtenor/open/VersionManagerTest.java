/*
 * Checks VersionManager's file and server rules. These include the .cfg round trip and its refusal
 * to overwrite, the config read from the APK, choosing a storage root by free space, and moving a
 * ready update into place only while its game is not running. They also cover reading the app
 * update back through KXQP and the server choosing between a patch and the full package. All tests
 * share the one VersionManager singleton.
 */
package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.params.BasicHttpParams;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The version, config and update-server rules the jobs rest on. */
public class VersionManagerTest extends AppTest {
    private final VersionManager vm = VersionManager.getInstance();

    @Test
    public void cfgReadsBackAsWrittenAndDefaultsItsJar() throws Exception {
        String path = root + "game_res/3rd/downloading/" + GAME_LIB + ".cfg";
        GameDetail d = new GameDetail("20000", GAME_LIB, "Game", "http://x/y", root + "y.dload", null, 42L, "3", "1", "1",
                "0", true, "a", "b", "c", true, 4);
        // The three-argument call with true writes every field; the two-argument call below leaves
        // an existing file's version at "3".
        vm.generateCfgFile(path, d, true);
        GameDetail back = vm.parseLocalConfig(path);
        assertEquals(path, back.cfgPath);
        assertEquals(d.savePath, back.savePath);
        assertEquals(42L, back.size);
        assertEquals("3", back.version);
        assertTrue(back.patch && back.autodl);
        // Four fields compared at once as "abc4".
        assertEquals("a" + "b" + "c" + 4, back.omd5 + back.nmd5 + back.dmd5 + back.flag);

        d.version = "4";
        vm.generateCfgFile(path, d);
        assertEquals("3", vm.parseLocalConfig(path).version);
        assertNull(vm.parseLocalConfig(root + "missing.cfg"));

        // Reads the config carried inside the APK; it describes version 1 of the jar for game
        // 20000.
        GameDetail inApk = vm.parseInApkConfig(app.getApplicationInfo().sourceDir);
        assertEquals(new File(SERVER, GAME_LIB + "-1.jar").length(), inApk.size);
        assertEquals("20000", inApk.gameId);
        File carried = new File(root + "game_res/3rd/config/" + GAME_LIB + ".cfg");
        carried.getParentFile().mkdirs();
        // With the APK's config copied to where the extracted files go, its savePath resolves to
        // the jar, and getLocalGames finds it under the game id.
        Files.copy(new File("src/main/assets/extract/3rd/config/" + GAME_LIB + ".cfg").toPath(), carried.toPath());
        assertEquals(jar().getPath(), vm.parseLocalConfig(carried.getPath()).savePath);
        assertEquals(jar().getPath(), vm.getLocalGames().get("20000").savePath);
    }

    @Test
    public void rootIsTheFirstStorageWithRoom() {
        // The argument is the free space needed. 0 gives the first storage and Long.MAX_VALUE
        // gives none, so null. With external storage removed, the root falls back to the app's
        // internal folder.
        assertEquals(root, vm.getAppRootDir(0));
        assertEquals(root, vm.getAppRootDir());
        assertNull(vm.getAppRootDir(Long.MAX_VALUE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("/data/data/" + AppStart.PKG + "/", vm.getAppRootDir(0));
    }

    @Test
    public void readyUpdateMovesIntoPlaceOnlyWhileItsGameIsNotRunning() throws Exception {
        File readyJar = readyVersion2(root);
        prefs("gameInfo").edit().putString("runningGameId", "20000").commit();
        // While 20000 is running, neither the per-game call nor the no-argument call moves the
        // ready jar.
        vm.convey("20000");
        vm.convey();
        assertTrue(readyJar.exists());

        prefs("gameInfo").edit().remove("runningGameId").commit();
        // A ready update is moved only by a call for its own game id.
        vm.convey("20001");
        assertTrue(readyJar.exists());
        vm.convey("20000");
        assertFalse(readyJar.exists());
        // Once moved, the jar holds version 2's bytes, the local entry at the jar path says
        // version 2, and conveying has finished.
        assertEquals(md5(new File(SERVER, GAME_LIB + "-2.jar")), md5(jar()));
        GameDetail placed = vm.getLocalGames().get("20000");
        assertEquals(jar().getPath(), placed.savePath);
        assertEquals("2", placed.version);
        assertFalse(vm.isConveying());
    }

    @Test
    public void appUpdateIsStoredAsTheLauncherReadsIt() throws Exception {
        List<OTAUpdateInfo> list = vm.queryUpdateInfo(new BasicHttpParams());
        assertEquals("apk", list.get(0).type);
        assertEquals("shell", list.get(1).type);
        KXQP kxqp = Robolectric.buildActivity(KXQP.class).get();
        // getUpdateInfo is private, so it is called by reflection; the stored entry must match the
        // apk entry the server sent.
        OTAUpdateInfo stored = ReflectionHelpers.callInstanceMethod(kxqp, "getUpdateInfo");
        File apk = new File(SERVER, "open-2.apk");
        assertEquals(list.get(0).url, stored.url);
        assertEquals("2", stored.version);
        assertEquals(String.valueOf(apk.length()), stored.size);
        assertEquals(md5(apk), stored.md5);
        assertFalse(stored.force);

        // The stored form is "key=value" pairs split by ";"; with no url pair, url reads back as
        // null.
        prefs("updateInfo").edit().putString("updateInfoOpen", "version=3;force=true").commit();
        stored = ReflectionHelpers.callInstanceMethod(kxqp, "getUpdateInfo");
        assertEquals("3", stored.version);
        assertTrue(stored.force);
        assertNull(stored.url);

        // Nothing is expected to listen on port 1, so both queries give empty lists rather than
        // throwing.
        prefs("domain").edit().putString("spareDomainOpen", "127.0.0.1:1").commit();
        assertTrue(vm.queryUpdateInfo(new BasicHttpParams()).isEmpty());
        assertTrue(vm.queryDlList(0).isEmpty());
    }

    @Test
    public void gameListOffersAPatchOnlyForTheMatchingInstalledJar() throws Exception {
        installVersion1();
        // The installed version 1 jar matches the patch's source, so the server offers the 1-2
        // patch with that jar's MD5 as omd5, and the update prefs record version 2 and level 1.
        GameDetail patch = serverEntry(false);
        assertTrue(patch.url.endsWith(GAME_LIB + "-1-2.patch"));
        assertEquals(md5(jar()), patch.omd5);
        assertEquals(2, prefs("updateInfo").getInt("version", -1));
        assertEquals(1, prefs("updateInfo").getInt("level", -1));

        // Other bytes change the jar's MD5, so the full version 2 package is offered instead: not
        // a patch, with its download MD5 equal to the new MD5.
        Files.write(jar().toPath(), "another build".getBytes());
        GameDetail full = serverEntry(false);
        assertFalse(full.patch);
        assertEquals(full.nmd5, full.dmd5);
        assertEquals(new File(SERVER, GAME_LIB + "-2.jar").length(), full.size);
    }
}
