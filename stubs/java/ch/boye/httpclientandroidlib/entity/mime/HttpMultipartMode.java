// Stand-in for httpclientandroidlib's HttpMultipartMode (outside library: Apache httpmime
// repackaged). STRICT writes Content-Type for every part;
// BROWSER_COMPATIBLE writes, like a browser, Content-Type only for file parts.
package ch.boye.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode {
    STRICT,
    BROWSER_COMPATIBLE
}
