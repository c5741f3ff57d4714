/*
 * Drives the plug-in through its bound interface under Robolectric. It checks the root listing,
 * creating, opening, renaming, copying and deleting connections, language and theme changes, and
 * the root icons. It also checks the signature-gated settings backup and restore and the
 * scoped-storage flag. The host field plays the host, keeping passwords and starting requested
 * activities, so tests can assert on both sides. Connections are prepared with saveConnection and
 * read back through getDirectoryList and MultiServer.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Process;
import android.view.View;

import com.dravero.tcplugins.LAN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The connection entries of the root list and the plug-in-wide calls, through the bound interface. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest extends PluginTestBase {
	/**
	 * Return codes of execute. 0 means done. -2 comes with a new path written back into the name
	 * array.
	 */
	static final int FS_EXEC_OK = 0, FS_EXEC_SYMLINK = -2;

	String newItem() {
		return host.service.getString(R.string.newItem);
	}

	String settingsItem() {
		// Must match, character for character, the label the plug-in appends as the last root
		// entry, including " + Privacy".
		return "<" + host.service.getString(R.string.settings) + " + Privacy>";
	}

	@Test
	public void theRootListShowsNewItemConnectionsAndSettings() throws Exception {
		saveConnection("b-nas", "127.0.0.1", true);
		saveConnection("A-nas", "127.0.0.2", true);
		List<PluginItem> root = plugin.getDirectoryList("/");
		// Expected order: the new-item placeholder first, then the connections sorted without
		// regard to case, then the settings entry last.
		assertEquals(Arrays.asList(newItem(), "A-nas", "b-nas", settingsItem()), names(root));
		assertTrue(root.get(1).directory);
		// A connection entry's description is its server name.
		assertEquals("127.0.0.2", root.get(1).description);
	}

	@Test
	public void aNewConnectionIsNamedCreatedAndOpenedForEditing() throws Exception {
		// The answer to the name prompt contains a slash and a backslash. Both come out as
		// underscores in the saved name office_nas_2, which is also the data of the
		// ConnectActivity intent.
		host.answer("office/nas\\2");
		String[] name = { "/" + newItem() };
		assertEquals(FS_EXEC_SYMLINK, plugin.execute(name, "open"));
		// After creating an entry, the name is rewritten to "///".
		assertEquals("///", name[0]);
		assertTrue(MultiServer.connectionExists(host.app, "office_nas_2"));
		assertEquals("office_nas_2", host.lastActivity(ConnectActivity.class).getIntent().getData().getSchemeSpecificPart());

		// An empty answer creates nothing, and both calls still return OK. The second call
		// consumes no queued answer, so the list stays unchanged.
		host.answer("");
		assertEquals(FS_EXEC_OK, plugin.execute(new String[] { "/" + newItem() }, "open"));
		assertEquals(FS_EXEC_OK, plugin.execute(new String[] { "/" + newItem() }, "open"));
		assertEquals(Arrays.asList(newItem(), "office_nas_2", settingsItem()), names(plugin.getDirectoryList("/")));
	}

	@Test
	public void openingAConnectionJumpsToItsFolder() throws Exception {
		saveConnection("nas", "127.0.0.1", true);
		ConnectSettings cs = new ConnectSettings(host.service, "nas");
		cs.remotedir = "share/docs";
		cs.saveSettings();
		String[] name = { "/nas" };
		assertEquals(FS_EXEC_SYMLINK, plugin.execute(name, "open"));
		// The stored remote folder follows the connection name after the same "///" prefix.
		assertEquals("///nas/share/docs", name[0]);
	}

	@Test
	public void propertiesOpenTheConnectionOrTheMainSettings() throws Exception {
		saveConnection("nas", "127.0.0.1", true);
		assertEquals(FS_EXEC_OK, plugin.execute(new String[] { "/nas" }, "properties"));
		// activities holds started activities in order. The connection's properties open its
		// ConnectActivity, while the root's properties and the settings entry each open
		// MainPreferenceActivity.
		assertTrue(host.activities.get(0).get() instanceof ConnectActivity);
		assertEquals(FS_EXEC_OK, plugin.execute(new String[] { "/" }, "properties"));
		assertEquals(FS_EXEC_OK, plugin.execute(new String[] { "/" + settingsItem() }, "open"));
		assertTrue(host.activities.get(1).get() instanceof MainPreferenceActivity);
		assertTrue(host.activities.get(2).get() instanceof MainPreferenceActivity);
	}

	@Test
	public void entriesAreRenamedCopiedAndDeletedWithTheirPasswords() throws Exception {
		saveConnection("a", "127.0.0.1", true);
		saveConnection("taken", "127.0.0.1", true);
		host.passwords.put("a", "secret");
		// Renaming onto an existing connection returns FS_FILE_EXISTS before anything moves.
		assertEquals(LanConnectionBase.FS_FILE_EXISTS, plugin.renMovFile("/a", "/taken", true, false, 0, 0));
		assertEquals(LanConnectionBase.FS_FILE_OK, plugin.renMovFile("/a", "/b", true, false, 0, 0));
		// A false third argument makes this a copy. b stays, and c gets b's settings and the
		// password that moved from a to b.
		assertEquals(LanConnectionBase.FS_FILE_OK, plugin.renMovFile("/b", "/c", false, false, 0, 0));
		assertEquals(Arrays.asList(newItem(), "b", "c", "taken", settingsItem()), names(plugin.getDirectoryList("/")));
		assertEquals("127.0.0.1", MultiServer.getSingleServerString(host.service, "c", ConnectSettings.SERVERNAME));
		assertEquals("secret", host.passwords.get("c"));
		assertNull(host.passwords.get("a"));

		// deleteFile and removeDir both remove a connection together with its saved password. A
		// second delete of c returns false.
		assertTrue(plugin.deleteFile("/b"));
		assertTrue(plugin.removeDir("/c"));
		assertFalse(plugin.deleteFile("/c"));
		assertEquals(Arrays.asList(newItem(), "taken", settingsItem()), names(plugin.getDirectoryList("/")));
		assertNull(host.passwords.get("c"));
	}

	@Test
	public void languageAndThemeFollowTheHost() throws Exception {
		saveConnection("nas", "127.0.0.1", true);
		Locale before = Locale.getDefault();
		try {
			// After the switch to Arabic, a newly opened activity must lay out right to left. The
			// finally block restores the default locale for later tests.
			plugin.statusInfo("ar", 0, PluginFunctions.FS_STATUS_LANGUAGE_CHANGED);
			assertEquals("ar", host.service.getResources().getConfiguration().locale.getLanguage());
			plugin.execute(new String[] { "/nas" }, "properties");
			assertEquals(View.LAYOUT_DIRECTION_RTL,
					host.lastActivity(ConnectActivity.class).findViewById(R.id.serverName).getLayoutDirection());
			// The placeholder label is read again after the switch and must match the string in
			// the new language.
			assertEquals(newItem(), plugin.getDirectoryList("/").get(0).name);
		} finally {
			Locale.setDefault(before);
		}
		// The theme names map to the light and black styles of the next activity started.
		plugin.statusInfo("LIGHT", 0, PluginFunctions.FS_STATUS_THEME_CHANGED);
		plugin.execute(new String[] { "/nas" }, "properties");
		assertEquals(R.style.MainThemeLight, host.lastActivity(ConnectActivity.class).getThemeResId());
		plugin.statusInfo("DARK", 0, PluginFunctions.FS_STATUS_THEME_CHANGED);
		plugin.execute(new String[] { "/nas" }, "properties");
		assertEquals(R.style.MainThemeBlack, host.lastActivity(ConnectActivity.class).getThemeResId());
	}

	int centre(String name) throws Exception {
		Bitmap b = plugin.getBitmap(name);
		// Only the centre pixel is compared, which is enough to tell the root icons apart by
		// colour.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void iconsForTheRootEntriesOnly() throws Exception {
		assertEquals(Color.rgb(46, 125, 50), centre("/" + newItem()));
		assertEquals(Color.rgb(97, 97, 97), centre("/" + settingsItem()));
		assertEquals(Color.rgb(21, 101, 192), centre("/nas"));
		// Paths below a connection get no icon, so getBitmap returns null.
		assertNull(plugin.getBitmap("/nas/share"));
	}

	/** The host package, installed and signed as given, calling in. */
	void hostCalls(String signature) {
		String hostPackage = "com.dravero.android.TotalCommander";
		PackageInfo info = new PackageInfo();
		info.packageName = hostPackage;
		info.signatures = new Signature[] { new Signature(signature) };
		shadowOf(host.app.getPackageManager()).installPackage(info);
		// The plug-in's own package gets signature 0a0b. The host matches only when hostCalls
		// receives the same value.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		// A calling uid other than the plug-in's own, mapped to the host package, makes the
		// incoming call appear to come from the host.
		ShadowBinder.setCallingUid(Process.myUid() + 1);
		shadowOf(host.app.getPackageManager()).setNameForUid(Binder.getCallingUid(), hostPackage);
	}

	@Test
	public void settingsBackupAndRestoreServeOnlyTheSignedHost() throws Exception {
		saveConnection("saved", "127.0.0.1", true);
		String[] local = { "" };
		// Backup returns 0 both with no known caller and with a host signed differently.
		assertEquals(0, plugin.getFile("backup:name", local, -1, 0, 0));
		hostCalls("0c0d");
		assertEquals(0, plugin.getFile("backup:name", local, -1, 0, 0));

		hostCalls("0a0b");
		// Index -1 returns the number of files offset by 100000. Each index from 0 then writes one
		// file path into local[0].
		int count = plugin.getFile("backup:name", local, -1, 0, 0) - 100000;
		String file = null;
		for (int i = 0; i < count; i++) {
			assertTrue(plugin.getFile("backup:name", local, i, 0, 0) > 0);
			if (local[0].contains("saved"))
				file = local[0];
		}
		// Reading a listed file returns its contents in local[0], and they contain the saved
		// server address.
		assertTrue(plugin.getFile("backup:" + file, local, 0, 0, 0) > 0);
		String content = local[0];
		assertTrue(content, content.contains("127.0.0.1"));

		plugin.deleteFile("/saved");
		assertFalse(names(plugin.getDirectoryList("/")).contains("saved"));
		local[0] = content;
		String name = file.substring(file.lastIndexOf('/') + 1);
		// Restore takes the content from local[0] and returns its length. A second restore of the
		// same name returns 0.
		assertEquals(content.length(), plugin.getFile("restore:" + name, local, 0, 0, 0));
		assertEquals(0, plugin.getFile("restore:" + name, local, 0, 0, 0));
		assertTrue(names(plugin.getDirectoryList("/")).contains("saved"));
	}

	@Test
	public void contentUrlsAreRequiredUnderScopedStorage() throws Exception {
		int flags = plugin.getSupportedFunctions();
		assertTrue((flags & PluginFunctions.FS_BACKUP_RESTORE) != 0);
		assertTrue((flags & PluginFunctions.FS_REQUIRES_CONTENT_URLS) != 0);
		// With legacy storage in force, content URLs are no longer required.
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		assertEquals(0, plugin.getSupportedFunctions() & PluginFunctions.FS_REQUIRES_CONTENT_URLS);
	}
}
