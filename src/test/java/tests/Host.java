package tests;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.UbiNativeActivity;

import java.lang.reflect.Field;

/**
 * The device's and the process's part in tests. Robolectric keeps the project's static fields
 * from one test to the next in a run, where Android would start a new process.
 */
public final class Host {
    private Host() {}

    /** A fresh process: the game's once-per-process statics back to their start values, and a device ANDROID_ID. */
    public static void newProcess() throws Exception {
        setStatic(iStarNativeActivity.class, "isFirstTimeSplashScreen", true);
        UbiNativeActivity.s_gameAlreadyStarted = false;
        UbiNativeActivity.s_gamePaused = false;
        Field listeners = UbiNativeActivity.class.getDeclaredField("s_ActivityEventsListener");
        listeners.setAccessible(true);
        ((java.util.Map<?, ?>) listeners.get(null)).clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b9c1e7a3d4b60");
    }

    /** Runs the main looper until the condition holds, as the device would while background work ends. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
