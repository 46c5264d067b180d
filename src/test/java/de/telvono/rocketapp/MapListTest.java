package de.telvono.rocketapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.telvono.rocketapp.stubs.Servers;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapListTest extends StubbedApp {

    /** Launcher start without a default map: the map list, where the operator's map is added. */
    static MapSelector startWithoutDefault() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapSelector.class.getName(), next.getComponent().getClassName());
        MapSelector selector = (MapSelector) follow(next);
        until("the operator's map", () -> rows(selector) == 1);
        return selector;
    }

    static int rows(MapSelector selector) {
        return ((ListView) selector.findViewById(R.id.maplist)).getAdapter().getCount();
    }

    static View row(MapSelector selector, int i) {
        ListView list = selector.findViewById(R.id.maplist);
        return list.getAdapter().getView(i, null, list);
    }

    /** The add button's dialog, answered with a url; returns the toast, or null when a row was added. */
    static String addByDialog(MapSelector selector, String url) {
        int before = rows(selector);
        int toasts = ShadowToast.shownToastCount();
        selector.addMap((View) null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the map to be added or refused", () -> rows(selector) > before || ShadowToast.shownToastCount() > toasts);
        return rows(selector) > before ? null : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstStartListsTheOperatorsMap() throws Exception {
        MapSelector selector = startWithoutDefault();
        View row = row(selector, 0);
        assertEquals("VahrMap", ((TextView) row.findViewById(R.id.map_name_view)).getText().toString());
        assertEquals(Servers.OPEN_MAP, ((TextView) row.findViewById(R.id.map_url_view)).getText().toString());
        JSONObject stored = new JSONArray(RocketApp.prefs.getString("maps", "")).getJSONObject(0);
        assertEquals("rm", stored.getString("typ"));
        assertTrue(new File(stored.getString("image")).length() > 0);
    }

    @Test
    public void addsRocketMapAndPmsfMapsByUrl() throws Exception {
        MapSelector selector = startWithoutDefault();
        assertNull(addByDialog(selector, "https://SECURE.mapserver.example"));
        assertNull(addByDialog(selector, Servers.PMSF_MAP));
        JSONArray maps = new JSONArray(RocketApp.prefs.getString("maps", ""));
        assertEquals("SecureMap", maps.getJSONObject(1).getString("name"));
        assertEquals(Servers.SECURE_MAP, maps.getJSONObject(1).getString("url"));
        assertEquals("rm", maps.getJSONObject(1).getString("typ"));
        assertEquals("PMSFMap", maps.getJSONObject(2).getString("name"));
        assertEquals("pmsf", maps.getJSONObject(2).getString("typ"));
        assertTrue(new File(maps.getJSONObject(2).getString("image")).length() > 0);
    }

    @Test
    public void refusesMalformedDuplicateAndUnanswered() {
        MapSelector selector = startWithoutDefault();
        assertEquals("Malformed url.", addByDialog(selector, "map.mapserver"));
        assertEquals("Map already exists.", addByDialog(selector, Servers.OPEN_MAP));
        assertEquals("Map couldn't be added.", addByDialog(selector, "https://offline.mapserver.example/"));
        assertEquals(1, rows(selector));
    }

    @Test
    public void deletesAMapOnlyAfterYes() throws Exception {
        MapSelector selector = startWithoutDefault();
        row(selector, 0).findViewById(R.id.map_delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until("the dialog to close", () -> !confirm.isShowing());
        assertEquals(1, rows(selector));
        row(selector, 0).findViewById(R.id.map_delete_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the row to go", () -> rows(selector) == 0);
        assertEquals(0, new JSONArray(RocketApp.prefs.getString("maps", "")).length());
    }

    @Test
    public void starredMapIsOpenedAtTheNextStart() {
        MapSelector selector = startWithoutDefault();
        row(selector, 0).findViewById(R.id.map_favourite_button).performClick();
        assertEquals(Servers.OPEN_MAP, RocketApp.prefs.getString("default", ""));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Servers.OPEN_MAP, MainActivity.com.mymapurl);
        assertTrue(main.findViewById(R.id.loadingtext).isShown());
        assertEquals(RocketApp.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
