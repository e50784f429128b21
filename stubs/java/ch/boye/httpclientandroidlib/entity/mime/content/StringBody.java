// Stand-in for httpclientandroidlib's StringBody (outside library: Apache httpmime repackaged):
// a text/plain part. Like the library's one-argument constructor it encodes US-ASCII, so a
// character outside ASCII is sent as '?'.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class StringBody implements ContentBody {

    private final byte[] content;

    public StringBody(String text) throws UnsupportedEncodingException {
        if (text == null) {
            throw new IllegalArgumentException("Text may not be null");
        }
        content = text.getBytes("US-ASCII");
    }

    public String getMimeType() {
        return "text/plain";
    }

    public String getCharset() {
        return "US-ASCII";
    }

    public String getFilename() {
        return null;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }
}
