/*
 * Downloads a promotion JSON feed on a background thread, parses it into ad IDs and image URLs,
 * and saves the feed and its images under the app's external-storage data folder. The constructor
 * keeps the first previously saved ad ID. downloadData fetches the feed and passes it to
 * parseUrgentNews or parseInfoBadge, depending on which flag was set before start. It writes the
 * file and images only when isNewContentOnServer reports a different first ID. When run ends, the
 * owning NewsManagerBase receives the success flag and the parsed ID vector through
 * downloadingCompleted.
 */
package com.calranor.crosspromotion;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DownloadManager extends Thread {
	
    /**
     * Used for both the connect and the read timeout, in milliseconds, so each blocking phase of a
     * request can wait up to 20 seconds.
     */
    private static final int		CONNECTION_TIMEOUT = 20000;
	private static final String		TAG = "DownloadManager";
    
	String 						mDownloadUrl	   = null;
    String 						mPackageName 	   = null;
    String 						mStrOutputFile 	   = null;
    String 						mStrCurSavedAdsIDs = null;
    /**
     * First ID from the saved list, or -1 when none is saved; isNewContentOnServer compares it
     * with the server's first ID.
     */
    int    						mCurSavedAdId	   = -1;
    Vector<Integer> 			mVecAdsID 		   = null;
    Vector<String>  			mVecStrImgs 	   = null;
    
    NewsManagerBase 			mNewsmanager = null;
    
    
    /**
     * Selects the parser in downloadData, with urgent news checked first if both flags are set;
     * they are read on the worker thread, so set them before start().
     */
    boolean						mIsInfoBadgeDownloader = false;
    boolean						mIsUrgentNewsDownloader= false;
    
    public boolean isUrgentNewsDownloader(){
    	return mIsUrgentNewsDownloader;
    }
    
    public void setUrgentNewsDownloader(boolean isUrgentNewsDownloader){
    	mIsUrgentNewsDownloader	= isUrgentNewsDownloader;
    }
    
    public boolean isInfoBadgeDownloader(){
    	return mIsInfoBadgeDownloader;
    }
    
    public void setInfoBadgeDownloader(boolean isInfoBadgeDownloader){
    	mIsInfoBadgeDownloader	= isInfoBadgeDownloader;
    }
    
    public DownloadManager(String downloadUrl,String packageName,String outputFile,NewsManagerBase newsmanager,String curSavedAdsIDs) {
    	mDownloadUrl = downloadUrl;
    	mPackageName = packageName;
    	mStrOutputFile = outputFile;
    	mNewsmanager = newsmanager;
    	mStrCurSavedAdsIDs = curSavedAdsIDs;
    	mVecAdsID = new Vector<Integer>();
    	mVecStrImgs = new Vector<String>();
    	
		mCurSavedAdId = -1;
    	
		// Only the first ID of the comma-separated list matters: "12,15" yields 12, "" yields -1,
		// and a null list leaves -1. A non-numeric first item makes parseInt throw from the
		// constructor.
		if(mStrCurSavedAdsIDs != null) {
			int index = mStrCurSavedAdsIDs.indexOf(',');
			String adId ;
			if(index != -1) {
				adId = mStrCurSavedAdsIDs.substring(0, index);
			} else {
				adId 		= mStrCurSavedAdsIDs;
			}
			
			adId       = adId.equalsIgnoreCase("") ? "-1": adId;
			mCurSavedAdId = Integer.parseInt(adId);
		}
    }
    
    @Override
    public void run() {
    	// The callback runs on this worker thread, not the UI thread, and it receives the ID
    	// vector even when the download failed.
    	boolean isSuccess = downloadData();
    	mNewsmanager.downloadingCompleted(isSuccess,mVecAdsID);
    	Log.d(TAG, "DownloadManager Run() isSuccess = "+isSuccess);
    }
    
     
	
    public boolean downloadData() {
    	boolean isSuccess 				= true;
    	InputStream input 				= null;
    	OutputStream output 			= null;
    	
        try {
            // This is the same folder downloadImage uses, so the feed and its images sit side by
            // side.
            String rootDir  = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + mPackageName;
            String fileName = mStrOutputFile;
            
            File folder = new File(rootDir);
            folder.mkdirs();
        	Log.d(TAG, "DownloadManager URL " + mDownloadUrl);
            
            URL url = new URL(mDownloadUrl);
            URLConnection conection = url.openConnection();
            conection.setConnectTimeout(CONNECTION_TIMEOUT);
            conection.setReadTimeout(CONNECTION_TIMEOUT);
            conection.connect();
            input = new BufferedInputStream(conection.getInputStream());
            // The whole response is buffered in memory because the parsers need the full text, and
            // the bytes are written to disk only after parsing decides the content is new.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte chunk[] = new byte[1024];
            int count;
            while ((count = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            byte data[] = buffer.toByteArray();
            int datalength  = data.length;
            
            input.close(); 
            
            File outFile = new File(rootDir,fileName);
    		// With neither flag set, isSuccess stays true and no IDs are parsed, so
    		// isNewContentOnServer returns true and the raw response is saved with no images.
    		if(isUrgentNewsDownloader()){
    			isSuccess = parseUrgentNews(data);
    		} else if(isInfoBadgeDownloader()){
    			isSuccess = parseInfoBadge(data);
    		}
    		   
            // A parse failure or an unchanged first ID leaves the previously saved file and images
            // untouched. Images are fetched one by one, and the loop stops at the first failed
            // image.
            if(isNewContentOnServer() && isSuccess){
                output = new FileOutputStream(outFile); 
                output.write(data, 0, datalength);   
                output.flush();
                output.close();
                int size = mVecStrImgs.size();
                for(int i= 0;i<size;++i) {
            	    if(downloadImage(mVecStrImgs.elementAt(i)) == false) {
            		    isSuccess = false;
            		    break;
            	    }
                }
                
    		}
        } catch (Exception e) {
        	Log.e(TAG,  "Exception:"+e);
            isSuccess = false;
            onFailed();
        } finally {
            // A failure while closing also marks the whole download as failed.
            try {
            	if(output != null){
            		output.close();
            	} 
            	
            	if(input  != null){
            		input.close();
            	}
            } catch (Exception e) {
            	Log.e(TAG,  "Close Exception:"+e);
                isSuccess = false;
                onFailed();
            }
        }
    	
		return isSuccess;
    }
    
    

    /**
     * Expects a JSON array whose objects each carry an integer "id" and a string "adImage". Bad
     * JSON or a missing key returns false, but entries parsed before the failure stay in both
     * vectors.
     */
    public boolean  parseInfoBadge(byte[] data) {
    	String text = "";
    	boolean isSuccess = true;
    	try {
    		text = new String(data);
    		JSONArray jsArray 	= new JSONArray(text);
    		
    		int adid   	    	= 0;
    		String imgURL 	    = null;
    		
    		for(int i = 0;i< jsArray.length();i++) {
    			JSONObject jsObject	  = jsArray.getJSONObject(i);
    			adid = jsObject.getInt("id");
    			mVecAdsID.add(Integer.valueOf(adid));
    			
    		    imgURL = jsObject.getString("adImage");
    		    mVecStrImgs.add(imgURL);
    		}
    	}
    	 
    	catch (Exception e) {
    		String error =""+e.toString();
    	
    		isSuccess = false;
    		System.out.println(error);
    	}
    	return isSuccess;
    }
    
    
    /**
     * Compares only the first ID: a saved list "7,9" against a feed starting with 7 gives false
     * even if later entries differ. An empty ID vector counts as new content.
     */
    public boolean isNewContentOnServer(){
    	boolean isNewContentOnServer = true;
    	
    	if(mVecAdsID.size() > 0){
    		int adIDfromServer = mVecAdsID.elementAt(0).intValue();
    		isNewContentOnServer = !(mCurSavedAdId == adIDfromServer);
    	}
    	return isNewContentOnServer;   	
    }
    
    /**
     * Reads only the first object of the array. A JSON error returns false and leaves jsObject
     * null; each later block's NullPointerException is then caught and logged, so nothing is
     * added. A missing "id" or image key is only logged and does not change the result.
     */
    public boolean parseUrgentNews(byte[] data) {
		int adid 			= 0;
		String text 		= new String(data);
		JSONObject jsObject	= null;
		boolean isSuccess 	= true;
		
		JSONArray jsArray;
		try {
			jsArray = new JSONArray(text);
			jsObject = jsArray.getJSONObject(0);
		} catch (JSONException e) {
			isSuccess = false;
			Log.d(TAG, "DownloadManager "+ e.getMessage());
		}
		
		
		try{
			adid = jsObject.getInt("id");
			mVecAdsID.add(Integer.valueOf(adid));
		}catch (Exception e) {
			Log.d(TAG, "DownloadManager "+ e.getMessage());
		}
		
		
		try{
			String imgURL = jsObject.getString("imageUrlDlg");
			if(!imgURL.equals("")){		
				mVecStrImgs.add(jsObject.getString("imageUrlDlg"));
			}
			Log.d(TAG, "DownloadManager "+"ImageURLDLG"+ imgURL);
		}catch (Exception e) {
			Log.d(TAG, "DownloadManager "+ e.getMessage());
		} 
		
		
		try{
			String imgURL = jsObject.getString("imageUrl");
			if(!imgURL.equals("")){		
				mVecStrImgs.add(jsObject.getString("imageUrl"));
			}
			Log.d(TAG, "DownloadManager "+"ImageURL "+ imgURL);
		}catch (Exception e) {
			Log.d(TAG, "DownloadManager "+ e.getMessage());
		}
		
		return isSuccess;
	}
    
    
    
	/**
	 * Empty hooks for subclasses; downloadData calls onFailed when it catches an exception.
	 */
	protected void onSuccess() {
		
	}
	
	protected void onFailed() {
		
	}
	
	
    public boolean downloadImage(String downloadUrl) {
	    InputStream input 			= null;
	    FileOutputStream output 	= null;
	    boolean isSuccess	   		= false;
	    
	    String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/')+1);  
	    
	    try{
	        String rootDir  = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + mPackageName;
	        File folder = new File(rootDir);
	        folder.mkdirs();
	    
	        URL url = new URL(downloadUrl);
	        URLConnection conection = url.openConnection();
	        conection.setConnectTimeout(CONNECTION_TIMEOUT);
	        conection.setReadTimeout(CONNECTION_TIMEOUT);
	        conection.connect();
	    
	        input = new BufferedInputStream(conection.getInputStream());
	        File outFile = new File(rootDir,fileName);
	        output = new FileOutputStream(outFile);         
	         
		    byte data[] = new byte[1024];
		    int count;
		    while ((count = input.read(data)) != -1) {
		        output.write(data, 0, count);
		    }
	        output.flush();
	        output.close();
	        isSuccess = true;
	    } catch (Exception e) {
	    	Log.d(TAG, "Exception while downloading image :" + downloadUrl +":" + e);
	    } finally{
	    	try{
	    		if(output != null) { //output stream is may not created if getting unkonwn host exception
	    		    output.close();
	    		} 
	    		if(input != null) {
		    	    input.close();
	    		}
	    	}catch(Exception e){
	    		Log.d(TAG, "Close Exception:"+e);
	    		isSuccess = false;
	    	}
	    	
	    } 
	    return isSuccess;
   }
    
}
