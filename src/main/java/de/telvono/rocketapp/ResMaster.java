/*
 * Resolves, composes and caches map marker bitmaps from two directories. One is an asset directory
 * under the app's files dir, filled by unzipping downloaded archives. The other is an image cache
 * directory that holds generated composites and downloaded web images. init must run first: it
 * sets both root directories and indexes their file names into myfiles and mycachefiles. Every
 * later lookup goes through getImage(String), which decodes a file from disk on first use; the
 * typed getters build a name from an object's fields, fall back to a default image on a miss, and
 * for composites draw layers on a Canvas, write the PNG to the cache directory and add it to
 * myfiles so the next call finds it in memory.
 */
package de.telvono.rocketapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Holds the context and the two in-memory indexes. The shown code only appends to both lists, and
 * each entry keeps its decoded bitmap once loaded.
 */
public class ResMaster implements Serializable {
    Context ctx;
    public ResMaster(Context ctx) {this.ctx = ctx;}

    /**
     * Holds the asset file names plus every bitmap generated or downloaded at runtime. Lookups
     * match by exact name and appends do no duplicate check, so the first matching entry is the
     * one returned.
     */
    public List<Fileob> myfiles = new ArrayList<>();
    /**
     * Holds the names found in the cache directory at init. It is searched only after myfiles, and
     * its entries are decoded from the cache directory.
     */
    public List<Fileob> mycachefiles = new ArrayList<>();
    private File rootfile;
    File rootcachefile;

    /**
     * Creates missing directories and returns true when assets should be downloaded: either the
     * asset directory did not exist, or it holds fewer than five entries. For example, a directory
     * with three files yields true; the caller acts on the result.
     */
    public boolean init()
    {
        rootfile = new File(ctx.getFilesDir().getAbsolutePath()+"/Assets/");
        boolean download = false;
        if(!rootfile.exists()) {
            download = true;
            rootfile.mkdirs();
        }else if(rootfile.listFiles().length<5)
            download = true;

        rootcachefile = new File(ctx.getCacheDir().getAbsolutePath()+"/Images/");
        if(!rootcachefile.exists())
            rootcachefile.mkdirs();

        // Only names are indexed here; each bitmap stays null until getImage decodes it.
        for(String file:rootfile.list())
            myfiles.add(new Fileob(file,true));
        for(String file:rootcachefile.list())
            mycachefiles.add(new Fileob(file,true));

        return download;
    }

    /**
     * Passes the object's wetterboost through, but it only takes effect when usewetterboost is
     * true.
     */
    public Bitmap getImage(Communicator.PokemonOB ob, boolean usewetterboost, boolean smallpokemon) throws IOException, JSONException {
        return getImage(ob.pokemonid,ob.form,0,usewetterboost,ob.wetterboost,smallpokemon);
    }

    public Bitmap getImage(Communicator.PokemonOB ob) throws IOException, JSONException {
        return getImage(ob.pokemonid,ob.form,0,false,ob.wetterboost,false);
    }

    public Bitmap getImage(int mon, int form) throws IOException, JSONException {
        return getImage(mon,form,0,false,0,false);
    }

    public Bitmap getImage(int mon, int form, int evolution) throws IOException, JSONException {
        return getImage(mon,form,evolution,false,0,false);
    }

    /**
     * Builds the icon name from zero-padded ids; for example, mon 25, form 0 and evolution 2 give
     * pokemon_icon_025_00_2.png. With usewetterboost set and a nonzero wetterboost, the weather
     * composite replaces the plain icon. When smallimage is set, the result is then reduced to the
     * cached 50x50 variant.
     */
    public Bitmap getImage(int mon, int form, int evolution, boolean usewetterboost, int wetterboost, boolean smallimage) throws IOException, JSONException {
        String name = "pokemon_icon_"+numbertostring3(mon)+"_"+numbertostring2(form);

        Bitmap add;

        if(evolution>0) {
            name += "_"+evolution + ".png";
            add = getImage(name);
        }
        else {
            name += ".png";
            add = getImage(name);
        }

        // When the icon is not indexed, the generic 000_00 icon stands in, so later steps compose
        // over that image instead.
        if(add==null)
            add = getImage("pokemon_icon_000_00.png");

        // The small variant is keyed on name, so plain and weather-boosted icons each get their
        // own cached small copy.
        if(!usewetterboost||wetterboost==0) {
            if(smallimage)
                return getScaledImgMon(name,add);
            return add;
        }

        name = name.replace(".png","")+"_weather"+wetterboost+".png";

        add = getWeatherMon(wetterboost,name,add);
        if(smallimage)
            return getScaledImgMon(name,add);
        return add;
    }

