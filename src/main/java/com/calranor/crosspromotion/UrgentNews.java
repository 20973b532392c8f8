package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Urgent News is the component which is used for handling the urgent news. It
 * has the implementation of the downloading images and JSON format data for the
 * Urgent News.<br>
 * 
 * Here client application just needs to set the URL and the minimum update
 * duration this will start downloading the information from the server as soon
 * as it is available on the server and demonstrate the dialog to the client
 * every time.<br>
 * 
 * This will use SharedPreferenceFile to store some of the information related
 * to the state of ads.
 */

public class UrgentNews extends NewsManagerBase
{
    private static final String TAG = "UrgentNews"; // TAG for logging in the
                                                    // adb console.
    
    // Shared file related information
    private static final String PREFS_NAME = "UrgentNewsPrefFile";
    private static final String PREFS_ID_ISLAUNCHED = "UrgentNews_isLaunched";
    private static final String PREFS_ID_IS_SUCCESS = "UrgentNews_isSuccess";
    private static final String PREFS_ID_ADS_ID = "UrgentNews_adsID";
    
    private static final String PREFS_ID_COUNTER = "UrgentNews_Counter";
    
    private static UrgentNews mObjUrgentNews = null; // Stores static object of
                                                     // the urgent news as it is
                                                     // a singleton class.
    private DownloadManager mDThread; // reference for the DownloadManager for
                                      // downloading the information from the
                                      // server on urgent news.
    
    private String mURL; // stores the URL of the server
    
    private long mUpdateInterval; // stores the minimum duration of the update
                                  // delay.
    
    private Timer mTimer; // timer fetching the news every update interval.
    
    
    /**
     * Set the URL of the server from which will be downloading the JSON format
     * file.
     * 
     * @param strURL
     *            string containing the server URL.
     */
    public void setURL(String strURL)
    {
        mURL = strURL;
    }
    
    /**
     * Sets the minimum update interval. The news will be fetched from the
     * server after every specified interval.
     * 
     * @param interval
     *            minimum update duration in seconds.
     */
    public void setMinimumUpdateIntervalSeconds(long interval)
    {
        mUpdateInterval = interval;
    }
    
    /**
     * Constructor declared to have a Singleton class pattern.
     * 
     * @param context
     * @param packageName
     */
    private UrgentNews(Context context, String packageName)
    {
        super(context, packageName);
    }
    
    public static void createInstance(Context context, String packageName)
    {
        // to clean the final static instance of UrgentNews before creating new
        // instance on activity recreation
        // such as orientation change.
        if( null != mObjUrgentNews )
        {
            if( null != mObjUrgentNews.mTimer )
            {
                mObjUrgentNews.mTimer.cancel();
            }
            mObjUrgentNews = null;
        }
        mObjUrgentNews = new UrgentNews(context, packageName);
    }
    
    /**
     * Starts downloading of the content from the server
     */
    void fetchNewsFromServer()
    {
        if( null == mDThread || !mDThread.isAlive() )
        {
            Log.d(TAG, "fetchNewsFromServer started");
            try
            {
                SharedPreferences settingsFileSP = context.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
                boolean isLastDownloadSuccess = settingsFileSP.getBoolean(
                        PREFS_ID_IS_SUCCESS, false);
                String strSDPrefIds = settingsFileSP.getString(PREFS_ID_ADS_ID,
                        "-1");
                
                if( isLastDownloadSuccess )
                {
                    mDThread = new DownloadManager(mURL, packageName,
                            "urgentNews.json", this, strSDPrefIds);
                }
                else
                {
                    // this case will only occurs when the downloading is not
                    // successfully completed earlier as a result of some error
                    // or the first case.
                    mDThread = new DownloadManager(mURL, packageName,
                            "urgentNews.json", this, "-1");
                }
                
                mDThread.setUrgentNewsDownloader(true);
                mDThread.start();
            }
            catch( Exception e )
            {
                Log.d(TAG, "fetchNewsFromServer exception " + e.getMessage());
            }
            Log.d(TAG, "fetchNewsFromServer end");
            
        }
        else
        {
            Log.d(TAG, "fetchNewsFromServer returning");
        }
        
    }
    
    /**
     * Gets static reference of the UrgentNews object, this will be used by the
     * client to show UrgentNews on the screen.
     * 
     * @return : reference of the UrgentNews.
     */
    public static UrgentNews getInstance()
    {
        if( mObjUrgentNews == null )
        {
            Log.e(TAG,
                    "Urgent News Instance is not created Call create instance first ");
        }
        return mObjUrgentNews;
    }
    
    /**
     * Starts the UrgentNews operation. It starts the timer for downloading of
     * content from the server periodically.
     */
    public void startComponent()
    {
        Log.e(TAG, "UrgentNews started");
        if( isMemoryCriteriaSatisfied(context) && mObjUrgentNews != null )
        {
            // to start the UI related stuff in main thread.
            ( (Activity)( context ) ).runOnUiThread(new Runnable()
            {
                
                long updateInterval = mUpdateInterval;
                
                public void run()
                {
                    
                    if( 0 != updateInterval )
                    {
                        if( null != mTimer )
                        {
                            mTimer.cancel();
                        }
                        mTimer = new Timer();
                        // schedules the timer and the timerTask will be invoked
                        // to fetch the update
                        // from the server.
                        mTimer.schedule(new TimerTask()
                        {
                            public void run()
                            {
                                fetchNewsFromServer();
                            }
                        }, 0, updateInterval * 1000);
                    }
                }
            });
        }
    }
    
