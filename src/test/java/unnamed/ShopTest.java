package unnamed;

import static unnamed.Host.in;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.belranex.t11.SMSChargeProxy;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Buying, selling and forging (issue 10): one run of the game per job, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static Host start() {
        Host h = new Host().newGame();
        assertTrue(h.until(() -> GameData.currentScene.frameCounter > 10));
        return h;
    }

    /** Walks the hero along x, then down until the NPC row at y 320 stops it. */
    private static void walk(Host h, int x) {
        Actor hero = GameData.currentScene.heroActor;
        for (int i = 0; i < 40 && Math.abs(hero.x - x) > 8; i++) {
            h.key(hero.x > x ? "left" : "right", 100);
        }
        h.key("down", 500);
        h.idle(500);
    }

    /** Presses the key until cond holds (a press may land while the scene is busy). */
    private static void open(Host h, String key, BooleanSupplier cond) {
        for (int i = 0; i < 30 && !cond.getAsBoolean(); i++) {
            if (i % 10 == 0) {
                h.key(key, 100);
            }
            h.idle(150);
        }
        assertTrue(cond.getAsBoolean());
    }

    private static void keys(Host h, String... names) {
        for (String name : names) {
            h.key(name, 100);
            h.idle(400);
        }
    }

    /** Light (text) pixels on the screen inside the game's 360x360 rectangle (x, y, w, hgt). */
    private static int ink(Host h, int x, int y, int w, int hgt) {
        Bitmap b = h.screen();
        float s = Math.min(b.getWidth(), b.getHeight()) / 360f;
        float left = (b.getWidth() - 360 * s) / 2;
        float top = (b.getHeight() - 360 * s) / 2;
        int n = 0;
        for (int j = (int) (y * s); j < (int) ((y + hgt) * s); j++) {
            for (int i = (int) (x * s); i < (int) ((x + w) * s); i++) {
                int c = b.getPixel((int) left + i, (int) top + j);
                n += (c >> 16 & 255) > 200 && (c >> 8 & 255) > 200 && (c & 255) > 200 ? 1 : 0;
            }
        }
        return n;
    }

    private static int gear(int id) {
        return GameData.party.getItemCapacity(id, 1, true);
    }

    private static int equipment(int id) {
        return GameData.party.getItemCapacity(id, 0, true);
    }

    @Test
    public void buyAtMerchantAndFromSceneMenu() {
        Host h = start();
        try {
            Party p = GameData.party;
            p.addGold(100);
            walk(h, 112);
            open(h, "fire", () -> in("showTalk"));
            open(h, "fire", () -> in("runShop"));
            // 药草 (item 0) costs 20: two of them, 3 held at the start; the toast closes with fire.
            keys(h, "fire", "right", "fire", "fire");
            assertEquals(60, p.getGold());
            assertEquals(5, gear(0));
            // Four more cost 80: refused, nothing changes.
            keys(h, "fire", "right", "right", "right", "fire", "fire");
            assertEquals(60, p.getGold());
            assertEquals(5, gear(0));
            keys(h, "soft2");
            assertTrue(h.until(() -> !in("runShop")));
            // The scene menu's first entry, buy items, opens shop 5: one 灵丹 (item 1) costs 40.
            open(h, "soft1", () -> in("runSceneMenu"));
            open(h, "fire", () -> in("runShop"));
            keys(h, "right", "fire", "fire", "fire");
            assertEquals(20, p.getGold());
            assertEquals(1, gear(1));
            keys(h, "soft2", "soft2");
            assertTrue(h.until(() -> !in("runSceneMenu")));
        } finally {
            h.stop();
        }
    }

    @Test
    public void sellFromItemsPage() {
        Host h = start();
        try {
            // Status menu, items tab, the consumables page: sell two of the three 药草 at 10 each.
            open(h, "soft2", () -> in("runListMenu"));
            keys(h, "right");
            open(h, "fire", () -> in("itemMenu"));
            keys(h, "down", "fire", "fire", "down", "fire", "right", "fire", "fire");
            assertEquals(20, GameData.party.getGold());
            assertEquals(1, gear(0));
            // The equipment page: 木剑 sells for 50 through its menu's third entry.
            keys(h, "soft2", "up", "fire", "fire", "down", "down", "fire", "fire", "fire");
            assertEquals(70, GameData.party.getGold());
            assertEquals(0, equipment(0));
        } finally {
            h.stop();
        }
    }

    @Test
    public void forgeAtSmith() {
        Host h = start();
        try {
            GameData.party.addPotion(0, 1);
            walk(h, 160);
            // The smith opens the status menu on the items tab; 木剑 -> its menu -> forge.
            open(h, "fire", () -> in("showTalk"));
            open(h, "fire", () -> in("runListMenu"));
            open(h, "fire", () -> in("itemMenu"));
            keys(h, "fire", "fire", "down", "fire");
            assertTrue(h.until(() -> in("forgeItem")));
            assertTrue("material 铁矿 shown", ink(h, 45, 155, 70, 30) > 0);
            assertTrue("result 铁剑 shown", ink(h, 145, 155, 70, 30) > 0);
            assertEquals("no charm shown", 0, ink(h, 245, 155, 70, 30));
            // The charm cell offers purchase 10; unpaid, nothing changes.
            keys(h, "right", "fire");
            assertTrue(h.until(() -> in("purchase")));
            keys(h, "soft1");
            open(h, "soft1", () -> !in("purchase"));
            assertEquals(0, gear(4));
            assertEquals(0, GameData.party.getGold());
            assertEquals(0, ink(h, 245, 155, 70, 30));
            // Paid: the charm arrives (with 1000 gold) and fixes the rate at 100.
            SMSChargeProxy.paid = true;
            try {
                keys(h, "fire", "soft1");
                open(h, "soft1", () -> !in("purchase"));
            } finally {
                SMSChargeProxy.paid = false;
            }
            assertEquals(1, gear(4));
            assertEquals(1000, GameData.party.getGold());
            assertTrue("charm shown", ink(h, 245, 155, 70, 30) > 0);
            // Forged: 木剑, 铁矿 and the charm used up, 铁剑 added.
            keys(h, "down", "fire");
            h.idle(3500);
            keys(h, "fire");
            assertTrue(h.until(() -> equipment(1) == 1));
            keys(h, "fire");
            assertEquals(1, equipment(0));
            assertEquals(0, gear(3));
            assertEquals(0, gear(4));
            // The other 木剑 without 铁矿: the material cell stays empty and forging is refused.
            keys(h, "up", "fire", "fire");
            assertEquals(0, ink(h, 45, 155, 70, 30));
            keys(h, "down", "down", "fire", "fire");
            assertEquals(1, equipment(0));
            assertEquals(1, equipment(1));
            keys(h, "soft2");
            assertTrue(h.until(() -> !in("forgeItem")));
        } finally {
            h.stop();
        }
    }

    /** A started app at its title, with a fresh party and messages printed, not shown. */
    private static Host title() {
        Host h = new Host().start();
        assertTrue(h.until(() -> in("showTitle") || in("runMainMenu")));
        MathUtil.debug = true;
        GameData.party = new Party();
        GameData.party.reset(null);
        return h;
    }

    @Test
    public void priceCountMoneyAndRoomRules() {
        Host h = title();
        int divisor = GameData.priceDivisor;
        try {
            Party p = GameData.party;
            // Selling is limited by the count held, buying by the room below 99, in each kind's own
            // stock (id 0 is 木剑 among equipment and 药草 among items).
            assertEquals(3, p.getItemCapacity(0, 1, true));
            assertEquals(96, p.getItemCapacity(0, 1, false));
            assertEquals(1, p.getItemCapacity(0, 0, true));
            assertEquals(0, p.getItemCapacity(1, 0, true));
            assertEquals(99, p.getItemCapacity(1, 0, false));
            // Buying charges maxLife / priceDivisor each (铁剑: 300 / 3) and fills the equipment stock.
            GameData.priceDivisor = 3;
            Equipment sword = ItemDatabase.getItem(0, 1);
            p.addGold(250);
            assertTrue(p.tradeItem(sword, false, 2));
            assertEquals(50, p.getGold());
            assertEquals(2, equipment(1));
            assertEquals(3, gear(0));
            // Selling pays maxEssence each, whatever the divisor.
            assertTrue(p.tradeItem(sword, true, 2));
            assertEquals(350, p.getGold());
            assertEquals(0, equipment(1));
            // No room: the shop refuses before its count dialog.
            p.addGear(0, 96);
            assertEquals(0, p.getItemCapacity(0, 1, false));
            assertFalse(GameMenus.tradeItem(ItemDatabase.getItem(1, 0), false));
            assertEquals(350, p.getGold());
            assertEquals(99, gear(0));
        } finally {
            GameData.priceDivisor = divisor;
            MathUtil.debug = false;
            h.stop();
        }
    }

    @Test
    public void recipeMatchingRules() {
        Host h = title();
        try {
            Party p = GameData.party;
            // The forge offers the owned equipment that is a recipe's source: 木剑, not 护身符.
            Equipment[] sources = p.getForgeSources();
            assertEquals(1, sources.length);
            assertEquals(0, sources[0].durability);
            // No recipe for 铁剑; 药草 has the source's id 0 but is no equipment.
            assertEquals(-1, GameMenus.forgeItem(null, ItemDatabase.getItem(0, 1)));
            assertEquals(-1, GameMenus.forgeItem(null, ItemDatabase.getItem(1, 0)));
            p.consumePotion((short) 0, 1);
            assertEquals(0, p.getForgeSources().length);
        } finally {
            MathUtil.debug = false;
            h.stop();
        }
    }
}
