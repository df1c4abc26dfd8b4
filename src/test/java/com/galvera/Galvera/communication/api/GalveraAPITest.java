/*
 * Sends requests through GalveraAPI to a local server and reads the answers through listener types
 * that each want a different result form: text, JSON object, JSON array, input stream or raw HTTP
 * response. Heard keeps the result and failure in volatile fields and the progress values in a
 * copy-on-write list, which await polls from the test thread. The server's echo path answers with
 * the method and body it received, which lets each test see what was sent.
 */
package com.galvera.Galvera.communication.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.galvera.Galvera.GalveraTestSupport;
import com.galvera.Galvera.communication.api.GalveraAPI.GalveraAPIRequestMethod;
import com.galvera.stubs.GalveraApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GalveraAPI against the stand-in API server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class GalveraAPITest {

	/**
	 * Generic base class; each subclass only fixes T and adds the listener interface that decides
	 * which result form GalveraAPI delivers.
	 */
	static class Heard<T> implements IGalveraAPIResponseListener<T> {
		volatile T result;
		volatile Exception failure;
		final List<Long> progress = new CopyOnWriteArrayList<>();
		public void onAPIRequestSuccess(T r) { result = r; }
		public void onAPIRequestProgressed(long written) { progress.add(written); }
		public void onAPIRequestFailure(Exception e) { failure = e; }
	}
	static class Text extends Heard<String> implements IGalveraAPIStringResponseListener {}
	static class Obj extends Heard<JSONObject> implements IGalveraAPIJSONObjectResponseListener {}
	static class Arr extends Heard<JSONArray> implements IGalveraAPIJSONArrayResponseListener {}
	static class Stream extends Heard<InputStream> implements IGalveraAPIInputStreamResponseListener {}
	static class Raw extends Heard<HttpResponse> implements IGalveraAPIHttpResponseResponseListener {}

	private final GalveraApiServer server = new GalveraApiServer();

	@Before
	public void setUp() throws Exception {
		server.start().pointSdkAtServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns the same object once either callback has filled it in, and fails the test after 30
	 * seconds.
	 */
	private static <H extends Heard<?>> H await(H heard) {
		GalveraTestSupport.waitUntil(() -> heard.result != null || heard.failure != null, 30000);
		return heard;
	}

	@Test
	public void eachMethodIsSentAndItsAnswerReadAsTheListenerWants() throws Exception {
		Text get = new Text();
		GalveraAPI.request(GalveraAPIRequestMethod.GET, "echo", get);
		// A relative path is resolved against the configured API URL, and a string listener gets
		// the body unparsed, trailing newline included.
		assertEquals("{\"method\":\"GET\",\"body\":\"\"}\n", await(get).result);

		Obj post = new Obj();
		GalveraAPI.request(GalveraAPIRequestMethod.POST, "echo", new JSONObject().put("score", 7), post);
		assertEquals("POST", await(post).result.getString("method"));
		assertEquals(7, new JSONObject(post.result.getString("body")).getInt("score"));

		Arr put = new Arr();
		// The body is supplied as a stream with its length, 4 bytes for "clip"; the as=array query
		// makes the server answer with an array.
		GalveraAPI.request(GalveraAPIRequestMethod.PUT, "echo?as=array", new ByteArrayInputStream("clip".getBytes(UTF_8)), 4, put);
		assertEquals("[\"PUT\",\"clip\"]", await(put).result.toString());

		Stream delete = new Stream();
		// A leading slash resolves to the same endpoint as the bare path.
		GalveraAPI.request(GalveraAPIRequestMethod.DELETE, "/echo", delete);
		// The stream listener receives the open body, which is closed here with
		// try-with-resources.
		try (InputStream in = await(delete).result) {
			assertEquals("{\"method\":\"DELETE\",\"body\":\"\"}", new String(in.readAllBytes(), UTF_8));
		}
	}

	@Test
	public void aFailedStatusFailsWithTheServersErrorUnlessTheRawResponseIsWanted() throws Exception {
		Obj missing = new Obj();
		// An unknown path fails a parsing listener with the server's error text as the message,
		// and no result is set.
		GalveraAPI.request(GalveraAPIRequestMethod.GET, "scores", missing);
		assertNull(await(missing).result);
		assertEquals("No such API: GET /scores", missing.failure.getMessage());

		Raw raw = new Raw();
		// The same request with a raw listener succeeds and returns the 404 response instead of
		// failing.
		GalveraAPI.request(GalveraAPIRequestMethod.GET, "scores", raw);
		assertEquals(404, await(raw).result.getStatusLine().getStatusCode());
		List<String> read = new CopyOnWriteArrayList<>();
		// readResponse hands the body text to the callback, and the test waits for that callback
		// before parsing.
		GalveraAPI.readResponse(raw.result, read::add);
		GalveraTestSupport.waitUntil(() -> !read.isEmpty(), 30000);
		assertEquals("No such API: GET /scores", new JSONObject(read.get(0)).getString("error"));
	}

	@Test
	public void anAnswerWithoutABodyFailsAStreamListener() throws Exception {
		// A separate server on an ephemeral port answers 204; the -1 length passed to
		// sendResponseHeaders means no body is sent.
		HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noContent.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		noContent.start();
		Stream delete = new Stream();
		// An absolute URL bypasses the configured API URL.
		GalveraAPI.request(GalveraAPIRequestMethod.DELETE, "http://127.0.0.1:" + noContent.getAddress().getPort() + "/scores/1", delete);
		assertEquals("The response has no body", await(delete).failure.getMessage());
		noContent.stop(0);
	}

	@Test
	public void aPostedBodyReportsItsUploadProgress() throws Exception {
		// A 64 KiB body, 65,536 bytes, is large enough for the upload to report progress more than
		// once.
		String clip = "a".repeat(64 * 1024);
		Text post = new Text();
		GalveraAPI.request(GalveraAPIRequestMethod.POST, "echo", new ByteArrayInputStream(clip.getBytes(UTF_8)), clip.length(), post);
		assertEquals(clip, new JSONObject(await(post).result).getString("body"));
		assertTrue(post.progress.size() > 1);
		// Progress values are cumulative byte counts: each one exceeds the last, and the final one
		// equals the body length of 65,536.
		for (int i = 1; i < post.progress.size(); i++) {
			assertTrue(post.progress.get(i) > post.progress.get(i - 1));
		}
		assertEquals(clip.length(), (long) post.progress.get(post.progress.size() - 1));
	}
}
