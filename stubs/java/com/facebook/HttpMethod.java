// Stand-in for the Facebook Android SDK 3's HttpMethod (outside library, a sign-in service).
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
