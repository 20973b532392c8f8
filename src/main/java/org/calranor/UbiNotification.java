package org.calranor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Static bridge between native code and Android alarms and notifications. All state is static, so
 * every instance shares it.
 */
public class UbiNotification {
	private static final String TAG = "UbiNotification";
	
	public static String		GOOGLE_GSF_PACKAGE = "com.google.android.gsf";
	public static boolean	    s_GoogleGCMAvailable = false;
	
	public static String		AMAZON_ADM_CLASS = "com.amazon.device.messaging.ADM";
	public static boolean	    s_AmazonADMAvailable = false;
	
	private static Activity 	s_hostActivity = null;
	private static boolean 	    s_nativelyInitialised = false;
	
	public static int       	s_iTotalNotifications = 25;
	public static boolean		s_settingsEnableNotifications = true;
	
	// Scheduled notifications, keyed by SKU
	private static HashMap<String,PendingIntent> s_kPendingNotifications = new HashMap<String, PendingIntent>();
	
	// Startup calls
	public static void PreInitialise()
	{
		// Runs onNativeInit at most once per process. The flag is set only after the native call
		// returns.
		if( s_nativelyInitialised == false )
		{
			onNativeInit( UbiNotification.class );
			s_nativelyInitialised = true;
		}
	}
	private native static void onNativeInit( Class<?> c);
	
	// Receive device token
	public native static void SetDeviceToken( String token );
	
	// Callbacks for when a notification fires while the app is running
	public native static void PushNotificationCallback( String imageName, int state );
	public native static void LocalNotificationCallback( String uniqueName, int state );
	
	// Badge Number
	public native static int GetBadgeNumber( );
	public native static void storePushNotificationInfo( String message, String extra );
	
	/**
	 * Must run after UbiNativeActivity.s_gameActivity is set. The scheduling and cancel methods
	 * use s_hostActivity.
	 */
	public void Initialise( String registrationID, String appVersion )
	{
		s_hostActivity = UbiNativeActivity.s_gameActivity;
		s_GoogleGCMAvailable = false;
		
		// Play Services is checked only on Google Play builds. On other markets
		// s_GoogleGCMAvailable stays false.
		if( UbiConstants.MARKET_PROVIDER == UbiConstants.MarketProvider.MARKET_GOOGLE_PLAY )
		{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( s_hostActivity );
			if( resultCode == ConnectionResult.SUCCESS )
				s_GoogleGCMAvailable = true;
		}
		
		if( s_GoogleGCMAvailable == true )
		{
			UbiDebug.i(TAG, "GCM Google GCM is Available. Start registration...");
			UbiPNGoogleIntentService.InitDeviceRegistrationToServer( s_hostActivity, registrationID, appVersion );
		}
		else
		{
			UbiDebug.i(TAG, "GCM Google GCM is NOT available. Trying ADM Amazon...");			
			// ADM is tried only on Amazon builds where GCM is unavailable. Class.forName probes
			// whether the ADM classes are present at runtime.
			if (UbiConstants.MARKET_PROVIDER == UbiConstants.MarketProvider.MARKET_AMAZON)
			{
				s_AmazonADMAvailable = false;
				try
				{
					Class.forName(AMAZON_ADM_CLASS);
					s_AmazonADMAvailable = true;
				}
				catch (ClassNotFoundException e) {
					UbiDebug.i(TAG, "ADM ERROR Class ADM does not exist.");
				}
				
				if( s_AmazonADMAvailable == true )
				{
					UbiDebug.i(TAG, "ADM Amazon ADM is Available. Start registration...");
					UbiPNAmazonIntentService.InitDeviceRegistrationToServer( s_hostActivity, registrationID, appVersion );					
				}
			}
		}
		
		
	}
	
	public void Deinitialise()
	{
		// State is cleared only when GCM was available. Otherwise the pending map and the ADM flag
		// are left as they are.
		if( s_GoogleGCMAvailable == true )
		{
			s_GoogleGCMAvailable = false;    
			s_kPendingNotifications.clear();
		}
	}
	
