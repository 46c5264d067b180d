package de.telvono.rocketapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.telvono.rocketapp.stubs.Servers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest extends StubbedApp {

    static RocketApp openMap(String url, String type) throws Exception {
        storeMaps(url, type);
        RocketApp app = openDefaultMap();
        until("the markers", () -> app.map != null && shown(app, "enc1") && shown(app, "sp1"));
        return app;
    }

    static boolean shown(RocketApp app, String id) {
        Communicator.MapObject o = MainActivity.com.getcurrent(id);
        return o != null && (app.map.markers.contains(o.mymarker) || app.map.circles.contains(o.mycircle));
    }

    static int menuId(RocketApp app, String title) {
        RoboMenu menu = new RoboMenu(app);
        app.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i).getItemId();
            if (menu.getItem(i).hasSubMenu()) {
                for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++) {
                    if (menu.getItem(i).getSubMenu().getItem(j).getTitle().toString().equals(title))
                        return menu.getItem(i).getSubMenu().getItem(j).getItemId();
                }
            }
        }
        return -1;
    }

    static void menu(RocketApp app, String title) {
        int id = menuId(app, title);
        assertTrue("no menu item " + title, id >= 0);
        assertTrue(shadowOf(app).clickMenuItem(id));
    }

    static int settled(BottomSheetBehavior<?> sheet) {
        until("the sheet to settle", () -> sheet.getState() != BottomSheetBehavior.STATE_SETTLING);
        return sheet.getState();
    }

    static void answerDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void markersOfEachTypeAppearAndGoWhenFilteredExpiredOrOutOfBounds() throws Exception {
        RocketApp app = openMap(Servers.OPEN_MAP, "rm");
        for (String id : new String[]{"enc1", "gym1", "stop1", "9432751201812348928", "sp1", "1", "c1"}) assertTrue(id, shown(app, id));
        assertFalse("a stop with nothing on it", shown(app, "stop2"));
        int[] fresh = MainActivity.myres.getScanImage(MainActivity.com.getcurrent("c1").scan);
        assertEquals(fresh[0], MainActivity.com.getcurrent("c1").mycircle.getFillColor());

        until("the pokemon to expire", () -> !shown(app, "enc3"));
        assertTrue(shown(app, "enc1"));
        menu(app, "Pokemon");
        until("pokemon to be filtered out", () -> !shown(app, "enc1") && !shown(app, "enc2"));
        assertFalse(RocketApp.prefs.getBoolean("showpokemon", true));

        app.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.3, 8.8), 15));
        until("objects out of bounds to go", () -> !shown(app, "gym1") && !shown(app, "c1"));
        assertTrue("weather stays", shown(app, "9432751201812348928"));
    }

    @Test
    public void aListPickedInPokemonSelectorFiltersTheMapAndStaysAfterARestart() throws Exception {
        RocketApp app = openMap(Servers.OPEN_MAP, "rm");
        menu(app, "Pick pokemon");
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(560, pick.getIntExtra("action", 0));
        PokemonSelector selector = (PokemonSelector) follow(pick);
        ListView list = selector.findViewById(R.id.listviewpokemonauswahl);
        list.getAdapter().getView(0, null, list).findViewById(R.id.pokemonbutton1).performClick();
        selector.close(null);
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEquals(List.of(1), app.dexlist);
        menu(app, "Filter pokemon");
        until("other pokemon to go", () -> shown(app, "enc1") && !shown(app, "enc2"));

        leave(app);
        RocketApp again = launch(RocketApp.class);
        assertEquals(List.of(1), again.dexlist);
        assertTrue(again.filterpokemon);
        until("the filtered map", () -> again.map != null && shown(again, "enc1") && MainActivity.com.getcurrent("enc2") == null);
    }

    /** Moves the map to the area of sp2 and back, as a user does, waiting for the markers of each area. */
    static void movingAwayAndBackShowsEachArea(String url, String type) throws Exception {
        RocketApp app = openMap(url, type);
        app.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.1, 8.85), 15));
        until("the new area's markers", () -> shown(app, "sp2") && !shown(app, "gym1"));
        app.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.0793, 8.8017), 15));
        until("the first area's markers again", () -> shown(app, "enc1") && shown(app, "gym1") && shown(app, "stop1") && shown(app, "sp1"));
    }

    @Test
    public void movingTheRocketMapShowsTheObjectsOfEachArea() throws Exception {
        movingAwayAndBackShowsEachArea(Servers.OPEN_MAP, "rm");
    }

    @Test
    public void movingThePmsfMapShowsTheObjectsOfEachArea() throws Exception {
        movingAwayAndBackShowsEachArea(Servers.PMSF_MAP, "pmsf");
    }

    @Test
    public void tappingAMarkerFillsItsSheet() throws Exception {
        RocketApp app = openMap(Servers.OPEN_MAP, "rm");
        assertTrue(app.map.tap(MainActivity.com.getcurrent("enc1").mymarker));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, settled(app.mon_sheet));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, settled(app.gym_sheet));
        assertTrue(texts(app.mon_layout).toString(), texts(app.mon_layout).containsAll(List.of("IV: 98% (A15 | D15 | S14)", "Ivysaur #3(99.1%) 1490 CP")));
        assertTrue(texts(app.mon_layout).get(0).startsWith("Bisasam ♂"));

        app.map.tap(MainActivity.com.getcurrent("gym2").mymarker);
        until("the gym members", () -> app.gym_pokemon.isShown() && app.memberAdapter.getCount() == 1);
        assertTrue(texts(app.gym_layout).containsAll(List.of("Cathedral", "3⭐ Raid: Charizard", "Fast: Flame Charge", "Charge: Hyper Beam")));

        app.map.tap(MainActivity.com.getcurrent("stop1").mymarker);
        assertTrue(texts(app.stop_layout).toString(), texts(app.stop_layout).containsAll(List.of("Fountain", "Catch 5 Pokemon", "Reward: 1 Bisasam",
                "Reward: 5 Pokeball", "Grunt: Rüpel")));
        app.map.tap(MainActivity.com.getcurrent("stop3").mymarker);
        assertEquals("a slot the last grunt left empty", android.view.View.VISIBLE, app.stop_layout.findViewById(R.id.rocket3_3).getVisibility());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, settled(app.gym_sheet));

        app.map.tap(MainActivity.com.getcurrent("9432751201812348928").mymarker);
        assertTrue(texts(app.weather_layout).contains("Teilweise Bewölkt"));
        app.map.tap(MainActivity.com.getcurrent("sp1").mymarker);
        assertTrue(texts(app.spawn_layout).contains("Type: 30m"));
        app.map.tap(MainActivity.com.getcurrent("1").mymarker);
        assertTrue(texts(app.nest_layout).contains("Glumanda Nest"));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, settled(app.nest_sheet));

        app.map.tapMap(new LatLng(53.0, 8.0));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, settled(app.nest_sheet));
    }

    @Test
    public void theMemberButtonOpensGymViewerAndTheGruntBlockGruntViewer() throws Exception {
        RocketApp app = openMap(Servers.OPEN_MAP, "rm");
        app.map.tap(MainActivity.com.getcurrent("gym1").mymarker);
        app.findViewById(R.id.gym_member_button).performClick();
        Intent gym = shadowOf(app).getNextStartedActivity();
        assertEquals("gym1", gym.getStringExtra("gymid"));
        GymViewer viewer = (GymViewer) follow(gym);
        ListView members = viewer.findViewById(R.id.gymview);
        until("the member list", () -> members.getAdapter().getCount() == 2);

        app.map.tap(MainActivity.com.getcurrent("stop1").mymarker);
        app.findViewById(R.id.stopgrunt).performClick();
        Intent grunt = shadowOf(app).getNextStartedActivity();
        assertEquals(4, grunt.getIntExtra("action", 0));
        assertTrue(texts(follow(grunt).getWindow().getDecorView()).contains("Grunt: Male"));
    }

    @Test
    public void anAddressFoundMovesTheCameraAndOneNotFoundSaysSo() throws Exception {
        RocketApp app = openMap(Servers.OPEN_MAP, "rm");
        menu(app, "Find address");
        answerDialog("marktplatz");
        until("the camera to move", () -> app.map.getCameraPosition().target.latitude == 53.0757);
        menu(app, "Find address");
        answerDialog("weser");
        until("the message", () -> "Address not found.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loggingOutReturnsToTheLogin() throws Exception {
        storeMaps(Servers.SECURE_MAP, "rm");
        MainActivity main = launch(MainActivity.class);
        Intent auth = nextStarted(main);
        OpenMapTest.signInThroughAuth(main, auth);
        RocketApp app = (RocketApp) follow(nextStarted(main));
        assertTrue(menuId(app, "Log out") >= 0);
        menu(app, "Log out");
        MainActivity again = (MainActivity) follow(nextStarted(app));
        assertEquals(Auth.class.getName(), nextStarted(again).getComponent().getClassName());
        assertFalse(MainActivity.com.logged_in);
    }

    @Test
    public void theMapsLinksOpenInTheBrowser() throws Exception {
        storeMaps(Servers.PMSF_MAP, "pmsf");
        RocketApp app = openDefaultMap();
        assertEquals(-1, menuId(app, "Log out"));
        assertEquals(-1, menuId(app, "Weather"));
        menu(app, "Discord");
        assertEquals(Servers.PMSF_MAP + "login?provider=discord", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void gymViewerOnPmsfSaysTheGymDataFailedAndOffersRetry() throws Exception {
        storeMaps(Servers.PMSF_MAP, "pmsf");
        RocketApp app = openDefaultMap();
        until("the gyms", () -> MainActivity.com.getcurrent("gym1") != null);
        GymViewer viewer = (GymViewer) follow(new Intent(app, GymViewer.class).putExtra("gymid", "gym1"));
        until("the message", () -> texts(viewer.getWindow().getDecorView()).containsAll(List.of("Failed to load gym data.", "Retry")));
    }

    @Test
    @Config(qualifiers = "+night")
    public void settingsTakeEffectWhenTheMapIsShownAgain() throws Exception {
        RocketApp app = openMap(Servers.OPEN_MAP, "rm");
        assertNotNull("the dark style at night", app.map.style);
        menu(app, "Settings");
        Settings settings = (Settings) follow(shadowOf(app).getNextStartedActivity());
        ((Switch) settings.findViewById(R.id.mapstyleswitch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.showsmallmons)).setChecked(true);
        leave(settings);
        showAgain(app);
        assertNull(app.map.style);
        assertEquals(50, app.getGraphic(MainActivity.com.getcurrent("enc1")).bitmap.getWidth());
    }

    @Test
    public void theCameraStartsWhereSettingsSay() throws Exception {
        RocketApp app = openMap(Servers.OPEN_MAP, "rm");
        assertEquals(53.0793, app.map.getCameraPosition().target.latitude, 1e-9);
        app.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.1, 8.9), 15));
        leave(app);

        RocketApp.prefs.edit().putInt("startpos", 1).commit();
        RocketApp last = launch(RocketApp.class);
        until("the map", () -> last.map != null);
        assertEquals(53.1, last.map.getCameraPosition().target.latitude, 1e-5);
        leave(last);

        RocketApp.prefs.edit().putInt("startpos", 2).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.05);
        here.setLongitude(8.7);
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(here);
        RocketApp mine = launch(RocketApp.class);
        until("the map", () -> mine.map != null);
        assertEquals(53.05, mine.map.getCameraPosition().target.latitude, 1e-9);
    }
}
