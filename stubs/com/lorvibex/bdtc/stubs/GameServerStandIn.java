/*
 * Stand-in for the game's web servers (cave of the day with ratings, news feed, usage statistics),
 * which can't be had here: an HTTP server on the JDK's com.sun.net.httpserver at 127.0.0.1 on a
 * free port. Runs and tests point AppConfig's server URLs at url(). It answers from the request
 * and its own small data:
 *   GET /gamestats/api/listBdtcCaves   {"status":"ok","response":[...]}, its caves newest first, each
 *                                      cave's data the Base64 of a cave record read from the
 *                                      pack file given to the constructor
 *   GET /gamestats/api/rateBdtcCave    {"status":"ok"} for a known id and a rating of 1 to 5,
 *                                      {"status":"error"} otherwise
 *   GET /gamestats/submit              text/plain client id: a new one when the request has none,
 *                                      else the one sent
 *   GET /feed/                         RSS of its news items; lastBuildDate is the newest item's date
 * Every request URI is kept in requests.
 */
package com.lorvibex.bdtc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class GameServerStandIn {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Caves of the day, newest first: id, name; the newest went live today, each other a day earlier. */
    private static final long[] CAVE_IDS = { 1003, 1002, 1001 };
    private static final String[] CAVE_NAMES = { "Crystal Hollow", "Boulder Run", "Deep Vault" };

    /** News items: title and age in days. */
    private static final String[] NEWS_TITLES = { "New caves every day", "Game released" };
    private static final int[] NEWS_AGES = { 2, 30 };

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final String[] caveData = new String[CAVE_IDS.length];
    private final long today;

    /** Takes its cave records from a pack file: repeated [u16 big-endian length][record]. */
    public GameServerStandIn(InputStream caveFile) throws IOException {
        final DataInputStream in = new DataInputStream(caveFile);
        try {
            for (int i = 0; i < caveData.length; i++) {
                final byte[] record = new byte[in.readUnsignedShort()];
                in.readFully(record);
                caveData[i] = Base64.getEncoder().encodeToString(record);
            }
        } finally {
            in.close();
        }
        today = System.currentTimeMillis() / DAY * DAY;

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("/gamestats/api/listBdtcCaves".equals(path)) {
            send(exchange, 200, "application/json", listCaves());
        } else if ("/gamestats/api/rateBdtcCave".equals(path)) {
            send(exchange, 200, "application/json", "{\"status\":\"" + (isValidRating(query) ? "ok" : "error") + "\"}");
        } else if ("/gamestats/submit".equals(path)) {
            String clientId = query.get("clientId");
            if (clientId == null || clientId.isEmpty()) {
                clientId = UUID.randomUUID().toString();
            }
            send(exchange, 200, "text/plain", clientId);
        } else if ("/feed/".equals(path)) {
            send(exchange, 200, "application/rss+xml", newsFeed());
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private String listCaves() {
        final StringBuilder json = new StringBuilder("{\"status\":\"ok\",\"response\":[");
        for (int i = 0; i < CAVE_IDS.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"id\":").append(CAVE_IDS[i])
                    .append(",\"name\":\"").append(CAVE_NAMES[i])
                    .append("\",\"liveDate\":").append(today - i * DAY)
                    .append(",\"caveData\":{\"data\":\"").append(caveData[i]).append("\"}}");
        }
        return json.append("]}").toString();
    }

    private static boolean isValidRating(Map<String, String> query) {
        try {
            final long id = Long.parseLong(query.get("id"));
            final int rating = Integer.parseInt(query.get("rating"));
            boolean known = false;
            for (long caveId : CAVE_IDS) {
                known |= caveId == id;
            }
            return known && rating >= 1 && rating <= 5;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String newsFeed() {
        final SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        final StringBuilder items = new StringBuilder();
        long newest = 0;
        for (int i = 0; i < NEWS_TITLES.length; i++) {
            final long date = today - NEWS_AGES[i] * DAY;
            newest = Math.max(newest, date);
            items.append("<item><title>").append(NEWS_TITLES[i]).append("</title><pubDate>")
                    .append(rfc1123.format(new Date(date))).append("</pubDate></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>News</title>"
                + "<link>" + url() + "/feed/</link><description>News</description>"
                + "<lastBuildDate>" + rfc1123.format(new Date(newest)) + "</lastBuildDate>"
                + items + "</channel></rss>";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        final Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
