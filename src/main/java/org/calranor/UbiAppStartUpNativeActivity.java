/*
 * Starts the native game once per process and forwards window focus changes and two-finger pinch
 * and rotate gestures to native code. onCreate first has UbiAppStartUpRuntime load the native
 * library, then calls onNativeCreate, and only after that builds this instance's gesture detectors
 * and hands over to the superclass. Each touch event goes to both detectors. The rotate listener
 * stores the gesture's progress and latest angle in fields, and onTouchEvent reads them as soon as
 * the rotate detector returns.
 */
package org.calranor;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class UbiAppStartUpNativeActivity extends UbiNativeActivity {

	// Constants
	private static final String TAG = "UbiAppStartUpNativeActivity";

	//Gesture support
	private ScaleGestureDetector m_scaleDetector;
	private RotateGestureDetector m_rotateDetector;
	
	private float m_deltaRotationDegrees;
	private BaseGestureDetector.GestureProgress m_rotateGestureProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UbiDebug.v(TAG, "onCreate");

		// onCreate is called every time the activity is recreated, so make sure the native startup
		// only runs once per process
		if (!UbiNativeActivity.s_gameAlreadyStarted) {
			UbiDebug.v(TAG, "lifecycle Dynamically link required native libraries before continuing with startup");
			
			// The library has to be loaded before onNativeCreate, because that native method only
			// resolves once the library is in the process.
			try {
				UbiAppStartUpRuntime.onCreate(this, savedInstanceState);
				onNativeCreate(UbiAppStartUpNativeActivity.class, savedInstanceState);
			} catch (UnsatisfiedLinkError e) {
				UbiDebug.e(TAG, "Native implementation of UbiAppStartUpNativeActivity.onNativeCreate not found.", e);
			}						

			// The flag is set whether or not the native call linked, so a recreated activity never
			// repeats the startup.
			UbiNativeActivity.s_gameAlreadyStarted = true;			
		}

		// The detectors and the gesture state belong to each activity, so a recreated one gets its own.
		m_deltaRotationDegrees = 0;
		m_scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		m_rotateDetector = new RotateGestureDetector( this, new RotateListener() );
		m_rotateGestureProgress = BaseGestureDetector.GestureProgress.GESTURE_NOTSTARTED;

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UbiDebug.v(TAG, "onDestroy");
		UbiAppStartUpRuntime.onDestroy(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		UbiDebug.v(TAG, "onStart");
		UbiAppStartUpRuntime.onStart(this);
		UbiNotification.PreInitialise();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		UbiDebug.v(TAG, "onStop");
		UbiAppStartUpRuntime.onStop(this);
	}
	
	 @Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		 super.onWindowFocusChanged(hasFocus);
		 UbiDebug.v(TAG, "onWindowFocusChanged");		 
		 if (hasFocus) {
			 nativeWindowFocusGot();
		 } else {
			 nativeWindowFocusLost();
		 }
	 }
	 
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
		 m_scaleDetector.onTouchEvent(event);
		 // The native call is skipped while progress is GESTURE_STARTED, which is the event that
		 // begins the rotation. Later events pass the stored delta, and the flag is true only
		 // while onRotate has marked the gesture in progress.
		 if (m_rotateDetector.onTouchEvent(event) && m_rotateGestureProgress != BaseGestureDetector.GestureProgress.GESTURE_STARTED) {
			 nativeHandleRotationGesture(m_deltaRotationDegrees, m_rotateGestureProgress == BaseGestureDetector.GestureProgress.GESTURE_INPROGRESS);
		 }
		 return super.onTouchEvent(event);
	 }
	 
	 private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	     @Override
	     public boolean onScale(ScaleGestureDetector detector) {
	    	 final float SPAN_SCALE_FACTOR = 0.20f;
	    	 float spanDelta;
	    	 // Only 20% of the span change is passed on. For example, fingers moving from 300 px
	    	 // apart to 350 px apart give (350 - 300) * 0.20 = 10.
	    	 spanDelta = (detector.getCurrentSpan() - detector.getPreviousSpan()) * SPAN_SCALE_FACTOR;
	         nativeHandlePinchGesture( detector.getScaleFactor(), spanDelta );
	         return true;
	     }
	 }
	 
	 private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {	     
	 
	     @Override
	     public boolean onRotate(RotateGestureDetector detector) {	    	 
	    	 // These writes happen inside m_rotateDetector.onTouchEvent, so the caller sees the
	    	 // updated values on the very next line.
	    	 m_rotateGestureProgress = BaseGestureDetector.GestureProgress.GESTURE_INPROGRESS;
	    	 m_deltaRotationDegrees = detector.getRotationDegreesDelta();
	         return true;
	     }
	     
	     @Override
	     public boolean onRotateBegin(RotateGestureDetector detector){
	    	 m_rotateGestureProgress = BaseGestureDetector.GestureProgress.GESTURE_STARTED;
	    	 return true;
	    	 
	     }

	     @Override
	     public void onRotateEnd(RotateGestureDetector detector){
	    	 m_rotateGestureProgress = BaseGestureDetector.GestureProgress.GESTURE_ENDED;
	     }
	 }

	private static native void onNativeCreate(Class<?> activityClass, Bundle savedInstanceState);

	// NATIVE METHODS	
	public static native void nativeWindowFocusLost();
	public static native void nativeWindowFocusGot();
	public static native void nativeHandlePinchGesture(float scaleFactor, float spanDelta );
	public static native void nativeHandleRotationGesture(float rotationInDegrees, boolean rotateInProgress);
	// END NATIVE METHODS
}
