/*
 * Robolectric tests that start the app through Host, drive it with key presses, and wait with
 * until() for a named routine to be active. Each test then checks the game's static state in
 * GameData, Party and GameMenus, and samples screen pixels. Screen checks work in the game's
 * 360x360 coordinates: count and at go through pixel, which maps those coordinates onto the
 * scaled, centred canvas. hold and release send raw key down and up events so walking can be held
 * across idle time. Settings persist between Host starts, which one test relies on.
 */
package unnamed;

import static unnamed.Host.in;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: title, main menu (new game, continue, settings, help, about, exit) and walking on the first map. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * 24-bit RGB values without alpha; they are compared against screen pixels masked with
     * 0xffffff.
     */
    static final int LOGO = 0xa02020, MENU_LOGO = 0xc03030, GROUND = 0x60b040, HERO = 0x2050ff, PAGE = 0x3a2410, PANEL = 0x1e140a;

    @Test
    public void titleShowsLogoPromoAndSoftKeysAndCancelExits() {
        Host h = new Host().start();
        assertTrue(h.until(() -> in("GameMenus.showTitle")));
        h.idle(300);
        assertTrue(count(h, LOGO, 0, 0, 360, 360) > 1000);
        // Passing -1 as rgb matches pure white, because -1 & 0xffffff is 0xffffff; rows 300 to 333
        // hold the soft key labels at both corners.
        assertTrue(count(h, -1, 0, 300, 90, 334) > 10);      // soft key labels
        assertTrue(count(h, -1, 270, 300, 360, 334) > 10);
        // count samples 160 x 33 points here, worth 21120 at four each, so staying below 20800
        // needs more than 80 sampled points that are not black.
        assertTrue(count(h, 0, 20, 135, 340, 200) < 320 * 65); // promo text
        h.key("soft2", 120);
        // soft2 on the title finishes the activity instead of going to the menu.
        assertTrue(h.until(() -> h.activity.isFinishing()));
        h.stop();
    }

    @Test
    public void newGameLoadsTheFirstSceneWithAFreshParty() {
        Host h = new Host().newGame();
        Party party = GameData.party;
        assertEquals(1, party.mateCount);
        Hero leader = party.getMates()[0];
        assertEquals(0, leader.unitType);
        assertEquals(leader.maxHp, leader.hp);
        SceneController scene = GameData.currentScene;
        assertEquals("\u5c0f\u9547", scene.name);
        assertEquals(1, GameData.level);
        assertEquals(1, GameData.getVariable(1));           // event 0 (init) counted the visit
        assertEquals(1, GameData.getVariable(2));           // event 1 (start) ran after it
        Actor hero = scene.heroActor;
        assertEquals(256, hero.x);
        assertEquals(1, hero.animIndex);
        assertTrue(count(h, GROUND, 0, 0, 360, 360) > 360 * 200);
        // The sample point is 12 pixels above the hero's y, turned into screen coordinates by
        // subtracting the camera offset.
        assertEquals(HERO, at(h, hero.x - scene.cameraX, hero.y - 12 - scene.cameraY));
        h.stop();
    }

    @Test
    public void mainMenuContinueHelpAboutExit() {
        Host h = new Host().start();
        assertTrue(h.until(() -> in("GameMenus.showTitle")));
        h.key("fire", 120);
        assertTrue(h.until(() -> in("GameMenus.runMainMenu")));
        h.idle(300);
        assertTrue(count(h, MENU_LOGO, 0, 0, 360, 360) > 100);
        // The menu's own logo colour replaces the title's, so none of the title colour may remain.
        assertEquals(0, count(h, LOGO, 0, 0, 360, 360));
        // continue without a save: the slot list says the slot is empty, cancel goes back to the menu
        h.key("down", 120);
        h.key("fire", 120);
        assertTrue(h.until(() -> in("GameMenus.chooseSlot")));
        h.key("fire", 120);
        // dialogTrace is a private static Vector read by reflection; the test waits until the
        // expected message has been logged into it.
        assertTrue(h.until(() -> ((Vector<?>) field(GameMenus.class, "dialogTrace")).contains("-->\u5f53\u524d\u8bb0\u5f55\u4e3a\u7a7a")));
        // fire dismisses the message, then soft2 cancels the slot list.
        h.key("fire", 120);
        h.key("soft2", 120);
        assertTrue(h.until(() -> !in("GameMenus.chooseSlot")));
        assertTrue(in("GameMenus.runMainMenu"));
        // The failed continue must not have loaded any scene.
        assertNull(GameData.currentScene);
        // help
        h.key("down", 120);
        h.key("down", 120);
        h.key("fire", 120);
        assertTrue(h.until(() -> in("GameMenus.showTextPage")));
        h.idle(200);
        assertTrue(count(h, PAGE, 0, 0, 360, 360) > 360 * 200);
        h.key("soft2", 120);
        assertTrue(h.until(() -> !in("GameMenus.showTextPage")));
        // about reaches the bridge, whose service is not available; the menu stays
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // System.err is swapped for an auto-flushing buffer so the exception's printed name shows
        // up while until() polls.
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            h.key("down", 120);
            h.key("fire", 120);
            assertTrue(h.until(() -> err.toString().contains("APINotAvailableException")));
        } finally {
            // Restored in finally so a failed wait does not leave later tests writing into the
            // buffer.
            System.setErr(old);
        }
        h.idle(300);
        assertTrue(in("GameMenus.runMainMenu"));
        // The exception is only printed; the activity keeps running.
        assertFalse(h.activity.isFinishing());
        // exit
        h.key("down", 120);
        h.key("fire", 120);
        assertTrue(h.until(() -> h.activity.isFinishing()));
        h.stop();
    }

    @Test
    public void settingsChangeLiveAndSurviveARestart() {
        Host h = new Host().start();
        assertTrue(h.until(() -> in("GameMenus.showTitle")));
        h.key("fire", 120);
        h.key("down", 120);
        h.key("down", 120);
        h.key("fire", 120);
        assertTrue(h.until(() -> in("GameMenus.runSettingsMenu")));
        h.idle(300);
        // With translucency on, the panel is blended with what lies under it, so the sampled
        // colour differs from the opaque PANEL value.
        int panel = at(h, 30, 180);
        assertTrue(panel != PANEL);                          // translucent panel
        h.key("left", 120);                                  // volume 5 -> 4
        assertEquals(4, GameMenus.intSettings[0]);
        // The test expects volume setting 4 to give a player volume of 0.4.
        assertPlayingAt(0.4f);
        for (int i = 0; i < 3; i++) {                        // vibration on, flash off, translucency off
            h.key("down", 120);
            h.key("fire", 120);
        }
        assertArrayEquals(new int[] { 4, 1, 0, 0, 0 }, GameMenus.intSettings);
        h.idle(300);
        assertEquals(PANEL, at(h, 30, 180));                 // opaque at once
        // soft1 asks to store the settings, and fire confirms before the menu closes.
        h.key("soft1", 120);                                 // store
        h.key("fire", 120);
        assertTrue(h.until(() -> in("GameMenus.runMainMenu") && !in("GameMenus.runSettingsMenu")));
        h.stop();

        // A fresh Host has to read back the stored settings, including the music volume and the
        // now opaque panel.
        Host again = new Host().start();
        assertTrue(again.until(() -> in("GameMenus.showTitle")));
        assertArrayEquals(new int[] { 4, 1, 0, 0, 0 }, GameMenus.intSettings);
        assertPlayingAt(0.4f);
        again.idle(300);
        assertTrue(count(again, LOGO, 0, 0, 360, 360) > 1000);
        again.stop();
    }

    @Test
    public void heroWalksAnimatesStopsAtWallsWithFollowerAndCamera() {
        Host h = new Host().newGame();
        SceneController scene = GameData.currentScene;
        Actor hero = scene.heroActor;
        // refreshActors is needed after recruiting, or heroSlots[1] would not yet show the new
        // mate.
        GameData.party.recruitMate(1);
        scene.refreshActors();
        Actor follower = scene.heroSlots[1];
        assertTrue(follower.alive);
        hold(h, KeyEvent.KEYCODE_DPAD_UP, 600);
        assertEquals(4, hero.animIndex);                     // walking up
        assertTrue(hero.y < 256);
        assertEquals(hero.x, follower.x);                    // a few steps behind
        assertTrue(follower.y > hero.y && follower.y <= hero.y + 40);
        // hold sends no second down event while the key is still held, so this only waits longer.
        hold(h, KeyEvent.KEYCODE_DPAD_UP, 2500);
        release(h, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, hero.animIndex);                     // standing up
        int top = hero.y;
        assertTrue(top > 16 && top < 40);                    // the wall row 0 stops it
        assertEquals(0, scene.cameraY);
        hold(h, KeyEvent.KEYCODE_DPAD_RIGHT, 500);
        assertEquals(7, hero.animIndex);
        // The camera keeps the hero 180 pixels, half the 360 view, from its left edge until the
        // map runs out.
        assertEquals(hero.x - 180, scene.cameraX);           // the camera follows
        assertEquals(top, hero.y);
        hold(h, KeyEvent.KEYCODE_DPAD_RIGHT, 2500);
        release(h, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3, hero.animIndex);
        assertTrue(hero.x > 472 && hero.x < 496);
        assertEquals(152, scene.cameraX);                    // 512 - 360: stops at the map's edge
        assertEquals(HERO, at(h, hero.x - scene.cameraX, hero.y - 12 - scene.cameraY));
        // Five seconds is enough to cross the whole 512-pixel map and reach the far wall.
        hold(h, KeyEvent.KEYCODE_DPAD_LEFT, 5000);
        release(h, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, hero.animIndex);
        assertTrue(hero.x > 16 && hero.x < 40);
        assertEquals(0, scene.cameraX);
        hold(h, KeyEvent.KEYCODE_DPAD_DOWN, 5000);
        release(h, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, hero.animIndex);
        assertTrue(hero.y > 480 && hero.y < 512);
        // Like cameraX, the vertical camera stops at 512 - 360.
        assertEquals(152, scene.cameraY);
        assertEquals(hero.x, follower.x);                    // came round the corners; closes up at the wall
        assertTrue(follower.y <= hero.y && follower.y > hero.y - 40);
        h.stop();
    }

    /** The music plays, looping, at the given volume. */
    static void assertPlayingAt(float volume) {
        // player is a private static field of MathUtil.
        MediaPlayer player = (MediaPlayer) field(MathUtil.class, "player");
        assertTrue(player.isPlaying() && player.isLooping());
        // The Robolectric shadow records the volume that was set; only the left channel is
        // checked.
        assertEquals(volume, shadowOf(player).getLeftVolume(), 0.001f);
    }

    /**
     * Reads a static field only, since get is passed null; any reflection failure becomes an
     * AssertionError so the test fails.
     */
    static Object field(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pixels of colour rgb (-1 white) in the game's rectangle x0,y0..x1,y1 of the screen. */
    static int count(Host h, int rgb, int x0, int y0, int x1, int y1) {
        Bitmap b = h.screen();
        int n = 0;
        // Every second pixel is sampled in both directions and each hit counts 4, which estimates
        // the full area; x1 and y1 are exclusive.
        for (int y = y0; y < y1; y += 2) {
            for (int x = x0; x < x1; x += 2) {
                n += (pixel(b, x, y) & 0xffffff) == (rgb & 0xffffff) ? 4 : 0;
            }
        }
        return n;
    }

    static int at(Host h, int x, int y) {
        return pixel(h.screen(), x, y) & 0xffffff;
    }

    /** The game's 360x360 picture is scaled to fit the canvas view and centred in it. */
    static int pixel(Bitmap b, int x, int y) {
        GameView v = GameView.instance;
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        // s is the scale that fits the 360 square into the view's shorter side; the leftover space
        // is split evenly on both sides.
        float s = Math.min(v.getWidth(), v.getHeight()) / 360f;
        // loc moves the result from view to window coordinates, and + 0.5 samples the centre of
        // the scaled game pixel. For example, a 720x1080 view at (0,0) gives s = 2 and a vertical
        // margin of 180, so game point (10,10) reads screen pixel (21,201).
        return b.getPixel((int) (loc[0] + (v.getWidth() - 360 * s) / 2 + (x + 0.5f) * s),
                (int) (loc[1] + (v.getHeight() - 360 * s) / 2 + (y + 0.5f) * s));
    }

    /** Holds the key (pressed once, then held) for ms. */
    static void hold(Host h, int code, long ms) {
        long t = SystemClock.uptimeMillis();
        // A down event is sent only while GameView.isKeyHeld(-1) is false; otherwise the call just
        // waits on the earlier press.
        if (!GameView.isKeyHeld(-1)) {
            h.activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        }
        // Idling with the key down lets the game loop keep moving the hero.
        h.idle(ms);
    }

    static void release(Host h, int code) {
        long t = SystemClock.uptimeMillis();
        h.activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        // The pause lets the game register the release and switch to the standing frame before the
        // next assertion.
        h.idle(300);
    }
}
