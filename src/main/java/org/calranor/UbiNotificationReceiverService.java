/*
 * Turns a "notType" start intent into one of three actions on a worker thread. When a notification
 * is pressed it opens the launcher activity, and when one is dismissed it wipes the stored
 * messages. For a fired alarm it calls native code if the app process is running, and posts a
 * system notification when the app is not running or the game is paused. Per-id counts and texts
 * live in default SharedPreferences under "sharedPrefsNotificationsType"+id as "count|message".
 * Posting reads all of them to build the combined text, while pressing or deleting resets them.
 * The pressed and delete PendingIntents it attaches carry "notType" values that select those
 * branches on later starts.
 */
package org.calranor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Started with an Intent whose "notType" extra selects the action: pressed, deleted or show
 * (UbiConstants' PRESSED, DELETE and CREATE notification request codes). Each start runs the
 * task on its own thread, which stops the service at the end.
 */
@SuppressLint("DefaultLocale")
public class UbiNotificationReceiverService extends Service {
	private final static String TAG = "UbiNotificationReceiverService";
	// Each start's task gets that start's intent, null when the system restarts the sticky service.
	private Runnable CreateRunnableTask( final Intent startIntent ) { return new Runnable() {
		@Override
		public void run() {
			Bundle bundle = startIntent != null ? startIntent.getExtras() : null;
			// Without an intent or extras nothing is handled, but stopSelf still runs.
			if(bundle != null) {
				PackageManager pm = getPackageManager();
				Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
				// The launcher activity class is loaded by name from the package's launch intent;
				// if it cannot be loaded, nothing below is handled.
				ComponentName compName = launchIntent.getComponent();
				Class<?> c = null;
				try {
					c = Class.forName( compName.getClassName() );
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if( c != null )
				{
					// getInt returns 0 when "notType" is absent.
					int notificationType = bundle.getInt("notType", 0 );
					if( notificationType == UbiConstants.ACTIVITY_RESULT_REQUESTCODE_PRESSED_NOTIFICATION )
					{
						int id = bundle.getInt("id");
						String intentName = bundle.getString("intentAction");
						UbiDebug.i(TAG, "notification PRESSED: " + id);
						
						// Pressing resets every stored message, so the next posted notification
						// counts from 1 again.
						ClearAllNotificationMessages();
		
						Intent intent = new Intent(UbiNotificationReceiverService.this, c );
						// CLEAR_TOP with SINGLE_TOP brings an existing launcher activity forward
						// instead of stacking a new one. The id travels in an extra whose key is
						// the received "intentAction" string, the pressed action name set when the
						// notification was built.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra(intentName, id);
						
						// The activity is started by creating a one-shot PendingIntent with
						// request code 0 and sending it at once, with the same intent passed as
						// fill-in.
						PendingIntent pendingIntent = PendingIntent.getActivity(UbiNotificationReceiverService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
						try {
							pendingIntent.send( UbiNotificationReceiverService.this, 0, intent );
						} 
						catch (PendingIntent.CanceledException e) {
							UbiDebug.i(TAG, "GCM pendingIntent cancelled: " + e);
						}
					}
					else if( notificationType == UbiConstants.ACTIVITY_RESULT_REQUESTCODE_DELETE_NOTIFICATION )
					{
						UbiDebug.i(TAG, "notification CANCELLED: " + bundle.getInt("id") );
						// Dismissing only resets stored counts and messages; nothing is launched.
						ClearAllNotificationMessages();
					}
					else if( notificationType == UbiConstants.ACTIVITY_RESULT_REQUESTCODE_CREATE_NOTIFICATION )
					{
						String appName = getString(R.string.app_name);
						String message = "";
		
						int id = bundle.getInt("id");
						String strSku = bundle.getString("sku");
						message = bundle.getString("message");
						String intentName = bundle.getString("intentAction");
						
						UbiDebug.i(TAG, "id: " + id );
						UbiDebug.i(TAG, "strSku: " + strSku );
						UbiDebug.i(TAG, "message: " + message );				
						UbiDebug.i(TAG, "intentAction: " + intentName );
							
						// appRunning means the app's process is listed and not at service
						// importance; gamePaused means it is at foreground importance. A
						// foreground process gives true and true, so the callback gets state 0. A
						// listed process at another non-service importance gives true and false,
						// so state 1.
						boolean gamePaused = false;
						boolean appRunning = false;
						try 
						{
							PackageInfo packageInfo = pm.getPackageInfo(UbiNotificationReceiverService.this.getPackageName(), 0);
							ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					    	if (am != null )
					    	{
					    	    List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
					    	    // Only the first process whose name matches the app's process name
					    	    // is examined; the loop breaks after it.
					    	    for (int i = 0; i < procInfos.size(); i++) 
					    	    {
					    	        if (procInfos.get(i).processName.equals(packageInfo.applicationInfo.processName)) 
					    	        {
					    	        	appRunning = true;
					    	        	if( procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE )
					    	        	{
					    	        		appRunning = false;
					    	        	}
									    if( procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND )
									    {
									    	gamePaused = true;
									    }
					    	        	break;
					    	        }
					    	    }
					    	}
						} 
						catch (PackageManager.NameNotFoundException e1) 
						{
							e1.printStackTrace();
						} 
						
						// Native callbacks run only when the process counts as running. Which one
						// runs is chosen by comparing "intentAction" with the local and push
						// action names, and the push callback gets an empty image name.
						if(appRunning)
						{
				    		if( intentName.equals( UbiNotificationTypes.GetLocalNotificationIntentName( UbiNotificationReceiverService.this ) ) )
				    		{							    			
				    			UbiNotification.LocalNotificationCallback( strSku, gamePaused ? 0 : 1);
				    		}
				    		else if( intentName.equals( UbiNotificationTypes.GetPushNotificationIntentName( UbiNotificationReceiverService.this ) ) )
				    		{
				    			UbiNotification.PushNotificationCallback("", gamePaused ? 0 : 1);		
				    		}
						}

						// A running, unpaused game gets only the callback. A system notification
						// is posted when the app is not running, or when
						// UbiNativeActivity.s_gamePaused is set.
						if( appRunning == false || ( appRunning == true && UbiNativeActivity.s_gamePaused == true ))
						{
							// Locks the service instance, the same lock
							// ClearAllNotificationMessages takes, so a press or delete on another
							// start's thread cannot reset the counts between this read and write.
							synchronized(UbiNotificationReceiverService.this)
							{
								SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( UbiNotificationReceiverService.this );
								String settingsNotifications = sharedPrefs.getString( "sharedPrefsNotificationsEnabled", "1" );
								
								// Here both the static flag and the stored setting must allow it,
								// as when it was scheduled.
								if( UbiNotification.s_settingsEnableNotifications == true && settingsNotifications.compareTo("0") != 0 )
								{
									// The default "0" yields one token, count 0. For example, a
									// stored "2|Base attacked" gives count 2, which becomes 3 and
									// is saved with the new message, so only the latest message
									// per id is kept.
									String strMessageTokens = sharedPrefs.getString( "sharedPrefsNotificationsType"+id, "0" );
									
									StringTokenizer tokens = new StringTokenizer( strMessageTokens, "|" );
									int numberOfNotifications = 0;
									if( tokens.countTokens() > 0 )
									{
										numberOfNotifications = Integer.parseInt( tokens.nextToken() );
									}
									numberOfNotifications++;
									
									UbiDebug.i(TAG, "notification numberOfNotifications: " + numberOfNotifications);
		
									// Store the message
									SharedPreferences.Editor editor = sharedPrefs.edit();
									editor.putString( "sharedPrefsNotificationsType"+id, CreateTokensForNotification( numberOfNotifications, message ) );
									editor.commit();
									
									// Drawables are looked up by name at run time; getIdentifier
									// returns 0 when no drawable has that name.
									int iPushIconID = UbiNotificationReceiverService.this.getResources().getIdentifier("ic_launcher", "drawable", UbiNotificationReceiverService.this.getPackageName());							
									final int iSmallIcon = UbiNotificationReceiverService.this.getResources().getIdentifier("push_notifications", "drawable", UbiNotificationReceiverService.this.getPackageName());
									Bitmap iconLarge = BitmapFactory.decodeResource( UbiNotificationReceiverService.this.getResources(), iPushIconID); 
									
									// Fill in notification values
									NotificationCompat.Builder builder = new NotificationCompat.Builder( UbiNotificationReceiverService.this )
										.setDefaults( Notification.DEFAULT_SOUND )
										.setContentTitle( appName )
										.setContentText( message )
										.setLargeIcon( iconLarge )
										.setSmallIcon( iSmallIcon ) 
										.setWhen( System.currentTimeMillis() );
									
									// This per-id count is overwritten below by the number of ids
									// holding a message whenever more than one does. For example,
									// ids 22 and 24 with one message each give number 2, whatever
									// their counts.
									if( numberOfNotifications > 1 )
									{
										builder.setNumber(numberOfNotifications);
									}
									
									// Setup the notifications message list for normal and expanded notification bar
									String contentMessages = "";
									// With one stored message contentMessages stays empty, so the
									// big-text style is used only when at least two ids hold
									// messages, with one "- message" line each.
									Vector <String>allMessages = GetAllNotificationMessages();
									if( allMessages.size() > 1)
									{
										builder.setNumber( allMessages.size() );							
										for( int i = 0; i < allMessages.size(); i ++ )
											contentMessages = contentMessages + allMessages.get(i) + "\n";
									}
									if( contentMessages.length() > 0 )
									{
										NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
										bigTextStyle.bigText( contentMessages );
										
										builder.setStyle(bigTextStyle); 
									}
									
									// After build get the Notification object for more info
									Notification notification = builder.build();
									
									// Close notification after pressed
									notification.flags |= Notification.FLAG_AUTO_CANCEL;
									
									notification.defaults |= Notification.DEFAULT_SOUND;
									
									// Create the PendingIntent
									Intent returnApp = UbiNotificationTypes.GetPressedNotificationIntent( UbiNotificationReceiverService.this );
									// "notType" PRESSED makes a start with this intent run the
									// pressed branch for this id.
									returnApp.putExtra("notType", UbiConstants.ACTIVITY_RESULT_REQUESTCODE_PRESSED_NOTIFICATION );
									returnApp.putExtra("id", id );
									returnApp.putExtra("intentAction", UbiNotificationTypes.GetPressedNotificationIntentName( UbiNotificationReceiverService.this ));
									
									// The fixed pressed and delete request codes differ from the 0..99
									// alarm codes. The receiver reads the type from "notType". The
									// extras of an unsent one are updated to the latest message's.
									PendingIntent pIntent = PendingIntent.getBroadcast(UbiNotificationReceiverService.this, UbiConstants.ACTIVITY_RESULT_REQUESTCODE_PRESSED_NOTIFICATION, returnApp, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
									notification.contentIntent = pIntent;
									
									// Create a PendingIntent for when notification is removed
									Intent deleteNotificationIntent = UbiNotificationTypes.GetDeletelNotificationIntent( UbiNotificationReceiverService.this );
									deleteNotificationIntent.putExtra("notType", UbiConstants.ACTIVITY_RESULT_REQUESTCODE_DELETE_NOTIFICATION );
									deleteNotificationIntent.putExtra("id", id );
									
									PendingIntent pIntentCancelled = PendingIntent.getBroadcast(UbiNotificationReceiverService.this, UbiConstants.ACTIVITY_RESULT_REQUESTCODE_DELETE_NOTIFICATION, deleteNotificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
									notification.deleteIntent = pIntentCancelled;
									
									// Show the notification
									NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
									// Every notification uses the same id, so each one replaces the
									// previous. Earlier messages survive only in the combined
									// text.
									notificationManager.notify( UbiConstants.ACTIVITY_RESULT_REQUESTCODE_CREATE_NOTIFICATION, notification);
								}
								else
								{
									// Notifications are disabled, drop the pending one
									UbiNotification.RemovePendingNotification( strSku );
								}
							}
						}
					}
				}
			}
			// Runs on every path, including when nothing was handled, so each start ends by asking
			// the service to stop.
			stopSelf();
		}
	}; }
	/**
	 * Transactions go straight to the default Binder handling, so binding clients get a plain
	 * Binder.
	 */
	private final IBinder m_binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		UbiDebug.d(TAG, "onBind: [intent=" + intent.toString() + "]");
		return m_binder;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On a sticky restart the intent is null; concatenation prints "null" here rather than
		// failing.
		UbiDebug.d(TAG, "GCM onStartCommand: [intent=" + intent + "; flags=" + flags + "; startId=" + startId + "]");

		// The work runs off the main thread, on this start's intent.
		new Thread(null, CreateRunnableTask( intent ), TAG).start();

		// START_STICKY has the system recreate the service after it is killed, and such a restart
		// passes a null intent, which the task skips.
		return START_STICKY;
	}
	
	/**
	 * Builds the stored "count|message" form: (3, "Hi") gives "3|Hi", and (0, "") gives "0|".
	 */
	private String CreateTokensForNotification( int iNumber, String strMessage )
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append( "" );
		strBuf.append( iNumber );
		strBuf.append( "|" );
		strBuf.append( strMessage );
		return strBuf.toString();
	}
	
	/**
	 * Scans ids 0 through s_iTotalNotifications inclusive, 26 keys with the default 25. "0|"
	 * tokenizes to the single token "0", so cleared entries add nothing. A null message was stored
	 * by StringBuffer.append as the text "null", which is skipped.
	 */
	private Vector<String> GetAllNotificationMessages()
	{
		Vector <String> allMessages = new Vector<String>();
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
		for( int i = 0; i <= UbiNotification.s_iTotalNotifications; i++ )
		{
			String strMessageTokens = sharedPrefs.getString( "sharedPrefsNotificationsType"+i, "0" );
	
			StringTokenizer tokens = new StringTokenizer( strMessageTokens, "|" );
			if( tokens.countTokens() > 0 )
			{
				int iNumberOfNotifications = Integer.parseInt( tokens.nextToken() );
				if( iNumberOfNotifications > 0 && tokens.hasMoreTokens() )
				{
					String strMessage = tokens.nextToken();
					if( strMessage != null && strMessage.length() > 0 && strMessage.compareTo("null") != 0 )
					{
						allMessages.add( "- " + strMessage );
					}
				}
			}
		}
		return allMessages;
	}
	/**
	 * Resets every id in the same range to "0|" in one commit.
	 */
	private void ClearAllNotificationMessages()
	{
		synchronized(this)
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
			SharedPreferences.Editor editor = sharedPrefs.edit();
			for( int i = 0; i <= UbiNotification.s_iTotalNotifications; i++ )
			{
				editor.putString( "sharedPrefsNotificationsType"+i, CreateTokensForNotification( 0, ""));
			}
			editor.commit();
		}
	}
}
