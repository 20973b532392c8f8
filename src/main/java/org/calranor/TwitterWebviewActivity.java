package org.calranor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's authentication page (the "URL" extra) for UbiTwitter.Login. When the page sends
 * the browser to UbiTwitterConstants.OAUTH_CALLBACK_URL, the activity returns RESULT_OK with the
 * callback's oauth_verifier in the "oauth_verifier" extra, or RESULT_CANCELED when the callback
 * carries none (access denied). Back returns RESULT_CANCELED.
 */
public class TwitterWebviewActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (!url.startsWith(UbiTwitterConstants.OAUTH_CALLBACK_URL))
				{
					return false;
				}

				String verifier = Uri.parse(url).getQueryParameter(UbiTwitter.URL_TWITTER_OAUTH_VERIFIER);
				if (verifier != null)
				{
					Intent result = new Intent();
					result.putExtra(UbiTwitter.URL_TWITTER_OAUTH_VERIFIER, verifier);
					setResult(RESULT_OK, result);
				}
				else
				{
					setResult(RESULT_CANCELED);
				}
				finish();
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
