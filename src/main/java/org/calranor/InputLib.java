/*
 * Shows and hides the soft keyboard for UbiNativeActivity.s_gameActivity, acting on its decor
 * view's root view. The static initializer hands the class to native code through onNativeInit.
 * Keyboard_Show is static, while Keyboard_Hide needs an instance.
 */
package org.calranor;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class InputLib
{
    private static final String TAG = "InputLib";
    private static InputLib m_instance = null;

    public InputLib()
    {
        //Set the instance
        m_instance = this;
    }

    public static void Keyboard_Show()
    {
        UbiDebug.i(TAG, "Show keyboard");
        Activity hostActivity = UbiNativeActivity.s_gameActivity;
        InputMethodManager mgr = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        hostActivity.getWindow().getDecorView().getRootView().requestFocus();
        mgr.showSoftInput(hostActivity.getWindow().getDecorView().getRootView(), InputMethodManager.SHOW_IMPLICIT);
    }

    public void Keyboard_Hide()
    {
        UbiDebug.i(TAG, "Hide keyboard");
        Activity hostActivity = UbiNativeActivity.s_gameActivity;
        InputMethodManager mgr = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(hostActivity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    private static native void onNativeInit(Class inputClass);

    /**
     * Runs when the class is first initialized, so native code receives InputLib.class before any
     * static method here can be called.
     */
    static
    {
        UbiDebug.i(TAG, "Initialising input JNI (java)");
        onNativeInit(InputLib.class);
    }
}
