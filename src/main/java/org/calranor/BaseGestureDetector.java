package org.calranor;

import android.view.MotionEvent;

/**
 * Base of the multi-touch gesture detectors: the progress of the current gesture.
 */
public abstract class BaseGestureDetector
{
	public enum GestureProgress
	{
		GESTURE_NOTSTARTED,
		GESTURE_STARTED,
		GESTURE_INPROGRESS,
		GESTURE_ENDED
	}

	protected GestureProgress m_progress = GestureProgress.GESTURE_NOTSTARTED;

	/**
	 * Returns true when the event was part of the gesture and reached the listener.
	 */
	public abstract boolean onTouchEvent(MotionEvent event);
}
