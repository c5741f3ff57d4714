/*
 * Checks SMB rules that do not depend on the protocol against local servers. A connection that the
 * server refuses over SMB1 still lists the share, and SMB2 and SMB3 are saved afterwards. The
 * stream server started by "startserver" answers byte ranges and refuses path traversal and
 * non-GET methods.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.net.URL;

/** Rules of the SMB jobs that don't depend on the protocol. */
@RunWith(RobolectricTestRunner.class)
public class SmbRulesTest extends PluginTestBase {
	final String share = SAMBA.get("SHARE");

	@Test
	public void fallsBackToSmb2WhenTheServerRefusesSmb1AndSavesIt() throws Exception {
		saveConnection("fallback", "127.0.0.2", false);
		assertTrue(names(plugin.getDirectoryList("/fallback/")).contains(share));
		// Reloading the settings by name shows that the fallback was stored, not only used for
		// this listing.
		ConnectSettings saved = new ConnectSettings(host.service, "fallback");
		assertTrue(saved.smb2 && saved.smb3);
	}

	/**
	 * Reads until the server closes the socket. ISO-8859-1 maps each byte to one char, so the body
	 * comparisons are exact.
	 */
	static String request(String server, String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", new URL(server).getPort())) {
			s.getOutputStream().write(request.getBytes("ISO-8859-1"));
			return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
		}
	}

	@Test
	public void theStreamServerAnswersRangesAndRefusesOtherRequests() throws Exception {
		saveConnection("stream", "127.0.0.1", true);
		File dir = shareFolder("stream-rules");
		write(new File(dir, "s.txt"), "0123456789".getBytes("UTF-8"));
		String[] url = { "/stream/" + share + "/" + dir.getName() + "/s.txt" };
		assertEquals(0, plugin.execute(url, "startserver"));
		String path = "/stream/" + share + "/" + dir.getName() + "/s.txt";

		// The file holds 10 bytes, so an open range from 5 covers bytes 5 to 9: "56789".
		String open = request(url[0], "GET " + path + " HTTP/1.1\r\nRange: bytes=5-\r\n\r\n");
		assertTrue(open, open.startsWith("HTTP/1.1 206") && open.contains("Content-Range: bytes 5-9/10") && open.endsWith("\r\n\r\n56789"));
		// An end past the file is clamped to byte 9. The query string and the lower-case header
		// name are both accepted.
		String beyond = request(url[0], "GET " + path + "?x=1 HTTP/1.1\r\nrange: bytes=3-100\r\n\r\n");
		assertTrue(beyond, beyond.contains("Content-Range: bytes 3-9/10") && beyond.endsWith("\r\n\r\n3456789"));
		// A suffix range of 3 means the last three bytes: 10 - 3 = 7, through byte 9.
		String tail = request(url[0], "GET " + path + " HTTP/1.1\r\nRange: bytes=-3\r\n\r\n");
		assertTrue(tail, tail.contains("Content-Range: bytes 7-9/10") && tail.endsWith("\r\n\r\n789"));
		// A ".." segment is refused with 400 before any file is read.
		assertTrue(request(url[0], "GET /stream/" + share + "/../s.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.0 400"));
		assertTrue(request(url[0], "HEAD " + path + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.0 501"));
		plugin.execute(url, "stopserver");
	}
}