	/**
	 * Precondition: Initialise has set s_hostActivity. This shares the request-code counter in
	 * preferences and the pending map with SchedulePushNotification, under the same lock.
	 */
	public static void ScheduleLocalNotification( int AlertID, int delayInSeconds, String strSKU, String message, String alertAction)
	{
		synchronized(UbiNotification.class)
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( s_hostActivity );
			String settingsNotificationState = sharedPrefs.getString( "sharedPrefsNotificationsEnabled", "1" );
			int iNextNotificationRC = sharedPrefs.getInt( "sharedPrefsNotificationsNextRC", 0 );
			
			// Both the static flag and the stored setting must allow it, as when it is shown.
			if( s_settingsEnableNotifications == true && settingsNotificationState.compareTo( "0" ) != 0 )
			{
				UbiDebug.i(TAG, "GCM ScheduleLocalNotification " + strSKU + " in " + delayInSeconds + ". Alert: " + alertAction + "   Message: " + message );
				
				// The request code runs 1..99 and then wraps to 0. For example, a stored 98
				// becomes 99, and a stored 99 becomes 0. Persisting it gives each new alarm a code
				// different from the previous one, even across restarts.
				if( ++iNextNotificationRC >= 100 )
				{
					iNextNotificationRC = 0;
				}
				
				// Store the new RequestCode so it will be different from last
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putInt( "sharedPrefsNotificationsNextRC", iNextNotificationRC );
				editor.commit();
				
				Context context = s_hostActivity.getApplicationContext();
											
				Intent intent = UbiNotificationTypes.GetLocalNotificationIntent( s_hostActivity );
				intent.putExtra("id", AlertID );
				intent.putExtra("sku", strSKU );
				intent.putExtra("message", message );
				intent.putExtra("intentAction", UbiNotificationTypes.GetLocalNotificationIntentName( s_hostActivity ));
				intent.putExtra("alertAction", alertAction );
				// The type UbiNotificationReceiverService handles by showing a notification.
				intent.putExtra("notType", UbiConstants.ACTIVITY_RESULT_REQUESTCODE_CREATE_NOTIFICATION );
			
				
				// Get the time to wait for it to be fired
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis( System.currentTimeMillis() );
				// Fire time is now plus delayInSeconds, so a delay of 3600 fires one hour later.
				// RTC_WAKEUP wakes the device for it.
				cal.add(Calendar.SECOND, delayInSeconds );
				
				UbiDebug.i(TAG, "GCM ScheduleLocalNotification iNextNotificationRC: " +iNextNotificationRC);
				
				// Create the broadcast PendingIntent and schedule it
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, iNextNotificationRC, intent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Only the latest PendingIntent per SKU is remembered. Scheduling the same SKU
				// again replaces the map entry.
				alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	            
				// Store the pendingIntent
				s_kPendingNotifications.put( strSKU , pendingIntent );
			}
		}
	}
	
	/**
	 * Maps the known SKUs to ids 15..25 and any other SKU to 0. strSKU must be non-null.
	 */
	public static int ConvertToNotificationID( String strSKU )
	{
		int iID = 0;
		if( strSKU.compareTo("AllianceWarStarted") == 0) {iID = 15;}
		if( strSKU.compareTo("AllianceWarWon") == 0) {iID = 16;}
		if( strSKU.compareTo("AllianceWarLost") == 0) {iID = 17;}
		if( strSKU.compareTo("AllianceNewJoinRequests") == 0) {iID = 18;}
		if( strSKU.compareTo("AllianceNewMembers") == 0) {iID = 19;}
		if( strSKU.compareTo("AllianceNewAdmin") == 0) {iID = 20;}
		if( strSKU.compareTo("AllianceNewLeader") == 0) {iID = 21;}
		if( strSKU.compareTo("AllianceAskedForHelp") == 0) {iID = 22;}
		if( strSKU.compareTo("AllianceHelpDone") == 0) {iID = 23;}
		if( strSKU.compareTo("Attacked") == 0) {iID = 24;}
		if( strSKU.compareTo("Attacked3Times") == 0) {iID = 25;}
		return iID;
	}
	/**
	 * Same flow as ScheduleLocalNotification, but it uses the given context and adds
	 * pushNotificationsData. It draws from the same stored request-code sequence.
	 */
	public static void SchedulePushNotification( Context context, int AlertID, int delayInSeconds, String strSKU, String message, String alertAction, String bufferPushData)
	{
		synchronized(UbiNotification.class)
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( context );
			String settingsNotificationState = sharedPrefs.getString( "sharedPrefsNotificationsEnabled", "1" );
			int iNextNotificationRC = sharedPrefs.getInt( "sharedPrefsNotificationsNextRC", 0 );
			
			if( s_settingsEnableNotifications == true && settingsNotificationState.compareTo( "0" ) != 0 )
			{
				UbiDebug.i(TAG, "GCM SchedulePushNotification " + strSKU + " in " + delayInSeconds + ". Alert: " + alertAction + "   Message: " + message );				
				if( ++iNextNotificationRC >= 100 )
				{
					iNextNotificationRC = 0;
				}
				
				// Store the new RequestCode so it will be different from last
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putInt( "sharedPrefsNotificationsNextRC", iNextNotificationRC );
				editor.commit();
				
				Intent intent = UbiNotificationTypes.GetPushNotificationIntent( context );
				intent.putExtra("id", AlertID );
				intent.putExtra("sku", strSKU );
				intent.putExtra("message", message );
				intent.putExtra("intentAction", UbiNotificationTypes.GetPushNotificationIntentName( context ));
				intent.putExtra("alertAction", alertAction );
				intent.putExtra("pushNotificationsData", bufferPushData );
				intent.putExtra("notType", UbiConstants.ACTIVITY_RESULT_REQUESTCODE_CREATE_NOTIFICATION );		
				
				// Get the time to wait for it to be fired
				long when = System.currentTimeMillis() + delayInSeconds*1000;
				
				// Create the broadcast PendingIntent and schedule it
				int iUniqueNotificationID = iNextNotificationRC;
				// Fire time is now plus delayInSeconds * 1000 ms. For example, 60 gives 60000 ms.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, iUniqueNotificationID, intent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
	            
				// Store the pendingIntent
				s_kPendingNotifications.put( strSKU , pendingIntent );
			}
		}
	}
	
	/**
	 * Only alarms recorded in the static map can be cancelled here. An unknown SKU does nothing.
	 */
	public static void CancelScheduledLocalNotification( String strSKU )
	{
		UbiDebug.i(TAG, "GCM CancelScheduledLocalNotification: " + strSKU);
		if( s_kPendingNotifications.containsKey(strSKU) )
		{
			Context context = s_hostActivity.getApplicationContext();
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel( s_kPendingNotifications.get( strSKU ) );
			
			// Forget the pendingIntent
			RemovePendingNotification( strSKU );
		}
	}
	
	public static void RemovePendingNotification( String strSKU )
	{
		if( s_kPendingNotifications.containsKey(strSKU) )
		{
			s_kPendingNotifications.remove( strSKU );
		}
	}
		
	public static void CancelAllScheduledLocalNotifications( )
	{
		Context context = s_hostActivity.getApplicationContext();
		
		// Cancel alarm: a PendingIntent matches only with the same request code, so one is made
		// for each request code (0..99) the local notification broadcasts use
		AlarmManager alarmManager = (AlarmManager) s_hostActivity.getSystemService(Context.ALARM_SERVICE);
		for( int iRC = 0; iRC < 100; iRC++ )
			alarmManager.cancel(PendingIntent.getBroadcast(context, iRC, UbiNotificationTypes.GetLocalNotificationIntent(s_hostActivity), PendingIntent.FLAG_CANCEL_CURRENT));

		// Dismiss any existing notifications in pull down
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll dismisses every notification this app has shown, push ones included.
		notificationManager.cancelAll();
		
		// Forget the cancelled pendingIntents
		s_kPendingNotifications.clear();
	}
}
