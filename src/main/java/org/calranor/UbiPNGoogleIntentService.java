/*
 * Turns incoming Google Cloud Messaging intents into local notifications, and registers the device
 * with GCM. For a data message, it reads the "id" and "message" extras and builds a JSON string
 * from all extras. It hands these to UbiNotification only when both id and message are non-empty.
 * InitDeviceRegistrationToServer checks the saved registration against the current app version,
 * stores the GCM instance and sender ID in static fields, and then starts a background task that
 * registers with GCM and saves the new ID with the version. The server helpers post a form body
 * with the registration ID to m_googleAPIServerURL plus "/register" or "/unregister", and
 * registration retries with a growing delay.
 */
package org.calranor;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class UbiPNGoogleIntentService extends IntentService{

    private static final String TAG = "UbiPNGoogleIntentService";
    /**
     * Base retry delay in milliseconds; registerDeviceToServer adds 0 to 999 random milliseconds
     * to it before the first sleep.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

	/**
	 * Upper bound on POST attempts in registerDeviceToServer, counting the first try.
	 */
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Holds the running registration task; onPostExecute sets it back to null when the task ends.
	 */
	private static AsyncTask<Void, Void, Void> m_PNRegisterToServerTask = null;
	private static GoogleCloudMessaging m_googleCM = null;
	private static String m_googleAPIAppID = null;
	private static String m_googleAPIServerURL = null;
	private static String m_googleRegistrationID = null;
	
	public UbiPNGoogleIntentService() {
		super("UbiPNGoogleIntentService");
	}

	/**
	 * Sets the static sender ID shared by every instance and by the static registration methods,
	 * and also passes it to IntentService as the worker thread name.
	 */
	public UbiPNGoogleIntentService(String appID) {
		super(appID);
		
		UbiDebug.i(TAG, "GCM: UbiPNGoogleIntentService constructor");
		
		m_googleAPIAppID = appID;
	}
	
	/**
	 * Matches the exact runtime class, so only String, Integer, Float and Boolean are converted.
	 * Null or any other type, for example a Long of 5, gives "", which the caller treats the same
	 * as a missing value.
	 */
	private String ConvertObjectToString(Object value)
	{
		if(value != null)
		{
			if(value.getClass() == String.class)
			{
				return (String)value;
			}
			else if(value.getClass() == Integer.class || value.getClass() == Integer.TYPE)
			{
				return Integer.toString((Integer)value);
			}
			else if(value.getClass() == Float.class || value.getClass() == Float.TYPE)
			{
				return Float.toString((Float)value);
			}
			else if(value.getClass() == Boolean.class || value.getClass() == Boolean.TYPE)
			{
				return ((Boolean)value) ? "true" : "false";
			}

		}

		return "";
	}
	
	//receive message
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// When GCM receives a message, it calls this preselected function
		// The input intent contains information about the received message
		
		UbiDebug.i(TAG, "GCM: UbiPNGoogleIntentService onHandleIntent");
			
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging googleCM = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = googleCM.getMessageType(intent);
        
        if (!extras.isEmpty()) // has effect of unparcelling Bundle
        {
            // Send-error and deleted events are ignored; only a plain data message goes on to
            // build a notification.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	// Do Nothing
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	// Do Nothing
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	
            	UbiDebug.i(TAG, "GCM Received message: " + intent.getExtras().toString());
            	
            	Object objectID  = intent.getExtras().get("id");
            	Object objectMessage =intent.getExtras().get("message");
            	// A missing "id" or "message" extra becomes "", and that blocks the notification
            	// further down.
            	String notification_id = ConvertObjectToString(objectID);
            	String notification_message = ConvertObjectToString(objectMessage);
            	String notification_jsonstring = "";
            	
            	
            	// Take all extras and create the Notification JSON string
            	if (intent.getExtras() != null)
            	{
        			// create json string
            		String constructed_JSON_string = "{";
            		
        			// loop through all extras
        			Set<String> keys = extras.keySet();
        			// Keys come out in the Bundle's key-set order, and keys and values are quoted as
        			// JSON strings. For example, extras id=7 and message=Hi produce
        			// {"id":"7","message":"Hi"}.
        			Iterator<String> it = keys.iterator();
        			while (it.hasNext()){
        			    String key = it.next();
        			    
        			    // json format: "key":"value"
        			    constructed_JSON_string += JSONObject.quote(key) + ":";
        			    // Unsupported value types are written as empty strings, so a Long extra
        			    // still appears, for example as "count":"".
        			    String value_temp =  ConvertObjectToString(extras.get(key));
        			    constructed_JSON_string +=  JSONObject.quote(value_temp);
        			    
        			    // if not last, just append comma for next element
        			    if (it.hasNext()){
        			    	constructed_JSON_string +=  ",";
        			    }
        			}
        			
        			// terminate json string
        			constructed_JSON_string +=  "}";
        			
        			notification_jsonstring = constructed_JSON_string;
            	}
            	
            	// Only notify when both id and message are present
            	if ((notification_id.length() > 0) && (notification_message.length() > 0))
            	{
            		// Generate the Push Notification in the notification panel
            		generateNotification(this, notification_id, notification_message, notification_jsonstring);
            	}
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Returns the saved ID, or "" when nothing was saved or it was saved under a different app
	 * version. For example, saved "1.2" with current "1.3" gives "". Both strings must be
	 * non-null, because isEmpty and compareTo are called on them.
	 */
	private static String getRegistrationId(Context context, String registrationFromShared, String versionFromShared)
	{
		String registrationID = registrationFromShared;
		
		if (registrationFromShared.isEmpty()) 
    	{
    		UbiDebug.i(TAG, "Registration not found.");
    		// Invalidate the registration
    		registrationID = "";
    	}
		else if(versionFromShared.compareTo(DeviceUtils.GetPackageVersionName()) != 0)
		{
			// Invalidate the registration
			registrationID = "";
			UbiDebug.i(TAG, "App version changed.");
		}
	    
	    return registrationID;
	}
	
	/**
	 * The AsyncTask is created and started from runOnUiThread, so it is built on the UI thread as
	 * AsyncTask requires, whatever thread the caller is on.
	 */
	private static void registerInBackground(final Activity activity) {
		
	    activity.runOnUiThread(new Runnable()
        {
            @Override
			public void run()
            {	
        	    m_PNRegisterToServerTask = new AsyncTask<Void, Void, Void>() {
        	        @Override
        	        protected Void doInBackground(Void... params) 
        	        {
	        	        try {
	        	            // Creates the GCM instance here if InitDeviceRegistrationToServer has
	        	            // not already set it.
	        	            if (m_googleCM == null) {
	        	                m_googleCM = GoogleCloudMessaging.getInstance(activity);
	        	            }
	        	            // register blocks on the network, which is why it runs in
	        	            // doInBackground. Its result replaces the static ID for every user of
	        	            // this class.
	        	            m_googleRegistrationID = m_googleCM.register(m_googleAPIAppID);
	        	            
							String currentVersion = DeviceUtils.GetPackageVersionName();
							
							// Log successfully registration 
							UbiDebug.i(TAG, "Device registered, registration ID = " + m_googleRegistrationID + " version: " +  currentVersion);
	        	            
	        	            // Save the registration ID - no need to register again.
							UbiNotification.storePushNotificationInfo(m_googleRegistrationID, currentVersion);
	        	        } 
	        	        catch (IOException ex) 
	        	        {
	        	            // register threw before the assignment, so m_googleRegistrationID and
	        	            // the stored info keep their earlier values.
	        	            UbiDebug.i(TAG, "GCM registering failed.");
	        	        }

						return null;
        	        }

        	        @Override
        	        protected void onPostExecute(Void result) {
        	        	m_PNRegisterToServerTask = null;
        	        }
        	    };
        	    m_PNRegisterToServerTask.execute(null, null, null);
            }
        });
    }
	    
	/**
	 * Returns true on the first successful POST, after marking the device registered through
	 * GCMRegistrar. The backoff starts at 2000 to 2999 ms and doubles after each failed try. For
	 * example, a start of 2500 gives sleeps of 2500, 5000, 10000 and 20000 ms before attempts 2 to
	 * 5.
	 */
	private static boolean registerDeviceToServer(Context context, String registrationID)
	{
		UbiDebug.i(TAG, "GCM registering device (regId = " + registrationID + ")");
		
		String serverUrl= m_googleAPIServerURL + "/register";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", registrationID);
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
			
		for (int attemptID = 1; attemptID <= MAX_ATTEMPTS; attemptID++)
		{
			UbiDebug.i(TAG, "GCM Registering Device to Server Attempt #" + attemptID + " to register");
			try
			{
				UbiDebug.i(TAG, "GCM Trying (attempt " + attemptID + "/" + MAX_ATTEMPTS + ") to register device on Server.");
				postToServer(serverUrl, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				UbiDebug.i(TAG, "GCM From Server: successfully added device!");
				return true;
			}
			catch (IOException e)
			{
				UbiDebug.i(TAG, "GCM Failed to register on attempt " + attemptID + " : " + e.getMessage());
				
				// Leaving the loop here skips a useless sleep after the last attempt.
				if (attemptID == MAX_ATTEMPTS)
				{
					break;
				}
	
				try
				{
					UbiDebug.i(TAG, "GCM Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				}
				catch (InterruptedException e1)
				{
					// Interrupted: stop retrying.
					UbiDebug.i(TAG, "GCM Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag that Thread.sleep cleared, so code further up
					// the call chain can still see the interruption.
					Thread.currentThread().interrupt();
					return false;
				}
				
				// increase backoff exponentially
				backoff *= 2;
			}
		}
	
		UbiDebug.i(TAG, "GCM Could not register device on Demo Server after " + MAX_ATTEMPTS + " attempts.");
		return false;
	}
	
	/**
	 * Makes a single attempt with no retry. The registered-on-server flag is cleared only when the
	 * POST succeeds, and a failure is only logged.
	 */
	private static void unregisterDeviceFromServer(Context context, String registrationId)
	{
		UbiDebug.i(TAG, "GCM unregistering device (regId = " +  registrationId + ")");
		String serverUrl = m_googleAPIServerURL + "/unregister";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", registrationId);
		
		try
		{
			postToServer(serverUrl, params);
			GCMRegistrar.setRegisteredOnServer(context, false);
			UbiDebug.i(TAG, "GCM From Server: successfully removed device!");
		}
		catch (IOException e)
		{
			UbiDebug.i(TAG, "GCM Could not unregister device on Server: " + e.getMessage());
		}
	}
	
	/**
	 * Joins the params as key=value pairs separated by '&', in the map's iteration order; for
	 * example {regId=abc} gives "regId=abc". Any status other than 200 becomes an IOException,
	 * which drives the caller's retry. A malformed URL is thrown as an unchecked
	 * IllegalArgumentException, which the callers' IOException handlers do not catch.
	 */
	private static void postToServer(String endpoint, Map<String, String> params) throws IOException
	{
		URL url;
		try
		{
			url = new URL(endpoint);
		}
		catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext())
		{
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
			if (iterator.hasNext())
			{
				bodyBuilder.append('&');
			}
		}
		
		String body = bodyBuilder.toString();
		
		Log.v(TAG, "Posting '" + body + "' to " + url);
		
		byte[] bytes = body.getBytes();
		
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming needs the exact byte count in advance, which is why the body
			// is turned into bytes first.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			
			// post the request
			
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			
			// handle the response
			
			int status = conn.getResponseCode();
			if (status != 200)
			{
				
				throw new IOException("Post failed with error code " + status);
			}
			
		}
		finally
		{
			// Disconnecting in finally frees the connection both on success and when a non-200
			// status throws.
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	
	/**
	 * The sender ID must be set before registerInBackground, because the background task reads
	 * m_googleAPIAppID when it calls register.
	 */
	public static void InitDeviceRegistrationToServer(Activity activity, String devRegID, String appVersion)
	{
    	m_googleCM = GoogleCloudMessaging.getInstance(activity);
        m_googleRegistrationID = getRegistrationId(activity, devRegID, appVersion);
        m_googleAPIAppID = activity.getResources().getString(R.string.app_google_id);
        
        UbiPNGoogleIntentService.registerInBackground(activity);
	}
	
	/**
	 * Maps the string ID to an int through UbiNotification and passes the extras JSON as the
	 * custom parameters. The 0 and "alertAction" arguments are fixed.
	 */
	private static void generateNotification(Context context, String aNotificationID, String aAlert, String aCustomParams) 
	{
		int notificationID = UbiNotification.ConvertToNotificationID(aNotificationID);
		UbiNotification.SchedulePushNotification(context,  notificationID, 0, aNotificationID, aAlert, "alertAction", aCustomParams);
	}
}
