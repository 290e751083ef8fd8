// Stand-in for the app's weather and location server: a local HTTP server that answers the
// location (request=world), weather (request=current|forecast), station (request=station_list), radar
// picture (request=radar) and search (autocomplete) requests of the app from a small gazetteer and a
// plain deterministic weather model.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Usage: {@code java stubs/server/stubs/ServerStandIn.java PORT [GAZETTEER]} (PORT 0 = any free
 * port); prints "ServerStandIn listening on http://127.0.0.1:PORT". In-process:
 * {@code ServerStandIn.start(0)}. The gazetteer is read from GAZETTEER, else from the class path
 * resource /gazetteer.tsv, else from stubs/server/gazetteer.tsv under the working folder.
 *
 * Weather is computed from the place's latitude, the date and the local hour: temperature from
 * latitude, season and time of day; clouds, precipitation, wind and pressure from a smooth
 * pseudo-random field seeded by the place and the time, so equal requests get equal answers. The
 * cloud cover, and so the precipitation, is one field over the earth in cells of CELL_DEG degrees:
 * a place takes its cell's value, and the radar picture shows the cells around a point.
 */
public class ServerStandIn {
    public static final String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";
    public static final String SEARCH_PATH = "/cgi-bin/location_suggestion_search/index.pl/autocomplete";

    private static final long HOUR_MS = 3600 * 1000L;
    private static final int FORECAST_DAYS = 10;
    private static final int FORECAST_STEP_HOURS = 3;
    private static final int MAX_AGE_SEC = 1800;
    private static final double STATION_RADIUS_KM = 300;
    private static final String[] CLOUDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"};
    /**
     * The met service's English description for each cover of CLOUDS.
     */
    private static final String[] CLOUDS_DESCRIPTIONS = {"Clear", "Fair", "Partly Cloudy", "Mostly Cloudy", "Overcast"};
    private static final String[] INTENSITIES = {"light", "regular", "heavy"};
    private static final double CELL_DEG = 0.5;
    /**
     * The radar picture: RADAR_CELLS by RADAR_CELLS cells of RADAR_CELL_PX pixels, north up, the
     * point's cell in the middle; the background where nothing falls, then one colour per intensity.
     */
    private static final int RADAR_CELLS = 12;
    private static final int RADAR_CELL_PX = 20;
    private static final int RADAR_BACKGROUND = 0xffe8e8e0;
    private static final int[] RADAR_COLORS = {0xff60c060, 0xfff0c000, 0xffe03020};
    private static final int RADAR_MARK = 0xff000000;

    static class Place {
        String id;
        String name;
        String countryId;
        String country;
        double lat;
        double lon;
        String offsetText;
        float offsetHours;
    }

    private final List<Place> myPlaces;
    private final HttpServer myServer;

