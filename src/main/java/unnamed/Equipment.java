/*
 * Holds the data of one item or skill record and draws it as an info panel. layout measures the
 * panel and formats the visible bonus stats into shared static tables, caching the result for the
 * last instance it laid out. draw lays out at 180 by 180, positions and clamps the panel from its
 * flag bits, then paints the title, rank row, optional owner, stat, effect and description rows
 * from those tables. clearCache empties the tables so the next layout rebuilds them, and
 * getDescription builds the description text with the lower-tier lines appended.
 */
package unnamed;

import com.a.a.e.o;

public class Equipment {
  public short pointCost = 0;
  public byte rank = 0;

  public int experience = 0;
  public boolean canEquip = true;
  public byte subRank = 0;
  public String name = null;
  public String description = null;
  public short durability = 0;
  public byte kind = 0;
  public byte tier = 0;
  public byte grade = 0;
  public byte slotKind = 0;
  public byte setId = 0;
  public byte refineLevel = 0;
  public short maxLife = 0;
  public short maxEssence = 0;
  public short minAttack = 0;
  public short maxAttack = 0;
  public short minDefense = 0;
  public short maxDefense = 0;
  public int price = 0;
  public boolean noDrop = false;
  public boolean broken = false;
  public byte socketCount = 0;
  public byte socketA = 0;
  public byte socketB = 0;
  public byte iconIndex = 0;
  public short weight = 0;
  public byte enchantA = 0;
  public byte setBonusIndex = 0;
  public boolean bound = false;
  public boolean tradable = false;
  public boolean stackable = false;
  public boolean unique = false;
  public byte qualityColor = 0;
  public boolean identified = false;
  public short[] lifeMods = null;
  public short[] essenceMods = null;
  public short[] attackMods = null;
  public short[] defenseMods = null;
  public short[] resistMods = null;

  public short lifeBonus = 0;
  public short essenceBonus = 0;
  public short speedBonus = 0;
  public short evadeBonus = 0;
  public short critBonus = 0;
  public short attackMinBonus = 0;
  public short defenseBonus = 0;
  public short resistBonus = 0;
  public byte effectPercent = 0;
  public byte effectValue = 0;
  public short attackBonusMin = 0;
  public short attackBonusMax = 0;
  public byte effectKind = 0;
  public short rageBonus = 0;
  public short rageGain = 0;
  public short rageLoss = 0;
  public short rageMax = 0;
  public byte gemLevel = 0;
  public byte gemSlotA = 0;
  public byte gemSlotB = 0;
  public byte gemSlotC = 0;
  public byte gemSlotD = 0;
  public byte craftLevel = 0;
  public byte craftSkill = 0;
  public byte craftCount = 0;
  public short repairCost = 0;
  public short reqLevel = 0;
  public short reqStrength = 0;
  public short reqAgility = 0;
  public short reqIntellect = 0;
  public int sellPrice = 0;
  public int buyPrice = 0;
  public int stackCount = 0;
  public int maxStack = 0;
  public int useCount = 0;
  public boolean flagA = false;
  public boolean flagB = false;
  public boolean flagC = false;
  public boolean flagD = false;
  public boolean flagE = false;
  public short[] fxListA = null;
  public short[] fxListB = null;
  public short[] fxListC = null;
  public short[] fxListD = null;
  // skill records: ids of the tiers of this skill group, and the prerequisite skill ids with
  // their 1-based levels (null when none)
  public short[] skillTiers = new short[0];
  public short[] requiredSkills = null;
  public short[] requiredLevels = null;
  public String lowerTierPower = null;
  public String lowerTierDesc = null;
  public byte rarity = 0;
  public byte mountType = 0;
  public byte spriteIndex = 0;
  public byte soundIndex = 0;
  public byte effectIndexA = 0;
  public byte effectIndexB = 0;
  public byte effectIndexC = 0;
  public byte effectIndexD = 0;
  public short cooldown = 0;
  public boolean cursed = false;
  public boolean hidden = false;
  public short[] extraMods = null;
  public short[] extraValues = null;
  public short[] extraFlags = null;
  public byte extraKindA = 0;
  public byte lifeBonusPercent = 0;
  public byte essenceBonusPercent = 0;
  public byte defensePercentA = 0;
  public byte defenseBonusPercent = 0;

  public static int panelWidth = 0;
  public static int panelHeight = 0;
  /**
   * Shared layout tables filled by layout and read by draw, one array per row holding one or two
   * stat columns. Their length is the row capacity, while statCount holds the rows actually
   * filled.
   */
  public static String[][] statNames;
  public static String[][] statValues;
  public static int[][] statColors;
  public static int statCount;
  /**
   * Instance whose results the tables hold; layout returns early for it, so changing its fields
   * leaves stale rows until clearCache runs.
   */
  public static Equipment lastLaidOut;

  /**
   * Sets the sizes to -1 and forgets lastLaidOut, so the next layout call rebuilds everything.
   */
  public static void clearCache()
  {
    MathUtil.clear(statNames);
    MathUtil.clear(statValues);
    statColors = null;
    panelHeight = -1;
    panelWidth = -1;
    statCount = -1;
    lastLaidOut = null;
  }

