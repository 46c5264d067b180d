// Stand-in for a RocketMap map server.
package de.telvono.rocketapp.stubs;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a RocketMap map server, serving stubs/data/rocketmap.json. One that asks for login
 * answers every page with a redirect to its login page until a session cookie is set there
 * (login?user=...), and forgets the session on logout.
 */
final class RocketMapServer {
    private final String base;
    private final String title;
    private final String lang;
    private final boolean loginRequired;
    private final long loadedAt = System.currentTimeMillis();
    private final JSONObject data;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    RocketMapServer(String base, String title, String lang, boolean loginRequired) {
        this.base = base;
        this.title = title;
        this.lang = lang;
        this.loginRequired = loginRequired;
        data = Servers.timed("rocketmap.json", loadedAt);
    }

    MockResponse handle(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        String session = Servers.session(sessions, r, "session");
        try {
            // Every path under /static/images/ answers with one placeholder logo, while a real
            // RocketMap server serves the image file the path names.
            if (path.startsWith("/static/images/")) return Servers.png("logo");
            if (path.equals("/login")) {
                if (url.queryParameter("user") == null) return Servers.html(page(null, true));
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                return Servers.redirect(base).setHeader("Set-Cookie", "session=" + id + "; Path=/");
            }
            if (loginRequired && session == null) return Servers.redirect(base + "login");
            if (path.equals("/logout")) {
                sessions.remove(session);
                return Servers.redirect(base);
            }
            if (path.equals("/")) return Servers.html(page(session, false));
            if (path.equals("/raw-data")) return Servers.json(rawData(url));
            if (path.equals("/get-gym")) return Servers.json(data.getJSONObject("members").optJSONArray(url.queryParameter("id")) == null
                    ? new JSONArray() : data.getJSONObject("members").getJSONArray(url.queryParameter("id")));
            if (path.startsWith("/static/dist/")) return Servers.dataFile(path);
            return new MockResponse().setResponseCode(404);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String page(String session, boolean loginPage) throws JSONException {
        JSONObject settings = new JSONObject().put("centerLat", 53.0793).put("centerLng", 8.8017);
        for (String flag : new String[]{"pokemons", "gyms", "raids", "pokestops", "quests", "invasions", "lures", "nests", "weather",
                "spawnpoints", "scannedLocs", "pokemonValues", "pokemonPVP", "gymsMember", "gymsTrainer"}) {
            settings.put(flag, true);
        }
        String links = session != null
                ? "<a class=\"hide-on-small-only\" href=\"logout\" title=\"Logout\">Logout</a>"
                : "<a class=\"hide-on-small-only\" href=\"login\" title=\"Login\">Login</a>";
        return "<!DOCTYPE html><html lang=\"" + lang + "\"><head><title>" + title + (loginPage ? " - Login" : "") + "</title>"
                + (loginPage ? "" : "<script>var dataVersion = \"3\";\nvar serverSettings = " + settings + ";</script>")
                + "</head><body><nav><img class=\"brand-logo-image\" src=\"static/images/logo.png\">"
                + "<a class=\"hide-on-small-only\" href=\"https://discord.example/invite\" title=\"Discord\">Discord</a>" + links
                + "</nav>" + (loginPage ? "<a href=\"login?user=test\">Sign in</a>" : "") + "</body></html>";
    }

    /**
     * The objects inside the asked bounds and layers, only those changed since timestamp unless all... is set,
     * and those outside the old bounds (oSwLat...) when these are sent.
     */
    private JSONObject rawData(HttpUrl url) throws JSONException {
        JSONObject out = new JSONObject();
        String timestamp = url.queryParameter("timestamp");
        boolean fresh = timestamp == null || Long.parseLong(timestamp) <= loadedAt;
        String[][] layers = {{"pokemons", "pokemon", "allPokemon"}, {"gyms", "gyms", "allGyms"}, {"pokestops", "pokestops", "allPokestops"},
                {"weather", "weather", "allWeather"}, {"spawnpoints", "spawnpoints", "allSpawnpoints"},
                {"scannedlocs", "scannedLocs", "allScannedLocs"}, {"nests", "nests", "allNests"}};
        for (String[] layer : layers) {
            boolean asked = "true".equals(url.queryParameter(layer[1])) || layer[0].equals("gyms") && "true".equals(url.queryParameter("raids"));
            boolean whole = fresh || "true".equals(url.queryParameter(layer[2]));
            if (!asked || !whole && url.queryParameter("oSwLat") == null) continue;
            JSONArray list = new JSONArray();
            JSONArray all = data.getJSONArray(layer[0]);
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = new JSONObject(all.getJSONObject(i).toString());
                if (!Servers.inside(o, url::queryParameter) || !whole && Servers.insideOld(o, url::queryParameter)) continue;
                if (layer[0].equals("gyms")) {
                    if (!"true".equals(url.queryParameter("raids"))) o.put("raid", JSONObject.NULL);
                    if (!"true".equals(url.queryParameter("gyms")) && o.isNull("raid")) continue;
                }
                if (layer[0].equals("pokestops")) {
                    if (!"true".equals(url.queryParameter("quests"))) o.put("quest", JSONObject.NULL).put("quest_ar", JSONObject.NULL);
                    if (!"true".equals(url.queryParameter("invasions"))) o.put("incident_grunt_type", JSONObject.NULL);
                    if (!"true".equals(url.queryParameter("lures"))) o.put("active_fort_modifier", JSONObject.NULL);
                }
                list.put(o);
            }
            out.put(layer[0], list);
        }
        return out;
    }
}
