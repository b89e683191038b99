/*
 * Fetches URLs with GET through one shared Apache HTTP client and returns the body as bytes, a
 * stream or a string, unpacking gzip or deflate bodies. Every public getter goes through
 * getByteArray, which retries once on any failure except a 404. That calls download, which on the
 * main thread runs the request on a DownloadThread and joins it, and on other threads calls
 * DownloadThread.download directly. A one-shot cookie and a Basic auth flag sit in static fields
 * that the request reads and clears, so the with-cookie and with-auth calls set them just before
 * their request. Parameter holds name/value pairs, with files and images held as input streams.
 */
package com.veldatro.android.lib.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HTTP {

	public static class Parameter {

		public String name, filename;

		public Object value;

		/**
		 * Numbers are stored as their String.valueOf text, so 2.5 becomes "2.5" and a whole 3.0
		 * becomes "3.0".
		 */
		public Parameter(String name, double value) {

			this.name = name;
			this.value = String.valueOf(value);
		}

		/**
		 * The file is opened at once, so a missing file fails here with FileNotFoundException. A
		 * null file leaves filename and value null.
		 */
		public Parameter(String name, File file) throws FileNotFoundException {

			this.name = name;

			if (file != null) {

				this.filename = file.getPath();
				this.value = new FileInputStream(file);
			}
		}

		/**
		 * Scales the image down to maxSize with the AQuery resize helper, re-encodes it as JPEG at
		 * quality 80 and keeps the bytes in memory. The filename keeps the source path, and a null
		 * image leaves both fields null.
		 */
		public Parameter(String name, File image, int maxSize) throws Exception {

			this.name = name;

			if (image != null) {

				Bitmap resizedBitmap = BitmapAjaxCallback.getResizedImage(
						image.getAbsolutePath(), null, maxSize, true, 0);
				ByteArrayOutputStream resizedOutputStream = new ByteArrayOutputStream();
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
						resizedOutputStream);
				resizedOutputStream.close();
				ByteArrayInputStream resizedInputStream = new ByteArrayInputStream(
						resizedOutputStream.toByteArray());

				this.filename = image.getPath();
				this.value = resizedInputStream;
			}
		}

		public Parameter(String name, int value) {

			this.name = name;
			this.value = String.valueOf(value);
		}

		public Parameter(String name, long value) {

			this.name = name;
			this.value = String.valueOf(value);
		}

		public Parameter(String name, String filename, InputStream inputStream) {

			this.name = name;
			this.filename = filename;
			this.value = inputStream;
		}

		public Parameter(String name, String value) {

			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {

			// Renders as name=value, for example "page=3"; a null value prints as "null".
			return String.format("%s=%s", this.name, String.valueOf(value));
		}
	}

	private static final int MAX_TOTAL_CONNECTIONS = 10;
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	private static final String CHARSET = "UTF-8";
	private static final String LOG_SOURCE = "HTTP";

	private static DefaultHttpClient client;
	private static DownloadThread thread;
	private static String cookie;
	private static boolean useAuth = false;

	static {

		// Configures the one shared client: HTTP/1.1, UTF-8 content charset, no Expect:
		// 100-continue handshake, 10 s to connect, 15 s of socket silence before a read fails, and
		// at most 10 pooled connections.
		HttpParams parameters = new BasicHttpParams();

		HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(parameters, CHARSET);
		HttpProtocolParams.setUseExpectContinue(parameters, false);
		HttpConnectionParams.setConnectionTimeout(parameters,
				CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(parameters, READ_TIMEOUT);
		ConnManagerParams.setMaxTotalConnections(parameters,
				MAX_TOTAL_CONNECTIONS);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// A thread-safe connection manager lets worker threads and background callers use this one
		// client at the same time.
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				parameters, schReg);

		client = new DefaultHttpClient(conMgr, parameters);
	}

	/**
	 * On the main thread the request goes to a worker because Android refuses network I/O there,
	 * yet the caller still blocks until the worker ends.
	 */
	private static byte[] download(URL url) throws Exception {

		if (isMainThread()) {

			// we have to wait for the thread, or the application will exit
			// right here, because the main thread will die even while waiting
			// for
			// connection with a child thread
			if (thread != null) {

				// An earlier worker still held in the static field is waited for before a new one
				// replaces it.
				thread.join();
			}

			thread = new DownloadThread(url);
			try {
				thread.start();
				thread.join();
				// The worker's fields are read after join, which makes its writes visible to this
				// thread.
				byte[] result = thread.result;

				if (thread.exception != null) {
					throw thread.exception;
				}
				return result;
			} finally {
				// cleanup reference
				thread = null;

			}
		} else {
			return DownloadThread.download(url);
		}

	}

	private static boolean isMainThread() {
		// The current thread counts as main when its id matches the main looper's thread.
		long mainId = Looper.getMainLooper().getThread().getId();
		long cId = Thread.currentThread().getId();
		return mainId == cId;
	}

	/**
	 * A 404 (Resources.NotFoundException) is logged and rethrown at once. Any other failure is
	 * logged and the request is sent once more, and a second failure is rethrown. For example, a
	 * socket timeout followed by a success returns the second response.
	 */
	public static byte[] getByteArray(URL url) throws Exception {

		byte[] response;
		// The one-shot cookie and auth header are sent again with the retry.
		String retryCookie = cookie;
		boolean retryAuth = useAuth;
		try {

			response = download(url);
		} catch (Resources.NotFoundException e) {

			Log.warn(LOG_SOURCE, "download", "%s ... not found!",
					url.toString());
			throw e;
		} catch (Exception wasConnectionException) {

			Log.warn(LOG_SOURCE, "download", "%s ... %s! retrying ...",
					url.toString(), wasConnectionException.toString());
			try {

				// automatic retry
				cookie = retryCookie;
				useAuth = retryAuth;
				response = download(url);
			} catch (Exception wasConnectionException2) {

				Log.error(LOG_SOURCE, "download", "%s ... %s!",
						url.toString(), wasConnectionException2.toString());
				throw wasConnectionException2;
			}
		}

		return response;

	}

	public static InputStream getBufferedStream(URL url) throws Exception {

		return new ByteArrayInputStream(getByteArray(url));
	}

	public static String getString(URL url) throws Exception {

		// Decodes with the platform default charset, not any charset the response declares.
		return new String(getByteArray(url));
	}

	/**
	 * True only when the body starts with prefix. Any failure, including a 404 or a failed retry,
	 * gives false instead of throwing.
	 */
	public static boolean checkString(URL url, String prefix) {

		boolean check = false;
		try {

			String syncCheck = getString(url);
			if (syncCheck == null) {

				throw new IOException();
			}

			check = syncCheck.startsWith(prefix);
		} catch (Exception e) {
		}

		return check;
	}

	public static List<Cookie> getCookies(String url) throws Exception {

		// The body is discarded. The request is made so its Set-Cookie headers reach the client's
		// cookie store, which also holds cookies from every earlier request through this shared
		// client.
		getByteArray(new URL(url));

		return client.getCookieStore().getCookies();
	}

	public static byte[] getByteArrayWithCookie(URL url, String cookie)
			throws Exception {

		// Static and one-shot: download sends it with the next request (and its retry) and then
		// clears it.
		HTTP.cookie = cookie;
		return getByteArray(url);
	}

	public static byte[] getByteArrayWithAuth(URL url) throws Exception {

		// The request that sends the header clears this flag, and getByteArray restores it for its
		// retry.
		HTTP.useAuth = true;
		return getByteArray(url);
	}

	/**
	 * Worker that runs one request off the main thread and keeps either its result or its
	 * exception for the thread that joins it.
	 */
	private static class DownloadThread extends Thread {

		private URL url;

		public byte[] result;
		public Exception exception;

		public DownloadThread(URL url) {

			this.url = url;
		}

		@Override
		public void run() {

			try {

				result = download(url);
			} catch (Exception e) {

				// Exceptions cannot cross threads, so it is stored for HTTP.download to rethrow
				// after join.
				this.exception = e;
				this.result = null;
			}
		}

		public static byte[] download(URL url) throws Exception {
			
			long timer = Log.startTimerSafe();
			
			HttpGet request = new HttpGet(url.toString());
			// Asks for compressed bodies; the 200 branch undoes whichever of the two encodings the
			// server picks.
			request.setHeader("Accept-Encoding", "gzip, deflate");
			request.setHeader("User-Agent", "Android");

			if (cookie != null) {

				request.setHeader("Cookie", cookie);
				// Cleared at once so the cookie goes with this request only.
				cookie = null;
			}

			if (useAuth) {

				// Basic credentials: the fixed user:password string in Base64 on one line
				// (NO_WRAP), as a header needs.
				request.setHeader("Authorization",
						"Basic "
								+ Base64.encodeToString("USERNAME:PASSWORD"
										.getBytes(), Base64.NO_WRAP));
				useAuth = false;
			}

			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();

			if (entity == null) {

				// A missing entity becomes an IOException, so getByteArray retries it like a
				// network error.
				throw new IOException("Empty response");
			}

			// An unread error body would keep its connection from the pool.
			if (response.getStatusLine().getStatusCode() != 200) {
				entity.consumeContent();
			}

			switch (response.getStatusLine().getStatusCode()) {

			case 200:
				Header encoding = response
						.getFirstHeader("Content-Encoding");
				String contentEncoding = null;
				if (encoding != null) {

					contentEncoding = encoding.getValue();
				}

				InputStream input = response.getEntity().getContent();
				if (contentEncoding != null
						&& contentEncoding.equalsIgnoreCase("gzip")) {

					input = new GZIPInputStream(input);
				} else if (contentEncoding != null
						&& contentEncoding.equalsIgnoreCase("deflate")) {

					// HTTP's deflate is zlib-wrapped deflate data.
					input = new InflaterInputStream(input, new Inflater());
				}

				byte[] result = AQUtility.toBytes(input);
				// Size is logged in whole kilobytes: 1536 bytes is 1.5, which rounds to 2.
				Log.stopTimerSafe(timer, LOG_SOURCE, "download", "%s ... %dkb", url.toString(), Math.round(result.length / 1024.0));
				
				return result;

			case 404:
				// Mapped to Resources.NotFoundException, the one failure that getByteArray does
				// not retry.
				throw new Resources.NotFoundException();

			case 401:
				throw new UnauthorizedException();

			case 500:
				throw new InternalServerException();

			// Any other code, such as 204 or 403, ends in UnknownResponseException carrying that
			// code.
			default:
				throw new UnknownResponseException(response.getStatusLine()
						.getStatusCode());
			}
		}
	}
}
