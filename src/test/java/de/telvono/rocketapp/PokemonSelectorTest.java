/*
 * Robolectric tests of the PokemonSelector screen. They pass in a start list as the "list" extra
 * and read the chosen list back from the result intent. Lists are strings of entries, each ended
 * by ":". Before each test the static MainActivity.com is filled from the stub files
 * stubs/data/pokemon.json and items.json, and MainActivity.myres is set up. The results are parsed
 * back with RocketApp.loadintlist and loaddoubleintlist, so each test checks both the text format
 * and how it is read.
 */
package de.telvono.rocketapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PokemonSelectorTest {

    @Before
    public void loadedMap() throws Exception {
        // PokemonSelector reads these statics, so they are replaced before every test, and nothing
        // from an earlier test carries over.
        MainActivity.com = new Communicator("https://map.mapserver.example/", Communicator.MapTyp.rm);
        MainActivity.com.pokemon = new JSONObject(Files.readString(Path.of("stubs/data/pokemon.json")));
        MainActivity.com.items = new JSONObject(Files.readString(Path.of("stubs/data/items.json")));
        MainActivity.myres = new ResMaster(RuntimeEnvironment.getApplication());
        MainActivity.myres.init();
        // An empty language object replaces any language left by another test.
        Lang.mylanguage = new JSONObject();
    }

    /**
     * setup runs the full create/start/resume cycle with the "action" and "list" extras in place.
     */
    static PokemonSelector pick(int action, String list) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PokemonSelector.class).putExtra("action", action).putExtra("list", list);
        return Robolectric.buildActivity(PokemonSelector.class, intent).setup().get();
    }

    static Button button(PokemonSelector selector, int row, int id) {
        ListView list = selector.findViewById(R.id.listviewpokemonauswahl);
        // The row view is made fresh by the adapter with no view to reuse, so it reflects the
        // current search filter.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    static String result(PokemonSelector selector) {
        // close(null) ends the screen; its result code has to be RESULT_OK, and the chosen list
        // comes back in the "list" extra.
        selector.close(null);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        return shadowOf(selector).getResultIntent().getStringExtra("list");
    }

    @Test
    public void searchTogglesAndSelectAllWorkOnTheShownEntriesOnly() {
        // Starts with "2:" chosen; the search "CHAR" narrows the list to one row, whose first
        // button reads Charmander.
        PokemonSelector selector = pick(560, "2:");
        ((EditText) selector.findViewById(R.id.editTextSearch)).setText("CHAR");
        assertEquals("Charmander", button(selector, 0, R.id.pokemonbutton1).getText().toString());
        assertEquals(1, ((ListView) selector.findViewById(R.id.listviewpokemonauswahl)).getAdapter().getCount());
        selector.selectall(null);
        // Select-all adds only the shown ids 4, 5 and 6 after the 2 already held; deselect-all
        // removes them again, leaving "2:".
        assertEquals("2:4:5:6:", selector.getresult());
        selector.deselectall(null);
        // The second button of that row adds id 5, giving "2:5:", which loadintlist reads as 2 and
        // 5.
        button(selector, 0, R.id.pokemonbutton2).performClick();
        String picked = result(selector);
        assertEquals("2:5:", picked);
        List<Integer> read = new ArrayList<>();
        RocketApp.loadintlist(read, picked);
        assertEquals(List.of(2, 5), read);
    }

    @Test
    public void questRewardsAreReturnedAsPairs() {
        // With action 564, each entry is an "id#value" pair; clicking the first button puts "3#0:"
        // ahead of the given "2#701:".
        PokemonSelector selector = pick(564, "2#701:");
        button(selector, 0, R.id.pokemonbutton1).performClick();
        String picked = result(selector);
        assertEquals("3#0:2#701:", picked);
        List<Integer[]> read = new ArrayList<>();
        // loaddoubleintlist splits each ":"-ended entry at "#" into a two-element array, in the
        // order the entries appear.
        RocketApp.loaddoubleintlist(read, picked);
        assertArrayEquals(new Integer[]{3, 0}, read.get(0));
        assertArrayEquals(new Integer[]{2, 701}, read.get(1));
        assertEquals(0, readEmpty());
    }

    static int readEmpty() {
        // An empty string yields no entries, so the list stays at size 0.
        List<Integer> read = new ArrayList<>();
        RocketApp.loadintlist(read, "");
        return read.size();
    }
}
