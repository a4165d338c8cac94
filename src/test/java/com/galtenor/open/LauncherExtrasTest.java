/*
 * Covers launcher jobs outside the main start path. Each test builds KXQP or NextChapter with
 * Robolectric and sends it the broadcasts or GameJNI calls the app uses. The jobs are tips shown
 * as toasts, the app-state broadcast that closes the launcher, bind and unbind requests, a
 * download refused for lack of space and prompted at the next start, the wait for a conveying
 * download process, and the rules checkApkIsOk applies to a downloaded APK. idle runs the main
 * looper, so posted broadcasts are handled before each assertion.
 */
package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtenor.open.platform.NextChapter;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What else the launcher does: tips, state, binding, the space prompt, the conveying wait, the APK check. */
public class LauncherExtrasTest extends AppTest {

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tipsShowAndTheAppStateClosesTheLauncher() throws Exception {
        KXQP kxqp = Robolectric.buildActivity(KXQP.class).create().get();
        // onShowTips is called off the main thread, so the toast is awaited rather than checked at
        // once.
        new Thread(() -> GameJNI.onShowTips("Saved")).start();
        await(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));

        Intent state = new Intent(AppStart.PKG + ".action.appstate");
        // State 2 with an empty apk extra must leave the launcher open, while state 3 must close
        // it.
        app.sendBroadcast(new Intent(state).putExtra("state", 2).putExtra("apk", ""));
        idle();
        assertFalse(kxqp.isFinishing());
        app.sendBroadcast(new Intent(state).putExtra("state", 3));
        idle();
        assertTrue(kxqp.isFinishing());
    }

    @Test
    public void bindAndUnbindRequestsReachTheService() {
        // mDownloadSrvConn is static and can outlive one activity, so it is reset before the
        // activity is built and the bind below is counted from nothing.
        ReflectionHelpers.setStaticField(KXQP.class, "mDownloadSrvConn", null);
        Robolectric.buildActivity(KXQP.class).create();
        app.sendBroadcast(new Intent(AppStart.PKG + ".action.bindreq"));
        idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // ids is set while the service is bound, and the unbind request clears it again.
        assertNotNull(ReflectionHelpers.getStaticField(KXQP.class, "ids"));
        app.sendBroadcast(new Intent(AppStart.PKG + ".action.unbindreq"));
        idle();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(ReflectionHelpers.getStaticField(KXQP.class, "ids"));
    }

    @Test
    public void downloadWithNoRoomIsRecordedThenPromptedAtTheNextStartThenTheGameStarts() throws Exception {
        NextChapter screen = Robolectric.buildActivity(NextChapter.class).setup().get();
        GameDetail detail = serverEntry(true);
        // as the server's list gives it when no storage has room for it
        detail.savePath = null;
        // Long.MAX_VALUE / 4, about 2.3e18 bytes, cannot fit any storage, and this same size must
        // be kept under downloadError.
        detail.size = Long.MAX_VALUE / 4;
        detail.forceUpdate = "0";
        app.sendBroadcast(new Intent(AppStart.PKG + ".action.NextChapter.Download").putExtra("detail", detail)
                .putExtra("dlType", "download"));
        idle();
        // The screen closes without starting any service, shows the no-space toast and records the
        // size for the next start.
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(string("not_enought_space"), ShadowToast.getTextOfLatestToast());
        assertEquals(detail.size, app.getSharedPreferences("downloadError", 0).getLong("size", 0));

        // The next launch turns the recorded error into the no-space dialog with
        // space_not_enough_error as its message.
        AppStart.launch();
        assertTrue(dialogTitled(string("not_enought_space")));
        assertEquals(string("space_not_enough_error"), String.valueOf(shadowOf(dialog()).getMessage()));
        ((CheckBox) shadowOf(dialog()).getView()).performClick();
        assertTrue(app.getSharedPreferences("prompt", 0).getBoolean("spaceError", false));
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> !sdkCalls("startApp").isEmpty());
        assertTrue(sdkCalls("startApp").get(0).startsWith("startApp " + jar().getPath()));
    }

    @Test
    public void startWaitsForTheConveyingServiceThenStartsTheConveyedGame() throws Exception {
        firstStart();
        File readyJar = readyVersion2(root);
        // With conveying set and a :download process of this app listed as running, the launch
        // shows loading_pls_wait and then starts version 2 moved in from ready/.
        prefs("gameInfo").edit().putBoolean("conveying", true).commit();
        ActivityManager.RunningAppProcessInfo download = new ActivityManager.RunningAppProcessInfo(
                AppStart.PKG + ":download", android.os.Process.myPid() + 1, new String[] {AppStart.PKG});
        download.uid = android.os.Process.myUid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(download));

        KXQP kxqp = AppStart.launch();
        // The count is 2 because firstStart already made one startApp call.
        await(() -> sdkCalls("startApp").size() == 2);
        TextView text = kxqp.findViewById(app.getResources().getIdentifier("text_first", "id", AppStart.PKG));
        assertEquals(string("loading_pls_wait"), text.getText().toString());
        assertEquals(md5(new File(SERVER, GAME_LIB + "-2.jar")), md5(jar()));
        assertFalse(readyJar.exists());
    }

    @Test
    public void downloadedApkIsOkOnlyWithItsMd5AndANewerVersion() throws Exception {
        KXQP kxqp = Robolectric.buildActivity(KXQP.class).get();
        File apk = new File(SERVER, "open-2.apk");
        String md5 = md5(apk);
        // Each row is type, MD5, version and expected result. With a matching or empty MD5 and
        // version 2, apk, no type and main all pass. Version 1, a wrong MD5, the shell type or a
        // null version with apk all fail. zip passes with a null version but fails with a wrong
        // MD5.
        Object[][] cases = {{"apk", md5, "2", true}, {"apk", "", "2", true}, {null, md5, "2", true},
                {"apk", md5, "1", false}, {"apk", "0123", "2", false}, {"shell", md5, "2", false}, {"apk", md5, null, false},
                {"zip", md5, null, true}, {"main", md5, "2", true}, {"zip", "0123", "2", false}};
        for (Object[] c : cases) {
            boolean ok = ReflectionHelpers.callInstanceMethod(kxqp, "checkApkIsOk",
                    ClassParameter.from(String.class, c[0]), ClassParameter.from(String.class, apk.getPath()),
                    ClassParameter.from(String.class, c[1]), ClassParameter.from(String.class, c[2]));
            // The row itself is the assertion message, so a failure names its case.
            assertEquals(Arrays.toString(c), c[3], ok);
        }
    }
}
