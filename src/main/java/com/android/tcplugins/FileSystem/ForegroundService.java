package com.android.tcplugins.FileSystem;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.dravero.tcplugins.LAN.R;

// In order to implement a service that remains active we need to use the startForeground call, which is not possible from a
// BroadcastReceiver. So we start it here and keep it running while PluginService.foregroundServiceStarted is set.
public class ForegroundService extends IntentService {
	private int oldMethod = -1, oldMethodNoPercent = -1;
	private boolean notificationShown = false;
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
	    boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	private NotificationManager mNM = null;

	public static final String NOTIFICATION_EXTRA = "EXTRA";
	public static final String NOTIFICATION_VALUE = "VALUE";

	public ForegroundService() {
		super("TCPluginForegroundService");
	}

	public ForegroundService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Note: this keeps running until PluginService.foregroundServiceStarted is cleared
		handleCommand(intent);
		// IntentService runs one intent at a time on a single worker thread, so this loop blocks
		// later start intents until the flag is cleared; the service stays alive, and stays in the
		// foreground, for as long as the loop runs.
		while (PluginService.foregroundServiceStarted) {
			try {
				Thread.sleep(1000);
			} catch (Throwable e) { }
		}
	}

	private void handleCommand(Intent intent) {
		if (intent != null) {
			Bundle ext = intent.getExtras();
			if (ext != null) {
				// Extract data included in the Intent
				int value = ext.getInt(NOTIFICATION_VALUE);
				String info = ext.getString(NOTIFICATION_EXTRA);
				AddNotification(value, info);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Passing 0 removes the notification and leaves the foreground state, so nothing stays
		// pinned once the service is gone.
		AddNotification(0, "");
		PluginService.foregroundServiceStarted = false;
		super.onDestroy();
	}

	void AddNotification(int progressValue, String info) {
		// Shows an ongoing notification when the value is nonzero.
		// If the value is 0 then the notification is removed.

		try {
			if (mNM == null)
				mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			if (progressValue != 0) {
				String serverName = getString(R.string.serverName);
				int pos = serverName.indexOf('/');
				// pos > 0 keeps a name that starts with '/' unchanged; for "host/share" the title
				// becomes "host:".
				if (pos > 0) // if servername contains folder, just show local name of the server
					serverName = serverName.substring(0, pos) + ":";

				Intent frontIntent = new Intent();
				frontIntent.setClassName("com.dravero.android.TotalCommander", "com.dravero.android.TotalCommander.TotalCommander");
				frontIntent.setAction(Intent.ACTION_MAIN);  // ensures the old activity will be started,
				frontIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   // in case it's otherwise running
				frontIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				frontIntent.putExtra("dravero_fileName", "///LAN");
				frontIntent.putExtra("plugin", true);
				PendingIntent contentIntent;
				// Android M and later get FLAG_IMMUTABLE, since neither pending intent needs to be
				// filled in by its sender.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					contentIntent = PendingIntent.getActivity(this, 0, frontIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				else
					contentIntent = PendingIntent.getActivity(this, 0, frontIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent bgIntent = new Intent();
				bgIntent.setClass(this, LoadingActivity.class);
				bgIntent.setAction(Intent.ACTION_MAIN);
				bgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				bgIntent.putExtra("disconnectAll", true);
				PendingIntent bgIntentPending;
				// Both pending intents use request code 0, but they target different components,
				// so FLAG_UPDATE_CURRENT does not merge them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					bgIntentPending = PendingIntent.getActivity(this, 0, bgIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				else
					bgIntentPending = PendingIntent.getActivity(this, 0, bgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Notification notification;
				notification = Utilities.buildLatestEventInfo(this, null,
						serverName, info, contentIntent, bgIntentPending, R.drawable.notification, true, mNM, null);
				notification.flags = Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;

				// startForeground is called only for the first nonzero value; later updates reuse
				// notification id 1 through notify, so the shown notification is replaced rather
				// than stacked.
				if (!notificationShown) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
						startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
					else
						startForeground(1, notification);
				} else {
					mNM.notify(1, notification);
				}
				notificationShown = true;
			} else {
				if (notificationShown) {
					oldMethod = 0;
					stopForegroundCompat();
					try {
						// Cancelling id 1 after stopForeground also covers the case where
						// stopForeground threw inside stopForegroundCompat and its error was
						// swallowed.
						mNM.cancel(1);
					} catch (Throwable t) {
					}
					notificationShown = false;
				}
			}
		} catch (Throwable ex) {
			// Any failure, including a refused startForeground, is only logged, so the caller
			// never sees an exception.
			ex.printStackTrace();
		}
	}

	void stopForegroundCompat() {
		// If we have the new stopForeground API, then use it.
		// Otherwise use the old stopForeground(boolean).
		try {
			// STOP_FOREGROUND_REMOVE exists from Android N; older releases use the boolean form,
			// with true meaning the notification is removed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				stopForeground(STOP_FOREGROUND_REMOVE);
			}
			else
				stopForeground(true);
		} catch (Throwable t) { }
	}

	// This is the object that receives interactions from clients
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		ForegroundService getService() {
			return ForegroundService.this;
		}
	}
}
