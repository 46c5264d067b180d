/*
 * Reacts to taps on map markers by finding the map object behind the tapped marker and filling one
 * of six bottom-sheet layouts owned by the RocketApp activity with its details. onMarkerClick
 * looks the marker up in the shared MainActivity.com.myobjects list and picks a render method by
 * the object's typ. Each render method records the marker in activity.curopen, collapses its
 * sheet, and writes text, images and visibility into views that are reused on every tap. Stop and
 * gym pictures and the gym member list are fetched on background threads and posted back to the UI
 * thread, where each result is applied only if activity.curopen still refers to the marker or gym
 * it was started for.
 */
package de.telvono.rocketapp;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the map's marker click handler. It holds no state of its own beyond the activity,
 * so every view it writes to and the curopen marker belong to that activity.
 */
public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    /**
     * All sheets, layouts, the member adapter and curopen live on this activity. Render methods
     * read and write them only on the UI thread, because the map delivers clicks there and the
     * background runnables post back with runOnUiThread.
     */
    private RocketApp activity;


    public MarkerClickListener(RocketApp activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The lookup is a linear scan, so a tap costs time in proportion to the number of loaded
        // map objects. A marker that matches no object gives null and falls through to return
        // false.
        Communicator.MapObject myobject = getmyob(marker);
        if (myobject != null) {
            // Dispatch on typ: 1 mon sheet, 2 gym sheet, 3 stop sheet, 4 weather sheet, 5 spawn
            // sheet, 6 nest sheet. Each branch first calls hidePanel with the same sheet the
            // render method then collapses, so that call has to come before the render.
            if (myobject.typ == 1) {
                activity.hidePanel(activity.mon_sheet);
                renderiv(marker, myobject);
                return true;
            } else if (myobject.typ == 2) {
                activity.hidePanel(activity.gym_sheet);
                rendergym(marker, myobject);
                return true;
            } else if (myobject.typ == 3) {
                activity.hidePanel(activity.stop_sheet);
                renderstop(marker, myobject);
                return true;
            } else if (myobject.typ == 4) {
                activity.hidePanel(activity.weather_sheet);
                renderweather(marker, myobject);
                return true;
            } else if (myobject.typ == 5) {
                activity.hidePanel(activity.spawn_sheet);
                renderspawn(marker, myobject);
                return true;
            } else if (myobject.typ == 6) {
                activity.hidePanel(activity.nest_sheet);
                rendernest(marker, myobject);
                return true;
            }
        }
        // Returning false leaves the tap to the map's default marker handling, which moves the
        // camera and opens the info window. The true returns above suppress that for every handled
        // typ, including a render that failed and was caught.
        return false;
    }

    /**
     * Finds the map object that belongs to the given marker
     *
     * @param marker clicked marker
     * @return the matching map object or null
     */
    public static Communicator.MapObject getmyob(Marker marker) {
        // Reads the shared list by index on each call and matches by marker id string, not by
        // object identity. The first object whose marker id matches wins, and objects without a
        // marker are skipped. Also called from MemberLoader with activity.curopen to find which
        // object is open.
        for (int j = 0; j < MainActivity.com.myobjects.size(); j++) {
            Communicator.MapObject myo = MainActivity.com.myobjects.get(j);
            if (myo.mymarker != null) {
                if (myo.mymarker.getId().equals(marker.getId())) {
                    return myo;
                }
            }
        }
        return null;
    }


    /**
     * Fills the weather sheet. Like the other render methods, it catches any exception and only
     * prints it, so fields after the failing line keep whatever an earlier tap left in them.
     */
    private void renderweather(Marker marker, Communicator.MapObject myob) {
        try {
            View v = activity.weather_layout;
            // Setting curopen first marks this marker as the open one. Pending image downloads for
            // an earlier marker compare against it and then skip writing into the shared views.
            activity.curopen = marker;
            activity.weather_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

            ImageView cardImageView = v.findViewById(R.id.weatherimage);
            // The second argument is passed as 0 here. Elsewhere in this file, getImage takes a
            // form in the same position.
            Bitmap monimage = MainActivity.myres.getWeatherImage(myob.weather, 0);
            cardImageView.setImageBitmap(monimage);

            TextView txv = v.findViewById(R.id.weathername);
            TextView dsptxv = v.findViewById(R.id.weathertype);

            txv.setText(Lang.getweatherboostname(myob.weather.gameplay_weather));
            // last_updated is used as epoch milliseconds, since it goes straight into
            // java.util.Date.
            dsptxv.setText("Last update: " + RocketApp.dateformat.format(new Date(myob.weather.last_updated)));

            ImageView type1 = v.findViewById(R.id.wetterboost);
            ImageView type2 = v.findViewById(R.id.wetterboost1);
            ImageView type3 = v.findViewById(R.id.wetterboost2);
            // Starts empty, so a gameplay_weather outside 1 to 7 ends in the branch that hides all
            // three icons. Each listed value picks two or three type ids to show as icons.
            int[] typestoshow = new int[0];
            if (myob.weather.gameplay_weather == 1) {
                typestoshow = new int[]{5, 10, 12};
            } else if (myob.weather.gameplay_weather == 2) {
                typestoshow = new int[]{7, 11, 13};
            } else if (myob.weather.gameplay_weather == 3) {
                typestoshow = new int[]{1, 6};
            } else if (myob.weather.gameplay_weather == 4) {
                typestoshow = new int[]{2, 4, 17};
            } else if (myob.weather.gameplay_weather == 5) {
                typestoshow = new int[]{3, 16, 14};
            } else if (myob.weather.gameplay_weather == 6) {
                typestoshow = new int[]{15, 9};
            } else if (myob.weather.gameplay_weather == 7) {
                typestoshow = new int[]{8, 18};
            }
            // The icon views are reused between clicks, so each one that gets filled is made
            // VISIBLE again, and the unused ones are set GONE.
            if (typestoshow.length > 0) {
                type1.setVisibility(View.VISIBLE);
                Bitmap bitmap = MainActivity.myres.getTypeImage(typestoshow[0]);
                type1.setImageBitmap(bitmap);
                if (typestoshow.length > 1) {
                    type2.setVisibility(View.VISIBLE);
                    Bitmap bitmap1 = MainActivity.myres.getTypeImage(typestoshow[1]);
                    type2.setImageBitmap(bitmap1);
                    if (typestoshow.length > 2) {
                        type3.setVisibility(View.VISIBLE);
                        Bitmap bitmap2 = MainActivity.myres.getTypeImage(typestoshow[2]);
                        type3.setImageBitmap(bitmap2);
                    } else {
                        type3.setVisibility(View.GONE);
                    }
                } else {
                    type2.setVisibility(View.GONE);
                }
            } else {
                type1.setVisibility(View.GONE);
                type2.setVisibility(View.GONE);
                type3.setVisibility(View.GONE);
            }


        } catch (
                Exception e)

        {
            e.printStackTrace();
        }

    }


    /**
     * Fills the spawn sheet from myob.spawn. Timestamps are epoch milliseconds, formatted with
     * niceformat for spawn and despawn and with dateformat for the others.
     */
    private void renderspawn(Marker marker, Communicator.MapObject myob) {
        try {
            View v = activity.spawn_layout;
            activity.curopen = marker;
            activity.spawn_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

            TextView dsptxv = v.findViewById(R.id.spawntype);
            TextView spwtxv = v.findViewById(R.id.spawnspawn);
            TextView despawntxv = v.findViewById(R.id.spawndespawn);
            TextView firsttxv = v.findViewById(R.id.spawnfirstseen);
            TextView lasttxv = v.findViewById(R.id.spawnlastseen);
            TextView lastscan = v.findViewById(R.id.spawnlastconfirm);

            // A spawn_time of 0 is treated as not yet known. Type, spawn, despawn and last
            // confirmation then read "unknown", while detection and last-seen are still filled
            // below.
            if (myob.spawn.spawn_time == 0) {
                dsptxv.setText("Type: unknown");
                spwtxv.setText("Spawn: unknown");
                despawntxv.setText("Despawn: unknown");
                lastscan.setText("Last confirmation: unknown");
            } else {
                // The duration is shown in whole minutes using integer division. For example,
                // spawn 1,000,000 and despawn 2,830,000 differ by 1,830,000 ms, which is 30.5
                // minutes and shows as "30m".
                dsptxv.setText("Type: " + ((myob.spawn.despawn_time - myob.spawn.spawn_time) / 60000) + "m");
                spwtxv.setText("Spawn: " + RocketApp.niceformat.format(new Date(myob.spawn.spawn_time)));
                despawntxv.setText("Despawn: " + RocketApp.niceformat.format(new Date(myob.spawn.despawn_time)));
                lastscan.setText("Last confirmation: " + RocketApp.dateformat.format(new Date(myob.spawn.last_scanned)));
            }

            // These two lines run whether or not the spawn time is known.
            firsttxv.setText("Detected: " + RocketApp.dateformat.format(new Date(myob.spawn.first_detection)));
            lasttxv.setText("Last Pokemon: " + RocketApp.dateformat.format(new Date(myob.spawn.last_non_scanned)));
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }

    }

    /**
     * Fills the nest sheet with an image from the nest object, the name of pokemon_id followed by
     * " Nest", the park name, the last update time and pokemon_avg shown as spawns per hour.
     */
    private void rendernest(Marker marker, Communicator.MapObject myob) {
        try {
            View v = activity.nest_layout;
            activity.curopen = marker;
            activity.nest_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

            ImageView cardImageView = v.findViewById(R.id.nestimage);
            Bitmap monimage = MainActivity.myres.getNestImage(myob.nest);
            cardImageView.setImageBitmap(monimage);

            TextView txv = v.findViewById(R.id.nesttitle);
            txv.setText(Lang.getMonName(myob.nest.pokemon_id) + " Nest");
            TextView u = v.findViewById(R.id.lastupdatenest);
            u.setText("Last update: " + RocketApp.dateformat.format(new Date(myob.nest.last_updated)));
            TextView n = v.findViewById(R.id.nestparkname);
            n.setText("Park name: " + myob.nest.name);
            TextView avg = v.findViewById(R.id.nestspawnava);
            avg.setText("Spawns per hour: " + myob.nest.pokemon_avg);


        } catch (
                Exception e)

        {
            e.printStackTrace();
        }

    }

    /**
     * Function for rendering the iv
     *
     * @param marker current marker
     * @param myob   current object
     */
    private void renderiv(Marker marker, Communicator.MapObject myob) {
        try {
            // The mon sheet shares view ids such as pokemonimage, ivanzeige and levelcpanzeige
            // with the stop layout. The lookups here stay inside mon_layout because findViewById
            // is called on v.
            View v = activity.mon_layout;
            activity.curopen = marker;
            activity.mon_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

            ImageView cardImageView = v.findViewById(R.id.pokemonimage);
            Bitmap monimage = MainActivity.myres.getImage(myob.pok);
            cardImageView.setImageBitmap(monimage);

            TextView txv = v.findViewById(R.id.pokemonname);
            // getgender already ends with a space when it returns a symbol, and the weather boost
            // text from Lang follows it.
            txv.setText(Lang.getMonName(myob.pok.pokemonid) + " " + getgender(myob.pok.gender) + " " + Lang.getweatherboost(myob.pok.wetterboost));
            TextView despawn = v.findViewById(R.id.despawnzeit);
            despawn.setText("Despawn: " + RocketApp.niceformat.format(new Date(myob.pok.disappear_time)));

            TextView ivanzeige = v.findViewById(R.id.ivanzeige);
            TextView levelcpanzeige = v.findViewById(R.id.levelcpanzeige);
            // A negative atk means the IVs are unknown. Otherwise getivnice gives the percentage
            // and the three raw values are shown, for example "IV: 91% (A15 | D12 | S14)".
            if (myob.pok.atk >= 0) {
                ivanzeige.setText("IV: " + MainActivity.com.getivnice(myob.pok) + "% (A" + myob.pok.atk + " | D" + myob.pok.def + " | S" + myob.pok.sta + ")");
            } else {
                ivanzeige.setText("IV unknown");
            }

            // A cp of 0 or less means no encounter data. In that case a seen_type containing
            // "nearby" gets a location warning, and any other value gets an empty line so text
            // from the previous tap is cleared.
            if (myob.pok.cp > 0) {
                levelcpanzeige.setText("CP: " + myob.pok.cp + " | Level: " + myob.pok.level);
            } else if (myob.pok.seen_type.contains("nearby")) {
                levelcpanzeige.setText("❗The location may be inaccurate❗");
            } else {
                levelcpanzeige.setText("");
            }
            View pvpdivider = v.findViewById(R.id.pvpdivider);
            View pvpcont = v.findViewById(R.id.pokemonsuper);
            View pvpdivider2 = v.findViewById(R.id.pvpdivider2);
            View pvpcont2 = v.findViewById(R.id.pokemonultra);
            // The great-league array alone decides whether both PvP sections, great and ultra, are
            // shown. When it is empty, all four PvP views are hidden, even if pvpultra has
            // entries.
            if(myob.pok.pvpgreat.length > 0){
                pvpdivider.setVisibility(View.VISIBLE);
                pvpdivider2.setVisibility(View.VISIBLE);
                pvpcont.setVisibility(View.VISIBLE);
                pvpcont2.setVisibility(View.VISIBLE);

                TextView superc = v.findViewById(R.id.supercontent);
                StringBuilder superctxt = new StringBuilder();
                for (int i = 0; i < myob.pok.pvpgreat.length; i++) {
                    Communicator.PVPOB pvpob = myob.pok.pvpgreat[i];
                    // Each entry becomes one line such as "Name #3(98.5%) 1497 CP" followed by a
                    // newline.
                    superctxt.append(Lang.getMonName(pvpob.pokemon)).append(" #").append(pvpob.rank).append("(").append(pvpob.percentage).append("%) ").append(pvpob.cp).append(" CP\n");
                }
                // Drops the last newline. The loop above ran at least once because length is above
                // 0 here, so the builder cannot be empty.
                superctxt.deleteCharAt(superctxt.length()-1);
                superc.setText(superctxt.toString());

                TextView ultrac = v.findViewById(R.id.ultracontent);
                StringBuilder ultractxt = new StringBuilder();
                for (Communicator.PVPOB pvpob : myob.pok.pvpultra) {
                    ultractxt.append(Lang.getMonName(pvpob.pokemon)).append(" #").append(pvpob.rank).append("(").append(pvpob.percentage).append("%) ").append(pvpob.cp).append(" CP\n");
                }
                // The ultra list can be empty, so the trailing newline is removed only when
                // something was appended; deleting at index -1 would throw.
                if (ultractxt.length() > 0) {
                    ultractxt.deleteCharAt(ultractxt.length()-1);
                }
                ultrac.setText(ultractxt.toString());
            }else{
                pvpdivider.setVisibility(View.GONE);
                pvpdivider2.setVisibility(View.GONE);
                pvpcont.setVisibility(View.GONE);
                pvpcont2.setVisibility(View.GONE);
            }

        } catch (
                Exception e)

        {
            e.printStackTrace();
        }

    }

    /**
     * Function for rendering the stop
     *
     * @param marker current marker
     * @param myob   current object
     */
    private void renderstop(Marker marker, Communicator.MapObject myob) {
        // Fills the stop sheet. The top part reuses the ids pokemonimage, pokemonname, ivanzeige
        // and levelcpanzeige, looked up inside stop_layout, for the picture, name, lure line and
        // scan time.
        try {
            View v = activity.stop_layout;
            activity.curopen = marker;
            activity.stop_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

            //use the cached image, otherwise show the default one and download it
            ImageView cardImageView = v.findViewById(R.id.pokemonimage);
            // A cached picture for this object id is shown at once. If there is none, the default
            // stop image is shown and a background ImageDownloader later replaces it, if this
            // marker is still open by then.
            Bitmap bitmap1 = MainActivity.myres.getGoogleImage(myob.id);
            if (bitmap1 == null) {
                bitmap1 = MainActivity.myres.getStopImage(myob.stop);
                new Thread(new ImageDownloader(activity, cardImageView, myob.stop.image, myob.id, marker)).start();
            }
            cardImageView.setImageBitmap(bitmap1);

            //setting name
            TextView txv = v.findViewById(R.id.pokemonname);
            txv.setText(myob.stop.name);

            TextView luretxt = v.findViewById(R.id.ivanzeige);
            // A modifier of 0 means no lure. The text is cleared in that case so a lure from the
            // previous stop does not stay on screen.
            if (myob.stop.active_fort_modifier != 0) {
                luretxt.setText(Lang.getItem(myob.stop.active_fort_modifier) + " until " + RocketApp.niceformat.format(new Date(myob.stop.lure_expiration)));
            } else {
                luretxt.setText("");
            }

            TextView lastscan = v.findViewById(R.id.levelcpanzeige);
            lastscan.setText("Last scanned: " + RocketApp.dateformat.format(new Date(myob.stop.last_updated)));

            View thisquest = v.findViewById(R.id.stopquest);
            View questdivider = v.findViewById(R.id.questdivider);
            // The normal quest and the AR quest, quest_ar, are rendered the same way, each with
            // its own views. A null quest hides that block and its divider.
            if (myob.stop.quest == null) {
                thisquest.setVisibility(View.GONE);
                questdivider.setVisibility(View.GONE);
            } else {
                thisquest.setVisibility(View.VISIBLE);
                questdivider.setVisibility(View.VISIBLE);
                ImageView questimage = v.findViewById(R.id.questimage);
                Bitmap questbitmap = MainActivity.myres.getQuestImage(myob.stop.quest);
                questimage.setImageBitmap(questbitmap);

                TextView questtitle = v.findViewById(R.id.questtask);
                questtitle.setText(myob.stop.quest.task);
                TextView questreward = v.findViewById(R.id.questreward);
                questreward.setText("Reward: " + Lang.getrewardString(myob.stop.quest));
                TextView questdate = v.findViewById(R.id.questscanned);
                // scanned_at is epoch milliseconds, like the other timestamps passed to Date.
                questdate.setText("Date: " + RocketApp.dateformat.format(new Date(myob.stop.quest.scanned_at)));

            }

            View thisquest2 = v.findViewById(R.id.stopquest2);
            View questdivider2 = v.findViewById(R.id.arquestdivider);
            if (myob.stop.quest_ar == null) {
                thisquest2.setVisibility(View.GONE);
                questdivider2.setVisibility(View.GONE);
            } else {
                thisquest2.setVisibility(View.VISIBLE);
                questdivider2.setVisibility(View.VISIBLE);
                ImageView questimage2 = v.findViewById(R.id.questimage2);
                Bitmap questbitmap2 = MainActivity.myres.getQuestImage(myob.stop.quest_ar);
                questimage2.setImageBitmap(questbitmap2);

                TextView questtitle2 = v.findViewById(R.id.questtask2);
                questtitle2.setText(myob.stop.quest_ar.task);
                TextView questreward2 = v.findViewById(R.id.questreward2);
                questreward2.setText("Reward: " + Lang.getrewardString(myob.stop.quest_ar));
                TextView questdate2 = v.findViewById(R.id.questscanned2);
                questdate2.setText("Date: " + RocketApp.dateformat.format(new Date(myob.stop.quest_ar.scanned_at)));

            }

            View thisgrunt = v.findViewById(R.id.stopgrunt);
            View gruntdivider = v.findViewById(R.id.rocketdivider);

            // getGrunt returns a JSONObject describing the incident grunt type, or null, which
            // hides the whole grunt block. The object must have "grunt" and "type" strings.
            // getString throws if either is missing, and the catch below then aborts the rest of
            // the render.
            JSONObject gt = Lang.getGrunt(myob.stop.incident_grunt_type);
            if (gt == null) {
                thisgrunt.setVisibility(View.GONE);
                gruntdivider.setVisibility(View.GONE);
            } else {

                thisgrunt.setVisibility(View.VISIBLE);
                gruntdivider.setVisibility(View.VISIBLE);


                ImageView gruntimage = v.findViewById(R.id.gruntimage);
                Bitmap gruntbitmap = MainActivity.myres.getGruntImage(myob.stop.incident_grunt_type);
                gruntimage.setImageBitmap(gruntbitmap);

                TextView grunttitle = v.findViewById(R.id.grunttitle);
                grunttitle.setText("Despawn: " + RocketApp.niceformat.format(new Date(myob.stop.incident_expiration)));
                TextView grunttype = v.findViewById(R.id.grunttype);
                grunttype.setText("Grunt: " + Lang.s(gt.getString("grunt")));
                TextView gruntgender = v.findViewById(R.id.gruntgender);

                // An empty "type" string clears the line rather than showing "Type: " with nothing
                // after it.
                if (gt.getString("type").equals("")) {
                    gruntgender.setText("");
                } else {
                    gruntgender.setText("Type: " + Lang.s(gt.getString("type")));
                }

                //rocket header
                TextView header = v.findViewById(R.id.grunt_header);
                //container view (layout)
                View content = v.findViewById(R.id.grunt_pokemon_content);

                // Nine slot views form a three-by-three grid: rocketN_M is position M of lineup
                // slot N. Each row is handed to drawGrunt as a three-element array.
                ImageView view_slot_11 = v.findViewById(R.id.rocket1_1);
                ImageView view_slot_12 = v.findViewById(R.id.rocket1_2);
                ImageView view_slot_13 = v.findViewById(R.id.rocket1_3);
                ImageView view_slot_21 = v.findViewById(R.id.rocket2_1);
                ImageView view_slot_22 = v.findViewById(R.id.rocket2_2);
                ImageView view_slot_23 = v.findViewById(R.id.rocket2_3);
                ImageView view_slot_31 = v.findViewById(R.id.rocket3_1);
                ImageView view_slot_32 = v.findViewById(R.id.rocket3_2);
                ImageView view_slot_33 = v.findViewById(R.id.rocket3_3);


                // The "pokemon" key decides whether the lineup header and slots are shown.
                if (gt.has("pokemon")) {
                    //Show the Elements
                    header.setVisibility(View.VISIBLE);
                    content.setVisibility(View.VISIBLE);
                    // Expected shape: "pokemon" holds objects under the keys "1", "2" and "3",
                    // each with an "ids" array of pokemon ids. A missing key throws a
                    // JSONException, which ends the render in the catch.
                    JSONObject gruntpokemon = gt.getJSONObject("pokemon");

                    //slot 1
                    JSONArray ids = gruntpokemon.getJSONObject("1").getJSONArray("ids");
                    ImageView[] slot1 = {view_slot_11, view_slot_12, view_slot_13};
                    drawGrunt(slot1, ids);

                    //Slot 2
                    ids = gruntpokemon.getJSONObject("2").getJSONArray("ids");
                    ImageView[] slot2 = {view_slot_21, view_slot_22, view_slot_23};
                    drawGrunt(slot2, ids);

                    //Slot 3
                    ids = gruntpokemon.getJSONObject("3").getJSONArray("ids");
                    ImageView[] slot3 = {view_slot_31, view_slot_32, view_slot_33};
                    drawGrunt(slot3, ids);

                } else {
                    //Hide element because they are not needed
                    header.setVisibility(View.GONE);
                    content.setVisibility(View.GONE);

                    //empty id lists hide all slot images
                    JSONArray ids = new JSONArray();
                    ImageView[] slot1 = {view_slot_11, view_slot_12, view_slot_13};
                    drawGrunt(slot1, ids);
                    ids = new JSONArray();
                    ImageView[] slot2 = {view_slot_21, view_slot_22, view_slot_23};
                    drawGrunt(slot2, ids);
                    ids = new JSONArray();
                    ImageView[] slot3 = {view_slot_31, view_slot_32, view_slot_33};
                    drawGrunt(slot3, ids);
                }

            }

        } catch (
                Exception e)

        {
            e.printStackTrace();
        }

    }


    /**
     * Draws the rocket view
     *
     * @param views ImageViews to draw into
     * @param place pokemon ids to draw
     * @throws JSONException
     * @throws IOException
     */
    public void drawGrunt(ImageView[] views, JSONArray place) throws JSONException, IOException {
        // Always touches exactly three views, so views must have at least three entries. Ids past
        // the third are ignored. For example, ids [4, 7] show views 0 and 1 and make view 2
        // INVISIBLE.
        for (int i = 0; i < 3; i++) {
            //if the requested pokemon is avaliable draw it
            if (place.length() > i) {
                int pokeid = place.getInt(i);
                // Form 0 is passed for every lineup pokemon.
                Bitmap monimage = MainActivity.myres.getImage(pokeid, 0);
                views[i].setImageBitmap(monimage);
                views[i].setVisibility(View.VISIBLE);
            } else {
                //else hide the viewer
                views[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Function for rendering the gym
     *
     * @param marker current marker
     * @param myob   current object
     */
    private void rendergym(Marker marker, Communicator.MapObject myob) {
        // Fills the gym sheet. The picture uses the same cache-or-download step as stops, followed
        // by fixed text fields, an optional raid block and an optional member list loaded in the
        // background.
        try {
            View v = activity.gym_layout;
            activity.curopen = marker;
            activity.gym_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

            //setting image
            ImageView cardImageView = v.findViewById(R.id.gymimage);
            // On a cache miss the default gym image is shown and an ImageDownloader fetches
            // gym.url on its own thread.
            Bitmap bitmap1 = MainActivity.myres.getGoogleImage(myob.id);
            if (bitmap1 == null) {
                bitmap1 = MainActivity.myres.getGymImage(myob.gym);
                new Thread(new ImageDownloader(activity, cardImageView, myob.gym.url, myob.id, marker)).start();
            }
            cardImageView.setImageBitmap(bitmap1);

            //setting name
            TextView txv = v.findViewById(R.id.gymnamename);
            txv.setText(myob.gym.name);

            //setting freesltos
            TextView freeslot = v.findViewById(R.id.gymfreeslots);
            freeslot.setText("Slots available: " + myob.gym.slots_available);

            //setting leader
            TextView leader = v.findViewById(R.id.gymleader);
            // guardid is passed to getMonName, so it is treated as a pokemon id.
            leader.setText("Gym leader: " + Lang.getMonName(myob.gym.guardid));

            //setting last scanned
            TextView lastscanned = v.findViewById(R.id.lastscannedgym);
            lastscanned.setText("Last scanned: " + RocketApp.dateformat.format(new Date(myob.gym.lastscanned)));

            //setting last modified by object
            TextView lastmodified = v.findViewById(R.id.lastmodifiedgym);
            lastmodified.setText("Last changed: " + RocketApp.dateformat.format(new Date(myob.gym.lastmodified)));

            //holding the raid
            View raidcontainer = v.findViewById(R.id.raidcontainer);
            //divider for separate raid
            View raiddiver = v.findViewById(R.id.raiddivider);
            //collecting data
            if (myob.gym.myraid != null) {
                raidcontainer.setVisibility(View.VISIBLE);
                raiddiver.setVisibility(View.VISIBLE);
                ImageView raidavatar = v.findViewById(R.id.raidimage);
                TextView raidtitle = v.findViewById(R.id.raidtitle);
                TextView raidtitle2 = v.findViewById(R.id.raidtitle2);
                TextView raidinfo = v.findViewById(R.id.raidinfo1);
                TextView raidmoves = v.findViewById(R.id.raidinfo2);
                TextView raidmoves2 = v.findViewById(R.id.raidinfo3);
                ImageView raidatk1 = v.findViewById(R.id.raidatk1);
                ImageView raidatk2 = v.findViewById(R.id.raidatk2);

                // A raid cp above 0 means the boss is known, so its image, CP and moves are shown.
                // Otherwise the raid is drawn as an egg of the given level, showing its start and
                // end times in the same text views.
                if (myob.gym.myraid.cp > 0) {
                    raidatk1.setVisibility(View.VISIBLE);
                    raidatk2.setVisibility(View.VISIBLE);
                    // The raid's form is passed, so the boss image can differ by form for the same
                    // pokemon_id.
                    Bitmap bitmap = MainActivity.myres.getImage(myob.gym.myraid.pokemon_id, myob.gym.myraid.form);
                    raidavatar.setImageBitmap(bitmap);

                    raidtitle.setText(myob.gym.myraid.level + "⭐ Raid: " + Lang.getMonName(myob.gym.myraid.pokemon_id));
                    raidtitle2.setText("End: " + RocketApp.niceformat.format(new Date(myob.gym.myraid.endtime)));
                    raidinfo.setText("CP: " + myob.gym.myraid.cp);
                    // Moves are keyed by the move id as a string, so a move_1 of 13 is looked up
                    // as "13". An id not in the table shows "unknown" and no type icon.
                    if (MainActivity.com.moves.has(myob.gym.myraid.move_1 + "")) {
                        JSONObject move1 = MainActivity.com.moves.getJSONObject(myob.gym.myraid.move_1 + "");
                        raidmoves.setText("Fast: " + Lang.s(move1.getString("name")));

                        // The move's "type" string is turned into a type id, which selects the
                        // icon drawn next to the move.
                        int movetypeid = Lang.gettypeid(move1.getString("type"));
                        Bitmap bitmaptype = MainActivity.myres.getTypeImage(movetypeid);
                        raidatk1.setImageBitmap(bitmaptype);
                    } else {
                        raidmoves.setText("Fast: unknown");
                        raidatk1.setVisibility(View.GONE);
                    }
                    // Same lookup as the fast move. A charge move id missing from moves shows
                    // "unknown" and hides only raidatk2.
                    if (MainActivity.com.moves.has(myob.gym.myraid.move_2 + "")) {
                        JSONObject move2 = MainActivity.com.moves.getJSONObject(myob.gym.myraid.move_2 + "");
                        raidmoves2.setText("Charge: " + Lang.s(move2.getString("name")));

                        int typeIDMove2 = Lang.gettypeid(move2.getString("type"));
                        Bitmap move2Type = MainActivity.myres.getTypeImage(typeIDMove2);
                        raidatk2.setImageBitmap(move2Type);
                    } else {
                        raidmoves2.setText("Charge: unknown");
                        raidatk2.setVisibility(View.GONE);
                    }
                } else {

                    //no attacks defined
                    raidatk1.setVisibility(View.GONE);
                    raidatk2.setVisibility(View.GONE);
                    //Getting the egg
                    Bitmap bitmap = MainActivity.myres.getImage("egg" + myob.gym.myraid.level + ".png");
                    raidavatar.setImageBitmap(bitmap);

                    //Sets the egg title
                    raidtitle.setText(myob.gym.myraid.level + "⭐ Egg");
                    //Sets the second line to empty
                    raidtitle2.setText("");
                    //Displays the start time
                    raidinfo.setText("Start: " + RocketApp.niceformat.format(new Date(myob.gym.myraid.start)));
                    //displays the end time
                    raidmoves.setText("End: " + RocketApp.niceformat.format(new Date(myob.gym.myraid.endtime)));
                    //sets the second info to empty
                    raidmoves2.setText("");

                }
            } else {
                raidcontainer.setVisibility(View.GONE);
                raiddiver.setVisibility(View.GONE);
            }
            //hides the member list until it is loaded
            activity.gym_pokemon.setVisibility(View.GONE);
            View membercontainer = v.findViewById(R.id.gym_member_button);
            View memberdivider = v.findViewById(R.id.gymMemberDivider);
            //dont continue if its disabled
            if (MainActivity.com.serverSettings.getBoolean("gymsMember")) {
                membercontainer.setVisibility(View.VISIBLE);
                memberdivider.setVisibility(View.VISIBLE);

                //downloading data
                activity.gym_pokemon_loader.setVisibility(View.VISIBLE);
                new Thread(new MemberLoader(activity, myob.id)).start();

            } else {
                memberdivider.setVisibility(View.GONE);
                membercontainer.setVisibility(View.GONE);
            }

        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
    }


    /**
     * Returns the gender symbol
     *
     * @param i gendernumber from pogo
     * @return string of the gender
     */

    public static String getgender(int i) {
        // Gender 1 gives the male sign and 2 the female sign, each with a trailing space so it can
        // be concatenated directly. Any other value gives an empty string.
        if (i == 1) {
            return "♂ ";
        } else if (i == 2) {
            return "♀ ";
        } else {
            return "";
        }
    }


    /**
     * Background job that downloads a stop or gym picture and hands it to the UI thread. It keeps
     * the target view and the marker it was started for so the result can be matched against
     * whatever is open by then.
     */
    public static class ImageDownloader implements Runnable {
        RocketApp ctx;
        ImageView target;
        String url;
        String id;
        /**
         * The marker the picture belongs to. It is compared by reference with ctx.curopen on the
         * UI thread.
         */
        Marker torefrech;

        public ImageDownloader(RocketApp rocketApp, ImageView cardImageView, String image, String id, Marker torefrech) {
            this.ctx = rocketApp;
            this.target = cardImageView;
            this.url = image;
            this.id = id;
            this.torefrech = torefrech;
        }

        @Override
        public void run() {
            try {
                // Runs on the worker thread, so the network call does not block the UI. The object
                // id is passed along with the URL.
                final Bitmap mybit = MainActivity.myres.downloadgoogleimage(url, id);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view is shared, so it takes the image only while its marker is
                        // still the one open.
                        if (ctx.curopen == torefrech)
                            target.setImageBitmap(mybit);
                        // showInfoWindow on a marker whose info window is already open redraws
                        // that window, so it can pick up the new picture. This runs whether or not
                        // the sheet's image was replaced.
                        if (torefrech.isInfoWindowShown()) {
                            torefrech.showInfoWindow();
                        }
                        System.out.println("Refreched View");
                    }
                });
            } catch (Exception e) {
                // On any failure nothing is posted, so the default image set by the render method
                // stays.
                e.printStackTrace();
            }

        }
    }

    /**
     * Background job that loads the members of one gym and puts them into the activity's member
     * adapter on the UI thread. gymtoview is the map object id the job was started for.
     */
    public static class MemberLoader implements Runnable {
        RocketApp activity;
        String gymtoview;
        public MemberLoader(RocketApp rocketApp, String id) {
            this.activity = rocketApp;
            this.gymtoview = id;
        }

        @Override
        public void run() {
            try {
                // The network or data call runs on the worker thread. Only the finished array is
                // captured for the UI-thread runnable.
                final Communicator.GymMember[] members = MainActivity.com.getGymData(gymtoview);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the whole list rather than appending, then shows it and hides
                        // the spinner, all in one UI-thread pass. A late answer for a gym that is
                        // no longer open is dropped.
                        Communicator.MapObject open = getmyob(activity.curopen);
                        if (open == null || !open.id.equals(gymtoview))
                            return;
                        // Clearing first means members of a gym viewed earlier never mix into this
                        // list.
                        activity.memberAdapter.clear();
                        for (Communicator.GymMember gm:members
                             ) {
                            activity.memberAdapter.add(gm);
                        }
                        // The adapter is told about the change once, after all members have been
                        // added, not once per item.
                        activity.memberAdapter.notifyDataSetChanged();
                        activity.gym_pokemon.setVisibility(View.VISIBLE);
                        activity.gym_pokemon_loader.setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including one from getGymData, still hides the spinner on the UI
                // thread. The member list stays GONE, as set by rendergym.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.gym_pokemon_loader.setVisibility(View.GONE);
                    }
                });

            }
        }
    }
}
