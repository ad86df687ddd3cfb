/*
 * Manages one side of a battle: its members, their screen slots and its turn gauge. init turns a
 * percentage slot layout into screen positions, gives each member a slot chosen by team size,
 * places the units and stores their average level; members must be set beforehand. advanceTurn
 * fills the gauge by currentSpeed and, once it reaches 180, runs a round in which runAutoActions
 * lets units act phase by phase until the phases run out or a side is wiped out. releaseMembers
 * tears the side down.
 */
package unnamed;

import com.a.a.e.o;
import java.util.Vector;

public abstract class Formation {
  // Slot position of each member, indexed by member count - 1
  private static final byte[][] slotOrderCompact = { { 0 }, { 1, 2 }, { 0, 1, 2 } };
  private static final byte[][] slotOrderWide = { { 1 }, { 0, 2 }, { 0, 1, 2 }, { 0, 2, 3, 4 }, { 0, 1, 2, 3, 4 } };

  Formation opponent;
  public short teamId;
  public BattleUnit[] members;
  public short[] slotOrder;
  public boolean locked;
  /**
   * Maps each slot position to a member index, or -1 when the slot is empty.
   */
  public int[] slotIndexByPosition;
  public int[][] slotPositions;
  public int turnCount = 0;
  public int turnTimer = 0;
  public int baseSpeed = 0;
  /**
   * Amount added to turnTimer per advanceTurn call; it returns to baseSpeed when speedBoostTurns
   * runs out.
   */
  public int currentSpeed = 1;
  public int speedBoostTurns = 0;
  public int averageLevel = 0;

  public void init(int[][] slotLayout, Formation opponent) {
    this.opponent = opponent;
    this.slotIndexByPosition = new int[slotLayout.length];
    this.slotPositions = new int[slotLayout.length][2];

    for (int i = 0; i < this.slotIndexByPosition.length; ++i) {
      this.slotIndexByPosition[i] = -1;
      // Layout values scale by 2.4 from an origin of (70, 120); for example x 50 gives 50 * 240 /
      // 100 + 70 = 190.
      this.slotPositions[i][0] = slotLayout[i][0] * 240 / 100 + 60 + 10;

      if (this instanceof EnemyTeam && i > 2)
        this.slotPositions[i][1] = slotLayout[i][1] * 240 / 100 + 120 + 1;
      else
        this.slotPositions[i][1] = slotLayout[i][1] * 240 / 100 + 120;
    }

    this.currentSpeed = this.baseSpeed;
    this.locked = false;
    this.turnTimer = 0;
    this.turnCount = 0;
    // assignSlots must run before applyLayout, which places units from slotIndexByPosition; both
    // read members, which must hold no null entries.
    this.assignSlots();
    this.applyLayout();
    this.averageLevel = this.computeAverageLevel();
  }

  /**
   * Picks up to maxCount other members that pass canActWithFlags, leaving out Heroes in state 2
   * when skipSpecial is set. The result is a run of consecutive candidates from a random start;
   * with 5 candidates and maxCount 2 the start comes from MathUtil.randomRange(0, 3). With no
   * candidates the array is empty.
   */
  public BattleUnit[] selectTargets(int actionFlag, BattleUnit origin, int maxCount, boolean skipSpecial) {
    int available = 0;
    Vector vTargets = new Vector();

    for (int i = 0; i < this.members.length; ++i) {
      if (this.members[i] != origin &&
        this.members[i].canActWithFlags(actionFlag) &&
        (!skipSpecial || !(this.members[i] instanceof Hero) ||
         !((Hero)this.members[i]).hasState(2))) {
        ++available;
        vTargets.addElement(this.members[i]);
      }
    }

    int count = Math.min(maxCount, available);
    int start = MathUtil.randomRange(0, available - count);
    BattleUnit[] aTargets = new BattleUnit[count];

    for (int i = 0; i < aTargets.length; ++i) {
      aTargets[i] = (BattleUnit)vTargets.elementAt(start + i);
    }

    return aTargets;
  }

  public abstract BattleUnit pickUnit(int actionFlag);

