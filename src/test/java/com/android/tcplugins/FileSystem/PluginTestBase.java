package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds the plug-in through HostExample for each test; SMB tests talk to the Samba server of
 * scripts/samba.sh, whose share folder they prepare and check directly.
 */
public abstract class PluginTestBase {
	/**
	 * Keys are the part after `SMB_`, so a line `SMB_USER=x` gives key `USER`. The map is filled
	 * at class load, so an unreadable script fails class initialization with an
	 * IllegalStateException.
	 */
	static final Map<String, String> SAMBA = sambaValues();
	static final File SHARE_DIR = new File("target/samba/share");
	static final String CONTENT = "content://lan.test.files/";

	HostExample host;
	IPluginFunctions plugin;
	final List<String> connections = new ArrayList<String>();

	static Map<String, String> sambaValues() {
		Map<String, String> values = new HashMap<String, String>();
		try {
			// With `(?m)`, `^` and `$` match at each line, so only whole lines of the form
			// `SMB_NAME=value` count. A value with a space or quote after it does not match `\S+$`
			// and is skipped.
			Matcher m = Pattern.compile("(?m)^SMB_(\\w+)=(\\S+)$").matcher(new String(Files.readAllBytes(new File("scripts/samba.sh").toPath()), "UTF-8"));
			while (m.find())
				values.put(m.group(1), m.group(2));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	@BeforeClass
	public static void startSamba() throws Exception {
		// The script must exit with 0; otherwise every test of the class fails here before it
		// runs.
		assertEquals(0, new ProcessBuilder("bash", "scripts/samba.sh").inheritIO().start().waitFor());
	}

	@Before
	public void bindPlugin() throws Exception {
		// These PluginService fields are static and outlive a test, so they are reset to make each
		// test start from the same state.
		PluginService.foregroundServiceStarted = false;
		PluginService.permissionBusy = false;
		PluginService.langCodeLoaded = "";
		host = new HostExample();
		plugin = host.plugin;
		Robolectric.buildContentProvider(TestFiles.class).create("lan.test.files");
	}

	@After
	public void disconnect() throws Exception {
		// Only names added by saveConnection are disconnected here; connections set up any other
		// way stay open.
		for (String c : connections)
			plugin.disconnect("/" + c);
		PluginService.foregroundServiceStarted = false;
	}

	/** Saves a connection to the Samba server as ConnectActivity does. */
	void saveConnection(String name, String server, boolean smb2) {
		ConnectSettings cs = new ConnectSettings(host.service, name);
		cs.servername = server;
		cs.username = SAMBA.get("USER");
		cs.password = SAMBA.get("PASS");
		cs.smb2 = smb2;
		// One flag drives both protocols, so passing false turns off SMB2 and SMB3 together.
		cs.smb3 = smb2;
		cs.saveSettings();
		connections.add(name);
	}

	/** An empty folder of the share, named for the test. */
	static File shareFolder(String name) throws Exception {
		File dir = new File(SHARE_DIR, name);
		// File.delete cannot remove a folder that still holds files, so an external `rm -rf`
		// clears what an earlier run left.
		if (dir.exists())
			assertEquals(0, new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor());
		dir.mkdirs();
		return dir;
	}

	static byte[] randomBytes(int n, long seed) {
		byte[] b = new byte[n];
		// A fixed seed gives the same bytes on every run, so a failing transfer can be reproduced.
		new Random(seed).nextBytes(b);
		return b;
	}

	static File write(File f, byte[] data) throws Exception {
		// Parents are created so callers can write straight into folders that do not exist yet,
		// such as `content/`.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	static List<String> names(List<PluginItem> list) {
		List<String> names = new ArrayList<String>();
		for (PluginItem i : list)
			names.add(i.name);
		return names;
	}

	/**
	 * Gives null when no item has the name, so a test that reads a field of the result then fails
	 * with a NullPointerException.
	 */
	static PluginItem item(List<PluginItem> list, String name) {
		for (PluginItem i : list)
			if (i.name.equals(name))
				return i;
		return null;
	}

	File localDir() {
		return host.app.getCacheDir();
	}

	/** A local file that the tests hand over as content://lan.test.files/name. */
	File contentFile(String name) {
		return new File(localDir(), "content/" + name);
	}

	/** Serves files of the app's cache folder as content: URLs, as a documents provider does. */
	public static class TestFiles extends ContentProvider {
		File file(Uri uri) {
			return new File(getContext().getCacheDir(), "content/" + uri.getLastPathSegment());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Creating the folder first lets a write-mode open succeed before any content file
			// exists.
			file(uri).getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Holds one row of size and modification time for an existing file; for a missing file
			// or a folder the cursor stays empty.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED });
			File f = file(uri);
			if (f.isFile())
				c.addRow(new Object[] { f.length(), f.lastModified() });
			return c;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// The row count is 1 when the time was set and 0 otherwise; the values must carry the
			// last-modified column.
			return file(uri).setLastModified(values.getAsLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED)) ? 1 : 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}
}
