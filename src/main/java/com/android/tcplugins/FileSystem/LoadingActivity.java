/*
 * Runs as a brief activity that the plug-in starts with one request in its intent: ask for the
 * storage rights, disconnect every connection, or show the connection notification for a named
 * connection. It finishes at once unless a permission dialog is open. In that case
 * onRequestPermissionsResult clears PluginService.permissionBusy and then finishes.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Invisible activity: shows the connection notification from an activity context, disconnects
 * all servers for the notification's action, and asks for the storage rights.
 */
public class LoadingActivity extends Activity {
	static final String EXTRA_STORAGE = "storageRights";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		PluginService service = PluginService.get();
		// Returns without finish, so the activity stays up until the permission answer arrives.
		if (intent.getBooleanExtra(EXTRA_STORAGE, false)) {
			AndroidMFunctions.requestStorageReadWriteRights(this);
			return;
		}
		boolean asked = false;
		if (intent.getBooleanExtra("disconnectAll", false)) {
			// Loops over a copy, so the loop is not affected if disconnect changes connNames
			// meanwhile.
			for (String name : new ArrayList<String>(service.connNames)) {
				try {
					service.pluginFunctions.disconnect("/" + name);
				} catch (Throwable t) {
				}
			}
		} else {
			String name = intent.getStringExtra("extra");
			if (name != null) {
				// From API 33 a notification needs a runtime right. When that right is requested,
				// finishing waits for the answer.
				if (Build.VERSION.SDK_INT >= 33 && !AndroidMFunctions.hasNotificationRights(this)) {
					AndroidMFunctions.requestNotificationRights(this);
					asked = true;
				}
				service.AddForegroundNotification(this, PluginFunctions.MSGTYPE_CONNECT, name);
			}
		}
		if (!asked)
			finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Clears the flag that requestWriteRightsAndWait polls, whatever the answer was. That
		// caller then checks the rights itself.
		PluginService.permissionBusy = false;
		finish();
	}
}
