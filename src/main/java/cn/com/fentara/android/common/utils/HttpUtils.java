/*
 * Wraps HttpURLConnection for form requests, plain-text fetches, file downloads and a cache keyed
 * by URL. Each call opens its own connection through open and disconnects it when done. Cached
 * copies live in cacheDir under the hex MD5 of the URL, so cacheDir has to be set before any cache
 * method runs. A cached copy is judged fresh by its modification time, which download renews by
 * writing a temporary file and renaming it into place.
 */
package cn.com.fentara.android.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP 工具类：请求、下载和按 URL 缓存
 */
public class HttpUtils {
	/** 缓存目录，由 FentaraBrowser 设置 */
	public static File cacheDir;

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * 一次 HTTP 请求及其应答
	 */
	public static class HttpMessage {
		private String url;
		// 0 GET, 1 POST
		private int requestMethod = 0;
		/**
		 * LinkedHashMap keeps insertion order, so parameters are sent in the order they were
		 * added. Adding a name again replaces its value but keeps its first position.
		 */
		private Map<String, String> parameters = new LinkedHashMap<String, String>();
		/**
		 * Sent as a single Cookie header of name=value pairs joined by "; ", with no encoding
		 * applied.
		 */
		private Map<String, String> cookies = new LinkedHashMap<String, String>();
		private String responseString;

		public void setUrl(String url) {
			this.url = url;
		}

		public void setRequestMethod(int requestMethod) {
			this.requestMethod = requestMethod;
		}

		public void addRequestParameter(String name, String value) {
			parameters.put(name, value);
		}

		public void addRequestCookie(String name, String value) {
			cookies.put(name, value);
		}

		public String getResponseString() {
			return responseString;
		}
	}

	/**
	 * Fills in and returns the same message object. Keys and values are URL-encoded as UTF-8, and
	 * a null value becomes an empty string. For example, {q: "a b", p: null} becomes q=a+b&p=.
	 */
	public static HttpMessage invoke(HttpMessage message) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : message.parameters.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		String url = message.url;
		if (message.requestMethod == 0 && form.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + form;
		}
		HttpURLConnection con = open(url);
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> entry : message.cookies.entrySet()) {
			cookie.append(cookie.length() > 0 ? "; " : "").append(entry.getKey()).append('=').append(entry.getValue());
		}
		if (cookie.length() > 0) {
			con.setRequestProperty("Cookie", cookie.toString());
		}
		// The body is written before getResponseCode, because that call sends the request.
		if (message.requestMethod == 1) {
			post(con, form.toString());
		}
		try {
			// 非 200 应答时 responseString 为 null
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// readTextInputStream closes the stream and decodes the body as UTF-8, whatever
				// charset the server declares.
				message.responseString = FileUtils.readTextInputStream(con.getInputStream());
			}
		} finally {
			con.disconnect();
		}
		return message;
	}

	/**
	 * 取得 URL 对应的文件：缓存未过期且不强制刷新时用缓存，否则下载到缓存
	 */
	public static File downloadWithCache(String url, int type, int expireSeconds, boolean update) throws IOException {
		File file = getCacheFile(url);
		// With update true the file is always downloaded. expireSeconds is widened to long before
		// multiplying, so a large value cannot overflow int; for example, 3600 gives 3,600,000 ms.
		if (!update && file.exists() && System.currentTimeMillis() - file.lastModified() < expireSeconds * 1000L) {
			return file;
		}
		// If the download fails, it throws and leaves the old cached copy in place, since new data
		// goes to a temporary file first.
		download(url, file, false);
		return file;
	}

	/**
	 * 取得缓存文件，不论是否过期；没有缓存时返回 null
	 */
	public static File getCacheIgnoreExpire(String url) throws IOException {
		File file = getCacheFile(url);
		return file.exists() ? file : null;
	}

	/**
	 * Unlike invoke, any status other than 200 throws IOException instead of giving a null result.
	 */
	public static String invokeText(String url) throws IOException {
		HttpURLConnection con = open(url);
		try {
			return FileUtils.readTextInputStream(check(con));
		} finally {
			con.disconnect();
		}
	}

	public static void download(String url, File file, boolean append) throws IOException {
		HttpURLConnection con = open(url);
		try {
			InputStream in = check(con);
			// Missing parent directories are created, so a fresh cacheDir works.
			file.getParentFile().mkdirs();
			// The thread id goes into the temporary name, so two threads downloading the same URL
			// write separate files. The rename then puts the finished file in place in one step.
			File temp = new File(file.getAbsolutePath() + "." + Thread.currentThread().getId() + ".tmp");
			FileUtils.copy(in, new FileOutputStream(temp));
			// If the rename fails, the temporary file is removed and the call throws.
			if (!temp.renameTo(file)) {
				temp.delete();
				throw new IOException("cannot write " + file);
			}
		} finally {
			con.disconnect();
		}
	}

	/**
	 * 发送数据（data 为空时只请求），返回是否成功
	 */
	public static boolean sendData(String url, String data) {
		try {
			HttpURLConnection con = open(url);
			try {
				// A null data sends a plain GET, while an empty string still POSTs an empty body.
				if (data != null) {
					post(con, data);
				}
				return con.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static File getCacheFile(String url) throws IOException {
		try {
			// MD5 of the URL's UTF-8 bytes, written as 32 lowercase hex digits. %02x prints a
			// negative byte as its unsigned two-digit form.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			StringBuilder name = new StringBuilder();
			for (byte b : md5.digest(url.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b));
			}
			return new File(cacheDir, name.toString());
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		return con;
	}

	private static void post(HttpURLConnection con, String data) throws IOException {
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		// The body is encoded in UTF-8 to match this header and the encoding used in invoke.
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		out.write(data.getBytes("UTF-8"));
		out.close();
	}

	private static InputStream check(HttpURLConnection con) throws IOException {
		int code = con.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " " + con.getURL());
		}
		return con.getInputStream();
	}
}
