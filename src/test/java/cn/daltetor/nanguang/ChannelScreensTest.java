/*
 * Checks the four channel screens and the packet builder against the exact bytes a light
 * controller would receive. connect() opens a loopback listener, points the application's
 * single-channel manager at it and keeps the accepted stream in 'in'. Each test then opens a
 * screen from the Menu, changes a row's controls, and reads one 15-byte packet per change with
 * expect(). As the expected strings show, a packet is fd, a two-byte big-endian light id, a mode
 * byte f1 to f4, seven data bytes, their sum in two bytes, then that sum's 16-bit complement. The
 * manager is a shared singleton, so close() stops it after every test.
 */
package cn.daltetor.nanguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.comm.InputDialog;
import cn.daltetor.light.model.Light;
import cn.daltetor.light.protocol.NanGuangProtocol;
import cn.daltetor.light.protocol.NanguanLightManager;

/** The channel screens, opened from the Menu, send their packets to a listener. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {
    /**
     * Bound on a free port by connect(); tests that never connect leave it null, which close()
     * allows.
     */
    ServerSocket server;
    /**
     * The controller side of the accepted connection, from which expect() reads packets.
     */
    DataInputStream in;

    @Before
    public void touchMode() {
        // a user reaches these screens by touch
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void close() throws Exception {
        // The manager lives in the application singleton, so a connection left open would carry
        // into the next test.
        LightApplication.getInstance().mSingleChannelManager.stop();
        if (server != null) server.close();
    }

    void connect() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // A three-second accept timeout makes a manager that never dials fail the test with
        // SocketTimeoutException instead of hanging it.
        server.setSoTimeout(3000);
        LightApplication.getInstance().mSingleChannelManager.start("127.0.0.1", server.getLocalPort());
        Socket peer = server.accept();
        // Every later read on this stream also gives up after three seconds, so a missing packet
        // fails expect().
        peer.setSoTimeout(3000);
        in = new DataInputStream(peer.getInputStream());
        // Up to 100 polls of 20 ms, about two seconds, for the manager's own side to report
        // connected.
        for (int i = 0; i < 100 && !LightApplication.getInstance().mSingleChannelManager.isConnected(); i++)
            Thread.sleep(20);
        Thread.sleep(100); // the send thread's handler
    }

    /**
     * readFully blocks for exactly 15 bytes, so a packet split across writes still compares whole,
     * and a short one times out.
     */
    void expect(String packet) throws Exception {
        byte[] p = new byte[15];
        in.readFully(p);
        assertEquals(packet, hex(p));
    }

    void nothingMore() throws Exception {
        // Waits 100 ms so that a late or repeated packet would have arrived; any byte left unread
        // then fails the test.
        Thread.sleep(100);
        assertEquals(0, in.available());
    }

    /**
     * Formats bytes as lowercase hex pairs separated by single spaces. The & 0xff turns a negative
     * byte into 0..255, so 0xfd prints as "fd".
     */
    static String hex(byte[] p) {
        StringBuilder s = new StringBuilder();
        for (byte b : p) s.append(String.format(s.length() == 0 ? "%02x" : " %02x", b & 0xff));
        return s.toString();
    }

    /**
     * Every call builds a fresh Menu and clicks one of its buttons. It then builds the activity
     * the Menu asked for, so each screen starts from a real Menu click.
     */
    static Activity open(int menuButton) throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(menuButton).performClick();
        return AppStart.start(shadowOf(menu).getNextStartedActivity());
    }

    static View row(Activity a, int i) {
        // getChildAt counts only the rows currently laid out, so index 0 is the first visible row,
        // not list position 0.
        return ((ListView) a.findViewById(R.id.lightList)).getChildAt(i);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * setProgress on a SeekBar created by the screen triggers its change listener, which is what
     * sends the packet.
     */
    static void seek(View row, int id, int value) {
        ((SeekBar) row.findViewById(id)).setProgress(value);
    }

    /** Touch down, hold for ms, touch up. */
    static void press(View row, int id, long ms) {
        View b = row.findViewById(id);
        // Down and up carry the same event times; how long the button is held comes only from the
        // looper time idled in between. With ms 0 this is a tap.
        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        // The 300 ms after release lets whatever the button posted on the main looper run before
        // the next expect().
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void monoSendsBrightnessFromBarAndButtons() throws Exception {
        connect();
        Activity mono = open(R.id.menu01);
        View r = row(mono, 0);
        assertEquals("001", text(r, R.id.name));
        assertEquals("002", text(row(mono, 1), R.id.name));
        seek(r, R.id.seek01, 40);
        // Brightness 40 is 0x28 in byte 4; the sum is 0x0028 and its complement 0xffd7, which
        // gives the last three bytes.
        expect("fd 00 01 f1 28 00 00 00 00 00 00 00 28 ff d7");
        press(r, R.id.right, 0); // a tap steps once
        expect("fd 00 01 f1 29 00 00 00 00 00 00 00 29 ff d6");
        nothingMore();
        // Starting from 41, a 250 ms hold sends 40 at once and then 39 and 38 at 100 and 200 ms.
        // That makes three packets, and the row then shows 38%.
        press(r, R.id.left, 250); // held: at once, then every 100 ms
        expect("fd 00 01 f1 28 00 00 00 00 00 00 00 28 ff d7");
        expect("fd 00 01 f1 27 00 00 00 00 00 00 00 27 ff d8");
        expect("fd 00 01 f1 26 00 00 00 00 00 00 00 26 ff d9");
        nothingMore();
        assertEquals("38%", text(r, R.id.percent));
    }

    @Test
    public void biCctASendsBytes8And9() throws Exception {
        connect();
        View r = row(open(R.id.menu02), 0);
        seek(r, R.id.seek01, 60);
        // Bi-CCT-A uses mode f4 and leaves byte 4 at zero; the first bar goes to byte 8, 60 =
        // 0x3c.
        expect("fd 00 01 f4 00 00 00 00 3c 00 00 00 3c ff c3");
        seek(r, R.id.seek02, 30);
        // The second bar fills byte 9 with 30 = 0x1e; the sum 0x3c + 0x1e = 0x5a, and its
        // complement is 0xffa5.
        expect("fd 00 01 f4 00 00 00 00 3c 1e 00 00 5a ff a5");
        press(r, R.id.right2, 0);
        expect("fd 00 01 f4 00 00 00 00 3c 1f 00 00 5b ff a4");
        assertEquals("60%", text(r, R.id.percent));
        assertEquals("31%", text(r, R.id.percent2));
    }

    @Test
    public void biCctBSendsBrightnessAndCctInByte5() throws Exception {
        connect();
        View r = row(open(R.id.menu03), 0);
        // The colour temperature starts at its top, 100 = 0x64 in byte 5, shown as 5600K.
        assertEquals("5600K", text(r, R.id.currentCct));
        seek(r, R.id.seek01, 50);
        expect("fd 00 01 f2 32 64 00 00 00 00 00 00 96 ff 69");
        seek(r, R.id.seek02, 50);
        // The second bar sets byte 5 to 50; pressing left2 below then steps it to 49, and the
        // label reads 4376K.
        expect("fd 00 01 f2 32 32 00 00 00 00 00 00 64 ff 9b");
        press(r, R.id.left2, 0);
        expect("fd 00 01 f2 32 31 00 00 00 00 00 00 63 ff 9c");
        assertEquals("50%", text(r, R.id.percent));
        assertEquals("4376K", text(r, R.id.currentCct));
    }

    @Test
    public void fullSpSendsBrightnessCctAndHue() throws Exception {
        connect();
        View r = row(open(R.id.menu04), 0);
        // Hue is byte 7 and starts at 50 (0x32), which the label shows as +0. After the 75 and the
        // right3 tap below, 76 reads +26.
        assertEquals("+0", text(r, R.id.percent03)); // hue starts in the middle
        seek(r, R.id.seek01, 60);
        // In Full mode (f3), byte 4 is brightness, byte 6 colour temperature (default 100) and
        // byte 7 hue. Here 0x3c + 0x64 + 0x32 = 0xd2.
        expect("fd 00 01 f3 3c 00 64 32 00 00 00 00 d2 ff 2d");
        seek(r, R.id.seek02, 50);
        expect("fd 00 01 f3 3c 00 32 32 00 00 00 00 a0 ff 5f");
        seek(r, R.id.seek03, 75);
        expect("fd 00 01 f3 3c 00 32 4b 00 00 00 00 b9 ff 46");
        press(r, R.id.right3, 0);
        expect("fd 00 01 f3 3c 00 32 4c 00 00 00 00 ba ff 45");
        assertEquals("4400K", text(r, R.id.currentCct));
        assertEquals("+26", text(r, R.id.percent03));
    }

    @Test
    public void channelScreenSwapsIdsSwitchesAndGoesBack() throws Exception {
        connect();
        Activity a = open(R.id.menu03);
        a.findViewById(R.id.name).performClick(); // the first row's name
        Intent dialog = shadowOf(a).getNextStartedActivity();
        // The dialog offers the row's current id as "1" and allows ids up to 256.
        assertEquals("1", dialog.getStringExtra("value"));
        assertEquals(256, dialog.getIntExtra("maxInt", 0));
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("value", "3"));
        ShadowLooper.idleMainLooper();
        // Giving row 0 the id 3 swaps it with the row that held 3, so the third row now reads 001
        // and the second keeps 002.
        assertEquals("003", text(row(a, 0), R.id.name));
        assertEquals("002", text(row(a, 1), R.id.name));
        assertEquals("001", text(row(a, 2), R.id.name));
        seek(row(a, 0), R.id.seek01, 7);
        // Row 0 now sends under id 00 03: brightness 7 plus colour temperature 100 sums to 0x6b.
        expect("fd 00 03 f2 07 64 00 00 00 00 00 00 6b ff 94");

        ArrayList<View> full = new ArrayList<>();
        // The Full button is found by its visible text, not by an id.
        a.getWindow().getDecorView().findViewsWithText(full, "Full", View.FIND_VIEWS_WITH_TEXT);
        full.get(0).performClick();
        assertTrue(a.isFinishing());
        Activity triple = AppStart.start(shadowOf(a).getNextStartedActivity());
        assertTrue(triple instanceof TripleChannelActivity);
        triple.onBackPressed();
        Intent menu = shadowOf(triple).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // Back from a channel screen reopens the Menu with arg1 "back" and finishes the channel
        // screen.
        assertEquals("back", menu.getStringExtra("arg1"));
        assertTrue(triple.isFinishing());
    }

    @Test
    public void packetLayoutAndChecksumOfEachMode() {
        NanGuangProtocol protocol = new NanGuangProtocol();
        String[] expected = {
                "fd 01 02 f1 64 00 00 00 00 00 00 00 64 ff 9b",
                "fd 01 02 f2 64 64 00 00 00 00 00 00 c8 ff 37",
                "fd 01 02 f3 64 00 64 64 00 00 00 01 2c fe d3",
                "fd 01 02 f4 64 00 00 00 64 64 00 01 2c fe d3"};
        for (int mode = 1; mode <= 4; mode++) {
            Light light = new Light();
            // Id 258 is sent big-endian as 01 02.
            light.setId((short) 258);
            // Each mode reads only its own fields, though all are set to 100: mode 1 sends byte 4;
            // mode 2 bytes 4 and 5; mode 3 bytes 4, 6 and 7; mode 4 bytes 4, 8 and 9.
            light.setMode(mode);
            light.setBrightness((byte) 100);
            light.setCCT((byte) 100);
            light.setHue((byte) 100);
            light.setCct5600K((byte) 100);
            assertEquals(expected[mode - 1], hex(protocol.updateState(light)));
            // The first twelve characters are "fd 01 02 fN ", so turning off keeps the header and
            // zeroes the data and the sum; the complement of zero is ff ff.
            assertEquals(expected[mode - 1].substring(0, 12) + "00 00 00 00 00 00 00 00 00 ff ff",
                    hex(protocol.turnOn(light, false)));
            // Building an off packet does not mark the light as powered.
            assertFalse(light.isPower());
        }
    }

    /** A page added to a Bi-CCT-B channel holds lights of its mode, with its CCT default. */
    @Test
    public void anAddedPagesLightsTakeTheChannelsMode() {
        NanguanLightManager biB = LightApplication.getInstance().mBiBLightManager;
        // addPage(2) returns 256, the index of the new page's first light; its packet carries id
        // 01 01, mode f2 and colour temperature 100.
        assertEquals(256, biB.addPage(2));
        assertEquals("fd 01 01 f2 00 64 00 00 00 00 00 00 64 ff 9b",
                hex(new NanGuangProtocol().updateState(biB.getLight(256))));
    }

    @Test
    public void powerSwitchNeedsTheSocketThenTurnsEveryChangedLight() throws Exception {
        LightApplication app = LightApplication.getInstance();
        Activity a = open(R.id.menu01);
        a.findViewById(R.id.rightButton).performClick();
        // While no socket is connected, the power button only shows a toast, and the power flag
        // stays on.
        assertEquals("The light controller is not connected", ShadowToast.getTextOfLatestToast());
        assertTrue(app.mIsPower);

        connect();
        // getLight(1) to getLight(4) answer for ids 2 to 5 in the packets below. Each gets one
        // value changed from its default so that it counts as changed.
        app.mMonoLightManager.getLight(1).setBrightness((byte) 10);
        app.mBiALightManager.getLight(2).setCct5600K((byte) 20);
        app.mBiBLightManager.getLight(3).setBrightness((byte) 30);
        app.mTripleLightManager.getLight(4).setHue((byte) 40);
        a.findViewById(R.id.rightButton).performClick();
        assertFalse(app.mIsPower);
        // Power off sends an all-zero packet for each changed light, in the order mono, Bi-A,
        // Bi-B, Full, and none for the untouched ones.
        expect("fd 00 02 f1 00 00 00 00 00 00 00 00 00 ff ff");
        expect("fd 00 03 f4 00 00 00 00 00 00 00 00 00 ff ff");
        expect("fd 00 04 f2 00 00 00 00 00 00 00 00 00 ff ff");
        expect("fd 00 05 f3 00 00 00 00 00 00 00 00 00 ff ff");
        nothingMore();
        // The button's image becomes the power-off drawable, checked by the resource id it was
        // loaded from.
        assertEquals(R.drawable.power_off,
                shadowOf(((ImageView) a.findViewById(R.id.rightButton)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.rightButton).performClick();
        // Power on resends each changed light's stored state. Examples are mono brightness 10
        // (0x0a), and Bi-B brightness 30 with its default colour temperature 100, which sums to
        // 0x82.
        expect("fd 00 02 f1 0a 00 00 00 00 00 00 00 0a ff f5");
        expect("fd 00 03 f4 00 00 00 00 00 14 00 00 14 ff eb");
        expect("fd 00 04 f2 1e 64 00 00 00 00 00 00 82 ff 7d");
        expect("fd 00 05 f3 00 00 64 28 00 00 00 00 8c ff 73");
    }

    @Test
    public void minusAndPlusStayWithin0To100() throws Exception {
        connect();
        View mono = row(open(R.id.menu01), 0);
        // Minus at 0 still sends a packet, but one that stays at 0.
        press(mono, R.id.left, 0);
        expect("fd 00 01 f1 00 00 00 00 00 00 00 00 00 ff ff");
        seek(mono, R.id.seek01, 100);
        expect("fd 00 01 f1 64 00 00 00 00 00 00 00 64 ff 9b");
        press(mono, R.id.right, 0);
        // Plus at 100 resends 100 rather than 101.
        expect("fd 00 01 f1 64 00 00 00 00 00 00 00 64 ff 9b");
        View biA = row(open(R.id.menu02), 0);
        press(biA, R.id.left2, 0);
        expect("fd 00 01 f4 00 00 00 00 00 00 00 00 00 ff ff");
        View biB = row(open(R.id.menu03), 0);
        press(biB, R.id.right2, 0);
        expect("fd 00 01 f2 00 64 00 00 00 00 00 00 64 ff 9b");
        View triple = row(open(R.id.menu04), 0);
        seek(triple, R.id.seek03, 0);
        // Hue at 0 with colour temperature 100 sums to 0x64; left3 below then resends the same
        // packet.
        expect("fd 00 01 f3 00 00 64 00 00 00 00 00 64 ff 9b");
        press(triple, R.id.left3, 0);
        expect("fd 00 01 f3 00 00 64 00 00 00 00 00 64 ff 9b");
        nothingMore();
        // Pressing plus at the limit left the label at 100%.
        assertEquals("100%", text(mono, R.id.percent));
    }

    @Test
    public void pageDialogRefusesPagesOutside1ToMax() throws Exception {
        Activity a = open(R.id.menu04);
        a.findViewById(R.id.logo).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        InputDialog dialog = Robolectric.buildActivity(InputDialog.class, intent).setup().get();
        EditText value = dialog.findViewById(R.id.value);
        assertEquals("1", value.getText().toString());
        // 0 and 58 are outside the 57 pages, and an empty entry is refused too. Each keeps the
        // dialog open and shows the range alert.
        for (String page : new String[]{"0", "58", ""}) {
            value.setText(page);
            dialog.findViewById(R.id.ok).performClick();
            assertFalse(page, dialog.isFinishing());
            assertEquals("The value is out of range",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        value.setText("57");
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Feeds the dialog's result back to the channel screen, as returning from it would.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("57/57", ((TextView) a.findViewById(R.id.pageNumber)).getText().toString());
        // The last page's first row shows 9521.
        assertEquals("9521", text(row(a, 0), R.id.name));
    }

    @Test
    public void eachChannelKeepsItsScrollRow() throws Exception {
        Activity mono = open(R.id.menu01);
        ListView list = mono.findViewById(R.id.lightList);
        // Scrolls 300 px over 100 ms; idling a second lets the scroll finish.
        list.smoothScrollBy(300, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        mono.finish();
        ListView again = open(R.id.menu01).findViewById(R.id.lightList);
        // A reopened mono screen restores its first visible row, while Bi-A starts at the top, so
        // the position is kept per channel.
        assertEquals(first, again.getFirstVisiblePosition());
        ListView biA = open(R.id.menu02).findViewById(R.id.lightList);
        assertEquals(0, biA.getFirstVisiblePosition());
    }
}
