package com.android.tcplugins.FileSystem;

parcelable PluginItem;
