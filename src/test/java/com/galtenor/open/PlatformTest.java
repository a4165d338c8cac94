/*
 * Drives the two platform screens through Robolectric. The first test calls GameJNI.downloadNewApk
 * and checks the dialog it raises: the message with the size, the "don't ask again" box that
 * writes a preference, and the button labels. The other tests broadcast a Download intent to a
 * NextChapter screen. They then check the service start it makes, the progress it shows, the toast
 * shown when the MD5 doesn't match, and whether the game is started from the jar afterwards.
 */
package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.galtenor.open.platform.NextChapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The two platform screens: the prompt dialog and the game download screen. */
public class PlatformTest extends AppTest {

    @Test
    public void bigAppUpdateAsksWithItsSizeAndADontAskAgainBox() throws Exception {
        // The launcher activity is created but not resumed before the prompt is raised.
        Robolectric.buildActivity(KXQP.class).create();
        // Runs on its own thread so the test thread stays free to await the dialog. The size
        // "2097152" is 2 × 1024 × 1024 bytes, hence the 2.0 in the expected message.
        new Thread(() -> GameJNI.downloadNewApk("apk", "2", "http://127.0.0.1/files/open-2.apk", "2097152", false, "0123")).start();
        await(() -> dialogTitled(string("update_available")));
        AlertDialog dialog = dialog();
        assertEquals(String.format(string("update_available_update_hint_size"), 2.0), String.valueOf(shadowOf(dialog).getMessage()));
        // The dialog's custom view is the checkbox.
        CheckBox box = (CheckBox) shadowOf(dialog).getView();
        assertEquals(string("next_no_prompt"), box.getText().toString());
        // Ticking it is expected to store sdkUpdate=true in the "prompt" preferences.
        box.performClick();
        assertTrue(app.getSharedPreferences("prompt", 0).getBoolean("sdkUpdate", false));
        assertEquals(string("dl_update_background"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(string("button_cancel"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void downloadScreenDownloadsShowsProgressAndStartsTheGame() throws Exception {
        apk("AndroidManifest.xml", "none");
        Robolectric.buildActivity(KXQP.class).create();
        // setup runs the activity through resume, so the screen's receiver is registered before
        // the broadcast goes out.
        NextChapter screen = Robolectric.buildActivity(NextChapter.class).setup().get();
        GameDetail detail = serverEntry(true);
        app.sendBroadcast(new Intent(AppStart.PKG + ".action.NextChapter.Download").putExtra("detail", detail)
                .putExtra("dlType", "download"));
        // Runs the main looper so the broadcast reaches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(AppStart.PKG + ".action.gameverchk", start.getAction());
        assertEquals(detail.url, start.getStringExtra(DownloadComponentService.URL));
        assertEquals(detail.dmd5, start.getStringExtra(DownloadComponentService.DMD5));
        assertEquals(detail.savePath, start.getStringExtra(DownloadComponentService.SAVEPATH));

        ProgressBar bar = screen.findViewById(app.getResources().getIdentifier("firstProgressBar", "id", AppStart.PKG));
        app.sendBroadcast(new Intent(PROGRESS).putExtra(DownloadComponentService.GAMEID, "20000")
                .putExtra(DownloadComponentService.PROGRESS, 50));
        shadowOf(Looper.getMainLooper()).idle();
        // Half of getMax holds for any maximum the layout sets, since the broadcast reports 50.
        assertEquals(bar.getMax() / 2, bar.getProgress());
        await(() -> screen.isFinishing());
        // The Bundle's text varies, so only the part before " Bundle" is compared.
        assertEquals("startApp " + jar().getPath(), sdkCalls("startApp").get(0).split(" Bundle")[0]);
    }

    @Test
    public void downloadErrorIsShownThenTheLocalGameStartsOrTheScreenCloses() throws Exception {
        apk("AndroidManifest.xml", "none");
        Robolectric.buildActivity(KXQP.class).create();
        GameDetail local = new GameDetail("20000", "1", "1", "1", "Game", GAME_LIB, 0);
        local.savePath = jar().getPath();
        // First with no local game, then with the local jar.
        for (GameDetail localDetail : new GameDetail[] {null, local}) {
            ActivityController<NextChapter> controller = Robolectric.buildActivity(NextChapter.class).setup();
            NextChapter screen = controller.get();
            GameDetail detail = serverEntry(true);
            // "0123" can't match the file served, so each run ends with the MD5_mismatch toast.
            detail.dmd5 = "0123";
            app.sendBroadcast(new Intent(AppStart.PKG + ".action.NextChapter.Download").putExtra("detail", detail)
                    .putExtra("localDetail", localDetail).putExtra("dlType", "update"));
            await(() -> screen.isFinishing());
            assertEquals(string("MD5_mismatch"), ShadowToast.getTextOfLatestToast());
            // Destroying each screen keeps it from receiving the next run's broadcast.
            controller.destroy();
        }
        // Only the run that has a local game starts it, from the jar.
        assertEquals(1, sdkCalls("startApp").size());
        assertTrue(sdkCalls("startApp").get(0).startsWith("startApp " + jar().getPath()));
    }
}
