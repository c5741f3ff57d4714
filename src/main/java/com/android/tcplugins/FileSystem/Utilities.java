/*
 * Collects static helpers the plug-in shares. They cover platform checks, a marked Base64 form for
 * stored passwords, string and size formatting, and stream loops that retry partial skips and
 * reads. There are also charset conversions that fall back to the platform default, bitmap
 * scaling, notification building and a blocking wait for storage rights. The only shared state
 * used is PluginService.permissionBusy. requestWriteRightsAndWait sets it, and LoadingActivity
 * clears it when the permission answer arrives.
 */
package com.android.tcplugins.FileSystem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.dravero.tcplugins.LAN.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class Utilities {
	/** Marks a stored password as encoded, so older plain values still load. */
	private static final String ENCODED_PREFIX = "~b64~";
	/**
	 * The channel used when the caller passes none.
	 */
	private static final String CHANNEL_ID = "connections";

	public static int getOsVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isBlackberry() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.US).contains("blackberry");
	}

	/** Android 10 and later with scoped storage in force. */
	public static boolean isRestrictedAndroidQ() {
		// isExternalStorageLegacy exists only from API 29, and the && keeps older systems from
		// calling it.
		return Build.VERSION.SDK_INT >= 29 && !Environment.isExternalStorageLegacy();
	}

	public static String EncodePassword(String password) {
		// Base64 without line breaks, placed after the marker so DecodePassword can tell encoded
		// values from older plain ones.
		return ENCODED_PREFIX + Base64.encodeToString(getBytes(password, "UTF-8"), Base64.NO_WRAP);
	}

	public static String DecodePassword(String password) {
		// null and unmarked values pass through unchanged. Malformed Base64 after the marker also
		// returns the input as it is.
		if (password == null || !password.startsWith(ENCODED_PREFIX))
			return password;
		try {
			return getString(Base64.decode(password.substring(ENCODED_PREFIX.length()), Base64.NO_WRAP), "UTF-8");
		} catch (IllegalArgumentException e) {
			return password;
		}
	}

	public static String removeTrailingSpaces(String s) {
		int end = s.length();
		// Only spaces are removed, not tabs or other whitespace.
		while (end > 0 && s.charAt(end - 1) == ' ')
			end--;
		return s.substring(0, end);
	}

	public static String cutlastslash(String s) {
		if (s != null && s.endsWith("/"))
			return s.substring(0, s.length() - 1);
		return s;
	}

	public static String strcatslash(String s) {
		// Unlike cutlastslash, this does not accept null.
		return s.endsWith("/") ? s : s + "/";
	}

	/** A byte count for people: "512 bytes", "1.5 KB", "2.0 GB". */
	public static String SizeToStr(long size) {
		// Example: 1536 is divided once to 1.5 with unit 0, giving "1.5 KB". Values past the PB
		// range stay in PB as larger numbers.
		if (size < 1024)
			return size + " bytes";
		String[] units = { "KB", "MB", "GB", "TB", "PB" };
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.US keeps the decimal separator a dot in every locale.
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	public static void sleep(int ms) {
		ThreadSleep(ms);
	}

	public static void ThreadSleep(int ms) {
		// An interrupt ends the sleep early without an exception reaching the caller.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Skips exactly n bytes unless the stream ends first; returns how many were skipped. */
	public static long multiSkip(InputStream is, long n) throws IOException {
		long done = 0;
		while (done < n) {
			long s = is.skip(n - done);
			// skip may return 0 before the end. Reading one byte tells a real end (-1) from a
			// stall, and that byte counts as skipped.
			if (s <= 0) {
				if (is.read() < 0)
					break;
				s = 1;
			}
			done += s;
		}
		return done;
	}

	/** Reads until len bytes or the end; -1 when the stream ended before any byte. */
	public static int multiRead(InputStream is, byte[] buffer, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			int r = is.read(buffer, off + done, len - done);
			if (r < 0)
				break;
			done += r;
		}
		// With len 0 the result is 0, not -1. Otherwise a count below len means the stream ended
		// partway.
		return done == 0 && len > 0 ? -1 : done;
	}

	public static byte[] getBytes(String s, String charset) {
		try {
			return s.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset.
			return s.getBytes();
		}
	}

	public static String getString(byte[] b, String charset) {
		try {
			return new String(b, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	public static String getAsciiString(byte[] b, int off, int len) {
		try {
			// ISO-8859-1 maps each byte to one char, so no byte is replaced.
			return new String(b, off, len, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String(b, off, len);
		}
	}

	public static String decodeUrl(String s) {
		return Uri.decode(s);
	}

	/** True when packageName is signed with the same certificate as this app. */
	public static boolean checkSignature(Context context, String packageName) {
		return context.getPackageManager().checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
	}

	/** Scales the bitmap to its size in dp at the given density. */
	public static Bitmap scaleBitmapForDpi(Bitmap bitmap, float density) {
		int bitmapDensity = bitmap.getDensity() > 0 ? bitmap.getDensity() : DisplayMetrics.DENSITY_DEFAULT;
		// Example: a 160-dpi bitmap at density 2.0 gives factor 2 * 160 / 160 = 2, doubling each
		// side. An unset bitmap density counts as 160.
		float factor = density * DisplayMetrics.DENSITY_DEFAULT / bitmapDensity;
		int w = Math.max(1, Math.round(bitmap.getWidth() * factor));
		int h = Math.max(1, Math.round(bitmap.getHeight() * factor));
		// Returns the same instance rather than a copy when the size is unchanged.
		if (w == bitmap.getWidth() && h == bitmap.getHeight())
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	public static void setLayoutDirection(View v, int direction) {
		v.setLayoutDirection(direction);
	}

	/**
	 * The ongoing notification with an action that disconnects all servers. largeIcon and
	 * channelId are used only when given.
	 */
	@SuppressWarnings("deprecation")
	public static Notification buildLatestEventInfo(Context context, Bitmap largeIcon, String title, String text, PendingIntent contentIntent,
			PendingIntent actionIntent, int smallIcon, boolean ongoing, NotificationManager nm, String channelId) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// From API 26 every notification needs a channel. Creating one with an existing id
			// does not duplicate it, so it is done on each build when nm is given.
			String channel = channelId != null ? channelId : CHANNEL_ID;
			if (nm != null)
				nm.createNotificationChannel(new NotificationChannel(channel, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, channel);
		} else
			builder = new Notification.Builder(context);
		builder.setSmallIcon(smallIcon).setContentTitle(title).setContentText(text).setContentIntent(contentIntent).setOngoing(ongoing);
		if (largeIcon != null)
			builder.setLargeIcon(largeIcon);
		if (actionIntent != null)
			builder.addAction(smallIcon, context.getString(R.string.disconnectAll), actionIntent);
		return builder.build();
	}

	/**
	 * Asks for the storage rights through LoadingActivity unless they are there, and waits up to
	 * ten seconds for the answer.
	 */
	public static boolean requestWriteRightsAndWait(Context context, PluginFunctions pluginFunctions) {
		if (AndroidMFunctions.hasStorageReadWriteRights(context))
			return true;
		// Only the first caller starts LoadingActivity. Concurrent callers just wait on the same
		// flag.
		if (!PluginService.permissionBusy) {
			PluginService.permissionBusy = true;
			Intent intent = new Intent(context, LoadingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(LoadingActivity.EXTRA_STORAGE, true);
			pluginFunctions.myStartActivity(intent);
		}
		// 100 rounds of 100 ms give the ten seconds, and the loop ends early once the flag is
		// cleared. If no answer comes, the flag is still true after the wait.
		for (int i = 0; i < 100 && PluginService.permissionBusy; i++)
			ThreadSleep(100);
		// The result comes from checking the rights again, not from the dialog's answer.
		return AndroidMFunctions.hasStorageReadWriteRights(context);
	}
}
