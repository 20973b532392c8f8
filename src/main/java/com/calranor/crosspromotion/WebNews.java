package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * WebNews component of the Cross promotion module has the functionality
 * to load html pages in html view.
 */
public class WebNews extends NewsManagerBase
{
    private static final String TAG = "WebNews"; // TAG for logging in the adb
                                                 // console.
    // Shared file related information
    private static final String PREFS_NAME = "WebNewsPrefFile";
    private static final String PREFS_ID_ADS_ID = "WebNews_ID"; // ID associated
                                                                 // with the URL
                                                                 // on the
                                                                 // server.

    private WebView mWebView; // web view Object for showing the web page.
    private String mURL; // web news URL to be used to fetch the web news from
                         // the server.
    private long mUpdateInterval; // update interval after which wen page should
                                  // be checked for update.
    private Timer mTimer; // timer reloading the web page every update interval.
                                  
    private boolean mHasNewWebNews; // whether the new web news then it can be
                                    // updated on to the UI.
    
    private boolean mIsNewsAvailable;
    
    private int mCurAdOnServer;

    /*
     * Static reference of the WebNews class required for singleton class
     * property.
     */
    private static WebNews mObjWebNews = null;

    /**
     * gets boolean value True if the web news is avaible on the server False if
     * the web news is not available to update on the UI.
     * 
     * @return : boolean value depending upon the web news is available.
     */
    public boolean isNewsAvailable()
    {
        return mIsNewsAvailable;
    }

    /**
     * Gets the boolean variable which is retrieved from the server, whether the
     * web news is updated. The update is dependent upon the ID stored at the
     * server for the URL and the ID on the web news server.
     * 
     * @return true if a web news not yet shown is available.
     */
    public boolean hasNewWebNews()
    {
        return mHasNewWebNews;
    }

    /**
     * Sets the URL for web news
     * 
     * @param strURL
     *            string object for the webNews URL.
     */
    public void setURL(String strURL)
    {
        mURL = strURL;
    }

    /**
     * Sets the minimum update interval for download information from the
     * server.
     * 
     * @param interval
     *            : specifies the duration in seconds for every update.
     */
    public void setMinimumUpdateIntervalSeconds(long interval)
    {
        mUpdateInterval = interval;
    }

    /**
     * WebNews class is singleton class so constructor is made private
     * 
     * @param context
     *            : context of the application used for creating UI activity.
     * @param strPackageName
     *            : package name of the application used for storing file into
     *            external storage.
     */
    private WebNews(Context context, String strPackageName)
    {
        super(context, strPackageName);
        // Get SharedpreferenceFileInfo.
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        int nPrevID = sharedPrefs.getInt(PREFS_ID_ADS_ID, -1);
        if (nPrevID == -1)
        {
            mHasNewWebNews = true;
        }
        else
        {
            mHasNewWebNews = false;
        }
        mIsNewsAvailable = false;
        mCurAdOnServer = -1;
    }

    /*
     * Needs to be called to initialize WebNews before getInstance is used.
     * 
     */
    public static void createInstance(Context context, String strPackageName)
    {
        // to clean the final static instance of WebNews before creating new
        // instance on activity recreation
        // such as orientation change.
        if (null != mObjWebNews)
        {
            if (null != mObjWebNews.mTimer)
            {
                mObjWebNews.mTimer.cancel();
            }
            mObjWebNews = null;
        }
        mObjWebNews = new WebNews(context, strPackageName);
    }

