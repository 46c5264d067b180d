/*
 * Static lookup helpers that turn ids and codes from the shared Communicator data into display
 * text. Names for items, Pokémon and moves are read from JSON maps keyed by the id as a string and
 * then passed through s, which swaps in a translation from mylanguage when one exists. Missing ids
 * give a fixed fallback such as "unknown item", an empty string or null, not an exception.
 */
package de.telvono.rocketapp;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Lang {
    /**
     * Starts empty, so s returns every key unchanged until a translation object is put here.
     */
    static JSONObject mylanguage=new JSONObject();
    public static String[] types=new String[]{"unknown","normal","fighting","flying","poison","ground","rock","bug","ghost","steel","fire","water","grass","electric","psychic","ice","dragon","fairy","dark"};
    /**
     * Returns the index of the type in types, ignoring case, for example "Fire" gives 10; an
     * unknown name gives 0, the same as "unknown".
     */
    public static int gettypeid(String type){
        int aktc=0;
        for(String s:types){
            if(s.toLowerCase().equals(type.toLowerCase()))return aktc;
            aktc+=1;
        }
        return 0;
    }
    /**
     * Looks the id up as a string key in the items map and translates its name; an absent id or
     * unreadable entry gives "unknown item".
     */
    public static String getItem(int id){
        if(MainActivity.com.items.has(""+id)){
            try {
                JSONObject o=MainActivity.com.items.getJSONObject(""+id);
                return s(o.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
                return "unknown item";
            }
        }
        return "unknown item";
    }
    /**
     * Returns the raw grunt JSON for the id, or null when it is absent or unreadable, so callers
     * must check for null.
     */
    public static JSONObject getGrunt(int id){
        if(MainActivity.com.grunts.has(""+id)){
            try {
                return MainActivity.com.grunts.getJSONObject(""+id);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        else return null;
    }
    // Looks up a translation for the key, ignoring case; falls back to the key itself
    public static String s(String key){
        // Scans every key in order; a key that matches but whose value can't be read as a string
        // is skipped and the scan goes on.
        Iterator<String> iter=mylanguage.keys();
        while(iter.hasNext()){
            String a=iter.next();
            if(a.equalsIgnoreCase(key)){
                try {
                    return mylanguage.getString(a);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return key;
    }
    /**
     * Reward types not listed stay "unknown"; a positive item_amount is prefixed, so type 3 with
     * amount 500 gives "500 Stardust".
     */
    public static String getrewardString(Communicator.QuestOB quest){
        String reward = "unknown";
        if (quest.reward_type == 1) reward = "XP";
        else if (quest.reward_type == 2) reward = getItem(quest.item_id);
        else if (quest.reward_type == 3) reward = "Stardust";
        else if (quest.reward_type == 4) reward = getMonName(quest.pokemon_id) + " Candys";
        else if (quest.reward_type == 7) reward = getMonName(quest.pokemon_id);
        else if (quest.reward_type == 12) reward = getMonName(quest.pokemon_id) + " Mega Energy";
        if (quest.item_amount > 0) {
            reward = quest.item_amount + " " + reward;
        }
        return reward;
    }
    /**
     * Any exception, such as an id missing from the pokemon map, gives an empty string rather than
     * an error.
     */
    public static String getMonName(int id){
        try {
            JSONObject mon=MainActivity.com.pokemon.getJSONObject(""+id);
            return s(mon.getString("name"));
        } catch (Exception e) {
            return "";
        }
    }
    public static String getMoveName(int id){
        try {
            JSONObject move=MainActivity.com.moves.getJSONObject(""+id);
            return s(move.getString("name"));
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Piecewise fit rounded via float: below 0.734 a quadratic, otherwise a line; c = 1.0 gives
     * 171.0112688 - 95.20425243 = 75.807, so 76, and c = 0 gives 0.854, so 1.
     */
    public static int calculate_mon_level(double c) {
        if (c < 0.734) {
            return Math.round((float) (58.35178527 * c * c - 2.838007664 * c + 0.8539209906));
        } else {
            return Math.round((float) (171.0112688 * c - 95.20425243));
        }

    }
    /**
     * Maps weather codes 1 to 7 to fixed symbol strings; any other code gives an empty string.
     */
    public static String getweatherboost(int i){
        if(i==1){
            return "\u2600\uFE0F";
        }
        if(i==2){
            return "\u2614\uFE0F";
        }
        if(i==3){
            return "\u26C5\uFE0F";
        }
        if(i==4){
            return "\u2601\uFE0F";
        }
        if(i==5){
            return "\uD83E\uDE81";
        }
        if(i==6){
            return "\u26C4\uFE0F";
        }
        if(i==7){
            return "\uD83C\uDF2B";
        }
        return "";
    }
    /**
     * Same codes 1 to 7 as getweatherboost, mapped to fixed labels; any other code gives an empty
     * string.
     */
    public static String getweatherboostname(int i){
        if(i==1){
            return "Sonnig";
        }
        if(i==2){
            return "Regen";
        }
        if(i==3){
            return "Teilweise Bewölkt";
        }
        if(i==4){
            return "Bewölkt";
        }
        if(i==5){
            return "Windig";
        }
        if(i==6){
            return "Schnee";
        }
        if(i==7){
            return "Nebel";
        }
        return "";
    }
}
