/*
 * Receives push messages and turns them into system notifications. A message's notification part
 * becomes a plain titled notification on the news channel under id 1, so each new one replaces the
 * last. A data part carries a Base64-encoded JSON alarm under the key "alarm". It is decoded and
 * rendered into small and expanded custom layouts with images, up to three link buttons and a tap
 * action, then posted on its own channel under the id the JSON gives. A message carrying both
 * parts yields two notifications, and a new device token is forwarded to the backend on a
 * background thread.
 */
package de.telvono.rocketapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseService extends FirebaseMessagingService {
    /**
     * Channel ids. Each channel is created just before its notify call, because on Android 8 and
     * later a notification posted to a channel that does not exist is not shown.
     */
    String CHANNEL_ID = "news_channel";
    String POKEMON_CHANNEL_ID = "pokemon_channel";



    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        


        O.print("Received new Notification");

        // The notification part is shown independently of any data payload, and tapping it opens
        // MainActivity.
        if(message.getNotification() != null) {
            showNotification(message.getNotification().getTitle(), message.getNotification().getBody(), new Intent(this, MainActivity.class), 1);
        }

        //Data message: base64 encoded JSON alarm
        if (message.getData().size() > 0) {
            // Any failure in this block lands in the catch at the end, and no alarm notification
            // is posted. That covers a missing "alarm" entry, invalid Base64 or JSON, and a
            // required key such as "title", "body", "buttons" or "id" being absent.
            try{
                byte[] json = Base64.decode(message.getData().get("alarm"), Base64.DEFAULT);
                String str = new String(json, StandardCharsets.UTF_8);
                JSONObject jbody = new JSONObject(str);
                O.print("Received data: " + str);



                ResMaster res = new ResMaster(this);
                res.init();
                // The image downloads below use the shared client, which may not exist yet when
                // the service starts without the app's screens having run.
                if(MainActivity.client == null){

                    MainActivity.client = new OkHttpClient().newBuilder().followRedirects(false).followSslRedirects(true).build();
                }
                Bitmap img = null;
                // Each image is optional: a failed or missing download leaves it null, and the
                // matching view is hidden below instead of the whole alarm being dropped.
                try {
                    img = res.getWebImage(jbody.getString("image"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Bitmap mappic = null;

                try {
                    mappic =  res.getWebImage(jbody.getString("map"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                O.print("Downloaded images.");









                // The first button's link also serves as the notification's tap target, so
                // "buttons" must hold at least one entry with a "link" or the whole alarm fails.
                JSONArray button = jbody.getJSONArray("buttons");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.getJSONObject(0).getString("link")));




                // The small layout is the collapsed view and the big one is the expanded view;
                // only the big one receives the map and buttons. Both get the same title, body and
                // image.
                RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notificationsmall);
                RemoteViews notificationLayoutExpanded = new RemoteViews(getPackageName(), R.layout.notificationbig);


                //Setting text
                notificationLayout.setTextViewText(R.id.title_notification, jbody.getString("title"));
                notificationLayoutExpanded.setTextViewText(R.id.title_notification, jbody.getString("title"));

                notificationLayout.setTextViewText(R.id.body_notification, jbody.getString("body"));
                notificationLayoutExpanded.setTextViewText(R.id.body_notification, jbody.getString("body"));

                //Setting image
                if(img==null) {
                    // INVISIBLE rather than GONE keeps the space the image takes in the layout.
                    notificationLayout.setInt(R.id.pokemon_image_notification, "setVisibility", View.INVISIBLE);
                    notificationLayoutExpanded.setInt(R.id.pokemon_image_notification, "setVisibility", View.INVISIBLE);
                } else {
                    notificationLayout.setImageViewBitmap(R.id.pokemon_image_notification, img);
                    notificationLayoutExpanded.setImageViewBitmap(R.id.pokemon_image_notification, img);
                }



                //setting map
                if(mappic==null){
                    notificationLayoutExpanded.setInt(R.id.map_notification, "setVisibility", View.INVISIBLE);
                }else{
                    notificationLayoutExpanded.setImageViewBitmap(R.id.map_notification, mappic);
                }


                // One-shot and immutable: the tap action can fire once, and the app receiving it
                // cannot alter its intent.
                PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);






                // DecoratedCustomViewStyle wraps the custom layouts in the system's standard
                // notification header, so they match other notifications.
                NotificationCompat.Builder notif = new NotificationCompat.Builder(this, POKEMON_CHANNEL_ID)
                        .setSmallIcon(R.drawable.vahrfront)
                        .setCustomContentView(notificationLayout)
                        .setCustomBigContentView(notificationLayoutExpanded)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pi);
                //buttons

                //Button 1
                if(button.length()>0){
                    JSONObject b = button.getJSONObject(0);
                    PendingIntent pit = PendingIntent.getActivity(this, 0,
                            new Intent(Intent.ACTION_VIEW, Uri.parse(b.getString("link"))),
                            PendingIntent.FLAG_IMMUTABLE);
                    notificationLayoutExpanded.setInt(R.id.button1_notification, "setVisibility", View.VISIBLE);
                    notificationLayoutExpanded.setTextViewText(R.id.button1_notification, b.getString("title"));
                    notificationLayoutExpanded.setOnClickPendingIntent(R.id.button1_notification, pit);
                }

                //Button 2
                if(button.length()>1){
                    JSONObject b = button.getJSONObject(1);
                    PendingIntent pit = PendingIntent.getActivity(this, 0,
                            new Intent(Intent.ACTION_VIEW, Uri.parse(b.getString("link"))),
                            PendingIntent.FLAG_IMMUTABLE);
                    notificationLayoutExpanded.setInt(R.id.button2_notification, "setVisibility", View.VISIBLE);
                    notificationLayoutExpanded.setTextViewText(R.id.button2_notification, b.getString("title"));
                    notificationLayoutExpanded.setOnClickPendingIntent(R.id.button2_notification, pit);
                }

                //Button 3
                if(button.length()>2){
                    JSONObject b = button.getJSONObject(2);
                    PendingIntent pit = PendingIntent.getActivity(this, 0,
                            new Intent(Intent.ACTION_VIEW, Uri.parse(b.getString("link"))),
                            PendingIntent.FLAG_IMMUTABLE);
                    notificationLayoutExpanded.setInt(R.id.button3_notification, "setVisibility", View.VISIBLE);
                    notificationLayoutExpanded.setTextViewText(R.id.button3_notification, b.getString("title"));
                    notificationLayoutExpanded.setOnClickPendingIntent(R.id.button3_notification, pit);
                }







                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Creating a channel that already exists with this id does not reset the
                    // user's settings for it, so repeating this on every message is harmless.
                    NotificationChannel channel = new NotificationChannel(POKEMON_CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }


                O.print("Sent Alarm.");
                // The JSON "id" becomes the notification id, so a later alarm with the same id
                // replaces the earlier one instead of stacking.
                notificationManager.notify(jbody.getInt("id"), notif.build());
                
            } catch (Exception e){
                e.printStackTrace();
            }


        }


    }

    /**
     * Hands a new device token to the backend, off the main thread; the service may run without
     * any screen of the app, so the shared client and cookie store are made here if need be.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        new Thread(() -> {
            try {
                if (MainActivity.client == null) {
                    MainActivity.client = new OkHttpClient().newBuilder().followRedirects(false).followSslRedirects(true).build();
                }
                if (MainActivity.cookieManager == null) {
                    MainActivity.cookieManager = CookieManager.getInstance();
                }
                Communicator.setFirebaseToken(token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Posts a plain title and body notification on the news channel. The id serves as both the
     * PendingIntent request code and the notification id, so calls with the same id replace each
     * other's notification.
     */
    public void showNotification(String title, String message, Intent intent, int id) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.vahrfront)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "News", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(id, notificationBuilder.build());
        Log.d("showNotification", "showNotification: " + id);
    }

    /**
     * Fetches an image through the shared client, which must already exist. Any status other than
     * 200 closes the response and throws. A body that BitmapFactory cannot decode gives null
     * rather than an exception.
     */
    public Bitmap donwloadImage(String link) throws Exception {
        Request r = new Request.Builder().url(link).get().build();

        Response resp = MainActivity.client.newCall(r).execute();
        if(resp.code()!=200){
            O.print("ErrorCode is: " + resp.code());
            resp.close();
            throw new Exception("Server error");
        }

        O.print("Image downloaded.");
        // The decode length is that of the bytes read, as the response may have no Content-Length.
        byte[] bytes = resp.body().bytes();
        Bitmap img = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        resp.close();

        return img;
    }
}
