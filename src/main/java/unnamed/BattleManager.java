/*
 * Runs one turn-based battle from setup to teardown and holds the camera and caption state the
 * battle scene reads. startBattle stores the flags and turn limit in statics, builds an EnemyTeam,
 * merges both sides' members into allUnits, loads their sprites and places each side with its slot
 * table. It then runs the intro, the turn loop and endBattle in that order. The loop alternates
 * advanceTurn on the party and enemy formations until the static battleResult turns nonzero,
 * either from the turn limit or from checkBattleOver, which cleanupAfterRound calls. endBattle
 * applies result counters and messages, then releases units, sprites and both sides; the pan
 * helpers move the static camera one step per frame through setCamera.
 */
package unnamed;

import java.util.Hashtable;

public class BattleManager {
   /**
    * Set to GameData.party in startBattle; endBattle casts it to Party on a win, so it must hold
    * one.
    */
   public Formation playerSide;
   /**
    * The EnemyTeam built for the requested enemy id; null before startBattle and after endBattle.
    */
   public Formation enemySide;
   /**
    * Party members first, then enemy members, as buildUnitList fills it. sortUnitsByY reorders it
    * in place, so after drawing, an index no longer tells which side a unit is on.
    */
   public BattleUnit[] allUnits;
   /**
    * Created from the f_helm sprite in loadUnitSprites; disposed and set to null in endBattle.
    */
   public Actor directionCursor;
   public Hashtable pendingEffects;
   /**
    * Static camera offset shared by every battle; setCamera with clamping limits x to
    * CAMERA_MIN_X..CAMERA_MAX_X and forces y to 0.
    */
   public static int cameraX = 0;
   public static int cameraY = 0;
   /**
    * 0 while a battle runs, otherwise one of the RESULT_ codes. runBattleIntro resets it to 0,
    * runBattleLoop stops on the first pass that leaves it nonzero, and startBattle returns it.
    */
   public static int battleResult = 0;
   /**
    * Graphics taken from GameData.graphics when the manager is built; used for the scene, HUD and
    * unit drawing.
    */
   private com.a.a.e.o renderer;
   public int battleSpeed;
   // slot position (slotPosition) of the enemy last targeted; the target cursor starts there
   public int lastTarget;
   public static BattleManager currentBattle;
   /**
    * Bits tested here: 2 becomes the party's second advanceTurn argument (the enemy always gets
    * true), 4 blocks the pre-fight flee, 16 and 32 start the enemy and party turn timers, 64 or
    * 1024 make endBattle call refreshMembers, and 128 makes reaching turnLimit a win.
    */
   public static int battleFlags;
   /**
    * Used both as the party turn count that wins under flag 128 and as the starting turnTimer
    * under flags 16 and 32.
    */
   public static int turnLimit;
   public static int turnSpeed = 1;
   public static int turnDelay = 0;
   /**
    * Reset to false by runBattleIntro; while true, a win against team 84 gives no achievement.
    */
   public static boolean noRewardFlag = false;
   public static String caption;
   public static final int FLAG_FIRST = 1;
   public static final int FLAG_SECOND = 2;
   public static final int FLAG_THIRD = 4;
   /**
    * Math.min(0, 60) and Math.max(0, -60) both give 0, so the horizontal clamp range is the single
    * value 0, like the vertical range in setCamera and panCamera.
    */
   public static final int CAMERA_MIN_X = Math.min(0, 60);
   public static final int CAMERA_MAX_X = Math.max(0, -60);
   public static final int FULL_CIRCLE_DEG_A = 360;
   public static final int FULL_CIRCLE_DEG_B = 360;
   public static final int THREE_QUARTER_DEG_A = 240;
   public static final int THREE_QUARTER_DEG_B = 240;
   public static final int SIXTY_DEG = 60;
   public static final int THREE_HUNDRED_DEG = 300;
   public static final int ONE_TWENTY_DEG = 120;
   public static final int ZERO_A = 0;
   public static final int ZERO_B = 0;
   public static final int SIXTEEN = 16;
   public static final int THIRTY_TWO = 32;
   /**
    * Overwritten by each startBattle call; startBattleWithDefaults passes false.
    */
   public boolean enemyMayFlee = true;
   /**
    * Three two-value slot entries passed to the party's init; slotPositionsB has five and goes to
    * the enemy side's init.
    */
   public static final int[][] slotPositionsA = {{67, 64}, {85, 88}, {85, 40}};
   public static final int[][] slotPositionsB = {{15, 40}, {15, 64}, {15, 88}, {33, 48}, {33, 80}};
   public static final int PHASE_0 = 0;
   public static final int RESULT_WIN = 1;
   public static final int RESULT_LOSS = 2;
   public static final int RESULT_ESCAPED = 3;
   public static final int RESULT_ENEMY_FLED = 4;
   public static final int FLAG_8 = 8;
   public static final int FLAG_16 = 16;
   public static final int FLAG_32 = 32;
   public static final int FLAG_64 = 64;
   public static final int FLAG_128 = 128;
   public static final int FLAG_256 = 256;
   public static final int FLAG_512 = 512;
   public static final int FLAG_1024 = 1024;
   public static final int FLAG_2048 = 2048;
   public static final int FORTY = 40;
   public static final int FIFTEEN = 15;
   public static final int NEG_FIFTEEN = -15;
   private static final int EIGHTEEN = 18;
   private static final int TWENTY_FOUR = 24;

