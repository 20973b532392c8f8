/*
 * Forwards game-service requests from native code to one backend, either Google Play or Amazon,
 * chosen by the constant market provider. Results travel back the other way through the static
 * native callbacks, which the backends invoke. Initialize has to run first: it creates the backend
 * and builds the locale maps, and the forwarding methods dereference these without a check. The
 * public authentication flag is state shared with the backends, whose sign-in callbacks write it.
 * The class also converts the device locale's three-letter country and language codes to
 * two-letter codes for native code.
 */
package org.calranor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GameUtils implements UbiNativeActivity.ActivityEventsListener
{
	private static final String TAG = "GameUtils";
	/**
	 * Set in Initialize and used by SendTextMessage to start the messaging activity.
	 */
	private static Activity s_hostActivity = null;
	/**
	 * Written by the backend callbacks and cleared by Unauthenticate, for example true after the
	 * Amazon player request succeeds and false when it fails.
	 */
	public static boolean s_bIsAuthenticatedOnGameServices = false;

	// Google Play Services
	private static GameUtilsGooglePlayServices s_GooglePlayGameServices = null;
	
	// Amazon Services
	private static GameUtilsAmazonServices s_AmazonGameServices = null;
	
	/**
	 * Runs once, when the class is first loaded, before any instance method can be called.
	 */
	static
	{
		onNativeInit(GameUtils.class);
	}

	public void Initialize()
	{
		s_hostActivity = UbiNativeActivity.s_gameActivity;

		// The maps are built here, so LoadLocaleSettings depends on Initialize having run.
		initCountryCodeMapping();
		initLanguageCodeMapping();

		// The event flags are combined with bitwise OR into one mask, so a single registration
		// covers start, stop, pause, resume and activity results.
		UbiNativeActivity.RegisterEventsListener(this, UbiNativeActivity.ACTIVITY_EVENT_START | UbiNativeActivity.ACTIVITY_EVENT_STOP
				| UbiNativeActivity.ACTIVITY_EVENT_PAUSE | UbiNativeActivity.ACTIVITY_EVENT_RESUME | UbiNativeActivity.ACTIVITY_EVENT_RESULT);

		// Only the backend for the configured market is created, and the other field stays null.
		// If the market is neither of these, no backend exists, every forwarding switch does
		// nothing, and the boolean queries return false.
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices = new GameUtilsGooglePlayServices(s_hostActivity);
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices = new GameUtilsAmazonServices(s_hostActivity);
				break;
		}
		
	}

	public void Deinitialize()
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.Deinitialize();
				s_GooglePlayGameServices = null;
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.Deinitialize();
				s_AmazonGameServices = null;
				break;
		}

		// The listener is removed after the backend has been shut down.
		UbiNativeActivity.UnregisterEventsListener(this);
	}

	// Authenticate to the game services
	public void Authenticate()
	{
		UbiDebug.i(TAG, "GAME CENTER - Authenticate");
		
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.Authenticate();
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.Authenticate();
				break;
		}
	}
	
	public void Unauthenticate()
	{
		UbiDebug.i(TAG, "GAME CENTER - Unauthenticate");
		
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.Unauthenticate();
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.Unauthenticate();
				break;
		}
	}

	// Gets the authentication state
	public boolean GetIsAuthenticatedOnGameServices()
	{
		// The backend is asked only while the flag is true. Once the flag drops to false it stays
		// false here until a backend callback sets it true again. Example: after an Amazon sign-in
		// sets the flag, a player client that reports not signed in clears it, and later calls
		// return false without querying the backend.
		if(s_bIsAuthenticatedOnGameServices)
	 	{
	 		switch (UbiConstants.MARKET_PROVIDER)
			{
				case MARKET_GOOGLE_PLAY:
					s_bIsAuthenticatedOnGameServices = s_GooglePlayGameServices.GetIsAuthenticatedOnGameServices();
					break;
				case MARKET_AMAZON:
					s_bIsAuthenticatedOnGameServices = s_AmazonGameServices.GetIsAuthenticatedOnGameServices();
					break;
			}
		}
		return s_bIsAuthenticatedOnGameServices;
	}
	
	

	// Returns if the override UI for Game Services is available
	public boolean IsGameServicesAvailable()
	{
		// Stays false when the market matches neither case.
		boolean bIsAvailable = false;
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				bIsAvailable = s_GooglePlayGameServices.IsGameServicesAvailable();
				break;
			case MARKET_AMAZON:
				bIsAvailable = s_AmazonGameServices.IsGameServicesAvailable();
				break;
		}
		return bIsAvailable;
	}
	
	// Show the leaderboard UI
	public void ShowLeaderboard()
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.ShowLeaderboard();
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.ShowLeaderboard();
				break;
		}
	}

	// Loads the player's score for a category; the result comes back
	// through onLoadLeaderboardScore
	public void LoadScoresForCategory(String category)
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.LoadScoresForCategory(category);
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.LoadScoresForCategory(category);
				break;
		}
	}
	
	// Report a score for a category on the server in this routine
	public void ReportScoreForCategory(String categoryId, int score)
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.ReportScoreForCategory(categoryId, score);
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.ReportScoreForCategory(categoryId, score);
				break;
		}
	}
	
	// Loads up the game's achivements from the server
	public void LoadAchievements()
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.LoadAchievements();
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.LoadAchievements();
				break;
		}
	}
	
	// Resets the achivements on the server
	public void ResetAchievements()
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.ResetAchievements();
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.ResetAchievements();
				break;
		}
	}
	
	// Report a achivment completion to the server
	public void ReportAchievementIdentifier(String achivementId, float progress, int result)
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.ReportAchievementIdentifier(achivementId, progress, result);
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.ReportAchievementIdentifier(achivementId, progress, result);
				break;
		}
	}

	// Show achievement UI
	public void ShowAchievements()
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.ShowAchievements();
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.ShowAchievements();
				break;
		}
	}
	
	// ActivityEventsListener delegate
	public boolean onHandleActivityEvent(int eventId, Activity activity, Intent data,int requestCode, int resultCode)
	{
		// The selected backend decides whether the event counts as handled; the Amazon backend
		// always answers false.
		boolean bHandled = false;
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				bHandled = s_GooglePlayGameServices.onHandleActivityEvent(eventId, activity, data, requestCode, resultCode);
				break;
			case MARKET_AMAZON:
				bHandled = s_AmazonGameServices.onHandleActivityEvent(eventId, activity, data, requestCode, resultCode);
				break;
		}
		
		return bHandled;
	}
	
	public void OpenGameServices()
	{
		switch (UbiConstants.MARKET_PROVIDER)
		{
			case MARKET_GOOGLE_PLAY:
				s_GooglePlayGameServices.OpenGameServices();
				break;
			case MARKET_AMAZON:
				s_AmazonGameServices.OpenGameServices();
				break;
		}
	}
	


	// Callback in native
	public static native void onLoadAchievement(String achivementID, float normalizedPercentageComplete, boolean completed, String title, boolean lastAchievement);

	// Callback in native
	public static native void onLoadLeaderboardScore(String categoryID, int score, int playerRank);

	// Callback with the sign-in result
	public static native void onLoginStatus(boolean bLoggedIn, String userId, String nickName, int userProfileSmallIcon);

	
	// Send out a text message to populate an SMS or Messaging app with a template/preformatted request ids,
	//  and allows user the ability to send information.
	public void SendTextMessage(String requestId)
	{
		// An ACTION_VIEW intent on an "sms:" URI with no recipient opens a messaging app, and the
		// "sms_body" extra pre-fills the message with the request id.
		Intent textIntent = new Intent(android.content.Intent.ACTION_VIEW);
		textIntent.setData(Uri.parse("sms:"));
		textIntent.putExtra("sms_body", requestId);
		try {
			s_hostActivity.startActivity(textIntent);
		} catch (ActivityNotFoundException e) {
			UbiDebug.i(TAG, "No messaging app to send the text message");
		}
	}

	// Tells the Notification Manager whether notifications may be sent.
	public static void SetNotificationSettingsEnabled(boolean on)
	{
		// Only stores the flag in a static field of UbiNotification, where notification code reads
		// it.
		UbiNotification.s_settingsEnableNotifications = on;
	}

	
	
	public void LoadLocaleSettings() {

		// Example: a default locale of fr_FR gives "FRA" and "fra", which the maps convert to "FR"
		// and "fr" before the native callback.
		String sIsoCountryCode3 = Locale.getDefault().getISO3Country();
		String sIsoLanguageCode3 = Locale.getDefault().getISO3Language();

		onLoadLocaleSettings(iso3CountryCodeToIso2CountryCode(sIsoCountryCode3),
				iso3LanguageCodeToIso2LanguageCode(sIsoLanguageCode3));

	}

	// Callback in native
	public static native void onLoadLocaleSettings(String sIsoCountryCode, String sIsoLanguageCode);
	/**
	 * Keyed by uppercase three-letter country code, filled by initCountryCodeMapping.
	 */
	private Map<String, Locale> localeMapCountries;

	private void initCountryCodeMapping()
	{
		// For each two-letter country, a country-only Locale is created and stored under its
		// three-letter code, for example "DE" is stored under key "DEU".
		String[] countries = Locale.getISOCountries();
		localeMapCountries = new HashMap<String, Locale>(countries.length);
		for (String country : countries)
		{
			Locale locale = new Locale("", country);
			// Uppercasing the key matches the case that getISO3Country returns for the lookup in
			// LoadLocaleSettings.
			localeMapCountries.put(locale.getISO3Country().toUpperCase(), locale);
		}
	}

	private String iso3CountryCodeToIso2CountryCode(String iso3CountryCode) {
		// A code that is not one of the keys built in initCountryCodeMapping (e.g. the empty code of
		// a locale without a country) gives an empty code.
		Locale locale = localeMapCountries.get(iso3CountryCode);
		// getCountry on the stored Locale yields the two-letter code it was built from.
		return locale != null ? locale.getCountry() : "";
	}

	/**
	 * Keyed by lowercase three-letter language code, filled by initLanguageCodeMapping.
	 */
	private Map<String, Locale> localeMapLanguages;


	private void initLanguageCodeMapping()
	{
		// Each two-letter language becomes a Locale stored under its three-letter code, for
		// example "de" is stored under "deu".
		String[] languages = Locale.getISOLanguages();
		localeMapLanguages = new HashMap<String, Locale>(languages.length);
		for (String language : languages)
		{
			Locale locale = new Locale(language);
			localeMapLanguages.put(locale.getISO3Language().toLowerCase(), locale);
		}
	}

	private String iso3LanguageCodeToIso2LanguageCode(String iso3LanguageCode) {
		// A code that is not one of the keys built in initLanguageCodeMapping gives an empty code.
		Locale locale = localeMapLanguages.get(iso3LanguageCode);
		// A code that has no entry in the map gives an empty string.
		return locale != null ? locale.getLanguage() : "";
	}
	
	
	private static native void onNativeInit(Class<?> _class);
}
