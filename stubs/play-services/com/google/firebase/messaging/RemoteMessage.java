/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (delivered by Google Play services on a
 * phone), built from a Bundle: "notification_title" and "notification_body" make the notification
 * payload, every other string entry is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (!key.startsWith("notification_")) data.put(key, bundle.getString(key));
        }
        notification = bundle.containsKey("notification_title") || bundle.containsKey("notification_body")
                ? new Notification(bundle.getString("notification_title"), bundle.getString("notification_body")) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
