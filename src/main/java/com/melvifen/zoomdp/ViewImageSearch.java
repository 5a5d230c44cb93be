/*
 * Shows a profile image whose URL arrives in the launch intent, and lets the user save it, open it
 * in another app, open the matching profile after an interstitial ad, or search another username.
 * onCreate reads the IMAGE_URL and PROFILE extras and loads the image with Picasso; on success the
 * bitmap is kept in showedImage, which downloadImage later writes to storage. A search strips
 * whitespace from the typed name, and getFullDP fetches JSON for it. It reads
 * hello.profile_pic_url_hd and starts a new instance of this same activity with that URL and name
 * as extras. The incognito button keeps the visible field and the "incognito" boolean in the
 * "MyPrefs" preferences in step.
 */
package com.melvifen.zoomdp;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewImageSearch extends AppCompatActivity {

    EditText instaUser;
    TouchImageView fullscreenImage;
    ImageView offerImage2;
    /**
     * Set only in the Picasso onSuccess callback; until then it is null, and downloadImage relies
     * on it.
     */
    Bitmap showedImage;
    ImageButton mButton;
    /**
     * Holds the search text after all whitespace is removed; it is what getFullDP receives.
     */
    String instaUserUri = null;
    ImageView incogBtn;
    /**
     * True means incognito is on and the crossed-out eye icon is shown; every toggle writes it
     * back to the "incognito" preference.
     */
    boolean visible;
    LinearLayout linlaProgressBar;

    SharedPreferences sharedPref;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Read once in onCreate to pick the starting icon; later toggles change visible and the
     * preference, not this field.
     */
    boolean sharedPrefVal;
    private InterstitialAd mInterstitialAd;

    public ViewImageSearch() {
        // Only a default, because onCreate overwrites it from the stored preference.
        visible = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image_search);

        // Keeps the soft keyboard closed when the screen opens, even though an EditText is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // The interstitial is requested here, so it may already be loaded by the time the profile
        // button calls loadInter, which checks isLoaded.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(adRequest);

        instaUser = findViewById(R.id.editText);
        mButton = findViewById(R.id.button);
        incogBtn = findViewById(R.id.incognito_btn);
        linlaProgressBar = findViewById(R.id.linlaProgress);
        // Stays visible until the Picasso callback hides it, on either success or error.
        linlaProgressBar.setVisibility(View.VISIBLE);
        sharedPref = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        sharedPrefVal = sharedPref.getBoolean("incognito", false);

        // Both branches tint their icon with the accent colour using MULTIPLY; only the drawable
        // and the starting value of visible differ.
        if(sharedPrefVal) {
            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_visibility_off_white_24dp);
            img.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY));
            incogBtn.setImageDrawable(img);
            visible = true;
        } else {
            Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_visibility_white_24dp);
            img.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY));
            incogBtn.setImageDrawable(img);
            visible = false;
        }

        incogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state, swaps the icon and stores the new value with apply, so the next
                // onCreate starts from it.
                if(!visible) {
                    Drawable img = ContextCompat.getDrawable(ViewImageSearch.this, R.drawable.ic_visibility_off_white_24dp);
                    img.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(ViewImageSearch.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY));
                    incogBtn.setImageDrawable(img);
                    visible = true;

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("incognito", visible);
                    editor.apply();
                } else {
                    Drawable img = ContextCompat.getDrawable(ViewImageSearch.this, R.drawable.ic_visibility_white_24dp);
                    img.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(ViewImageSearch.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY));
                    incogBtn.setImageDrawable(img);
                    visible = false;

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("incognito", visible);
                    editor.apply();
                }
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instaUserUri = instaUser.getText().toString();
                // The pattern removes every whitespace run, so " some user " becomes "someuser"
                // before the empty check.
                instaUserUri = instaUserUri.replaceAll("\\s+","");
                // Input made only of spaces is empty after stripping, so it gets the toast instead
                // of a request.
                if(!instaUserUri.isEmpty() && !instaUserUri.equals(null)) {
                    getFullDP(instaUserUri);
                } else {
                    Toast.makeText(ViewImageSearch.this, "Please enter the username first.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        instaUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action reuses the search button's click path; returning true
                // consumes the event, and other actions fall through to false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mButton.performClick();
                    return true;
                }
                return false;
            }
        });

        fullscreenImage = findViewById(R.id.fullscreen_image);
        Intent intent = getIntent();
        // These extras are the ones getFullDP puts on the intent it builds for this activity.
        final String imageUrl = intent.getExtras().getString("IMAGE_URL");
        final String profile = intent.getExtras().getString("PROFILE");

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadImage();
            }
        });
        findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadInter(profile);
            }
        });

        // The open-in-viewer button stays hidden until the real image has loaded, so its click
        // always has the loaded URL behind it.
        final Button button = findViewById(R.id.button2);
        button.setVisibility(View.GONE);

        // The loading graphic goes into the same view first and stays there until the URL request
        // below replaces it.
        Picasso.with(getApplicationContext())
                .load(R.mipmap.wloading)
                .into(fullscreenImage);

        Picasso.with(getApplicationContext())
                .load(imageUrl)
                .into(fullscreenImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        linlaProgressBar.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                        Drawable drawable = fullscreenImage.getDrawable();
                        // The cast to BitmapDrawable gives the bitmap that downloadImage
                        // compresses to JPEG.
                        showedImage = ((BitmapDrawable) drawable).getBitmap();
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl)));
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // On failure only the progress bar goes; button2 stays hidden and
                        // showedImage stays null.
                        linlaProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Opens the profile in one of two ways: if an interstitial is ready, it is shown and the
     * profile opens when the ad closes; otherwise the listener's failure path is called directly
     * and the profile opens at once.
     */
    public void loadInter(final String profileName) {
        AdListener listener = new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d("GAds", "onAdLoaded");
            }

            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.d("GAds", "onAdFailedToLoad");
                Uri uri = Uri.parse("http://www.instagram.com/_u/" + profileName);
                Intent profileIntent = new Intent(Intent.ACTION_VIEW, uri);
                profileIntent.setPackage("com.instagram.android");
                try {
                    startActivity(profileIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                Log.d("GAds", "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when when the user has left the app.
                Log.d("GAds", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the interstitial ad is closed.
                Log.d("GAds", "onAdClosed");
                Uri uri = Uri.parse("http://www.instagram.com/_u/" + profileName);
                Intent profileIntent = new Intent(Intent.ACTION_VIEW, uri);
                profileIntent.setPackage("com.instagram.android");
                try {
                    startActivity(profileIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                // A new ad is requested after each close, so a later press can show one again.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

        };
        // With no ad ready, show() does nothing and no callback comes, so the profile opens now.
        if (mInterstitialAd.isLoaded()) {
            // The listener is attached only on the path where show() will produce callbacks.
            mInterstitialAd.setAdListener(listener);
            mInterstitialAd.show();
        } else {
            // The error code is not read by the listener; the call only reuses its profile-opening
            // code.
            listener.onAdFailedToLoad(0);
        }
    }

    /**
     * Looks a username up over HTTP, with a blocking progress dialog shown while the request runs,
     * and on a usable answer starts this activity again for the found image.
     */
    public void getFullDP(final String username) {
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        params.put("username",username);
        String url = System.getProperty("profile.url", "https://profile-api.example/api/")+username;
        client.get(url, new JsonHttpResponseHandler () {
            ProgressDialog progressDiaglog;

            @Override
            public void onStart() {
                super.onStart();
                // The dialog cannot be cancelled, so the screen stays blocked until onFailure or
                // onSuccess dismisses it.
                progressDiaglog = new ProgressDialog(ViewImageSearch.this);
                progressDiaglog.setMessage("Please wait");
                progressDiaglog.setIndeterminate(true);
                progressDiaglog.setCancelable(false);
                progressDiaglog.show();
                Log.d("pakad", "onStart: ");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    // Any exception from dismiss is swallowed, so the user still gets the toast
                    // that follows.
                    progressDiaglog.dismiss();
                } catch (Exception e) {
                    //do nothing for now
                }
                Toast.makeText(ViewImageSearch.this, "Server not reachable. Please try after some time", Toast.LENGTH_LONG).show();
                super.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    progressDiaglog.dismiss();
                } catch (Exception e) {
                    //do nothing for now
                }
                String profilePicHDUrl = null;
                try {
                    // If "hello" or "profile_pic_url_hd" is absent, the JSONException is caught
                    // and profilePicHDUrl stays null, which is answered as a user not found.
                    profilePicHDUrl = response.getJSONObject("hello").getString("profile_pic_url_hd");
                    Toast.makeText(ViewImageSearch.this, profilePicHDUrl, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A non-200 status and a missing URL both give the same "User not found" message.
                if(statusCode!=200 || profilePicHDUrl == null) {
                    Toast.makeText(ViewImageSearch.this, "User not found :(", Toast.LENGTH_LONG).show();
                } else {
                    // Starts a fresh copy of this activity on top of the current one, carrying the
                    // found URL and the searched name.
                    Intent intent = new Intent(ViewImageSearch.this, ViewImageSearch.class).putExtra("IMAGE_URL", profilePicHDUrl)
                                                                    .putExtra("PROFILE",username);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Saves the shown bitmap as a JPEG under DCIM/InstaZoomer on external storage and then asks
     * the media scanner to index it.
     */
    public void downloadImage() {
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(extStorageDirectory + "/DCIM/InstaZoomer");
        myDir.mkdirs();
        FileOutputStream out = null;
        Random generator = new Random();
        int n = 10000;
        // The name takes a random number from 0 to 9999, e.g. "imagename-4821.jpg", drawn again
        // while a file already holds that name.
        n = generator.nextInt(n);
        String fileName = "imagename" + "-" + n + ".jpg";
        File file = new File(myDir, fileName);
        while (file.exists()) file = new File(myDir, "imagename" + "-" + generator.nextInt(10000) + ".jpg");
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. If no image has loaded, showedImage is
            // null, and the resulting exception lands in the catch and shows "Image not saved".
            showedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Toast.makeText(ViewImageSearch.this, "Image Saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Closes the stream if it was opened before the failure; an error from close is
                // ignored.
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            Toast.makeText(ViewImageSearch.this, "Image not saved", Toast.LENGTH_SHORT).show();
            // Returning here means the media scan only runs for a file that was written
            // successfully.
            return;
        }
        //Broadcast the Media Scanner Intent to trigger it
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The URI points at the exact file just written, so only that file is indexed and shown in
        // gallery apps.
        Uri contentUri = Uri.fromFile(file);
        intent.setData(contentUri);
        getApplicationContext().sendBroadcast(intent);
    }

}
