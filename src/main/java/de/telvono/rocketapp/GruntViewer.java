/*
 * Shows one grunt chosen by the id in the "action" extra: its name, type and picture, plus three
 * rows of three images for the ids listed under "pokemon". Grunt data comes from Lang.getGrunt,
 * and images come from the shared MainActivity.myres, which must already be set up when this
 * screen opens. A JSON or I/O error is printed, and the views not yet filled keep their layout
 * state.
 */
package de.telvono.rocketapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GruntViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grunt_viewer);

        // 0 is both the default when no extra is given and the value treated as no grunt; the
        // activity then finishes.
        int gruntid = getIntent().getIntExtra("action", 0);


        if(gruntid == 0){this.finish();}
        JSONObject data;
        JSONObject grunt;
        JSONArray possiblemon;
        try {
            grunt = Lang.getGrunt(gruntid);
            TextView name = findViewById(R.id.nametextview);
            TextView type = findViewById(R.id.typgrunttextview);
            name.setText("Grunt: " + grunt.getString("grunt"));
            // An empty type clears the label instead of showing "Type: " with nothing after it.
            if(grunt.getString("type").equals("")){
                type.setText("");
            }else {
                type.setText("Type: " + grunt.getString("type"));
            }


            ImageView gruntimg = findViewById(R.id.gruntimageactivity);
            O.print(""+gruntid);
            gruntimg.setImageBitmap(MainActivity.myres.getGruntImage(gruntid));

            ImageView rocket1_1 = findViewById(R.id.rocket1_1);
            ImageView rocket1_2 = findViewById(R.id.rocket1_2);
            ImageView rocket1_3 = findViewById(R.id.rocket1_3);

            ImageView rocket2_1 = findViewById(R.id.rocket2_1);
            ImageView rocket2_2 = findViewById(R.id.rocket2_2);
            ImageView rocket2_3 = findViewById(R.id.rocket2_3);

            ImageView rocket3_1 = findViewById(R.id.rocket3_1);
            ImageView rocket3_2 = findViewById(R.id.rocket3_2);
            ImageView rocket3_3 = findViewById(R.id.rocket3_3);


            // "pokemon" holds the keys "1", "2" and "3", one per row, each with an "ids" array. A
            // grunt without it gets an empty array for every row, so draw hides all nine views.
            if(grunt.has("pokemon")){
                data = grunt.getJSONObject("pokemon");
                possiblemon = data.getJSONObject("1").getJSONArray("ids");
                draw(new ImageView[]{rocket1_1, rocket1_2, rocket1_3}, possiblemon);

                possiblemon = data.getJSONObject("2").getJSONArray("ids");
                draw(new ImageView[]{rocket2_1, rocket2_2, rocket2_3}, possiblemon);

                possiblemon = data.getJSONObject("3").getJSONArray("ids");
                draw(new ImageView[]{rocket3_1, rocket3_2, rocket3_3}, possiblemon);
            }else {
                possiblemon = new JSONArray();


                draw(new ImageView[]{rocket1_1, rocket1_2, rocket1_3}, possiblemon);
                draw(new ImageView[]{rocket2_1, rocket2_2, rocket2_3}, possiblemon);
                draw(new ImageView[]{rocket3_1, rocket3_2, rocket3_3}, possiblemon);
            }

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Fills the first three views from the ids in order and hides any view whose slot has no id,
     * so images must hold at least three views. For ids [4, 9], slots 0 and 1 show those images
     * with form 0, and slot 2 becomes INVISIBLE, which keeps the row's spacing.
     */
    public void draw(ImageView[] images, JSONArray possibleIds)
            throws JSONException, IOException {
        for (int idx = 0; idx < 3; idx++) {
            if (possibleIds.length() > idx) {
                int pokemonid = possibleIds.getInt(idx);
                images[idx].setImageBitmap(
                        MainActivity.myres.getImage(pokemonid, 0));

            } else {

                images[idx].setVisibility(View.INVISIBLE);
            }
        }
    }
}
