/*
 * Parses the profile JSON passed in the json extra and shows the profile picture, followed by each
 * non-video timeline image, in a grid. onCreate extracts the "hello" object, hides the grid and
 * posts jsonToGridview to run one second later. That method fills two parallel CardContainer
 * lists, hands both to RecentGridAdapter and then reveals the grid.
 */
package com.melvifen.zoomdp;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsGrid extends AppCompatActivity {

    private GridView gridView;
    private int gridPosition;

    Vector<CardContainer> cards = new Vector<>();

    LinearLayout linLaGridView;
    ListAdapter adapter;
    List<CardContainer> listCards = new ArrayList<>();
    protected LinearLayout linlaProgressBar;
    protected LinearLayout linlaRetry;

    JSONObject mJsonObject;
    JSONObject mJsonFinal;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultsgrid);

        cards = new Vector<>();

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Without this extra, mJsonObject and mJsonFinal stay null, jsonToGridview does nothing
        // and the grid stays hidden.
        if (getIntent().hasExtra("json")) {
            try {
                mJsonObject = new JSONObject(getIntent().getStringExtra("json"));
                mJsonFinal = mJsonObject.getJSONObject("hello");
                Log.d("check", mJsonFinal.toString());
            } catch (JSONException e) {
                // A parse failure clears mJsonFinal, which has the same effect as a missing extra.
                mJsonFinal = null;
                e.printStackTrace();
            }
        }
        gridView = findViewById(R.id.gridView1);
        linLaGridView = findViewById(R.id.gridall);
        linLaGridView.setVisibility(View.GONE);
        Handler handler = new Handler();
        // The Handler is created on the main thread, so the grid is built there once the 1000 ms
        // delay passes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                jsonToGridview(mJsonFinal);
            }
        }, 1000);

    }

    private void jsonToGridview(JSONObject mjson) {
        // Both the outer reply and its inner "hello" object must be present before anything is
        // built.
        if (mJsonObject != null && mjson != null) {
            linlaProgressBar = findViewById(R.id.linlaProgress);
            // A tap on the progress area runs the same parse again with the same object, adding
            // its entries to the existing lists and setting a new adapter.
            linlaProgressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jsonToGridview(mjson);
                }
            });
            linlaProgressBar.setVisibility(View.GONE);
            try {
                // The profile picture becomes the first tile, with its URL used as both name and
                // link; if the key is missing, the exception is printed and the grid starts with
                // the timeline images.
                String profileDP = mjson.getString("profile_pic_url_hd");
                listCards.add(new CardContainer(profileDP, profileDP));
                cards.add(new CardContainer(profileDP, profileDP));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONObject timelineMedia = mjson.getJSONObject("edge_owner_to_timeline_media");
                JSONArray nodesArray = timelineMedia.getJSONArray("edges");
                // The loop bound comes from "count", not the array length; if count is 12 but
                // edges has 10 entries, getJSONObject(10) throws, and the catch below keeps the
                // entries already added.
                int feedSize = timelineMedia.getInt("count");

                for (int i = 0; i < feedSize; i++) {

                    JSONObject timelineFeedNode = nodesArray.getJSONObject(i).getJSONObject("node");
                    boolean isVideo = timelineFeedNode.getBoolean("is_video");

                    // Videos are skipped, so three edges with a video in the middle give two image
                    // tiles.
                    if (isVideo) {
                        continue;
                    }
                    String feedImage = timelineFeedNode.getString("display_url");
                    listCards.add(new CardContainer(feedImage, feedImage));
                    cards.add(new CardContainer(feedImage, feedImage));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // cards drives the tiles and listCards is what gets parceled on a tap; "check" reaches
            // ViewImageSearch as the NAME extra.
            adapter = new RecentGridAdapter(ResultsGrid.this, listCards, cards, "check");
            gridView.setAdapter(adapter);
            linLaGridView.setVisibility(View.VISIBLE);
        }
    }


}
