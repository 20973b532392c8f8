// Stand-in for the AppLovin SDK (com.applovin.adview): preloads an incentivized ad at once; showing it plays the
// video fully (without a screen), then verifies the reward with the response of the reward settings tests can set.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdType;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial
{
	public enum RewardResult
	{
		SUCCESS,
		REJECTED,
		OVER_QUOTA
	}

	private static RewardResult sRewardResult = RewardResult.SUCCESS;
	private static Map<String, String> sRewardResponse = new HashMap<String, String>();

	private AppLovinAd mPreloadedAd;

	private AppLovinIncentivizedInterstitial()
	{
	}

	// Reward settings: what the reward verification answers, with which response (SUCCESS and an empty response
	// until a test sets them)
	public static void setRewardSettings(RewardResult result, Map<String, String> response)
	{
		sRewardResult = result;
		sRewardResponse = new HashMap<String, String>(response);
	}

	public static AppLovinIncentivizedInterstitial create(Context context)
	{
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(AppLovinAdLoadListener listener)
	{
		mPreloadedAd = new AppLovinAd(AppLovinAdType.INCENTIVIZED);
		if (listener != null)
		{
			listener.adReceived(mPreloadedAd);
		}
	}

	public void show(Activity activity, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener videoListener)
	{
		AppLovinAd ad = mPreloadedAd;
		if (ad == null)
		{
			return;
		}
		// A shown ad is used up
		mPreloadedAd = null;

		if (videoListener != null)
		{
			videoListener.videoPlaybackBegan(ad);
			videoListener.videoPlaybackEnded(ad, 100.0, true);
		}
		if (rewardListener != null)
		{
			Map<String, String> response = new HashMap<String, String>(sRewardResponse);
			switch (sRewardResult)
			{
			case SUCCESS:
				rewardListener.userRewardVerified(ad, response);
				break;
			case REJECTED:
				rewardListener.userRewardRejected(ad, response);
				break;
			case OVER_QUOTA:
				rewardListener.userOverQuota(ad, response);
				break;
			}
		}
	}
}