   /**
    * Registers itself as currentBattle at once, so building a new manager replaces any earlier one
    * there.
    */
   public BattleManager() {
      this.renderer = GameData.graphics;
      this.battleSpeed = 1;
      currentBattle = this;
   }

   // pans the camera toward the unit, moving by the given step each frame
   public static void scrollUnit(BattleUnit unit, int step) {
      // Party units aim 88 left of their sprite x, enemy units 272 left (x + 88 - 360); an enemy
      // at x 300 aims at 28 before panCamera clamps it. The same step drives both axes.
      panCamera(unit.onPlayerSide ? unit.bodySprite.x - 88 : unit.bodySprite.x + 88 - 360, step, unit.bodySprite.y, step);
   }

   public static void showCaption(String text) {
      // Compares references, not contents. An equal string held in a different object still counts
      // as a change. Passing null also counts as a change when a caption is set.
      if (caption != text) {
         caption = text;
         Painter.redrawCaption(GameData.graphics);
      }
   }

   /**
    * Members are reset first, the result is reported, then units, sprites and both sides are
    * released. Afterwards allUnits, playerSide, enemySide and directionCursor stay null until the
    * next startBattle.
    */
   private void endBattle(int result) {
      MathUtil.playPresetMusic(2);
      GameData.battleCount++;
      // Copied now because playerSide is set to null further down.
      GameData.lastTurnCount = this.playerSide.turnCount;

      int j;
      BattleUnit unit;
      for(j = 0; j < this.playerSide.members.length; ++j) {
         unit = this.playerSide.members[j];
         // Summons, statuses and the effect head and tail indexes of each party member are cleared
         // so nothing carries into the next battle.
         unit.summonedUnits = null;
         unit.clearStatus();
         unit.effectTail = unit.effectHead = 0;
      }

      GameMenus.repeatFrames(6);
      switch(result) {
      case RESULT_WIN:
         MathUtil.playPresetMusic(2);
         ((Party)this.playerSide).settleBattle();
         GameData.winCount++;
         // teamId here is the value read from the team record in loadTeamData, not the id the team
         // was built with.
         if (!noRewardFlag && this.enemySide.teamId == 84) {
            GameData.achievementCount++;
            GameMenus.showInfo("恭喜您获得成就|完胜高老大");
         }
         break;
      case RESULT_LOSS:
         GameMenus.showToast("我方战败", 10);
         break;
      case RESULT_ESCAPED:
         GameData.escapeCount++;
         GameMenus.showToast("我方逃跑", 10);
         break;
      case RESULT_ENEMY_FLED:
         GameMenus.showToast("敌人逃跑", 10);
         break;
      }

      if ((battleFlags & FLAG_64) != 0 || (battleFlags & FLAG_1024) != 0) {
         this.playerSide.refreshMembers();
      } else if ((battleFlags & FLAG_64) != 0 && !GameData.currentScene.rewardClaimed) {
         GameData.currentScene.rewardClaimed = true;
      }

      MathUtil.playPresetMusic(0);
      MathUtil.clear(this.allUnits);
      this.directionCursor.dispose();
      this.directionCursor = null;
      this.allUnits = null;
      // releaseMembers runs on both sides before the fields are nulled, since nothing here can
      // reach them afterwards.
      this.playerSide.releaseMembers();
      this.enemySide.releaseMembers();
      this.playerSide = null;
      this.enemySide = null;
      MathUtil.playPresetMusic(2);
      currentBattle = null;
      GameView.resetKeys();
   }

