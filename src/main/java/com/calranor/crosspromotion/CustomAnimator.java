/*
 * Contract for animating an AnimationSource's image view in and back out; CrossPromotionWrapper
 * gives the info badge a SlideInAnimator through it.
 */
package com.calranor.crosspromotion;

import android.graphics.Point;
import android.widget.ImageView;

/**
 * Animation which shows and hides the view of an AnimationSource.
 */
public interface CustomAnimator
{
	void startAnimationForSource(AnimationSource animationSource, ImageView imageView, Point displaySize, int displayX, int displayY);

	void startReverseAnimationForSource(AnimationSource animationSource, ImageView imageView, Point outSize, int displayX, int displayY);

	/**
	 * CrossPromotionWrapper passes milliseconds here, 500 for the info badge's slide.
	 */
	void setDuration(long duration);

	long getDuration();

	boolean isAnimationRunning();
}
