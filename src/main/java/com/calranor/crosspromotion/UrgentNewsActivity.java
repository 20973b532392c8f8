package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrgentNewsActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "UrgentNewsActivity"; // TAG for logging
                                                            // in the adb
                                                            // console.
    
    String mStrDirPath;
    String mStrFileName;
    
    ImageView mImageURLDlg;
    ImageView mImageURL;
    FrameLayout mFrameLayout;
   
    protected DataTrackingListener dataTrackingListener;
    
    /**
     * Sets a callback to the module to dispatch important tracking events. the
     * use of this lister is subject to user approval and can be legally
     * sensible to it.
     * 
     * @param listener
     *            the listener from the client that will log event to its
     *            database of choice.
     */
    public void setDataTrackingListener(DataTrackingListener listener)
    {
        dataTrackingListener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Create Local Reference
        setDataTrackingListener(UrgentNews.getInstance()
                .getDataTrackingListener());
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        parms.gravity = Gravity.CENTER;
        
        mImageURLDlg = new ImageView(this);
        mImageURLDlg.setLayoutParams(parms);
        mImageURL = new ImageView(this);
        mImageURL.setLayoutParams(parms);
        
        FrameLayout.LayoutParams parmsFrameLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        parmsFrameLayout.gravity = Gravity.CENTER;
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(parmsFrameLayout);
        
        String strPackageName = getIntent().getStringExtra("packageName");
        mStrDirPath = Environment.getExternalStorageDirectory().toString()
                + "/Android/data/" + strPackageName;
        mStrFileName = "urgentNews.json";
        
        File file = new File(mStrDirPath, mStrFileName);
        
        StringBuilder text = new StringBuilder();
        try
        {
            if( file.exists() )
            {
                BufferedReader br = new BufferedReader(new FileReader(file));
                            
                for (String line = ""; ( line = br.readLine() ) != null;)
                {
                    text.append(line);
                }
                br.close();
                
                String strData = new String(text);
                Log.d(TAG, strData);
                
                if( !parseAndProcessJson(strData) )
                {
                    Log.d(TAG, " !parseAndProcessJson");
                    finish();
                }
            }
            else
            {
                Log.d(TAG, " !file.exists()");
                finish();
            }
        }
        catch( IOException e )
        {
            Log.d(TAG, "Exception " + e.getMessage());
        }
        setContentView(mFrameLayout, parmsFrameLayout);
    }
    
    /**
     * Gets data from the JSON and tries to decode it to update the UrgentNews
     * Information: the dialog image is scaled to the screen and the buttons
     * are placed on top of it.
     * 
     * @param strData
     *            String format of the data downloaded from the server.
     * @return true if the content was decoded and shown, false on failure.
     */
    boolean parseAndProcessJson(String strData)
    {
        JSONObject jsObj = null;
        try
        {
            JSONArray jArray = new JSONArray(strData);
            jsObj = jArray.getJSONObject(0);
        }
        catch( Exception e )
        {
            Log.d(TAG, "parseAndProcessJson " + e.getMessage());
            return false;
        }
        
        String strImageName = "";
        try
        {
            String strImageUrl = jsObj.getString("imageUrl");
            strImageName = strImageUrl.substring(strImageUrl
                    .lastIndexOf('/') + 1);
            
        }
        catch( Exception e )
        {
            Log.d(TAG, "parseAndProcessJson " + e.getMessage());
        }
        
        String strImageDlgName = "";
        try
        {
            String strImageUrlDlg = jsObj.getString("imageUrlDlg");
            strImageDlgName = strImageUrlDlg.substring(strImageUrlDlg
                    .lastIndexOf('/') + 1);
            
        }
        catch( Exception e )
        {
            Log.d(TAG, "parseAndProcessJson " + e.getMessage());
            return false;
        }
        
        String imagePath = mStrDirPath + "/" + strImageName;
            
            // Load the dialog image from the local directory.
            Bitmap picDlg = null;
           
            String imagePathDlg = mStrDirPath + "/" + strImageDlgName;
            
            picDlg = LoadImage(imagePathDlg);
            
            if( picDlg == null )
            {
                return false;
            }
            
            // Find out the device Resolution and decide upon the scaling
            // Factor.
            Display display = getWindowManager().getDefaultDisplay();
            int dispWidth = display.getWidth();
            int dispHeight = display.getHeight();
            
            // Default Scaling (Currently for 90 % size of the screen size)
            int scalingPercentage = 10;
            
            // Find the scaling factor for the image.
            float scalingFactor = 1.0f;
            float imageWidth = picDlg.getWidth();
            float imageHeight = picDlg.getHeight();
            
            if( dispWidth < dispHeight )
            {
                // Scaling factor in case of the Portrait mode
                
                scalingFactor = ( ( dispWidth - ( ( dispWidth * scalingPercentage ) / 100 ) ) / imageWidth );
            }
            else
            {
                // Scaling factor in case of the Landscape mode
                scalingFactor = ( ( dispHeight - ( ( dispHeight * scalingPercentage ) / 100 ) ) / imageHeight );
            }
            
            float newWidth = ( imageWidth * scalingFactor );
            float newHeight = ( imageHeight * scalingFactor );
            
            // scaledBitmapDlg will be having the resized dialog image.
            Bitmap scaledBitmapDlg = null;
            try
            {
                scaledBitmapDlg = Bitmap.createScaledBitmap(picDlg,
                        (int)newWidth, (int)newHeight, false);
            }
            catch( Exception e )
            {
                Log.d(TAG,
                        "Bitmap not created " + e.getMessage());
                return false;
            }
            
            mImageURLDlg.setImageBitmap(scaledBitmapDlg);
            mFrameLayout.addView(mImageURLDlg);
            
            // Obtain the number of buttons.
            int numOfButtons = 0;
            try
            {
                numOfButtons = jsObj.getInt("buttons");
            }
            catch( Exception e )
            {
                Log.d(TAG, "parseAndProcessJson " + e.getMessage());
                return false;
            }
            
            int scaledBitmapDlgWidth = scaledBitmapDlg.getWidth();
            int scaledBitmapDlgHeight = scaledBitmapDlg.getHeight();
            
            for (int index = 1; index <= numOfButtons; index++)
            {
                int x = 0;
                int y = 0;
                int width = 0;
                int height = 0;
                try
                {
                    x = jsObj.getInt("x" + index);
                    y = jsObj.getInt("y" + index);
                    width = jsObj.getInt("width" + index);
                    height = jsObj.getInt("height" + index);
                    
                }
                catch( Exception e )
                {
                    Log.d(TAG, "parseAndProcessJson " + e.getMessage());
                    return false;
                }
                
                // Create a Button
                Button btnTag = new Button(this);
                btnTag.setBackgroundColor(Color.TRANSPARENT);
                // Make Button Size and position dynamically
                int updatedBtnWidth = (int)( width * scalingFactor );
                int updatedBtnHeight = (int)( height * scalingFactor );
                
                btnTag.setWidth((updatedBtnWidth));
                btnTag.setHeight((updatedBtnHeight));
                
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                
                params.gravity = Gravity.TOP | Gravity.LEFT;
                
                int updateLeftMargin = (int)( ( dispWidth / 2 - scaledBitmapDlgWidth / 2 ) + ( x * scalingFactor ) );
                int updateTopMargin = (int)( ( dispHeight / 2 - scaledBitmapDlgHeight / 2 ) + ( y * scalingFactor ) );
                
                params.leftMargin = updateLeftMargin;
                params.topMargin = updateTopMargin;
                
                // The last button has no target URL and closes the dialog.
                if( index != numOfButtons )
                {
                    String targetUrl = "";
                    try
                    {
                        targetUrl = jsObj.getString("targetUrl" + index);
                    }
                    catch( Exception e )
                    {
                        Log.d(TAG, "parseAndProcessJson " + e.getMessage());
                        return false;
                    }
                    btnTag.setTag(targetUrl);
                }
                
                mFrameLayout.addView(btnTag, params);
                
                Log.d(TAG, "Button Added " + index + "leftMargin " + updateLeftMargin + "topMargin " + updateTopMargin);
                
                // add click event to this child view
                btnTag.setOnClickListener(this);
            }
        
        return true;
    }
    
    @Override
    public void onClick(View v)
    {
       
    	Object obj = v.getTag();
        String strUrl = null;
        if( obj == null )
        {
        	// Next Button
        	 if( dataTrackingListener != null )
            {
         	   dataTrackingListener.onLogEvent("CrossPromotion : UrgentNews Closed");
            }
        	 finish();
        }
        else
        {
        // Target URL Button
        strUrl = (String)obj;
        
        if( dataTrackingListener != null )
        {
            Map<String, String> logEventParams = new HashMap<String, String>();
            logEventParams.put("URL", strUrl);
            dataTrackingListener.onLogEvent(
                    "CrossPromotion : UrgentNews continued to URL",
                    logEventParams);
        }
        
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(strUrl));
                startActivity(intent);
            finish();
           
        }
    }
    
    /**
     * Loads an image in the bitmap format from the file system.
     * 
     * @param strFileName
     *            : file name of the bitmap to be loaded.
     * @return the decoded bitmap, or null if it could not be loaded.
     */
    private Bitmap LoadImage( String strFileName )
    {
        Bitmap pic = null;
        try
        {
            pic = BitmapFactory.decodeFile(strFileName);
        }
        catch( Exception e )
        {
            Log.d( TAG, "LoadImage Could not load " + strFileName + "Execption: " + e.getMessage() );
        }
        if( pic == null )
        {
            Log.e( TAG, "LoadImage NULL" );
        }
        
        return pic;
        
    }
    
}
