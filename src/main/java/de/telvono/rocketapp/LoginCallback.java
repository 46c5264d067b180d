/*
 * Receives the login redirect: stores the query part of the incoming URI as "session" in the app's
 * private preferences, opens MainActivity and finishes itself so Back does not return here.
 */
package de.telvono.rocketapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LoginCallback extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_callback);
        Intent myint=getIntent();
        Uri myuri=myint.getData();
        System.out.println(myuri.getPath());
        SharedPreferences sharede=getSharedPreferences(MainActivity.myprefname,MODE_PRIVATE);
        // The whole query string is stored as is, and apply writes it asynchronously.
        sharede.edit().putString("session",myuri.getQuery()).apply();
        Intent gotomain=new Intent(this,MainActivity.class);
        startActivity(gotomain);
        finish();
    }
}
