/*
 * Runs the launcher screen that readies an embedded game package, checks for updates and then
 * starts the game through GameSdk. onCreate checks the config found inside the installed package
 * against configs already on storage and, when none fits, starts an ExtractThread that unpacks
 * into game_res on external or internal storage. The first onResume starts a worker thread that
 * waits on GameUtil.extractSync for that extraction. The worker then picks between downloading an
 * update, handing off to the NextChapter activity, or starting the game. Broadcast receivers, a
 * main-thread Handler and two delayed Runnables tie the download service, dialogs and lifecycle
 * together, and onDestroy either pre-starts the game or ends the process.
 */
package com.galtenor.open;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.GameSdk;
import com.galtenor.open.platform.NextChapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The lifecycle flags started, mStateSaved and mStatePaused decide in onResume whether to run the
 * launch flow, finish after 10 s, or report state 2 and finish after 200 ms.
 */
public class KXQP extends Activity {
    private static final String ACTION_APP_STATE;

    private static final boolean DEBUG = false;
    /**
     * Static, so one binding to the download service is shared by every instance in the process;
     * bindBG binds only while this is null and unbindBG sets it back to null.
     */
    private static ServiceConnection mDownloadSrvConn;

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect or unbind, so it is null
     * until the bind completes.
     */
    private static IDownloadComponent ids;
    public static final Object querySync = new Object();
    /**
     * Created at most once per process by the onResume worker and kept across activity instances;
     * that worker stops and then restarts watching on each first resume.
     */
    static FileListener gameResListener = null;
    static FileListener gameJarListener = null;
    private final String TAG = "KXQP";
    /**
     * Holds the forced-update flag from the last showDownLoadDialog call; the download receiver
     * reads it to decide whether a failed or cancelled download should also finish the activity.
     */
    private boolean isNeedUpdate = false;
    private BroadcastReceiver bgReceiver;
    private OTAUpdateInfo updateInfo;
    private ProgressDialog downloadProgress;
    private Dialog downloadDialog;
    private Dialog exitDialog;
    private Dialog downLoadResDialog;
    private Toast toast;
    private Dialog notEnoughSpaceDialog;
    private Dialog notEnoughSpaceErrorDialog;
    private ProgressDialog progressDlg;
    private Dialog errorQuitDialog;
    /**
     * True once onResume has run the launch flow in this instance; it is restored from the saved
     * bundle, so a recreated activity goes straight to the finish branches in onResume.
     */
    private boolean started;
    /**
     * Set when state was saved or restored; together with mStatePaused it picks the 200 ms finish
     * path instead of the 10 s one in onResume.
     */
    private boolean mStateSaved;
    /**
     * Set only by mPauseCallback, which runs 100 ms after onSaveInstanceState or 3 s after
     * onPause.
     */
    private boolean mStatePaused;
    private final VersionManager vm;
    /**
     * Config parsed from the installed package in onCreate; null means no extraction was started,
     * so the worker threads skip waiting on extractSync.
     */
    GameDetail inapk;
    private AlertDialog networkWarning;
    private GameSdk gameSdk;

