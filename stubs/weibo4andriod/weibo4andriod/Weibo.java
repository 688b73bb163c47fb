/*
 * Posts a status, alone or with a picture, to the service whose base URL comes from the
 * weibo4j.baseURL system property, sending the token and secret as plain form fields, so setToken
 * must run first or the encoding fails on null. A non-200 reply or unparsable JSON throws
 * WeiboException with the HTTP code, and an I/O error one with code -1.
 */
package weibo4andriod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Stand-in for the weibo4andriod microblog SDK: only the members the app calls. It posts to the
 * microblog endpoints of the stand-in server, whose base URL is the system property
 * weibo4j.baseURL (default http://localhost:8780/weibo/).
 */
public class Weibo {
	public static String CONSUMER_KEY = "fentara-browser";
	public static String CONSUMER_SECRET = "fentara-browser-secret";

	private String token;
	private String secret;

	public void setToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public Status updateStatus(String status) throws WeiboException {
		try {
			String form = "status=" + URLEncoder.encode(status, "UTF-8") + "&oauth_token=" + URLEncoder.encode(token, "UTF-8")
					+ "&oauth_token_secret=" + URLEncoder.encode(secret, "UTF-8");
			return send("statuses/update", "application/x-www-form-urlencoded; charset=UTF-8", form.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new WeiboException(e.getMessage(), -1);
		}
	}

	/**
	 * @param status
	 *            URL-encoded text
	 */
	public Status uploadStatus(String status, File file) throws WeiboException {
		try {
			String boundary = "----weibo4andriod" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			writePart(body, boundary, "status", null, URLDecoder.decode(status, "UTF-8").getBytes("UTF-8"));
			writePart(body, boundary, "oauth_token", null, token.getBytes("UTF-8"));
			writePart(body, boundary, "oauth_token_secret", null, secret.getBytes("UTF-8"));
			writePart(body, boundary, "pic", file.getName(), readFile(file));
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			return send("statuses/upload", "multipart/form-data; boundary=" + boundary, body.toByteArray());
		} catch (IOException e) {
			throw new WeiboException(e.getMessage(), -1);
		}
	}

	private Status send(String path, String contentType, byte[] body) throws IOException, WeiboException {
		String base = System.getProperty("weibo4j.baseURL", "http://localhost:8780/weibo/");
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", contentType);
		con.setRequestProperty("X-Consumer-Key", System.getProperty("weibo4j.oauth.consumerKey", CONSUMER_KEY));
		OutputStream out = con.getOutputStream();
		out.write(body);
		out.close();
		int code = con.getResponseCode();
		InputStream in = code == 200 ? con.getInputStream() : con.getErrorStream();
		String text = in == null ? "" : new String(readAll(in), "UTF-8");
		con.disconnect();
		if (code != 200) {
			throw new WeiboException(text, code);
		}
		try {
			return new Status(new JSONObject(text).optString("text"));
		} catch (org.json.JSONException e) {
			throw new WeiboException(text, code);
		}
	}

	private static void writePart(OutputStream out, String boundary, String name, String fileName, byte[] data) throws IOException {
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n";
		out.write(head.getBytes("UTF-8"));
		out.write(data);
		out.write("\r\n".getBytes("UTF-8"));
	}

	private static byte[] readFile(File file) throws IOException {
		return readAll(new FileInputStream(file));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
