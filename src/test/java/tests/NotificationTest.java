/*
 * Exercises the game's notification code under Robolectric. Local notifications are scheduled
 * through AlarmManager, fired by sending the alarm's PendingIntent, and handled by
 * UbiNotificationReceiverService, while GCM and ADM broadcasts pass through their intent services
 * and end in push alarms. The two shadows replace UbiNotification's engine callbacks and
 * UbiNetworkClient's server URL, so each native callback becomes one line in the shared calls
 * list, which the tests compare as text. setUp resets the process, the pending-notification map
 * and the enable flag, then launches the activity and initialises DeviceUtils and UbiNotification
 * before any test schedules anything.
 */
package tests;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Local alarms, the notification service, GCM and ADM push; the engine's callbacks are recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NotificationTest.Engine.class, NotificationTest.Server.class})
public class NotificationTest {
    // A copy-on-write list, so the test thread can read it while Host.waitFor waits for callbacks
    // that are added asynchronously.
    static final List<String> calls = new CopyOnWriteArrayList<>();
    // The action every local alarm intent carries; the first test expects it both as the intent's
    // action and as its intentAction extra.
    static final String LOCAL = "com.talriro.igalaxy.intent.action.LOCAL_NOTIFICATION";

    // Records the three native callbacks so a test can check their exact order and arguments as
    // text. For example, a fired push alarm whose first argument is empty records "push  1", with
    // two spaces.
    @Implements(UbiNotification.class)
    public static class Engine {
        @Implementation protected static void storePushNotificationInfo(String id, String version) { calls.add("store " + id + " " + version); }
        @Implementation protected static void LocalNotificationCallback(String sku, int state) { calls.add("local " + sku + " " + state); }
        @Implementation protected static void PushNotificationCallback(String image, int state) { calls.add("push " + image + " " + state); }
    }

