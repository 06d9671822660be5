/*
 * Holds app-wide settings and enum types; networkType and appVersion are read by the analytics
 * code.
 */
package com.solderia.rippleeffectmaker.constants;

public class Constants {

	/**
	 * Mutable: trackHomeScreen overwrites it and setUserProperties reads it, so it stays UNKNOWN
	 * until the home screen is tracked.
	 */
	public static String networkType = "UNKNOWN";
	public static String appVersion = "1.0.0";
	public static int appId=237150;
	public static boolean isLoggingEnabled = true;
	public static boolean isTestMode = false;

	public static int defaultPageSize = 20;

	public static int maxConcurrentUploads = 8;

	//Login Intent Type
	public enum LoginIntentType {
		HOME_POST_STORY,
		HOME_UNLOCK_MORE_POST,
		RIPPLE_POST_STORY,
		COMPETITION_PARTICIPATE,
		START_PURCHASE,
		CLAIM_PRIZE,
		LEFT_DRAWER_HEADER,
		GENERIC,
		RESTORE_PURCHASE,
		FIRST_LAUNCH,
		MOTION_POST_STORY,
		STORE_CARD
	}

	//Notif types
	public enum NotifType {
		LIKE,
		FOLLOW,
		GENERIC
	}
}
