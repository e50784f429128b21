// Stand-in for Google Analytics v3's Tracker (outside library): send() sends nothing; it keeps
// the last hits in memory, each with the tracker's id under "&tid".
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final int MAX_KEPT_HITS = 20;

    private final String trackingId;
    private final List<Map<String, String>> lastHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        lastHits.add(hit);
        if (lastHits.size() > MAX_KEPT_HITS) {
            lastHits.remove(0);
        }
    }

    /** The last hits sent, oldest first. */
    public synchronized List<Map<String, String>> getLastHits() {
        return new ArrayList<Map<String, String>>(lastHits);
    }
}
