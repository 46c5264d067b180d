/*
 * Shows a searchable, checkable list of entries of one kind, chosen by the "action" intent extra,
 * and returns the checked ids as a colon-separated string. The "list" extra decides which entries
 * start checked. onCreate checks both extras, lets createSet fill the static elementlist, and
 * calls render to copy the entries that match the search into the adapter; every edit of the
 * search box calls render again. A background thread looks through elementlist once a second,
 * loads any missing images and redraws the shown rows until onDestroy clears running. close and
 * the back key both return getresult with RESULT_OK.
 */
package de.telvono.rocketapp;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PokemonSelector extends AppCompatActivity {
    /**
     * Holds only the entries that render let through the current search; the full set stays in
     * elementlist.
     */
    private PokemonArrayAdapter pokemonArrayAdapter;
    ListView listview;
    /**
     * Action code from the intent. It picks the set createSet builds, the image source the loader
     * thread uses and the result format in getresult; the codes handled are 560 to 566.
     */
    int myaction;
    EditText myedit;
    /**
     * Always lower case, so the match in render ignores case; an empty string shows every entry.
     */
    String searchstring="";
    // all selectable entries; render() puts the ones matching the search into the adapter
    static List<PokemonArrayAdapter.ArrayAdapterElement> elementlist = new ArrayList<>();
    /**
     * Fallback image given to entries whose load failed, so the loader does not retry them on
     * later passes.
     */
    Drawable errormap;
    /**
     * Volatile so the loader thread sees the write from onDestroy on the UI thread and leaves its
     * loop.
     */
    volatile boolean running=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokemon_selector);

        // A missing extra gives 0, which the next check treats as invalid.
        this.myaction=getIntent().getIntExtra("action",0);
        String list=getIntent().getStringExtra("list");


        // elementlist is static and outlives earlier runs of this screen, so it is emptied before
        // createSet adds the new entries. Without both extras the activity finishes at once and
        // sets no result.
        if(myaction!=0&&list!=null) {
            elementlist.clear();
        }else{
            this.finish();
            return;
        }

        listview = findViewById(R.id.listviewpokemonauswahl);

            pokemonArrayAdapter = new PokemonArrayAdapter(this, R.layout.pokemonselectorob);
            listview.setAdapter(pokemonArrayAdapter);
            listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            // Scrolls back to the top on each data change, such as a search edit or select all.
            pokemonArrayAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    listview.setSelectionFromTop(0,0);
                }
            });

        // elementlist is still empty here, so this call only leaves the adapter empty; the filled
        // list comes from the render after createSet.
        render();

         myedit =findViewById(R.id.editTextSearch);
         myedit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, typing "PIK" is stored as "pik" and matches the name "Pikachu".
                searchstring=s.toString().toLowerCase();
                render();
            }
        });


        errormap=getDrawable(R.drawable.ic_baseline_image_not_supported_24);

        // Same 200 by 200 bounds as the loaded images, so failed rows keep the same size.
        errormap.setBounds(new Rect(0,0,200,200));





        // If parsing the list or reading the game data throws, the activity finishes; entries
        // added before the failure stay in elementlist.
        try {
            this.createSet(list);
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }

        render();