   /**
    * With clamp set, x is held in CAMERA_MIN_X..CAMERA_MAX_X and y is forced to 0; without it, the
    * values are stored as given.
    */
   public static void setCamera(int x, int y, boolean clamp) {
      if (clamp) {
         x = MathUtil.clamp(x, CAMERA_MIN_X, CAMERA_MAX_X);
         y = MathUtil.clamp(y, 0, 0);
      }

      cameraX = x;
      cameraY = y;
   }

   /**
    * Sprites are cached by path plus spriteIndex, so units that share art share one Sprite object.
    * A load that throws leaves the unit's sprite unset and caches nothing, so the next unit with
    * that key tries again. Each unit gets its own copies of the effect, tip and debuff templates.
    */
   private void loadUnitSprites() {
      this.directionCursor = new Actor("f_helm", 0, true);
      Actor effectTemplate = new Actor("f_effect", 0, true);
      Actor tipTemplate = new Actor("f_tip", 0, true);
      Actor debuffTemplate = new Actor("f_debuff", 0, true);
      Hashtable spriteCache = new Hashtable();

      for(int i = 0; i < this.allUnits.length; ++i) {
         GameMenus.drawAndPause(i + 60);
         BattleUnit unit = this.allUnits[i];
         unit.bodySprite = new Actor();
         String key = unit.path + unit.spriteIndex;
         if (spriteCache.containsKey(key)) {
            unit.bodySprite.sprite = (Sprite)spriteCache.get(key);
         } else {
            try {
               unit.bodySprite.sprite = new Sprite(unit.path, unit.spriteIndex, true);
               spriteCache.put(key, unit.bodySprite.sprite);
            } catch (Exception e) {
               ;
            }
         }

         unit.spriteWidth = (short)unit.bodySprite.getFrameWidth();
         unit.spriteHeight = (short)unit.bodySprite.getFrameHeight();
         unit.bodyEffectSprite = effectTemplate.copy();
         unit.speechSprite = tipTemplate.copy();
         unit.statusSprite = debuffTemplate.copy();
      }

   }

   /**
    * Either decides a pre-fight flee or runs turns until battleResult is nonzero. The flee needs
    * the party's average level above the enemy's by more than 10, flag 4 clear, enemyMayFlee and a
    * random roll below the gap minus 10: at averages 40 and 20 the threshold is 40 - 20 - 10 = 10.
    */
   private void runBattleLoop() {
      // a much stronger party may make the enemy flee before the fight starts
      if (this.enemySide.averageLevel + 10 < this.playerSide.averageLevel && (battleFlags & 4) == 0 && this.enemyMayFlee && MathUtil.randomInt(99) < this.playerSide.averageLevel - this.enemySide.averageLevel - 10) {
         battleResult = RESULT_ENEMY_FLED;
      } else {
         boolean autoParty = (battleFlags & 2) != 0;
         boolean running = true;

         while(running) {
            this.playerSide.advanceTurn(this.enemySide, autoParty);
            // Checked right after the party's turn, so reaching turnLimit under flag 128 stops the
            // enemy from acting that pass; the enemy also skips its turn whenever the party's turn
            // already set a result.
            if ((battleFlags & 128) != 0 && this.playerSide.turnCount >= turnLimit) {
               battleResult = RESULT_WIN;
            } else if (battleResult == 0) {
               this.enemySide.advanceTurn(this.playerSide, true);
            }

            if (battleResult != 0) {
               System.err.println("战斗完毕 " + battleResult);
               running = false;
            } else {
               // Scene and HUD are drawn only while the battle goes on, one frame per pass.
               Painter.drawScene(this.renderer);
               Painter.drawHud(this.renderer);
               GameMenus.flushAndPause();
            }
         }

      }
   }

