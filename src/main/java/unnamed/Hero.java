/*
 * Builds and maintains one party member's battle state: stats, worn items, learned skills, level
 * and saved progress. copyBaseStats rebuilds the stat totals from base values, allocated points,
 * each worn item in equipSlots (slot 6 holds the set bonus) and passive skills. Equipping goes
 * through equipItemAt, which moves item ids between the party stock and the slots, recomputes the
 * set bonus, calls initState and returns the stat changes. Skills are short ids in skillIds, added
 * by learnSkill and removed by forgetSkill, while gainExp applies growth and grants skills per
 * level. loadFromStream reads the hero's template record; save and readState write and read the
 * per-save fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public class Hero extends BattleUnit
{

    /**
     * Allocated stat points and counters start at zero. lastAction starts as ACTION_ATTACK, and
     * chooseAction passes it to the menu as the current choice.
     */
    public Hero() {
        this.row = 0;
        this.baseHp = 0;
        this.baseDefense2 = 0;
        this.baseSpeed = 0;
        this.baseAttack = 0;
        this.baseArmor = 0;
        this.baseMagicDefense = 0;
        this.baseCrit = 0;
        this.baseDodge = 0;
        this.baseLuck2 = 0;
        this.actionCounter = 0;
        this.bonusPoints = 0;
        this.lastAction = ACTION_ATTACK;
    }
    
    /**
     * Only adds to the running totals, and copyBaseStats calls it once per worn item and per
     * passive skill. Percent fields are taken of a base value with integer division, so 10 percent
     * of baseHpValue 250 adds 25, and 10 percent of 9 adds 0.
     */
    private void applyItemStats(final Equipment array) {
        this.maxHp += array.lifeBonus + array.lifeBonusPercent * this.baseHpValue / 100;
        this.maxMp += array.essenceBonus + array.essenceBonusPercent * this.baseMpValue / 100;
        this.maxRage += array.rageBonus;
        this.baseAttackPower += array.attackBonusMin + array.defensePercentA * this.baseStrength / 100;
        this.baseDefense += array.attackBonusMax + array.defensePercentA * this.baseStrength / 100;
        this.baseEvasion += array.defenseBonus + array.defenseBonusPercent * this.baseIntellect / 100;
        this.baseBlockChance += array.evadeBonus;
        this.baseCritChance += array.critBonus;
        this.baseMagicPower += array.speedBonus;
    }
    
    /**
     * Only the first set whose worn-piece count matches one of its tiers is applied, and at least
     * two pieces are needed. The tier's bonus id goes into slot 6, so copyBaseStats adds it like
     * any equipped item. When nothing matches, slot 6 is empty.
     */
    private void checkSuitBonus(final int n) {
        // Slot 6 is cleared first because MathUtil.contains scans every slot, including 6, so an
        // old bonus id must not count as a worn piece. Clearing it also drops the bonus when no
        // set matches any more.
        this.equipSlots[6] = -1;
        // Row 0 of each set lists its piece ids, row 1 its tier counts, and row 2 the bonus id for
        // each tier. For example, with tiers {2, 4}, wearing 3 pieces matches no tier and the loop
        // moves on to the next set, while wearing 4 pieces picks the second bonus id.
        for (int i = 0; i < GameData.setBonusTable.length; ++i) {
            int n2 = 0;
            for (int j = 0; j < GameData.setBonusTable[i][0].length; ++j) {
                if (MathUtil.contains(GameData.setBonusTable[i][0][j], this.equipSlots)) {
                    ++n2;
                }
            }
            if (n2 >= 2) {
                for (int k = 0; k < GameData.setBonusTable[i][1].length; ++k) {
                    if (n2 == GameData.setBonusTable[i][1][k]) {
                        this.equipSlots[6] = (short)GameData.setBonusTable[i][2][k];
                        // the last tier of a set counts as the full set
                        if (n2 == GameData.setBonusTable[i][1][GameData.setBonusTable[i][1].length - 1]) {
                            // The flag is set and the message shown on every call that finds the
                            // full set, not only the first time.
                            GameData.setBonusUnlocked[i] = 1;
                            GameMenus.showInfo("\u606d\u559c\u60a8\u83b7\u5f97\u4e00\u4e2a\u9876\u7ea7\u5957\u88c5\u6210\u5c31");
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }
    
    @Override
    public int chooseAction(final boolean auto) {
        // In auto mode the hero always attacks. Otherwise the menu opens on the previous choice,
        // and the result is kept for the next turn.
        BattleManager.showCaption(this.name);
        if (auto) {
            this.lastAction = ACTION_ATTACK;
        }
        else {
            this.lastAction = GameMenus.chooseDirection(this, this.lastAction);
        }
        return this.lastAction;
    }
    
    @Override
    public Equipment chooseSkill(final boolean auto) {
        // When the slot-5 item grants state 1, each skill with a positive use limit (sellPrice)
        // gets getEquipBonusTurns added to that limit.
        final Equipment[] itemsByIds = ItemDatabase.getItemsByIds(2, this.skillIds, 6291456);
        if (this.hasState(1)) {
            for (int i = 0; i < itemsByIds.length; ++i) {
                if (itemsByIds[i].sellPrice > 0) {
                    itemsByIds[i].sellPrice += this.getEquipBonusTurns();
                }
            }
        }
        Equipment itemFor;
        // Auto mode picks at random from skills that have no limit or are still under it. For
        // example, a skill with a limit of 3 and skillUseCounts 3 is left out. It returns null
        // when nothing is left.
        if (auto) {
            final Vector vector = new Vector<Equipment>(itemsByIds.length);
            for (int j = 0; j < itemsByIds.length; ++j) {
                final Equipment e = itemsByIds[j];
                if (e.sellPrice <= 0 || this.skillUseCounts[e.experience] < e.sellPrice) {
                    vector.addElement(e);
                }
            }
            final Equipment[] itemArray = ItemDatabase.toArray(vector);
            itemFor = ((itemArray != null && itemArray.length > 0) ? itemArray[MathUtil.random(itemArray.length)] : null);
        }
        else {
            itemFor = GameMenus.pickItemFor(itemsByIds, this);
        }
        return itemFor;
    }
    
    @Override
    public Equipment chooseItem(final boolean auto) {
        Equipment chooseItem = null;
        // In auto mode no item is ever chosen, so the result is null.
        if (!auto) {
            chooseItem = GameMenus.pickItemGrid(GameData.party.getOwnedGearMatching(new int[] { 0, 2 }, true), this);
        }
        return chooseItem;
    }
    
    /**
     * Order is attack, defense, maxHp, maxMp, evasion, crit, block, magic. Entries 5 and 6 are
     * held scaled by 100, and scaled true divides them, so 1250 becomes 12.
     */
    public int[] getCombatStats(final boolean scaled) {
        final int[] array = { this.baseAttackPower, this.baseDefense, this.maxHp, this.maxMp, this.baseEvasion, this.baseCritChance, this.baseBlockChance, this.baseMagicPower };
        if (scaled) {
            array[5] /= 100;
            array[6] /= 100;
        }
        return array;
    }
    
    /**
     * Gives the hp (n 0) or mp (n 1) change that keeps the current-to-max ratio when an item's
     * bonus is added or removed. Any other n gives 0, and null items count as empty ones. With b
     * false, the divisor is the max without the item. For example, hp 300 with max 700 including a
     * +100 item gives 300*100/600 = 50, so 350/700 keeps one half. With b true, the current max is
     * used, which still includes the item before initState runs.
     */
    public int calcRate(final int n, final int n2, Equipment equipment, Equipment equipment2, final boolean b) {
        if (equipment == null) {
            equipment = new Equipment();
        }
        if (equipment2 == null) {
            equipment2 = new Equipment();
        }
        int n3 = 0;
        switch (n) {
            case 0: {
                n3 = (b ? (this.hp * (equipment2.lifeBonus - equipment.lifeBonus) / this.maxHp) : (this.hp * (equipment2.lifeBonus - equipment.lifeBonus) / (this.maxHp - (equipment2.lifeBonus - equipment.lifeBonus))));
                break;
            }
            case 1: {
                n3 = (b ? (this.mp * (equipment2.essenceBonus - equipment.essenceBonus) / this.maxMp) : (this.mp * (equipment2.essenceBonus - equipment.essenceBonus) / (this.maxMp - (equipment2.essenceBonus - equipment.essenceBonus))));
                break;
            }
        }
        return n3;
    }
    
    @Override
    public void loadFromStream(final DataInputStream dataInputStream) {
        // Reads the hero's template record after the fields the superclass reads. The read order
        // must match the data file field for field.
        super.loadFromStream(dataInputStream);
        try {
            this.baseMpValue = dataInputStream.readShort();
            this.baseRageValue = dataInputStream.readShort();
            // The cast through byte keeps only the low 8 bits, sign-extended.
            this.profession = (short)(byte)dataInputStream.readShort();
            dataInputStream.readShort();
            this.baseMagic = GameData.baseMagicByType[this.unitType];
            this.growthDefense = dataInputStream.readShort();
            this.growthHp = dataInputStream.readShort();
            this.growthSpeed = dataInputStream.readShort();
            this.growthMp = dataInputStream.readShort();
            this.growthCrit = dataInputStream.readShort();
            this.growthDodge = dataInputStream.readShort();
            this.growthHit = dataInputStream.readShort();
            this.growthAttack = dataInputStream.readShort();
            // skipped list in the record
            for (int count = dataInputStream.readShort(), i = 0; i < count; ++i) {
                dataInputStream.readShort();
            }
            // All seven slots start empty here. Worn items come later from readState.
            this.equipSlots = new short[7];
            for (int j = 0; j < this.equipSlots.length; ++j) {
                this.equipSlots[j] = -1;
            }
            // These values and the trailing UTF string are read only to move the stream past them.
            // An IOException is swallowed and leaves the fields read so far in place.
            final int[] array3 = new int[dataInputStream.readShort()];
            for (int l = 0; l < array3.length; ++l) {
                array3[l] = dataInputStream.readShort();
            }
            dataInputStream.readUTF();
        }
        catch (IOException ex) {}
    }
    
    @Override
    public boolean onAttacked(final BattleUnit attacker) {
        boolean died = false;
        // A hero at 0 hp with state 3 stays alive. hasState(3) grants that only while more than
        // one party member is alive.
        if (this.hp <= 0) {
            if (this.hasState(3)) {
                this.alive = true;
            }
            else if (this.applyTeamBuff()) {
                died = true;
                this.alive = false;
                if (this.summonedUnits != null) {
                    for (int i = 0; i < this.summonedUnits.length; ++i) {
                        if (this.summonedUnits[i].alive) {
                            this.summonedUnits[i].changeHp(-this.summonedUnits[i].hp);
                            this.summonedUnits[i].onAttacked(attacker);
                        }
                    }
                }
                // Once only one member is alive, heroes that were kept alive at 0 hp by state 3
                // lose it in hasState, so this call lets them die too.
                if (GameData.party.countAlive() == 1) {
                    for (int j = 0; j < GameData.party.members.length; ++j) {
                        final BattleUnit member = GameData.party.members[j];
                        if (member != this && member.alive && member.hp <= 0 && member instanceof Hero) {
                            member.onAttacked(null);
                        }
                    }
                }
                // Plays the death animation and clears status after all the dependent deaths are
                // handled.
                this.setAnimation(5);
                this.clearStatus();
            }
        }
        return died;
    }
    
    /**
     * Equips into the slot, or unequips when the item is null. Returns the change in each combat
     * stat, with entries 5 and 6 divided by 100, or null when the hero may not use the item.
     */
    public int[] equipItemAt(final int slot, final Equipment equipment, final boolean announce) {
        // checkSkillUsable enforces the level requirement, so an item above the hero's level is
        // rejected here with null.
        if (equipment != null && !this.checkSkillUsable(equipment)) {
            return null;
        }
        // Snapshot taken before any change, used at the end to work out the deltas.
        final int[] combatStats = this.getCombatStats(false);
        // A worn item is always returned to the party stock before the slot changes.
        if (this.equipSlots[slot] > -1) {
            GameData.party.addPotion(this.equipSlots[slot], 1);
        }
        Equipment equipment2;
        if (equipment == null) {
            // On unequip, the removed item is kept in equipment2 so its hp and mp bonus can be
            // taken off below.
            equipment2 = ItemDatabase.getItem(0, this.equipSlots[slot]);
            this.equipSlots[slot] = -1;
        }
        else {
            // The item's durability field is the id stored in the slot and used for the stock
            // counts, and getEquipped looks items up by that id.
            this.equipSlots[slot] = equipment.durability;
            GameData.party.consumePotion(equipment.durability, 1);
            equipment2 = equipment;
        }
        // A slot-2 item with this name prefix and a positive price grants the summonSkillId
        // skill. Any other slot-2 item removes it.
        if (slot == 2) {
            final Equipment equipped = this.getEquipped(2);
            if (equipped != null && equipped.name.startsWith("\u5982\u610f\u5fc3") && equipped.price > 0) {
                this.learnSkill(this.summonSkillId);
                if (announce) {
                    GameMenus.showInfo(this.name + "\u88c5\u5907\u4e86" + equipped.name + "|" + equipped.description);
                }
            }
            else {
                this.forgetSkill(this.summonSkillId);
            }
        }
        else if (slot == 5) {
            final Equipment equipped2 = this.getEquipped(5);
            if (equipped2 != null && announce) {
                GameMenus.showInfo(this.name + "\u88c5\u5907\u4e86" + equipped2.name + "|" + equipped2.description);
            }
        }
        // The set bonus is recomputed after every change, because adding or removing a piece can
        // move the worn count to another tier.
        this.checkSuitBonus(this.equipSlots[slot]);
        // The reduction runs before initState, while maxHp still includes the removed item, so
        // calcRate is called with b true.
        if (equipment == null) {
            this.changeHp(-this.calcRate(0, equipment2.subRank, null, equipment2, true));
            this.changeMp(-this.calcRate(1, equipment2.subRank, null, equipment2, true));
        }
        // After initState, the additions below divide by the max without the item, which calcRate
        // works out with b false.
        this.initState();
        if (equipment != null) {
            final short durability = equipment.durability;
            // Counting unlocked flags before and after makes the message appear only when this id
            // sets a flag that was still clear.
            final int countUnlocked = GameData.countUnlocked();
            final int index = MathUtil.indexOf(durability, GameData.treasureIds);
            if (index >= 0) {
                GameData.treasureUnlocked[index] = 1;
            }
            if (GameData.countUnlocked() - countUnlocked > 0) {
                GameMenus.showInfo("\u606d\u559c\u60a8\u83b7\u5f97\u4e86|\u9876\u7ea7\u6cd5\u5b9d\u6210\u5c31");
            }
            final int countUnlocked2 = GameData.countUnlocked();
            final int index2 = MathUtil.indexOf(durability, GameData.weaponIds);
            if (index2 >= 0) {
                GameData.weaponUnlocked[index2] = 1;
            }
            if (GameData.countUnlocked() - countUnlocked2 > 0) {
                GameMenus.showInfo("\u606d\u559c\u60a8\u83b7\u5f97\u4e86|\u9876\u7ea7\u6b66\u5668\u6210\u5c31");
            }
            this.changeHp(this.calcRate(0, equipment2.subRank, null, equipment2, false));
            this.changeMp(this.calcRate(1, equipment2.subRank, null, equipment2, false));
        }
        // Entries 5 and 6 are held scaled by 100, so their differences are divided down to match
        // getCombatStats(true).
        final int[] delta = this.getCombatStats(false);
        for (int i = 0; i < combatStats.length; ++i) {
            delta[i] -= combatStats[i];
            if (i == 5 || i == 6) {
                delta[i] /= 100;
            }
        }
        return delta;
    }

    /**
     * With b true the level requirement is skipped; listEquippable uses this to list items for
     * later levels. Each refusal leaves a message in lastFailReason for the caller.
     */
    public boolean canUseItem(final Equipment equipment, final boolean b) {
        boolean b2 = false;
        if (super.checkSkillUsable(equipment)) {
            final byte rank = equipment.rank;
            if (rank == 0) {
                // setBonusIndex and enchantA are 1-based here: 0 means any hero or profession, and
                // n means hero index n-1 or profession n-1.
                if (equipment.setBonusIndex != 0 && equipment.setBonusIndex - 1 != this.unitType) {
                    this.lastFailReason = "\u6b64\u88c5\u5907\u4e3a" + GameData.heroes[equipment.setBonusIndex - 1].name + "\u4e13\u7528";
                    return b2;
                }
                if (equipment.enchantA != 0 && this.profession != equipment.enchantA - 1) {
                    this.lastFailReason = "\u4e0d\u80fd\u4f7f\u7528";
                    return b2;
                }
            }
            else if (rank == 1) {
                // A rank-1 item with subRank 1 teaches the skill whose id is in weight. The skill
                // record's iconIndex is its required level.
                if (equipment.subRank == 1) {
                    final Equipment skill = ItemDatabase.getItem(2, equipment.weight);
                    if (skill.iconIndex > this.unitLevel) {
                        this.lastFailReason = "\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f";
                        return b2;
                    }
                    if (MathUtil.contains(equipment.weight, this.skillIds)) {
                        this.lastFailReason = "\u5df2\u9886\u609f\u6b64\u6280\u80fd";
                        return b2;
                    }
                    // skills come in groups of five tiers
                    final int n = equipment.weight / 5 * 5;
                    final int n2 = equipment.weight - n;
                    for (int i = n2 + 1; i < 5; ++i) {
                        if (MathUtil.contains((short)(n + i), this.skillIds)) {
                            this.lastFailReason = "\u4e0d\u53ef\u964d\u7ea7\u5b66\u4e60";
                            return b2;
                        }
                    }
                    if (n2 > 0 && !MathUtil.contains(skill.rageMax, this.skillIds)) {
                        this.lastFailReason = "\u8bf7\u5b66\u4e60\u4e0a\u7ea7\u6280\u80fd";
                        return b2;
                    }
                }
                // A dead hero can use only items marked broken.
                if (!this.alive && !equipment.broken) {
                    this.lastFailReason = "\u89d2\u8272\u5df2\u7ecf\u6b7b\u4ea1";
                    return b2;
                }
            }
            if (!b && this.unitLevel < equipment.iconIndex) {
                this.lastFailReason = "\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f";
            }
            else {
                b2 = true;
            }
        }
        return b2;
    }
    
    @Override
    public boolean applyItem(final Equipment equipment) {
        // Skill books (subRank 1) teach their skill and need a usability check first. Anything
        // else goes to the superclass. initState runs in both cases.
        boolean b;
        if (equipment.subRank != 1) {
            b = super.applyItem(equipment);
        }
        else {
            if (!this.checkSkillUsable(equipment)) {
                GameMenus.showInfo(this.lastFailReason);
                return false;
            }
            b = this.learnSkill(equipment.weight);
        }
        this.initState();
        return b;
    }
    
    /**
     * Same delta layout as equipItemAt. The applyItem result is ignored, so an item that fails
     * leaves every delta at 0.
     */
    public int[] useItemDelta(final Equipment equipment) {
        final int[] combatStats = this.getCombatStats(false);
        this.applyItem(equipment);
        final int[] combatStats2 = this.getCombatStats(false);
        for (int i = 0; i < combatStats.length; ++i) {
            combatStats2[i] -= combatStats[i];
            if (i == 5 || i == 6) {
                combatStats2[i] /= 100;
            }
        }
        return combatStats2;
    }
    
    /**
     * The state comes from column 5 of the slotTable row for the slot-5 item. When that slot is
     * empty, the result is always false.
     */
    public boolean hasState(final int n) {
        boolean b = false;
        final short n2 = this.equipSlots[5];
        if (n2 >= 0 && ItemDatabase.slotTable[n2][5] == n) {
            // States 2 and 3 count only while more than one party member is alive. Other states
            // need only the item.
            if (n != 3 && n != 2) {
                b = true;
            }
            else if (GameData.party.countAlive() > 1) {
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Zero does nothing. A negative n subtracts growth and levels.
     */
    public void addLevels(final int n) {
        if (n != 0) {
            this.applyLevelGrowth(n);
            this.unitLevel += n;
        }
    }
    
    /**
     * Each growth value is added n times to its base value, and one unspent point is added per
     * level. readState calls this with the levels above the template level.
     */
    public void applyLevelGrowth(final int n) {
        this.baseHpValue += this.growthAttack * n;
        this.baseMpValue += this.growthDefense * n;
        this.baseRageValue += this.growthHp * n;
        this.baseStrength += this.growthSpeed * n;
        this.baseAgility += this.growthMp * n;
        this.baseIntellect += this.growthCrit * n;
        this.baseWisdom += this.growthDodge * n;
        this.baseLuck += this.growthHit * n;
        this.bonusPoints += n;
    }
    
    @Override
    public void setAnimation(final int animation) {
        // Negative ids are ignored. A dead hero always shows animation 5.
        if (animation >= 0) {
            int shown = animation;
            if (!this.alive) {
                shown = 5;
            }
            switch (shown) {
                case 0:
                case 2:
                case 4: {
                    // Animations 0, 2 and 4 switch to the hurt set 6 below one third of max hp,
                    // unless state 3 is active. For example, with maxHp 900, hp 299 shows 6 and hp
                    // 300 does not.
                    if (this.hp < this.maxHp / 3 && !this.hasState(3)) {
                        this.bodySprite.reset(6, true, false, true, false, this.bodySprite.x, this.bodySprite.y);
                        break;
                    }
                    this.bodySprite.reset(shown, true, false, true, false, this.bodySprite.x, this.bodySprite.y);
                    break;
                }
                case 3: {
                    // Falls back to animation 0 when the sprite has no frames for set 3.
                    this.bodySprite.reset((this.bodySprite.getAnimCount() > 3 && this.bodySprite.sprite.frames[3].length > 0) ? shown : 0, true, false, false, false, this.bodySprite.x, this.bodySprite.y);
                    break;
                }
                default: {
                    this.bodySprite.reset(shown, true, false, false, false, this.bodySprite.x, this.bodySprite.y);
                    break;
                }
            }
            // Stores the length of the chosen animation in ticks.
            this.damageTaken = this.bodySprite.getTotalTicks();
        }
    }
    
    /**
     * Returns true when a skill is added or upgraded. lastFailReason always holds a message
     * describing the outcome, which gainExp collects for its popup.
     */
    public boolean learnSkill(final int n) {
        boolean b = false;
        final Equipment item = ItemDatabase.getItem(2, n);
        if (!MathUtil.contains((short)n, this.skillIds)) {
            // replace the lower tier of the same skill if it is known
            for (int i = 0; i < this.skillIds.length; ++i) {
                // A skill's rageMax is the id of its previous tier, so learning tier 2 overwrites
                // tier 1 in place instead of keeping both.
                if (this.skillIds[i] == item.rageMax) {
                    this.lastFailReason = item.name + "\u7b49\u7ea7\u63d0\u5347";
                    this.skillIds[i] = (short)n;
                    b = true;
                    this.initState();
                    return b;
                }
            }
            this.lastFailReason = "\u4e60\u5f97" + item.name;
            // A new skill makes the array one entry longer, with the id at the end.
            final short[] skillIds = new short[this.skillIds.length + 1];
            MathUtil.arraycopy(this.skillIds, 0, skillIds, 0, this.skillIds.length);
            skillIds[this.skillIds.length] = (short)n;
            this.skillIds = skillIds;
            b = true;
            this.initState();
        }
        else {
            this.lastFailReason = "\u5df2\u7ecf\u9886\u609f" + item.name;
        }
        return b;
    }
    
    /**
     * Builds an array one shorter, shifting the entries after the removed id down by one. For
     * example, {4, 7, 9} without 7 becomes {4, 9}. Returns false and leaves skillIds unchanged
     * when the id is not known.
     */
    public boolean forgetSkill(final int n) {
        boolean b = false;
        if (MathUtil.contains(n, this.skillIds)) {
            final short[] skillIds = new short[this.skillIds.length - 1];
            boolean b2 = false;
            for (int i = 0; i < this.skillIds.length; ++i) {
                if (this.skillIds[i] == n) {
                    b2 = true;
                }
                else if (b2) {
                    skillIds[i - 1] = this.skillIds[i];
                }
                else {
                    skillIds[i] = this.skillIds[i];
                }
            }
            this.skillIds = skillIds;
            b = true;
            this.initState();
        }
        return b;
    }
    
    public Equipment getEquipped(final int slot) {
        // A negative slot value means the slot is empty.
        return (this.equipSlots[slot] < 0) ? null : ItemDatabase.getItem(0, this.equipSlots[slot]);
    }
    
    /**
     * Party items for this slot the hero could use at any level, excluding the id already worn.
     */
    public Equipment[] listEquippable(final int slot) {
        final Equipment[] itemsByType = GameData.party.getPotionsMatching(new int[] { slot });
        final Vector vector = new Vector<Equipment>();
        final Equipment equipped = this.getEquipped(slot);
        for (int i = 0; i < itemsByType.length; ++i) {
            if ((equipped == null || equipped.durability != itemsByType[i].durability) && this.canUseItem(itemsByType[i], true)) {
                vector.addElement(itemsByType[i]);
            }
        }
        return ItemDatabase.toArray(vector);
    }
    
    /**
     * Experience is kept per weapon id in GameData.weaponExp and capped at the weapon's rageLoss.
     * For example, with a cap of 50, experience 48 plus 5 is clamped to 50, which triggers the
     * upgrade. A cap of 0 keeps the experience at 0, and no upgrade happens.
     */
    public void addWeaponExp(final int n) {
        final Equipment equipped = this.getEquipped(5);
        if (equipped != null) {
            final int[] pos = this.findWeaponPos();
            final int n2 = pos[0];
            final int n3 = pos[1];
            GameData.weaponExp[equipped.durability] += n;
            if (GameData.weaponExp[equipped.durability] > equipped.rageLoss) {
                GameData.weaponExp[equipped.durability] = equipped.rageLoss;
            }
            if (equipped.rageLoss > 0 && GameData.weaponExp[equipped.durability] >= equipped.rageLoss) {
                if (n2 > -1 && n2 < GameData.weaponUpgradeTable.length && n3 > -1 && n3 + 1 < GameData.weaponUpgradeTable[n2].length) {
                    GameMenus.showInfo("\u795e\u5668" + equipped.name + "\u5df2\u7ecf\u5347\u7ea7");
                    // swap in the next weapon of the upgrade chain
                    this.equipItemById(5, GameData.weaponUpgradeTable[n2][n3 + 1], true);
                    // equipItemAt returned the old weapon to the party stock; the upgrade replaces
                    // it, so it is taken out again.
                    GameData.party.consumePotion(equipped.durability, 1);
                }
                else {
                    // The weapon reached its cap but is missing from the upgrade table or is the
                    // last entry in its chain, so only a console line is printed.
                    System.out.println("\u51fa\u95ee\u9898\u4e86,\u795e\u5668\u719f\u7ec3\u5ea6\u5347\u7ea7 " + this + "  " + equipped + "  i,j= " + n2 + "," + n3);
                }
            }
        }
    }
    
    /**
     * The item's subRank is the slot it goes in. An empty slot is compared as a blank Equipment.
     * Returns null when the hero may not use the item.
     */
    public int[] previewEquip(final Equipment equipment) {
        int[] compareItems = null;
        if (this.checkSkillUsable(equipment)) {
            final Equipment equipped = this.getEquipped(equipment.subRank);
            compareItems = ItemDatabase.compareStats((equipped == null) ? new Equipment() : equipped, equipment);
        }
        return compareItems;
    }
    
    public void save(final DataOutputStream dataOutputStream) {
        // The field order must mirror readState exactly. Counts and the level are written as
        // single bytes and read back with the signed readByte, so they round-trip only up to 127.
        try {
            dataOutputStream.writeByte(this.equipSlots.length);
            for (int i = 0; i < this.equipSlots.length; ++i) {
                dataOutputStream.writeShort(this.equipSlots[i]);
            }
            dataOutputStream.writeByte(this.skillIds.length);
            for (int j = 0; j < this.skillIds.length; ++j) {
                dataOutputStream.writeShort(this.skillIds[j]);
            }
            dataOutputStream.writeByte(this.unitLevel);
            dataOutputStream.writeInt(this.exp);
            dataOutputStream.writeShort(this.baseAttack);
            dataOutputStream.writeShort(this.baseArmor);
            dataOutputStream.writeShort(this.baseMagicDefense);
            dataOutputStream.writeShort(this.baseDodge);
            dataOutputStream.writeShort(this.baseCrit);
            dataOutputStream.writeShort(this.baseHp);
            dataOutputStream.writeShort(this.baseDefense2);
            dataOutputStream.writeShort(this.baseSpeed);
            dataOutputStream.writeShort(this.baseLuck2);
            dataOutputStream.writeShort(this.hp);
            dataOutputStream.writeShort(this.mp);
            dataOutputStream.writeShort(this.rage);
            dataOutputStream.writeShort(this.bonusPoints);
            dataOutputStream.writeBoolean(this.deployed);
            dataOutputStream.writeByte(this.row);
        }
        catch (IOException ex) {}
    }
    
    public int[] equipItemById(final int slot, final int itemId, final boolean announce) {
        return this.equipItemAt(slot, ItemDatabase.getItem(0, itemId), announce);
    }
    
    public int[] equipWithDiff(final Equipment equipment) {
        // The item's subRank picks the slot.
        return this.equipItemAt(equipment.subRank, equipment, true);
    }
    
    /**
     * Searches from the highest tier down, so it returns the index of the highest tier known, or
     * -1 when none is known or the item is null.
     */
    public int findLearnedSkillIndex(final Equipment equipment) {
        if (equipment == null) {
            return -1;
        }
        for (int i = equipment.skillTiers.length - 1; i >= 0; --i) {
            if (MathUtil.contains(equipment.skillTiers[i], this.skillIds)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns the lowest known tier, or tier 0 when none is known, so the skill menus always have
     * a record to show. Returns null only for a null item or one with no tiers.
     */
    public Equipment findFirstLearned(final Equipment equipment) {
        Equipment item = null;
        if (equipment != null && equipment.skillTiers.length > 0) {
            for (int i = 0; i < equipment.skillTiers.length; ++i) {
                if (MathUtil.contains(equipment.skillTiers[i], this.skillIds)) {
                    item = ItemDatabase.getItem(2, equipment.skillTiers[i]);
                    return item;
                }
            }
            item = ItemDatabase.getItem(2, equipment.skillTiers[0]);
        }
        return item;
    }
    
    public Equipment findNextTier(final Equipment equipment) {
        Equipment item = null;
        if (equipment != null && equipment.skillTiers.length > 0) {
            int n;
            // The loop ends at the highest known tier, or at -1 when none is known. The clamp then
            // gives tier 0 for a skill that has not been learned and keeps the last tier once the
            // top one is known. For example, with 3 tiers and tier 2 known, index 3 becomes 2.
            for (n = equipment.skillTiers.length - 1; n >= 0 && !MathUtil.contains(equipment.skillTiers[n], this.skillIds); --n) {}
            item = ItemDatabase.getItem(2, equipment.skillTiers[MathUtil.clamp(n + 1, 0, equipment.skillTiers.length - 1)]);
        }
        return item;
    }
    
    public void gainExp(final int n, final boolean b) {
        // Dead heroes and heroes at the last level entry gain nothing, not even weapon experience.
        if (!this.alive || this.unitLevel >= GameData.expPerLevel.length - 1) {
            return;
        }
        // Weapon experience goes up by 1 per call, whatever the amount.
        this.addWeaponExp(1);
        this.exp += n;
        final StringBuffer sb = new StringBuffer();
        final short n2 = this.unitLevel;
        // Each level's cost is taken out of exp, so one large gain can cross several levels. For
        // example, exp 20 at level 3 with costs 100 and 150 for levels 3 and 4: a gain of 250
        // makes 270, then 170 at level 4, then 20 at level 5, where the loop stops if the level-5
        // cost is above 20.
        while (this.exp >= GameData.expPerLevel[this.unitLevel]) {
            if (this.unitLevel >= GameData.maxLevelCap) {
                // the event may raise the level cap
                GameData.purchase(12);
                if (this.unitLevel >= GameData.maxLevelCap) {
                    GameMenus.showToast("\u7b49\u7ea7\u9650\u5236\u65e0\u6cd5\u5347\u7ea7", 0);
                    break;
                }
            }
            else {
                this.exp -= GameData.expPerLevel[this.unitLevel];
                ++this.unitLevel;
                // Reaching the last table index fixes exp at the final entry and ends the loop.
                if (this.unitLevel >= GameData.expPerLevel.length - 1) {
                    this.exp = GameData.expPerLevel[GameData.expPerLevel.length - 1];
                    break;
                }
                this.applyLevelGrowth(1);
                this.initState();
                this.resetForBattle();
                // A -1 entry means this level grants no skill. Otherwise the learn message is
                // appended to the popup text.
                final short n3 = GameData.levelSkills[this.unitType][this.unitLevel];
                if (n3 == -1) {
                    continue;
                }
                this.learnSkill(n3);
                sb.append(this.lastFailReason);
                sb.append('|');
            }
        }
        // The popup counts one skill point per level gained, matching the point that
        // applyLevelGrowth adds for each level.
        if (this.unitLevel > n2) {
            if (b) {
                GameMenus.repeatFrames(1);
            }
            else {
                Painter.present(GameData.graphics);
            }
            GameMenus.showScrollPopup(this.name + "\u5347\u7ea7\u4e86", new StringBuffer().append(n2).append("\u7ea7->").append(this.unitLevel).append("\u7ea7|\u83b7\u5f97").append(this.unitLevel - n2).append("\u4e2a\u6280\u80fd\u70b9|").append(sb.toString()).toString(), true);
        }
        if (b) {
            GameMenus.repeatFrames(1);
        }
    }
    
    @Override
    public boolean checkSkillUsable(final Equipment equipment) {
        return this.canUseItem(equipment, false);
    }
    
    public void readState(final DataInputStream dataInputStream) {
        // Reads back what save wrote, in the same order. Slots the record does not cover stay
        // empty.
        try {
            this.equipSlots = new short[7];
            for (int i = 0; i < this.equipSlots.length; ++i) {
                this.equipSlots[i] = -1;
            }
            for (int count = dataInputStream.readByte(), j = 0; j < count; ++j) {
                this.equipSlots[j] = dataInputStream.readShort();
            }
            this.skillIds = new short[dataInputStream.readByte()];
            for (int k = 0; k < this.skillIds.length; ++k) {
                this.skillIds[k] = dataInputStream.readShort();
            }
            this.unitLevel = dataInputStream.readByte();
            // Adds the growth for the levels above this.level before the derived stats are
            // rebuilt.
            this.applyLevelGrowth(this.unitLevel - this.level);
            this.exp = dataInputStream.readInt();
            this.baseAttack = dataInputStream.readShort();
            this.baseArmor = dataInputStream.readShort();
            this.baseMagicDefense = dataInputStream.readShort();
            this.baseDodge = dataInputStream.readShort();
            this.baseCrit = dataInputStream.readShort();
            this.baseHp = dataInputStream.readShort();
            this.baseDefense2 = dataInputStream.readShort();
            this.baseSpeed = dataInputStream.readShort();
            this.baseLuck2 = dataInputStream.readShort();
            // The stats are rebuilt and the battle state reset before hp, mp and rage are read, so
            // the saved values replace whatever the reset set.
            this.initState();
            this.resetForBattle();
            this.hp = dataInputStream.readShort();
            this.mp = dataInputStream.readShort();
            this.rage = dataInputStream.readShort();
            this.bonusPoints = dataInputStream.readShort();
            // A saved hp of 0 or less loads as a dead hero.
            if (this.hp <= 0) {
                this.hp = 0;
                this.alive = false;
            }
            this.deployed = dataInputStream.readBoolean();
            this.row = dataInputStream.readByte();
        }
        catch (IOException ex) {}
    }
    
    public Equipment[][] getSkillGrid() {
        // The grid shape comes from this hero type's table, and every row is sized like row 0. A
        // -1 cell stays null.
        final Equipment[][] array = (Equipment[][])Array.newInstance(Equipment.class, GameData.skillGridIds[this.unitType].length, GameData.skillGridIds[this.unitType][0].length);
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array[i].length; ++j) {
                if (GameData.skillGridIds[this.unitType][i][j] != -1) {
                    array[i][j] = ItemDatabase.getItem(2, GameData.skillGridIds[this.unitType][i][j]);
                }
            }
        }
        return array;
    }
    
    public void resetSkills() {
        // Refunds skill points. For each grid skill, it walks the tiers adding up their rageLoss
        // costs until it finds a known tier, forgets that tier, and refunds the sum. For example,
        // with tier costs 1, 2 and 3 and tier 1 known, it refunds 3.
        final Equipment[][] skillGrid = this.getSkillGrid();
        int n = 0;
        for (int i = 0; i < skillGrid.length; ++i) {
            for (int j = 0; j < skillGrid[i].length; ++j) {
                if (skillGrid[i][j] != null) {
                    int n2 = 0;
                    for (int k = 0; k < skillGrid[i][j].skillTiers.length; ++k) {
                        final Equipment item = ItemDatabase.getItem(2, skillGrid[i][j].skillTiers[k]);
                        n2 += item.rageLoss;
                        if (MathUtil.contains(item.durability, this.skillIds)) {
                            this.forgetSkill(item.durability);
                            n += n2;
                            break;
                        }
                    }
                }
            }
        }
        this.bonusPoints += n;
    }
    
    public String getExpText() {
        // The needed amount is multiplied by expDisplayScale, but the current exp is not. "--/--"
        // is shown when no requirement is left.
        return (this.getExpNeeded() > 0) ? (this.exp + "/" + this.getExpNeeded() * GameData.expDisplayScale) : "--/--";
    }
    
    public int getEquipBonusTurns() {
        final short n = this.equipSlots[5];
        // Returns -1 when slot 5 is empty, otherwise column 13 of that item's stats row.
        return (n < 0) ? -1 : ItemDatabase.itemStats[n][13];
    }
    
    public int getExpNeeded() {
        // Returns 0 for levels past the end of the table, which getExpText shows as "--/--".
        return (this.unitLevel < GameData.expPerLevel.length) ? GameData.expPerLevel[this.unitLevel] : 0;
    }
    
    @Override
    public void copyBaseStats() {
        super.copyBaseStats();
        // Points the player allocated are added on top of the totals the superclass sets.
        this.maxHp += this.baseHp;
        this.maxMp += this.baseDefense2;
        this.maxRage += this.baseSpeed;
        this.baseAttackPower += this.baseAttack;
        this.baseDefense += this.baseArmor;
        this.baseEvasion += this.baseMagicDefense;
        this.baseBlockChance += this.baseCrit;
        this.baseCritChance += this.baseDodge;
        this.baseMagicPower += this.baseLuck2;
        // For example, baseStatB 5 and baseStatC 3 at level 25 give 5 + 75/10 = 12.
        this.baseDodgeCurrent = (short)(this.baseStatB + this.baseStatC * this.unitLevel / 10);
        for (int i = 0; i < this.equipSlots.length; ++i) {
            // Slot 6 is included here, so the set bonus from checkSuitBonus counts like any worn
            // item.
            if (this.equipSlots[i] > -1) {
                this.applyItemStats(ItemDatabase.getItem(0, this.equipSlots[i]));
            }
        }
        // passive skills also add their stats
        for (int j = 0; j < this.skillIds.length; ++j) {
            if (this.skillIds[j] > -1 && ItemDatabase.getCategory(2, this.skillIds[j]) == 2) {
                this.applyItemStats(ItemDatabase.getItem(2, this.skillIds[j]));
            }
        }
    }
    
    @Override
    public void resetForBattle() {
        super.resetForBattle();
        // The action counter restarts with every battle reset, including those from level-ups and
        // loading.
        this.actionCounter = 0;
    }
    
    public Equipment[] getLearnedSkills() {
        // Entries of -1 are skipped, so the result can be shorter than skillIds.
        final Vector vector = new Vector();
        for (int i = 0; i < this.skillIds.length; ++i) {
            if (this.skillIds[i] != -1) {
                vector.addElement(ItemDatabase.getItem(2, this.skillIds[i]));
            }
        }
        return ItemDatabase.toArray(vector);
    }
    
    public Equipment[] getEquipList() {
        // One entry per slot, with null for each empty slot.
        final Equipment[] array = new Equipment[this.equipSlots.length];
        for (int i = 0; i < this.equipSlots.length; ++i) {
            array[i] = this.getEquipped(i);
        }
        return array;
    }
    
    /**
     * Returns the upgrade chain index and the position in that chain of the slot-5 weapon, or {-1,
     * -1} when no weapon is worn or it is in no chain.
     */
    public int[] findWeaponPos() {
        final Equipment equipped = this.getEquipped(5);
        int[] array;
        if (equipped != null) {
            for (int i = 0; i < GameData.weaponUpgradeTable.length; ++i) {
                for (int j = 0; j < GameData.weaponUpgradeTable[i].length; ++j) {
                    if (GameData.weaponUpgradeTable[i][j] == equipped.durability) {
                        array = new int[] { i, j };
                        return array;
                    }
                }
            }
            array = new int[] { -1, -1 };
        }
        else {
            array = new int[] { -1, -1 };
        }
        return array;
    }
    
    /**
     * Item ids for slots 0 to 5, plus the set bonus id in slot 6, with -1 for empty. Seven entries
     * after loading.
     */
    public short[] equipSlots;
    
    boolean deployed;
    
    private short profession;
    byte row;
    /**
     * Allocated stat points, saved and loaded, and added to the totals in copyBaseStats.
     */
    public short baseHp;
    public short baseDefense2;
    public short baseSpeed;
    public short baseAttack;
    public short baseArmor;
    public short baseMagicDefense;
    public short baseCrit;
    public short baseDodge;
    public short baseLuck2;
    public int actionCounter;
    public int extraPoints;
    /**
     * Per-level increases added to the base values by applyLevelGrowth.
     */
    public short growthAttack;
    public short growthDefense;
    public short growthHp;
    public short growthSpeed;
    public short growthMp;
    public short growthCrit;
    public short growthDodge;
    public short growthHit;
    /**
     * Unspent points, raised by one per level and by refunds from resetSkills.
     */
    public short bonusPoints;
    int lastAction;
}
