/*
 * Drives MagnetManager the way the engine does and checks urgent news, info badges and web news
 * against a loopback news server. setUp builds the game activity, registers free space on the data
 * directory and serves default lists and PNG images. After that, each test calls initialize() and
 * then fetched(), which blocks until the download threads of the UrgentNews and InfoBadge
 * singletons have ended. Those threads are private, so they are read by reflection. Results are
 * checked through the request log, files written to the package folder, shared preferences,
 * started activities, and views of the activities and popups.
 */
package tests;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.calranor.crosspromotion.InfoBadge;
import com.calranor.crosspromotion.UrgentNews;
import com.calranor.crosspromotion.UrgentNewsActivity;
import com.calranor.crosspromotion.WebNews;
import com.calranor.crosspromotion.WebNewsActivity;
import com.flurry.android.FlurryAgent;
import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.MagnetManager;
import org.calranor.UbiNativeActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MagnetManager as the engine calls it; the news server (the game's) is served from loopback at the resource's address. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    /**
     * Query string expected on every news list request, built from initialize()'s arguments:
     * platform "android", language "en", family "fam", an empty extra tag and the game "igalaxy".
     */
    static final String Q = "?platform=android&lang=en&family=fam&extraTag=&game=igalaxy";
    private Loopback server;
    private Activity game;
    private MagnetManager magnet;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        FlurryAgent.reset();
        game = Robolectric.buildActivity(iStarNativeActivity.class).setup().get();
        // The game activity starts the splash screen when it is created; that start is consumed
        // here so later next() calls see only starts made by MagnetManager.
        next(); // the splash screen
        // Without these stats the components make no requests at all, as
        // urgentNewsWaitsForSpaceLaunchesAndADialogImage shows after resetting them.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.talriro.igalaxy");
        server = new Loopback(18411);
        urgent("'id':7,'launchesUntilView':0,'imageUrlDlg':'/dlg.png'");
        // Badge 3 has probability 0 and badge 4 has probability 1, so badge 4 with the 6 by 3
        // image is the one the tests expect to see.
        serve("/infoBadge.json", "[{'id':3,'probability':0,'adImage':'/b1.png','buttons':0},"
                + "{'id':4,'probability':1,'adImage':'/b2.png','buttons':1,'x1':0,'y1':0,'width1':5,'height1':5,'url1':'http://promo.test/b'}]");
        server.serve("/dlg.png", 200, png(20, 10), "image/png");
        server.serve("/b1.png", 200, png(4, 4), "image/png");
        server.serve("/b2.png", 200, png(6, 3), "image/png");
        magnet = new MagnetManager();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void serve(String path, String json) {
        // Lets JSON be written with single quotes. Any value starting "'/" first gets the server
        // base prefixed, then every single quote becomes a double quote, so '/dlg.png' becomes
        // "<base>/dlg.png".
        server.serve(path, 200, json.replace("'/", "'" + server.base() + "/").replace('\'', '"'));
    }

    private void urgent(String fields) {
        // Every urgent news item has two buttons: the first opens targetUrl1, and the second,
        // placed at x 10 on the image, has no target.
        serve("/urgentNews.json", "[{" + fields + ",'imageUrl':'','buttons':2,'x1':0,'y1':0,'width1':10,'height1':10,"
                + "'targetUrl1':'http://promo.test/u','x2':10,'y2':0,'width2':10,'height2':10}]");
    }

    /**
     * Encodes an empty w by h bitmap as PNG, so a test can tell which image was shown from the
     * decoded width.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void initialize() {
        magnet.Initialize("android", "en", "fam", "", "igalaxy", "");
    }

    /** Waits until both downloads of the components last created have run. */
    private void fetched() throws Exception {
        Host.waitFor(() -> done(UrgentNews.getInstance(), UrgentNews.class, "mDThread")
                && done(InfoBadge.getInstance(), InfoBadge.class, "mDmThread"));
    }

    private static boolean done(Object owner, Class<?> type, String name) {
        // The field holds null before any download is made, and a thread that exists but has not
        // ended is not TERMINATED, so both cases keep waitFor polling.
        Thread thread = (Thread) field(owner, type, name); // not yet started: NEW
        return thread != null && thread.getState() == Thread.State.TERMINATED;
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private long hits(String uri) {
        // Matches the full request URI including its query, so list requests are counted only with
        // Q appended.
        return server.requests.stream().filter(r -> r.uri.equals(uri)).count();
    }

    private static Intent next() {
        // Idling the main looper first runs any posted work that starts an activity; the method
        // returns null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void initializeFetchesNewsAndBadgesIntoThePackageFolderOnce() throws Exception {
        initialize();
        fetched();
        assertEquals(1, hits("/urgentNews.json" + Q));
        assertEquals(1, hits("/infoBadge.json" + Q));
        for (String name : new String[] {"urgentNews.json", "dlg.png", "infoBadge.json", "b1.png", "b2.png"})
            assertTrue(name, new File(dir, name).exists());
        // Shared preferences record the ids of the lists, joined by commas for badges, for example
        // "3,4".
        assertEquals("7", game.getSharedPreferences("UrgentNewsPrefFile", 0).getString("UrgentNews_adsID", null));
        assertEquals("3,4", game.getSharedPreferences("InfoBadgePrefFile", 0).getString("InfoBadge_adsID", null));

        new File(dir, "urgentNews.json").delete();
        new File(dir, "infoBadge.json").delete();
        // The lists are fetched again with the same ids, and the test expects neither list file to
        // be rewritten and the dialog image not to be downloaded again.
        initialize();
        fetched();
        assertEquals(2, hits("/urgentNews.json" + Q));
        assertEquals(2, hits("/infoBadge.json" + Q));
        assertFalse(new File(dir, "urgentNews.json").exists());
        assertFalse(new File(dir, "infoBadge.json").exists());
        assertEquals(1, hits("/dlg.png"));
    }

    @Test
    public void urgentNewsShowsTheScaledDialogWithItsButtonsOnce() throws Exception {
        initialize();
        fetched();
        assertTrue(magnet.ShowUrgentNewsDialog());
        Intent intent = next();
        assertEquals(UrgentNewsActivity.class.getName(), intent.getComponent().getClassName());
        // The dialog is offered only once, so a second call right after the first returns false.
        assertFalse(magnet.ShowUrgentNewsDialog());

        Activity news = Robolectric.buildActivity(UrgentNewsActivity.class, intent).setup().get();
        ViewGroup frame = content(news);
        int screen = news.getWindowManager().getDefaultDisplay().getWidth();
        int width = ((BitmapDrawable) ((ImageView) frame.getChildAt(0)).getDrawable()).getBitmap().getWidth();
        // The dialog image is expected to span nine tenths of the screen: for a 320-pixel screen,
        // 320 - 32 = 288.
        assertEquals(screen - screen / 10, width);
        // The second button, placed at x2 10 on the 20-pixel image, is expected at half the screen
        // width.
        assertEquals(screen / 2, ((FrameLayout.LayoutParams) frame.getChildAt(2).getLayoutParams()).leftMargin);
        frame.getChildAt(1).performClick();
        // The first button opens its target and finishes the activity.
        assertEquals("http://promo.test/u", next().getDataString());
        assertTrue(news.isFinishing());

        news = Robolectric.buildActivity(UrgentNewsActivity.class, intent).setup().get();
        content(news).getChildAt(2).performClick();
        assertTrue(news.isFinishing());
        // The second button has no target, so it only finishes the activity and nothing is
        // started.
        assertEquals(null, next());
    }

    @Test
    public void urgentNewsWaitsForSpaceLaunchesAndADialogImage() throws Exception {
        ShadowStatFs.reset();
        initialize();
        // Without storage stats, nothing is shown and the server sees no request.
        assertFalse(magnet.ShowUrgentNewsDialog());
        assertTrue(server.requests.isEmpty());

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        assertTrue(UrgentNews.isMemoryCriteriaSatisfied(RuntimeEnvironment.getApplication()));
        urgent("'id':8,'launchesUntilView':2,'imageUrlDlg':'/dlg.png'");
        initialize();
        fetched();
        assertFalse(magnet.ShowUrgentNewsDialog());
        // With launchesUntilView 2 the first call returns false and the second returns true.
        assertTrue(magnet.ShowUrgentNewsDialog());
        next();

        urgent("'id':9,'launchesUntilView':0");
        initialize();
        fetched();
        assertTrue(magnet.ShowUrgentNewsDialog());
        // An item without imageUrlDlg is still offered, but its activity finishes as soon as it is
        // created.
        assertTrue(Robolectric.buildActivity(UrgentNewsActivity.class, next()).setup().get().isFinishing());
    }

    @Test
    public void webNewsFollowsThePageAndTheVersionItReports() throws Exception {
        server.serve("/webNews.html", 200, "<p id=version>4</p>");
        initialize();
        WebView view = (WebView) field(WebNews.getInstance(), WebNews.class, "mWebView");
        Host.waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        String url = shadowOf(view).getLastLoadedUrl();
        // The test reads the page itself to learn the version the page carries.
        String page = new String(new URL(url).openStream().readAllBytes());
        fetched();
        magnet.ShowWebNewsDialog();
        assertEquals(null, next());
        // Until the page has started loading, no news is available and showing the dialog starts
        // nothing.
        assertFalse(magnet.IsNewsAvailable());

        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        assertTrue(magnet.IsNewsAvailable());
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        // When the page finishes, a javascript prompt tagged 'MY_JS' is loaded, and its answer
        // reports the page's version.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:prompt('MY_JS'"));
        // Reports the digits of the page, "4" here, which is the version the dialog then shows.
        report(view, page.replaceAll("\\D", ""));
        magnet.ShowWebNewsDialog();
        Intent intent = next();
        assertEquals(WebNewsActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(magnet.HasNewWebNews());
        report(view, "4");
        assertFalse(magnet.HasNewWebNews());
        report(view, "5");
        // Only a version that differs from the one shown counts as new: "4" again does not, "5"
        // does.
        assertTrue(magnet.HasNewWebNews());

        Activity news = Robolectric.buildActivity(WebNewsActivity.class, intent).setup().get();
        ViewGroup parent = content(news);
        WebView web = (WebView) parent.getChildAt(1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // market: links are handed to another activity, while http links load in the same view and
        // start nothing.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x");
        assertEquals("market://details?id=x", next().getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://promo.test/w");
        assertEquals("http://promo.test/w", shadowOf(web).getLastLoadedUrl());
        assertEquals(null, next());
        ((ViewGroup) parent.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(news.isFinishing());
    }

    private static void report(WebView view, String version) {
        // Answers the prompt as the page script would, with the version as the default value; the
        // result listener does nothing.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "", "MY_JS", version, new JsPromptResult(r -> { }));
    }

    @Test
    public void infoBadgeSlidesInTheChosenBadgeAndOut() throws Exception {
        initialize();
        fetched();
        magnet.ShowInfoBadge();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup frame = (ViewGroup) popup.getContentView();
        ImageView badge = (ImageView) frame.getChildAt(0);
        assertEquals(6, ((BitmapDrawable) badge.getDrawable()).getBitmap().getWidth());
        // At time 0 the badge is pushed down by its own height of 3 pixels, so it slides in from
        // below.
        assertEquals(3f, translationY(badge.getAnimation(), 0), 0f);
        frame.getChildAt(1).performClick();
        assertEquals("http://promo.test/b", next().getDataString());

        magnet.HideInfoBadge();
        // HideInfoBadge plays the slide back to the same 3-pixel offset over 500 ms, and the popup
        // is dismissed only once that time has passed on the main looper.
        assertEquals(3f, translationY(badge.getAnimation(), 500), 0f);
        assertTrue(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(popup.isShowing());
    }

    @Test
    public void infoBadgeShowsOnlyOnceItsListAndImageAreThere() throws Exception {
        // Without this, the shadow decodes any bytes, so the "no image" body would count as a
        // valid badge image.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device decodes
        serve("/infoBadge.json", "[{'id':5,'probability':0,'adImage':'/b1.png','buttons':0}]");
        initialize();
        fetched();
        magnet.HideInfoBadge();
        magnet.ShowInfoBadge();
        server.serve("/b2.png", 200, "no image".getBytes(), "image/png");
        refetch(2, "[{'id':6,'probability':1,'adImage':'/b2.png','buttons':0}]");
        magnet.ShowInfoBadge();
        // The null result also shows that neither the probability-0 badge nor the badge whose
        // image does not decode produced a popup.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        server.serve("/b2.png", 200, png(6, 3), "image/png");
        refetch(3, "[{'id':7,'probability':1,'adImage':'/b2.png','buttons':0}]");
        magnet.ShowInfoBadge();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    private void refetch(int hits, String list) throws Exception {
        // Serves the new list, restarts the badge component, waits until the server has seen the
        // given number of list requests, and then waits for the download thread to end.
        serve("/infoBadge.json", list);
        InfoBadge.getInstance().startComponent();
        Host.waitFor(() -> hits("/infoBadge.json" + Q) == hits);
        fetched();
    }

    @Test
    public void componentsPollEveryIntervalInSecondsOnTheTimerOfTheirLastStartOnly() throws Exception {
        initialize();
        fetched();
        restart(2, 2);
        WebView first = (WebView) field(WebNews.getInstance(), WebNews.class, "mWebView");
        initialize(); // the components made again, as for a re-created activity
        fetched();
        // By this point each list has been requested 1 + 1 + 1 + 1 = 4 times, counting the first
        // initialize, the first restart, the second initialize and this restart; the 60-second
        // restart below brings the count to 5.
        restart(2, 4);
        restart(60, 5);
        WebView last = (WebView) field(WebNews.getInstance(), WebNews.class, "mWebView");
        first.loadUrl("about:blank");
        last.loadUrl("about:blank");
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // After 2.5 s the count is still 5, and neither web view has left about:blank, so the
        // 2-second timers of the earlier starts and of the first instance never fired.
        assertEquals(5, hits("/urgentNews.json" + Q));
        assertEquals(5, hits("/infoBadge.json" + Q));
        assertEquals("about:blank", shadowOf(first).getLastLoadedUrl());
        assertEquals("about:blank", shadowOf(last).getLastLoadedUrl());
    }

    /** Starts each component again to poll every given seconds; waits for the fetches each makes at once. */
    private void restart(long seconds, int hits) throws Exception {
        // The interval is set before startComponent, and the test expects each start to fetch at
        // once.
        UrgentNews.getInstance().setMinimumUpdateIntervalSeconds(seconds);
        UrgentNews.getInstance().startComponent();
        InfoBadge.getInstance().setMinimumUpdateIntervalSeconds(seconds);
        InfoBadge.getInstance().startComponent();
        WebNews.getInstance().setMinimumUpdateIntervalSeconds(seconds);
        WebNews.getInstance().startComponent();
        WebView view = (WebView) field(WebNews.getInstance(), WebNews.class, "mWebView");
        Host.waitFor(() -> hits("/urgentNews.json" + Q) == hits && hits("/infoBadge.json" + Q) == hits
                && shadowOf(view).getLastLoadedUrl() != null);
        fetched();
    }

    private static float translationY(Animation animation, long time) {
        Transformation transformation = new Transformation();
        // The animation is initialized with zero sizes and started at time 0, so the translation
        // read at the given millisecond depends only on the animation itself.
        animation.initialize(0, 0, 0, 0);
        animation.setStartTime(0);
        animation.getTransformation(time, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    @Test
    public void deinitializeEndsTheFlurrySessionAndUnregisters() throws Exception {
        // With no storage stats nothing is downloaded, which keeps this test to the session and
        // the listener.
        ShadowStatFs.reset();
        initialize();
        // The static listener map of UbiNativeActivity, keyed by listener, is read by reflection
        // to see whether the manager is registered.
        Map<?, ?> listeners = (Map<?, ?>) field(null, UbiNativeActivity.class, "s_ActivityEventsListener");
        assertTrue(listeners.containsKey(magnet));
        assertTrue(FlurryAgent.isSessionActive());
        magnet.Deinitialize();
        assertFalse(FlurryAgent.isSessionActive());
        assertFalse(listeners.containsKey(magnet));
    }
}
