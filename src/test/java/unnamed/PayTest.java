package unnamed;

import static unnamed.Host.in;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.belranex.t11.SMSChargeProxy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Paid entries through the pay box as the game creates it from pay.channel: unpaid as shipped, effects when paid. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @After
    public void unpaid() {
        SMSChargeProxy.paid = false;
        System.clearProperty("pay.channel");
    }

    /** Ends the game thread, so that the test calls the game's purchase method on a thread of its own. */
    static void halt(Host h) {
        Host.endGame();
        h.idle(200);
    }

    /** GameData.purchase(id) on its own thread, taking every pay screen and alert with the accept key; [result, pay screens seen]. */
    static int[] buy(Host h, int id) throws Exception {
        int[] r = new int[2];
        Thread t = new Thread(() -> r[0] = GameData.purchase(id) ? 1 : 0, "game");
        t.start();
        while (h.until(() -> !t.isAlive() || in("runPayScreen") || in("showAlert")) && t.isAlive()) {
            r[1] |= in("runPayScreen") ? 1 : 0;
            h.key("soft1", 100);
            h.idle(200);
        }
        t.join(1000);
        return r;
    }

    /** Scene menu -> double exp as shipped (M3, SMS stand-in unpaid): the pay screen; accept shows the failure; no change. */
    @Test
    public void sceneMenuOfferUnpaid() throws Exception {
        Host h = new Host().newGame();
        assertTrue(GameData.messageBox instanceof M3MessageAdapter);
        int gold = GameData.party.getGold();
        for (int i = 0; i < 5 && !in("runSceneMenu"); i++) {
            h.key("soft1", 120);
            h.idle(400);
        }
        h.key("down", 100);
        h.key("fire", 100);
        assertTrue(h.until(() -> in("runPayScreen")));
        h.idle(300);
        Bitmap b = h.screen();
        assertTrue((b.getPixel(b.getWidth() / 6, b.getHeight() * 7 / 10) >> 8 & 0xff) < 0x60); // the pay panel darkens the field beside the menu
        h.key("soft1", 100);
        assertTrue(h.until(() -> in("showAlert")));
        h.key("soft1", 100);
        assertTrue(h.until(() -> in("runSceneMenu") && !in("purchase")));
        assertEquals(1, GameData.expMultiplier);
        assertEquals(gold, GameData.party.getGold());
        h.stop();
    }

    /** With the SMS stand-in paid by this test: each entry's effect; kind 2 stops at its count; kind 1 is kept over a restart. */
    @Test
    public void paidEntriesApplyTheirEffects() throws Exception {
        Host h = new Host().newGame();
        halt(h);
        SMSChargeProxy.paid = true;
        Party p = GameData.party;
        Hero m = p.getMates()[0];
        int gold = p.getGold(), level = m.unitLevel, reward = GameData.rewardAmount;
        assertArrayEquals(new int[] { 1, 1 }, buy(h, 2));
        assertArrayEquals(new int[] { 1, 1 }, buy(h, 2));
        assertArrayEquals(new int[] { 0, 0 }, buy(h, 2));
        assertEquals(3, GameData.expMultiplier);
        assertEquals(1, buy(h, 3)[0]);
        assertTrue(GameData.flying);
        assertEquals(1, buy(h, 5)[0]);
        assertEquals(level + 3, m.unitLevel);
        assertEquals(gold += reward, p.getGold());
        int points = m.bonusPoints;
        assertEquals(1, buy(h, 7)[0]);
        assertEquals(points += GameData.skillPoints, m.bonusPoints);
        assertEquals(gold += GameData.bonusItem, p.getGold());
        short[] skills = m.skillIds.clone();
        assertEquals(1, buy(h, 8)[0]);
        assertTrue(m.skillIds.length < skills.length); // the grid's skills are forgotten
        points = m.bonusPoints;
        assertEquals(gold += reward, p.getGold());
        int charms = p.getItemCount(1, GameData.charmId);
        assertEquals(1, buy(h, 10)[0]);
        assertEquals(charms + 1, p.getItemCount(1, GameData.charmId));
        assertEquals(gold += reward, p.getGold());
        assertEquals(1, buy(h, 11)[0]);
        assertEquals(gold += 8000, p.getGold());
        assertEquals(1, buy(h, 12)[0]);
        assertEquals(GameData.expPerLevel.length - 1, GameData.maxLevelCap);
        assertEquals(points + 20, m.bonusPoints);
        assertEquals(gold += reward, p.getGold());
        assertEquals(1, buy(h, 13)[0]);
        assertTrue(GameData.masterKey);
        assertEquals(gold += reward, p.getGold());
        for (int id : new int[] { 1, 4, 6, 9 }) {
            assertEquals(1, buy(h, id)[0]);
        }
        assertEquals(gold + 3 * reward, p.getGold());
        h.stop();

        SMSChargeProxy.paid = false;
        h = new Host().newGame();
        halt(h);
        assertFalse(GameData.flying);
        assertArrayEquals(new int[] { 1, 0 }, buy(h, 3));
        assertTrue(GameData.flying);
        assertArrayEquals(new int[] { 1, 0 }, buy(h, 6));
        assertArrayEquals(new int[] { 0, 0 }, buy(h, 2));
        h.stop();
    }

    /** pay.channel=Ncd and QQCMS: one charge SMS per fee through the SMS stand-in. */
    @Test
    public void smsChannelsPay() throws Exception {
        SMSChargeProxy.paid = true;
        for (String channel : new String[] { "Ncd", "QQCMS" }) {
            System.setProperty("pay.channel", channel);
            Host h = new Host().newGame();
            halt(h);
            assertEquals(channel + "MessageAdapter", GameData.messageBox.getClass().getSimpleName());
            int gold = GameData.party.getGold();
            assertArrayEquals(new int[] { 1, 1 }, buy(h, 11));
            assertEquals(gold + 8000, GameData.party.getGold());
            h.stop();
        }
    }
}
