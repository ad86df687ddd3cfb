package unnamed;

import static unnamed.Host.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Battles: encounter, the player's turn, monsters, statuses, results, script battles and paid actions. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
    private Host h;

    @After
    public void end() {
        h.stop();
        BattleManager.currentBattle = null; // the rule tests leave their battle set up
    }

    /** Walks the hero into actor a until a battle starts. */
    private void walkInto(Actor a) {
        for (int i = 0; i < 80 && BattleManager.currentBattle == null; i++) {
            Actor me = GameData.currentScene.heroActor;
            int dx = a.x - me.x, dy = a.y - me.y;
            h.key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? "right" : "left") : (dy > 0 ? "down" : "up"), 120);
        }
        assertTrue("battle started", h.until(() -> BattleManager.currentBattle != null && BattleManager.currentBattle.allUnits != null));
    }

    /** Waits until the game thread waits in method, then presses the keys. */
    private void when(String method, String... keys) {
        assertTrue("reached " + method, h.until(() -> in(method)));
        h.idle(200);
        for (String k : keys) {
            h.key(k, 100);
        }
    }

    /** Presses fire whenever the battle waits for the player (hero, command wheel, target) until done holds. */
    private void fight(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (in("chooseDirection") || in("selectTargets")) {
                h.key("fire", 100);
            }
            h.idle(100);
        }
        assertTrue("fight ended", done.getAsBoolean());
    }

    private Throwable failure;
    private Thread thread;

    /** Ends the game's thread (the scene stays loaded) and runs r in a thread of that name instead. */
    private void run(Callable r) {
        Host.endGame();
        failure = null;
        thread = new Thread(() -> {
            try {
                r.call();
            } catch (Throwable e) {
                failure = e;
            }
        }, "game");
        thread.start();
    }

    interface Callable {
        void call() throws Exception;
    }

    /** Waits for run's thread, pressing fire at its prompts; rethrows what failed in it. */
    private void finish() throws Throwable {
        long end = System.currentTimeMillis() + 60000;
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            h.idle(300);
            if (thread.isAlive() && (in("showMessage") || in("showScrollPopup") || in("showBattleResult") || in("showDialog"))) {
                h.key("fire", 100);
            }
        }
        assertFalse("battle thread ended", thread.isAlive());
        if (failure != null) {
            throw failure;
        }
    }

    /** A battle against team, set up as startBattle does, for rules that call the units directly. */
    private static BattleManager setUp(int team) throws Exception {
        BattleManager b = new BattleManager();
        BattleManager.battleFlags = 0;
        EnemyTeam t = new EnemyTeam(team);
        t.loadTeamData();
        GameData.party.refreshRow((byte) -1);
        b.playerSide = GameData.party;
        b.enemySide = t;
        b.buildUnitList();
        Method m = BattleManager.class.getDeclaredMethod("loadUnitSprites");
        m.setAccessible(true);
        m.invoke(b);
        t.init(BattleManager.slotPositionsB, b.playerSide);
        b.playerSide.init(BattleManager.slotPositionsA, t);
        b.runBattleIntro(null, 0, 0, null);
        return b;
    }

    /** The hit a unit has just taken (negative), before it lands over the attack's frames. */
    private static int lastDamage(BattleUnit u) throws Exception {
        java.lang.reflect.Field f = BattleUnit.class.getDeclaredField("lastDamage");
        f.setAccessible(true);
        return f.getInt(u);
    }

    @Test
    public void encounterTurnAndVictory() throws Exception {
        h = new Host().newGame();
        Hero hero = GameData.party.mates[0];
        int gold = GameData.party.getGold(), exp = hero.exp;
        Actor monster = GameData.currentScene.actors[6];
        walkInto(monster);
        BattleManager b = BattleManager.currentBattle;
        assertTrue(h.until(() -> in("selectTargets")));
        // team 0: one 野狗 in the middle enemy slot on the left, the hero in slot 0 on the right
        BattleUnit dog = b.enemySide.members[0];
        assertEquals("野狗", dog.name);
        assertEquals(1, b.enemySide.members.length);
        assertEquals(15 * 240 / 100 + 70, dog.posX);
        assertEquals(64 * 240 / 100 + 120, dog.posY);
        assertEquals(67 * 240 / 100 + 70, hero.posX);
        h.shot(new File("target/screens/battle-start.png"));
        fight(() -> dog.hp < dog.maxHp);
        h.shot(new File("target/screens/battle-hit.png"));
        fight(() -> GameData.party.getGold() != gold);
        // the result screen: 20 gold (no level penalty at level 1) and 10 exp for the one mate
        assertEquals(gold + 20, GameData.party.getGold());
        assertFalse(dog.alive);
        assertEquals(1, BattleManager.battleResult);
        h.idle(500);
        h.shot(new File("target/screens/battle-result.png"));
        h.key("fire", 120);
        assertTrue(h.until(() -> BattleManager.currentBattle == null));
        assertEquals(exp + 10, hero.exp);
        // back on the map, where the monster rests
        assertEquals("小镇", GameData.currentScene.name);
        assertFalse(monster.active);
        h.idle(500);
        h.shot(new File("target/screens/battle-map.png"));
    }

    @Test
    public void commandsKillShotAndEscape() throws Throwable {
        h = new Host().newGame();
        Hero hero = GameData.party.mates[0];
        assertTrue(hero.learnSkill(88)); // 逃跑, learnt at level 5, comes third
        int[] result = {-1};
        run(() -> result[0] = new BattleManager().startBattleWithDefaults(0, 1, 0));
        when("selectTargets", "fire");
        // with no skills left the skill list opens empty and takes fire; cancel goes back to the wheel
        short[] learned = hero.skillIds;
        hero.skillIds = new short[0];
        when("chooseDirection", "left", "fire");
        when("pickItemFor", "fire", "soft2");
        hero.skillIds = learned;
        // skill (left on the wheel): 斩击 on the dog costs 5 mp and never misses
        when("chooseDirection", "left", "fire");
        when("pickItemFor", "fire");
        when("selectTargets");
        h.shot(new File("target/screens/battle-target.png"));
        h.key("fire", 100);
        BattleUnit dog = BattleManager.currentBattle.enemySide.members[0];
        assertTrue(h.until(() -> dog.hp < dog.maxHp));
        assertEquals(hero.maxMp - 5, hero.mp);
        // item (down): a 药草 on the hero
        when("selectTargets", "fire");
        when("chooseDirection", "down", "fire");
        when("pickItem", "fire");
        when("selectTargets", "fire");
        assertTrue(h.until(() -> GameData.party.gearCounts[0] == 2));
        // kill shot (up) is paid (id 1): the purchase prompt, unpaid, and the dog lives on
        when("selectTargets", "fire");
        when("chooseDirection", "up", "up", "fire"); // from item (down) up goes to the centre first
        int hp = dog.hp;
        assertTrue(h.until(() -> in("runPayScreen") || in("showAlert")));
        h.shot(new File("target/screens/battle-killshot.png"));
        while (!in("chooseDirection")) { // the left soft key takes the pay button; the charge fails
            h.key("soft1", 100);
            h.idle(300);
        }
        assertTrue(dog.alive);
        assertEquals(hp, dog.hp);
        // escape: the skill 逃跑 (third in the list)
        h.key("left", 100);
        h.key("fire", 100);
        when("pickItemFor", "down", "down", "fire");
        finish();
        assertEquals(3, result[0]);
        assertEquals(1, GameData.escapeCount);
    }

    /** Words of op 81 (SceneController.executeOp): result variable, team, title, intro, two unused, turn limit, 11 flags. */
    private static short[] op81(int var, int team, int title, int intro, int limit, int flags) {
        short[] w = new short[36];
        w[1] = (short) var;
        w[3] = (short) team;
        w[5] = (short) title;
        w[7] = (short) intro;
        w[13] = (short) limit;
        int[] bits = {2, 8, 4, 16, 32, 64, 128, 256, 512, 1024, 2048};
        for (int i = 0; i < bits.length; i++) {
            w[15 + 2 * i] = (short) ((flags & bits[i]) != 0 ? 1 : 0);
        }
        return w;
    }

    @Test
    public void defeatAndScriptBattle() throws Throwable {
        h = new Host().newGame();
        Hero hero = GameData.party.mates[0];
        hero.hp = 1;
        walkInto(GameData.currentScene.actors[6]);
        // the party falls: the revive (paid, id 4) reaches its prompt, unpaid nothing changes
        fight(() -> in("runPayScreen") || in("showAlert"));
        h.shot(new File("target/screens/battle-revive.png"));
        for (int i = 0; i < 100 && !(in("showMessage") && !in("endBattle")); i++) {
            if (in("runPayScreen") || in("showAlert")) {
                h.key("soft1", 100); // the left soft key takes the pay button; the charge fails
            } else if (in("showMessage")) {
                h.key("fire", 100); // 我方战败
            }
            h.idle(200);
        }
        assertEquals(0, GameData.reviveCount);
        assertEquals(2, BattleManager.battleResult);
        assertFalse(hero.alive);
        // the toast, then the main menu
        assertTrue(in("showMessage"));
        h.shot(new File("target/screens/battle-defeat.png"));
        h.key("fire", 100);
        assertTrue(h.until(() -> in("runMainMenu")));
        assertNull(GameData.currentScene);
        // new game again, then op 81: title and intro dialogue, auto battle, won at the turn limit of 1
        while (GameData.currentScene == null) {
            h.key("fire", 120);
            h.idle(600);
        }
        h.idle(1000);
        SceneController s = GameData.currentScene;
        java.util.List<String> str = java.util.Arrays.asList(s.strings);
        run(() -> {
            s.script = op81(14, 1, str.indexOf("武者"), str.indexOf("来比试一下吧！"), 1, 2 | 128);
            s.scriptPos = 0;
            s.executeOp(81);
        });
        when("showDialog");
        h.idle(800);
        h.shot(new File("target/screens/battle-intro.png"));
        h.key("fire", 100);
        assertTrue(h.until(() -> in("showBattleResult")));
        assertEquals(1, GameData.lastTurnCount);
        finish();
        assertEquals(1, GameData.getVariable(14));
        // flag 2048: a lost script battle goes on in the scene, its result in the variable
        GameData.party.mates[0].hp = 1;
        run(() -> {
            s.script = op81(14, 1, 0, str.indexOf(""), 0, 2 | 2048);
            s.scriptPos = 0;
            s.executeOp(81);
        });
        while (thread.isAlive()) {
            if (in("runPayScreen") || in("showAlert") || in("showMessage")) {
                h.key(in("showMessage") ? "fire" : "soft1", 100);
            }
            h.idle(200);
        }
        finish();
        assertEquals(2, GameData.getVariable(14));
        assertSame(s, GameData.currentScene);
    }

    @Test
    public void monstersAndStatuses() throws Throwable {
        h = new Host().newGame();
        run(() -> {
            BattleManager b = setUp(3);
            BattleUnit[] foes = b.enemySide.members;
            BattleUnit fox = foes[0];
            Hero hero = GameData.party.mates[0];
            // summon: the fox's record names monster 0 (野狗), which fills the free enemy slots
            fox.skillIds = new short[] {127};
            assertTrue(fox.useSkill(true));
            foes = b.enemySide.members;
            assertEquals(5, foes.length);
            assertEquals(6, b.allUnits.length);
            for (int i = 1; i < 5; i++) {
                assertEquals("野狗", foes[i].name);
                assertEquals(b.enemySide.slotPositions[i][0], foes[i].posX);
            }
            assertFalse(fox.checkSkillUsable(ItemDatabase.getItem(2, 127)));
            // a monster chooses attack, skill or defend
            fox.skillIds = new short[] {6};
            fox.skillUseCounts = new short[2];
            java.util.Set<Integer> acts = new java.util.TreeSet<>();
            for (int i = 0; i < 300; i++) {
                acts.add(fox.chooseAction(true));
            }
            assertEquals("[1, 4, 6]", acts.toString());
            // burn (火球): 2 turns, a fifth of the whole hit (two parts) at the end of each of the hero's turns, then it ends;
            // it is resisted by the burn resistance
            hero.resistBurn = 100;
            assertFalse(hero.tryInflictStatus(BattleUnit.STATUS_BURN, (short) 2, 100));
            hero.resistBurn = 0;
            int before = hero.hp;
            assertTrue(fox.useSkill(true));
            assertEquals(BattleUnit.STATUS_BURN, hero.statusType);
            assertEquals(2, hero.statusTurns);
            assertTrue(hero.bleedAmount < 0);
            assertEquals((hero.hp - before) * 20 / 100, hero.bleedAmount);
            for (int turn = 1; turn <= 2; turn++) {
                int hp = hero.hp;
                hero.takeTurn(true);
                assertEquals(hp + hero.bleedAmount, hero.hp);
                assertEquals(2 - turn, hero.statusTurns);
            }
            assertEquals(BattleUnit.STATUS_NONE, hero.statusType);
            // freeze: the frozen hero skips his action, and it ends after its turn
            int foesHp = 0;
            for (BattleUnit f : foes) {
                foesHp += f.hp;
            }
            assertTrue(hero.tryInflictStatus(BattleUnit.STATUS_FREEZE, (short) 1, 100));
            hero.buffTurns[7] = 1; // regeneration and a damage over time end the same turn: both tick
            hero.dotTurns = 1;
            hero.takeTurn(true);
            assertEquals(0, hero.buffTurns[7]);
            assertEquals(0, hero.dotTurns);
            int after = 0;
            for (BattleUnit f : foes) {
                after += f.hp;
                f.blockChance = 0;
            }
            assertEquals(foesHp, after);
            assertEquals(BattleUnit.STATUS_NONE, hero.statusType);
            // confusion: a confused dog that always hits strikes its own side
            BattleUnit dog = foes[1];
            dog.baseDodgeChance = 100;
            dog.resistConfuse = 100;
            assertFalse(dog.tryInflictStatus(BattleUnit.STATUS_CONFUSE, (short) 1, 100));
            dog.resistConfuse = 0;
            int heroHp = hero.hp;
            after = foesHp;
            for (int i = 0; i < 20 && after >= foesHp; i++) { // a monster defends now and then instead of striking
                assertTrue(dog.tryInflictStatus(BattleUnit.STATUS_CONFUSE, (short) 1, 100));
                dog.takeTurn(true);
                after = 0;
                for (BattleUnit f : foes) {
                    after += f.hp;
                }
            }
            assertTrue(after < foesHp);
            assertEquals(heroHp, hero.hp);
            assertEquals(BattleUnit.STATUS_NONE, dog.statusType);
            // buffs: attack +50% for one turn; speed +100% for two, so the gauge (fires at 180) fills in 3 calls, not 6
            hero.buffTurns[0] = 1;
            hero.buffPercents[0] = 50;
            hero.buffTurns[2] = 2;
            hero.buffPercents[2] = 100;
            hero.endTurnState();
            assertEquals(hero.baseAttackPower * 3 / 2, hero.attackPower);
            Formation party = b.playerSide;
            assertEquals(2 * party.baseSpeed, party.currentSpeed);
            party.turnTimer = 0;
            for (int turn = 1; turn <= 2; turn++) {
                assertFalse(party.advanceTurn(b.enemySide, true));
                assertFalse(party.advanceTurn(b.enemySide, true));
                assertTrue(party.advanceTurn(b.enemySide, true));
            }
            assertEquals(party.baseSpeed, party.currentSpeed);
            assertEquals(hero.baseAttackPower, hero.attackPower);
            // death: the dog vanishes in the death effect; its gold, less the level penalty, and exp are counted
            BattleUnit dog2 = foes[2];
            Party p = GameData.party;
            int income = p.income, exp = p.experience;
            p.averageLevel = 3;
            dog2.changeHp(-dog2.hp);
            assertTrue(dog2.onAttacked(hero));
            assertFalse(dog2.alive);
            assertFalse(dog2.bodySprite.active);
            assertEquals(BattleUnit.EFFECT_FRAME_25, dog2.bodyEffectSprite.animIndex);
            assertEquals(income + 20 - 20 * 2 * 10 / 100, p.income);
            assertEquals(exp + 10, p.experience);
        });
        finish();
    }

    @Test
    public void rules() throws Throwable {
        h = new Host().newGame();
        run(() -> {
            // a team id past the team data is reported and team 0 (one 野狗) is used
            EnemyTeam unknown = new EnemyTeam(ItemDatabase.teamOffsets.length - 1);
            unknown.loadTeamData();
            assertEquals(1, unknown.members.length);
            assertEquals("野狗", unknown.members[0].name);
            BattleManager b = setUp(0);
            Hero hero = GameData.party.mates[0];
            BattleUnit dog = b.enemySide.members[0];
            // damage and defence: evasion 500 halves a hit, 0 leaves it whole, and a hit does at least 1
            Method calc = BattleUnit.class.getDeclaredMethod("calcDamage", BattleUnit.class, int.class);
            calc.setAccessible(true);
            dog.evasion = 500;
            assertEquals(60, calc.invoke(hero, dog, 120));
            dog.evasion = 0;
            assertEquals(120, calc.invoke(hero, dog, 120));
            dog.evasion = 1000000;
            assertEquals(1, calc.invoke(hero, dog, 1));
            dog.evasion = 0;
            // hit, dodge, block: the hit roll (hit % plus a third of the level gap) and the target's block
            dog.blockChance = 0;
            hero.baseDodgeChance = 100;
            hero.resolveHit(dog, 10, false);
            assertEquals(-10, lastDamage(dog));
            hero.baseDodgeChance = 0;
            hero.resolveHit(dog, 10, false);
            assertEquals(0, lastDamage(dog));
            hero.baseDodgeChance = 99;
            dog.blockChance = 10000;
            hero.resolveHit(dog, 10, false);
            assertEquals(0, lastDamage(dog));
            // crit: adds the maximum attack to the roll; the hit lands over the attack's frames
            Method attack = BattleUnit.class.getDeclaredMethod("performGroupAttack", BattleUnit[].class);
            attack.setAccessible(true);
            dog.blockChance = 0;
            hero.baseDodgeChance = 100;
            hero.attackPower = hero.defensePower = 10;
            for (int crit = 0; crit <= 1; crit++) {
                hero.critChance = crit * 10000;
                int hp = dog.hp;
                attack.invoke(hero, (Object) new BattleUnit[] {dog});
                assertEquals(hp - 10 - 10 * crit, dog.hp);
            }
            // win, loss and escape detection after each round (a loss counts before a win)
            b.playerSide.locked = true;
            b.cleanupAfterRound();
            assertEquals(3, BattleManager.battleResult);
            b.playerSide.locked = false;
            b.enemySide.locked = true;
            b.cleanupAfterRound();
            assertEquals(4, BattleManager.battleResult);
            dog.alive = false;
            b.cleanupAfterRound();
            assertEquals(1, BattleManager.battleResult);
            hero.alive = false;
            b.cleanupAfterRound();
            assertEquals(2, BattleManager.battleResult);
            // level-up: 30 exp take level 1 to 2 with the record's growth (+15 hp, +2 min attack)
            hero.alive = true;
            hero.exp = 0;
            int maxHp = hero.maxHp, atk = hero.baseAttackPower;
            hero.gainExp(30, true);
            assertEquals(2, hero.unitLevel);
            assertEquals(maxHp + 15, hero.maxHp);
            assertEquals(atk + 2, hero.baseAttackPower);
            // an enemy far below the party's level flees before the fight
            hero.unitLevel = 120;
            assertEquals(4, new BattleManager().startBattle(0, 0, 0, null, 0, 0, null, true));
        });
        finish();
    }
}
