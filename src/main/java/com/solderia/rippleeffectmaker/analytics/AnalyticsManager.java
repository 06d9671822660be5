/*
 * Sends screen views, events and user attributes to two back ends: the object kept in the static
 * defaultTracker and Firebase Analytics. getInstance builds one shared instance, and its
 * constructor runs init before fetching Firebase. init creates the tracker on first use and
 * watches the trackingPreference setting. Each public track method needs the tracker to be
 * non-null, passes its data to it, then repeats the same data to Firebase as a select_content
 * event, the current screen or user properties. A background thread started during tracker
 * creation fills userId later, so the &uid value is only set on the tracker once that thread
 * finishes.
 */
package com.solderia.rippleeffectmaker.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.a_2;
import com.google.android.gms.analytics.b;
import com.google.android.gms.analytics.d;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.util.AppUtils;

public class AnalyticsManager {
	
	private static a_2 googleAnalytics;
	/**
	 * volatile makes the double-checked locking in getInstance sound; without it another thread
	 * could see a non-null reference before the constructor has finished.
	 */
	private static volatile AnalyticsManager instance = null;
	/**
	 * Static, so the tracker outlives any single init call; createTracker only builds it while
	 * this is null, so it keeps the appName and appVersion of the first init.
	 */
	private static d defaultTracker = null;
	private String appName = null;
	private String appVersion = null;
	/**
	 * Written from the background thread started in createTracker, and null until that thread
	 * stores an id.
	 */
	private String userId = null;
	private Context context = BaseApplication.getInstance();
	private FirebaseAnalytics firebaseAnalytics;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, and a
	 * listener referenced nowhere else could be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener trackingPreferenceListener;


