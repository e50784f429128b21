// Stand-in for the app's backend (an outside server, not part of the app): the in-memory store, seeded
// from seed.json, and the app's JSON endpoints. It stores what is posted and answers later reads from the
// store: filters, sorts, pages and aggregates for real.
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

class Backend {

    /** One request: query and body parameters merged into p, and the files of a multipart body. */
    static class Req {
        final JSONObject p = new JSONObject();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        final Map<String, String> fileTypes = new HashMap<String, String>();
    }

    final JSONObject settings;
    private final Map<String, JSONArray> tables = new HashMap<String, JSONArray>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    String baseUrl;

    Backend(String seedPath) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), "UTF-8"));
        settings = seed.getJSONObject("settings");
        for (Iterator<String> it = seed.keys(); it.hasNext();) {
            String k = it.next();
            if (seed.get(k) instanceof JSONArray)
                tables.put(k, seed.getJSONArray(k));
        }
    }

    // ---- store ----

    synchronized JSONArray table(String name) throws Exception {
        if (!tables.containsKey(name))
            tables.put(name, new JSONArray());
        return new JSONArray(tables.get(name).toString());
    }

    synchronized void clear(String name) {
        tables.put(name, new JSONArray());
    }

    synchronized void restore(String name, JSONArray rows) {
        tables.put(name, rows);
    }

    private List<JSONObject> rows(String name) throws Exception {
        if (!tables.containsKey(name))
            tables.put(name, new JSONArray());
        JSONArray a = tables.get(name);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++)
            out.add(a.getJSONObject(i));
        return out;
    }

    private JSONObject find(String name, String key, Object value) throws Exception {
        for (JSONObject r : rows(name))
            if (r.has(key) && r.get(key).toString().equals(value.toString()))
                return r;
        return null;
    }

    private JSONObject insert(String name, JSONObject row) throws Exception {
        int id = 0;
        for (JSONObject r : rows(name))
            id = Math.max(id, r.optInt("id"));
        if (!row.has("id"))
            row.put("id", id + 1);
        if (!row.has("created"))
            row.put("created", now());
        tables.get(name).put(row);
        return row;
    }

    private void remove(String name, JSONObject row) {
        JSONArray a = tables.get(name);
        for (int i = 0; i < a.length(); i++)
            if (a.opt(i) == row) {
                a.remove(i);
                return;
            }
    }

    synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    // ---- shared helpers: parameters, envelope, paging, dates ----

    /** A parameter as text; absent, null and empty values are null. */
    static String s(JSONObject p, String k) {
        Object v = p.opt(k);
        if (v == null || v == JSONObject.NULL)
            return null;
        String t = v.toString().trim();
        return t.length() == 0 ? null : t;
    }

    static double d(JSONObject p, String k, double def) {
        try {
            return s(p, k) == null ? def : Double.parseDouble(s(p, k));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int i(JSONObject p, String k, int def) {
        return (int) d(p, k, def);
    }

    static JSONObject envelope(String code, String message, Object data) throws Exception {
        JSONObject o = new JSONObject().put("code", code).put("message", message);
        return data == null ? o : o.put("data", data);
    }

    static JSONObject ok(String message, Object data) throws Exception {
        return envelope("SUCCESS", message, data);
    }

    static JSONObject fail(String message) throws Exception {
        return envelope("FAIL", message, null);
    }

    private static JSONArray page(List<JSONObject> list, JSONObject p) {
        int offset = Math.max(0, i(p, "offset", 0)), limit = i(p, "limit", 100);
        JSONArray out = new JSONArray();
        for (int n = offset; n < list.size() && n < offset + limit; n++)
            out.put(list.get(n));
        return out;
    }

    String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(settings.optString("serverTimeZone", "UTC")));
        return f.format(new Date());
    }

    private static JSONObject copy(JSONObject o, String... drop) throws Exception {
        JSONObject c = new JSONObject(o.toString());
        for (String k : drop)
            c.remove(k);
        return c;
    }

    private static JSONObject pick(JSONObject o, String... keys) throws Exception {
        JSONObject c = new JSONObject();
        for (String k : keys)
            if (o.has(k))
                c.put(k, o.get(k));
        return c;
    }

    private static void sort(List<JSONObject> list, final String key, final boolean desc) {
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                Object x = a.opt(key), y = b.opt(key);
                int c;
                if (x instanceof Number && y instanceof Number)
                    c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                else
                    c = a.optString(key).compareToIgnoreCase(b.optString(key));
                return desc ? -c : c;
            }
        });
    }

    /** A JSON value that may arrive as JSON text inside a string (Rating, Purchase). */
    private static Object nested(JSONObject p, String k) throws Exception {
        Object v = p.opt(k);
        return v instanceof String ? new JSONTokener((String) v).nextValue() : v;
    }

    // ---- merchants, promotions, reviews ----

    private int chainId() {
        return settings.optInt("chainId", 61);
    }

    private JSONObject merchant(int id) throws Exception {
        return find("merchants", "id", id);
    }

    private static boolean isChain(JSONObject m) {
        return m.optInt("id") == m.optInt("retail_chain_id", -1);
    }

    private List<JSONObject> stores(int chain) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject m : rows("merchants"))
            if (m.optInt("retail_chain_id") == chain && !isChain(m))
                out.add(m);
        return out;
    }

    /** The merchant, and for a chain record all its stores too. */
    private Set<Integer> scope(int merchantId) throws Exception {
        Set<Integer> ids = new HashSet<Integer>();
        ids.add(merchantId);
        JSONObject m = merchant(merchantId);
        if (m != null && isChain(m))
            for (JSONObject st : stores(merchantId))
                ids.add(st.getInt("id"));
        return ids;
    }

    private boolean active(JSONObject promo) {
        String now = now(), to = promo.optString("valid_to");
        return promo.optInt("status", 132) == 132 && promo.optString("valid_from").compareTo(now) <= 0
                && (to.length() == 0 || now.compareTo(to) <= 0);
    }

    /** The offers that the merchant's offer list shows (a chain's include its stores'). */
    private int activePromotions(int merchantId) throws Exception {
        int n = 0;
        Set<Integer> ids = scope(merchantId);
        for (JSONObject pr : rows("promotions"))
            if (ids.contains(pr.optInt("merchant_id")) && active(pr))
                n++;
        return n;
    }

    private void putStats(JSONObject o, int itemType, int itemId) throws Exception {
        int n = 0, rated = 0;
        double sum = 0;
        for (JSONObject r : rows("reviews"))
            if (r.optInt("item_type") == itemType && r.optInt("item_id") == itemId) {
                n++;
                if (r.has("rating")) {
                    rated++;
                    sum += r.optDouble("rating");
                }
            }
        o.put("no_reviews", n).put("rating", rated == 0 ? 0 : Math.round(sum / rated * 10) / 10.0);
    }

    /** Distance from the request's location (or GPS fix) in its distance_unit; null when unknown. */
    private static Double distance(JSONObject p, JSONObject m) {
        double lat = d(p, "latitude", 0), lng = d(p, "longitude", 0);
        if (lat == 0 && lng == 0) {
            lat = d(p, "gpslat", 0);
            lng = d(p, "gpslng", 0);
        }
        if (lat == 0 && lng == 0 || !m.has("latitude"))
            return null;
        double x1 = Math.toRadians(lat), y1 = Math.toRadians(lng);
        double x2 = Math.toRadians(m.optDouble("latitude")), y2 = Math.toRadians(m.optDouble("longitude"));
        double a = Math.pow(Math.sin((x2 - x1) / 2), 2) + Math.cos(x1) * Math.cos(x2) * Math.pow(Math.sin((y2 - y1) / 2), 2);
        double miles = Math.toDegrees(2 * Math.asin(Math.min(1, Math.sqrt(a)))) * 60 * 1.15078;
        return "104".equals(s(p, "distance_unit")) ? miles * 1.60934 : miles;
    }

    /** A merchant as the lists show it, with its counts and the distance from the request's location. */
    private JSONObject merchantItem(JSONObject m, JSONObject p) throws Exception {
        JSONObject o = copy(m, "gallery", "keyword_ids");
        int id = m.getInt("id"), products = 0;
        for (JSONObject pr : rows("products"))
            if (pr.optInt("merchant_id") == id)
                products++;
        o.put("no_promotions", activePromotions(id)).put("no_products", products);
        Double dist = distance(p, m);
        if (dist != null)
            o.put("distance", Math.round(dist * 100) / 100.0);
        return o;
    }

    private JSONObject merchantRef(int id) throws Exception {
        JSONObject m = merchant(id);
        return m == null ? new JSONObject() : pick(m, "id", "name", "area", "city", "url", "thumbnail_url");
    }

    private static JSONArray gallery(JSONObject item) throws Exception {
        JSONArray g = item.optJSONArray("gallery"), out = new JSONArray();
        for (int n = 0; g != null && n < g.length(); n++)
            out.put(g.get(n) instanceof String ? new JSONObject().put("image_url", g.get(n)) : g.get(n));
        return out;
    }

    private static boolean hasKeyword(JSONObject o, int keyword) {
        JSONArray a = o.optJSONArray("keyword_ids");
        for (int n = 0; a != null && n < a.length(); n++)
            if (a.optInt(n) == keyword)
                return true;
        return false;
    }

    /** The merchant, or one of its own products, carries the keyword. */
    private boolean tagged(JSONObject m, int keyword) throws Exception {
        if (hasKeyword(m, keyword))
            return true;
        for (JSONObject pr : rows("products"))
            if (pr.optInt("merchant_id") == m.optInt("id") && hasKeyword(pr, keyword))
                return true;
        return false;
    }

    private static boolean classMatches(JSONObject m, String categoryClass) {
        boolean restaurant = m.optInt("categoryID") == 27;
        return !("141".equals(categoryClass) && restaurant || "142".equals(categoryClass) && !restaurant);
    }

    /** The chain's stores filtered by search, category class, keyword and range, in the requested order. */
    private List<JSONObject> findStores(JSONObject p, int chain, double range) throws Exception {
        String search = s(p, "search");
        int keyword = i(p, "keyword_id", 0);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject m : stores(chain)) {
            String text = (m.optString("name") + "\n" + m.optString("area") + "\n" + m.optString("city")).toLowerCase(Locale.US);
            if (search != null && !text.contains(search.toLowerCase(Locale.US)) || !classMatches(m, s(p, "category_class"))
                    || keyword > 0 && !tagged(m, keyword))
                continue;
            JSONObject o = merchantItem(m, p);
            if (range > 0 && o.has("distance") && o.getDouble("distance") > range)
                continue;
            out.add(o);
        }
        String order = s(p, "order");
        if ("rating".equals(order)) {
            for (JSONObject o : out)
                putStats(o, 44, o.getInt("id"));
            sort(out, "rating", true);
        } else {
            sort(out, "name", false);
            if (!"name".equals(order) && !out.isEmpty() && out.get(0).has("distance"))
                sort(out, "distance", false);
        }
        return out;
    }

    private JSONObject promotionItem(JSONObject pr) throws Exception {
        JSONObject o = copy(pr, "gallery");
        JSONObject m = merchant(pr.optInt("merchant_id"));
        if (m != null) {
            o.put("latitude", m.opt("latitude")).put("longitude", m.opt("longitude"));
            o.put("address", m.optString("name") + " " + (m.has("area") ? m.optString("area") : m.optString("city")));
            o.put("count", activePromotions(m.getInt("id")));
        }
        return o;
    }

    private JSONObject productItem(JSONObject pr) throws Exception {
        JSONObject o = copy(pr, "gallery", "keyword_ids");
        JSONObject m = merchant(pr.optInt("merchant_id"));
        if (m != null)
            o.put("address", m.optString("name") + " " + (m.has("area") ? m.optString("area") : m.optString("city")));
        return o;
    }

    private String itemTable(int itemType) {
        return itemType == 44 ? "merchants" : itemType == 42 ? "promotions" : itemType == 45 ? "products" : null;
    }

    // ---- users ----

    /** The user the request names (facebook_userid or facebook_id), created on first sight; null if none. */
    private JSONObject user(JSONObject p) throws Exception {
        String fb = s(p, "facebook_userid") != null ? s(p, "facebook_userid") : s(p, "facebook_id");
        if (fb == null)
            return null;
        JSONObject u = find("users", "facebook_userid", fb);
        if (u == null)
            u = insert("users", new JSONObject().put("facebook_userid", fb).put("role", 12));
        if (s(p, "facebook_token") != null)
            u.put("facebook_token", s(p, "facebook_token"));
        return u;
    }

    private static String name(JSONObject u) {
        String n = (u.optString("first_name") + " " + u.optString("last_name")).trim();
        return n.length() > 0 ? n : u.optString("facebook_name", u.optString("username"));
    }

    private JSONObject member(JSONObject u, JSONObject p, boolean create) throws Exception {
        JSONObject m = find("members", "user_id", u.getInt("id"));
        if (m == null && create) {
            m = insert("members", new JSONObject().put("user_id", u.getInt("id")).put("status", 81).put("member_since", now()));
            m.put("card_number", 20000000 + m.getInt("id"));
            for (String k : new String[] { "first_name", "last_name", "email", "mobile", "app_notification", "email_notification" })
                m.put(k, s(p, k) != null ? s(p, k) : u.opt(k));
        }
        return m;
    }

    // ---- messages ----

    private JSONObject messageItem(JSONObject msg) throws Exception {
        return copy(msg).put("Merchant", merchantRef(msg.optInt("merchant_id")));
    }

    /** Messages grouped by thread (subjectID), each thread oldest first, in order of first appearance. */
    private Map<Integer, List<JSONObject>> threads(List<JSONObject> msgs) {
        sort(msgs, "id", false);
        sort(msgs, "created", false);
        Map<Integer, List<JSONObject>> t = new LinkedHashMap<Integer, List<JSONObject>>();
        for (JSONObject m : msgs) {
            int key = m.optInt("subjectID", m.optInt("id"));
            if (!t.containsKey(key))
                t.put(key, new ArrayList<JSONObject>());
            t.get(key).add(m);
        }
        return t;
    }

    private JSONObject getMessages(JSONObject p) throws Exception {
        JSONArray data = new JSONArray();
        if (i(p, "message_type", 94) == 96) {
            // merchant updates: newest update first; each thread's comments newest first, the update last
            int merchantId = i(p, "merchant_id", chainId());
            List<JSONObject> msgs = new ArrayList<JSONObject>();
            for (JSONObject m : rows("messages"))
                if (m.optInt("merchant_id") == merchantId && (m.optInt("message_type") == 96 || m.optInt("message_type") == 97))
                    msgs.add(m);
            List<List<JSONObject>> list = new ArrayList<List<JSONObject>>();
            for (List<JSONObject> t : threads(msgs).values())
                if (t.get(0).optInt("message_type") == 96)
                    list.add(0, t);
            for (List<JSONObject> t : list) {
                JSONArray thread = new JSONArray();
                for (int n = t.size() - 1; n >= 0; n--)
                    thread.put(messageItem(t.get(n)));
                data.put(thread);
            }
            return ok(list.isEmpty() ? "No updates found" : "", data);
        }
        // private messages of the user: thread with the latest activity first, each thread oldest first
        JSONObject u = user(p);
        if (u == null)
            return fail("Please log in to see your messages");
        String subject = s(p, "subject");
        List<JSONObject> msgs = new ArrayList<JSONObject>();
        for (JSONObject m : rows("messages"))
            if (m.optInt("orderby_user") == u.getInt("id") && m.optInt("message_type") != 96 && m.optInt("message_type") != 97)
                msgs.add(m);
        List<List<JSONObject>> list = new ArrayList<List<JSONObject>>();
        for (List<JSONObject> t : threads(msgs).values())
            if (subject == null || subject.equalsIgnoreCase(t.get(0).optString("subject")))
                list.add(0, t);
        Collections.sort(list, (a, b) -> {
            JSONObject x = a.get(a.size() - 1), y = b.get(b.size() - 1);
            int c = y.optString("created").compareTo(x.optString("created"));
            return c != 0 ? c : y.optInt("id") - x.optInt("id");
        });
        // the app counts messages, not threads: a page is messages offset..offset+limit of the threads
        // in this order, grouped by thread (a thread cut at a page end goes on in the next page)
        List<JSONObject> flat = new ArrayList<JSONObject>();
        for (List<JSONObject> t : list)
            flat.addAll(t);
        JSONArray page = page(flat, p), thread = null;
        for (int n = 0, key = -1; n < page.length(); n++) {
            JSONObject m = page.getJSONObject(n);
            if (key != m.optInt("subjectID", m.optInt("id")))
                data.put(thread = new JSONArray());
            key = m.optInt("subjectID", m.optInt("id"));
            thread.put(messageItem(m));
        }
        return ok(list.isEmpty() ? "No messages found" : "", data);
    }

    private JSONObject addMessage(Req r) throws Exception {
        JSONObject p = r.p, u = user(p);
        if (u == null)
            return fail("Please log in to send a message");
        JSONObject m = merchant(i(p, "merchant_id", 0));
        if (m == null)
            return fail("Store not found");
        if (s(p, "message") == null)
            return fail("Please write a message");
        JSONObject msg = new JSONObject().put("merchant_id", m.getInt("id")).put("message", s(p, "message"));
        int subjectID = i(p, "subjectID", 0);
        if (subjectID == 0) {
            if (s(p, "subject") == null)
                return fail("Please choose a subject");
            msg.put("subject", s(p, "subject")).put("orderby_user", u.getInt("id")).put("message_type", i(p, "message_type", 94));
        } else {
            JSONObject head = find("messages", "id", subjectID);
            if (head == null)
                return fail("Conversation not found");
            int type = head.optInt("message_type") == 96 || head.optInt("message_type") == 97 ? 97 : head.optInt("message_type", 94);
            msg.put("subjectID", subjectID).put("subject", s(p, "subject") != null ? s(p, "subject") : head.optString("subject"))
                    .put("orderby_user", i(p, "orderby_user", head.optInt("orderby_user"))).put("message_type", i(p, "message_type", type));
        }
        msg.put("sender_type", i(p, "sender_type", 99)).put("user_id", u.getInt("id"))
                .put("user_name", s(p, "user_name") != null ? s(p, "user_name") : name(u));
        for (String k : new String[] { "url", "thumbnail_url", "image_url" })
            if (s(p, k) != null)
                msg.put(k, s(p, k));
        insert("messages", msg);
        if (subjectID == 0)
            msg.put("subjectID", msg.getInt("id"));
        msg.put("modified", msg.getString("created"));
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
            String type = r.fileTypes.get(f.getKey());
            String path = "/uploads/" + msg.getInt("id") + "-" + f.getKey() + (type != null && type.contains("png") ? ".png" : ".jpeg");
            uploads.put(path, f.getValue());
            insert("uploads", new JSONObject().put("path", path).put("content_type", type).put("size", f.getValue().length)
                    .put("message_id", msg.getInt("id")));
            msg.put(f.getKey().equals("thumbnail") ? "thumbnail_url" : f.getKey().equals("image") ? "image_url" : f.getKey() + "_url", baseUrl + path);
        }
        return ok("Message sent to " + m.optString("name"), messageItem(msg));
    }

    // ---- endpoints ----

    /** Answers one app request (path without the "/user" prefix); null for an unknown path. */
    synchronized JSONObject handle(String path, Req r) throws Exception {
        JSONObject p = r.p;
        int chain = i(p, "retail_chain_id", chainId());
        if (path.equals("/installations/getServerSettings.json"))
            return new JSONObject().put("serverTimeZone", settings.optString("serverTimeZone", "UTC")).put("baseURL", baseUrl)
                    .put("host", baseUrl.replaceAll("^http://|:\\d+$", "")).put("port", Integer.parseInt(baseUrl.replaceAll(".*:", "")));
        if (path.equals("/installations/getTalnotiaAndroidVersion.json"))
            return new JSONObject().put("version", settings.optString("androidVersion", "1.0"));
        if (path.equals("/installations/addInstallation.json")) {
            String appid = s(p, "appid");
            if (appid == null)
                return fail("appid is missing");
            JSONObject row = find("installations", "appid", appid);
            if (row == null)
                row = insert("installations", new JSONObject().put("appid", appid).put("first_seen", now()));
            for (String k : new String[] { "appversion", "appname", "apptype", "deviceinfo" })
                row.putOpt(k, s(p, k));
            row.put("last_seen", now());
            return ok("Installation registered", row);
        }
        if (path.equals("/keywords/getKeywords.json")) {
            int after = i(p, "id", 0);
            String modified = s(p, "modified");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject k : rows("keywords"))
                if (after <= 0 && modified == null || k.optInt("id") > after
                        || modified != null && k.optString("modified").compareTo(modified) > 0)
                    list.add(pick(k, "id", "name").put("type", k.optString("type")));
            sort(list, "id", false);
            return ok(now(), new JSONArray(list));
        }
        if (path.equals("/users/logout")) {
            insert("logouts", new JSONObject());
            return ok("Logged out", null);
        }
        if (path.equals("/merchants/getChainStores.json")) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject m : stores(i(p, "chain_identifier", chain)))
                list.add(merchantItem(m, p));
            sort(list, "name", false);
            return ok("", new JSONArray(list));
        }
        if (path.equals("/merchants/getMerchants.json"))
            return ok("", page(findStores(p, chain, d(p, "range", 0)), p));
        if (path.equals("/merchants/getNearbyStores.json")) {
            p.put("order", "distance");
            List<JSONObject> list = findStores(p, chain, d(p, "range", 0.5));
            return ok(list.isEmpty() ? "No stores found in nearby areas" : "", page(list, p));
        }
        if (path.equals("/merchants/getMerchantInfo.json")) {
            JSONObject m = merchant(i(p, "id", 0));
            if (m == null)
                return fail("Merchant not found");
            JSONObject o = merchantItem(m, p);
            putStats(o, 44, m.getInt("id"));
            if (gallery(m).length() > 0)
                o.put("Gallery", gallery(m));
            return ok("", o);
        }
        if (path.equals("/merchants/getGalleryImages.json")) {
            JSONObject m = merchant(i(p, "merchant_id", chain));
            if (m == null)
                return fail("Merchant not found");
            JSONArray g = gallery(m), out = new JSONArray();
            for (int n = g.length() - 1; n >= 0; n--)
                out.put(g.get(n));
            return ok("", out);
        }
        if (path.equals("/merchant_followers/getFavoriteMerchants.json")) {
            JSONObject u = user(p);
            if (u == null)
                return fail("Please log in to see your favorites");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject f : rows("followers")) {
                JSONObject m = merchant(f.optInt("merchant_id"));
                if (f.optInt("user_id") == u.getInt("id") && m != null && classMatches(m, s(p, "category_class")))
                    list.add(merchantItem(m, p));
            }
            sort(list, "name", false);
            return ok(list.isEmpty() ? "No favorites yet" : "", new JSONArray(list));
        }
        if (path.equals("/merchant_followers/subscribe.json") || path.equals("/merchant_followers/unsubscribe.json")) {
            JSONObject u = user(p), m = merchant(i(p, "merchant_id", 0)), f = null;
            if (u == null)
                return fail("Please log in to manage your favorites");
            if (m == null)
                return fail("Store not found");
            for (JSONObject row : rows("followers"))
                if (row.optInt("user_id") == u.getInt("id") && row.optInt("merchant_id") == m.getInt("id"))
                    f = row;
            if (path.contains("unsubscribe")) {
                if (f == null)
                    return fail(m.optString("name") + " is not in your favorites");
                remove("followers", f);
                return ok(m.optString("name") + " removed from your favorites", null);
            }
            if (f != null)
                return fail("Already in your favorites");
            insert("followers", new JSONObject().put("user_id", u.getInt("id")).put("merchant_id", m.getInt("id")));
            return ok(m.optString("name") + " added to your favorites", null);
        }
        if (path.equals("/promotions/getPromotions.json")) {
            Set<Integer> ids = scope(i(p, "merchant_id", chain));
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject pr : rows("promotions"))
                if (ids.contains(pr.optInt("merchant_id")) && active(pr))
                    list.add(promotionItem(pr));
            sort(list, "valid_to", false);
            return ok(list.isEmpty() ? "No offers found" : "", page(list, p));
        }
        if (path.equals("/promotions/getPromotionDetails.json")) {
            JSONObject pr = find("promotions", "id", i(p, "id", 0));
            if (pr == null)
                return fail("Offer not found");
            JSONObject o = promotionItem(pr);
            putStats(o, 42, pr.getInt("id"));
            if (gallery(pr).length() > 0)
                o.put("Gallery", gallery(pr));
            JSONObject m = merchant(pr.optInt("merchant_id"));
            return ok("", o.put("Merchant", m == null ? new JSONObject() : merchantItem(m, p)));
        }
        if (path.equals("/products/getProducts.json")) {
            int merchantId = i(p, "merchant_id", chain);
            Set<Integer> ids = scope(merchantId);
            JSONObject m = merchant(merchantId);
            if (m != null && merchantItem(m, p).getInt("no_products") == 0)
                ids.add(m.optInt("retail_chain_id", merchantId)); // a store without its own list carries the chain's catalogue
            Map<String, List<JSONObject>> sections = new LinkedHashMap<String, List<JSONObject>>();
            for (JSONObject pr : rows("products"))
                if (ids.contains(pr.optInt("merchant_id"))) {
                    String section = pr.optString("section", "Products");
                    if (!sections.containsKey(section))
                        sections.put(section, new ArrayList<JSONObject>());
                    sections.get(section).add(productItem(pr));
                }
            JSONArray data = new JSONArray();
            for (Map.Entry<String, List<JSONObject>> e : sections.entrySet()) {
                sort(e.getValue(), "title", false);
                data.put(new JSONObject().put("section", e.getKey()).put("products", new JSONArray(e.getValue())));
            }
            return ok(data.length() == 0 ? "No products found" : "", data);
        }
        if (path.equals("/products/getProductDetails.json")) {
            JSONObject pr = find("products", "id", i(p, "id", 0));
            if (pr == null)
                return fail("Product not found");
            JSONObject o = productItem(pr), m = merchant(pr.optInt("merchant_id"));
            putStats(o, 45, pr.getInt("id"));
            o.put("Merchant", m == null ? new JSONObject() : merchantItem(m, p));
            if (gallery(pr).length() > 0)
                o.put("Gallery", gallery(pr));
            for (JSONObject promo : rows("promotions"))
                if (promo.optInt("promotion_type") == 36 && promo.optInt("product_id") == pr.getInt("id") && active(promo))
                    o.put("Promotion", pick(promo, "id", "promotion_title", "valid_from", "valid_to", "recipient_type"));
            return ok("", o);
        }
        if (path.equals("/merchants/flagMerchant.json") || path.equals("/promotions/flagPromotion.json")
                || path.equals("/products/flagProduct.json")) {
            int type = path.contains("Merchant") ? 44 : path.contains("Promotion") ? 42 : 45;
            JSONObject u = user(p), item = find(itemTable(type), "id", i(p, "id", i(p, "merchant_id", 0)));
            if (u == null)
                return fail("Please log in to report an issue");
            if (item == null)
                return fail("Item not found");
            if (s(p, "status") == null)
                return fail("Please choose an issue");
            insert("flags", new JSONObject().put("user_id", u.getInt("id")).put("item_type", type).put("item_id", item.getInt("id"))
                    .put("merchant_id", type == 44 ? item.getInt("id") : item.optInt("merchant_id")).put("status", i(p, "status", 0))
                    .putOpt("status_msg", s(p, "status_msg")));
            return ok("Thank you for reporting this issue", null);
        }
        if (path.equals("/reviews/getReviews.json")) {
            int type = i(p, "item_type", 0), id = i(p, "itemID", 0);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject rv : rows("reviews"))
                if (rv.optInt("item_type") == type && rv.optInt("item_id") == id) {
                    JSONObject u = find("users", "id", rv.optInt("user_id")), o = copy(rv);
                    if (u != null)
                        o.put("name", name(u)).putOpt("thumbnail_url", u.opt("thumbnail_url"));
                    list.add(o);
                }
            sort(list, "modified", true);
            if ("rating".equals(s(p, "order")))
                sort(list, "rating", true);
            return ok(list.isEmpty() ? "No reviews yet" : "", page(list, p));
        }
        if (path.equals("/reviews/getMyReview.json") || path.equals("/reviews/postReview.json")) {
            JSONObject u = user(p), mine = null;
            int type = i(p, "item_type", 0), id = i(p, "itemID", 0);
            if (u != null)
                for (JSONObject rv : rows("reviews"))
                    if (rv.optInt("user_id") == u.getInt("id") && rv.optInt("item_type") == type && rv.optInt("item_id") == id)
                        mine = rv;
            if (path.contains("getMyReview"))
                return ok("", mine == null ? new JSONObject() : copy(mine));
            if (u == null)
                return fail("Please log in to post a review");
            if (itemTable(type) == null || find(itemTable(type), "id", id) == null)
                return fail("Item not found");
            int rating = i(p, "rating", 0);
            if (s(p, "rating") != null && (rating < 1 || rating > 5))
                return fail("Rating must be from 1 to 5");
            if (mine == null)
                mine = insert("reviews", new JSONObject().put("user_id", u.getInt("id")).put("item_type", type).put("item_id", id));
            if (s(p, "rating") != null)
                mine.put("rating", rating);
            mine.putOpt("micro_review", s(p, "micro_review")).putOpt("detailed_review", s(p, "detailed_review")).put("modified", now());
            return ok("Thank you for your review", copy(mine));
        }
        if (path.equals("/messages/getMessages.json"))
            return getMessages(p);
        if (path.equals("/messages/addMessage.json"))
            return addMessage(r);
        if (path.equals("/updates/getUpdates.json") || path.equals("/recent_updates/getRecentUpdates.json")) {
            JSONObject u = user(p);
            Set<Integer> ids = new HashSet<Integer>();
            for (JSONObject f : rows("followers"))
                if (u != null && f.optInt("user_id") == u.getInt("id"))
                    ids.add(f.optInt("merchant_id"));
            if (ids.isEmpty())
                ids = scope(chain);
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject m : rows("messages"))
                if (m.optInt("message_type") == 96 && ids.contains(m.optInt("merchant_id")))
                    list.add(messageItem(m));
            sort(list, "created", true);
            if (path.contains("recent_updates"))
                return list.isEmpty() ? fail("No updates found")
                        : ok(list.get(0).getJSONObject("Merchant").optString("name") + ": " + list.get(0).optString("message"), null);
            return ok(list.isEmpty() ? "No updates found" : "", page(list, p));
        }

        // the remaining endpoints act for a user (GCM unregistering names none)
        JSONObject u = user(p);
        if (path.equals("/gcm_registrations/register.json") || path.equals("/gcm_registrations/unregister.json")) {
            String reg = s(p, "regID");
            if (reg == null)
                return fail("regID is missing");
            JSONObject row = find("gcm_registrations", "regID", reg);
            if (path.contains("unregister")) {
                if (row != null)
                    remove("gcm_registrations", row);
                return ok("Unregistered", null);
            }
            if (row == null)
                row = insert("gcm_registrations", new JSONObject().put("regID", reg));
            row.putOpt("appid", s(p, "appid")).put("user_id", u == null ? JSONObject.NULL : u.get("id"));
            return ok("Registered", null);
        }
        if (u == null)
            return path.matches("/(checkins|members|memberships|locofeeds|social_posts|user_settings)/.*") ? fail("Please log in first") : null;
        if (path.equals("/checkins/checkin.json")) {
            JSONObject m = merchant(i(p, "merchant_id", 0));
            if (m == null)
                return fail("This code is not a store of ours");
            JSONObject member = member(u, p, false), membership = null;
            insert("checkins", new JSONObject().put("user_id", u.getInt("id")).put("merchant_id", m.getInt("id"))
                    .putOpt("latitude", s(p, "latitude")).putOpt("longitude", s(p, "longitude")).putOpt("reward_program", s(p, "RewardProgram")));
            for (JSONObject ms : rows("memberships"))
                if (member != null && ms.optInt("member_id") == member.getInt("id") && ms.optInt("merchant_id") == m.getInt("id"))
                    membership = ms;
            String text = "You checked in at " + m.optString("name") + ".";
            if (membership == null && m.optInt("checkin_reward_rate") > 0)
                text += " Become a member to earn " + m.optInt("checkin_reward_rate") + " points per check-in.";
            return ok("Checked in", text);
        }
        if (path.equals("/members/addMember.json"))
            return ok("Welcome to our rewards program", copy(member(u, p, true)));
        if (path.equals("/members/associateUseridWithMember.json")) {
            JSONObject m = s(p, "card_number") != null ? find("members", "card_number", s(p, "card_number"))
                    : s(p, "mobile") != null ? find("members", "mobile", s(p, "mobile")) : null;
            if (m == null)
                return fail("No member found");
            m.put("user_id", u.getInt("id"));
            return ok("Your card is linked", m.getInt("card_number"));
        }
        if (path.equals("/memberships/addMembership.json")) {
            JSONObject m = merchant(i(p, "merchant_id", 0)), member = member(u, p, true);
            if (m == null)
                return fail("Store not found");
            for (JSONObject ms : rows("memberships"))
                if (ms.optInt("member_id") == member.getInt("id") && ms.optInt("merchant_id") == m.getInt("id"))
                    return fail("Already a member");
            insert("memberships", new JSONObject().put("member_id", member.getInt("id")).put("merchant_id", m.getInt("id"))
                    .put("status", 81).put("member_since", now()).put("balance_points", 0));
            return ok("You are now a member of " + m.optString("name"), null);
        }
        if (path.equals("/locofeeds/postFeedback.json")) {
            JSONObject m = merchant(i(p, "merchant_id", 0));
            if (m == null)
                return fail("Store not found");
            insert("feedbacks", new JSONObject().put("user_id", u.getInt("id")).put("merchant_id", m.getInt("id"))
                    .putOpt("comment", s(p, "comment")).putOpt("items", s(p, "items"))
                    .putOpt("ratings", nested(p, "Rating")).putOpt("purchases", nested(p, "Purchase")));
            return ok("Thank you for your feedback on " + m.optString("name"), null);
        }
        if (path.equals("/social_posts/updateSocialPostInfo.json")) {
            insert("social_posts", new JSONObject().put("user_id", u.getInt("id")).put("merchant_id", i(p, "merchant_id", 0))
                    .put("item_type", i(p, "item_type", 0)).put("item_id", i(p, "itemID", 0))
                    .put("social_media_type", i(p, "social_media_type", 0)).putOpt("reward_program", s(p, "RewardProgram")));
            return ok("Shared", "Thanks for sharing with your friends.");
        }
        if (path.equals("/user_settings/editFacebookSettings.json") || path.equals("/user_settings/editTwitterSettings.json")) {
            for (Iterator<String> it = p.keys(); it.hasNext();) {
                String k = it.next();
                if (s(p, k) != null && !k.equals("id"))
                    u.put(k, s(p, k));
            }
            u.put("modified", now());
            JSONObject member = member(u, p, false);
            return ok("Settings saved", member == null ? 0 : member.getInt("card_number"));
        }
        return null;
    }

    // ---- Twitter (the stand-in account the OAuth flow signs in) ----

    synchronized JSONObject twitterUser() throws Exception {
        JSONObject t = copy(settings.getJSONObject("twitter_user"));
        // followers_count, friends_count and protected are fixed at 12, 30 and false in this stub,
        // and profile_image_url always points at this server, whereas Twitter reports the
        // account's own follower and friend counts, privacy setting and profile image;
        // statuses_count here is simply the number of rows in the tweets table, whatever token
        // posted them.
        return t.put("id_str", t.get("id").toString()).put("protected", false).put("followers_count", 12).put("friends_count", 30)
                .put("statuses_count", rows("tweets").size()).put("lang", "en").put("profile_image_url", baseUrl + "/images/twitter-user.png");
    }

    synchronized JSONObject tweet(String text, String token) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Any text is stored and answered in this stub, with no length limit and no check for a
        // repeat of an earlier tweet, unlike Twitter, which rejects an over-length or duplicate
        // status with an error; the token is only recorded with the row, never checked.
        JSONObject row = insert("tweets", new JSONObject().put("text", text).put("token", token)
                .put("screen_name", settings.getJSONObject("twitter_user").optString("screen_name")));
        // The tweet id is 500000000 plus the stored row id (the third stored tweet gets 500000003)
        // and source is always "web", unlike Twitter, whose ids are its own large generated
        // numbers and whose source names the application that posted the tweet.
        return new JSONObject().put("id", 500000000L + row.getInt("id")).put("id_str", Long.toString(500000000L + row.getInt("id")))
                .put("text", text).put("created_at", f.format(new Date())).put("source", "web").put("truncated", false)
                .put("favorited", false).put("retweeted", false).put("retweet_count", 0).put("user", twitterUser());
    }
}
