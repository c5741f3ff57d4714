/*
 * Stands in for the host. The constructor binds PluginService through onBind, turns the binder
 * into IPluginFunctions and registers a progress callback and a dialog callback. The dialog
 * callback keeps passwords in a map for the password request types and answers every other
 * question from a queue that answer fills. It also builds requested activities on the main looper.
 * Tests inspect questions, log, passwords and activities afterwards. The run test parses commands
 * into calls and pumps the looper after each one.
 */
package com.android.tcplugins.FileSystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dravero.tcplugins.LAN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Plays the host file manager's part under Robolectric: binds PluginService as the host does,
 * registers the two callbacks, keeps the passwords the plug-in hands over and starts the
 * activities it asks for. The tests use it as their host; run on its own it makes one host call
 * per command of the system property host.commands (see the README):
 * <pre>mvn -q test -Dtest=HostExample -Dhost.commands='list /; ...'</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	final Application app = RuntimeEnvironment.getApplication();
	final PluginService service;
	final IPluginFunctions plugin;
	/** Answers for the plug-in's questions (requestProc), taken in order. */
	final Deque<String> answers = new ArrayDeque<String>();
	/**
	 * Each request type and text, in order, for assertions.
	 */
	final List<String> questions = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Texts of the logProc calls.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<String, String>());
	final List<ActivityController<? extends Activity>> activities = Collections.synchronizedList(new ArrayList<ActivityController<? extends Activity>>());
	/**
	 * Only the command-line run turns printing on, so tests stay quiet.
	 */
	boolean print = false;
	String streamUrl = null;
	/** Where the user presses abort at the next progress step. */
	volatile String abortAt = null;

	final IRemoteProgressCallback.Stub progress = new IRemoteProgressCallback.Stub() {
		public void setFromToNames(String from, String to) {
		}

		public void logProc(int type, String text) {
			log.add(text);
			say("  log " + type + ": " + text.replace('\n', ' '));
		}

		// The abort is sent from inside the progress callback and then cleared, so it fires once,
		// at the next progress step after being set.
		public void progressPercent(int percent) throws android.os.RemoteException {
			if (abortAt != null)
				plugin.setAbortFlag(abortAt, true);
			abortAt = null;
		}
	};

	final IRemoteDialogCallback.Stub dialog = new IRemoteDialogCallback.Stub() {
		public String requestProc(int type, String text, String defaultText) {
			String answer;
			// Password types are served from the map. Every other type takes the next queued
			// answer, or null when the queue is empty.
			switch (type) {
			case PluginFunctions.RT_CRYPT_SAVE_PASSWORD:
				passwords.put(text, defaultText);
				answer = "";
				break;
			case PluginFunctions.RT_CRYPT_LOAD_PASSWORD:
			case PluginFunctions.RT_CRYPT_LOAD_PASSWORD_NO_UI:
				answer = passwords.get(text);
				break;
			case PluginFunctions.RT_CRYPT_COPY_PASSWORD:
			case PluginFunctions.RT_CRYPT_MOVE_PASSWORD:
				// Copy and move both store the password under defaultText, the target name. Move
				// also removes it from the source.
				String pass = type == PluginFunctions.RT_CRYPT_MOVE_PASSWORD ? passwords.remove(text) : passwords.get(text);
				if (pass != null)
					passwords.put(defaultText, pass);
				answer = "";
				break;
			case PluginFunctions.RT_CRYPT_DELETE_PASSWORD:
				passwords.remove(text);
				answer = "";
				break;
			default:
				// answers is locked because the plug-in may call back from its own threads while a
				// test adds answers.
				synchronized (answers) {
					answer = answers.poll();
				}
			}
			questions.add(type + " " + text);
			say("  asked " + type + ": " + text.replace('\n', ' ') + " -> " + answer);
			return answer;
		}

		public int startActivityFromHost(final Intent intent, int requestCode) {
			// Only explicit intents can be started here; implicit ones return 0.
			if (intent.getComponent() == null)
				return 0;
			say("  start " + intent.getComponent().getShortClassName());
			Runnable start = new Runnable() {
				@SuppressWarnings("unchecked")
				public void run() {
					try {
						// Loads the component class by name, then builds it with Robolectric and
						// runs it through setup.
						Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
						activities.add(Robolectric.buildActivity(c, intent).setup());
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
			};
			// Robolectric activities are built on the main looper. A call arriving on another
			// thread is posted there and runs only when pump idles the looper.
			if (Looper.myLooper() == Looper.getMainLooper())
				start.run();
			else
				new Handler(Looper.getMainLooper()).post(start);
			// 1 reports the start as accepted, even before a posted start has run.
			return 1;
		}
	};

	public HostExample() throws Exception {
		// Starts on Wi-Fi with the storage and notification rights granted, so calls do not wait
		// for a permission dialog.
		setWifi(true);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.POST_NOTIFICATIONS);
		// asInterface returns the service's own implementation for a local binder, so every call
		// runs in-process.
		Intent bind = new Intent("com.android.tcplugins.FileSystem.IPluginFunctions");
		service = Robolectric.buildService(PluginService.class, bind).create().get();
		plugin = IPluginFunctions.Stub.asInterface(service.onBind(bind));
		// Registered before any test call, so prompts, logs and activity starts reach this host.
		plugin.registerCallbacks(progress, dialog);
	}

	/** The device's network: a connected Wi-Fi, or Robolectric's default mobile network. */
	void setWifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	void answer(String... texts) {
		synchronized (answers) {
			Collections.addAll(answers, texts);
		}
	}

	/** Runs what the plug-in posted to the main thread and gives its threads time to finish. */
	void pump() {
		// Three rounds of 200 ms looper time plus 100 ms real sleep let posted work run, along
		// with any work it posts in turn.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Utilities.ThreadSleep(100);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T lastActivity(Class<T> c) {
		// Searches from newest to oldest, so the latest matching activity wins. Returns null when
		// none was started.
		for (int i = activities.size() - 1; i >= 0; i--)
			if (c.isInstance(activities.get(i).get()))
				return (T) activities.get(i).get();
		return null;
	}

	/** Types server, user and password into the open ConnectActivity and presses OK. */
	void fillConnection(String server, String user, String pass, boolean smb1) {
		ConnectActivity a = lastActivity(ConnectActivity.class);
		((EditText) a.findViewById(R.id.serverName)).setText(server);
		((EditText) a.findViewById(R.id.userName)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText(pass);
		// smb1 unticks both the SMB3 and SMB2 boxes before saving.
		if (smb1) {
			((CheckBox) a.findViewById(R.id.smb3)).setChecked(false);
			((CheckBox) a.findViewById(R.id.smb2)).setChecked(false);
		}
		// The click runs the activity's OK handler. pump then lets whatever it posts or starts
		// finish before the caller checks.
		a.findViewById(R.id.OK).performClick();
		pump();
	}

	/** GET of a path on the stream server, with an optional Range header: status and body. */
	static String[] httpGet(String url, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (range != null)
			c.setRequestProperty("Range", range);
		int status = c.getResponseCode();
		// Statuses from 400 up are read from the error stream. That stream may be null, and then
		// the body stays empty.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int r; in != null && (r = in.read(buf)) > 0;)
			body.write(buf, 0, r);
		c.disconnect();
		return new String[] { Integer.toString(status), body.toString("UTF-8") };
	}

	static String describe(String localPath) throws Exception {
		File f = new File(localPath);
		// Returns "" when no file was written, so a failed transfer prints only the return code.
		if (!f.isFile())
			return "";
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(f.toPath()));
		// Size and CRC-32 in hex let a run compare transferred files by eye.
		return " (" + f.length() + " bytes, crc32 " + Long.toHexString(crc.getValue()) + ")";
	}

	void say(String s) {
		if (print)
			System.out.println(s);
	}

	@Test
	public void run() throws Exception {
		print = true;
		String commands = System.getProperty("host.commands", "");
		for (String command : commands.split(";")) {
			List<String> w = new ArrayList<String>();
			// A word is either a quoted string with its quotes dropped or a run of non-spaces. A
			// word starting with = is queued as the answer to the plug-in's next question instead
			// of becoming an argument. Example: exec "/a b" open =nas gives [exec, /a b, open] and
			// queues nas.
			Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
			while (m.find()) {
				String word = m.group(1) != null ? m.group(1) : m.group(2);
				if (word.startsWith("="))
					answer(word.substring(1));
				else
					w.add(word);
			}
			// Empty commands, such as the one after a trailing semicolon, are skipped.
			if (w.isEmpty())
				continue;
			System.out.println("> " + command.trim());
			System.out.println(call(w));
			pump();
		}
	}

	/** One host call. */
	String call(List<String> w) throws Exception {
		// a and b are the first two arguments, or null when missing. Commands that need more read
		// w directly.
		String a = w.size() > 1 ? w.get(1) : null, b = w.size() > 2 ? w.get(2) : null;
		switch (w.get(0)) {
		case "list":
			List<PluginItem> list = plugin.getDirectoryList(a);
			if (list == null)
				return "null";
			StringBuilder sb = new StringBuilder();
			for (PluginItem i : list)
				sb.append(i.directory ? "  [" + i.name + "]" : "  " + i.name + " " + i.length).append(i.description == null || i.description.trim().isEmpty() ? "" : "  " + i.description.replace('\t', ' ')).append('\n');
			return sb.append("  ").append(list.size()).append(" items").toString();
		case "get":
			String[] local = { b };
			// An optional fourth word becomes getFile's third argument, 0 otherwise. local[0]
			// starts as the target path and is described as the plug-in leaves it.
			int r = plugin.getFile(a, local, w.size() > 3 ? Integer.parseInt(w.get(3)) : 0, 0, 0);
			return "getFile -> " + r + describe(local[0]);
		case "put":
			// describe reports on the local source file.
			return "putFile -> " + plugin.putFile(a, b, w.size() > 3 ? Integer.parseInt(w.get(3)) : 0) + describe(a);
		case "mkdir":
			return "makeDir -> " + plugin.makeDir(a);
		case "rmdir":
			return "removeDir -> " + plugin.removeDir(a);
		case "delete":
			return "deleteFile -> " + plugin.deleteFile(a);
		case "rename":
		case "copy":
			// rename sets the move flag and copy clears it, in the same renMovFile call.
			return "renMovFile -> " + plugin.renMovFile(a, b, w.get(0).equals("rename"), false, 0, 0);
		case "exec":
			String[] name = { a };
			int e = plugin.execute(name, b);
			// A streaming URL returned in the name is kept for later http commands.
			if (name[0].startsWith("http://"))
				streamUrl = name[0];
			return "execute -> " + e + " " + name[0];
		case "abort":
			// Only "on" sets the flag; any other word clears it.
			plugin.setAbortFlag(a, "on".equals(b));
			return "setAbortFlag " + b;
		case "disconnect":
			return "disconnect -> " + plugin.disconnect(a);
		case "http":
			String[] reply = httpGet(streamUrl + a, b);
			return "HTTP " + reply[0] + "\n" + reply[1];
		case "ok":
			// Takes server, user and password words. A fifth word, smb1, unticks the newer
			// protocol boxes.
			fillConnection(a, b, w.get(3), w.size() > 4 && w.get(4).equals("smb1"));
			return "ConnectActivity: OK pressed";
		default:
			return "unknown command " + w.get(0);
		}
	}
}
