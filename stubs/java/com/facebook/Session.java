// Stand-in for the Facebook Android SDK 3's Session (outside library, a sign-in service; plain
// stand-in). Logging in needs no Facebook: opening for read grants the requested permissions to
// the stand-in's own user (com/facebook/facebook-user.properties) with a new access token, and
// requesting publish permissions grants them. The token and its permissions are cached in
// SharedPreferences, so a session survives restarts until closeAndClearTokenInformation().
// Callbacks are delivered on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private List<String> permissions = Collections.emptyList();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static final String CACHE = "com.facebook.stand_in.session";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_PERMISSIONS = "permissions";

    private static Session activeSession;

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;
    private List<String> permissions = new ArrayList<String>();

    /** A new session; it loads the cached token if there is one. */
    public Session(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences cache = cache();
        accessToken = cache.getString(KEY_TOKEN, null);
        if (accessToken != null) {
            String stored = cache.getString(KEY_PERMISSIONS, "");
            if (stored.length() > 0) {
                permissions.addAll(Arrays.asList(stored.split(",")));
            }
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            state = SessionState.CREATED;
        }
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Opens the cached token, makes it the active session and returns it; null when none is cached. */
    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.getState() != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        setActiveSession(session);
        session.openForRead(null);
        return session;
    }

    /**
     * Opens the session: with a cached token as it is, otherwise by logging the stand-in's user in
     * with the requested read permissions. request may be null only when a token is cached.
     */
    public synchronized void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session in state " + state);
        }
        if (request != null && request.callback != null) {
            addCallback(request.callback);
        }
        if (state == SessionState.CREATED) {
            if (request == null) {
                throw new UnsupportedOperationException("Session: no cached token and no open request");
            }
            accessToken = "standin-" + UUID.randomUUID();
            permissions = new ArrayList<String>(request.permissions);
            save();
        }
        setState(SessionState.OPENED);
    }

    public synchronized void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!state.isOpened()) {
            throw new UnsupportedOperationException("Session: the session is not open");
        }
        if (request.callback != null) {
            addCallback(request.callback);
        }
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        save();
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /** The stand-in grants permissions without an activity of its own, so no result belongs to it. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public synchronized void closeAndClearTokenInformation() {
        cache().edit().clear().commit();
        accessToken = null;
        permissions = new ArrayList<String>();
        setState(SessionState.CLOSED);
    }

    public synchronized boolean isOpened() {
        return state.isOpened();
    }

    public synchronized boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public synchronized void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void setState(final SessionState newState) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.call(Session.this, newState, null);
                }
            });
        }
    }

    private void save() {
        cache().edit().putString(KEY_TOKEN, accessToken)
                .putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).commit();
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }
}
