/*
 * Exercises UbiNetworkClient over real HTTP on loopback. A Robolectric shadow turns the client's
 * four engine callbacks into lines in calls, Loopback serves set answers and records what arrives,
 * and Host.waitFor runs the main looper until a callback appears. Each test starts a fresh game
 * activity, a new server on a free port, and a client initialised with key "secret" and version
 * "7". The offline cases switch the shadow ConnectivityManager to no active network. The timeout
 * case uses a hand-written socket server.
 */
package tests;

import android.content.Context;
import android.net.ConnectivityManager;

import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.AESEncryptionUtils;
import org.calranor.UbiNetworkClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UbiNetworkClient against the game's server, served from loopback; the engine's callbacks are recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkClientTest.Engine.class)
public class NetworkClientTest {
    /**
     * Cleared in setUp and between steps. Tests wait on its size rather than on timing.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implements(UbiNetworkClient.class)
    public static class Engine {
        @Implementation protected static void onRequestFailed(String method, int code, String error) { calls.add("failed " + method + " " + code + " " + error); }
        @Implementation protected static void onRequestFinished(String method, int code, String result) { calls.add("finished " + method + " " + code + " " + result); }
        @Implementation protected static void onDownloadFailed(String key, String path) { calls.add("download failed " + key + " " + path); }
        @Implementation protected static void onDownloadFinished(String key, String path) { calls.add("download finished " + key + " " + path); }
    }

    private Loopback server;
    private UbiNetworkClient client;
    private iStarNativeActivity game;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        Host.newProcess();
        // The offline switch later goes through this activity's ConnectivityManager.
        game = Robolectric.buildActivity(iStarNativeActivity.class).setup().get();
        server = new Loopback();
        client = new UbiNetworkClient();
        // The first argument is the AES key, which the encoded test reuses on the server side. The
        // second is sent as the Version header.
        client.Initialise("secret", "7");
    }

    @After
    public void tearDown() {
        // Stops the server so each test's port and handler thread end with it.
        server.close();
    }

    /**
     * With no active network the client fails before sending anything. The offline assertions need
     * no waitFor because the failure is recorded synchronously.
     */
    private void offline() {
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void uploadPacketPostsWithTheVersionHeader() throws Exception {
        server.serve("/score", 200, "ok:1");
        // The body holds non-ASCII text and the server decodes it as UTF-8, so equality shows the
        // client sent those bytes unchanged.
        client.uploadPacket("score", server.base() + "/score", "a=1&msg=Zoë à bord", false, false);
        Host.waitFor(() -> !calls.isEmpty());
        assertEquals("finished score 200 ok:1", calls.get(0));
        Loopback.Request request = server.requests.get(0);
        assertEquals("POST", request.method);
        assertEquals("a=1&msg=Zoë à bord", request.body);
        assertEquals("7", request.headers.get("Version").get(0));
    }

    @Test
    public void encodedRequestsAndAnswersGoThroughAes() throws Exception {
        AESEncryptionUtils aes = new AESEncryptionUtils("secret");
        // The answer is encrypted under the same key, so the expected result shows the client
        // decrypted it. Decrypting the recorded body checks that the client encrypted the request.
        server.serve("/save", 200, aes.base64encrypt("{\"saved\":true}"));
        client.uploadPacket("save", server.base() + "/save", "{\"level\":3}", true, true);
        Host.waitFor(() -> !calls.isEmpty());
        assertEquals("finished save 200 {\"saved\":true}", calls.get(0));
        assertEquals("{\"level\":3}", aes.base64decrypt(server.requests.get(0).body));
    }

    @Test
    public void httpErrorsAndOfflineFail() throws Exception {
        server.serve("/score", 503, "busy");
        client.uploadPacket("score", server.base() + "/score", "x", false, false);
        Host.waitFor(() -> !calls.isEmpty());
        // A 503 is reported as failed, with the status and the answer body.
        assertEquals("failed score 503 busy", calls.get(0));

        calls.clear();
        offline();
        client.uploadPacket("score", server.base() + "/score", "x", false, false);
        // The offline failure carries code 5678 and an empty message. The server's request count
        // stays at 1, so nothing was sent.
        assertEquals("failed score 5678 ", calls.get(0));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void downloadFileSavesTheFileAndItsMarker() throws Exception {
        File dir = game.getFilesDir();
        String path = new File(dir, "level1.bin").getPath();
        server.serve("/level1.bin", 200, "DATA".getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        client.downloadFile("level1", server.base() + "/level1.bin", path);
        Host.waitFor(() -> !calls.isEmpty());
        // A successful download writes the file plus a sibling marker named with .dOK appended.
        assertEquals("download finished level1 " + path, calls.get(0));
        assertEquals("DATA", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(path + ".dOK").exists());

        calls.clear();
        String missing = new File(dir, "missing.bin").getPath();
        // A 404 counts as a failed download and leaves no marker.
        client.downloadFile("missing", server.base() + "/missing.bin", missing);
        Host.waitFor(() -> !calls.isEmpty());
        assertEquals("download failed missing " + missing, calls.get(0));
        assertFalse(new File(missing + ".dOK").exists());

        calls.clear();
        String base = server.base();
        // With the server stopped, the connection itself fails and is reported as a download
        // failure.
        server.close();
        client.downloadFile("gone", base + "/level1.bin", missing);
        Host.waitFor(() -> !calls.isEmpty());
        assertEquals("download failed gone " + missing, calls.get(0));

        calls.clear();
        offline();
        client.downloadFile("offline", base + "/level1.bin", missing);
        assertEquals("download failed offline " + missing, calls.get(0));
    }

    @Test
    public void answersThatStallAfterTheirFirstBytesFail() throws Exception {
        // Cuts the read timeout to 500 ms so the stalled answer fails quickly. The finally block
        // puts 20000 back because statics outlive the test.
        Host.setStatic(UbiNetworkClient.class, "HTTP_TIMEOUT_READING", 500);
        List<Socket> held = new CopyOnWriteArrayList<>();
        // Backlog of 2, loopback only. For each connection the thread reads headers up to the
        // blank line, sends headers promising 100 bytes but only four body bytes, then holds the
        // socket open so the client waits for the rest.
        try (ServerSocket stalling = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = stalling.accept();
                        held.add(s);
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        while (!in.readLine().isEmpty()) { }
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npart".getBytes());
                    }
                } catch (Exception e) { }
            }).start();
            String base = "http://127.0.0.1:" + stalling.getLocalPort(), path = new File(game.getFilesDir(), "level2.bin").getPath();
            client.uploadPacket("score", base + "/score", "x", false, false);
            Host.waitFor(() -> !calls.isEmpty());
            client.downloadFile("level2", base + "/level2.bin", path);
            Host.waitFor(() -> calls.size() == 2);
            // An upload stalled mid-answer fails with code 0 and an empty message. The stalled
            // download fails too.
            assertEquals(List.of("failed score 0 ", "download failed level2 " + path), calls);
        } finally {
            // Closes the held client sockets. The try-with-resources then closes the ServerSocket,
            // which makes accept throw and ends the thread's loop.
            for (Socket s : held) s.close();
            Host.setStatic(UbiNetworkClient.class, "HTTP_TIMEOUT_READING", 20000);
        }
    }

    @Test
    public void hmacSha256OfAKnownVector() {
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                client.getHMACSHA256String("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void aesGivesTheTextBackOnlyUnderItsKey() {
        // The sealed text must differ from the plain text and open again under the same key. Under
        // another key, decryption must throw.
        String sealed = new AESEncryptionUtils("secret").base64encrypt("player data");
        assertNotEquals("player data", sealed);
        assertEquals("player data", new AESEncryptionUtils("secret").base64decrypt(sealed));
        assertThrows(RuntimeException.class, () -> new AESEncryptionUtils("other key").base64decrypt(sealed));
    }
}
