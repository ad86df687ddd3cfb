/*
 * Tracks the player's side: gear and potion stock as parallel id/count arrays, gold, a roster of
 * seven heroes whose first mateCount entries are active, and a front and a back battle row. Shop,
 * item-use and equip calls edit stock and gold between battles, while recruitMate and dismissMate
 * reorder the roster and place mates in rows. In battle, init clears the per-battle tallies,
 * applyResult adds gold, drop ids and experience for each defeated SpecialSkill, and settleBattle
 * turns those tallies into gold, items and experience shares. save and load must keep the same
 * field order. Several methods act on GameData.party rather than on this instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public class Party extends Formation
{

    /**
     * load always builds a mates array of this size and reads this many unit types.
     */
    public static final int MAX_MATES = 7;
    public static final int ROW_SIZE = 3;
    public static final int FRONT_ROW_SIZE = 6;
    public static final int MAX_STAT = 99;
    public static final byte ROW_FRONT = 0;
    public static final byte ROW_BACK = 1;
    /**
     * Raw total gathered by applyResult during a battle. settleBattle overwrites it with the
     * per-mate value.
     */
    public int experience;
    /**
     * Parallel to gearCounts: index k of both arrays describes one owned item. addGear and
     * removeGear replace both arrays together, so their lengths stay equal.
     */
    public short gearIds[];
    public short gearCounts[];
    public short potionIds[];
    public short potionCounts[];
    /**
     * Gold earned in the current battle. init resets it, and settleBattle raises a negative total
     * to 1 before paying it out.
     */
    public short income;
    /**
     * Gear ids dropped this battle, with repeats allowed. It is null after init until applyResult
     * or settleBattle creates it.
     */
    public short lootIds[];
    /**
     * Potion ids dropped this battle. It follows the same null rule as lootIds.
     */
    public short bonusIds[];
    /**
     * applyResult sets statusTurns and accumulates statusValue. init clears both.
     */
    public short statusTurns;
    public short statusValue;
    /**
     * Entries below mateCount are active. The rest are held back so recruitMate can swap one in,
     * and save writes all of them.
     */
    public Hero mates[];
    public int mateCount;
    /**
     * Changed only through addGold, spendGold and setGold. Of these, only addGold raises
     * GameData.maxGold.
     */
    private int gold = 0;
    /**
     * Last row passed to getMatesInRow. reapplyRow reuses it, and settleBattle uses it to pick
     * each mate's experience share.
     */
    byte row = 0;
    /**
     * Static, so every Party shares it. refreshRow flips it between 0 and 1.
     */
    public static int rowToggle = 0;
    /**
     * Index 0 is the front row and index 1 the back row. The flags decide the experience rate in
     * settleBattle and are saved and loaded.
     */
    public boolean rowEnabled[] = {
        true, false
    };

    /**
     * Type 0 goes to potion stock and type 1 to gear stock. Any other type is ignored.
     */
    public void addItemStock(int itemType, int itemId, int quantity)
    {
        if(itemType == 0)
            addPotion(itemId, quantity);
        else
        if(itemType == 1)
            addGear(itemId, quantity);
    }

    /**
     * Starts a new game: no team, identity slot order 0 through 6, starting stock built from
     * GameData's initial tables, and one active mate.
     */
    public void reset(DataInputStream stream)
    {
        teamId = -1;
        slotOrder = new short[7];
        byte index = 0;
        while(index < slotOrder.length) 
        {
            slotOrder[index] = index;
            index++;
        }
        gearIds = MathUtil.toShortArray(GameData.initGearIds);
        gearCounts = MathUtil.toShortArray(GameData.initGearCounts);
        potionIds = MathUtil.toShortArray(GameData.initPotionIds);
        potionCounts = MathUtil.toShortArray(GameData.initPotionCounts);
        mateCount = 1;
    }

    /**
     * Each defeat adds its rolled drops, scaled gold and experience to the battle tallies that
     * settleBattle later pays out.
     */
    public void applyResult(SpecialSkill skill, Hero hero)
    {
label0:
        {
            if(lootIds == null)
                lootIds = new short[0];
            short drops[] = new short[lootIds.length + skill.gearDropIds.length];
            MathUtil.arraycopy(lootIds, 0, drops, 0, lootIds.length);
            short dropCount = 0;
            for(int i = 0; i < skill.gearDropIds.length; i++)
                if(MathUtil.random(99) < skill.gearDropRates[i])
                {
                    drops[lootIds.length + dropCount] = skill.gearDropIds[i];
                    dropCount++;
                }

            lootIds = new short[lootIds.length + dropCount];
            MathUtil.arraycopy(drops, 0, lootIds, 0, lootIds.length);
            if(bonusIds == null)
                bonusIds = new short[0];
            short bonusDrops[] = new short[bonusIds.length + skill.potionDropIds.length];
            MathUtil.arraycopy(bonusIds, 0, bonusDrops, 0, bonusIds.length);
            dropCount = 0;
            for(int j = 0; j < skill.potionDropIds.length; j++)
                if(MathUtil.random(99) < skill.potionDropRates[j])
                {
                    bonusDrops[bonusIds.length + dropCount] = skill.potionDropIds[j];
                    dropCount++;
                }

            bonusIds = new short[bonusIds.length + dropCount];
            MathUtil.arraycopy(bonusDrops, 0, bonusIds, 0, bonusIds.length);
            // reward shrinks when the party outlevels the enemy
            short reward = (short)(skill.gold * GameData.goldRate);
            // Example: gold 10 and goldRate 3 give 30. With averageLevel 12, unitLevel 10 and
            // levelPenaltyRate 20 the cut is 10 * 2 * 20 / 100 = 4, so 26 is added. The result can
            // be negative.
            if(averageLevel > skill.unitLevel)
                reward -= (short)((skill.gold * (averageLevel - skill.unitLevel) * GameData.levelPenaltyRate) / 100);
            income += reward;
            // Leaving the labelled block skips only the status update. The experience line after
            // the block still runs.
            if(skill.baseExtraHp <= 0)
                break label0;
            // statusTurns is replaced by each qualifying skill, but statusValue adds up across
            // skills.
            statusTurns = (short)(skill.baseExtraHp - 1);
            statusValue += skill.summonId;
        }
        experience += skill.exp * GameData.expMultiplier;
    }

    /**
     * Subtracts i from the first matching potion. An unknown id changes nothing. When the count
     * drops to zero or below, the entry is removed. Example: ids [3,5,8] with counts [2,1,4],
     * consume id 5 by 1, gives ids [3,8] and counts [2,4].
     */
    public void consumePotion(short itemId, int i)
    {
        int j = 0;
        do
        {
            if(j >= potionIds.length)
                break;
            if(itemId != potionIds[j])
            {
                j++;
                continue;
            }
            potionCounts[j] -= i;
            if(potionCounts[j] > 0)
                break;
            // Shifting left first leaves a duplicate in the last slot, and the copies below drop
            // that slot.
            for(; j < potionIds.length - 1; j++)
            {
                potionIds[j] = potionIds[j + 1];
                potionCounts[j] = potionCounts[j + 1];
            }

            short ids[] = new short[potionIds.length - 1];
            short counts[] = new short[ids.length];
            MathUtil.arraycopy(potionCounts, 0, counts, 0, counts.length);
            MathUtil.arraycopy(potionIds, 0, ids, 0, ids.length);
            potionCounts = counts;
            potionIds = ids;
            break;
        } while(true);
    }

    /**
     * computeBaseSpeed runs on the members held before super.init. The lootIds and bonusIds
     * tallies are nulled so the later methods create them as needed.
     */
    @Override
    public void init(int layout[][], Formation formation)
    {
        computeBaseSpeed();
        super.init(layout, formation);
        income = 0;
        lootIds = null;
        bonusIds = null;
        statusTurns = 0;
        statusValue = 0;
        experience = 0;
        for(int i = 0; i < members.length; i++)
        {
            members[i].onAttacked(null);
            members[i].setAnimation(0);
        }

    }

    /**
     * flag true sells and flag false buys i units, acting on GameData.party. Sale price per unit
     * is maxEssence. Buy price is maxLife / priceDivisor with integer division. Example: maxLife
     * 300, divisor 2, i 3 costs 450. The result is true only when the trade went through.
     */
    public boolean tradeItem(Equipment item, boolean flag, int i)
    {
        boolean flag1 = false;
        int j;
        if(flag)
            j = item.maxEssence;
        else
            j = item.maxLife / GameData.priceDivisor;
        // Selling an item with a zero price shows a message and returns false with stock
        // untouched.
        if(flag && item.maxEssence == 0)
        {
            GameMenus.confirm("\u6B64\u7269\u552E\u4EF7\u4E3A0|\u4E0D\u53EF\u51FA\u552E", true);
        } else
        {
            byte type = item.rank;
            Party party = GameData.party;
            if(flag)
            {
                party.addGold(j * i);
                if(type == 0)
                    party.consumePotion(item.durability, i);
                else
                    party.removeGear(item.durability, i);
                GameMenus.showToast((new StringBuffer()).append("\u552E\u51FA#ff0000").append(item.name).append("#ffff00").append(i).append("@\u4E2A!|\u83B7\u5F97#ffff00").append(j * i).append("@\u94B1!").toString(), 10);
            } else
            {
                // A failed payment returns false before any stock is added.
                if(!party.spendGold(j * i))
                    return flag1;
                if(type == 0)
                    party.addPotion(item.durability, i);
                else
                    party.addGear(item.durability, i);
                GameMenus.showToast((new StringBuffer()).append("\u83B7\u5F97#ff0000").append(item.name).append("#ffff00").append(i).append("@\u4E2A!").toString(), 10);
            }
            flag1 = true;
        }
        return flag1;
    }

    /**
     * Lists owned gear whose category is in categories, each with pointCost set to the owned
     * count. With flag false, an item is left out only when its subRank is 0 or 2 and noDrop is
     * set.
     */
    public Equipment[] getOwnedGearMatching(int categories[], boolean flag)
    {
        Vector vector = new Vector();
        for(int i = 0; i < gearIds.length; i++)
            if(MathUtil.contains(ItemDatabase.getCategory(1, gearIds[i]), categories))
            {
                Equipment item = ItemDatabase.getItem(1, gearIds[i]);
                if(flag || item.subRank != 0 && item.subRank != 2 || !item.noDrop)
                {
                    item.pointCost = gearCounts[i];
                    vector.addElement(item);
                }
            }

        return ItemDatabase.toArray(vector);
    }

    /**
     * For each slot-item group, the last id found in the group wins. owned and holders must be at
     * least as long as GameData.treasureChains. holders gets the unitType of the first mate
     * wearing the item in slot 5, or -1.
     */
    public Equipment[] pickSlotItems(boolean owned[], int holders[])
    {
        Equipment items[] = new Equipment[GameData.treasureChains.length];
        for(int i = 0; i < items.length; i++)
        {
            owned[i] = false;
            holders[i] = -1;
            for(int j = GameData.treasureChains[i].length - 1; j >= 0; j--)
            {
                // Finds the id in potion stock or in slot 5 of any roster hero, reserves included.
                Equipment equipment = findOwnedItem(GameData.treasureChains[i][j], 5);
                if(equipment == null)
                    continue;
                owned[i] = true;
                items[i] = equipment;
                // This scan covers the whole roster, so holders can name a reserve hero even when
                // the next loop clears owned.
                for(int k = 0; k < mates.length; k++)
                {
                    if(equipment.durability != mates[k].equipSlots[5])
                        continue;
                    holders[i] = mates[k].unitType;
                    break;
                }

                // worn by a mate who has not joined yet
                for(int l = mateCount; l < mates.length; l++)
                {
                    if(equipment.durability != mates[l].equipSlots[5])
                        continue;
                    owned[i] = false;
                    break;
                }

                break;
            }
        }

        return items;
    }

    /**
     * Reads GameData.party's roster, not this instance. It keeps active, deployed mates in
     * rowIndex, and only living ones when flag is set. Storing rowIndex in row is a side effect
     * that reapplyRow and settleBattle depend on.
     */
    public Hero[] getMatesInRow(byte rowIndex, boolean flag)
    {
        Vector vector = new Vector(7);
        for(int i = 0; i < mateCount; i++)
            if(GameData.party.mates[i].deployed && GameData.party.mates[i].row == rowIndex && (!flag || GameData.party.mates[i].alive))
                vector.addElement(GameData.party.mates[i]);

        Hero heroes[] = new Hero[vector.size()];
        vector.copyInto(heroes);
        row = rowIndex;
        return heroes;
    }

    /**
     * When socketA is 2 every active mate is targeted; otherwise only hero is, and a null hero
     * returns null. The result is each target's [hp, mp] after use. If no target accepts the item,
     * the first target's lastFailReason is shown, null is returned and nothing is consumed.
     */
    public int[][] useItemOn(Hero hero, Equipment item)
    {
        Hero targets[] = null;
        if(item.socketA == 2)
            targets = GameData.party.getMates();
        else
        if(hero != null)
            targets = (new Hero[] {
                hero
            });
        int stats[][] = null;
        if(targets != null && targets.length > 0)
        {
            // Equivalent to new int[targets.length][2].
            stats = (int[][])Array.newInstance(Integer.TYPE, new int[] {
                targets.length, 2
            });
            boolean flag = false;
            for(int i = 0; i < targets.length; i++)
            {
                if(targets[i].applyItem(item))
                    flag = true;
                stats[i][0] = targets[i].hp;
                stats[i][1] = targets[i].mp;
            }

            if(!flag)
            {
                GameMenus.showToast(targets[0].lastFailReason, -1);
                stats = null;
            } else
            {
                // One success among the targets is enough to remove a single unit, and it comes
                // from gear stock.
                GameData.party.removeGear(item.durability, 1);
            }
        }
        return stats;
    }

    /**
     * Type 0 searches potions and type 1 gear. The result is the first match's count, or 0 for no
     * match or another type.
     */
    public int getItemCount(int i, int j)
    {
        short count = 0;
        if(i == 0)
        {
            for(int k = 0; k < potionIds.length; k++)
                if(potionIds[k] == j)
                    return potionCounts[k];

        } else
        if(i == 1)
        {
            for(int l = 0; l < gearIds.length; l++)
                if(gearIds[l] == j)
                    return gearCounts[l];

        }
        return count;
    }

    /**
     * Checks potion stock first, then slot j of every roster hero, reserves included. Both hits
     * return the type-0 item for id i, and no hit returns null.
     */
    public Equipment findOwnedItem(int i, int j)
    {
        for(int k = 0; k < potionIds.length; k++)
            if(i == potionIds[k])
                return ItemDatabase.getItem(0, i);

        for(int l = 0; l < mates.length; l++)
            if(i == mates[l].equipSlots[j])
                return ItemDatabase.getItem(0, i);

        return null;
    }

    /**
     * Ignores non-positive quantities and ids outside 0 to gearTotal - 1. The full quantity goes
     * to gearGainCounts even when the stored count is clamped. Example: 95 owned plus 10 is stored
     * as 99, but the gain count rises by 10.
     */
    public void addGear(int i, int j)
    {
label0:
        {
            if(j <= 0 || i < 0 || i >= ItemDatabase.gearTotal)
                break label0;
            GameData.gearGainCounts[i] += j;
            int k = 0;
            do
            {
                if(k >= gearIds.length)
                    break;
                if(i == gearIds[k])
                {
                    gearCounts[k] += j;
                    gearCounts[k] = (short)MathUtil.clamp(gearCounts[k], 0, 99);
                    break label0;
                }
                k++;
            } while(true);
            // Reached only for an id not yet owned. The new entry goes at the end and the
            // gearCollected mark follows.
            short ids[] = new short[gearIds.length + 1];
            short counts[] = new short[ids.length];
            MathUtil.arraycopy(gearCounts, 0, counts, 0, gearCounts.length);
            counts[ids.length - 1] = (short)j;
            counts[ids.length - 1] = (short)MathUtil.clamp(counts[ids.length - 1], 0, 99);
            MathUtil.arraycopy(gearIds, 0, ids, 0, gearIds.length);
            ids[ids.length - 1] = (short)i;
            gearIds = ids;
            gearCounts = counts;
            int l = MathUtil.indexOf(i, GameData.gearCollected);
            if(l >= 0)
                GameData.gearCollected[l] = 1;
        }
    }

    /**
     * Same removal as consumePotion, for gear: unknown ids change nothing and entries at zero or
     * below are dropped.
     */
    public void removeGear(int i, int j)
    {
        int k = 0;
        do
        {
            if(k >= gearIds.length)
                break;
            if(i != gearIds[k])
            {
                k++;
                continue;
            }
            gearCounts[k] -= j;
            if(gearCounts[k] > 0)
                break;
            for(; k < gearIds.length - 1; k++)
            {
                gearIds[k] = gearIds[k + 1];
                gearCounts[k] = gearCounts[k + 1];
            }

            short ids[] = new short[gearIds.length - 1];
            short counts[] = new short[ids.length];
            MathUtil.arraycopy(gearCounts, 0, counts, 0, counts.length);
            MathUtil.arraycopy(gearIds, 0, ids, 0, ids.length);
            gearCounts = counts;
            gearIds = ids;
            break;
        } while(true);
    }

    /**
     * Merges into potion stock with the same validation and 0–99 clamping as addGear, checked
     * against potionTotal. The unlock checks run only when the id is new to the stock.
     */
    public void addPotion(int i, int j)
    {
label0:
        {
            if(j <= 0 || i < 0 || i >= ItemDatabase.potionTotal)
                break label0;
            int k = 0;
            do
            {
                if(k >= potionIds.length)
                    break;
                if(i == potionIds[k])
                {
                    potionCounts[k] += j;
                    potionCounts[k] = (short)MathUtil.clamp(potionCounts[k], 0, 99);
                    break label0;
                }
                k++;
            } while(true);
            short ids[] = new short[potionIds.length + 1];
            short counts[] = new short[ids.length];
            MathUtil.arraycopy(potionCounts, 0, counts, 0, potionCounts.length);
            counts[ids.length - 1] = (short)j;
            counts[ids.length - 1] = (short)MathUtil.clamp(counts[ids.length - 1], 0, 99);
            MathUtil.arraycopy(potionIds, 0, ids, 0, potionIds.length);
            ids[ids.length - 1] = (short)i;
            potionIds = ids;
            potionCounts = counts;
            // Comparing countUnlocked() before and after setting the flag shows the message only
            // when this flag raised the count. A flag that was already set shows nothing.
            int i1 = GameData.countUnlocked();
            k = MathUtil.indexOf(i, GameData.treasureIds);
            if(k >= 0)
                GameData.treasureUnlocked[k] = 1;
            if(GameData.countUnlocked() - i1 > 0)
                GameMenus.showInfo("\u606D\u559C\u60A8\u83B7\u5F97\u4E86|\u9876\u7EA7\u6CD5\u5B9D\u6210\u5C31");
            i1 = GameData.countUnlocked();
            k = MathUtil.indexOf(i, GameData.weaponIds);
            if(k >= 0)
                GameData.weaponUnlocked[k] = 1;
            if(GameData.countUnlocked() - i1 > 0)
                GameMenus.showInfo("\u606D\u559C\u60A8\u83B7\u5F97\u4E86|\u9876\u7EA7\u6B66\u5668\u6210\u5C31");
        }
    }

    /**
     * Rank 0 selects potion stock, anything else gear. Exactly one unit is removed.
     */
    public void consumeOne(Equipment item, int i)
    {
        if(item.rank == 0)
            consumePotion(item.durability, 1);
        else
            removeGear(item.durability, 1);
    }

    /**
     * i must be an active mate's unitType, otherwise indexOfMate returns -1 and the array access
     * throws. If that mate already has the item in slot subRank, only a message is shown.
     */
    public void equipToMate(Equipment item, int i)
    {
        int j = indexOfMate(i);
        if(mates[j].equipSlots[item.subRank] == item.durability)
        {
            GameMenus.showInfo((new StringBuffer()).append("\u5DF2\u7ECF\u88C5\u5907\u5230").append(mates[j].name).append("\u8EAB\u4E0A").toString());
        } else
        {
            System.out.println((new StringBuffer()).append("mates[realId].arms[armUnit.datatype = ").append(mates[j].equipSlots[item.subRank]).toString());
            // Clears the same slot on any other active mate holding this id, so the id ends up
            // equipped on one mate.
            for(int k = 0; k < mateCount; k++)
                if(mates[k].equipSlots[item.subRank] == item.durability)
                    mates[k].equipItemAt(item.subRank, null, true);

            mates[j].equipItemAt(item.subRank, item, true);
            System.out.println((new StringBuffer()).append("armUnit ").append(item).append("  ").append(mates[j].lastFailReason).toString());
            System.out.println((new StringBuffer()).append("mates[realId].arms[armUnit.datatype = ").append(mates[j].equipSlots[item.subRank]).toString());
        }
    }

    /**
     * Candidates are Hero members that have not acted and pass canActWithFlags(i). Returns null
     * when there is none or the player's selection is empty.
     */
    @Override
    public BattleUnit pickUnit(int i)
    {
        Vector vector = new Vector(3);
        for(int j = 0; j < members.length; j++)
            if(members[j] instanceof Hero)
            {
                if(members[j].actedFlag || !members[j].canActWithFlags(i))
                    continue;
                vector.addElement(members[j]);
            }

        if(vector.size() <= 0)
            return null;
        BattleManager.showCaption("\u9009\u62E9\u51FA\u624B\u4EBA\u7269");
        BattleUnit units[] = new BattleUnit[vector.size()];
        vector.copyInto(units);
        units = GameMenus.selectTargets(null, units, 1, false);
        if(units == null || units.length <= 0)
            return null;
        else
            return units[0];
    }

    /**
     * No range check: a negative i lowers gold. maxGold keeps the highest balance seen.
     */
    public void addGold(int i)
    {
        gold += i;
        GameData.maxGold = Math.max(gold, GameData.maxGold);
    }

    /**
     * Deducts and returns true only when the balance covers i. Otherwise a message is shown, gold
     * is unchanged and the result is false.
     */
    public boolean spendGold(int i)
    {
        boolean flag = false;
        if(gold < i)
        {
            GameMenus.showToast("\u60A8\u7684\u91D1\u94B1\u4E0D\u8DB3!", 10);
        } else
        {
            do
            {
                if(gold >= i || !GameData.purchase((short)11))
                    break;
                if(gold < i)
                    GameMenus.showToast("\u91D1\u94B1\u8FD8\u662F\u4E0D\u8DB3!", 10);
            } while(true);
            if(gold >= i)
            {
                gold -= i;
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Only the sign of requested matters. A negative request with both rows enabled alternates
     * through rowToggle. Otherwise row 0 is used if enabled, else row 1. Example: requested 1 with
     * both rows enabled selects row 0. Dead mates are kept in members.
     */
    public void refreshRow(byte requested)
    {
        byte selected = 1;
        // with both rows enabled, a negative request alternates between them
        if(requested < 0 && rowEnabled[0] && rowEnabled[1])
        {
            selected = (byte)rowToggle;
            rowToggle = 1 - rowToggle;
        } else
        if(rowEnabled[0])
        {
            selected = 0;
        }
        members = getMatesInRow(selected, false);
    }

    /**
     * Unlike addGold, this leaves GameData.maxGold unchanged.
     */
    public void setGold(int i)
    {
        gold = i;
    }

    /**
     * Does nothing if the unit is already active. Otherwise its hero is swapped into slot
     * mateCount so active mates stay contiguous. mateCount must be below seven beforehand.
     */
    public void recruitMate(int unit_type)
    {
        for(int i = 0; i < mateCount; i++)
            if(mates[i].unitType == unit_type)
                return;

        if(unit_type != mates[mateCount].unitType)
        {
            int j = mateCount;
            int swapIndex;
            do
            {
                if(j >= mates.length)
                {
                    swapIndex = unit_type;
                    break;
                }
                if(unit_type == mates[j].unitType)
                {
                    swapIndex = j;
                    break;
                }
                j++;
            } while(true);
            Hero swapped = mates[mateCount];
            mates[mateCount] = mates[swapIndex];
            mates[swapIndex] = swapped;
        }
        mateCount++;
        // GameData.heroes is indexed by unitType, as load relies on. The recruit fills the front
        // row up to three, then the back row up to three. With both rows full it stays out of
        // battle with deployed false.
        int k = unit_type;
        GameData.heroes[k].deployed = false;
        if(countMatesInRow(ROW_FRONT) < ROW_SIZE)
        {
            GameData.heroes[k].row = ROW_FRONT;
            GameData.heroes[k].deployed = true;
        } else
        if(countMatesInRow(ROW_BACK) < ROW_SIZE)
        {
            GameData.heroes[k].row = ROW_BACK;
            GameData.heroes[k].deployed = true;
            // The back row is enabled only when this recruit is its first member.
            if(countMatesInRow(ROW_BACK) == 1)
                rowEnabled[1] = true;
        }
    }

    /**
     * Shifts later active mates left and parks the removed hero at the first reserve slot, keeping
     * it in the roster. Rows left with no deployed active mate are then disabled.
     */
    public void dismissMate(int unitType)
    {
        int i = indexOfMate(unitType);
        if(i < 0)
            return;
        Hero removed = mates[i];
        for(; i < mateCount - 1; i++)
            mates[i] = mates[i + 1];

        mates[mateCount - 1] = removed;
        mateCount--;
        refreshMembers();
        for(byte index = 0; index < rowEnabled.length; index++)
            if(countMatesInRow(index) == 0)
                rowEnabled[index] = false;

        if(!rowEnabled[0] && !rowEnabled[1])
            if(countMatesInRow(ROW_FRONT) > 0)
                rowEnabled[0] = true;
            else
            if(countMatesInRow(ROW_BACK) > 0)
            {
                rowEnabled[1] = true;
            } else
            {
                // Both rows are empty, so the active mates are laid out again: indices 0–2 go to
                // the front row, 3–5 to the back row, and the rest are undeployed with row -1.
                // Example: 4 mates give front 0–2 and back 3, and both rows are enabled.
                Hero heroes[] = getMates();
                int l = 0;
                do
                {
                    if(l >= heroes.length)
                        break;
                    if(l < 6)
                    {
                        heroes[l].row = (byte)(l / 3);
                        heroes[l].deployed = true;
                        rowEnabled[l / 3] = true;
                    } else
                    {
                        heroes[l].row = -1;
                        heroes[l].deployed = false;
                    }
                    l++;
                } while(true);
            }
    }

    /**
     * Searches only active mates and returns -1 for a reserve or unknown unit.
     */
    public int indexOfMate(int unitType)
    {
        for(int i = 0; i < mateCount; i++)
            if(mates[i].unitType == unitType)
                return i;

        return -1;
    }

    /**
     * Returns null when the gear isn't owned; otherwise the item with pointCost set to its count.
     */
    public Equipment getGearById(int i)
    {
        Equipment equipment = null;
        int j = MathUtil.indexOf(i, gearIds);
        if(j >= 0)
        {
            equipment = ItemDatabase.getItem(1, i);
            equipment.pointCost = gearCounts[j];
        }
        return equipment;
    }

    /**
     * Counts only active, deployed mates.
     */
    public int countMatesInRow(byte rowIndex)
    {
        int i = 0;
        for(int j = 0; j < mateCount; j++)
            if(mates[j].deployed && mates[j].row == rowIndex)
                i++;

        return i;
    }

    /**
     * Write order: gear count and id/count pairs, potion count and pairs, gold, mateCount, the
     * unit type of every roster hero, each hero's state, then the row flags. load reads the same
     * order. An IOException is swallowed and can leave a partial write.
     */
    public void save(DataOutputStream stream)
    {
        try
        {
            stream.writeShort(gearIds.length);
            for(int i = 0; i < gearIds.length; i++)
            {
                stream.writeShort(gearIds[i]);
                stream.writeShort(gearCounts[i]);
            }

            stream.writeShort(potionIds.length);
            for(int j = 0; j < potionIds.length; j++)
            {
                stream.writeShort(potionIds[j]);
                stream.writeShort(potionCounts[j]);
            }

            stream.writeInt(gold);
            stream.writeByte(mateCount);
            for(int k = 0; k < mates.length; k++)
                stream.writeByte(mates[k].unitType);

            for(int l = 0; l < mates.length; l++)
                mates[l].save(stream);

            for(int i1 = 0; i1 < rowEnabled.length; i1++)
                stream.writeBoolean(rowEnabled[i1]);

        }
        catch(IOException ioexception) { }
    }

    /**
     * refreshRow looks only at the sign, so a stored row of 0 or 1 picks the front row whenever it
     * is enabled.
     */
    public void reapplyRow()
    {
        refreshRow(row);
    }

    /**
     * Type 0 searches potions and type 1 gear. flag true returns the owned count; false returns
     * the room left below 99. Example: 40 owned gives 59. Unknown ids count as 0.
     */
    public int getItemCapacity(int i, int j, boolean flag)
    {
        short count = 0;
        switch(j)
        {
        case 0:
            for(int k = 0; k < potionIds.length; k++)
                if(i == potionIds[k])
                {
                    count = potionCounts[k];
                    break;
                }

            break;

        case 1:
            for(int l = 0; l < gearIds.length; l++)
                if(i == gearIds[l])
                {
                    count = gearCounts[l];
                    return flag ? count : 99 - count;
                }

            break;
        }
        return flag ? count : 99 - count;
    }

    /**
     * The item's rank is the stock type and its durability the id.
     */
    public int countOf(Equipment item)
    {
        return getItemCount(item.rank, item.durability);
    }

    /**
     * Mirrors save. Roster heroes are taken from GameData.heroes by saved unit type and read their
     * own state. An IOException is swallowed, leaving the fields read so far in place.
     */
    public void load(DataInputStream stream)
    {
        try
        {
            gearIds = new short[stream.readShort()];
            gearCounts = new short[gearIds.length];
            for(int i = 0; i < gearIds.length; i++)
            {
                gearIds[i] = stream.readShort();
                gearCounts[i] = stream.readShort();
            }

            potionIds = new short[stream.readShort()];
            potionCounts = new short[potionIds.length];
            for(int j = 0; j < potionIds.length; j++)
            {
                potionIds[j] = stream.readShort();
                potionCounts[j] = stream.readShort();
            }

            gold = stream.readInt();
            mateCount = stream.readByte();
            short mateIds[] = new short[MAX_MATES];
            for(int k = 0; k < mateIds.length; k++)
                mateIds[k] = stream.readByte();

            mates = new Hero[MAX_MATES];
            for(int l = 0; l < mates.length; l++)
            {
                mates[l] = GameData.heroes[mateIds[l]];
                mates[l].readState(stream);
            }

            for(int i1 = 0; i1 < rowEnabled.length; i1++)
                rowEnabled[i1] = stream.readBoolean();

        }
        catch(IOException ioexception) { }
    }

    /**
     * Each returned item has pointCost set to the owned count.
     */
    public Equipment[] getPotionsMatching(int categories[])
    {
        Vector vector = new Vector();
        for(int i = 0; i < potionIds.length; i++)
        {
            if(MathUtil.contains(ItemDatabase.getCategory(0, potionIds[i]), categories))
            {
                Equipment item = ItemDatabase.getItem(0, potionIds[i]);
                item.pointCost = potionCounts[i];
                vector.addElement(item);
            }
        }

        return ItemDatabase.toArray(vector);
    }

    /**
     * Integer average of the members' magicPower. Example: 30, 45 and 50 give 125 / 3 = 41. An
     * empty members array throws ArithmeticException.
     */
    public void computeBaseSpeed()
    {
        int i = 0;
        for(int j = 0; j < members.length; j++)
            i += members[j].magicPower;

        baseSpeed = i / members.length;
    }

    public int getGold()
    {
        return gold;
    }

    /**
     * Pays out the battle tallies. A negative income becomes 1, while zero stays zero.
     */
    public void settleBattle()
    {
        if(income < 0)
            income = 1;
        GameData.party.addGold(income);
        if(bonusIds == null)
            bonusIds = new short[0];
        if(lootIds == null)
            lootIds = new short[0];
        // The bonusKinds entries are each counted by how many entries in allBonus equal them. The
        // loot tallies below are built the same way.
        short allBonus[] = MathUtil.listValues(bonusIds, false);
        short bonusKinds[] = MathUtil.listValues(bonusIds, true);
        short bonusCounts[] = new short[bonusKinds.length];
        for(int i = 0; i < allBonus.length; i++)
        {
            for(int j = 0; j < bonusKinds.length; j++)
                if(allBonus[i] == bonusKinds[j])
                    bonusCounts[j]++;

        }

        short allLoot[] = MathUtil.listValues(lootIds, false);
        short lootKinds[] = MathUtil.listValues(lootIds, true);
        short lootCounts[] = new short[lootKinds.length];
        for(int k = 0; k < allLoot.length; k++)
        {
            for(int l = 0; l < lootKinds.length; l++)
                if(allLoot[k] == lootKinds[l])
                    lootCounts[l]++;

        }

        // Potion rewards come first and gear after. Each reward carries its count in pointCost and
        // is added to stock.
        Equipment rewards[] = new Equipment[bonusKinds.length + lootKinds.length];
        for(int i1 = 0; i1 < rewards.length; i1++)
            if(i1 < bonusKinds.length)
            {
                Equipment item = ItemDatabase.getItem(0, bonusKinds[i1]);
                item.pointCost = bonusCounts[i1];
                rewards[i1] = item;
                addPotion(bonusKinds[i1], bonusCounts[i1]);
            } else
            {
                Equipment item = ItemDatabase.getItem(1, lootKinds[i1 - bonusKinds.length]);
                item.pointCost = lootCounts[i1 - bonusKinds.length];
                rewards[i1] = item;
                addGear(lootKinds[i1 - bonusKinds.length], lootCounts[i1 - bonusKinds.length]);
            }

        int shares[] = {
            0, 0
        };
        Hero heroes[] = getMates();
        // Per-mate share, at least 1. Example: 250 over 3 mates gives 83, and a disabled back row
        // then gets 83 * 70 / 100 = 58.
        experience = Math.max(experience / heroes.length, 1);
        // a row that is not enabled earns 70% of the experience
        if(rowEnabled[0] && rowEnabled[1])
            shares[0] = shares[1] = experience * 100 / 100;
        else
        if(rowEnabled[0])
        {
            shares[0] = experience * 100 / 100;
            shares[1] = experience * 70 / 100;
        } else
        {
            shares[0] = experience * 70 / 100;
            shares[1] = experience * 100 / 100;
        }
        GameMenus.showBattleResult(shares, income, rewards);
        // Mates in the row last chosen by getMatesInRow get that row's share. Everyone else,
        // including reserves with row -1, gets the other share.
        for(int j1 = 0; j1 < heroes.length; j1++)
        {
            Hero hero = heroes[j1];
            if(hero.row == row)
                hero.gainExp(shares[row], true);
            else
                hero.gainExp(shares[1 - row], true);
        }

    }

    /**
     * Returns a new array holding GameData.party's first mateCount heroes.
     */
    public Hero[] getMates()
    {
        Hero heroes[] = new Hero[GameData.party.mateCount];
        for(int i = 0; i < heroes.length; i++)
            heroes[i] = GameData.party.mates[i];

        return heroes;
    }

    /**
     * Adds a potion for each recipe whose first entry is owned, so an id used by several recipes
     * appears more than once. pointCost is not set here.
     */
    public Equipment[] getForgeSources()
    {
        Vector vector = new Vector();
        for(int i = 0; i < GameData.forgeRecipes.length; i++)
        {
            int j = GameData.forgeRecipes[i][0];
            if(MathUtil.contains(j, potionIds))
                vector.addElement(ItemDatabase.getItem(0, j));
        }

        return ItemDatabase.toArray(vector);
    }

    /**
     * Matches potions in categories 0 through 8.
     */
    public Equipment[] getAllPotions()
    {
        return getPotionsMatching(new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8
        });
    }

    /**
     * Same [hp, mp] layout as useItemOn, for every active mate.
     */
    public int[][] getMateStats()
    {
        Hero heroes[] = getMates();
        int stats[][] = (int[][])Array.newInstance(Integer.TYPE, new int[] {
            heroes.length, 2
        });
        for(int i = 0; i < heroes.length; i++)
        {
            stats[i][0] = heroes[i].hp;
            stats[i][1] = heroes[i].mp;
        }

        return stats;
    }

    /**
     * Builds a 2 by 3 grid of active, deployed mates. Any row other than ROW_FRONT goes into the
     * second line. Unused cells stay null, and a fourth mate in one row throws.
     */
    public Hero[][] getMatesByRow()
    {
        Hero rows[][] = (Hero[][])Array.newInstance(Hero.class, new int[] {
            2, 3
        });
        int j = 0;
        int k = 0;
        for(int i = 0; i < mateCount; i++)
            if(mates[i].deployed)
                if(mates[i].row == ROW_FRONT)
                {
                    rows[0][j] = mates[i];
                    j++;
                } else
                {
                    rows[1][k] = mates[i];
                    k++;
                }

        return rows;
    }

    @Override
    public String toString()
    {
        return "\u6211\u65B9\u961F\u4F0D";
    }
}
