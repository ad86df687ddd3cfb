package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Save and load: scene menu save into a chosen slot, op 52, scene menu load, "continue" after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    /** A static that a new process starts without and that GameData.start does not set. */
    @Before
    public void freshProcess() {
        GameData.currentSlot = 0;
    }

    /** Opens the scene menu and picks its entry (5 save, 6 load, 9 settings, counted from 1). */
    static void menu(Host h, int entry) {
        h.key("soft1", 120);
        h.idle(500);
        for (int i = 1; i < entry; i++) {
            h.key("down", 80);
        }
        h.key("fire", 120);
        h.idle(600);
    }

    /** Everything a save must bring back. */
    static String snap() {
        Party p = GameData.party;
        Actor a = GameData.currentScene.heroActor;
        StringBuilder s = new StringBuilder("scene " + GameData.level + " at " + a.x + "," + a.y + " anim " + a.animIndex);
        s.append(" mates ").append(p.mateCount).append(" gold ").append(p.getGold()).append(" rows ").append(Arrays.toString(p.rowEnabled));
        s.append(" stock ").append(Arrays.toString(p.gearIds)).append(Arrays.toString(p.gearCounts)).append(Arrays.toString(p.potionIds)).append(Arrays.toString(p.potionCounts));
        for (Hero m : p.mates) {
            s.append(" | ").append(m.unitType).append(" row ").append(m.row).append(m.deployed).append(" Lv").append(m.unitLevel).append(" exp ").append(m.exp)
                    .append(" eq ").append(Arrays.toString(m.equipSlots)).append(" sk ").append(Arrays.toString(m.skillIds)).append(" hp ").append(m.hp).append("/").append(m.maxHp)
                    .append(" mp ").append(m.mp).append("/").append(m.maxMp).append(" points ").append(m.bonusPoints).append(Arrays.toString(m.getCombatStats(false)));
        }
        int[] vars = GameData.vars.clone();
        vars[1] = vars[2] = vars[10] = 0; // scene 1 counts its visits in 1 and 2; 10 holds the last "fire near" distance
        s.append(" vars ").append(Arrays.toString(vars)).append(" chests ").append(Arrays.toString(GameData.chestFlags)).append(GameData.chestCount)
                .append(" quests ").append(Arrays.toString(GameData.collectionCounts)).append(" hint ").append(GameData.hintType).append(GameData.hintText)
                .append(" bought ").append(GameData.flying).append(GameData.masterKey).append(GameData.expMultiplier).append(GameData.maxLevelCap)
                .append(" fights off ").append(Actor.locked);
        return s.toString();
    }

    /** Changes every item of snap() (v = 1, 2, 3 give three different states). Called from the test thread: no call that shows a message. */
    static void change(Host h, int v) {
        Party p = GameData.party;
        Hero lead = p.mates[0];
        if (v % 2 == 1) {
            p.recruitMate(1);
            p.mates[1].row = 1;
            p.rowEnabled[1] = true;
            lead.equipItemById(0, 0, false);
            lead.learnSkill(5);
        } else {
            p.dismissMate(1);
            p.rowEnabled[1] = false;
            lead.equipItemAt(0, null, false);
            lead.forgetSkill(5);
        }
        lead.addLevels(v);
        lead.baseAttack += v; // bonus stats as script op 73 raises them
        lead.baseLuck2 += v;
        lead.initState();
        lead.exp = v;
        lead.hp = 5 * v;
        lead.mp = v;
        p.setGold(1000 * v);
        p.addGear(1, v);
        GameData.setVariable(30, 70 + v);
        GameData.chestFlags[1] = v;
        GameData.chestCount = v;
        GameData.collectionCounts[5] = v;
        GameData.hintType = v;
        GameData.hintText = "hint" + v;
        GameData.flying = v == 2;
        GameData.masterKey = v == 2;
        GameData.expMultiplier = v;
        GameData.maxLevelCap = 10 + v;
        Actor.locked = v == 2;
        h.go(200 + 10 * v, 280);
        h.key(v == 2 ? "left" : "right", 120);
        h.idle(300);
    }

    static File slotFile(int slot) {
        return new File(GameMIDlet.activity.getFilesDir(), "save" + slot + ".dat");
    }

    static String summary(int slot) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(slotFile(slot)))) {
            return in.readUTF() + " " + in.readUTF();
        }
    }

    /** Slot row i of the slot screen, game coordinates (20, 46 + 90i) to (340, 130 + 90i), as pixels. */
    static int[] row(Bitmap b, int i) {
        float s = b.getWidth() / 360f;
        int top = (int) ((b.getHeight() - 360 * s) / 2 + (46 + 90 * i) * s);
        int[] px = new int[(int) (320 * s) * (int) (84 * s)];
        b.getPixels(px, 0, (int) (320 * s), (int) (20 * s), top, (int) (320 * s), (int) (84 * s));
        return px;
    }

    /** A used slot shows its preview box (0x405060) at the left of its row. */
    static boolean used(int[] row, Bitmap b) {
        float s = b.getWidth() / 360f;
        return (row[(int) (40 * s) * (int) (320 * s) + (int) (30 * s)] & 0xFFFFFF) == 0x405060;
    }

    @Test
    public void menuSaveOpSaveAndMenuLoad() throws Exception {
        Host h = new Host().newGame();
        change(h, 1);
        menu(h, 5);
        Bitmap b = h.screen();
        assertFalse(used(row(b, 1), b));
        h.key("down", 80);
        h.key("fire", 120);
        h.idle(500);
        assertEquals(1, GameData.currentSlot);
        assertEquals("小镇 侠客 Lv2", summary(1));
        h.key("fire", 120); // the save entry again: slot 1 now shows its summary
        h.idle(500);
        b = h.screen();
        int[] before = row(b, 1);
        assertTrue(used(before, b));
        assertFalse(used(row(b, 0), b));
        GameData.party.mates[0].addLevels(1);
        h.key("fire", 120); // slot 1 is used: the game asks first
        h.idle(400);
        h.key("soft2", 120); // no: the record stays
        h.idle(400);
        assertEquals("小镇 侠客 Lv2", summary(1));
        h.key("fire", 120);
        h.idle(400);
        h.key("fire", 120); // yes
        h.idle(500);
        assertEquals("小镇 侠客 Lv3", summary(1));
        h.key("soft2", 120);
        h.idle(500);

        change(h, 2);
        h.go(220, 296); // beside the save point
        h.key("fire", 120);
        h.idle(800);
        assertEquals("小镇 侠客 Lv5", summary(1));
        assertFalse(slotFile(0).exists());
        h.key("fire", 120);
        h.idle(500);
        String saved = snap();

        change(h, 3);
        SceneController old = GameData.currentScene;
        menu(h, 6);
        b = h.screen();
        assertTrue(used(row(b, 1), b));
        assertFalse(Arrays.equals(before, row(b, 1))); // the overwritten slot's new summary
        h.key("fire", 120);
        assertTrue(h.until(() -> GameData.currentScene != null && GameData.currentScene != old && GameData.currentScene.running));
        h.idle(1000);
        assertEquals(saved, snap());
        assertEquals(0, GameData.currentScene.actors[3].animIndex); // chest 3 closed, locked chest 4 opened (bit 1)
        assertEquals(3, GameData.currentScene.actors[4].animIndex);
        h.stop();
    }

    /** Passes the title; the main menu then has its first entry ("new game") selected. */
    static Host title() {
        Host h = new Host().start();
        h.idle(3000);
        h.key("fire", 120);
        h.idle(1500);
        return h;
    }

    @Test
    public void continueAfterRestart() throws Exception {
        Host h = title();
        while (GameData.currentScene == null) { // new game, then the start notice
            h.key("fire", 120);
            h.idle(600);
        }
        h.idle(1500);
        change(h, 1);
        menu(h, 5);
        h.key("down", 80);
        h.key("down", 80);
        h.key("fire", 120); // slot 2
        h.idle(500);
        String saved = snap();
        File dir = GameMIDlet.activity.getFilesDir();
        assertTrue(slotFile(2).exists());
        h.stop();
        h.idle(300);
        freshProcess();
        h = title();
        assertEquals(dir, GameMIDlet.activity.getFilesDir()); // Robolectric keeps the files dir within a test
        h.key("down", 80);
        h.key("fire", 120); // continue: the slot screen starts at the last slot used
        h.idle(500);
        Bitmap b = h.screen();
        assertTrue(used(row(b, 2), b));
        assertFalse(used(row(b, 0), b));
        while (GameData.currentScene == null) { // the slot, then the start notice
            h.key("fire", 120);
            h.idle(600);
        }
        h.idle(1500);
        assertEquals(saved, snap());
        assertEquals(2, GameData.currentSlot);
        h.stop();
    }
}
