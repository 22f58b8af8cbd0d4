/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): it only lets the app's calls
 * run. No ads are fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	public static void initialize(Context context, String applicationCode) {
	}
}
