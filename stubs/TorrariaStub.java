/*
 * Stand-in for the three servers the SDK calls and that can't be had here: the Torraria web API
 * (port 8080, reached through the torraria.endpoint setting), the metering notification server
 * (notify-int.metering.example:8080, chosen by /debug/serverEnv = Int) and the album image server
 * (imageserver.example, port 80). Names reach 127.0.0.1 through stubs/hosts.
 *
 * Start: java stubs/TorrariaStub.java   (root, for port 80)
 * Each request is printed as: method path body. Tuning, feedback and events are kept only as
 * that record (tuning also changes the station's meta).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TorrariaStub {

    static final String APP_KEY = "stub-app-key";
    static final String APP_SECRET = "stub-app-secret";
    /** The credentials StartNotificationService and StopNotificationService send in Int. */
    static final String METERING_AUTH = "INT_USER:INT_PASSWORD";
    static final long EXPIRES_IN = 3600;
    /** Every track comes in these formats (name and bitrate). */
    static final List<String> FORMATS = List.of("AAC PLUS 64", "AAC 192", "AAC 320");

    record User(String id, String state, String tierCode, boolean fullTracks) {}
    record Token(String userId, long expiresAt) {}
    record Track(String id, String name, String artist, String album, String albumId, int seconds) {}
    record Album(String id, Color color) {}

    static class Station {
        final String id;
        final boolean tunable;
        final int skipLimit, skipLimitDuration, displayPreviewLimit;
        int popularity = 50, variety = 50;
        final List<String> rotation;

        Station(String id, boolean tunable, int skipLimit, int skipLimitDuration, int displayPreviewLimit, List<String> rotation) {
            this.id = id;
            this.tunable = tunable;
            this.skipLimit = skipLimit;
            this.skipLimitDuration = skipLimitDuration;
            this.displayPreviewLimit = displayPreviewLimit;
            this.rotation = rotation;
        }
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Token> accessTokens = new HashMap<>();
    static final Map<String, String> refreshTokens = new HashMap<>();
    static final Map<String, Track> tracks = new LinkedHashMap<>();
    static final Map<String, Album> albums = new HashMap<>();
    static final Map<String, Station> stations = new HashMap<>();
    /** Next rotation index per user and station. */
    static final Map<String, Integer> cursors = new HashMap<>();
    /** Playback session id to user; a user's newest session is the valid one. */
    static final Map<String, String> sessionUsers = new HashMap<>();
    static final Map<String, String> newestSession = new HashMap<>();
    static int sessionCount = 0;

    static {
        user("usr.1001", "PAYING", "PREMIUM", true, "tok-paying", "ref-paying");
        user("usr.1002", "TRIAL", "BASIC", false, "tok-trial", "ref-trial");
        user("usr.1003", "EXPIRED", "PREMIUM", true, "tok-expired", "ref-expired");

        albums.put("alb.100", new Album("alb.100", new Color(200, 40, 40)));
        albums.put("alb.200", new Album("alb.200", new Color(40, 160, 60)));
        albums.put("alb.300", new Album("alb.300", new Color(40, 70, 200)));

        track("tra.1", "Morning Cedar", "The Pines", "Forest Hours", "alb.100", 200);
        track("tra.2", "Bark and Sap", "The Pines", "Forest Hours", "alb.100", 180);
        track("tra.3", "Ring Count", "The Pines", "Forest Hours", "alb.100", 240);
        track("tra.4", "Low Tide", "Harbour Lights", "Salt", "alb.200", 210);
        track("tra.5", "Rope Walk", "Harbour Lights", "Salt", "alb.200", 190);
        track("tra.6", "Gull Song", "Harbour Lights", "Salt", "alb.200", 170);
        track("tra.7", "Blue Hour", "Night Line", "Late Trains", "alb.300", 230);
        track("tra.8", "Last Stop", "Night Line", "Late Trains", "alb.300", 250);

        List<String> all = new ArrayList<>(tracks.keySet());
        stations.put("sas.cedar", new Station("sas.cedar", true, 6, 60, 5, all));
        stations.put("sas.harbour", new Station("sas.harbour", false, -1, 0, 5, all.subList(3, 8)));
        stations.put("ps.night", new Station("ps.night", false, 6, 60, 3, all));
    }

    static void user(String id, String state, String tier, boolean fullTracks, String access, String refresh) {
        users.put(id, new User(id, state, tier, fullTracks));
        // The first tokens last a day from start.
        accessTokens.put(access, new Token(id, System.currentTimeMillis() + 24 * 3600 * 1000L));
        refreshTokens.put(refresh, id);
    }

    static void track(String id, String name, String artist, String album, String albumId, int seconds) {
        tracks.put(id, new Track(id, name, artist, album, albumId, seconds));
    }

    public static void main(String[] args) throws IOException {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 50);
        api.createContext("/", TorrariaStub::api);
        api.start();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        images.createContext("/", TorrariaStub::images);
        images.start();
        System.out.println("TorrariaStub listening on 127.0.0.1:8080 and 127.0.0.1:80");
    }

    static synchronized void api(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        System.out.println(method + " " + ex.getRequestURI() + " " + body);
        try {
            if (path.equals("/oauth/access_token") && method.equals("POST")) {
                accessToken(ex, form(body));
            } else if (path.startsWith("/notification/event/user/playback") && method.equals("POST")) {
                notification(ex);
            } else if (path.startsWith("/v2.0/")) {
                Token token = bearer(ex);
                if (token == null) {
                    send(ex, 401, "{\"error\":\"invalid token\"}");
                } else {
                    v2(ex, method, path, query, body, users.get(token.userId()));
                }
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    static void accessToken(HttpExchange ex, Map<String, String> form) throws IOException {
        String userId = refreshTokens.get(form.get("refresh_token"));
        if (!APP_KEY.equals(form.get("client_id")) || !APP_SECRET.equals(form.get("client_secret"))
                || !"refresh_token".equals(form.get("grant_type")) || userId == null) {
            send(ex, 401, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = "tok-" + UUID.randomUUID();
        String refresh = "ref-" + UUID.randomUUID();
        accessTokens.put(access, new Token(userId, System.currentTimeMillis() + EXPIRES_IN * 1000));
        refreshTokens.put(refresh, userId);
        send(ex, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"expires_in\":" + EXPIRES_IN + "}");
    }

    static Token bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        Token token = accessTokens.get(header.substring(7));
        return token != null && token.expiresAt() > System.currentTimeMillis() ? token : null;
    }

    static void v2(HttpExchange ex, String method, String path, Map<String, String> query, String body, User user)
            throws IOException {
        String[] parts = path.split("/");
        if (path.equals("/v2.0/me/account")) {
            send(ex, 200, "{\"account\":{\"id\":\"" + user.id() + "\",\"subscription\":{\"state\":\"" + user.state()
                    + "\",\"expirationDate\":1924992000000,\"tierCode\":\"" + user.tierCode()
                    + "\"},\"entitlements\":{\"canStreamOnMobile\":" + user.fullTracks() + "}}}");
        } else if (path.equals("/v2.0/streams")) {
            streams(ex, query, user);
        } else if (path.equals("/v2.0/sessions") && method.equals("POST")) {
            String id = "ses-" + (++sessionCount);
            sessionUsers.put(id, user.id());
            newestSession.put(user.id(), id);
            send(ex, 200, "{\"session\":{\"id\":\"" + id + "\",\"valid\":true}}");
        } else if (parts.length == 4 && parts[2].equals("sessions")) {
            String owner = sessionUsers.get(parts[3]);
            if (owner == null || !owner.equals(user.id())) {
                send(ex, 404, "{\"error\":\"unknown session\"}");
            } else {
                boolean valid = parts[3].equals(newestSession.get(owner));
                send(ex, 200, "{\"session\":{\"id\":\"" + parts[3] + "\",\"valid\":" + valid + "}}");
            }
        } else if (parts.length >= 5 && parts[2].equals("stations")) {
            Station station = stations.get(parts[3]);
            if (station == null) {
                send(ex, 404, "{\"error\":\"unknown station\"}");
            } else if (parts[4].equals("tracks") && method.equals("GET")) {
                stationTracks(ex, station, user, Integer.parseInt(query.getOrDefault("previews", "0")));
            } else if (parts[4].equals("tuning") && method.equals("PUT")) {
                station.popularity = Math.round(number(body, "popularity") * 100);
                station.variety = Math.round(number(body, "variety") * 100);
                send(ex, 204, null);
            } else if (parts[4].equals("feedback") && parts.length == 6 && method.equals("PUT")) {
                send(ex, 204, null);
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } else if (path.equals("/v2.0/events") && method.equals("POST")) {
            send(ex, 204, null);
        } else {
            send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    static void streams(HttpExchange ex, Map<String, String> query, User user) throws IOException {
        Track track = tracks.get(query.get("track"));
        if (track == null) {
            send(ex, 404, "{\"error\":\"unknown track\"}");
        } else if (!user.fullTracks()) {
            send(ex, 403, "{\"error\":\"no full-track right\"}");
        } else {
            // Only the track's own formats are streamed; any other request gets no streams.
            String format = query.get("format");
            String bitrate = query.get("bitrate");
            String stream = "";
            if (FORMATS.contains(format + " " + bitrate)) {
                String url = "http://localhost:8080/media/" + track.id() + "-" + bitrate + ".m4a";
                stream = "{\"type\":\"stream\",\"format\":{\"type\":\"format\",\"bitrate\":" + bitrate
                        + ",\"name\":\"" + format + "\"},\"url\":\"" + url + "\"}";
            }
            send(ex, 200, "{\"streams\":[" + stream + "]}");
        }
    }

    static void stationTracks(HttpExchange ex, Station station, User user, int previews) throws IOException {
        String key = user.id() + " " + station.id;
        int cursor = cursors.getOrDefault(key, 0);
        StringBuilder json = new StringBuilder("{\"tracks\":[");
        for (int i = 0; i < previews; i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append(trackJson(tracks.get(station.rotation.get((cursor + i) % station.rotation.size()))));
        }
        cursors.put(key, cursor + previews);
        json.append("],\"meta\":{\"displayPreviewLimit\":").append(station.displayPreviewLimit)
                .append(",\"isTunable\":").append(station.tunable)
                .append(",\"skipLimit\":").append(station.skipLimit)
                .append(",\"skipLimitDuration\":").append(station.skipLimitDuration)
                .append(",\"popularity\":").append(station.popularity)
                .append(",\"variety\":").append(station.variety).append("}}");
        send(ex, 200, json.toString());
    }

    static String trackJson(Track t) {
        return "{\"type\":\"track\",\"id\":\"" + t.id() + "\",\"name\":\"" + t.name() + "\",\"artistName\":\""
                + t.artist() + "\",\"albumName\":\"" + t.album() + "\",\"albumId\":\"" + t.albumId()
                + "\",\"formats\":" + formatsJson() + ",\"previewURL\":\"http://localhost:8080/previews/" + t.id()
                + ".m4a\",\"playbackSeconds\":" + t.seconds() + "}";
    }

    static String formatsJson() {
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (String format : FORMATS) {
            int space = format.lastIndexOf(' ');
            json.add("{\"bitrate\":" + format.substring(space + 1) + ",\"name\":\"" + format.substring(0, space) + "\"}");
        }
        return json.toString();
    }

    static void notification(HttpExchange ex) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(METERING_AUTH.getBytes(StandardCharsets.UTF_8));
        if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 202, null);
        } else {
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            send(ex, 401, "<error description=\"bad credentials\"/>");
        }
    }

    static void images(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " imageserver " + ex.getRequestURI());
        Matcher m = Pattern.compile("/imageserver/v2/albums/([^/]+)/images/500x500\\.jpg").matcher(ex.getRequestURI().getPath());
        Album album = m.matches() ? albums.get(m.group(1)) : null;
        if (album == null) {
            send(ex, 404, "not found");
            return;
        }
        BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(album.color());
        g.fillRect(0, 0, 500, 500);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, out.size());
        try (OutputStream os = ex.getResponseBody()) {
            out.writeTo(os);
        }
    }

    static float number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*([-0-9.eE]+)").matcher(json);
        return m.find() ? Float.parseFloat(m.group(1)) : 0f;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
