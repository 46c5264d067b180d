/*
 * Adapts a PMSF map server to the app's MapTranslator interface by rewriting requests and
 * reshaping replies into the field names the rest of the app reads. getServerSettings scrapes the
 * map's HTML page for the form token, feature flags, language, icon and login links, and the token
 * it stores is then posted with every getData call. getData turns a query string into form fields,
 * posts them to raw_data with the session cookie, and renames or rebuilds the gym, pokestop,
 * spawnpoint and nest fields. Gyms and pokestops are returned only when new or changed since the
 * previous getData call, using an id-to-JSON map kept between calls.
 */
package de.telvono.rocketapp;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PMSF implements MapTranslator{
    /**
     * Base address; "raw_data" and file names are appended to it with no separator added, so it
     * must already end where a path can follow.
     */
    String url = "";
    /**
     * Sent unchanged as the cookie header by getData and getServerSettings; it is set from outside
     * through setSession.
     */
    String session = "";
    /**
     * Written only by getServerSettings and posted as the "token" form field by getData, so
     * settings must be loaded first for a token to be sent.
     */
    String token = "";
    /**
     * Maps each gym and pokestop id to the JSON text built for it last time; getData compares
     * against it to return only changed entries and replaces it wholesale at the end of each
     * successful call.
     */
    HashMap<String, String> myhash = new HashMap<>();

    public PMSF(String url) {
        this.url = url;
    }

    /**
     * Loads Gyms, Pokemon, Stops, Spawnpoints and Nests from Server
     */
    @Override
    public JSONObject getData(String additionalurl) throws IOException, JSONException, Communicator.Loginexception {
        FormBody.Builder formBuilder = new FormBody.Builder();
        // additionalurl must contain a "?", because parts[1] is taken as the query string. Without
        // one, parts[1] throws ArrayIndexOutOfBoundsException; text after a second "?" is dropped.
        String[] parts = additionalurl.split("\\?");
        String query = parts[1];
        // These record what the caller asked for; quests and invasions are sent to the server as
        // false, but the flags still decide below whether quest objects, raid objects and grunt
        // types are added to the reply.
        boolean raids = false;
        boolean invasions = false;
        boolean quests = false;
        // Translate the query parameters into PMSF form fields
        for(String str : query.split("&")){
            // A parameter without "=" gets an empty value; only the text between the first and
            // second "=" is kept as the value.
            String value = "";
            String[] strs = str.split("=");

            String key = strs[0];
            if(strs.length > 1) value = strs[1];
            if(key.equals("reids")){
                key = "reids";
                value = "0";
            }else if(key.equals("invasions")){
                if(value.equals("true")) invasions = true;

                key = "rocket";
                value = "false";
            }else if(key.equals("scannedLocs")){
                key = "scanlocations";
            }else if(key.equals("_")){
                key = "timestamp";
            }else if(key.equals("lures")){
                key = "lures";
                value = "false";
            }else if(key.equals("allPokemon")){
                key = "lastpokemon";
                // The flag is inverted, so allPokemon=true becomes lastpokemon=false, while a
                // missing or non-"true" value parses as false and becomes true; the four branches
                // below work the same way.
                value = ""+!Boolean.parseBoolean(value);
            }else if(key.equals("allGyms")){
                key = "lastgyms";
                value = ""+!Boolean.parseBoolean(value);
            }else if(key.equals("allPokestops")){
                key = "lastpokestops";
                value = ""+!Boolean.parseBoolean(value);
            }else if(key.equals("allSpawnpoints")){
                key = "lastspawnpoints";
                value = ""+!Boolean.parseBoolean(value);
            }else if(key.equals("allNests")){
                key = "lastnests";
                value = ""+!Boolean.parseBoolean(value);
            }else if(key.equals("quests")){
                key = "quests";
                if(value.equals("true")) quests = true;
                value = "false";
            }else if(key.equals("raids")){
                key = "raids";
                if(value.equals("true")) raids = true;
            }
            // Keys not matched above are passed through with their original name and value.
            formBuilder.add(key,value);
        }
        formBuilder.add("token",token);

        Request request = new Request.Builder().url(this.url+"raw_data").post(formBuilder.build()).addHeader("cookie", session).addHeader("referer",this.url).build();
        Response response = MainActivity.client.newCall(request).execute();
        // Any status other than 200 is reported as a login failure; the response is closed first
        // so the connection is released.
        if(response.code() != 200){
            O.print("ErrorCode is: "+response.code());
            response.close();
            throw new Communicator.Loginexception();
        }
        // The whole body is read into memory and parsed as one JSON object; a malformed body
        // throws JSONException before myhash is touched, so the next call still compares against
        // the previous state.
        JSONObject jroot = new JSONObject(new String(response.body().bytes()));
        JSONObject ret = new JSONObject();

        // Collects this reply's id-to-JSON entries; ids absent from the reply drop out of the
        // comparison state once this map replaces myhash.
        HashMap<String, String> newhash = new HashMap<>();
        if(jroot.has("gyms")){
            JSONArray jasn = jroot.getJSONArray("gyms");
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < jasn.length(); i++){
                JSONObject jobject = jasn.getJSONObject(i);
                String key = jobject.getString("gym_id");
                // Fills fields the app expects: the guard pokemon is fixed at 0 and EX eligibility
                // is copied from the park field.
                jobject.put("guard_pokemon_id",0);
                jobject.put("is_ex_raid_eligible",jobject.getInt("park"));

                // A nested raid object is built only when raids were requested and raid_end is
                // later than the current time in milliseconds; most numeric raid fields arrive as
                // strings and are parsed, so a non-numeric value throws NumberFormatException.
                if(jobject.getLong("raid_end") > System.currentTimeMillis() && raids){
                    JSONObject raid = new JSONObject();
                    raid.put("cp",Integer.parseInt(jobject.getString("raid_pokemon_cp")));
                    if(!jobject.isNull("raid_pokemon_id")){
                        raid.put("pokemon_id",Integer.parseInt(jobject.getString("raid_pokemon_id")));
                        raid.put("form",Integer.parseInt(jobject.getString("raid_pokemon_form")));
                    }else{
                        raid.put("pokemon_id",0);
                        raid.put("form",0);
                    }
                    raid.put("evolution",jobject.getInt("raid_pokemon_evolution"));
                    raid.put("level",Integer.parseInt(jobject.getString("raid_level")));
                    raid.put("start",jobject.getLong("raid_start"));
                    raid.put("end",jobject.getLong("raid_end"));
                    raid.put("move_1",Integer.parseInt(jobject.getString("raid_pokemon_move_1")));
                    raid.put("move_2",Integer.parseInt(jobject.getString("raid_pokemon_move_2")));

                    jobject.put("raid",raid);
                }
                // The comparison uses the text after these rewrites, so a gym whose raid appears
                // or expires counts as changed; unchanged gyms are left out of the reply but still
                // recorded.
                newhash.put(key,jobject.toString());
                if(!myhash.containsKey(key) || !myhash.get(key).equals(jobject.toString())){
                    jsonArray.put(jobject);
                }

            }
            ret.put("gyms",jsonArray);
        }
        // Pokemon are passed on unchanged and never compared with earlier calls.
        if(jroot.has("pokemons")) ret.put("pokemons",jroot.getJSONArray("pokemons"));
        if(jroot.has("pokestops")){
            JSONArray jasn = jroot.getJSONArray("pokestops");
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < jasn.length(); i++){
                JSONObject jobject = jasn.getJSONObject(i);
                String key = jobject.getString("pokestop_id");
                // Copies PMSF field names into the names the app reads; the original fields stay
                // in the object as well.
                jobject.put("image",jobject.getString("url"));
                jobject.put("last_updated",jobject.getLong("last_seen"));
                jobject.put("name",jobject.getString("pokestop_name"));

                // The grunt type is copied only when invasions were requested, even though the
                // server was sent rocket=false.
                if(!jobject.isNull("grunt_type") && invasions){
                    jobject.put("incident_grunt_type",jobject.getInt("grunt_type"));
                }
                // A lure is marked whenever lure_expiration is not null, whatever the lures
                // parameter said.
                if(!jobject.isNull("lure_expiration")){
                    jobject.put("active_fort_modifier",jobject.getInt("lure_id"));
                }

                // The quest object is built only when quests were requested; the quest timestamp
                // arrives as a string and is parsed to an int.
                if(!jobject.isNull("quest_reward") && quests){
                    JSONObject quest = new JSONObject();
                    quest.put("pokemon_id",jobject.getInt("quest_pokemon_id"));
                    quest.put("form_id",    jobject.getInt("quest_pokemon_formid"));
                    quest.put("item_id",jobject.getInt("quest_item_id"));
                    quest.put("stardust",jobject.getInt("quest_dust_amount"));
                    quest.put("item_amount",jobject.getInt("quest_reward_amount"));
                    quest.put("reward_type",jobject.getInt("quest_reward_type"));
                    quest.put("scanned_at",Integer.parseInt(jobject.getString("quest_timestamp")));
                    quest.put("task",jobject.getString("quest_task"));
                    jobject.put("quest",quest);
                }
                newhash.put(key,jobject.toString());
                // Same change check as for gyms, keyed by pokestop id.
                if(!myhash.containsKey(key) || !myhash.get(key).equals(jobject.toString())){
                    jsonArray.put(jobject);
                }
            }
            ret.put("pokestops",jsonArray);
        }
        if(jroot.has("spawnpoints")){
            JSONArray jasn = jroot.getJSONArray("spawnpoints");
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < jasn.length(); i++){
                JSONObject jobject = jasn.getJSONObject(i);
                // Spawnpoints are returned in full on every call; org.json's put with a null value
                // removes the key, so last_non_scanned and last_scanned end up absent rather than
                // null.
                jobject.put("first_detection",0);
                jobject.put("last_non_scanned",   null);
                jobject.put("last_scanned",null);
                jobject.put("spawndef",0);
                jsonArray.put(jobject);
            }
            ret.put("spawnpoints",jsonArray);
        }
        if(jroot.has("nests")){
            JSONArray jasn = jroot.getJSONArray("nests");
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < jasn.length(); i++){
                JSONObject jobject = jasn.getJSONObject(i);
                // Nests are returned in full; lat, lon and updated are copied to the app's names,
                // and pokemon_id, which arrives as a string, is parsed to an int.
                jobject.put("latitude",jobject.getDouble("lat"));
                jobject.put("longitude",jobject.getDouble("lon"));
                jobject.put("last_updated",jobject.getLong("updated"));
                jobject.put("pokemon_id",Integer.parseInt(jobject.getString("pokemon_id")));
                jsonArray.put(jobject);
            }
            ret.put("nests",jsonArray);
        }
        // Replaced only after every section has been parsed, so an exception above leaves the
        // previous comparison state in place.
        myhash = newhash;
        response.body().close();

        return ret;
    }

    /**
     * Gym member data is not available on PMSF
     */
    @Override
    public JSONArray getGymData(String gymname) throws IOException {
        // Always throws, so callers must handle IOException for this translator.
        throw new IOException("PMSF does not support Gym-Member");
    }

    /**
     * Download ServerData
     */
    @Override
    public JSONObject getServerDataFile(String filename, File out) throws IOException, JSONException, Communicator.Loginexception {
        // filename is a path relative to url. Paths containing "min.json" are fetched from a fixed
        // other host instead.
        String path = url+filename;
        // The replace swaps the url prefix for that host, keeping filename as the path.
        if(filename.contains("min.json")) path = path.replace(url, "https://tiles.example/");
        // A plain GET without the session cookie or referer; the body is later parsed as a single
        // JSON object and returned.
        Request request = new Request.Builder().url(path).get().build();
        Response response = MainActivity.client.newCall(request).execute();
        if(response.code() != 200){
            O.print("ErrorCode is: "+response.code());
            response.close();
            throw new Communicator.Loginexception();
        }
        O.print("JSON downloaded.");
        JSONObject jroot = new JSONObject(new String(response.body().bytes()));
        response.body().close();
        return jroot;
    }


    /**
     * Downloads all settings from server.
     */
    @Override
    public MapSettings getServerSettings() throws JSONException, Communicator.Loginexception, IOException {
        // Fetches the map's HTML page with the session cookie and derives every setting from it; a
        // status other than 200 is treated as a login failure.
        MapSettings set = new MapSettings();

        Request request = new Request.Builder().url(url).get().addHeader("cookie", session).build();

        set.sociallinks.clear();
        Response response = MainActivity.client.newCall(request).execute();
        if(response.code() != 200){

            O.print("ErrorCode is: "+response.code()+"|"+response.headers().toString());
            response.close();
            throw new Communicator.Loginexception();
        }
        O.print("Settings loaded.");

        // The map url is the base URI, so relative links in the page resolve against it.
        Document doc = Jsoup.parse(response.body().string(),this.url);

        Element prefjson = null;
        Elements scripts = doc.getElementsByTag("script");
        O.print(doc.title());
        // Each inline script is checked twice: one containing "token" supplies the token, and any
        // with more than 20 ";"-separated parts is taken as the preferences script, the last such
        // script winning.
        for(Element e: scripts){
            String str = e.data();

            if(str.contains("token")){
                String[] data = e.data().split(" = ");
                // The token is the text between the first and second " = " with quotes, semicolons
                // and newlines removed, so var token = 'abc'; gives abc; it is stored only at
                // exactly 44 characters, otherwise the previous token stays.
                String token = data[1].replace("'","").replace(";","").replace("\n","");
                if(token.length() == 44) this.token = token;
            }

            if(str.split(";").length > 20){
                prefjson = e;
            }
        }
        // Each statement is read as name = value; the name has "var", spaces, newlines and
        // backspaces stripped before it is matched.
        String[] preferences = prefjson.data().split(";");
        JSONObject servjson = new JSONObject();
        for(String str: preferences){

            // Set on every pass, always to the page title with "Login" removed.
            set.title = doc.title().replace("Login","");
            String[] parts = str.split(" = ");
            String var = parts[0].replace("var","").replace(" ","").replace("\n","").replace("\b","");

            // Only these names are used; the page's noX variables are inverted into feature flags,
            // so noRaids = false gives raids true.
            if(var.equals("centerLat")) servjson.put("centerLat",Double.parseDouble(parts[1]));
            else if(var.equals("centerLng"))servjson.put("centerLng",Double.parseDouble(parts[1]));
            else if(var.equals("noRaids"))servjson.put("raids",!Boolean.parseBoolean(parts[1]));
            else if(var.equals("noTeamRocket")) servjson.put("invasions",!Boolean.parseBoolean(parts[1]));
            else if(var.equals("noLures")) servjson.put("lures",!Boolean.parseBoolean(parts[1]));
            else if(var.equals("noQuests")) servjson.put("quests",!Boolean.parseBoolean(parts[1]));
        }
        // A feature backed by a page control is enabled exactly when the element with that id
        // exists.
        servjson.put("gyms",doc.getElementById("gyms-switch") != null);
        servjson.put("nests",doc.getElementById("nests-switch") != null);
        servjson.put("pokemons",doc.getElementById("pokemon-switch") != null);
        servjson.put("pokemonValues",doc.getElementById("min-iv") != null);
        servjson.put("pokestops",doc.getElementById("pokestops-switch") != null);
        servjson.put("spawnpoints",doc.getElementById("spawnpoints-switch") != null);

        //StaticPermissions
        servjson.put("weather",false);
        servjson.put("gymsMember",false);
        servjson.put("gymsTrainer",false);
        servjson.put("scannedLocs",false);
        servjson.put("pokemonPVP",false);
        servjson.put("shareButton",true);

        set.serverSettings = servjson;

        // The language comes from the lang attribute of the html element.
        set.language = doc.select("html").first().attr("lang");

        // Default icon path, kept when the lookup below throws, for example when no element has
        // href "#".
        set.mapicon = "static/appicons/180x180.png";
        try {
            String myicon = doc.getElementsByAttributeValue("href","#").get(0).getAllElements().get(0).attributes().get("src");
            set.mapicon = myicon;
        }catch (Exception e){}

        // Login state is judged from the account dialog, which the page must contain: no element
        // with class "d-grid gap-1" inside it means logged in.
        Element acc = doc.getElementById("accountModal").getElementsByClass("d-grid gap-1").first();
        if(acc == null){
            set.logged_in = true;
            Element header = doc.getElementById("header");



            // When logged in, sociallinks holds title-and-href pairs of header links whose class
            // is exactly config-icon, the title taken from their first i element.
            for(Element e :header.getElementsByTag("a")){
                if(!e.className().equals("config-icon")) continue;
                set.sociallinks.add(new String[]{e.getElementsByTag("i").first().attr("title"),e.attr("href")});
            }

        }else{
            set.logged_in = false;
            Elements buttons = acc.getElementsByTag("button");
            O.print("Buttons for login: "+buttons.size());
            for(Element e : buttons){
                // The target is the last "; "-separated part of onclick without quotes, e.g.
                // foo(); window.location.href='./login?callback=discord'; gives
                // window.location.href=./login?callback=discord; which splits on "=" into three
                // parts.
                String btnarg =  e.attr("onclick").split("; ")[e.attr("onclick").split("; ").length - 1].replace("'","");
                String[] a = btnarg.split("=");
                String sitename = e.attr("value");
                // Continuing the example: dots are stripped from all of a[1] and the semicolon
                // from a[2], giving /login?callback=discord; this local url shadows the field.
                String url = a[1].replace(".","")+"="+a[2].replace(";","");
                set.sociallinks.add(new String[]{sitename,url});
            }
        }



        response.body().close();
        return set;
    }

    /**
     * url of pogomap
     */
    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Sets the cookie which is used for authentification
     */
    @Override
    public void setSession(String session) {
        this.session = session;
    }
    /**
     * Provides cookie from PogoMap
     */
    @Override
    public String getSession() {
        return this.session;
    }

    @Override
    public int getJsonVer(){
        return 1;
    }
}
