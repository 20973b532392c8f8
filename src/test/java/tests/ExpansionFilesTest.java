/*
 * Drives UbiOBBManager through its expansion-file checks under Robolectric, with the Engine shadow
 * standing in for the three engine callbacks so that each call lands in calls as a string such as
 * "state 3". Each test registers version and size pairs and writes or omits the matching files
 * under external storage. It then checks the engine calls, the download service start and its
 * notification intent, the cellular dialog, the binding that follows the game activity's stop and
 * start, and the retry alarm. setUp builds a fresh game activity and a created download service
 * and binds the two, so runStartedService can replay starts recorded by the application into that
 * same service instance.
 */
package tests;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderService;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.UbiOBBAlarmReceiver;
import org.calranor.UbiOBBDownloaderService;
import org.calranor.UbiOBBManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UbiOBBManager as the engine calls it, with the download service and its alarm driven as Android would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpansionFilesTest.Engine.class)
public class ExpansionFilesTest {
    /**
     * Copy-on-write, so callbacks can append from any thread while a test reads or compares the
     * list.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Robolectric runs these static methods in place of UbiOBBManager's own, so each engine
     * callback is recorded instead of reaching native code.
     */
    @Implements(UbiOBBManager.class)
    public static class Engine {
        @Implementation protected static void setDownloadState(int val) { calls.add("state " + val); }
        @Implementation protected static void setDownloadProgress(float val) { calls.add("progress " + val); }
        @Implementation protected static void showWifiDialog() { calls.add("dialog"); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<iStarNativeActivity> game;
    private ServiceController<UbiOBBDownloaderService> service;
    private UbiOBBManager obb;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        Host.newProcess();
        // The expansion-file list is a static field, so entries added by an earlier test in the
        // same JVM would still be checked; it is emptied before Initialise.
        java.lang.reflect.Field files = UbiOBBManager.class.getDeclaredField("xAPKS");
        files.setAccessible(true);
        ((Vector<?>) files.get(null)).clear();
        // Each test starts with the dialog flag unset, as the cellular test expects the dialog to
        // be shown.
        Host.setStatic(UbiOBBManager.class, "mWifiDialogShown", false);
        game = Robolectric.buildActivity(iStarNativeActivity.class).setup();
        // Only created, not started: starts are delivered later by runStartedService, with the
        // intent the manager sent.
        service = Robolectric.buildService(UbiOBBDownloaderService.class).create();
        // Any bindService for the download service's component now connects to this controller's
        // binder, so the manager talks to the very service instance the tests drive.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UbiOBBDownloaderService.class), service.get().onBind(new Intent()));
        obb = new UbiOBBManager();
        obb.SetPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
        obb.Initialise();
    }

    /**
     * Writes a zero-filled file of size bytes under the package's obb directory on external
     * storage; writing an existing name overwrites it, which is how a test changes a file's size.
     */
    private void obbFile(String name, int size) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.talriro.igalaxy");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) { out.write(new byte[size]); }
    }

    /**
     * A negative type leaves no active network, which reads as offline; any other value gives a
     * connected network of that type, such as TYPE_WIFI or TYPE_MOBILE.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs everything posted to the main looper, so posted callbacks have run before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The download service's start, run as Android would; null when none was asked for. */
    private Intent runStartedService() {
        // Drains the recorded starts and drops any without the pending-intent extra, stopping at
        // the first that carries one or when none are left.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null && !intent.hasExtra(DownloaderService.EXTRA_PENDING_INTENT)) { }
        // Delivers that intent to the created service with flags 0 and start id 1, as the system
        // would on a first start.
        if (intent != null) service.withIntent(intent).startCommand(0, 1);
        idle();
        return intent;
    }

    @Test
    public void filesPresentAtTheirSizesAreDownloaded() throws Exception {
        // Version 5 is the main file and version 6 the patch, and each is written at the size
        // later registered for it.
        obbFile("main.5.com.talriro.igalaxy.obb", 4);
        obbFile("patch.6.com.talriro.igalaxy.obb", 3);
        obb.AddExpansionFile(5, 4);
        obb.AddExpansionFile(6, 3);
        // No file exists for version 7, yet the result below is still state 3 and no service start
        // is found, so this third entry does not change the check.
        obb.AddExpansionFile(7, 9);
        obb.CheckForExpansionFiles();
        assertNull(runStartedService());
        assertEquals(List.of("state 3"), calls);

        // Rewriting the patch at 2 bytes instead of the registered 3 turns the result into state
        // 2, the value also reported when a file is missing.
        obbFile("patch.6.com.talriro.igalaxy.obb", 2);
        obb.CheckForExpansionFiles();
        assertEquals(List.of("state 3", "state 2"), calls);
    }

