package com.talnotia.neerus.util;

import android.content.Context;
import android.util.Log;

import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Process-wide HTTP helper. Callers build complete URLs and run it off the UI thread; it is safe to
 * call from several threads at once. A network failure gives null, as every caller expects.
 */
public class NetworkHandler {

	private static final String DEBUG_TAG = "NetworkHandler";
	private static final int TIMEOUT = 30000;
	private static NetworkHandler instance = new NetworkHandler();

	/** How postData sends its body: a JSONObject as JSON, or a MultipartEntity as a multipart form. */
	public enum DataType {
		DATA_TYPE_JSON_OBJECT,
		DATA_TYPE_MULTI_PART_FORM
	}

	private NetworkHandler() {
	}

	public static NetworkHandler getInstance() {
		return instance;
	}

	/** GETs the URL and returns the reply text, or null on failure. */
	public String getData(Context ctx, String url) {
		return send(url, null, null);
	}

	/** POSTs body (a JSONObject or a MultipartEntity, as type says) and returns the reply text, or null on failure. */
	public String postData(Context ctx, String url, Object body, DataType type) {
		return send(url, body, type);
	}

	private String send(String url, Object body, DataType type) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("User-Agent", AppConstant.USER_AGENT);
			if (type != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream out;
				if (type == DataType.DATA_TYPE_MULTI_PART_FORM) {
					MultipartEntity entity = (MultipartEntity) body;
					conn.setRequestProperty("Content-Type", entity.getContentType());
					out = conn.getOutputStream();
					entity.writeTo(out);
				} else {
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					out = conn.getOutputStream();
					out.write(((JSONObject) body).toString().getBytes("UTF-8"));
				}
				out.close();
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) != -1;)
				reply.write(buffer, 0, n);
			return reply.toString("UTF-8");
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "request failed: " + url, e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
