package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a listing as the host receives it.
 */
public class PluginItem implements Parcelable {
	public String name;
	public String description;
	public boolean directory;
	public long length;
	public long lastModified;
	public int attr;
	public int unixAttr;
	public int iconFlags;

	public PluginItem() {
	}

	/**
	 * Must read in exactly the order writeToParcel writes; one field out of step corrupts every
	 * later field.
	 */
	private PluginItem(Parcel in) {
		name = in.readString();
		description = in.readString();
		directory = in.readInt() != 0;
		length = in.readLong();
		lastModified = in.readLong();
		attr = in.readInt();
		unixAttr = in.readInt();
		iconFlags = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(description);
		// The flag is sent as an int, 1 or 0, and read back as nonzero.
		out.writeInt(directory ? 1 : 0);
		out.writeLong(length);
		out.writeLong(lastModified);
		out.writeInt(attr);
		out.writeInt(unixAttr);
		out.writeInt(iconFlags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PluginItem> CREATOR = new Parcelable.Creator<PluginItem>() {
		public PluginItem createFromParcel(Parcel in) {
			return new PluginItem(in);
		}

		public PluginItem[] newArray(int size) {
			return new PluginItem[size];
		}
	};

	/**
	 * The parcel size of an item without name and description; each name adds two bytes a
	 * character on top of it.
	 */
	public static int getEmptyParcelSize() {
		// Measured from a real parcel, so the result follows any change to the written fields.
		Parcel p = Parcel.obtain();
		try {
			new PluginItem().writeToParcel(p, 0);
			return p.dataSize();
		} finally {
			p.recycle();
		}
	}
}
