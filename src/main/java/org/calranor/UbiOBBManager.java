/*
 * Checks for the app's expansion (OBB) files and downloads any that are missing through the Google
 * Play downloader library, reporting state and progress to native code. Initialise captures the
 * host activity. SetPublicKey and AddExpansionFile configure the download, and then
 * CheckForExpansionFiles checks the disk and starts the download service if needed. A client stub
 * created on the UI thread connects to that service, and onServiceConnected wires a proxy back so
 * that service callbacks reach the native setters. The file list, host activity and dialog flag
 * are static, so all instances share them.
 */
package org.calranor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.Vector;

// OBB file downloader and manager
public class UbiOBBManager implements IDownloaderClient, UbiNativeActivity.ActivityEventsListener {
    
    private static final String TAG = "UbiOBBManager";       
    
    static {
		// Runs once when the class loads, so the native library must already be loaded or this
		// call throws UnsatisfiedLinkError.
		onNativeInit(UbiOBBManager.class);
	}
    
    /**
     * Must run before CheckForExpansionFiles, which dereferences s_hostActivity. The mask
     * subscribes only to start and stop events, the two cases onHandleActivityEvent acts on.
     */
    public void Initialise()
    {
    	// Save in the case we get Paused / Resumed without running out of scope and losing the activity (application suspend case)
    	s_hostActivity = UbiNativeActivity.s_gameActivity;
    	UbiNativeActivity.RegisterEventsListener(this, UbiNativeActivity.ACTIVITY_EVENT_START | UbiNativeActivity.ACTIVITY_EVENT_STOP);
    }
    public void Deinitialise()
    {
    	UbiNativeActivity.UnregisterEventsListener(this);
    }
    
    @Override
	public boolean onHandleActivityEvent(int eventType, Activity activity, Intent data, int requestCode, int resultCode)
    {
    	UbiDebug.i(TAG, "eventType : " + eventType + " - activity : " + activity + " - data : " + data + " - requestCode : " + requestCode + " - resultCode : " + resultCode);
    	
    	switch(eventType)
    	{
    		case UbiNativeActivity.ACTIVITY_EVENT_START:
    			// While the cellular dialog is flagged, start and stop leave the stub's connection
    			// as it is. A null stub means none was created yet, or it was cleared after
    			// completion or failure.
    			if (!mWifiDialogShown && mDownloaderClientStub != null)
    			{
    				mDownloaderClientStub.connect(s_hostActivity);
    			}
    			break;
    		case UbiNativeActivity.ACTIVITY_EVENT_STOP:
				if (!mWifiDialogShown && mDownloaderClientStub != null) 
				{
					mDownloaderClientStub.disconnect(s_hostActivity);
				}
    			break;
        }
        
        // Let native activity handle the function
    	return false;
    }
    
    /**
     * The key goes into a static field of the downloader service class, so set it before
     * CheckForExpansionFiles starts that service.
     */
    public void SetPublicKey(String final_pub_key)
    {
    	UbiDebug.i(TAG, "OBB PUBLIC KEY: " + final_pub_key);
    	UbiOBBDownloaderService.BASE64_PUBLIC_KEY = final_pub_key;
    }
    /**
     * For example, calls with (3, 1000) and then (4, 200) register main version 3 and patch
     * version 4, and any third call is dropped. Because sizes arrive as int, files above
     * 2,147,483,647 bytes cannot be described.
     */
    public void AddExpansionFile(int version, int fileSize)
    {
    	// At most a main and a patch expansion file
    	if ( xAPKS.size() < 2 )
    	{
			boolean isMain = (xAPKS.size() == 0);
			xAPKS.add( new XAPKFile(isMain, version, fileSize) );
    	}
    }
    