    /**
     * creates a web view object which will be used for loading html content
     * from the server and the content will be hidden and mechanism to be
     * developed to check for it.
     */
    private void createWebView()
    {
        try
        {
            // web view for showing the web news and checking for update.
            mWebView = new WebView(context);

            mWebView.getSettings().setJavaScriptEnabled(true);
            /*
             * this is needed to allow call back from the JS for version
             * information.
             */
            mWebView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public boolean onJsPrompt(WebView view, String url,
                        String message, String defaultValue,
                        JsPromptResult result)
                {
                    if ("MY_JS".equals(message))
                    {
                        try
                        {
                            receiveVersionFromJs(defaultValue);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "exception " + e.getMessage());
                        }
                        finally
                        {
                            result.confirm();
                        }
                        return true;
                    }
                    return super.onJsPrompt(view, url, message, defaultValue,
                            result);
                }
            });

            mWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    Log.v(TAG, "onPageFinished");
                    view.loadUrl("javascript:prompt('MY_JS', document.getElementById('version').innerHTML);");
                }

                @Override
                public void onPageStarted(WebView view, String url,
                        Bitmap favicon)
                {
                    Log.v(TAG, "onPageStarted ");
                    mIsNewsAvailable = true; // page is being downloaded
                }
            });
        }
        catch (Exception e)
        {
            Log.e(TAG, "exception " + e.getMessage());
        }
    }

    /**
     * Fetches the content from the server to show as a web news and then will
     * make sure that which ID has been served as web news to the user.
     */
    void fetchNewsFromServer()
    {
        Log.d(TAG, "fetchNewsFromServer started");
        ((Activity)(context)).runOnUiThread(new Runnable()
        {
            String url = mURL;
            
            public void run()
            {
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Call back from the WebView to Update the local datastructure for updating
     * mirror ID for the web URL. If the ID differs from the last shown one,
     * a new web news is flagged as available.
     * 
     * @param strWebViewId
     *            : value of the ID updated on the server.
     */
    public void receiveVersionFromJs(String strWebViewId)
    {
        Log.v(TAG, "receiveVersionFromJs " + strWebViewId);

        int nCurId = Integer.parseInt(strWebViewId);
        mCurAdOnServer = nCurId;
        SharedPreferences sharedPrefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int nPrevID = sharedPrefs.getInt(PREFS_ID_ADS_ID, -1);
        if (nPrevID != nCurId)
        {
            // New web news available
            mHasNewWebNews = true;
        }
    }

    /**
     * get the reference to the singleton class object. If the class object is
     * already created then it will return the static reference to the class
     * object. Synchronization is not required here as it is just to create the
     * class object.
     * 
     * @return : Gets the reference to the singleton class object.
     */
    public static WebNews getInstance()
    {
        if (mObjWebNews == null)
        {
            Log.e(TAG, "Web News Instance is not created. : ");
        }
        return mObjWebNews;
    }

    /**
     * Starts webNews by creating a web view and scheduling a timer for web News
     * from the url. This code runs on the UI thread, to schedule exection of
     * the timer on the periodic basis.
     */
    public void startComponent()
    {
        if (isMemoryCriteriaSatisfied(this.context) && mObjWebNews != null)
        {
            Log.v(TAG, "WebNews Started");
            // while app starts : create Web view and schedule timer to go to
            // UI thread
            ((Activity)(context)).runOnUiThread(new Runnable()
            {

                long updateInterval = mUpdateInterval;

                public void run()
                {

                    createWebView();
                    // schedule timer to fetch news from server

                    if (0 != updateInterval)
                    {
                        if (null != mTimer)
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
     * Shows the web ad dialog to the user for the application. The basic
     * requirement for showing the web news to the user is that the news is
     * available (page downloaded).
     */
    public void showWebNewsDialog()
    {
        Log.v(TAG, "showWebNewsDialog");

        if (mIsNewsAvailable == true)
        {
            m_counter++;
            if (dataTrackingListener != null)
            {
                dataTrackingListener
                        .onLogEvent("CrossPromotion : WebNews shown");
            }
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(PREFS_ID_ADS_ID, mCurAdOnServer);
            editor.commit();
            // open new activity
            Intent i = new Intent(context, WebNewsActivity.class);
            i.putExtra("URL", mURL);
            context.startActivity(i);
            Log.v(TAG, "Started WebNewsActivity Intent");

            mHasNewWebNews = false;
        }
    }

    // when every ad is downloaded. Here, this method is not implemented and no
    // downloading will be done for WebNews.
    @Override
    void downloadingCompleted(boolean isComplete, Vector<Integer> ids) {
        
    }
    
}
