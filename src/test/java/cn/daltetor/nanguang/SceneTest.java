/*
 * Drives the scene feature end to end under Robolectric. A channel screen saves its lights under a
 * name through the InputDialog, and SceneActivity lists the saved scenes. Tapping a scene plays it
 * back into its manager and opens the matching channel screen, and a long press deletes it. The
 * helpers started and save act for the user: they click views and feed each started activity's
 * result back to the screen that asked. All tests share the single LightApplication instance and
 * its managers, and app().onCreate() is called again where a restart is meant, so stored state is
 * checked apart from what the screens hold.
 */
package cn.daltetor.nanguang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.comm.InputDialog;
import cn.daltetor.light.model.Light;
import cn.daltetor.light.model.LightScene;
import cn.daltetor.light.protocol.NanguanLightManager;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Polls for up to 50 rounds of 20 ms, idling the main looper each time, because a screen may
     * start its next activity later from another thread (playing runs on mPlayThread). Returns the
     * started intent and consumes it, or null if none came within about one second.
     */
    static Intent started(Activity a) {
        for (int i = 0; i < 50 && shadowOf(a).peekNextStartedActivity() == null; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { }
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(a).getNextStartedActivity();
    }

    /** Save button, the name typed into the real dialog, OK; returns what the screen started. */
    static Intent save(LightCtrlActivityXlist screen, String name) {
        // The button is found by its visible text anywhere in the window, and the first matching
        // view is clicked.
        ArrayList<View> button = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(button, "Save", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        Intent ask = started(screen);
        // Every save asks for the name with a 32-character limit, passed as maxLen.
        assertEquals(32, ask.getIntExtra("maxLen", 0));
        // The dialog is a real activity built from the very intent the screen sent, so its extras
        // apply. Its result is handed back to the screen by hand, since Robolectric does not
        // deliver results between activities.
        InputDialog dialog = Robolectric.buildActivity(InputDialog.class, ask).setup().get();
        ((TextView) dialog.findViewById(R.id.value)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(screen).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // A refused name starts nothing, so save then returns null, which the first test checks.
        return started(screen);
    }

    static SceneActivity sceneScreen() {
        return Robolectric.buildActivity(SceneActivity.class).setup().get();
    }

    static LightApplication app() {
        return LightApplication.getInstance();
    }

    @Test
    public void saveAddsTheSuffixOnceAndRefusesAnExistingName() {
        BiBChannelActivity bib = Robolectric.buildActivity(BiBChannelActivity.class).setup().get();
        // Saving "Stage" on the BiB screen appends the screen's suffix, giving "Stage-Bi-CCT-B",
        // and opens SceneActivity with that name as arg1.
        Intent scene = save(bib, "Stage");
        assertEquals(SceneActivity.class.getName(), scene.getComponent().getClassName());
        assertEquals("Stage-Bi-CCT-B", scene.getStringExtra("arg1"));
        // Both the plain name and the already-suffixed name must be refused. The suffix is not
        // appended twice, so "Stage-Bi-CCT-B" clashes with the saved scene rather than becoming a
        // new "Stage-Bi-CCT-B-Bi-CCT-B".
        for (String again : new String[] {"Stage", "Stage-Bi-CCT-B"}) {
            // Cleared so that the toast checked below is the one from this attempt.
            ShadowToast.reset();
            assertNull(save(bib, again));
            assertEquals(bib.getString(R.string.sceneExists), ShadowToast.getTextOfLatestToast());
        }
        // A freshly built SceneActivity reads the list anew and must show exactly one scene after
        // the two refusals.
        ListView list = sceneScreen().listView;
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Stage-Bi-CCT-B", ((LightScene) list.getAdapter().getItem(0)).getName());
    }

    /**
     * Saved on Full-Sp with a light on page 2, the app restarted, played from the Scene screen to
     * a listening controller.
     */
    @Test
    public void playRestoresTheSavedLightsSendsThemAndOpensTheirScreen() throws Exception {
        TripleChannelActivity triple = Robolectric.buildActivity(TripleChannelActivity.class).setup().get();
        // Each row holds brightness, CCT and hue, and row i is written to the light at index[i].
        byte[][] values = {{30, 70, 20}, {60, 10, 90}};
        int[] index = {0, 170};
        app().mTripleLightManager.goPage(2);
        for (int i = 0; i < 2; i++) {
            Light light = app().mTripleLightManager.getLight(index[i]);
            light.setBrightness(values[i][0]);
            light.setCCT(values[i][1]);
            light.setHue(values[i][2]);
        }
        save(triple, "Show");
        // Runs the application's onCreate again, which the test takes as the restart; the scene is
        // played only after it.
        app().onCreate();

        // Port 0 lets the system pick a free loopback port, which the single-channel manager
        // connects to as if it were a controller. The 5 s timeout makes accept fail instead of
        // hanging if no connection comes.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            app().mSingleChannelManager.start("127.0.0.1", server.getLocalPort());
            try (Socket controller = server.accept()) {
                SceneActivity scenes = sceneScreen();
                // Tapping row 0, the only scene, plays it, and the started screen is polled for
                // because playing may finish later.
                scenes.listView.performItemClick(null, 0, 0);
                Intent screen = started(scenes);
                assertEquals(TripleChannelActivity.class.getName(), screen.getComponent().getClassName());
                // The screen built from the started intent shows the scene's full name, including
                // the "Full-Sp" suffix added at save time.
                TripleChannelActivity shown = Robolectric.buildActivity(TripleChannelActivity.class, screen).setup().get();
                assertEquals("Show-Full-Sp", ((TextView) shown.findViewById(R.id.sceneName)).getText().toString());

                controller.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(controller.getInputStream());
                // Packets are read 15 bytes at a time, and packets for other lights are skipped
                // until byte 2, read unsigned, equals the light's index plus one. So light 0 is
                // matched by 1 and light 170 by 171. Byte 3 must then be 0xf3, and bytes 4, 6 and
                // 7 carry brightness, CCT and hue.
                byte[] packet = new byte[15];
                for (int i = 0; i < 2; i++) {
                    Light light = app().mTripleLightManager.getLight(index[i]);
                    // The manager's lights themselves must hold the saved values again.
                    assertArrayEquals(values[i], new byte[] {light.getBrightness(), light.getCCT(), light.getHue()});
                    do
                        in.readFully(packet);
                    while ((packet[2] & 0xff) != index[i] + 1);
                    assertEquals((byte) 0xf3, packet[3]);
                    assertArrayEquals(values[i], new byte[] {packet[4], packet[6], packet[7]});
                }
            }
        } finally {
            // Runs even when an assertion fails, so the shared application does not carry an open
            // connection into later tests.
            app().stopSocket();
        }
    }

    @Test
    public void longPressAsksAndOkDeletes() {
        // The scene is created directly through the manager with empty data, without the save
        // dialog.
        app().mSceneManager.createScene(app(), "Old-Mono-CCT", "");
        SceneActivity scenes = sceneScreen();
        ListView list = scenes.listView;
        // The long press is fired through the listener itself, with no row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent ask = started(scenes);
        // The confirmation title names the scene through the deleteScene string.
        assertEquals(scenes.getString(R.string.deleteScene, "Old-Mono-CCT"), ask.getStringExtra("title"));
        // Cancelling leaves the scene in the list.
        shadowOf(scenes).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(1, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Answering OK, with an empty intent, removes the row from the adapter at once.
        shadowOf(scenes).receiveResult(started(scenes), Activity.RESULT_OK, new Intent());
        assertEquals(0, list.getAdapter().getCount());
        // After onCreate the list is still empty, so the deletion was stored and not only removed
        // from the screen.
        app().onCreate();
        assertEquals(0, sceneScreen().listView.getAdapter().getCount());
    }

    /** A scene gone from the store when tapped leaves the list playable. */
    @Test
    public void aSceneThatDoesNotLoadLeavesTheListPlayable() throws Exception {
        app().mSceneManager.createScene(app(), "Gone", "");
        SceneActivity scenes = sceneScreen();
        // Only the stored entry under "scenes" is removed, so the screen built above still lists
        // the name.
        app().getSharedPreferences("scenes", Context.MODE_PRIVATE).edit().remove("Gone").commit(); // still listed
        scenes.listView.performItemClick(null, 0, 0);
        // Waiting for the play thread to end makes the null check below final instead of depending
        // on timing.
        scenes.mPlayThread.join();
        assertNull(started(scenes));
        // After "Gone" is created again, tapping the same row opens MonoChannelActivity, so the
        // failed play did not leave the list stuck.
        app().mSceneManager.createScene(app(), "Gone", "");
        scenes.listView.performItemClick(null, 0, 0);
        assertEquals(MonoChannelActivity.class.getName(), started(scenes).getComponent().getClassName());
    }

    /** Each type's scene goes back into that type's lights and opens that type's screen. */
    @Test
    public void aSceneOfOneTypePlaysIntoThatTypesManagerAndScreen() {
        // screens[i] pairs with managers[i] in both loops.
        Class<?>[] screens = {MonoChannelActivity.class, BiAChannelActivity.class, BiBChannelActivity.class};
        NanguanLightManager[] managers = {app().mMonoLightManager, app().mBiALightManager, app().mBiBLightManager};
        for (int i = 0; i < 3; i++) {
            LightCtrlActivityXlist screen = (LightCtrlActivityXlist) Robolectric
                    .buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            // Light 2 gets brightness 10, 11 or 12 in each manager, so each saved scene can be
            // told apart by its value.
            managers[i].getLight(2).setBrightness((byte) (10 + i));
            // Each save of "T" gets its screen's own suffix, so three distinct scenes exist.
            save(screen, "T");
        }
        for (int i = 0; i < 3; i++) {
            // All three managers are cleared before each play, so a nonzero brightness can only
            // come from the scene just played.
            for (NanguanLightManager manager : managers)
                manager.resetAll();
            SceneActivity scenes = sceneScreen();
            String name = "T-" + managers[i].getChannelSuffix();
            int row = 0;
            // Finds the scene's row by name in the manager's list, which assumes the adapter shows
            // scenes in that same order. A missing name ends in an IndexOutOfBoundsException.
            while (!app().mSceneManager.getList().get(row).getName().equals(name))
                row++;
            scenes.listView.performItemClick(null, row, 0);
            Intent screen = started(scenes);
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            assertEquals(name, screen.getStringExtra("arg1"));
            // Only the played type's manager gets 10 + i back, and the other two stay at 0, so a
            // scene writes into its own manager only.
            for (int j = 0; j < 3; j++)
                assertEquals(i == j ? 10 + i : 0, managers[j].getLight(2).getBrightness());
        }
    }
}
