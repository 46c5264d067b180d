/*
 * Fetches JSON and HTML from a map web server through the shared client in MainActivity, and sends
 * the stored session as the cookie header on every request. getServerSettings scrapes the server's
 * start page for its settings object, title, language, logo and links. It also records the data
 * version that getServerDataFile appends as the v query parameter, so that call has to come first
 * or the download asks for version 0. Every request method reports any status other than 200 as
 * Communicator.Loginexception, after closing the response.
 */
package de.telvono.rocketapp;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RocketMap implements MapTranslator {
    /**
     * Base address that each request path is appended to with no separator added, so "get-gym?id="
     * needs a base that already ends in a slash.
     */
    String url = "";
    /**
     * Raw cookie header value sent with each request; empty until setSession is called.
     */
    String session="";
    /**
     * Data version parsed by getServerSettings; stays 0 until that call succeeds.
     */
    int jsonver=0;

    public RocketMap(String url) {
        this.url = url;
    }


    @Override
    public JSONObject getData(String additionalurl) throws IOException, JSONException, Communicator.Loginexception {
        Request request = new Request.Builder()
                .url(url + additionalurl)
                .get()
                .addHeader("cookie", session)
                .addHeader("referer", url)
                .build();
        // execute blocks until the response arrives, so callers have to be off the main thread.
        Response response = MainActivity.client.newCall(request).execute();

        if (response.code() == 200) {
            // The whole body is read into memory and decoded with the platform default charset
            // before parsing.
            JSONObject data = new JSONObject(new String(response.body().bytes()));
            response.body().close();
            return data;

        } else {
            O.print("ErrorCode is: " + response.code());
            response.close();
            // A non-200 status is reported as a login failure whatever its code, so a 500 and a
            // 403 look the same to the caller.
            throw new Communicator.Loginexception();
        }
    }

    @Override
    public JSONArray getGymData(String id) throws IOException, JSONException, Communicator.Loginexception {
        Request request = new Request.Builder()
                .url(url + "get-gym?id="+id)
                .get()
                .addHeader("cookie", session)
                .addHeader("referer", url)
                .build();
        Response response = MainActivity.client.newCall(request).execute();

        if (response.code() == 200) {
            O.print("Loaded gym Data");
            // This endpoint's body is parsed as a top-level array, not an object.
            JSONArray data = new JSONArray(new String(response.body().bytes()));
            response.body().close();
            return data;

        } else {
            O.print("ErrorCode is: " + response.code());
            response.close();
            throw new Communicator.Loginexception();
        }
    }

    @Override
    public JSONObject getServerDataFile(String url, File file) throws IOException, JSONException, Communicator.Loginexception {
        // Here url is the parameter and this.url the base; with jsonver 3 and a path data.json the
        // request goes to the base followed by data.json?v=3.
        Request request = new Request.Builder()
                .url(this.url + url + "?v=" + jsonver)
                .get()
                .addHeader("cookie", session)
                .build();
        Response response = MainActivity.client.newCall(request).execute();


        if (response.code() == 200) {
            O.print("JSON downloaded.");
            JSONObject data = new JSONObject(new String(response.body().bytes()));
            response.body().close();
            return data;
        }
        else {
            O.print("ErrorCode is: " + response.code());
            response.close();
            throw new Communicator.Loginexception();
        }
    }

    @Override
    public MapSettings getServerSettings() throws JSONException, Communicator.Loginexception, IOException {
        MapSettings mapsettings = new MapSettings();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("cookie", session)
                .build();
        Response response = MainActivity.client.newCall(request).execute();

        if (response.code() == 200) {

            O.print("Settings loaded.");

            mapsettings.sociallinks.clear();



            mapsettings.logged_in = false;
            // The page URL is passed as the base URI for the parsed document.
            Document doc = Jsoup.parse(response.body().string(), url);



            // Only the word is removed, so a title "Map Login" becomes "Map " with its space kept.
            mapsettings.title = doc.title().replace("Login", "");

            Elements scripts = doc.getElementsByTag("script");
            Element scripttofind = null;
            // Every script is checked and the last one mentioning serverSettings is kept.
            for (Element scriptdata : scripts) {
                if (scriptdata.data().contains("serverSettings")) {
                    scripttofind = scriptdata;
                }
            }
            // Takes the text after the first "serverSettings" and drops its final character. For
            // "serverSettings = {"a":1};" this leaves " = {"a":1}", and the loop finds '{' at
            // index 3, so the JSON parsed is {"a":1}. Only the first four characters are searched,
            // and cuttingpos stays 0 if none is '{'.
            String options = scripttofind.data().split("serverSettings")[1];
            String optionsparse = options.substring(0, options.length() - 1);
            int cuttingpos = 0;
            for (int i = 0; i < 4; i++) {
                if (optionsparse.charAt(i) == '{') {
                    cuttingpos = i;
                }
            }

            mapsettings.serverSettings = new JSONObject(optionsparse.substring(cuttingpos));



            //////////////////////////////// parse JSON version ////////////////////////////////

            String version = scripttofind.data().split(";")[0].split("=")[1].replace("\n", "").replace(" ", "").replace("\"", "");
            // The version comes from the script's first statement: the text before the first ';'
            // and after its first '=', with newlines, spaces and double quotes removed, so var v =
            // "12"; yields 12. Any other text left over makes parseInt throw.
            jsonver = Integer.parseInt(version);
            /////////////////////////////// parse language & map icon ////////////////////////////////
            Elements elemente = doc.getElementsByClass("brand-logo-image");
            mapsettings.language = doc.select("html").first().attr("lang");

            // The logo is the src attribute of the first element with class brand-logo-image,
            // taken as written, not resolved against the base.
            mapsettings.mapicon = elemente.get(0).attr("src");




            Elements sociallinks = doc.getElementsByClass("hide-on-small-only");
            for (Element link : sociallinks) {
                // This local url shadows the field for the rest of the loop body.
                String url = link.attributes().get("href");
                String title = link.attributes().get("title");
                // An href containing "logout" only marks the user as logged in and is not stored;
                // one containing "login" is skipped; every other link is kept as a {title, href}
                // pair.
                if (url.contains("logout")) {
                    mapsettings.logged_in = true;
                } else if (!url.contains("login")) {
                    mapsettings.sociallinks.add(new String[]{title, url});
                }
            }

            // Missing keys get defaults so later reads find them: the three gym and PVP flags
            // false, shareButton true. Values the server sent are left as they are.
            if (!mapsettings.serverSettings.has("gymsMember")) {
                mapsettings.serverSettings.put("gymsMember", false);
            }
            if (!mapsettings.serverSettings.has("gymsTrainer")) {
                mapsettings.serverSettings.put("gymsTrainer", false);
            }
            if (!mapsettings.serverSettings.has("pokemonPVP")) {
                mapsettings.serverSettings.put("pokemonPVP", false);
            }
            if (!mapsettings.serverSettings.has("shareButton")) {
                mapsettings.serverSettings.put("shareButton", true);
            }

            response.body().close();
            return mapsettings;

        } else {
            O.print("ErrorCode is: " + response.code() + "|" + response.headers().toString());
            response.close();
            throw new Communicator.Loginexception();
        }
    }

    @Override
    public int getJsonVer() {
        return jsonver;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setSession(String ses) {
        // Replaces the cookie used by all later requests.
        session = ses;
    }

    @Override
    public String getSession() {
        return session;
    }
}
