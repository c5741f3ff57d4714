package com.android.tcplugins.FileSystem;

/**
 * The random number generator fix concerns Android 4.1 to 4.3 (API 16 to 18) only, all below
 * this plug-in's minimum SDK 21, so nothing is applied on the systems it runs on.
 */
public final class PRNGFixes {
	/**
	 * Has no body; calling it changes nothing on any supported version.
	 */
	public static void apply() {
	}
}
