/*
 * Static helpers for runtime permissions. The checks return true only when every listed permission
 * is granted. The requests ask the given activity to show the system dialog with request code 1,
 * and the answer arrives in that activity's permission-result callback. canWriteSystem reports
 * whether the app may change system settings.
 */
package com.android.tcplugins.FileSystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class AndroidMFunctions {
	private static String readStorage=Manifest.permission.READ_EXTERNAL_STORAGE;
	private static String writeStorage=Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static String showNotifications="android.permission.POST_NOTIFICATIONS";
	
	public static boolean hasStorageReadWriteRights(Context context) {
		// Write and read must both be granted; if either is missing, the method returns false.
		if(context.checkSelfPermission(writeStorage)==PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(readStorage)==PackageManager.PERMISSION_GRANTED)
			return true;
		return false;
	}
	
	public static void requestStorageReadWriteRights(Activity activity) {
		activity.requestPermissions(new String[] {readStorage, writeStorage }, 1);
	}
	
	public static boolean hasNotificationRights(Context context) {
		if(context.checkSelfPermission(showNotifications)==PackageManager.PERMISSION_GRANTED)
			return true;
		return false;
	}
	
	public static void requestNotificationRights(Activity activity) {
		activity.requestPermissions(new String[] {showNotifications }, 1);
	}

	
	public static boolean canWriteSystem(Context context) {
		return Settings.System.canWrite(context);
	}

}
