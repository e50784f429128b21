// Stand-in for the Facebook Android SDK 3's SessionState (outside library, a sign-in service).
package com.facebook;

public enum SessionState {
    /** New, no cached token. */
    CREATED,
    /** New, a cached token was loaded; opening it needs no login. */
    CREATED_TOKEN_LOADED,
    OPENED,
    /** Still open, the permissions of the token changed. */
    OPENED_TOKEN_UPDATED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }
}
