/*
 * Launches MainActivity as the launcher would and follows each activity it starts until the screen
 * stays unchanged. Then it prints the screen's class, title, visible texts and map list rows, and
 * saves a PNG of the screen to target/screen.png. A screen counts as unchanged when its activity
 * class, its visible texts and its map list row count stay the same for 50 rounds in a row. Native
 * graphics mode makes root.draw produce real pixels.
 */
package de.telvono.rocketapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): the stand-ins run, MainActivity is launched as the phone's
 * launcher does, the screens it opens are followed until nothing changes, and the screen reached is
 * printed and saved as target/screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StubbedApp {

    @Test
    public void start() throws Exception {
        Activity screen = launch(MainActivity.class);
        String before = "";
        // quiet counts unchanged rounds and drops back to 0 on any change; with 60 ms sleeps, 50
        // rounds need at least 3 seconds of stability.
        for (int quiet = 0; quiet < 50; ) {
            // With a condition that is always true, until only idles the main looper once.
            until("a step", () -> true);
            Thread.sleep(60);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Only the next started intent is followed in each round, and that activity becomes
            // the screen that is watched.
            if (next != null) screen = follow(next);
            ListView rows = screen.findViewById(R.id.maplist);
            // This fingerprint compares rounds: class name, visible texts, and the row count (0
            // when the screen has no map list).
            String now = screen.getClass().getName() + texts(screen.getWindow().getDecorView()) + (rows == null ? 0 : rows.getCount());
            quiet = now.equals(before) ? quiet + 1 : 0;
            before = now;
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.println("Texts: " + texts(root));
        ListView list = root.findViewById(R.id.maplist);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            List<String> row = texts(list.getAdapter().getView(i, null, list));
            System.out.println("Row " + i + ": " + row);
        }
        // The bitmap takes the decor view's current size; root.draw then paints the laid-out
        // screen into it.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
