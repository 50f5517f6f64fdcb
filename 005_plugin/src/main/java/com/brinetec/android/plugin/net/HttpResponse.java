/*
 * Holds a server answer in memory. setStream copies the body into a byte array and closes the
 * input; after that, getStream and getBody can be called any number of times, each from the start.
 * Headers go into a map that ignores case.
 */
package com.brinetec.android.plugin.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A server's answer. The body is read whole when it is set, since the connection is closed before it is used.
 */
public class HttpResponse {
    private byte[] body;
    private String contentType;
    private String contentEncoding;
    /**
     * The case-insensitive order means "content-type" and "Content-Type" find the same entry.
     */
    private Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void setStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Closed here, so the caller needn't close it.
        in.close();
        body = out.toByteArray();
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(body);
    }

    public String getBody() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /** Header names are matched without regard to case. */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> fields) {
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            // Null keys are skipped because the case-insensitive comparator can't take null.
            if (field.getKey() != null) {
                headers.put(field.getKey(), field.getValue());
            }
        }
    }

    /** The body is already read: nothing stays open. */
    public void close() {
    }
}
