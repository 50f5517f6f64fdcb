/*
 * Streams a multipart/form-data POST over one HttpURLConnection. The constructor and addHeader set
 * request headers. writeBoundary opens the body stream, addField, addFile and addStream each
 * append one part marked by the shared boundary, and build writes the closing delimiter, reads the
 * response and disconnects. All headers must be set before writeBoundary, since opening the output
 * stream sends them. Every part method needs writeBoundary first, because write uses out.
 */
package com.brinetec.android.plugin.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST: request headers first, then writeBoundary() opens the body, then its fields,
 * files and streams, and build() sends it and reads the answer.
 */
public class MultipartBuilder {
    private static final String LINE = "\r\n";
    /**
     * Fixed per instance and announced in the Content-Type header, so every part and the closing
     * line must reuse this same value.
     */
    private final String boundary = "----brinetec" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection conn;
    private OutputStream out;

    public MultipartBuilder(String url, String charset) throws IOException {
        this.charset = charset;
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /** A request header. */
    public void addHeader(String name, String value) {
        conn.setRequestProperty(name, value);
    }

    public void writeBoundary() throws IOException {
        out = conn.getOutputStream();
    }

    public void addField(String name, String value) throws IOException {
        // For name "a" and value "1" this writes --boundary, CRLF, the Content-Disposition line,
        // an empty line, then 1 and CRLF.
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE + LINE + value + LINE);
    }

    public void addFile(String name, File file) throws IOException {
        addStream(name, file.getName(), new FileInputStream(file));
    }

    public void addStream(String name, String fileName, InputStream in) throws IOException {
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\""
                + LINE + "Content-Type: application/octet-stream" + LINE + LINE);
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1. The stream is closed here, so this
        // method also releases the FileInputStream opened by addFile.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        write(LINE);
    }

    public HttpResponse build() throws Exception {
        try {
            // The trailing -- marks the last part, and the body stream is closed before the
            // response is read.
            write("--" + boundary + "--" + LINE);
            out.close();
            return HttpConnector.readResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