  /**
   * Draws the panel at (x, y) adjusted by flags: 0x1 centers it horizontally, 0x2 centers it
   * vertically in the 76 to 284 band, 0x10 starts it 5 pixels above y and 0x20 ends it 5 pixels
   * below y. height is passed on to the description wrapping.
   */
  public void draw(o g, int x, int y, int flags, int height) {
    this.layout(180, 180);

    int w = panelWidth + 10;
    int h = panelHeight + 10;

    // A 0x10 panel that would run past y 284 switches to 0x20 and moves up 30. Example:
    // panelHeight 100 and y 200 give 300 > 284, so y becomes 170, then 170 - 105 = 65, which the
    // clamp below raises to 76.
    if ((flags & 0x10) != 0 && panelHeight + y > 284) {
      flags = flags & 0xFFFFFFEF | 0x20;
      y -= 30;
    }

    if ((flags & 0x1) != 0)
      x = Painter.LEFT + (Painter.WIDTH - w) / 2;
    if ((flags & 0x2) != 0)
      y = 76 + (208 - h) / 2;
    else if ((flags & 0x10) != 0)
      y -= 5;
    else if ((flags & 0x20) != 0) {
      y -= panelHeight + 5;
    }
    int detailOff = 40;
    // Keeps the panel top between 76 and 284 - h.
    y = MathUtil.clamp(y, 76, 284 - h);
    // Color table indexed by the values in statColors; layout stores 5 for every stat.
    int[] iconFlags = { 16777215, 16777215, 16777215, 16777215, 16777215,
      16504998, 16777215, 16711935, 65280 };

    int titleY = y + 5;
    Painter.fillTranslucent(g, -870247424, x, y, w, h, true);

    int rowY = titleY;
    int rowH = GameView.fontHeight + 2;

    int[] qualityColors = { 16777215, 13103644, 1100305, 16716775, 16776960 };

    // qualityColor must be 0 to 4 to index qualityColors.
    g.setColor(qualityColors[this.qualityColor]);

    GameView view = GameData.view;
    GameView font = GameView.instance;
    font.drawString(g, this.name, x + w / 2, rowY + GameView.fontHeight / 2, GameView.ANCHOR_CENTER);

    rowY += rowH;
    g.setColor(16750848);
    // Rank 0, and rank 1 with sub-rank 1, get an icon and a prefixed level name shifted 12 pixels
    // right; other ranks show just the level name.
    if ((this.rank == 0) || ((this.rank == 1) && (this.subRank == 1)))
    {
      Painter.drawIcon(g, (byte)5, 0, this.iconIndex, x + 5, rowY + 1, (byte)0);
      view.drawString(g, new StringBuffer().append("级").append(ItemDatabase.levelNames[this.rank][this.subRank]).toString(), x + 5 + 12, rowY, 0);
    } else {
      view.drawString(g, ItemDatabase.levelNames[this.rank][this.subRank], x + 5, rowY, 0);
    }

    if (this.noDrop) {
      g.setColor(16711680);
      view.drawString(g, "不耗出手", x + detailOff, rowY, 0);
    }

    rowY += 14;

    // setBonusIndex is 1-based into GameData.heroes; 0 means no owner row.
    if (this.setBonusIndex != 0) {
      g.setColor(16711680);
      view.drawString(g, GameData.heroes[(this.setBonusIndex - 1)].name + "专属", x + 5, rowY, 0);
      rowY += 14;
    }

    // Only the first statCount rows are filled; each has one or two columns 50 pixels apart, the
    // value text 25 pixels right of its label.
    for (int r = 0; r < statCount; ++r) {
      for (int c = 0; c < statNames[r].length; ++c) {
        String name = statNames[r][c];
        if (name != null) {
          g.setColor(iconFlags[statColors[r][c]]);
          int cx = x + 5 + c * 50;
          view.drawString(g, name, cx, rowY, 0);

          Painter.drawNumberText(g, (byte)statColors[r][c], 0, statValues[r][c], cx + 20 + 5, rowY + 2, (byte)0);
        }
      }
      rowY += 14;
    }

    // effectKind must be 1 to 3 to index effectNames.
    if ((this.effectValue > 0) && (this.effectKind > 0)) {
      g.setColor(65535);
      String[] effectNames = { "定", "灼", "乱" };

      view.drawString(g, effectNames[(this.effectKind - 1)], x + 5, rowY, 0);

      // Example: effectValue 5 and effectPercent 20 print "5 20%".
      Painter.drawNumberText(g, (byte)5, 0, new StringBuffer().append(this.effectValue).append(" ").append(this.effectPercent).append('%').toString(), x + detailOff + 20, rowY + 1, (byte)0);

      rowY += 14;
    }

    // description must be non-null here and in layout, which both call length().
    if (this.description.length() > 0) {
      g.setColor(16776960);

      Painter.drawWrappedText(g, this.description, x + 5, rowY, panelWidth, GameView.lineSpacing, height);
    }
  }

  @Override
  public String toString()
  {
    return this.name;
  }