    // Points UbiNetworkClient at whatever base is set; only the ADM test sets it, to the loopback
    // server, so register and unregister requests reach a local socket.
    @Implements(UbiNetworkClient.class)
    public static class Server {
        static String base;
        @Implementation protected static String getServerURL() { return base; }
    }

    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        Host.newProcess();
        // The pending map and the enable flag are static, so they are reset here; otherwise they
        // would carry over from one test to the next.
        pending().clear();
        UbiNotification.s_settingsEnableNotifications = true;
        iStarNativeActivity game = Robolectric.buildActivity(iStarNativeActivity.class).setup().get();
        shadowOf(game).getNextStartedActivity(); // the splash screen
        new DeviceUtils().Initialize();
        // Called here with no Play services package installed, it leaves calls empty, and the
        // later exact assertions on calls rely on that.
        new UbiNotification().Initialise("", "");
        app = game.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    // Reads the private static s_kPendingNotifications map through reflection. setUp clears it,
    // and the tests check that cancelling, or a disabled delivery, leaves no entry behind, for
    // example no "Build" key.
    private static Map<?, ?> pending() throws Exception {
        Field field = UbiNotification.class.getDeclaredField("s_kPendingNotifications");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    /** The game's process as the device lists it: IMPORTANCE_SERVICE when only the service runs in it. */
    private void process(int importance) {
        // Only one process is listed, under the game's package name, so its importance decides
        // whether the receiver service posts a notification (SERVICE) or calls the engine
        // (VISIBLE).
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo("com.talriro.igalaxy", 1, null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** Sends the broadcast as the alarm or the notification would, and runs the service it starts to its end. */
    private void deliver(PendingIntent operation) throws Exception {
        operation.send();
        // Idling the main looper delivers the broadcast, and its receiver queues the service start
        // that getNextStartedService then returns.
        shadowOf(Looper.getMainLooper()).idle();
        // startCommand runs onStartCommand. The service's work ends asynchronously, so the helper
        // waits for stopSelf before anyone reads notifications or calls.
        UbiNotificationReceiverService service = Robolectric.buildService(UbiNotificationReceiverService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    // Schedules a local alarm due now (delay 0), fires it, and returns whatever is posted under
    // notification id 1280; null means nothing was posted.
    private Notification show(String sku, int id, String message) throws Exception {
        UbiNotification.ScheduleLocalNotification(id, 0, sku, message, "Open");
        deliver(alarms.getNextScheduledAlarm().operation);
        return shadowOf(notifications).getNotification(1280);
    }

    /** Runs the handler service on the intent the last broadcast started it with. */
    private void handle(Class<? extends IntentService> handler) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // Checks that the broadcast started the expected service before running it, so a receiver
        // that routes to the wrong class fails at this point.
        assertEquals(handler.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent synchronously on the test thread, so no wait is needed
        // afterwards.
        Robolectric.buildIntentService(handler, intent).create().handleIntent();
    }

    // getNextScheduledAlarm removes the alarm it returns. This is why the GCM test finds no alarms
    // after a message that schedules nothing.
    private Intent alarmIntent() {
        return shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    }

    // Joins the action and the named extras with single spaces, so one string compare checks them
    // all. A key that is absent shows as "null".
    private static String extras(Intent intent, String... keys) {
        StringBuilder text = new StringBuilder(intent.getAction());
        for (String key : keys) text.append(' ').append(intent.getExtras().get(key));
        return text.toString();
    }

    @Test
    public void scheduleLocalNotificationSetsAnAlarmThatCanBeCancelled() throws Exception {
        // A 60 s delay becomes an RTC_WAKEUP alarm at now + 60000 ms, and the first alarm takes
        // request code 1.
        UbiNotification.ScheduleLocalNotification(3, 60, "Build", "Done", "Open");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.triggerAtTime);
        assertEquals(1, shadowOf(alarm.operation).getRequestCode());
        // Cancelling a sku that has no alarm leaves the Build alarm in place, as the next
        // assertion shows by reading that alarm.
        UbiNotification.CancelScheduledLocalNotification("Unknown");
        assertEquals(LOCAL + " 3 Build Done " + LOCAL + " Open 1280", extras(alarmIntent(), "id", "sku", "message", "intentAction", "alertAction", "notType"));
        UbiNotification.ScheduleLocalNotification(3, 60, "Build", "Done", "Open");
        UbiNotification.CancelScheduledLocalNotification("Build");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With the counter preference at 99, the next alarm gets request code 0 and 0 is stored
        // back, which the two assertions below pin down.
        prefs.edit().putInt("sharedPrefsNotificationsNextRC", 99).commit();
        UbiNotification.ScheduleLocalNotification(3, 60, "Build", "Done", "Open");
        assertEquals(0, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
        assertEquals(0, prefs.getInt("sharedPrefsNotificationsNextRC", -1));
        UbiNotification.ScheduleLocalNotification(4, 60, "Fleet", "Back", "Open");
        // A notification posted directly under 1280 shows that cancelling all also removes
        // notifications already shown, not just alarms and pending entries.
        notifications.notify(1280, new Notification());
        UbiNotification.CancelAllScheduledLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(pending().isEmpty());

        // With the preference "0", neither the local nor the push schedule sets an alarm. With the
        // preference "1" but the static flag false, the local schedule is still refused. The final
        // empty check covers all three.
        prefs.edit().putString("sharedPrefsNotificationsEnabled", "0").commit();
        UbiNotification.ScheduleLocalNotification(3, 60, "Build", "Done", "Open");
        UbiNotification.SchedulePushNotification(app, 24, 0, "Attacked", "Hit", "alertAction", "{}");
        prefs.edit().putString("sharedPrefsNotificationsEnabled", "1").commit();
        UbiNotification.s_settingsEnableNotifications = false;
        UbiNotification.ScheduleLocalNotification(3, 60, "Build", "Done", "Open");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aFiredAlarmShowsANotificationOrTellsTheRunningGame() throws Exception {
        // When only the service's process is listed, the fired alarm becomes a notification titled
        // iGalaxy with the message as its text, and the engine hears nothing.
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
        Notification shown = show("Build", 3, "Done");
        assertEquals("iGalaxy Done", shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(calls.isEmpty());

        notifications.cancelAll();
        // With the game visible, both the local alarm and a push alarm scheduled with delay 0 go
        // to the engine with state 1, and nothing is posted.
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        show("Build", 3, "Done");
        UbiNotification.SchedulePushNotification(app, 24, 0, "Attacked", "Hit", "alertAction", "{}");
        deliver(alarms.getNextScheduledAlarm().operation);
        assertEquals("[local Build 1, push  1]", calls.toString());
        assertNull(shadowOf(notifications).getNotification(1280));

        // the system restarts the sticky service without an intent
        UbiNotificationReceiverService restarted = Robolectric.buildService(UbiNotificationReceiverService.class).create().get();
        // A null intent must not crash the service; it still reaches stopSelf, which the wait
        // checks.
        restarted.onStartCommand(null, 0, 1);
        Host.waitFor(() -> shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void countsBigTextPausedGameAndDisabledNotifications() throws Exception {
        // With no process importance set and the game not paused, the alarm posts nothing and
        // reaches the engine as a local callback with state 0.
        assertNull(show("Build", 3, "Done"));
        assertEquals("[local Build 0]", calls.toString());
        // Once the game is flagged paused, alarms post again and number counts the stacked
        // messages. The first shows 0 and a second Build message makes 2. A Fleet message keeps 2,
        // while its big text lists only the last two messages.
        UbiNativeActivity.s_gamePaused = true;
        assertEquals(0, show("Build", 3, "Done").number);
        assertEquals(2, show("Build", 3, "Again").number);
        Notification shown = show("Fleet", 4, "Back");
        assertEquals(2, shown.number);
        assertEquals("- Again\n- Back\n", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        notifications.cancelAll();
        UbiNotification.ScheduleLocalNotification(3, 0, "Build", "Done", "Open");
        // Turning the static flag off between scheduling and delivery also suppresses the
        // notification, and it drops the sku from the pending map.
        UbiNotification.s_settingsEnableNotifications = false;
        deliver(alarms.getNextScheduledAlarm().operation);
        assertNull(shadowOf(notifications).getNotification(1280));
        assertFalse(pending().containsKey("Build"));
    }

    @Test
    public void pressingBringsBackTheGameAndPressOrDismissClearsTheCounts() throws Exception {
        process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
        show("Build", 3, "Done");
        // Firing the Fleet notification's content intent, as a tap would, relaunches the game
        // activity with CLEAR_TOP and SINGLE_TOP and carries the pressed id 4 as an extra.
        deliver(show("Fleet", 4, "Back").contentIntent);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(iStarNativeActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        assertEquals(4, back.getIntExtra("com.talriro.igalaxy.intent.action.PRESSED_NOTIFICATION", 0));
        // After the press, the type-3 count preference reads "0|". Firing the delete intent of a
        // new Build notification leaves it at "0|" as well.
        assertEquals("0|", prefs.getString("sharedPrefsNotificationsType3", null));
        deliver(show("Build", 3, "Done").deleteIntent);
        assertEquals("0|", prefs.getString("sharedPrefsNotificationsType3", null));
    }

    @Test
    public void gcmRegistersAndItsMessagesSchedulePushNotifications() throws Exception {
        // With a package named for Play services installed, Initialise goes on to register, which
        // ends in exactly one storePushNotificationInfo call with an id and version 1.0.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        new UbiNotification().Initialise("", "");
        Host.waitFor(() -> !calls.isEmpty());
        assertEquals("[store da717f11-b361-3638-8812-28cbd82d1239 1.0]", calls.toString());

        // The message holds quotes and backslashes, to show they survive unchanged both as an
        // intent extra and inside the pushNotificationsData JSON that JSONObject parses back.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "Attacked").putExtra("message", "\"hi\" \\o/"));
        handle(UbiPNGoogleIntentService.class);
        Intent push = alarmIntent();
        assertEquals("com.talriro.igalaxy.intent.action.PUSH_NOTIFICATION 24 Attacked \"hi\" \\o/", extras(push, "id", "sku", "message"));
        JSONObject data = new JSONObject(push.getStringExtra("pushNotificationsData"));
        assertEquals("Attacked \"hi\" \\o/", data.getString("id") + " " + data.getString("message"));

        // A message with an id but no message extra schedules no alarm.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "Attacked"));
        handle(UbiPNGoogleIntentService.class);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void admRegistersChecksMessagesAndTellsTheGameServer() throws Exception {
        // Registration runs in the ADM intent service, and the handle step ends in one store call.
        UbiPNAmazonIntentService.InitDeviceRegistrationToServer(UbiNativeActivity.s_gameActivity, "", "");
        handle(UbiPNAmazonIntentService.class);
        assertEquals("[store 56bc8d66-6408-3c49-8345-778dad8ac3a6 1.0]", calls.toString());

        // The checksum is computed from the timeStamp, message and id values. The broadcast
        // carries the same value as adm_message_md5, and the service then schedules push alarm 24.
        assertEquals("WKJM2Q9+TeuOvKvlACL9Jg==", new UbiPNAmazonMD5ChecksumCalculator()
                .calculateChecksum(Map.of("timeStamp", "5", "message", "hi", "id", "Attacked")));
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("id", "Attacked").putExtra("message", "hi")
                .putExtra("timeStamp", "5").putExtra("collapse_key", "c").putExtra("adm_message_md5", "WKJM2Q9+TeuOvKvlACL9Jg=="));
        handle(UbiPNAmazonIntentService.class);
        assertEquals("com.talriro.igalaxy.intent.action.PUSH_NOTIFICATION 24 Attacked hi", extras(alarmIntent(), "id", "sku", "message"));

        // Server.base is set before the calls, so register and then unregister arrive at the
        // loopback server as GET requests carrying the device as a query parameter.
        try (Loopback server = new Loopback()) {
            Server.base = server.base();
            UbiPNAmazonIntentService.registerAppInstance(app, "abc");
            UbiPNAmazonIntentService.unregisterAppInstance(app, "abc");
            Host.waitFor(() -> server.requests.size() == 2);
            assertEquals("GET /register?device=abc", server.requests.get(0).method + " " + server.requests.get(0).uri);
            assertEquals("/unregister?device=abc", server.requests.get(1).uri);
        }
    }
}
