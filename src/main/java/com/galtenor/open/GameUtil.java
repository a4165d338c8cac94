/*
 * Provides one shared helper object for a game host app. It unpacks plugin packages and native
 * libraries from APK archives, reads device, network and channel details, and keeps state in
 * SharedPreferences files that several processes share. Callers register a context or the game
 * activity first, because most instance methods use mContext without checking it; setContext also
 * passes the context to the VersionManager singleton that parses extracted configs. Build metadata
 * is fetched once by reflection into the static infoMaps cache, which the version, channel, OTA
 * and platform getters all read. ExtractThread reports low storage through sendMessage, then
 * clears the extracting flag and wakes waiters on extractSync.
 */
package com.galtenor.open;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galtenor.kxqp.GameSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUtil {
    public static final boolean DEBUG = false;

    public static final String PLATFORM_DIR = "tmp";

    private static final String TAG = "GameUtil";

    /**
     * Monitor for extraction completion: ExtractThread clears extracting and calls notifyAll on it
     * once the extracted paths and channel id are saved, so a waiter holding this lock can
     * re-check isExtracting() after waking.
     */
    public static final Object extractSync = new Object();

    /**
     * Created on first use by getIntance(); every caller shares this one object, and with it one
     * context, one activity and one cached package id.
     */
    public static GameUtil instance = null;

    /**
     * Static cache of build metadata (vername, vercode, apkmainch, apksubch, otaver, platform),
     * filled by getAllInfos and null until the reflective lookup succeeds.
     */
    private static Map<String, String> infoMaps;

    /**
     * Registered activity; sendMessage posts to its handler, and ExtractThread writes its marker
     * file through it.
     */
    private KXQP gameActivity = null;

    private Context mContext = null;

    private String logid = null;

    /**
     * Last package id read from assets; it is kept when a later read fails.
     */
    private String pkid = null;

    /**
     * Cached result of getThirdPkgName; it stays null, and is worked out again on each call, until
     * a lookup succeeds.
     */
    private String thirdPkg = null;

    /**
     * setExtracting sets this from outside; ExtractThread.extract resets it to false while holding
     * extractSync.
     */
    private boolean extracting = false;

    /**
     * When true, ExtractThread also prepares each extracted plugin jar through GameSdk.makeCache.
     */
    private boolean firstStart = false;

    private int screenWidth;

    private int screenHeight;

    /**
     * Shared VersionManager; it receives the same context as this class and parses the extracted
     * game config.
     */
    private VersionManager vm = VersionManager.getInstance();

    private GameUtil() {
    }

    /**
     * Creates the single instance on the first call and returns the same object on every later
     * call.
     */
    public static GameUtil getIntance() {
        if (instance == null) {
            instance = new GameUtil();
        }

        return instance;
    }

    public void setFirstStart(boolean first) {
        firstStart = first;
    }

    public void setExtracting(boolean value) {
        extracting = value;
    }

    public boolean isExtracting() {
        return extracting;
    }

    /**
     * Registering the activity also makes it the context, so getContext() and the VersionManager
     * see it too.
     */
    public void setGameActivity(KXQP activity) {
        gameActivity = activity;
        setContext(gameActivity);
    }

    /**
     * Context used by the instance methods; most of them dereference mContext directly, so this
     * has to run before they are called.
     */
    public void setContext(Context context) {
        mContext = context;
        vm.setContext(context);
    }

    public Context getContext() {
        return mContext;
    }

    public Activity getGameActivity() {
        return gameActivity;
    }

    public void setScreenWidth(int width) {
        screenWidth = width;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenHeight(int height) {
        screenHeight = height;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Reads the first line of the asset lbpkid on each call; with no context, or when the read
     * fails, the value from an earlier successful read (or null) is returned.
     */
    public String getPkId() {
        if (mContext != null) {
            try {
                InputStreamReader inputReader = new InputStreamReader(mContext
                        .getResources().getAssets().open("lbpkid"));
                BufferedReader bufReader = new BufferedReader(inputReader);

                pkid = bufReader.readLine();
                bufReader.close();
            } catch (Exception e) {
                Log.d(TAG, "getPkId:" + e);
            }
        }

        return pkid;
    }

    /**
     * Parses the MemTotal figure, which is in kB, and scales it for display: 524288 gives "512MB",
     * and 3915456 gives "3.73GB" (3915456 / 1048576 ≈ 3.734). A read or parse failure leaves 0 and
     * yields "0KB".
     */
    public String getTotalMemory() {
        String memInfoPath = "/proc/meminfo";
        String[] memTotalFields;
        FileReader fileReader;
        BufferedReader bufferedReader;
        long totalMemory = 0;

        try {
            fileReader = new FileReader(memInfoPath);
            bufferedReader = new BufferedReader(fileReader, 8192);
            // first line is "MemTotal: <value> kB"
            memTotalFields = bufferedReader.readLine().split("\\s+");
            // Index 1 holds the number, because splitting "MemTotal:   3915456 kB" on runs of
            // whitespace gives ["MemTotal:", "3915456", "kB"].
            totalMemory = Long.valueOf(memTotalFields[1]);
            bufferedReader.close();
        } catch (Exception ex) {
        }

        // The MB branch uses integer division, so 1048575 kB reports "1023MB"; the GB branch keeps
        // two decimals under an English locale, so the decimal separator is a dot.
        if (totalMemory < 1024)
            return String.valueOf(totalMemory) + "KB";
        else if (totalMemory < 1024 * 1024)
            return String.valueOf(totalMemory / 1024) + "MB";
        else
            return String.format(Locale.ENGLISH, "%.2fGB",
                    totalMemory / 1024.0f / 1024.0f);
    }

    /**
     * True only when an active network exists and reports itself connected; a null context or no
     * active network gives false.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * The message is dropped when no activity has been registered.
     */
    public void sendMessage(Message msg) {
        if (gameActivity != null)
            gameActivity.handler.sendMessage(msg);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and unmounted states return false.
     */
    public boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * Returns the bytes available at path. On API 8 and below it multiplies the StatFs available
     * blocks by the block size (250000 blocks × 4096 bytes = 1024000000); later releases ask the
     * directory, or the parent when path is not a directory, through File.getFreeSpace.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getFreeSpace(String path) {
        long freeSpace;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();

            freeSpace = availableBlocks * blockSize;
        } else {
            File file = new File(path);

            // A path that does not exist yet is not a directory either, so its parent is queried;
            // callers can therefore pass a target file that will be created later.
            if (!file.isDirectory()) {
                file = file.getParentFile();
            }

            freeSpace = file.getFreeSpace();
        }

        return freeSpace;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getFreeSpace(File file) {
        long freeSpace;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            StatFs stat = new StatFs(file.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();

            freeSpace = availableBlocks * blockSize;
        } else {

            freeSpace = (!file.isDirectory() ? file.getParentFile() : file)
                    .getFreeSpace();
        }

        return freeSpace;
    }

    /**
     * Copies the first archive entry whose name contains soName to folderPath + soName, so
     * folderPath has to end with a separator. Returns true once the archive has been scanned,
     * including when no entry matched, and false when opening, reading or writing throws.
     */
    public boolean extractFrame(String apkFile, String folderPath,
                                String soName) {
        ZipFile zfile = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            zfile = new ZipFile(apkFile);
            Enumeration<? extends ZipEntry> zList = zfile.entries();
            ZipEntry ze = null;
            byte[] buf = new byte[1024];

            File folder = new File(folderPath);
            folder.mkdirs();

            while (zList.hasMoreElements()) {
                ze = zList.nextElement();
                // Matching is a substring test, so soName "libgame.so" also matches
                // "lib/armeabi/libgame.so"; the entry's own directories are dropped from the
                // target name.
                if (ze.getName().indexOf(soName, 0) == -1)
                    continue;

                if (!ze.isDirectory()) {
                    String target = folderPath + soName;
                    os = new BufferedOutputStream(new FileOutputStream(target));
                    is = new BufferedInputStream(zfile.getInputStream(ze));
                    int readLen = 0;
                    while ((readLen = is.read(buf, 0, 1024)) != -1) {
                        os.write(buf, 0, readLen);
                    }

                    is.close();
                    os.flush();
                    os.close();
                }

                // The scan stops after the first matching entry, even when that entry is a
                // directory and nothing was written.
                break;
            }

            zfile.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
                if (zfile != null) zfile.close();
            } catch (IOException e) {
            }
        }

        return false;
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the file, or null for an empty path, a missing
     * file or a read failure. The read sits between setEnable(0) and setEnable(1) on the GameSdk
     * singleton; exceptions are caught inside, so every path past the empty-path check reaches the
     * second call.
     */
    public String computeFileMd5(String filePath) {
        String result = null;

        if (filePath == null || filePath.length() == 0) {
            return null;
        }

        GameSdk.getInstance().setEnable(0);

        File localFile = new File(filePath);
        if (localFile.exists()) {
            byte[] buffer = new byte[1024];
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                FileInputStream in = new FileInputStream(localFile);
                int len = 0;

                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }

                in.close();
                byte[] mdbytes = digest.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mdbytes.length; i++) {
                    // Adding 0x100 forces three hex digits, so substring(1) keeps the leading
                    // zero: byte 0x0a becomes 266, then "10a", then "0a".
                    sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16)
                            .substring(1));
                }

                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        GameSdk.getInstance().setEnable(1);

        return result;
    }

    /**
     * Builds a JSON object of device and app fields, keeping only non-empty values, then
     * Base64-encodes its default-charset bytes and URL-encodes the result for use as a query
     * parameter. Returns "" when no context is set or encoding throws.
     */
    public String getSDKDataParam() {
        String data = "";
        if (mContext != null) {
            String sdkver = getSDKVersion();
            String andver = getAndroidVersion();
            String model = getModel();
            String imei = getIMEI(mContext);
            String imsi = getIMSI(mContext);
            String screen = getScreenDensity(mContext);
            String nettype = getNetType(mContext);
            String totalmem = getTotalMemory();

            Log.d(TAG, "getSDKDataParam totalmem:" + totalmem);

            String pkgname = mContext.getPackageName();
            JSONObject json = new JSONObject();
            try {
                if (sdkver != null && sdkver.length() > 0)
                    json.put("sdkver", sdkver);

                if (andver != null && andver.length() > 0)
                    json.put("andver", andver);

                if (model != null && model.length() > 0)
                    json.put("model", model);

                if (screen != null && screen.length() > 0)
                    json.put("screen", screen);

                if (nettype != null && nettype.length() > 0)
                    json.put("nettype", nettype);

                if (imei != null && imei.length() > 0)
                    json.put("imei", imei);

                if (imsi != null && imsi.length() > 0)
                    json.put("imsi", imsi);

                if (totalmem != null && totalmem.length() > 0)
                    json.put("meminfo", totalmem);

                if (pkgname != null && pkgname.length() > 0)
                    json.put("pkgname", pkgname);

                // Base64.DEFAULT wraps lines and appends a newline, so the URL-encoded value
                // contains %0A sequences.
                data = URLEncoder.encode(
                        android.util.Base64.encodeToString(json.toString()
                                .getBytes(), android.util.Base64.DEFAULT),
                        "UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Same encoding as getSDKDataParam, but with only the SDK level, release, model, IMEI and
     * IMSI.
     */
    public String getSurveyData() {
        String data = "";
        if (mContext != null) {
            String sdkver = getSDKVersion();
            String andver = getAndroidVersion();
            String model = getModel();
            String imei = getIMEI(mContext);
            String imsi = getIMSI(mContext);

            JSONObject json = new JSONObject();
            try {
                if (sdkver != null && sdkver.length() > 0)
                    json.put("sdkver", sdkver);

                if (andver != null && andver.length() > 0)
                    json.put("andver", andver);

                if (model != null && model.length() > 0)
                    json.put("model", model);

                if (imei != null && imei.length() > 0)
                    json.put("imei", imei);

                if (imsi != null && imsi.length() > 0)
                    json.put("imsi", imsi);

                data = URLEncoder.encode(
                        android.util.Base64.encodeToString(json.toString()
                                .getBytes(), android.util.Base64.DEFAULT),
                        "UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Extracts every entry of zipFile below folderPath, creating parent directories, and returns
     * 0; I/O failures propagate to the caller. An entry that would resolve outside folderPath
     * aborts the whole run with ZipException, and files written before it stay in place.
     */
    public int unZipFile(File zipFile, String folderPath) throws ZipException,
            IOException {
        // Without the separator, "out" plus the entry "a.txt" would become "outa.txt" rather than
        // a child of out.
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }

        ZipFile zfile = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[1024];
        OutputStream os = null;
        InputStream is = null;
        File baseDir = new File(folderPath);
        try {
        while (zList.hasMoreElements()) {
            ze = zList.nextElement();
            // The canonical comparison rejects names such as "../x", which would escape folderPath
            // once resolved.
            if (!isWithinDir(baseDir, new File(folderPath + ze.getName()))) {
                throw new ZipException("Entry outside target folder: " + ze.getName());
            }
            if (ze.isDirectory()) {
                String dirstr = folderPath + ze.getName();
                File f = new File(dirstr);
                // mkdir creates only the last level; files still get their parents from the mkdirs
                // call below, so entries need not arrive in directory order.
                f.mkdir();
                continue;
            }

            Log.d("upZipFile", "ze.getName() = " + ze.getName());
            new File(folderPath + ze.getName()).getParentFile().mkdirs();
            os = new BufferedOutputStream(new FileOutputStream(folderPath
                    + ze.getName()));
            is = new BufferedInputStream(zfile.getInputStream(ze));
            int readLen = 0;
            while ((readLen = is.read(buf, 0, 1024)) != -1) {
                os.write(buf, 0, readLen);
            }

            os.flush();
            os.close();
            is.close();
        }
        } finally {
            if (is != null) is.close();
            if (os != null) os.close();
            zfile.close();
        }

        return 0;
    }

    /**
     * True when target resolves to baseDir or below it, after both are made canonical so that ".."
     * segments and symbolic links are resolved. The trailing separator matters: base "/sdcard/out"
     * must not accept "/sdcard/outside/x", which shares the plain prefix.
     */
    private static boolean isWithinDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Sends a GET with a 60 s connect timeout and a 30 s read timeout, and returns the body
     * decoded as UTF-8 only for status 200; any other status, or any exception, gives null.
     */
    public static String getHttpResponse(URI uri) {
        String response = null;
        try {
            HttpGet get = new HttpGet();
            get.setURI(uri);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
                    60 * 1000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30 * 1000);
            HttpResponse httpResponse = httpClient.execute(get);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                response = EntityUtils.toString(httpResponse.getEntity(),
                        "utf-8");
            }

        } catch (Exception e) {
        }

        return response;
    }

    /**
     * Reads vername from the cached build metadata, loading it on first use; the result is "" when
     * the metadata could not be loaded and null when the map has no such key.
     */
    public static String getVersionName(Context context) {
        String versionName = "";

        getAllInfos(context, false);
        if (infoMaps != null) {
            versionName = infoMaps.get("vername");
        }

        return versionName;
    }

    /**
     * The fallback "0" applies only when no metadata map exists; once the map is loaded, its value
     * is returned as is.
     */
    public static String getVersionCode(Context context) {
        String versionCode = "0";

        getAllInfos(context, false);
        if (infoMaps != null) {
            versionCode = infoMaps.get("vercode");
        }

        return versionCode;
    }

    /**
     * Parses apkmainch from the metadata; with no map the default "0" gives 0. getApkSubCh and the
     * instance overloads follow the same pattern, the instance ones reading through mContext.
     */
    public static int getApkMainCh(Context context) {
        String mainCh = "0";

        getAllInfos(context, false);
        if (infoMaps != null) {
            mainCh = infoMaps.get("apkmainch");
        }

        return Integer.parseInt(mainCh);
    }

    public static int getApkSubCh(Context context) {
        String subCh = "0";

        getAllInfos(context, false);
        if (infoMaps != null) {
            subCh = infoMaps.get("apksubch");
        }

        return Integer.parseInt(subCh);
    }

    /**
     * Instance form of the static getter, reading through the registered context.
     */
    public int getApkMainCh() {
        String mainCh = "0";

        getAllInfos(mContext, false);
        if (infoMaps != null) {
            mainCh = infoMaps.get("apkmainch");
        }

        return Integer.parseInt(mainCh);
    }

    public int getApkSubCh() {
        String subCh = "0";

        getAllInfos(mContext, false);
        if (infoMaps != null) {
            subCh = infoMaps.get("apksubch");
        }

        return Integer.parseInt(subCh);
    }

    /**
     * Reads the ClientChId manifest meta-data, which may be stored as an integer or as a string.
     * The sentinel -123456 tells them apart: getInt returns it when the key is missing or holds
     * another type, and the string lookup then runs, giving null for a missing key. A value of
     * 1001 yields "1001". Returns "0" if the lookup throws.
     */
    public String getClientChId() {
        String ch = "0";
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            int id = bundle.getInt("ClientChId", -123456);
            if (id != -123456) {
                ch = String.valueOf(id);
            } else {
                ch = bundle.getString("ClientChId");
            }
        } catch (Exception e) {
            Log.d(TAG, "getClientChId e:" + e);
        }

        return ch;
    }

    /**
     * Returns the channel id written by saveChId. The extractInfo preference is read first; only
     * when it is absent is the file under the hidden external app directory read. The result is
     * null when neither exists.
     */
    public String getSavedChId() {
        String ch = null;

        try {
            ch = mContext
                    .getSharedPreferences("extractInfo",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS)
                    .getString("savedch", null);
            if (ch == null) {
                if (hasExternalStorage()) {
                    String packageName = mContext.getPackageName();
                    // 先从sd取
                    File f = new File(Environment.getExternalStorageDirectory()
                            .toString() + "/." + packageName + "/game_res/savedch");
                    if (f.exists()) {
                        InputStreamReader inputReader = new InputStreamReader(
                                new FileInputStream(f));
                        BufferedReader bufReader = new BufferedReader(
                                inputReader);

                        ch = bufReader.readLine();
                        bufReader.close();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ch;
    }

    /**
     * Stores the main and sub channel numbers joined as decimal strings (12 and 3 become "123") in
     * the extractInfo preferences and in a file under the hidden external app directory. The file
     * is deleted and rewritten, and a failed write is only logged.
     */
    public void saveChId() {
        String ch = String.valueOf(getApkMainCh()) + String.valueOf(getApkSubCh());
        // On Honeycomb and later, MODE_MULTI_PROCESS makes getSharedPreferences reload the file,
        // so a value committed by another process is seen; the other extractInfo readers open it
        // the same way.
        mContext.getSharedPreferences("extractInfo",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS
                        : Context.MODE_PRIVATE).edit()
                .putString("savedch", ch).commit();

        if (hasExternalStorage()) {
            try {
                String packageName = mContext.getPackageName();
                // 保存到sd
                File f = new File(Environment.getExternalStorageDirectory()
                        .toString() + "/." + packageName + "/game_res/savedch");
                f.getParentFile().mkdirs();
                if (f.exists()) {
                    f.delete();
                }

                OutputStreamWriter ow = new FileWriter(f);
                ow.write(ch, 0, ch.length());
                ow.flush();
                ow.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses otaver from the cached metadata; the result is 0 when the metadata is unavailable.
     */
    public static int getOTAVersion(Context context) {
        String otaVer = "0";

        getAllInfos(context, false);
        if (infoMaps != null) {
            otaVer = infoMaps.get("otaver");
        }

        return Integer.parseInt(otaVer);
    }

    public int getOTAVersion() {
        String otaVer = "0";

        getAllInfos(mContext, false);
        if (infoMaps != null) {
            otaVer = infoMaps.get("otaver");
        }

        return Integer.parseInt(otaVer);
    }

    /**
     * Unlike the numeric getters, this checks containsKey, so "1" is returned both when the map is
     * missing and when it has no platform entry.
     */
    public String getPlatformType() {
        String type = "1";

        getAllInfos(mContext, false);
        if (infoMaps != null && infoMaps.containsKey("platform")) {
            type = infoMaps.get("platform");
        }

        return type;
    }

    public String getPlatformType(Context context) {
        String type = "1";

        getAllInfos(context, false);
        if (infoMaps != null && infoMaps.containsKey("platform")) {
            type = infoMaps.get("platform");
        }

        return type;
    }

    /**
     * Loads BuildInfo through the application class loader without initializing it, calls its
     * static getAllInfos(Context) reflectively and caches the returned map. The lookup runs when
     * the cache is null or reload is true. Any failure, including a missing class, is swallowed
     * and leaves the earlier cache, which may be null. context must be non-null whenever a lookup
     * runs.
     */
    public static void getAllInfos(Context context, boolean reload) {
        if (infoMaps == null || reload) {
            try {
                Class<?> gameBuild = Class.forName("com.galtenor.open.BuildInfo", false, context.getApplicationContext().getClassLoader());
                Method getAllInfos = gameBuild.getDeclaredMethod("getAllInfos", Context.class);
                getAllInfos.setAccessible(true);
                infoMaps = (Map<String, String>) getAllInfos.invoke(null, context);
            } catch (Exception | NoClassDefFoundError e) {
            }
        }
    }

    /**
     * Joins the stored resExtracted folder and components name into one path, parses that file as
     * an APK and caches its package name. A failed parse throws inside the try and leaves thirdPkg
     * null, so the next call tries again.
     */
    public String getThirdPkgName() {
        if (thirdPkg == null) {
            try {
                SharedPreferences sharedPreferences = mContext
                        .getSharedPreferences(
                                "extractInfo",
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                        : Context.MODE_MULTI_PROCESS);
                String file = sharedPreferences.getString("resExtracted", "")
                        + sharedPreferences.getString("components", "");

                // file is never null here, because both getString calls default to ""; the length
                // test decides whether a lookup happens.
                if (file != null && file.length() > 0) {
                    thirdPkg = getPackageInfo(file).applicationInfo.packageName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return thirdPkg;
    }

    public int getUserId() {
        // Returns 0 when no id has been stored.
        int userId = mContext.getSharedPreferences("uid", Context.MODE_PRIVATE).getInt("uid", 0);

        return userId;
    }

    /**
     * Uses a hidden directory named "." plus the package name on mounted external storage, and
     * otherwise the app's data directory; both results end with "/".
     */
    public static String getAppRootDir(Context context) {
        String packageName = context.getPackageName();
        String appDir = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            appDir = Environment.getExternalStorageDirectory().toString()
                    + "/." + packageName + "/";

        } else {
            appDir = "/data/data/" + packageName + "/";
        }

        return appDir;
    }

    /**
     * SDK_INT as decimal text, for example "19".
     */
    public String getSDKVersion() {
        String sdkver = "";

        try {
            sdkver = Integer.toString(Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sdkver;
    }

    public String getAndroidVersion() {
        String andver = "";

        try {
            andver = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return andver;
    }

    /**
     * Brand and model joined by a single space.
     */
    public String getModel() {
        String model = "";

        try {
            model = Build.BRAND + " " + Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;
    }

    /**
     * Device id from TelephonyManager; the call may return null when the device has none, and a
     * thrown exception (for example a missing permission) leaves "".
     */
    public String getIMEI(Context context) {
        String imei = "";

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imei;
    }

    /**
     * Subscriber id, with the same fallback behaviour as getIMEI.
     */
    public String getIMSI(Context context) {
        String imsi = "";

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imsi;
    }

    /**
     * Line number reported by the telephony service, with the same fallback behaviour as getIMEI.
     */
    public String getPhoneNum(Context context) {
        String phone = "";

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phone = tm.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return phone;
    }

    /**
     * Returns the display resolution in pixels as width "x" height, for example "1080x1920"; it is
     * not a density value.
     */
    public String getScreenDensity(Context context) {
        String screen = "";

        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            screen = dm.widthPixels + "x" + dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return screen;
    }

    /**
     * Network type and subtype names joined with no separator: "MOBILE" and "LTE" give
     * "MOBILELTE". The result is "" when no network is active.
     */
    public String getNetType(Context context) {
        String info = "";

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (activeNetInfo != null) {
                info = activeNetInfo.getTypeName()
                        + activeNetInfo.getSubtypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Takes the first signing certificate as its hex character string and keeps at most its first
     * 128 characters; the result is "" on failure.
     */
    public String getSignature(Context context) {
        String signNumber = "";

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);

            Signature sign = packageInfo.signatures[0];
            signNumber = sign.toCharsString();

            if (signNumber != null && signNumber.length() > 128) {
                signNumber = signNumber.substring(0, 128);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signNumber;
    }

    /**
     * Parses an APK file on disk without installing it; the result is null when parsing fails.
     */
    public static PackageInfo getPackageInfo(Context context, String apkFilepath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = null;

        try {
            pkgInfo = pm.getPackageArchiveInfo(apkFilepath,
                    PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pkgInfo;
    }

    /**
     * Setting sourceDir and publicSourceDir to the archive path lets PackageManager load the icon
     * resource from the uninstalled APK. Returns null when the archive cannot be parsed.
     */
    public static Drawable getAppIcon(Context context, String apkFilepath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo = getPackageInfo(context, apkFilepath);
        Drawable drawable = null;

        if (pkgInfo == null) {
            return null;
        } else {
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                appInfo.sourceDir = apkFilepath;
                appInfo.publicSourceDir = apkFilepath;
            }
            drawable = pm.getApplicationIcon(appInfo);
            return drawable;
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned, not a copy. Other drawables are drawn onto a new
     * ARGB_8888 bitmap at their intrinsic size; a negative intrinsic width or height, meaning the
     * drawable has no intrinsic size, yields null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            if (width < 0 || height < 0) {
                return null;
            }

            bitmap = Bitmap
                    .createBitmap(
                            width,
                            height,
                            Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Instance form of getPackageInfo(Context, String), using mContext.
     */
    public PackageInfo getPackageInfo(String apkFilepath) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pkgInfo = null;

        try {
            pkgInfo = pm.getPackageArchiveInfo(apkFilepath,
                    PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pkgInfo;
    }

    /**
     * Copies in to out through an 8 KB buffer, replacing out. Identical path strings return early,
     * because opening out would truncate the source before it is read. try-with-resources closes
     * both streams, and failures propagate to the caller.
     */
    public void copyFile(File in, File out) throws Exception {
        Log.d(TAG, "copyFile " + in.getPath() + " to " + out.getPath());

        if (in.getPath().equals(out.getPath()))
            return;

        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                InputStream is = new BufferedInputStream(new FileInputStream(in))) {
            byte[] buf = new byte[8 * 1024];
            int size = 0;

            while ((size = is.read(buf)) != -1) {
                os.write(buf, 0, size);
            }

            os.flush();
        }
    }

    /**
     * True only for a connected active network of mobile type; Wi-Fi, no network and failures all
     * give false.
     */
    public boolean dataConnection() {
        boolean ret = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            ret = (networkInfo != null && networkInfo.isConnected()
                    && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the pid of this app's ":platform.gameplugin" process, matched by full process name,
     * or -1 when it is not running.
     */
    public int remoteRunningPid() {
        String remoteName = mContext.getPackageName() + ":platform.gameplugin";

        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.processName.equals(remoteName)) {
                return appProcess.pid;
            }
        }

        return -1;
    }

    /**
     * Returns "" when the key is absent, and null only if reading the preferences throws.
     */
    public static String getSpareDomain(Context context) {
        String domain = null;

        try {
            domain = context
                    .getSharedPreferences(
                            "domain",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS)
                    .getString("spareDomainOpen", "");
        } catch (Exception e) {
            Log.d(TAG, "getSpareDomain e:" + e);
        }

        return domain;
    }

    /**
     * Clears runningGameId and sets selfKill in gameInfo before any process is killed; commit
     * writes synchronously, so both flags are on disk first. It then kills each other process of
     * this uid whose name contains ":platform.gameplugin" and spares the current process.
     */
    public void killThirdProcesses() {
        try {
            mContext.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).
                    edit().remove("runningGameId").commit();
            mContext.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).
                    edit().putBoolean("selfKill", true).commit();

            int thisUid = android.os.Process.myUid();
            int thisPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {

                if (runningProcessInfo.uid == thisUid && runningProcessInfo.pid != thisPid) {
                    Log.d(TAG, "alive " + runningProcessInfo.processName + ", pid=" + runningProcessInfo.pid);
                    if (runningProcessInfo.processName.contains(":platform.gameplugin")) {
                        android.os.Process.killProcess(runningProcessInfo.pid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the same preference updates as killThirdProcesses, then kills every other process with
     * this uid and finally the current one, so when this succeeds nothing after the call runs.
     */
    public void killAllProcesses() {
        try {
            mContext.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).
                    edit().remove("runningGameId").commit();
            mContext.getSharedPreferences("gameInfo", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).
                    edit().putBoolean("selfKill", true).commit();

            int thisUid = android.os.Process.myUid();
            int thisPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcessInfo : services) {

                if (runningProcessInfo.uid == thisUid && runningProcessInfo.pid != thisPid) {
                    Log.d(TAG, "all alive " + runningProcessInfo.processName + ", pid=" + runningProcessInfo.pid);
                    android.os.Process.killProcess(runningProcessInfo.pid);
                }
            }

            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background thread that unpacks the plugin parts of apkFile into dstDir. When it finishes,
     * whether extraction succeeded or not, it writes an empty file named "extracted" in the
     * activity's private files.
     */
    public class ExtractThread extends Thread {
        private String id;
        private String apkFile;
        private String dstDir;

        public ExtractThread(String id, String apkFile, String dstDir) {
            this.id = id;
            this.apkFile = apkFile;
            this.dstDir = dstDir;
        }

        /**
         * Lowers this thread to background priority, so extraction competes less with the UI
         * thread.
         */
        public void run() {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            try {
                File apk = new File(apkFile);
                extract(apk, dstDir);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // This runs in finally, so the marker also appears after a failure; if
                    // gameActivity is unset, the exception is swallowed and no marker is written.
                    gameActivity.openFileOutput("extracted", Context.MODE_PRIVATE)
                            .close();
                } catch (Exception e) {

                }
            }
        }

        /**
         * Copies entries under "extract/3rd/" into folderPath, which has to end with a separator.
         * Config entries keep their names; other entries are renamed from apk to jar, have their
         * bytes counted, and are cached through GameSdk on first start. Afterwards the folder path
         * and the last config name are saved, the channel id is stored and waiters on extractSync
         * are woken. extractdone goes to 1 at the start and to 2 at the end.
         */
        private int extract(File apkFile, String folderPath)
                throws ZipException, IOException {
            File folder = new File(folderPath);
            folder.mkdirs();
            // extractdone = 1 marks extraction as in progress for readers in other processes; it
            // is read back and replaced by 2 after the copy.
            mContext.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS).edit().putInt("extractdone", 1).commit();

            ZipFile zfile = new ZipFile(apkFile);
            Enumeration<? extends ZipEntry> zList = zfile.entries();
            ZipEntry ze = null;
            byte[] buf = new byte[1024];
            OutputStream os = null;
            InputStream is = null;

            try {
                String filename = null;
                while (zList.hasMoreElements()) {
                    ze = zList.nextElement();
                    int index = ze.getName().indexOf("extract/3rd/");
                    if (index == -1) {
                        continue;
                    }

                    // Skips "extract/" and keeps "3rd/": for "assets/extract/3rd/apk/foo.apk" the
                    // index is 7 and subpath is "3rd/apk/foo.apk".
                    String subpath = ze.getName().substring(index + 8);
                    if (ze.isDirectory()) {
                        continue;
                    }

                    // Each entry is checked against the space left at that moment, so entries
                    // already written count against later ones.
                    long freeSpace = getFreeSpace(folderPath);
                    long entrySize = ze.getSize();
                    long extractedSize = -1;
                    if (folderPath.startsWith("/data")) // 内置存储
                    {
                        // keep 20 MB spare on internal storage
                        entrySize += 20971520L;
                    }

                    // A 5 MB entry bound for /data needs 25 MB free. On shortage, the required
                    // byte count goes to the activity's handler, and the RuntimeException reaches
                    // the catch below: the save step is skipped, extracting stays set and no
                    // waiter is notified, but extractdone still becomes 2.
                    if (entrySize > freeSpace) {
                        Message msg = Message.obtain();
                        msg.what = GameConfig.MSG_NOT_ENOUGH_SPACE;
                        msg.obj = entrySize;
                        GameUtil.getIntance().sendMessage(msg);
                        throw new RuntimeException(
                                "Space not enough to start this app");
                    }

                    String target = folderPath + subpath;
                    // Config files keep their path under folderPath, and filename records the last
                    // one seen, which becomes the components value. Other entries go to the jar
                    // tree: "3rd/apk/foo.apk" becomes "3rd/jar/foo.jar", and setting extractedSize
                    // to 0 turns on byte counting.
                    if (ze.getName().indexOf("/config/") != -1) {
                        filename = ze.getName().substring(
                                ze.getName().lastIndexOf('/') + 1);
                    } else {
                        target = target.replace("/apk/", "/jar/").replace(
                                ".apk", ".jar");
                        extractedSize = 0;
                    }

                    File targetFile = new File(target);
                    // An entry that would resolve outside folderPath is skipped without notice
                    // here, whereas unZipFile aborts on one.
                    if (!isWithinDir(folder, targetFile)) {
                        continue;
                    }
                    targetFile.getParentFile().mkdirs();
                    os = new BufferedOutputStream(new FileOutputStream(target));
                    is = new BufferedInputStream(zfile.getInputStream(ze));
                    int readLen = 0;
                    while ((readLen = is.read(buf, 0, 1024)) != -1) {
                        if (extractedSize != -1) {
                            extractedSize += readLen;
                        }
                        os.write(buf, 0, readLen);
                    }

                    is.close();
                    os.flush();
                    os.close();
                    // Only renamed jar entries reach this point with extractedSize not -1. The
                    // package name is the file name without its extension ("foo" for
                    // ".../foo.jar"), and it gets data and lib directories under gameplugins
                    // before makeCache runs.
                    if (extractedSize != -1 && firstStart) {
                        String thirdPkgName = target.substring(
                                target.lastIndexOf('/') + 1,
                                target.lastIndexOf('.'));
                        String gamePluginDataDir = "/data/data/" + mContext.getPackageName() + "/gameplugins/" + thirdPkgName;
                        String gamePluginLibDir = gamePluginDataDir + "/lib";
                        new File(gamePluginLibDir).mkdirs();
                        GameSdk.getInstance().makeCache(target, gamePluginDataDir, gamePluginLibDir);
                    }
                }

                // Saving and clearing extracting under extractSync means a waiter cannot see
                // extracting false before the paths, game id and channel id are committed;
                // notifyAll then wakes every thread waiting on the monitor.
                synchronized (extractSync) {
                    SharedPreferences.Editor editor = mContext
                            .getSharedPreferences(
                                    "extractInfo",
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                            : Context.MODE_MULTI_PROCESS).edit();
                    editor.putString("components", filename);
                    editor.putString("resExtracted", folderPath);
                    // Reads the game id from the saved config at folderPath + "3rd/config/" +
                    // filename; gid is written only when that config parses and carries an id.
                    // With no config entry, filename stays null and components is saved as null.
                    GameDetail detail = vm.parseLocalConfig(folderPath
                            + "3rd/config/" + filename);
                    if (detail != null && detail.gameId != null) {
                        try {
                            editor.putString("gid", detail.gameId);
                        } catch (Exception e) {
                            editor.putString("gid", GameConfig.DEF_GAMEID);
                        }
                    }
                    editor.commit();

                    saveChId();
                    extracting = false;
                    extractSync.notifyAll();
                }

                zfile.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                    zfile.close();
                } catch (IOException e) {
                }
            }

            // This method wrote 1 at the start, so any other value here comes from another writer
            // of the shared preference; if bit 4 is set, this process kills itself right after
            // marking extractdone as 2.
            int res = mContext
                    .getSharedPreferences("extractInfo",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS)
                    .getInt("extractdone", 0);
            mContext.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS)
                    .edit().putInt("extractdone", 2).commit();
            if ((res & 4) == 4) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            return 0;
        }
    }

    /**
     * Compares the APK at path with the versions stored in gameInfo. The bundle always carries the
     * previously stored oldvername. When the APK has a version name, the bundle also carries it as
     * newvername and sets updated when it equals the stored newvername; that name is then stored
     * as oldvername and newvername is removed. With stored new "2.1" and APK "2.1", updated is
     * true and oldvername becomes "2.1".
     */
    public Bundle getParam(String path) {
        Bundle bundle = new Bundle();
        SharedPreferences gisp = mContext
                .getSharedPreferences(
                        "gameInfo",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS);
        String newVersionName = gisp.getString("newvername", null);
        String oldVersionName = gisp.getString("oldvername", null);
        PackageInfo info = getPackageInfo(path);

        bundle.putString("oldvername", oldVersionName);
        if (info != null && info.versionName != null) {
            bundle.putString("newvername", info.versionName);
            if (info.versionName.equals(newVersionName)) {
                bundle.putBoolean("updated", true);
            }
            gisp.edit().putString("oldvername", info.versionName).commit();
            gisp.edit().remove("newvername").commit();
        }

        return bundle;
    }

    /**
     * ShellVersion from the manifest meta-data; the result is 0 when the key is missing, or when
     * the meta-data bundle is absent and the lookup throws.
     */
    public int getShellVersion() {
        int ver = 0;
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            ver = ai.metaData.getInt("ShellVersion");
        } catch (Exception e) {
            Log.d(TAG, "getShellVersion e:" + e);
        }

        return ver;
    }

    /**
     * Static form, using the given context.
     */
    public static int getShellVersion(Context context) {
        int ver = 0;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            ver = ai.metaData.getInt("ShellVersion");
        } catch (Exception e) {
            Log.d(TAG, "getShellVersion e:" + e);
        }

        return ver;
    }

    /**
     * 获得当前使用的shell版本号
     */
    public String getCurrentShellVersion() {
        // The stored currentShellVersion is used only while the temporary shell.jar also exists;
        // otherwise the manifest ShellVersion is returned and saved in its place.
        String shellVersion = mContext
                .getSharedPreferences(
                        "shell",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS)
                .getString("currentShellVersion", null);

        String tmpPath = "/data/data/" + mContext.getPackageName()
                + "/.platformcache/tmp/shell/shell.jar";
        File f = new File(tmpPath);
        boolean tmpShellExists = f.exists();

        if (!(shellVersion != null && tmpShellExists)) {
            shellVersion = String.valueOf(getShellVersion());
            saveShellVersionToFile(shellVersion);
        }

        return shellVersion;
    }

    /**
     * Same rule as getCurrentShellVersion(), using the given context.
     */
    public String getCurrentShellVersion(Context context) {
        String shellVersion = context
                .getSharedPreferences(
                        "shell",
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                : Context.MODE_MULTI_PROCESS)
                .getString("currentShellVersion", null);

        String tmpPath = "/data/data/" + context.getPackageName()
                + "/.platformcache/tmp/shell/shell.jar";
        File f = new File(tmpPath);
        boolean tmpShellExists = f.exists();

        if (!(shellVersion != null && tmpShellExists)) {
            shellVersion = String.valueOf(getShellVersion(context));
            saveShellVersionToFile(shellVersion, context);
        }

        return shellVersion;
    }

    /**
     * Null or blank values are ignored, so a stored version is never replaced by an empty one.
     */
    public void saveShellVersionToFile(String result) {
        if (result != null && result.trim().length() > 0) {
            SharedPreferences shellPreferences = mContext
                    .getSharedPreferences(
                            "shell",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS);
            shellPreferences.edit().putString("currentShellVersion", result)
                    .commit();
        }
    }

    /**
     * Same as the single-argument form, but with an explicit context.
     */
    public void saveShellVersionToFile(String result, Context context) {
        if (result != null && result.trim().length() > 0) {
            SharedPreferences shellPreferences = context
                    .getSharedPreferences(
                            "shell",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                                    : Context.MODE_MULTI_PROCESS);
            shellPreferences.edit().putString("currentShellVersion", result)
                    .commit();
        }
    }
}
