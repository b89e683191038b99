/*
 * Tests the library's HTTP helper against a JDK HttpServer on a free loopback port, started once
 * for the class. The handler counts hits per path and chooses the status, body and headers by
 * path, so each test picks its behaviour through the URL alone. The tests cover decompression, a
 * single retry, status codes mapped to exception types, cookie and Basic auth headers that apply
 * to one call only, the cookie store, checkString, and use from a background thread. The counts
 * are never reset between tests, so count assertions only use paths that a single test requests.
 */
package com.veldatro.android.lib.utils;

import static org.junit.Assert.*;

import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's HTTP against a small server on 127.0.0.1; the test thread is Robolectric's main thread. */
@RunWith(RobolectricTestRunner.class)
public class HTTPTest {

	private static HttpServer server;
	/**
	 * A concurrent map, because the server's dispatcher thread updates it while the test thread
	 * reads it.
	 */
	private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 asks the system for any free port, and url() reads the chosen port back; a
		// backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HTTPTest::handle);
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		// The count includes this request, so the first request to a path sees 1.
		int hit = hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		byte[] body = "hello".getBytes();
		int status = 200;
		switch (path) {
		// The first request fails with 503 and every later one gets 200, which lets the client's
		// retry succeed.
		case "/flaky": status = hit == 1 ? 503 : 200; break;
		case "/broken": status = 500; break;
		case "/missing": status = 404; break;
		case "/secret": status = 401; break;
		case "/teapot": status = 418; break;
		// No break, so after the status is chosen the body is built exactly as for /headers.
		case "/flakyheaders": status = hit == 1 ? 503 : 200; // then as /headers
		case "/headers":
			// Echoes the Cookie and Authorization headers joined by '|'; a header that is absent
			// comes back as the text "null", e.g. "a=1|null".
			body = (ex.getRequestHeaders().getFirst("Cookie") + "|" + ex.getRequestHeaders().getFirst("Authorization")).getBytes();
			break;
		case "/setcookie": ex.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/setcookie"); break;
		case "/gzip":
		case "/deflate":
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			OutputStream out = path.equals("/gzip") ? new GZIPOutputStream(packed)
					: new DeflaterOutputStream(packed);
			out.write(("packed " + path).getBytes());
			out.close();
			body = packed.toByteArray();
			// The Content-Encoding is the path without its slash, so either "gzip" or "deflate",
			// matching the compressor chosen above.
			ex.getResponseHeaders().add("Content-Encoding", path.substring(1));
			break;
		}
		// The exact byte length is sent, so the response has a fixed length.
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static URL url(String path) throws Exception {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	/**
	 * Returns the exception from a request that is expected to fail; fail() throws an
	 * AssertionError, so the null return is there only for the compiler.
	 */
	private static Exception failure(String path) {
		try {
			HTTP.getByteArray(url(path));
		} catch (Exception e) {
			return e;
		}
		fail(path + " did not fail");
		return null;
	}

	@Test
	public void bodiesPlainAndCompressed() throws Exception {
		assertEquals("hello", HTTP.getString(url("/plain")));
		assertEquals("packed /gzip", HTTP.getString(url("/gzip")));
		assertEquals("packed /deflate", new String(HTTP.getByteArray(url("/deflate"))));
		assertEquals('h', HTTP.getBufferedStream(url("/plain")).read());
	}

	@Test
	public void retriesOnceAndThrowsTheSecondFailure() throws Exception {
		assertEquals("hello", HTTP.getString(url("/flaky")));
		// Two hits: the 503 and the retry that succeeded.
		assertEquals(2, hits.get("/flaky").get());

		assertTrue(failure("/broken") instanceof InternalServerException);
		// The retry also gets a 500, and that second failure is what surfaces as
		// InternalServerException.
		assertEquals(2, hits.get("/broken").get());
	}

	@Test
	public void statusCodesMapToExceptions() throws Exception {
		assertTrue(failure("/missing") instanceof Resources.NotFoundException);
		assertEquals("404 is not retried", 1, hits.get("/missing").get());
		assertTrue(failure("/secret") instanceof UnauthorizedException);
		Exception other = failure("/teapot");
		// The cast throws a ClassCastException, failing the test, if 418 maps to any other
		// exception type; status carries the raw code.
		assertEquals(418, ((UnknownResponseException) other).status);
	}

	@Test
	public void cookieAndAuthHeadersAreOneShot() throws Exception {
		assertEquals("a=1|null", new String(HTTP.getByteArrayWithCookie(url("/headers"), "a=1")));
		// The expected header is "Basic " followed by the Base64 of the fixed credentials on one
		// line, with NO_WRAP adding no newline.
		assertEquals("null|Basic " + android.util.Base64.encodeToString("USERNAME:PASSWORD".getBytes(), android.util.Base64.NO_WRAP),
				new String(HTTP.getByteArrayWithAuth(url("/headers"))));
		// A plain call made after the cookie and auth calls carries neither header, so neither is
		// kept between calls.
		assertEquals("null|null", HTTP.getString(url("/headers")));
		// The first attempt gets a 503, so the echoed cookie proves the retried request carries
		// the cookie too.
		assertEquals("and with the retry", "b=2|null", new String(HTTP.getByteArrayWithCookie(url("/flakyheaders"), "b=2")));
	}

	@Test
	public void getCookiesReadsTheStore() throws Exception {
		boolean found = false;
		for (org.apache.http.cookie.Cookie c : HTTP.getCookies(url("/setcookie").toString())) {
			// |= keeps found true once any cookie matches name and value.
			found |= c.getName().equals("session") && c.getValue().equals("abc");
		}
		assertTrue(found);
	}

	@Test
	public void checkStringNeverThrows() throws Exception {
		assertTrue(HTTP.checkString(url("/plain"), "hel"));
		assertFalse(HTTP.checkString(url("/plain"), "bye"));
		// A 404 yields false instead of an exception.
		assertFalse(HTTP.checkString(url("/missing"), "hel"));
	}

	@Test
	public void worksOffTheMainThread() throws Exception {
		final String[] got = new String[1];
		// Runs the request off the main thread; a failure is captured as text so the assertion
		// shows what went wrong.
		Thread t = new Thread(() -> {
			try {
				got[0] = HTTP.getString(url("/plain"));
			} catch (Exception e) {
				got[0] = e.toString();
			}
		});
		t.start();
		t.join();
		assertEquals("hello", got[0]);
	}
}