    /**
     * Returns a cached 50x50 copy named <base>_small.png; for example, pokemon_icon_025_00.png
     * becomes pokemon_icon_025_00_small.png. On a miss it scales without filtering, writes the PNG
     * to the cache directory and registers the entry with its bitmap already set, so loadimage is
     * not needed for it.
     */
    public Bitmap getScaledImgMon(String name, Bitmap bitmap) throws IOException, JSONException {
        name = name.replace(".png","")+"_small.png";
        Bitmap mon = getImage(name);
        if(mon==null)
        {
            O.print("Generating small Pokemon Bitmap...");
            mon = Bitmap.createScaledBitmap(bitmap,50,50,false);

            // An IOException here propagates before the entry is registered, so the next call
            // generates the image again.
            FileOutputStream out = new FileOutputStream(rootcachefile.getPath()+"/"+name);
            mon.compress(Bitmap.CompressFormat.PNG,100,out);
            out.close();

            Fileob pic = new Fileob(name,true);
            pic.data = mon;
            myfiles.add(pic);

            O.print("Generated small Pokemon Bitmap: "+name);
            return mon;
        }
        return mon;
    }

    /**
     * Overlays the type-3 weather badge on the top-right quarter of the icon. For a 100x100 icon,
     * the badge is scaled into the rectangle from (50,0) to (100,50). The composite is cached
     * under name with _weather<condition> appended.
     */
    public Bitmap getWeatherMon(int condition, String name, Bitmap bitmap) throws IOException, JSONException {

        String updatename = name.replace(".png","");
        updatename+=("_weather"+condition+".png");

        Bitmap mon = getImage(updatename);
        if(mon==null)
        {
            O.print("Generating Pokemon Bitmap...");
            Bitmap weatherimage = getWeatherImage(condition,3);

            // Draws onto a fresh bitmap of the same size and config, so the icon stored in myfiles
            // is not painted over.
            mon = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),bitmap.getConfig());
            Canvas canvas = new Canvas(mon);
            canvas.drawBitmap(bitmap,new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()),new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()),new Paint());
            canvas.drawBitmap(weatherimage, new Rect(0,0,weatherimage.getWidth(), weatherimage.getHeight()), new Rect(bitmap.getWidth()/2,0, bitmap.getWidth(), bitmap.getHeight()/2),new Paint());

            FileOutputStream out = new FileOutputStream(rootcachefile.getPath()+"/"+updatename);
            mon.compress(Bitmap.CompressFormat.PNG,100,out);
            out.close();

            Fileob pic = new Fileob(updatename,true);
            pic.data = mon;
            myfiles.add(pic);

            O.print("Generated Pokemon Bitmap: "+updatename);
        }
        return mon;
    }

    /**
     * Searches myfiles and then mycachefiles by exact name, and decodes the first match on first
     * access. Returns null when no entry matches. It also returns null when the file cannot be
     * decoded, because BitmapFactory.decodeFile returns null then; decoding is then tried again on
     * the next call.
     */
    public Bitmap getImage(String name) throws IOException, JSONException {
        for(Fileob file:myfiles)
        {
            if(file.name.equals(name))
            {
                // The flag picks the directory: myfiles entries decode from the asset directory,
                // mycachefiles entries from the cache directory.
                if(file.data==null)
                    loadimage(file,true);
                return file.data;
            }
        }
        for(Fileob file:mycachefiles)
        {
            if(file.name.equals(name))
            {
                if(file.data==null)
                    loadimage(file,false);
                return file.data;
            }
        }
        return null;
    }

    /**
     * The name encodes quest presence, incident type and modifier; for example, a stop with a
     * quest, grunt type 2 and modifier 3 gives stop_q_i_2_l_3.png. Any unindexed combination falls
     * back to stop.png. Only stops with at least one quest go on to getQuestStop, which receives
     * the composed name even when the fallback was drawn.
     */
    public Bitmap getStopImage(Communicator.StopOB stop) throws IOException, JSONException {
        String name = "stop";
        if(stop.quest!=null||stop.quest_ar!=null)
            name+="_q";
        if(stop.incident_grunt_type!=0)
            name+="_i_"+stop.incident_grunt_type;
        if(stop.active_fort_modifier!=0)
            name+="_l_"+stop.active_fort_modifier;
        name+=".png";

        Bitmap add = getImage(name);
        if(add==null)
        {
            add = getImage("stop.png");
        }

        if(stop.quest==null&&stop.quest_ar==null)
            return add;

        return getQuestStop(stop,name,add);
    }

    /**
     * Looks up the image named by the number itself, with 4.png as the fallback.
     */
    public Bitmap getGruntImage(int i) throws IOException, JSONException {
        Bitmap add = getImage(i+".png");
        if(add==null) {
            add = getImage("4.png");
        }
        return add;
    }

    /**
     * Maps conditions 1 to 7 to a name and any other value to extreme. The type picks the variant:
     * 1 is the icon, 2 the light icon, 3 the background badge, and any other value the plain
     * image. For example, condition 2 with type 2 gives weather_icon_rain_light.png.
     */
    public Bitmap getWeatherImage(int condition, int type) throws IOException, JSONException {

        String frontimage = "weather_img_";
        if(condition==1)
            frontimage+="clear";
        else if(condition==2)
            frontimage+="rain";
        else if(condition==3)
            frontimage+="partlycloudy";
        else if(condition==4)
            frontimage+="cloudy";
        else if(condition==5)
            frontimage+="windy";
        else if(condition==6)
            frontimage+="snow";
        else if(condition==7)
            frontimage+="fog";
        else
            frontimage+="extreme";

        frontimage+=".png";

        if(type==1)
            frontimage = frontimage.replace("img","icon");
        else if(type==2)
        {
            frontimage = frontimage.replace("img","icon");
            frontimage = frontimage.replace(".png","_light.png");
        }else if(type==3)
        {
            frontimage = frontimage.replace(".png","_back.png");
        }

        Bitmap add = getImage(frontimage);
        if(add==null) {

            // Only the badge variant is generated on a miss; every other variant falls back to
            // weather_extreme.png.
            if(type==3)
                add =  getWeatherImageBack(condition,frontimage);
            else
                add = getImage("weather_extreme.png");
        }
        return add;
    }

    /**
     * Centers the type-1 icon on weatherback.png at the background's size; for example, a 40x40
     * icon on a 64x64 background lands at (12,12), and odd gaps are floored by integer halving.
     * The nested getWeatherImage call uses type 1, which never leads back here, so the recursion
     * stops after one level. The result is cached under the badge name so later lookups find it.
     */
    public Bitmap getWeatherImageBack(int condition, String name) throws IOException, JSONException {
        O.print("Generating Weather Bitmap...");
        Bitmap front = getWeatherImage(condition,1);
        Bitmap back = getImage("weatherback.png");

        Bitmap fertig = Bitmap.createBitmap(back.getWidth(),back.getHeight(),back.getConfig());
        Canvas canvas = new Canvas(fertig);
        canvas.drawBitmap(back,new Matrix(),null);

        int pos1 = (back.getWidth()-front.getWidth());
        pos1/=2;

        int pos2 = (back.getHeight()-front.getHeight());
        pos2/=2;

        canvas.drawBitmap(front,pos1,pos2,new Paint());

        FileOutputStream out = new FileOutputStream(rootcachefile.getPath()+"/"+name);
        fertig.compress(Bitmap.CompressFormat.PNG,100,out);
        out.close();

        Fileob pic = new Fileob(name,true);
        pic.data = fertig;
        myfiles.add(pic);

        O.print("Generated Weather Bitmap: "+name);
        return fertig;
    }

    public Bitmap getWeatherImage(Communicator.WeatherOB cond, int type) throws IOException, JSONException {
        return getWeatherImage(cond.gameplay_weather,type);
    }

    /**
     * Indexes Lang.types directly, so type must be a valid index of that array. Unindexed names
     * fall back to reward_0.png.
     */
    public Bitmap getTypeImage(int type) throws IOException, JSONException {
        Bitmap add = getImage(Lang.types[type]+".png");
        if(add==null) {
            add = getImage("reward_0.png");
        }
        return add;
    }

    public Bitmap getItemImage(int i) throws IOException, JSONException {
        String name = "reward_"+i+".png";
        Bitmap add = getImage(name);
        if(add==null) {
            add = getImage("reward_0.png");
            // Prints the missing name to stderr so unindexed rewards can be traced.
            System.err.println("Nullquest:"+name);
        }
        return add;
    }

    /**
     * Picks spawn1 while spawn_time (compared with the current epoch milliseconds) is still ahead,
     * spawn2 when last_scanned is 0, and spawn3 otherwise. There is no fallback, so an unindexed
     * name returns null.
     */
    public Bitmap getSpawnImage(Communicator.SpawnOB spawn) throws IOException, JSONException {
        String name = "";
        if(spawn.spawn_time>System.currentTimeMillis())
            name = "spawn1.png";
        else if(spawn.last_scanned==0)
            name = "spawn2.png";
        else
            name = "spawn3.png";
        return getImage(name);
    }

    /**
     * Returns two colors by age since last_modified: under 240000 ms, under 480000 ms, under
     * 720000 ms, and older. Index 0 carries alpha 125 and index 1 the same RGB fully opaque. For
     * example, an age of 300000 ms falls in the second band and gives the 237,226,18 pair.
     */
    public int[] getScanImage(Communicator.ScanOB scan) {
        long time = System.currentTimeMillis()-scan.last_modified;
        int[] color = new int[2];
        if(time<240000)
        {
            color[0] = Color.argb(125,48,193,31);
            color[1] = Color.argb(255,48,193,31);
            return color;
        }else if(time<480000)
        {
            color[0] = Color.argb(125,237,226,18);
            color[1] = Color.argb(255,237,226,18);
            return color;
        }else if(time<720000)
        {
            color[0] = Color.argb(125,245,131,25);
            color[1] = Color.argb(255,245,131,25);
            return color;
        }
        color[0] = Color.argb(125,245,47,25);
        color[1] = Color.argb(255,245,47,25);
        return color;
    }

    /**
     * Builds a reward file name per reward type; unlisted types keep reward_<type>. Type 2 with
     * item 1 and amount 5 gives reward_1_5.png, and type 3 with amount 0 gives
     * reward_stardust.png. Type 7 with mon 25 and form 0 gives pokemon_icon_025_00.png. Misses
     * fall back to reward_0.png.
     */
    public Bitmap getQuestImage(int questtype, int pokemon, int form, int item, int amount) throws IOException, JSONException {
        String name = "reward_"+questtype;
        if(questtype==2) {
            if(amount>0)
                name = "reward_" + item + "_" + amount;
            else
                name = "reward_" + item;
        }else if(questtype==3)
        {
            if(amount>0)
                name = "reward_stardust_"+amount;
            else
                name = "reward_stardust";
        }else if(questtype==4) {
            // The candy name always carries _a and the amount, including _a0 when amount is 0.
            name = "candy_" + pokemon+"_a"+amount;
        }else if(questtype==7)
            name = "pokemon_icon_"+numbertostring3(pokemon)+"_"+numbertostring2(form);
        else if(questtype==12) {

            if(pokemon>0)
                name = "reward_mega_energy_"+pokemon;
            else
                name = "reward_mega_energy";
        }

        name+=".png";

        Bitmap add = getImage(name);
        if(add==null) {
            add = getImage("reward_0.png");
            System.err.println("Nullquest:"+name);
        }
        return add;
    }

    public Bitmap getQuestImage(Communicator.QuestOB quest) throws IOException, JSONException {
        return getQuestImage(quest.reward_type, quest.pokemon_id, quest.form, quest.item_id, quest.item_amount);
    }

    /**
     * Teams 1 to 3 map to color names and any other value to grau; ex equal to 1 adds _ex. Without
     * a raid the base image is returned as looked up, with no fallback, so it can be null.
     */
    public Bitmap getGymImage(int team, Communicator.RaidOB raid, int ex) throws IOException, JSONException {
        String name = "";
        if(team==1)
            name = "blau";
        else if(team==2)
            name = "rot";
        else if(team==3)
            name = "gelb";
        else
            name = "grau";

        if(ex==1)
            name+="_ex";
        name+=".png";

        Bitmap add = getImage(name);
        if(raid==null)
            return add;

        return getRaidGym(raid,name,add);
    }

    public Bitmap getGymImage(Communicator.GymOB gym) throws IOException, JSONException {
        return getGymImage(gym.teamid,gym.myraid,gym.ex);
    }

    /**
     * Searches only myfiles for <id>.jpg, decoding from the cache directory, and returns null when
     * the name is absent; downloadgoogleimage is the path that fetches and registers it.
     */
    public Bitmap getGoogleImage(String id) throws IOException, JSONException {
        String filename = id+".jpg";
        for(Fileob file:myfiles)
        {
            if(file.name.equals(filename))
            {
                if(file.data==null)
                    loadimage(file,false);
                return file.data;
            }
        }
        return null;
    }

    /**
     * Stores the image as <id>.jpg so getGoogleImage finds it. It decodes once more from the
     * written file, then registers the entry.
     */
    public Bitmap downloadgoogleimage(String url, String id) throws IOException, JSONException {
        O.print("Downloading Google Image...");
        Fileob file = downloadimage(url,id+".jpg");
        loadimage(file,false);
        myfiles.add(file);
        O.print("Downloading Google Image successful.");
        return file.data;
    }

    /**
     * Left-pads to three digits: 7 becomes 007, 42 becomes 042, 151 stays 151. Values of 1000 and
     * up pass through unpadded.
     */
    public String numbertostring3(int i)
    {
        if(i<10)
            return "00"+i;
        if(i<100)
            return "0"+i;
        return ""+i;
    }

    /**
     * Left-pads to two digits: 3 becomes 03, 12 stays 12.
     */
    public String numbertostring2(int i)
    {
        if(i<10)
            return "0"+i;
        return ""+i;
    }

    /**
     * Decodes the named file from the directory the flag selects and stores the result on the
     * entry, which is null when decoding fails.
     */
    public void loadimage(Fileob file, boolean assets) throws IOException, JSONException {
        O.print("Loading image:"+file.name);
        if(assets)
            file.data = BitmapFactory.decodeFile(rootfile.getPath()+"/"+file.name);
        else
            file.data = BitmapFactory.decodeFile(rootcachefile.getPath()+"/"+file.name);
    }

    /**
     * The cache name appends reward type, item, mon and form for both quests, with zeros for a
     * missing one. For example, stop_q.png with a quest of 2/1/0/0 and no AR quest gives
     * stop_q_2_1_0_0_0_0_0_0.png. For a 64x64 stop the canvas is 128x96: the stop is scaled into
     * the square at (32,16), the quest reward goes top-left at 48x48, and the AR reward sits below
     * it, ending at y 96.
     */
    public Bitmap getQuestStop(Communicator.StopOB stop, String name, Bitmap add) throws IOException, JSONException {
        String updatename = name.replace(".png","");
        updatename+=("_");
        if(stop.quest!=null)
            updatename += stop.quest.reward_type+"_"+stop.quest.item_id+"_"+stop.quest.pokemon_id+"_"+stop.quest.form;
        else
            updatename += 0+"_"+0+"_"+0+"_"+0;

        if(stop.quest_ar!=null)
            updatename += "_"+stop.quest_ar.reward_type+"_"+stop.quest_ar.item_id+"_"+stop.quest_ar.pokemon_id+"_"+stop.quest_ar.form;
        else
            updatename += "_"+0+"_"+0+"_"+0+"_"+0;

        updatename+=(".png");

        Bitmap stopquest = getImage(updatename);
        if(stopquest==null)
        {
            O.print("Generating Quest Bitmap...");
            stopquest = Bitmap.createBitmap(add.getWidth()+64,add.getHeight()+32,add.getConfig());
            Canvas canvas = new Canvas(stopquest);
            canvas.drawBitmap(add,null,new Rect(32,16,32+64,16+64),null);

            // Passes amount 0 so each reward is drawn from its amountless image name.
            if(stop.quest!=null)
                canvas.drawBitmap(getQuestImage(stop.quest.reward_type,stop.quest.pokemon_id,stop.quest.form,stop.quest.item_id,0),null,new Rect(0,0,48,48),new Paint());
            if(stop.quest_ar!=null)
                canvas.drawBitmap(getQuestImage(stop.quest_ar.reward_type,stop.quest_ar.pokemon_id,stop.quest_ar.form,stop.quest_ar.item_id,0),null,new Rect(0,48,48,48+48),new Paint());

            FileOutputStream out = new FileOutputStream(rootcachefile.getPath()+"/"+updatename);
            stopquest.compress(Bitmap.CompressFormat.PNG,100,out);
            out.close();

            Fileob pic = new Fileob(updatename,true);
            pic.data = stopquest;
            myfiles.add(pic);

            O.print("Generated Quest Bitmap: "+updatename);
        }
        return stopquest;
    }

    /**
     * The name carries the raid mon, form and evolution, or _egg_<level> when cp is 0; for
     * example, rot.png with a level 5 egg gives rot_egg_5.png. The composite keeps the gym image's
     * size, with the egg or mon image centered on it unscaled.
     */
    public Bitmap getRaidGym(Communicator.RaidOB raid, String name, Bitmap add) throws IOException, JSONException {
        String updatename = name.replace(".png","");
        updatename+=("_");
        updatename += raid.pokemon_id+"_"+raid.form+"_"+raid.evolution;
        updatename+=(".png");
        if(raid.cp==0)
            updatename = name.replace(".png","")+"_egg_"+raid.level+".png";

        Bitmap raidgym = getImage(updatename);
        if(raidgym==null)
        {
            O.print("Generating Raid Bitmap...");
            Bitmap monimage;
            if(raid.cp==0)
                monimage = getImage("egg"+raid.level+".png");
            else
                monimage = getImage(raid.pokemon_id,raid.form,raid.evolution);
            raidgym = Bitmap.createBitmap(add.getWidth(),add.getHeight(),add.getConfig());
            Canvas canvas = new Canvas(raidgym);
            canvas.drawBitmap(add,new Matrix(),null);
            canvas.drawBitmap(monimage,(add.getWidth()-monimage.getWidth())/2,(add.getHeight()-monimage.getHeight())/2,new Paint());

            FileOutputStream out = new FileOutputStream(rootcachefile.getPath()+"/"+updatename);
            raidgym.compress(Bitmap.CompressFormat.PNG,100,out);
            out.close();

            Fileob pic = new Fileob(updatename,true);
            pic.data = raidgym;
            myfiles.add(pic);

            O.print("Generated Raid Bitmap: "+updatename);
        }
        return raidgym;
    }

    /**
     * Builds a 100x100 composite: nest.png is scaled to fill it, and the form-0 mon icon is scaled
     * into the inner 80x80 square, inset by 10 on each side. The result is cached as
     * nest_<id>.png.
     */
    public Bitmap getNestImage(Communicator.NestOB nest) throws IOException, JSONException {
        String updatename = "nest_"+nest.pokemon_id+".png";

        Bitmap nestimage = getImage(updatename);
        if(nestimage==null)
        {
            O.print("Generating Nest Bitmap...");

            Bitmap monimage = getImage(nest.pokemon_id,0);
            Bitmap add = getImage("nest.png");

            nestimage = Bitmap.createBitmap(100,100,add.getConfig());
            Canvas canvas = new Canvas(nestimage);
            canvas.drawBitmap(add,null,new Rect(0,0,100,100),null);
            canvas.drawBitmap(monimage,null,new Rect(10,10,90,90),new Paint());

            FileOutputStream out = new FileOutputStream(rootcachefile.getPath()+"/"+updatename);
            nestimage.compress(Bitmap.CompressFormat.PNG,100,out);
            out.close();

            Fileob pic = new Fileob(updatename,true);
            pic.data = nestimage;
            myfiles.add(pic);

            O.print("Generated Nest Bitmap: "+updatename);
        }
        return nestimage;
    }

    public static String urlToFilename(String url)
    {
        return (url.replace("htts://","").replace("http://","").split("\\?")[0].replace("%","pp").replace("/","sl"))+".png";
    }

    /**
     * Looks up only myfiles, by the flattened name, and decodes from the cache directory where
     * downloadimage wrote the bytes. On a miss it downloads, decodes from disk and registers the
     * entry, so later calls are served from memory.
     */
    public Bitmap getWebImage(String name) throws IOException, JSONException {
        String url = name;
        name = urlToFilename(name);

        O.print(url+"=>"+name);

        for(Fileob file:myfiles)
        {
            if(file.name.equals(name))
            {
                if(file.data==null)
                    loadimage(file,false);
                O.print("Using cached Web image.");
                return file.data;
            }
        }

        O.print("Downloading Web Image...");
        Fileob file = downloadimage(url,name);
        loadimage(file,false);
        myfiles.add(file);
        O.print("Downloading Web Image successful.");
        return file.data;
    }

    /**
     * Receives a maximum and a current value; both downloads call it with (0,0) when they switch
     * from downloading to unzipping.
     */
    public interface Progresscallback{
        public void update(int max, int progress);
    }

    /**
     * Streams the archive to repo.zip in the cache directory, then extracts only entries whose
     * path contains icons_large. The repository prefix and the rewards/ folder are stripped, so
     * those files land flat by name in the asset directory. Each file is registered undecoded in
     * myfiles, and the zip is deleted afterwards.
     */
    public void downloaddata(Progresscallback callback) throws IOException {
        O.print("Downloading zip");
        Request request = new Request.Builder()
                .url("https://codeload.github.com/whitewillem/PogoAssets/zip/refs/heads/resized")
                .get()
                .build();
        // execute() is synchronous, so the calling thread waits for the response.
        Response response = MainActivity.client.newCall(request).execute();
        InputStream input = response.body().byteStream();

        byte[] data = new byte[1024*4];
        long total = 0;
        int count = 0;

        File zip = new File(rootcachefile,"repo.zip");
        OutputStream op = new FileOutputStream(zip);
        try {
            while ((count=input.read(data))!=-1) {

                op.write(data,0,count);
                total+=count;

                // Progress is reported in kilobytes against a fixed maximum of 100000, since no
                // content length is read here; after 2500000 bytes the call is update(100000,
                // 2500).
                callback.update(100*1000,(int) (total/1000));
            }

            op.flush();
        } finally {
            // Closed on a failed read as well.
            op.close();
            input.close();
            response.body().close();
        }

        InputStream fis = new FileInputStream(rootcachefile.getPath()+"/repo.zip");
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry ze;
        byte[] buffer = new byte[1024];
        int len;

        callback.update(0,0);
        O.print("Unzip started");

        while ((ze = zis.getNextEntry()) != null) {
            String filen = ze.getName();
            if(!filen.contains("icons_large"))
                continue;

            filen = filen.replace("PogoAssets-resized/icons_large/","").replace("rewards/","");

            // Skips any entry whose canonical path falls outside the asset directory.
            File target = resolveAssetFile(filen);
            if(target==null)
                continue;

            // The directory check comes after resolution, so directories are created only inside
            // the asset directory.
            if(ze.isDirectory()) {
                target.mkdirs();
                continue;
            }
            FileOutputStream out = new FileOutputStream(target);

            while((len = zis.read(buffer))!=-1)
                out.write(buffer,0,len);

            // Registered under the stripped relative name, which is the same name getImage
            // matches.
            Fileob fileob = new Fileob(filen,true);
            myfiles.add(fileob);

            out.close();
            zis.closeEntry();
        }

        fis.close();
        zis.close();
        O.print("Unzip finished.");

        new File(rootcachefile.getPath()+"/repo.zip").delete();
    }

    /**
     * Follows the same flow as downloaddata for a second archive, but extracts every entry.
     * Progress is reported in kilobytes against the response's content length. When that length is
     * unknown, contentLength is -1 and the reported maximum becomes 0.
     */
    public void downloadassetdata(Progresscallback callback) throws IOException {
        O.print("Downloading assetzip");
        Request request = new Request.Builder()
                .url("https://mapassets.example/mapapp/assets.zip")
                .get()
                .build();
        Response response = MainActivity.client.newCall(request).execute();
        InputStream input = response.body().byteStream();

        byte[] data = new byte[1024*4];
        long fileLength = response.body().contentLength();
        long total = 0;
        int count = 0;

        File zip = new File(rootcachefile,"repo.zip");
        FileOutputStream op = new FileOutputStream(zip);
        try {
            while ((count=input.read(data))!=-1) {

                op.write(data,0,count);
                total+=count;

                callback.update((int) (fileLength/1000),(int) (total/1000));
            }

            op.flush();
        } finally {
            // Closed on a failed read as well.
            op.close();
            input.close();
            response.body().close();
        }

        FileInputStream fis = new FileInputStream(rootcachefile.getPath()+"/repo.zip");
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry ze;
        byte[] buffer = new byte[1024];
        int len;

        callback.update(0,0);
        O.print("Unzip started");

        while ((ze = zis.getNextEntry()) != null) {

            String filen = ze.getName();

            // replace removes every "assets/" in the path, not only the leading one. Directory
            // entries are resolved after it, so they are made where their files are written.
            filen = filen.replace("assets/","");

            if(ze.isDirectory()) {
                File dir = resolveAssetFile(filen);
                if(dir!=null)
                    dir.mkdirs();
                continue;
            }

            File target = resolveAssetFile(filen);
            if(target==null)
                continue;

            FileOutputStream out = new FileOutputStream(target);

            while((len = zis.read(buffer))!=-1) {
                out.write(buffer,0,len);
            }

            Fileob fileob = new Fileob(filen,true);
            myfiles.add(fileob);

            out.close();
            zis.closeEntry();
        }

        fis.close();
        zis.close();
        O.print("Unzip finished");

        new File(rootcachefile.getPath()+"/repo.zip").delete();
    }

    /**
     * Resolves filen under the asset directory and returns null unless its canonical path is the
     * directory itself or lies inside it; for example, ../x resolves outside and is rejected.
     * Appending File.separator keeps a sibling such as Assets2 from passing the prefix test.
     */
    private File resolveAssetFile(String filen) throws IOException {
        File target = new File(rootfile, filen);
        String basePath = rootfile.getCanonicalPath();
        String path = target.getCanonicalPath();
        if(!path.equals(basePath) && !path.startsWith(basePath + File.separator))
            return null;
        return target;
    }

    /**
     * Switches the URL to https, reads the whole body into memory, decodes it, and writes the raw
     * bytes unchanged to the cache directory under name. The returned entry is not added to
     * myfiles; callers register it. A body that fails to decode leaves data null, but the bytes
     * are still written.
     */
    public Fileob downloadimage(String url, String name) throws IOException, JSONException {

        O.print("Downloading image:"+url);
        Request request = new Request.Builder()
                .url(url.replace("http://","https://"))
                .get()
                .build();
        Response response = MainActivity.client.newCall(request).execute();
        byte[] arr = response.body().bytes();

        Fileob fileob = new Fileob(name,true);

        fileob.data = BitmapFactory.decodeByteArray(arr,0,arr.length);

        FileOutputStream out = new FileOutputStream(rootcachefile.getAbsolutePath()+"/"+fileob.name);
        O.print("Downloaded image:"+rootcachefile.getPath()+"/"+fileob.name);

        out.write(arr);
        out.close();

        fileob.downloaded = true;

        response.body().close();

        return fileob;
    }

    /**
     * An index entry holding a file name relative to its directory, a flag, and the lazily decoded
     * bitmap, which stays null until loaded or assigned.
     */
    public class Fileob
    {
        String name;
        boolean downloaded;
        Bitmap data;

        public Fileob(String filename, boolean downloadstate)
        {
            name = filename;
            downloaded = downloadstate;
        }
    }
}
