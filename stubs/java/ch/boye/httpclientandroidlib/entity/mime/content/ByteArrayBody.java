// Stand-in for httpclientandroidlib's ByteArrayBody (outside library: Apache httpmime
// repackaged): a file part holding bytes, with its MIME type and file name.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayBody implements ContentBody {

    private final byte[] data;
    private final String mimeType;
    private final String filename;

    public ByteArrayBody(byte[] data, String mimeType, String filename) {
        if (data == null) {
            throw new IllegalArgumentException("byte[] may not be null");
        }
        this.data = data;
        this.mimeType = mimeType;
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getCharset() {
        return null;
    }

    public String getFilename() {
        return filename;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(data);
    }
}
