/*
 * Checks the building blocks that the SMB jobs rely on. These include splitting host paths into a
 * connection name and a remaining path, and connection names with unusual characters. They also
 * cover password encoding, the parsing of a backslash server path and the read and skip helpers
 * run against a slow stream.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The rules under every job: paths from the host, stored settings, stream reads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends PluginTestBase {

	@Test
	public void hostPathsSplitIntoConnectionAndRest() {
		// A leading double slash is accepted; the display name is the first non-empty segment.
		assertEquals("conn", MultiServer.GetDisplayNameFromPath("//conn/share/dir"));
		assertEquals("conn", MultiServer.GetDisplayNameFromPath("/conn"));
		// With no slash after the name the rest is empty, while a single trailing slash gives "/".
		assertEquals("", MultiServer.getRelativePathFromPath("/conn"));
		assertEquals("/", MultiServer.getRelativePathFromPath("/conn/"));
		assertEquals("/share/dir/", MultiServer.getRelativePathFromPath("/conn/share/dir/"));
	}

	@Test
	public void anyNameWithoutSlashesIsAConnection() throws Exception {
		// The name mixes punctuation, a percent sign, a non-ASCII letter and trailing dots; only a
		// slash is ruled out.
		String name = "A&B: 100% *ü..";
		saveConnection(name, "127.0.0.1", true);
		assertTrue(names(plugin.getDirectoryList("/")).contains(name));
		assertTrue(MultiServer.copyServer(host.app, name, "copy"));
		assertEquals("127.0.0.1", MultiServer.getSingleServerString(host.service, "copy", ConnectSettings.SERVERNAME));
		assertTrue(MultiServer.deleteServer(host.app, name));
		assertFalse(MultiServer.connectionExists(host.app, name));
	}

	@Test
	public void storedPasswordsAreEncodedAndOlderValuesStillLoad() {
		String encoded = Utilities.EncodePassword("pä ss");
		assertNotEquals("pä ss", encoded);
		assertEquals("pä ss", Utilities.DecodePassword(encoded));
		assertEquals("", Utilities.DecodePassword(Utilities.EncodePassword("")));
		// A tab and a plain unencoded string come back unchanged from DecodePassword, so values
		// stored without encoding still load.
		assertEquals("\t", Utilities.DecodePassword("\t"));
		assertEquals("plain", Utilities.DecodePassword("plain"));
	}

	@Test
	public void aBackslashServerPathGivesServerAndFolder() {
		// The first part of a UNC-style value becomes servername, and the rest becomes remotedir
		// with forward slashes.
		MultiServer.setSingleServerString(host.service, "nas", ConnectSettings.SERVERNAME, "\\\\nas\\share\\dir");
		ConnectSettings cs = new ConnectSettings(host.service, "nas");
		assertEquals("nas", cs.servername);
		assertEquals("share/dir", cs.remotedir);
		// An explicitly stored REMOTEDIR replaces the folder taken from the server string.
		MultiServer.setSingleServerString(host.service, "nas", ConnectSettings.REMOTEDIR, "other");
		assertEquals("other", new ConnectSettings(host.service, "nas").remotedir);
	}

	/** A stream that gives one byte a call and skips nothing, as network streams may. */
	static InputStream trickle(byte[] data) {
		return new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Caps each read at one byte, so any caller that reads only once gets a short
				// buffer.
				return super.read(b, off, Math.min(len, 1));
			}

			@Override
			public synchronized long skip(long n) {
				return 0;
			}
		};
	}

	@Test
	public void streamReadsFillTheBufferAndEndWithMinusOne() throws Exception {
		InputStream in = trickle(new byte[] { 1, 2, 3, 4, 5 });
		// skip always answers 0 here, so multiSkip has to fall back to reading; it consumes bytes
		// 1 and 2.
		assertEquals(2, Utilities.multiSkip(in, 2));
		byte[] buf = new byte[2];
		assertEquals(2, Utilities.multiRead(in, buf, 0, 2));
		assertArrayEquals(new byte[] { 3, 4 }, buf);
		// Only byte 5 is left, so 1 byte is read; the next read returns -1 at the end, and
		// skipping at the end gives 0.
		assertEquals(1, Utilities.multiRead(in, buf, 0, 2));
		assertEquals(-1, Utilities.multiRead(in, buf, 0, 2));
		assertEquals(0, Utilities.multiSkip(in, 3));
	}
}
