package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import com.a.a.e.o;
import com.belranex.t11.XMessage;

/**
 * The game's static state and its loops: start-up, main menu and scene loop, scene changes, new
 * game, load and save, game variables, frame pacing and the one purchase entry.
 * Data: /tables.txt (tables and starting state, read by ItemDatabase.readFile), /items.txt,
 * /teams.dat, /heroes.dat and /monsters.dat (short count, then that many unit records).
 * Saves: save0.dat.. and settings.dat in the app's files directory.
 */
public class GameData {
    public static final int FRAME_MS = 80;
    public static final int SLOTS = 3;
    public static Party party;
    public static Hero[] heroes;
    public static o graphics;
    public static GameView view;
    public static SceneController currentScene;
    public static XMessage messageBox;
    public static int nextScene = -1;
    public static int nextAnim;
    public static int nextX;
    public static int nextY;
    public static long frameTime;
    /** 1 once a scene is left for the main menu, 0 after the main menu closes. */
    public static int runMode;
    public static boolean firstLaunch;
    public static int currentSlot;
    public static int level;
    public static int currentMusic;
    public static int tipIndex;
    public static int enemyGroup;

    // State kept in a save (SAVED lists them), reset by a new game; arrays come from /tables.txt.
    public static int[] vars;
    public static int[] rewardStates;
    public static int[] rewardItems;
    public static int[] collectionCounts;
    public static int[] chestFlags;
    public static int[] gearGainCounts;
    public static int[] gearCollected;
    public static int[] itemUseCounts;
    public static int[] weaponExp;
    public static int[] setBonusUnlocked;
    public static int[] treasureUnlocked;
    public static int[] weaponUnlocked;
    public static int chestCount;
    public static int collectCount;
    public static int hintType;
    public static String hintText = "";
    public static int varSlot31, varSlot32, varSlot33, varSlot35, varSlot36, varSlot37, varSlot38;
    public static boolean flying;
    public static boolean masterKey;
    public static int unlockCount;
    public static int expMultiplier;
    public static int maxLevelCap;
    public static int battleCount, lastTurnCount, winCount, escapeCount, achievementCount, reviveCount, maxHitDamage, maxGold;
    private static final String[] SAVED = { "vars", "rewardStates", "rewardItems", "collectionCounts", "chestFlags", "gearGainCounts", "gearCollected",
            "itemUseCounts", "weaponExp", "setBonusUnlocked", "treasureUnlocked", "weaponUnlocked", "chestCount", "collectCount", "hintType", "hintText",
            "varSlot31", "varSlot32", "varSlot33", "varSlot35", "varSlot36", "varSlot37", "varSlot38", "flying", "masterKey",
            "unlockCount", "expMultiplier", "maxLevelCap", "battleCount", "lastTurnCount", "winCount", "escapeCount", "achievementCount",
            "reviveCount", "maxHitDamage", "maxGold", "currentMusic" };

    // Tables from /tables.txt.
    /** First scene of a new game: scene id, hero animation, x, y. */
    public static int[] startScene;
    /** Game variables that mark the story and the boss achievements done. */
    public static int[] achievementVars;
    public static String[] tips;
    public static int[] textSpacing;
    public static int[] expPerLevel;
    public static int expDisplayScale;
    public static int[] baseMagicByType;
    public static short[][] levelSkills;
    public static short[][][] skillGridIds;
    public static int[][][] heroHitFrames;
    public static String[] attackSpriteNames;
    public static int[][] attackHitFrames;
    public static int[][] effectHitFrames;
    public static int[][] summonGrowthRates;
    public static int protectedMask;
    public static int[][] enemyStats;
    public static int[] monsterLevels;
    public static int[] enemyGroups;
    public static byte[] teamData;
    public static int goldRate, levelPenaltyRate, priceDivisor;
    public static int[] initGearIds, initGearCounts, initPotionIds, initPotionCounts;
    public static int[][] forgeRecipes;
    public static int charmId;
    public static int[][][] shops;
    public static int[][] treasureChains;
    public static int[][][] setBonusTable;
    public static int[] treasureIds, weaponIds;
    public static int[][] weaponUpgradeTable;
    public static int rewardAmount, skillPoints, bonusItem;

