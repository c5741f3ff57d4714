package com.android.tcplugins.FileSystem;

/** A source stream for copies between two connections. */
interface IRemoteCopyCallback {
    boolean open(long skip);
    /** Returns -1 at the end. */
    int read(out byte[] data, int bytes);
    void close();
}
