/*
 * Builds the action strings, and Intents carrying them, for the local, push, pressed and delete
 * notification flows, each prefixed with the context's package name so that different apps'
 * actions differ. Scheduling code and the receiver service compare "intentAction" extras against
 * these names.
 */
package org.calranor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

@TargetApi(9)
public class UbiNotificationTypes {
	private final static String TAG = "UbiNotificationTypes";
	
	public final static int APP_RUNNING = 0;
	public final static int APP_MINIMISED = 1;
	public final static int APP_RESTARTED = 2;
	
	/**
	 * Maps an action name back to a fresh Intent for the local or push flow; any other name,
	 * including the pressed and delete names, returns null.
	 */
	public static Intent GetNotificationIntentFromComponentName( Context context, String compName )
	{
		Intent intent = null;
		if( compName.equals( UbiNotificationTypes.GetLocalNotificationIntentName( context ) ) )
		{
			intent = UbiNotificationTypes.GetLocalNotificationIntent( context );
		}
		else if( compName.equals( UbiNotificationTypes.GetPushNotificationIntentName( context ) ) )
		{
			intent = UbiNotificationTypes.GetPushNotificationIntent( context );
		}
		return intent;
	}
	
	public static String GetLocalNotificationIntentName( Context context ) { return context.getPackageName() + ".intent.action.LOCAL_NOTIFICATION"; }
	public static String GetPushNotificationIntentName( Context context ) { return context.getPackageName() + ".intent.action.PUSH_NOTIFICATION"; }
	public static String GetPressedNotificationIntentName( Context context ) { return context.getPackageName() + ".intent.action.PRESSED_NOTIFICATION"; }
	public static String GetDeletelNotificationIntentName( Context context ) { return context.getPackageName() + ".intent.action.DELETE_NOTIFICATION"; }
	
	/**
	 * Each call returns a new Intent with only its action set; callers add the extras.
	 */
	public static Intent GetLocalNotificationIntent( Context context ) { return new Intent( GetLocalNotificationIntentName( context ) ); }
	public static Intent GetPressedNotificationIntent( Context context ) { return new Intent( GetPressedNotificationIntentName( context ) ); }
	public static Intent GetDeletelNotificationIntent( Context context ) { return new Intent( GetDeletelNotificationIntentName( context ) ); }
	public static Intent GetPushNotificationIntent( Context context ) { return new Intent( GetPushNotificationIntentName( context ) ); }
	
	public static String GetServerURL()
	{
		return UbiNetworkClient.getServerURL();
	}
}
