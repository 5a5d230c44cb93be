// Replacement for the TwoStageRate rating prompt (stubs/, see README), which no registry here
// serves. It keeps the first launch's time and a count of launches (each showIfMeetsConditions
// call is one) and, once the install days or the launches reach their threshold, asks in two
// stages: how the user rates the app, then, for a good rating, whether to open its store page.
// Once answered it does not show again. No events are recorded by this app, so none are counted.
package com.morsebyte.shailesh.twostagerating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class TwoStageRate {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String[] RATINGS = {"5 stars", "4 stars", "3 stars", "2 stars", "1 star"};

    private final Context context;
    private final SharedPreferences prefs;
    private int installDays;
    private int launchTimes;

    private TwoStageRate(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("TwoStageRate", Context.MODE_PRIVATE);
        if (!prefs.contains("installTime")) {
            prefs.edit().putLong("installTime", System.currentTimeMillis()).apply();
        }
    }

    public static TwoStageRate with(Context context) {
        return new TwoStageRate(context);
    }

    public TwoStageRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public TwoStageRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public TwoStageRate setEventsTimes(int eventsTimes) {
        return this;
    }

    public void showIfMeetsConditions() {
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        long days = (System.currentTimeMillis() - prefs.getLong("installTime", 0)) / DAY;
        if (!prefs.getBoolean("answered", false) && (days >= installDays || launches >= launchTimes)) {
            new AlertDialog.Builder(context)
                    .setTitle("How would you rate this app?")
                    .setItems(RATINGS, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("answered", true).apply();
                            if (which <= 1) {
                                askForStore();
                            }
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
        }
    }

    private void askForStore() {
        new AlertDialog.Builder(context)
                .setTitle("Thank you! Would you rate it on the store?")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store app on this device: nothing to open.
                        }
                    }
                })
                .setNegativeButton("No, thanks", null)
                .show();
    }
}
