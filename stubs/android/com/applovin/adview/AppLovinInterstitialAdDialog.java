// Stand-in for the AppLovin SDK (com.applovin.adview): an interstitial's display, told whom to report to.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public interface AppLovinInterstitialAdDialog
{
	void setAdDisplayListener(AppLovinAdDisplayListener listener);
	void showAndRender(AppLovinAd ad);
}
