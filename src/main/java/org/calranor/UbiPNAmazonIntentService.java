package org.calranor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UbiPNAmazonIntentService extends ADMMessageHandlerBase
{
    
    private static final String TAG = "UbiPNAmazonIntentService";

    /**
     * Edit INTENT_JSON_MESSAGE and INTENT_JSON_TIMEKEY values to match data
     * elements of your JSON message.
     */
    private static final String INTENT_JSON_MESSAGE = "message";
    private static final String INTENT_JSON_TIMEKEY = "timeStamp";
    private static final String INTENT_JSON_CONSOLIDATION = "collapse_key";
    
    private static final String REGISTER_ROUTE = "/register";
    private static final String UNREGISTER_ROUTE = "/unregister";

    private static ADM m_amazonCM = null;
    private static String m_amazonRegistrationID = null;
    
    /**
     * The platform instantiates the service through this public no-argument constructor.
     */
    public UbiPNAmazonIntentService()
    {
        super(UbiPNAmazonIntentService.class.getName());
    }
    
    public UbiPNAmazonIntentService(String className)
    {
        super(className);    
    }

    @Override
    protected void onMessage(Intent intent)
    {
        UbiDebug.i(TAG, "ADM UbiPNAmazonIntentService:onMessage");
        final Bundle extras = intent.getExtras();
        // A failed verification does not stop processing of the message.
        verifyMD5Checksum(extras);

        final String idConsolidation = intent.getExtras().getString("id");
        final String message = extras.getString(INTENT_JSON_MESSAGE);
        // Only the presence of the time stamp is checked.
        final String timeStamp = extras.getString(INTENT_JSON_TIMEKEY);

        // Missing fields are only logged. The notification is still generated, possibly with a
        // null message.
        if (message == null || timeStamp == null)
        {
            UbiDebug.i(TAG, "ADM SampleADMMessageHandler:onMessage "
                    + "Unable to extract message data."
                    + "Make sure that INTENT_JSON_MESSAGE and "
                    + "INTENT_JSON_TIMEKEY values match data elements "
                    + "of your JSON message");
        }

        String extrasInformations = null;
        if (extras != null)
        {
            // Builds a flat JSON object from every extra read as a string and quoted, for example
            // {"message":"Hi","id":"7"}. An empty bundle gives "{}". getString returns null for
            // non-string values, so those appear as "null".
            extrasInformations = "{";

            Iterator<String> keys = extras.keySet().iterator();
            while (keys.hasNext())
            {
                String key = keys.next();
                extrasInformations = extrasInformations + JSONObject.quote(key) + ":" + JSONObject.quote(String.valueOf(extras.getString(key)));

                if (keys.hasNext())
                    extrasInformations = extrasInformations + ",";
            }

            extrasInformations = extrasInformations + "}";
        }

        generateNotification(getApplicationContext(), idConsolidation, message, extrasInformations);
    }

    /**
     * Generates a notification with the message received
     * 
     * @param context
     *        The context of the application
     * @param idConsolidation
     *        The id of the message received
     * @param message
     *        The message to be shown in the notification
     * @param extrasInformations
     *        Some extra informations passed on the intent.
     */
    private static void generateNotification(Context context,
            String idConsolidation,
            String message,
            String extrasInformations)
    {
        // The notification ID is derived from the message's "id" extra.
        UbiNotification.SchedulePushNotification(context, UbiNotification.ConvertToNotificationID(idConsolidation), 0, idConsolidation, message, "alertAction", extrasInformations);
    }

    /**
     * Verifies the MD5 checksum.
     * 
     * @param extras
     *        Extras from the ADM message intent
     */
    private void verifyMD5Checksum(final Bundle extras)
    {

        Set<String> messageExtras = extras.keySet();
        Map<String, String> messageExtrasHashMap = new HashMap<String, String>();
        Iterator<String> iterator = messageExtras.iterator();

        while (iterator.hasNext())
        {
            final String key = iterator.next();
            // The checksum field cannot cover itself, and collapse_key is also left out. Every
            // other extra goes into the map that is hashed.
            if (key.equals("adm_message_md5") || key.equals("collapse_key"))
            {
                // ignore
            }
            else
            {
                messageExtrasHashMap.put(key, extras.getString(key));
            }
        }

        // Now calculate the md5 checksum of the message extras
        // received by this intent.
        String md5_checksum = new UbiPNAmazonMD5ChecksumCalculator().calculateChecksum(messageExtrasHashMap);

        UbiDebug.i(TAG, "ADM UbiPNAmazonIntentService:onMessage App md5: " + md5_checksum);
        final String ADMmd5 = extras.getString("adm_message_md5");
        UbiDebug.i(TAG, "ADM UbiPNAmazonIntentService:onMessage ADM md5: " + ADMmd5);

        // Both values are trimmed before comparing. A mismatch is only logged, and onMessage still
        // posts the notification.
        if (!ADMmd5.trim().equals(md5_checksum.trim()))
        {
            UbiDebug.i(TAG, "ADM UbiPNAmazonIntentService:onMessage MD5 checksum verification failure. Message received with errors");
        }
    }

    @Override
    protected void onRegistrationError(String error)
    {
        UbiDebug.i(TAG, "ADM UbiPNAmazonIntentService:onRegistrationError " + error);
    }

    @Override
    protected void onRegistered(String newRegistrationId)
    {
        UbiDebug.i(TAG, "ADM UbiPNAmazonIntentService:onRegistered");

        UbiDebug.i(TAG, "ADM " + newRegistrationId);

        // Storing the ID with the current version name lets getRegistrationId discard it later,
        // after an app update.
        final String appVersion = DeviceUtils.GetPackageVersionName();

        UbiDebug.i(TAG, "Device registered, registration ID = " + newRegistrationId + " version: " + appVersion);

        UbiNotification.storePushNotificationInfo(newRegistrationId, appVersion);
    }

    @Override
    protected void onUnregistered(String unregisteredRegistrationId)
    {
        UbiDebug.i(TAG, "ADM UbiPNAmazonIntentService:onUnregistered");
    }

    /**
     * HTTP request to a remote server message.
     * 
     * @param urlString
     *        The url of the server.
     */
    private static void sendHttpRequest(final Context context, final String urlString)
    {
        UbiDebug.i(TAG, "ADM Sending http request " + urlString);

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                String line;
                HttpURLConnection urlConnection = null;

                try
                {

                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // A server that does not answer within 20 s fails the request, so it cannot
                    // hold the serial AsyncTask thread. The response is only logged, and the
                    // finally block disconnects even after an exception.
                    urlConnection.setConnectTimeout(20000);
                    urlConnection.setReadTimeout(20000);

                    urlConnection.connect();

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((line = bufferedReader.readLine()) != null)
                    {
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                    UbiDebug.i(TAG, "ADM " + stringBuilder.toString());
                }
                catch (MalformedURLException e)
                {
                    UbiDebug.i(TAG, "ADM " + e.getMessage());
                }
                catch (ProtocolException e)
                {
                    UbiDebug.i(TAG, "ADM " + e.getMessage());
                }
                catch (IOException e)
                {
                    UbiDebug.i(TAG, "ADM " + e.getMessage());
                }
                finally
                {
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }

                return null;
            }

        }.execute();
    }

    /**
     * Registers this application instance to the 3rd-party server for
     * receiving notifications.
     * 
     * @param context
     *        This application's context.
     * @param registrationId
     *        This application's registration ID to be used to send the message
     *        to target device.
     */
    public static void registerAppInstance(final Context context,
            final String registrationId)
    {
        // Send the REGISTRATION_REQUEST TO 3rd Party Server!
        UbiDebug.i(TAG, "ADM Sending registration id to 3rd party server " + registrationId);

        final String serverURL = UbiNotificationTypes.GetServerURL();
        UbiDebug.i(TAG, "ADM " + serverURL);

        // The ID is URL-encoded, giving <server>/register?device=<id>.
        sendHttpRequest(context, serverURL + REGISTER_ROUTE + "?" + "device" + "=" + Uri.encode(registrationId));
    }

    /**
     * Unregisters this application instance from the 3rd-party server.
     * 
     * @param context
     *        This application's context.
     * @param unRegistrationId
     *        This application's unregistration ID to be used to send the message
     *        to target device.
     */
    public static void unregisterAppInstance(final Context context,
            final String unRegistrationId)
    {
        // Send the UNREGISTRATION_REQUEST TO 3rd Party Server!
        UbiDebug.i(TAG, "ADM Sending unregistration id to 3rd party server " + unRegistrationId);

        final String serverURL = UbiNotificationTypes.GetServerURL();
        UbiDebug.i(TAG, "ADM " + serverURL);

        sendHttpRequest(context, serverURL + UNREGISTER_ROUTE + "?" + "device" + "=" + Uri.encode(unRegistrationId));
    }

    /**
     * Get the registration ID if there is any. If it is not found or the app's
     * version changed, it will return an empty string.
     * 
     * @param context
     *        The context.
     * @return Registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String getRegistrationId(final Context context, final String curRegistrationID, final String prestoredVersion)
    {
        String registrationId = curRegistrationID;

        // Both arguments must be non-null. An empty ID, or any difference in the version string
        // including a downgrade, yields "".
        if (registrationId.isEmpty())
        {
            UbiDebug.i(TAG, "Registration not found.");
            registrationId = "";
        }
        else
        {
            String appVersion = prestoredVersion;
            String curAppVersion = DeviceUtils.GetPackageVersionName();
            // Check if app was updated; if so, it must clear registration ID
            // since the existing registration ID is not guaranteed to work with
            // the new app version.
            if (appVersion.compareTo(curAppVersion) != 0)
            {
                UbiDebug.i(TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    public static void InitDeviceRegistrationToServer(Activity activity, String curRegistrationID, String prestoredVersion)
    {
        m_amazonCM = new ADM(activity);
        
        // The result is kept in a static field, and registration starts whether or not it is
        // empty.
        m_amazonRegistrationID = getRegistrationId(activity, curRegistrationID, prestoredVersion);

        // On devices without ADM support, no registration starts and onRegistered is never called.
        if (m_amazonCM.isSupported())
        {
            // here we start the reg process so we will get an id
            m_amazonCM.startRegister();
            // we will get a registration id eventually, see push notification
            // registration callback above
        }
    }
    
    public static void InitDeviceUnregistrationToServer(Activity activity)
    {

        // Does nothing unless InitDeviceRegistrationToServer created the ADM object in this
        // process and the device still holds a registration. onUnregistered only logs.
        if (m_amazonCM != null && m_amazonCM.isSupported() )
        {
            if( m_amazonCM.getRegistrationId() != null)
                m_amazonCM.startUnregister();
        }
    }

    /**
     * Names this service class as the handler that ADM intents received here are passed to.
     */
    public static class UbiPNAmazonReceiver extends ADMMessageReceiver {
        public UbiPNAmazonReceiver() {
            super(UbiPNAmazonIntentService.class);
        }
    }
}
