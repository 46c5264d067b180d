/*
 * Contract for talking to one kind of map server: it keeps the session and URL, reports the
 * metadata JSON version, and fetches settings, data files, general data and gym data. Most calls
 * declare Communicator.Loginexception among their errors.
 */
package de.telvono.rocketapp;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface MapTranslator {
    String getSession();
    String getUrl();
    int getJsonVer();
    MapSettings getServerSettings() throws JSONException, Communicator.Loginexception, IOException;
    void setSession(String s);
    JSONObject getServerDataFile(String filename, File out) throws IOException, JSONException, Communicator.Loginexception;
    JSONObject getData(String url) throws IOException, JSONException, Communicator.Loginexception;
    JSONArray getGymData(String url) throws IOException, JSONException, Communicator.Loginexception;
}
