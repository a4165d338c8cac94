package com.galtenor.open;

import android.os.FileObserver;
import android.util.Log;

public class FileListener extends FileObserver {
    public static final boolean DEBUG = true;
    public static final int LISTENER_TYPE_KILL_THIRD = 1;
    public static final int LISTENER_TYPE_KILL_ALL = 2;
    public static final String ACTION_FILE_LISTENER = ".action.filelistener";
    private String targetFile = null;
    private int listenerType = 0;
    public static final String TAG = "FileListener";

    public FileListener(String path, String file, int type) {
        super(path, FileObserver.DELETE );
        targetFile = file;
        listenerType = type;
        Log.d(TAG, "path="+path +" file:" + file + " type:"+type);
    }

    @Override
    public void onEvent(int event, String path) {
        event &= FileObserver.ALL_EVENTS;
        Log.d(TAG, "onEvent event:" + event + " path:" +path);
        switch (event) {
           case FileObserver.DELETE:
               Log.d(TAG, "FileObserver.DELETE path="+path);
               if(path.equals(targetFile)) {
                   Log.d(TAG, "FileObserver.DELETE targetFile deleted");
                   switch(listenerType) {
                       case LISTENER_TYPE_KILL_THIRD:
                           GameUtil.getIntance().killThirdProcesses();
                           break;
                       case LISTENER_TYPE_KILL_ALL:
                           GameUtil.getIntance().killAllProcesses();
                           break;
                   }
               }
               break;
        }
    }
};
