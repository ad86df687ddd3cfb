package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A monster, or a unit summoned in battle. Templates are read from the monster records
 * (GameData.loadMonsters); every unit in a battle is a fresh copy of its template. Monsters always
 * act on their own: attack, a usable skill, or defend.
 */
public class SpecialSkill extends BattleUnit {
    // gold reward, before GameData.goldRate and the level penalty (Party.applyResult)
    public short gold;
    // type-1 item drops and their chances in percent
    public short[] gearDropIds = new short[0];
    public short[] gearDropRates = new short[0];
    // type-0 equipment drops and their chances in percent
    public short[] potionDropIds = new short[0];
    public short[] potionDropRates = new short[0];
    // id of the monster this one summons with skill summonSkillId; -1 for none
    public short summonId = -1;
    public short baseExtraHp;

    public SpecialSkill() {
    }

    /**
     * A fresh unit from a template, at full health.
     */
    public SpecialSkill(BattleUnit t) {
        super(t);
        if (t instanceof SpecialSkill) {
            SpecialSkill s = (SpecialSkill)t;
            this.gold = s.gold;
            this.gearDropIds = s.gearDropIds;
            this.gearDropRates = s.gearDropRates;
            this.potionDropIds = s.potionDropIds;
            this.potionDropRates = s.potionDropRates;
            this.summonId = s.summonId;
            this.baseExtraHp = s.baseExtraHp;
        }
        this.initState();
        this.resetForBattle();
    }

    /**
     * The unit record, then the monster tail: mp, rage, gold, summon id, baseExtraHp, then the
     * type-1 and the type-0 drop lists, each a short count and count (id, rate) short pairs.
     */
    @Override
    public void loadFromStream(DataInputStream stream) {
        super.loadFromStream(stream);
        try {
            this.baseMpValue = stream.readShort();
            this.baseRageValue = stream.readShort();
            this.gold = stream.readShort();
            this.summonId = stream.readShort();
            this.baseExtraHp = stream.readShort();
            this.gearDropIds = new short[stream.readShort()];
            this.gearDropRates = new short[this.gearDropIds.length];
            for (int i = 0; i < this.gearDropIds.length; ++i) {
                this.gearDropIds[i] = stream.readShort();
                this.gearDropRates[i] = stream.readShort();
            }
            this.potionDropIds = new short[stream.readShort()];
            this.potionDropRates = new short[this.potionDropIds.length];
            for (int i = 0; i < this.potionDropIds.length; ++i) {
                this.potionDropIds[i] = stream.readShort();
                this.potionDropRates[i] = stream.readShort();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * 1 attack, 4 skill or 6 defend: a usable skill four times in ten, defend one time in ten.
     */
    @Override
    protected int chooseAction(boolean auto) {
        BattleManager.showCaption(this.name);
        int roll = MathUtil.randomInt(99);
        if (roll < 40 && this.chooseSkill(true) != null) {
            return ACTION_SKILL;
        }
        return roll >= 90 ? ACTION_DEFEND : ACTION_ATTACK;
    }

    /**
     * A random castable skill that checkSkillUsable allows now, or null.
     */
    @Override
    protected Equipment chooseSkill(boolean auto) {
        Vector usable = new Vector();
        Equipment[] skills = ItemDatabase.getItemsByIds(2, this.skillIds, 0);
        for (int i = 0; i < skills.length; ++i) {
            // passive skills (subRank 2) only add stats
            if (skills[i].subRank != 2 && this.checkSkillUsable(skills[i])) {
                usable.addElement(skills[i]);
            }
        }
        return usable.size() > 0 ? (Equipment)usable.elementAt(MathUtil.random(usable.size())) : null;
    }

    @Override
    protected Equipment chooseItem(boolean auto) {
        return null;
    }

    /**
     * At 0 hp the unit dies: it vanishes in the body effect and its statuses end. A foe of the
     * party adds its spoils to the party's battle totals.
     */
    @Override
    protected boolean onAttacked(BattleUnit attacker) {
        boolean died = false;
        if (this.alive && this.hp <= 0) {
            died = true;
            this.alive = false;
            this.playAnimation(EFFECT_FRAME_25);
            this.bodySprite.setVisible(false);
            this.clearStatus();
            if (this.ownTeam instanceof EnemyTeam) {
                GameData.party.applyResult(this, attacker instanceof Hero ? (Hero)attacker : null);
            }
        }
        return died;
    }

    /**
     * Body animation, looping only for the idle one (0). Indexes past the sprite's animations
     * wrap, and an empty animation falls back to 0. A dead unit keeps its body hidden.
     */
    @Override
    protected void setAnimation(int animation) {
        if (animation >= 0 && this.alive) {
            int a = animation % this.bodySprite.getAnimCount();
            if (this.bodySprite.sprite.frames[a].length == 0) {
                a = 0;
            }
            this.bodySprite.reset(a, true, false, a == 0, false, this.bodySprite.x, this.bodySprite.y);
        }
    }
}
