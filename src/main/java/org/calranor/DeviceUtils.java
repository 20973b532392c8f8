/*
 * Gives native code a set of Android device services: composing mail, storing string flags in the
 * default SharedPreferences, reading the Android ID, market and package details, mapping the user
 * language, handling external files, and opening store pages, URLs or Wi-Fi settings. The static
 * initializer passes the class object to native code once, when the class is first initialized.
 * Initialize copies the game activity into a static field that most members read, so it must run
 * before them. The instance methods and the static helpers share that one activity reference.
 * Activity events are declined, since the listener method always returns false.
 */
package org.calranor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;

import java.io.File;
import java.util.Locale;

public class DeviceUtils implements UbiNativeActivity.ActivityEventsListener {
    /**
     * Called exactly once, from the static initializer, with this class object.
     */
    private static native void onNativeInit(Class<?> sysClass);

    /**
     * Shared by every instance and by the static methods; it stays null until Initialize runs.
     */
    private static Activity m_hostActivity = null;

    private static final String TAG = "DeviceUtils";


    static {
        // Runs during class initialization, before any constructor or static method body, so
        // native code has the class before it can call any of its methods.
        onNativeInit(DeviceUtils.class);

    }

    public DeviceUtils() {

    }

    public void Initialize() {
        // Takes the activity reference at call time; if the game activity is replaced later, this
        // field keeps the old one until Initialize is called again.
        m_hostActivity = UbiNativeActivity.s_gameActivity;
    }

    public void Deinitialize() {

    }

    public void SendMail(String subject, String body, String to) {

        UbiDebug.i(TAG, "Sending a mail");
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The recipient extra is set only for a non-empty address; with null or "", the intent
            // carries no recipient.
            if (to != null && !to.isEmpty())
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            // The body is parsed as HTML, so markup such as <b>text</b> arrives as styled text
            // rather than as literal tags.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            // The message/rfc822 type limits the chooser to apps that handle mail messages.
            emailIntent.setType("message/rfc822");
            // A negative request code means no result is delivered back. Any exception here,
            // including a null host activity, is caught and printed, so the caller never sees a
            // failure.
            m_hostActivity.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SetDeviceFlag(String flag, String value) {

        // Serializes flag reads and writes made through the same instance.
        synchronized (this) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_hostActivity);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(flag, value);
            // commit() writes synchronously before returning, so a GetDeviceFlag that follows sees
            // the new value.
            editor.commit();
        }
    }

    public String GetDeviceFlag(String flag) {
        synchronized (this) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_hostActivity);
            // An unset flag yields "", so callers cannot tell an unset flag from one that was
            // stored as "".
            return prefs.getString(flag, "");
        }
    }

    public String GetUniqueID() {
        String uniqueID = "";
        try {
            uniqueID = Settings.Secure.getString(m_hostActivity.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A non-empty ID gets a platform prefix: "abc123" becomes "Droid:abc123". An empty ID
            // is returned as "".
            if (!uniqueID.isEmpty()) {
                uniqueID = "Droid:" + uniqueID;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uniqueID;
    }


    public String GetMarketProvider() {
        return UbiConstants.getMarketProvider();
    }

    public String GetMarketName() {
        return UbiConstants.getMarketName();
    }

    public void SendFinishSignal() {
        UbiNativeActivity.SendFinishSignal();
    }

    public boolean HasTelephonyFeatures() {
        // True only when the package manager reports the telephony feature on this device.
        return m_hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public void ShowWifiSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        m_hostActivity.startActivity(intent);
    }

    public static String GetPackageVersionName() {
        PackageInfo pInfo;
        // The literal "Empty" is returned when the app's own package lookup throws
        // NameNotFoundException.
        String version = "Empty";
        try {
            pInfo = m_hostActivity.getPackageManager().getPackageInfo(m_hostActivity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String GetPackageName() {
        return m_hostActivity.getPackageName();
    }

    public static String GetDeviceUserLanguage() {
        // getLanguage gives the lowercase language code of the default locale at call time, for
        // example "fr" for a French locale.
        String sysLanguage = Locale.getDefault().getLanguage();
        UbiDebug.i(TAG, "GetDeviceUserLanguage : " + sysLanguage);

        // Only zh, ko, ja, it, fr, es and de pass through. Catalan "ca" and Basque "eu" fold into
        // "es", and anything else, such as "pt", falls back to "en".
        if (sysLanguage.compareTo("zh") == 0) {
            return "zh";
        } else if (sysLanguage.compareTo("ko") == 0) {
            return "ko";
        } else if (sysLanguage.compareTo("ja") == 0) {
            return "ja";
        } else if (sysLanguage.compareTo("it") == 0) {
            return "it";
        } else if (sysLanguage.compareTo("fr") == 0) {
            return "fr";
        } else if (sysLanguage.compareTo("es") == 0 || sysLanguage.compareTo("ca") == 0 || sysLanguage.compareTo("eu") == 0) {
            return "es";
        } else if (sysLanguage.compareTo("de") == 0) {
            return "de";
        } else {
            return "en";
        }
    }

    public static String GetExternalStorageDir() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static void DeleteExternalFile(String fileName) {
        UbiDebug.i(TAG, "DeleteExternalFile : " + fileName);
        // fileName is used as a path as given; a relative name is not resolved against
        // GetExternalStorageDir.
        File file = new File(fileName);
        // Logs only when a file existed and was deleted; a missing file or a failed delete returns
        // silently.
        if (file.exists() && file.delete()) {
            UbiDebug.i(TAG, "DeleteExternalFile DELETED");
        }
    }

    public void openMarketForRating() {
        // Only these two provider strings are handled; any other provider makes the method do
        // nothing.
        if (GetMarketProvider().compareTo("MARKET_GOOGLE_PLAY") == 0) {
            // The market scheme targets the store app. If no app handles it, the catch retries
            // with the web page for the same package.
            android.net.Uri uri = android.net.Uri.parse("market://details?id=" + m_hostActivity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                m_hostActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // This fallback is not wrapped in a try, so an ActivityNotFoundException thrown
                // here reaches the caller.
                m_hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=" + m_hostActivity.getPackageName())));
            }
        } else if (GetMarketProvider().compareTo("MARKET_AMAZON") == 0) {
            android.net.Uri uri = android.net.Uri.parse("amzn://apps/android?p=" + m_hostActivity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                m_hostActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                m_hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + m_hostActivity.getPackageName())));
            }
        }
    }

    public void openExternalURL(String url) {
        // There is no scheme check or catch, so a URL that no app can open throws
        // ActivityNotFoundException to the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        m_hostActivity.startActivity(intent);
    }


    @Override
    public boolean onHandleActivityEvent(int eventType, Activity activity, Intent data, int requestCode, int resultCode) {
        return false;
    }
}
