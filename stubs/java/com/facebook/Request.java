// Stand-in for the Facebook Android SDK 3's Request (outside library, a sign-in service; plain
// stand-in): answers, without Facebook, the Graph requests the app makes, from the stand-in's
// user. GET "me" returns the user; POST "me/feed" (or "<user id>/feed") needs "publish_actions",
// sends nothing and keeps the post in memory (getWallPosts()). The callback runs on the main
// thread after executeAsync() has returned.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static final List<Bundle> wallPosts = new ArrayList<Bundle>();

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted((GraphUser) response.getGraphObject(), response);
                }
            }
        });
    }

    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }

    public void executeAsync() {
        final Response response = answer();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onCompleted(response);
                }
            });
        }
    }

    /** The posts made to the stand-in user's wall, oldest first: the request parameters plus "id". */
    public static List<Bundle> getWallPosts() {
        synchronized (wallPosts) {
            return new ArrayList<Bundle>(wallPosts);
        }
    }

    private Response answer() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError("An active access token must be used"));
        }
        GraphObjectMap user = GraphObjectMap.standInUser();
        if (httpMethod == HttpMethod.GET && graphPath.equals("me")) {
            return new Response(user, null);
        }
        if (httpMethod == HttpMethod.POST
                && (graphPath.equals("me/feed") || graphPath.equals(user.getId() + "/feed"))) {
            if (!session.getPermissions().contains("publish_actions")) {
                return new Response(null, new FacebookRequestError(
                        "(#200) The user hasn't authorized the application to perform this action"));
            }
            Bundle post = new Bundle(parameters);
            synchronized (wallPosts) {
                post.putString("id", user.getId() + "_" + (wallPosts.size() + 1));
                wallPosts.add(post);
            }
            Map<String, Object> created = new HashMap<String, Object>();
            created.put("id", post.getString("id"));
            return new Response(new GraphObjectMap(created), null);
        }
        return new Response(null, new FacebookRequestError(
                "Unsupported request in the stand-in: " + httpMethod + " " + graphPath));
    }
}