  /**
   * Returns false for a unit already present. Otherwise a non-null unit takes the first empty or
   * dead slot, or is appended while the team is smaller than BattleManager.slotPositionsB; a null
   * unit only replaces the array with a copy and returns false.
   */
  public boolean addMember(BattleUnit m) {
    boolean added = false;

    for (int i = 0; i < this.members.length; ++i) {
      if (m == this.members[i]) {
        System.out.println(new StringBuffer().
          append("已经有这个人了 ").
          append(m).append(" at ").append(i).toString());
        return added;
      }

    }

    BattleUnit[] newMembers = new BattleUnit[this.members.length];

    for (int i = 0; i < this.members.length; ++i) {
      newMembers[i] = this.members[i];
    }

    this.members = newMembers;

    if (m != null) {
      for (int i = 0; i < this.members.length; ++i) {
        if (this.members[i] == null || !this.members[i].alive) {
          this.members[i] = m;
          added = true;
          break;
        }
      }

      if (!added && this.members.length < BattleManager.slotPositionsB.length) {
        newMembers = this.members;
        this.members = new BattleUnit[newMembers.length + 1];

        for (int i = 0; i < newMembers.length; ++i) {
          this.members[i] = newMembers[i];
        }

        this.members[newMembers.length] = m;
        added = true;
      }

      // flipFlag later makes applyLayout mirror this unit's body sprite.
      if (added && m instanceof SpecialSkill && this instanceof Party) {
        m.flipFlag = true;
      }
    }

    return added;
  }

  /**
   * Returns the first member, in array order, that has not acted and passes canActWithFlags, or
   * null.
   */
  public BattleUnit findAvailableUnit(int actionFlag) {
    BattleUnit result = null;

    for (int i = 0; i < this.members.length; ++i) {
      if (!this.members[i].actedFlag &&
        this.members[i].canActWithFlags(actionFlag)) {
        result = this.members[i];
        break;
      }
    }

    return result;
  }

  /**
   * Party uses the compact table and other teams the wide one, indexed by team size, so a Party
   * supports 1 to 3 members and other teams 1 to 5. For example two wide members sit at positions
   * 0 and 2.
   */
  public void assignSlots() {
    byte[] layout = (this instanceof Party ? slotOrderCompact : slotOrderWide)[this.members.length - 1];

    for (int i = 0; i < this.slotIndexByPosition.length; ++i) {
      this.slotIndexByPosition[i] = -1;
    }

    for (int i = 0; i < this.members.length; ++i) {
      byte pos = layout[i];
      this.slotIndexByPosition[pos] = i;
      // The unit keeps its slot position in slotPosition.
      this.members[i].slotPosition = pos;
    }
  }

  public void applyLayout() {
    for (int i = 0; i < this.slotIndexByPosition.length; ++i) {
      int memberIndex = this.slotIndexByPosition[i];

      if (memberIndex != -1) {
        BattleUnit unit = this.members[memberIndex];
        unit.ownTeam = this;
        unit.opposingTeam = this.opponent;
        unit.setAnimation(0);
        unit.bodySprite.x = this.slotPositions[i][0];
        unit.bodySprite.y = this.slotPositions[i][1];
        unit.posX = ((short)unit.bodySprite.x);
        unit.posY = ((short)unit.bodySprite.y);

        // Reads onPlayerSide from the previous layout before it is recomputed below, so these two
        // steps must stay in this order.
        if (unit.onPlayerSide && i > 2)
          --unit.posY;

        // Units with x below 180 count as the left side (onPlayerSide).
        unit.onPlayerSide = (unit.posX < 180);
        unit.speechSprite.x = unit.posX;
        unit.speechSprite.y = (unit.posY - unit.spriteHeight - 6);

        if (unit.flipFlag) {
          unit.bodySprite.flipX = true;
        }

        // Right-side units mirror their speech and body effect sprites.
        if (!unit.onPlayerSide) {
          unit.speechSprite.flipX = true;
          unit.bodyEffectSprite.flipX = true;
        }
      }
    }
  }

  /**
   * Returns true only when this call completes a round by reaching 180; at speed 12 that takes 15
   * calls.
   */
  public boolean advanceTurn(Formation otherSide, boolean auto) {
    boolean result = false;
    this.turnTimer += this.currentSpeed;

    if (this.turnTimer >= 180) {
      --this.speedBoostTurns;

      if (this.speedBoostTurns <= 0) {
        this.currentSpeed = this.baseSpeed;
      }

      // The timer is held at 180 while the seven flash steps below are drawn, then reset to 0.
      this.turnTimer = 180;
      int[] flashPattern = { 0, 1, 0, 1, 0, 1, 1 };

      for (int i = 0; i < flashPattern.length; ++i) {
        Painter.beginShake(GameData.graphics);
        Painter.endShake(GameData.graphics);
        GameMenus.flushAndPause();
      }

      // A locked team still advances its gauge and turn count, but its members neither end their
      // turn state nor act.
      if (!this.locked) {
        int i = 0;

        for (; i < this.members.length; ++i) {
          this.members[i].endTurnState();
        }

        this.runAutoActions(otherSide, auto);
        BattleManager.currentBattle.cleanupAfterRound();
      }

      this.turnTimer = 0;
      ++this.turnCount;
      result = true;
    }

    return result;
  }