  /**
   * Appends each lower-tier line, with its label and a "|" separator, only when it is non-empty
   * and differs from the literal "字符串". Both lower-tier fields must be non-null.
   */
  public String getDescription() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.description);
    if ((this.lowerTierPower.length() > 0) && (!this.lowerTierPower.equals("字符串"))) {
      sb.append("|下级威力:");
      sb.append(this.lowerTierPower);
    }
    if ((this.lowerTierDesc.length() > 0) && (!this.lowerTierDesc.equals("字符串"))) {
      sb.append("|下级描述:");
      sb.append(this.lowerTierDesc);
    }
    return sb.toString();
  }

  /**
   * maxWidth becomes panelWidth directly; maxHeight minus the reserved rows, divided by 14, gives
   * the row capacity the tables are allocated with. The first four stats each take a row of their
   * own and the last five are packed two per row, so at most 7 rows are produced.
   */
  public void layout(int maxWidth, int maxHeight) {
    if (lastLaidOut == this) {
      return;
    }
    panelWidth = maxWidth;
    lastLaidOut = this;
    int usedHeight = 0;
    // Reserves the title line, the description line, the rank row, and the optional set and effect
    // rows. For example fontHeight 16 with a description gives 46, leaving (180 - 46) / 14 = 9
    // rows of capacity.
    usedHeight += GameView.fontHeight;
    if (this.description.length() > 0)
      usedHeight += GameView.fontHeight;
    usedHeight += 14;
    if (this.setBonusIndex != 0)
      usedHeight += 14;
    if ((this.effectValue > 0) && (this.effectKind > 0)) {
      usedHeight += 14;
    }
    // The capacity must cover every row produced, since rows are written by index without a bound
    // check.
    statCount = ((maxHeight - usedHeight) / 14);
    statNames = new String[statCount][];
    statValues = new String[statCount][];
    statColors = new int[statCount][];

    String[] statLabels = { "生命", "真元", "攻击", "防御", "怒气", "闪避", "暴击", "速度", "抗性" };

    // Each entry: { color index, percent or min value, flat or max value [, range marker] }
    int[][] statData = { { 5, this.lifeBonusPercent, this.lifeBonus }, { 5, this.essenceBonusPercent, this.essenceBonus }, { 5, this.attackBonusMin, this.attackBonusMax, -1 }, { 5, this.defenseBonusPercent, this.defenseBonus }, { 5, 0, this.rageBonus }, { 5, 1, this.evadeBonus / 100 }, { 5, 1, this.critBonus / 100 }, { 5, 0, this.speedBonus }, { 5, 0, this.resistBonus } };
    int row = 0;
    int k = 0;
    int i = 0;
    for (; i < statLabels.length; ++i)
      if (i < 4) {
        // A stat is shown when either value is non-zero, but the text below covers only positive
        // values, so a shown stat with no positive value keeps a null text.
        boolean shouldShow = (statData[i][1] != 0) || (statData[i][2] != 0);
        if (shouldShow)
        {
          int c = statData[i][0];
          statColors[k] = new int[] { c };
          statNames[k] = new String[] { statLabels[i] };

          String valStr = null;
          int[] data = statData[i];
          // The four-entry attack record prints a range, for example 12 and 30 as "12 - 30"; the
          // others print percent and flat parts, for example 5 and 40 as "5% + 40".
          if (data.length >= 4) {
            if ((data[1] != 0) || (data[2] != 0))
              valStr = new StringBuffer().append(data[1]).append(" - ").append(data[2]).toString();
          }
          else if ((data[1] > 0) && (data[2] > 0))
            valStr = new StringBuffer().append(data[1]).append("% + ").append(data[2]).toString();
          else if (data[1] > 0)
            valStr = new StringBuffer().append(data[1]).append("%").toString();
          else if (data[2] > 0) {
            valStr = new StringBuffer().append("").append(data[2]).toString();
          }

          statValues[k] = new String[] { valStr };

          ++k;
        }
      } else {
        // The last five stats are skipped when their value is zero. Evade and crit carry 1 as a
        // percent marker and are divided by 100, so critBonus 1250 shows as "12%".
        if (statData[i][2] == 0)
          continue;
        // A new paired row gets two-slot arrays; the second slot stays null if no further stat
        // follows.
        if (statColors[k] == null) {
          statColors[k] = new int[2];
          statNames[k] = new String[2];
          statValues[k] = new String[2];
        }
        statColors[k][row] = statData[i][0];
        statNames[k][row] = statLabels[i];
        if (statData[i][1] == 1)
          statValues[k][row] = new StringBuffer().append("").append(statData[i][2]).append("%").toString();
        else {
          statValues[k][row] = new StringBuffer().append("").append(statData[i][2]).toString();
        }
        if (row == 1) {
          ++k;
          row = 0;
        } else {
          ++row;
        }
      }
    // Counts a row left with only its first column filled, so three packed stats use two rows.
    if ((i >= 4) && (row == 1)) {
      ++k;
    }
    // Example: usedHeight 46 with 5 filled rows gives panelHeight 46 + 70 = 116.
    statCount = k;
    panelHeight = (usedHeight + statCount * 14);
  }
}