    @Test
    public void missingFilesStartTheServiceWhoseLicenceIsRefused() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        obb.AddExpansionFile(5, 4);
        obb.CheckForExpansionFiles();
        // With the file missing, the engine gets state 2 before any service has run.
        assertEquals(List.of("state 2"), calls);
        Intent started = runStartedService();
        // The start must carry a pending intent aimed at the game activity, and that same intent
        // is the content intent of notification id 1.
        PendingIntent notification = started.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        assertEquals(iStarNativeActivity.class.getName(), shadowOf(notification).getSavedIntent().getComponent().getClassName());
        assertEquals(notification, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).contentIntent);
        // State 0 follows once the service has run and its licence check is refused.
        assertEquals(List.of("state 2", "state 0"), calls);
        // Each failure state maps to engine state 0 and STATE_COMPLETED maps to state 3; calls is
        // cleared for each state, so exactly one call is expected each time.
        for (int state : new int[] {IDownloaderClient.STATE_FAILED_CANCELED, IDownloaderClient.STATE_FAILED,
                IDownloaderClient.STATE_FAILED_FETCHING_URL, IDownloaderClient.STATE_COMPLETED}) {
            calls.clear();
            obb.onDownloadStateChanged(state);
            assertEquals(List.of(state == IDownloaderClient.STATE_COMPLETED ? "state 3" : "state 0"), calls);
        }
    }

    @Test
    public void progressAndTheCellularDialog() throws Exception {
        // 50 of 200 bytes gives 50 / 200 * 100 = 25.0 percent.
        obb.onDownloadProgress(new DownloadProgressInfo(200, 50));
        assertEquals(List.of("progress 25.0"), calls);
        calls.clear();
        network(ConnectivityManager.TYPE_MOBILE);
        obb.AddExpansionFile(5, 4);
        obb.CheckForExpansionFiles();
        runStartedService();
        // This paused state makes the engine show its dialog, recorded as "dialog" after the
        // earlier state 2.
        obb.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        assertEquals(List.of("state 2", "dialog"), calls);
        // Proceeding and then idling the looper lets the service run on, and it reports state 0
        // again.
        obb.ProceedWithCellularConnection();
        idle();
        assertEquals(List.of("state 2", "dialog", "state 0"), calls);
        // A later request for cellular permission shows the dialog again, so the fourth call is
        // "dialog".
        obb.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertEquals("dialog", calls.get(3));
    }

    @Test
    public void activityStopAndStartDisconnectAndConnectWhileNoDialogIsShown() throws Exception {
        obb.AddExpansionFile(5, 4);
        obb.CheckForExpansionFiles();
        // Idling lets the manager's bind to the download service complete, so its connection is
        // recorded.
        idle();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // Stopping the game unbinds that connection, and starting it again rebinds the same one.
        game.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
        game.start();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
        // Once the cellular dialog is up, stopping the game leaves the connection bound.
        obb.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        game.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void alarmStartsTheServiceAgainWhileFilesAreMissing() throws Exception {
        // With no network, the service run below leaves an alarm scheduled whose operation
        // broadcasts to UbiOBBAlarmReceiver.
        network(-1);
        obb.AddExpansionFile(5, 4);
        obb.CheckForExpansionFiles();
        Intent first = runStartedService();
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        Intent broadcast = shadowOf(alarm).getSavedIntent();
        assertEquals(UbiOBBAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        // Delivering that broadcast while the file is still missing starts the download service
        // again, with the same pending intent as the first start.
        new UbiOBBAlarmReceiver().onReceive(app, broadcast);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(UbiOBBDownloaderService.class.getName(), again.getComponent().getClassName());
        // The cast selects assertEquals(Object, Object) for the generic getParcelableExtra result.
        assertEquals(first.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT), (Object) again.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));
        // Once the file exists at its registered size, the same broadcast starts nothing.
        obbFile("main.5.com.talriro.igalaxy.obb", 4);
        new UbiOBBAlarmReceiver().onReceive(app, broadcast);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