    private ServerStandIn(List<Place> places, int port) throws IOException {
        myPlaces = places;
        myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        myServer.createContext(SCRIPT_PATH, this::handleScript);
        myServer.createContext(SEARCH_PATH, this::handleSearch);
        myServer.start();
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes any free port.
     */
    public static ServerStandIn start(int port) throws IOException {
        return start(port, null);
    }

    public static ServerStandIn start(int port, String gazetteerPath) throws IOException {
        return new ServerStandIn(readGazetteer(gazetteerPath), port);
    }

    public int getPort() {
        return myServer.getAddress().getPort();
    }

    /**
     * The url the app takes as its server url (YoServer, DebugPrefs serverUrl).
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        myServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ServerStandIn server = start(port, args.length > 1 ? args[1] : null);
        System.out.println("ServerStandIn listening on " + server.getUrl());
    }

    // ---- gazetteer

    private static List<Place> readGazetteer(String path) throws IOException {
        InputStream in;
        if (path != null) {
            in = new FileInputStream(path);
        } else {
            in = ServerStandIn.class.getResourceAsStream("/gazetteer.tsv");
            if (in == null) in = new FileInputStream(new File("stubs/server/gazetteer.tsv"));
        }
        List<Place> result = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                Place p = new Place();
                p.id = f[0];
                p.name = f[1];
                p.countryId = f[2];
                p.country = f[3];
                p.lat = Double.parseDouble(f[4]);
                p.lon = Double.parseDouble(f[5]);
                p.offsetText = f[6];
                String[] hm = f[6].replace("-", "").split(":");
                p.offsetHours = (f[6].startsWith("-") ? -1 : 1) * (Integer.parseInt(hm[0]) + Integer.parseInt(hm[1]) / 60f);
                result.add(p);
            }
        }
        return result;
    }

    private Place findById(String id) {
        if (id == null) return null;
        String n = id.startsWith("gn:") ? id.substring(3) : id;
        for (Place p : myPlaces) {
            if (p.id.equals(n)) return p;
        }
        return null;
    }

    private Place findNearest(double lat, double lon) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : myPlaces) {
            double d = distanceKm(lat, lon, p.lat, p.lon);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- requests

    private void handleScript(HttpExchange ex) throws IOException {
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String request = q.get("request");
        boolean json = "json".equals(q.get("output")) || "2".equals(q.get("format"));
        if ("world".equals(request)) {
            boolean jsonWorld = json || "2".equals(q.get("version"));
            Place p;
            String id = q.get("id");
            if (id != null) {
                p = "auto".equals(id) ? null : findById(id);
            } else if (q.containsKey("lat") && q.containsKey("lon")) {
                p = findNearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
            } else {
                sendError(ex, jsonWorld, "badRequest", "id or lat/lon missing");
                return;
            }
            if (p == null) {
                sendError(ex, jsonWorld, "locationNotFound", "Location not found, id=" + id);
                return;
            }
            if (jsonWorld) send(ex, "application/json", "{\"l\":" + locationJson(p) + "}");
            else send(ex, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + locationXml(p) + "</response>");
        } else if ("current".equals(request) || "forecast".equals(request)) {
            Place p = findById(q.get("location"));
            if (p == null) {
                sendError(ex, true, "locationNotFound", "Location not found, location=" + q.get("location"));
                return;
            }
            long now = System.currentTimeMillis();
            String weather = "current".equals(request) ? currentJson(p, q.get("provider"), now) : forecastJson(p, q.get("provider"), now);
            send(ex, "application/json", "{\"weather\":" + weather
                    + ",\"nextUpdateSec\":\"" + MAX_AGE_SEC + "\""
                    + ",\"httpHeaders\":{\"maxAge\":\"" + (MAX_AGE_SEC - 65) + "\"}"
                    + ",\"serverTime\":\"" + iso(now) + "\""
                    + ",\"location\":{\"digest\":{\"value\":\"" + digest(p) + "\"}}}");
        } else if ("station_list".equals(request) && q.containsKey("lat") && q.containsKey("lon")) {
            send(ex, "application/json", stationListJson(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))));
        } else if ("radar".equals(request) && q.containsKey("lat") && q.containsKey("lon")) {
            long now = System.currentTimeMillis();
            send(ex, "image/png", radarPng(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), now - now % (30 * 60 * 1000L)));
        } else {
            sendError(ex, json, "badRequest", "Unknown request: " + request);
        }
    }

    private void handleSearch(HttpExchange ex) throws IOException {
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String term = q.get("term") == null ? "" : q.get("term").trim().toLowerCase(Locale.ROOT);
        int max = q.containsKey("max_response_count") ? Integer.parseInt(q.get("max_response_count")) : 20;
        int minLength = q.containsKey("min_term_length") ? Integer.parseInt(q.get("min_term_length")) : 1;
        List<Place> found = new ArrayList<>();
        if (term.length() >= minLength) {
            for (Place p : myPlaces) {
                if (p.name.toLowerCase(Locale.ROOT).startsWith(term)) found.add(p);
            }
            for (Place p : myPlaces) {
                String name = p.name.toLowerCase(Locale.ROOT);
                if (!name.startsWith(term) && name.contains(term)) found.add(p);
            }
        }
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < found.size() && i < max; i++) {
            Place p = found.get(i);
            if (i > 0) b.append(',');
            b.append("{\"geoname_id\":").append(p.id)
                    .append(",\"name\":").append(quote(p.name))
                    .append(",\"value\":").append(quote(p.name + ", " + p.country)).append('}');
        }
        send(ex, "application/json", b.append(']').toString());
    }

    // ---- locations

    private static String seasonMap(Place p) {
        if (Math.abs(p.lat) < 23.5) return "01.01:summer";
        if (p.lat > 0) return "03.01:naked/03.25:spring/06.01:summer/09.15:autumn/11.01:naked/12.01:winter";
        return "09.01:naked/09.25:spring/12.01:summer/03.15:autumn/05.01:naked/06.01:winter";
    }

    private static String digest(Place p) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] h = md.digest((p.id + "|" + p.name + "|" + p.lat + "|" + p.lon).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x));
            return b + "_" + p.offsetText;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String locationXml(Place p) {
        return "<l id=\"gn:" + p.id + "\" name=" + xmlQuote(p.name) + " path=\"" + p.countryId + "/" + p.id + "\""
                + " lat=\"" + p.lat + "\" lon=\"" + p.lon + "\" timeZone=\"" + p.offsetText + "\""
                + " seasonMap=\"" + seasonMap(p) + "\" e_digest=\"" + digest(p) + "\"/>";
    }

    private static String locationJson(Place p) {
        return "{\"id\":\"gn:" + p.id + "\",\"name\":" + quote(p.name) + ",\"path\":\"" + p.countryId + "/" + p.id + "\""
                + ",\"latitude\":\"" + p.lat + "\",\"longitude\":\"" + p.lon + "\",\"e_time_zone\":\"" + p.offsetText + "\""
                + ",\"season_map\":\"" + seasonMap(p) + "\",\"e_digest\":\"" + digest(p) + "\"}";
    }

    /**
     * Every gazetteer place within STATION_RADIUS_KM stands for an airport station, nearest first,
     * its ICAO-like id being the geonames id written in four letters A..Z.
     */
    private String stationListJson(double lat, double lon) {
        List<Place> near = new ArrayList<>();
        for (Place p : myPlaces) {
            if (distanceKm(lat, lon, p.lat, p.lon) <= STATION_RADIUS_KM) near.add(p);
        }
        near.sort((a, b) -> Double.compare(distanceKm(lat, lon, a.lat, a.lon), distanceKm(lat, lon, b.lat, b.lon)));
        StringBuilder b = new StringBuilder("{\"station\":[");
        for (int i = 0; i < near.size(); i++) {
            Place p = near.get(i);
            char[] icao = new char[4];
            long n = Long.parseLong(p.id);
            for (int k = 3; k >= 0; k--, n /= 26) icao[k] = (char) ('A' + n % 26);
            if (i > 0) b.append(',');
            b.append("{\"id\":\"").append(icao).append("\",\"name\":").append(quote(p.name))
                    .append(",\"type\":\"metar\",\"latitude\":\"").append(p.lat).append("\",\"longitude\":\"").append(p.lon).append("\"}");
        }
        return b.append("]}").toString();
    }

    // ---- weather model

    /**
     * Smooth noise in 0..1: values at whole 6-hour knots, seeded by place and channel, cosine
     * interpolated between them.
     */
    private static double noise(Place p, int channel, long ms) {
        return noise(channel == 0 ? cell(Math.floor(p.lat / CELL_DEG), Math.floor(p.lon / CELL_DEG)) : p.id, channel, ms);
    }

    private static String cell(double row, double column) {
        return "cell/" + (long) row + "/" + (long) column;
    }

    private static double noise(String key, int channel, long ms) {
        double t = ms / (6.0 * HOUR_MS);
        long k = (long) Math.floor(t);
        double f = t - k;
        double a = hash(key, channel, k), b = hash(key, channel, k + 1);
        double w = (1 - Math.cos(Math.PI * f)) / 2;
        return a + (b - a) * w;
    }

    private static double hash(String id, int channel, long k) {
        long h = 1125899906842597L;
        String s = id + "/" + channel + "/" + k;
        for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i);
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        return (h >>> 11) / (double) (1L << 53);
    }