    /**
     * Receivers, the handler and both Runnables are built here instead of in field initializers,
     * so they exist before onCreate registers or uses them. The no-argument Handler attaches to
     * the looper of the constructing thread, which for an activity is the main thread.
     */
    public KXQP() {
        downloadProgress = null;
        downloadDialog = null;
        exitDialog = null;
        downLoadResDialog = null;
        toast = null;
        notEnoughSpaceDialog = null;
        notEnoughSpaceErrorDialog = null;
        progressDlg = null;
        errorQuitDialog = null;
        started = false;
        mStateSaved = false;
        mStatePaused = false;
        vm = VersionManager.getInstance();
        inapk = null;
        networkWarning = null;
        bgReceiver = new BroadcastReceiver() {

            // Lets other components ask this activity to bind or unbind the download service by
            // sending the package-prefixed bindreq or unbindreq action.
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(getPackageName() + ".action.bindreq"))
                    bindBG();
                else
                if (action.equals(getPackageName() + ".action.unbindreq"))
                    unbindBG();
            }

        };
        stateReceiver = new BroadcastReceiver() {

            // Handles the package-prefixed appstate broadcast and finishes the activity only for
            // certain state and error combinations.
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String pkgName = context.getPackageName();
                Log.d("KXQP", "onReceive action = " + action);
                if (action.equals(pkgName + ".action.appstate")) {
                    String apkPath = intent.getStringExtra("apk");
                    // A missing state extra defaults to -1, and the check below ignores any
                    // negative state.
                    int state = intent.getIntExtra("state", -1);
                    int error = intent.getIntExtra("error", 0);
                    Log.d("KXQP", "onReceive apkPath = " + apkPath + ", state = " + state + ", error=" + error);
                    boolean stop = false;
                    if (state >= 0) {
                        if (state == 1) {
                            // For state 1 only error value 1 stops the activity; other error codes
                            // leave it running.
                            if (error != 0 && error == 1)
                                stop = true;
                        } else
                        if (state == 2) {
                            // State 2 stops the activity only when the apk extra is a non-empty
                            // path.
                            if (apkPath != null && apkPath.length() > 0)
                                stop = true;
                        } else
                        if (state == 3) {
                            // State 3 always stops; states above 3 pass through with stop still
                            // false.
                            stop = true;
                        }
                        if (stop) {
                            finish();
                        }
                    }
                }
            }

        };
        receiver = new BroadcastReceiver() {

            // Receives the download service's finished, error and progress broadcasts on the main
            // thread.
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.galtenor.open.download.finished")) {
                    // Both download dialogs are hidden, not dismissed, so the same objects can be
                    // shown again later.
                    if (downloadProgress != null && downloadProgress.isShowing())
                        downloadProgress.hide();
                    if (downloadDialog != null && downloadDialog.isShowing())
                        downloadDialog.hide();
                    // Nothing happens while the default game is running, and a finished file is
                    // only handled when isDownloadedApk confirms its directory is one of the two
                    // apk directories and its name has no path parts.
                    if (!vm.gameRunning(GameConfig.DEF_GAMEID) && isDownloadedApk(intent.getStringExtra("filepath"), intent.getStringExtra("filename"))) {
                        String fileName = intent.getStringExtra("filepath") + File.separator + intent.getStringExtra("filename");
                        String url = intent.getStringExtra("urlpath");
                        String md5 = intent.getStringExtra("md5");
                        String type = intent.getStringExtra("type");
                        String version = intent.getStringExtra("version");
                        // checkApkIsOk fails on an md5 mismatch or on an apk whose version is not
                        // newer than the installed one; in that case the stored download status is
                        // cleared and the file is deleted before offering a retry.
                        if (checkApkIsOk(type, fileName, md5, version)) {
                            Log.d("KXQP", "fileName=" + fileName + ",isNeedUpdate=" + isNeedUpdate + ", type = " + type);
                            if (type.equals("apk")) {
                                showInstallDialog(type, version, url, 0, isNeedUpdate, md5);
                            }
                        } else {
                            // Clearing the whole kxqp preferences file drops
                            // apkDownloadStatusOpen, so a later showDownLoadDialog starts a fresh
                            // download instead of reusing this file.
                            getSharedPreferences("kxqp", Context.MODE_MULTI_PROCESS).edit().clear().commit();
                            File file = new File(fileName);
                            file.delete();
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(KXQP.this);
                            String packageName = getPackageName();
                            int resId = getResources().getIdentifier("ds_error_dload_failed", "string", packageName);
                            builder.setTitle(getResources().getString(resId));
                            resId = getResources().getIdentifier("do_you_want_to_retry", "string", packageName);
                            builder.setMessage(getResources().getString(resId));
                            resId = getResources().getIdentifier("button_ok", "string", packageName);
                            builder.setPositiveButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry restarts the service download with the same url, md5,
                                    // type and version captured from the finished broadcast.
                                    downLoadNewApk(url, md5, type, version);
                                    if (isNeedUpdate && (downloadProgress == null || !downloadProgress.isShowing())) {
                                        int resIdTemp = getResources().getIdentifier("downloading", "string", getPackageName());
                                        int resIdTemp2 = getResources().getIdentifier("please_wait", "string", getPackageName());
                                        downloadProgress = ProgressDialog.show(KXQP.this, getResources().getString(resIdTemp), getResources().getString(resIdTemp2), false, false);
                                    }
                                }

                            });
                            resId = getResources().getIdentifier("button_cancel", "string", packageName);
                            builder.setNegativeButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Cancelling a forced update finishes the activity; for an
                                    // optional one the user simply stays.
                                    if (isNeedUpdate)
                                        finish();
                                }

                            });
                            android.app.AlertDialog down = builder.create();
                            down.show();
                        }
                    }
                } else
                if (action.equals("com.galtenor.open.download.error")) {
                    // The service's error text is shown through the native tip path; a forced
                    // update then ends the activity because it cannot continue without it.
                    GameJNI.onShowTips(intent.getStringExtra("error"));
                    if (isNeedUpdate)
                        KXQP.this.finish();
                } else
                if (action.equals("com.galtenor.open.download.progress")) {
                    int progress = intent.getIntExtra("progress", 0);
                    Log.d("KXQP", "DownloadCompleteReceiver progress=" + progress);
                    // The percentage is passed to the handler as arg1, and the handler updates
                    // downloadProgress only while that dialog is showing.
                    Message msg = handler.obtainMessage();
                    msg.what = GameConfig.MSG_UPDATE_PROGRESS;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);
                }
            }

        };
        mProgressThread = null;
        stopProgress = false;
        firstText = null;
        firstProgressBar = null;
        // Placeholder maximum; showLoadingProgress replaces it with the progress bar's real
        // maximum before any progress message is scaled.
        totalFirstProgress = 300;
        loadingProgress = 0;
        // Seconds the simulated loading bar runs; showLoadingProgress sets it to 8 on a first
        // start and 4 otherwise.
        firstReadyTime = 30;
        INFO_SEPERATOR = ";";
        handler = new Handler() {

            // Dispatches work posted from worker threads and receivers onto the main thread, since
            // dialogs and views may only be touched there.
            public void handleMessage(Message msg) {
                
                switch (msg.what) {
                case GameConfig.MSG_SHOW_TIPS:
                    showTips((String)msg.obj);
                    break;

                // The message text is the download_progress string followed by the number and a
                // percent sign, for example 42 gives that text plus 42%.
                case GameConfig.MSG_UPDATE_PROGRESS:
                    if (downloadProgress != null && downloadProgress.isShowing()) {
                        downloadProgress.setProgress(msg.arg1);
                        int resId = getResources().getIdentifier("download_progress", "string", getPackageName());
                        downloadProgress.setMessage(getResources().getString(resId) + msg.arg1 + "%");
                    }
                    break;

                // arg1 equal to 1 marks a forced update, arg2 carries the size in bytes, and the
                // bundle carries the four strings that showDownLoadDialog needs.
                case GameConfig.MSG_DOWNLOAD_APK:
                    boolean isNeedUpdate = msg.arg1 == 1;
                    int size = msg.arg2;
                    Bundle b = msg.getData();
                    String type = b.getString("type");
                    String version = b.getString("version");
                    String url = b.getString("url");
                    String md5 = b.getString("md5");
                    showDownLoadDialog(type, version, url, size, isNeedUpdate, md5);
                    break;

                case GameConfig.MSG_EXIT_GAME:
                    showExitDialog();
                    break;

                // The sender must put a Long in obj; it is the required size in bytes passed to
                // the space dialog.
                case GameConfig.MSG_NOT_ENOUGH_SPACE:
                    showNotEnoughSpaceDialog(((Long)msg.obj).longValue());
                    break;

                // Reached 50 ms after a user declines or defers an update, or dismisses a
                // non-forced space error; it runs the launch flow that skips the update check.
                case GameConfig.MSG_START_AFTER_PLATFORM_UPDATE:
                    startThirdPartyGame();
                    break;

                case GameConfig.MSG_FIRST_START_PROGRESS:
                    if (!mProgressThread.isInterrupted()&&firstProgressBar != null){
                        // Scales the 0 to 100 percentage to the bar's maximum, for example max 300
                        // and 52 percent give 156; both views are hidden once the shared
                        // loadingProgress reaches 100.
                        firstProgressBar.setProgress(totalFirstProgress*msg.arg1/100);
                        if (loadingProgress == 100) {
                        	firstProgressBar.setVisibility(View.GONE);
                        	firstText.setVisibility(View.GONE);
                        }
                    }
                    break;

                case GameConfig.MSG_FIRST_START_PROGRESS_STOP:
                	// Setting stopProgress makes the progress thread return at its next 200 ms
                	// tick.
                	stopProgress = true;
                	if (null != firstText&&null != firstProgressBar) {
                		firstText.setVisibility(View.GONE);
                		firstProgressBar.setVisibility(View.GONE);
                	}
                    break;

                case GameConfig.MSG_SHOW_NO_NETWORK:
                	showNoNetworkDialog();
                    break;

                case GameConfig.MSG_SHOW_ERR_CONN_SVR:
                    // Both strings are looked up by name at run time, so the resources must exist
                    // in the package with exactly these names.
                    String infoTitle = getResources().getString(getResources().getIdentifier(
                    		"error", "string", getPackageName()));
                    String connectErr = getResources().getString(getResources().getIdentifier(
                    		"err_connect_to_server", "string", getPackageName()));
                    showErrorQuitDialog(infoTitle, connectErr);
                    break;

                case GameConfig.MSG_DELAY_START_SERVICE:
                    // Posted 10 s after the launch decision in onResume; any earlier pending copy
                    // is removed first, so only one service start is queued.
                    Intent downloadintent = new Intent(getPackageName() + ".action.gameverchk");
                    startService(downloadintent);
                    break;

                case GameConfig.MSG_SHOW_LOADING:
                	showLoadingProgress(false);
                    break;

                case GameConfig.MSG_CHK_DOMAIN:
                    // Follows the same 10 s delay and de-duplication as the game version check
                    // above.
                    Intent intent = new Intent(getPackageName() + ".action.dmchk");
                    startService(intent);
                    break;
                }
            
            }

        };
        // Marks the activity as paused, hides the loading views and makes the window background
        // transparent; it is posted 100 ms after state save or 3 s after pause.
        mPauseCallback = new Runnable() {

            public void run() {
                Log.d("KXQP", "PauseCallback");
                mStatePaused = true;
                if (firstText != null) {
                	firstText.setVisibility(View.GONE);
                }
                if (firstProgressBar != null) {
                	firstProgressBar.setVisibility(View.GONE);
                }
                getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

        };
        // Posted by onResume on its non-launch paths and removed in onPause and onDestroy, so it
        // finishes the activity only if no pause arrives within the delay.
        mFinishCallBack = new Runnable() {
            public void run() {
                Log.d("KXQP", "FinishCallBack: finish activity");
                KXQP.this.finish();
            }
        };

        
    }

    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver receiver;
    private android.widget.TextView firstText;
    private ProgressBar firstProgressBar;
    private int totalFirstProgress;
    /**
     * Written by the progress thread and read by the handler to decide when to hide the bar; it
     * starts at 0 and reaches 100 on the final tick.
     */
    private int loadingProgress;
    private int firstReadyTime;
	private Thread mProgressThread;
	private boolean stopProgress ;
	private final String INFO_SEPERATOR;
    
    Handler handler;
    /**
     * Binds once per process through the application context, so the binding is not tied to this
     * activity and stays until unbindBG runs.
     */
    private void bindBG() {
        if (mDownloadSrvConn == null) {
            mDownloadSrvConn = new ServiceConnection() {

                public void onServiceConnected(ComponentName name, IBinder service) {
                    KXQP.ids = IDownloadComponent.Stub.asInterface(service);
                    Log.d("KXQP", "onServiceConnected: ids = " + String.valueOf(ids));
                }

                public void onServiceDisconnected(ComponentName name) {
                    Log.d("KXQP", "onServiceDisconnected: ids = " + String.valueOf(ids));
                    ids = null;
                }

            };
            Intent downloadsrvintent = new Intent(getPackageName() + ".action.apkverchk");
            // BIND_AUTO_CREATE creates the service if needed; ids stays null until
            // onServiceConnected delivers the binder.
            getApplicationContext().bindService(downloadsrvintent, mDownloadSrvConn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Does nothing when no binding exists, so a duplicate unbind request cannot unbind twice.
     */
    private void unbindBG() {
        if (mDownloadSrvConn != null) {
            getApplicationContext().unbindService(mDownloadSrvConn);
            mDownloadSrvConn = null;
            ids = null;
        }
    }

    /**
     * Sets up receivers and the first-start shortcut, then decides whether an earlier extraction
     * can be reused or the embedded game must be extracted. It returns early when a usable
     * extracted copy is found. Otherwise it clears stale files and starts ExtractThread on
     * whichever storage has room. If neither has room, it shows the space dialog.
     */
    protected void onCreate(Bundle savedInstanceState) {
        GameUtil util = GameUtil.getIntance();
        util.setGameActivity(this);
        vm.setContext(this);
        Log.d("KXQP", "onCreate starts here savedInstanceState=" + savedInstanceState);
        ApplicationInfo applicationInfo = getApplicationInfo();
        String apk = applicationInfo.sourceDir;
        // MODE_MULTI_PROCESS is used from Honeycomb on so other processes of this package see the
        // same extractInfo and gameInfo values; older versions fall back to MODE_PRIVATE.
        SharedPreferences sharedPreferences = getSharedPreferences("extractInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences gisp = getSharedPreferences("gameInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String pkgName = getPackageName();
        // The preferences and package info above are read before super.onCreate; gameSdk must be
        // set right after it because notifyState below calls it.
        super.onCreate(savedInstanceState);
        gameSdk = GameSdk.getInstance();
        gameSdk.sdkInit(getApplicationContext(), util.getPkId());
        // The selfKill flag is read and then reset at once, so it affects only this one creation.
        boolean selfKilled = gisp.getBoolean("selfKill", false);
        gisp.edit().putBoolean("selfKill", false).commit();
        // A restored bundle is trusted only when the process was not self-killed; otherwise the
        // start is treated as fresh, reported as state 1, and any recorded running game id is
        // cleared.
        if (!selfKilled && savedInstanceState != null) {
            started = savedInstanceState.getBoolean("started");
            mStateSaved = true;
        } else {
            notifyState(1);
            gisp.edit().remove("runningGameId").commit();
        }
        // Deletes stale downloaded apks and old directories before any new download path is
        // chosen.
        checkOldApkAndDelete();
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galtenor.open.download.finished");
        intentFilter.addAction("com.galtenor.open.download.progress");
        intentFilter.addAction("com.galtenor.open.download.error");
        // All three receivers are registered here and unregistered in onDestroy, so their lifetime
        // matches this activity.
        registerReceiver(receiver, intentFilter);
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(pkgName + ".action.appstate");
        registerReceiver(stateReceiver, stateFilter);
        IntentFilter lbFilter = new IntentFilter();
        lbFilter.addAction(pkgName + ".action.bindreq");
        lbFilter.addAction(pkgName + ".action.unbindreq");
        registerReceiver(bgReceiver, lbFilter);
        // firstStartOpen defaults to true and is written false at once, so the shortcut check runs
        // only on the very first launch.
        boolean firstStart = sharedPreferences.getBoolean("firstStartOpen", true);
        util.setFirstStart(firstStart);
        if (firstStart) {
            sharedPreferences.edit().putBoolean("firstStartOpen", false).commit();
        	// isAddShortCut returns true on any lookup failure, in which case no shortcut
        	// broadcast is sent.
        	if(!isAddShortCut()){
                addShortCut();
        	}
        }
        // Stays 0 without external storage, which makes the external extraction target below
        // unreachable.
        long sdFree = 0L;
        if (util.hasExternalStorage()) {
            String path = GameJNI.getExternalStorageDirectory();
            sdFree = GameUtil.getFreeSpace(path);
        }
        inapk = vm.parseInApkConfig(apk);
        if (inapk != null) {
            String resExtracted = sharedPreferences.getString("resExtracted", null);
            String gid = null;
            String filename = sharedPreferences.getString("components", "");
            String resExtPath = null;
            GameDetail detail = null;
            // A stored extraction is only parsed when its config file still exists; otherwise
            // detail stays null and the directory search below may run.
            if (resExtracted != null && filename != null && (new File(resExtracted + "3rd/config/" + filename)).exists())
                detail = vm.parseLocalConfig(resExtracted + "3rd/config/" + filename);
            if (detail != null && detail.savePath != null) {
                File savedApk = new File(detail.savePath);
                // Deletes the stored config and apk when the game id or library changed, or when
                // version and level match but the apk size differs. The one exception is an
                // embedded size exactly 128 bytes larger than the stored file whose sdkAppCheck is
                // positive. For example, an embedded size of 1000 with a stored length of 872 is
                // kept only if sdkAppCheck returns more than 0.
                if (savedApk.exists() && (!inapk.gameId.equals(detail.gameId) || !inapk.gameLib.equals(detail.gameLib) || inapk.version.equals(detail.version) && inapk.level.equals(detail.level) && inapk.size != savedApk.length() && (inapk.size != savedApk.length() + 128L || gameSdk.sdkAppCheck(detail.savePath) <= 0))) {
                    Log.d("KXQP", "inapk info changed, old id=" + detail.gameId + ", gameLib=" + detail.gameLib + ", size=" + savedApk.length());
                    (new File(resExtracted + "3rd/config/" + filename)).delete();
                    savedApk.delete();
                }
            }
            // Runs only when no extraction is recorded at all, for instance after app data was
            // cleared while an extracted copy survived on storage; internal storage is searched
            // before external.
            if (resExtracted == null && detail == null) {
                List<String> possibleDir = new ArrayList<String>();
                possibleDir.add("/data/data/" + pkgName + "/game_res/3rd/config/");
                if (GameUtil.getIntance().hasExternalStorage())
                    possibleDir.add(Environment.getExternalStorageDirectory().getPath() + "/." + pkgName + "/game_res/3rd/config/");
                Iterator<String> dirIterator = possibleDir.iterator();
                do {
                    if (!dirIterator.hasNext())
                        break;
                    String path = dirIterator.next();
                    File p = new File(path);
                    if (p.exists()) {
                        Log.d("KXQP", "searching config dir " + path);
                        // Only files ending in .cfg are considered in each candidate config
                        // directory.
                        File cfgFiles[] = p.listFiles(new FilenameFilter() {

                            public boolean accept(File dir, String filename) {
                                return filename.endsWith(".cfg");
                            }

                        });
                        int cfgCount = cfgFiles.length;
                        int cfgIndex = 0;
                        while (cfgIndex < cfgCount) {
                            File cfg = cfgFiles[cfgIndex];
                            String cfgFilePath = cfg.getPath();
                            GameDetail each = vm.parseLocalConfig(cfgFilePath);
                            File savedApk;
                            // Configs whose apk is missing are deleted; configs for another game
                            // id with an existing apk are left untouched.
                            if (each != null && each.savePath != null && (new File(each.savePath)).exists()) {
                                if (inapk.gameId.equals(each.gameId)) {
                                    savedApk = new File(each.savePath);
                                    // Accepts a config for the same game and library unless it is
                                    // older. With equal versions its level must be at least the
                                    // embedded one, and with equal version and level the apk size
                                    // must match exactly. For example, embedded version 5 level 2
                                    // accepts a config with version 5 and level 3.
                                    if (inapk.gameId.equals(each.gameId) && inapk.gameLib.equals(each.gameLib) && (Integer.parseInt(inapk.version) <= Integer.parseInt(each.version) || Integer.parseInt(inapk.level) < Integer.parseInt(each.level)) && (Integer.parseInt(inapk.version) != Integer.parseInt(each.version) || Integer.parseInt(inapk.level) <= Integer.parseInt(each.level)) && (!inapk.version.equals(each.version) || !inapk.level.equals(each.level) || inapk.size == savedApk.length())) {
                                        detail = each;
                                        // Strips the 3rd/config/ suffix, so a search path of
                                        // /data/data/P/game_res/3rd/config/ records
                                        // /data/data/P/game_res/ as the extraction root.
                                        resExtracted = path.substring(0, path.indexOf("3rd/"));
                                        filename = cfg.getName();
                                        gid = detail.gameId;
                                        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("resExtracted", resExtracted);
                                        editor.putString("components", filename);
                                        editor.putString("gid", gid);
                                        editor.commit();
                                        // Persists the adopted config so later runs and the
                                        // onResume worker read it from extractInfo; the break
                                        // stops scanning the remaining configs.
                                        break;
                                    }
                                    // Reached for a same-id config that failed the check above;
                                    // both the config and its apk are removed so they cannot be
                                    // picked up again.
                                    Log.d("KXQP", "inapk info changed, old id=" + each.gameId + ", gameLib=" + each.gameLib + ", size=" + savedApk.length());
                                    cfg.delete();
                                    savedApk.delete();
                                }
                            } else {
                                cfg.delete();
                            }
                            
                            cfgIndex++;
                        }

                        // Once a config has been adopted, the search over further directories
                        // stops.
                        if (detail != null)
                            break;
                    }
                } while (true);
            }
            // The channel id is the main and sub channel values joined as text, for example 12 and
            // 3 give 123, and it is compared with the stored id.
            String inapkChId = String.valueOf(util.getApkMainCh()) + String.valueOf(util.getApkSubCh());
            String savedChId = util.getSavedChId();
            // Skips extraction when the existing extracted copy is the same game, not older by the
            // same version and level rule, and matches the channel, or when no channel was saved.
            if (detail != null && detail.savePath != null && (new File(detail.savePath)).exists() && inapk.gameId.equals(detail.gameId) && (Integer.parseInt(inapk.version) <= Integer.parseInt(detail.version) || Integer.parseInt(inapk.level) < Integer.parseInt(detail.level)) && (Integer.parseInt(inapk.version) != Integer.parseInt(detail.version) || Integer.parseInt(inapk.level) <= Integer.parseInt(detail.level)) && (savedChId == null || inapkChId.equals(savedChId))) {
                return;
            }
            // A stored update of type apk is removed here, so the getUpdateInfo call in onResume
            // then reads an empty string and gets null.
            updateInfo = getUpdateInfo();
            if (updateInfo != null && updateInfo.type.equals("apk")) {
                Log.d("KXQP", "need refetch updateInfo");
                getSharedPreferences("updateInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("updateInfoOpen").commit();
                updateInfo = null;
            }
            // Old config and apk are deleted before re-extracting so no stale files remain next to
            // the new copy; errors are only logged.
            if (resExtracted != null)
                try {
                    (new File(resExtracted + "3rd/config/" + filename)).delete();
                    if (detail != null && detail.savePath != null)
                        (new File(detail.savePath)).delete();
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            long dataFree = 0L;
            // External storage is chosen only when its free space exceeds the game size by more
            // than 1024 bytes.
            if (sdFree > 1024L + inapk.size)
                resExtPath = GameJNI.getExternalStorageDirectory() + File.separator + "." + pkgName + File.separator;
            if (resExtPath == null) {
                dataFree = GameUtil.getFreeSpace("/data/");
                // Internal storage needs the game size plus 0x1400000 bytes, which is 20971520
                // bytes or 20 MiB, of free space.
                if (dataFree > 0x1400000L + inapk.size)
                    resExtPath = "/data/data/" + pkgName + File.separator;
            }
            Log.d("KXQP", "sdFree=" + sdFree + ", dataFree=" + dataFree + ", inapk.size=" + inapk.size);
            if (resExtPath != null) {
                resExtPath = resExtPath + "game_res/";
                util.setExtracting(true);
                // Extraction runs on its own thread with the extracting flag set first, so the
                // onResume worker sees it and waits on extractSync.
                util.new ExtractThread("extract", apk, resExtPath).start();
                showLoadingProgress(true);
            } else {
                // Without room on either storage, the dialog offers only quitting.
                showNotEnoughSpaceDialog(inapk.size);
            }
        }
        return;
    }

    /**
     * Saves started so a recreated activity skips the launch flow, and schedules the pause
     * callback 100 ms later, replacing any pending one.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("started", started);
        mStateSaved = true;
        handler.removeCallbacks(mPauseCallback);
        handler.postDelayed(mPauseCallback, 100L);
    }

    /**
     * The back key notifies the native exit path; every key, back included, is reported as not
     * handled by returning false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            GameJNI.onSystemExit();
        }
        return false;
    }

    /**
     * On the first resume of an instance, the launch flow runs on a worker thread. Later resumes
     * only schedule finishing: after 10 s when state was neither saved nor paused, otherwise after
     * reporting state 2 and waiting 200 ms.
     */
    protected void onResume() {
        super.onResume();
        Log.d("KXQP", "onResume started=" + started + ", mStateSaved=" + mStateSaved + ", mStatePaused=" + mStatePaused);
        // started is set before the space check, so a resume that stops at the space dialog will
        // not rerun this flow; the dialog's button either finishes or starts the game.
        if (!started) {
            started = true;
            updateInfo = getUpdateInfo();
            // A spaceError of 1 is left by an earlier download; the dialog appears only if the
            // user has not muted it, the size is known, and vm.getAppRootDir finds no directory
            // with that much room.
            int dlError = getSharedPreferences("downloadError", Context.MODE_PRIVATE).getInt("spaceError", 0);
            if (dlError == 1) {
                long size = getSharedPreferences("downloadError", Context.MODE_PRIVATE).getLong("size", 0L);
                String forceUpdate = getSharedPreferences("downloadError", Context.MODE_PRIVATE).getString("forceUpdate", "");
                boolean spaceErrorPrompt = getSharedPreferences("prompt", Context.MODE_PRIVATE).getBoolean("spaceError", false);
                Log.d("KXQP", "dlError:" + dlError + " size:" + size + " forceUpdate" + forceUpdate + "spaceErrorPrompt" + spaceErrorPrompt);
                if (!spaceErrorPrompt && size > 0L && vm.getAppRootDir(size) == null) {
                	Log.d("KXQP", "space not enough");
                    showNotEnoughSpaceErrorDialog(size, forceUpdate);
                    return;
                }
            }
            (new Thread() {

                public void run() {
                    // Holding extractSync is needed for the wait calls below; wait releases the
                    // lock until another thread calls notify on extractSync.
                    synchronized (GameUtil.extractSync) {
                        try {
                            // A leftover conveying flag counts only if another process of this app
                            // whose name contains :download is alive; in that case the flag is
                            // removed and the loading view is shown.
                            boolean conveying = vm.isConveying();
                            if (conveying) {
                                boolean processRunning = false;
                                int thisUid = android.os.Process.myUid();
                                int thisPid = android.os.Process.myPid();
                                ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                                List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
                                for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {
                                    // Matches on the same uid but a different pid, so this process
                                    // itself is never counted.
                                    if (runningProcessInfo.uid == thisUid && runningProcessInfo.pid != thisPid) {
                                        Log.d("KXQP", "alive " + runningProcessInfo.processName + ", pid=" + runningProcessInfo.pid);
                                        if (runningProcessInfo.processName.contains(":download")) {
                                            processRunning = true;
                                            vm.rmConveyingFlag();
                                            break;
                                        }
                                    }
                                }

                                // Without a live download process the conveying state is dropped
                                // and the wait loop below is skipped.
                                conveying = processRunning;
                            }
                            int timeoutTimes = 0;
                            if (conveying) {
                                Message msg = handler.obtainMessage(GameConfig.MSG_SHOW_LOADING);
                                handler.sendMessage(msg);
                            }
                            // Polls every 500 ms; the counter is checked after each sleep, so the
                            // loop gives up after 61 sleeps, about 30.5 s, even if conveying is
                            // still reported.
                            while (conveying) {
                                Log.d("KXQP", "onResume conveying...");
                                conveying = vm.isConveying();
                                try {
                                    Thread.sleep(500L);
                                    if (timeoutTimes >= 60)
                                        break;
                                    timeoutTimes++;
                                }
                                catch (Exception e) {
                                    break;
                                }
                            }
                            // Runs for the default game after any wait; the stored extraction
                            // paths are read only after this call.
                            vm.convey(GameConfig.DEF_GAMEID);
                            SharedPreferences sharedPreferences = getSharedPreferences("extractInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            String resExtracted = sharedPreferences.getString("resExtracted", null);
                            String filename = sharedPreferences.getString("components", null);
                            String cfgPath = null;
                            long sdFree = 0L;
                            GameUtil util = GameUtil.getIntance();
                            GameDetail detail1 = null;
                            if (resExtracted != null && filename != null) {
                                detail1 = vm.parseLocalConfig(cfgPath = resExtracted + "3rd/config/" + filename);
                            }
                            if (util.hasExternalStorage()) {
                                String path = GameJNI.getExternalStorageDirectory();
                                sdFree = GameUtil.getFreeSpace(path);
                            }
                            // When extraction went to internal storage and external space is now
                            // free, the apk and config are moved to external game_res and the
                            // stored root is updated.
                            if (resExtracted != null && resExtracted.startsWith("/data") && sdFree > 0L && detail1 != null && detail1.savePath != null) {
                                File f = new File(detail1.savePath);
                                Log.d("KXQP", "detail.savePath=" + detail1.savePath + " exists=" + f.exists() + " f.len=" + f.length() + " sdFree=" + sdFree);
                                // The file must fit with 1024 bytes to spare, for example a
                                // 50000000 byte apk needs more than 50001024 free bytes.
                                if (f.exists() && 1024L + f.length() < sdFree) {
                                    String pkgName = getPackageName();
                                    String resExtPath = GameJNI.getExternalStorageDirectory() + File.separator + "." + pkgName + File.separator + "game_res/";
                                    try {
                                        String targetCfg = resExtPath + "3rd/config/" + filename;
                                        // Keeps only the apk's file name and places it under the
                                        // external 3rd/jar directory.
                                        String targetApk = resExtPath + "3rd/jar/" + detail1.savePath.substring(detail1.savePath.lastIndexOf('/') + 1);
                                        (new File(resExtPath + "3rd/config/")).mkdirs();
                                        (new File(resExtPath + "3rd/jar/")).mkdirs();
                                        util.copyFile(f, new File(targetApk));
                                        detail1.savePath = targetApk;
                                        File cf = new File(cfgPath);
                                        util.copyFile(cf, new File(targetCfg));
                                        // Originals are deleted only when source and target
                                        // differ, so a copy onto the same path cannot delete the
                                        // only file.
                                        if (!f.getPath().equals((new File(targetApk)).getPath()))
                                            f.delete();
                                        if (!cf.getPath().equals((new File(targetCfg)).getPath()))
                                            cf.delete();
                                        // Only resExtracted is rewritten; the config file name
                                        // stays the same in both locations.
                                        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("resExtracted", resExtPath);
                                        editor.commit();
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Bit value 2 marks a Wi-Fi connection in the flags sent with the
                            // download list queries.
                            int uflag = 0;
                            if (GameJNI.checkWifiState())
                                uflag |= 2;
                            // A stored apk update whose version equals the installed version code
                            // is already applied and is cleared; any other stored update triggers
                            // a fresh server query.
                            if (updateInfo != null)
                                if (updateInfo.type.equals("apk") && updateInfo.version.equals(GameUtil.getVersionCode(KXQP.this))) {
                                    Log.d("KXQP", "already updated");
                                    getSharedPreferences("updateInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("updateInfoOpen").commit();
                                    updateInfo = null;
                                } else {
                                    Log.d("KXQP", "check update info");
                                    // A short 3 s connect and read timeout keeps this optional
                                    // update check from delaying the start for long.
                                    HttpParams params = new BasicHttpParams();
                                    HttpConnectionParams.setConnectionTimeout(params, 3000);
                                    HttpConnectionParams.setSoTimeout(params, 3000);
                                    List<OTAUpdateInfo> updateList = vm.queryUpdateInfo(params);
                                    if (updateList.size() != 0) {
                                        boolean foundUpdateInfo = false;
                                        Iterator<OTAUpdateInfo> iterator = updateList.iterator();
                                        while (iterator.hasNext()) {
                                            OTAUpdateInfo updateInfoItem = iterator.next();
                                            // The first entry of type apk with a size other than 0
                                            // wins; if none matches, updateInfo becomes null.
                                            if (updateInfoItem != null && !updateInfoItem.size.equals("0") && updateInfoItem.type != null && updateInfoItem.type.equals("apk")) {
                                                updateInfo = updateInfoItem;
                                                foundUpdateInfo = true;
                                                break;
                                            }
                                        }
                                        if (!foundUpdateInfo)
                                            updateInfo = null;
                                    } else {
                                        Log.d("KXQP", "nothing to update");
                                        getSharedPreferences("updateInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("updateInfoOpen").commit();
                                        updateInfo = null;
                                    }
                                }
                            if (inapk != null && util.isExtracting()) {
                                // Waits here only while extraction is still running, so the config
                                // read below reflects its result.
                                GameUtil.extractSync.wait();
                            }
                            // Re-read because extraction or the storage move may have changed the
                            // stored root and file name.
                            resExtracted = sharedPreferences.getString("resExtracted", null);
                            filename = sharedPreferences.getString("components", null);
                            Log.d("KXQP", "detail1=" + detail1 + ", updateInfo=" + String.valueOf(updateInfo));
                            // A config parsed earlier that had no savePath is also re-parsed from
                            // the refreshed values.
                            if ((detail1 == null || detail1.savePath == null) && resExtracted != null && filename != null) {
                                detail1 = vm.parseLocalConfig(cfgPath = resExtracted + "3rd/config/" + filename);
                                Log.d("KXQP", "detail2=" + detail1);
                            }
                            // A pending platform apk update takes priority over starting the game;
                            // the native side handles the download.
                            if (updateInfo != null && !updateInfo.size.equals("0")) {
                                GameJNI.downloadNewApk(updateInfo.type, updateInfo.version, updateInfo.url, updateInfo.size, updateInfo.force, updateInfo.md5);
                            } else if (detail1 == null) {
                                // No usable local game: without a network the loading bar stops
                                // and the no-network dialog appears; otherwise the server list
                                // decides what happens.
                                boolean haveUpdate = false;
                                if (!util.isNetworkConnected(KXQP.this)) {
                                	Log.d("KXQP", "network not available");
                                    Message msg = handler.obtainMessage(GameConfig.MSG_FIRST_START_PROGRESS_STOP);
                                    handler.sendMessage(msg);
                                    msg = handler.obtainMessage(GameConfig.MSG_SHOW_NO_NETWORK);
                                    handler.sendMessage(msg);
                                } else {
                                    // The first-time query uses a longer 30 s timeout because the
                                    // game cannot start without its answer.
                                    int timeout = 30000;
                                    HttpParams params = new BasicHttpParams();
                                    HttpConnectionParams.setConnectionTimeout(params, timeout);
                                    HttpConnectionParams.setSoTimeout(params, timeout);
                                    List<GameDetail> gameList = vm.queryDlList(uflag, true, params);
                                    // Exactly one entry is expected; an empty or longer list shows
                                    // the server connection error.
                                    if (gameList.size() == 1) {
                                        GameDetail serverDetail = gameList.get(0);
                                        Map<String, GameDetail> localGames = vm.getLocalGames();
                                        // A known local copy of the server's game is re-adopted
                                        // into extractInfo when the library matches and the file
                                        // is usable; a wrong-size copy of the same version and
                                        // level is deleted.
                                        if (localGames.containsKey(serverDetail.gameId)) {
                                            detail1 = localGames.get(serverDetail.gameId);
                                            if (detail1.gameLib.equals(serverDetail.gameLib) && (!detail1.version.equals(serverDetail.version) || !detail1.level.equals(serverDetail.level) || (new File(detail1.savePath)).length() == serverDetail.size)) {
                                                android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                                                String path = detail1.savePath;
                                                // The root is the savePath up to 3rd/, and the
                                                // stored config name is the last path segment of
                                                // cfgPath.
                                                String resExtracted1 = path.substring(0, path.indexOf("3rd/"));
                                                String filename1 = detail1.cfgPath.substring(detail1.cfgPath.lastIndexOf('/') + 1);
                                                String gid = detail1.gameId;
                                                Log.d("KXQP", "data cleared, found cfg=" + detail1.cfgPath);
                                                editor.putString("resExtracted", resExtracted1);
                                                editor.putString("components", filename1);
                                                editor.putString("gid", gid);
                                                editor.commit();
                                            } else {
                                                (new File(detail1.cfgPath)).delete();
                                                (new File(detail1.savePath)).delete();
                                                detail1 = null;
                                            }
                                        }
                                        // No usable copy leads to a full download in NextChapter;
                                        // an older local version is offered as an update.
                                        if (detail1 == null) {
                                        	Log.d("KXQP", "empty apk, download required");
                                            switchToDload(serverDetail);
                                        } else if (Integer.parseInt(detail1.version) < Integer.parseInt(serverDetail.version)) {
                                        	Log.d("KXQP", "empty apk, have update");
                                            // A second query without the first-time flag supplies
                                            // the update entries; the first one for this game is
                                            // used when there is a data connection or the update
                                            // is forced.
                                            Iterator<GameDetail> iterator = vm.queryDlList(uflag, false, params).iterator();
                                            do {
                                                if (!iterator.hasNext())
                                                    break;
                                                GameDetail gd = iterator.next();
                                                Log.d("KXQP", "switchToUpdate 1");
                                                if (gd.gameId.equals(detail1.gameId) && (util.dataConnection() || gd.forceUpdate.equals("1"))) {
                                                	Log.d("KXQP", "switchToUpdate 2");
                                                    haveUpdate = true;
                                                    switchToUpdate(detail1, gd);
                                                    break;
                                                }
                                            } while (true);
                                        }
                                        // Starts the game when a local copy exists and no update
                                        // hand-off happened.
                                        if (!haveUpdate && detail1 != null) {
                                            startThirdPartyGame(detail1.savePath);
                                        }
                                    } else {
                                        Log.d("KXQP", "detail=null, gameList.size=" + gameList.size());
                                        Message msg = handler.obtainMessage(GameConfig.MSG_SHOW_ERR_CONN_SVR);
                                        handler.sendMessage(msg);
                                    }
                                }
                            } else {
                                boolean haveUpdate = false;
                                SharedPreferences updatePref = getSharedPreferences("updateInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                // Version and level default to -1, so no server query is made
                                // until a remote version has been stored.
                                int remoteVersion = updatePref.getInt("version", -1);
                                int remoteLevel = updatePref.getInt("level", -1);
                                List<GameDetail> gameList = null;
                                // Queries only when the network is up, the stored remote version
                                // is newer and the level is the same, for example local version 3
                                // with remote version 4 at equal level.
                                if (util.isNetworkConnected(KXQP.this) && remoteVersion != -1 && Integer.parseInt(detail1.version) < remoteVersion && Integer.parseInt(detail1.level) == remoteLevel) {
                                    int timeout = 3000;
                                    HttpParams params = new BasicHttpParams();
                                    HttpConnectionParams.setConnectionTimeout(params, timeout);
                                    HttpConnectionParams.setSoTimeout(params, timeout);
                                    gameList = vm.queryDlList(uflag, false, params);
                                }
                                if (gameList != null) {
                                	Log.d("KXQP", "switchToUpdate 3");
                                    Iterator<GameDetail> iterator = gameList.iterator();
                                    do {
                                        if (!iterator.hasNext())
                                            break;
                                        GameDetail gd = iterator.next();
                                        // Unlike the first-time path, the entry must also match
                                        // the local level.
                                        if (gd.gameId.equals(detail1.gameId) && detail1.level.equals(gd.level) && (util.dataConnection() || gd.forceUpdate.equals("1"))) {
                                        	Log.d("KXQP", "switchToUpdate 4");
                                            haveUpdate = true;
                                            switchToUpdate(detail1, gd);
                                            break;
                                        }
                                    } while (true);
                                }
                                // Without a matching update, the local copy starts at once.
                                if (!haveUpdate) {
                                    startThirdPartyGame(detail1.savePath);
                                }
                            }
                            // Pending copies are removed first, so repeated launch flows keep a
                            // single delayed message of each kind.
                            handler.removeMessages(GameConfig.MSG_DELAY_START_SERVICE);
                            Message msg = handler.obtainMessage(GameConfig.MSG_DELAY_START_SERVICE);
                            handler.sendMessageDelayed(msg, 10000L);
                            handler.removeMessages(GameConfig.MSG_CHK_DOMAIN);
                            msg = handler.obtainMessage(GameConfig.MSG_CHK_DOMAIN);
                            handler.sendMessageDelayed(msg, 10000L);
                            // Watches game_res under the app root and is reused across instances;
                            // stop before start restarts it cleanly.
                            if (gameResListener == null)
                                gameResListener = new FileListener(VersionManager.getInstance().getAppRootDir(), "game_res", FileListener.LISTENER_TYPE_KILL_ALL);
                            gameResListener.stopWatching();
                            gameResListener.startWatching();
                            // The jar listener needs the game library name, so it is set up only
                            // when a local config is known.
                            if (detail1 != null) {
                                if (gameJarListener == null)
                                    gameJarListener = new FileListener(VersionManager.getInstance().getAppRootDir() + "game_res/3rd/jar/", detail1.gameLib + ".jar", FileListener.LISTENER_TYPE_KILL_THIRD);
                                gameJarListener.stopWatching();
                                gameJarListener.startWatching();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                }
            }).start();
        } else if (!mStateSaved && !mStatePaused) {
            // Finishes the activity 10 s later unless onPause removes the callback first.
            handler.postDelayed(mFinishCallBack, 10000L);
        } else {
            // Reports state 2 and finishes 200 ms later.
            notifyState(2);
            handler.postDelayed(mFinishCallBack, 200L);
        }
    }

    private final Runnable mPauseCallback;
    private final Runnable mFinishCallBack;

    /**
     * Cancels any pending finish; while extraction is not running and the activity is not
     * finishing, it reports state 3 and hides the loading views 3 s later.
     */
    protected void onPause() {
        super.onPause();
        Log.d("KXQP", "paused...");
        handler.removeCallbacks(mFinishCallBack);
        if (!GameUtil.getIntance().isExtracting() && !isFinishing()) {
            notifyState(3);
            handler.removeCallbacks(mFinishCallBack);
            handler.removeCallbacks(mPauseCallback);
            handler.postDelayed(mPauseCallback, 3000L);
        }
    }

    protected void onStop() {
        super.onStop();
        Log.d("KXQP", "onStop()");
    }

    /**
     * Unregisters receivers and reports state 4, then chooses between pre-starting the game and
     * requesting a version check. After a version check, the process is killed unless bit 1 of
     * extractdone is set.
     */
    protected void onDestroy() {
        super.onDestroy();
        // All unregister calls share one try, so an exception in one skips the later cleanup
        // steps, which is only logged.
        try {
            handler.removeCallbacks(mFinishCallBack);
            unregisterReceiver(receiver);
            unregisterReceiver(bgReceiver);
            unregisterReceiver(stateReceiver);
            getSharedPreferences("gameInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("runningGameId").commit();
            notifyState(4);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The SDK's answer is overridden to false while a shell update is pending; the pending
        // flag is cleared once shell.jar exists.
        boolean preStart = gameSdk.allowPreStart();
        SharedPreferences shellPreferences = getSharedPreferences("shell", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        boolean isUpdating = shellPreferences.getBoolean("updating", false);
        if (isUpdating) {
            String file = "/data/data/" + getPackageName() + "/.platformcache/tmp/shell/shell.jar";
            if ((new File(file)).exists()) {
                shellPreferences.edit().remove("updating").commit();
            }
            preStart = false;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("extractInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String filename = sharedPreferences.getString("components", null);
        // A prepared config under 3rd/ready on either storage also turns pre-start off.
        if (preStart && filename != null) {
            List<String> readyCfg = new ArrayList<String>();
            if (GameUtil.getIntance().hasExternalStorage())
                readyCfg.add(Environment.getExternalStorageDirectory().getPath() + "/." + getPackageName() + "/game_res/3rd/ready/config/" + filename);
            readyCfg.add("/data/data/" + getPackageName() + "/game_res/3rd/ready/config/" + filename);
            Iterator<String> iterator = readyCfg.iterator();
            while (iterator.hasNext()) {
                String cfg = iterator.next();
                if ((new File(cfg)).exists()) {
                    Log.d("KXQP", "ready exists: " + cfg);
                    preStart = false;
                    break;
                }
            }
        }
        if (preStart) {
            String resExtracted = sharedPreferences.getString("resExtracted", null);
            String cfgPath = resExtracted + "3rd/config/" + filename;
            GameDetail detail = vm.parseLocalConfig(cfgPath);
            // Pre-start needs a parsed config whose apk file exists; otherwise the version check
            // path runs instead.
            if (detail != null && (new File(detail.savePath)).exists()) {
                gameSdk.preStart(detail.savePath);
            } else {
                preStart = false;
            }
        }
        Log.d("KXQP", "onDestroy cache=" + preStart);
        if (!preStart) {
            Intent downloadServiceIntent = new Intent(getPackageName() + ".action.gameverchk");
            downloadServiceIntent.putExtra("check", true);
            startService(downloadServiceIntent);
            int done = getSharedPreferences("extractInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getInt("extractdone", 0);
            // Without bit 1 the process is killed at once; with it, bit 4 is added, for example a
            // stored 1 becomes 5.
            if ((done & 1) != 1) {
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                getSharedPreferences("extractInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putInt("extractdone", done | 4).commit();
            }
        }
    }

    /**
     * Parses the stored updateInfoOpen string of key=value pairs separated by semicolons into an
     * OTAUpdateInfo. Keys not present stay null, and force stays false. An empty string returns
     * null.
     */
    private OTAUpdateInfo getUpdateInfo() {
        OTAUpdateInfo updateInfo = null;
        String type = null;
        boolean force = false;
        String url = null;
        String version = null;
        String size = null;
        String md5 = null;
        String updateStr = getSharedPreferences("updateInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("updateInfoOpen", "");
        Log.d("KXQP", "getUpdateInfo():updateStr = " + updateStr);
        if (updateStr != null && updateStr.length() > 0) {
            // Each value runs from after its key up to the next semicolon, or to the end; for
            // example type=apk;force=true;version=12;size=345 gives type apk, force true, version
            // 12, size 345 and null url and md5.
            int index = updateStr.indexOf("type=");
            int index2;
            if (index >= 0) {
                index2 = updateStr.indexOf(";", index);
                if (index2 == -1)
                    type = updateStr.substring(index + "type=".length());
                else
                    type = updateStr.substring(index + "type=".length(), index2);
            }
            // force is true only for the exact text true; any other value leaves it false.
            index = updateStr.indexOf("force=");
            if (index >= 0) {
                index2 = updateStr.indexOf(";", index);
                if (index2 == -1) {
                    if (updateStr.substring(index + "force=".length()).equals("true"))
                        force = true;
                    else
                        force = false;
                } else
                if (updateStr.substring(index + "force=".length(), index2).equals("true"))
                    force = true;
                else
                    force = false;
            }
            index = updateStr.indexOf("url=");
            if (index >= 0) {
                index2 = updateStr.indexOf(";", index);
                if (index2 == -1)
                    url = updateStr.substring(index + "url=".length());
                else
                    url = updateStr.substring(index + "url=".length(), index2);
            }
            index = updateStr.indexOf("version=");
            if (index >= 0) {
                index2 = updateStr.indexOf(";", index);
                if (index2 == -1)
                    version = updateStr.substring(index + "version=".length());
                else
                    version = updateStr.substring(index + "version=".length(), index2);
            }
            index = updateStr.indexOf("size=");
            if (index >= 0) {
                index2 = updateStr.indexOf(";", index);
                if (index2 == -1)
                    size = updateStr.substring(index + "size=".length());
                else
                    size = updateStr.substring(index + "size=".length(), index2);
            }
            index = updateStr.indexOf("md5=");
            if (index >= 0) {
                index2 = updateStr.indexOf(";", index);
                if (index2 == -1)
                    md5 = updateStr.substring(index + "md5=".length());
                else
                    md5 = updateStr.substring(index + "md5=".length(), index2);
            }
            // Built whenever the string is non-empty, even if no key was found.
            updateInfo = new OTAUpdateInfo(type, force, url, version, size, md5);
        }
        return updateInfo;
    }

    /**
     * Deletes the config and apk of the game id passed in the intent when the file's md5 matches
     * none of the stored nmd5, dmd5 and omd5 values. At least one of those must be present. A null
     * intent, an unknown id or a failed md5 computation leaves the files alone.
     */
    private void handleThirdCrash(Intent intent) {
        String currentGameId = null;
        if (intent != null)
            currentGameId = intent.getStringExtra("runningGameId");
        Log.d("KXQP", "handleThirdCrash, currentGameId=" + currentGameId);
        VersionManager vm = VersionManager.getInstance();
        Map<String, GameDetail> local = vm.getLocalGames();
        if (currentGameId != null && local.containsKey(currentGameId)) {
            GameDetail detail = local.get(currentGameId);
            if (detail != null && detail.savePath != null) {
                String fileMd5 = GameUtil.getIntance().computeFileMd5(detail.savePath);
                if (fileMd5 != null && (detail.nmd5 != null || detail.dmd5 != null || detail.omd5 != null) && !fileMd5.equals(detail.nmd5) && !fileMd5.equals(detail.dmd5) && !fileMd5.equals(detail.omd5)) {
                    Log.d("KXQP", "handleThirdCrash, currentGameId=" + currentGameId + ", detail.nmd5=" + detail.nmd5 + ", detail.dmd5=" + detail.dmd5 + ", fileMd5=" + fileMd5);
                    (new File(detail.cfgPath)).delete();
                    (new File(detail.savePath)).delete();
                }
            }
        }
        Log.d("KXQP", "handleThirdCrash end");
    }

    /**
     * Reuses one cached dialog; choosing yes finishes the activity and choosing no drops the cache
     * so the next call builds it again.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            int resId = getResources().getIdentifier("exit_dialog_titile", "string", getPackageName());
            builder.setMessage(getResources().getString(resId));
            resId = getResources().getIdentifier("hint", "string", getPackageName());
            builder.setTitle(getResources().getString(resId));
            resId = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    KXQP.this.finish();
                }

            });
            resId = getResources().getIdentifier("exit_dialog_no", "string", getPackageName());
            builder.setNegativeButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    exitDialog = null;
                }

            });
            exitDialog = builder.create();
        }
        // Nothing is shown while the dialog is already visible or the activity is finishing.
        if (!exitDialog.isShowing() && !isFinishing())
            exitDialog.show();
    }

    /**
     * Built once per instance, so the size text shows the first requiredSize passed in; the only
     * button finishes the activity.
     */
    private void showNotEnoughSpaceDialog(long requiredSize) {
        if (notEnoughSpaceDialog == null) {
            boolean hasSD = GameUtil.getIntance().hasExternalStorage();
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            int resId = getResources().getIdentifier("not_enought_space", "string", getPackageName());
            builder.setTitle(getResources().getString(resId));
            int resIdReq = getResources().getIdentifier("storage_space_requirement", "string", getPackageName());
            int resIdSd = getResources().getIdentifier("storage_sd", "string", getPackageName());
            int resIdPhone = getResources().getIdentifier("storage_phone", "string", getPackageName());
            // Bytes become MiB, for example 52428800 gives 50.0, and the storage name says SD card
            // or phone depending on external storage.
            String body = String.format(getResources().getString(resIdReq), new Object[] {
                Double.valueOf((float)requiredSize / 1024D / 1024D), hasSD ? getResources().getString(resIdSd) : getResources().getString(resIdPhone)
            });
            builder.setMessage(body);
            resId = getResources().getIdentifier("exit_dialog_yes", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    KXQP.this.finish();
                }

            });
            notEnoughSpaceDialog = builder.create();
        }
        if (!notEnoughSpaceDialog.isShowing() && !isFinishing())
            notEnoughSpaceDialog.show();
    }

    /**
     * Warns that an earlier download lacked space. The mute checkbox appears only for a non-forced
     * update marked 0. The dialog cannot be cancelled.
     */
    private void showNotEnoughSpaceErrorDialog(long requiredSize, final String forceUpdate) {
        if (notEnoughSpaceErrorDialog == null) {
            com.galtenor.open.platform.CustomDialog.Builder builder = new com.galtenor.open.platform.CustomDialog.Builder(this);
            int resId = 0;
            String packageName = getPackageName();
            resId = getResources().getIdentifier("not_enought_space", "string", packageName);
            builder.setTitle(getResources().getString(resId));
            resId = getResources().getIdentifier("space_not_enough_error", "string", packageName);
            builder.setMessage(getResources().getString(resId));
            // The checkbox writes the prompt spaceError flag, which onResume reads to skip this
            // dialog later.
            if (forceUpdate.equals("0")) {
                resId = getResources().getIdentifier("next_no_prompt", "string", packageName);
                builder.setCheckBox(getResources().getString(resId), false, new android.widget.CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getSharedPreferences("prompt", Context.MODE_PRIVATE).edit().putBoolean("spaceError", isChecked).commit();
                    }

                });
            }
            resId = getResources().getIdentifier("exit_dialog_yes", "string", packageName);
            builder.setPositiveButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A forced update of 1 ends the activity; any other value goes on to start the
                    // game 50 ms later.
                    if (forceUpdate.equals("1")) {
                        finish();
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = GameConfig.MSG_START_AFTER_PLATFORM_UPDATE;
                        handler.sendMessageDelayed(msg, 50L);
                    }
                }

            });
            notEnoughSpaceErrorDialog = builder.create();
            notEnoughSpaceErrorDialog.setCancelable(false);
            notEnoughSpaceErrorDialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returns true only for the search key, consuming it; the back key is already
                    // blocked by setCancelable(false).
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }

            });
        }
        if (!notEnoughSpaceErrorDialog.isShowing() && !isFinishing())
            notEnoughSpaceErrorDialog.show();
    }

    /**
     * Offers to install the downloaded file through the system package installer; the negative
     * button either quits for a forced update or starts the game 50 ms later.
     */
    private void showInstallDialog(String type, String version, final String url, int size, final boolean isNeedUpdate, final String md5) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        String packageName = getPackageName();
        int resId = getResources().getIdentifier("update_available_force_update_hint", "string", packageName);
        int resId2 = getResources().getIdentifier("update_available_update_hint", "string", packageName);
        builder.setMessage(isNeedUpdate ? getResources().getString(resId) : getResources().getString(resId2));
        resId = getResources().getIdentifier("update_available", "string", packageName);
        builder.setTitle(getResources().getString(resId));
        builder.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // For a forced update the back key finishes the activity; returning false still
                // lets the dialog handle the key.
                if (keyCode == KeyEvent.KEYCODE_BACK && isNeedUpdate)
                    finish();
                return false;
            }

        });
        resId = getResources().getIdentifier("button_ok", "string", packageName);
        builder.setPositiveButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The file path is rebuilt from the current download directory and the url's last
                // segment, so free space that changed since the download can point at the other
                // directory.
                File file = new File(getDownLoadApkPath() + File.separator + getApkName(url));
                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        });
        if (isNeedUpdate) {
            resId = getResources().getIdentifier("quit_game", "string", packageName);
            builder.setNegativeButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }

            });
        } else {
            resId = getResources().getIdentifier("button_cancel", "string", packageName);
            builder.setNegativeButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Message msg = handler.obtainMessage();
                    msg.what = GameConfig.MSG_START_AFTER_PLATFORM_UPDATE;
                    handler.sendMessageDelayed(msg, 50L);
                }

            });
        }
        if (!isFinishing()) {
            Dialog installDialog = builder.create();
            installDialog.setCanceledOnTouchOutside(false);
            installDialog.show();
        }
    }

    /**
     * Any earlier warning is cancelled before a new one is built; both buttons finish the
     * activity, the positive one after opening wireless settings.
     */
    private void showNoNetworkDialog() {
        if (networkWarning != null)
            networkWarning.cancel();
        String packageName = getPackageName();
        int resId = getResources().getIdentifier("network_error", "string", packageName);
        int resId2 = getResources().getIdentifier("enable_internet_access", "string", packageName);
        int resId3 = getResources().getIdentifier("enable_now", "string", packageName);
        int resId4 = getResources().getIdentifier("quit_game", "string", packageName);
        networkWarning = (new android.app.AlertDialog.Builder(this)).setTitle(getResources().getString(resId)).setMessage(getResources().getString(resId2)).setPositiveButton(getResources().getString(resId3), new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

        }).setNegativeButton(getResources().getString(resId4), new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }

        }).create();
        networkWarning.show();
    }

    /**
     * Built once per instance, so later calls show the first title and body again.
     */
    private void showErrorQuitDialog(String title, String body) {
        if (errorQuitDialog == null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(body);
            String packageName = getPackageName();
            int resId = getResources().getIdentifier("exit_dialog_yes", "string", packageName);
            builder.setPositiveButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }

            });
            errorQuitDialog = builder.create();
        }
        if (!errorQuitDialog.isShowing() && !isFinishing())
            errorQuitDialog.show();
    }

    /**
     * Reuses a finished or partial download when possible. Otherwise it clears the stored download
     * state and downloads directly or asks the user first, depending on type and size. A stored
     * opt-out skips straight to starting the game.
     */
    private void showDownLoadDialog(final String type, final String version, final String url, final int size, boolean isNeedUpdate, final String md5) {
        // Stored for the download receiver, which handles the finished, error and retry paths
        // after this method returns.
        this.isNeedUpdate = isNeedUpdate;
        String downloadApkStatus = getSharedPreferences("kxqp", Context.MODE_MULTI_PROCESS).getString("apkDownloadStatusOpen", "");
        String filePath = getDownLoadApkPath() + File.separator + getApkName(url);
        File file = new File(getDownLoadApkPath() + File.separator + getApkName(url));
        if (file.exists())
            if (downloadApkStatus.equals("finished")) {
                if (checkApkIsOk(type, filePath, md5, version)) {
                    if (type.equals("apk")) {
                        showInstallDialog(type, version, url, size, isNeedUpdate, md5);
                    }
                    return;
                }
                file.delete();
            } else
            if (downloadApkStatus.equals("downloading")) {
                // A download marked as in progress is restarted with the same parameters; a forced
                // update also gets a blocking progress dialog if none is showing.
                downLoadNewApk(url, md5, type, version);
                if (isNeedUpdate && (downloadProgress == null || !downloadProgress.isShowing())) {
                    String packageName = getPackageName();
                    int resId = getResources().getIdentifier("downloading_new_ver", "string", packageName);
                    int resId2 = getResources().getIdentifier("please_wait", "string", packageName);
                    downloadProgress = ProgressDialog.show(this, getResources().getString(resId), getResources().getString(resId2), false, false);
                }
                return;
            }
        // Clears all stored download status so the new download starts from a clean state.
        getSharedPreferences("kxqp", Context.MODE_MULTI_PROCESS).edit().clear().commit();
        // Types zip and main, and anything under 0x100000 bytes (1 MiB), download without asking.
        if (type.equals("zip") || type.equals("main") || size < 0x100000)
            downLoadNewApk(url, md5, type, version);
        else {
            // The sdkUpdate opt-out is checked before isNeedUpdate, so once set it skips this
            // prompt for every update of this size and type.
            boolean updatePrompt = getSharedPreferences("prompt", Context.MODE_PRIVATE).getBoolean("sdkUpdate", false);
            if (updatePrompt) {
                Message msg = handler.obtainMessage();
                msg.what = GameConfig.MSG_START_AFTER_PLATFORM_UPDATE;
                handler.sendMessageDelayed(msg, 50L);
            } else {
                com.galtenor.open.platform.CustomDialog.Builder builder = new com.galtenor.open.platform.CustomDialog.Builder(this);
                String packageName = getPackageName();
                int resId = getResources().getIdentifier("update_available_force_update_hint_size", "string", packageName);
                int resId2 = getResources().getIdentifier("update_available_update_hint_size", "string", packageName);
                // Size in bytes shown in MiB, for example 3145728 gives 3.0 in both hint texts.
                String forceHint = String.format(getResources().getString(resId), new Object[] {
                    Double.valueOf((float)size / 1024D / 1024D)
                });
                String noneForceHint = String.format(getResources().getString(resId2), new Object[] {
                    Double.valueOf((float)size / 1024D / 1024D)
                });
                builder.setMessage(isNeedUpdate ? forceHint : noneForceHint);
                resId = getResources().getIdentifier("update_available", "string", packageName);
                builder.setTitle(getResources().getString(resId));
                // Only a non-forced update offers the opt-out checkbox.
                if (!isNeedUpdate) {
                    resId = getResources().getIdentifier("next_no_prompt", "string", packageName);
                    builder.setCheckBox(getResources().getString(resId), false, new android.widget.CompoundButton.OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            getSharedPreferences("prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", isChecked).commit();
                        }

                    });
                }
                // Both positive buttons start the download and reset the opt-out; only the
                // non-forced one also lets the game start 50 ms later.
                if (isNeedUpdate) {
                    resId = getResources().getIdentifier("button_ok", "string", packageName);
                    builder.setPositiveButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            downLoadNewApk(url, md5, type, version);
                            getSharedPreferences("prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", false).commit();
                        }

                    });
                } else {
                    resId = getResources().getIdentifier("dl_update_background", "string", getPackageName());
                    // getIdentifier returns 0 for a missing resource, so the button falls back to
                    // the dl_dl_background string.
                    if (resId == 0)
                        resId = getResources().getIdentifier("dl_dl_background", "string", getPackageName());
                    builder.setPositiveButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            downLoadNewApk(url, md5, type, version);
                            getSharedPreferences("prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", false).commit();
                            Message msg = handler.obtainMessage();
                            msg.what = GameConfig.MSG_START_AFTER_PLATFORM_UPDATE;
                            handler.sendMessageDelayed(msg, 50L);
                        }

                    });
                }
                if (isNeedUpdate) {
                    resId = getResources().getIdentifier("quit_game", "string", packageName);
                    builder.setNegativeButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }

                    });
                } else {
                    resId = getResources().getIdentifier("button_cancel", "string", packageName);
                    builder.setNegativeButton(getResources().getString(resId), new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Message msg = handler.obtainMessage();
                            msg.what = GameConfig.MSG_START_AFTER_PLATFORM_UPDATE;
                            handler.sendMessageDelayed(msg, 50L);
                        }

                    });
                }
                Dialog dialog = builder.create();
                // For a forced update the back key finishes the activity; returning false keeps
                // normal dialog handling.
                dialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && isNeedUpdate)
                            finish();
                        return false;
                    }

                });
                dialog.show();
            }
        }
    }

    /**
     * Shows a blocking progress dialog and asks the download service to fetch url into the current
     * download directory. It then removes older numbered apks.
     */
    private void downLoadNewApk(String url, String md5, String type, String version) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier("downloading_new_ver", "string", packageName);
        int resId2 = getResources().getIdentifier("please_wait", "string", packageName);
        // Replaces downloadProgress; the receiver hides it on finish, and progress messages update
        // it while it is showing.
        downloadProgress = ProgressDialog.show(this, getResources().getString(resId), getResources().getString(resId2), false, false);
        Intent intent = new Intent(getPackageName() + ".action.apkverchk");
        String apkName = getApkName(url);
        intent.putExtra("filename", apkName);
        intent.putExtra("filepath", getDownLoadApkPath());
        intent.putExtra("urlpath", url);
        intent.putExtra("md5", md5);
        intent.putExtra("type", type);
        intent.putExtra("version", version);
        startService(intent);
        // For a name like 15.apk, apks numbered 14 and below are deleted; a non-numeric name skips
        // the cleanup.
        String ver = apkName.replace(".apk", "");
        try {
            int versionNum = Integer.parseInt(ver);
            checkOldApkAndDeleteByName(String.valueOf(versionNum - 1));
        }
        catch (NumberFormatException e) {
        }
    }

    private String getDownLoadApkPath() {
        String path = GameJNI.getExternalStorageDirectory();
        long freeSpace = GameUtil.getFreeSpace(path);
        // External storage is used when it has more than 20 whole MiB free, for example 21 MiB;
        // otherwise the app's internal apk directory is used.
        return freeSpace >> 20 > 20L ? path + File.separator + "." + getPackageName() + File.separator + "apk" : "/data/data/" + getPackageName() + File.separator + "apk";
    }

    /**
     * Everything after the last slash; a url without a slash is returned whole.
     */
    private String getApkName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Accepts only a plain file name and a directory that resolves to one of the two apk
     * directories; empty, dot or path-bearing names and canonicalization errors return false.
     */
    private boolean isDownloadedApk(String dir, String name) {
        // Comparing name with File.getName rejects names that contain a separator.
        if (dir == null || name == null || name.length() == 0 || name.equals(".") || name.equals("..") || !name.equals(new File(name).getName()))
            return false;
        String pkg = getPackageName();
        String sdDir = GameJNI.getExternalStorageDirectory() + File.separator + "." + pkg + File.separator + "apk";
        String dataDir = "/data/data/" + pkg + File.separator + "apk";
        try {
            // Canonical paths resolve links and relative segments before the comparison.
            String d = new File(dir).getCanonicalPath();
            return d.equals(new File(sdDir).getCanonicalPath()) || d.equals(new File(dataDir).getCanonicalPath());
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes apks not newer than the installed version name and old subdirectories under both the
     * internal and external app roots.
     */
    private void checkOldApkAndDelete() {
        checkOldApkAndDeleteByName(GameUtil.getVersionName(this));
        cleanOldDirectory("data/data/" + getPackageName() + File.separator);
        String path = GameJNI.getExternalStorageDirectory();
        cleanOldDirectory(path + File.separator + "." + getPackageName() + File.separator);
    }

    /**
     * Deletes children first, depth first, because File.delete cannot remove a non-empty
     * directory; listFiles returns null for a plain file or a missing path, which ends the
     * recursion.
     */
    public void delFile(String filepath) throws Exception {
        File f = new File(filepath);
        File children[] = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delFile(children[i].getPath());
        f.delete();
    }

    /**
     * Each listed subdirectory and game_res/zh are deleted separately, so a failure on one does
     * not stop the rest.
     */
    private void cleanOldDirectory(String path) {
        String oldDirectory[] = {
            "config", "downloading", "head", "icons", "lobby", "resource", "shared", "sound", "store"
        };
        for (int i = 0; i < oldDirectory.length; i++) {
            String OldDir = path + oldDirectory[i];
            try {
                delFile(OldDir);
            }
            catch (Exception e) {
            }
        }

        String OldDir = path + "game_res" + File.separator + "zh";
        try {
            delFile(OldDir);
        }
        catch (Exception e) {
        }
    }

    /**
     * Deletes every apk in the download directory whose numeric name is at or below versionName,
     * for example 13.apk and 14.apk for 14 while 15.apk stays.
     */
    private void checkOldApkAndDeleteByName(String versionName) {
        String apkPath = getDownLoadApkPath();
        File path = new File(apkPath);
        if (path.exists() && path.isDirectory()) {
            File fileList[] = path.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".apk");
                }

            });
            if (fileList.length > 0) {
                int count = fileList.length;
                for (int i = 0; i < count; i++) {
                    File file = fileList[i];
                    String version = file.getName().replace(".apk", "");
                    try {
                        int versionNum = Integer.parseInt(version);
                        // A non-numeric file name or versionName throws NumberFormatException,
                        // which is caught, so that file is kept.
                        if (versionNum <= Integer.parseInt(versionName)) {
                            file.delete();
                        }
                    }
                    catch (NumberFormatException e) {
                    }
                }

            }
        }
    }

    /**
     * Returns true only when the md5 matches or is not given, and the file is either an apk newer
     * than the installed version code or of type zip or main. Any exception, such as a non-numeric
     * version, returns false.
     */
    private boolean checkApkIsOk(String type, String file, String md5, String version) {
        boolean ok=false;
        try {
            Log.d("KXQP", "file:" + file + "md5=" + md5 + ", filemd5=" + GameUtil.getIntance().computeFileMd5(file));
            if (md5 != null && md5.length() > 0 && !md5.equals(GameUtil.getIntance().computeFileMd5(file))) {
                Log.d("KXQP", "md5 mismatch " + file);
            }else if (version != null && (type == null || type.equals("apk"))){
                // Compares numeric versions, for example 15 against an installed 14 is true and 14
                // against 14 is false.
                ok = Integer.parseInt(version) > Integer.parseInt(GameUtil.getVersionCode(this));
            }else if (type != null && (type.equals("zip") || type.equals("main"))){
                // zip and main types need only the md5 check to pass.
                ok = true;
            }
        }
        catch (Exception e) {
        	
        }
        
        return ok;
    }

    /**
     * Reuses one Toast, so a new tip replaces the text of the one on screen instead of queueing
     * another.
     */
    public void showTips(String str) {
        if (toast == null)
            toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        else
            toast.setText(str);
        toast.show();
    }

    /**
     * Opens NextChapter, pauses the calling thread 800 ms, then broadcasts the server detail with
     * dlType download to the package-prefixed NextChapter action.
     */
    private void switchToDload(GameDetail detail) {
        Intent nextChapterIntent = new Intent(this, NextChapter.class);
        startActivity(nextChapterIntent);
        try {
            Thread.sleep(800L);
        }
        catch (Exception e) {
        }
        String action = getPackageName() + ".action.NextChapter.Download";
        Intent bri = new Intent(action);
        bri.putExtra("detail", detail);
        bri.putExtra("dlType", "download");
        sendBroadcast(bri);
    }

    /**
     * Like switchToDload but sends both details with dlType update; FLAG_ACTIVITY_NEW_TASK is set
     * on the start intent here.
     */
    private void switchToUpdate(GameDetail local, GameDetail remote) {
        Intent nextChapterIntent = new Intent(this, NextChapter.class);
        nextChapterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nextChapterIntent);
        try {
            Thread.sleep(800L);
        }
        catch (Exception e) {
        }
        String action = getPackageName() + ".action.NextChapter.Download";
        Intent bri = new Intent(action);
        bri.putExtra("detail", remote);
        bri.putExtra("localDetail", local);
        bri.putExtra("dlType", "update");
        sendBroadcast(bri);
    }

    /**
     * Looks up the launcher favorites provider for a row titled with this app's name. A found row
     * means the shortcut exists. No row or a null cursor means it does not. An exception leaves
     * the result true.
     */
    public boolean isAddShortCut() {
        boolean added = true;
        try {
            ContentResolver cr = getContentResolver();
            StringBuilder uriText = new StringBuilder("content://");
            // The provider is found by the launcher's settings permission; a null result still
            // builds a content uri, and a failing query lands in the catch.
            String authority = getAuthorityFromPermission(this, "com.android.launcher.permission.READ_SETTINGS");
            uriText.append(authority);
            uriText.append("/favorites?notify=true");
            Uri favoritesUri = Uri.parse(uriText.toString());
            String[] projection = new String[2];
            projection[0] = "title";
            projection[1] = "iconResource";
            String selection = "title=?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = getString(this.getResources().getIdentifier("app_name", "string", this.getPackageName())).trim();
            Cursor c = cr.query(favoritesUri, projection, selection, selectionArgs, null);
            // Both branches close the cursor when it exists.
            if (c != null && c.moveToFirst()) {
                added = true;
                Log.d("KXQP", "isAddShortCut 1");
                c.close();
            } else {
            	added = false;
            	if (c != null)
            	    c.close();
            }
        } catch (Exception e) {
            Log.d("KXQP", "isAddShortCut 2");
        }
        return added;
    }
    /**
     * Returns the authority of the first provider, in installed package order, whose read or write
     * permission equals the given one, or null.
     */
    private String getAuthorityFromPermission(Context context, String permission) {  
    	String authority = null;
        if (permission == null) 
        	return authority;  
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);  
        if (packInfos == null) 
        	return authority;  
        for (PackageInfo info : packInfos) {  
            ProviderInfo[] providers = info.providers;  
            if (providers != null) {  
                for (ProviderInfo provider : providers) {  
                    if (permission.equals(provider.readPermission))  
                        return provider.authority;  
                    if (permission.equals(provider.writePermission))  
                        return provider.authority;  
                }  
            }  
        }        
        return authority;  
    }  
    /**
     * Broadcasts an install shortcut request that opens this activity from the launcher. Any
     * exception is swallowed, so a failure adds no shortcut.
     */
    public void addShortCut() {    
        try {   
            Intent shortcut = new Intent(  
                    "com.android.launcher.action.INSTALL_SHORTCUT");  
            ApplicationInfo appinfo = null;  
            PackageManager pm = null; 
            try { 
                pm = this.getApplicationContext().getPackageManager(); 
                appinfo = pm.getApplicationInfo(this.getPackageName(), 0); 
            } catch (final PackageManager.NameNotFoundException e) { 
            } 
            // Uses the package label as the shortcut name.
            final String applicationName = (String) pm 
                    .getApplicationLabel(appinfo); 
              
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, applicationName);  
           
            int iconId = 0;  
            
            try{
            	iconId = this.getPackageManager() 
                    .getApplicationInfo(this.getPackageName(), 0).icon;
            }catch(Exception e){
           
            }
            // duplicate false asks the launcher not to add a second shortcut with the same name.
            shortcut.putExtra("duplicate", false); 
            Parcelable icon = Intent.ShortcutIconResource.fromContext(  
                    KXQP.this, iconId);  
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);  
            Intent intent = new Intent(Intent.ACTION_MAIN);  
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);     
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);  
            intent.addCategory(Intent.CATEGORY_LAUNCHER);  
            intent.setClass(KXQP.this, KXQP.class);  
       	// No shortcut is sent to these two launchers.
       	String currentLauncherPackage=getLauncherPackageName(this);
       	Log.d("addShortCut","addShortCut currentLauncherPackage:"+currentLauncherPackage);
       	// An empty launcher name matches neither package, so the shortcut is sent.
       	if(currentLauncherPackage.equals("com.sec.android.app.twlauncher")||currentLauncherPackage.equals("com.htc.launcher"))return;
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);  
            sendBroadcast(shortcut);  	
        	} catch (Exception e) {
            }
    }
    
    /**
     * Returns the package of the default home activity, or an empty string when none is set or the
     * resolver package android would handle it.
     */
    public String  getLauncherPackageName(Context context){
    	final Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
	    if(res.activityInfo == null){
		    return "";
	    }
	    if(res.activityInfo.packageName.equals("android")){
		    return "";
	    }else{
	    	return res.activityInfo.packageName;
	    }
    }
    /**
     * Runs the launch flow without the update info check on a worker thread. It is used after an
     * update is declined or deferred.
     */
    public void startThirdPartyGame() {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(this);
        (new Thread() {

            public void run() {
                synchronized (GameUtil.extractSync) {
                    try {
                        // Shares extractSync with the onResume worker, so the two flows never run
                        // at the same time.
                        vm.convey(GameConfig.DEF_GAMEID);
                        SharedPreferences sharedPreferences = getSharedPreferences("extractInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        String resExtracted = sharedPreferences.getString("resExtracted", null);
                        String filename = sharedPreferences.getString("components", null);
                        String cfgPath = null;
                        long sdFree = 0L;
                        GameUtil util = GameUtil.getIntance();
                        GameDetail detail1 = null;
                        if (resExtracted != null && filename != null) {
                            detail1 = vm.parseLocalConfig(cfgPath = resExtracted + "3rd/config/" + filename);
                        }
                        if (util.hasExternalStorage()) {
                            String path = GameJNI.getExternalStorageDirectory();
                            sdFree = GameUtil.getFreeSpace(path);
                        }
                        // Copies the apk and config to external storage but keeps the originals
                        // and does not store the new root.
                        if (resExtracted != null && resExtracted.startsWith("/data") && sdFree > 0L && detail1 != null && detail1.savePath != null) {
                            File f = new File(detail1.savePath);
                            Log.d("KXQP", "detail.savePath=" + detail1.savePath + " exists=" + f.exists() + " f.len=" + f.length() + " sdFree=" + sdFree);
                            if (f.exists() && 1024L + f.length() < sdFree) {
                                String pkgName = getPackageName();
                                String resExtPath = GameJNI.getExternalStorageDirectory() + File.separator + "." + pkgName + File.separator + "game_res/";
                                try {
                                    String targetCfg = resExtPath + "3rd/config/" + filename;
                                    String targetApk = resExtPath + "3rd/jar/" + detail1.savePath.substring(detail1.savePath.lastIndexOf('/') + 1);
                                    (new File(targetCfg)).getParentFile().mkdirs();
                                    (new File(targetApk)).getParentFile().mkdirs();
                                    util.copyFile(f, new File(targetApk));
                                    util.copyFile(new File(cfgPath), new File(targetCfg));
                                    // Only the local copies change; the stored root is read again
                                    // below.
                                    detail1.savePath = targetApk;
                                    resExtracted = resExtPath;
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        int uflag = 0;
                        if (GameJNI.checkWifiState())
                            uflag |= 2;
                        // Waits only when the stored config file is missing.
                        if (inapk != null && (resExtracted == null || filename == null || !(new File(resExtracted + "3rd/config/" + filename)).exists()))
                            GameUtil.extractSync.wait();
                        // Re-read after any wait, so the values reflect a finished extraction.
                        resExtracted = sharedPreferences.getString("resExtracted", null);
                        filename = sharedPreferences.getString("components", null);
                        Log.d("KXQP", "detail1=" + detail1 + ", updateInfo=" + updateInfo);
                        if (detail1 == null && resExtracted != null && filename != null) {
                            detail1 = vm.parseLocalConfig(cfgPath = resExtracted + "3rd/config/" + filename);
                            Log.d("KXQP", "detail2=" + detail1);
                        }
                        // Same choice as in onResume: no local config means a network query for
                        // the game, otherwise an optional update check before starting.
                        if (detail1 == null) {
                            boolean haveUpdate = false;
                            if (!util.isNetworkConnected(KXQP.this)) {
                            	Log.d("KXQP", "network not available");
                                Message msg = handler.obtainMessage(GameConfig.MSG_FIRST_START_PROGRESS_STOP);
                                handler.sendMessage(msg);
                                msg = handler.obtainMessage(GameConfig.MSG_SHOW_NO_NETWORK);
                                handler.sendMessage(msg);
                            } else {
                                int timeout = 30000;
                                HttpParams params = new BasicHttpParams();
                                HttpConnectionParams.setConnectionTimeout(params, timeout);
                                HttpConnectionParams.setSoTimeout(params, timeout);
                                List<GameDetail> gameList = vm.queryDlList(uflag, true, params);
                                if (gameList.size() == 1) {
                                    GameDetail serverDetail = gameList.get(0);
                                    Map<String, GameDetail> localGames = vm.getLocalGames();
                                    if (localGames.containsKey(serverDetail.gameId)) {
                                        detail1 = localGames.get(serverDetail.gameId);
                                        if (detail1.gameLib.equals(serverDetail.gameLib) && (!detail1.version.equals(serverDetail.version) || !detail1.level.equals(serverDetail.level) || (new File(detail1.savePath)).length() == serverDetail.size)) {
                                            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                                            String path = detail1.savePath;
                                            String resExtracted1 = path.substring(0, path.indexOf("3rd/"));
                                            String filename1 = detail1.cfgPath.substring(detail1.cfgPath.lastIndexOf('/') + 1);
                                            String gid = detail1.gameId;
                                            Log.d("KXQP", "data cleared, found cfg=" + detail1.cfgPath);
                                            editor.putString("resExtracted", resExtracted1);
                                            editor.putString("components", filename1);
                                            editor.putString("gid", gid);
                                            editor.commit();
                                        } else {
                                            (new File(detail1.cfgPath)).delete();
                                            (new File(detail1.savePath)).delete();
                                            detail1 = null;
                                        }
                                    }
                                    if (detail1 == null) {
                                    	Log.d("KXQP", "empty apk, download required");
                                        switchToDload(serverDetail);
                                    } else
                                    if (Integer.parseInt(detail1.version) < Integer.parseInt(serverDetail.version)) {
                                    	Log.d("KXQP", "empty apk, have update");
                                        Iterator<GameDetail> iterator = vm.queryDlList(uflag, false, params).iterator();
                                        do {
                                            if (!iterator.hasNext())
                                                break;
                                            GameDetail gd = iterator.next();
                                            if (gd.gameId.equals(detail1.gameId) && (util.dataConnection() || gd.forceUpdate.equals("1"))) {
                                                haveUpdate = true;
                                                switchToUpdate(detail1, gd);
                                                break;
                                            }
                                        } while (true);
                                    }
                                    if (!haveUpdate && detail1 != null)
                                        startThirdPartyGame(detail1.savePath);
                                } else {
                                	Log.d("KXQP", "detail=null, gameList.size=" + gameList.size());
                                    Message msg = handler.obtainMessage(GameConfig.MSG_SHOW_ERR_CONN_SVR);
                                    handler.sendMessage(msg);
                                }
                            }
                        } else {
                            boolean haveUpdate = false;
                            SharedPreferences updatePref = getSharedPreferences("updateInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            int remoteVersion = updatePref.getInt("version", -1);
                            int remoteLevel = updatePref.getInt("level", -1);
                            List<GameDetail> gameList = null;
                            // Queries only with a stored newer remote version at the same level,
                            // using a 3 s timeout.
                            if (util.isNetworkConnected(KXQP.this) && remoteVersion != -1 && Integer.parseInt(detail1.version) < remoteVersion && Integer.parseInt(detail1.level) == remoteLevel) {
                                int timeout = 3000;
                                HttpParams params = new BasicHttpParams();
                                HttpConnectionParams.setConnectionTimeout(params, timeout);
                                HttpConnectionParams.setSoTimeout(params, timeout);
                                gameList = vm.queryDlList(uflag, false, params);
                            }
                            if (gameList != null) {
                                Iterator<GameDetail> iterator = gameList.iterator();
                                do {
                                    if (!iterator.hasNext())
                                        break;
                                    GameDetail gd = iterator.next();
                                    if (gd.gameId.equals(detail1.gameId) && detail1.level.equals(gd.level) && (util.dataConnection() || gd.forceUpdate.equals("1"))) {
                                        haveUpdate = true;
                                        switchToUpdate(detail1, gd);
                                        break;
                                    }
                                } while (true);
                            }
                            if (!haveUpdate)
                                startThirdPartyGame(detail1.savePath);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Starts the game at the path in the extra.apk.path intent extra.
     */
    public void startThirdPartyGame(Intent intent) {
        String path = intent.getStringExtra("extra.apk.path");
        startThirdPartyGame(path);
    }

    /**
     * Starts the game through GameSdk with the parameters GameUtil gives for this path.
     */
    public void startThirdPartyGame(String path) {
        gameSdk.startApp(path, GameUtil.getIntance().getParam(path));
        // Records the default game as running; onCreate on a fresh start and onDestroy clear it
        // again.
        getSharedPreferences("gameInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("runningGameId", GameConfig.DEF_GAMEID).commit();
    }

    /**
     * Shows the loading layout and starts a thread that fakes progress over firstReadyTime
     * seconds. It runs once per instance because the thread field is checked first.
     */
    private void showLoadingProgress(boolean firstTime) {
        // Later calls do nothing once a progress thread exists, even after it has finished.
        if (mProgressThread == null) {
            String packageName = getPackageName();
            int resId = getResources().getIdentifier("first_start", "layout", packageName);
            int resId2 = getResources().getIdentifier("text_first", "id", packageName);
            int resId3 = getResources().getIdentifier(firstTime ? "first_time_start" : "loading_pls_wait", "string", packageName);
            // A first start runs 8 s, 41 ticks of 200 ms; a later start runs 4 s, 21 ticks.
            firstReadyTime = firstTime ? 8 : 4;
            int resId4 = getResources().getIdentifier("firstProgressBar", "id", packageName);
            setContentView(resId);
            firstText = (TextView)findViewById(resId2);
            firstText.setText(resId3);
            firstProgressBar = (ProgressBar)findViewById(resId4);
            // Progress messages carry a percentage and the handler scales it to this maximum.
            totalFirstProgress = firstProgressBar.getMax();
            mProgressThread = new Thread(new Runnable() {

                public void run() {
                    try {
                        int lastProgress = 0;
                        // Ticks from 0 to firstReadyTime*5 inclusive; stopProgress ends the loop
                        // early.
                        for (int i = 0;i <= firstReadyTime*1000/200;i++) {
                            Thread.sleep(200L);
                            if (stopProgress){
                                return;
                            }
                            // Simulated progress: fast up to 50, slower up to 80, then on to 100.
                            float times = 1000 * firstReadyTime / 600F;
                            // For 8 s, times is about 13.33. Each branch tests the previous tick's
                            // value, so the bar gains 3.75 per tick to 52 at tick 14, then 2.25
                            // per tick to 80 at tick 27, and reaches 100 at tick 40.
                            if (loadingProgress < 50){
                                loadingProgress = (int) (50f /times * i);
                            }else if (loadingProgress < 80){
                                 loadingProgress =(int) (30f /times *(i- times))+50;
                            }else{
                                loadingProgress =(int) (20f /times *(i-2*times))+80;
                            }
                            // Messages go out only when the value changed and the bar is visible
                            // on screen, so a hidden bar gets no updates.
                            if (lastProgress != loadingProgress && firstProgressBar != null && firstProgressBar.getVisibility()==View.VISIBLE && firstProgressBar.isShown()){
                                lastProgress = loadingProgress ;
                                Message msg = handler.obtainMessage();
                                msg.what = GameConfig.MSG_FIRST_START_PROGRESS;
                                msg.arg1 = loadingProgress;
                                handler.sendMessage(msg);
                            }
                        } 
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            mProgressThread.start();
        }
    }

    /**
     * Forwards the lifecycle state number to GameSdk: 1 on a fresh create, 2 when a saved or
     * paused instance is resumed, 3 on pause, 4 on destroy.
     */
    private void notifyState(int state) {
        gameSdk.notifyState(state);
    }

    static {
        // Statics set when the class loads; the app-state suffix matches the filter built from the
        // package name in onCreate.
        mDownloadSrvConn = null;
        ids = null;
        ACTION_APP_STATE = ".action.appstate";
    }

}
