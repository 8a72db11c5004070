/*
 * Robolectric tests that call AMTRoot's static shell services directly and check what comes back
 * to the engine, either as return values or as callback lines in the DeviceStandIn log. Each test
 * gets a 1080x1920 game that has already played through engine loading, with the log cleared so
 * only the test's own calls show. Text rendering reads its four sizes back out of the logged
 * callback with a regex. HTTP calls go to a local HttpServer, and each awaited callback also
 * clears the log. Dialogs, intents and device facts are checked through Robolectric shadows.
 */
package com.evriren;

import static com.evriren.stub.DeviceStandIn.await;
import static com.evriren.stub.DeviceStandIn.answer;
import static com.evriren.stub.DeviceStandIn.idle;
import static com.evriren.stub.DeviceStandIn.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.evriren.stub.DeviceStandIn;
import com.mivadex.TrenchAssault.R;
import com.mivadex.TrenchAssault.WW2Activity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the engine asks of the shell, from its call to its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    /**
     * Created anew in startGame for each test and finished in finishGame.
     */
    private ActivityController<WW2Activity> mGame;

    @Before
    public void startGame() {
        // The log is cleared before starting and again after loading, so the start-up and loading
        // calls never reach a test's assertions.
        DeviceStandIn.forgetReceived();
        mGame = DeviceStandIn.start(1080, 1920);
        DeviceStandIn.playEngineLoading();
        DeviceStandIn.forgetReceived();
    }

    @After
    public void finishGame() {
        DeviceStandIn.finish(mGame);
    }

    // --- text rendering

    /** {bitmap width, bitmap height, block width, block height}, or null when nothing was sent. */
    private int[] render(String text, int wrap, int size, int truncateHeight, boolean truncate, boolean pot) {
        // Cleared first so the regex below can only match the callback from this one renderText
        // call.
        DeviceStandIn.forgetReceived();
        boolean ok = AMTRoot.renderText(text.getBytes(StandardCharsets.UTF_8), false, wrap, "DejaVuSans", size, 0xffffff, 0,
                truncateHeight, true, false, truncate, pot);
        // Captures the bitmap width and height and then the text block's width and height, in the
        // order the callback prints them.
        Matcher m = Pattern.compile("onRenderTextComplete\\(bitmap (\\d+)x(\\d+), (\\d+), (\\d+)\\)").matcher(received());
        // Ties the return value to the callback: renderText returns true exactly when an
        // onRenderTextComplete line was logged.
        assertEquals(ok, m.find());
        return ok ? new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))} : null;
    }

    @Test
    public void textIsLaidOutWrappedTruncatedShrunkAndSized() {
        // A single unwrapped word without power-of-two sizing gives a bitmap the same size as its
        // block, and its height serves as one line's height.
        int[] word = render("Assault", 0, 20, 0, false, false);
        int line = word[3];
        assertEquals(word[0], word[2]);
        assertEquals(word[1], word[3]);

        int[] twoWords = render("Assault Assault", 0, 20, 0, false, false);
        // A wrap width of one word plus 2 pixels fits only one Assault per row. The block is
        // therefore one word wide and about two lines high, with ±1 allowed for rounding.
        int[] wrapped = render("Assault Assault", word[2] + 2, 20, 0, false, false);
        assertTrue(twoWords[2] > word[2]);
        assertEquals(word[2], wrapped[2]);
        assertTrue(wrapped[3] >= 2 * line - 1 && wrapped[3] <= 2 * line + 1);

        // A word wider than the 30-pixel wrap is broken across rows. Its width stays within 31,
        // and it takes more than two lines.
        int[] longWord = render("Supercalifragilistic", 30, 20, 0, false, false);
        assertTrue(longWord[2] <= 31);
        assertTrue(longWord[3] > 2 * line);

        // A height limit of one and a half lines with truncate on keeps only the rows that fit
        // whole, here exactly one.
        int[] truncated = render("Assault Assault Assault", word[2] + 2, 20, line + line / 2, true, false);
        assertEquals(line, truncated[3]);
        // With truncate off the same text must still end within the limit. For a 24-pixel line
        // that limit is 24 + 12 = 36.
        int[] shrunk = render("Assault Assault Assault", word[2] + 2, 20, line + line / 2, false, false);
        assertTrue(shrunk[3] <= line + line / 2);

        // The pot flag rounds the bitmap up to a power of two while the block keeps its size. A
        // width of 150 gives highestOneBit(149) * 2 = 256, and an exact 128 stays 128.
        int[] pot = render("Assault Assault", 0, 20, 0, false, true);
        assertEquals(Integer.highestOneBit(twoWords[2] - 1) * 2, pot[0]);
        assertEquals(Integer.highestOneBit(twoWords[3] - 1) * 2, pot[1]);
        assertEquals(twoWords[2], pot[2]);

        // 129 lines are refused: renderText returns false and nothing is sent, so render returns
        // null.
        assertEquals(null, render("a\n".repeat(129), 0, 20, 0, false, false));
    }

    // --- text field

    private MyTextField field() {
        // Looks only at mainLayout's direct children. Returning null lets the tests check that the
        // field has been removed.
        RelativeLayout layout = mGame.get().findViewById(R.id.mainLayout);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof MyTextField)
                return (MyTextField) layout.getChildAt(i);
        return null;
    }

    @Test
    public void theTextFieldReportsTypingAndFinishesOnce() {
        // The field starts with "Pvt", may hold 5 characters and answers with id 31. The idle
        // gives the shell time to add the view before field() looks for it.
        assertTrue(AMTRoot.createTextField(100, 50, 300, 60, "DejaVuSans", 20, 0xffffff, "Pvt", 5, 31, 0, false, false, false, false));
        idle(300);
        MyTextField tf = field();
        // The text is cut to its first 5 characters, and the change is reported as an unfinished
        // entry.
        tf.setText("Private Ryan");
        assertEquals("Priva", tf.getText().toString());
        assertEquals("onTextEntered(Priva, 31, false)\n", answer(mGame.get()));
        // Both the editor's done action and finishEditing are fired, yet only one finished report
        // is expected.
        tf.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tf.finishEditing(false);
        assertEquals("onTextEntered(Priva, 31, true)\n", answer(mGame.get()));
        assertEquals(null, field());

        // This time the fifth argument is 0, and the preset "Sgt" comes back whole.
        AMTRoot.createTextField(100, 50, 300, 60, "DejaVuSans", 20, 0xffffff, "Sgt", 0, 32, 0, false, false, false, false);
        idle(300);
        tf = field();
        // Robolectric's activity reports the focus it is told of, as a device's window would.
        shadowOf(mGame.get()).setCurrentFocus(tf);
        long now = SystemClock.uptimeMillis();
        // A touch released at 5,5 lies outside the field's 100,50 to 400,110 box and ends the
        // focused edit with a finished report.
        mGame.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("onTextEntered(Sgt, 32, true)\n", answer(mGame.get()));

        AMTRoot.createTextField(100, 50, 300, 60, "DejaVuSans", 20, 0xffffff, "Cpl", 0, 33, 0, false, false, false, false);
        idle(300);
        // A forced removal takes the field away without any onTextEntered.
        AMTRoot.removeTextFieldForced();
        idle(50);
        assertEquals(null, field());
        assertEquals("", answer(mGame.get()));
    }

    // --- HTTP

    private HttpServer mServer;
    /**
     * Collects the request bodies posted to /report, so the test can check what the server
     * actually received.
     */
    private final StringBuilder mServerSaw = new StringBuilder();

    private String startServer() throws Exception {
        // Port 0 lets the system choose a free loopback port. The returned base URL carries the
        // chosen port.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the 13-byte "Hold the line". A HEAD request gets an explicit Content-Length and a
        // length of -1, which tells HttpServer to send no body, and the size request reads its 13
        // from that header.
        mServer.createContext("/orders.txt", exchange -> {
            byte[] body = "Hold the line".getBytes(StandardCharsets.UTF_8);
            if ("HEAD".equals(exchange.getRequestMethod()))
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(exchange.getRequestMethod()))
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Records the posted body and replies 201 with the two bytes "ok", which the engine
        // receives as the send result.
        mServer.createContext("/report", exchange -> {
            mServerSaw.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(201, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Waits for the named callback, then returns the whole log and clears it, so each awaited
     * exchange is checked on its own.
     */
    private String awaitLine(String call) {
        await(call);
        String log = received();
        DeviceStandIn.forgetReceived();
        return log;
    }

    @Test
    public void downloadsSizeRequestsAndSendsReachTheServerAndAnswer() throws Exception {
        String base = startServer();
        try {
            File file = new File(mGame.get().getCacheDir(), "orders.txt");
            // Download to a file with id 7: one progress line at 13 of 13 bytes, then completion
            // with the file path and status 200.
            AMTRoot.loadDataFromURLAsync(base + "/orders.txt", 0, 0, 7, file.getAbsolutePath());
            assertEquals("onDownloadProgress(" + base + "/orders.txt, 7, 13, 13)\n"
                    + "onDownloadComplete(" + base + "/orders.txt, 7, " + file.getAbsolutePath() + ", 200)\n", awaitLine("onDownloadComplete"));
            assertEquals("Hold the line", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            // With an empty path the body is streamed to the engine as text, and the completion
            // carries an empty path.
            AMTRoot.loadDataFromURLAsync(base + "/orders.txt", 0, 0, 8, "");
            assertEquals("onDownloadStreaming(" + base + "/orders.txt, 8, Hold the line, 13)\n"
                    + "onDownloadProgress(" + base + "/orders.txt, 8, 13, 13)\n"
                    + "onDownloadComplete(" + base + "/orders.txt, 8, , 200)\n", awaitLine("onDownloadComplete"));

            AMTRoot.requestDataSizeFromURLAsync(base + "/orders.txt", 9);
            assertEquals("onRequestDataSizeComplete(13, 9, 200)\n", awaitLine("onRequestDataSizeComplete"));

            AMTRoot.sendDataAsync(base + "/report", "casualties: 0".getBytes(StandardCharsets.UTF_8), 10);
            assertEquals("onSendComplete(ok, 201, 10)\n", awaitLine("onSendComplete"));
            assertEquals("casualties: 0", mServerSaw.toString());

            // HttpServer answers 404 to an unregistered path. Completion then has an empty path
            // and no progress line comes before it.
            AMTRoot.loadDataFromURLAsync(base + "/missing", 0, 0, 11, file.getAbsolutePath());
            assertEquals("onDownloadComplete(" + base + "/missing, 11, , 404)\n", awaitLine("onDownloadComplete"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound for later
            // tests.
            mServer.stop(0);
        }

        int closedPort;
        // Opening and closing a socket yields a loopback port with nothing listening. A request
        // there fails with an empty size and status 0.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        AMTRoot.requestDataSizeFromURLAsync("http://127.0.0.1:" + closedPort + "/", 12);
        assertEquals("onRequestDataSizeComplete(, 12, 0)\n", awaitLine("onRequestDataSizeComplete"));
    }

    // --- dialogs and intents

    @Test
    public void theMessageBoxTellsTheEngineItClosedAndIntentsGoOut() {
        // Closing the box reports its id 77. The second box uses id 0, and its closing is not
        // reported.
        AMTRoot.showMessageBox("Orders", "Advance!", 77);
        idle(50);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Advance!", shadowOf(box).getMessage().toString());
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("onMessageBoxClosed(77)\n", answer(mGame.get()));
        AMTRoot.showMessageBox("Orders", "Hold!", 0);
        idle(50);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", answer(mGame.get()));

        AMTRoot.openURL("https://example.org/news");
        Intent view = shadowOf(mGame.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
        assertTrue(AMTRoot.sendEmail("hq@example.org", "Report", "All quiet"));
        // The started intent carries the mail intent in EXTRA_INTENT rather than being the send
        // intent itself.
        Intent mail = shadowOf(mGame.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"hq@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("All quiet", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    // --- device info and GL context

    @Test
    public void deviceInfoAnswersEachQuestion() {
        // Parentheses in the model name come back as square brackets, so "(Mk II)" becomes "[Mk
        // II]".
        ShadowBuild.setModel("Field Radio (Mk II)");
        assertEquals("Field Radio [Mk II]", AMTRoot.getPlatformParam(0));
        assertEquals("androidOS", AMTRoot.getPlatformParam(1));
        assertEquals(android.os.Build.VERSION.RELEASE, AMTRoot.getPlatformParam(2));
        assertEquals(java.util.TimeZone.getDefault().getID(), AMTRoot.getPlatformParam(3));
        // Parameter 4 is a sign followed by digits. Parameter 9 answers with an empty string.
        assertTrue(AMTRoot.getPlatformParam(4).matches("[+-]\\d+"));
        assertEquals(java.util.Locale.getDefault().getLanguage() + "_" + java.util.Locale.getDefault().getCountry(), AMTRoot.getPlatformParam(5));
        assertEquals("com.mivadex.TrenchAssault", AMTRoot.getPlatformParam(6));
        assertEquals(android.os.Build.MANUFACTURER, AMTRoot.getPlatformParam(7));
        assertEquals(java.util.Locale.getDefault().getCountry(), AMTRoot.getPlatformParam(8));
        assertEquals("", AMTRoot.getPlatformParam(9));

        ConnectivityManager cm = (ConnectivityManager) mGame.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi maps to ntWiFi, mobile to nt3G and no active network to ntNoNet. getNetType
        // returns the ordinal, so the enum is compared by ordinal.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(AMTRoot.NetworkType.ntWiFi.ordinal(), AMTRoot.getNetType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(AMTRoot.NetworkType.nt3G.ordinal(), AMTRoot.getNetType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(AMTRoot.NetworkType.ntNoNet.ordinal(), AMTRoot.getNetType());

        assertTrue(AMTRoot.getTotalRAMkB() > 0);
        String files = mGame.get().getFilesDir().getAbsolutePath();
        // The arguments are path, total, free and available blocks. The expected 2,000,000 × 4096
        // shows that the available count, not the free one, is multiplied by the shadow's
        // 4096-byte block size.
        ShadowStatFs.registerStats(files, 3_000_000, 2_500_000, 2_000_000);
        assertEquals(2_000_000L * 4096, AMTRoot.getAvailableStorageSpace(files));
        // 36 characters is the hyphenated UUID form, and each call makes a new one.
        assertEquals(36, AMTRoot.getUUID().length());
        assertNotEquals(AMTRoot.getUUID(), AMTRoot.getUUID());
        // There is no fonts asset directory in the test app, so an empty array comes back.
        assertEquals(0, AMTRoot.obtainAssetDirs("fonts").length);

        assertFalse(AMTRoot.createContextForLoading());
        assertFalse(AMTRoot.releaseContextForLoading());
    }
}
