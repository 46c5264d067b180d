// Stand-ins for the outside servers the app talks to (backend, address search, image and data hosts).
package de.telvono.rocketapp.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-ins, on this machine, for the outside servers the app talks to: the app's backend
 * (latest.json, the asset and image archives, the push API), the address search, the image host
 * of stop, gym and alarm pictures, the PMSF data file host, and the map servers (RocketMapServer,
 * PmsfServer). They serve the small data files in stubs/data; times there are offsets in ms
 * from the moment the data is loaded.
 */
public final class Servers {
    public static final String OPEN_MAP = "https://map.mapserver.example/";
    public static final String SECURE_MAP = "https://secure.mapserver.example/";
    public static final String PMSF_MAP = "https://pmsf.mapserver.example/";
    static final Path DATA = Path.of("stubs/data");
    static final Set<String> TIME_KEYS = Set.of("disappear_time", "start", "end", "lure_expiration", "incident_expiration",
            "last_modified", "last_scanned", "last_updated", "scanned_at", "first_detection", "last_non_scanned", "spawn_time",
            "despawn_time", "deployed", "creation_time", "raid_start", "raid_end", "last_seen", "updated");
    static final String[] TYPES = {"unknown", "normal", "fighting", "flying", "poison", "ground", "rock", "bug", "ghost", "steel",
            "fire", "water", "grass", "electric", "psychic", "ice", "dragon", "fairy", "dark"};
    static final String[] WEATHER = {"clear", "rain", "partlycloudy", "cloudy", "windy", "snow", "fog", "extreme"};

    /** The device token last sent to push/token. */
    public static volatile String pushToken;

    private Servers() {}

    public static StubNet start() throws Exception {
        Map<String, Function<RecordedRequest, MockResponse>> routes = new HashMap<>();
        routes.put("mapservice.example", r -> r.getPath().startsWith("/mapapp/latest.json")
                ? json("{\"assets\":2,\"pogo\":2,\"ver\":39,\"appurl\":\"https://mapservice.example/mapapp/app.apk\"}")
                : new MockResponse().setResponseCode(404));
        routes.put("mapassets.example", r -> zip(assetNames(), "assets/"));
        // Every request to codeload.github.com gets this one archive of placeholder icons,
        // whatever repository or ref its path names. The real host returns the archive of the
        // repository and ref that the path asks for.
        routes.put("codeload.github.com", r -> zip(imageNames(), "PogoAssets-resized/icons_large/"));
        routes.put("backend.mapservice.example", Servers::backend);
        routes.put("nominatim.openstreetmap.org", Servers::search);
        routes.put("images.mapserver.example", r -> png("photo"));
        routes.put("tiles.example", r -> dataFile(r.getRequestUrl().encodedPath()));
        routes.put("map.mapserver.example", new RocketMapServer(OPEN_MAP, "Vahr Map", "de", false)::handle);
        routes.put("secure.mapserver.example", new RocketMapServer(SECURE_MAP, "Secure Map", "en", true)::handle);
        routes.put("pmsf.mapserver.example", new PmsfServer(PMSF_MAP)::handle);
        return StubNet.start(routes);
    }

    static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    static MockResponse redirect(String location) {
        return new MockResponse().setResponseCode(302).setHeader("Location", location);
    }

