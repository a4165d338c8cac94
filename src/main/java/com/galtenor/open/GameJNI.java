/*
 * Answers device queries from the game side. Its requests become Messages, each tagged with a
 * GameConfig code and sent through GameUtil's singleton.
 */
package com.galtenor.open;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

/**
 * Calls of the game side: device state it asks for, and requests it posts to the launcher
 * activity's handler.
 */
public class GameJNI {

	public static boolean checkWifiState() {
		Context context = GameUtil.getIntance().getContext();
		// If GameUtil holds no context, Wi-Fi is reported as off.
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// True only for an active network that is connected and of Wi-Fi type, so mobile data
		// gives false.
		return networkInfo != null && networkInfo.isConnected()
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static void onShowTips(String tips) {
		Message msg = Message.obtain();
		msg.what = GameConfig.MSG_SHOW_TIPS;
		msg.obj = tips;
		GameUtil.getIntance().sendMessage(msg);
	}

	public static void onSystemExit() {
		Message msg = Message.obtain();
		msg.what = GameConfig.MSG_EXIT_GAME;
		GameUtil.getIntance().sendMessage(msg);
	}

	public static void downloadNewApk(String type, String version, String url, String size, boolean force, String md5) {
		Message msg = Message.obtain();
		msg.what = GameConfig.MSG_DOWNLOAD_APK;
		// force travels as arg1 (1 or 0) and size as arg2, so size must be decimal int text.
		// "1048576" gives 1048576, while a non-number throws NumberFormatException before anything
		// is sent.
		msg.arg1 = force ? 1 : 0;
		msg.arg2 = Integer.parseInt(size);
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("version", version);
		b.putString("url", url);
		b.putString("md5", md5);
		msg.setData(b);
		GameUtil.getIntance().sendMessage(msg);
	}
}
