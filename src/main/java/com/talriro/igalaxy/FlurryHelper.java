/*
 * Collects gameplay statistics in a private "FlurryStats" preferences file and reports them to
 * FlurryAgent as two session events. startSession picks an API key from the install source,
 * records the start time in startTimeMs, and opens the agent session. It then logs a start event
 * and opens a timed end event. stopSession adds the elapsed seconds to the stored playtime and
 * closes that timed event and the session. The game writes counters through setPlayerState, and
 * the private getters read those keys back as strings, defaulting to "0" when a key is absent.
 */
package com.talriro.igalaxy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FlurryHelper
{
	/**
	 * Held for the whole session; every preferences lookup, the content resolver and the package
	 * manager go through it.
	 */
	private Activity context;
	/**
	 * Wall-clock millisecond start of the current session. updateGlobalPlayTime measures from it,
	 * so startSession must run before stopSession.
	 */
	private long startTimeMs;

	public FlurryHelper(Activity ctx)
	{
		context = ctx;
	}

	public void startSession()
	{
		// Amazon key by default
		String flurryAPIKey = "YOUR_FLURRY_API_KEY_AMAZON";

		// Chooses between the two placeholder keys. The default is replaced only when
		// isAmazonBinary returns false.
		boolean isAmazon = isAmazonBinary();

		if(!isAmazon)
		{
			// Google Play Key
			flurryAPIKey = "YOUR_FLURRY_API_KEY_GOOGLE_PLAY";
		}

		// Get startime for the global playtime
		Date dateToday = new Date();
		startTimeMs = dateToday.getTime();

		// Set first connexion if first time
		if(getFirstConnection() == "0")
		{
			// Stores the session start as the first-connection time. The end event later formats
			// that stored value back into a date.
			setFirstConnection(startTimeMs);
		}

		// Start the session
		FlurryAgent.onStartSession(this.context, flurryAPIKey);

		// Set log enabled so that we get some feedback from Flurry
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogEnabled(true);
		// The user id is an upper-case MD5 hex of the device's ANDROID_ID rather than the raw id.
		FlurryAgent.setUserId(GetDeviceId());

		// Start is logged before end because logFlurryStartSession increments Session_nb, so both
		// events carry the same new session number.
		logFlurryStartSession();
		// Opens "02_END_SESSION" as a timed event at session start; stopSession ends it by the
		// same name, so the two names must stay identical.
		logFlurryEndSession();
	}

	public void stopSession()
	{
		// Adds this session's seconds to Global_Playtime before the agent session closes.
		updateGlobalPlayTime();

		// End timer
		FlurryAgent.endTimedEvent("02_END_SESSION");

		// End the session
		FlurryAgent.onEndSession(this.context);
	}

	/**
	 * A key starting with "+" adds value to the stored number under the rest of the key. For
	 * example, "+XP" with value "50" and stored "120" stores "170". Any other key overwrites the
	 * stored value.
	 */
	public void setPlayerState(String key, String value)
	{
		SharedPreferences sharedPreferencesFlurryStats;
		SharedPreferences.Editor editorFlurryStats;

		// Any failure, such as a non-numeric value or a null key, is swallowed and nothing is
		// committed.
		try
		{
			// Get Flurry preferences
			sharedPreferencesFlurryStats = context.getSharedPreferences("FlurryStats", Context.MODE_PRIVATE);
			editorFlurryStats = sharedPreferencesFlurryStats.edit();

			// Increment value for that key
			if(key.startsWith("+"))
			{
				String counterKey = key.substring(1);
				// Get the current value, set the new value
				String currentValue = sharedPreferencesFlurryStats.getString(counterKey, "0");
				// A stored value that is missing counts as "0", so the first increment stores
				// value itself.
				String newValue = Long.toString(Long.parseLong(value) + Long.parseLong(currentValue));
				editorFlurryStats.putString(counterKey, newValue);
			}
			else
			{
				// Set the new value for the key
				editorFlurryStats.putString(key, value);
			}
			// Save stats into Shared Prefs
			editorFlurryStats.commit();
		}
		catch (Exception e)
		{
		}

		return;
	}

	/**
	 * Returns defaultValue when the key is absent or the lookup throws.
	 */
	public String getPlayerState(String key, final String defaultValue)
	{
		String value = defaultValue;

		try
		{

			SharedPreferences sharedPreferencesFlurryStats;

			// Get Flurry preferences
			sharedPreferencesFlurryStats = this.context.getSharedPreferences("FlurryStats", this.context.MODE_PRIVATE);

			// Retrieve state value if possible
			value = sharedPreferencesFlurryStats.getString(key, defaultValue);
		}
		catch (Exception e)
		{
		}

		return value;
	}

	private String GetDeviceId()
	{
		String android_id = Secure.getString(this.context.getContentResolver(), Secure.ANDROID_ID);
		// The hash is 32 hex characters, upper-cased, so the id is fixed-length whatever
		// ANDROID_ID holds.
		return md5(android_id).toUpperCase();
	}

	private static final String md5(final String s)
	{
	    try
	    {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so the digest depends on that encoding.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	        {
	            // Masking with 0xFF turns the signed byte into 0–255. For example, byte -1 gives
	            // "ff", and byte 10 gives "a", which the loop pads to "0a".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }

	        return hexString.toString();
	    }
	    catch(NoSuchAlgorithmException e)
	    {
	    	// Fall back to the unhashed input
	    }

	    // Reached only when MD5 is unavailable, and then the id is sent unhashed.
	    return s;
	}

	/*
	 * Flurry start session
	 */
	private void logFlurryStartSession()
	{
		try
		{
			String connectionType = getConnectionType();
			// The type is saved even when it is null, which records that no network was seen.
			saveConnectionType(connectionType);

			// With no connected network, neither the session count nor the start event is
			// produced.
			if(connectionType != null)
			{
				incSessionNb();

				// Init event
				Map<String, String> flurryParameters = new HashMap<String, String>();
				flurryParameters.put("Connection_Type", connectionType);
				// Takes the first two characters of the locale string, such as "en" from "en_US".
				// A shorter string throws, and the catch skips the whole event.
				flurryParameters.put("Game_Language", this.context.getResources().getConfiguration().locale.toString().substring(0, 2));
				flurryParameters.put("Global_Playtime", getGlobalPlayTime());
				flurryParameters.put("Operating_System", "Android " + android.os.Build.VERSION.RELEASE);
				flurryParameters.put("Player_Gains", getPlayerGains());
				flurryParameters.put("Push_Impact", "No");
				flurryParameters.put("Session_nb", getSessionNb());
				flurryParameters.put("User_Country", this.context.getResources().getConfiguration().locale.getCountry());
				flurryParameters.put("User_LocalTime", getLocalTimeIso8601(new Date()));
				flurryParameters.put("XP", getXp());

				// Log event
				FlurryAgent.logEvent("01_START_SESSION", flurryParameters);
			}
		}
		catch (Exception e)
		{

		}
		return;
	}

	/*
	 * Flurry end session
	 */
	private void logFlurryEndSession()
	{
		try
		{
			// Create Flurry end session event
			Map<String, String> flurryParameters = new HashMap<String, String>();
			// Game_Completed and Last_Map are fixed values, since this event is built at session
			// start.
			flurryParameters.put("Game_Completed", "No");
			// Run here, shortly after startTimeMs was set, it adds only the seconds elapsed so far
			// to Global_Playtime.
			updateGlobalPlayTime();
			flurryParameters.put("Global_Playtime", getGlobalPlayTime());
			flurryParameters.put("Last_Map", "Menu");
			flurryParameters.put("Max_Map", getMaxLevel());
			flurryParameters.put("Pack_Collection", getPackCollection());
			flurryParameters.put("Player_Coins", getPlayerCurrent());
			// Assume that player first connection is the same as the first start session
			flurryParameters.put("Player_First_Connection", getLocalTimeIso8601(new Date(Long.parseLong(getFirstConnection()))));
			flurryParameters.put("Player_Last_Connection", getLocalTimeIso8601(new Date(startTimeMs)));
			flurryParameters.put("Session_nb", getSessionNb());
			flurryParameters.put("XP", getXp());

			// Log timed event, ended in stopSession
			FlurryAgent.logEvent("02_END_SESSION", flurryParameters, true);
		}
		catch (Exception e)
		{
		}

		return;
	}

	private String getConnectionType()
	{
		// detect network info
		ConnectivityManager connMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// "3G" remains for unlisted mobile subtypes and for connected types that are neither Wifi
		// nor mobile.
		String connectionType = "3G"; // default 3G

		// check for no network connection
		if (activeInfo == null || !activeInfo.isConnected())
		{
			connectionType = null;
		}
		else
		{
			int type = activeInfo.getType(); // Wifi or mobile

			// find out if connection type is Wifi or mobile
			if (type == ConnectivityManager.TYPE_WIFI)
			{
				connectionType = "Wifi";
			}
			else if (type == ConnectivityManager.TYPE_MOBILE)
			{
				// For mobile links the subtype decides the label. For example, NETWORK_TYPE_LTE
				// maps to "4G".
				type = activeInfo.getSubtype();

				// check for type of mobile connection
				switch (type) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					connectionType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					connectionType = "Edge";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_UMTS:
					connectionType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					connectionType = "4G";
					break;

				default:
					// Unknown subtype keeps the 3G default
					break;
				}
			}
		}

		return connectionType;
	}

	private String getLocalTimeIso8601(Date date)
	{
		// Minute precision with a numeric offset such as "+0100" after the time, in the device's
		// default zone.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat.format(date);
	}

	private String getGlobalPlayTime()
	{
		String ret = "";

		// Get Flurry preferences
		SharedPreferences sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		ret = sharedPreferencesFlurryStats.getString("Global_Playtime", "0");

		return ret;
	}

	private String getMaxLevel()
	{
		String ret = "";

		// Get Flurry preferences
		SharedPreferences sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		ret = sharedPreferencesFlurryStats.getString("MaxLevel", "0");

		return ret;
	}

	private String getFirstConnection()
	{
		String ret = "";

		// Get Flurry preferences
		SharedPreferences sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		ret = sharedPreferencesFlurryStats.getString("First_Connection", "0");

		return ret;
	}


	private void saveConnectionType(String connectionType)
	{
		SharedPreferences sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		SharedPreferences.Editor editorFlurryStats = sharedPreferencesFlurryStats.edit();
		editorFlurryStats.putString("Connection_Type", connectionType);
		editorFlurryStats.commit();
	}

	private void setFirstConnection(long time)
	{
		SharedPreferences sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		SharedPreferences.Editor editorFlurryStats = sharedPreferencesFlurryStats.edit();
		editorFlurryStats.putString("First_Connection", Long.toString(time));
		editorFlurryStats.commit();
	}

	private String getPlayerCurrent()
	{
		String ret = "";
		SharedPreferences sharedPreferencesFlurryStats;
		sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		// Joins coins, minerals and cash with colons. Stored 120, 5 and nothing give "120:5:0".
		ret = sharedPreferencesFlurryStats.getString("Player_Current_Coins", "0") + ":";
		ret += sharedPreferencesFlurryStats.getString("Player_Current_Minerals", "0") + ":";
		ret += sharedPreferencesFlurryStats.getString("Player_Current_Cash", "0");
		return ret;
	}

	private String getPlayerGains()
	{
		String ret = "";
		SharedPreferences sharedPreferencesFlurryStats;
		sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		// Uses the same colon-joined order as getPlayerCurrent, read from the Gains keys.
		ret = sharedPreferencesFlurryStats.getString("Player_Gains_Coins", "0") + ":";
		ret += sharedPreferencesFlurryStats.getString("Player_Gains_Minerals", "0") + ":";
		ret += sharedPreferencesFlurryStats.getString("Player_Gains_Cash", "0");
		return ret;
	}

	private String getPackCollection()
	{
		String ret = "";

		// Get Flurry preferences
		SharedPreferences sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		ret = sharedPreferencesFlurryStats.getString("Pack_Collection", "0");

		return ret;
	}

	private void updateGlobalPlayTime()
	{
		SharedPreferences.Editor editorFlurryStats;
		SharedPreferences sharedPreferencesFlurryStats;

		sharedPreferencesFlurryStats = this.context.getSharedPreferences("FlurryStats", this.context.MODE_PRIVATE);
		editorFlurryStats = sharedPreferencesFlurryStats.edit();

		// Get the timestamp based on session duration in seconds
		Date stopDateToday = new Date();
		// Integer division truncates to whole seconds. A start at 1,000,000 ms and a stop at
		// 1,125,500 ms give 125, so a stored "300" becomes "425".
		long timestamp = (stopDateToday.getTime() - startTimeMs) / 1000;

		String globalPlayTime = Long.toString(Long.parseLong(getGlobalPlayTime()) + timestamp);

		editorFlurryStats.putString("Global_Playtime", globalPlayTime);

		// Pass stats into Shared Prefs
		editorFlurryStats.commit();

		return;
	}

	private boolean isAmazonBinary()
	{
		boolean amazonBuild = false;
		boolean amazonPack	= false;

		// Amazon device check
		if(Build.MANUFACTURER.equalsIgnoreCase("amazon"))
		{
			amazonBuild = true;
		}

		// Installed from the Amazon store
		Application app = this.context.getApplication();
		// The installer name is null for sideloaded installs, which the check below guards
		// against.
		String appInstaller = app.getPackageManager().getInstallerPackageName(app.getPackageName());

		if (appInstaller != null && appInstaller.equalsIgnoreCase("com.amazon.venezia"))
		{
			amazonPack = true;
		}

		return (amazonBuild || amazonPack);
    }

	private String getSessionNb()
	{
		String ret = "";

		// Get Flurry preferences
		SharedPreferences sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		ret = sharedPreferencesFlurryStats.getString("Session_nb", "0");

		return ret;
	}

	private void incSessionNb()
	{
		SharedPreferences sharedPreferencesFlurryStats;
		SharedPreferences.Editor editorFlurryStats;

		sharedPreferencesFlurryStats = this.context.getSharedPreferences("FlurryStats", this.context.MODE_PRIVATE);
		editorFlurryStats = sharedPreferencesFlurryStats.edit();

		// Set session number
		String sessionNumber = Integer.toString(Integer.parseInt(getSessionNb()) + 1);
		editorFlurryStats.putString("Session_nb", sessionNumber);

		// Pass stats into Shared Prefs
		editorFlurryStats.commit();
	}

	private String getXp()
	{
		String ret = "";

		// Get Flurry preferences
		SharedPreferences sharedPreferencesFlurryStats = this.context.getSharedPreferences(
		        "FlurryStats", this.context.MODE_PRIVATE);
		ret = sharedPreferencesFlurryStats.getString("XP", "0");

		return ret;
	}
}
