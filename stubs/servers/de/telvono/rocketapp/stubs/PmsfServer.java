// Stand-in for a PMSF map server.
package de.telvono.rocketapp.stubs;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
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
 * Stand-in for a PMSF map server, serving stubs/data/pmsf.json. Its page carries the data token
 * that raw_data checks; its login buttons sign a test user in and send the session to the app's
 * login callback link (rocketapp://login?...).
 */
final class PmsfServer {
    private final String base;
    private final long loadedAt = System.currentTimeMillis();
    private final String token;
    private final JSONObject data;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    PmsfServer(String base) {
        this.base = base;
        byte[] random = new byte[33];
        new SecureRandom().nextBytes(random);
        token = Base64.getEncoder().encodeToString(random);
        data = Servers.timed("pmsf.json", loadedAt);
    }

    MockResponse handle(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        boolean signedIn = Servers.session(sessions, r, "PHPSESSID") != null;
        try {
            // Every path under /static/images/ gets the same placeholder logo, while a real PMSF
            // install serves the image file that the path names.
            if (path.startsWith("/static/images/")) return Servers.png("logo");
            // Any provider value signs the user in at once and stores a new session. A real PMSF
            // login with Discord first sends the user to Discord's own sign-in page; here nothing
            // is checked. The redirect hands the session id straight to the app's login link.
            if (path.equals("/login") && url.queryParameter("provider") != null) {
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                return Servers.redirect("rocketapp://login?PHPSESSID=" + id).setHeader("Set-Cookie", "PHPSESSID=" + id + "; Path=/");
            }
            if (path.equals("/")) return Servers.html(page(signedIn));
            if (path.equals("/raw_data") && r.getMethod().equals("POST")) {
                Map<String, String> form = form(r.getBody().readUtf8());
                if (!token.equals(form.get("token"))) return new MockResponse().setResponseCode(401);
                return Servers.json(rawData(form));
            }
            return new MockResponse().setResponseCode(404);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(HttpUrl.parse("https://x/?k=" + kv[0]).queryParameter("k"), kv.length > 1 ? HttpUrl.parse("https://x/?v=" + kv[1]).queryParameter("v") : "");
        }
        return form;
    }

    private String page(boolean signedIn) {
        StringBuilder settings = new StringBuilder("var centerLat = 53.0793;\nvar centerLng = 8.8017;\nvar noRaids = false;\n"
                + "var noTeamRocket = false;\nvar noLures = false;\nvar noQuests = false;\n");
        for (int i = 0; i < 16; i++) settings.append("var option").append(i).append(" = ").append(i).append(";\n");
        return "<!DOCTYPE html><html lang=\"en\"><head><title>PMSF Map</title></head><body>"
                + "<div id=\"header\"><a href=\"#\"><img src=\"static/images/logo.png\"></a>"
                + (signedIn ? "<a class=\"config-icon\" href=\"./logout\"><i title=\"Logout\"></i></a>"
                    + "<a class=\"config-icon\" href=\"https://discord.example/invite\"><i title=\"Discord\"></i></a>" : "")
                + "</div><input id=\"gyms-switch\"><input id=\"nests-switch\"><input id=\"pokemon-switch\"><input id=\"min-iv\">"
                + "<input id=\"pokestops-switch\"><input id=\"spawnpoints-switch\"><div id=\"accountModal\">"
                + (signedIn ? "" : "<div class=\"d-grid gap-1\"><button value=\"Discord\" onclick=\"closeModal(); location.href='./login?provider=discord';\">"
                    + "Discord</button></div>")
                + "</div><script>var token = '" + token + "';</script><script>var csrf_token = 'none';</script>"
                + "<script>" + settings + "</script></body></html>";
    }

    /**
     * The layers the form asks for, inside its bounds; of a layer whose last... flag says the app has it, only
     * the objects outside the old bounds (oSwLat...) when these are sent.
     */
    private JSONObject rawData(Map<String, String> form) throws JSONException {
        JSONObject out = new JSONObject();
        String[][] layers = {{"pokemons", "pokemon", "lastpokemon"}, {"gyms", "gyms", "lastgyms"}, {"pokestops", "pokestops", "lastpokestops"},
                {"spawnpoints", "spawnpoints", "lastspawnpoints"}, {"nests", "nests", "lastnests"}};
        for (String[] layer : layers) {
            boolean whole = !"true".equals(form.get(layer[2]));
            if (!"true".equals(form.get(layer[1])) || !whole && form.get("oSwLat") == null) continue;
            JSONArray list = new JSONArray();
            JSONArray all = data.getJSONArray(layer[0]);
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                if (Servers.inside(o, form::get) && (whole || !Servers.insideOld(o, form::get))) list.put(new JSONObject(o.toString()));
            }
            out.put(layer[0], list);
        }
        return out;
    }
}
