/*
 * List adapter for the map chooser that keeps its own copy of the entries and builds one row per
 * map with open, delete and favourite buttons. Each button gets a MapSelectListener holding the
 * map and an action code (1 open, 2 delete, 3 favourite). The listener edits the owning
 * MapSelector's mymaps or defaultmap and calls renderMaps to rebuild and save the list. Deleting
 * first asks for confirmation through a dialog whose two buttons share one btnexecuter.
 */
package de.telvono.rocketapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MapListAdapter extends ArrayAdapter<PogoMap> {
    private MapSelector context;
    /**
     * Mirrors the entries given to the base adapter; getCount and getItem read only this list, so
     * clear and add keep both in step.
     */
    List<PogoMap> items = new ArrayList<PogoMap>();

    public MapListAdapter(MapSelector activity, int resource) {
        super(activity, resource);

        this.context = activity;

    }

    @Override
    public void clear() {
        super.clear();
        items.clear();
    }

    @Override
    public void add(PogoMap object) {
        items.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public PogoMap getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final PogoMap map = this.getItem(position);


        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.mapob, parent, false);


        ((TextView)rowView.findViewById(R.id.map_name_view)).setText(map.name);
        ((TextView)rowView.findViewById(R.id.map_url_view)).setText(map.url);
        ImageButton myb = rowView.findViewById(R.id.open_map_button);
        myb.setOnClickListener(new MapSelectListener(map,1, context));
        myb.setImageBitmap(map.icon);
        rowView.findViewById(R.id.map_delete_button).setOnClickListener(new MapSelectListener(map,2, context));

        ImageButton fav = rowView.findViewById(R.id.map_favourite_button);

        // Only favourites change the star image; other rows keep the layout's icon.
        if (map.is_fav) {
            fav.setImageResource(R.drawable.ic_baseline_star_24);
        }

        fav.setOnClickListener(new MapSelectListener(map,3, context));

        return rowView;
    }



    /**
     * Handles both buttons of the delete dialog; only the positive one removes anything.
     */
    public class btnexecuter implements DialogInterface.OnClickListener{


        PogoMap map;
        MapSelector con;

        public btnexecuter(PogoMap map,MapSelector con) {
            this.map = map;
            this.con = con;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which==DialogInterface.BUTTON_POSITIVE) {
                try {
                    // Removes every stored entry with this URL; i-- re-checks the index the next
                    // entry shifted into, so duplicates at 2 and 3 are both removed.
                    for (int i = 0; i < con.mymaps.length(); i++) {
                        if (con.mymaps.getJSONObject(i).getString("url").equals(map.url)) {
                            con.mymaps.remove(i);
                            i--;
                        }
                    }

                    // Deleting the favourite also clears the default map, which renderMaps then
                    // saves.
                    if (map.is_fav) {
                        con.defaultmap = "";
                    }

                    con.renderMaps();
                } catch (Exception done) {
                    done.printStackTrace();
                }
            }
        }
    }

    public class MapSelectListener implements View.OnClickListener {

        PogoMap mymap;
        int action;
        MapSelector con;
        public MapSelectListener(PogoMap map,int action,MapSelector con) {
            mymap = map;
            this.action = action;
            this.con = con;
        }

        @Override
        public void onClick(View v) {

            System.out.println("OnClick" + mymap.name + "." + action);

            if (action == 2) {

                btnexecuter myexec = new btnexecuter(mymap,con);

                new AlertDialog.Builder(con)
                        .setMessage("Do you really want to delete this Map?")
                        .setPositiveButton("Yes",myexec)
                        .setNegativeButton("No", myexec)
                        .show();

            } else if (action==1) {

                // If the shared Communicator already serves this map, goes straight to RocketApp
                // without reloading; otherwise MainActivity loads it through maptoload.
                if (MainActivity.com!=null && MainActivity.com.mymapurl.equals(mymap.url)) {
                    con.runOnUiThread(() -> con.myloading.setVisibility(View.VISIBLE));
                    Intent myintent = new Intent(con, RocketApp.class);
                    con.startActivity(myintent);
                    con.finish();
                    return;
                }

                MainActivity.maptoload = mymap.url;
                Intent myintent = new Intent(con, MainActivity.class);
                con.startActivity(myintent);
                con.finish();
            } else if (action==3) {
                try {
                    // A favourite tapped again clears the default; any other map becomes the
                    // single default, replacing the previous one.
                    if (mymap.is_fav) {
                        con.defaultmap = "";
                    } else {
                        con.defaultmap = mymap.url;
                    }
                    con.renderMaps();
                } catch (Exception done) {
                    done.printStackTrace();
                }
            }

        }
    }
}