  /**
   * Builds the same candidate pool as selectTargets, leaving out exclude, but hands the final
   * choice to GameMenus.selectTargets.
   */
  public BattleUnit[] getUnitsOnSide(int actionFlag, BattleUnit exclude, int maxCount, boolean skipSpecial) {
    Vector candidates = new Vector(5);
    int i = 0;

    for (; i < this.members.length; ++i) {
      if (this.members[i].canActWithFlags(actionFlag) &&
        this.members[i] != exclude &&
        (!skipSpecial || !(this.members[i] instanceof Hero) ||
         !((Hero)this.members[i]).hasState(2)))
      {
        candidates.addElement(this.members[i]);
      }
    }

    BattleUnit[] pool = new BattleUnit[candidates.size()];
    candidates.copyInto(pool);
    return GameMenus.selectTargets(exclude, pool, maxCount, true);
  }

  public int computeAverageLevel() {
    int total = 0;
    int i = 0;

    for (; i < this.members.length; ++i) {
      total += this.members[i].unitLevel;
    }

    // Integer average, for example levels 10, 11 and 13 give 34 / 3 = 11; an empty member array
    // would divide by zero.
    total /= this.members.length;
    return total;
  }

  public short countAlive() {
    int count = 0;
    int i = 0;

    for (; i < this.members.length; ++i) {
      if (this.members[i].alive) {
        ++count;
      }
    }

    return (short)count;
  }

  public void refreshMembers() {
    int i;
    // With members already released, resets the party mates instead.
    if (this.members == null) {
      for (i = 0; i < GameData.party.mateCount; ++i) {
        GameData.party.mates[i].resetForBattle();
      }
    } else {
      for (i = 0; i < this.members.length; ++i) {
        this.members[i].resetForBattle();
        this.members[i].bodyEffectSprite.setVisible(false);
        this.members[i].statusSprite.setVisible(false);
      }

    }
  }

  /**
   * Afterwards members and opponent are null. Only refreshMembers and retreatAll handle that.
   */
  public void releaseMembers() {
    for (int i = 0; i < this.members.length; ++i) {
      this.members[i].ownTeam = null;
      this.members[i].opposingTeam = null;
      this.members[i].bodySprite.dispose();
      this.members[i].bodyEffectSprite.dispose();
      this.members[i].speechSprite.dispose();
      this.members[i].statusSprite.dispose();
      this.members[i].bodySprite = null;
      this.members[i].bodyEffectSprite = null;
      this.members[i].speechSprite = null;
      this.members[i].statusSprite = null;
      this.members[i] = null;
    }

    this.members = null;
    this.opponent = null;
  }

  /**
   * Drives every living member's HP down by a huge amount, shows the amount changeHp returns as a
   * damage effect and calls onAttacked with a null attacker. Does nothing once members are
   * released.
   */
  public void retreatAll() {
    if (this.members != null) {
      for (int i = 0; i < this.members.length; ++i) {
        if (this.members[i].alive) {
          int dmg = this.members[i].changeHp(-999999999);
          this.members[i].pushDamageEffect(dmg, 3);
          this.members[i].onAttacked(null);
        }
      }
    }
  }

  public void paintMembers(o g) {
    for (int i = 0; i < this.members.length; ++i)
      this.members[i].drawUnit(g);
  }

  /**
   * Resets each member's turnCounter, then works through the action flags 22, 18 and 2 as phases.
   * A phase repeats while a unit is returned and ends only when none qualifies; from then on units
   * are chosen automatically.
   */
  public void runAutoActions(Formation otherSide, boolean auto) {
    int[] actionFlags = { 22, 18, 2 };

    for (int i = 0; i < this.members.length; ++i) {
      this.members[i].turnCounter = 0;
    }

    int i = 0;
    boolean done = false;

    while (!done && i < actionFlags.length) {
      int actionFlag = actionFlags[i];

      BattleUnit unit;
      if (auto)
        unit = this.findAvailableUnit(actionFlag);
      else {
        // pickUnit receives the action flag here.
        unit = this.pickUnit(actionFlag);
      }

      if (unit != null) {
        BattleManager.scrollUnit(unit, 16);
        unit.speechVisible = false;
        // Nudges the acting unit 4 pixels toward the middle (left side right, right side left) for
        // its turn and moves it back afterwards.
        int offset = unit.onPlayerSide ? 4 : -4;
        unit.setPosition(unit.bodySprite.x + offset, unit.bodySprite.y);
        int result = unit.takeTurn(auto);
        unit.setPosition(unit.bodySprite.x - offset, unit.bodySprite.y);

        // The round ends early when the team is locked and bit 4 of battleFlags is clear, or when
        // takeTurn returns 2.
        if (this.locked && (BattleManager.battleFlags & 4) == 0) {
          done = true;
        }

        if (2 == result) {
          done = true;
        }
      } else {
        ++i;
        auto = true;
      }

      // Stops as soon as either side has no living member.
      if (this.countAlive() == 0 || otherSide.countAlive() == 0) {
        break;
      }
    }
  }
}