    /** The game thread: data, pay box, settings, title, then main menu and scenes in turn. */
    public static void start() {
        view = GameView.instance;
        graphics = view.getGraphics();
        ItemDatabase.load();
        resetState();
        String channel = System.getProperty("pay.channel", "M3");
        messageBox = "DJ".equals(channel) ? new DJMessageAdapter() : "Ncd".equals(channel) ? new NcdMessageAdapter()
                : "QQCMS".equals(channel) ? new QQCMSMessageAdapter() : new M3MessageAdapter();
        messageBox.initialize();
        messageBox.onStart();
        firstLaunch = true;
        GameMenus.initSettings();
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file("settings.dat")));
            currentSlot = in.readInt();
            int[] settings = new int[in.readInt()];
            for (int i = 0; i < settings.length; i++) {
                settings[i] = in.readInt();
            }
            in.close();
            GameMenus.applySettings(settings);
        } catch (IOException e) {
            // no stored settings yet
        }
        GameMenus.init();
        if (GameMenus.showTitle(graphics) < 0) {
            destroy();
        }
        while (true) {
            GameMenus.runMainMenu();
            while (nextScene >= 0) {
                level = nextScene;
                int anim = nextAnim;
                GameMenus.recordScene(level);
                SceneController scene = SceneController.loadScene(level, 360, 360);
                currentScene = scene;
                if (anim >= 0) {
                    scene.placeActor(scene.heroActor, anim, nextX, nextY);
                }
                scene.run();
                currentScene = null;
            }
        }
    }

    /** Leaves the running scene for scene (-1: the main menu) with the hero at anim, x, y. */
    public static void changeScene(int scene, int anim, int x, int y) {
        nextScene = scene;
        nextAnim = anim;
        nextX = x;
        nextY = y;
        if (scene < 0) {
            runMode = 1;
        }
        if (currentScene != null) {
            currentScene.running = false;
            currentScene = null;
        }
    }

    /** Fresh tables, heroes and state. */
    private static void resetState() {
        try {
            for (int i = 0; i < SAVED.length; i++) {
                Field f = GameData.class.getField(SAVED[i]);
                f.set(null, f.getType() == int.class ? new Integer(0) : f.getType() == boolean.class ? Boolean.FALSE : f.getType() == String.class ? "" : null);
            }
            Actor.locked = false;
            ItemDatabase.readFile("/tables.txt");
            DataInputStream in = new DataInputStream(open("/heroes.dat"));
            heroes = new Hero[in.readShort()];
            for (int i = 0; i < heroes.length; i++) {
                Hero hero = new Hero();
                hero.loadFromStream(in);
                heroes[hero.unitType] = hero;
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Fresh templates of the monsters in ids, indexed by monster id (others null). */
    public static SpecialSkill[] loadMonsters(short[] ids) {
        try {
            DataInputStream in = new DataInputStream(open("/monsters.dat"));
            SpecialSkill[] monsters = new SpecialSkill[in.readShort()];
            for (int i = 0; i < monsters.length; i++) {
                SpecialSkill monster = new SpecialSkill();
                monster.loadFromStream(in);
                if (MathUtil.contains(i, ids)) {
                    monsters[i] = monster;
                }
            }
            in.close();
            return monsters;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void newGame() {
        resetState();
        party = new Party();
        party.reset(null);
        party.mates = new Hero[heroes.length];
        for (int i = 0; i < heroes.length; i++) {
            party.mates[i] = heroes[i];
            heroes[i].initState();
            heroes[i].resetForBattle();
        }
        party.mates[0].deployed = true;
        party.mates[0].row = 0;
        changeScene(startScene[0], startScene[1], startScene[2], startScene[3]);
    }

    /** Shows the slot list; returns the slot, or -1 on cancel. */
    private static int chooseSlot(boolean load) {
        boolean[] empty = new boolean[SLOTS];
        String[] line1 = new String[SLOTS];
        String[] line2 = new String[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            empty[i] = true;
            line1[i] = "";
            line2[i] = "";
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file("save" + i + ".dat")));
                line1[i] = in.readUTF();
                line2[i] = in.readUTF();
                empty[i] = false;
                in.close();
            } catch (IOException e) {
                // an empty slot
            }
        }
        return GameMenus.chooseSlot(load, currentSlot, new com.a.a.e.p[SLOTS], empty, line1, line2);
    }

    /**
     * mode 1: save to a slot the player picks; 2: save the settings; other: save to the current
     * slot without asking. Record: UTF scene name, UTF leader and level, int scene, anim, x, y,
     * Party.save, then the SAVED fields in order (int, boolean, UTF; arrays as int n, n ints).
     */
    public static void save(int mode) {
        try {
            if (mode == 2) {
                DataOutputStream out = new DataOutputStream(new FileOutputStream(file("settings.dat")));
                out.writeInt(currentSlot);
                out.writeInt(GameMenus.intSettings.length);
                for (int i = 0; i < GameMenus.intSettings.length; i++) {
                    out.writeInt(GameMenus.intSettings[i]);
                }
                out.close();
                return;
            }
            if (mode == 1) {
                int slot = chooseSlot(false);
                if (slot < 0) {
                    return;
                }
                currentSlot = slot;
            }
            Hero leader = party.getMates()[0];
            Actor hero = currentScene.heroActor;
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file("save" + currentSlot + ".dat")));
            out.writeUTF(currentScene.name);
            out.writeUTF(leader.name + " Lv" + leader.unitLevel);
            out.writeInt(level);
            out.writeInt(hero.animIndex);
            out.writeInt(hero.x);
            out.writeInt(hero.y);
            party.save(out);
            out.writeBoolean(Actor.locked);
            for (int i = 0; i < SAVED.length; i++) {
                Object value = GameData.class.getField(SAVED[i]).get(null);
                if (value instanceof int[]) {
                    int[] array = (int[]) value;
                    out.writeInt(array.length);
                    for (int k = 0; k < array.length; k++) {
                        out.writeInt(array[k]);
                    }
                } else if (value instanceof Integer) {
                    out.writeInt(((Integer) value).intValue());
                } else if (value instanceof Boolean) {
                    out.writeBoolean(((Boolean) value).booleanValue());
                } else {
                    out.writeUTF((String) value);
                }
            }
            out.close();
            save(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads a slot the player picks; the loaded scene starts when the main menu or the scene ends. */
    public static boolean chooseLoadSlot() {
        int slot = chooseSlot(true);
        if (slot < 0) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file("save" + slot + ".dat")));
            in.readUTF();
            in.readUTF();
            int scene = in.readInt();
            int anim = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            resetState();
            party = new Party();
            party.reset(null);
            party.load(in);
            Actor.locked = in.readBoolean();
            for (int i = 0; i < SAVED.length; i++) {
                Field f = GameData.class.getField(SAVED[i]);
                if (f.getType() == int[].class) {
                    int[] array = new int[in.readInt()];
                    for (int k = 0; k < array.length; k++) {
                        array[k] = in.readInt();
                    }
                    f.set(null, array);
                } else if (f.getType() == int.class) {
                    f.set(null, new Integer(in.readInt()));
                } else if (f.getType() == boolean.class) {
                    f.set(null, Boolean.valueOf(in.readBoolean()));
                } else {
                    f.set(null, in.readUTF());
                }
            }
            in.close();
            currentSlot = slot;
            nextScene = scene;
            nextAnim = anim;
            nextX = x;
            nextY = y;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** After chooseLoadSlot inside a scene: leave it for the loaded one. */
    public static void loadGame() {
        changeScene(nextScene, nextAnim, nextX, nextY);
    }

    /**
     * The game's one purchase entry: the pay box's screen for id, then on success the entry's
     * effect. Ids: 1 kill all, 2 exp multiplier, 3 flying, 4 revive, 5 three levels, 6 story,
     * 7 skill points, 8 reset meridians, 9 treasure upgrade, 10 forging charm, 11 gold,
     * 12 level cap, 13 master key.
     */
    public static boolean purchase(int id) {
        if (!messageBox.purchase(id)) {
            return false;
        }
        Hero[] mates = party.getMates();
        for (int i = 0; i < mates.length; i++) {
            if (id == 5) {
                mates[i].addLevels(Math.max(0, Math.min(3, maxLevelCap - mates[i].unitLevel)));
                mates[i].initState();
                mates[i].resetForBattle();
            } else if (id == 7) {
                mates[i].bonusPoints += skillPoints;
            } else if (id == 8) {
                mates[i].resetSkills();
            } else if (id == 12) {
                mates[i].bonusPoints += 20;
            }
        }
        switch (id) {
            case 2:
                expMultiplier++;
                return true;
            case 3:
                flying = true;
                return true;
            case 6:
                return true;
            case 7:
                party.addGold(bonusItem);
                return true;
            case 10:
                party.addGear(charmId, 1);
                break;
            case 11:
                party.addGold(8000);
                return true;
            case 12:
                maxLevelCap = expPerLevel.length - 1;
                break;
            case 13:
                masterKey = true;
                break;
        }
        party.addGold(rewardAmount);
        return true;
    }

    /** The pay box's offer check (aE): flying once flown, three levels once every mate is at the cap. */
    public static boolean mayOffer(int id) {
        if (id == 3) {
            return !flying;
        }
        Hero[] mates = party.getMates();
        for (int i = 0; id == 5 && i < mates.length; i++) {
            if (mates[i].unitLevel < maxLevelCap) {
                return true;
            }
        }
        return id != 5;
    }

    public static int getVariable(int index) {
        return vars[index];
    }

    public static void setVariable(int index, int value) {
        vars[index] = value;
        GameMenus.traceVar(index, value);
    }

    public static int getVarCount() {
        return vars.length;
    }

    /** A pickup was collected. */
    public static void collect(int count) {
        collectCount += count;
    }

    private static int countSet(int[] flags) {
        int n = 0;
        for (int i = 0; i < flags.length; i++) {
            n += flags[i] != 0 ? 1 : 0;
        }
        return n;
    }

    public static int countUnlocked() {
        return countSet(treasureUnlocked) + countSet(weaponUnlocked) + countSet(setBonusUnlocked);
    }

    /** In the order of GameMenus.showAchievements' titles. */
    public static String[] getAchievementTexts() {
        String done = "\u5df2\u5b8c\u6210";
        String open = "\u672a\u5b8c\u6210";
        return new String[] { countSet(treasureUnlocked) + "/" + treasureUnlocked.length, countSet(weaponUnlocked) + "/" + weaponUnlocked.length,
                vars[achievementVars[0]] != 0 ? done : open, String.valueOf(maxHitDamage), String.valueOf(maxGold),
                countSet(setBonusUnlocked) + "/" + setBonusUnlocked.length, vars[achievementVars[1]] != 0 ? done : open, achievementCount > 0 ? done : open };
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits out the rest of the current FRAME_MS frame. */
    public static void nextFrame() {
        long now = System.currentTimeMillis();
        if (frameTime > now) {
            sleep(frameTime - now);
        }
        frameTime = Math.max(frameTime, now) + FRAME_MS;
    }

    /** Ends the MIDlet, which finishes the Activity, and stops the game thread. */
    public static void destroy() {
        GameMIDlet.instance.notifyDestroyed();
        throw new ThreadDeath();
    }

    public static InputStream open(String path) throws IOException {
        InputStream in = GameData.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        return in;
    }

    private static File file(String name) {
        return new File(GameMIDlet.activity.getFilesDir(), name);
    }
}
