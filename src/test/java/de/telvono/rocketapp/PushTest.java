/*
 * Drives FirebaseService with RemoteMessages built from Bundles and checks what the shadow
 * NotificationManager holds afterwards. A message carries either a plain title and body, or an
 * "alarm" entry holding Base64-encoded JSON. The alarm's id becomes the notification id, and its
 * big view is inflated to inspect titles, buttons and images. The last two tests send a new device
 * token to the stub backend and read back its list of notifications. Tests that need a stored map
 * call storeMaps first, as in the other StubbedApp tests.
 */
package de.telvono.rocketapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import de.telvono.rocketapp.stubs.Servers;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends StubbedApp {

    static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The alarm JSON is turned into UTF-8 bytes and Base64 with DEFAULT flags, then stored under
     * "alarm" in the message bundle.
     */
    static RemoteMessage alarm(JSONObject alarm) {
        Bundle bundle = new Bundle();
        bundle.putString("alarm", Base64.encodeToString(alarm.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        return new RemoteMessage(bundle);
    }

    @Test
    public void aNotificationPayloadShowsAPlainNotification() {
        Bundle bundle = new Bundle();
        bundle.putString("notification_title", "Community day");
        bundle.putString("notification_body", "Starts at 11");
        Robolectric.setupService(FirebaseService.class).onMessageReceived(new RemoteMessage(bundle));
        // A plain payload is shown under id 1 on news_channel.
        Notification shown = shadowOf(notifications()).getNotification(1);
        assertEquals("Community day", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("news_channel", shown.getChannelId());
    }

    @Test
    public void anAlarmShowsItsPictureTextAndButtonsEvenWhenAnImageIsUnreachable() throws Exception {
        // Id 7 with a reachable image, an unreachable map picture and two buttons.
        JSONObject alarm = new JSONObject().put("id", 7).put("title", "Charizard").put("body", "until 12:00")
                .put("image", "https://images.mapserver.example/6.png").put("map", "https://unreachable.example/map.png")
                .put("buttons", new JSONArray().put(new JSONObject().put("title", "Map").put("link", Servers.OPEN_MAP))
                        .put(new JSONObject().put("title", "Route").put("link", "https://maps.example/route")));
        Robolectric.setupService(FirebaseService.class).onMessageReceived(alarm(alarm));
        Notification shown = shadowOf(notifications()).getNotification(7);
        assertNotNull(shown);
        assertEquals("pokemon_channel", shown.getChannelId());
        // The big view is RemoteViews; applying it into a FrameLayout gives real views to inspect.
        View big = shown.bigContentView.apply(context(), new FrameLayout(context()));
        assertEquals("Charizard", ((TextView) big.findViewById(R.id.title_notification)).getText().toString());
        assertEquals("Route", ((TextView) big.findViewById(R.id.button2_notification)).getText().toString());
        // With two buttons the second shows "Route" and the third is gone; the picture is visible
        // while the unreachable map stays INVISIBLE.
        assertEquals(View.VISIBLE, big.findViewById(R.id.button2_notification).getVisibility());
        assertEquals(View.GONE, big.findViewById(R.id.button3_notification).getVisibility());
        assertEquals(View.VISIBLE, big.findViewById(R.id.pokemon_image_notification).getVisibility());
        assertEquals(View.INVISIBLE, big.findViewById(R.id.map_notification).getVisibility());
    }

    @Test
    public void anAlarmWithoutButtonsShowsNothing() throws Exception {
        JSONObject alarm = new JSONObject().put("id", 8).put("title", "Charizard").put("body", "until 12:00")
                .put("image", "https://images.mapserver.example/6.png").put("map", "https://images.mapserver.example/map.png");
        Robolectric.setupService(FirebaseService.class).onMessageReceived(alarm(alarm));
        // The same alarm without a "buttons" array produces no notification at all.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void aLauncherStartAfterAnAlarmOpensTheDefaultMap() throws Exception {
        storeMaps(Servers.OPEN_MAP, "rm");
        JSONObject alarm = new JSONObject().put("id", 9).put("title", "Charizard").put("body", "until 12:00")
                .put("buttons", new JSONArray().put(new JSONObject().put("title", "Map").put("link", Servers.OPEN_MAP)));
        Robolectric.setupService(FirebaseService.class).onMessageReceived(alarm(alarm));
        // After the alarm is shown, openDefaultMap still finds the stored map to open on a
        // launcher start.
        assertNotNull(shadowOf(notifications()).getNotification(9));
        assertNotNull(openDefaultMap());
    }

    @Test
    public void aNewDeviceTokenReachesTheBackend() {
        // Both statics are cleared first, so a token at the backend can only come from this call.
        Servers.pushToken = null;
        MainActivity.cookieManager = null;
        Robolectric.setupService(FirebaseService.class).onNewToken("device-token-1");
        // The token is sent in the background, so the test waits until the stub backend has
        // recorded it.
        until("the token at the backend", () -> "device-token-1".equals(Servers.pushToken));
    }

    @Test
    public void theBackendListsTheNotificationsBeforeATime() throws Exception {
        MainActivity.client = new okhttp3.OkHttpClient();
        // The static client and cookie manager are set before the static call runs.
        MainActivity.cookieManager = android.webkit.CookieManager.getInstance();
        // Asks for notifications before a time 30 × 60000 ms, that is 30 minutes, ago; the stub
        // backend answers with two, the first titled "Community day".
        JSONArray older = Communicator.getNotifications(System.currentTimeMillis() - 30 * 60000);
        assertEquals(2, older.length());
        assertEquals("Community day", older.getJSONObject(0).getString("title"));
    }
}
