// Stand-in for the AppLovin SDK (com.applovin.sdk): told the result of an incentivized ad's reward verification.
package com.applovin.sdk;

import java.util.Map;

public interface AppLovinAdRewardListener
{
	void userRewardVerified(AppLovinAd ad, Map<String, String> response);
	void userOverQuota(AppLovinAd ad, Map<String, String> response);
	void userRewardRejected(AppLovinAd ad, Map<String, String> response);
	void userDeclinedToViewAd(AppLovinAd ad);
	void validationRequestFailed(AppLovinAd ad, int responseCode);
}
