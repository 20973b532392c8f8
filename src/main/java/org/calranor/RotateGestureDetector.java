package org.calranor;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects the rotation of the line between the first two pointers of a touch. The rotation starts
 * when a second pointer goes down and ends when one of the first two goes up or the touch ends.
 * Angles are in degrees, positive clockwise as seen on the screen.
 */
public class RotateGestureDetector extends BaseGestureDetector
{
	public static class SimpleOnRotateGestureListener
	{
		/**
		 * Returning true consumes the delta: the next delta is measured from the current angle.
		 */
		public boolean onRotate(RotateGestureDetector detector)
		{
			return false;
		}

		/**
		 * Returning false ignores this rotation until a new second pointer goes down.
		 */
		public boolean onRotateBegin(RotateGestureDetector detector)
		{
			return true;
		}

		public void onRotateEnd(RotateGestureDetector detector)
		{
		}
	}

	private final SimpleOnRotateGestureListener m_listener;
	private float m_previousAngle;
	private float m_currentAngle;

	public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener)
	{
		m_listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean rotating = m_progress == GestureProgress.GESTURE_STARTED || m_progress == GestureProgress.GESTURE_INPROGRESS;

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!rotating && event.getPointerCount() == 2)
			{
				m_previousAngle = angleOf(event);
				m_currentAngle = m_previousAngle;
				if (m_listener.onRotateBegin(this))
				{
					m_progress = GestureProgress.GESTURE_STARTED;
					return true;
				}
			}
			return false;

		case MotionEvent.ACTION_MOVE:
			if (rotating && event.getPointerCount() >= 2)
			{
				m_currentAngle = angleOf(event);
				m_progress = GestureProgress.GESTURE_INPROGRESS;
				if (m_listener.onRotate(this))
				{
					m_previousAngle = m_currentAngle;
				}
				return true;
			}
			return false;

		case MotionEvent.ACTION_POINTER_UP:
			if (rotating && event.getActionIndex() < 2)
			{
				return end();
			}
			return false;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (rotating)
			{
				return end();
			}
			return false;
		}
		return false;
	}

	/**
	 * The rotation since the angle last consumed by onRotate (or since onRotateBegin), in degrees
	 * between -180 and 180.
	 */
	public float getRotationDegreesDelta()
	{
		float delta = m_currentAngle - m_previousAngle;
		if (delta > 180)
		{
			delta -= 360;
		}
		else if (delta <= -180)
		{
			delta += 360;
		}
		return delta;
	}

	private boolean end()
	{
		m_progress = GestureProgress.GESTURE_ENDED;
		m_listener.onRotateEnd(this);
		return true;
	}

	private static float angleOf(MotionEvent event)
	{
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
