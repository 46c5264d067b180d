/*
 * Adapts gym members into small list rows showing an image, an optional trainer name, the cp value
 * and the deploy time. It keeps its own items list alongside the ArrayAdapter's storage, and the
 * count and item lookup read only from that list.
 */
package de.telvono.rocketapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class GymMemberAdapterSmall extends ArrayAdapter<Communicator.GymMember> {


    /**
     * Only add and clear here update this list, so members must enter through add for getCount and
     * getItem to see them.
     */
    List<Communicator.GymMember> items = new ArrayList<>();

    public GymMemberAdapterSmall(@NonNull Context context, int resource) {
        super(context, resource);
    }

    @Override
    public void clear() {
        super.clear();
        items.clear();
    }


    @Override
    public void add(@Nullable Communicator.GymMember object) {
        // The item is stored locally first, so when super.add notifies observers by default, the
        // refreshed view already finds it in items.
        items.add(object);
        super.add(object);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Nullable
    @Override
    public Communicator.GymMember getItem(int position) {
        return items.get(position);
    }




    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Communicator.GymMember item = getItem(position);

        // A new row is inflated on every call, so no state from an earlier row carries over.
        View elem = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gymmember_small, parent, false);

        ImageView pokemonimage = elem.findViewById(R.id.gym_member_image);
        try {
            pokemonimage.setImageBitmap(MainActivity.myres.getImage(item.pokemon_id, item.form));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        TextView trainername = elem.findViewById(R.id.gymmember_trainer);
        View trainercontainer = elem.findViewById(R.id.gymmember_trainer_container);
        try {
            // The server setting "gymsTrainer" decides whether the trainer row appears, and GONE
            // removes its space. If the key is missing, the exception is printed and the container
            // keeps its layout visibility.
            if(MainActivity.com.serverSettings.getBoolean("gymsTrainer")){
                trainername.setText(item.trainer);
                trainercontainer.setVisibility(View.VISIBLE);
            }else {
                trainercontainer.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView cp = elem.findViewById(R.id.gymmember_cp);
        // Appending "" turns the int into text; passing the int itself to setText would be read as
        // a string resource id.
        cp.setText(item.cp + "");
        TextView deployed = elem.findViewById(R.id.gymmember_deployed);
        // deployed is taken as milliseconds since the epoch, as Date(long) expects, and shown with
        // the app-wide format.
        deployed.setText(RocketApp.dateformat.format(new Date(item.deployed)));





        return elem;
    }
}