    /**
     * Returns true only when every registered file exists under its library-derived name with
     * exactly the expected size. If no files are registered, the loop is empty and it returns
     * true.
     */
    boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(s_hostActivity, xf.mIsMain, xf.mFileVersion);
            UbiDebug.i(TAG, "expansionFilesDelivered check for: " + fileName);
            if (!Helpers.doesFileExist(s_hostActivity, fileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }
    
    /**
     * The stub is requested first so that callbacks can arrive. DOWNLOADING is reported before the
     * service is asked to start, and it is reset to NOT_STARTED if the library says no download is
     * needed.
     */
    public void CheckForExpansionFiles() {                  
    	
    	initializeDownloadUI();
    	
        if (!expansionFilesDelivered()) {
        	UbiDebug.i(TAG, "OBB CheckForExpansionFiles NOT delivered.");
        	
        	setDownloadState(UBI_OBB_MANAGER_STATE_DOWNLOADING);
        	
            try {
                Intent launchIntent = s_hostActivity.getIntent();
                // Tapping the notification reopens this activity class. NEW_TASK with CLEAR_TOP
                // brings an existing instance forward rather than stacking a new one, and copying
                // the launch action and categories makes the intent match the original launch.
                Intent intentToLaunchThisActivityFromNotification = new Intent(s_hostActivity, s_hostActivity.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }
                
                // Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(s_hostActivity, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(s_hostActivity, pendingIntent, UbiOBBDownloaderService.class);
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                	initializeDownloadUI();
                	return;
                }
                // No download runs, and the files are still missing
                setDownloadState(UBI_OBB_MANAGER_STATE_NOT_STARTED);
            } catch (PackageManager.NameNotFoundException e) {
            	UbiDebug.i(TAG, "OBB: Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        } else {
        	setDownloadState(UBI_OBB_MANAGER_STATE_DOWNLOADED);
        }
        
    }
    
    /**
     * Creates the stub with this object as the IDownloaderClient and connects it to the host
     * activity. That connection later triggers onServiceConnected.
     */
    private void initializeDownloadUI() {
        if (mDownloaderClientStub == null) {
        	final UbiOBBManager downloaderClient = this;
        	s_hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Stub creation is posted to the UI thread, so the field may still be null
                    // when initializeDownloadUI returns, and a second call may post again.
                    if (mDownloaderClientStub != null)
                        return;
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(downloaderClient, UbiOBBDownloaderService.class);
                    mDownloaderClientStub.connect(s_hostActivity);
                }
            });
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
    	UbiDebug.i(TAG, "CheckForExpansionFiles onServiceConnected");
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Handing the stub's messenger to the service lets the service send state and progress
        // callbacks to this object.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
    	UbiDebug.i(TAG, "CheckForExpansionFiles onDownloadStateChanged: " + newState);
    	
    	switch(newState)
    	{
	    	case STATE_IDLE:
				break;
			case STATE_FETCHING_URL:
				break;
			case STATE_CONNECTING:
				break;
			case STATE_DOWNLOADING:
				break;
			case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				// Only ProceedWithCellularConnection clears the flag, so the native dialog appears
				// once per wait for the user's choice, whichever cellular state is reported.
				if(!mWifiDialogShown)
				{
					 showWifiDialog();
					 mWifiDialogShown = true;
				}
				break;
			case STATE_PAUSED_NETWORK_SETUP_FAILURE:
				break;
			case STATE_PAUSED_NETWORK_UNAVAILABLE:
			break;
			case STATE_COMPLETED:
				// Disconnecting and clearing the stub ends the client session. Start and stop
				// events then do nothing, and a later CheckForExpansionFiles builds a new stub.
				if (mDownloaderClientStub != null)
					mDownloaderClientStub.disconnect(s_hostActivity);
				mDownloaderClientStub = null;
				setDownloadState(UBI_OBB_MANAGER_STATE_DOWNLOADED);
				break;
			case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				if(!mWifiDialogShown)
				{
					 showWifiDialog();
					 mWifiDialogShown = true;
				}
				break;
			case STATE_PAUSED_WIFI_DISABLED:
			case STATE_PAUSED_NEED_WIFI:
				break;
			case STATE_PAUSED_ROAMING:
				break;
			case STATE_PAUSED_SDCARD_UNAVAILABLE:
				break;
			case STATE_PAUSED_BY_REQUEST:
				break;
			case STATE_FAILED_SDCARD_FULL:
				break;
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_UNLICENSED:
            	// Every failure state reports NOT_STARTED: no download runs and the files are not
            	// there. The stub is disconnected and cleared, so a later CheckForExpansionFiles
            	// creates a new one.
            	if (mDownloaderClientStub != null)
            		mDownloaderClientStub.disconnect(s_hostActivity);
            	mDownloaderClientStub = null;
            	setDownloadState(UBI_OBB_MANAGER_STATE_NOT_STARTED);
            	break;
    	}
    }
    
    /**
     * Relies on mRemoteService having been set by onServiceConnected. It allows cellular
     * downloads, resumes the paused download, and clears the flag so that a later cellular pause
     * can show the dialog again.
     */
    public void ProceedWithCellularConnection(){
    	mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
    	mRemoteService.requestContinueDownload(); 
    	mWifiDialogShown = false;
    }
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
    	// DownloadProgressInfo holds long counters; this divides in float. For example, 999 of
    	// 1000 bytes gives 99.9, and a total of 0 (not known yet) gives 0.
    	float progressUpdated = progress.mOverallTotal == 0 ? 0 : progress.mOverallProgress*100f / progress.mOverallTotal;
    	setDownloadProgress(progressUpdated);
    }
    
    /**
     * Immutable description of one expansion file: mIsMain selects the main or patch file name,
     * and mFileSize is the exact size that expansionFilesDelivered expects.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
    
    private static final String LOG_TAG = "LVLDownloader";

    // Vector of all expansion files
    private static Vector<XAPKFile> xAPKS = new Vector<XAPKFile>();
    
    // Flag to indicate that the wifi dialog is being displayed
    private static boolean mWifiDialogShown = false;
    
    private static final float SMOOTHING_FACTOR = .005f;
    
    /**
     * Set only by Initialise and kept static so it survives pause and resume; every Activity use
     * in this class reads it.
     */
    private static Activity s_hostActivity = null;
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
    
    // Native Functions
    private static native void onNativeInit(Class<?> cls);
    /**
     * This class sends NOT_STARTED when files are missing and no download runs, DOWNLOADING once a
     * download is needed, and DOWNLOADED when the files are present or a download completes.
     */
    private static native void setDownloadState(int val);
    private static native void setDownloadProgress(float val);
    private static native void showWifiDialog();
    
    // Constant
    private static final int UBI_OBB_MANAGER_STATE_NOT_STARTED = 0;
    private static final int UBI_OBB_MANAGER_STATE_CHECKING = 1;
    private static final int UBI_OBB_MANAGER_STATE_DOWNLOADING = 2;
    private static final int UBI_OBB_MANAGER_STATE_DOWNLOADED = 3;
    private static final int UBI_OBB_MANAGER_STATE_VERIFYING = 4;
    private static final int UBI_OBB_MANAGER_STATE_READY = 5;

}
