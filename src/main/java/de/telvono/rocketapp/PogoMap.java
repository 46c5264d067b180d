package de.telvono.rocketapp;

import android.graphics.Bitmap;

/**
 * One stored map entry: display name, base url, icon, favourite flag and map type.
 */
public class PogoMap {
    String name;
    String url;
    Bitmap icon;
    boolean is_fav;
    Communicator.MapTyp typ;
    public PogoMap(String name, String url, Bitmap icon, boolean is_fav, Communicator.MapTyp typ){
        this.name = name;
        this.url = url;
        this.icon = icon;
        this.is_fav = is_fav;
        this.typ = typ;
    }
}
