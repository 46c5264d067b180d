/*
 * Holds one map server's settings as returned by a MapTranslator, with title "Map" and language
 * "en" as defaults.
 */
package de.telvono.rocketapp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MapSettings {
    JSONObject serverSettings;
    String title = "Map";
    String mapicon;
    List<String[]> sociallinks = new ArrayList<>();
    boolean logged_in;
    String language = "en";

}