    /**
     * This function returns the boolean value based on whether it is possible
     * to launch the urgentNews dialog for the user or not.
     * 
     * @return : whether it is possible to launch the urgent news dialog for
     *         user.
     */
    boolean canLaunchUrgentNews()
    {
        boolean result = false;
        final int DEFAULT_LAUNCHES_UNTIL_VIEW = 0;
        SharedPreferences settingsFileSP = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        
        boolean isAlreadyLaunched = settingsFileSP.getBoolean(
                PREFS_ID_ISLAUNCHED, false);
        if( isAlreadyLaunched )
        {
            Log.e(TAG, "canLaunchUrgentNews isAlreadyLaunched");
        }
        else
        {
            // Default Value
            int launchesUntilView = DEFAULT_LAUNCHES_UNTIL_VIEW;
            m_counter = settingsFileSP.getInt(PREFS_ID_COUNTER, 0);
            
            // Read JSON to obtain the launchesUntilView value.
            try
            {
                String strDirPath = Environment
                        .getExternalStorageDirectory().toString()
                        + "/Android/data/" + this.packageName;
                File file = new File(strDirPath, "urgentNews.json");
                StringBuilder text = new StringBuilder();
                if( file.exists() )
                {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    for (String line = ""; ( line = br.readLine() ) != null;)
                    {
                        text.append(line);
                    }
                    br.close();
                    
                    String strData = new String(text);
                    JSONArray jArray = new JSONArray(strData);
                    
                    JSONObject jsObj = jArray.getJSONObject(0);
                    launchesUntilView = jsObj.getInt("launchesUntilView");
                }
            }
            catch( Exception ex )
            {
                Log.e(TAG,
                        "Error while checking can launch counter parameter."
                                + ex.getMessage());
            }
            m_counter++;
            if( launchesUntilView != 0 && m_counter < launchesUntilView )
            {
                result = false;
            }
            else
            {
                result = true;
            }
            
            SharedPreferences.Editor edtPrefs = settingsFileSP.edit();
            edtPrefs.putInt(PREFS_ID_COUNTER, m_counter);
            if( result )
            {
                m_counter = 0;
            }
            edtPrefs.commit();
            
        }
        
        return result;
    }
    
    /**
     * Shows the ad to the user if their is any new ad available on the server
     * with the current internet connection.
     * 
     * @return true if dialog is shown false if the dialog is note shown.
     */
    public boolean showUrgentNewsDialog()
    {
        boolean shown = false;
        if( canLaunchUrgentNews() == true )
        {
            if( mDThread != null )
            {
                if( !mDThread.isAlive() )
                {
                    m_counter++;
                    if( dataTrackingListener != null )
                    {
                        dataTrackingListener
                                .onLogEvent("CrossPromotion : UrgentNews shown");
                    }
                    ( (Activity)( context ) ).runOnUiThread(new Runnable()
                    {
                        
                        String launchPackageName = packageName;
                        
                        public void run()
                        {
                            SharedPreferences sharedPrefs = context
                                    .getSharedPreferences(PREFS_NAME,
                                            Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putBoolean(PREFS_ID_ISLAUNCHED, true);
                            editor.commit();
                            Intent i = new Intent(context,
                                    UrgentNewsActivity.class);
                            i.putExtra("packageName", launchPackageName);
                            ( (Activity)( context ) ).startActivity(i);
                            
                        }
                    });
                    
                    shown = true;
                }
            }
        }
        
        return shown;
    }
    
    /**
     * Callback to this class when the downloading of the complete contents and
     * ads are completed. This will store the information in the shared
     * PreferenceFile for Image availability, date and active ad ids.
     * 
     * @param isComplete
     *            true if downloading successful false in the case of failed
     *            downloading.
     * @param ids
     *            vector of the ad IDs which is downloaded successfully while
     *            downloading.
     */
    void downloadingCompleted(boolean isComplete, Vector<Integer> ids)
    {
        boolean isDownloadSuccessful = isComplete;
        String strAdsId = "";
        for (int i = 0, size = ids.size(); i < size; i++)
        {
            if( i != 0 )
            {
                strAdsId = strAdsId + ",";
            }
            strAdsId = strAdsId + ids.elementAt(i);
        }
        // Code to write in the sharedFile
        SharedPreferences settingsFileSP = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        String strPrevSDPrefAdsId = settingsFileSP.getString(PREFS_ID_ADS_ID,
                "");
        if( !strPrevSDPrefAdsId.equalsIgnoreCase(strAdsId) )
        {
            SharedPreferences.Editor settingsFileSPEditor = settingsFileSP.edit();
            settingsFileSPEditor.putBoolean(PREFS_ID_IS_SUCCESS,
                    isDownloadSuccessful);
            settingsFileSPEditor.putString(PREFS_ID_ADS_ID, strAdsId);
            settingsFileSPEditor.putInt(PREFS_ID_COUNTER, 0);
            if( isDownloadSuccessful )
            {
                settingsFileSPEditor.putBoolean(PREFS_ID_ISLAUNCHED, false);
            }
            settingsFileSPEditor.commit();
        }
    }
}
