/*
 * Shows a full-screen in-app browser for the page whose address arrives in the "URL" intent extra,
 * under a header bar with a "Get More Games !" label and a Close button. onCreate builds the whole
 * view tree in code: a relative-layout header stacked above a WebView inside a vertical linear
 * layout. Links with network schemes stay inside the WebView, and other schemes go to whichever
 * app can view them. The Close button ends the activity through onClick.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebNewsActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "WebNewsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// No default is supplied, so the launching intent must put the address under exactly this
		// key.
		String url = intent.getStringExtra("URL");

		RelativeLayout.LayoutParams closeBtLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Pinning the button to the right edge keeps it clear of the centred title, since both sit
		// in the same RelativeLayout.
		closeBtLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Button closeButton = new Button(this);
		closeButton.setLayoutParams(closeBtLayoutParams);
		closeButton.setText("Close");
		closeButton.setOnClickListener(this);

		RelativeLayout.LayoutParams title_tvLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		title_tvLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); 
		title_tvLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);     
		TextView textView = new TextView(this);
		textView.setLayoutParams(title_tvLayoutParams);
		textView.setText("Get More Games !");

		// The header spans the full width but is only as tall as its tallest child, which leaves
		// the rest of the vertical layout to the WebView.
		LinearLayout.LayoutParams btn_parentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout buttonGroup = new RelativeLayout(this);
		buttonGroup.setLayoutParams(btn_parentLayoutParams);
		buttonGroup.addView(closeButton);
		buttonGroup.addView(textView);		

		// MATCH_PARENT height in a vertical LinearLayout gives the WebView the space below the
		// header, because the header is added first.
		LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		WebView webView = new WebView(this);
		webView.setLayoutParams(webViewLayoutParams);

		LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout parentLayout = new LinearLayout(this);
		parentLayout.setLayoutParams(parentLayoutParams);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		parentLayout.addView(buttonGroup);		
		parentLayout.addView(webView);

		// addContentView layers this tree onto the activity's content frame instead of replacing
		// the content the way setContentView would.
		addContentView(parentLayout, parentLayoutParams);

		try{
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
			// The client is installed after loadUrl, and navigations started by the page pass
			// through it.
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// isNetworkUrl accepts http and https addresses; anything else is handed to an
					// app that handles ACTION_VIEW for that URI.
					if (URLUtil.isNetworkUrl(url))
					{
						view.loadUrl(url);
					}
					else
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					// Returning true tells the WebView the navigation was handled here, so it does
					// not load the address a second time.
					return true;
				}
			});
		}
		catch (Exception exception)
		{
			// A failure while setting up the page is only logged, and the activity stays open.
			Log.e(TAG, exception.getMessage());
		}
	}

	@Override
	public void onClick(View view)
	{
		// The Close button is the only view registered with this listener, so any click here
		// closes the browser.
		finish();
	}
}
