// Stand-in for httpclientandroidlib's NameValuePair (outside library: Apache HttpClient repackaged):
// a name and a value, the value may be null.
package ch.boye.httpclientandroidlib;

public interface NameValuePair {

    String getName();

    String getValue();
}
