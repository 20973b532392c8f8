/*
 * Shows a promotional badge image in a popup over an activity and keeps its content refreshed from
 * a server. A single instance is made with createInstance and configured through the setters.
 * startComponent then runs fetchNewsFromServer on a Timer, which starts a DownloadManager that
 * saves infoBadge.json and its images and calls downloadingCompleted to store the parsed IDs in
 * SharedPreferences. Those stored IDs go to the next download so unchanged content is not
 * rewritten. showInfoBadge reads the saved JSON, picks one entry by weight, and shows it with
 * optional animation and click areas; hideInfoBadge removes it.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoBadge extends NewsManagerBase implements AnimationSource, View.OnClickListener {

	/****************************************************************************************************
	 * Variables
	 ****************************************************************************************************/
	
	private static final String PREFS_NAME   		= "InfoBadgePrefFile";
	/**
	 * Written by downloadingCompleted: the success flag and the comma-joined ad IDs of the last
	 * download. fetchNewsFromServer reads the IDs back.
	 */
	private static final String PREFS_ID_IS_SUCCESS = "InfoBadge_isSuccess";
	private static final String PREFS_ID_ADS_ID 	= "InfoBadge_adsID";
	private static final String TAG 				= "InfoBadge";

	String mStrDirPath;
	String mStrFileName;

	//user parameters
	private boolean mIsInfoBadgeShown;
	private String  mURL;
	private Point mPosition;
	private Point mMargin;
	private int mAlignment;
	/**
	 * Refresh period in seconds; zero means startComponent schedules no timer.
	 */
	private long mUpdateInterval;
	
	int mInfoBadgeImgWidth;
	int mInfoBadgeImgHeight;
	/**
	 * Shared by the image's layout params and the popup's placement in showAtLocation; the
	 * alignment switch sets it.
	 */
	int mGravity;
	
	/**
	 * The most recently started download; showInfoBadge waits until one exists and has finished.
	 */
	DownloadManager mDmThread;
	Timer mTimer;

	private static InfoBadge mObjInfoBadge = null;
	Activity mCurrentActivity;
	PopupWindow mPopUp;

	/**
	 * Recreated on every show. Child 0 is the badge image and any later children are buttons,
	 * which hideInfoBadge relies on.
	 */
	FrameLayout frameLayout;
	
	/********************************************************************************************************
	 * 
	 * @params :
     * @Description: Animation object which defines and performs animation for showing infoBadge
     * 
     ********************************************************************************************************/
	CustomAnimator mAnimator;
	
	
	
	/********************************************************************************************************
	 * 
	 * @params : URL of availability file of infoBadge on server
     * @Description:To Set the URL for infoBadge availability on server
     * 
     ********************************************************************************************************/
	
    public void setURL (String url){
    	mURL = url;
    }
	
	/********************************************************************************************************
	 * 
	 * @params : Alignment type of the infoBadge
     * @Description:To Set the Alignment of infoBadge

     * 
     ********************************************************************************************************/
    
    public void setAlignment (int alignment){
    	mAlignment = alignment;
    }
    
    /********************************************************************************************************
	 * 
	 * @params : Specifies the margin of infoBadge from mentioned alignment point.
     * @Description:To Set the margin of infoBadge relative to the alignment

     * 
     ********************************************************************************************************/
    public void setMargin (Point margin){
    	mMargin = margin;
    }
 
    /********************************************************************************************************
	 * 
	 * @params : Specifies the position offset of the infoBadge popup.
     * @Description:To Set the position of infoBadge.
     * 
     ********************************************************************************************************/
    
    public void setPosition (Point position){
    	mPosition = position;
    }
    
    public void setMinimumUpdateIntervalSeconds(long updateInterval) {
    	mUpdateInterval = updateInterval;
    }
    
    public CustomAnimator getAnimator() {
		return mAnimator;
	}

	public void setAnimator(CustomAnimator animator) {
		mAnimator = animator;
	}
    /****************************************************************************************************
	 * @Description : This will be the private constructor of the class.
	 ****************************************************************************************************/
    private InfoBadge(Context ctx,String packageName) {
    	super(ctx,packageName);
       	// Built the same way as DownloadManager's folder from the package name, so the files it
       	// saves are found here.
       	mStrDirPath= Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName;
		mStrFileName = "infoBadge.json";
		
		mAlignment  = 0;
		mIsInfoBadgeShown = false;
		
		mInfoBadgeImgWidth  = 0;
		mInfoBadgeImgHeight = 0;
		mGravity			= Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
    }
	
    /****************************************************************************************************
	 * @params: 
	 * @param cxt: context of the application, expected to be an Activity
	 * @param packageName: package name used for the storage directory
	 * 
	 *************************************************************************************************** 
	 * @Description: This function created the one and only instance of the class
     ****************************************************************************************************/
	public static void createInstance(Context cxt,String packageName){
		// Cancelling the old instance's timer stops it from starting further downloads once the
		// new instance takes over.
		if(mObjInfoBadge != null) {
			if(mObjInfoBadge.mTimer != null) {
				mObjInfoBadge.mTimer.cancel();
			}
			mObjInfoBadge = null;
		}
		mObjInfoBadge = new InfoBadge(cxt,packageName);
	}
	
	/****************************************************************************************************
	 * @params: 
	 * 
	 *************************************************************************************************** 
	 * @Description:  This function will fetch the news in the thread.
	 ****************************************************************************************************/
	@Override
	void fetchNewsFromServer() {
		// Runs on the Timer thread. Skipping while a download is alive keeps two threads from
		// writing the same file at once.
		if (mDmThread == null || !mDmThread.isAlive()) {
			Log.d(TAG, "fetchNewsFromServer started");
			SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// With nothing saved, "-1" becomes the saved ID, so any feed whose first ID is not -1
			// counts as new.
			String patchInfo = sharedPreferences.getString(PREFS_ID_ADS_ID, "-1");
			mDmThread = new DownloadManager(mURL, packageName , mStrFileName, this, patchInfo);
			mDmThread.setInfoBadgeDownloader(true);
			mDmThread.start();
		}
	}
	/****************************************************************************************************
	 * @params: 
	 * @return :returns : InfoBadge's object
	 *************************************************************************************************** 
	 * @Description:  This function will return the one and only instance of the class
     ****************************************************************************************************/
	public static InfoBadge getInstance() {
		if (mObjInfoBadge == null) {
			Log.e(TAG, "Info Badge Instance is not created. : ");
		}
		
		return mObjInfoBadge;
	}
	
	
	/****************************************************************************************************
	 * @params: 
	 * 
	 *************************************************************************************************** 
	 * @Description: Initializes the mechanism with a timer to check for update with given time interval
     ****************************************************************************************************/
	public void startComponent() {
		// Casts context to Activity, so createInstance must have been given an Activity.
		if(isMemoryCriteriaSatisfied(context) && mObjInfoBadge != null) {
			final long updateInterval = mUpdateInterval;
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The interval is in seconds: 3600 fetches immediately and then every
					// 3,600,000 ms. Any earlier timer is cancelled, so repeated calls do not
					// stack.
					if(updateInterval != 0) {
						if(mTimer != null) {
							mTimer.cancel();
						}
						mTimer = new Timer();
						mTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							fetchNewsFromServer();
						}
						}, 0, updateInterval * 1000);
					}
				}
			});
		}
	}
	
	/********************************************************************************************************
	 * 
	 * @params :
     * @return : none
     * @Description:This is the API to be called by user to show the InfoBadges. This function will create
     *              infoBager layout in the activity context and pop it up with alignment, margin and positions
     *              specified by the user
     * 
     ********************************************************************************************************/

    public void showInfoBadge(Activity act){
    	// Shows nothing until a download has been started and has finished, and nothing while a
    	// badge is already up.
    	if((!mIsInfoBadgeShown && mDmThread != null && !mDmThread.isAlive())){
    		mCurrentActivity = act;
    		mCurrentActivity.runOnUiThread(new Runnable() {
    			    
			@Override
        	public void run() {
				frameLayout = new FrameLayout(mCurrentActivity);
				File file = new File(mStrDirPath,mStrFileName);
    			
    			StringBuilder data = new StringBuilder();
    			    
    			try {		    	
        	        if(file.exists()){
        	    	    BufferedReader br = new BufferedReader(new FileReader(file));   
        	    	    String line = null;
        	    	 			
        	    	    // Lines are joined without separators, which still yields valid JSON text.
        	    	    while ((line = br.readLine()) != null) {
        	    	        data.append(line);
        	    	    }			
        	    	    br.close();
        	    	    String JSONText = new String(data);
        	    	    parseAndProcessJson(JSONText);		
        	        }
        	        // Counts as shown only if parsing actually added the image. A missing file or
        	        // image leaves the flag false, so a later call can retry; read errors are
        	        // ignored.
        	        mIsInfoBadgeShown = frameLayout.getChildCount() > 0;		    
    			} catch (IOException e) {
    			}
			}
        	});
    	}
    }

	
	/**
	 * Runs on the UI thread from showInfoBadge because it builds views and a PopupWindow. Each
	 * entry needs an integer "probability"; if they total zero, nothing is shown.
	 */
	void parseAndProcessJson(String JSONText){
		try {
			JSONArray jsArray = new JSONArray(JSONText);
			
			JSONObject jsObject = null;	
			int probability = 0;	
			int totalProbability = 0;
			for( int i = 0;i< jsArray.length();i++){		    	 
				jsObject	  = jsArray.getJSONObject(i);
				totalProbability += jsObject.getInt("probability");
			}
			if(totalProbability == 0) {
				return;
			}
			Random rand = new Random();
			// Weighted pick: with probabilities 2, 3 and 5 the total is 10 and selectedProbability
			// falls in 0..9. The loop stops at the first running sum that exceeds it, so 0–1 picks
			// the first entry, 2–4 the second and 5–9 the third.
			int selectedProbability = Math.abs(rand.nextInt()) % totalProbability;
			int sumProbability = 0;
			for(int i=0    ;i< jsArray.length();i++){  
				jsObject = jsArray.getJSONObject(i);
				probability = jsObject.getInt("probability");
				sumProbability += probability;
				if(selectedProbability < sumProbability) {
					break;
				}
			}
			
			String imgURL = jsObject.getString("adImage");
			// Gives the same last-segment file name that DownloadManager.downloadImage saved the
			// image under.
			String fileName = imgURL.substring(imgURL.lastIndexOf('/')+1);  
			String fullFilePath = mStrDirPath +"/"+fileName;	    	     
		
			ImageView infoBadge  = new ImageView(context);
			Bitmap image = LoadImage(fullFilePath);
			// If the image was not downloaded or cannot be decoded, nothing is shown and
			// mIsInfoBadgeShown stays false.
			if(image == null) {
				return;
			}
			mInfoBadgeImgWidth  = image.getWidth();
			mInfoBadgeImgHeight = image.getHeight();
			infoBadge.setImageBitmap(image);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.LEFT);
        	
			// Alignment 0 to 4 picks centre, top, left, bottom or right, and each case reads
			// mMargin, so setMargin must have been called. Any other value keeps the top-left
			// params and whatever mGravity an earlier call or the constructor left.
			switch(mAlignment){
        	    case 0: 
        	    	mGravity = Gravity.CENTER;
        	    	params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, mGravity);
        	    	params.leftMargin	= mMargin.x;
        	    	params.bottomMargin = mMargin.y;
        	        break;
        	    case 1: 
        	    	mGravity = Gravity.CENTER | Gravity.TOP;
        	    	params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, mGravity);
        	    	params.leftMargin	= mMargin.x;
        	    	params.topMargin = mMargin.y;
        	    	break;
        	    case 2:  
        	    	mGravity = Gravity.LEFT  | Gravity.CENTER;
        	    	params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, mGravity);
        	    	params.leftMargin	= mMargin.x;
        	    	params.bottomMargin = mMargin.y;
        	    	break;
        	    case 3:  
        	    	mGravity = Gravity.CENTER |Gravity.BOTTOM;
        	    	params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, mGravity);
        	    	params.leftMargin	= mMargin.x;
        	    	params.bottomMargin = mMargin.y;
        	    	break;
        	    case 4:
        	    	mGravity = Gravity.RIGHT |Gravity.CENTER_VERTICAL;
        	    	params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, mGravity);
        	    	params.rightMargin	= mMargin.x;
        	    	params.bottomMargin = mMargin.y;
        	    	break;
			}
			frameLayout.setLayoutParams(params);
			if(dataTrackingListener != null) {
				dataTrackingListener.onLogEvent("CrossPromotion : InfoBadge shown");
			}
			if(mAnimator != null){
				mAnimator.startAnimationForSource(this, infoBadge,  mMargin, mInfoBadgeImgWidth, mInfoBadgeImgHeight);
			}
			// The popup is sized to the bitmap and placed with the same gravity, offset by
			// mPosition, which must therefore be set before showing.
			mPopUp = new PopupWindow(mCurrentActivity);
			mPopUp.setWidth(mInfoBadgeImgWidth);
			mPopUp.setHeight(mInfoBadgeImgHeight);
			mPopUp.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    frameLayout.addView(infoBadge, params);
		    mPopUp.setContentView(frameLayout);
	    	mPopUp.showAtLocation(frameLayout, mGravity, mPosition.x, mPosition.y);
	    	mPopUp.update();
	    	// Buttons are added after the image, so they sit above it and the image stays child 0.
	    	addButtonsOnFrameLayout(frameLayout, jsObject);
	    	
	    	
	    	
		} catch (JSONException e) {
			e.printStackTrace();	    	
		}
	}
	
	/**
	 * Reads "buttons" as a count, then for each index from 1 the keys x1, y1, width1, height1 and
	 * an optional url1, then x2 and so on. Each transparent button is placed at its offset from
	 * the layout's top-left, acting as a click area over the image. A missing key stops the loop,
	 * and buttons already added stay.
	 */
	private void addButtonsOnFrameLayout(FrameLayout layout, JSONObject jsObject) {
		int x = 0;
		int y = 0;
		int buttonWidth  = 0;
		int buttonHeight = 0;

		if(jsObject == null) {
			return;
		}

		try {
		int buttons = jsObject.getInt("buttons");
		for(int i = 1 ; i <= buttons; i++) {
			x = jsObject.getInt("x" + i);
			y = jsObject.getInt("y" + i);

			buttonWidth = jsObject.getInt("width" + i);
			buttonHeight = jsObject.getInt("height" + i);
			
			Button button = new Button(context);
			button.setBackgroundColor(Color.TRANSPARENT);
			if(jsObject.has("url" + i)) {
				button.setTag(jsObject.getString("url" + i));
			}
			button.setWidth(buttonWidth);
			button.setHeight(buttonHeight);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = x;
			params.topMargin = y;
			layout.addView(button, params);
			button.setOnClickListener(this);
		}
		}
		catch(Exception e) {
			System.out.println("Exception while adding InfoBadge Buttons: " + e.toString());
		}

	}
	
	@Override
	public void onClick(View v) {
		// A button without a URL tag only logs a close event. A tagged button logs the URL and
		// opens it with ACTION_VIEW through the stored context.
		Object tag = v.getTag();
		if(tag == null) {
			if(dataTrackingListener != null) {
				dataTrackingListener.onLogEvent("CrossPromotion : InfoBadge Closed");
			}
		}
		else {
			String URL = (String) tag;
			if(dataTrackingListener != null) {
				HashMap<String,String> trackingData = new HashMap<String,String>();
				trackingData.put("URL", URL);
				dataTrackingListener.onLogEvent("CrossPromotion : InfoBadge continued to URL", trackingData);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		    context.startActivity(intent);
		}
	}
	
	 /**
	  * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded; the
	  * caller treats null as nothing to show.
	  */
	 private Bitmap LoadImage(String fullFilePath) {
		 Bitmap image = null;
		 try {
			 image = BitmapFactory.decodeFile(fullFilePath);
		 }
		 catch (Exception e){}
		    return image;
	 }
	 
	 @Override
	 public int getAlignment() {
		 return mAlignment;
	 }
	
    /**
     * Does nothing before showInfoBadge has set mCurrentActivity.
     */
    public void hideInfoBadge(){
    	if(mCurrentActivity == null) {
    		return;
    	}
    	mCurrentActivity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			if(frameLayout != null && frameLayout.getChildCount() > 0){
				ImageView infoBadge = (ImageView)frameLayout.getChildAt(0);
				
				if(mAnimator != null){
					mAnimator.startReverseAnimationForSource(InfoBadge.this, infoBadge, mMargin, mInfoBadgeImgWidth, mInfoBadgeImgHeight);
					
					// The Handler is created on the UI thread, so removeInfoBadge runs there once
					// the reverse animation's duration has passed.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							removeInfoBadge();
						}
					}, mAnimator.getDuration());
				}
				else{
					removeInfoBadge();
				}
			}
		}
		});
    	
	}

    /**
     * Resetting the flag lets the next showInfoBadge display a newly picked entry.
     */
    private void removeInfoBadge(){
    	frameLayout.removeAllViewsInLayout();
        mPopUp.dismiss();
    	mIsInfoBadgeShown = false;
    }

	/**
	 * Called on the DownloadManager thread when a download ends, whether or not it succeeded. IDs
	 * are joined with commas: [4, 7, 9] becomes "4,7,9", and an empty vector becomes "", which the
	 * next DownloadManager reads as -1. commit writes synchronously, so the IDs are stored before
	 * the thread finishes.
	 */
	@Override
	void downloadingCompleted(boolean isSuccess, Vector<Integer> adsID) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME , Context.MODE_PRIVATE);			    
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		String adsIDs ="";
		int size = adsID.size();
		for(int i = 0;i<size;++i) {
			if(i != 0) {
				adsIDs += ",";
			}
			adsIDs += adsID.elementAt(i).intValue();
		}
		editor.putBoolean(PREFS_ID_IS_SUCCESS, isSuccess);
		editor.putString(PREFS_ID_ADS_ID, adsIDs);
		
		editor.commit();
	}
	
	@Override
	public void animationDidFinishReversed(boolean finished) {
		// actual removal of the view and subsequent actions will be triggered from hideInfoBadge
		
		
	}

}
