// Stand-in for httpclientandroidlib's URLEncodedUtils (outside library: Apache HttpClient
// repackaged): formats pairs as application/x-www-form-urlencoded text.
package ch.boye.httpclientandroidlib.client.utils;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class URLEncodedUtils {

    /**
     * Joins the pairs with '&'. Letters, digits and "-_.*" stay as they are, a space becomes '+',
     * every other byte of the charset's encoding becomes %XX. A null value gives the bare name.
     */
    public static String format(List<? extends NameValuePair> parameters, String charset) {
        String cs = charset != null ? charset : "ISO-8859-1";
        StringBuilder result = new StringBuilder();
        try {
            for (NameValuePair pair : parameters) {
                if (result.length() > 0) {
                    result.append('&');
                }
                result.append(URLEncoder.encode(pair.getName(), cs));
                if (pair.getValue() != null) {
                    result.append('=').append(URLEncoder.encode(pair.getValue(), cs));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return result.toString();
    }
}
