/*
 * Takes a username typed by the user, strips whitespace and @ signs, and asks a lookup service for
 * that profile. On success the whole JSON reply is handed to ResultsGrid as a string extra.
 * getFullDP shows a blocking progress dialog while the request runs and dismisses it in both the
 * success and failure callbacks. onCreate also loads a banner ad and sets up a rating prompt.
 */
package com.melvifen.zoomdp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.morsebyte.shailesh.twostagerating.TwoStageRate;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    EditText instaUser = null;
    String instaUserUri = null;
    String TAG = "MainActivity";
    ImageButton mButton;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_with_tabs_new);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        instaUser = findViewById(R.id.editText);

        mButton = findViewById(R.id.button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instaUserUri = instaUser.getText().toString();
                // Example: " @some user " becomes "@someuser" here and "someuser" after the next
                // line.
                instaUserUri = instaUserUri.replaceAll("\\s+", "");
                instaUserUri = instaUserUri.replaceAll("\\@", "");
                // Input made only of spaces or @ signs ends up empty here, so the user gets a
                // toast and no request is sent.
                if (instaUserUri.isEmpty() || instaUserUri.equals(null))
                    Toast.makeText(MainActivity.this, "Please enter the username first.", Toast.LENGTH_SHORT).show();
                else {
                    getFullDP(instaUserUri);
                }
            }
        });


    /*
     *
     *
     * SHOW RATING DIALOG
     *
     */
        TwoStageRate twoStageRate = TwoStageRate.with(MainActivity.this);
        // Passes thresholds of 5 install days, 10 launches and 5 events to TwoStageRate, which
        // decides in showIfMeetsConditions whether the dialog appears.
        twoStageRate.setInstallDays(5)
                .setLaunchTimes(10)
                .setEventsTimes(5);
        twoStageRate.showIfMeetsConditions();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    public void getFullDP(String instaUser) {
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        params.put("username", instaUser);
        // The URL is the lookup.url system property if set, otherwise the default base, with the
        // username appended, e.g. the base followed by "someuser".
        client.get(System.getProperty("lookup.url", "https://profile-lookup.example/api/") + instaUser, new JsonHttpResponseHandler() {
            ProgressDialog progressDiaglog;

            @Override
            public void onStart() {
                // called before request is started
                super.onStart();
                // The dialog is kept in a field of the handler so the success and failure
                // callbacks can dismiss it; making it non-cancelable keeps the user on this screen
                // until one of them runs.
                progressDiaglog = new ProgressDialog(MainActivity.this);

                progressDiaglog.setMessage("Please wait");
                progressDiaglog.setIndeterminate(true);
                progressDiaglog.setCancelable(false);
                progressDiaglog.show();
                Log.d("pakad", "onStart: ");
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {

                // Any exception from dismiss is swallowed so the response is still handled below.
                try {
                    progressDiaglog.dismiss();
                } catch (Exception e) {
                }

                // If "hello" can be read as a string it becomes the status; if reading it fails,
                // the status falls back to "userfound".
                String status = null;
                try {
                    try {
                        status = response.getString("hello");
                    } catch (Exception e) {
                        status = "userfound";
                    }
                    response.getJSONObject("hello").getString("profile_pic_url_hd");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A status containing "notfound" shows a toast and stays here; any other status
                // opens ResultsGrid.
                if (status.contains("notfound")) {
                    Toast.makeText(MainActivity.this, "User not found :( .Please enter correct username.", Toast.LENGTH_LONG).show();
                } else {
                    Intent resultsActivity = new Intent(MainActivity.this, ResultsGrid.class);
                    // The full reply goes across as text; ResultsGrid parses it again and reads
                    // its "hello" object.
                    resultsActivity.putExtra("json", response.toString());
                    startActivity(resultsActivity);

                }

            }

            /**
             * Shows a toast when the request fails.
             */
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The dialog is dismissed and a toast shown before the call is passed on to the
                // parent handler.
                try {
                    progressDiaglog.dismiss();
                } catch (Exception e) {
                }
                Toast.makeText(MainActivity.this, "Server not reachable. Please try after some time", Toast.LENGTH_LONG).show();
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

}
