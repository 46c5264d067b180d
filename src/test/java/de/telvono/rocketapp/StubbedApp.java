package de.telvono.rocketapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.telvono.rocketapp.stubs.Servers;
import de.telvono.rocketapp.stubs.StubNet;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs each test against the stand-in servers, with the app's static state as on a fresh start,
 * and drives the app as a user would: launcher start, dialogs agreed, activities followed.
 */
public abstract class StubbedApp {
    StubNet net;
    static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        net = Servers.start();
        MainActivity.client = null;
        MainActivity.com = null;
        MainActivity.myres = null;
        MainActivity.finished = false;
        MainActivity.maptoload = "";
        RocketApp.prefs = null;
        Lang.mylanguage = new JSONObject();
    }

    @After
    public void stopStandIns() throws Exception {
        MainActivity.running = false;
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        started.clear();
        net.close();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, and lets the app's threads work, until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores maps as MapSelector does (name, url, icon file, kind), the first one as the default. */
    static void storeMaps(String... urlsAndTypes) throws Exception {
        JSONArray maps = new JSONArray();
        for (int i = 0; i < urlsAndTypes.length; i += 2) {
            maps.put(new JSONObject().put("name", "Map" + i).put("url", urlsAndTypes[i]).put("image", "").put("typ", urlsAndTypes[i + 1]));
        }
        context().getSharedPreferences(MainActivity.myprefname, Context.MODE_PRIVATE).edit()
                .putString("maps", maps.toString()).putString("default", urlsAndTypes[0]).commit();
    }

    /** Starts the activity an intent names, as Android would. */
    static Activity follow(Intent intent) {
        assertNotNull("no activity started", intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts an activity as the launcher or the system would. */
    static <T extends Activity> T launch(Class<T> type) {
        return type.cast(follow(new Intent(context(), type)));
    }

    /** Leaves an activity as the user does: paused, stopped and destroyed. */
    static void leave(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) controller.pause().stop().destroy();
        }
    }

    /** Brings an activity back to the front, as after leaving another screen. */
    static void showAgain(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) controller.pause().stop().restart().start().resume();
        }
    }

    /** Waits for the activity to start another one, agreeing to each download it asks for. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        until("the next screen of " + activity.getClass().getSimpleName(), () -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            }
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /** Launches the app as the launcher does and opens the default map up to the map screen. */
    static RocketApp openDefaultMap() {
        Activity main = launch(MainActivity.class);
        Intent next = nextStarted(main);
        return (RocketApp) follow(next);
    }

    /** What the phone's browser gets for a url, redirects not followed: the response's header. */
    static String browse(String url, String header) throws Exception {
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response response = browser.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.header(header);
        }
    }

    /** The texts of the visible TextViews below a view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
