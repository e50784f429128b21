// Stand-in for the Facebook Android SDK 3's Response (outside library, a sign-in service): the
// answer to a Graph request, a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** null when the request failed */
    public GraphObject getGraphObject() {
        return graphObject;
    }

    /** null when the request succeeded */
    public FacebookRequestError getError() {
        return error;
    }
}
