// Stand-in for the ad server: answers the SDK's /serving/init, /serving/ad and /serving/error from a data folder, records beacons, serves media.
package com.calsavex.ads.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain JDK HTTP server on 127.0.0.1. Its data folder (system property "adserver.data", default
 * "stubs/server/data") holds init.json (the init answer), ads/&lt;placementId&gt;.json (the bid
 * sent for that placement; no file means no bid, 204) and media/ (files the VAST names).
 * "{{server}}" in init.json and the bid files is replaced by {@link #url()}.
 */
public class AdServerStandIn {

    public static final String DATA_PROPERTY = "adserver.data";
    public static final String DEFAULT_DATA = "stubs/server/data";
    private static final String SERVER_MACRO = "{{server}}";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File data;

    private final List<JSONObject> adRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> errorReports = Collections.synchronizedList(new ArrayList<>());
    private final List<String> beacons = Collections.synchronizedList(new ArrayList<>());

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private AdServerStandIn(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/serving/init", this::init);
        route("/serving/ad", this::ad);
        route("/serving/error", this::error);
        route("/media/", this::media);
        route("/imp", this::beacon);
        route("/click", this::beacon);
        route("/beacon/", this::beacon);
        route("/", exchange -> send(exchange, 404, null, null));
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts the server on the given port of 127.0.0.1; 0 picks a free port.
     */
    public static AdServerStandIn start(int port) throws IOException {
        return new AdServerStandIn(port, new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Bodies of the POST /serving/ad requests, in the order received.
     */
    public List<JSONObject> adRequests() {
        return adRequests;
    }

    /**
     * Bodies of the POST /serving/error requests, in the order received.
     */
    public List<JSONObject> errorReports() {
        return errorReports;
    }

    /**
     * Full URLs of the beacon requests (/imp, /click, /beacon/...), in the order received.
     */
    public List<String> beacons() {
        return beacons;
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    private void init(HttpExchange exchange) throws Exception {
        readBody(exchange);
        byte[] body = readData(new File(data, "init.json")).getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "application/json", body);
    }

    /**
     * Answers with the bid file of the request's ext.dio.placementId wrapped in an OpenRTB
     * response whose id echoes the request id, or 204 when there is no such file.
     */
    private void ad(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(readBody(exchange));
        adRequests.add(request);

        JSONObject dio = request.optJSONObject("ext") == null ? null : request.optJSONObject("ext").optJSONObject("dio");
        String placementId = dio == null ? "" : dio.optString("placementId");
        File bidFile = new File(new File(data, "ads"), placementId + ".json");
        if (placementId.isEmpty() || !bidFile.isFile()) {
            send(exchange, 204, null, null);
            return;
        }

        JSONObject bid = new JSONObject(readData(bidFile));
        JSONArray imps = request.optJSONArray("imp");
        if (!bid.has("impid") && imps != null && imps.length() > 0) {
            bid.put("impid", imps.getJSONObject(0).optString("id"));
        }
        JSONObject seatbid = new JSONObject()
                .put("seat", "standin")
                .put("bid", new JSONArray().put(bid));
        JSONObject response = new JSONObject()
                .put("id", request.getString("id"))
                .put("seatbid", new JSONArray().put(seatbid))
                .put("cur", "USD");
        send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange exchange) throws Exception {
        errorReports.add(new JSONObject(readBody(exchange)));
        send(exchange, 200, null, null);
    }

    private void beacon(HttpExchange exchange) throws Exception {
        readBody(exchange);
        beacons.add(url() + exchange.getRequestURI());
        send(exchange, 200, null, null);
    }

    private void media(HttpExchange exchange) throws Exception {
        File file = new File(new File(data, "media"), new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        String type = Files.probeContentType(file.toPath());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private String readData(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(SERVER_MACRO, url());
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A null or empty body is sent with no content (Content-Length 0); otherwise with its length.
     */
    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
