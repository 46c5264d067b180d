/*
 * Shows selectable entries in a list whose rows hold up to three toggle buttons each. addelement
 * packs entries into row objects kept in a private list alongside the ArrayAdapter's own storage,
 * and getCount and getItem read that private list. getView binds each entry of a row to a button
 * coloured green or red by its selected flag. The click listener flips that flag on the shared
 * entry object, so the selection survives row rebinding and can be read back from the entries.
 */
package de.telvono.rocketapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class PokemonArrayAdapter extends ArrayAdapter<PokemonArrayAdapter.ArrayAdapterElementNest> {
    /**
     * Mirror of the adapter's rows; add and clear keep it in step with the superclass, and all
     * lookups go through it.
     */
    private List<ArrayAdapterElementNest> items = new ArrayList<>();
    /**
     * The selector activity, used to resolve the green and red colours.
     */
    private Context con;

    public PokemonArrayAdapter(PokemonSelector selector, int textViewResourceId) {
        super(selector, textViewResourceId);
        con = selector;

    }

    /**
     * Empties both the superclass list and the mirror so they stay the same length.
     */
    @Override
    public void clear(){
        super.clear();
        items.clear();
    }

    // Groups elements into rows of up to three
    public void addelement(ArrayAdapterElement element){
        // A new row starts when there is none yet or the last one already holds three entries;
        // seven calls, for example, give rows of 3, 3 and 1.
        if(items.size() == 0){
            ArrayAdapterElementNest one = new ArrayAdapterElementNest();
            add(one);
        }else if(items.get(items.size()-1).elements.size() > 2){
            ArrayAdapterElementNest one = new ArrayAdapterElementNest();
            add(one);
        }
        items.get(items.size()-1).elements.add(element);

    }


    /**
     * Adding through the superclass as well keeps ArrayAdapter's change notification, which add
     * sends by default.
     */
    @Override
    public void add(ArrayAdapterElementNest object) {
        items.add(object);
        super.add(object);
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public ArrayAdapterElementNest getItem(int index) {
        return this.items.get(index);
    }


    /**
     * The first button is always filled, so each row must hold at least one entry, which
     * addelement ensures; buttons two and three are shown only when the row has that many entries
     * and otherwise set INVISIBLE, keeping their space.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayAdapterElementNest nest = getItem(position);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View row = inflater.inflate(R.layout.pokemonselectorob, parent, false);

        Button b = row.findViewById(R.id.pokemonbutton1);
        ArrayAdapterElement element =nest.elements.get(0);
        b.setText(element.displayname);
        if(element.selected == true){
            b.setBackgroundColor(con.getColor(R.color.light_green));
        }else{
            b.setBackgroundColor(con.getColor(R.color.light_red));

        }
        b.setOnClickListener(new OnClickeItemListener(element));
        // setCompoundDrawables draws with the drawable's existing bounds, so images need bounds
        // set before they reach this adapter.
        if(element.image != null)b.setCompoundDrawables(null, element.image, null, null);
        if(nest.elements.size() > 1){
            b = row.findViewById(R.id.pokemonbutton2);
            b.setVisibility(View.VISIBLE);
            element =nest.elements.get(1);
            if(element.selected == true){
                b.setBackgroundColor(con.getColor(R.color.light_green));
            }else{
                b.setBackgroundColor(con.getColor(R.color.light_red));

            }
            b.setOnClickListener(new OnClickeItemListener(element));
            b.setText(element.displayname);
            if(element.image != null)b.setCompoundDrawables(null, element.image, null, null);
            if(nest.elements.size() > 2){
                b = row.findViewById(R.id.pokemonbutton3);
                b.setVisibility(View.VISIBLE);
                element =nest.elements.get(2);
                if(element.selected == true){
                    b.setBackgroundColor(con.getColor(R.color.light_green));
                }else{
                    b.setBackgroundColor(con.getColor(R.color.light_red));

                }
                b.setOnClickListener(new OnClickeItemListener(element));
                b.setText(element.displayname);
                if(element.image != null)b.setCompoundDrawables(null, element.image, null, null);
            }else{
                b = row.findViewById(R.id.pokemonbutton3);

                b.setVisibility(View.INVISIBLE);
            }
        }else{
            b = row.findViewById(R.id.pokemonbutton2);
            b.setVisibility(View.INVISIBLE);
            b = row.findViewById(R.id.pokemonbutton3);
            b.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    /**
     * One selectable entry; the selected flag is changed in place by the click listener and read
     * by getView when the row is rebuilt.
     */
    public static class ArrayAdapterElement{
        Drawable image;
        String displayname;
        boolean selected;
        int listid;
        /**
         * Filled only by the array constructor; the other constructor fills listid and leaves this
         * null.
         */
        int[] listidar;

        public ArrayAdapterElement(Drawable image, String displayname, boolean selected, int listid) {
            this.image = image;
            this.displayname = displayname;
            this.selected = selected;
            this.listid = listid;
        }
        public ArrayAdapterElement(Drawable image, String displayname, boolean selected, int[] listid) {
            this.image = image;
            this.displayname = displayname;
            this.selected = selected;
            this.listidar = listid;
        }
    }

    /**
     * One list row, holding up to three entries when built through addelement.
     */
    public static class ArrayAdapterElementNest{
        List<ArrayAdapterElement> elements = new ArrayList<>();
    }
    /**
     * Toggles its entry and recolours the clicked button directly, without notifying the adapter.
     */
    public class OnClickeItemListener implements View.OnClickListener{
        ArrayAdapterElement myelement;
        public OnClickeItemListener(ArrayAdapterElement element){
            myelement = element;
        }
        @Override
        public void onClick(View v){
            myelement.selected = !myelement.selected;
            if(myelement.selected){
                v.setBackgroundColor(con.getColor(R.color.light_green));
            }else{
                v.setBackgroundColor(con.getColor(R.color.light_red));
            }
        }
    }
}
