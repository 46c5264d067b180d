package de.telvono.rocketapp;

import android.util.Log;

/**
 * The app's log output: one line per call.
 */
public class O {
    public static void print(String s) {
        Log.i("RocketApp", s);
    }
}
