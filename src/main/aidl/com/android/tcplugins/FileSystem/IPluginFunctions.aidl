package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import com.android.tcplugins.FileSystem.IRemoteCopyCallback;
import com.android.tcplugins.FileSystem.IRemoteDialogCallback;
import com.android.tcplugins.FileSystem.IRemoteProgressCallback;
import com.android.tcplugins.FileSystem.PluginItem;

/** The interface that the host file manager binds and calls. */
interface IPluginFunctions {
    int getSupportedFunctions();
    int execute(inout String[] remoteName, String verb);
    int putFile(String localName, String remoteName, int flags);
    int getFile(String remoteName, inout String[] localName, int flags, long offset, long limit);
    String getLocalFileName(String remoteName);
    void registerCallbacks(IRemoteProgressCallback progressCallback, IRemoteDialogCallback dialogCallback);
    String getModifiedLocalName(String localName, String verb);
    IRemoteCopyCallback getFileCallback(String remoteName);
    int putFileFromCallback(IRemoteCopyCallback callback, String remoteName, int flags, long offset, long limit);
    int renMovFile(String oldName, String newName, boolean move, boolean overwrite, long srcDetected, long dstDetected);
    boolean makeDir(String remoteName);
    boolean removeDir(String remoteName);
    boolean deleteFile(String remoteName);
    List<PluginItem> getDirectoryList(String remoteDir);
    void setAbortFlag(String currentFile, boolean abort);
    String disconnect(String disconnectRoot);
    void statusInfo(String localDir, int updatemode, int mode);
    Bitmap getBitmap(String iconName);
}
