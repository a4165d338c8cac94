/*
 * Runs download and domain-check work for the app on a background handler thread, and shuts itself
 * down once it goes idle. onStartCommand maps each intent action to a message id and posts it to
 * SVCHandler. The handler then calls DownloadComponentService, DownloadService or checkDomain.
 * Busy state is a static counter plus a set of pending message keys, and every add or addMsg must
 * be matched by remove or removeMsg. When both reach zero, an unbind broadcast is scheduled for 5
 * s later and a process kill for 10 s later, and each re-checks busy state before acting.
 */
package com.galtenor.open;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.GameSdk;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BGService extends Service implements BusyManager
{
	private static final String TAG = "BGService";
	private final static boolean DEBUG = false;

	private static final int MSG_DLOAD_COMP_SERVICE = 1;
	private static final int MSG_DLOAD_SERVICE = 2;
	private static final int MSG_DELAY_CHECK_KILL = 3;
	private static final int MSG_DELAY_UNBIND = 4;

	public static int GENERIC_TYPE_PKGADDED = 1;
	private static final int MSG_BACKUP_DOMAIN_CHECK = 5;
	public static final String ACT_BACKUP_DOMAIN_CHK = ".action.dmchk";

	private int mShakeRetry = 0;
	private boolean mWaitingConnection = false;

	/**
	 * Raised by add and lowered by remove; the service counts as busy while this is above zero.
	 */
	private static int busyCount = 0;
	
	/**
	 * Each key is the class name followed by the message id, so scheduling message 5 twice from
	 * this service leaves a single key ending in "BGService5".
	 */
	private static Set<String> busyMsg = new HashSet<String>();
	
	private IBinder mDownloadHelper = new DownloadHelper();

	private DataStateReceiver mNetworkStateReceiver;
	private ConnectivityManager mConnectMgr;

	private SVCHandler mSVCHandler;
	private Looper mSVCLooper;

	private Context mContext;

	private DownloadService dloadSvc;
	private DownloadComponentService dloadCompSvc;
	private GameSdk gameSdk;

	/**
	 * Runs on the HandlerThread started in onCreate, so messages run one at a time and off the
	 * main thread.
	 */
	private final class SVCHandler extends Handler
	{
		public SVCHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_DLOAD_COMP_SERVICE:
					dloadCompSvc.onHandleIntent((Intent) msg.obj);
					break;
				case MSG_DLOAD_SERVICE:
					dloadSvc.onHandleIntent((Intent) msg.obj);
					break;
				case MSG_DELAY_CHECK_KILL:
					// The 10 s delay gives new work a chance to arrive; the process is only killed
					// if nothing became busy in that time.
					if (!isBusy())
					{
						Log.d(TAG, "nothing to do, quit");
						BGService.this.stopSelf();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					break;
				case MSG_DELAY_UNBIND:
					if (!isBusy())
					{
						Log.d(TAG, "send unbind req");
						Intent intent = new Intent(getPackageName()
								+ ".action.unbindreq");
						BGService.this.sendBroadcast(intent);
					}
					break;
				case MSG_BACKUP_DOMAIN_CHECK:
					checkDomain();
					break;
			}
			Log.d(TAG, "handle msg finished, msg=" + msg.what);
			// delayed messages scheduled by scheduleImplMsg carry arg2 == 1
			if (msg.what != MSG_DELAY_CHECK_KILL
					&& msg.what != MSG_DELAY_UNBIND)
			{
				// A message with arg2 of 1 was counted by addMsg, so it is cleared with removeMsg.
				// One with arg2 of 0 came from handleMsg, which called add, so it is cleared with
				// remove.
				if (msg.arg2 == 1)
					BGService.this.removeMsg(BGService.this, msg.what);
				else
					BGService.this.remove(BGService.this);
			}
		}
	}

	public class DownloadHelper extends IDownloadComponent.Stub
	{
		@Override
		public void empty()
		{
		}

		public BGService getService()
		{
			return BGService.this;
		}
	}

	private void scheduleImplMsg(Context ctx, int nMsg, int time)
	{
		// The delay and kill messages are not added to busyMsg, so arming the idle timers does not
		// itself keep the service busy.
		if (nMsg != MSG_DELAY_CHECK_KILL && nMsg != MSG_DELAY_UNBIND)
			addMsg(this, nMsg);
		// Dropping any pending copy restarts the countdown; two quick idle moments leave one timer
		// counting from the later one.
		mSVCHandler.removeMessages(nMsg);
		Message msg = mSVCHandler.obtainMessage(nMsg);
		msg.arg2 = 1;
		mSVCHandler.sendMessageDelayed(msg, time);
	}

	public void onCreate()
	{

		mConnectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// The looper must exist before SVCHandler is built on it. The context is given to GameUtil
		// before sdkInit reads getPkId from it.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();

		mSVCLooper = thread.getLooper();

		mSVCHandler = new SVCHandler(mSVCLooper);
		mContext = getApplicationContext();
		GameUtil.getIntance().setContext(mContext);
		dloadSvc = new DownloadService(this, mContext);
		dloadCompSvc = new DownloadComponentService(this, mContext);
		gameSdk = GameSdk.getInstance();
		gameSdk.sdkInit(getApplicationContext(), GameUtil.getIntance()
				.getPkId());
		VersionManager.getInstance().rmConveyingFlag();
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		add(this);
		// A sticky restart delivers a null intent; the early remove balances the add above and can
		// start the idle timers.
		if (intent == null || intent.getAction() == null)
		{
			remove(this);
			return START_STICKY;
		}
		String action = intent.getAction();
		String pkgName = mContext.getPackageName();
		
		Log.d(TAG, "onStartCommand action="+action);
		// Sent for every non-null action, including actions that match no branch below.
		Intent i = new Intent(pkgName + ".action.bindreq");
		BGService.this.sendBroadcast(i);

		if (intent.getAction().equals(pkgName + ".action.gameverchk"))
			handleMsg(MSG_DLOAD_COMP_SERVICE, startId, intent);
		else if (intent.getAction().equals(pkgName + ".action.apkverchk"))
			handleMsg(MSG_DLOAD_SERVICE, startId, intent);
		else if (intent.getAction().equals(pkgName + ".action.dmchk"))
			handleMsg(MSG_BACKUP_DOMAIN_CHECK, startId, intent);
		remove(this);
		return START_STICKY;
	}

	private void handleMsg(int what, int startId, Intent intent)
	{
		// This second add keeps the count above zero after onStartCommand's own remove, until the
		// handler finishes the message.
		add(this);
		Log.d(TAG, "handleMsg msg=" + what);
		Message msg = mSVCHandler.obtainMessage(what, intent);
		msg.arg1 = startId;
		msg.arg2 = 0;
		mSVCHandler.sendMessage(msg);
	}

	public void onDestroy()
	{
		unregisterDataStateListener();
		// Messages still queued on the looper are discarded when it quits.
		mSVCLooper.quit();
	}

	private void unregisterDataStateListener()
	{
		if (mNetworkStateReceiver != null)
		{
			unregisterReceiver(mNetworkStateReceiver);
			mNetworkStateReceiver = null;
		}
	}

	private class DataStateReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (intentAction.equals("android.net.conn.CONNECTIVITY_CHANGE"))
			{
				// notifyAll needs this monitor to be held, and it wakes any thread waiting on
				// mConnectMgr once a network is connected.
				synchronized (mConnectMgr)
				{
					ConnectivityManager connectMgr = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectMgr
							.getActiveNetworkInfo();
					boolean connected = networkInfo != null
							&& networkInfo.isConnected();
					if (connected)
					{
						mConnectMgr.notifyAll();
						mWaitingConnection = false;
					}
				}
			}
		}
	}

	public IBinder onBind(Intent intent)
	{
		return mDownloadHelper;
	}

	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
	}

	public synchronized void add(Object o)
	{
		busyCount++;
		Log.d(TAG, "add o=" + o.getClass().getName() + ", busyCount="
				+ (busyCount + busyMsg.size()));
	}

	public synchronized void addMsg(Object o, int msg)
	{
		String key = o.getClass().getName() + String.valueOf(msg);
		busyMsg.add(key);
		Log.d(TAG, "add msg=" + key+", busyCount="+(busyCount+busyMsg.size()));
	}

	public synchronized void removeMsg(Object o, int msg)
	{
		String key = o.getClass().getName() + String.valueOf(msg);
		// Only a key that is actually present lowers busy state, so a repeated removeMsg does not
		// re-arm the idle timers.
		if (busyMsg.contains(key))
		{
			busyMsg.remove(key);
			Log.d(TAG, "remove msg=" + key+", busyCount="+(busyCount+busyMsg.size()));
			if (!isBusy())
			{
				scheduleImplMsg(this, MSG_DELAY_UNBIND, 5000);
				scheduleImplMsg(this, MSG_DELAY_CHECK_KILL, 10 * 1000);
			}
		}
	}

	public synchronized void remove(Object o)
	{
		busyCount--;
		Log.d(TAG, "remove o=" + o.getClass().getName() + ", busyCount="+(busyCount+busyMsg.size()));
		if (!isBusy())
		{
			scheduleImplMsg(this, MSG_DELAY_UNBIND, 5000);
			scheduleImplMsg(this, MSG_DELAY_CHECK_KILL, 10 * 1000);
		}
	}

	public boolean isBusy()
	{
		return busyCount > 0 || !busyMsg.isEmpty();
	}

	private void checkDomain()
	{
		// The query runs on its own thread so that its 60 s connect and read timeouts do not block
		// other handler messages. Its own add and remove keep the service busy while it runs.
		new Thread()
		{
			public void run()
			{
				Log.d(TAG, "checkDomain entered @" + this);
				BGService.this.add(this);
				HttpParams httpParams = new BasicHttpParams();
				int timeOut = 60000;
				HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
				HttpConnectionParams.setSoTimeout(httpParams, timeOut);
				VersionManager.getInstance().querySpareDomain(httpParams);
				BGService.this.remove(this);
			}
		}.start();
	}
}
