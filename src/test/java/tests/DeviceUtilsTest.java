/*
 * Checks DeviceUtils and InputLib as the engine calls them once the game activity is created. Each
 * test builds the game activity, discards the splash screen start, and then calls Initialize on a
 * fresh DeviceUtils. Results are read back from intents recorded by the activity shadow, default
 * shared preferences, files, the default locale and the input method shadow.
 */
package tests;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.DeviceUtils;
import org.calranor.InputLib;
import org.calranor.UbiNativeActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DeviceUtils and InputLib as the engine calls them once the game activity is created. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private Activity game;
    private DeviceUtils device;

    @Before
    public void createGame() throws Exception {
        Host.newProcess();
        game = Robolectric.buildActivity(iStarNativeActivity.class).setup().get();
        shadowOf(game).getNextStartedActivity(); // the splash screen
        device = new DeviceUtils();
        device.Initialize();
    }

    @Test
    public void sendMailOpensAChooserForAnHtmlMessage() {
        // The message goes through a chooser that wraps an ACTION_SEND intent of type
        // message/rfc822; the HTML body is expected to arrive as the plain text "bold text".
        device.SendMail("Hello", "<b>bold</b> text", "player@example.com");
        ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("bold text", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertArrayEquals(new String[]{"player@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // An empty recipient leaves out EXTRA_EMAIL entirely.
        device.SendMail("Hello", "body", "");
        send = shadowOf(game).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(send.hasExtra(Intent.EXTRA_EMAIL));

        // With no game activity, Initialize and SendMail are expected to complete without
        // throwing.
        UbiNativeActivity.s_gameActivity = null;
        device.Initialize();
        device.SendMail("Hello", "body", null); // only printed
    }

    @Test
    public void deviceFlagsAreKeptInTheDefaultPreferences() {
        // A flag that was never set reads as an empty string, not null.
        assertEquals("", device.GetDeviceFlag("tutorial"));
        device.SetDeviceFlag("tutorial", "done");
        assertEquals("done", device.GetDeviceFlag("tutorial"));
        // Flags are stored under their own name as keys in the default shared preferences.
        assertEquals("done", android.preference.PreferenceManager.getDefaultSharedPreferences(game).getString("tutorial", null));
    }

    @Test
    public void identity() {
        // The expected ID carries the "Droid:" prefix, while an empty ANDROID_ID yields an empty
        // string with no prefix.
        assertEquals("Droid:5f2b9c1e7a3d4b60", device.GetUniqueID());
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("", device.GetUniqueID());
        assertEquals("com.talriro.igalaxy", DeviceUtils.GetPackageName());
        assertEquals("1.0", DeviceUtils.GetPackageVersionName());
        assertEquals("MARKET_GOOGLE_PLAY", device.GetMarketProvider());
        assertEquals("TID_GEN_SYSTEM_CLOUDNAME_GOOGLE", device.GetMarketName());
        // HasTelephonyFeatures follows the telephony system feature both ways.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(device.HasTelephonyFeatures());
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(device.HasTelephonyFeatures());
    }

    @Test
    public void linksStartTheirIntents() {
        device.openExternalURL("http://example.com/news");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.com/news"), view.getData());

        device.ShowWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

        device.openMarketForRating();
        assertEquals(Uri.parse("market://details?id=com.talriro.igalaxy"), shadowOf(game).getNextStartedActivity().getData());

        shadowOf(game.getApplication()).checkActivities(true); // no app handles market:// here
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talriro.igalaxy")),
                new android.content.pm.ResolveInfo());
        device.openMarketForRating();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.talriro.igalaxy"),
                shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void externalFilesAndLanguage() throws Exception {
        assertEquals(Environment.getExternalStorageDirectory().getPath(), DeviceUtils.GetExternalStorageDir());
        File file = new File(DeviceUtils.GetExternalStorageDir(), "save.dat");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        DeviceUtils.DeleteExternalFile(file.getPath());
        assertFalse(file.exists());
        // Deleting a file that no longer exists is expected not to throw.
        DeviceUtils.DeleteExternalFile(file.getPath()); // nothing to delete

        Locale before = Locale.getDefault();
        try {
            // Each pair gives a device language and the expected result: Catalan and Basque map to
            // Spanish, Portuguese falls back to English, and the other listed languages are kept.
            String[][] cases = {{"zh", "zh"}, {"ko", "ko"}, {"ja", "ja"}, {"it", "it"}, {"fr", "fr"}, {"de", "de"},
                    {"es", "es"}, {"ca", "es"}, {"eu", "es"}, {"pt", "en"}, {"en", "en"}};
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0]));
                assertEquals(c[0], c[1], DeviceUtils.GetDeviceUserLanguage());
            }
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void keyboardShowsAndHidesForTheRootView() {
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Keyboard_Show is static, while Keyboard_Hide is called on a new InputLib; both are
        // expected to act on the same input method state.
        InputLib.Keyboard_Show();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        new InputLib().Keyboard_Hide();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
