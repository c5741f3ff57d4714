package com.android.tcplugins.FileSystem;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dravero.tcplugins.LAN.R;

/**
 * The plug-in's main settings: WINS server and access via mobile data, stored in the default
 * preferences that PluginFunctions reads.
 */
public class MainPreferenceActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the preference views are created with it.
		PluginService.get().setTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.mainpreferences);
	}
}
