package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scene scripts run by SceneController's own runner on the loaded scene 1 (the game thread stopped
 * first): the rules of the word code, then the actor and party ops.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
    static final int[] TRUE = { 1, 0 };

    static int[] L(int x) {
        return new int[] { 0, x };
    }

    static int[] G(int i) {
        return new int[] { 2, i };
    }

    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] w = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, w, n, p.length);
            n += p.length;
        }
        return w;
    }

    /** Op = byte length, opcode, operands. */
    static int[] op(int code, int[]... operands) {
        int[] w = cat(operands);
        return cat(new int[] { 2 * (1 + w.length), code }, w);
    }

    static int[] cmp(int[] l, int c, int[] r) {
        return cat(new int[] { 0 }, l, new int[] { c }, r);
    }

    static int[] block(int[] cond, int[]... ops) {
        return cat(cond, new int[] { ops.length }, cat(ops));
    }

    static int[] ifElse(int[] cond, int[][] then, int[][] els) {
        return op(4, new int[] { 0 }, cond, new int[] { 0, then.length }, cat(then), new int[] { 0, els.length }, cat(els));
    }

    static short[] words(int[] w) {
        short[] s = new short[w.length];
        for (int i = 0; i < w.length; i++) {
            s[i] = (short) w[i];
        }
        return s;
    }

    /** Runs one event block the way runEvents does. */
    static void run(SceneController s, int[]... ops) {
        s.script = words(block(TRUE, ops));
        s.scriptPos = 0;
        s.blockStopped = false;
        s.runScriptBlock();
    }

    static boolean holds(SceneController s, int[] cond) {
        s.script = words(cat(cond, new int[] { 12345 }));
        s.scriptPos = 0;
        boolean r = s.evalCondition();
        assertEquals("all words of the condition read", 12345, s.script[s.scriptPos]);
        return r;
    }

    static int var(int i) {
        return GameData.getVariable(i);
    }

    /** Scene 1 loaded by a new game, its thread stopped. */
    static SceneController scene() {
        Host h = new Host().newGame();
        SceneController s = GameData.currentScene;
        h.stop();
        return s;
    }

    @Test
    public void conditionsOperandsBlockSkippingAndEvents() {
        SceneController s = scene();
        GameData.setVariable(20, 5);
        int[] ops = { 0, 1, 2, 3, 4, 5, 6 };
        boolean[][] want = { { true, false, false, false, true, true, false }, { false, true, true, false, true, false, false } };
        for (int o : ops) {
            assertEquals("5 op " + o + " 5", want[0][o], holds(s, cmp(G(20), o, L(5))));
            assertEquals("5 op " + o + " 7", want[1][o], holds(s, cmp(G(20), o, L(7))));
        }
        int[] no = cmp(L(1), 0, L(2)), yes = cmp(L(1), 0, L(1));
        assertTrue(holds(s, new int[] { 1, 0 }));
        assertFalse(holds(s, new int[] { 2, 0 }));
        assertFalse(holds(s, cat(new int[] { 1, 2 }, no, yes)));
        assertTrue(holds(s, cat(new int[] { 2, 2 }, yes, no)));   // every child is read though settled
        assertTrue(holds(s, cat(new int[] { 1, 2 }, yes, new int[] { 3, 2 }, no, yes)));

        // operands: literal, scene var (24 = 360, 1 = event actor kind), game var, other source = literal;
        // a destination other than game vars skips its value; S indexes the strings; D is the second word
        s.varTurn = 4;
        run(s, op(1, new int[] { 2, 21 }, L(-3)), op(1, new int[] { 2, 22 }, new int[] { 1, 24 }),
                op(1, new int[] { 2, 23 }, new int[] { 1, 1 }), op(1, new int[] { 2, 24 }, G(20)),
                op(1, new int[] { 2, 25 }, new int[] { 7, 9 }), op(1, new int[] { 1, 26 }, L(1)), op(1, new int[] { 2, 26 }, L(2)),
                op(2, new int[] { 2, 27 }, L(3), L(4)), op(3, new int[] { 2, 28 }, G(20), L(2), L(3)),
                op(3, new int[] { 2, 29 }, G(20), L(3), L(2)), op(3, new int[] { 2, 30 }, G(20), L(9), L(2)));
        assertArrayEquals(new int[] { -3, 360, 4, 5, 9, 2, 15, 2, 7 },
                new int[] { var(21), var(22), var(23), var(24), var(25), var(26), var(28), var(29), var(30) });
        assertTrue(var(27) == 3 || var(27) == 4);
        s.script = words(new int[] { 0, 1, 2, 20, 0, 7, 0, 3 });
        s.scriptPos = 0;
        assertEquals(s.strings[1], s.getText());
        assertEquals(5, s.readValue());
        assertEquals(7, s.readSecondInt());
        assertFalse(s.readFlag());

        // if/else: the block not taken is skipped by its lengths (a nested if inside included), and
        // the op after the whole if/else still runs; op 37 ends the block
        int[][] inner = { ifElse(yes, new int[][] { op(1, new int[] { 2, 31 }, L(9)) }, new int[][] {}) };
        run(s, ifElse(no, inner, new int[][] { op(1, new int[] { 2, 32 }, L(1)) }), op(1, new int[] { 2, 33 }, L(1)),
                ifElse(yes, new int[][] { op(1, new int[] { 2, 34 }, L(1)) }, inner), op(1, new int[] { 2, 35 }, L(1)),
                op(37, L(0)), op(1, new int[] { 2, 36 }, L(1)));
        assertArrayEquals(new int[] { 0, 1, 1, 1, 1, 0 }, new int[] { var(31), var(32), var(33), var(34), var(35), var(36) });

        // events: a row runs once per listed occurrence, only for its ids, and the running script
        // and its place come back afterwards; a kill raises event 11 with the actor in scene vars 1-3
        s.byteTable = new byte[][] { { 8, 8 }, { 3 }, { 11 } };
        s.shortTable = new short[][] { words(block(TRUE, op(3, new int[] { 2, 40 }, G(40), L(0), L(1)))),
                words(block(TRUE, op(1, new int[] { 2, 41 }, L(1)))), words(block(TRUE, op(1, new int[] { 2, 42 }, new int[] { 1, 2 }))) };
        short[] outer = words(new int[] { 1, 2, 3 });
        s.script = outer;
        s.scriptPos = 2;
        s.runEvents(8);
        assertSame(outer, s.script);
        assertEquals(2, s.scriptPos);
        assertEquals(2, var(40));
        assertEquals(0, var(41));
        run(s, op(37, L(0)));
        s.runEvents(8);
        assertEquals("op 37 ends only its block", 4, var(40));
        run(s, op(22, L(5)));
        assertEquals(5, var(42));
        assertFalse(s.actors[5].alive);
    }

    @Test
    public void actorAndPartyOps() {
        SceneController s = scene();
        Actor npc = s.actors[1], pick = s.actors[5], chest = s.actors[3];
        // place, focus, revive, position and animation read back, flags, params
        run(s, op(8, L(0), L(1), L(100), L(120)), op(6, L(1)), op(22, L(5)), op(23, new int[] { 0, 50 }, L(5)),
                op(24, new int[] { 0, 51 }, L(pick.kind)), op(9, L(5), L(0)), op(23, new int[] { 0, 52 }, L(5)),
                op(11, L(1), L(60), L(70)), op(12, new int[] { 0, 53 }, new int[] { 0, 54 }, L(1)), op(10, new int[] { 0, 55 }, L(1)),
                op(13, L(1), L(0), L(1)), op(13, L(1), L(3), L(0)), op(13, L(1), L(8), L(1)), op(14, new int[] { 0, 56 }, L(1), L(3)),
                op(15, L(3), L(4), L(77)), op(16, new int[] { 0, 57 }, L(3), L(4)), op(16, new int[] { 0, 58 }, L(3), L(9)));
        assertEquals(100, s.heroActor.x);
        assertEquals(120, s.heroActor.y);
        assertSame(npc, s.focusActor);
        assertTrue(pick.alive && pick.active);
        assertArrayEquals(new int[] { 5, 5, -1, 60, 70, 0, 0, 77, -1 }, new int[] { var(50), var(51), var(52), var(53), var(54), var(55), var(56), var(57), var(58) });
        assertTrue(npc.flipX && !npc.active && (npc.flags & 256) != 0);
        assertEquals(77, chest.params[4]);

        // walking: op 17 sets off and returns, op 18 returns on arrival; op 20 copies, op 21 reuses the dead copy
        run(s, op(17, L(1), L(100), L(70), L(4)));
        assertTrue((npc.flags & Actor.BIT_1024) != 0);
        assertEquals(60, npc.x);
        run(s, op(18, L(1), L(60), L(40), L(5)));
        assertEquals(40, npc.y);
        assertEquals(0, npc.flags & Actor.BIT_1024);
        int count = s.actorCount;
        run(s, op(20, L(1), L(2), L(30), L(40)));
        Actor copy = s.actors[count];
        assertEquals(count + 1, s.actorCount);
        assertTrue(copy.alive && copy.x == 30 && copy.animIndex == 2);
        run(s, op(22, L(count)), op(21, L(1), L(3), L(50), L(60)));
        assertEquals(count + 1, s.actorCount);
        assertTrue(copy.alive && copy.x == 50 && copy.animIndex == 3);
        // more copies than the spare slots: the actor arrays grow and the scene still sorts them
        for (int i = 0; i < 11; i++) {
            run(s, op(20, L(1), L(2), L(30), L(40)));
        }
        s.sortActors();
        assertEquals(count + 12, s.actorCount);
        assertSame(s.actors[count + 11], s.visibleActors[s.visibleCount - 1]);

        // wipe out to black and back in, shake, looping music
        run(s, op(33, L(0)));
        assertEquals(1, s.flags & 1);
        run(s, op(32, L(0)), op(34, L(6)), op(41, L(3), L(0)), op(41, L(1), L(1)));
        assertEquals(0, s.flags & 1);
        assertEquals(6, GameView.shakeAmount);
        assertEquals(3, GameData.currentMusic);

        // money, items, join and leave with the follower rebuilt, stats, level, exp, equip, skills, auto-battle
        Party p = GameData.party;
        Hero h0 = GameData.heroes[0], h1 = GameData.heroes[1];
        int gold = p.getGold(), coats = p.getItemCount(0, 2), level = h0.unitLevel, exp = h0.exp, atk = h0.baseAttack, rage = h0.baseRageValue;
        run(s, op(64, L(25)), op(63, new int[] { 0, 60 }), op(67, L(0), L(2), L(3)), op(67, L(0), L(2), L(-1)), op(67, L(1), L(0), L(2)),
                op(66, new int[] { 0, 61 }, L(0), L(2)), op(66, new int[] { 0, 62 }, L(1), L(0)), op(69, L(1)), op(71, new int[] { 0, 63 }, L(1)));
        assertEquals(gold + 25, var(60));
        assertEquals(coats + 2, var(61));
        assertEquals(p.getItemCount(1, 0), var(62));
        assertEquals(2, p.mateCount);
        Actor follower = s.heroSlots[1];
        assertTrue(follower.alive);
        assertSame(s.heroActor, follower.followTarget);
        assertEquals(1, var(63));
        run(s, op(70, L(1)), op(80, L(1), L(0)));
        assertEquals(1, p.mateCount);
        assertFalse(follower.alive);
        assertFalse(h1.deployed);
        run(s, op(73, L(0), L(9), L(2)), op(73, L(0), L(10), L(5)), op(73, L(0), L(0), L(3)), op(72, new int[] { 0, 44 }, L(0), L(9)),
                op(72, new int[] { 0, 45 }, L(0), L(10)), op(75, L(0), L(0), L(0), L(1)), op(74, new int[] { 0, 46 }, L(0), L(0)),
                op(76, new int[] { 0, 47 }, L(0), L(5)), op(78, L(0), L(5)), op(76, new int[] { 0, 48 }, L(0), L(5)), op(77, L(0), L(5)),
                op(76, new int[] { 0, 49 }, L(0), L(5)));
        assertEquals(level + 2, var(44));
        assertEquals(rage + 2 * 5, h0.baseRageValue); // heroes.dat: rage grows 5 a level
        assertEquals(exp + 5, var(45));
        assertEquals(atk + 3, h0.baseAttack);
        assertEquals(0, var(46));
        assertArrayEquals(new int[] { 1, -1 }, new int[] { var(47), var(48) });
        assertTrue(var(49) >= 0);
        run(s, op(75, L(0), L(0), L(0), L(0)));
        assertNull(h0.getEquipped(0));

        // fights off (op 86): the patrolling monster touches the hero and starts no battle; on again, it does
        Actor monster = s.actors[6];
        s.heroActor.x = monster.x;
        s.heroActor.y = monster.y;
        run(s, op(86, L(0), L(0)));
        monster.updateWalker();
        assertTrue(monster.active);
        assertNull(BattleManager.currentBattle);
        run(s, op(86, L(1), L(0)));
        new Thread(monster::updateWalker, "game").start();
        assertTrue(Host.until(() -> BattleManager.currentBattle != null));
        Host.endGame();
    }
}
