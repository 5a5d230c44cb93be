// Stand-in for the ads SDK's MobileAds (stubs/, see README): nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
