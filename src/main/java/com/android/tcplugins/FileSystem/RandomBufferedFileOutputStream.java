/*
 * An OutputStream that writes straight to a RandomAccessFile opened for reading and writing,
 * optionally forcing data to storage after each write and flush. It also exposes seeking, file
 * length, truncation and reading on the same file, so writes land at whatever position was last
 * set.
 */
package com.android.tcplugins.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomBufferedFileOutputStream extends OutputStream {
    protected RandomAccessFile randomFile;
    /**
     * When true, every write and flush calls sync on the file descriptor before returning.
     */
    protected boolean sync;

    public RandomBufferedFileOutputStream(String sFileName) throws IOException  {
        this(sFileName,false);
    }

    public RandomBufferedFileOutputStream(String sFileName, boolean sync) throws IOException  {
        this(new File(sFileName),sync);
    }

    public RandomBufferedFileOutputStream(File file) throws IOException  {
        this(file,false);
    }

    public RandomBufferedFileOutputStream(File file, boolean sync) throws IOException {
        file=file.getAbsoluteFile();
        // Mode "rw" creates a missing file and keeps existing content; writes overwrite from the
        // current position.
        randomFile=new RandomAccessFile(file,"rw");
        this.sync=sync;
    }

    @Override
    public void write(int b) throws IOException {
        randomFile.write(b);
        if (sync) randomFile.getFD().sync();
    }

    @Override
    public void write(byte[] b) throws IOException {
        randomFile.write(b);
        if (sync) randomFile.getFD().sync();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        randomFile.write(b,off, len);
        if (sync) randomFile.getFD().sync();
    }

    @Override
    public void flush() throws IOException {
        // RandomAccessFile does no buffering, so without sync there is nothing to flush.
        if (sync) randomFile.getFD().sync();
    }

    @Override
    public void close() throws IOException  {
        randomFile.close();
    }

    public long getFilePointer() throws IOException {
        return randomFile.getFilePointer();
    }

    public void setFilePointer(long filePointer) throws IOException {
        randomFile.seek(filePointer);
    }

    public long getFileSize() throws IOException {
        return randomFile.length();
    }

    public void setFileSize(long size) throws IOException {
        // Truncates or extends the file; when truncating, the file pointer is moved back to at
        // most the new end.
        randomFile.setLength(size);
    }

    /**
     * Returns the count read, -1 at end of file, and 0 when an IOException occurs.
     */
    public int read(byte[] buffer, int offset, int size) {
        try {
            return randomFile.read(buffer, offset, size);
        }
        catch (IOException e) { return 0; }
    }
}