	// Constructor
	private AnalyticsManager() {

		init("PhotoMotion-Android", Constants.appVersion);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	public static AnalyticsManager getInstance() {

		// The unlocked check skips synchronization once the instance exists; the second check
		// inside the lock stops two threads that both saw null from building two instances.
		if (instance == null) {
			synchronized (AnalyticsManager.class) {
				if (instance == null) {
					instance = new AnalyticsManager();
				}
			}
		}
		return instance;
	}

		// Setup Tracker
		public void init ( final String appName,  String appVersion){

			googleAnalytics = a_2.a(context);
			googleAnalytics.f().a(0);
			// These must be set before createTracker runs below, since it copies them onto the new
			// tracker.
			this.appName = appName;
			this.appVersion = appVersion;

			//Create tracker object
			if(defaultTracker == null) {
				// Only the first init builds a tracker; calling init again leaves the existing one
				// untouched.
				createTracker();
			}

			trackingPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
						@Override
						public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
							if ("trackingPreference".equals(key)) {
								// Reacts only to the trackingPreference key; a missing value reads
								// as false, and the boolean is handed on at every change.
								boolean isOptedOut = sharedPreferences.getBoolean(key, false);
								a_2.a(context).b(isOptedOut);
							}
						}
					};
			PreferenceManager.getDefaultSharedPreferences(context)
					.registerOnSharedPreferenceChangeListener(trackingPreferenceListener);
		}

		/**
		 * Returns tracker object
		 */
		public synchronized d getTracker () {
			// Null until createTracker has run, so callers check for null before use.
			return defaultTracker;
		}

		/**
		 * Creates tracker object
		 */
		private void createTracker () {

			if (defaultTracker == null) {
				defaultTracker = googleAnalytics.a("UA-0-1");
				defaultTracker.b(appName);
				defaultTracker.c(appVersion);
				defaultTracker.a(true);

				// userId is null the first time, so the lookup runs; it gets its own thread
				// because getAdvertisingIdInfo blocks and must not be called on the main thread.
				if (userId == null) {
						new Thread(new Runnable() {
							public void run() {
								try {
									AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
									// With limit ad tracking on, the advertising ID is not used
									// and ANDROID_ID is stored instead; any exception during the
									// lookup takes the same fallback.
									if (!adInfo.isLimitAdTrackingEnabled()) {
										userId = adInfo.getId();
									} else {
										userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
									}

								} catch (Exception e) {
									userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
								}

								//Assign user id to the tracker
								if (!TextUtils.isEmpty(userId) && getTracker() != null) {
									getTracker().a("&uid", userId);
								}
							}
						}).start();
				}
			}
		}

		/**
		 * Track event without label
		 */
		public void trackScreen (String category, String screenName)
		{
			// Despite its name this sends an event rather than a screen view: screenName becomes
			// the action, the label is null, and Firebase gets a select_content event.
			trackEvent(category, screenName, null);
		}


		/**
		 * Track screen view
		 */
		public void trackScreenView (Activity activity, String screenName)
		{

			// An empty screen name or a null tracker skips both the tracker and Firebase, so
			// Firebase never records a screen the tracker did not get.
			if (!TextUtils.isEmpty(screenName) && getTracker() != null) {
				getTracker().a(screenName);
				getTracker().a(new b.a().a());
				getTracker().a((String) null); //Reset screen name to null

				//Log screen name on Firebase
				setFirebaseScreen(activity, screenName);
			}
		}

	/**
	 * Track events
	 */
	public void trackEvent(String category, String action, String label) {

		// Only category is required; action and label may be null and are copied as given to both
		// the tracker and Firebase.
		if (!TextUtils.isEmpty(category) && getTracker() != null) {
			b.b_2 eventBuilder = new b.b_2()
					.a(category)
					.b(action)
					.c(label);

			getTracker().a(eventBuilder.a());

			//Log select content event - Firebase
			logSelectContentEvent(category, action, label);
		}
	}

	//Track events with dimensions
	public void trackEventWithDimensions(String category, String action, String label, String subcategoryBucket, String messageSource) {

		// Same as trackEvent, plus messageSource under index 3 and subcategoryBucket under index
		// 6; the Firebase event receives only category, action and label.
		if (!TextUtils.isEmpty(category) && getTracker() != null) {
			b.b_2 eventBuilder = (b.b_2) new b.b_2()
					.a(category)
					.b(action)
					.c(label)
					.a(3, messageSource)
					.a(6, subcategoryBucket);

			getTracker().a(eventBuilder.a());

			//Log select content event - Firebase
			logSelectContentEvent(category, action, label);
		}
	}

	//Track events with metrics
	public void trackEventWithMetrics(String category, String action, String label, String listLength, String linkId) {

		// listLength and linkId are strings passed under indices 7 and 8; Firebase again gets only
		// category, action and label.
		if (!TextUtils.isEmpty(category) && getTracker() != null) {
			b.b_2 eventBuilder = (b.b_2) new b.b_2()
					.a(category)
					.b(action)
					.c(label)
					.a(8, linkId)
					.a(7, listLength);
	
			getTracker().a(eventBuilder.a());

			//Log select content event - Firebase
			logSelectContentEvent(category, action, label);
		}
	}

	/**
	 * Track home screen with device and user dimensions
	 */
	public void trackHomeScreen(String firstLaunch, String userType, String booksDownloaded) {

		// Stores the network type in the shared Constants field, where setUserProperties reads it;
		// these lookups run even when no tracker exists.
		Constants.networkType = AppUtils.getNetworkType();
		String ram = AppUtils.getRam();
		String versionCode = String.valueOf(AppUtils.getAppVersionCode(BaseApplication.getInstance()));

		// Reads the static field directly instead of getTracker; with no tracker, neither the hit
		// nor the Firebase user properties are sent.
		if (defaultTracker != null) {
			defaultTracker.a("HomeScreen");
			defaultTracker.a(((b.d) ((b.d) ((b.d) new b.d()
							.a(2, Constants.networkType) //Network
							.a(1, ram) //RAM
							.a(3, userType) //User type
							.a(4, AppUtils.getUtmSource()) //UTM Source
							.a(5, versionCode)) //Version code
							.a(8, booksDownloaded))
							.d(firstLaunch))
							.a()
			);

			//Set analytics user properties
			setUserProperties(ram, userType, versionCode);
		}
	}

	/**
	 * Set custom user properties on Firebase
	 */
	public void setUserProperties(String ram, String userType, String versionCode) {
		if (firebaseAnalytics != null) {
			// The network type comes from Constants.networkType, so a direct call before
			// trackHomeScreen sends its initial value, UNKNOWN.
			firebaseAnalytics.setUserProperty("NETWORK", Constants.networkType); //Network
			firebaseAnalytics.setUserProperty("RAM", ram); //RAM
			firebaseAnalytics.setUserProperty("USERTYPE", userType); //User type
			firebaseAnalytics.setUserProperty("UTM_SOURCE", AppUtils.getUtmSource()); //UTM source
			firebaseAnalytics.setUserProperty("VERSION_CODE", versionCode); //App version code
		}
	}

	/**
	 * Log select content event on Firebase
	 */
	public void logSelectContentEvent(String category, String action, String label) {
		//Sending select content event on Firebase
		if (firebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString("event_category", category);
			bundle.putString("event_action", action);
			bundle.putString("event_label", label);
			firebaseAnalytics.logEvent("select_content", bundle);
		}
	}

	/**
	 * Set current screen on firebase
	 */
	private void setFirebaseScreen(Activity activity, String name) {
		if (firebaseAnalytics != null) {
			// The screen class override is null, so Firebase uses the activity's own class name.
			firebaseAnalytics.setCurrentScreen(activity, name, null);
		}
	}
}
