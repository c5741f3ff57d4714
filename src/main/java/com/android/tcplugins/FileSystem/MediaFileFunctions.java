/*
 * Wraps ContentResolver calls for content: URLs. They query an item's size and modification time,
 * open input and output streams, write a file through the media store by its path, and set the
 * modification time. Each call parses the URL again and keeps no state. Except for
 * getInputStreamFromContentUrl, failures are caught and reported as -1, null or nothing.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local files given to the plug-in as content: URLs.
 */
public class MediaFileFunctions {
	/**
	 * Result pair. size is in bytes, or -1 when unknown. time is the provider's last-modified
	 * value, or 0 when that is absent.
	 */
	public static class SizeTime {
		long size = -1;
		long time = 0;
	}

	/** size stays -1 when the item doesn't exist or can't be queried. */
	public static SizeTime getSizeTimeFromContentUrl(Context context, String url) {
		SizeTime st = new SizeTime();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Uri.parse(url), null, null, null, null);
			// Only the first row is read. A missing or null column leaves that field at its
			// default, so an item without a size column also reports -1.
			if (c != null && c.moveToFirst()) {
				int sizeColumn = c.getColumnIndex(OpenableColumns.SIZE);
				if (sizeColumn >= 0 && !c.isNull(sizeColumn))
					st.size = c.getLong(sizeColumn);
				int timeColumn = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
				if (timeColumn >= 0 && !c.isNull(timeColumn))
					st.time = c.getLong(timeColumn);
			}
		} catch (Throwable t) {
			// Resets size, so a failure after the size was read still reports the item as not
			// found.
			st.size = -1;
		} finally {
			if (c != null)
				c.close();
		}
		return st;
	}

	/**
	 * -1 means missing or unreadable, so callers must not use it as a length.
	 */
	public static long getSizeFromContentUrl(Context context, String url) {
		return getSizeTimeFromContentUrl(context, url).size;
	}

	public static InputStream getInputStreamFromContentUrl(Context context, String url) throws FileNotFoundException {
		return context.getContentResolver().openInputStream(Uri.parse(url));
	}

	/** mode "wa" appends, "wt" truncates; null on failure. */
	public static OutputStream getOutputStreamFromContentUrl(Context context, String url, String mode) {
		try {
			return context.getContentResolver().openOutputStream(Uri.parse(url), mode);
		} catch (Throwable t) {
			return null;
		}
	}

	/** Writes a file on removable storage through the media store's entry for its path. */
	@SuppressWarnings("deprecation")
	public static OutputStream getOutputStreamViaContentProvider(Context context, String path) {
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri files = MediaStore.Files.getContentUri("external");
			Uri item = null;
			// Looks up the row whose DATA column equals the full path. The first match's _ID is
			// appended to the files URI; for example, id 42 gives the files URI followed by /42.
			Cursor c = resolver.query(files, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
			if (c != null) {
				if (c.moveToFirst())
					item = Uri.withAppendedPath(files, Long.toString(c.getLong(0)));
				c.close();
			}
			// When there is no row yet, inserts one that holds only the path and writes to that
			// new entry.
			if (item == null) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, path);
				item = resolver.insert(files, values);
			}
			// "wt" truncates, so an existing file is overwritten rather than appended to.
			return item == null ? null : resolver.openOutputStream(item, "wt");
		} catch (Throwable t) {
			return null;
		}
	}

	public static void setFileTimeFromContentUrl(Context context, String url, long time) {
		try {
			ContentValues values = new ContentValues();
			// Any failure, including a provider that rejects updates, is ignored, and the caller
			// gets no sign of it.
			values.put(DocumentsContract.Document.COLUMN_LAST_MODIFIED, time);
			context.getContentResolver().update(Uri.parse(url), values, null, null);
		} catch (Throwable t) {
		}
	}
}