    /**
     * Degrees Celsius: a yearly mean falling with latitude, a seasonal swing growing with it
     * (warmest near 20 July in the north, 20 January in the south), a daily swing peaking at 15
     * local time, and a few degrees of weather.
     */
    private static double temperature(Place p, long ms) {
        double absLat = Math.abs(p.lat);
        double mean = 27 - 0.006 * absLat * absLat;
        double seasonal = Math.min(15, 0.25 * absLat);
        double day = ((ms / (double) (24 * HOUR_MS)) % 365.25);
        double season = Math.cos(2 * Math.PI * (day - 200) / 365.25) * (p.lat >= 0 ? 1 : -1);
        double localHour = ((ms + (long) (p.offsetHours * HOUR_MS)) % (24 * HOUR_MS)) / (double) HOUR_MS;
        double daily = Math.cos(2 * Math.PI * (localHour - 15) / 24);
        double cover = noise(p, 0, ms);
        return mean + seasonal * season + (4 - 2 * cover) * daily + 6 * (noise(p, 1, ms) - 0.5);
    }

    /**
     * The weather fields at a time (without the time fields).
     */
    private static String pointJson(Place p, long ms) {
        double cover = noise(p, 0, ms);
        double t = temperature(p, ms);
        String clouds = CLOUDS[Math.min(4, (int) (cover * 5))];
        double wind = 0.5 + 9 * noise(p, 2, ms) * (0.5 + cover);
        double direction = 360 * noise(p, 3, ms);
        double pressure = 1013 + 25 * (0.5 - cover);
        double trend = pressure - (1013 + 25 * (0.5 - noise(p, 0, ms - 3 * HOUR_MS)));
        double humidity = Math.min(100, 45 + 50 * cover);
        StringBuilder b = new StringBuilder("{");
        b.append("\"temperature\":{\"value\":").append(round1(t)).append('}');
        b.append(",\"humidity\":{\"value\":").append(Math.round(humidity)).append('}');
        b.append(",\"pressure\":{\"value\":").append(round1(pressure)).append(",\"trend\":").append(round1(trend)).append('}');
        b.append(",\"visibility\":{\"value\":").append(Math.round(20000 - 17000 * cover * cover)).append('}');
        b.append(",\"wind\":{\"speed\":{\"value\":").append(round1(wind)).append(wind < 1 ? ",\"calm\":\"true\"" : "").append('}');
        b.append(",\"direction\":{\"value\":").append(Math.round(direction)).append('}');
        b.append(",\"gusts\":{\"value\":").append(round1(wind * 1.6)).append("}}");
        b.append(",\"sky\":{\"clouds\":{\"value\":\"").append(clouds).append("\"}");
        String description = CLOUDS_DESCRIPTIONS[Math.min(4, (int) (cover * 5))];
        if (cover > 0.7) {
            double strength = (cover - 0.7) / 0.3;
            String intensity = INTENSITIES[intensity(cover)];
            String mode = t <= 0.5 ? "snow" : "rain";
            b.append(",\"precipitation\":{\"mode\":\"").append(mode).append("\",\"intensity\":\"").append(intensity)
                    .append("\",\"probability\":").append(round1(Math.min(1, cover))).append(",\"amount\":{\"value\":")
                    .append(round1(0.5 + 6 * strength)).append("}}");
            boolean storm = mode.equals("rain") && !intensity.equals("light") && t > 20;
            b.append(",\"thunderstorm\":{\"value\":\"").append(storm).append("\"}");
            String phenomenon = storm ? "Thunderstorm Rain" : mode.equals("snow") ? "Snow" : "Rain";
            description = intensity.equals("regular") ? phenomenon : (intensity.equals("light") ? "Light " : "Heavy ") + phenomenon;
        }
        b.append(",\"description\":{\"value\":").append(quote(description)).append("}}");
        return b.append('}').toString();
    }

