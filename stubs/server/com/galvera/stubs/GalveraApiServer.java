/*
 * A stand-in for the Galvera SDK's API server, the host the SDK reaches at
 * GalveraConstants.getKey("kGalveraAPIURLKey"). It is not the real service: a small HTTP server
 * on 127.0.0.1 (an ephemeral port unless one is given) for the tests and the example.
 *
 *   POST android/settings  settings computed from the posted device data: "recording-enabled"
 *                          (false for a "ro.product.model" held in unsupportedModels, true
 *                          otherwise), "build" and "ro.build.version.release" as posted, and,
 *                          when the device asks with "debug": true, "debug" lines telling why.
 *   any method  echo       the request's method and body: {"method": ..., "body": ...}, or with
 *                          the query "as=array" the same two as a JSON array.
 *   anything else          404 {"error": ...}; a settings body that is not JSON gets 400.
 */
package com.galvera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalveraApiServer {

	/** Device models ("ro.product.model") whose settings say recording is not supported. */
	public final Set<String> unsupportedModels = ConcurrentHashMap.newKeySet();

	private final int port;
	private HttpServer server;
	private String baseUrl;

	public GalveraApiServer() {
		this(0);
	}

	public GalveraApiServer(int port) {
		this.port = port;
	}

	public synchronized GalveraApiServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return this;
	}

	/** Stops answering; the base URL stays known, so an SDK pointed here finds no server. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** "http://127.0.0.1:PORT/", known once started. */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** Makes the SDK's API base URL (a system property wins over galvera.properties) this server. */
	public void pointSdkAtServer() {
		System.setProperty("kGalveraAPIURLKey", baseUrl);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String answer;
		try {
			if (method.equals("POST") && path.equals("/android/settings")) {
				answer = settingsFor(new JSONObject(body)).toString();
			} else if (path.equals("/echo")) {
				boolean asArray = "as=array".equals(exchange.getRequestURI().getQuery());
				answer = asArray ? new JSONArray().put(method).put(body).toString()
						: new JSONObject().put("method", method).put("body", body).toString();
			} else {
				status = 404;
				answer = error("No such API: " + method + " " + path);
			}
		} catch (JSONException e) {
			status = 400;
			answer = error("Device data is not a JSON object: " + e.getMessage());
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject settingsFor(JSONObject device) throws JSONException {
		String model = device.optString("ro.product.model");
		boolean enabled = !unsupportedModels.contains(model);
		JSONObject settings = new JSONObject();
		settings.put("recording-enabled", enabled);
		// put() leaves out a value the device did not post
		settings.put("build", device.opt("build"));
		settings.put("ro.build.version.release", device.opt("ro.build.version.release"));
		if (device.optBoolean("debug")) {
			settings.put("debug", "device: " + device.optString("ro.product.manufacturer") + " " + model
					+ ", Android " + device.optString("ro.build.version.release")
					+ ", SDK build " + device.optString("build") + "\n"
					+ (enabled ? "model not listed as unsupported: recording enabled"
							: "model listed as unsupported: recording disabled"));
		}
		return settings;
	}

	private static String error(String message) {
		return "{\"error\":" + JSONObject.quote(message) + "}";
	}
}