//        load missing images
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (running) {
                    try {

                        int counter=0;
                        // Reads elementlist, which render only reads, and not the adapter that
                        // render clears and refills on the UI thread.
                        for(PokemonArrayAdapter.ArrayAdapterElement element:elementlist){
                            if(element.image==null){
                                try {
                                    Bitmap image = null;
                                    // 560 and 562 load by pokemon id, 564 by the [type, id] pair,
                                    // and 565 by grunt id. The other codes already got their
                                    // images in createSet.
                                    if (myaction == 560||myaction==562) {
                                        //      pokemon selector
                                        image = MainActivity.myres.getImage(element.listid, 0);
                                    } else if (myaction == 564) {
                                        //      misc selector
                                        image = MainActivity.myres.getQuestImage(element.listidar[0],element.listidar[1], 0, element.listidar[1], 0);
                                    }
                                    else if (myaction == 565) {
                                        //      grunts
                                        image = MainActivity.myres.getGruntImage(element.listid);
                                    }
                                    // A null bitmap is turned into an exception, so it gets
                                    // errormap just like a failed load.
                                    if(image==null)throw new NullPointerException();

                                    element.image= new BitmapDrawable(getResources(), image);
                                    element.image.setBounds(new Rect(0,0,200,200));
                                    counter++;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Either branch leaves the image non-null, so each entry is
                                    // tried only once.
                                    element.image=errormap;
                                }
                                counter++;

                            }
                        }
                        // The shown rows are redrawn on the UI thread, and only when this pass
                        // changed at least one image. No data change is sent, so the list keeps
                        // its scroll position.
                        if(counter>0) {
                            O.print("Loaded image:"+counter);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    listview.invalidateViews();
                                }
                            });


                        }

                            // Passes repeat about once a second while running is true; an
                            // interrupt only cuts the wait short.
                            Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();


    }
    /**
     * Parses the incoming list into plain ids, or into [type, id] pairs for 564, then appends one
     * entry per choice. An entry starts selected when its id is in the parsed list. Entries
     * created with a null image are filled later by the loader thread.
     */
    public void createSet(String list) throws IOException, JSONException {
        List<Integer> exlist=new ArrayList<>();
        List<Integer[]> exlistdouble=new ArrayList<>();

        if(myaction!=564) RocketApp.loadintlist(exlist,list);
        else              RocketApp.loaddoubleintlist(exlistdouble,list);

        O.print("Input:" + list);
        if(myaction==560) {
            //      pokemon selector
            setTitle("Select Pokemon");
            // Reads the keys "1" up to length()-1; for example, with length 3 it reads "1" and
            // "2".
            for (int i=1;i<MainActivity.com.pokemon.length();i++) {
                String name=MainActivity.com.pokemon.getJSONObject(""+i).getString("name");
                name= Lang.s(name);
                elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(null,name,exlist.contains(i),i));
            }
        }else if(myaction==561){
            //      teams
            setTitle("Select teams");
            // Team ids 0 to 3; id 0 is Neutral.
            for (int i=0;i<4;i++) {
                Drawable flag=new BitmapDrawable(getResources(), MainActivity.myres.getGymImage(i, null, 0));
                flag.setBounds(new Rect(0,0,200,200));
                String name="Neutral";
                if(i==1)name="Mystic";
                else if(i==2)name="Valor";
                else if(i==3)name="Instinct";
                name= Lang.s(name);
                elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(flag,name,exlist.contains(i),i));
            }
        }
        else if(myaction==562) {
            //      egg mon selector
            setTitle("Select Pokemon");
            for (int i=1;i<MainActivity.com.pokemon.length();i++) {
                String name=MainActivity.com.pokemon.getJSONObject(""+i).getString("name");
                name= Lang.s(name);
                elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(null,name,exlist.contains(i),i));
            }
        }
        else if(myaction==564) {
            //      misc selector
            setTitle("Select rewards");
            // Reward entries carry [type, id] pairs: 3,0 and 12,0 here, then 2 with an item id,
            // and 7 with a pokemon id. getresult writes them back as "type#id:".
            elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(null, Lang.s("Sternenstaub"), checkquestenabled(exlistdouble,3,0), new int[]{3,0}));
            elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(null, Lang.s("Mega Energy"), checkquestenabled(exlistdouble,12,0), new int[]{12,0}));

            for (Iterator<String> itemlistiter=MainActivity.com.items.keys(); itemlistiter.hasNext(); ) {
                String next=itemlistiter.next();
                int current=Integer.parseInt(next);
                // Only item ids inside these open ranges are offered: 501 and 701 pass, while 506,
                // 700 and 800 do not.
                if((current>0&&current<506)||(current>700&&current<800)||(current>1100&&current<1303)||(current>1500&&current<1600)){
                    JSONObject item=MainActivity.com.items.getJSONObject(next);
                    elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(null, Lang.s(item.getString("name")), checkquestenabled(exlistdouble,2,current), new int[]{2,current}));
                }

            }
            for (int i=1;i<MainActivity.com.pokemon.length();i++) {
                String name=MainActivity.com.pokemon.getJSONObject(""+i).getString("name");
                name= Lang.s(name);
                elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(null,name, checkquestenabled(exlistdouble,7,i), new int[]{7,i}));
            }
        }
        else if(myaction==563) {
            //      raids
            setTitle("Select raidlevel");
            // Raid levels 1 to 6 use the images "egg1.png" to "egg6.png" with 180 by 200 bounds.
            for (int i=1;i<7;i++) {
                Drawable img = new BitmapDrawable(this.getResources(), MainActivity.myres.getImage("egg" + i + ".png"));


                    img.setBounds(new Rect(0, 0, 180, 200));



                String name= "Level "+i;
                elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(img, name, exlist.contains(i), i));
            }
        }else if(myaction==565) {
            //      grunts
            setTitle("Select grunt types");
            for (Iterator<String> itemlistiter=MainActivity.com.grunts.keys(); itemlistiter.hasNext(); ) {
                String next=itemlistiter.next();
                int current=Integer.parseInt(next);
                JSONObject item=MainActivity.com.grunts.getJSONObject(next);
                elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(null,Lang.s(item.getString("type"))+" "+ Lang.s(item.getString("grunt")),exlist.contains(current),current));
            }
        }else if(myaction==566) {
        //      lures
            setTitle("Select lure types");
            // Lure item ids; 501 keeps the default name Normal Lure.
            int items[]={501,502,503,504,505};
            for (int i=0;i<5;i++) {
                int currentid=items[i];

                Drawable flag=new BitmapDrawable(getResources(), MainActivity.myres.getItemImage(currentid));
                flag.setBounds(new Rect(0,0,200,200));
                String name="Normal Lure";
                if(currentid==502)name="Glacial Lure";
                else if(currentid==503)name="Mossy Lure";
                else if(currentid==504)name="Magnetic Lure";
                else if(currentid==505)name="Rainy Lure";
                name= Lang.s(name);
                elementlist.add(new PokemonArrayAdapter.ArrayAdapterElement(flag,name,exlist.contains(currentid),currentid));
            }
    }

    }
    /**
     * Linear search that is true if any pair equals (action, target); for example, [[2,701]] with
     * (2,701) gives true and with (7,701) gives false. The Integer elements are unboxed, so the
     * comparison is numeric.
     */
    public static boolean checkquestenabled(List<Integer[]> exlistall,int action, int target){
        for(Integer[] ital:exlistall){
            if(ital[0]==action&&ital[1]==target){
                return true;
            }
        }
        return false;
    }
    /**
     * Walks all of elementlist in order, not only the filtered rows, so checked entries hidden by
     * the search are still returned. Checked ids 4 and 7 give "4:7:"; for 564 the pairs [2,701]
     * and [7,25] give "2#701:7#25:"; nothing checked gives "".
     */
    public String getresult(){
        String ret="";

        for (PokemonArrayAdapter.ArrayAdapterElement ob: PokemonSelector.elementlist){
            if(ob.selected){
                if(myaction==564)ret+=ob.listidar[0]+"#"+ob.listidar[1]+":";
                else ret+=ob.listid+":";
            }
        }

        return ret;
    }

    /**
     * Like the back key, this returns RESULT_OK with the current selection, so leaving either way
     * confirms the choice.
     */
    public void close(View view) {
        Intent intent = new Intent();
        intent.putExtra("list", this.getresult());
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("list", this.getresult());
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Only changes entries now held by the adapter, so entries hidden by the search keep their
     * state. The data change also scrolls the list back to the top.
     */
    public void deselectall(View view){
        for(int i=0;i<pokemonArrayAdapter.getCount();i++){
            for(PokemonArrayAdapter.ArrayAdapterElement element:pokemonArrayAdapter.getItem(i).elements){
                element.selected=false;
            }
        }
        pokemonArrayAdapter.notifyDataSetChanged();
    }
    /**
     * Same scope as deselectall: only entries that match the current search get checked.
     */
    public void selectall(View view){
        for(int i=0;i<pokemonArrayAdapter.getCount();i++){
            for(PokemonArrayAdapter.ArrayAdapterElement element:pokemonArrayAdapter.getItem(i).elements){
                element.selected=true;
            }
        }
        pokemonArrayAdapter.notifyDataSetChanged();
    }


    /**
     * Clears the adapter and re-adds, in elementlist order, each entry whose lower-cased name
     * contains searchstring. addelement decides how entries are grouped into adapter items, and
     * deselectall reads them back through getItem(i).elements.
     */
    public void render(){
        pokemonArrayAdapter.clear();
        for (PokemonArrayAdapter.ArrayAdapterElement ob: PokemonSelector.elementlist){
            if(this.searchstring.equals(""))pokemonArrayAdapter.addelement(ob);
            else{
                if(ob.displayname.toLowerCase().contains(this.searchstring)){
                    pokemonArrayAdapter.addelement(ob);
                }
            }
        }
        pokemonArrayAdapter.notifyDataSetChanged();
        O.print("Render");
    }

    @Override
    protected void onDestroy(){
        // The loader thread ends after its current pass or sleep, so it can run up to about a
        // second longer.
        running=false;
        super.onDestroy();
    }
}
