// Stand-in for httpclientandroidlib's MultipartEntity (outside library: Apache httpmime
// repackaged): a multipart/form-data request body. The sender reads getContentType(),
// getContentLength() and writeTo(OutputStream).
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.entity.mime.content.ContentBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class MultipartEntity {

    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final HttpMultipartMode mode;
    private final String boundary;
    private final List<String> names = new ArrayList<String>();
    private final List<ContentBody> bodies = new ArrayList<ContentBody>();

    public MultipartEntity(HttpMultipartMode mode) {
        this.mode = mode != null ? mode : HttpMultipartMode.STRICT;
        SecureRandom random = new SecureRandom();
        StringBuilder b = new StringBuilder();
        // The boundary here is always 30 characters, while the library picks a length from 30 to
        // 40.
        for (int i = 0; i < 30; i++) {
            b.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
        }
        boundary = b.toString();
    }

    public void addPart(String name, ContentBody body) {
        if (name == null || body == null) {
            throw new IllegalArgumentException("Name and body may not be null");
        }
        names.add(name);
        bodies.add(body);
    }

    /** "multipart/form-data; boundary=..." */
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public long getContentLength() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            return -1;
        }
        return out.size();
    }

    public void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < names.size(); i++) {
            ContentBody body = bodies.get(i);
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
            if (body.getFilename() != null) {
                head.append("; filename=\"").append(body.getFilename()).append('"');
            }
            head.append("\r\n");
            // In STRICT mode the library also writes a Content-Transfer-Encoding header for each
            // part; this stub writes only Content-Disposition and Content-Type.
            if (mode == HttpMultipartMode.STRICT || body.getFilename() != null) {
                head.append("Content-Type: ").append(body.getMimeType());
                if (body.getCharset() != null) {
                    head.append("; charset=").append(body.getCharset());
                }
                head.append("\r\n");
            }
            head.append("\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            body.writeTo(out);
            out.write("\r\n".getBytes("US-ASCII"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("US-ASCII"));
        out.flush();
    }
}
