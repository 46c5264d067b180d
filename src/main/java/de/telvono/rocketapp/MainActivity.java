/*
 * Loading screen that gets a map ready and then hands off to the RocketApp activity. On a new
 * process it builds the shared HTTP clients and preferences and picks the map from maptoload or
 * the stored default, opening MapSelector if there is none. A worker thread then fetches app data
 * and asks the user before downloading newer asset or image packs. It then loads cached or fresh
 * JSON metadata into the shared Communicator. When loading fails, it opens the Auth activity and
 * polls authwait until onActivityResult clears it, trying up to five times; the static fields
 * carry loaded state across activity instances.
 */
package de.telvono.rocketapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static ResMaster myres;
    /**
     * Name of the private SharedPreferences file opened into RocketApp.prefs on a new process.
     */
    public static String myprefname="vahrmapconf";
    /**
     * client does not follow plain redirects while redirectclient does; both follow SSL redirects.
     */
    public static OkHttpClient client;
    public static OkHttpClient redirectclient;
    public static Communicator com;
    static CookieManager cookieManager;
    /**
     * Set true only just before RocketApp is started; while true for the same map, onCreate skips
     * reloading.
     */
    static boolean finished;
    /**
     * Progress values written by the download callback; indeterminate is true whenever max is 0.
     */
    static boolean indeterminate =true;
    static int progressv;
    static int max;
    /**
     * URL of the map to load, set from the map list; empty means fall back to the stored default.
     */
    public static String maptoload = "";
    /**
     * Cleared in onDestroy; the worker thread and both wait loops poll it so they stop once the
     * activity is gone.
     */
    static volatile boolean running;
    /**
     * Request code that lets onActivityResult recognise results from Auth.
     */
    int authcode = 244;
    /**
     * Set by the worker before opening Auth and cleared by onActivityResult on success; volatile
     * because the worker and UI threads share it.
     */
    volatile boolean authwait = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads again unless an earlier run finished for this same map; a finished load of
        // maptoload goes to the else branch and opens RocketApp directly.
        if (myres==null && com==null || !finished || !com.mymapurl.equals(MainActivity.maptoload)) {




            // Null prefs marks a fresh process, so the shared clients are built once here together
            // with the preferences.
            if (RocketApp.prefs==null) {
                client = new OkHttpClient().newBuilder().followRedirects(false).followSslRedirects(true).build();
                redirectclient = new OkHttpClient().newBuilder().followRedirects(true).followSslRedirects(true).build();

                RocketApp.prefs = this.getSharedPreferences(myprefname,Context.MODE_PRIVATE);
            }

            // An empty maptoload falls back to the stored default map; if that is empty too, the
            // user must pick one.
            if (maptoload.equals("")){
                maptoload = RocketApp.prefs.getString("default","");
            }

            if (maptoload.equals("")) {

                // No map known: hand over to the map list and return, since finish alone does not
                // end onCreate.
                startActivity(new Intent(this, MapSelector.class));
                this.finish();
                return;
            }


            setContentView(R.layout.activity_main);

            progress = findViewById(R.id.loadingtext);
            toanim = findViewById(R.id.vahrloadingview);
            changemapbutton = findViewById(R.id.changemapmain);


            // Reset before the worker starts so an earlier half-done load is not taken as
            // finished.
            finished = false;
            myres = new ResMaster(this);
            // A true result from init resets the stored asset and pogo versions to 0, so any
            // server version above 0 triggers both downloads below.
            if (myres.init()){
                RocketApp.prefs.edit().putInt("assets",0).putInt("currentpogo",0).apply();
            }
            cookieManager = CookieManager.getInstance();


            com = new Communicator(maptoload, MapSelector.getMapTyp(maptoload));
            // The session comes from the cookie for the map URL, or the saved session preference
            // when no cookie exists; com must be assigned first because getSessionCockie reads its
            // URL.
            com.api.setSession(MainActivity.getSessionCockie());

            running = true;

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        O.print("Started main activity thread");

                        // text is set before updateProgress because the UI runnable reads it when
                        // it runs.
                        text = "Checking for updates...";
                        updateProgress();
                        com.getJSON();

                        // The stored version is raised only after the download returns, so an
                        // interrupted download is repeated on the next start.
                        int assetv = com.appdata.getInt("assets");

                        // Download progress lands in the static fields; the screen only picks it
                        // up through updateProgress.
                        mycall = new ResMaster.Progresscallback() {
                            @Override
                            public void update(int max, int progressval) {
                                MainActivity.max = max;
                                MainActivity.progressv = progressval;
                                if (MainActivity.max == 0) {
                                    indeterminate = true;
                                } else {
                                    indeterminate = false;
                                }
                            }
                        };

                        if (assetv>RocketApp.prefs.getInt("assets",0)) {
                            // Blocks this worker until the user taps Download; if the activity is
                            // destroyed meanwhile it throws InterruptedException and ends in the
                            // error text below.
                            waitforuseragree("New app data available!", "You have to download these data to start the app.\n(about 5MB)");
                            text = "Downloading assets...";
                            updateProgress();
                            myres.downloadassetdata(mycall);

                            RocketApp.prefs.edit().putInt("assets",assetv).apply();
                        } else {
                            O.print("Assets up to date: "+assetv);
                        }

                        // assetv is reused for the pogo image version, compared against its own
                        // stored key.
                        assetv = com.appdata.getInt("pogo");

                        if (assetv>RocketApp.prefs.getInt("currentpogo",0)) {
                            waitforuseragree("New Pogo images available!", "You have to download these files to start the app.\n(about 90MB)");
                            text = "Downloading pogo images...";
                            updateProgress();
                            myres.downloaddata(mycall);

                            RocketApp.prefs.edit().putInt("currentpogo",assetv).apply();
                        } else {
                            O.print("Pogo up to date: "+assetv);
                        }

                        // Reset so the remaining steps show as indeterminate.
                        max = 0;
                        progressv = 0;

                        // Up to five attempts; any exception from launchmap is handled as a login
                        // problem, so a failed first try opens Auth, waits for the new session and
                        // calls launchmap again.
                        for (int i = 0; i < 5; i++) {
                            if (!running) {
                                O.print("Stopped main activity thread");
                                return;
                            }

                            try {
                                launchmap();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                text = "Login...";
                                updateProgress();
                                authwait = true;
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent myintent = new Intent(MainActivity.this,Auth.class);
                                        MainActivity.this.startActivityForResult(myintent,authcode);
                                    }
                                });

                                // Polls every 33 ms until onActivityResult clears authwait after a
                                // successful login; a destroyed activity ends the wait with
                                // InterruptedException.
                                while (authwait) {
                                    Thread.sleep(33);
                                    if (!running) {
                                        throw new InterruptedException();
                                    }
                                }
                                authwait = false;

                                // Re-reads the cookie store so the retry uses the session set by
                                // the login.
                                com.api.setSession(getSessionCockie());
                            }
                        }
                        // Every attempt failed: shown as an error below.
                        throw new Communicator.Loginexception();
                    } catch (Exception e) {
                        // Every failure, including interruption, ends here; the message contains
                        // "error", which makes updateProgress show the change-map button.
                        e.printStackTrace();
                        MainActivity.max = 0;
                        MainActivity.progressv = 0;
                        text = "unknown error - try to restart the app";
                        O.print("Stopped main activity thread");
                        updateProgress();
                    }
                }

                // Loads settings and metadata files, records the JSON version and map, then starts
                // RocketApp; it throws on any failure so the retry loop can log in again.
                public void launchmap() throws Exception {

                    updateProgress();
                    text = "Loading settings...";
                    com.getSettings();



                    text = "Loading metadata...";

                    // Cached files count as current only for the map they were fetched for;
                    // switching maps uses version 0, forcing a download whenever the server
                    // version is above 0.
                    int currentJsonVer = RocketApp.prefs.getInt("jsonver",0);

                    if (!RocketApp.prefs.getString("lastmap","").equals(maptoload)) {
                        currentJsonVer = 0;
                    }

                    File invasionsfile = new File(getFilesDir().getPath()+"/invasions.json");
                    File itemsfile = new File(getFilesDir().getPath()+"/items.json");
                    File movesfile = new File(getFilesDir().getPath()+"/moves.json");
                    File pgfile = new File(getFilesDir().getPath()+"/pokemon.json");
                    File mylanguage = new File(getFilesDir().getPath()+"/"+com.language+".json");
                    // Rejects a language value whose file would resolve outside the app's files
                    // directory, for example one containing path separators or "..".
                    if (!mylanguage.getCanonicalPath().startsWith(getFilesDir().getCanonicalPath()+File.separator)) {
                        throw new IOException("Invalid language: "+com.language);
                    }

                    // A newer server version or any missing data file refetches all four files,
                    // plus the locale file unless the language is en.
                    if (currentJsonVer<com.api.getJsonVer() || !invasionsfile.exists() || !itemsfile.exists() || !movesfile.exists() || !pgfile.exists()) {

                        O.print("Downloading new json files...");

                        com.getServerDataFile("static/dist/data/invasions.min.json",invasionsfile);
                        com.getServerDataFile("static/dist/data/items.min.json",itemsfile);
                        com.getServerDataFile("static/dist/data/moves.min.json",movesfile);
                        com.getServerDataFile("static/dist/data/pokemon.min.json",pgfile);
                        if (!com.language.equals("en")) {
                            com.getServerDataFile("static/dist/locales/"+com.language+".min.json",mylanguage);
                        }

                    }

                    // A missing locale file is fetched even when the version check passed, since
                    // its name depends on the current language.
                    if (!mylanguage.exists() && !com.language.equals("en")) {
                        com.getServerDataFile("static/dist/locales/"+com.language+".min.json",mylanguage);

                    }

                    com.grunts = new JSONObject(Communicator.getStringFromFile(invasionsfile));
                    com.moves = new JSONObject(Communicator.getStringFromFile(movesfile));
                    com.pokemon = new JSONObject(Communicator.getStringFromFile(pgfile));
                    com.items = new JSONObject(Communicator.getStringFromFile(itemsfile));

                    // English needs no locale file, so Lang.mylanguage is only replaced for other
                    // languages.
                    if (!com.language.equals("en")) {
                        Lang.mylanguage = new JSONObject(Communicator.getStringFromFile(mylanguage));
                    }

                    O.print("Loaded Metadata");


                    // Saved only after every file parsed, so a failed parse keeps the old version
                    // and the files are fetched again next time.
                    RocketApp.prefs.edit().putInt("jsonver",com.api.getJsonVer()).putString("lastmap",maptoload).apply();


                    text = "Starting map...";
                    updateProgress();


                    if (!running) {
                        System.err.println("Activity stopped.");
                        return;
                    }

                    // Set before the switch so a later onCreate for the same map goes straight to
                    // RocketApp.
                    finished = true;
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent myintent = new Intent(MainActivity.this,RocketApp.class);
                            MainActivity.this.startActivity(myintent);
                            MainActivity.this.finish();
                        }
                    });
                }

                // Posts to the UI thread, shows the current text and reveals the change-map button
                // when that text contains "error".
                public void updateProgress() {
                    MainActivity.this.runOnUiThread(() -> {

                        if (MainActivity.max == 0) {
                            indeterminate = true;
                        } else {
                            indeterminate = false;
                        }

                        progress.setText(text);

                        if (text.contains("error")) {
                            changemapbutton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            })).start();


        } else {
            Intent myintent = new Intent(this,RocketApp.class);
            this.startActivity(myintent);
            this.finish();
        }
    }

    /**
     * Needs com and cookieManager set, as onCreate does before calling it; falls back to the saved
     * "session" preference, or an empty string.
     */
    public static String getSessionCockie() {
        String cockie = cookieManager.getCookie(com.mymapurl);
        if (cockie==null) {
            return RocketApp.prefs.getString("session","");
        }
        return cockie;
    }

    /**
     * Status message written by the worker and read on the UI thread by updateProgress.
     */
    String text = "Please wait...";
    VahrIconView toanim;
    TextView progress;
    ResMaster.Progresscallback mycall;
    Button changemapbutton;

    /**
     * Click handler for the change-map button; replaces this screen with the map list.
     */
    public void changeMap(View view) {
        Intent myintent = new Intent(this,MapSelector.class);
        this.startActivity(myintent);
        this.finish();
    }

    /**
     * Cookie string stored for a fixed backend host, or an empty string when none exists.
     */
    public static String getBackendCockie() {
        String cockie = cookieManager.getCookie("backend.mapserver.example");
        if (cockie==null) {
            return "";
        }
        return cockie;
    }

    volatile boolean waitforuser;

    /**
     * Shows a dialog that cannot be cancelled and blocks the caller until Download sets
     * waitforuser; call it off the UI thread, or the sleep loop would block the click that ends
     * it.
     */
    public void waitforuseragree(String title, String message) throws InterruptedException {


        // Reset before showing so an earlier agreement does not let this call pass.
        waitforuser = false;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(message)


                            .setNeutralButton("Download", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    waitforuser = true;
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false).show();
            }
        });

        while (!waitforuser) {
            Thread.sleep(33);

            if (!running) {
                throw new InterruptedException();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the worker thread and any wait loop still polling running.
        running = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Success clears authwait so the worker retries; any other result reopens Auth, so the
        // worker keeps waiting until a login succeeds or the activity is destroyed.
        if (requestCode==authcode) {
            if (resultCode == RESULT_OK) {
                // Only logged; the worker reads the new session from the cookie store instead.
                String s = data.getStringExtra("session").split("=")[1];
                authwait = false;
                O.print("Result: "+s);
            } else {
                startActivityForResult(new Intent(this,Auth.class),authcode);
            }
        }
    }

}
