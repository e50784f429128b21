// Stand-in for httpclientandroidlib's ContentBody (outside library: Apache httpmime repackaged):
// the body of one part of a multipart entity.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {

    /** e.g. "text/plain" */
    String getMimeType();

    /** charset name, or null for binary content */
    String getCharset();

    /** file name sent in Content-Disposition, or null for a plain field */
    String getFilename();

    void writeTo(OutputStream out) throws IOException;
}
