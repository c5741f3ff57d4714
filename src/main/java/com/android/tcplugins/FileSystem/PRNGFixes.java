package com.android.tcplugins.FileSystem;

import android.os.Build;

/**
 * The random number generator fix concerns Android 4.1 to 4.3 (API 16 to 18) only, all below
 * this plug-in's minimum SDK 21, so nothing is applied on the systems it runs on.
 */
public final class PRNGFixes {
	public static void apply() {
		if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18)
			return;
	}
}
