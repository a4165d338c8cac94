/*
 * Downloads game plugin jars, either whole or as a patch that the native upgradeByPatch applies to
 * an installed copy, then checks their MD5, dex-optimizes them and moves jar, dex and cfg into
 * place. Progress goes out as broadcasts, and statistics go out as HTTP requests. onHandleIntent
 * has two modes. With a game id it records the game in the static downloadMap and runs a worker
 * thread. Without one it runs an update check that fills pendingMap, and downloadPending then
 * starts one queued game through startDownload, whose intent comes back into onHandleIntent. A
 * wake lock and a repeating alarm are tied to downloadMap becoming non-empty. When the game is
 * running, files land in a "ready" tree, and mUpdateCallBack polls until the app stays in the
 * background and then kills its processes.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import com.galtenor.kxqp.GameSdk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The maps, the wake lock, the cancel flag and the network type are static, so every instance and
 * every worker thread shares one set of download bookkeeping. bgCheck, the handler and the poll
 * callback belong to each instance.
 */
public class DownloadComponentService extends FakeServiceHelper {
    /**
     * The progress and downloaded actions are suffixes, and each broadcast prefixes them with
     * getPackageName(). ERROR_INTENT gets the same prefix in publishError, even though it already
     * holds a package-style name.
     */
    public static final String DOWNLOADED_INTENT = ".action.downloadcomponent.downloaded";
    public static final String PROGRESS_INTENT = ".action.downloadcomponent.progress";
    public static final String ERROR_INTENT = "com.galtenor.open.downloadcomponent.error";
    public static final String RESULT= "result";
    public static final String PROGRESS= "progress";
    public static final String DOWNLOADED= "downloaded";
    /**
     * These keys name the extras that startDownload writes and onHandleIntent reads back. The two
     * methods must use the same constants for a queued download to survive the round trip.
     */
    public static final String URL="urlpath";
    public static final String SAVEPATH="savePath";
    public static final String GAMEID="gameid";
    public static final String VERSION="version";
    public static final String LEVEL="level";
    public static final String PATCH="patch";
    public static final String FORCEUPDATE="forceUpdate";
    public static final String GAMELIB="gamelib";
    /**
     * Bit value 4 in this int permits downloading over mobile data. Without it, a worker on a
     * mobile connection gives up at once, and the update check skips the game.
     */
    public static final String FLAG="flag";
    public static final String ALARMCHECK="alarmcheck";
    public static final String CHECKPERIOD="checkPeriod";
    public static final String AUTODL="autodl";
    public static final String ALARMID="alarmid";
    public static final String ACTION_DLOADCOMP=".action.gameverchk";
    public static final String CANCEL_DOWNLOADING="canceldownloading";
    public static final String ERROR="error";
    /**
     * This flag is sticky. Once an intent sets it, later intents cannot clear it, and
     * onHandleIntent ignores everything until a worker reaches its cancel branch and resets it to
     * false.
     */
    private static boolean mCancel = false;
    /**
     * getLastTime returns this default when no check time is stored, which makes the next periodic
     * check run immediately.
     */
    private static final long ERROR_LAST_TIME = -1;
    /**
     * The period is in seconds (28,800 = 8 hours) because it is compared with
     * System.currentTimeMillis()/1000.
     */
    private static final long PERIOD = 8*60*60;
    private static final int MSG_CHECK_FOREGROUND = 1;
    /**
     * This preference file and key store the second-based time of the last update query, written
     * by setLastTime.
     */
    private static final String LAST_TIME_PREFERENCE="soUpdate";
    private static final String LAST_TIME_KEY="NextTimeOpen";
    public static final String TAG="DownloadComponentService";
    /**
     * Maps game id to the detail of each download in progress, and is guarded by synchronizing on
     * itself. Going from empty to one entry takes the wake lock and starts the 20-second alarm.
     * Going back to empty releases the lock.
     */
    private static final Map<String,GameDetail> downloadMap=new HashMap<String,GameDetail>();
    /**
     * Holds games found by the update check that wait for a free slot. Code that locks both maps
     * takes pendingMap first and downloadMap second.
     */
    private static final Map<String,GameDetail> pendingMap=new HashMap<String,GameDetail>();
    /**
     * Holds the ids whose patch is being applied. A duplicate request can then re-broadcast 99%
     * instead of starting a second download.
     */
    private static final HashSet<String> patchingMap=new HashSet<String>();
    /**
     * The retry loop increments its counter before each attempt, so exhausting all 5 attempts
     * leaves it at 6.
     */
    private static final int DOWNLOAD_RETRY_COUNT = 5;
    private static PowerManager.WakeLock wake_lock = null;
    private static String uid=null;
    /**
     * Holds the last connected network type seen by onHandleIntent. It starts as wifi (1), and
     * saveDownloadStatus writes it when all retries fail.
     */
    private static int mNetworkType=1;
    private static final int NETWORK_TYP_WIFI=1;
    private static final int NETWORK_TYP_MOBILE=2;
    public static final String GAMETYPE="gametype";
    public static final String GAMENAME="gamename";
    public static final String OMD5="omd5";
    public static final String NMD5="nmd5";
    public static final String DMD5="dmd5";
    public static final String CHECK="check";
    /**
     * downloadFile reads in chunks of this size, and it may broadcast progress and downloaded
     * bytes once per chunk.
     */
    public static final int BUFFER_SIZE = 1024;
    /**
     * Counts poll runs since the app was last seen in the foreground. The third run while still in
     * the background triggers the process kill.
     */
    private int bgCheck=0;
    /**
     * The poll delay is 5 minutes (300,000 ms). Counting from a download that finishes in the
     * background, the kill comes on the second poll, about 10 minutes later.
     */
    private final int bgCheckInterval=5*60*1000;
    private Context mContext;
    private BusyManager bm;

    static {
        // The library must load before upgradeByPatch can be called. A failed load throws when the
        // class initializes.
        System.loadLibrary("applypatch");
    }

    /**
     * The patch branch expects this native method to write targetApkPath from the source jar and
     * the patch file, passing verFlag 0. It returns false on failure, and the caller still
     * re-checks the output against newMd5.
     */
    public native boolean upgradeByPatch(String srcApkPath, String oldMd5, String targetApkPath, String newMd5, String patchPath, int verFlag);
    /**
     * The default Handler constructor binds to the Looper of the thread that builds this object.
     * Only postDelayed and removeCallbacks use it, so handleMessage stays empty.
     */
    private Handler mHandler = new Handler() {

         @Override
         public void handleMessage(Message msg) {

         };
    };

