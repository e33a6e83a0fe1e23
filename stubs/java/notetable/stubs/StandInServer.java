/*
 * Stand-in, not the real services: a small replacement, for the tests and the start, of the app's
 * server (POST index.php), the geocoder (GET /maps/api/geocode/json) and the weather forecast
 * (GET /data/2.5/forecast/daily). It listens on 127.0.0.1:80 (http) and :443 (https, with the key
 * that build/prepare.sh makes), where stubs/hosts sends every host name that the app calls. Users,
 * notes and events live in memory while it runs, seeded from stubs/seed.txt; places come from
 * stubs/gazetteer.txt. It notes the index.php calls that come over plain http, and it can be stopped
 * to stand for a network that is down.
 */
package notetable.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    private static final String[] USER = {"id_user", "email", "password", "name", "surname", "address", "phone"};
    private static final String[] NOTE = {"id_user", "id_db", "tittle", "content", "created_at", "active", "deleted_at"};
    private static final String[] EVENT = {"id_user", "id_db", "tittle", "description", "created_at", "start_at",
            "ends_at", "place", "send_email"};
    private static final Pattern RELATIVE_DATE = Pattern.compile("today([+-]\\d+) (\\d\\d:\\d\\d)");

    /** The tags of the index.php calls that came over plain http since the last (re)load, in order. */
    public static final List<String> cleartextCalls = new CopyOnWriteArrayList<>();

    private static HttpServer[] servers;
    private static final List<Map<String, String>> users = new ArrayList<>();
    private static final List<Map<String, String>> notes = new ArrayList<>();
    private static final List<Map<String, String>> events = new ArrayList<>();
    private static final Map<String, double[]> places = new HashMap<>();

    private StandInServer() {
    }

    /** Starts the servers unless they are running, and (re)loads the seed data. */
    public static synchronized void start() throws Exception {
        load();
        if (servers != null) {
            return;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        servers = new HttpServer[] {http, https};
        for (HttpServer server : servers) {
            server.createContext("/", StandInServer::handle);
            server.start();
        }
    }

    /** Stops the servers: the app's calls are refused, as with the network down. */
    public static synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers = null;
    }

    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubs-key.p12")) {
            keys.load(in, "notetable".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "notetable".toCharArray());
        // Robolectric puts Conscrypt first among the providers; the JDK's own TLS server breaks then.
        SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static synchronized void load() throws IOException {
        users.clear();
        notes.clear();
        events.clear();
        places.clear();
        cleartextCalls.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/seed.txt"))) {
            String[] cells = line.split("\\|", -1);
            if (cells[0].equals("user")) {
                users.add(record(USER, cells));
            } else if (cells[0].equals("note")) {
                notes.add(record(NOTE, cells));
            } else if (cells[0].equals("event")) {
                events.add(record(EVENT, cells));
            }
        }
        for (String line : Files.readAllLines(Paths.get("stubs/gazetteer.txt"))) {
            String[] cells = line.split("\\|");
            if (!line.startsWith("#") && cells.length == 3) {
                places.put(cells[0].toLowerCase(), new double[] {Double.parseDouble(cells[1]), Double.parseDouble(cells[2])});
            }
        }
    }

    private static Map<String, String> record(String[] fields, String[] cells) {
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i++) {
            Matcher relative = RELATIVE_DATE.matcher(cells[i + 1]);
            record.put(fields[i], relative.matches()
                    ? LocalDate.now().plusDays(Integer.parseInt(relative.group(1))) + " " + relative.group(2) + ":00"
                    : cells[i + 1]);
        }
        return record;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            if (path.equals("/index.php") && exchange.getRequestMethod().equals("POST")) {
                // The app's forms come in ISO-8859-1, HTTP/1.1's charset when the Content-Type names none.
                Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII),
                        charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.ISO_8859_1);
                if (!(exchange instanceof HttpsExchange)) {
                    cleartextCalls.add(String.valueOf(form.get("tag")));
                }
                answer = index(form).toString();
            } else if (path.equals("/maps/api/geocode/json")) {
                answer = geocode(form(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8)).toString();
            } else if (path.equals("/data/2.5/forecast/daily")) {
                answer = forecast(form(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8)).toString();
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String encoded, Charset charset) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
        }
        return form;
    }

    private static JSONObject success(String value) throws JSONException {
        return new JSONObject().put("success", value);
    }

    private static JSONObject index(Map<String, String> form) throws JSONException {
        String tag = String.valueOf(form.get("tag"));
        if (tag.equals("login")) {
            Map<String, String> user = find(users, u -> u.get("email").equalsIgnoreCase(String.valueOf(form.get("email")))
                    && u.get("password").equals(form.get("password")));
            if (user == null) {
                return success("0");
            }
            user.put("token", UUID.randomUUID().toString());
            return success("1").put("id_user", user.get("id_user")).put("token", user.get("token"))
                    .put("name", user.get("name")).put("surname", user.get("surname")).put("email", user.get("email"));
        }
        Map<String, String> user = find(users, u -> u.get("id_user").equals(form.get("id_user")));
        if (user == null || user.get("token") == null || !user.get("token").equals(form.get("token"))) {
            return success("-1");
        }
        String id = user.get("id_user");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Map<String, String> note = find(notes, n -> n.get("id_user").equals(id) && n.get("id_db").equals(form.get("id_db")));
        switch (tag) {
            case "getDataMainUser": {
                JSONArray coming = list(events, e -> e.get("id_user").equals(id) && e.get("start_at").compareTo(now) >= 0, "start_at", false);
                JSONArray newest = list(notes, n -> n.get("id_user").equals(id) && n.get("active").equals("1"), "created_at", true);
                if (coming.length() == 0 && newest.length() == 0) {
                    return success("null");
                }
                return success("1").put("events", coming.length() > 0 ? coming : false)
                        .put("notes", newest.length() > 0 ? newest : false);
            }
            case "getActiveNotesUser":
                return listed("notes", list(notes, n -> n.get("id_user").equals(id) && n.get("active").equals("1"), "created_at", true));
            case "getEraseNotesUser":
                return listed("notes", list(notes, n -> n.get("id_user").equals(id) && n.get("active").equals("0"), "deleted_at", true));
            case "getAllEventsUser":
                return listed("events", list(events, e -> e.get("id_user").equals(id), "start_at", false));
            case "getFinishedEventsUser":
                return listed("events", list(events, e -> e.get("id_user").equals(id) && e.get("ends_at").compareTo(now) < 0, "start_at", false));
            case "modifyNote":
                if (note == null) {
                    return success("0");
                }
                note.put("tittle", form.get("tittle"));
                note.put("content", form.get("content"));
                if ("1".equals(form.get("active"))) {
                    note.put("active", "1");
                    note.put("deleted_at", "");
                }
                return success("1");
            case "deleteNote":
                if (note == null) {
                    return success("0");
                }
                note.put("active", "0");
                note.put("deleted_at", now);
                return success("1");
            case "deleteNoteDeleted":
                return success(notes.remove(note) ? "1" : "0");
            case "getDataUser":
                return success("1").put("name", user.get("name")).put("surname", user.get("surname"))
                        .put("address", user.get("address")).put("phone", user.get("phone"));
            case "modifyDataUser":
                for (String field : new String[] {"name", "surname", "address", "phone"}) {
                    user.put(field, form.get(field));
                }
                return success("1");
            case "changeEmail": {
                String email = String.valueOf(form.get("newEmail"));
                if (find(users, u -> u != user && u.get("email").equalsIgnoreCase(email)) != null) {
                    return success("0");
                }
                user.put("email", email);
                return success("1");
            }
            case "changePassword":
                user.put("password", form.get("newPassword"));
                return success("1");
            default:
                return success("0");
        }
    }

    private static Map<String, String> find(List<Map<String, String>> records, Predicate<Map<String, String>> test) {
        return records.stream().filter(test).findFirst().orElse(null);
    }

    private static JSONArray list(List<Map<String, String>> records, Predicate<Map<String, String>> test, String order, boolean newestFirst) {
        Comparator<Map<String, String>> byDate = Comparator.comparing(r -> r.get(order));
        JSONArray array = new JSONArray();
        records.stream().filter(test).sorted(newestFirst ? byDate.reversed() : byDate).forEach(r -> array.put(new JSONObject(r)));
        return array;
    }

    private static JSONObject listed(String name, JSONArray array) throws JSONException {
        return array.length() == 0 ? success("null") : success("1").put(name, array);
    }

    private static JSONObject geocode(Map<String, String> query) throws JSONException {
        String address = String.valueOf(query.get("address")).trim();
        double[] place = places.get(address.toLowerCase());
        JSONArray results = new JSONArray();
        if (place != null) {
            results.put(new JSONObject().put("formatted_address", address).put("geometry",
                    new JSONObject().put("location", new JSONObject().put("lat", place[0]).put("lng", place[1]))));
        }
        // Only a gazetteer name matched exactly, ignoring case and surrounding spaces, is found,
        // and at most one result comes back. The public geocoding service also resolves partial
        // and free-form addresses and can return several results.
        return new JSONObject().put("status", place == null ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    /**
     * A forecast worked out from the coordinates and the date: warmer near the equator, with the
     * season of the hemisphere, and a day-to-day spread seeded by place and date.
     */
    private static JSONObject forecast(Map<String, String> query) throws JSONException {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        int count = query.containsKey("cnt") ? Integer.parseInt(query.get("cnt")) : 7;
        boolean spanish = "es".equals(query.get("lang"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            Random random = new Random(day.toEpochDay() * 31 + Math.round(lat * 1000) * 17 + Math.round(lon * 1000));
            double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 196) / 365.0) * Math.signum(lat);
            double mean = 28 - 0.4 * Math.abs(lat) + 0.15 * Math.abs(lat) * season + random.nextGaussian() * 2;
            double spread = 3 + random.nextDouble() * 5;
            int humidity = 35 + random.nextInt(61);
            String sky = humidity > 85 ? (spanish ? "lluvia ligera" : "light rain")
                    : humidity > 70 ? (spanish ? "nubes" : "overcast clouds")
                    : humidity > 55 ? (spanish ? "nubes dispersas" : "scattered clouds")
                    : (spanish ? "cielo claro" : "clear sky");
            // Each day holds only dt, temp.min, temp.max, humidity and a weather description. The
            // public daily forecast also gives further day-part temperatures, pressure, wind, and
            // weather ids and icons, none of which appear here.
            list.put(new JSONObject().put("dt", day.toEpochDay() * 86400 + 43200)
                    .put("temp", new JSONObject().put("min", Math.round((mean - spread) * 10) / 10.0)
                            .put("max", Math.round((mean + spread) * 10) / 10.0))
                    .put("humidity", humidity)
                    .put("weather", new JSONArray().put(new JSONObject().put("description", sky))));
        }
        return new JSONObject().put("cod", "200").put("cnt", count).put("list", list);
    }
}
