/*
 * A singleton that needs setContext before any method that touches preferences, storage or the
 * package name. Each game's state lives in a Properties .cfg under game_res/3rd/config/ on the
 * external or internal root. Updates finished during play wait under game_res/3rd/ready/ until
 * convey moves them. The preference files gameInfo, extractInfo, updateInfo and domain carry the
 * running game, the extraction target, server results and the spare domain between processes. Each
 * server query builds a URL on getBaseUrl, fetches it with httpGet, reads the JSON "list" array
 * and records what it needs in updateInfo.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide keeper of the game versions: reads and writes the game .cfg files, finds the
 * installed games, moves updates made while a game ran into place, and asks the update server
 * for new versions of this app and of the games.
 */
public class VersionManager {
    private static final String TAG = "VersionManager";

    private static VersionManager instance = null;

    /**
     * Null until setContext is called; most methods dereference it.
     */
    private Context mContext = null;

    private VersionManager() {
    }

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }

        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences(String name) {
        // From Honeycomb on, MODE_MULTI_PROCESS makes reads see values committed by other
        // processes of the app. Older releases use MODE_PRIVATE.
        return mContext.getSharedPreferences(name,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    public String getAppRootDir() {
        return GameUtil.getAppRootDir(mContext);
    }

    /**
     * The external root when it is mounted and has more than size bytes free, else the internal
     * one when it has, else null.
     */
    public String getAppRootDir(long size) {
        // Free space must strictly exceed size: with size 100 and exactly 100 bytes free, that
        // root is skipped. The external root is a hidden folder named after the package,
        // <external>/.<package>/.
        String packageName = mContext.getPackageName();
        if (GameUtil.getIntance().hasExternalStorage()
                && GameUtil.getFreeSpace(Environment.getExternalStorageDirectory()) > size) {
            return Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
        }
        // The internal root is judged by the free space on /data/ as a whole.
        if (GameUtil.getFreeSpace("/data/") > size) {
            return "/data/data/" + packageName + "/";
        }

        return null;
    }

    /**
     * External comes first, so in getLocalGames an internal cfg with the same gameId replaces the
     * external one in the map.
     */
    private List<String> getAppRootDirs() {
        List<String> roots = new ArrayList<String>();
        if (GameUtil.getIntance().hasExternalStorage()) {
            roots.add(Environment.getExternalStorageDirectory().toString() + "/." + mContext.getPackageName() + "/");
        }
        roots.add("/data/data/" + mContext.getPackageName() + "/");

        return roots;
    }

    /**
     * The keys are GameDetail's field names; a missing key leaves the field at its default. A cfg
     * in a config folder describes the jar beside that folder, whatever savePath it holds, since
     * the launcher moves cfg files between storages without rewriting them; the stored savePath
     * serves the downloading cfg.
     */
    private GameDetail parseConfig(InputStream in, String cfgPath) throws Exception {
        // A missing size or flag reads as 0, and a missing patch or autodl reads as false.
        // Non-numeric size or flag text throws. parseLocalConfig then returns null, and
        // parseInApkConfig stops its scan.
        Properties p = new Properties();
        p.load(in);
        GameDetail detail = new GameDetail(p.getProperty("gameId"), p.getProperty("gameLib"), p.getProperty("gameName"),
                p.getProperty("url"), p.getProperty("savePath"), cfgPath, Long.parseLong(p.getProperty("size", "0")),
                p.getProperty("version"), p.getProperty("level"), p.getProperty("metaVersion"), p.getProperty("forceUpdate"),
                Boolean.parseBoolean(p.getProperty("patch")), p.getProperty("omd5"), p.getProperty("nmd5"), p.getProperty("dmd5"),
                Boolean.parseBoolean(p.getProperty("autodl")), Integer.parseInt(p.getProperty("flag", "0")));
        // lastIndexOf picks the last config/ segment. For example, .../game_res/3rd/config/g.cfg
        // with gameLib g gives .../game_res/3rd/jar/g + APK_SUFFIX, and the in-APK path
        // extract/3rd/config/ maps to extract/3rd/jar/ the same way.
        int index = cfgPath.lastIndexOf("config/");
        if (index != -1) {
            detail.savePath = cfgPath.substring(0, index) + "jar/" + detail.gameLib + GameConfig.APK_SUFFIX;
        }

        return detail;
    }

    public GameDetail parseInApkConfig(String apk) {
        GameDetail detail = null;
        long size = 0;
        try {
            // Walks every entry of the APK zip: a .cfg under extract/3rd/config/ is parsed, and an
            // entry under extract/3rd/apk/ supplies the size. When several entries match, the last
            // one in zip order wins for each. A failure is logged and keeps whatever was found
            // before it.
            ZipFile zfile = new ZipFile(apk);
            Enumeration<? extends ZipEntry> zList = zfile.entries();
            while (zList.hasMoreElements()) {
                ZipEntry ze = zList.nextElement();
                if (ze.isDirectory()) {
                    continue;
                }
                if (ze.getName().indexOf("extract/3rd/config/") != -1 && ze.getName().endsWith(GameConfig.CFG_SUFFIX)) {
                    InputStream in = zfile.getInputStream(ze);
                    detail = parseConfig(in, ze.getName());
                    in.close();
                } else if (ze.getName().indexOf("extract/3rd/apk/") != -1) {
                    size = ze.getSize();
                }
            }
            zfile.close();
        } catch (Exception e) {
            Log.d(TAG, "parseInApkConfig e:" + e);
        }
        if (detail != null) {
            // The cfg's own size is replaced by the packed entry's uncompressed size. That is 0
            // when no apk entry exists, or -1 when the zip does not record it.
            detail.size = size;
        }

        return detail;
    }

    public GameDetail parseLocalConfig(String path) {
        // Returns null for a missing or unreadable file or bad numbers. The finally block closes
        // the stream even when parsing throws.
        try {
            InputStream in = new FileInputStream(path);
            try {
                return parseConfig(in, path);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "parseLocalConfig " + path + " e:" + e);
        }

        return null;
    }

    public void generateCfgFile(String path, GameDetail detail) {
        generateCfgFile(path, detail, false);
    }

    public void generateCfgFile(String path, GameDetail detail, boolean overwrite) {
        File file = new File(path);
        // Without overwrite an existing file is kept, so the two-argument form never replaces a
        // cfg.
        if (file.exists() && !overwrite) {
            return;
        }
        Properties p = new Properties();
        String[] keys = {"gameId", "gameLib", "gameName", "url", "savePath", "version", "level", "metaVersion",
                "forceUpdate", "omd5", "nmd5", "dmd5"};
        String[] values = {detail.gameId, detail.gameLib, detail.gameName, detail.url, detail.savePath, detail.version,
                detail.level, detail.metaVersion, detail.forceUpdate, detail.omd5, detail.nmd5, detail.dmd5};
        for (int i = 0; i < keys.length; i++) {
            // Null fields are left out rather than written, so parseConfig reads them back as
            // null. cfgPath is never stored, because parseConfig takes it from the file's path.
            if (values[i] != null) {
                p.setProperty(keys[i], values[i]);
            }
        }
        // Primitive fields are always written, as text that parseConfig parses back.
        p.setProperty("size", String.valueOf(detail.size));
        p.setProperty("patch", String.valueOf(detail.patch));
        p.setProperty("autodl", String.valueOf(detail.autodl));
        p.setProperty("flag", String.valueOf(detail.flag));
        try {
            // Parent folders are created first. A write failure is only logged.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            p.store(out, null);
            out.close();
        } catch (Exception e) {
            Log.d(TAG, "generateCfgFile " + path + " e:" + e);
        }
    }

    public Map<String, GameDetail> getLocalGames() {
        Map<String, GameDetail> games = new HashMap<String, GameDetail>();
        for (String root : getAppRootDirs()) {
            // A root without the folder (listFiles gives null) is skipped. Files not ending in
            // CFG_SUFFIX and cfgs without a gameId are ignored, and the map is keyed by gameId.
            File[] cfgs = new File(root + "game_res/3rd/config/").listFiles();
            if (cfgs == null) {
                continue;
            }
            for (File cfg : cfgs) {
                GameDetail detail = cfg.getName().endsWith(GameConfig.CFG_SUFFIX) ? parseLocalConfig(cfg.getPath()) : null;
                if (detail != null && detail.gameId != null) {
                    games.put(detail.gameId, detail);
                }
            }
        }

        return games;
    }

    public boolean gameRunning(String gameId) {
        // Compares with runningGameId in the gameInfo preferences. A null gameId never counts as
        // running.
        return gameId != null && gameId.equals(getPreferences("gameInfo").getString("runningGameId", null));
    }

    public boolean isTopActivity(String pkg) {
        try {
            // Only the top activity of the newest task is checked. Any failure, such as a
            // SecurityException from getRunningTasks, counts as not on top.
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                    && pkg.equals(tasks.get(0).topActivity.getPackageName());
        } catch (Exception e) {
            Log.d(TAG, "isTopActivity e:" + e);
        }

        return false;
    }

    public void convey() {
        // A null gameId means every game.
        convey(null);
    }

    /**
     * Moves each update that waits under 3rd/ready/ into place, for the given game or for every
     * game, unless that game is running, then uses it as the download service uses an update it
     * installs itself.
     */
    public void convey(String gameId) {
        for (String root : getAppRootDirs()) {
            File[] cfgs = new File(root + "game_res/3rd/ready/config/").listFiles();
            if (cfgs == null) {
                continue;
            }
            for (File cfg : cfgs) {
                GameDetail detail = parseLocalConfig(cfg.getPath());
                // Skips cfgs that fail to parse or lack a savePath, cfgs of other games when a
                // gameId is given, and games recorded as running, so a playing game's jar is never
                // swapped.
                if (detail == null || detail.savePath == null || (gameId != null && !gameId.equals(detail.gameId))
                        || gameRunning(detail.gameId)) {
                    continue;
                }
                // The conveying flag is committed before the move and removed only after
                // useInstalledVersion. isConveying therefore reports true while files are between
                // places.
                getPreferences("gameInfo").edit().putBoolean("conveying", true).commit();
                File jar = new File(detail.savePath);
                // The target is the same path without the ready/ level:
                // .../game_res/3rd/ready/jar/g becomes .../game_res/3rd/jar/g on the same root.
                File target = new File(detail.savePath.replace("/3rd/ready/", "/3rd/"));
                Log.d(TAG, "convey " + jar + " to " + target);
                // The old jar is deleted before the rename. If the ready jar is missing, the cfg
                // is still moved and points at the target path.
                if (jar.exists()) {
                    target.getParentFile().mkdirs();
                    target.delete();
                    jar.renameTo(target);
                }
                // savePath is rewritten to the target before the cfg is regenerated with
                // overwrite. The ready cfg is then deleted so a later convey does not repeat the
                // move.
                detail.savePath = target.getPath();
                generateCfgFile(cfg.getPath().replace("/3rd/ready/", "/3rd/"), detail, true);
                cfg.delete();
                useInstalledVersion(detail.gameId, detail.gameLib, detail.savePath);
                rmConveyingFlag();
            }
        }
    }

    /**
     * For an update installed while its game was not running: points extractInfo at the jar (when
     * no other game is extracted) and removes the copy on the other storage.
     */
    public void useInstalledVersion(String gameId, String gameLib, String targetApkPath) {
        SharedPreferences extractPref = getPreferences("extractInfo");
        Log.d(TAG, "gameId=" + gameId + ", gid=" + extractPref.getString("gid", null)+", gameLib="+gameLib+", targetPath="+targetApkPath);
        String extractedGid =extractPref.getString("gid", null);
        // When another game is recorded as extracted, extractInfo is left untouched, but the other
        // storage's copy is still removed below.
        if (extractedGid == null || gameId.equals(extractedGid)) {
            SharedPreferences.Editor editor = extractPref.edit();
            editor.putString("components", gameLib+".cfg");
            // resExtracted is the path up to 3rd/, so .../game_res/3rd/jar/g gives .../game_res/.
            // targetApkPath must contain 3rd/, else substring throws
            // StringIndexOutOfBoundsException.
            editor.putString("resExtracted",targetApkPath.substring(0,targetApkPath.indexOf("3rd/")));
            editor.putString("gid", gameId);
            editor.commit();
        }
        String sddir=Environment.getExternalStorageDirectory().toString()+"/." +mContext.getPackageName();
        String datadir="/data/data/"+mContext.getPackageName();
        String checkdir;
        // A target under /data/ means the internal copy is current, so the external one is
        // removed. Any other target removes the internal copy.
        if(targetApkPath.startsWith("/data/")){
            checkdir = sddir+"/game_res/3rd/";
        }else{
            checkdir =datadir+"/game_res/3rd/";
        }
        removeOldVersion(checkdir,gameLib);
    }

    public boolean isConveying() {
        return getPreferences("gameInfo").getBoolean("conveying", false);
    }

    public void rmConveyingFlag() {
        getPreferences("gameInfo").edit().remove("conveying").commit();
    }

    public void removeOldVersion(String dir3rd, String gameLib) {
        // Missing files are ignored, since File.delete just returns false.
        new File(dir3rd + "jar/" + gameLib + GameConfig.APK_SUFFIX).delete();
        new File(dir3rd + "config/" + gameLib + GameConfig.CFG_SUFFIX).delete();
    }

    public String getUserId() {
        int uid = GameUtil.getIntance().getUserId();

        // A user id of 0 means no user and is returned as null.
        return uid == 0 ? null : String.valueOf(uid);
    }

    private String getBaseUrl() {
        String spareDomain = GameUtil.getSpareDomain(mContext);
        if (spareDomain != null && spareDomain.length() > 0) {
            return "http://" + spareDomain;
        }

        return GameConfig.OPEN_URL;
    }

    /** The body of a 200 answer, else null. */
    private String httpGet(String url, HttpParams params) {
        try {
            Log.d(TAG, "httpGet " + url);
            // A new DefaultHttpClient is made per call and configured by params, such as the
            // timeouts queryDlList sets. Exceptions and non-200 codes are logged and give null.
            HttpResponse response = new DefaultHttpClient(params).execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity(), "utf-8");
            }
            Log.d(TAG, "httpGet status " + response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            Log.d(TAG, "httpGet e:" + e);
        }

        return null;
    }

    private static String optString(JSONObject json, String key, String def) {
        // optString alone turns a JSON null into the text "null". isNull is true for both absent
        // and null keys, so def is used in both cases.
        return json.isNull(key) ? def : json.optString(key);
    }

    public List<OTAUpdateInfo> queryUpdateInfo(HttpParams params) {
        List<OTAUpdateInfo> list = new ArrayList<OTAUpdateInfo>();
        GameUtil util = GameUtil.getIntance();
        try {
            // Only pkid is URL-encoded; the other values are appended as they are. A failed
            // request returns an empty list.
            String url = getBaseUrl() + "/update.php?pkid=" + URLEncoder.encode(String.valueOf(util.getPkId()), "UTF-8")
                    + "&vercode=" + GameUtil.getVersionCode(mContext) + "&shellver=" + util.getCurrentShellVersion()
                    + "&chid=" + util.getApkMainCh() + "&subchid=" + util.getApkSubCh() + "&data=" + util.getSDKDataParam();
            String body = httpGet(url, params);
            if (body == null) {
                return list;
            }
            // The body must be a JSON object with a list array. Otherwise the exception is logged,
            // updateInfo is left untouched, and the entries parsed so far are returned.
            JSONArray array = new JSONObject(body).getJSONArray("list");
            OTAUpdateInfo chosen = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                OTAUpdateInfo info = new OTAUpdateInfo(optString(item, "type", null), item.optBoolean("force"),
                        optString(item, "url", null), optString(item, "version", null), optString(item, "size", "0"),
                        optString(item, "md5", null));
                list.add(info);
                // Only the first entry of type apk is recorded. Later apk entries appear only in
                // the returned list.
                if (chosen == null && "apk".equals(info.type)) {
                    chosen = info;
                }
            }
            SharedPreferences.Editor editor = getPreferences("updateInfo").edit();
            // Stored as type=...;force=...;url=... pairs joined by semicolons. With no apk entry,
            // the old record is removed so it does not outlive the server's list.
            if (chosen != null) {
                editor.putString("updateInfoOpen", "type=" + chosen.type + ";force=" + chosen.force + ";url=" + chosen.url
                        + ";version=" + chosen.version + ";size=" + chosen.size + ";md5=" + chosen.md5);
            } else {
                editor.remove("updateInfoOpen");
            }
            editor.commit();
        } catch (Exception e) {
            Log.d(TAG, "queryUpdateInfo e:" + e);
        }

        return list;
    }

    public List<GameDetail> queryDlList(int uflag) {
        // Both timeouts are 30 s, and full is false.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);

        return queryDlList(uflag, false, params);
    }

    /**
     * Each entry gets the savePath of its download on the storage that has room for it, or null
     * when none has.
     */
    public List<GameDetail> queryDlList(int uflag, boolean full, HttpParams params) {
        List<GameDetail> list = new ArrayList<GameDetail>();
        try {
            Map<String, GameDetail> localGames = getLocalGames();
            StringBuilder games = new StringBuilder();
            // Each local game is sent as gameId:version:level:md5-of-jar, comma-separated, for
            // example 20000:1:1:<md5>. The whole list is URL-encoded once.
            for (GameDetail local : localGames.values()) {
                if (games.length() > 0) {
                    games.append(",");
                }
                games.append(local.gameId).append(":").append(local.version).append(":").append(local.level).append(":")
                        .append(GameUtil.getIntance().computeFileMd5(local.savePath));
            }
            String url = getBaseUrl() + "/dllist.php?uflag=" + uflag + "&full=" + (full ? 1 : 0) + "&games="
                    + URLEncoder.encode(games.toString(), "UTF-8");
            String body = httpGet(url, params);
            if (body == null) {
                return list;
            }
            JSONArray array = new JSONObject(body).getJSONArray("list");
            SharedPreferences.Editor editor = getPreferences("updateInfo").edit();
            int newest = -1;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String gameLib = optString(item, "gameLib", null);
                long size = item.optLong("size");
                // Room is checked per entry against its advertised size, so entries may land on
                // different roots. cfgPath is null, and forceUpdate defaults to "0".
                String root = getAppRootDir(size);
                GameDetail detail = new GameDetail(optString(item, "gameId", null), gameLib, optString(item, "gameName", null),
                        optString(item, "url", null), root == null ? null : root + "game_res/3rd/jar/" + gameLib + GameConfig.APK_SUFFIX + ".dload",
                        null, size, optString(item, "version", null), optString(item, "level", null),
                        optString(item, "metaVersion", null), optString(item, "forceUpdate", "0"), item.optBoolean("patch"),
                        optString(item, "omd5", null), optString(item, "nmd5", null), optString(item, "dmd5", null),
                        item.optBoolean("autodl"), item.optInt("flag"));
                list.add(detail);
                // Only games already installed count: the highest version among them goes into
                // updateInfo with its level, so versions 3 then 5 store 5. version and level must
                // be integer text. Otherwise the rest of the list is skipped and nothing is
                // committed.
                if (localGames.containsKey(detail.gameId) && Integer.parseInt(detail.version) > newest) {
                    newest = Integer.parseInt(detail.version);
                    editor.putInt("version", newest);
                    editor.putInt("level", Integer.parseInt(detail.level));
                }
            }
            editor.commit();
        } catch (Exception e) {
            Log.d(TAG, "queryDlList e:" + e);
        }

        return list;
    }

    public void querySpareDomain(HttpParams params) {
        // Only the first line of the trimmed body is kept. An empty or failed answer leaves the
        // stored domain as it was.
        String body = httpGet(GameConfig.DOMAIN_URL, params);
        if (body != null && body.trim().length() > 0) {
            String domain = body.trim().split("\n")[0].trim();
            Log.d(TAG, "querySpareDomain domain=" + domain);
            getPreferences("domain").edit().putString("spareDomainOpen", domain).commit();
        }
    }
}
