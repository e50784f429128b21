// Stand-in for the app's backend (an outside server, not part of the app): one small HTTP server on the
// JDK's com.sun.net.httpserver, listening on 127.0.0.1 only. It serves every app path at "/<path>" and
// "/user/<path>" (Backend answers them from its in-memory store), generated PNGs under /images/, uploaded
// files under /uploads/, and the Twitter OAuth and REST paths that twitter4j 3.0.6 calls, under /twitter/.
// Run it alone with: java standin.StandInServer <port>  (from the project root, or -Dstandin.seed=<file>).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

    private final HttpServer server;
    private final Backend backend;
    /** Twitter request tokens: token -> {secret, callback, verifier}. */
    private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
    private final Random random = new Random();

    private StandInServer(int port) throws Exception {
        backend = new Backend(System.getProperty("standin.seed", "stubs/server/standin/seed.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> serve(exchange));
        server.start();
        backend.baseUrl = baseUrl();
    }

    /** Starts a server on the port (0 = any free port), seeded from the seed file. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (Exception e) {
            throw new RuntimeException("stand-in server did not start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored rows of a kind (a copy): installations, users, members, reviews, messages, tweets... */
    public JSONArray table(String name) {
        try {
            return backend.table(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Empties a kind, e.g. clear("messages") for a merchant without updates. */
    public void clear(String name) {
        backend.clear(name);
    }

    /** Puts back a kind's rows, e.g. the copy table() gave before a test emptied it with clear. */
    public void restore(String name, JSONArray rows) {
        backend.restore(name, rows);
    }

    /** The twitter4j.* system properties that point twitter4j at this server (consumer key/secret left unset). */
    public Properties twitterProperties() {
        String b = baseUrl() + "/twitter/";
        Properties t = new Properties();
        t.setProperty("twitter4j.restBaseURL", b + "1.1/");
        t.setProperty("twitter4j.oauth.requestTokenURL", b + "oauth/request_token");
        t.setProperty("twitter4j.oauth.authorizationURL", b + "oauth/authorize");
        t.setProperty("twitter4j.oauth.accessTokenURL", b + "oauth/access_token");
        t.setProperty("twitter4j.oauth.authenticationURL", b + "oauth/authenticate");
        return t;
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/user/"))
                path = path.substring(5);
            Backend.Req r = parse(ex);
            if (path.startsWith("/images/")) {
                reply(ex, 200, "image/png", png(path));
            } else if (path.startsWith("/uploads/")) {
                byte[] data = backend.upload(path);
                reply(ex, data == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "image/jpeg", data == null ? new byte[0] : data);
            } else if (path.startsWith("/twitter/")) {
                twitter(ex, path.substring(8), r.p);
            } else {
                JSONObject out = backend.handle(path, r);
                if (out == null)
                    replyJson(ex, 404, Backend.fail("Unknown path " + path));
                else
                    replyJson(ex, 200, out);
            }
        } catch (Exception e) {
            try {
                replyJson(ex, 500, Backend.fail("Server error: " + e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Replies with JSON, making the relative image paths of the store absolute with this server's base URL. */
    private void replyJson(HttpExchange ex, int status, Object json) throws Exception {
        String text = json.toString().replaceAll("(\"\\w*_url\":\")\\\\?/", "$1" + baseUrl().replace("/", "\\\\/") + "\\\\/");
        reply(ex, status, "application/json; charset=UTF-8", text.getBytes("UTF-8"));
    }

    private static void replyText(HttpExchange ex, int status, String text) throws IOException {
        reply(ex, status, "text/plain; charset=UTF-8", text.getBytes("UTF-8"));
    }

    /** Query string and body (JSON, form or multipart) merged into one parameter object; bare keys are left out. */
    private static Backend.Req parse(HttpExchange ex) throws Exception {
        Backend.Req r = new Backend.Req();
        form(r.p, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        String text = new String(body, "UTF-8").trim();
        if (type.startsWith("multipart/form-data")) {
            multipart(r, body, ex.getRequestHeaders().getFirst("Content-Type").replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else if (text.startsWith("{")) {
            merge(r.p, new JSONObject(text));
        } else {
            JSONObject f = new JSONObject();
            form(f, text);
            if (f.length() == 1 && f.optString(f.keys().next()).startsWith("{"))
                f = new JSONObject(f.optString(f.keys().next()));
            merge(r.p, f);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find())
                r.p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return r;
    }

    private static void form(JSONObject p, String s) throws Exception {
        if (s == null)
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && eq < pair.length() - 1)
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void merge(JSONObject p, JSONObject from) throws Exception {
        for (Iterator<String> it = from.keys(); it.hasNext();) {
            String k = it.next();
            if (Backend.s(from, k) != null)
                p.put(k, from.get(k));
        }
    }

    private static void multipart(Backend.Req r, byte[] body, String boundary) throws Exception {
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2, next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next)
                break;
            String headers = new String(body, start, headerEnd - start, "UTF-8");
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = header(headers, "(?:^|[;\\s])name=\"([^\"]*)\""), file = header(headers, "filename=\"([^\"]*)\"");
            if (name != null && file != null) {
                r.files.put(name, data);
                r.fileTypes.put(name, header(headers, "(?i)Content-Type:\\s*([^\\r\\n;]+)"));
            } else if (name != null && data.length > 0) {
                r.p.put(name, new String(data, "UTF-8"));
            }
            pos = next;
        }
    }

    private static String header(String headers, String regex) {
        Matcher m = Pattern.compile(regex).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer: for (int n = from; n <= a.length - b.length; n++) {
            for (int k = 0; k < b.length; k++)
                if (a[n + k] != b[k])
                    continue outer;
            return n;
        }
        return -1;
    }

    /** A small solid PNG whose colour comes from the name, so each image path loads a picture. */
    static byte[] png(String name) throws IOException {
        int w = 64, h = 64, rgb = name.hashCode();
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int o = y * (1 + 3 * w) + 1 + 3 * x, shade = (x + y) / 4;
                raw[o] = (byte) (0x40 + ((rgb >> 16) & 0x7f) + shade);
                raw[o + 1] = (byte) (0x40 + ((rgb >> 8) & 0x7f) + shade);
                raw[o + 2] = (byte) (0x40 + (rgb & 0x7f) + shade);
            }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(zipped);
        z.write(raw);
        z.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeInt(w);
        new DataOutputStream(ihdr).writeInt(h);
        ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---- Twitter: OAuth 1.0a token exchange and the two REST calls the app makes ----

    private void twitter(HttpExchange ex, String path, JSONObject p) throws Exception {
        String token = Backend.s(p, "oauth_token");
        if (path.equals("/oauth/request_token")) {
            String t = "rt" + Long.toHexString(random.nextLong()), secret = "rs" + Long.toHexString(random.nextLong());
            synchronized (requestTokens) {
                requestTokens.put(t, new String[] { secret, Backend.s(p, "oauth_callback"), null });
            }
            replyText(ex, 200, "oauth_token=" + t + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
            String[] t;
            synchronized (requestTokens) {
                t = token == null ? null : requestTokens.get(token);
            }
            if (t == null) {
                replyText(ex, 401, "Unknown request token");
                return;
            }
            // The verifier is issued as soon as this path is requested, with no sign-in or
            // approval step, unlike Twitter, whose authorize and authenticate pages ask the user
            // to sign in and grant access first; for an "oob" or absent callback this stub returns
            // the verifier as plain text, where Twitter shows an oob user a PIN on its page.
            t[2] = "v" + Long.toHexString(random.nextLong());
            if (t[1] == null || t[1].equals("oob")) {
                replyText(ex, 200, "oauth_verifier=" + t[2]);
                return;
            }
            ex.getResponseHeaders().set("Location", t[1] + (t[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + t[2]);
            reply(ex, 302, "text/plain", new byte[0]);
        } else if (path.equals("/oauth/access_token")) {
            String[] t;
            synchronized (requestTokens) {
                t = token == null ? null : requestTokens.get(token);
                if (t != null && t[2] != null && t[2].equals(Backend.s(p, "oauth_verifier")))
                    requestTokens.remove(token);
                else
                    t = null;
            }
            if (t == null) {
                replyText(ex, 401, "Invalid request token or verifier");
                return;
            }
            // Every access token goes to the one account that backend.twitterUser() returns, and
            // the token and secret are random values that are never stored, unlike Twitter, which
            // issues them for the account that approved the request and checks them on later
            // calls.
            JSONObject user = backend.twitterUser();
            replyText(ex, 200, "oauth_token=" + user.get("id") + "-" + Long.toHexString(random.nextLong()) + "&oauth_token_secret="
                    + Long.toHexString(random.nextLong()) + "&user_id=" + user.get("id") + "&screen_name=" + user.getString("screen_name"));
        } else if (token == null) {
            // Only the presence of oauth_token is checked here, so any token value and any OAuth
            // signature are accepted, unlike Twitter, which verifies each request's signature
            // against the consumer and token secrets and answers 401 when the check fails.
            replyJson(ex, 401, new JSONObject("{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token\"}]}"));
        } else if (path.equals("/1.1/account/verify_credentials.json")) {
            replyJson(ex, 200, backend.twitterUser());
        } else if (path.equals("/1.1/statuses/update.json") && Backend.s(p, "status") != null) {
            replyJson(ex, 200, backend.tweet(Backend.s(p, "status"), token));
        } else {
            replyJson(ex, 404, new JSONObject("{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}"));
        }
    }
}
