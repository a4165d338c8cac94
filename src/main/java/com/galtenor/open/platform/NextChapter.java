/*
 * An activity driven by broadcasts. The Download action brings the server and local GameDetail and
 * starts the download. Progress and error broadcasts for that gameId from DownloadComponentService
 * then move the bar. Completion, failure or lack of space ends in startGame, which passes a jar
 * path to the KXQP launcher and finishes the activity. The layout, texts and ids are looked up by
 * name at runtime through getIdentifier.
 */
package com.galtenor.open.platform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.open.DownloadComponentService;
import com.galtenor.open.GameDetail;
import com.galtenor.open.GameUtil;
import com.galtenor.open.KXQP;
import com.galtenor.open.VersionManager;

/**
 * The game download screen: it downloads or updates the game the launcher sends it, shows the
 * progress, and starts the game through the launcher when it is installed.
 */
public class NextChapter extends Activity {
	private static final String TAG = "NextChapter";
	private TextView text;
	private ProgressBar progressBar;
	/**
	 * The server entry being fetched. It stays null until the Download broadcast, so progress and
	 * error broadcasts that come earlier are ignored.
	 */
	private GameDetail detail;
	/**
	 * The installed version, if any. It is started instead when the download cannot run or fails.
	 */
	private GameDetail localDetail;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String pkgName = getPackageName();
			Log.d(TAG, "onReceive action = " + action);
			// The Download intent must carry a non-null detail. Its savePath is null when
			// queryDlList found no root with room.
			if (action.equals(pkgName + ".action.NextChapter.Download")) {
				detail = (GameDetail) intent.getSerializableExtra("detail");
				localDetail = (GameDetail) intent.getSerializableExtra("localDetail");
				Log.d(TAG, "dlType=" + intent.getStringExtra("dlType") + ", gameId=" + detail.gameId);
				if (detail.savePath != null) {
					DownloadComponentService.startDownload(NextChapter.this, detail);
					return;
				}
				// no storage has room: recorded for the launcher's space-error dialog at its next start
				getSharedPreferences("downloadError", Context.MODE_PRIVATE).edit().putInt("spaceError", 1).putLong("size", detail.size)
						.putString("forceUpdate", detail.forceUpdate).commit();
				Toast.makeText(NextChapter.this, getResources().getIdentifier("not_enought_space", "string", pkgName), Toast.LENGTH_LONG).show();
				startGame(localDetail == null ? null : localDetail.savePath);
			} else if (detail != null && detail.gameId.equals(intent.getStringExtra(DownloadComponentService.GAMEID))) {
				if (action.equals(pkgName + DownloadComponentService.PROGRESS_INTENT)) {
					int progress = intent.getIntExtra(DownloadComponentService.PROGRESS, 0);
					// Progress arrives as a percentage and is scaled to the bar's max: 40 with max
					// 1000 sets 400, and the integer division rounds down.
					progressBar.setProgress(progressBar.getMax() * progress / 100);
					if (progress == 100) {
						// At 100 the cfg is read back from disk, so the game starts from wherever
						// the service installed it. If none is found, the screen just closes.
						GameDetail installed = VersionManager.getInstance().getLocalGames().get(detail.gameId);
						startGame(installed == null ? null : installed.savePath);
					}
				} else {
					// Any other action reaching here is the error broadcast. Its message is shown
					// before falling back to the installed version.
					Toast.makeText(NextChapter.this, intent.getStringExtra(DownloadComponentService.ERROR), Toast.LENGTH_LONG).show();
					startGame(localDetail == null ? null : localDetail.savePath);
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = getPackageName();
		setContentView(getResources().getIdentifier("first_start", "layout", packageName));
		text = (TextView) findViewById(getResources().getIdentifier("text_first", "id", packageName));
		text.setText(getResources().getIdentifier("downloading", "string", packageName));
		progressBar = (ProgressBar) findViewById(getResources().getIdentifier("firstProgressBar", "id", packageName));
		IntentFilter filter = new IntentFilter();
		filter.addAction(packageName + ".action.NextChapter.Download");
		filter.addAction(packageName + DownloadComponentService.PROGRESS_INTENT);
		filter.addAction(packageName + DownloadComponentService.ERROR_INTENT);
		// Registered for the screen's whole life, since the Download broadcast itself arrives
		// through this receiver.
		registerReceiver(receiver, filter);
	}

	/** Hands the game jar to the launcher, when there is one, and closes this screen. */
	private void startGame(String path) {
		Log.d(TAG, "startGame path=" + path);
		// The launcher activity is taken from GameUtil and cast to KXQP. With no jar or no
		// launcher, the screen closes without starting anything.
		KXQP launcher = (KXQP) GameUtil.getIntance().getGameActivity();
		if (path != null && launcher != null) {
			Intent intent = new Intent();
			intent.putExtra("extra.apk.path", path);
			launcher.startThirdPartyGame(intent);
		}
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
