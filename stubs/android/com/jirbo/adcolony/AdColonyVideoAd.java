// Stand-in for the AdColony SDK (com.jirbo.adcolony): a video ad of a zone. Showing it plays it without a screen:
// once show() has returned, the main thread reports it started (when its zone is available), then its attempt finished.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd extends AdColonyAd
{
	private AdColonyAdListener mListener;

	public AdColonyVideoAd(String zoneId)
	{
		super(zoneId);
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener)
	{
		mListener = listener;
		return this;
	}

	public boolean isReady()
	{
		return AdColony.isZoneAvailable(mZoneId);
	}

	public void show()
	{
		final AdColonyAdListener listener = mListener;
		final boolean available = AdColony.isZoneAvailable(mZoneId);
		mShown = available;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener == null)
				{
					return;
				}
				if (available)
				{
					listener.onAdColonyAdStarted(AdColonyVideoAd.this);
				}
				listener.onAdColonyAdAttemptFinished(AdColonyVideoAd.this);
			}
		});
	}
}
