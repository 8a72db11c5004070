/*
 * Initialises third-party SDKs when the application starts. Adjust is set up first, then
 * MRGService with a base options bundle plus one nested bundle per extra tracker (MyTracker,
 * AppsFlyer), each carrying its key, an enable flag and a debug flag.
 */
package com.mivadex.TrenchAssault;

import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.evriren.analytics.impl.Analytics_Adjust;

import ru.mail.mrgservice.MRGService;

public class WW2Application extends MultiDexApplication {
	
	private static final String MY_TRACKER_SDK_KEY = "YOUR_MY_TRACKER_SDK_KEY";
	private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
	private static final String MRGS_APP_ID = "YOUR_MRGS_APP_ID";
	private static final String MRGS_CLIENT_SECRET = "YOUR_MRGS_CLIENT_SECRET";
	private static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

	@Override 
	public void onCreate() 
	{
	    super.onCreate();

	    Analytics_Adjust.globalInit(this, ADJUST_APP_TOKEN, false);

	    Bundle mrgsOptions = new Bundle();

		// Every debug flag follows BuildConfig.DEBUG; the nested bundles take it as the strings
		// "true" or "false", while the base bundle takes a boolean.
		mrgsOptions.putBoolean("debug", BuildConfig.DEBUG);

	    Bundle mrgsAdditionalOptions = new Bundle();

	    Bundle myTrackerOptions = new Bundle();
	    myTrackerOptions.putString("appId", MY_TRACKER_SDK_KEY);
	    myTrackerOptions.putString("enable", "true");
	    myTrackerOptions.putString("debug", BuildConfig.DEBUG ? "true" : "false");
	    mrgsAdditionalOptions.putBundle("MyTracker", myTrackerOptions);

		Bundle appsflyerOptions = new Bundle();
		appsflyerOptions.putString("app_key", AF_DEV_KEY);
		appsflyerOptions.putString("debug", BuildConfig.DEBUG ? "true" : "false");
		appsflyerOptions.putString("enable", "true");
		mrgsAdditionalOptions.putBundle("AppsFlyer", appsflyerOptions);

	    // Runs only after Adjust.globalInit and after both nested bundles are attached to the
	    // additional options.
	    MRGService.service(getApplicationContext(), null, MRGS_APP_ID, MRGS_CLIENT_SECRET, mrgsOptions, mrgsAdditionalOptions);

	}

}
