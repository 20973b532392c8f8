// Stand-in for the AppLovin SDK (com.applovin.adview): shows an interstitial without a screen, so it is displayed
// and hidden at once.
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd implements AppLovinInterstitialAdDialog
{
	private static int sShownCount = 0;
	private AppLovinAdDisplayListener mDisplayListener;

	private AppLovinInterstitialAd()
	{
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Activity activity)
	{
		return new AppLovinInterstitialAd();
	}

	@Override
	public void setAdDisplayListener(AppLovinAdDisplayListener listener)
	{
		mDisplayListener = listener;
	}

	// For tests: how many interstitials were shown
	public static int getShownCount()
	{
		return sShownCount;
	}

	@Override
	public void showAndRender(AppLovinAd ad)
	{
		if (ad == null)
		{
			throw new IllegalArgumentException("No ad to show");
		}
		sShownCount++;
		if (mDisplayListener != null)
		{
			mDisplayListener.adDisplayed(ad);
			mDisplayListener.adHidden(ad);
		}
	}
}