   /**
    * Checks run in this order, so a wiped party is a loss even if the enemy is wiped too, and
    * either wipe outranks a locked side. When nothing matches, battleResult keeps its value.
    */
   private void checkBattleOver() {
      if (this.playerSide.countAlive() <= 0) {
         battleResult = RESULT_LOSS;
      } else if (this.enemySide.countAlive() <= 0) {
         battleResult = RESULT_WIN;
      } else if (this.playerSide.locked) {
         battleResult = RESULT_ESCAPED;
      } else if (this.enemySide.locked) {
         battleResult = RESULT_ENEMY_FLED;
      }

   }

   /**
    * Blocks until the camera reaches the clamped target, drawing one frame per step. Each step
    * takes the sign of its direction; once the remaining distance on an axis is below its step,
    * the camera snaps to the target on both axes. With step 8 and distance 20 it moves 8, 8, then
    * snaps the last 4; a step of 0 ends at once.
    */
   public static void panCamera(int x, int stepX, int y, int stepY) {
      int targetX = MathUtil.clamp(x, CAMERA_MIN_X, CAMERA_MAX_X);
      int targetY = MathUtil.clamp(y, 0, 0);
      if (cameraX == targetX) {
         stepX = 0;
      } else if (cameraX > targetX) {
         stepX = -stepX;
      }

      if (cameraY == targetY) {
         stepY = 0;
      } else if (cameraY > targetY) {
         stepY = -stepY;
      }

      boolean moving = true;

      while(moving) {
         if (Math.abs(cameraX - targetX) < Math.abs(stepX)) {
            moveCameraTo(targetX, targetY);
            stepX = 0;
         }

         if (Math.abs(cameraY - targetY) < Math.abs(stepY)) {
            moveCameraTo(targetX, targetY);
            stepY = 0;
         }

         if (stepX != 0 || stepY != 0) {
            moveCameraBy(stepX, stepY);
            GameMenus.repeatFrames(1);
         } else {
            moving = false;
         }
      }

   }

   public static void moveCameraTo(int x, int y) {
      setCamera(x, y, true);
   }

   /**
    * Relative move; the result is clamped like any setCamera call with clamping.
    */
   public static void moveCameraBy(int dx, int dy) {
      moveCameraTo(cameraX + dx, cameraY + dy);
   }

   /**
    * Returns the final RESULT_ code. Order matters: loadTeamData creates the enemy members before
    * buildUnitList reads them, sprites load before the sides are placed, and runBattleIntro resets
    * battleResult before the loop reads it. Flags and turnLimit stay in the statics after the
    * call.
    */
   public int startBattle(int enemyId, int flags, int turnLimit, String title, int titleX, int titleY, String subtitle, boolean enemyMayFlee) {
      this.enemyMayFlee = enemyMayFlee;
      battleFlags = flags;
      BattleManager.turnLimit = turnLimit;
      GameMenus.drawAndPause(7);
      GameData.currentScene.stopAll();
      GameData.sleep(200);
      GameMenus.drawAndPause(8);
      GameMenus.drawAndPause(10);
      Painter.beginPaint();
      GameMenus.drawAndPause(20);
      EnemyTeam enemyTeam = new EnemyTeam(enemyId);
      GameMenus.drawAndPause(30);
      enemyTeam.loadTeamData();
      GameMenus.drawAndPause(40);
      GameData.party.refreshRow((byte)-1);
      this.playerSide = GameData.party;
      this.enemySide = enemyTeam;
      GameMenus.drawAndPause(50);
      this.buildUnitList();
      this.loadUnitSprites();
      GameMenus.drawAndPause(80);
      // Each side is given its slot table and the opposing side.
      this.enemySide.init(slotPositionsB, this.playerSide);
      this.playerSide.init(slotPositionsA, enemyTeam);
      GameMenus.drawAndPause(100);
      this.runBattleIntro(title, titleX, titleY, subtitle);
      this.runBattleLoop();
      this.endBattle(battleResult);
      Painter.endPaint();
      GameData.currentScene.loadResources(false);
      return battleResult;
   }

