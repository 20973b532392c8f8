/*
 * Slides an ImageView into or out of its laid-out position with a TranslateAnimation, picking the
 * edge from the source's alignment value (1 above, 2 left, 3 below, 4 right) and the distance from
 * displayX or displayY. The duration given to setDuration is used for both directions; any other
 * alignment leaves both offsets at zero, so the view does not move.
 */
package com.calranor.crosspromotion;

import android.graphics.Point;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class SlideInAnimator implements CustomAnimator
{

	AnimationSource animationSource;
	long duration;
	@Override
	public void startAnimationForSource(AnimationSource animationSource, ImageView imageView, Point displaySize, int displayX, int displayY) 
	{
		this.animationSource = animationSource;
		float startY = 0;
		float startX = 0;
		switch (this.animationSource.getAlignment())
		{
		case 1: // slide in from above
			 startY = -displayY;
			 startX = 0;
			break;

		case 2: // slide in from the left
			 startX = -displayX;
			 startY = 0;
			break;
		
		case 3: // slide in from below
			startY = displayY;
			startX = 0;
			break;
		
		case 4: // slide in from the right
			startX = displayX;
			startY = 0;
			break;

		default:
			break;
		}
		// Offsets are pixel deltas ending at 0,0; e.g. alignment 3 with displayY 800 starts the
		// view 800 px below its place.
		TranslateAnimation translate = new TranslateAnimation(startX, 0, startY, 0);
		// Stays 0 until setDuration is called, so the move is instant.
		translate.setDuration(duration);
		translate.setFillAfter(true);
		imageView.setAnimation(translate);

	}
	
	@Override
	public void startReverseAnimationForSource(AnimationSource animationSource,	ImageView imageView, Point outSize, int displayX, int displayY)
	{
		this.animationSource = animationSource;
		float endY = 0;
		float endX = 0;
		switch (this.animationSource.getAlignment())
		{
		case 1: // slide out upwards
			 endY = -displayY;
			 endX = 0;
			break;

		case 2: // slide out to the left
			 endX = -displayX;
			 endY = 0;
			break;
		
		case 3: // slide out downwards
			endY = displayY;
			endX = 0;
			break;
		
		case 4: // slide out to the right
			endX = displayX;
			endY = 0;
			break;

		default:
			break;
		}
		TranslateAnimation translate = new TranslateAnimation(0, endX, 0, endY);
		translate.setDuration(duration);
		translate.setFillAfter(true);
		// With fill-after the view stays at the end offset after the slide-out ends.
		imageView.setAnimation(translate);
		
	}

	@Override
	public void setDuration(long duration) 
	{
		this.duration = duration;
	}
	
	@Override
	public long getDuration() 
	{
		return duration;
	}
	@Override
	public boolean isAnimationRunning() 
	{
		return false;
	}
}
