package com.android.tcplugins.FileSystem;

import android.content.Intent;

/** Questions to the user and activity starts, done by the host. */
interface IRemoteDialogCallback {
    /** Returns null when the user cancelled. */
    String requestProc(int type, String text, String defaultText);
    /** Returns 1 when the host started the activity. */
    int startActivityFromHost(in Intent intent, int requestCode);
}
