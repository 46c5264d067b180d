/*
 * Shows one gym: a header of image and details built from the cached map object for the gym id
 * passed in the intent, then a list of the gym's members loaded in the background. onCreate fills
 * the header and then calls loaddata, which fetches the members off the main thread and posts them
 * to Gymmemberadapter on the UI thread. The header image comes from a cache when present;
 * otherwise a generic gym image shows and ImageDownloader replaces it once the download finishes.
 * Both background tasks touch views only through runOnUiThread.
 */
package de.telvono.rocketapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;

public class GymViewer extends AppCompatActivity {

    private Gymmemberadapter memberAdapter;
    /**
     * Gym id from the "gymid" intent extra; it keys both the cached map lookup in onCreate and the
     * member fetch in loaddata, so it must be set before loaddata runs.
     */
    String gymtoview;
    ListView listview;
    VahrIconView myloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_viewer);
        myloading=findViewById(R.id.vahrloadingviewgym);
        listview=findViewById(R.id.gymview);
        memberAdapter = new Gymmemberadapter(this, R.layout.memberob);
        listview.setAdapter(memberAdapter);
        // ALWAYS_SCROLL makes the list jump to its last row each time the adapter reports a data
        // change.
        listview.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        gymtoview=getIntent().getStringExtra("gymid");
        Communicator.MapObject usegym=MainActivity.com.getcurrent(gymtoview);
        ImageView iv=findViewById(R.id.gymimage);
        try {
            Bitmap b=MainActivity.myres.getGoogleImage(usegym.id);
            // No cached Google image: the generic gym image is shown at once and a background
            // thread downloads the Google image by the gym's url and swaps it in later.
            if(b==null) {
                iv.setImageBitmap(MainActivity.myres.getGymImage(usegym.gym));
                Thread t=new Thread(new ImageDownloader(this,iv,usegym.gym.url,usegym.id));
                t.start();
            }
            else iv.setImageBitmap(b);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView tv=findViewById(R.id.gymnamename);
        tv.setText(usegym.gym.name);
        TextView tv2=findViewById(R.id.gymfreeslots);
        tv2.setText("Slots available: "+usegym.gym.slots_available);
        TextView tv3=findViewById(R.id.gymleader);
        tv3.setText("Gym leader: "+Lang.getMonName(usegym.gym.guardid));
        TextView tv4=findViewById(R.id.lastscannedgym);
        // Both timestamps go through Date(long), so they are read as milliseconds since the epoch
        // and then formatted with the app's shared date format.
        tv4.setText("Last scanned: "+RocketApp.dateformat.format(new Date(usegym.gym.lastscanned)));
        TextView tv5=findViewById(R.id.lastmodifiedgym);
        tv5.setText("Last changed: "+RocketApp.dateformat.format(new Date(usegym.gym.lastmodified)));

        loaddata();
    }

    /**
     * Shows the loading view, then fetches the members on a new thread; success replaces the
     * adapter contents and hides the loader, while any exception hides the loader and offers a
     * retry. Each call starts its own thread, so repeated retries can run fetches side by side.
     */
    public void loaddata(){
        myloading.setVisibility(View.VISIBLE);
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Communicator.GymMember[] data = MainActivity.com.getGymData(gymtoview);
                    GymViewer.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first makes every load, including a retry, replace the rows
                            // instead of appending to them.
                            memberAdapter.clear();
                            for (Communicator.GymMember gymm : data) {
                                memberAdapter.add(gymm);

                            }
                            memberAdapter.notifyDataSetChanged();
                            myloading.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    GymViewer.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myloading.setVisibility(View.GONE);

                            // LENGTH_INDEFINITE keeps the message until dismissed; Retry calls
                            // loaddata again, which shows the loader and restarts the whole fetch.
                            Snackbar.make(listview,"Failed to load gym data.",Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loaddata();
                                }
                            }).show();
                        }
                    });

                }
            }
        });
        t.start();
    }

    /**
     * Runnable for a worker thread that downloads one image by url and id and sets it on the
     * target view from the UI thread of the given activity. On failure the exception is only
     * printed and the view keeps its earlier image.
     */
    public class ImageDownloader implements Runnable{
        String url;
        String id;
        GymViewer ctx;
        ImageView target;
        public ImageDownloader(GymViewer ctx,ImageView target,String url,String id){
            this.ctx=ctx;
            this.target=target;
            this.url=url;
            this.id=id;
        }

        @Override
        public void run() {
            try {
                final Bitmap mybit=MainActivity.myres.downloadgoogleimage(url,id);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        target.setImageBitmap(mybit);
                        System.out.println("Refreched View");

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
