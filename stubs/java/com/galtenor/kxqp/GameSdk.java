// Stand-in for the plugin engine that runs the game plugin (a host program, not rebuilt here):
// it logs each call with its arguments under the tag "GameSdk" and returns plain defaults.
package com.galtenor.kxqp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class GameSdk {
    private static final String TAG = "GameSdk";
    private static GameSdk instance;

    public static synchronized GameSdk getInstance() {
        if (instance == null) {
            instance = new GameSdk();
        }
        return instance;
    }

    public void sdkInit(Context context, String pkId) {
        Log.d(TAG, "sdkInit pkId=" + pkId);
    }

    public void setEnable(int enable) {
        Log.d(TAG, "setEnable " + enable);
    }

    public void makeCache(String apk, String dataDir, String libDir) {
        Log.d(TAG, "makeCache " + apk + " " + dataDir + " " + libDir);
    }

    public void doDexOpt(String apk, String dataDir, String libDir) {
        Log.d(TAG, "doDexOpt " + apk + " " + dataDir + " " + libDir);
    }

    public boolean supportTest() {
        Log.d(TAG, "supportTest");
        return false;
    }

    public int sdkAppCheck(String apk) {
        Log.d(TAG, "sdkAppCheck " + apk);
        return 0;
    }

    public boolean allowPreStart() {
        Log.d(TAG, "allowPreStart");
        return false;
    }

    public void preStart(String apk) {
        Log.d(TAG, "preStart " + apk);
    }

    public void startApp(String apk, Bundle param) {
        Log.d(TAG, "startApp " + apk + " " + param);
    }

    public void notifyState(int state) {
        Log.d(TAG, "notifyState " + state);
    }
}