    /**
     * The index in INTENSITIES of the precipitation under a cloud cover, -1 for none.
     */
    private static int intensity(double cover) {
        if (cover <= 0.7) return -1;
        double strength = (cover - 0.7) / 0.3;
        return strength < 0.4 ? 0 : strength < 0.8 ? 1 : 2;
    }

    /**
     * The precipitation of the cells around the point at the time, the point marked by a cross.
     */
    private static byte[] radarPng(double lat, double lon, long ms) throws IOException {
        int size = RADAR_CELLS * RADAR_CELL_PX;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        double row = Math.floor(lat / CELL_DEG), column = Math.floor(lon / CELL_DEG);
        for (int i = 0; i < RADAR_CELLS; i++) {
            for (int j = 0; j < RADAR_CELLS; j++) {
                int intensity = intensity(noise(cell(row + RADAR_CELLS / 2 - i, column - RADAR_CELLS / 2 + j), 0, ms));
                int color = intensity < 0 ? RADAR_BACKGROUND : RADAR_COLORS[intensity];
                for (int y = 0; y < RADAR_CELL_PX; y++) {
                    for (int x = 0; x < RADAR_CELL_PX; x++) image.setRGB(j * RADAR_CELL_PX + x, i * RADAR_CELL_PX + y, color);
                }
            }
        }
        int px = (int) ((RADAR_CELLS / 2 + lon / CELL_DEG - column) * RADAR_CELL_PX);
        int py = (int) ((RADAR_CELLS / 2 + 1 - (lat / CELL_DEG - row)) * RADAR_CELL_PX);
        for (int d = -6; d <= 6; d++) {
            for (int w = -1; w <= 1; w++) {
                image.setRGB(px + d, py + w, RADAR_MARK);
                image.setRGB(px + w, py + d, RADAR_MARK);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String head(Place p, String provider, long updateMs) {
        return "\"provider\":{\"id\":\"" + provider + "\"},\"updateTime\":{\"value\":\"" + iso(updateMs) + "\"}"
                + ",\"link\":{\"url\":\"http://127.0.0.1/weather/" + p.id + "\"}";
    }

    private static String currentJson(Place p, String provider, long now) {
        long observed = now - now % (30 * 60 * 1000L);
        String point = pointJson(p, observed);
        return "{" + head(p, provider != null ? provider : "metar", observed) + "," + point.substring(1);
    }

    private static String forecastJson(Place p, String provider, long now) {
        long step = FORECAST_STEP_HOURS * HOUR_MS;
        long start = now - now % step;
        long finish = start + FORECAST_DAYS * 24 * HOUR_MS;
        StringBuilder b = new StringBuilder("{" + head(p, provider != null ? provider : "yrno", start));
        b.append(",\"intervals\":{\"finish\":\"").append(iso(finish)).append("\",\"interval\":[");
        for (long t = start; t < finish; t += step) {
            if (t > start) b.append(',');
            String point = pointJson(p, t + step / 2);
            b.append("{\"start\":\"").append(iso(t)).append("\",\"finish\":\"").append(iso(t + step)).append("\",").append(point.substring(1));
        }
        return b.append("]}}").toString();
    }

    // ---- plumbing

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String round1(double v) {
        return String.valueOf(Math.round(v * 10) / 10.0);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String xmlQuote(String s) {
        return "\"" + s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            result.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return result;
    }

    private static void sendError(HttpExchange ex, boolean json, String id, String text) throws IOException {
        if (json) send(ex, "application/json", "{\"error\":{\"id\":" + quote(id) + ",\"$t\":" + quote(text) + "}}");
        else send(ex, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><error id=" + xmlQuote(id) + ">"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</error></response>");
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        send(ex, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
