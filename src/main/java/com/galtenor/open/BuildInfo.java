/*
 * Collects the installed package's version and channel values into a string map. Defaults are
 * written first, so every key has a value even when the package lookups fail.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Build and channel facts of this APK, read by GameUtil.getAllInfos through reflection. Every key
 * is always present.
 */
public class BuildInfo {
	private static final String TAG = "BuildInfo";

	public static Map<String, String> getAllInfos(Context context) {
		Map<String, String> infos = new HashMap<String, String>();
		// These defaults stay only if getPackageInfo throws before the puts below. A null
		// versionName becomes the text "null" through String.valueOf.
		infos.put("vername", "");
		infos.put("vercode", "0");
		Bundle metaData = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			infos.put("vername", String.valueOf(info.versionName));
			infos.put("vercode", String.valueOf(info.versionCode));
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			metaData = ai.metaData;
		} catch (Exception e) {
			Log.d(TAG, "getAllInfos e:" + e);
		}
		// If the meta-data lookup failed, metaData is null and each channel key takes its default:
		// platform gets "1" and the others get "0".
		infos.put("apkmainch", metaValue(metaData, "apkmainch", "0"));
		infos.put("apksubch", metaValue(metaData, "apksubch", "0"));
		infos.put("otaver", metaValue(metaData, "otaver", "0"));
		infos.put("platform", metaValue(metaData, "platform", "1"));
		return infos;
	}

	/**
	 * Any meta-data type is turned into text, so an integer meta value 5 gives "5". An absent
	 * entry or a null value gives def.
	 */
	private static String metaValue(Bundle metaData, String key, String def) {
		if (metaData == null || metaData.get(key) == null)
			return def;
		return String.valueOf(metaData.get(key));
	}
}
