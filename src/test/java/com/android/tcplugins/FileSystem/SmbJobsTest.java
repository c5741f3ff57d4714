/*
 * Runs each SMB job twice through the bound plug-in against the local Samba server: once per
 * protocol, with the connection name taken from the protocol. Each test first creates its own
 * share folder and lists it, which opens the connection. It then calls getFile, putFile,
 * renMovFile and the other calls with remote paths built by remote(). Results are checked on the
 * share folder directly and in the host's log. Local files live in the app cache, and content URLs
 * reach the same cache through TestFiles.
 */
package com.android.tcplugins.FileSystem;

import static com.android.tcplugins.FileSystem.LanConnectionBase.FS_FILE_EXISTS;
import static com.android.tcplugins.FileSystem.LanConnectionBase.FS_FILE_EXISTSRESUMEALLOWED;
import static com.android.tcplugins.FileSystem.LanConnectionBase.FS_FILE_OK;
import static com.android.tcplugins.FileSystem.LanConnectionBase.FS_FILE_READERROR;
import static com.android.tcplugins.FileSystem.LanConnectionBase.FS_FILE_USERABORT;
import static com.android.tcplugins.FileSystem.LanConnectionBase.FS_FILE_WRITEERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The SMB jobs through the bound interface against Samba, with SMB2/3 (LanConnectionV2) and with
 * SMB1 (LanConnection).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SmbJobsTest extends PluginTestBase {
	/**
	 * Bit flags that the tests OR together for the copy-mode argument; for example, MOVE |
	 * OVERWRITE is 3.
	 */
	static final int MOVE = 1, OVERWRITE = 2, RESUME = 4, EXISTS = 8;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> protocols() {
		// Each test runs once per array; `{0}` puts the protocol into the test name.
		return Arrays.asList(new Object[] { "smb2" }, new Object[] { "smb1" });
	}

	final boolean smb2;
	final String conn;
	final String share = SAMBA.get("SHARE");

	public SmbJobsTest(String protocol) {
		smb2 = protocol.equals("smb2");
		// The name differs per protocol, so folders such as `lan-smb2-get` and `lan-smb1-get`
		// never collide.
		conn = "lan-" + protocol;
	}

	@Before
	public void connection() {
		saveConnection(conn, "127.0.0.1", smb2);
	}

	/** An empty folder of the share for this test, listed once, which connects. */
	File folder(String test) throws Exception {
		File dir = shareFolder(conn + "-" + test);
		// Listing the folder opens the connection before any transfer starts.
		assertNotNull(plugin.getDirectoryList(remote(dir, "")));
		return dir;
	}

	String remote(File dir, String name) {
		// For example, the folder `lan-smb2-get` and the name `f.bin` give
		// `/lan-smb2/<share>/lan-smb2-get/f.bin`.
		return "/" + conn + "/" + share + "/" + dir.getName() + "/" + name;
	}

	File local(String name) {
		File f = new File(localDir(), conn + "-" + name);
		// Deleting leftovers from earlier runs keeps a transfer from reporting that its target
		// exists.
		f.delete();
		return f;
	}

	/** The transfer log names the bytes copied. */
	boolean copiedLogged(int bytes) {
		for (String line : host.log)
			if (line.startsWith("Copied ") && line.contains(", " + bytes + " bytes,"))
				return true;
		return false;
	}

	@Test
	public void listsTheShares() throws Exception {
		List<PluginItem> shares = plugin.getDirectoryList("/" + conn + "/");
		assertTrue(item(shares, share).directory);
		// only jcifs, the SMB1 client, logs the URLs it opens
		assertEquals(!smb2, host.log.contains("SMB:" + SAMBA.get("USER") + "@127.0.0.1/"));
	}

	@Test
	public void listsAFolder() throws Exception {
		File dir = shareFolder(conn + "-list");
		write(new File(dir, "a.txt"), new byte[5]);
		new File(dir, "sub").mkdir();
		List<PluginItem> list = plugin.getDirectoryList(remote(dir, ""));
		assertEquals(5, item(list, "a.txt").length);
		assertFalse(item(list, "a.txt").directory);
		assertTrue(item(list, "sub").directory);
	}

	@Test
	public void fetchesTheRestOfALongListFromTheCache() throws Exception {
		File dir = shareFolder(conn + "-long");
		// Each name is 4 digits plus 236 characters, so 240 in all. 2100 such files make the
		// listing too long for one reply.
		char[] tail = new char[236];
		Arrays.fill(tail, 'x');
		for (int i = 0; i < 2100; i++)
			new File(dir, String.format("%04d", i) + new String(tail)).createNewFile();
		List<PluginItem> first = plugin.getDirectoryList(remote(dir, ""));
		// A truncated listing ends with an item named tab; prefixing the path with "1" fetches the
		// rest from the cache.
		assertEquals("\t", first.get(first.size() - 1).name);
		List<PluginItem> second = plugin.getDirectoryList("1" + remote(dir, ""));
		// Minus the tab marker, the two parts together hold all 2100 files, and a third fetch
		// returns null.
		assertEquals(2100, first.size() - 1 + second.size());
		assertNull(plugin.getDirectoryList("1" + remote(dir, "")));
	}

	@Test
	public void downloads() throws Exception {
		File dir = folder("get");
		byte[] data = randomBytes(100000, 1);
		write(new File(dir, "f.bin"), data);
		File local = local("f.bin");
		assertEquals(FS_FILE_OK, plugin.getFile(remote(dir, "f.bin"), new String[] { local.getPath() }, 0, 0, 0));
		assertArrayEquals(data, read(local));
		assertTrue(copiedLogged(data.length));
		// A second plain download onto the existing local file answers EXISTSRESUMEALLOWED instead
		// of overwriting.
		assertEquals(FS_FILE_EXISTSRESUMEALLOWED, plugin.getFile(remote(dir, "f.bin"), new String[] { local.getPath() }, 0, 0, 0));

		// The content file is removed first so the download to the content URL does not hit an
		// existing target.
		contentFile(conn + "-f.bin").delete();
		assertEquals(FS_FILE_OK, plugin.getFile(remote(dir, "f.bin"), new String[] { CONTENT + conn + "-f.bin" }, 0, 0, 0));
		assertArrayEquals(data, read(contentFile(conn + "-f.bin")));

		// MOVE | OVERWRITE replaces the local file and deletes the server file.
		assertEquals(FS_FILE_OK, plugin.getFile(remote(dir, "f.bin"), new String[] { local.getPath() }, MOVE | OVERWRITE, 0, 0));
		assertArrayEquals(data, read(local));
		assertFalse(new File(dir, "f.bin").exists());
	}

	@Test
	public void resumesADownloadKeepingTheLocalPart() throws Exception {
		File dir = folder("resume-get");
		byte[] data = randomBytes(100000, 2);
		write(new File(dir, "f.bin"), data);
		byte[] part = Arrays.copyOf(data, 30000);
		// The local part keeps 'X' in its first 100 bytes. If they survive, the resume appended
		// after byte 30000 instead of fetching the file again.
		Arrays.fill(part, 0, 100, (byte) 'X');
		File local = write(local("f.bin"), part);
		assertEquals(FS_FILE_OK, plugin.getFile(remote(dir, "f.bin"), new String[] { local.getPath() }, RESUME, 0, 0));
		byte[] got = read(local);
		assertEquals('X', got[0]);
		assertArrayEquals(Arrays.copyOfRange(data, 100, data.length), Arrays.copyOfRange(got, 100, got.length));
	}

	@Test
	public void uploads() throws Exception {
		File dir = folder("put");
		byte[] data = randomBytes(70000, 3);
		File local = write(local("u.bin"), data);
		assertEquals(FS_FILE_OK, plugin.putFile(local.getPath(), remote(dir, "u.bin"), 0));
		assertArrayEquals(data, read(new File(dir, "u.bin")));
		assertTrue(copiedLogged(data.length));
		// With EXISTS set and the target present, putFile answers EXISTSRESUMEALLOWED and does not
		// write.
		assertEquals(FS_FILE_EXISTSRESUMEALLOWED, plugin.putFile(local.getPath(), remote(dir, "u.bin"), EXISTS));

		byte[] other = randomBytes(5000, 4);
		write(contentFile(conn + "-c.bin"), other);
		// OVERWRITE | EXISTS replaces the server file, here from a content URL source.
		assertEquals(FS_FILE_OK, plugin.putFile(CONTENT + conn + "-c.bin", remote(dir, "u.bin"), OVERWRITE | EXISTS));
		assertArrayEquals(other, read(new File(dir, "u.bin")));

		// MOVE deletes the local source after upload.
		assertEquals(FS_FILE_OK, plugin.putFile(local.getPath(), remote(dir, "m.bin"), MOVE));
		assertArrayEquals(data, read(new File(dir, "m.bin")));
		assertFalse(local.exists());
	}

	@Test
	public void resumesAnUploadAfterCheckingTheServersLastKilobyte() throws Exception {
		File dir = folder("resume-put");
		byte[] data = randomBytes(100000, 5);
		File local = write(local("r.bin"), data);
		byte[] part = Arrays.copyOf(data, 40000);
		Arrays.fill(part, 0, 100, (byte) 'X');
		write(new File(dir, "r.bin"), part);
		assertEquals(FS_FILE_OK, plugin.putFile(local.getPath(), remote(dir, "r.bin"), RESUME | EXISTS));
		byte[] got = read(new File(dir, "r.bin"));
		assertEquals('X', got[0]);
		assertArrayEquals(Arrays.copyOfRange(data, 100, data.length), Arrays.copyOfRange(got, 100, got.length));

		// a server file whose last kilobyte differs from the local data is not continued
		part[39999]++;
		write(new File(dir, "r.bin"), part);
		assertEquals(FS_FILE_WRITEERROR, plugin.putFile(local.getPath(), remote(dir, "r.bin"), RESUME | EXISTS));
		assertArrayEquals(part, read(new File(dir, "r.bin")));
	}

	@Test
	public void copiesBetweenTwoConnections() throws Exception {
		String other = "other-" + conn;
		// The second connection uses the other protocol, so the copy crosses both clients.
		saveConnection(other, "127.0.0.1", !smb2);
		File dir = folder("copy");
		byte[] data = randomBytes(50000, 6);
		write(new File(dir, "c.bin"), data);
		String target = "/" + other + "/" + share + "/" + dir.getName() + "/";
		assertNotNull(plugin.getDirectoryList(target));
		// With move false the file is copied, so the source stays.
		assertEquals(FS_FILE_OK, plugin.renMovFile(remote(dir, "c.bin"), target + "copy.bin", false, false, 0, 0));
		assertArrayEquals(data, read(new File(dir, "copy.bin")));
		assertTrue(new File(dir, "c.bin").exists());
	}

	@Test
	public void renamesAndMovesInsideAShare() throws Exception {
		File dir = folder("rename");
		byte[] data = randomBytes(1000, 7);
		write(new File(dir, "a.txt"), data);
		write(new File(dir, "taken.txt"), new byte[1]);
		new File(dir, "sub").mkdir();
		// Renaming onto an existing name answers FS_FILE_EXISTS; the later renames work on a free
		// name and then into `sub`.
		assertEquals(FS_FILE_EXISTS, plugin.renMovFile(remote(dir, "a.txt"), remote(dir, "taken.txt"), true, false, 0, 0));
		assertEquals(FS_FILE_OK, plugin.renMovFile(remote(dir, "a.txt"), remote(dir, "b.txt"), true, false, 0, 0));
		assertEquals(FS_FILE_OK, plugin.renMovFile(remote(dir, "b.txt"), remote(dir, "sub/b.txt"), true, false, 0, 0));
		assertArrayEquals(data, read(new File(dir, "sub/b.txt")));
		assertFalse(new File(dir, "a.txt").exists());
		assertFalse(new File(dir, "b.txt").exists());
	}

	@Test
	public void makesADirectory() throws Exception {
		File dir = folder("mkdir");
		assertTrue(plugin.makeDir(remote(dir, "new")));
		assertTrue(new File(dir, "new").isDirectory());
	}

	@Test
	public void removesADirectory() throws Exception {
		File dir = folder("rmdir");
		new File(dir, "old").mkdir();
		assertTrue(plugin.removeDir(remote(dir, "old")));
		assertFalse(new File(dir, "old").exists());
	}

	@Test
	public void deletesAFile() throws Exception {
		File dir = folder("delete");
		write(new File(dir, "d.txt"), new byte[10]);
		assertTrue(plugin.deleteFile(remote(dir, "d.txt")));
		assertFalse(new File(dir, "d.txt").exists());
	}

	@Test
	public void transfersAnswerUserAbortUntilTheFlagIsCleared() throws Exception {
		File dir = folder("abort");
		write(new File(dir, "f.bin"), new byte[100]);
		File local = write(local("up.bin"), new byte[100]);
		// The flag is set on one path but also stops a download and an upload of other files on
		// that connection, until it is cleared.
		plugin.setAbortFlag(remote(dir, "f.bin"), true);
		assertEquals(FS_FILE_USERABORT, plugin.getFile(remote(dir, "f.bin"), new String[] { local("f.bin").getPath() }, 0, 0, 0));
		assertEquals(FS_FILE_USERABORT, plugin.putFile(local.getPath(), remote(dir, "up.bin"), 0));
		plugin.setAbortFlag(remote(dir, "f.bin"), false);
		assertEquals(FS_FILE_OK, plugin.getFile(remote(dir, "f.bin"), new String[] { local("f.bin").getPath() }, 0, 0, 0));

		// pressed while a download runs, abort stops it
		write(new File(dir, "big.bin"), new byte[2000000]);
		// Passing this path to host.abortAt makes the host abort when this download reports
		// progress, so the local file ends up shorter than the server file.
		host.abortAt = remote(dir, "big.bin");
		assertEquals(FS_FILE_USERABORT, plugin.getFile(remote(dir, "big.bin"), new String[] { local("big.bin").getPath() }, 0, 2000000, 0));
		assertTrue(new File(localDir(), conn + "-big.bin").length() < 2000000);
	}

	@Test
	public void disconnects() throws Exception {
		File dir = folder("disconnect");
		write(new File(dir, "f.bin"), new byte[10]);
		// disconnect answers "/", and a download afterwards is a read error, but a new listing
		// connects again.
		assertEquals("/", plugin.disconnect("/" + conn));
		assertTrue(host.log.contains("DISCONNECT " + conn));
		assertEquals(FS_FILE_READERROR, plugin.getFile(remote(dir, "f.bin"), new String[] { local("f.bin").getPath() }, 0, 0, 0));
		assertNotNull(plugin.getDirectoryList(remote(dir, "")));
	}

	@Test
	public void streamsFilesToLocalPlayers() throws Exception {
		File dir = folder("stream");
		write(new File(dir, "s.txt"), "0123456789".getBytes("UTF-8"));
		String[] url = { remote(dir, "s.txt") };
		// `startserver` writes the local HTTP base address back into url[0].
		assertEquals(0, plugin.execute(url, "startserver"));
		assertTrue(url[0], url[0].matches("http://127\\.0\\.0\\.1:\\d+"));
		String base = url[0] + "/" + conn + "/" + share + "/" + dir.getName() + "/";
		assertArrayEquals(new String[] { "200", "0123456789" }, HostExample.httpGet(base + "s.txt", null));
		// The range 2-5 is inclusive, giving the 4 bytes "2345" with status 206.
		assertArrayEquals(new String[] { "206", "2345" }, HostExample.httpGet(base + "s.txt", "bytes=2-5"));
		assertEquals("404", HostExample.httpGet(base + "missing.txt", null)[0]);
		assertEquals(0, plugin.execute(new String[] { remote(dir, "s.txt") }, "stopserver"));
		// After `stopserver` the port no longer answers, so httpGet throws an IOException.
		try {
			HostExample.httpGet(base + "s.txt", null);
			fail("the stream server still answers");
		} catch (IOException expected) {
		}
	}

	@Test
	public void withoutWifiAsksAndAllowsMobileData() throws Exception {
		host.setWifi(false);
		// With Wi-Fi off, the listing first asks a yes/no question. The preset answer lets it go
		// on and stores allowViaPhone as true.
		host.answer("***");
		assertNotNull(plugin.getDirectoryList("/" + conn + "/"));
		assertTrue(host.questions.get(0).startsWith(PluginFunctions.RT_MSGYESNO + " LAN\n***"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("allowViaPhone", false));
	}

	@Test
	public void aMissingFileIsAReadError() throws Exception {
		File dir = folder("missing");
		assertEquals(FS_FILE_READERROR, plugin.getFile(remote(dir, "none.bin"), new String[] { local("none.bin").getPath() }, 0, 0, 0));
		// A missing local source is a read error, and no server file is created for it.
		assertEquals(FS_FILE_READERROR, plugin.putFile(local("none.bin").getPath() + ".absent", remote(dir, "none.bin"), 0));
		assertFalse(new File(dir, "none.bin").exists());
		write(new File(dir, "kept.bin"), new byte[] { 1 });
		// Even with OVERWRITE | EXISTS, a missing source leaves the existing 1-byte server file
		// untouched.
		assertEquals(FS_FILE_READERROR, plugin.putFile(local("none.bin").getPath() + ".absent", remote(dir, "kept.bin"), OVERWRITE | EXISTS));
		assertEquals(1, new File(dir, "kept.bin").length());
	}

	@Test
	public void aRefusedLoginAsksForThePasswordAndConnectsWithIt() throws Exception {
		ConnectSettings cs = new ConnectSettings(host.service, conn);
		cs.password = "wrong-pass";
		// With a wrong password saved, the refused login makes the plug-in ask with RT_PASSWORD,
		// and the preset answer supplies the real one.
		cs.saveSettings();
		host.answer(SAMBA.get("PASS"));
		File dir = shareFolder(conn + "-password");
		assertNotNull(plugin.getDirectoryList(remote(dir, "")));
		assertTrue(host.questions.contains(PluginFunctions.RT_PASSWORD + " LAN: " + conn));
	}
}
