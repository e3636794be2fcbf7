/*
 * A stand-in for the synagogue's server, for running and testing the app here. It serves the
 * paths that the app calls, on 127.0.0.1 only, from the editable files of a data folder
 * (stubs/data by default), read anew on every request:
 *
 *   synagogues/<id>.json  one synagogue: "city" (a geonameid of cities.json) and the parts
 *                         "displaySettings", "members", "prayerTimes", "shabbatPrayerTimes",
 *                         "holidayConfigs" and "announcements". An unknown ID or a missing part
 *                         answers 404.
 *   cities.json           geonameid -> name, latitude, longitude, candleOffsetMinutes, version.
 *                         The zmanim packs of a city are computed (ZmanimPacks) from today on.
 *   versions.json         the app's latest versionCode, versionName, releaseNotes and the name
 *                         of the file in this folder that downloadUrl serves.
 *
 * Run: java stubs.server.BoardServer <port> [dataDir]; it prints its URL and runs until killed
 * or until it reads a line "stop".
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The synagogue's server, answering from a data folder. */
public final class BoardServer {

    /** The city whose packs the app bundles; its location is sent as "bundled". */
    private static final int BUNDLED_GEONAMEID = 294801;

    /** How many days a city's packs hold, from today on (the app wants at least 300). */
    private static final int PACK_DAYS = 400;

    private static final String API = "/api/public";
    private static final String DOWNLOADS = "/downloads/";

    private final HttpServer http;
    private final Path dataDir;

    private BoardServer(HttpServer http, Path dataDir) {
        this.http = http;
        this.dataDir = dataDir;
    }

    /** Starts serving dataDir on 127.0.0.1:port (0 = a free port). */
    public static BoardServer start(int port, Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        BoardServer server = new BoardServer(http, dataDir);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** The base URL, "http://127.0.0.1:<port>". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body;
            String type = "application/json; charset=utf-8";
            if (path.startsWith(DOWNLOADS)) {
                body = download(path.substring(DOWNLOADS.length()));
                type = "application/vnd.android.package-archive";
            } else {
                Object json = answer(path, query.get("synagogueId"));
                body = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            // A data file that does not parse, for example.
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The JSON answer of one path, or null for 404. */
    private Object answer(String path, String synagogueId) throws IOException, JSONException {
        switch (path) {
            case API + "/display-settings":
                return displaySettings(synagogueId);
            case API + "/members":
                return part(synagogueId, "members");
            case API + "/prayer-times":
                return part(synagogueId, "prayerTimes");
            case API + "/prayer-times/shabbat":
                return part(synagogueId, "shabbatPrayerTimes");
            case API + "/prayer-times/holiday": {
                Object configs = part(synagogueId, "holidayConfigs");
                return configs == null ? null : new JSONObject().put("configs", configs);
            }
            case API + "/announcements": {
                Object announcements = part(synagogueId, "announcements");
                return announcements == null
                        ? null : new JSONObject().put("announcements", announcements);
            }
            case API + "/app-version":
                return appVersion();
            default:
                break;
        }
        if (path.startsWith(API + "/zmanim/times/")) {
            JSONObject city = city(path.substring((API + "/zmanim/times/").length()));
            LocalDate today = LocalDate.now(ZmanimPacks.TZ.toZoneId());
            return city == null ? null : ZmanimPacks.times(city.getDouble("latitude"),
                    city.getDouble("longitude"), today, today.plusDays(PACK_DAYS - 1));
        }
        if (path.startsWith(API + "/zmanim/holidays/")) {
            JSONObject city = city(path.substring((API + "/zmanim/holidays/").length()));
            LocalDate today = LocalDate.now(ZmanimPacks.TZ.toZoneId());
            return city == null ? null : ZmanimPacks.holidays(city.getDouble("latitude"),
                    city.getDouble("longitude"), city.getInt("candleOffsetMinutes"),
                    today, today.plusDays(PACK_DAYS - 1));
        }
        return null;
    }

    /** The settings part with the synagogue's city as "location". */
    private JSONObject displaySettings(String synagogueId) throws IOException, JSONException {
        JSONObject synagogue = synagogue(synagogueId);
        JSONObject settings = synagogue == null ? null : synagogue.optJSONObject("displaySettings");
        if (settings == null) {
            return null;
        }
        String geonameid = synagogue.optString("city", "");
        JSONObject city = city(geonameid);
        if (city != null) {
            int id = Integer.parseInt(geonameid);
            settings.put("location", new JSONObject()
                    .put("geonameid", id)
                    .put("bundled", id == BUNDLED_GEONAMEID)
                    .put("version", city.optString("version", ""))
                    .put("latitude", city.getDouble("latitude"))
                    .put("longitude", city.getDouble("longitude"))
                    .put("name", city.optString("name", ""))
                    .put("candleOffsetMinutes", city.getInt("candleOffsetMinutes")));
        }
        return settings;
    }

    /** One part of a synagogue's file, or null. */
    private Object part(String synagogueId, String name) throws IOException, JSONException {
        JSONObject synagogue = synagogue(synagogueId);
        return synagogue == null ? null : synagogue.opt(name);
    }

    private JSONObject synagogue(String synagogueId) throws IOException, JSONException {
        if (synagogueId == null || synagogueId.isEmpty()) {
            return null;
        }
        return read(dataDir.resolve("synagogues").resolve(synagogueId + ".json"));
    }

    private JSONObject city(String geonameid) throws IOException, JSONException {
        JSONObject cities = read(dataDir.resolve("cities.json"));
        return cities == null || geonameid.isEmpty() ? null : cities.optJSONObject(geonameid);
    }

    private JSONObject appVersion() throws IOException, JSONException {
        JSONObject versions = read(dataDir.resolve("versions.json"));
        if (versions == null) {
            return null;
        }
        return new JSONObject()
                .put("versionCode", versions.getInt("versionCode"))
                .put("versionName", versions.optString("versionName", ""))
                .put("downloadUrl", url() + DOWNLOADS + versions.getString("file"))
                .put("releaseNotes", versions.optString("releaseNotes", ""));
    }

    /** The bytes of the file that versions.json names, or null for any other name. */
    private byte[] download(String name) throws IOException, JSONException {
        JSONObject versions = read(dataDir.resolve("versions.json"));
        if (versions == null || !name.equals(versions.optString("file"))) {
            return null;
        }
        Path file = dataDir.resolve(name);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** A JSON object file, or null when there is no such file. */
    private static JSONObject read(Path file) throws IOException, JSONException {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** port [dataDir]: prints the URL and serves until killed or a line "stop" on stdin. */
    public static void main(String[] args) throws IOException {
        BoardServer server = start(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println(server.url());
        System.out.flush();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("stop")) {
                server.stop();
                return;
            }
        }
        // Without a stdin, the server's own thread keeps running until the process is killed.
    }
}
