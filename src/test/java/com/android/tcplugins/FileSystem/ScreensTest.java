/*
 * Drives the plug-in's activities, preference screen and foreground notification through the host
 * as the host would. Each test opens a screen, usually the connection editor via the `properties`
 * command, and changes widgets. It then checks what was stored with ConnectSettings or
 * MultiServer, or what was broadcast or started. Work that the screens hand to the host finishes
 * later, so waitFor pumps the host until a condition holds.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dravero.tcplugins.LAN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The plug-in's own screens and its notification, opened as the plug-in opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends PluginTestBase {

	ConnectActivity openEditor(String conn) throws Exception {
		// The `properties` command on a connection path opens the editor, which lastActivity then
		// returns.
		plugin.execute(new String[] { "/" + conn }, "properties");
		return host.lastActivity(ConnectActivity.class);
	}

	static String text(ConnectActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static CheckBox box(ConnectActivity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	/**
	 * Pumps the host at most 30 times; the final assert turns a timeout into a test failure rather
	 * than a hang.
	 */
	void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 30 && !condition.getAsBoolean(); i++)
			host.pump();
		assertTrue(condition.getAsBoolean());
	}

	void saveNas() {
		ConnectSettings cs = new ConnectSettings(host.service, "nas");
		cs.servername = "nas";
		cs.remotedir = "share/dir";
		cs.username = "bob";
		cs.password = "pw";
		cs.smb2 = true;
		cs.smb3 = false;
		cs.olderNasCompatibility = true;
		cs.saveSettings();
	}

	@Test
	public void theEditorLoadsAndSavesAConnection() throws Exception {
		saveNas();
		ConnectActivity a = openEditor("nas");
		// The editor shows the server name and the remote folder joined as `server/folder`.
		assertEquals("nas/share/dir", text(a, R.id.serverName));
		assertEquals("bob", text(a, R.id.userName));
		assertEquals("pw", text(a, R.id.password));
		assertTrue(box(a, R.id.smb2).isChecked());
		assertFalse(box(a, R.id.smb3).isChecked());
		assertTrue(box(a, R.id.olderNasCompatibility).isChecked());

		((EditText) a.findViewById(R.id.serverName)).setText("127.0.0.1/pub/films ");
		((EditText) a.findViewById(R.id.userName)).setText("ann");
		((EditText) a.findViewById(R.id.password)).setText("pw2");
		box(a, R.id.olderNasCompatibility).setChecked(false);
		box(a, R.id.useOldNameLookup).setChecked(true);
		a.findViewById(R.id.OK).performClick();
		assertTrue(a.isFinishing());
		ConnectSettings saved = new ConnectSettings(host.service, "nas");
		assertEquals("127.0.0.1", saved.servername);
		assertEquals("pub/films", saved.remotedir);
		assertEquals("ann", saved.username);
		assertEquals("pw2", saved.password);
		// The raw stored password must not contain the plain text, since the editor stores it
		// encoded.
		assertFalse(MultiServer.getSingleServerString(host.service, "nas", ConnectSettings.PASSWORD).contains("pw2"));
		assertFalse(saved.olderNasCompatibility);
		assertTrue(saved.useOldNameLookup);

		// Saving with OK makes the host refresh; the last broadcast carries op `refresh` with kill
		// set to "1".
		waitFor(() -> host.log.contains("refresh list"));
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		Intent broadcast = sent.get(sent.size() - 1);
		assertEquals(MultiServer.BROADCASTNAME, broadcast.getAction());
		assertEquals("refresh", broadcast.getStringExtra("op"));
		assertEquals("1", broadcast.getStringExtra("kill"));

		// Settings that fail to load open as a new connection, which OK saves.
		MultiServer.startReadingServerSettings(host.service, "typed").edit().putBoolean(ConnectSettings.USERNAME, true).commit();
		a = openEditor("typed");
		((EditText) a.findViewById(R.id.serverName)).setText("127.0.0.1");
		a.findViewById(R.id.OK).performClick();
		assertEquals("127.0.0.1", new ConnectSettings(host.service, "typed").servername);
	}

	@Test
	public void theHelpButtonsShowTheirDialogs() throws Exception {
		saveNas();
		ConnectActivity a = openEditor("nas");
		a.findViewById(R.id.help1).performClick();
		// Each help button opens its own dialog; only a distinctive substring of each message is
		// checked.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("[IPv6]:port"));
		a.findViewById(R.id.help2).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("/Vista/7/8/10/11"));
	}

	@Test
	public void encryptionNeedsSmb3() throws Exception {
		saveNas();
		ConnectActivity a = openEditor("nas");
		// Checking encrypt forces smb3 on, and clearing smb3 clears encrypt again.
		box(a, R.id.encrypt).setChecked(true);
		assertTrue(box(a, R.id.smb3).isChecked());
		box(a, R.id.smb3).setChecked(false);
		assertFalse(box(a, R.id.encrypt).isChecked());
	}

	@Test
	public void anEmptyServerFieldSavesNothing() throws Exception {
		saveNas();
		ConnectActivity a = openEditor("nas");
		((EditText) a.findViewById(R.id.serverName)).setText("");
		((EditText) a.findViewById(R.id.userName)).setText("ann");
		a.findViewById(R.id.OK).performClick();
		// With an empty server field, OK leaves the editor open and the stored username stays
		// "bob".
		assertFalse(a.isFinishing());
		assertEquals("bob", new ConnectSettings(host.service, "nas").username);
	}

	@Test
	public void aPasswordKeptByTheHostIsHandedOverAndAskedForAtConnect() throws Exception {
		saveConnection("vault", "127.0.0.1", true);
		ConnectActivity a = openEditor("vault");
		box(a, R.id.cryptPass).setChecked(true);
		a.findViewById(R.id.OK).performClick();
		// Saving with cryptPass hands the password to the host, which finishes later, so the test
		// polls until the stored value is the tab marker.
		waitFor(() -> "\t".equals(MultiServer.getSingleServerString(host.service, "vault", ConnectSettings.PASSWORD)));
		assertEquals(SAMBA.get("PASS"), host.passwords.get("vault"));
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		assertEquals("storepass", sent.get(sent.size() - 1).getStringExtra("op"));
		// Unlike the save broadcast above, the `storepass` broadcast carries no kill extra.
		assertNull(sent.get(sent.size() - 1).getStringExtra("kill"));

		assertNotNull(plugin.getDirectoryList("/vault/"));
		// Connecting with a host-kept password asks the host with RT_CRYPT_LOAD_PASSWORD followed
		// by the connection name.
		assertTrue(host.questions.contains(PluginFunctions.RT_CRYPT_LOAD_PASSWORD + " vault"));
	}

	@Test
	public void changingAKeptPasswordReopensTheEditorWithIt() throws Exception {
		saveConnection("vault", "127.0.0.1", true);
		MultiServer.setSingleServerString(host.service, "vault", ConnectSettings.PASSWORD, "\t");
		ConnectActivity a = openEditor("vault");
		// When the stored password is the tab marker, the editor hides the password field.
		assertEquals(View.GONE, a.findViewById(R.id.password).getVisibility());
		host.passwords.put("vault", "kept");
		a.findViewById(R.id.editPass).performClick();
		// editPass opens a second editor instance, so the test waits until lastActivity returns a
		// different object.
		waitFor(() -> host.lastActivity(ConnectActivity.class) != a);
		ConnectActivity b = host.lastActivity(ConnectActivity.class);
		assertEquals("kept", text(b, R.id.password));
		assertTrue(box(b, R.id.cryptPass).isChecked());
		assertEquals(View.GONE, b.findViewById(R.id.editPass).getVisibility());
	}

	@Test
	public void mainSettingsAreReadAgainAtTheNextListing() throws Exception {
		saveConnection("nas", "127.0.0.1", true);
		assertNotNull(plugin.getDirectoryList("/nas/"));
		// The `properties` command on the root path opens the main preference screen rather than a
		// connection editor.
		plugin.execute(new String[] { "/" }, "properties");
		MainPreferenceActivity p = host.lastActivity(MainPreferenceActivity.class);
		((EditTextPreference) p.findPreference("winsServer")).setText("127.0.0.1");
		((CheckBoxPreference) p.findPreference("allowViaPhone")).setChecked(true);

		assertNotNull(plugin.getDirectoryList("/nas/"));
		// The WINS setting reaches the jcifs configuration. The two CONNECT lines show that the
		// changed main settings made the next listing connect again.
		assertEquals("127.0.0.1", jcifs.Config.getProperty("jcifs.netbios.wins"));
		assertEquals(2, host.log.stream().filter(l -> l.equals("CONNECT nas")).count());
	}

	@Test
	public void theNotificationListsTheConnectedServersAndDisconnectsAll() throws Exception {
		ForegroundService foreground = Robolectric.buildService(ForegroundService.class).create().get();
		// The service is built by hand and its binder registered, so a bindService call from the
		// plug-in reaches this instance.
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, ForegroundService.class), foreground.onBind(null));
		saveConnection("one", "127.0.0.1", true);
		saveConnection("two", "127.0.0.1", false);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

		assertNotNull(plugin.getDirectoryList("/one/"));
		assertNotNull(host.lastActivity(LoadingActivity.class));
		Intent start = shadowOf(host.app).getNextStartedService();
		assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the recorded start intent is
		// delivered to onStartCommand directly.
		foreground.onStartCommand(start, 0, 1);
		waitFor(() -> shadowOf(nm).getNotification(1) != null);
		// Notification id 1 shows the connected names, joined with ", " once a second one
		// connects.
		assertEquals("one", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

		assertNotNull(plugin.getDirectoryList("/two/"));
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("one, two", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(host.app.getString(R.string.disconnectAll), n.actions[0].title.toString());

		// Replaying the first action's saved intent as a LoadingActivity start runs the
		// disconnect-all path, which disconnects both connections and clears every notification.
		Intent disconnectAll = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		Robolectric.buildActivity(LoadingActivity.class, disconnectAll).setup();
		assertTrue(host.log.contains("DISCONNECT one"));
		assertTrue(host.log.contains("DISCONNECT two"));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aboutOpensTheHostOrItsStorePageAndThePrivacyPolicy() throws Exception {
		// With checkActivities on, startActivity throws for intents nothing resolves, so resolve
		// infos are registered for both web pages first.
		shadowOf(host.app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dravero.android.TotalCommander"));
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		Intent privacy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/lan_plugin_privacy_policy.htm"));
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(privacy, new ResolveInfo());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Button03 opens the privacy page. Button01, with no host app installed, opens the store
		// page and finishes the screen.
		about.findViewById(R.id.Button03).performClick();
		assertEquals(privacy.getData(), shadowOf(about).getNextStartedActivity().getData());
		about.findViewById(R.id.Button01).performClick();
		assertEquals(web.getData(), shadowOf(about).getNextStartedActivity().getData());
		assertTrue(about.isFinishing());

		ComponentName hostApp = new ComponentName("com.dravero.android.TotalCommander", "com.dravero.android.TotalCommander.TotalCommander");
		// Once the host's activity is known to the package manager, Button01 gets the switch label
		// and starts that activity, while Button02 only finishes.
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(hostApp);
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Button first = about.findViewById(R.id.Button01);
		assertEquals(host.app.getString(R.string.switchToTC), first.getText().toString());
		first.performClick();
		assertEquals(hostApp, shadowOf(about).getNextStartedActivity().getComponent());
		about.findViewById(R.id.Button02).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void theConfigButtonStartsThePluginService() throws Exception {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.Button01).performClick();
		// The config button starts the plug-in service by its action string, not by component.
		assertEquals("com.android.tcplugins.TcSamplePlugin.REMOTE_SERVICE", shadowOf(host.app).getNextStartedService().getAction());
	}

	@Test
	public void aListingWithoutStorageRightsAsksForThemFirst() throws Exception {
		saveConnection("nas", "127.0.0.1", true);
		// Storage permissions are denied so that the listing has to go through the permission
		// request first.
		shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AtomicReference<List<PluginItem>> list = new AtomicReference<List<PluginItem>>();
		// the host calls in on a binder thread, so the main thread stays free for the screens
		Thread binder = new Thread(() -> {
			try {
				// An exception is swallowed here, which leaves the reference null so the later
				// assertNotNull fails.
				list.set(plugin.getDirectoryList("/nas/"));
			} catch (Exception e) {
			}
		});
		binder.start();
		waitFor(() -> host.lastActivity(LoadingActivity.class) != null);
		LoadingActivity asking = host.lastActivity(LoadingActivity.class);
		String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
		shadowOf(host.app).grantPermissions(asked);
		// The request code 1 and an all-zero result array are passed in, and zero is
		// PERMISSION_GRANTED, so every asked permission counts as granted.
		asking.onRequestPermissionsResult(1, asked, new int[asked.length]);
		// The binder thread ends only after the listing resumes once permission is granted.
		waitFor(() -> !binder.isAlive());
		assertNotNull(list.get());
		assertTrue(asking.isFinishing());
	}
}
