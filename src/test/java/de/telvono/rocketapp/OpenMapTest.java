/*
 * Robolectric tests that start MainActivity against stub map servers and follow each activity it
 * starts. The cases are an open map behind a download question, a start with the stub network
 * closed, and a map that needs login through Auth. The last case is a login link handed in through
 * LoginCallback. Every test stores its map with storeMaps before building the activity, then
 * checks what ends up in the static MainActivity.com. signInThroughAuth plays the Auth step for
 * the two login tests, and findWebView digs the page view out of Auth.
 */
package de.telvono.rocketapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import de.telvono.rocketapp.stubs.Servers;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenMapTest extends StubbedApp {

    @Test
    public void opensTheMapAfterTheUserAgreesToTheDownloads() throws Exception {
        // The map list is stored before the activity is built, so setup already has a map to open.
        storeMaps(Servers.OPEN_MAP, "rm");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        File assets = new File(main.getFilesDir(), "Assets");
        // Waits for the download dialog; at that moment the Assets directory must still be empty,
        // so nothing was fetched before the question.
        until("the download question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(0, assets.list().length);
        // The activity started next, once followed, has to be the map screen; by then the three
        // icon files are in Assets.
        RocketApp app = (RocketApp) follow(nextStarted(main));
        assertTrue(new File(assets, "stop.png").exists());
        assertTrue(new File(assets, "pokemon_icon_001_00.png").exists());
        assertTrue(new File(assets, "reward_1.png").exists());
        assertEquals("Bulbasaur", MainActivity.com.pokemon.getJSONObject("1").getString("name"));
        // Pokemon data is now loaded into MainActivity.com, and Lang answers id 1 with the German
        // name.
        assertEquals("Bisasam", Lang.getMonName(1));
        assertEquals("Vahr Map", app.getTitle().toString());
        assertEquals(3, MainActivity.com.api.getJsonVer());
        VahrIconView loading = main.findViewById(R.id.vahrloadingview);
        // Runs the screen through pause, stop and destroy; the loading view kept from before must
        // have stopped its animation.
        controller.pause().stop().destroy();
        assertFalse("the loading animation of a closed screen", loading.running);
    }

    @Test
    public void aFailedStartShowsTheErrorAndTheChangeMapButton() throws Exception {
        storeMaps(Servers.OPEN_MAP, "rm");
        // With the stub network closed before setup, loading fails and the loading text gains the
        // word "error".
        net.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = main.findViewById(R.id.loadingtext);
        until("the error", () -> text.getText().toString().contains("error"));
        assertTrue(main.findViewById(R.id.changemapmain).isShown());
        // The change-map button has to be shown after the failure, and its click starts
        // MapSelector.
        main.findViewById(R.id.changemapmain).performClick();
        assertEquals(MapSelector.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Auth as the user sees it: the map's login page, signed in there, back on the map. */
    static void signInThroughAuth(MainActivity main, Intent authIntent) throws Exception {
        Activity auth = follow(authIntent);
        // Signs in at the stub server and keeps only the name=value part of the Set-Cookie header;
        // for "a=b; Path=/", split at ";" gives "a=b".
        String cookie = browse(Servers.SECURE_MAP + "login?user=test", "Set-Cookie").split(";")[0];
        // Putting the cookie into the shared CookieManager makes the session visible to Auth's
        // WebView.
        CookieManager.getInstance().setCookie(Servers.SECURE_MAP, cookie);
        WebView view = findWebView(auth);
        assertEquals(Servers.SECURE_MAP, shadowOf(view).getLastLoadedUrl());
        // The shadow WebView loads no real pages, so onPageFinished is called by hand; after it,
        // Auth must be finishing.
        shadowOf(view).getWebViewClient().onPageFinished(view, Servers.SECURE_MAP);
        assertTrue(auth.isFinishing());
        // Hands Auth's result code and intent back to MainActivity, as if Auth had returned from
        // startActivityForResult.
        shadowOf(main).receiveResult(authIntent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    /**
     * Takes the first child of the activity's content frame; this throws ClassCastException if
     * that child is not a WebView.
     */
    static WebView findWebView(Activity auth) {
        return (WebView) ((android.view.ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aMapThatAsksForLoginOpensAuthAndLoadingGoesOn() throws Exception {
        storeMaps(Servers.SECURE_MAP, "rm");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For a map that asks for login, the first activity started is Auth.
        Intent auth = nextStarted(main);
        assertEquals(Auth.class.getName(), auth.getComponent().getClassName());
        signInThroughAuth(main, auth);
        assertEquals(RocketApp.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(MainActivity.com.logged_in);
    }

    @Test
    public void backingOutOfAuthOnceThenSigningInReachesTheMap() throws Exception {
        storeMaps(Servers.SECURE_MAP, "rm");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent first = nextStarted(main);
        // Cancelling the first Auth makes MainActivity start Auth again instead of giving up, and
        // the second sign-in still leads to the map.
        shadowOf(main).receiveResult(first, Activity.RESULT_CANCELED, null);
        Intent second = nextStarted(main);
        assertEquals(Auth.class.getName(), second.getComponent().getClassName());
        signInThroughAuth(main, second);
        assertEquals(RocketApp.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void theSessionFromTheBrowsersCallbackLinkIsUsedAtTheNextStart() throws Exception {
        storeMaps(Servers.PMSF_MAP, "pmsf");
        // The Location header of the stub provider's redirect is the link a browser would open
        // after login.
        String callback = browse(Servers.PMSF_MAP + "login?provider=discord", "Location");
        Activity login = Robolectric.buildActivity(LoginCallback.class, new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup().get();
        MainActivity main = (MainActivity) follow(shadowOf(login).getNextStartedActivity());
        assertEquals(RocketApp.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(MainActivity.com.logged_in);
        // The session sent to the map is the query part of that link; for "…?s=1", split at "?"
        // gives "s=1".
        assertEquals(callback.split("\\?")[1], MainActivity.com.api.getSession());
    }
}
