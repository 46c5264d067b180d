/*
 * Activity where the user keeps a list of map servers, stored as a JSON array under the "maps"
 * preference, with the chosen default under "default". The list is read into mymaps on start, and
 * renderMaps rebuilds the adapter rows from mymaps and writes both preferences back. Adding a map
 * runs on a background thread: it checks and normalizes the URL, then asks the server for the
 * map's name, icon path and type. It saves the icon into the files directory and appends the
 * entry. getMapTyp lets other screens look up a stored map's type by URL.
 */
package de.telvono.rocketapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSelector extends AppCompatActivity {

    ListView listview;
    private MapListAdapter mapArrayAdapter;
    JSONArray mymaps = new JSONArray();
    VahrIconView myloading;
    String defaultmap = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads RocketApp.prefs, which must already be set up, as MainActivity does before opening
        // this screen.
        defaultmap = RocketApp.prefs.getString("default","");

        setContentView(R.layout.activity_map_selector);

        myloading = findViewById(R.id.vahrIconViewSelect);
        listview = findViewById(R.id.maplist);
        mapArrayAdapter = new MapListAdapter(this,R.layout.mapob);

        try {
            // Unparseable stored data leaves mymaps as the empty array, so the list starts empty.
            mymaps = new JSONArray(RocketApp.prefs.getString("maps","[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listview.setAdapter(mapArrayAdapter);
        listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // Each data change scrolls to the last row, so a newly added map comes into view.
        mapArrayAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listview.setSelection(mapArrayAdapter.getCount() - 1);
            }
        });

        renderMaps();

        // With no stored maps, a build whose app name differs from RocketApp adds a preset map on
        // a background thread, because addMap makes network calls.
        if (mymaps.length()==0) {
            if (!(this.getResources().getString(R.string.app_name).equals("RocketApp"))) {
                Thread mycal = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        addMap("https://map.mapserver.example/");
                    }
                });
                mycal.start();
            }
        }







    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Blocks on network calls, so it runs off the UI thread; every UI change is posted back with
     * runOnUiThread.
     */
    public void addMap(String url) {

        // Lowercasing and the trailing slash below make inputs that differ only in case or the
        // final slash count as the same map.
        url = url.toLowerCase(Locale.ROOT);

        // Only a loose check: the text must contain "http" and a dot.
        if (url.equals("") || !(url.contains("http")) || !(url.contains("."))) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MapSelector.this,"Malformed url.",Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        if (!(url.endsWith("/"))) {
            url = url +"/";
        }

        boolean exist = false;
        // Duplicates are looked up among the rows currently shown, which renderMaps builds from
        // mymaps.
        for (PogoMap eml : mapArrayAdapter.items) {
            if (eml.url.equals(url)) {
                exist = true;
            }
        }

        if (exist) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MapSelector.this,"Map already exists.",Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myloading.setVisibility(View.VISIBLE);
            }
        });

        O.print("Downloading map image...");
        // Each add keeps its own result, so two adds at once do not report each other's.
        boolean error = false;
        try {
            // Fetch the map details and download its icon
            String[] response = Communicator.getMapDetails(url);

            // An empty name or icon path means the server did not answer as a supported map.
            if (response[0].equals("") || response[1].equals("")) {
                throw new Exception("Not a valid RocketMAD url.");
            }

            O.print(response[0] + "|" + response[1]);

            // The file extension is whatever follows the icon path's last dot, for example "png"
            // for a path ending in "logo.png".
            String[] cropped = response[1].split("\\.");
            String ending = cropped[cropped.length-1];

            // The icon file name is the URL without scheme, slashes and dots, plus that extension,
            // giving each map URL its own file.
            String croppedurl = url.split("://")[1];

            croppedurl = croppedurl.replace("/","");
            croppedurl = croppedurl.replace(".","");

            File icon = new File(this.getFilesDir().getPath()+"/"+croppedurl+"."+ending);

            Communicator.getServerImage(url+response[1],icon);

            JSONObject newobject = new JSONObject();
            newobject.put("name", response[0]);
            newobject.put("url", url);
            newobject.put("image", icon.getPath());
            newobject.put("typ", response[2]);

            O.print(newobject.toString());

            // Only appended here; it is saved when renderMaps runs on the UI thread after success.
            mymaps.put(newobject);

        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            O.print("Couldn't download map data.");
        }
        // Copied into a final local because the Runnable below can capture only effectively final
        // values.
        final boolean failed = error;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myloading.setVisibility(View.GONE);
                if (failed) {
                    Toast.makeText(MapSelector.this,"Map couldn't be added.",Toast.LENGTH_SHORT).show();
                } else {
                    renderMaps();
                }
            }
        });


    }

    /**
     * Reads the stored list from preferences, not mymaps. Returns the first matching entry's type,
     * rm when its typ is missing or unknown, and null when nothing matches or the stored text is
     * not valid JSON.
     */
    public static Communicator.MapTyp getMapTyp(String searchurl) {

        try {
            JSONArray storedmaps = new JSONArray(RocketApp.prefs.getString("maps","[]"));

            for (int i = 0; i < storedmaps.length(); i++) {
                JSONObject storedmap = storedmaps.getJSONObject(i);

                if (storedmap.getString("url").equals(searchurl)) {
                    try {
                        return Communicator.MapTyp.valueOf(storedmap.getString("typ"));
                    } catch (Exception e) {
                        return Communicator.MapTyp.rm;
                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    public void renderMaps() {
        mapArrayAdapter.clear();


        for (int i = 0; i < mymaps.length(); i++) {
            try {
                JSONObject mymap = mymaps.getJSONObject(i);
                String url = mymap.getString("url");

                // Entries without a valid typ default to rm.
                Communicator.MapTyp mapTyp = Communicator.MapTyp.rm;

                try {
                    mapTyp = Communicator.MapTyp.valueOf(mymap.getString("typ"));
                } catch (Exception ignore) {}

                // An image that cannot be decoded gives a null bitmap; an entry lacking name or
                // url is skipped by the catch but stays in mymaps.
                PogoMap neu = new PogoMap(mymap.getString("name"),url,BitmapFactory.decodeFile(mymap.getString("image")), url.equals(defaultmap),mapTyp);
                mapArrayAdapter.add(neu);

            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

        mapArrayAdapter.notifyDataSetChanged();

        // Saves after every rebuild, so each add, delete or favourite change is stored here.
        RocketApp.prefs.edit().putString("maps",mymaps.toString()).putString("default",defaultmap).apply();
    }

    /**
     * Click handler that asks for a URL; the entered text goes to addMap on a new thread because
     * that call blocks on the network.
     */
    public void addMap(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter map url");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText("https://example.com/");
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                (new Thread(() -> addMap(text))).start();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
