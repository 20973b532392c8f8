/*
 * Runs the Launch test through JUnitCore from a plain main and exits with 0 on success or 1 on
 * failure. Launch shadows UbiAppStartUpNativeActivity so its native onNativeCreate only increments
 * a counter. It then builds the game activity from the package's launcher intent and prints
 * whether the activity resumed, how many native start-ups were tried, which splash activity was
 * started, and the FlurryAgent log lines.
 */
package tests;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.UbiAppStartUpNativeActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game under Robolectric as Android launches it (create, start, resume) and prints what
 * the Java side did. The C++ engine is not part of this code: its native start-up is observed here.
 */
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = Launch.ShadowNativeStartUp.class)
    public static class Launch {
        /**
         * Static so the static shadow method can reach it; it counts every onNativeCreate in this
         * JVM.
         */
        static int nativeStarts;

        @Implements(UbiAppStartUpNativeActivity.class)
        public static class ShadowNativeStartUp extends stubs.host.ShadowNativeActivity {
            @Implementation
            protected static void onNativeCreate(Class<?> activityClass, android.os.Bundle savedInstanceState) {
                nativeStarts++;
            }
        }

        @Test
        public void launch() {
            // A fixed ANDROID_ID is stored before launch, so the game reads a set value during
            // start-up.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "5f2b9c1e7a3d4b60");
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.talriro.igalaxy");
            // setup() drives create, start, post-create, resume and visible in the order Android
            // uses, so the printed resumed flag reflects the full start.
            Activity game = Robolectric.buildActivity(iStarNativeActivity.class, launcher).setup().get();
            System.out.println("game activity: " + game.getClass().getName() + ", resumed: " + game.isResumed());
            System.out.println("native start-up (onNativeCreate) tried: " + nativeStarts + " time(s)");
            // The splash screen appears as the next started activity; if there is none, "none" is
            // printed.
            Intent splash = shadowOf(game).getNextStartedActivity();
            System.out.println("splash screen started: " + (splash == null ? "none" : splash.getComponent().getClassName()));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
                System.out.println("Flurry: " + item.msg);
        }
    }
}
