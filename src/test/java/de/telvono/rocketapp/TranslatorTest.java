/*
 * Tests the PMSF and RocketMap translators against servers from Servers: the settings they read
 * from a map page, and the data PMSF returns for an area. Each test first sets
 * MainActivity.client, because StubbedApp clears it to null before every test. getServerSettings
 * is called before getData, on the same PMSF instance, so the token from the first call is there
 * for the data requests.
 */
package de.telvono.rocketapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.telvono.rocketapp.stubs.Servers;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two translators against their stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest extends StubbedApp {
    /**
     * Bounding box and layer flags shared by both data requests; each test appends its own allGyms
     * and allPokestops flags.
     */
    static final String AREA = "raw-data?swLat=53.0&swLng=8.7&neLat=53.2&neLng=8.9&gyms=true&raids=true&pokestops=true&quests=true";

    @Test
    public void pmsfKeepsTheDataTokenInvertsTheAllFlagsAndLeavesOutUnchangedGymsAndStops() throws Exception {
        MainActivity.client = new OkHttpClient();
        PMSF pmsf = new PMSF(Servers.PMSF_MAP);
        MapSettings settings = pmsf.getServerSettings();
        // The data token read with the settings is expected to be 44 characters long.
        assertEquals(44, pmsf.token.length());
        assertTrue(settings.serverSettings.getBoolean("raids"));
        assertFalse(settings.serverSettings.getBoolean("weather"));
        assertFalse(settings.logged_in);
        assertArrayEquals(new String[]{"Discord", "/login?provider=discord"}, settings.sociallinks.get(0));

        // With allGyms=false the response has no gyms key at all, while three stops come back, the
        // first with a quest.
        JSONObject first = pmsf.getData(AREA + "&allGyms=false&allPokestops=true");
        assertFalse(first.has("gyms"));
        assertEquals(3, first.getJSONArray("pokestops").length());
        assertEquals("Catch 5 Pokemon", first.getJSONArray("pokestops").getJSONObject(0).getJSONObject("quest").getString("task"));
        // The second request on the same instance, with allGyms=true, returns three gyms but an
        // empty pokestop list, although allPokestops is still true.
        JSONObject second = pmsf.getData(AREA + "&allGyms=true&allPokestops=true");
        assertEquals(3, second.getJSONArray("gyms").length());
        assertEquals(5, second.getJSONArray("gyms").getJSONObject(0).getJSONObject("raid").getInt("level"));
        assertEquals(0, second.getJSONArray("pokestops").length());
    }

    @Test
    public void rocketMapReadsItsPageWithDefaultsAndTheDataVersion() throws Exception {
        MainActivity.client = new OkHttpClient();
        // RocketMap reads its settings from the OPEN_MAP page; the asserts below check the data
        // version, the language, the icon path and two server flags.
        RocketMap map = new RocketMap(Servers.OPEN_MAP);
        MapSettings settings = map.getServerSettings();
        assertEquals(3, map.getJsonVer());
        assertEquals("de", settings.language);
        assertEquals("static/images/logo.png", settings.mapicon);
        assertTrue(settings.serverSettings.getBoolean("shareButton"));
        assertTrue(settings.serverSettings.getBoolean("gymsMember"));
        assertFalse(settings.logged_in);
        // Only one social link is expected, given as a full address rather than a relative login
        // path as in PMSF.
        assertEquals(1, settings.sociallinks.size());
        assertArrayEquals(new String[]{"Discord", "https://discord.example/invite"}, settings.sociallinks.get(0));
    }
}
