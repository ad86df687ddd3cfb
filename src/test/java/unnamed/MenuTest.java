package unnamed;

import static unnamed.Host.in;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scene menu (left soft key) and the status menu's pages (right soft key), played by keys; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private static void keys(Host h, String script) throws Exception {
        h.play(script + " 300");
    }

    /** Leaves the purchase prompt unpaid (right chooses "back", the left soft key takes it) and the notes after it. */
    private static void refuse(Host h, String menu) throws Exception {
        assertTrue(in("runPayScreen"));
        keys(h, "right soft1");
        while (in(menu) && (in("showMessage") || in("showAlert"))) {
            keys(h, "fire");
        }
    }

    /** No game thread or scene of an earlier test of this class is left over. */
    @Before
    public void fresh() {
        Host.endGame();
    }

    private static void load() {
        ItemDatabase.load();
        GameData.newGame();
    }

    @Test
    public void sceneMenu() throws Exception {
        Host h = new Host().newGame();
        int gold = GameData.party.getGold();
        keys(h, "soft1");
        assertTrue(in("runSceneMenu"));
        keys(h, "soft2");
        assertFalse(in("runSceneMenu"));
        // double exp: the purchase prompt, left unpaid
        keys(h, "soft1 down fire 500");
        refuse(h, "runSceneMenu");
        assertTrue(in("runSceneMenu"));
        keys(h, "soft2");
        assertEquals(1, GameData.expMultiplier);
        assertEquals(gold, GameData.party.getGold());
        // save and load open the slot list; settings; achievements
        for (String entry : new String[] { "down down down down", "down down down down down" }) {
            keys(h, "soft1 " + entry + " fire");
            assertTrue(in("chooseSlot"));
            keys(h, "soft2 soft2");
        }
        keys(h, "soft1 up up fire");
        assertTrue(in("runSettingsMenu"));
        keys(h, "soft2 fire soft2");
        keys(h, "soft1 up up up fire");
        assertTrue(in("showAchievements"));
        keys(h, "fire 300");
        assertFalse(in("showAchievements"));
        // back to the main menu after the confirm
        keys(h, "soft2 soft1 up fire");
        assertTrue(in("confirmYesNo"));
        keys(h, "fire 1000");
        assertTrue(h.until(() -> in("runMainMenu")));
        assertEquals(null, GameData.currentScene);
        h.stop();
    }

    @Test
    public void equipmentPage() throws Exception {
        Host h = new Host().newGame();
        Hero hero = GameData.party.getMates()[0];
        int attack = hero.getCombatStats(true)[0];
        keys(h, "soft2 fire fire fire");
        assertTrue(in("equipmentMenu"));
        keys(h, "fire fire"); // the wooden sword, "equip"
        assertEquals(0, hero.equipSlots[0]);
        assertEquals(attack + 3, hero.getCombatStats(true)[0]);
        assertEquals(0, GameData.party.getItemCount(0, 0));
        int defense = hero.getCombatStats(true)[4];
        keys(h, "right right right right right fire fire fire"); // the charm: with the sword it completes the set
        keys(h, "fire");                                // the treasure's note, then the full set's
        assertTrue(in("showInfo"));
        assertEquals(5, hero.equipSlots[6]);
        assertEquals(1, GameData.setBonusUnlocked[0]);
        keys(h, "fire");
        assertEquals(defense + 5, hero.getCombatStats(true)[4]);
        keys(h, "fire right fire fire"); // an empty cell, "take off" the charm: the set breaks
        assertEquals(-1, hero.equipSlots[5]);
        assertEquals(-1, hero.equipSlots[6]);
        assertEquals(defense, hero.getCombatStats(true)[4]);
        assertEquals(attack + 3, hero.getCombatStats(true)[0]);
        assertEquals(1, GameData.party.getItemCount(0, 3));
        h.stop();
    }

    @Test
    public void itemPage() throws Exception {
        Host h = new Host().newGame();
        GameData.party.recruitMate(1);
        Hero[] m = GameData.party.getMates();
        m[0].hp = 10;
        m[1].hp = 10;
        keys(h, "soft2 right fire down fire fire fire fire 1500"); // items, herb, use, on the first hero
        assertEquals(60, m[0].hp);
        assertEquals(10, m[1].hp);
        assertEquals(2, GameData.party.getItemCount(1, 0));
        keys(h, "right fire fire 1500"); // the whole-party remedy
        assertEquals(90, m[0].hp);
        assertEquals(40, m[1].hp);
        assertEquals(0, GameData.party.getItemCount(1, 6));
        h.stop();
    }

    @Test
    public void skillTreeAndSkills() throws Exception {
        Host h = new Host().newGame();
        Hero hero = GameData.party.getMates()[0];
        // a hero with no skills left: the skills page takes fire and down and stays open
        short[] learned = hero.skillIds;
        hero.skillIds = new short[0];
        keys(h, "soft2 right right right right fire fire down");
        assertTrue(in("skillMenu"));
        hero.skillIds = learned;
        keys(h, "soft2 soft2");
        keys(h, "soft2 right right fire fire right fire fire 500"); // fireball without skill points: purchase 7
        refuse(h, "skillTreeMenu");
        assertFalse(MathUtil.contains(6, hero.skillIds));
        hero.bonusPoints = 2;
        keys(h, "down fire"); // needs fireball first
        assertTrue(in("showMessage"));
        keys(h, "fire");
        assertFalse(MathUtil.contains(8, hero.skillIds));
        keys(h, "up fire fire fire down fire fire fire");
        assertTrue(MathUtil.contains(6, hero.skillIds) && MathUtil.contains(8, hero.skillIds) && MathUtil.contains(0, hero.skillIds));
        assertEquals(0, hero.bonusPoints);
        // the skills page: the learned support skill is used on the map
        keys(h, "soft2 soft2 right right fire fire down down down fire fire 1000");
        assertFalse(in("runListMenu"));
        assertEquals(8, GameData.getVariable(16));
        h.stop();
    }

    @Test
    public void treasureFormationCollection() throws Exception {
        Host h = new Host().newGame();
        GameData.party.recruitMate(1);
        Hero a = GameData.party.getMates()[0];
        Hero b = GameData.party.getMates()[1];
        int gold = GameData.party.getGold();
        keys(h, "soft2 right right right fire fire fire fire"); // charm: equip, on the first hero
        assertEquals(3, a.equipSlots[5]);
        keys(h, "fire fire down fire 500"); // the note, then upgrade: purchase 9
        refuse(h, "treasureMenu");
        assertEquals(3, a.equipSlots[5]);
        assertEquals(gold, GameData.party.getGold());
        keys(h, "soft2 right right fire down fire fire right fire"); // formation: empty back cell, the second hero
        assertEquals(1, b.row);
        assertTrue(b.deployed);
        keys(h, "right right right fire fire"); // the back row fights
        assertTrue(GameData.party.rowEnabled[1]);
        keys(h, "left left left fire down fire"); // the second hero rests
        assertFalse(b.deployed);
        assertFalse(GameData.party.rowEnabled[1]);
        GameData.collectionCounts[5] = 1;
        keys(h, "soft2 right fire fire");
        assertTrue(in("showCollectionItem"));
        h.stop();
    }

    @Test
    public void equipRules() {
        load();
        int[] preview = ItemDatabase.compareStats(null, ItemDatabase.getItem(0, 0));
        assertEquals(3, preview[0]);
        assertEquals(5, preview[1]);
    }

    @Test
    public void itemUseRules() {
        load();
        GameData.party.recruitMate(1);
        Hero[] m = GameData.party.getMates();
        m[0].hp = m[0].maxHp - 10;
        m[1].hp = 10;
        int[][] after = GameData.party.useItemOn(m[0], ItemDatabase.getItem(1, 0));
        assertEquals(m[0].maxHp, after[0][0]); // capped at the maximum
        assertEquals(1, after.length);
        assertEquals(10, m[1].hp);
        assertEquals(2, GameData.party.getItemCount(1, 0));
    }

    @Test
    public void skillRules() {
        load();
        Hero hero = GameData.party.getMates()[0];
        hero.learnSkill(6);
        hero.learnSkill(8);
        Equipment[][] tree = hero.getSkillGrid();
        assertEquals(0, hero.findLearnedSkillIndex(tree[2][1]));
        hero.bonusPoints = 0;
        hero.resetSkills(); // the meridian reset refunds what the cells cost
        assertFalse(MathUtil.contains(6, hero.skillIds) || MathUtil.contains(8, hero.skillIds));
        assertEquals(3, hero.bonusPoints);
        assertEquals(-1, hero.findLearnedSkillIndex(tree[1][1]));
    }

    @Test
    public void cursorRules() throws Exception {
        Host h = new Host().start();
        assertTrue(h.until(() -> in("showTitle") || in("runMainMenu")));
        h.stop();
        Field repeated = GameView.class.getDeclaredField("repeated");
        repeated.setAccessible(true);
        int[] c = { 0, 5 };
        repeated.setInt(null, 4);
        GameMenus.moveCursorGrid(c, 6, 6, 8); // right from a row's end: next row
        assertArrayEquals(new int[] { 0, 6 }, c);
        c = new int[] { 0, 7 };
        repeated.setInt(null, 16);
        GameMenus.moveCursorGrid(c, 2, 7, 20); // down past the window: it scrolls
        assertArrayEquals(new int[] { 1, 14 }, c);
        GameMenus.moveCursorGrid(c, 2, 7, 20); // last row: stays
        assertArrayEquals(new int[] { 1, 14 }, c);
        repeated.setInt(null, 64);
        c = new int[] { 0, 0 };
        GameMenus.moveCursorList(c, 4, 6, false, true); // wraps to the last page
        assertArrayEquals(new int[] { 2, 5 }, c);
        c = new int[] { 0, 0 };
        GameMenus.moveCursorList(c, 4, 6, false, false);
        assertArrayEquals(new int[] { 0, 0 }, c);
        repeated.setInt(null, 4);
        c = new int[] { 2, 5 };
        GameMenus.moveCursorList(c, 4, 6, false, true);
        assertArrayEquals(new int[] { 0, 0 }, c);
        repeated.setInt(null, 0);
    }
}