    /**
     * Runs every bgCheckInterval after a download finished while its game was running. It keeps
     * rescheduling until the app has been out of the foreground long enough, then ends the app's
     * processes.
     */
    private final Runnable mUpdateCallBack = new Runnable() {

        @Override
        public void run() {
             // The counter increases before the test, so this run counts toward the threshold of
             // three.
             bgCheck++;
             // Removing any queued copy first keeps a single chain of polls alive, even when the
             // worker thread also posts one.
             mHandler.removeCallbacks(mUpdateCallBack);
             Log.d(TAG, "mUpdateCallBack enter, bgCheck="+bgCheck);
             // Example: the worker sets bgCheck to 1, the first poll raises it to 2, and the
             // second poll reaches 3 and kills the processes if the app is still not on top.
             if (bgCheck >= 3 &&
                     !VersionManager.getInstance().isTopActivity(getPackageName())) {
                 Log.d(TAG, "mUpdateCallBack is not topActivity");
                 // MODE_MULTI_PROCESS on Honeycomb and later makes other processes reread the
                 // file, so they stop seeing runningGameId.
                 SharedPreferences preferences = getSharedPreferences("gameInfo",
                     Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                 preferences.edit().remove("runningGameId").commit();
                 bgCheck=0;
                 ActivityManager mActivityManager =
                        (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                 // Kills both the ":platform.gameplugin" process and the main process of this
                 // package. If this service lives in one of them, the lines after the loop only
                 // run when the current process survives it.
                 for (ActivityManager.RunningAppProcessInfo appProcess
                         : mActivityManager.getRunningAppProcesses()) {
                    if (appProcess.processName.
                            equals(getPackageName() + ":platform.gameplugin") ||
                            appProcess.processName.equals(getPackageName())) {
                        Log.d(TAG, "mUpdateCallBack killProcess processName:"
                            + appProcess.processName);
                        android.os.Process.killProcess(appProcess.pid);
                    }
                 }
                 // Clears runningGameId again and records selfKill=true in the same shared
                 // preferences after the kills.
                 SharedPreferences preferences2 = getSharedPreferences("gameInfo",
                         Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                 preferences2.edit().remove("runningGameId").commit();
                 SharedPreferences preferences3=getSharedPreferences("gameInfo",
                         Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                 preferences3.edit().putBoolean("selfKill", true).commit();
                 VersionManager.getInstance().convey();
                 // The chain stops here because this branch does not post the callback again.
                 bm.removeMsg(DownloadComponentService.this, MSG_CHECK_FOREGROUND);
             } else {
                 // Being on top resets the count, so only consecutive background polls add up to
                 // three.
                 if (VersionManager.getInstance().isTopActivity(getPackageName())) {
                     bgCheck=0;
                 }
                 // The foreground-check message is registered around the repost and then removed
                 // again.
                 bm.addMsg(DownloadComponentService.this, MSG_CHECK_FOREGROUND);
                 mHandler.postDelayed(mUpdateCallBack, bgCheckInterval);
                 bm.removeMsg(DownloadComponentService.this, MSG_CHECK_FOREGROUND);
             }
        }
    };

    /**
     * The context is kept for alarms, pending intents and startDownload. The bm object receives
     * add and remove calls around each thread.
     */
    public DownloadComponentService(BusyManager bm, Context context) {
        super(context);
        mContext=context;
        this.bm=bm;
    }

    /**
     * A non-null GAMEID starts or joins a download. Without it, the intent runs an update check,
     * which includes the alarm wake-ups. Everything is skipped while mCancel is set.
     */
    public void onHandleIntent(Intent intent) {
        String url=intent.getStringExtra(URL);
        String savePath=intent.getStringExtra(SAVEPATH);
        String gameId=intent.getStringExtra(GAMEID);
        String gameLib=intent.getStringExtra(GAMELIB);
        String gameName=intent.getStringExtra(GAMENAME);
        boolean patch=intent.getBooleanExtra(PATCH, false);
        String omd5=intent.getStringExtra(OMD5);
        String nmd5=intent.getStringExtra(NMD5);
        String dmd5=intent.getStringExtra(DMD5);
        String version=intent.getStringExtra(VERSION);
        String level=intent.getStringExtra(LEVEL);
        String forceUpdate=intent.getStringExtra(FORCEUPDATE);
        int flag = intent.getIntExtra(FLAG, 0);
        boolean autodl=intent.getBooleanExtra(AUTODL, false);
        // Example: a flag of 5 (binary 101) has bit 4, so mobile data is allowed; a flag of 3
        // keeps the download wifi-only.
        boolean wifiOnly = true;
        if (flagEnabled(flag, 4)) {
            wifiOnly = false;
        }
        boolean checkReq=intent.getBooleanExtra(CHECK, false);
        // This OR-style update lets an intent set the cancel flag but never clear it.
        if (!mCancel) {
            mCancel = intent.getBooleanExtra(CANCEL_DOWNLOADING, false);
        }
        boolean checkPeriod=intent.getBooleanExtra(CHECKPERIOD, false);
        boolean alarmCheck=intent.getBooleanExtra(ALARMCHECK, false);
        int alarmId=intent.getIntExtra(ALARMID, 0);
        if (!mCancel) {
            GameUtil util = GameUtil.getIntance();
            VersionManager vm = VersionManager.getInstance();
            Log.d(TAG, "gameId:" + gameId + " check:" + checkReq +" gameLib:"+gameLib + " url:" + url + "  savePath:" + savePath + " dmd5:" + dmd5 + " autodl:"+autodl+" alarmId:"+alarmId);
            if (gameId != null) {// download thread
                synchronized(downloadMap) {
                    // A second request for a game already downloading starts no new thread. A
                    // manual request overwrites autodl and flag on the stored detail. The running
                    // worker keeps the values it captured.
                    if (downloadMap.containsKey(gameId)) {
                        Log.d(TAG, "already in map " + gameId);
                        if (!autodl) {
                            GameDetail d2 = downloadMap.get(gameId);
                            d2.autodl = autodl;
                            d2.flag = flag;
                        }

                        // A plain duplicate request during patching gets 99% re-broadcast, so a
                        // newly opened listener sees the patching state.
                        if (!checkReq) {
                            synchronized(patchingMap) {
                                if (patchingMap.contains(gameId)) {
                                    publishProgress(gameId, 99, version, level, gameLib);
                                }
                            }
                        }
                        return;
                    }

                    // Only the first active download takes the wake lock and starts the 20-second
                    // check alarm. Later ones share both.
                    if (downloadMap.size() == 0) {
                        acquireWakeLock();
                        startAlarm(GameConfig.ALARM_ID_CHK_DLOADCOMP);
                    }
                    GameDetail detail = new GameDetail(gameId, gameLib, gameName, url, savePath, null, 0, version, level, "1", forceUpdate, patch, omd5, nmd5,dmd5,autodl,flag);
                    downloadMap.put(gameId, detail);
                    Log.d(TAG, "put into downloadMap " + gameId);
                }
                // Records the current connection type for saveDownloadStatus. With no connection,
                // or another type, the previous value stays.
                ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        mNetworkType=NETWORK_TYP_WIFI;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        mNetworkType=NETWORK_TYP_MOBILE;
                    }
                }
                // Removes earlier downloadstatus entries from userinfo.cfg before a new attempt,
                // so only a failure of this run gets recorded.
                clearDownloadStatus();
                final boolean onlyOnWifi = wifiOnly;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // This add is paired with the remove in the finally block, which runs
                            // on every exit path.
                            bm.add(this);
                            int i = 0;
                            Exception lastException = null;
                            // Example: savePath "/x/game_res/3rd/jar/abc.jar.dload" with gameLib
                            // "abc" gives "/x/game_res/3rd/downloading/abc.cfg". A savePath
                            // without "jar/" makes substring throw, which the outer catch reports
                            // as Download_Error.
                            String srcConfig = savePath.substring(0, savePath.indexOf("jar/"));
                            srcConfig+="downloading/"+gameLib+".cfg";
                            // An exception counts as a failed attempt and loops again, while a
                            // normal return breaks out. downloadFile also returns normally from
                            // its own error paths, so the checks below decide whether the file is
                            // usable.
                            while (i++ < DOWNLOAD_RETRY_COUNT) {
                                try {
                                    Log.e(TAG, "try download " + gameLib + " (" + i + ")");
                                    // A wifi-only download on mobile data sets the counter to 6
                                    // and breaks, so it takes the same failure path as five failed
                                    // attempts.
                                    if (onlyOnWifi && dataConnection()) {
                                        i = 6;
                                    } else {
                                        downloadFile(url, savePath, gameId, version, level, autodl, gameLib);
                                    }
                                } catch (Exception e) {
                                    lastException = e;
                                    e.printStackTrace();
                                    continue;
                                }
                                break;
                            }
                            int resId=0;
                            // After the retries, the network type is saved and an exception is
                            // thrown into the outer catch, which broadcasts Download_Error. A bare
                            // Exception stands in when no attempt threw.
                            if (i > DOWNLOAD_RETRY_COUNT) {
                                if (lastException == null) {
                                    lastException=new Exception();
                                }
                                saveDownloadStatus(mNetworkType);
                                    throw lastException;
                            }
                            // A cancel during the transfer makes downloadFile stop early. The file
                            // is then left for a later resume, and the else branch skips all
                            // install steps.
                            if (mCancel != true) {
                                final String packageName=getPackageName();
                                String targetApkPath=savePath;
                                String appName = null;
                                // 95% marks the verification stage, after the transfer's 0–90%
                                // range.
                                publishProgress(gameId, 95, version, level, gameLib);
                                String realDmd5=GameUtil.getIntance().computeFileMd5(savePath);
                                // A null expected MD5 skips this check. On a mismatch, both the
                                // download and its downloading cfg are deleted, so the next
                                // attempt starts from zero.
                                if (dmd5 != null && !dmd5.equals(realDmd5)) {
                                    Log.d(TAG, "downloaded file md5 mismatch: real="+realDmd5+" expected="+dmd5);
                                    new File(savePath).delete();
                                    new File(srcConfig).delete();
                                    // getIdentifier looks the message up by name at runtime. If it
                                    // finds nothing, getString throws, and the outer catch reports
                                    // Download_Error instead.
                                    resId=getResources().getIdentifier("MD5_mismatch", "string", packageName);
                                    publishError(gameId, getResources().getString(resId));
                                    return;
                                }
                                if (patch) {
                                    // The internal copy comes first, then the external copy if
                                    // storage is available.
                                    List<String> possibleApkPath=new ArrayList<String>();
                                    possibleApkPath.add("/data/data/"+getPackageName()+"/game_res/3rd/jar/");
                                    if (util.hasExternalStorage()) {
                                        possibleApkPath.add(Environment.getExternalStorageDirectory().toString()+"/."+getPackageName()+"/game_res/3rd/jar/");
                                    }
                                    // only the first existing copy is checked
                                    for (String path : possibleApkPath) {
                                        String apk=path+gameLib+".jar";
                                        if (!new File(apk).exists()) {
                                            continue;
                                        }
                                        String apkMd5 = util.computeFileMd5(apk);
                                        Log.d(TAG, "apk="+apk+", apkMd5="+apkMd5+", omd5="+omd5+", nmd5="+nmd5);
                                        // A copy matching the old MD5 becomes the patch base. A
                                        // copy matching the new MD5 means the upgrade is already
                                        // installed, so the patch is discarded and 100% is
                                        // reported. Any other copy leaves appName null.
                                        if (apkMd5!=null && apkMd5.equals(omd5)) {
                                            appName = apk;
                                        }else if(apkMd5!=null && apkMd5.equals(nmd5)){
                                            Log.d(TAG, "already downloaded");
                                            new File(savePath).delete();
                                            new File(srcConfig).delete();
                                            PackageInfo info = util.getPackageInfo(apk);
                                            if (info != null && info.versionName != null) {
                                                SharedPreferences preferences = getSharedPreferences("gameInfo",
                                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                                preferences.edit().putString("newvername",info.versionName).commit();
                                            }
                                            publishProgress(gameId, 100, version, level, gameLib);
                                            return;
                                        }
                                        break;
                                    }
                                    // Reached when no copy exists or the found copy matches
                                    // neither MD5. The patch and its cfg are then deleted.
                                    if (appName == null) {
                                        Log.d(TAG, "orig file for patch " + savePath + " missing or md5 mismatch");
                                        resId=getResources().getIdentifier("MD5_of_original_file_mismatch", "string", packageName);
                                        publishError(gameId, getResources().getString(resId));
                                        new File(savePath).delete();
                                        new File(srcConfig).delete();
                                        return;
                                    }
                                    // Asks for room for the base jar plus the patch. Example: a 30
                                    // MB jar and a 2 MB patch request 32 MB. A null result means
                                    // no root has enough space.
                                    String targetDir=vm.getAppRootDir(new File(appName).length() + new File(savePath).length());
                                    Log.d(TAG, "targetDir=" + targetDir);
                                    if (targetDir == null) {
                                        Log.d(TAG, "space not enough for generating new apk file");
                                        resId=getResources().getIdentifier("space_not_enough_for_generating_new_apk_file", "string", packageName);
                                        publishError(gameId, getResources().getString(resId));
                                        return;
                                    }
                                    publishProgress(gameId, 99, version, level, gameLib);
                                    Log.d(TAG, "applying patch gameId=" + gameId);
                                    // While the id is in this set, duplicate requests get 99%. The
                                    // finally block removes it again.
                                    synchronized (patchingMap) {
                                        if (!patchingMap.contains(gameId))
                                            patchingMap.add(gameId);
                                    }
                                    // Example: a root of "/x/" and gameLib "abc" give
                                    // "/x/game_res/3rd/jar/abc_new.jar". The output is deleted
                                    // first so a stale file from an earlier run cannot pass the
                                    // MD5 check.
                                    targetApkPath=targetDir+"game_res/3rd/jar/"+gameLib+"_new"+".jar";
                                    File targetApkFile = new File(targetApkPath);
                                    targetApkFile.getParentFile().mkdirs();
                                    targetApkFile.delete();

                                    if (!upgradeByPatch(appName, omd5, targetApkPath, nmd5, savePath, 0)) {
                                        Log.d(TAG, "apply patch failed");
                                        resId=getResources().getIdentifier("apply_patch_failed", "string", packageName);
                                        publishError(gameId, getResources().getString(resId));
                                        return;
                                    } else {
                                        String realNmd5=util.computeFileMd5(targetApkPath);
                                        // new apk md5 check
                                        if (realNmd5 == null || !realNmd5.equals(nmd5)) {
                                            Log.d(TAG, "new file md5 mismatch");
                                            targetApkFile.delete();
                                            new File(savePath).delete();
                                            new File(srcConfig).delete();
                                            resId=getResources().getIdentifier("new_file_md5_mismatch", "string", packageName);
                                            publishError(gameId, getResources().getString(resId));
                                            return;
                                        }
                                    }
                                }
                                // Dex-optimization happens only while the game is not running. A
                                // running game keeps its old files, and the poll is started
                                // instead.
                                if(!vm.gameRunning(gameId)) {
                                    Log.d(TAG, "dexopting...");
                                    String gamePluginDataDir= "/data/data/"+getPackageName()+ "/gameplugins/"+gameLib;

                                    String gamePluginLibDir=gamePluginDataDir+"/lib";
                                    new File(gamePluginLibDir).mkdirs();
                                    Log.d(TAG, "dexopting...targetApkPath = "+targetApkPath);
                                    // Example: for ".../jar/abc_new.jar", dxName becomes
                                    // "/abc_new.jar.dex" and dxName2 becomes "/abc_new.dex". For
                                    // ".../jar/abc.jar.dload" they become "/abc.jar.dload.dex" and
                                    // "/abc.dex".
                                    if(targetApkPath.endsWith(".jar")||targetApkPath.endsWith(".dload")){
                                        // When supportTest is on, the file is renamed with an
                                        // ".apk" suffix for sdkAppCheck. A positive result
                                        // dex-optimizes under the ".apk" name. Either way the file
                                        // is renamed back to targetApkPath.
                                        if (GameSdk.getInstance().supportTest()) {
                                            Log.d(TAG, "dexopting... rename");
                                            new File(targetApkPath).renameTo(new File(targetApkPath+".apk") );
                                        }
                                        String dxName = targetApkPath.substring(targetApkPath.lastIndexOf("/"));
                                        String dxName2 = targetApkPath.substring(targetApkPath.lastIndexOf("/"),targetApkPath.lastIndexOf(".jar"));
                                        String dxExt = ".dex";
                                        // Before Ice Cream Sandwich the optimized file uses
                                        // ".odex" instead of ".dex".
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                            dxExt = ".odex";
                                        }
                                        dxName += dxExt;
                                        dxName2 += dxExt;
                                        if (GameSdk.getInstance().supportTest()) {
                                            if (GameSdk.getInstance().sdkAppCheck(targetApkPath+".apk")>0) {
                                                GameSdk.getInstance().doDexOpt(targetApkPath+".apk",gamePluginDataDir,gamePluginLibDir);
                                                new File(targetApkPath+".apk").renameTo(new File(targetApkPath));
                                            }else{
                                                new File(targetApkPath+".apk").renameTo(new File(targetApkPath));
                                                GameSdk.getInstance().doDexOpt(targetApkPath,gamePluginDataDir,gamePluginLibDir);
                                            }
                                        }else{
                                            new File(targetApkPath+".apk").renameTo(new File(targetApkPath));
                                            GameSdk.getInstance().doDexOpt(targetApkPath,gamePluginDataDir,gamePluginLibDir);
                                        }
                                        // Renames the dex named after the full file name to the
                                        // name without the ".jar" part, inside the plugin data
                                        // directory.
                                        new File(gamePluginDataDir+dxName).renameTo(new File(gamePluginDataDir+dxName2));
                                    } else {
                                        GameSdk.getInstance().doDexOpt(targetApkPath,gamePluginDataDir,gamePluginLibDir);
                                    }
                                } else {
                                    // The game is running, so background time is counted from now,
                                    // and the 5-minute poll restarts from a single pending
                                    // callback.
                                    if(!vm.isTopActivity(getPackageName())){
                                        bgCheck++;
                                    }
                                    Log.d(TAG, "bgCheck="+bgCheck);
                                    mHandler.removeCallbacks(mUpdateCallBack);
                                    bm.addMsg(DownloadComponentService.this, MSG_CHECK_FOREGROUND);
                                    mHandler.postDelayed(mUpdateCallBack, bgCheckInterval);
                                }
                                // Example: ".../3rd/downloading/abc.cfg" becomes
                                // ".../3rd/config/abc.cfg" for a full download. The patch branch
                                // recomputes destConfig.
                                String destConfig=srcConfig.replace("/downloading/", "/config/");
                                // Example: ".../3rd/jar/abc_new.jar" gives apk
                                // ".../3rd/jar/abc.jar" and destConfig ".../3rd/config/abc.cfg".
                                // Cutting at the last "_" works because ".jar" contains none.
                                if (patch) {
                                    new File(savePath).delete();
                                    String apk=targetApkPath.substring(0, targetApkPath.lastIndexOf("_"))+".jar";
                                    destConfig=(targetApkPath.substring(0, targetApkPath.lastIndexOf("_"))+".cfg").replace("/jar/", "/config/");
                                    // A running game keeps its files, so the new jar and cfg go to
                                    // a parallel tree, e.g. ".../3rd/ready/jar/abc.jar".
                                    if(vm.gameRunning(gameId)){
                                        apk=apk.replace("/3rd/", "/3rd/ready/");
                                        destConfig=destConfig.replace("/3rd/", "/3rd/ready/");
                                        new File(apk).getParentFile().mkdirs();
                                        new File(destConfig).getParentFile().mkdirs();
                                    }else{
                                        // With the game stopped, plugin processes are killed
                                        // first. A dex named "/abc_new.jar.dex" is then renamed to
                                        // "/abc.dex" if it exists and the final name ends in
                                        // ".jar".
                                        util.killThirdProcesses();
                                        String gamePluginDataDir= "/data/data/"+getPackageName()+ "/gameplugins/"+gameLib;
                                        String apkNameNew = targetApkPath.substring(targetApkPath.lastIndexOf("/"), targetApkPath.lastIndexOf(".jar") + 4);
                                        String dexName;
                                        String destDexName;
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                            dexName = gamePluginDataDir + apkNameNew + ".odex";
                                            destDexName = gamePluginDataDir + apk.substring(apk.lastIndexOf("/"), apk.lastIndexOf(".jar")) + ".odex";
                                        } else {
                                            dexName = gamePluginDataDir + apkNameNew + ".dex";
                                            destDexName = gamePluginDataDir + apk.substring(apk.lastIndexOf("/"), apk.lastIndexOf(".jar")) + ".dex";
                                        }
                                        File dexFile = new File(dexName);
                                        if (dexFile.exists()&&apk.endsWith(".jar")) {
                                            dexFile.renameTo(new File(destDexName));
                                        }
                                    }
                                    // The result of renameTo is not used. The existence check
                                    // below is what detects a failed move.
                                    new File(targetApkPath).renameTo(new File(apk));
                                    Log.d(TAG, "rename from " + targetApkPath + " to " + apk);
                                    targetApkPath = apk;
                                    if (!new File(apk).exists()) {
                                        Log.d(TAG, "rename from " + targetApkPath + " to " + apk + "failed");
                                        resId=getResources().getIdentifier("rename_file_failed", "string", packageName);
                                        publishError(gameId, getResources().getString(resId));
                                        return;
                                    }
                                } else {
                                    // Example: savePath ".../3rd/jar/abc.jar.dload" gives apk
                                    // ".../3rd/jar/abc.jar" by dropping the last extension.
                                    String apk=savePath.substring(0, savePath.lastIndexOf("."));
                                    if(vm.gameRunning(gameId)){
                                        apk=apk.replace("/3rd/", "/3rd/ready/");
                                        destConfig=destConfig.replace("/3rd/", "/3rd/ready/");
                                        new File(apk).getParentFile().mkdirs();
                                        new File(destConfig).getParentFile().mkdirs();
                                    }else{
                                        util.killThirdProcesses();
                                        String gamePluginDataDir= "/data/data/"+getPackageName()+ "/gameplugins/"+gameLib;
                                        String dexName;
                                        String destDexName;
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                            // Example: apk ".../jar/abc.jar" gives dexName
                                            // "<plugin dir>/abc.jar.dex" and destDexName "<plugin
                                            // dir>/abc.dex".
                                            dexName = gamePluginDataDir + apk.substring(apk.lastIndexOf("/")) + ".odex";
                                            destDexName = gamePluginDataDir + apk.substring(apk.lastIndexOf("/"), apk.lastIndexOf(".jar")) + ".odex";
                                        } else {
                                            dexName = gamePluginDataDir + apk.substring(apk.lastIndexOf("/")) + ".dex";
                                            destDexName = gamePluginDataDir + apk.substring(apk.lastIndexOf("/"), apk.lastIndexOf(".jar")) + ".dex";
                                        }
                                        File dexFile = new File(dexName);
                                        if (dexFile.exists()&&apk.endsWith(".jar")) {
                                            dexFile.renameTo(new File(destDexName));
                                        }
                                    }

                                    Log.d(TAG, "rename jar from " + savePath + " to " + apk);
                                    new File(savePath).renameTo(new File(apk));
                                    targetApkPath = apk;
                                    if (!new File(apk).exists()) {
                                        Log.d(TAG, "rename from " + savePath + " to " + apk + " failed");
                                        resId=getResources().getIdentifier("rename_file_failed", "string", packageName);
                                        publishError(gameId, getResources().getString(resId));
                                        return;
                                    }
                                }
                                // Only the first path segment is compared. Example: savePath under
                                // "/mnt/..." and target under "/data/..." differ, so the
                                // downloading cfg is rewritten with the target directory plus the
                                // downloaded file name before updateCfgFile derives the final path
                                // from it.
                                if (patch && !savePath.startsWith(targetApkPath.substring(0, targetApkPath.indexOf('/', 1)))) {
                                    Log.d(TAG, "target changed");
                                    GameDetail tmp = vm.parseLocalConfig(srcConfig);
                                    tmp.savePath = targetApkPath.substring(0, targetApkPath.lastIndexOf('/')) + savePath.substring(savePath.lastIndexOf('/'));
                                    vm.generateCfgFile(srcConfig, tmp, true);
                                }
                                // Moves the cfg into config (or ready/config), stripping the last
                                // extension from its savePath.
                                updateCfgFile(srcConfig,destConfig);
                                Log.d(TAG, "targetPath=" + targetApkPath);
                                // Switches the game to the new jar only when it is not running. A
                                // running game picks up the ready tree another way.
                                if(!vm.gameRunning(gameId)){
                                    vm.useInstalledVersion(gameId, gameLib, targetApkPath);
                                }
                                // The new jar's versionName goes into the shared "gameInfo"
                                // preferences as newvername.
                                PackageInfo info = util.getPackageInfo(targetApkPath);
                                if (info != null && info.versionName != null) {
                                    SharedPreferences preferences = getSharedPreferences("gameInfo",
                                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                    preferences.edit().putString("newvername",info.versionName).commit();
                                }
                                publishProgress(gameId, 100, version, level, gameLib);
                                // Sends the finish statistic with the autodl value this thread
                                // captured at start.
                                notifyDlResult(gameId,GameConfig.ACTION_DL_FINISH,100,version,level,autodl);
                            } else {
                                // A cancelled download leaves the map right away. Resetting
                                // mCancel lets later intents be handled again.
                                synchronized(downloadMap) {
                                    downloadMap.remove(gameId);
                                    if (downloadMap.size() == 0) {
                                        releaseWakeLock();
                                    }
                                }
                                Log.d(TAG, "mCancelled  " + gameId);
                                mCancel=false;
                            }
                            // Returning here still runs the finally block, which cleans up and
                            // starts the next pending game.
                            return;
                        }catch (Exception e){
                            // Any exception escaping the steps above, including the rethrow after
                            // the retries, ends up as one Download_Error broadcast.
                            int resId=getResources().getIdentifier("Download_Error", "string", getPackageName());
                            publishError(gameId, getResources().getString(resId));
                            e.printStackTrace();
                        }finally{
                            // Runs on every exit. It clears the patching mark, removes the game
                            // from downloadMap, releases the wake lock when no download remains,
                            // and starts the next queued game.
                            if (patch) {
                                synchronized (patchingMap) {
                                    if (patchingMap.contains(gameId))
                                        patchingMap.remove(gameId);
                                }
                            }
                            synchronized(downloadMap) {
                                downloadMap.remove(gameId);
                                if (downloadMap.size() == 0) {
                                    releaseWakeLock();
                                }
                            }
                            downloadPending();
                            bm.remove(this);
                        }
                    }
                }).start();
            } else {
                // Update-check mode, run on its own thread because the query and the statistics
                // calls block on the network.
                Thread downloadThread=new Thread(){
                    public void run(){
                        bm.add(this);
                        // On the first run, with no stored lastCheckTime, the 8-hour new-version
                        // alarm is started once and the time is stamped, so later runs do not
                        // restart it.
                        SharedPreferences uisp = getSharedPreferences("updateInfo", Context.MODE_PRIVATE);
                        if (uisp.getLong("lastCheckTime", 0) == 0) {
                            startAlarm(GameConfig.ALARM_ID_CHK_NEWVER);
                            uisp.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();
                        }

                        // This is true only on a connected mobile network.
                        boolean datalink=dataConnection();
                        vm.convey();
                        // The new-version alarm only refreshes its timestamp. The 20-second
                        // download alarm returns early while downloads are active. Once none are
                        // active, it falls through, and downloadPending cancels that alarm when
                        // nothing is queued.
                        if (alarmCheck) {
                            if (alarmId == GameConfig.ALARM_ID_CHK_NEWVER) {
                                uisp.edit().putLong("lastCheckTime", System.currentTimeMillis()).commit();
                            } else {
                                synchronized(downloadMap) {
                                    if (downloadMap.size() > 0) {
                                        Log.d(TAG, "still alive");
                                        bm.remove(this);
                                        return;
                                    }
                                }
                            }
                        }
                        // A check request skips both the OTA query and the auto-download queue.
                        if (!checkReq) {
                            // Example: a last check at 1,000 s and now at 29,800 s gives 1,000 +
                            // 28,800 = 29,800, which is due. A stored -1 is due at once.
                            long currentTime = System.currentTimeMillis() / 1000;
                            long lastTime = getLastTime();
                            boolean canUpdate = false;
                            if (lastTime == ERROR_LAST_TIME) {
                                canUpdate = true;
                            } else {
                                if (currentTime >= lastTime + PERIOD) {
                                    canUpdate = true;
                                }
                            }
                            // Queries when the check is not periodic, when the wifi check passes,
                            // or when the period has elapsed and the device is not on mobile data.
                            // The time is stamped before the query, so a failed query still waits
                            // a full period.
                            if (!checkPeriod || (GameJNI.checkWifiState() || (canUpdate && !datalink))) {
                                Log.d(TAG,"check update canUpdate");
                                setLastTime(currentTime);
                                // The OTA query uses 3-second connect and read timeouts, so a slow
                                // server does not hold this thread long.
                                HttpParams HTTP_ALL_PARAMS = new BasicHttpParams();
                                final int HTTP_TIMEOUT_MS = 3 * 1000;
                                HttpConnectionParams.setConnectionTimeout(HTTP_ALL_PARAMS, HTTP_TIMEOUT_MS);
                                HttpConnectionParams.setSoTimeout(HTTP_ALL_PARAMS, HTTP_TIMEOUT_MS);
                                final List<OTAUpdateInfo> updateInfoList = vm.queryUpdateInfo(HTTP_ALL_PARAMS);
                                Log.d(TAG, "check update updateInfo size:" + updateInfoList.size());
                                for (OTAUpdateInfo updateInfo : updateInfoList) {
                                    // Entries of size "0" are skipped. Sizes of 1 MiB (1,048,576)
                                    // or more are skipped unless the wifi check passes. The size
                                    // must be a decimal string for parseInt.
                                    if (updateInfo != null && !updateInfo.size.equals("0")) {
                                        Log.d(TAG, "check update updateInfo.type:" + updateInfo.type);
                                        if (Integer.parseInt(updateInfo.size) >= 1024 * 1024 && !GameJNI.checkWifiState()){
                                            continue;
                                        }
                                        // Each remaining update is handed to the
                                        // ".action.apkverchk" service. The file name is taken from
                                        // the URL's last segment, and the target folder from
                                        // getDownLoadApkPath.
                                        final Intent intent = new Intent(mContext.getPackageName() +".action.apkverchk");
                                        final String apkName = getApkName(updateInfo.url);
                                        intent.putExtra("filename", apkName);
                                        intent.putExtra("filepath", getDownLoadApkPath());
                                        intent.putExtra("urlpath", updateInfo.url);
                                        intent.putExtra("md5", updateInfo.md5);
                                        intent.putExtra("type", updateInfo.type);
                                        intent.putExtra("version", updateInfo.version);
                                        intent.putExtra("force", updateInfo.force);
                                        intent.putExtra("size", updateInfo.size);
                                        startService(intent);
                                    }
                                }
                            }

                            // Auto-downloads are queued when the check is not periodic or external
                            // storage is mounted.
                            if (!checkPeriod || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                // Bit 1 is always set and bit 2 is added on wifi, so the query
                                // asks with 1 or 3.
                                int uflag=1;
                                if (GameJNI.checkWifiState()) {
                                    uflag|=2;
                                }
                                List<GameDetail> autoList=vm.queryDlList(uflag);
                                if (autoList != null) {
                                    for (GameDetail detail : autoList) {
                                        if (detail.savePath != null) {
                                            // On mobile data, only games whose flag has bit 4 are
                                            // queued. Games already in downloadMap are not queued
                                            // again.
                                            if (!datalink || flagEnabled(detail.flag,4)) {
                                                synchronized(pendingMap) {
                                                    synchronized(downloadMap) {
                                                        if (!downloadMap.containsKey(detail.gameId)) {
                                                            pendingMap.put(detail.gameId, detail);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Starts at most one queued game. Each finishing worker calls this
                            // again for the next one.
                            downloadPending();
                        }
                        bm.remove(this);
                    }
                };
                downloadThread.start();
            }
        }
    }

    /**
     * True if flag shares any bit with k. Example: flag 6 and k 4 give true; flag 3 and k 4 give
     * false.
     */
    private boolean flagEnabled(int flag, int k) {
        if ((flag&k) != 0) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Reports true only for a connected mobile network. Wifi, no connection, or an exception while
     * asking all give false.
     */
    private boolean dataConnection(){
        boolean datalink=false;
        try {
            ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    datalink=true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return datalink;
    }
    /**
     * Progress values are 0–90 during the transfer, 95 while verifying, 99 while patching and 100
     * when done. The listener also gets the version, level and library name.
     */
    private void publishProgress(String gameId, int progress, String version, String level, String pkg) {
        Log.d(TAG, "publishProgress progress:" + progress + " gameId:" + gameId + " version:" + version + " level:" + level + " pkg:" + pkg);
        Intent intent = new Intent(getPackageName() + PROGRESS_INTENT);
        intent.putExtra(GAMEID, gameId);
        intent.putExtra(PROGRESS, progress);
        intent.putExtra(VERSION, version);
        intent.putExtra(LEVEL, level);
        intent.putExtra("pkg", pkg);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts the byte count after every chunk. Because it locks downloadMap, it waits while
     * another thread holds that lock.
     */
    private void publishDownloaded(String gameId, int downloaded) {
        synchronized(downloadMap) {
            Intent intent = new Intent(getPackageName() + DOWNLOADED_INTENT);
            intent.putExtra(GAMEID, gameId);
            intent.putExtra(DOWNLOADED, downloaded);
            sendBroadcast(intent);
        }
    }

    /**
     * Error broadcasts carry the game id and a localized message looked up by the caller.
     */
    private void publishError(String gameId, String error) {
        synchronized(downloadMap) {
            Log.d(TAG, "publishError gameId:" + gameId + ", error="+error);
            Intent intent = new Intent(getPackageName() + ERROR_INTENT);
            intent.putExtra(GAMEID, gameId);
            intent.putExtra(ERROR, error);
            sendBroadcast(intent);
        }
    }

    /**
     * Resumes from the length of an existing partial file and appends the remaining bytes. Network
     * failures are thrown as IOException for the caller's retry loop.
     */
    private void downloadFile(String url, String savePath, String gameId, String version, String level, boolean autoDl, String gameLib) throws IOException {
        byte []buffer=new byte[BUFFER_SIZE];
        InputStream in = null;
        RandomAccessFile raf=null;
        int downloaded=0;
        HttpURLConnection conn=null;
        File fullPath=new File(savePath);
        URL dest = new URL(url);
        conn = (HttpURLConnection) dest.openConnection();
        // The connect and read timeouts are 60 seconds each, so a stalled transfer fails and
        // counts as one attempt.
        conn.setConnectTimeout(1000 * 60);
        conn.setReadTimeout(1000 * 60);
        // Identity encoding keeps content length and Range offsets in stored bytes, not compressed
        // ones.
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (fullPath.exists()) {
            downloaded = (int) fullPath.length();
            conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
            // A 206 reply means the server honors the range. Any other reply leads to a plain
            // request that compares sizes: equal means the file is already complete and reports
            // 95%, otherwise the file is deleted and an error broadcast. Both cases return without
            // an exception.
            if (conn.getResponseCode() == 206) {
            } else {
                conn.disconnect();
                conn = (HttpURLConnection) dest.openConnection();
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (downloaded == conn.getContentLength()) {
                    publishProgress(gameId, 95, version, level, gameLib);
                } else {
                    fullPath.delete();
                    int resId=getResources().getIdentifier("Download_Error", "string", getPackageName());
                    publishError(gameId, getResources().getString(resId));
                }
                conn.disconnect();
                return;
            }
        } else {
            fullPath.getParentFile().mkdirs();
        }

        // max is the full file size. Example: 4 MB on disk and 6 MB remaining give 10 MB.
        int startOffset = downloaded;
        int max = startOffset + conn.getContentLength();
        try {
        in = new BufferedInputStream(conn.getInputStream());
        // Seeking to the existing length makes new bytes continue the partial file instead of
        // overwriting its start.
        raf=new RandomAccessFile(fullPath,"rw");
        raf.seek(downloaded);
        int count = 0, percentage = 0, lastPercentage = 0;
        // Only a fresh download reports the start statistic. A resume does not report it again.
        if (startOffset == 0) notifyDlResult(gameId,GameConfig.ACTION_DL_START, 0, version, level, autoDl);
        while ((count = in.read(buffer)) != -1 ) {
            downloaded += count;
            raf.write(buffer,0,count);
            // Cancel is checked after the chunk is written, so the partial file stays consistent
            // for a later resume.
            if(mCancel){
                Log.d(TAG, "downloadFile canceled gameId "+gameId);
                break;
            }
            // the download itself covers the first 90% of the progress
            percentage = (int) ((float) downloaded / max * 100.0f * 9.0f / 10);
            // Example: 5 MB of 10 MB gives 0.5 × 100 × 9/10 = 45%.
            if (percentage != lastPercentage) {
                // Only the highest milestone crossed in one step is reported. Example: a jump from
                // 15 to 45 sends 40 and skips 20.
                if (lastPercentage < 80 && percentage >= 80)
                    notifyDlResult(gameId,GameConfig.ACTION_DL_PROGRESS, 80, version, level, autoDl);
                else if (lastPercentage < 60 && percentage >= 60)
                    notifyDlResult(gameId,GameConfig.ACTION_DL_PROGRESS, 60, version, level, autoDl);
                else if (lastPercentage < 40 && percentage >= 40)
                    notifyDlResult(gameId,GameConfig.ACTION_DL_PROGRESS, 40, version, level, autoDl);
                else if (lastPercentage < 20 && percentage >= 20)
                    notifyDlResult(gameId,GameConfig.ACTION_DL_PROGRESS, 20, version, level, autoDl);
                lastPercentage = percentage;
                publishProgress(gameId, percentage, version, level, gameLib);
            }
            publishDownloaded(gameId, downloaded);
        }
        } finally {
        // The connection and both streams are closed here whether the transfer ended, broke on
        // cancel or threw.
        conn.disconnect();
        if (in != null) in.close();
        if (raf != null) raf.close();
        }

    }
    /**
     * Creates the destination folder, copies the file, then deletes the source: a move that also
     * works across file systems.
     */
    private void copyConfigFile(String src,String dest)throws IOException{
        Log.d(TAG, "src="+src+", dest="+dest);
        File sF=new File(src);
        File dF=new File(dest);
        File dDir=dF.getParentFile();
        if (!dDir.exists()) {
            dDir.mkdirs();
        }
        copyFile(sF,dF);
        sF.delete();
    }

    /**
     * Copies in 1024-byte chunks until read returns zero or less, and closes both streams in
     * finally.
     */
    private static void copyFile(File source, File dest) throws IOException {
   InputStream input = null;
   OutputStream output = null;
   try {
       input = new FileInputStream(source);
       output = new FileOutputStream(dest);
       byte[] buf = new byte[1024];
       while (true) {
        int bytesRead = input.read(buf);
        if (bytesRead <= 0) {
            break;
        }
        output.write(buf, 0, bytesRead);
       }
   } finally {
    input.close();
    output.close();
   }
 }
 /**
  * Sends one statistics event, with the JSON payload Base64-encoded and then URL-encoded into the
  * "data" query parameter of a POST with no body. It blocks on the network, and any failure is
  * only logged.
  */
 private void notifyDlResult(String gameId,int action,int param1, String version, String level, boolean autoDl){
        try {
            VersionManager vm=VersionManager.getInstance();
            String url;
            // A spare domain, when configured, replaces the default statistics host.
            String spareUrl = GameUtil.getSpareDomain(mContext);
            if (spareUrl!=null && spareUrl.length() > 0) {
                url = "http://" + spareUrl + "/statistics.php";
            } else {
                url = "http://" + "ver.ota.example" + "/statistics.php";
            }
            StringBuilder getURL = new StringBuilder(url);      
            getURL.append("?action="+action);      
            JSONObject json = new JSONObject();
            json.put("chid", GameUtil.getIntance().getApkMainCh());
            json.put("subchid", GameUtil.getIntance().getApkSubCh());
            // Only the digits of the id are sent. Example: "g1024a" becomes "1024".
            json.put("gid",gameId.replaceAll("[^0-9]",""));
            json.put("gver",version);
            json.put("glvl",level);
            // This local uid is filled from VersionManager, not from the static field.
            String uid=vm.getUserId();
            if(uid!=null){
               json.put("uid",uid);
            }
            if(action==GameConfig.ACTION_DL_FINISH){
                json.put("auto",autoDl);
            }
            if(action==GameConfig.ACTION_DL_PROGRESS){
                json.put("progress",param1);
            }
            // Base64.DEFAULT adds line breaks, which URLEncoder turns into "%0A" in the query.
            String data = Base64.encodeToString(json.toString().getBytes(),Base64.DEFAULT);
            getURL.append("&data="+URLEncoder.encode(data, "UTF-8"));      
  
            HttpPost request = new HttpPost(getURL.toString());
            HttpResponse response = new DefaultHttpClient().execute(request);        
  
            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "notifyDlResult result:" + result+", response = "+response);
            } else {
                Log.d(TAG, "notifyDlResult error getStatusCode:" + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            Log.d(TAG, "notifyDlResult HttpPost Exception:");
            e.printStackTrace();
        }
 }
    /**
     * Writes the config for the installed jar from the downloading cfg. Example: a savePath of
     * ".../jar/abc.jar.dload" becomes ".../jar/abc.jar", under "/3rd/ready/" if the game runs. The
     * source cfg is deleted only if the destination exists afterward.
     */
    void updateCfgFile(String srcFile,String dstFile) {
        try {
            VersionManager vm=VersionManager.getInstance();
            File file = new File(dstFile);
            // A missing destination gets its folders created, while an existing one is deleted so
            // the new cfg replaces it.
            if (!file.exists())
                file.getParentFile().mkdirs();
            else
                file.delete();


            GameDetail gDetail = vm.parseLocalConfig(srcFile);
            String savePath = gDetail.savePath;
            gDetail.savePath = savePath.substring(0, savePath.lastIndexOf('.'));
            if (vm.gameRunning(gDetail.gameId))
                gDetail.savePath=gDetail.savePath.replace("/3rd/", "/3rd/ready/");
            Log.d(TAG, "updateCfgFile dstFile = " + dstFile + ",savePath = " + gDetail.savePath);
            vm.generateCfgFile(dstFile,gDetail,false);

         if(file.exists()) new File(srcFile).delete();
          } catch (Exception e) {
            Log.e(TAG, "writeToFile Exception");
            e.printStackTrace();
          }
    }
    /**
     * Prunes the queue, then starts one game. Entries are dropped when mobile data is active and
     * bit 4 is missing, when their folder lacks free space, or when they are already downloading.
     * The first survivor follows HashMap iteration order, not insertion order. With none left, the
     * 20-second alarm is cancelled.
     */
    private void downloadPending() {
               // The size is read before the lock and is only used for logging.
               Log.d(TAG, "pendingMap.size=" + pendingMap.size());
               synchronized(pendingMap) {
                    GameDetail gameDetail = null;
                    boolean datalink=dataConnection();
                    for (Iterator<Map.Entry<String, GameDetail>> it = pendingMap.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<String, GameDetail> entry = it.next();
                        GameDetail value = entry.getValue();
                        if (datalink && !flagEnabled(value.flag,4)) {
                            it.remove();
                            continue;
                        }
                        File parent = new File(value.savePath).getParentFile();
                        parent.mkdirs();
                        // Example: 50 MB free against a size of 80 MB drops the entry instead of
                        // starting a download that cannot fit.
                        if (GameUtil.getFreeSpace(parent) < value.size) {
                            Log.d(TAG, "left=" + GameUtil.getFreeSpace(parent) + ", value.size=" + value.size);
                            it.remove();
                        } else {
                            synchronized(downloadMap) {
                                if (downloadMap.containsKey(value.gameId)) {
                                    it.remove();
                                    continue;
                                }
                            }
                            if (gameDetail == null) {
                                gameDetail = value;
                            }
                        }
                    }
                    if (gameDetail != null) {
                        // startDownload sends an intent back into onHandleIntent, which puts the
                        // game in downloadMap. The entry is then removed from the queue.
                        startDownload(mContext, gameDetail);
                        pendingMap.remove(gameDetail.gameId);
                    }else{
                        cancelAlarm(GameConfig.ALARM_ID_CHK_DLOADCOMP);
                    }
                }
    }
    /**
     * Writes the downloading cfg of the detail and starts its download in the service.
     */
    public static void startDownload(Context context, GameDetail gameDetail) {
        // The cfg is generated only when missing, so a resumed download keeps its existing one.
        // Example: ".../3rd/jar/abc.jar.dload" maps to ".../3rd/downloading/abc.cfg".
        String srcConfig = gameDetail.savePath.substring(0, gameDetail.savePath.indexOf("jar/"));
        srcConfig+="downloading/"+gameDetail.gameLib+".cfg";
        if (!new File(srcConfig).exists()) {
            VersionManager.getInstance().generateCfgFile(srcConfig, gameDetail);
        }
        // This action is the same one the alarms use, and the GAMEID extra selects the download
        // branch of onHandleIntent.
        final Intent serviceIntent = new Intent(context.getPackageName() +".action.gameverchk");
        serviceIntent.putExtra(GAMEID, gameDetail.gameId);
        serviceIntent.putExtra(VERSION, gameDetail.version);
        serviceIntent.putExtra(LEVEL, gameDetail.level);
        serviceIntent.putExtra(FORCEUPDATE, gameDetail.forceUpdate);
        serviceIntent.putExtra(GAMENAME, gameDetail.gameName);
        serviceIntent.putExtra(GAMELIB, gameDetail.gameLib);
        serviceIntent.putExtra(URL, gameDetail.url);
        serviceIntent.putExtra(SAVEPATH, gameDetail.savePath);
        serviceIntent.putExtra(PATCH, gameDetail.patch);
        serviceIntent.putExtra(OMD5, gameDetail.omd5);
        serviceIntent.putExtra(NMD5, gameDetail.nmd5);
        serviceIntent.putExtra(DMD5, gameDetail.dmd5);
        serviceIntent.putExtra(AUTODL, gameDetail.autodl);
        serviceIntent.putExtra(FLAG, gameDetail.flag);
        Log.d(TAG, "start an autodownload " + gameDetail.gameId+", dmd5="+gameDetail.dmd5);
        context.startService(serviceIntent);
    }
    /**
     * Releases any earlier lock before taking a new one, so at most one lock is held through this
     * field. A partial lock keeps the CPU running while the screen is off.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wake_lock != null) {
            wake_lock.release();
            wake_lock = null;
        }
        wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadComponentService");
        wake_lock.acquire();
    }

    /**
     * Releases only a lock that is still held, so a second call after the map empties does
     * nothing.
     */
    private void releaseWakeLock() {
        if (wake_lock != null && wake_lock.isHeld()) {
            wake_lock.release();
            wake_lock = null;
        }
    }
    private String getApkName(String url){
         return url.substring(url.lastIndexOf("/") + 1);

     }

     /**
      * Shifting right by 20 divides the free space by 1,048,576. A result above 20 selects the
      * hidden external "apk" folder; otherwise the internal one is used.
      */
     private String getDownLoadApkPath(){
         String path = GameJNI.getExternalStorageDirectory();
         if(GameUtil.getFreeSpace(path) >> 20 > 20){
             return new StringBuffer(path).append(File.separator).append(".").append(getPackageName()).append(File.separator).append("apk").toString();
         }else{
             return new StringBuffer("/data/data/").append(getPackageName()).append(File.separator).append("apk").toString();
         }
     }
     /**
      * Stores the time in seconds, matching the currentTime that onHandleIntent computes.
      */
     private void setLastTime(long lastTime) {
         getSharedPreferences(LAST_TIME_PREFERENCE, Context.MODE_PRIVATE).edit().putLong(LAST_TIME_KEY, lastTime).commit();
     }

     private long getLastTime() {
         return getSharedPreferences(LAST_TIME_PREFERENCE, Context.MODE_PRIVATE).getLong(LAST_TIME_KEY, ERROR_LAST_TIME);
     }

     /**
      * Writes a new userinfo.cfg through a ".tmp" file that is renamed over the original. It
      * inserts <info downloadstatus="N"/> before the last </userinfo>, or appends it when that tag
      * is missing or sits at position 0. Any exception is swallowed.
      */
     void saveDownloadStatus(int status) {
         String userPath=getAppRootDir();
         userPath+="game_res/userinfo.cfg";
         File userFile=new File(userPath);
         Log.d(TAG, "saveDownloadStatus status = "+status);
         try {
                         String tmpName=userPath.replace(".cfg", ".tmp");
                         File tmpFile=new File(tmpName);
                         StringBuilder fileBody=new StringBuilder();
                         if (tmpFile.exists()) {
                            tmpFile.delete();
                            tmpFile.createNewFile();
                         }else{
                            tmpFile.createNewFile();
                         }
                         if (userFile.exists()) {
                            InputStream input = null;
                            try {
                                input = new FileInputStream(userFile);
                                byte[] buf = new byte[1024];
                                while (true) {
                                   int bytesRead = input.read(buf);
                                   if (bytesRead <= 0) {
                                    break;
                                }
                                    String readStr = new String(buf, 0, bytesRead, "UTF-8");
                                    fileBody.append(readStr);
                                }
                            } finally{
                                input.close();
                            }
                            // Inserting before the closing tag keeps the element inside userinfo.
                            // Example: status 2 adds <info downloadstatus="2"/> and a newline just
                            // before </userinfo>.
                            int index=fileBody.toString().lastIndexOf("</userinfo>");
                            if(index>0){
                                fileBody.insert(index, "<info downloadstatus=\""+status+"\"/>\n");
                            }else{
                                fileBody.append("<info downloadstatus=\""+status+"\"/>\n");
                            }

                         } else {
                            fileBody.append("<info downloadstatus=\""+status+"\"/>\n");
                         }
                         OutputStream output = null;
                         try {
                            // Opening the FileOutputStream truncates the temp file, and the text
                            // is then written through a separate RandomAccessFile.
                            output = new FileOutputStream(tmpFile);
                            RandomAccessFile raf=new RandomAccessFile(tmpFile,"rw");
                            raf.write(fileBody.toString().getBytes());
                            raf.close();
                         } finally {
                            output.close();
                         }
                         tmpFile.renameTo(userFile);
                 } catch(Exception e) {}
     }

     /**
      * Removes every downloadstatus element from userinfo.cfg using the same temp-file-and-rename
      * scheme. It does nothing when the file is missing, and it swallows exceptions.
      */
     void clearDownloadStatus() {
         String userPath=getAppRootDir();
         userPath+="game_res/userinfo.cfg";
         File userFile=new File(userPath);
         Log.d(TAG, "clearDownloadStatus");
         try {
            if (userFile.exists()) {
            String tmpName=userPath.replace(".cfg", ".tmp");
            File tmpFile=new File(tmpName);
            StringBuilder fileBody=new StringBuilder();
            if (tmpFile.exists()) {
                tmpFile.delete();
                tmpFile.createNewFile();
            }else{
                tmpFile.createNewFile();
            }
            InputStream input = null;
            OutputStream output = null;
            try {
                input = new FileInputStream(userFile);
                byte[] buf = new byte[1024];
                while (true) {
                    int bytesRead = input.read(buf);
                    if (bytesRead <= 0) {
                            break;
                    }
                    String readStr = new String(buf, 0, bytesRead, "UTF-8");
                    fileBody.append(readStr);
                }
            } finally {
                input.close();
            }
            int statusindex=fileBody.indexOf("<info downloadstatus=");
            int endIndex;
            while(statusindex>=0){
                // Deletes through the closing '>' plus one more character, the newline
                // saveDownloadStatus wrote. The search resumes at the same index because the
                // following text shifted left.
                endIndex=fileBody.indexOf(">",statusindex+1);
                fileBody.delete(statusindex,endIndex+2);
                statusindex=fileBody.indexOf("<info downloadstatus=",statusindex);
            }
            try {
                output = new FileOutputStream(tmpFile);
                RandomAccessFile raf=new RandomAccessFile(tmpFile,"rw");
                raf.write(fileBody.toString().getBytes());
                raf.close();
            } finally{
                output.close();
            }
            tmpFile.renameTo(userFile);
        }
     } catch(Exception e) {}
}
     /**
      * Uses the hidden external folder when storage is mounted. It falls back to /data/data only
      * when external space is under 10 MiB and internal space exceeds 20 MiB. Example: 5 MiB
      * external and 100 MiB internal choose internal.
      */
     String getAppRootDir() {
        final String packageName = getPackageName();
        String appDir = "/data/data/" + packageName + "/";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String storeDir = Environment.getExternalStorageDirectory().toString();
                    appDir = storeDir + "/." + packageName + "/";

                    File sdcardDir = Environment.getExternalStorageDirectory();
                    StatFs sf = new StatFs(sdcardDir.getPath());
                    long blockSize = sf.getBlockSize();
                    long availCount = sf.getAvailableBlocks();
                    if (availCount * blockSize < 10 * 1024 * 1024) {
                        File root = Environment.getDataDirectory();
                        sf = new StatFs(root.getPath());
                        blockSize = sf.getBlockSize();
                        if (sf.getAvailableBlocks() * blockSize > 20 *1024 * 1024) {
                                appDir = "/data/data/" + packageName + "/";
                        }
                    }
          }
          return appDir;
}
    /**
     * The alarm id doubles as the PendingIntent request code, so the two alarms stay separate.
     * Cancelling first resets an existing schedule, and RTC_WAKEUP fires the first alarm one
     * interval from now even if the device sleeps.
     */
    private void startAlarm(int id){
        Log.d(TAG,"startAlarm "+id);
        long interval=getInterval(id);
        Intent intent = new Intent(mContext.getPackageName() +".action.gameverchk");
        intent.putExtra(ALARMCHECK,true);
        intent.putExtra(ALARMID,id);
        PendingIntent pi = PendingIntent.getService(mContext,id,intent,0);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+interval,interval, pi);
    }

    /**
     * The download check runs every 20 seconds, the new-version check every 8 hours, and any other
     * id every 10 minutes.
     */
    private long getInterval(int id){
        long interval=10*60*1000;
        if(id==GameConfig.ALARM_ID_CHK_DLOADCOMP){
            interval=20*1000;
        }else if(id==GameConfig.ALARM_ID_CHK_NEWVER){
            interval=8*60*60*1000;
        }
        return interval;
    }
    /**
     * PendingIntent matching ignores extras, so this intent without ALARMID still matches the one
     * startAlarm registered under the same request code.
     */
    private void cancelAlarm(int id){
        Log.d(TAG,"cancelAlarm "+id);
        Intent intent = new Intent(mContext.getPackageName() +".action.gameverchk");
        intent.putExtra(ALARMCHECK,true);
        PendingIntent pi = PendingIntent.getService(mContext,id,intent,0);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }
}
