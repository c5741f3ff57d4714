/*
 * Serves files over HTTP, and only to clients connecting from a loopback address. The constructor
 * binds the server socket and starts a daemon accept thread, and that thread hands each client to
 * its own thread running handleHttpRequest. The request line and any Range header are parsed
 * there, then passed to sendFileAndClose. That method looks the file up through the
 * LanConnectionBase given to setLanConnection, writes the header built by createHeader, and copies
 * the requested bytes. stop() closes the server socket, which ends the accept loop.
 */
package com.android.tcplugins.FileSystem;

import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

public class PicoServer {

    private ServerSocket serverSocket = null;
    private Thread mThread = null;
    /**
     * Holds the requested port, replaced by the port actually bound when 0 was requested.
     */
    private int port;
    /**
     * Null until setLanConnection is called; while it is null, every file request is answered with
     * 404.
     */
    private LanConnectionBase lanConnection = null;

    public PicoServer(int port) throws IOException {
        this.port = port;
        serverSocket = new ServerSocket(this.port);
        // Port 0 lets the system choose a free port, so getLocalPort is read back to make getPort
        // report a usable number.
        if (this.port == 0) this.port = serverSocket.getLocalPort();

        mThread= new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Accept errors are swallowed and the loop retries; only a closed socket, set
                    // by stop(), ends it.
                    while (true) {
                        try {
                            // Each client gets its own thread, so a long transfer does not hold up
                            // further accepts.
                            final Socket client = serverSocket.accept();
                            (new Thread(new Runnable() {
                                public void run() {
                                    PicoServer.this.handleHttpRequest(client);
                                }
                            })).start();
                        } catch (Throwable t) {
                            if (serverSocket.isClosed()) break;
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });

        // As a daemon, the accept thread does not keep the process alive.
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Rejects non-loopback peers with 403, parses one GET request from a single read, then streams
     * the file; every exit path closes the socket, either here or in the send methods.
     */
    private void handleHttpRequest(Socket socket) {
        Scanner scanner = null;
        InputStream inputStream = null;
        try {
            boolean bLocalhost = false;
            SocketAddress socketRemote = socket.getRemoteSocketAddress();
            if (socketRemote instanceof InetSocketAddress) { //Check if connection comes from localhost
                InetAddress addr = ((InetSocketAddress) socketRemote).getAddress();
                if (addr != null) bLocalhost = addr.isLoopbackAddress();
            }
            // The check happens before anything is read from the socket.
            if (!bLocalhost) {
                sendErrorReplyAndClose(socket, "403 Forbidden");
                return;
            }

            inputStream = socket.getInputStream();
            if (inputStream == null) return;
            byte buffer[] = new byte[8192];
            // One read call only: just the bytes delivered by it are parsed, so request lines
            // arriving later are never seen.
            inputStream.read(buffer);
            String data = Utilities.getAsciiString(buffer, 0, buffer.length);
            scanner = new Scanner(data);
            // The first line is the request line, for example "GET /dir/a.mp4?x=1 HTTP/1.1".
            String line = scanner.nextLine();
            String path = null;

            if (!line.startsWith("GET ")) {
                sendErrorReplyAndClose(socket, "501 Not Implemented");
                return;
            }

            // Tracing the example: the path runs from index 4 up to the last space, giving
            // "/dir/a.mp4?x=1". The query is cut off to give "/dir/a.mp4", and only then is the
            // path URL-decoded, so an encoded '?' stays part of the name.
            if (line.length() >= 4) {
                int startIndex = 4;
                int endIndex = line.lastIndexOf(' ');
                if (endIndex >= startIndex) path = line.substring(startIndex, endIndex);
                int arguments = path.indexOf('?');
                if (arguments >= 0) path = path.substring(0, arguments);
                path = Utilities.decodeUrl(path);
            }

            if (path == null || path.length() == 0|| path.matches(".*\\/\\.{2,}\\/.*")) { //Fail also on .. or ... in path
                sendErrorReplyAndClose(socket, "400 Bad Request");
                return;
            }

            // rangeEnd -1 means open-ended, "bytes=100-". "bytes=-500", the last 500 bytes, sets
            // rangeStart to -500 until the file size is known.
            long rangeStart = 0;
            long rangeEnd = -1;

            // Reads header lines until the blank line ending the headers; nextLine throwing at the
            // end of the data also ends the loop.
            while (true) {
                try {
                    line = scanner.nextLine();
                    if (line.trim().length() == 0) break;
                    int index = line.indexOf(':');
                    // The header name is matched case-insensitively by prefix, and only when a
                    // colon follows it.
                    if (index > 0 && line.toLowerCase().startsWith("range")) {
                        String range = line.substring(index + 1).toLowerCase();
                        index = range.indexOf("bytes=");
                        if (index >= 0) {
                            range = range.substring(index + 6);
                            index = range.indexOf('-');
                            if (index >= 0) {
                                String rangeFrom = range.substring(0, index);
                                if (rangeFrom.length() > 0) {
                                    rangeStart = 0;
                                    // A start that is not a number falls back to 0.
                                    try { rangeStart = Long.parseLong(rangeFrom); } catch (Exception e) {}
                                }
                                String rangeTo = range.substring(index + 1);
                                if (rangeTo.length() > 0) {
                                    try {
                                        rangeEnd = Long.parseLong(rangeTo);
                                        if (rangeFrom.length() == 0) { rangeStart = -rangeEnd; rangeEnd = -1; }
                                    } catch (Exception e) {}
                                }
                            }
                        }
                    }
                } catch (Throwable t) { break; }
            }

            // From here on, sendFileAndClose owns the socket and closes it.
            sendFileAndClose(socket, path, rangeStart, rangeEnd);
        } catch (Throwable t) {
        }
        finally {
            // Only the input stream is closed here; the socket is closed by whichever send method
            // ran.
            try { inputStream.close(); } catch (Throwable t) {}
        }
    }

    /**
     * Writes a minimal HTTP/1.0 reply whose plain-text body repeats the status, then closes the
     * stream and the socket. The socket close is still attempted if writing failed.
     */
    private void sendErrorReplyAndClose(Socket socket, String message) {
        try {
            OutputStream outputStream = socket.getOutputStream();
            String header;
            final String NEWLINE = "\r\n";
            header = "HTTP/1.0 " + message + NEWLINE;
            header = header + "Content-Type: text/plain" + NEWLINE + NEWLINE;
            header = header + message + NEWLINE;
            byte[] bytes = Utilities.getBytes(header, "UTF-8");
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
        } catch (Throwable t) {
        }

        try {
            socket.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Looks the file up, resolves and clamps the range, sends the header, then copies the byte
     * range. The stream, output and socket are closed afterwards, whether or not an exception
     * occurred.
     */
    private void sendFileAndClose(Socket socket, String path, long rangeStart, long rangeEnd) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(socket.getOutputStream(), 65536);
            // The URL path is mapped through MultiServer.getRelativePathFromPath before the
            // lookup.
            String relativePath = MultiServer.getRelativePathFromPath(path);
            LanConnectionBase.StreamData data = null;
            if (lanConnection != null) data = lanConnection.lanStreamFile(relativePath);
            if (lanConnection == null || data == null) {
                sendErrorReplyAndClose(socket, "404 Not Found");
                return;
            }
            inputStream = data.stream;

            // Resolves a suffix range against the file size: with 1000 bytes, -500 becomes 500 and
            // -2000 becomes 0.
            if (rangeStart < 0) rangeStart = Math.max(0, data.fileSize + rangeStart);
            // The skip happens before rangeStart is clamped below, so it uses the start the client
            // asked for. A stream may skip less than asked at a time.
            Utilities.multiSkip(inputStream, rangeStart);

            String header;
            long contentLength = data.fileSize;
            // Both ends are clamped to the last byte. With a 1000-byte file, "bytes=900-5000"
            // becomes 900-999 with a length of 100.
            if (rangeStart >= data.fileSize) rangeStart = data.fileSize-1;
            if (rangeEnd >= data.fileSize) rangeEnd = data.fileSize-1;

            long rangeLength;
            // An open-ended range runs to the end of the file: a start of 100 in a 1000-byte file
            // gives a length of 900.
            if (rangeEnd == -1) rangeLength = contentLength - rangeStart;
            else rangeLength= rangeEnd - rangeStart + 1;

            // The header declares rangeLength as Content-Length before any body byte is sent.
            header = createHeader(path, rangeLength, data.fileTime, rangeStart, rangeEnd, contentLength);

            byte[] bytes = Utilities.getBytes(header, "UTF-8");
            outputStream.write(bytes);
            outputStream.flush();

            // Copies at most rangeLength bytes in 32 KiB chunks, and stops when the stream reports
            // its end.
            int BUFFER_SIZE = 32768;
            byte[] buffer = new byte[BUFFER_SIZE];
            long remaining = rangeLength;
            while (remaining > 0) {
                int read = inputStream.read(buffer, 0, remaining>BUFFER_SIZE ? BUFFER_SIZE : (int)remaining);
                if (read < 0) break;
                outputStream.write(buffer, 0, read);
                remaining -= read;
            }
            outputStream.flush();
        } catch (Throwable t) {
        }

        // Cleanup runs after success and after any exception: the stream, then the output, then
        // the socket.
        if (inputStream != null) {
            try { inputStream.close(); } catch (Throwable t) {}
        }
        if (outputStream != null) {
            try { outputStream.close(); } catch (Throwable t) {}
        }
        try {
            socket.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Builds the full response header, including the terminating blank line.
     */
    private String createHeader(String path, long rangeLength, long fileTime, long rangeStart, long rangeEnd, long contentLength) {
        String header;
        final String NEWLINE = "\r\n";
        SimpleDateFormat formatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String status;
        // "bytes=0-" and requests with no range get 200; "bytes=0-99" or any start above 0 gets
        // 206.
        if (rangeStart <= 0 && rangeEnd == -1) status="200 OK";
        else status="206 Partial Content";
        String mimeType = null;
        // The MIME type comes from the text after the last dot, lowercased; an unknown or missing
        // extension falls back to octet-stream.
        int index = path.lastIndexOf('.');
        if (index >= 0) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(path.substring(index + 1).toLowerCase());
        }
        if (mimeType==null) mimeType = "application/octet-stream";

        header = "HTTP/1.1 " + status + NEWLINE;
        header += "Date: " + formatter.format(new Date()) + NEWLINE;
        header += "Server: Apache/1.0 (Unix)" + NEWLINE;
        // Because the range length is part of the hash, different ranges of the same file get
        // different tags.
        header += "ETag: \"" + Integer.toHexString((path + fileTime + rangeLength).hashCode()) + "\"" + NEWLINE;                //Generate fake ETag
        header += "Accept-Ranges: bytes" + NEWLINE;
        header += "Content-Length: " + rangeLength + NEWLINE;
        header += "Cache-Control: max-age=604800" + NEWLINE;
        header += "Connection: close" + NEWLINE;
        header += "Content-Type: " + mimeType;
        // fileTime is used as milliseconds since the epoch, and a negative value omits the header.
        if (fileTime >= 0) header += NEWLINE + "Last-Modified: " + formatter.format(new Date(fileTime));
        // This is the same condition that selects 206, so Content-Range appears exactly on partial
        // replies. For a start of 100 in a 1000-byte file it reads "bytes 100-999/1000".
        if (rangeStart > 0 || rangeEnd != -1) {
            if (rangeEnd == -1) header += NEWLINE + "Content-Range: bytes " + rangeStart + "-" + (contentLength - 1) + "/" + contentLength;
            else header += NEWLINE + "Content-Range: bytes " + rangeStart + "-" + rangeEnd + "/" + contentLength;
        }
        // The header lines carry no trailing break, so two are added: one ends the last line and
        // one forms the blank line.
        header += NEWLINE;
        header += NEWLINE;
        return header;
    }

    public int getPort() {
        return port;
    }

    public void setLanConnection(LanConnectionBase lanConnection) {
        this.lanConnection=lanConnection;
    }

    public LanConnectionBase getLanConnection() {
        return lanConnection;
    }

    /**
     * Closing the socket makes accept throw, the loop sees isClosed and exits, and join then waits
     * for the accept thread. Client threads already running are not waited for.
     */
    public void stop() {
        try {
            serverSocket.close();
            mThread.join();
        } catch (Throwable t) {
        }
    }
}
