/*
 * Each test starts a new game on scene 1 through Host, moves the hero with Host.go or key presses,
 * and drives the game thread's screens by waiting until Host.in reports the screen method, then
 * pressing keys. Results are read from GameData, the party and the scene's actors, from the dialog
 * trace that GameMenus keeps, and from colour counts on a screenshot. Host.stop ends each test, so
 * no game state is meant to carry between them.
 */
package unnamed;

import static unnamed.Host.in;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map's jobs played through the running game on scene 1 (and 2): keys in, state and screens out. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Indices into scene().actors for scene 1; the tests read CHEST, LOCKED, PICK, QUEST and CUT
     * from the live actors array.
     */
    static final int NPC = 1, SIGN = 2, CHEST = 3, LOCKED = 4, PICK = 5, QUEST = 11, CUT = 12;

    static Host start() {
        return new Host().newGame();
    }

    static SceneController scene() {
        return GameData.currentScene;
    }

    /** Waits for the screen of method, then presses key (the reward screen takes keys after 8 frames: again while it shows). */
    static void at(Host h, String method, String key) {
        // The screen's method name is the assertion message, so a timeout in Host.until names the
        // screen that never appeared.
        assertTrue(method, h.until(() -> in(method)));
        // The reward screen gets 800 ms because it ignores keys for its first 8 frames; other
        // screens get 200 ms.
        h.idle(method.equals("showRewards") ? 800 : 200); // past the screen's key reset on entry
        h.key(key, 120);
        // At most 20 retries, 300 ms apart, so a reward screen that stays open fails the later
        // asserts instead of hanging the test.
        for (int i = 0; i < 20 && method.equals("showRewards") && in(method); i++) {
            h.idle(300);
            if (in(method)) {
                h.key(key, 120);
            }
        }
    }

    /** The dialog lines shown so far (speaker:text), as GameMenus traces them. */
    static Vector said() throws Exception {
        // dialogTrace is a private static field, so it is read by reflection with a null target;
        // the Vector returned is the live one, so later lines show up in it.
        java.lang.reflect.Field f = GameMenus.class.getDeclaredField("dialogTrace");
        f.setAccessible(true);
        return (Vector) f.get(null);
    }

    /**
     * Counts pixels whose squared RGB distance to rgb is under 900, so small shading still counts
     * as the mark. For example, 0x10f010 against 0x00ff00 gives 16² + 15² + 16² = 737, which is
     * counted.
     */
    static int pixels(Bitmap b, int rgb) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y), r = (c >> 16 & 255) - (rgb >> 16 & 255), g = (c >> 8 & 255) - (rgb >> 8 & 255);
                n += r * r + g * g + ((c & 255) - (rgb & 255)) * ((c & 255) - (rgb & 255)) < 900 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * The sign's colours: green is expected while story var 0 is 0, orange once it becomes 1.
     */
    static final int GREEN_MARK = 0x00ff00, ORANGE_MARK = 0xff8000;

    @Test
    public void npcAnswersSteerTheStoryAndTheSignMarkFollows() throws Exception {
        Host h = start();
        assertTrue(pixels(h.screen(), GREEN_MARK) > 0);   // story var 0 is 0: frame 2
        Actor me = scene().heroActor;
        // Each walk is capped at 40 presses, so a blocked path ends in the assert below rather
        // than an endless loop.
        for (int i = 0; i < 40 && me.y > 176; i++) {
            h.key("up", 100);
        }
        for (int i = 0; i < 40 && me.x > 208; i++) {
            h.key("left", 100);
        }
        assertTrue(me.x <= 208 && me.y <= 176);
        h.go(208, 176);                                  // facing left, beside the villager
        h.key("fire", 120);
        at(h, "showTalk", "fire");
        assertTrue(said().contains("村民:你好，旅人。|这里是小镇。"));
        // down moves to the second option, then fire picks it; var 11 records that choice as 1.
        at(h, "selectOption", "down");
        h.key("fire", 120);
        at(h, "showConfirm", "fire");
        assertEquals(1, GameData.getVariable(11));      // the second option
        at(h, "showTalk", "fire");
        assertEquals(1, GameData.getVariable(12));      // yes
        assertEquals("村民:跟我来吧。", said().lastElement());
        // The story variable is set by the script after the talk, on the game thread, so the test
        // waits for it.
        assertTrue(h.until(() -> GameData.getVariable(0) == 1));
        h.go(120, 176);
        Bitmap b = h.screen();
        // Both colour counts come from one screenshot, so no green and some orange in the same
        // frame show that the mark switched frames.
        assertEquals(0, pixels(b, GREEN_MARK));
        assertTrue(pixels(b, ORANGE_MARK) > 0);        // frame 3 now
        h.key("fire", 120);
        at(h, "showTalk", "fire");
        assertEquals("路牌:路牌：东边出口通往野外。", said().lastElement());
        h.stop();
    }

    @Test
    public void chestsOpenOnceLockedOneStaysLockedAndTeleportGoesToScene2() throws Exception {
        Host h = start();
        Party p = GameData.party;
        int gold = p.getGold(), herbs = p.getItemCount(1, 0), swords = p.getItemCount(0, 0);
        h.go(320, 165);
        h.key("fire", 120);
        at(h, "showRewards", "fire");
        assertEquals(gold + 50, p.getGold());
        assertEquals(herbs + 1, p.getItemCount(1, 0));
        assertEquals(swords + 1, p.getItemCount(0, 0));
        // The chest's frame changes on the game thread after the rewards close, so the test polls
        // rather than reading it at once.
        assertTrue(h.until(() -> scene().actors[CHEST].animIndex == 1));
        h.key("fire", 120);
        at(h, "showToast", "fire");                       // empty now
        assertEquals("-->箱子空空如也", said().lastElement());
        assertEquals(gold + 50, p.getGold());

        h.go(380, 165);
        h.key("fire", 120);
        at(h, "showToast", "fire");
        assertEquals("-->箱子是锁着的", said().lastElement());
        at(h, "runPayScreen", "right");                   // the pay box: cancel, unpaid
        h.key("soft1", 120);
        assertTrue(h.until(() -> !in("runPayScreen")));
        assertFalse(GameData.masterKey);
        // Frame 2 is the locked chest's frame as loaded: cancelling the unpaid pay box leaves it
        // unopened.
        assertEquals(2, scene().actors[LOCKED].animIndex);
        assertEquals(gold + 50, p.getGold());

        h.go(488, 256);                                  // the teleport
        // Scene changes replace GameData.currentScene, and it can be null while loading, hence the
        // null check.
        assertTrue(h.until(() -> scene() != null && "野外".equals(scene().name)));
        assertEquals(48, scene().heroActor.x);
        assertEquals(192, scene().heroActor.y);
        assertEquals(3, scene().heroActor.animIndex);
        // Walking to the west edge of scene 2 returns to scene 1 at x 440; the chest frames show
        // that opened state survives the scene change.
        h.go(24, 192);                                   // and back: the chests are remembered
        assertTrue(h.until(() -> scene() != null && "小镇".equals(scene().name)));
        assertEquals(440, scene().heroActor.x);
        assertEquals(1, scene().actors[CHEST].animIndex);
        assertEquals(2, scene().actors[LOCKED].animIndex);
        h.stop();
    }

    @Test
    public void questSendsToThePickupWhoseHintShowsAgainThenPays() throws Exception {
        Host h = start();
        Hero hero = GameData.party.getMates()[0];
        int gold = GameData.party.getGold(), exp = hero.exp;
        h.go(280, 336);
        h.key("fire", 120);
        at(h, "showTalk", "fire");
        at(h, "showCollectionItem", "soft2");                      // the task's card
        assertEquals(1, GameData.collectionCounts[5]);
        // focusIndex is the actor that the scene's arrow points at; after the quest talk it
        // becomes the pickup.
        assertTrue(h.until(() -> scene().focusIndex == PICK)); // the arrow points at the pickup
        h.key("fire", 120);                                // asked again before the pickup: no reward
        at(h, "showTalk", "fire");
        at(h, "showCollectionItem", "soft2");
        assertEquals(1, GameData.collectionCounts[5]);
        assertEquals(gold, GameData.party.getGold());

        h.go(120, 420);
        h.key("fire", 120);
        at(h, "showTalk", "fire");                         // the hint (op 62)
        // Picking up the item advances quest counter 5 from 1 to 2 and kills the pickup actor.
        at(h, "showCollectionItem", "soft2");                     // the quest's next stage
        assertEquals(2, GameData.collectionCounts[5]);
        assertEquals(1, GameData.collectCount);
        assertFalse(scene().actors[PICK].alive);
        assertEquals("系统:提示：宝物到手了，回去找委托人吧。", said().lastElement());
        assertEquals(QUEST, scene().focusIndex);
        h.idle(300);
        h.key("hint", 120);                                // key 32 shows it again
        at(h, "showTalk", "fire");
        assertEquals("系统:#FF0000提示：@宝物到手了，回去找委托人吧。", said().lastElement());

        h.go(280, 336);
        h.key("fire", 120);
        at(h, "showTalk", "fire");
        // The reward, exp and collection screens come in this order and each is closed before the
        // next is waited for.
        at(h, "showRewards", "fire");                      // 100 money, a coat and a herb
        assertEquals(gold + 100, GameData.party.getGold());
        at(h, "showInfo", "fire");                         // the exp, split over the one mate
        assertEquals(exp + 30, hero.exp);
        assertEquals("-->获得30经验", said().lastElement());
        at(h, "showCollectionItem", "soft2");
        assertEquals(3, GameData.collectionCounts[5]);
        at(h, "showTalk", "fire");                         // op 69: the swordsman joins
        assertEquals(2, GameData.party.mateCount);
        h.stop();
    }

    @Test
    public void cutsceneMovesThePerformerRunsMarkedOpsAndGivesBackScriptAndFocus() throws Exception {
        Host h = start();
        SceneController s = scene();
        h.go(340, 336);
        h.key("fire", 120);
        at(h, "showTalk", "fire");                         // marker of key 0
        assertEquals("艺人:看我走一圈。", said().lastElement());
        assertSame(s.actors[CUT], s.focusActor);
        // Only x is polled because the walk runs along y 270.
        assertTrue(h.until(() -> s.actors[CUT].x > 340)); // on its way from (340,270) to (390,270)
        assertEquals(270, s.actors[CUT].y);
        at(h, "showTalk", "fire");                         // marker of the last key
        assertEquals("艺人:表演结束！", said().lastElement());
        // The test waits until the sequence is flagged done and its runner has left, so the final
        // position, focus and script stack are read after the cutscene hands them back.
        assertTrue(h.until(() -> s.sequenceDone && !in("runSequence")));
        assertEquals(340, s.actors[CUT].x);
        assertEquals(320, s.actors[CUT].y);
        assertSame(s.heroActor, s.focusActor);
        // A stack depth of 0 shows the cutscene's nested script has been popped and the scene's
        // script is back at its base.
        assertEquals(0, s.stackDepth);
        h.stop();
    }
}