    static String read(String name) {
        try {
            return Files.readString(DATA.resolve(name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse png(String kind) {
        try {
            return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(Files.readAllBytes(DATA.resolve("images/" + kind + ".png"))));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The map servers' data files, static/dist/data/X.min.json and static/dist/locales/X.min.json. */
    static MockResponse dataFile(String path) {
        String name = path.replaceFirst("^/static/dist/(data|locales)/", "").replace(".min.json", ".json");
        if (name.contains("/") || !Files.exists(DATA.resolve(name))) return new MockResponse().setResponseCode(404);
        return json(read(name));
    }

    /** A data file with its time offsets turned into times counted from loadedAt. */
    static JSONObject timed(String name, long loadedAt) {
        try {
            JSONObject data = new JSONObject(read(name));
            shift(data, loadedAt);
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signed-in session whose cookie the request carries, or null. */
    static String session(Set<String> sessions, RecordedRequest r, String cookieName) {
        String cookie = String.valueOf(r.getHeader("cookie"));
        return sessions.stream().filter(s -> cookie.contains(cookieName + "=" + s)).findFirst().orElse(null);
    }

    private static void shift(Object node, long loadedAt) throws JSONException {
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) shift(a.get(i), loadedAt);
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = o.get(key);
                if (TIME_KEYS.contains(key) && value instanceof Number) o.put(key, loadedAt + ((Number) value).longValue());
                else shift(value, loadedAt);
            }
        }
    }

    /** Whether an object of a data file lies inside the bounds a request asks for. */
    static boolean inside(JSONObject o, Function<String, String> param) {
        double lat = o.optDouble("latitude", o.optDouble("lat")), lon = o.optDouble("longitude", o.optDouble("lon"));
        return lat >= Double.parseDouble(param.apply("swLat")) && lat <= Double.parseDouble(param.apply("neLat"))
                && lon >= Double.parseDouble(param.apply("swLng")) && lon <= Double.parseDouble(param.apply("neLng"));
    }

    /** Whether an object lies inside the old bounds a request sends (oSwLat, oSwLng, oNeLat, oNeLng). */
    static boolean insideOld(JSONObject o, Function<String, String> param) {
        return inside(o, key -> param.apply("o" + Character.toUpperCase(key.charAt(0)) + key.substring(1)));
    }

    private static MockResponse backend(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        if (url.encodedPath().equals("/push/token") && url.queryParameter("token") != null) {
            pushToken = url.queryParameter("token");
            return new MockResponse().setBody("saved");
        }
        if (url.encodedPath().equals("/push/list") && url.queryParameter("before") != null) {
            long before = Long.parseLong(url.queryParameter("before"));
            JSONArray kept = new JSONArray(), out = new JSONArray();
            try {
                kept = new JSONArray(read("notifications.json"));
                for (int i = 0; i < kept.length(); i++) {
                    JSONObject n = kept.getJSONObject(i);
                    long time = System.currentTimeMillis() - n.getLong("ago");
                    if (time < before) out.put(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title")).put("time", time));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json(out);
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * Unlike Nominatim, which geocodes the query and honours parameters such as format and limit,
     * this keeps only the entries of places.json whose display_name contains q, ignoring case, and
     * ignores every other parameter.
     */
    private static MockResponse search(RecordedRequest r) {
        String q = String.valueOf(r.getRequestUrl().queryParameter("q")).toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        try {
            JSONArray places = new JSONArray(read("places.json"));
            for (int i = 0; i < places.length(); i++) {
                if (places.getJSONObject(i).getString("display_name").toLowerCase(Locale.ROOT).contains(q)) out.put(places.get(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json(out);
    }

    /** The app-data archive: map symbols, each file under assets/. */
    static List<String> assetNames() {
        List<String> names = new java.util.ArrayList<>(List.of("stop.png", "weatherback.png", "weather_extreme.png", "nest.png",
                "spawn1.png", "spawn2.png", "spawn3.png", "4.png", "6.png", "41.png"));
        for (String team : new String[]{"blau", "rot", "gelb", "grau"}) {
            names.add(team + ".png");
            names.add(team + "_ex.png");
        }
        for (int level = 1; level <= 6; level++) names.add("egg" + level + ".png");
        for (String w : WEATHER) {
            names.add("weather_img_" + w + ".png");
            names.add("weather_icon_" + w + ".png");
        }
        for (String type : TYPES) names.add(type + ".png");
        return names;
    }

    /** The image archive: pokemon icons, with the reward icons under rewards/. */
    static List<String> imageNames() {
        List<String> names = new java.util.ArrayList<>(List.of("pokemon_icon_000_00.png", "rewards/reward_0.png",
                "rewards/reward_stardust.png", "rewards/reward_mega_energy.png"));
        for (int mon = 1; mon <= 12; mon++) names.add(String.format(Locale.ROOT, "pokemon_icon_%03d_00.png", mon));
        for (int item : new int[]{1, 2, 501, 502, 503, 504, 505, 701, 1301}) names.add("rewards/reward_" + item + ".png");
        return names;
    }

    /** Which placeholder image stands for an archive entry. */
    static String kind(String name) {
        String base = name.replaceFirst(".*/", "");
        for (String kind : new String[]{"pokemon", "stop", "blau", "rot", "gelb", "grau", "egg", "weatherback", "weather", "nest", "spawn", "reward"}) {
            if (base.startsWith(kind)) return kind;
        }
        return base.matches("\\d+\\.png") ? "grunt" : "type";
    }

    private static MockResponse zip(List<String> names, String prefix) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(prefix));
            for (String name : names) {
                out.putNextEntry(new ZipEntry(prefix + name));
                out.write(Files.readAllBytes(DATA.resolve("images/" + kind(name) + ".png")));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "application/zip").setBody(new Buffer().write(bytes.toByteArray()));
    }
}
