/*
 * Settings screen that binds switches to keys in the shared RocketApp.prefs and offers buttons to
 * delete downloaded assets, clear the cache and open an update link. Each switch is first set from
 * its stored value and then writes back through apply whenever it changes. The two start-position
 * switches share the int key startpos (1 for startmapatlast, 2 for startatmypositionmap, 0 for
 * neither) and uncheck each other, so at most one stays on. File deletion runs on a worker thread
 * and reports back through runOnUiThread.
 */
package de.telvono.rocketapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import org.json.JSONException;

public class Settings extends AppCompatActivity {

    Switch startmapatlast;
    Switch showsmallmons;
    Switch mapthemeswitch;
    Switch startatmypositionmap;
    Switch showweatherboost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Every switch below reads RocketApp.prefs, so without it the screen closes at once.
        if(RocketApp.prefs == null)
        {
            finish();
            return;
        }

        startmapatlast = findViewById(R.id.startmapatlast);

        // The state is set before the listener is attached, so loading the stored value writes
        // nothing back.
        if (RocketApp.prefs.getInt("startpos",0) == 1) {
            startmapatlast.setChecked(true);
        }

        startmapatlast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RocketApp.prefs.edit().putInt("startpos",1).apply();
                    // startatmypositionmap is looked up further down in onCreate; this listener
                    // can only fire after that lookup.
                    startatmypositionmap.setChecked(false);
                } else {
                    // 0 is written only when the other switch is off. When checking "my position"
                    // writes 2 and then unchecks this switch, that switch is already on here, so
                    // the 2 is kept.
                    if (!startatmypositionmap.isChecked())
                    {RocketApp.prefs.edit().putInt("startpos",0).apply();}

                }
            }
        });

        mapthemeswitch = findViewById(R.id.mapstyleswitch);
        mapthemeswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The comparison matters because the setChecked below fires this listener during
                // onCreate; equal values leave both the preference and the reload flag alone.
                if (RocketApp.prefs.getBoolean("alwaysbright",false)!=isChecked) {
                    // Flags that the theme has to be reapplied after the setting changed.
                    RocketApp.reloadtheme =true;
                    RocketApp.prefs.edit().putBoolean("alwaysbright", isChecked).apply();
                }
            }
        });



        if (RocketApp.prefs.getBoolean("alwaysbright",false)) {
            mapthemeswitch.setChecked(true);
        }


        startatmypositionmap = findViewById(R.id.startatmypositionmap);

        if (RocketApp.prefs.getInt("startpos",0) == 2) {
            startatmypositionmap.setChecked(true);
        }

        startatmypositionmap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RocketApp.prefs.edit().putInt("startpos",2).apply();
                    startmapatlast.setChecked(false);
                } else {
                    if (!startmapatlast.isChecked())
                    {RocketApp.prefs.edit().putInt("startpos",0).apply();}

                }
            }
        });


        showweatherboost = findViewById(R.id.showweatherboost);

        // Both boolean switches default to off when the key was never written.
        if (RocketApp.prefs.getBoolean("showweatherboost", false)) {
            showweatherboost.setChecked(true);
        }

        showweatherboost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RocketApp.prefs.edit().putBoolean("showweatherboost", isChecked).apply();
            }
        });


        showsmallmons = findViewById(R.id.showsmallmons);

        if (RocketApp.prefs.getBoolean("smallpokemon", false)) {
            showsmallmons.setChecked(true);
        }

        showsmallmons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RocketApp.prefs.edit().putBoolean("smallpokemon", isChecked).apply();
            }
        });


        final Button reloadbut = findViewById(R.id.reloaddatabottun);
        reloadbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled, since the process exits once deletion is done.
                reloadbut.setEnabled(false);
                // Zeroes the assets and currentpogo values together with deleting the Assets
                // folder.
                RocketApp.prefs.edit().putInt("assets",0).putInt("currentpogo",0).apply();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteFiles(Settings.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Settings.this, "Cleared app data.\nPlease restart the app.", Toast.LENGTH_LONG).show();
                                // Ends the whole process right after the toast is queued, so
                                // nothing keeps state from the deleted files.
                                System.exit(0);
                            }
                        });
                    }
                }).start();
            }
        });

        final Button deletecachebut = findViewById(R.id.clearcachebut);
        deletecachebut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps cannot start parallel deletions; it is not re-enabled
                // while the screen stays open.
                deletecachebut.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteCache(Settings.this);
                        // The in-memory list of cached files is cleared to match the disk.
                        // rootcachefile is recreated if the deletion removed it, because deleteDir
                        // deletes directories themselves, not only their contents.
                        MainActivity.myres.mycachefiles.clear();
                        if (!MainActivity.myres.rootcachefile.exists())
                        {
                            MainActivity.myres.rootcachefile.mkdirs();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Settings.this, "Cleared cache.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).start();
            }
        });

        final Button update = findViewById(R.id.downloadupdate);
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            // The update button is enabled only when the server's "ver" is higher than the
            // installed versionCode; with 12 against 10 it is enabled, with 10 against 10 it only
            // shows that none is available.
            if (MainActivity.com.appdata.getInt("ver") > versionCode) {
                update.setEnabled(true);
                update.setText("Download update");
            }
            else {
                update.setText("no update available");
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the server-supplied appurl with whatever app handles ACTION_VIEW for
                    // it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.com.appdata.getString("appurl")));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Failures are only printed, and the result of deleteDir is ignored.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            O.print(dir.getPath());
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteFiles(Context context) {
        try {
            // Only the Assets subfolder of the app's files directory is removed.
            File dir = new File(context.getFilesDir().getPath()+"/Assets/");
            O.print(dir.getPath());
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first: children are removed before the directory itself. It stops at the first
     * child that fails, leaving the remaining entries in place, and returns false; null or a path
     * that does not exist also gives false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }
}
