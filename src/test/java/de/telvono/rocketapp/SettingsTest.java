/*
 * Drives the Settings screen through its switches and buttons and checks what it writes to shared
 * preferences, to the cache folder and to the activities it starts. Before each test, loadedApp
 * rebuilds, in a fixed order, the static state that StubbedApp clears: the preferences, the HTTP
 * client, an initialised ResMaster and a Communicator for OPEN_MAP whose JSON is fetched. Every
 * test launches Settings only after this state exists.
 */
package de.telvono.rocketapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Switch;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StubbedApp {

    @Before
    public void loadedApp() throws Exception {
        RocketApp.prefs = context().getSharedPreferences(MainActivity.myprefname, Context.MODE_PRIVATE);
        MainActivity.client = new okhttp3.OkHttpClient();
        MainActivity.myres = new ResMaster(context());
        MainActivity.myres.init();
        MainActivity.com = new Communicator(de.telvono.rocketapp.stubs.Servers.OPEN_MAP, Communicator.MapTyp.rm);
        MainActivity.com.getJSON();
    }

    @Test
    public void switchesWriteTheirSettingsAndTheStartPositionsExcludeEachOther() {
        // The start position is one int: the last-map switch writes 1 and the my-position switch
        // writes 2.
        Settings settings = launch(Settings.class);
        ((Switch) settings.findViewById(R.id.startmapatlast)).setChecked(true);
        assertEquals(1, RocketApp.prefs.getInt("startpos", 0));
        ((Switch) settings.findViewById(R.id.startatmypositionmap)).setChecked(true);
        assertEquals(2, RocketApp.prefs.getInt("startpos", 0));
        // Turning on the my-position switch also turns off the last-map switch, so only one start
        // position can be on.
        assertFalse(((Switch) settings.findViewById(R.id.startmapatlast)).isChecked());
        ((Switch) settings.findViewById(R.id.startatmypositionmap)).setChecked(false);
        // The default here is -1, not 0, so the assert proves that 0 was actually written rather
        // than the key being missing.
        assertEquals(0, RocketApp.prefs.getInt("startpos", -1));
        ((Switch) settings.findViewById(R.id.showweatherboost)).setChecked(true);
        ((Switch) settings.findViewById(R.id.showsmallmons)).setChecked(true);
        // reloadtheme is cleared first, so the assert below proves that the map style switch set
        // it.
        RocketApp.reloadtheme = false;
        ((Switch) settings.findViewById(R.id.mapstyleswitch)).setChecked(true);
        assertTrue(RocketApp.prefs.getBoolean("showweatherboost", false));
        // The preference keys differ from the view ids: showsmallmons writes "smallpokemon" and
        // mapstyleswitch writes "alwaysbright".
        assertTrue(RocketApp.prefs.getBoolean("smallpokemon", false));
        assertTrue(RocketApp.prefs.getBoolean("alwaysbright", false));
        assertTrue(RocketApp.reloadtheme);
    }

    @Test
    public void clearCacheEmptiesTheCache() throws Exception {
        // A file is placed in the cache folder so that clearing has something to delete.
        File cached = new File(MainActivity.myres.rootcachefile, "pokemon_icon_001_00_small.png");
        assertTrue(cached.createNewFile());
        Settings settings = launch(Settings.class);
        settings.findViewById(R.id.clearcachebut).performClick();
        // The condition is polled because the clearing may finish after the click returns; the
        // cache folder itself must still exist afterwards.
        until("the cache to be cleared", () -> !cached.exists() && MainActivity.myres.rootcachefile.exists());
    }

    @Test
    public void aNewerVersionCanBeDownloaded() {
        Settings settings = launch(Settings.class);
        Button update = settings.findViewById(R.id.downloadupdate);
        assertTrue(update.isEnabled());
        assertEquals("Download update", update.getText().toString());
        // The click is expected to start an activity whose data is the apk's address.
        update.performClick();
        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals("https://mapservice.example/mapapp/app.apk", download.getDataString());
    }
}