   /**
    * Skill use counts are sized to each unit's skillIds and statuses cleared. The dialog shows
    * only for a non-null, non-empty subtitle; the title may be null.
    */
   public void runBattleIntro(String title, int titleX, int titleY, String subtitle) {
      GameMenus.repeatFrames(3);
      noRewardFlag = false;

      for(int i = 0; i < this.allUnits.length; ++i) {
         this.allUnits[i].skillUseCounts = new short[this.allUnits[i].skillIds.length];
         this.allUnits[i].clearStatus();
      }

      // Must be 0 before runBattleLoop, which stops on any nonzero value.
      battleResult = 0;
      if ((battleFlags & FLAG_32) != 0) {
         this.playerSide.turnTimer = turnLimit;
      }

      if ((battleFlags & FLAG_16) != 0) {
         this.enemySide.turnTimer = turnLimit;
      }

      if (subtitle != null && subtitle.length() != 0) {
         showCaption(null);
         GameData.currentScene.showDialog(-1, -1, title, subtitle);
         MathUtil.playPresetMusic(2);
         GameView.resetKeys();
         GameMenus.repeatFrames(1);
      }

   }

   /**
    * slot advances across both loops, so enemy units follow the party in one array sized to both
    * member counts.
    */
   public void buildUnitList() {
      this.allUnits = new BattleUnit[this.playerSide.members.length + this.enemySide.members.length];
      int slot = 0;

      int i;
      for(i = 0; i < this.playerSide.members.length; ++slot) {
         this.allUnits[slot] = this.playerSide.members[i];
         ++i;
      }

      for(i = 0; i < this.enemySide.members.length; ++slot) {
         this.allUnits[slot] = this.enemySide.members[i];
         // Enemy units whose unitType passes MathUtil.hasFlag against GameData.protectedMask get
         // flipFlag set.
         if (MathUtil.hasFlag(this.enemySide.members[i].unitType, GameData.protectedMask)) {
            this.enemySide.members[i].flipFlag = true;
         }

         ++i;
      }

   }

   /**
    * Bubble sort by sprite y, ascending, stopping early after a pass with no swap; units are then
    * drawn in that order, so those with larger y are drawn last. Y values 80, 40, 64 end as 40,
    * 64, 80, and equal y keeps the old order because only a strict > swaps.
    */
   public void sortUnitsByY() {
      boolean swapped = true;

      for(int pass = 0; swapped && pass < this.allUnits.length - 1; ++pass) {
         swapped = false;

         for(int j = 0; j < this.allUnits.length - 1 - pass; ++j) {
            if (this.allUnits[j].bodySprite.y > this.allUnits[j + 1].bodySprite.y) {
               BattleUnit tmp = this.allUnits[j];
               this.allUnits[j] = this.allUnits[j + 1];
               this.allUnits[j + 1] = tmp;
               swapped = true;
            }
         }
      }

      for(int i = 0; i < this.allUnits.length; ++i) {
         this.allUnits[i].drawUnit(this.renderer);
      }

   }

   /**
    * Only living units are shown, set to animation 0 and moved back to posX and posY; dead units
    * keep their current state.
    */
   public void resetUnitPositions() {
      for(int i = 0; i < this.allUnits.length; ++i) {
         if (this.allUnits[i].alive) {
            this.allUnits[i].bodySprite.active = true;
            this.allUnits[i].setAnimation(0);
            this.allUnits[i].bodySprite.x = this.allUnits[i].posX;
            this.allUnits[i].bodySprite.y = this.allUnits[i].posY;
         }
      }

   }

   /**
    * Sets living units to animation 0, then checks for a result and clears the caption.
    */
   public void cleanupAfterRound() {
      for(int i = 0; i < this.allUnits.length; ++i) {
         if (this.allUnits[i].alive) {
            this.allUnits[i].setAnimation(0);
         }
      }

      this.checkBattleOver();
      showCaption(null);
   }

   public int startBattleWithDefaults(int enemyId, int flags, int limit) {
      // With no title or subtitle, the intro dialogue is skipped. enemyMayFlee = false disables the
      // pre-fight enemy flee.
      return this.startBattle(enemyId, flags, limit, null, 0, 0, null, false);
   }
}
