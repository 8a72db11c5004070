/*
 * Configures the shared AMTActivity base for this game by answering its hooks: which native
 * libraries to load, and which billing, game center, ad, analytics, crash reporting and push
 * implementations to use, with null for optional features this game lacks. It also brackets the
 * activity lifetime, starting FMOD after the base onCreate and closing it before the base
 * onDestroy.
 */
package com.mivadex.TrenchAssault;

import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.analytics.IAnalytics;
import com.evriren.analytics.ICrashlytics;
import com.evriren.analytics.impl.Analytics_Adjust;
import com.evriren.analytics.impl.Analytics_Facebook;
import com.evriren.analytics.impl.Analytics_FireBase;
import com.evriren.analytics.impl.Analytics_MRGS;
import com.evriren.analytics.impl.Crashlytics_FireBase;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.billing.PurchaseCenter_impl_google;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.game_center.GameCenter_impl_base;
import com.evriren.game_center.GameCenter_impl_google;
import com.evriren.notifications.impl.PushNotification_impl;
import com.evriren.notifications.impl.PushNotification_impl_base;
import com.bz.simplesdk.adviewdomestic.AdViewDomestic;

import java.io.IOException;

import org.fmod.FMOD;

public class WW2Activity extends AMTActivity {

	@Override
	public Class<?> getAppClass() {
		return WW2Activity.class;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		// Called before the base onCreate, so it runs ahead of everything the base class sets up.
		AdViewDomestic.run(this);
		
		super.onCreate(savedInstanceState);

		FMOD.init(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		FMOD.close();
		super.onDestroy();
	}


	@Override
	public void loadSharedLibraries() throws IOException {
		loadSharedLibrary("fmod");
		loadSharedLibrary("fmodstudio");
		loadSharedLibrary("WW2");
	}

	@Override
	public boolean getHomeBuild() { return getDebug(); }

	@Override
	public Class<?> getRClass() {
		return R.class;
	}

	@Override
	public GameCenter_impl_base getGameCenterImpl() {
		return new GameCenter_impl_google(false);
	}

	@Override
	public PurchaseCenter_impl_base getPurchaseObserverImpl() {
		return new PurchaseCenter_impl_google(true);
	}

	@Override
	public IAdServicesFactory getAdServicesFactory() {
		return new AdServicesFactory();
	}
	
	@Override
	public IAnalytics [] getAnalyticsImpls() { 
		// A home build gets no analytics at all, as null rather than an empty array.
		if (getHomeBuild())
			return null;
		return new IAnalytics[] { 
				new Analytics_FireBase(), 
				new Analytics_Adjust(), 
				new Analytics_Facebook(), 
				new Analytics_MRGS() 
		};
	}

	@Override
	public ICrashlytics getCrashlyticsImpl() {
		// Crash reporting is likewise skipped when getDebug is true.
		return getDebug() ? null : new Crashlytics_FireBase();
	}

	@Override
	public boolean getDebug() {
		return false;
	}

	/**
	 * Null here signals that this game has no expansion-pack manager, and getFacebookManagerImpl
	 * below returns null the same way.
	 */
	@Override
	public ExpansionPackManager_impl_base getExpansionManagerImpl() {
		return null;
	}

	@Override
	public String getAppPublicKey() {
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAguEi5AW4FYUuSH1eG/8eNuLSDETliOtvrekd7K7fdqL2jEjnDJ9+iXku6XMEnL05R9McJrAthq7mCz16mTC5O+jFOQOuGCoyO09J+NxvyKBosXnD30MJwZt1JFAdDiWNXEksBK9p5dBaYGaIr0GCcGIKVSeVSADwkJCKZvLcXm3pdMdNktzZoniCHTGKqFQ3UpE8qsqzjUWb13jGLVBMiUZwVZUmILezhAHkHHl8FC/sckgMR0ZTPSoVdk5+RPrM05geULh8PoMK15cSUj3k0pkGVlZ6SuQh0YXyoXPkAxAHlVYChIlK9amf1jcDAlyn4S2xV1cbhtL3ld+KE+uG/wIDAQAB";
	}

	@Override
	public FacebookManager_impl_base getFacebookManagerImpl() {
		return null;
	}

	@Override
	public PushNotification_impl_base getPushNotificationImpl() {
		// Each call builds a new instance, and NotificationCenter calls this once in its
		// constructor and keeps the result.
		return new PushNotification_impl();
	}
}
