/*
 * Stores each connection in its own SharedPreferences file, named by a prefix plus the URL-encoded
 * display name. The connection list is rebuilt by scanning the shared_prefs folder for such files
 * and decoding their names. The start, next and end writing calls share one Editor that is
 * committed only at the end. The single-value calls open and commit their own Editor. Two path
 * helpers split a plug-in path into the connection name and the rest.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The saved connections. Each one is a SharedPreferences file of its own in the app's
 * shared_prefs folder, named after the connection, so the settings backup carries them.
 */
public class MultiServer {
	public static final String BROADCASTNAME = "com.dravero.tcplugins.LAN.CONNECTION_CHANGED";
	private static final String PREFIX = "server_";

	/**
	 * URL-encoding keeps names that contain slashes valid as file names; "office/nas" becomes
	 * server_office%2Fnas. The unencoded fallback is only reached if UTF-8 were unsupported.
	 */
	private static String fileName(String displayName) {
		try {
			return PREFIX + URLEncoder.encode(displayName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return PREFIX + displayName;
		}
	}

	private static SharedPreferences prefs(Context context, String displayName) {
		return context.getSharedPreferences(fileName(displayName), Context.MODE_PRIVATE);
	}

	/**
	 * A connection with no file yields empty settings rather than an error.
	 */
	public static SharedPreferences startReadingServerSettings(ContextWrapper context, String displayName) {
		return prefs(context, displayName);
	}

	public static String getServerString(SharedPreferences settings, String key) {
		// A missing key comes back as an empty string, never null.
		String s = settings.getString(key, "");
		return s == null ? "" : s;
	}

	/**
	 * A connection that has no server entry yet gets serverName, which also lists it.
	 */
	public static SharedPreferences.Editor startWritingServerSettings(ContextWrapper context, String displayName, String serverName) {
		SharedPreferences settings = startReadingServerSettings(context, displayName);
		SharedPreferences.Editor editor = settings.edit();
		// SERVERNAME is written only when absent, so editing an existing connection keeps its
		// server value. A null serverName is stored as "".
		if (!settings.contains(ConnectSettings.SERVERNAME))
			editor.putString(ConnectSettings.SERVERNAME, serverName == null ? "" : serverName);
		return editor;
	}

	public static void setNextServerString(SharedPreferences.Editor editor, String key, String value) {
		// null removes the key instead of storing a null value.
		if (value == null)
			editor.remove(key);
		else
			editor.putString(key, value);
	}

	public static void endWritingServerSettings(SharedPreferences.Editor editor) {
		// commit writes synchronously, so the file is on disk before a later folder scan reads it.
		editor.commit();
	}

	public static String getSingleServerString(ContextWrapper context, String displayName, String key) {
		return getServerString(startReadingServerSettings(context, displayName), key);
	}

	public static void setSingleServerString(ContextWrapper context, String displayName, String key, String value) {
		SharedPreferences.Editor editor = startReadingServerSettings(context, displayName).edit();
		setNextServerString(editor, key, value);
		endWritingServerSettings(editor);
	}

	private static File prefsDir(Context context) {
		// The sibling of the files folder, where SharedPreferences keeps its XML files.
		return new File(context.getFilesDir().getParentFile(), "shared_prefs");
	}

	/**
	 * A first placeholder item, then the saved connections sorted by name.
	 */
	public static List<PluginItem> loadServersFromSettings(Context context) {
		List<String> names = new ArrayList<String>();
		String[] files = prefsDir(context).list();
		if (files != null) {
			for (String f : files) {
				// Skips files that are not connection files. The substring drops the prefix and
				// the four characters of ".xml", so server_a%2Fb.xml decodes to "a/b".
				if (!f.startsWith(PREFIX) || !f.endsWith(".xml"))
					continue;
				try {
					String name = URLDecoder.decode(f.substring(PREFIX.length(), f.length() - 4), "UTF-8");
					// A file that exists but holds no keys, such as one cleared on an older
					// system, is not listed.
					if (connectionExists(context, name))
						names.add(name);
				} catch (Exception e) {
				}
			}
		}
		// Sorting ignores case, so "A-nas" comes before "b-nas".
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

		List<PluginItem> list = new ArrayList<PluginItem>(names.size() + 2);
		PluginItem first = new PluginItem();
		first.name = "";
		first.description = "";
		list.add(first);
		for (String name : names) {
			PluginItem item = new PluginItem();
			item.name = name;
			item.description = getServerString(prefs(context, name), ConnectSettings.SERVERNAME);
			item.directory = true;
			item.attr = 0x10;
			list.add(item);
		}
		return list;
	}

	public static boolean connectionExists(Context context, String displayName) {
		// A connection counts as existing when its file holds at least one key, not merely when
		// the file is present.
		return !prefs(context, displayName).getAll().isEmpty();
	}

	public static boolean copyServer(Context context, String from, String to) {
		// Every value is copied as a string through String.valueOf, so non-string values become
		// strings in the target. Keys already in the target but absent from the source stay there.
		Map<String, ?> all = prefs(context, from).getAll();
		if (all.isEmpty())
			return false;
		SharedPreferences.Editor editor = prefs(context, to).edit();
		for (Map.Entry<String, ?> e : all.entrySet())
			editor.putString(e.getKey(), String.valueOf(e.getValue()));
		return editor.commit();
	}

	public static boolean deleteServer(Context context, String displayName) {
		if (!connectionExists(context, displayName))
			return false;
		// deleteSharedPreferences exists from API 24. Older systems clear the contents and then
		// delete the XML file directly. That branch returns true once cleared, because an empty
		// file no longer counts as a connection.
		if (Build.VERSION.SDK_INT >= 24)
			return context.deleteSharedPreferences(fileName(displayName));
		prefs(context, displayName).edit().clear().commit();
		new File(prefsDir(context), fileName(displayName) + ".xml").delete();
		return true;
	}

	/**
	 * "/conn/share/dir" gives "conn".
	 */
	public static String GetDisplayNameFromPath(String path) {
		// Leading slashes are skipped, so "//conn/x" also gives "conn". A path with no further
		// slash returns the rest whole.
		int start = 0;
		while (start < path.length() && path.charAt(start) == '/')
			start++;
		int end = path.indexOf('/', start);
		return end < 0 ? path.substring(start) : path.substring(start, end);
	}

	/**
	 * What follows the connection name: "/conn" gives "", "/conn/share/dir/" gives "/share/dir/".
	 */
	public static String getRelativePathFromPath(String path) {
		int start = 0;
		while (start < path.length() && path.charAt(start) == '/')
			start++;
		int end = path.indexOf('/', start);
		// The result keeps the slash that ends the name, so it starts with "/" or is empty.
		return end < 0 ? "" : path.substring(end);
	}
}
