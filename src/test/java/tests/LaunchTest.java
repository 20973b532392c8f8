/*
 * Checks the app's launch path. The package's launch intent resolves to iStarNativeActivity, and
 * the first instance reaches resumed and starts the splash screen exactly once. A second instance
 * built in the same process starts nothing.
 */
package tests;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.splashScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchResumesTheGameAndStartsTheSplashOncePerProcess() throws Exception {
        Host.newProcess();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talriro.igalaxy");
        assertEquals(iStarNativeActivity.class.getName(), launcher.getComponent().getClassName());

        Activity first = Robolectric.buildActivity(iStarNativeActivity.class, launcher).setup().get();
        assertTrue(first.isResumed());
        Intent splash = shadowOf(first).getNextStartedActivity();
        assertEquals(splashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertNull(shadowOf(first).getNextStartedActivity());

        // Host.newProcess() is not called again before this launch, so the state left by the first
        // one makes this a second launch within a running process.
        Activity second = Robolectric.buildActivity(iStarNativeActivity.class, launcher).setup().get();
        assertTrue(second.isResumed());
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
