/*
 * Builds server answers from small JSON makers (at, mon, gym, stop), runs them through
 * Communicator.processdata with a RocketApp holding the filter settings, and reads back the ids
 * kept in com.myobjects. Each test starts from a fresh Communicator and RocketApp with every show
 * flag on. The same Communicator is reused across calls within a test, so objects kept by one call
 * stay in myobjects for the next. The last test drives Communicator.getData through a RocketMap
 * subclass to check the timestamp it sends.
 */
package de.telvono.rocketapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The filter rules processdata applies to a server answer, with the bounds 48.0..48.2 x 8.0..8.2. */
@RunWith(RobolectricTestRunner.class)
public class ProcessDataTest {
    Communicator com;
    RocketApp app;
    /**
     * Ten minutes from now; used for every disappear, lure and raid start time, so nothing expires
     * while a test runs.
     */
    long later = System.currentTimeMillis() + 600000;

    @Before
    public void setUp() {
        com = new Communicator("https://map.mapserver.example/", Communicator.MapTyp.rm);
        app = new RocketApp();
        // processdata runs against the static prefs and resources, so both are set before any
        // call.
        RocketApp.prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.myprefname, 0);
        MainActivity.myres = new ResMaster(RuntimeEnvironment.getApplication());
        MainActivity.myres.init();
        // The chained assignment turns on all seven show flags, so only the filters under test
        // remove objects.
        app.showpokemon = app.showarenen = app.showraids = app.showstops = app.showquests = app.showrocket = app.showweather = true;
    }

    JSONObject at(double lat, double lon) throws Exception {
        return new JSONObject().put("latitude", lat).put("longitude", lon);
    }

    /**
     * A null atk leaves out every IV field along with cp and cp_multiplier. Defense and stamina
     * are always 15 when present. A positive greatRank adds one great-league PvP entry with that
     * rank and an empty ultra list.
     */
    JSONObject mon(String id, Integer atk, double multiplier, int greatRank) throws Exception {
        JSONObject o = at(48.1, 8.1).put("encounter_id", id).put("pokemon_id", 1).put("form", 0).put("weather_boosted_condition", 0)
                .put("gender", 1).put("disappear_time", later);
        if (atk != null) o.put("individual_attack", atk).put("individual_defense", 15).put("individual_stamina", 15).put("cp", 500).put("cp_multiplier", multiplier);
        if (greatRank > 0) o.put("pvp", new JSONObject().put("ultra", new JSONArray()).put("great", new JSONArray().put(new JSONObject()
                .put("cp", 1500).put("form", "0").put("level", "20").put("percentage", 98.0).put("pokemon", "1").put("rank", greatRank))));
        return o;
    }

    JSONObject gym(String id, int team, Integer raidLevel) throws Exception {
        // A null raidLevel stores JSONObject.NULL as the raid; a raid ends 2,700,000 ms, that is
        // 45 minutes, after it starts.
        JSONObject raid = raidLevel == null ? null : new JSONObject().put("cp", 0).put("evolution", 0).put("level", raidLevel)
                .put("start", later).put("end", later + 2700000).put("move_1", 0).put("move_2", 0);
        return at(48.1, 8.1).put("gym_id", id).put("guard_pokemon_id", 1).put("raid", raid == null ? JSONObject.NULL : raid)
                .put("is_ex_raid_eligible", 0).put("last_scanned", 0).put("last_modified", 0).put("name", "Gym " + id)
                .put("url", "").put("slots_available", 1).put("team_id", team);
    }

    JSONObject stop(String id, boolean lure, double lat) throws Exception {
        // Quest fields are null, so the lure (a modifier of 501 or null) is the only thing that
        // can put something on the stop.
        return at(lat, 8.1).put("pokestop_id", id).put("active_fort_modifier", lure ? 501 : JSONObject.NULL).put("lure_expiration", later)
                .put("incident_grunt_type", JSONObject.NULL).put("image", "").put("last_updated", 0).put("name", "Stop " + id)
                .put("quest", JSONObject.NULL).put("quest_ar", JSONObject.NULL);
    }

    /**
     * Wraps the objects under the given key and processes them with the bounds 48.0..48.2 by
     * 8.0..8.2. It returns every id in myobjects, including those kept by earlier calls.
     */
    List<String> kept(String key, JSONObject... objects) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject o : objects) list.put(o);
        com.processdata(new JSONObject().put(key, list), 48.0, 8.0, 48.2, 8.2, app);
        List<String> ids = new ArrayList<>();
        for (Communicator.MapObject o : com.myobjects) ids.add(o.id);
        return ids;
    }

    @Test
    public void pokemonPassOnIvAndLevelOrOnAPvpRank() throws Exception {
        app.pokemonstats = true;
        app.miniv = 40;
        app.minlevel = 25;
        // 44 at level 30 passes; 40 at level 7 is too low; no IVs never pass the IV test
        assertEquals(List.of("strong"), kept("pokemons", mon("strong", 14, 0.7317, 0), mon("young", 10, 0.35, 0), mon("unknown", null, 0, 0)));
        app.pvpdata = true;
        app.minsuper = 5;
        // A fresh Communicator drops "strong" from the first run, so only this call's results are
        // listed.
        com = new Communicator("https://map.mapserver.example/", Communicator.MapTyp.rm);
        // With pvpdata on and minsuper 5, rank 3 passes and rank 9 fails, though neither has IVs.
        assertEquals(List.of("ranked"), kept("pokemons", mon("ranked", null, 0, 3), mon("unranked", null, 0, 9)));
    }

    @Test
    public void aGymThatKeepsItsRaidStaysVisibleUnlessItsNameIsFilteredOut() throws Exception {
        app.filterteams = true;
        app.teamlist.add(3);
        app.filterraidlevel = true;
        app.filterraidlevellist.add(5);
        // Team filter 3 and raid-level filter 5: raid5 of team 1 stays for its raid, raid3 is
        // dropped, and team3 stays for its team with no raid.
        assertEquals(List.of("raid5", "team3"), kept("gyms", gym("raid5", 1, 5), gym("raid3", 1, 3), gym("team3", 3, null)));
        assertNull(com.getcurrent("team3").gym.myraid);
        assertNotNull(com.getcurrent("raid5").gym.myraid);
        app.arenenfiltername = "TEAM";
        // An empty answer is enough to apply the changed name filter again to the objects already
        // held, bringing two down to one.
        com.processdata(new JSONObject(), 48.0, 8.0, 48.2, 8.2, app);
        assertEquals(1, com.myobjects.size());
    }

    @Test
    public void aStopWithNothingOnItIsHiddenUnlessStopswithout() throws Exception {
        // "plain" has nothing on it and is hidden; once stopswithout is on, a second call adds it
        // after the "lured" kept before.
        assertEquals(List.of("lured"), kept("pokestops", stop("lured", true, 48.1), stop("plain", false, 48.1)));
        app.stopswithout = true;
        assertEquals(List.of("lured", "plain"), kept("pokestops", stop("plain", false, 48.1)));
    }

    @Test
    public void objectsAreKeptOneSpanAroundTheBoundsAndWeatherAlways() throws Exception {
        app.stopswithout = true;
        JSONObject weather = at(50.0, 8.1).put("s2_cell_id", "w").put("gameplay_weather", 1).put("last_updated", 0);
        // The weather cell at latitude 50.0 lies far outside the bounds but is kept; it comes
        // first because it was processed first.
        com.processdata(new JSONObject().put("weather", new JSONArray().put(weather)), 48.0, 8.0, 48.2, 8.2, app);
        // span 0.2: 48.39 is kept, 48.41 is not
        assertEquals(List.of("w", "near"), kept("pokestops", stop("near", false, 48.39), stop("far", false, 48.41)));
        // getnearestweather finds that one cell from the middle of the bounds.
        assertEquals("w", com.getnearestweather(48.1, 8.1).id);
    }

    @Test
    public void anObjectThatFailsToParseIsLeftOutAndAChangeIsQueuedOnce() throws Exception {
        JSONObject broken = mon("broken", null, 0, 0);
        // Without disappear_time the object fails to parse and is left out, while the whole one
        // beside it is kept.
        broken.remove("disappear_time");
        assertEquals(List.of("whole"), kept("pokemons", broken, mon("whole", null, 0, 0)));
        kept("gyms", gym("g", 1, null));
        com.mainthreadqueue.clear();
        // Changing the gym's team from 1 to 2 queues one change; the same data again queues none.
        kept("gyms", gym("g", 2, null));
        assertEquals(1, com.mainthreadqueue.size());
        com.mainthreadqueue.clear();
        kept("gyms", gym("g", 2, null));
        assertEquals(0, com.mainthreadqueue.size());
    }

    @Test
    public void aPollAfterAFailedOneAsksForWhatChangedSinceTheLastGoodPoll() throws Exception {
        List<String> asked = new ArrayList<>();
        // Records the timestamp part of each query and throws on the second call, to stand for a
        // failed poll.
        com.api = new RocketMap("https://map.mapserver.example/") {
            @Override
            public JSONObject getData(String query) throws IOException {
                // Strips everything up to "&timestamp="; "a&timestamp=123" leaves "123".
                asked.add(query.replaceFirst(".*&timestamp=", ""));
                if (asked.size() == 2) throw new IOException("no network");
                return new JSONObject();
            }
        };
        com.getData(48.0, 8.0, 48.2, 8.2, app);
        // The short pause lets the clock move, so a newly taken time would differ from the one
        // sent before.
        Thread.sleep(5);
        try {
            com.getData(48.0, 8.0, 48.2, 8.2, app);
        } catch (IOException expected) {
        }
        com.getData(48.0, 8.0, 48.2, 8.2, app);
        assertTrue(asked.get(1).matches("\\d+"));
        // The third poll repeats the timestamp of the failed second one, which is the time of the
        // last good poll.
        assertEquals(asked.get(1), asked.get(2));
    }
}
