/*
 * Loads one scene from a packed resource, then runs its frame loop, its scripted events and its
 * cutscenes. loadScene reads the pack and calls readFrom, which fills the strings, actors,
 * keyframe tracks and script blocks; loadDependencies then attaches the map and sprites. run calls
 * initScene and startScene, repeats updateActors and render each frame until running turns false,
 * and finishes with endScene and release. Scripts are arrays of 16-bit words walked through script
 * and scriptPos, and executeOp or executeExtOp dispatches each op. Nested script runs save and
 * restore the script and position with pushScriptState and popScriptState, and render is shared by
 * the main loop and most blocking effects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

import com.a.a.e.o;

public class SceneController {
    public int screenWidth;
    public int screenHeight;
    public int cameraX;
    public int cameraY;
    public TileMap map;
    /**
     * Ids handed to Sprite.loadAll. Each actor's kind is an index into the resulting depends
     * array.
     */
    public long[] spriteIds;
    /**
     * Maps each actor layer number to the map layer that it is drawn after. drawMap draws actor
     * layer ln right after map layer layerOrder[ln], and loadScene overwrites the last entry with
     * the map's top layer index.
     */
    public byte[] layerOrder;
    /**
     * The scene's text table. Script operands index it through getText and through direct lookups
     * in executeOp.
     */
    public String[] strings;
    /**
     * Sprites built from spriteIds, one per kind. Null entries are skipped when loading, pausing
     * or releasing.
     */
    public Sprite[] depends;
    public int mapId;
    public int actorCount;
    /**
     * Each inner array is the op script of one cutscene. runSequence starts reading it at word 1.
     */
    public short[][] sequenceScripts;
    /**
     * byteTable[i] lists the event numbers that trigger handler i, and shortTable[i] at the same
     * index holds that handler's script block; runEvents pairs them.
     */
    public byte[][] byteTable;
    public short[][] shortTable;
    /**
     * The word array now being executed. scriptPos is the index of the next unread word, and every
     * readInt advances it by one.
     */
    public short[] script;
    public int scriptPos;
    public Actor heroActor;
    public Actor hintActor;
    public Actor sighActor;
    /**
     * Capacity is actorCount plus 10 spare slots, and entries from actorCount upward stay null
     * until addActor fills them. Most loops stop at actorCount rather than length.
     */
    public Actor[] actors;
    public int visibleCount;
    /**
     * Scratch lists rebuilt by sortActors on every render. visibleCount and drawCount give their
     * used length, and entries beyond that are stale.
     */
    public Actor[] visibleActors;
    public int drawCount;
    public Actor[] drawOrder;
    /**
     * The camera's target: the top-left position that would centre focusActor on screen.
     * updateCamera recomputes it and eases cameraX and cameraY toward it.
     */
    public int camMinX;
    public int camMinY;
    /**
     * The actor the camera centres on. setFocusActor moves the previous value into lastFocusActor,
     * so runSequence can restore it after a cutscene.
     */
    public Actor focusActor;
    public Actor lastFocusActor;
    /**
     * sequences[id] holds one keyframe track per actor, and track 0 is the main track whose end
     * finishes the cutscene. curSequence is the set that runSequence is playing.
     */
    public short[][][] sequences;
    public short[][] curSequence;
    public String name;
    public static int lastSignText = -1;
    /**
     * Reset to -1 at the start of every handleInput call. Scripts read it as scene variable 41
     * through getVar.
     */
    public static int pendingCommand = -1;
    public static final byte DEFAULT_TIMEOUT = 40;
    public static final byte DEFAULT_DELAY = 10;
    public static final int STEP_COUNT = 5;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SLOW = 1;
    public static final int MODE_FAST = 2;
    public static final int MODE_STOP = 3;
    public static final int MASK_BYTE = 255;
    public static final int LEVEL_LIMIT = 3;
    public static final int FLAG_HIGH = 32768;
    public static final int FLAG_MID_HIGH = 16384;
    public static final int FLAG_MID = 8192;
    public static final int FLAG_LOW = 4096;
    public static final int FLAG_COUNT = 4;
    public static final int DIR_NONE = 0;
    public static final int DIR_UP = 1;
    public static final int DIR_DOWN = 2;
    public static final int KIND_NONE = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 4;
    public static final int KIND_FIVE = 5;
    public static final int EVENT_NONE = 0;
    public static final int EVENT_ONE = 1;
    public static final int EVENT_TWO = 2;
    public static final int EVENT_THREE = 3;
    public static final int EVENT_FOUR = 4;
    public static final int EVENT_FIVE = 5;
    public static final int EVENT_SIX = 6;
    public static final int EVENT_SEVEN = 7;
    public static final int EVENT_EIGHT = 8;
    public static final int VAR_ZERO = 0;
    public static final int VAR_HIGH = 32768;
    public static final int VAR_ONE = 1;
    public static final int ACT_NONE = 0;
    public static final int ACT_ONE = 1;
    public static final int ACT_TWO = 2;
    public static final int ACT_THREE = 3;
    public static final int ACT_FOUR = 4;
    public static final int ACT_FIVE = 5;
    public static final int POS_NONE = 0;
    public static final int POS_ONE = 1;
    public static final int POS_TWO = 2;
    public static final int POS_THREE = 3;
    /**
     * Stays Integer.MAX_VALUE until loadDependencies measures a map. With no map, the camera
     * bounds remain effectively open on the high side.
     */
    public int mapPixelWidth = Integer.MAX_VALUE;
    public int mapPixelHeight = Integer.MAX_VALUE;
    public int frameCounter = 0;
    public boolean running = true;
    /**
     * Height in pixels of each black bar drawn by drawLetterbox. fadeIn grows it to screenHeight /
     * 6, and fadeOut shrinks it back to 0.
     */
    public int wipeAmount = 0;
    public int wipeTarget = 0;
    public boolean showName = false;
    public boolean showOverlay = false;
    public boolean rewardClaimed = false;
    public int targetLevel = -1;
    public int targetActorIndex = -1;
    public int focusIndex = -1;
    /**
     * Display bits set through setFlag. Bit 0 blacks out the scene and hides the labels, bit 8
     * draws weather, bits 5 and 6 tint the screen, and bits 1, 2 and 4 are mirrored into Painter's
     * panel, status and hint visibility.
     */
    public int flags = 0;
    /**
     * Pixels per frame that updateCamera moves toward the target while following.
     */
    public int cameraSpeed = 8;
    public int minCamX = 0;
    /**
     * Upper camera bounds. loadDependencies sets them to the map size minus the screen size, never
     * below 0.
     */
    public int maxCamX = Integer.MAX_VALUE;
    public int minCamY = 0;
    public int maxCamY = Integer.MAX_VALUE;
    /**
     * While cameraInit is true, or cameraFollow is false, updateCamera jumps straight to the
     * target instead of easing toward it. Because cameraFollow starts false, the camera snaps on
     * every frame unless something enables following.
     */
    public boolean cameraInit = true;
    public boolean cameraFollow = false;
    /**
     * Counts frames of the playing cutscene. sequenceDone turns true once the main track passes
     * its last keyframe, and drawLabels draws nothing while it is false.
     */
    public int sequenceFrame = -1;
    public boolean sequenceDone = true;
    /**
     * When true, runScriptBlock stops running further ops of its current block. Op 37 sets it.
     */
    public boolean blockStopped = true;
    /**
     * Saved script and scriptPos pairs for nested runs. The arrays hold eight levels, so at most
     * eight runs can be pending at once.
     */
    public short[][] scriptStack = new short[8][];
    public int[] scriptPosStack = new int[8];
    public byte stackDepth = 0;
    public int varTurn = -1;
    public int varCount = -1;
    public int varGold = -1;
    public int varHealth = -1;
    public int varMana = -1;
    public int varExp = -1;
    public int varLevel = -1;
    public int varRank = -1;
    public int varScore = -1;
    /**
     * Indexed by a hero's unitType. refreshActors links these actors into the walking party chain
     * behind heroActor.
     */
    public Actor[] heroSlots = new Actor[7];

    /**
     * Grants each pending reward, meaning any entry whose state is 1. It adds one potion of
     * rewardItems[i], shows the item name, sets the state to 2 and saves to slot 0 immediately, so
     * a later call does not grant the same entry again.
     */
    private void applyRewards(o g) {
        int i = 0;
        while (i < GameData.rewardStates.length) {
            if (GameData.rewardStates[i] == 1) {
                GameData.party.addPotion(GameData.rewardItems[i], 1);
                GameMenus.showInfo(new StringBuffer().append("恭喜您获得#ff0000").append(ItemDatabase.getItem(0, GameData.rewardItems[i]).name).toString());
                GameData.rewardStates[i] = 2;
                GameData.save(0);
            }
            i++;
        }
    }

    /**
     * Scenes are packed ten per file. For id 23, this opens "/s2" and keeps header entry 23 % 10 -
     * 1 = 2, the third. skipBytes runs only after the whole header has been read, so the stored
     * value is a distance from the end of the header. Any exception is printed, and the partly
     * filled scene is returned anyway.
     */
    public static SceneController loadScene(int id, int sw, int sh) {
        GameMenus.drawAndPause(10);
        SceneController scene = new SceneController();
        GameMenus.drawAndPause(24);
        try {
            DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream("/s".getClass(), new StringBuffer().append("/s").append(id / 10).toString()));
            int sceneCount = dis.readUnsignedShort();
            int offset = 0;
            // The pack header lists one offset per scene; keep the one for this scene.
            for (int i = 0; i < sceneCount; i++) {
                int size = dis.readInt();
                // When id % 10 is 0, the wanted index is -1, so no entry matches and offset stays
                // 0.
                if (i == (id % 10) - 1) {
                    offset = size;
                }
            }
            dis.skipBytes(offset);
            GameMenus.drawAndPause(30);
            scene.readFrom(dis);
            // The screen size must be set before loadDependencies, because TileMap.create and the
            // camera bounds both use it.
            scene.screenWidth = sw;
            scene.screenHeight = sh;
            dis.close();
            scene.loadDependencies();
            // Runs after loadDependencies, when map.layerCount is known. It ensures that the last
            // actor layer is drawn after the topmost map layer.
            scene.layerOrder[scene.layerOrder.length - 1] = (byte) (scene.map.layerCount - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scene;
    }

    /**
     * Slides one actor horizontally across a band of red noise in the middle of the screen,
     * drawing directly rather than through render. currentAngle serves as the x coordinate. Each
     * frame it grows by a step that starts at startAngle, gains acceleration per frame up to
     * maxSpeed, and the loop ends once x reaches 360. For example, with slowAt 50 and
     * boundsLocal[2] of 40, maxAngle is 320, so the actor is held at x 160 for repeatCount frames
     * before moving on. clockwise mirrors the x to maxAngle - currentAngle.
     */
    private void playActorSpin(int actorIndex, int animation, int cutLines, int startAngle, int acceleration, int maxSpeed, int slowAt, int repeatCount, boolean clockwise) {
        Actor actor = this.actors[actorIndex];
        actor.setAnim(animation, true);
        int currentAngle = 0;
        int maxAngle = 360 - actor.boundsLocal[2];
        // Vertical position: the screen centre plus half the actor's bounds height.
        int ySplit = (this.screenHeight / 2) + ((this.actors[actorIndex].boundsLocal[3] - this.actors[actorIndex].boundsLocal[1]) / 2);
        o g = GameData.graphics;
        // The clip band equals the noise band that drawNoiseBand fills: cutLines tall and centred.
        // With screenHeight 360 and cutLines 60, it runs from 150 to 210. Both statics are set
        // back to 0 and 360 after the loop.
        int topHeight = (this.screenHeight - cutLines) / 2;
        GameView.clipTop = topHeight;
        GameView.clipBottom = topHeight + cutLines;
        while (currentAngle < 360) {
            // Once x reaches the hold point, it is pinned there and repeatCount counts down one
            // per frame. When repeatCount hits 0, the else branch resumes the acceleration.
            if (currentAngle >= ((maxAngle * slowAt) / 100) && repeatCount > 0) {
                currentAngle = (maxAngle * slowAt) / 100;
                repeatCount--;
            } else {
                currentAngle += startAngle;
                startAngle = Math.min(startAngle + acceleration, maxSpeed);
            }
            drawNoiseBand(cutLines, g);
            if (!clockwise) {
                this.actors[actorIndex].sprite.draw(GameData.graphics, currentAngle, ySplit, this.actors[actorIndex].flipX, this.actors[actorIndex].flipY, this.actors[actorIndex].frameImage);
            } else {
                this.actors[actorIndex].sprite.draw(GameData.graphics, maxAngle - currentAngle, ySplit, this.actors[actorIndex].flipX, this.actors[actorIndex].flipY, this.actors[actorIndex].frameImage);
            }
            this.actors[actorIndex].advanceFrame();
            GameData.view.flush();
            GameData.nextFrame();
        }
        GameView.clipTop = 0;
        GameView.clipBottom = 360;
    }

    /**
     * Draws a diamond-shaped iris from a 31-by-31 grid of black squares at a 12-pixel pitch. Each
     * square's size depends on its Manhattan distance from the centre cell. A centre outside
     * 0..360 falls back to 180, which gives cell (180 - 6) / 12 + 1 = 15 on each axis. maxDist
     * then becomes 30 + 3 = 33, enough to reach the farthest corner. Squares within six rings of
     * the moving front grow from size 0 to 12 in steps of 2.
     */
    private void drawCircleWipe(boolean shrink, int centerX, int centerY) {
        o g = GameData.graphics;
        int clampedY = centerY < 0 || centerY > 360 ? 180 : centerY;
        int cellX = ((centerX < 0 || centerX > 360 ? 180 : centerX) - 6) / 12 + 1;
        int cellY = (clampedY - 6) / 12 + 1;
        int maxDist = Math.max(Math.max(cellX + cellY, 30 - cellX + 31 - 1 - cellY), Math.max(cellY + 31 - 1 - cellX, 30 - cellY + cellX)) + 3;
        if (shrink) {
            // Shrink mode re-renders the scene each step. It blacks cells at distance usedRings or
            // more, so the clear diamond around the centre closes inward. At usedRings -6, every
            // cell is a full 12-pixel square and the screen is black.
            for (int usedRings = maxDist; usedRings >= -6; usedRings--) {
                GameData.view.clearScreen();
                render(g);
                for (int row = 0; row < 31; row++) {
                    for (int col = 0; col < 31; col++) {
                        // dist is zero at column cellX + 1 and row cellY + 1. Each square is
                        // centred on the grid point (col * 12, row * 12).
                        int dist = Math.abs(col - cellX - 1) + Math.abs(row - cellY - 1);
                        if (dist >= usedRings) {
                            int cellSize;
                            if (dist < usedRings + 6) {
                                cellSize = (dist - usedRings) * 2;
                            } else {
                                cellSize = 12;
                            }
                            g.setColor(0);
                            g.fillRect(col * 12 - cellSize / 2, row * 12 - cellSize / 2, cellSize, cellSize);
                        }
                    }
                }
                GameMenus.flushAndPause();
            }
            return;
        }
        // Grow mode draws over whatever is already on screen without re-rendering. Cells at
        // distance rings or less turn black, so black spreads outward from the centre until the
        // last rings have grown to full size.
        for (int rings = 0; rings < maxDist + 6; rings++) {
            for (int row = 0; row < 31; row++) {
                for (int col = 0; col < 31; col++) {
                    int dist = Math.abs(col - cellX - 1) + Math.abs(row - cellY - 1);
                    if (dist <= rings) {
                        int cellSize;
                        if (dist > rings - 6) {
                            cellSize = (rings - dist) * 2;
                        } else {
                            cellSize = 12;
                        }
                        g.setColor(0);
                        g.fillRect(col * 12 - cellSize / 2, row * 12 - cellSize / 2, cellSize, cellSize);
                    }
                }
            }
            GameMenus.flushAndPause();
        }
    }

    /**
     * Stores taskId in collectionCounts[slot]. For any taskId above 1, it pays out a stage of item
     * slot's reward tables: stage taskId - 2, or the last stage once taskId is 100 or more.
     * Missing values default to 0 for money and experience and to -1 for both card indices.
     */
    private void setTask(int taskId, int slot) {
        System.out.println(new StringBuffer().append("setTask ").append(taskId).append("  ").append(slot).toString());
        GameData.collectionCounts[slot] = taskId;
        if (taskId > 1) {
            Equipment eq = ItemDatabase.getItem(1, slot);
            int money = 0;
            int cardIdx = -1;
            int idx = taskId - 2;
            if (taskId >= 100) {
                idx = eq.lifeMods.length - 1;
            }
            int attackCardIdx;
            int expAmount;
            if (idx >= 0) {
                money = MathUtil.valueAt(0, eq.lifeMods, idx);
                expAmount = MathUtil.valueAt(0, eq.essenceMods, idx);
                cardIdx = MathUtil.valueAt(-1, eq.resistMods, idx);
                attackCardIdx = MathUtil.valueAt(-1, eq.defenseMods, idx);
            } else {
                attackCardIdx = -1;
                expAmount = 0;
            }
            // cardIdx (from resistMods) alone, attackCardIdx (from defenseMods) alone, or both
            // together select one of three showReward calls, each also passed money. Money is
            // added directly to the party only when neither card exists.
            if (cardIdx >= 0 && attackCardIdx < 0) {
                GameMenus.showReward(GameData.graphics, 0, cardIdx, 2, -1, money, true, false);
            } else if (cardIdx < 0 && attackCardIdx >= 0) {
                GameMenus.showReward(GameData.graphics, 1, attackCardIdx, 2, -1, money, true, false);
            } else if (cardIdx >= 0 && attackCardIdx >= 0) {
                GameMenus.showReward(GameData.graphics, 0, cardIdx, 1, attackCardIdx, money, true, false);
            } else if (money > 0) {
                GameData.party.addGold(money);
                GameMenus.showInfo(new StringBuffer().append("获得").append(money).append("两银子").toString());
            }
            GameMenus.flushAndPause();
            Hero[] team = GameData.party.getMates();
            // Experience is split with integer division. For example, 10 among 3 mates gives 3
            // each and drops 1, while the message still reports 10. If the share rounds down to 0,
            // nobody gains anything and no message appears.
            if (expAmount / team.length > 0) {
                for (int i = 0; i < team.length; i++) {
                    team[i].exp += expAmount / team.length;
                    System.out.println(new StringBuffer().append(team[i]).append("  获得经验 ").append(expAmount / team.length).toString());
                }
                GameMenus.showInfo(new StringBuffer().append("获得").append(expAmount).append("经验").toString());
            }
            render(GameData.graphics);
            GameView.instance.flush();
        }
        // Ids from 1 to 99 then display the collection item. Id 1 shows it without any payout, and
        // ids of 100 or more pay out the last stage without showing it.
        if (taskId >= 1 && taskId < 100) {
            GameMenus.showCollectionItem(ItemDatabase.getItem(1, slot), ItemDatabase.getCollection());
        }
    }

    /**
     * Fills a centred band height pixels tall with horizontal red stripes of random brightness
     * (MathUtil.randomRange over 100..255) and random thickness from 1 to STEP_COUNT. The last
     * stripe is cut so it ends exactly at the band's bottom. With screenHeight 360 and height 40,
     * the band covers y 160 to 200.
     */
    private void drawNoiseBand(int height, o g) {
        int y = (this.screenHeight - height) / 2;
        int remaining = height;
        while (remaining > 0) {
            g.setColor(MathUtil.randomRange(100, 255), 0, 0);
            int step = MathUtil.randomRange(1, STEP_COUNT);
            if (y + step > ((this.screenHeight - height) / 2) + height) {
                step = ((this.screenHeight - height) / 2) + height - y;
            }
            g.fillRect(0, y, this.screenWidth, step);
            y += step;
            remaining -= step;
        }
    }

    /**
     * Draws the scene name, a target arrow from the hero to the actor at focusIndex, and the text
     * overlay, each behind its own switch. All three are skipped while flag bit 0 blacks the
     * screen or a cutscene is unfinished.
     */
    private void drawLabels(o g) {
        if ((this.flags & 1) != 0 || !this.sequenceDone) {
            return;
        }
        if (this.showName) {
            GameData.view.drawOutlinedString(g, this.name, 10, 20, 0, new int[]{16777215, 9646853});
        }
        if (this.focusIndex >= 0 && this.focusIndex < this.actors.length && this.heroActor != null) {
            Painter.drawTargetArrow(g, this.actors[this.focusIndex], this.heroActor);
        }
        if (this.showOverlay) {
            Painter.drawTextOverlay(g, 100);
        }
    }

    /**
     * Retracts the letterbox bars by 2 pixels per frame, rendering each step, until wipeAmount
     * reaches 0. From the fadeIn height of 60 (screenHeight 360 / 6), this takes 30 frames. When
     * flag bit 0 is set, the bars are dropped at once and nothing is drawn.
     */
    public void fadeOut(o g) {
        if ((this.flags & 1) != 0) {
            this.wipeAmount = 0;
            return;
        }
        while (this.wipeAmount > 0) {
            this.wipeAmount -= 2;
            if (this.wipeAmount < 0) {
                this.wipeAmount = 0;
            }
            render(g);
            GameData.view.flush();
            GameData.sleep(GameData.FRAME_MS);
        }
    }

    /**
     * b is the operator code: 0 adds, 1 subtracts, 2 multiplies, 3 divides with integer division,
     * and any other code adds. For example, applyOp(7, 3, 2) is 3. Op 3 reads a, b and c as
     * operand pairs in that order.
     */
    public int applyOp(int a, int b, int c) {
        switch (b) {
            case 0:
                return a + c;
            case 1:
                return a - c;
            case 2:
                return a * c;
            case 3:
                return a / c;
            default:
                return a + c;
        }
    }

    /**
     * A negative actorIndex shows the talk box with no speaking actor attached.
     */
    public void showDialog(int actorIndex, int type, String title, String text) {
        GameMenus.showTalk(title, text, this, actorIndex >= 0 ? this.actors[actorIndex] : null, type);
    }

    /**
     * Revives the actor where it stands in the array: it becomes alive, active and on screen,
     * restarts the given animation, saves the old position into prevX and prevY, then moves. A
     * null actor is ignored.
     */
    public void placeActor(Actor actor, int animation, int x, int y) {
        if (actor == null) {
            return;
        }
        actor.alive = true;
        actor.active = true;
        actor.onScreen = true;
        actor.setAnim(animation, true);
        actor.prevX = actor.x;
        actor.prevY = actor.y;
        actor.x = x;
        actor.y = y;
        // For the hero, animations below 8 also snap it to terrain, reset Actor.state, put it on
        // layer 1 and rebuild the party chain through refreshActors.
        if (actor == this.heroActor && animation < 8) {
            actor.snapToTerrain();
            Actor.state = 0;
            actor.layer = 1;
            refreshActors();
        }
        // Actors with flag 2048, the ones runSequence pauses, get speed 2, stop chasing, pick a
        // new patrol direction and receive a 64-pixel square collision box centred on them.
        if ((actor.flags & 2048) != 0) {
            actor.speed = 2;
            actor.chasing = false;
            actor.pickPatrolDirection();
            actor.collisionBounds[0] = -32;
            actor.collisionBounds[1] = -32;
            actor.collisionBounds[2] = 32;
            actor.collisionBounds[3] = 32;
        }
    }

    /**
     * Reads one scene record in order: name, map id, sprite ids, layer order, strings, actors,
     * cutscene tracks, cutscene scripts, then event handlers. Every counted list of shorts is
     * prefixed by its length in bytes, so >> 1 gives the word count; a prefix of 12 means 6
     * shorts. The drawAndPause calls pass rising values from 35 to 70 between sections.
     */
    public void readFrom(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.mapId = in.readShort();
        // Counts read with readByte are signed, so these lists hold at most 127 entries.
        int rc = in.readByte();
        this.spriteIds = new long[rc];
        for (int k = 0; k < rc; k++) {
            this.spriteIds[k] = in.readLong();
        }
        GameMenus.drawAndPause(35);
        int dc = in.readByte();
        this.layerOrder = new byte[dc];
        for (int k2 = 0; k2 < dc; k2++) {
            this.layerOrder[k2] = in.readByte();
        }
        int sc = in.readShort();
        this.strings = new String[sc];
        for (int k3 = 0; k3 < sc; k3++) {
            this.strings[k3] = in.readUTF();
        }
        GameMenus.drawAndPause(45);
        int oc = in.readShort();
        this.actorCount = oc;
        // Ten spare slots let addActor append copies before the arrays need to grow.
        this.actors = new Actor[oc + 10];
        this.visibleActors = new Actor[oc + 10];
        this.drawOrder = new Actor[oc + 10];
        for (int k4 = 0; k4 < oc; k4++) {
            this.actors[k4] = new Actor(this);
            this.actors[k4].readFrom(in);
            // typeId records the actor's own index in actors. findActor results pass through it
            // when ops 23 and 24 hand an actor back to scripts.
            this.actors[k4].typeId = (short) k4;
        }
        // The sigh actor lives outside actors and is not counted in actorCount.
        createSighActor();
        GameMenus.drawAndPause(55);
        int sqc = in.readShort();
        this.sequences = new short[sqc][][];
        for (int i2 = 0; i2 < sqc; i2++) {
            // Each cutscene starts with a byte track count, and each track is a
            // byte-length-prefixed array of shorts.
            int c2 = in.readByte();
            this.sequences[i2] = new short[c2][];
            for (int i3 = 0; i3 < c2; i3++) {
                int c3 = in.readShort() >> 1;
                this.sequences[i2][i3] = new short[c3];
                for (int sidx = 0; sidx < c3; sidx++) {
                    this.sequences[i2][i3][sidx] = in.readShort();
                }
            }
        }
        GameMenus.drawAndPause(60);
        // Indexed by cutscene id. runSequence runs sequenceScripts[id] next to sequences[id], so both
        // arrays share the count sqc.
        this.sequenceScripts = new short[sqc][];
        for (int i4 = 0; i4 < sqc; i4++) {
            int c4 = in.readShort() >> 1;
            this.sequenceScripts[i4] = new short[c4];
            for (int sidx2 = 0; sidx2 < c4; sidx2++) {
                this.sequenceScripts[i4][sidx2] = in.readShort();
            }
        }
        GameMenus.drawAndPause(65);
        int tc = in.readShort();
        this.byteTable = new byte[tc][];
        this.shortTable = new short[tc][];
        for (int i5 = 0; i5 < tc; i5++) {
            // Each handler holds a byte count of event numbers, then the bytes themselves, then
            // its byte-length-prefixed script block.
            int ebc = in.readByte();
            this.byteTable[i5] = new byte[ebc];
            for (int j = 0; j < ebc; j++) {
                this.byteTable[i5][j] = in.readByte();
            }
            int esc = in.readShort() >> 1;
            this.shortTable[i5] = new short[esc];
            for (int j2 = 0; j2 < esc; j2++) {
                this.shortTable[i5][j2] = in.readShort();
            }
        }
        GameMenus.drawAndPause(70);
    }

    // Keyframes follow the actor index in groups of five: frame, x, y, state, script marker.
    public void playSequenceStep(short[] seq, int frameIndex, boolean isMainActor) {
        // Bit 15 of the first word switches the track off, and prepareSequence clears it. The low
        // bits are the actor's index in actors.
        if ((seq[0] & 0x8000) != 0) {
            return;
        }
        Actor runner = this.actors[seq[0]];
        int nextFrameOffset = 1;
        int frameOffset = -1;
        // Finds frameOffset, the last keyframe at or before frameIndex, and nextFrameOffset, the
        // keyframe after it, or -1 when none is left.
        while (true) {
            if (nextFrameOffset >= seq.length) {
                nextFrameOffset = -1;
                break;
            }
            if (frameIndex < seq[nextFrameOffset + 0]) {
                break;
            }
            frameOffset = nextFrameOffset;
            nextFrameOffset += 5;
        }
        // Bits of the state word: 14 kills the actor; 15 deactivates it, otherwise it is made
        // active and on screen; 13 and 12 set flipX and flipY. The low 8 bits select the
        // animation.
        short stateFlag = seq[frameOffset + 3];
        if ((stateFlag & 0x4000) != 0) {
            runner.alive = false;
        }
        if ((stateFlag & 0x8000) != 0) {
            runner.active = false;
        } else {
            runner.active = true;
            runner.onScreen = true;
        }
        if ((stateFlag & 0x2000) != 0) {
            runner.flipX = true;
        } else {
            runner.flipX = false;
        }
        if ((stateFlag & 0x1000) != 0) {
            runner.flipY = true;
        } else {
            runner.flipY = false;
        }
        int targetX = runner.x;
        int targetY = runner.y;
        // Moves 1/(frames left) of the remaining distance, so the actor lands exactly on the next
        // keyframe's position on that keyframe's frame. Heading from x 100 toward 160 with the
        // keyframe 3 frames away, it goes to 120, then 140, then 160. Integer truncation is made
        // up on the last step.
        if (nextFrameOffset > 0) {
            targetX += (seq[nextFrameOffset + 1] - targetX) / (seq[nextFrameOffset + 0] - frameIndex);
            targetY += (seq[nextFrameOffset + 2] - targetY) / (seq[nextFrameOffset + 0] - frameIndex);
        }
        int animation = seq[frameOffset + 3] & 255;
        int frames = frameIndex - seq[frameOffset + 0];
        // The animation is restarted and stepped once for each frame since the keyframe, so the
        // pose follows elapsed time without keeping any state between calls.
        runner.setAnim(animation, true);
        for (int f = 0; f < frames; f++) {
            runner.advanceFrame();
        }
        runner.x = targetX;
        runner.y = targetY;
        // On the exact frame of a keyframe whose marker is not negative, the next op of the
        // cutscene script runs. scriptPos++ skips that op's length word, and the opcode word
        // follows. Markers therefore consume script ops in keyframe order.
        if (seq[frameOffset + 4] > -1 && frameIndex == seq[frameOffset + 0]) {
            this.scriptPos++;
            executeOp(this.script[this.scriptPos++]);
        }
        // Only the main track decides when the cutscene ends. Past its last keyframe, sequenceDone
        // stops runSequence's loop. When its next keyframe is at most one frame away, the map is
        // flagged for a redraw.
        if (isMainActor) {
            if (nextFrameOffset < 0) {
                this.sequenceDone = true;
            } else if (seq[nextFrameOffset] - seq[frameOffset] <= 1) {
                this.map.needsRedraw = true;
            }
        }
    }

    /**
     * Clears bit 15 on every track so that playSequenceStep runs all of them. The camera focus
     * moves to track 0's actor, and the old focus is kept in lastFocusActor.
     */
    public void prepareSequence(short[][] seq) {
        for (int k = 0; k < seq.length; k++) {
            seq[k][0] &= ~0x8000;
            Actor a = this.actors[seq[k][0]];
            if (k == 0) {
                setFocusActor(a);
            }
        }
    }

    /**
     * Updates the map once per frame, then steps every track at the same frameIndex. Only track 0
     * is treated as the main actor.
     */
    public void playSequences(short[][] seq, int frameIndex) {
        if (this.map != null) {
            this.map.update();
        }
        for (int i = 0; i < seq.length; i++) {
            playSequenceStep(seq[i], frameIndex, i == 0);
        }
    }

    /**
     * Turns an operand pair into a number. Type 1 reads a scene variable through getVar, type 2
     * reads a global through GameData.getVariable, and any other type returns value as a literal.
     * So (0, 5) yields 5, and (1, 3) yields varGold.
     */
    public int resolveValue(int type, int value) {
        switch (type) {
            case 1:
                return getVar(value);
            case 2:
                return GameData.getVariable(value);
            default:
                return value;
        }
    }

    /**
     * Plays the actor's current animation once, centred on a black screen at 60 ms per frame, then
     * flashes seven times in colour flashColorId. It returns without drawing anything when the
     * flash option is 0 or less.
     */
    public void runTimedActor(int actorIndex, int flashColorId) {
        if (GameMenus.getIntSetting(GameMenus.OPTION_FLASH) <= 0) {
            return;
        }
        o g = GameData.view.getGraphics();
        int cx = this.screenWidth / 2;
        int cy = this.screenHeight / 2;
        this.actors[actorIndex].setAnim(this.actors[actorIndex].animIndex, true);
        while (!this.actors[actorIndex].animEnded) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.actors[actorIndex].sprite.draw(GameData.graphics, cx, cy, this.actors[actorIndex].flipX, this.actors[actorIndex].flipY, this.actors[actorIndex].frameImage);
            this.actors[actorIndex].advanceFrame();
            GameData.view.flush();
            GameData.sleep(60L);
        }
        flashScreen(g, 7, flashColorId);
    }

    /**
     * Loads the map and every sprite that has no images yet. The sprite list itself is built only
     * when depends is null, so a second call just reloads images. verbose passes the progress
     * values 96 to 99.
     */
    public void loadResources(boolean verbose) {
        if (this.map != null) {
            if (verbose) {
                GameMenus.drawAndPause(96);
            }
            this.map.load();
        }
        try {
            if (this.depends == null) {
                if (verbose) {
                    GameMenus.drawAndPause(97);
                }
                this.depends = Sprite.loadAll(this.spriteIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (verbose) {
            GameMenus.drawAndPause(98);
        }
        for (int i = 0; i < this.depends.length; i++) {
            if (this.depends[i] != null && this.depends[i].images == null) {
                this.depends[i].load();
            }
        }
        if (verbose) {
            GameMenus.drawAndPause(99);
        }
    }

    /**
     * Reuses a dead actor of the template's kind when findActor finds one. Otherwise it appends a
     * copy of the template at index actorCount, growing the arrays first if they are full. Either
     * way placeActor revives the actor at (x, y), and the actor is returned.
     */
    public Actor addActor(Actor template, int animation, int x, int y) {
        Actor actor = findActor(template.kind, true);
        if (actor == null) {
            actor = template.copy();
            // The actor arrays grow by 10 once full; sortActors refills the other two each frame.
            if (this.actors.length == this.actorCount) {
                this.visibleActors = new Actor[this.actorCount + 10];
                this.drawOrder = new Actor[this.actorCount + 10];
                Actor[] temp = new Actor[this.actorCount + 10];
                System.arraycopy(this.actors, 0, temp, 0, this.actors.length);
                this.actors = temp;
            }
            actor.typeId = (short) this.actorCount;
            this.actors[this.actorCount] = actor;
            this.actorCount++;
        }
        placeActor(actor, animation, x, y);
        return actor;
    }

    /**
     * Releases the map and sprites, disposes of the sigh actor and drops the scene's arrays.
     * Fields used by render and the script ops become null, so this belongs after the frame loop,
     * where run calls it.
     */
    public void release() {
        if (this.map != null) {
            this.map.release();
            this.map = null;
        }
        this.spriteIds = null;
        this.layerOrder = null;
        this.strings = null;
        for (int i = 0; i < this.depends.length; i++) {
            if (this.depends[i] != null) {
                this.depends[i].release();
            }
        }
        this.depends = null;
        this.actors = null;
        releaseSighActor();
        this.visibleActors = null;
        this.drawOrder = null;
        this.sequences = null;
        this.curSequence = null;
        this.sequenceScripts = null;
        this.byteTable = null;
        this.shortTable = null;
        this.script = null;
        this.scriptStack = null;
        this.scriptPosStack = null;
        this.heroActor = null;
        this.heroSlots = null;
    }

    /**
     * Plays cutscene sequenceId to the end, blocking. It pauses patrol actors, settles the hero,
     * saves the running script and steps the tracks at one frame per GameData.FRAME_MS, yielding
     * until each frame's time has passed. Afterwards it restores the script, party chain, focus
     * and keys. fade wraps the cutscene in letterbox bars.
     */
    public void runSequence(boolean fade, int sequenceId) {
        GameView view = GameData.view;
        o g = view.getGraphics();
        Actor.state = 0;
        for (int i = 0; i < this.actorCount; i++) {
            // Actors with flag 2048 are stopped for the cutscene. Afterwards each gets a random
            // wait of MathUtil.randomInt(150) plus 30.
            if ((this.actors[i].flags & 2048) != 0) {
                this.actors[i].active = false;
            }
        }
        if (this.heroActor != null) {
            this.heroActor.snapToTerrain();
            // Reduces the hero's animation index into 0..7 before the tracks take over.
            this.heroActor.animIndex %= 8;
            this.heroActor.layer = 1;
        }
        this.curSequence = this.sequences[sequenceId];
        this.sequenceFrame = 0;
        this.sequenceDone = false;
        prepareSequence(this.curSequence);
        // The save is needed because op 25 calls this while another script is running.
        // popScriptState below puts scriptPos back on the caller's next word.
        pushScriptState();
        this.script = this.sequenceScripts[sequenceId];
        this.scriptPos = 1;
        if (fade) {
            fadeIn(g);
        }
        while (!this.sequenceDone) {
            long startTime = System.currentTimeMillis() + GameData.FRAME_MS;
            playSequences(this.curSequence, this.sequenceFrame++);
            render(g);
            view.flush();
            while (startTime > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // When GameData.runMode is 1, none of the restore steps below run: no fade, no script pop, no
        // focus reset.
        if (GameData.runMode != 1) {
            if (fade) {
                fadeOut(g);
            }
            for (int k = 0; k < this.actorCount; k++) {
                if ((this.actors[k].flags & 2048) != 0) {
                    this.actors[k].idleTicks = MathUtil.randomInt(150) + 30;
                }
            }
            popScriptState();
            refreshActors();
            setFocusActor(this.lastFocusActor);
            GameView.clearKeys();
        }
    }

    public void stopAll() {
        if (this.map != null) {
            this.map.pause();
        }
        for (int i = 0; i < this.depends.length; i++) {
            if (this.depends[i] != null) {
                this.depends[i].pause();
            }
        }
    }

    /**
     * Only one level of history is kept, so two calls in a row lose the older focus.
     */
    public void setFocusActor(Actor actor) {
        this.lastFocusActor = this.focusActor;
        this.focusActor = actor;
    }

    /**
     * Sweeps a black curtain sideways by 13 pixels per frame at 60 ms each. The curtain is solid
     * up to edge, followed by a 9-pixel bar and a 4-pixel bar with 3- and 7-pixel gaps, which
     * gives a ragged front. A fade out runs edge from 0 until it passes screenWidth + 13; with
     * width 360, that is 29 frames from 0 to 364. It then sets flag bit 0 so later frames stay
     * black.
     */
    public void fadeTransition(boolean fadeIn, int timeoutTicks) {
        o g = GameData.graphics;
        if (fadeIn) {
            // A fade in clears flag bit 0 first, so render shows the scene again behind the
            // curtain as the curtain retreats from the right edge to -13.
            this.flags &= ~1;
        }
        int limit = this.screenWidth + 13;
        int edge;
        if (fadeIn) {
            edge = limit;
        } else {
            edge = 0;
        }
        while (edge >= -13 && edge <= limit) {
            render(g);
            g.setColor(0);
            g.fillRect(0, 0, edge, 360);
            g.fillRect(edge + 3, 0, 9, 360);
            g.fillRect(edge + 3 + 9 + 7, 0, 4, 360);
            if (fadeIn) {
                edge -= 13;
            } else {
                edge += 13;
            }
            drawLetterbox(g);
            GameData.view.flush();
            GameData.sleep(60L);
        }
        if (!fadeIn) {
            this.flags |= 1;
            this.wipeAmount = 0;
        }
    }

    /**
     * Blocks while the actor's flag 10 is set, which ops 17 and 18 turn on. Each frame it moves
     * only this actor and advances the animations of all live actors. Other actors' logic and
     * input do not run meanwhile.
     */
    public void waitWhileMoving(Actor actor) {
        while (actor.getFlag(10)) {
            actor.move();
            updateAnimations();
            render(GameData.graphics);
            GameData.view.flush();
            GameData.sleep(GameData.FRAME_MS);
        }
    }

    /**
     * Blocks until the actor's animation ends, advancing every live actor's animation once per
     * frame without moving anyone.
     */
    public void waitUntilIdle(Actor actor) {
        while (!actor.animEnded) {
            updateAnimations();
            render(GameData.graphics);
            GameData.view.flush();
            GameData.sleep(GameData.FRAME_MS);
        }
    }

    /**
     * Runs every handler whose event list contains event, in table order, each one in its own
     * saved script context. A handler that lists the same event twice runs twice. Events raised
     * here are 0 from initScene, 1 from startScene, 2 from endScene, 3 every frame, 8 on confirm
     * and 13 after a battle.
     */
    public void runEvents(int event) {
        if (this.byteTable != null) {
            for (int i = 0; i < this.byteTable.length; i++) {
                for (int j = 0; j < this.byteTable[i].length; j++) {
                    if (event == this.byteTable[i][j]) {
                        pushScriptState();
                        this.script = this.shortTable[i];
                        this.scriptPos = 0;
                        this.blockStopped = false;
                        runScriptBlock();
                        popScriptState();
                    }
                }
            }
        }
    }

    /**
     * Consumes a destination pair, ignores its type word, and writes value to that global variable
     * index.
     */
    public void setResult(int value) {
        readInt();
        GameData.setVariable(readInt(), value);
    }

    /**
     * Scene variables for operand type 1. Indexes 10 to 23 test key bit 1 << (i - 10); for
     * example, 22 tests 4096, the bit that handleInput uses to open the scene menu. 24 and 25
     * return 360, 26 to 28 return 0, 29 returns 91, and 34 returns varSlot31 minus varSlot32. Any
     * index without a case, 30 included, returns itself.
     */
    public int getVar(int i) {
        switch (i) {
            case 0:
                return this.frameCounter;
            case 1:
                return this.varTurn;
            case 2:
                return this.varCount;
            case 3:
                return this.varGold;
            case 4:
                return this.varHealth;
            case 5:
                return this.varMana;
            case 6:
                return this.varExp;
            case 7:
                return this.varLevel;
            case 8:
                return this.varRank;
            case 9:
                return this.varScore;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return GameView.isKeyPressed(1 << (i - 10)) ? 1 : 0;
            case 24:
                return 360;
            case 25:
                return 360;
            case 26:
            case 27:
            case 28:
                return 0;
            case 29:
                return 91;
            case 31:
                return GameData.varSlot31;
            case 32:
                return GameData.varSlot32;
            case 33:
                return GameData.varSlot33;
            case 34:
                return GameData.varSlot31 - GameData.varSlot32;
            case 35:
                return GameData.varSlot35;
            case 36:
                return GameData.varSlot36;
            case 37:
                return GameData.varSlot37;
            case 38:
                return GameData.varSlot38;
            case 39:
                return GameData.flying ? 1 : 0;
            case 40:
                return GameData.masterKey ? 1 : 0;
            case 41:
                return pendingCommand;
            default:
                return i;
        }
    }

    public void skipWords(int count) {
        this.scriptPos += count;
    }

    /**
     * Each op reads its own operands from script right after the opcode: most values as (type,
     * value) pairs through readValue, and destinations as raw (type, index) pairs. Opcodes above
     * 53 go to executeExtOp. Every op must consume exactly its own words, or the next opcode read
     * in the block is misaligned.
     */
    public void executeOp(int opcode) {
        if (opcode > 53) {
            executeExtOp(opcode);
            return;
        }
        switch (opcode) {
            case 0: {
                int delay = readValue();
                if (delay != 0) {
                    GameData.sleep(delay);
                }
                return;
            }
            case 1: {
                // Ops 1 to 3 write only to globals (destination type 2). Otherwise they skip their
                // unread operand pairs: 2 words for op 1's single value, 4 for op 2 and 6 for op
                // 3.
                int assignDestType = readInt();
                int assignDestIdx = readInt();
                if (assignDestType == 2) {
                    GameData.setVariable(assignDestIdx, readValue());
                    return;
                }
                skipWords(2);
                return;
            }
            case 2: {
                int randDestType = readInt();
                int randDestIdx = readInt();
                if (randDestType == 2) {
                    // Op 2 stores a random number between two values, and op 3 stores applyOp of
                    // three values.
                    GameData.setVariable(randDestIdx, MathUtil.randomRange(readValue(), readValue()));
                    return;
                }
                skipWords(4);
                return;
            }
            case 3: {
                int opDestType = readInt();
                int opDestIdx = readInt();
                if (opDestType == 2) {
                    GameData.setVariable(opDestIdx, applyOp(readValue(), readValue(), readValue()));
                    return;
                }
                skipWords(6);
                return;
            }
            case 4: {
                // if/else: run the first block when the condition holds, otherwise skip it and run the second
                readInt();
                if (evalCondition()) {
                    readInt();
                    int count = readInt();
                    for (int i = 0; i < count; i++) {
                        readInt();
                        executeOp(readInt());
                    }
                    skipBlock();
                    return;
                }
                skipBlock();
                readInt();
                int count = readInt();
                for (int i = 0; i < count; i++) {
                    readInt();
                    executeOp(readInt());
                }
                return;
            }
            case 6:
                setFocusActor(this.actors[readValue()]);
                return;
            case 7:
                // Op 7 makes the chosen actor the hero and also points the camera at it.
                this.heroActor = this.actors[readValue()];
                setFocusActor(this.heroActor);
                return;
            case 8: {
                int id = readValue();
                placeActor(this.actors[id], readValue(), readValue(), readValue());
                return;
            }
            case 9: {
                int actorId = readValue();
                this.actors[actorId].alive = true;
                this.actors[actorId].active = true;
                this.actors[actorId].setAnim(readValue(), false);
                return;
            }
            case 10: {
                readInt();
                GameData.setVariable(readInt(), this.actors[readValue()].animIndex);
                return;
            }
            case 11: {
                int actorIndex = readValue();
                this.actors[actorIndex].prevX = this.actors[actorIndex].x;
                this.actors[actorIndex].prevY = this.actors[actorIndex].y;
                this.actors[actorIndex].x = readValue();
                this.actors[actorIndex].y = readValue();
                return;
            }
            case 12: {
                readInt();
                int posVarX = readInt();
                readInt();
                int posVarY = readInt();
                int posActorIndex = readValue();
                // A variable index of 0 prints a message, but both values are still written.
                if (posVarX == 0 || posVarY == 0) {
                    System.out.println(new StringBuffer().append("这里好像写错了,GetActorPosition ").append(posVarX).append(" ").append(posVarY).append("  ").append(posActorIndex).toString());
                }
                GameData.setVariable(posVarX, this.actors[posActorIndex].x);
                GameData.setVariable(posVarY, this.actors[posActorIndex].y);
                return;
            }
            case 13: {
                int actorIndex = readValue();
                this.actors[actorIndex].setFlag(readValue(), readValue() != 0);
                return;
            }
            case 14: {
                readInt();
                GameData.setVariable(readInt(), this.actors[readValue()].getFlag(readValue()) ? 1 : 0);
                return;
            }
            case 15:
                this.actors[readValue()].setParam(readValue(), readValue());
                return;
            case 16: {
                readInt();
                GameData.setVariable(readInt(), this.actors[readValue()].getParam(readValue()));
                return;
            }
            case 17: {
                // Op 17 starts a move without waiting. Each axis takes the sign toward the target,
                // and an axis already equal to its target gets a negative velocity; the sign of
                // speed is ignored through Math.abs. Flag 10 marks the actor as moving.
                int actorId3 = readValue();
                this.actors[actorId3].setFlag(10, true);
                this.actors[actorId3].targetX = readValue();
                this.actors[actorId3].targetY = readValue();
                this.actors[actorId3].speed = readValue();
                if (this.actors[actorId3].x < this.actors[actorId3].targetX) {
                    this.actors[actorId3].velocityX = Math.abs(this.actors[actorId3].speed);
                } else {
                    this.actors[actorId3].velocityX = -Math.abs(this.actors[actorId3].speed);
                }
                if (this.actors[actorId3].y < this.actors[actorId3].targetY) {
                    this.actors[actorId3].velocityY = Math.abs(this.actors[actorId3].speed);
                    return;
                } else {
                    this.actors[actorId3].velocityY = -Math.abs(this.actors[actorId3].speed);
                    return;
                }
            }
            case 18: {
                // Op 18 sets up the same move as op 17, then blocks in waitWhileMoving until flag
                // 10 clears.
                int actorId4 = readValue();
                this.actors[actorId4].setFlag(10, true);
                this.actors[actorId4].targetX = readValue();
                this.actors[actorId4].targetY = readValue();
                this.actors[actorId4].speed = readValue();
                if (this.actors[actorId4].x < this.actors[actorId4].targetX) {
                    this.actors[actorId4].velocityX = Math.abs(this.actors[actorId4].speed);
                } else {
                    this.actors[actorId4].velocityX = -Math.abs(this.actors[actorId4].speed);
                }
                if (this.actors[actorId4].y < this.actors[actorId4].targetY) {
                    this.actors[actorId4].velocityY = Math.abs(this.actors[actorId4].speed);
                } else {
                    this.actors[actorId4].velocityY = -Math.abs(this.actors[actorId4].speed);
                }
                waitWhileMoving(this.actors[actorId4]);
                return;
            }
            case 19: {
                // Op 19 plays an animation on a revived actor and waits for it to end.
                int slashIdx = readValue();
                this.actors[slashIdx].alive = true;
                this.actors[slashIdx].active = true;
                this.actors[slashIdx].setAnim(readValue(), true);
                waitUntilIdle(this.actors[slashIdx]);
                return;
            }
            case 20:
                // Ops 20 and 21 both spawn from the actor at the given index used as template, at
                // the given animation and position.
                addActor(this.actors[readValue()], readValue(), readValue(), readValue());
                return;
            case 21:
                addActor(this.actors[readValue()], readValue(), readValue(), readValue());
                return;
            case 22:
                this.actors[readValue()].setAlive(false);
                return;
            case 23: {
                readInt();
                int resultIdx = readInt();
                // Op 23 finds a dead actor of the same kind as the given one, searching from the
                // highest index, and stores its index, or -1 when none is found. Op 24 does the
                // same for a kind given directly.
                Actor found = findActor(this.actors[readValue()].kind, true);
                GameData.setVariable(resultIdx, found == null ? -1 : found.typeId);
                return;
            }
            case 24: {
                readInt();
                int resultIdx = readInt();
                Actor found = findActor(readValue(), true);
                GameData.setVariable(resultIdx, found != null ? found.typeId : -1);
                return;
            }
            case 25:
                // The first operand is the fade switch (1 fades), and the second is the cutscene
                // id.
                runSequence(readValue() == 1, readValue());
                return;
            case 26:
                GameData.changeScene(readValue(), readValue(), readValue(), readValue());
                return;
            case 27: {
                render(GameData.graphics);
                // Operands come in the order actor, text index, title index, dialog type. render
                // runs first so the dialog opens over an up-to-date frame.
                int actorIndex = readValue();
                String text = this.strings[readValue()];
                String title = this.strings[readValue()];
                showDialog(actorIndex, readValue(), title, text);
                return;
            }
            case 28: {
                render(GameData.graphics);
                int bubbleType = readValue();
                GameMenus.showMessage(this.strings[readValue()], bubbleType, this);
                return;
            }
            case 29: {
                render(GameData.graphics);
                boolean vertical = readValue() == 1;
                String text = this.strings[readValue()];
                int width = Math.min(150, 360);
                String colorStr1 = getText();
                // A colour string that starts with '#' loses that character and its final
                // character before being parsed as hex. For example, the 9-character "#12345678"
                // parses "1234567". Without '#', the whole string is parsed.
                int headerColor1 = Integer.parseInt(colorStr1.startsWith("#") ? colorStr1.substring(1, colorStr1.length() - 1) : colorStr1, 16);
                String colorStr2 = getText();
                GameMenus.revealText(this, text, width, width, vertical, new int[]{headerColor1, Integer.parseInt(colorStr2.startsWith("#") ? colorStr2.substring(1, colorStr2.length() - 1) : colorStr2, 16)});
                return;
            }
            case 30:
                playActorSpin(readValue(), readValue(), readValue(), readValue(), readValue(), readValue(), readValue(), readValue(), readFlag());
                return;
            case 31:
                runTimedActor(readValue(), readValue());
                return;
            case 32:
            case 33:
                // Op 32 fades in and op 33 fades out.
                fadeTransition(opcode == 32, readValue());
                return;
            case 34:
                GameView.shakeAmount = readValue();
                MathUtil.vibrate(500);
                return;
            case 35:
            case 36:
                // Op 35 sets the numbered display bit and op 36 clears it. setFlag also updates
                // Painter's panels.
                setFlag(readValue(), opcode == 35);
                return;
            case 37:
                readValue();
                this.blockStopped = true;
                return;
            case 38: {
                // readSecondInt drops the destination type, so the choice always goes to a global.
                // Two more values are consumed after the texts.
                int choiceResultIdx = readSecondInt();
                String choiceText = getText();
                String choiceOptions = getText();
                readValue();
                readValue();
                render(GameData.graphics);
                GameData.setVariable(choiceResultIdx, GameMenus.selectOption(choiceText, choiceOptions, this));
                return;
            }
            case 39: {
                int confirmDestType = readInt();
                int confirmDestIdx = readInt();
                if (confirmDestType == 2) {
                    GameData.setVariable(confirmDestIdx, GameMenus.showConfirm(this.strings[readValue()], true, this) ? 1 : 0);
                    return;
                }
                skipWords(2);
                return;
            }
            case 40:
                GameMenus.runSceneMenu();
                return;
            case 41: {
                int musicId = readValue();
                // An operand of 0 means loop. Only looping music is recorded as GameData.currentMusic.
                boolean loop = readValue() == 0;
                if (loop) {
                    GameData.currentMusic = musicId;
                }
                MathUtil.playMusic(musicId, loop);
                return;
            }
            case 42:
                GameMenus.playCg(readValue(), this.strings[readValue()]);
                return;
            case 43: {
                int unlockResultIdx = readSecondInt();
                readValue();
                readValue();
                GameData.setVariable(unlockResultIdx, 0);
                // The result starts at 0. It becomes 1 when unlockCount is positive, or otherwise
                // when purchase(6) returns true.
                if (GameData.unlockCount > 0) {
                    GameData.setVariable(unlockResultIdx, 1);
                    return;
                }
                if (GameData.purchase(6)) {
                    GameData.setVariable(unlockResultIdx, 1);
                }
                return;
            }
            case 44:
                // Sound ids are stored as decimal text, one higher than the id passed to
                // MathUtil.playSound.
                MathUtil.playSound(Integer.parseInt(this.strings[readValue()]) - 1);
                return;
            case 51:
                GameData.destroy();
                return;
            case 52:
                GameData.save(0);
                return;
            case 53:
                // Shows the text in red, then changes scene with all four arguments at -1, the
                // same call op 81 makes after a lost battle.
                GameMenus.fadeTextLines(GameData.graphics, this.strings[readValue()], 16711680, true, false);
                GameData.changeScene(-1, -1, -1, -1);
                return;
            default:
                return;
        }
    }

    /**
     * Extended opcodes from 54 upward, following the same operand rules as executeOp. Op 54 only
     * consumes one destination pair.
     */
    public void executeExtOp(int op) {
        switch (op) {
            case 54:
                readSecondInt();
                return;
            case 55:
                readValue();
                System.out.println("未实现");
                return;
            case 56:
                runCommand(readValue());
                return;
            case 58:
                readValue();
                System.out.println("未实现");
                return;
            case 59:
                readValue();
                MathUtil.clamp(readValue(), 0, 127);
                MathUtil.clamp(readValue(), 0, 127);
                readValue();
                readValue();
                System.out.println("未实现");
                return;
            case 60: {
                int panelModal = readValue();
                String panelLabel = getText();
                // Panel width and height are percentages of 360, so 50 gives 180 pixels. The panel
                // is centred on the screen.
                int panelWidth = readValue() * 360 / 100;
                int panelHeight = readValue() * 360 / 100;
                int panelStyle = readValue();
                Integer.parseInt(getText(), 16);
                Integer.parseInt(getText(), 16);
                GameMenus.scrollTextPane(this, panelLabel, (this.screenWidth - panelWidth) / 2, (this.screenHeight - panelHeight) / 2, panelWidth, panelHeight, panelModal == 1, panelStyle, 1, 20, 25);
                return;
            }
            case 61:
                getText();
                getText();
                readValue();
                System.out.println("未实现");
                return;
            case 62:
                readValue();
                // Op 62 skips one value, stores the hint type and text in GameData, shows the text
                // as a system talk box, then lets updateTarget recompute the arrow.
                GameData.hintType = readValue();
                GameData.hintText = getText();
                showDialog(-1, GameData.hintType, "系统", new StringBuffer().append("提示：").append(GameData.hintText).toString());
                updateTarget();
                return;
            case 63:
                setResult(GameData.party.getGold());
                return;
            case 64:
                GameData.party.addGold(readValue());
                return;
            case 65: {
                int actorVal = readValue();
                for (int i = 0; i < this.actorCount; i++) {
                    Actor s = this.actors[i];
                    if ((s.flags & 2048) != 0) {
                        // Applies to every actor with flag 2048: 0 shows, 1 hides, 2 revives and 3
                        // kills. Other values do nothing.
                        switch (actorVal) {
                            case 0:
                                s.setVisible(true);
                                break;
                            case 1:
                                s.setVisible(false);
                                break;
                            case 2:
                                s.setAlive(true);
                                break;
                            case 3:
                                s.setAlive(false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            }
            case 66: {
                int itemResultIdx = readSecondInt();
                int itemType = readValue();
                int itemId = readValue();
                GameData.setVariable(itemResultIdx, GameData.party.getItemCount(itemType, itemId));
                return;
            }
            case 67: {
                int opTypeDst = readValue();
                int opTypeSrc = readValue();
                int opTypeAmt = readValue();
                // The first operand picks potions (0) or gear (1), the second is the item id, and
                // a negative amount removes that many instead of adding.
                switch (opTypeDst) {
                    case 0:
                        if (opTypeAmt < 0) {
                            GameData.party.consumePotion((short) opTypeSrc, -opTypeAmt);
                            return;
                        } else {
                            GameData.party.addPotion(opTypeSrc, opTypeAmt);
                            return;
                        }
                    case 1:
                        if (opTypeAmt < 0) {
                            GameData.party.removeGear(opTypeSrc, -opTypeAmt);
                            return;
                        } else {
                            GameData.party.addGear(opTypeSrc, opTypeAmt);
                            return;
                        }
                    default:
                        return;
                }
            }
            case 68:
                GameData.party.reapplyRow();
                return;
            case 69: {
                int joinHeroIdx = readValue();
                // When snapToTerrain returns true, the hero gets the same state reset and layer 1
                // that placeActor gives it, before the mate joins and the chain is rebuilt.
                if (this.heroActor.snapToTerrain()) {
                    Actor.state = 0;
                    this.heroActor.layer = 1;
                }
                GameData.party.recruitMate(joinHeroIdx);
                refreshActors();
                return;
            }
            case 70: {
                int leaveHeroIdx = readValue();
                GameData.party.dismissMate(leaveHeroIdx);
                refreshActors();
                return;
            }
            case 71:
                // Stores 1 when the given party index is below mateCount, and 0 otherwise.
                GameData.setVariable(readSecondInt(), readValue() < GameData.party.mateCount ? 1 : 0);
                return;
            case 72: {
                int getHeroStateResIdx = readSecondInt();
                int getHeroStateValIdx = readValue();
                int getHeroStateIdx = readValue();
                int getHeroStateKey = -1;
                Hero stateHero = GameData.heroes[getHeroStateValIdx];
                // Keys 0 to 10 select a stat of hero getHeroStateValIdx. Any other key stores -1.
                switch (getHeroStateIdx) {
                    case 0:
                        getHeroStateKey = stateHero.baseStrength;
                        break;
                    case 1:
                        getHeroStateKey = stateHero.baseAgility;
                        break;
                    case 2:
                        getHeroStateKey = stateHero.baseHpValue;
                        break;
                    case 3:
                        getHeroStateKey = stateHero.baseMpValue;
                        break;
                    case 4:
                        getHeroStateKey = stateHero.baseRageValue;
                        break;
                    case 5:
                        getHeroStateKey = stateHero.baseIntellect;
                        break;
                    case 6:
                        getHeroStateKey = stateHero.baseLuck;
                        break;
                    case 7:
                        getHeroStateKey = stateHero.baseWisdom;
                        break;
                    case 8:
                        getHeroStateKey = stateHero.baseMagic;
                        break;
                    case 9:
                        getHeroStateKey = stateHero.unitLevel;
                        break;
                    case 10:
                        getHeroStateKey = stateHero.exp;
                        break;
                    default:
                        break;
                }
                GameData.setVariable(getHeroStateResIdx, getHeroStateKey);
                return;
            }
            case 73: {
                int setHeroStateIdx = readValue();
                int setHeroStateKey = readValue();
                int setHeroStateValIdx = readValue();
                Hero hero = GameData.heroes[setHeroStateIdx];
                // Adds the value to the stat that the key selects: key 9 adds levels and key 10
                // adds experience. initState then recomputes the hero from the changed base
                // values.
                switch (setHeroStateKey) {
                    case 0:
                        hero.baseAttack += setHeroStateValIdx;
                        break;
                    case 1:
                        hero.baseArmor += setHeroStateValIdx;
                        break;
                    case 2:
                        hero.baseHp += setHeroStateValIdx;
                        break;
                    case 3:
                        hero.baseDefense2 += setHeroStateValIdx;
                        break;
                    case 4:
                        hero.baseSpeed += setHeroStateValIdx;
                        break;
                    case 5:
                        hero.baseMagicDefense += setHeroStateValIdx;
                        break;
                    case 6:
                        hero.baseDodge += setHeroStateValIdx;
                        break;
                    case 7:
                        hero.baseCrit += setHeroStateValIdx;
                        break;
                    case 8:
                        hero.baseLuck2 += setHeroStateValIdx;
                        break;
                    case 9:
                        hero.addLevels(setHeroStateValIdx);
                        break;
                    case 10:
                        hero.exp += setHeroStateValIdx;
                        break;
                    default:
                        break;
                }
                hero.initState();
                return;
            }
            case 74: {
                int resultIdx = readSecondInt();
                int getHeroGearHeroIdx = readValue();
                int getHeroGearSlot = readValue();
                GameData.setVariable(resultIdx, GameData.heroes[getHeroGearHeroIdx].getEquipped(getHeroGearSlot).durability);
                return;
            }
            case 75: {
                int setHeroGearHeroIdx = readValue();
                int setHeroGearIdx = readValue();
                int setHeroGearItem = readValue();
                // A flag of 1 equips item id setHeroGearItem into the slot. Otherwise the slot is
                // emptied.
                if (readFlag()) {
                    GameData.heroes[setHeroGearHeroIdx].equipItemById(setHeroGearIdx, setHeroGearItem, false);
                    return;
                }
                GameData.heroes[setHeroGearHeroIdx].equipItemAt(setHeroGearIdx, null, false);
                return;
            }
            case 76: {
                int skillResultIdx = readSecondInt();
                int heroIdx = readValue();
                GameData.setVariable(skillResultIdx, MathUtil.indexOf(readValue(), GameData.heroes[heroIdx].skillIds));
                return;
            }
            case 77: {
                int learnHeroIdx = readValue();
                int learnSkillId = readValue();
                GameData.heroes[learnHeroIdx].learnSkill(learnSkillId);
                return;
            }
            case 78: {
                int forgetHeroIdx = readValue();
                int forgetSkillId = readValue();
                GameData.heroes[forgetHeroIdx].forgetSkill(forgetSkillId);
                return;
            }
            case 79: {
                int addXPHeroIdx = readValue();
                // Stores the read value plus 1.
                GameData.heroes[addXPHeroIdx].extraPoints = readValue() + 1;
                return;
            }
            case 80: {
                int heroIdx = readValue();
                boolean deployed = readFlag();
                GameData.heroes[heroIdx].deployed = deployed;
                return;
            }
            case 81: {
                int battleResultIdx = readSecondInt();
                int enemyId = readValue();
                String title = this.strings[readValue()];
                String subtitle = this.strings[readValue()];
                int titleX = readValue();
                int titleY = readValue();
                int musicId = readValue();
                // Eleven flags, in read order, set bits 2, 8, 4, 16, 32, 64, 128, 256, 512, 1024
                // and 2048 of battleFlags.
                int battleFlags = 0;
                if (readFlag()) {
                    battleFlags = 2;
                }
                if (readFlag()) {
                    battleFlags |= 8;
                }
                if (readFlag()) {
                    battleFlags |= 4;
                }
                if (readFlag()) {
                    battleFlags |= 16;
                }
                if (readFlag()) {
                    battleFlags |= 32;
                }
                if (readFlag()) {
                    battleFlags |= 64;
                }
                if (readFlag()) {
                    battleFlags |= 128;
                }
                if (readFlag()) {
                    battleFlags |= 256;
                }
                if (readFlag()) {
                    battleFlags |= 512;
                }
                if (readFlag()) {
                    battleFlags |= 1024;
                }
                if (readFlag()) {
                    battleFlags |= 2048;
                }
                // Bit 2048 is also forced on when bit 8 of BattleManager.battleFlags is set. That
                // value is read before this battle starts.
                int modeFlags = (BattleManager.battleFlags & 8) != 0 ? battleFlags | 2048 : battleFlags;
                GameData.currentScene.flashScreen(GameData.graphics, 5, 0);
                GameMenus.drawAndPause(5);
                // A music id of 0 plays preset music 3. Any other id plays that track on loop.
                if (musicId == 0) {
                    MathUtil.playPresetMusic(3);
                } else {
                    MathUtil.playMusic(musicId, true);
                }
                int battleResult = new BattleManager().startBattle(enemyId, modeFlags, musicId, title, titleX, titleY, subtitle, false);
                GameData.setVariable(battleResultIdx, battleResult);
                BattleManager.currentBattle = null;
                GameData.party.reapplyRow();
                // A result of 2, unless BattleManager.battleFlags has bit 2048 after the battle,
                // shows a toast and changes scene to all -1. Every other outcome raises event 13
                // in this scene.
                if (battleResult == 2 && (BattleManager.battleFlags & 2048) == 0) {
                    GameMenus.showToast("胜败兵家事不期，卷土重来是大侠", -1);
                    GameData.changeScene(-1, -1, -1, -1);
                    return;
                }
                runEvents(13);
                return;
            }
            case 82: {
                int slot = readValue();
                // Operands are read as slot, then task id. setTask takes them in the reverse
                // order.
                setTask(readValue(), slot);
                return;
            }
            case 83: {
                int getTaskResultIdx = readSecondInt();
                int getTaskId = readValue();
                GameData.setVariable(getTaskResultIdx, GameData.collectionCounts[getTaskId]);
                return;
            }
            case 85: {
                String creditsTitle = getText();
                // Splits the text on '$' and shows one piece chosen by MathUtil.randomInt(pieces -
                // 1) in a talk box.
                String[] creditsParts = MathUtil.splitLines(getText(), '$', -1, true);
                GameMenus.showTalk(creditsTitle, creditsParts[MathUtil.randomInt(creditsParts.length - 1)], this, null, 0);
                return;
            }
            case 86: {
                boolean enableFightFlag = readFlag();
                // The flag is stored inverted in Actor.locked, and one more value is consumed
                // after it.
                Actor.locked = !enableFightFlag;
                readValue();
                return;
            }
            case 87: {
                int placeFocusId = readValue();
                // Records the current level with the target index, so updateTarget can later tell
                // whether the target is in this scene.
                this.targetLevel = GameData.level;
                this.focusIndex = this.targetActorIndex = placeFocusId;
                return;
            }
            case 88: {
                int distIdx = readSecondInt();
                Actor distActor = readActor();
                // Stores the integer distance from the hero to the actor. The squares are computed
                // in int, so this holds only while each axis difference stays under about 46340
                // pixels.
                int xx = (this.heroActor.x - distActor.x) * (this.heroActor.x - distActor.x);
                int yy = (this.heroActor.y - distActor.y) * (this.heroActor.y - distActor.y);
                int distSquared = xx + yy;
                GameData.setVariable(distIdx, MathUtil.sqrt(distSquared));
                return;
            }
            case 89: {
                Actor animActor = readActor();
                animActor.setAnim(readValue(), true);
                String animString = getText();
                int animSlot = readValue();
                GameMenus.showDialog(animActor, animString, animSlot);
                return;
            }
            case 90: {
                String caption = getText();
                int captionTime = readValue();
                GameMenus.showStoryText(caption, captionTime);
                return;
            }
            case 91: {
                String leftImage = getText();
                String rightImage = getText();
                String leftTexts = getText();
                String rightTexts = getText();
                GameMenus.drawCompareCards(leftImage, rightImage, leftTexts, rightTexts);
                return;
            }
            case 92:
                GameMenus.runListMenu(readValue());
                return;
            default:
                return;
        }
    }

    public void runCommand(int id) {
        GameMenus.runShop(id, this);
    }

    /**
     * Draws every sorted actor on layerIndex at the camera offset. With flat map layers, each such
     * actor is then overdrawn by the map layers above its own layer: type 2 layers through
     * drawTiles and type 0 layers through drawDecor. This puts scenery in front of actors that
     * drawMap drew in one pass.
     */
    public void drawLayer(o g, int layerIndex) {
        for (int i = 0; i < this.drawCount; i++) {
            Actor actor = this.drawOrder[i];
            if (actor != null && actor.layer == layerIndex) {
                actor.drawAt(g, this.cameraX, this.cameraY);
                if (this.map.flatLayers && this.layerOrder.length != 0) {
                    for (int l = this.layerOrder[actor.layer] + 1; l < this.map.layerCount; l++) {
                        if (this.map.layers[l].type == 2) {
                            actor.drawTiles(l, g);
                        } else if (this.map.layers[l].type == 0) {
                            actor.drawDecor(l, g);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only an operand value of exactly 1 counts as true.
     */
    public boolean readFlag() {
        return readValue() == 1;
    }

    /**
     * Id 0 gives white (0xFFFFFF), id 1 gives red (0xFF0000), and any other id gives black.
     */
    public int getColor(int id) {
        int color = 0;
        if (id == 0) {
            color = 16777215;
        } else if (id == 1) {
            color = 16711680;
        }
        return color;
    }

    public String getText() {
        return this.strings[readValue()];
    }

    /**
     * Alternates full-screen black and the chosen colour once per step at 60 ms each, starting
     * with black. Seven steps give four black frames and three coloured ones. Returns at once when
     * the flash option is 0 or less.
     */
    public void flashScreen(o g, int steps, int colorId) {
        if (GameMenus.getIntSetting(GameMenus.OPTION_FLASH) <= 0) {
            return;
        }
        for (int k = 0; k < steps; k++) {
            g.setColor((k & 1) == 0 ? 0 : getColor(colorId));
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            drawLetterbox(g);
            GameData.view.flush();
            GameData.sleep(60L);
        }
    }

    /**
     * Besides the bit change, this always re-syncs Painter's panel, status and hint visibility
     * from bits 1, 2 and 4.
     */
    public void setFlag(int flagIndex, boolean enable) {
        if (enable) {
            this.flags |= 1 << flagIndex;
        } else {
            this.flags &= ~(1 << flagIndex);
        }
        Painter.setPanelVisible((this.flags & 2) != 0);
        Painter.setStatusVisible((this.flags & 4) != 0);
        Painter.setHintVisible((this.flags & 16) != 0);
    }

    /**
     * Searches from the highest index down and returns the first actor of kind target, or null.
     * With onlyInactive, living actors are passed over, so addActor and ops 23 and 24 get a free
     * slot to reuse.
     */
    public Actor findActor(int target, boolean onlyInactive) {
        Actor a = null;
        for (int i = this.actorCount - 1; i >= 0; i--) {
            if (this.actors[i] != null && this.actors[i].kind == target && (!onlyInactive || !this.actors[i].alive)) {
                a = this.actors[i];
                break;
            }
        }
        return a;
    }

    /**
     * Clamps each axis into its camera bounds, then moves the map viewport to match. With a
     * 640-pixel-wide map and a 360-pixel screen, an x of -20 becomes 0 and 400 becomes 280.
     */
    public void clampCamera(int x, int y) {
        this.cameraX = MathUtil.clamp(x, this.minCamX, this.maxCamX);
        this.cameraY = MathUtil.clamp(y, this.minCamY, this.maxCamY);
        if (this.map != null) {
            this.map.setViewport(this.cameraX, this.cameraY);
        }
    }

    /**
     * Main loop of the scene. Each frame polls keys, updates actors, renders, releases keys and
     * presents, then yields until GameData.FRAME_MS has passed since the frame began. When running
     * turns false, it raises the end event and releases everything. Run mode 1 also clears
     * TileMap.current.
     */
    public void run() {
        MathUtil.playPresetMusic(0);
        initScene();
        startScene();
        GameView view = GameData.view;
        o g = view.getGraphics();
        while (this.running) {
            long startTime = System.currentTimeMillis() + GameData.FRAME_MS;
            GameView.pollKeys();
            updateActors();
            render(g);
            GameView.releaseKeys();
            view.flush();
            while (startTime > System.currentTimeMillis()) {
                Thread.yield();
            }
            this.frameCounter++;
        }
        endScene();
        GameMenus.drawAndPause(5);
        release();
        GameMenus.drawAndPause(7);
        if (GameData.runMode == 1) {
            TileMap.current = null;
        }
        GameMenus.drawAndPause(9);
    }

    /**
     * Builds the map, sets the camera bounds, decides whether the map can be drawn flat, loads the
     * sprites and binds each actor to its sprite. For example, 40 columns of 16-pixel tiles give
     * mapPixelWidth 640, so maxCamX is 280 on a 360-pixel screen. Any Throwable is logged and
     * printed, leaving later steps undone.
     */
    public void loadDependencies() {
        boolean flatLayers = true;
        GameData.tipIndex = MathUtil.randomRange(0, GameData.tips.length - 1);
        try {
            if (this.mapId >= 0) {
                GameMenus.drawAndPause(70);
                this.map = TileMap.create(this.mapId, this.screenWidth, this.screenHeight);
                GameMenus.drawAndPause(75);
                this.mapPixelWidth = this.map.columns * this.map.tileWidth;
                this.mapPixelHeight = this.map.rows * this.map.tileHeight;
                this.maxCamX = Math.max(0, this.mapPixelWidth - this.screenWidth);
                this.maxCamY = Math.max(0, this.mapPixelHeight - this.screenHeight);
                // The first actor layer's map layer, or the top map layer when layerOrder is
                // empty.
                int topLayerIdx = this.layerOrder.length > 0 ? this.layerOrder[0] : this.map.layerCount - 1;
                GameMenus.drawAndPause(77);
                if (this.map.layers != null) {
                    // Layers up to the first actor layer can be drawn in one pass only if all are of type 2 or 3.
                    for (int i = 0; i <= topLayerIdx; i++) {
                        if (this.map.layers[i] != null && this.map.layers[i].type != 2 && this.map.layers[i].type != 3) {
                            flatLayers = false;
                            break;
                        }
                    }
                    GameMenus.drawAndPause(78);
                    this.map.flatLayers = flatLayers;
                }
            }
            GameMenus.drawAndPause(80);
            this.depends = Sprite.loadAll(this.spriteIds);
            Actor.boxCount = 0;
            GameMenus.drawAndPause(85);
            for (int i2 = 0; i2 < this.actorCount; i2++) {
                // An actor's kind indexes the sprite list loaded from spriteIds.
                this.actors[i2].sprite = this.depends[this.actors[i2].kind];
                this.actors[i2].initAttributes();
                this.actors[i2].setAnim(this.actors[i2].animIndex, true);
            }
            // Rebuilds the party chain once the actors have sprites.
            refreshActors();
            GameMenus.drawAndPause(90);
        } catch (Throwable t) {
            MathUtil.log("loadDepend ", t);
            t.printStackTrace();
        }
    }

    public void pauseMap() {
        if (this.map != null) {
            this.map.pause();
        }
    }

    /**
     * Sets focusIndex, the actor that drawLabels points the arrow at. When the target was recorded
     * on another level, it picks the first actor with flag 262144 whose checkPathTag is true, or
     * -1 when there is none. On the same level it uses targetActorIndex.
     */
    public void updateTarget() {
        if (this.targetLevel != GameData.level) {
            for (int i = 0; i < this.actors.length; i++) {
                Actor actor = this.actors[i];
                if (actor != null && (actor.flags & 262144) != 0 && actor.checkPathTag()) {
                    System.out.println(new StringBuffer().append("目标不在当前场景,指向路标 ").append(actor.sprite.name).append(" id=").append(actor.typeId).toString());
                    this.focusIndex = i;
                    return;
                }
            }
            this.focusIndex = -1;
            return;
        }
        System.out.println(new StringBuffer().append("目标就在当前场景里").append(this.targetActorIndex).toString());
        this.focusIndex = this.targetActorIndex;
    }

    /**
     * Targets the position that centres focusActor, then moves each axis at most cameraSpeed
     * toward it without overshooting. For example, x 100 toward 120 at speed 8 gives 108. Snap
     * mode replaces this with a jump, and the result is always clamped to the camera bounds.
     */
    public void updateCamera() {
        if (this.focusActor != null) {
            this.camMinX = this.focusActor.x - (this.screenWidth >> 1);
            this.camMinY = this.focusActor.y - (this.screenHeight >> 1);
        }
        if (this.cameraX < this.camMinX) {
            this.cameraX += this.cameraSpeed;
            if (this.cameraX > this.camMinX) {
                this.cameraX = this.camMinX;
            }
        }
        if (this.cameraX > this.camMinX) {
            this.cameraX -= this.cameraSpeed;
            if (this.cameraX < this.camMinX) {
                this.cameraX = this.camMinX;
            }
        }
        if (this.cameraY < this.camMinY) {
            this.cameraY += this.cameraSpeed;
            if (this.cameraY > this.camMinY) {
                this.cameraY = this.camMinY;
            }
        }
        if (this.cameraY > this.camMinY) {
            this.cameraY -= this.cameraSpeed;
            if (this.cameraY < this.camMinY) {
                this.cameraY = this.camMinY;
            }
        }
        if (this.cameraInit || !this.cameraFollow) {
            this.cameraX = this.camMinX;
            this.cameraY = this.camMinY;
            this.cameraInit = false;
        }
        clampCamera(this.cameraX, this.cameraY);
    }

    /**
     * Each frame updates the map, handles input, raises event 3 and then updates actors from the
     * highest index down. A second pass gives actors with flag 524288 another move followed by
     * blockHero.
     */
    public void updateActors() {
        if (this.map != null) {
            this.map.update();
        }
        handleInput();
        runPreUpdate();
        for (int i = this.actorCount - 1; i >= 0; i--) {
            // An actor update may change the scene. Once GameData.currentScene is null, the rest of
            // the loop is abandoned.
            if (GameData.currentScene == null) {
                return;
            }
            Actor actor = this.actors[i];
            if (actor.alive) {
                actor.move();
                actor.dispatchStep();
                actor.advanceFrame();
            }
        }
        // After all others have updated, actors with flag 524288 get a second move followed by
        // blockHero.
        for (int i2 = this.actorCount - 1; i2 >= 0; i2--) {
            Actor actor2 = this.actors[i2];
            if ((actor2.flags & 524288) != 0 && actor2.alive) {
                actor2.move();
                actor2.blockHero();
            }
        }
    }

    /**
     * Advances only the map and the animations of live actors. The blocking waits use this so that
     * nothing else moves.
     */
    public void updateAnimations() {
        if (this.map != null) {
            this.map.update();
        }
        for (int i = this.actorCount - 1; i >= 0; i--) {
            Actor actor = this.actors[i];
            if (actor.alive) {
                actor.advanceFrame();
            }
        }
    }

    /**
     * Collects the live actors, then insertion-sorts the active, on-screen ones by y into
     * drawOrder. Because the scan stops at the first actor with y at or above the new one, actors
     * with equal y keep their index order.
     */
    public void sortActors() {
        this.visibleCount = 0;
        for (int i = 0; i < this.actorCount; i++) {
            Actor actor = this.actors[i];
            if (actor != null) {
                if (actor.alive) {
                    this.visibleActors[this.visibleCount] = actor;
                    this.visibleCount++;
                } else if (actor.onScreen && actor.alive) {
                    this.visibleActors[this.visibleCount] = actor;
                    this.visibleCount++;
                }
            }
        }
        this.drawCount = 0;
        // Insertion sort by y so that lower actors are drawn on top.
        for (int i2 = 0; i2 < this.visibleCount; i2++) {
            Actor actor2 = this.visibleActors[i2];
            if (actor2.onScreen && actor2.active) {
                int k = 0;
                while (k < this.drawCount && this.drawOrder[k].y < actor2.y) {
                    k++;
                }
                for (int j = this.drawCount; j > k; j--) {
                    this.drawOrder[j] = this.drawOrder[j - 1];
                }
                this.drawOrder[k] = actor2;
                this.drawCount++;
            }
        }
    }

    /**
     * Saves the current script and position. Each push must be paired with popScriptState;
     * runEvents and runSequence do this around their runs.
     */
    public void pushScriptState() {
        this.scriptStack[this.stackDepth] = this.script;
        this.scriptPosStack[this.stackDepth] = this.scriptPos;
        this.stackDepth = (byte) (this.stackDepth + 1);
    }

    /**
     * Restores the most recently saved script and position.
     */
    public void popScriptState() {
        this.stackDepth = (byte) (this.stackDepth - 1);
        this.script = this.scriptStack[this.stackDepth];
        this.scriptPos = this.scriptPosStack[this.stackDepth];
    }

    /**
     * A block is a condition, an op count, then each op as a length word followed by the opcode
     * and its operands. The block stops early once blockStopped turns true, which op 37 does.
     */
    public void runScriptBlock() {
        if (!evalCondition()) {
            return;
        }
        int count = readInt();
        // The loop runs only while blockStopped is false. runEvents clears it before each block,
        // so op 37 ends only the block it appears in.
        for (int i = 0; i < count && !this.blockStopped; i++) {
            this.scriptPos++;
            executeOp(this.script[this.scriptPos++]);
        }
    }

    /**
     * Reads one condition tree from the script. Type 0 compares two values with operator 0 (==), 1
     * (!=), 2 (<), 3 (>), 4 (<=) or 5 (>=), and any other operator is false. Type 1 is true only
     * when every child is true, and any other type is true when at least one child is.
     */
    public boolean evalCondition() {
        int type = readInt();
        boolean result = true;
        if (type == 0) {
            int left = readValue();
            int op = readInt();
            int right = readValue();
            switch (op) {
                case 0:
                    if (left != right) {
                        result = false;
                    }
                    break;
                case 1:
                    if (left == right) {
                        result = false;
                    }
                    break;
                case 2:
                    if (left >= right) {
                        result = false;
                    }
                    break;
                case 3:
                    if (left <= right) {
                        result = false;
                    }
                    break;
                case 4:
                    if (left > right) {
                        result = false;
                    }
                    break;
                case 5:
                    if (left < right) {
                        result = false;
                    }
                    break;
                default:
                    result = false;
                    break;
            }
        } else if (type == 1) {
            int count = readInt();
            // Every child is evaluated, with no early exit, because each child must consume its
            // own words. An empty list is true here and false in the other branch.
            for (int i = 0; i < count; i++) {
                if (!evalCondition()) {
                    result = false;
                }
            }
        } else {
            boolean anyTrue = false;
            int res2 = readInt();
            for (int j = 0; j < res2; j++) {
                if (evalCondition()) {
                    anyTrue = true;
                }
            }
            result = anyTrue;
        }
        return result;
    }

    public int readInt() {
        return this.script[this.scriptPos++];
    }

    /**
     * Reads two words: the type first, then the value.
     */
    public int readValue() {
        return resolveValue(readInt(), readInt());
    }

    /**
     * Drops a destination's type word and returns its index.
     */
    public int readSecondInt() {
        readInt();
        return readInt();
    }

    /**
     * Returns null for an index outside actors.
     */
    public Actor readActor() {
        int actorIdx = readValue();
        return (actorIdx < 0 || actorIdx >= this.actors.length) ? null : this.actors[actorIdx];
    }

    /**
     * Steps over one op list without running it: a leading word, the op count, then for each op
     * its length in bytes, skipped as that many / 2 words.
     */
    public void skipBlock() {
        readInt();
        int blockCount = readInt();
        for (int i = 0; i < blockCount; i++) {
            skipWords(readInt() >> 1);
        }
    }

    /**
     * Always true with the master key; otherwise the outcome of GameData.purchase(13).
     */
    public boolean canRun() {
        return GameData.masterKey ? true : GameData.purchase(13);
    }

    /**
     * Passes when GameData.flying is set, or when purchase(3) returns true. Otherwise it shows a
     * message and fails.
     */
    public boolean checkTerrain() {
        if (!GameData.flying && !GameData.purchase(3)) {
            GameMenus.showMessage("脚踏实地也很好", 20, this);
            return false;
        }
        return true;
    }

    /**
     * Loads resources with progress 95 to 100, raises event 0, then computes the target arrow.
     */
    public void initScene() {
        GameMenus.drawAndPause(95);
        loadResources(true);
        GameMenus.drawAndPause(100);
        runEvents(0);
        updateTarget();
    }

    /**
     * Draws one frame, stops the music, raises event 1, grants pending rewards and only then shows
     * the scene name.
     */
    public void startScene() {
        GameView view = GameData.view;
        o g = view.getGraphics();
        render(g);
        view.flush();
        MathUtil.stopMusic();
        runEvents(1);
        applyRewards(g);
        this.showName = true;
    }

    public void endScene() {
        runEvents(2);
    }

    /**
     * Key bit 4096 opens the scene menu and 8192 opens list menu 0, after which both key stores
     * are reset so the press is not handled again. Confirm raises event 8.
     */
    public void handleInput() {
        pendingCommand = -1;
        if (GameView.isKeyPressed(4096)) {
            GameMenus.runSceneMenu();
            GameData.view.resetKeys();
            GameView.resetKeys();
        } else if (GameView.isKeyPressed(8192)) {
            GameMenus.runListMenu(0);
            GameData.view.resetKeys();
            GameView.resetKeys();
        }
        if (GameView.isConfirmPressed()) {
            runEvents(8);
        }
    }

    public void runPreUpdate() {
        runEvents(3);
    }

    /**
     * Rebuilds the walking chain from the current party order. Every hero slot is first unlinked
     * and killed. The first mate with a slot becomes heroActor and the camera focus. Up to two
     * later mates follow, each behind the previous one, but only if their hero has row 0 and
     * deployed set; others stay dead.
     */
    public void refreshActors() {
        short[] actorOrder = new short[GameData.party.mateCount];
        Hero[] heroList = GameData.party.getMates();
        for (int i = 0; i < actorOrder.length; i++) {
            actorOrder[i] = heroList[i].unitType;
        }
        for (int i2 = 0; i2 < this.heroSlots.length; i2++) {
            if (this.heroSlots[i2] != null) {
                this.heroSlots[i2].follow(null);
                this.heroSlots[i2].alive = false;
            }
        }
        int count = 0;
        Actor lastActor = null;
        for (int i3 = 0; i3 < actorOrder.length; i3++) {
            if (this.heroSlots[actorOrder[i3]] != null) {
                // The first party member leads. Up to two more follow, each following the one
                // before. A follower needs row 0 and deployed set.
                if (i3 == 0) {
                    this.heroActor = this.heroSlots[actorOrder[i3]];
                    this.heroActor.followTarget = null;
                    this.focusActor = this.heroActor;
                    lastActor = this.heroActor;
                    count = 1;
                } else if (count < 3) {
                    Hero h = GameData.heroes[actorOrder[i3]];
                    if (h.row != 0 || !h.deployed) {
                        continue;
                    }
                    this.heroSlots[actorOrder[i3]].follow(lastActor);
                    lastActor = this.heroSlots[actorOrder[i3]];
                    count++;
                }
                lastActor.alive = true;
            }
        }
    }

    /**
     * Layer 2 places the sigh actor on the third actor layer.
     */
    public void createSighActor() {
        this.sighActor = new Actor("a_sigh", 0, true);
        this.sighActor.layer = 2;
    }

    public void releaseSighActor() {
        if (this.sighActor != null) {
            this.sighActor.dispose();
            this.sighActor = null;
        }
    }

    /**
     * The order matters: the camera moves before sorting and drawing, and overlays, letterbox and
     * labels go on top of the map. Nothing is drawn once running is false.
     */
    public void render(o g) {
        if (this.running) {
            updateCamera();
            sortActors();
            drawMap(g);
            drawOverlays(g);
            drawLetterbox(g);
            drawLabels(g);
        }
    }

    /**
     * With flat layers, the whole map is drawn in one pass and the actor layers go on top, with
     * drawLayer adding higher scenery over each actor. Otherwise each map layer is drawn in turn,
     * followed by the actor layers mapped to it in layerOrder. With an empty layerOrder, all
     * actors are drawn as layer 0. The clip is reset to 360 by 360 afterwards.
     */
    public void drawMap(o g) {
        if (this.map.flatLayers) {
            this.map.drawLayers(g, 0, this.map.layerCount - 1);
            if (this.layerOrder.length == 0) {
                drawLayer(g, 0);
            }
            for (int i = 0; i < this.layerOrder.length; i++) {
                drawLayer(g, i);
            }
        } else {
            for (int i = 0; i < this.map.layerCount; i++) {
                this.map.drawLayer(g, i);
                for (int ln = 0; ln < this.layerOrder.length; ln++) {
                    if (this.layerOrder[ln] == i) {
                        drawLayer(g, ln);
                    }
                }
            }
            if (this.layerOrder.length == 0) {
                drawLayer(g, 0);
            }
        }
        this.map.drawTop(g);
        GameView.setClip(g, 0, 0, 360, 360);
    }

    /**
     * Draws equal black bars wipeAmount pixels tall at the top and bottom of the screen.
     */
    public void drawLetterbox(o g) {
        if (this.wipeAmount > 0) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.wipeAmount);
            g.fillRect(0, this.screenHeight - this.wipeAmount, this.screenWidth, this.wipeAmount);
        }
    }

    /**
     * Flag bit 0 paints the screen black beneath the HUD. Bits 5 or 6 add a translucent
     * full-screen fill, picking one of two colour values by bit 6, but only when effects are
     * enabled and the translucent option is above 0.
     */
    public void drawOverlays(o g) {
        if ((this.flags & 1) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        if ((this.flags & 256) != 0) {
            Painter.drawWeather(g);
        }
        Painter.drawHud(g);
        if ((this.flags & 32) != 0 || (this.flags & 64) != 0) {
            if (GameView.effectsEnabled && GameMenus.getIntSetting(GameMenus.OPTION_TRANSLUCENT) > 0) {
                Painter.fillTranslucent(g, (this.flags & 64) != 0 ? -855638272 : -872415232, 0, 0, this.screenWidth, this.screenHeight, false);
            }
        }
    }

    /**
     * Grows the letterbox bars by 2 pixels per frame up to screenHeight / 6, which is 60 on a
     * 360-pixel screen and takes 30 frames. When flag bit 0 is set, they jump to full height
     * without drawing.
     */
    public void fadeIn(o g) {
        this.wipeAmount = 0;
        if ((this.flags & 1) != 0) {
            this.wipeAmount = this.screenHeight / 6;
            return;
        }
        while (this.wipeAmount < this.screenHeight / 6) {
            this.wipeAmount += 2;
            if (this.wipeAmount > this.screenHeight / 6) {
                this.wipeAmount = this.screenHeight / 6;
            }
            render(g);
            GameData.view.flush();
            GameData.sleep(GameData.FRAME_MS);
        }
    }
}
