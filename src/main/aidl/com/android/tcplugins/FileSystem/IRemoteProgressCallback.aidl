package com.android.tcplugins.FileSystem;

/** Progress and log lines that the host shows. */
interface IRemoteProgressCallback {
    void setFromToNames(String from, String to);
    void logProc(int type, String text);
    void progressPercent(int percent);
}
