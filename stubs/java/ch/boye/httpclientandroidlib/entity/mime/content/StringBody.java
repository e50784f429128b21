// Stand-in for httpclientandroidlib's StringBody (outside library: Apache httpmime repackaged):
// a text/plain part in the given charset. Like the library's one-argument constructor it encodes
// US-ASCII by default, so a character outside ASCII is sent as '?'.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringBody implements ContentBody {

    private final byte[] content;
    private final Charset charset;

    public StringBody(String text) throws UnsupportedEncodingException {
        this(text, Charset.forName("US-ASCII"));
    }

    public StringBody(String text, Charset charset) throws UnsupportedEncodingException {
        if (text == null) {
            throw new IllegalArgumentException("Text may not be null");
        }
        this.charset = charset;
        content = text.getBytes(charset);
    }

    public String getMimeType() {
        return "text/plain";
    }

    public String getCharset() {
        return charset.name();
    }

    public String getFilename() {
        return null;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }
}
