/*
 * Stand-in for the remote hosts the app names, which can't be had here: the tracking server
 * (gps-tracker.example), the logo CDN (cdn.fleetsite.example) and the helpdesk
 * (tickets.helpdesk.example). The app's URLs stay as they are; the JVM's http(s).proxyHost and
 * http(s).proxyPort point at this server, which answers by Host and path. An https URL arrives as
 * a CONNECT tunnel and is answered with the key in stubs/data/standin.p12, made for the three host
 * names (password "standin"; the tests trust it, see pom.xml). Users, vehicles (with a
 * daily route of track points), events and places come from the JSON files in stubs/data; every
 * answer is computed from them and the request. Sessions, tickets and changed settings live in
 * memory. Run alone: see README.md.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final File dataDir;
    private final JSONObject accounts, objects, events;
    private final JSONArray places;
    private final JSONArray tickets = new JSONArray();
    private final Map<String, String> sessions = new HashMap<>();
    private HttpServer server, tlsServer;
    private ServerSocket proxy;

    public StubServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        accounts = new JSONObject(read("accounts.json"));
        objects = new JSONObject(read("objects.json"));
        events = new JSONObject(read("events.json"));
        places = new JSONArray(read("places.json"));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the proxy port that tests and runs point at; plain and TLS servers behind it answer. */
    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tlsServer = https;
        for (HttpServer each : new HttpServer[]{server, tlsServer}) {
            each.createContext("/", exchange -> {
                try {
                    handle(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            });
            each.start();
        }
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> proxy(client));
                }
            } catch (IOException e) {
                // stop() closed the port
            }
        });
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        server.stop(0);
        tlsServer.stop(0);
    }

    private SSLContext sslContext() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir, "standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static Thread daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Passes a proxy client's requests to the plain server; after a CONNECT (an https URL) it
     * answers 200 and passes the encrypted bytes to the TLS server instead.
     */
    private void proxy(Socket client) {
        try (Socket from = client) {
            InputStream in = from.getInputStream();
            byte[] head = new byte[8];
            int length = 0;
            for (int b; length < head.length && (b = in.read()) >= 0; ) head[length++] = (byte) b;
            boolean connect = new String(head, 0, length, StandardCharsets.US_ASCII).equals("CONNECT ");
            // A standard HTTP proxy forwards each request to the host in its URL; this one sends
            // every plain request to its own local server, which picks the answer by the Host
            // header, so a host it does not know gets 404 instead of reaching the network.
            try (Socket to = new Socket("127.0.0.1", (connect ? tlsServer : server).getAddress().getPort())) {
                if (connect) {
                    int matched = 0;
                    // A standard proxy tunnels a CONNECT to the host and port it names; here that
                    // target is skipped unread and the tunnel always leads to the local TLS
                    // server, so every https host meets the one key from standin.p12.
                    while (matched < 4) { // the CONNECT request ends with an empty line
                        int b = in.read();
                        if (b < 0) return;
                        matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
                    }
                    from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    to.getOutputStream().write(head, 0, length);
                }
                Thread back = daemon(() -> pipe(to, from));
                pipe(from, to);
                back.join();
            }
        } catch (Exception e) {
            // a side closed
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) to.getOutputStream().write(buffer, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            // a side closed
        }
    }

    /** Forgets every session, as the real server does when they time out. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(readAll(ex), StandardCharsets.UTF_8));
        if (host.equals("cdn.fleetsite.example") && path.equals("/uploads/brand_logo.png")) {
            send(ex, 200, "image/png", Files.readAllBytes(new File(dataDir, "brand_logo.png").toPath()));
        } else if (host.equals("tickets.helpdesk.example") && path.matches("/api/application/[^/]+/createticket")) {
            JSONObject ticket = new JSONObject().put("ProductKey", form.get("ProductKey"))
                    .put("Date", LocalDateTime.now().format(DT)).put("Problem", form.get("Problem"))
                    .put("Status", "Open").put("TicketNo", "T" + (1000 + tickets.length() + 1));
            tickets.put(ticket);
            text(ex, new JSONObject().put("Status", "Success").toString());
        } else if (host.equals("tickets.helpdesk.example") && path.matches("/api/application/[^/]+/getticket/.*")) {
            String key = path.substring(path.indexOf("/getticket/") + 11);
            JSONArray found = new JSONArray();
            for (int i = 0; i < tickets.length(); i++) {
                if (tickets.getJSONObject(i).getString("ProductKey").equals(key)) found.put(tickets.get(i));
            }
            text(ex, found.toString());
        } else if (host.equals("gps-tracker.example") && path.equals("/tools/gc_post.php")) {
            text(ex, escape(nearestPlace(Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lng")))));
        } else if (host.equals("gps-tracker.example") && path.equals("/func/fn_login.php")) {
            JSONObject account = accounts.optJSONObject(String.valueOf(form.get("username")));
            if (account != null && account.getString("password").equals(form.get("password"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, form.get("username"));
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
                text(ex, "LOGIN_TRACKING");
            } else {
                text(ex, "ERROR_USERNAME_PASSWORD_INCORRECT");
            }
        } else if (host.equals("gps-tracker.example") && path.startsWith("/func/")) {
            String user = sessions.get(cookie(ex, "PHPSESSID"));
            text(ex, user == null ? "" : func(path, form.get("cmd"), form, accounts.getJSONObject(user)));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String func(String path, String cmd, Map<String, String> form, JSONObject account) throws JSONException {
        JSONArray imeis = account.getJSONArray("objects");
        JSONObject settings = account.getJSONObject("settings");
        JSONObject out = new JSONObject();
        switch (path + " " + cmd) {
            case "/func/fn_settings.objects.php load_object_data":
                for (int i = 0; i < imeis.length(); i++) {
                    JSONObject o = new JSONObject(objects.getJSONObject(imeis.getString(i)).toString());
                    o.put("object_expire_dt", LocalDate.now().plusDays(o.getInt("expires_in_days")).toString());
                    for (String internal : new String[]{"expires_in_days", "route", "st", "cn", "eh", "params"}) o.remove(internal);
                    out.put(imeis.getString(i), o);
                }
                return out.toString();
            case "/func/fn_objects.php load_object_data":
                for (int i = 0; i < imeis.length(); i++) {
                    JSONObject o = objects.getJSONObject(imeis.getString(i));
                    JSONArray last = latestPoint(o, LocalDateTime.now());
                    JSONArray d = new JSONArray().put(new JSONArray().put(last.get(0)).put(last.get(0)).put(last.get(1))
                            .put(last.get(2)).put(last.get(3)).put(last.get(4)).put(last.get(5)).put(o.getJSONObject("params")));
                    out.put(imeis.getString(i), new JSONObject().put("st", o.getString("st")).put("cn", o.getString("cn"))
                            .put("eh", o.getString("eh")).put("d", d));
                }
                return out.toString();
            case "/func/fn_settings.php load_user_data":
                return settings.toString();
            case "/func/fn_settings.php save_user_settings":
                return saveSettings(form, account);
            case "/func/fn_events.php load_event_data":
                JSONObject event = events.getJSONObject(form.get("event_id"));
                JSONObject vehicle = objects.getJSONObject(event.getString("imei"));
                LocalTime time = LocalTime.parse(event.getString("time"));
                LocalDate day = time.isAfter(LocalTime.now()) ? LocalDate.now().minusDays(1) : LocalDate.now();
                JSONArray p = latestPoint(vehicle, day.atTime(time));
                return out.put("name", vehicle.getString("name")).put("event_desc", event.getString("event_desc"))
                        .put("dt_tracker", p.get(0)).put("lat", p.get(1)).put("lng", p.get(2)).put("altitude", p.get(3))
                        .put("angle", p.get(4)).put("speed", p.get(5)).toString();
            case "/func/fn_history.php load_route_data":
            case "/func/fn_history.php load_trips":
                JSONObject history = history(objects.getJSONObject(form.get("imei")), LocalDateTime.parse(form.get("dtf"), DT),
                        LocalDateTime.parse(form.get("dtt"), DT), Long.parseLong(form.get("min_stop_duration")));
                return cmd.equals("load_trips") ? trips(history).toString() : history.toString();
        }
        return "";
    }

    private String saveSettings(Map<String, String> form, JSONObject account) throws JSONException {
        JSONObject settings = account.getJSONObject("settings");
        String newPassword = form.getOrDefault("new_password", "");
        if (!newPassword.isEmpty() && !account.getString("password").equals(form.get("old_password"))) {
            return "ERROR: the old password is incorrect";
        }
        for (String key : form.keySet()) {
            if (settings.has(key)) {
                Object old = settings.get(key);
                settings.put(key, old instanceof JSONObject ? new JSONObject(form.get(key)) : form.get(key));
            }
        }
        String[] units = form.get("units").split(",");
        settings.put("unit_distance", units[0]).put("unit_capacity", units[1]).put("unit_temperature", units[2]);
        if (newPassword.isEmpty()) return "Settings saved";
        account.put("password", newPassword);
        return "Password changed";
    }

    /** The vehicle's daily route laid on each day, from and to included: [dt, lat, lng, altitude, angle, speed]. */
    private static List<JSONArray> points(JSONObject vehicle, LocalDateTime from, LocalDateTime to) throws JSONException {
        JSONArray route = vehicle.getJSONArray("route");
        List<JSONArray> list = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            for (int i = 0; i < route.length(); i++) {
                JSONArray r = route.getJSONArray(i);
                LocalDateTime t = day.atTime(LocalTime.parse(r.getString(0)));
                if (!t.isBefore(from) && !t.isAfter(to) && !t.isAfter(now)) {
                    list.add(new JSONArray().put(t.format(DT)).put(r.getDouble(1)).put(r.getDouble(2)).put(0).put(0).put(r.getInt(3)));
                }
            }
        }
        return list;
    }

    private static JSONArray latestPoint(JSONObject vehicle, LocalDateTime at) throws JSONException {
        List<JSONArray> list = points(vehicle, at.minusDays(1).toLocalDate().atStartOfDay(), at.plusSeconds(1));
        return list.get(list.size() - 1);
    }

    private JSONObject history(JSONObject vehicle, LocalDateTime from, LocalDateTime to, long minStopMinutes) throws JSONException {
        List<JSONArray> pts = points(vehicle, from, to);
        JSONArray route = new JSONArray(), stops = new JSONArray(), drives = new JSONArray();
        for (JSONArray p : pts) route.put(new JSONArray(p.toString()).put(new JSONObject()));
        // stops: runs of standing points lasting at least min_stop_duration minutes
        List<int[]> stopRuns = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            int j = i;
            while (j + 1 < pts.size() && pts.get(i).getInt(5) == 0 && pts.get(j + 1).getInt(5) == 0) j++;
            if (j > i && seconds(pts.get(i), pts.get(j)) >= minStopMinutes * 60) {
                stopRuns.add(new int[]{i, j});
                JSONArray s = pts.get(i);
                stops.put(new JSONArray().put(i).put(j).put(s.get(1)).put(s.get(2)).put(0).put(0)
                        .put(s.get(0)).put(pts.get(j).get(0)).put(duration(seconds(s, pts.get(j)))));
            }
            i = j;
        }
        // drives: the stretches between stops
        double total = 0;
        long driveSeconds = 0;
        int top = 0, speedSum = 0, moving = 0;
        int start = 0;
        for (int k = 0; k <= stopRuns.size(); k++) {
            int end = k < stopRuns.size() ? stopRuns.get(k)[0] : pts.size() - 1;
            double km = 0;
            int driveTop = 0;
            for (int i = start; i < end; i++) {
                km += distance(pts.get(i), pts.get(i + 1));
                driveTop = Math.max(driveTop, pts.get(i + 1).getInt(5));
            }
            if (km > 0) {
                long secs = seconds(pts.get(start), pts.get(end));
                drives.put(new JSONArray().put(start).put(end).put(round(km)).put(driveTop)
                        .put(pts.get(start).get(0)).put(pts.get(end).get(0)).put(duration(secs)));
                total += km;
                driveSeconds += secs;
            }
            if (k < stopRuns.size()) start = stopRuns.get(k)[1];
        }
        for (JSONArray p : pts) {
            top = Math.max(top, p.getInt(5));
            if (p.getInt(5) > 0) {
                speedSum += p.getInt(5);
                moving++;
            }
        }
        return new JSONObject().put("route", route).put("stops", stops).put("drives", drives)
                .put("route_length", round(total)).put("drives_duration", duration(driveSeconds))
                .put("top_speed", String.valueOf(top)).put("avg_speed", String.valueOf(moving == 0 ? 0 : speedSum / moving));
    }

    private JSONArray trips(JSONObject history) throws JSONException {
        JSONArray drives = history.getJSONArray("drives"), route = history.getJSONArray("route"), trips = new JSONArray();
        for (int i = 0; i < drives.length(); i++) {
            JSONArray d = drives.getJSONArray(i);
            JSONArray from = route.getJSONArray(d.getInt(0)), to = route.getJSONArray(d.getInt(1));
            trips.put(new JSONObject().put("length", d.getString(2) + " km").put("start", d.get(4)).put("end", d.get(5))
                    .put("duration", d.get(6)).put("start_location", nearestPlace(from.getDouble(1), from.getDouble(2)))
                    .put("end_location", nearestPlace(to.getDouble(1), to.getDouble(2))));
        }
        return trips;
    }

    private String nearestPlace(double lat, double lng) throws JSONException {
        JSONObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double km = haversine(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
            if (km < bestKm) {
                bestKm = km;
                best = place;
            }
        }
        return best == null ? "" : best.getString("name");
    }

    /** Non-ASCII letters as backslash-u escapes, as the real geocoder writes them. */
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return sb.toString();
    }

    private static long seconds(JSONArray a, JSONArray b) throws JSONException {
        return Duration.between(LocalDateTime.parse(a.getString(0), DT), LocalDateTime.parse(b.getString(0), DT)).getSeconds();
    }

    /** The "H h M min S s" form the app's Helper.parseDuration reads. */
    private static String duration(long secs) {
        long h = secs / 3600, m = secs % 3600 / 60, s = secs % 60;
        return h > 0 ? h + " h " + m + " min " + s + " s" : m > 0 ? m + " min " + s + " s" : s + " s";
    }

    private static double distance(JSONArray a, JSONArray b) throws JSONException {
        return haversine(a.getDouble(1), a.getDouble(2), b.getDouble(1), b.getDouble(2));
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String round(double km) {
        return String.format(java.util.Locale.US, "%.2f", km);
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String pair : header == null ? new String[0] : header.split(";\\s*")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = new StubServer(new File(args.length > 1 ? args[1] : "stubs/data")).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on 127.0.0.1:" + port + " (use it as the HTTP and HTTPS proxy)");
    }
}
