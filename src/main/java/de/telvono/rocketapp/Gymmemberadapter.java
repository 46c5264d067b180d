/*
 * Backs the gym member list: each member becomes a row whose header holds picture, name with
 * nickname, trainer and CP, and whose body holds moves, dates, battle counts, IVs and origin
 * details. Tapping the header toggles the body through MonSelectListener. The adapter keeps its
 * own list in step with the base ArrayAdapter storage, and getCount and getItem read only that
 * list. Raw values are turned into text by numbertostring and getReadableDetails and by Lang
 * lookups.
 */
package de.telvono.rocketapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class Gymmemberadapter extends ArrayAdapter<Communicator.GymMember> {
    /**
     * Source for getCount and getItem; only the overridden clear and add keep it in step with the
     * base class storage, so changes to the members should go through those two.
     */
    List<Communicator.GymMember> items=new ArrayList<Communicator.GymMember>();
    private GymViewer context;

    public Gymmemberadapter(GymViewer context, int resource) {
        super(context, resource);
        this.context=context;

    }
    @Override
    public void clear(){
        super.clear();
        items.clear();
    }

    @Override
    public void add(Communicator.GymMember object) {
        items.add(object);
        super.add(object);
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Communicator.GymMember getItem(int position) {
        return items.get(position);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Communicator.GymMember cur=getItem(position);
        LayoutInflater inflater=(LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView= inflater.inflate(R.layout.memberob,parent,false);
        View top=rowView.findViewById(R.id.gym_member_header);
        View body=rowView.findViewById(R.id.gym_member_content);
        ImageView iv=top.findViewById(R.id.gym_member_image);
        try {
            iv.setImageBitmap(MainActivity.myres.getImage(cur.pokemon_id,cur.form));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView tv=top.findViewById(R.id.gym_member_pokemon);
        String aktname=Lang.getMonName(cur.pokemon_id);
        // The literal text "null" marks a missing nickname; otherwise a nickname of "Rocky" gives
        // a label like "<name> (Rocky)".
        if(!cur.nickname.equals("null"))aktname+=" ("+cur.nickname+")";
        tv.setText(aktname);
        TextView tvt=top.findViewById(R.id.gym_member_trainer);
        try {
            // The trainer line shows only when the server setting gymsTrainer is true and the
            // trainer is not "null"; if the key is missing, getBoolean throws and the view keeps
            // its layout state.
            if(MainActivity.com.serverSettings.getBoolean("gymsTrainer")) {
                if(cur.trainer.equals("null"))tvt.setVisibility(View.GONE);
                else tvt.setText("Trainer: "+cur.trainer);
            }
            else{
                tvt.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView cp=top.findViewById(R.id.gym_member_cp);
        cp.setText("CP: "+cur.cp);
        // Each row gets its own listener bound to its own body, so taps only expand or collapse
        // that row.
        top.setOnClickListener(new MonSelectListener(body));



        TextView tv1=body.findViewById(R.id.gym_member_fast_move);
        tv1.setText(Lang.getMoveName(cur.move_1));
        TextView tv2=body.findViewById(R.id.gym_member_charge_move);
        tv2.setText(Lang.getMoveName(cur.move_2));
        TextView tv3=body.findViewById(R.id.gym_member_deployed);
        tv3.setText(RocketApp.dateformat.format(new Date(cur.deployed)));
        TextView tv4=body.findViewById(R.id.gym_member_fights_won);
        tv4.setText(cur.battles_won+"");
        TextView tv5=body.findViewById(R.id.gym_member_fights_lost);
        tv5.setText(cur.battles_lost+"");
        TextView tv6=body.findViewById(R.id.gym_member_times_fed);
        tv6.setText(cur.times_fed+"");
        TextView tv7=body.findViewById(R.id.gym_member_iv);
        // IVs print as attack/defense/stamina, for example 15, 10 and 12 give "15/10/12".
        tv7.setText(cur.iv_attack+"/"+cur.iv_defense+"/"+cur.iv_stamina);
        TextView tv8=body.findViewById(R.id.gym_member_is_lucky);
        tv8.setText(numbertostring(cur.lucky));
        TextView tv9=body.findViewById(R.id.gym_member_is_purified);
        tv9.setText(numbertostring(cur.purified));
        TextView tv10=body.findViewById(R.id.gym_member_origin);
        tv10.setText(getReadableDetails(cur.origin));
        TextView tv11=body.findViewById(R.id.gym_member_origin_event);
        tv11.setText(getReadableDetails(cur.origin_event));
        TextView tv12=body.findViewById(R.id.gym_member_trader);
        tv12.setText(getReadableDetails(cur.origin_traded_from));
        TextView tv13=body.findViewById(R.id.gym_member_total_battles_attacked);
        tv13.setText(cur.battles_attacked+"");
        TextView tv14=body.findViewById(R.id.gym_member_total_battles_defended);
        tv14.setText(cur.battles_defended+"");
        TextView tv15=body.findViewById(R.id.gym_member_total_pvp_won);
        tv15.setText(cur.pvp_won+"");
        TextView tv16=body.findViewById(R.id.gym_member_total_pvp_battles);
        tv16.setText(cur.pvp_total+"");
        TextView tv17=body.findViewById(R.id.gym_member_total_npc_won);
        tv17.setText(cur.npc_won+"");
        TextView tv18=body.findViewById(R.id.gym_member_total_npc_battles);
        tv18.setText(cur.npc_total+"");




        return rowView;
    }
    /**
     * Maps known origin codes to display labels; any other code is returned unchanged, so new
     * codes still show as raw text.
     */
    private String getReadableDetails(String detail){
        if(detail.equals("egg_detail"))return "Egg";
        if(detail.equals("invasion_detail"))return "Rocket grunt";
        if(detail.equals("wild_detail"))return "Wild encounter";
        if(detail.equals("quest_detail"))return "Quest encounter";
        if(detail.equals("raid_detail"))return "Raid encounter";
        if(detail.equals("vs_seeker_detail"))return "PVP reward";
        if(detail.equals("photobomb_detail"))return "Photobomb";
        return detail;
    }

    /**
     * Only 1 reads as "Yes"; 0, 2 or any other value reads as "No".
     */
    private String numbertostring(int bol){
        if(bol==1)return "Yes";
        return "No";
    }

    /**
     * Toggles the body view it was given: GONE becomes VISIBLE, and any other state, INVISIBLE
     * included, becomes GONE.
     */
    public class MonSelectListener implements View.OnClickListener{
        View mycontent;

        public MonSelectListener(View content) {
            mycontent=content;

        }

        @Override
        public void onClick(View v) {
            if(mycontent.getVisibility()==View.GONE)mycontent.setVisibility(View.VISIBLE);
            else mycontent.setVisibility(View.GONE);
        }
    }
}
