package com.calranor.crosspromotion;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.util.Vector;

/**
 * Base class for the Urgent News and Web News
 * 
 */
abstract class NewsManagerBase
{
    protected Context context;
    protected DataTrackingListener dataTrackingListener;
    protected String packageName;
    protected int m_counter = 0;
    private static final String TAG = "NewsManagerBase";
    
    /**
     * Constructor
     * 
     * @param context
     *            Reference to the current context for the application
     * @param packageName
     *            package name which is used to store ad in the external
     *            storage.
     */
    NewsManagerBase( Context context, String packageName )
    {
        Log.v( TAG, "-----------fetchNewsFromServer-NewsManagerBase");

        this.context = context;
        this.packageName = packageName;
    }
    
    /**
     * Sets a callback to the module to dispatch important tracking events.
     * the use of this lister is subject to user approval and can be legally
     * sensible to it.
     * @param listener the listener from the client that will log event to its database of choice.
     */
    public void setDataTrackingListener(DataTrackingListener listener)
    {
        dataTrackingListener = listener;
    }
    
    /**
     * Returns data tracking listener.
     * @return the listener set by the client, or null if none was set.
     */
    public DataTrackingListener getDataTrackingListener()
    {
        return dataTrackingListener;
    }
    
    /**
     * This function should fetch the news from the server and store the status
     * in the SDPreference
     */
    abstract void fetchNewsFromServer();
    
    /**
     * Calls back after the downloading of the content is complete
     * 
     * @param isComplete
     *            whether the download succeeded
     * @param ids
     *            ids of the downloaded ads
     */
    abstract void downloadingCompleted( boolean isComplete, Vector<Integer> ids );
    
    /**
     *  Get Available Internal storage space.
     * @return Bytes of available storage, or -1 on failure.
     */
    public static long getInternalAvailableSpace()
    {
        long availableSpace = -1L;
        try
        {
            StatFs stat;
            stat = new StatFs( Environment.getDataDirectory().getPath() );
            
            stat.restat( Environment.getDataDirectory().getPath() );
            availableSpace = (long)stat.getAvailableBlocks()
                    * stat.getBlockSize();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        
        return availableSpace;
    }
    
    /** Threshold Size in MB, Used in the case of Internal storage */
    public static final long THRESHOLD_AVAILABLE_MBYTES = 5;
    
    /**
     * This functions check for the memory criteria for the download of urgent
     * news assets. The device must not be in a low memory state and the
     * available internal storage must be at least 5 MB.
     * 
     * @return true if the memory criteria is satisfied for download
     */
    public static boolean isMemoryCriteriaSatisfied(Context context)
    {
        ActivityManager activityManager = (ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        if(memoryInfo.lowMemory)
            return false;
        boolean isEnoughMemory = true;
        long actualIntAvailableSpace = getInternalAvailableSpace()/1024/1024;
        
        if( actualIntAvailableSpace < THRESHOLD_AVAILABLE_MBYTES )
            isEnoughMemory = false;
        
        
        return isEnoughMemory;
    }
}
