/*
 * Models one combatant in a turn-based battle. It holds raw stats that are loaded or copied, and
 * current stats rebuilt from them. It also tracks a single status effect, eight buff slots and a
 * small ring of floating numbers shown over the sprite. takeTurn calls performActions, which asks
 * the abstract chooseAction for a code and runs an attack, skill, item, defend or other action.
 * Each action computes damage up front, then animates it frame by frame through
 * GameMenus.repeatFrames, applying hp in parts at hit frames and calling onAttacked on every
 * target. Outcomes are read from and written to the static BattleManager fields battleFlags,
 * battleResult and currentBattle, and Hero and SpecialSkill behaviour is chosen by instanceof.
 */
package unnamed;

import com.a.a.e.o;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Subclasses supply chooseAction, chooseSkill, chooseItem, onAttacked and setAnimation, and
 * everything else here calls them synchronously. Setup before a battle is loadFromStream or the
 * copy constructor, then initState, then resetForBattle; trySummon follows that order for new
 * units.
 */
public abstract class BattleUnit {
	/**
	 * Codes returned by chooseAction and dispatched in performActions. A code with no case there,
	 * such as ACTION_ESCAPE, leaves the action undone, so the loop asks again.
	 */
	public static final int ACTION_CANCEL=0;// 取消出手
	public static final int ACTION_ATTACK=1;// 攻击
	public static final int ACTION_BUY=2;// 商店购物
	public static final int ACTION_USE_ITEM=3;// 使用物品
	public static final int ACTION_SKILL=4;// 使用技能
	public static final int ACTION_KILL_SHOT=5;// 一击必杀

	public static final int ACTION_DEFEND=6;// 防御
	public static final int ACTION_ESCAPE=7;
	public static final int ACTION_SUMMON=8;
	public static final int ACTION_WAIT=9;
	public static final int ACTION_CODE_11=11;
	public static final int ACTION_CODE_12=12;
	
	
	/**
	 * These share the values 6, 7, 8 and 12 with the constants above, so a comparison with either
	 * name gives the same result.
	 */
	public static final int ACTION_CODE_6_ALT=6;
	public static final int ACTION_CODE_7_ALT=7;
	public static final int ACTION_CODE_8_ALT=8;
	public static final int ACTION_CODE_12_ALT=12;

	public static final int TARGET_SELF=0;
	public static final int TARGET_ONE=1;
	public static final int TARGET_TWO=2;
	public static final int TARGET_THREE=3;
	public static final int TARGET_FOUR=4;
	public static final int TARGET_FIVE=5;
	public static final int TARGET_SIX=6;
	

	public static final int SIDE_NONE=0;
	public static final int SIDE_FRONT=1;
	public static final int SIDE_BACK=2;
	public static final int SIDE_LEFT=3;
	public static final int SIDE_RIGHT=4;
	public static final int SIDE_CENTER=5;
	public static final int SIDE_SPECIAL_A=6;
	public static final int SIDE_SPECIAL_B=7;

	public static final int EFFECT_FRAME_25=25;
	public static final int EFFECT_FRAME_26=26;
	public static final int EFFECT_FRAME_27=27;

	// 状态类型
	public static final int STATUS_NONE=0;
	/**
	 * statusType holds at most one of these at a time. Only freeze, burn and confuse have a resist
	 * check in tryInflictStatus and a marker in applyStatusVisual.
	 */
	public static final int STATUS_FREEZE=1;// 冰冻
	public static final int STATUS_BURN=2;// 灼烧
	public static final int STATUS_CONFUSE=3;// 混乱

	/**
	 * useSkill passes STATUS_POISON together with a damage-over-time setup. tryInflictStatus has
	 * no resist case for it, so the chance it gets stays as given.
	 */
	public static final int STATUS_POISON=4;
	public static final int STATUS_REFINE=5;

	public static final int DIR_NONE=0;
	public static final int DIR_UP=1;
	public static final int DIR_DOWN=2;
	public static final int DIR_LEFT=3;
	public static final int DIR_RIGHT=4;
	public static final int DIR_FRONT=5;
	public static final int DIR_BACK=6;

	public static final int FLAG_NONE=0;
	public static final int FLAG_ONE=1;
	public static final int FLAG_TWO=2;

	public static final int FLAG_THREE=3;
	public static final int FLAG_FOUR=4;
	/**
	 * Bit masks tested by canActWithFlags and passed to team target selection. They overlap the
	 * plain FLAG_ values (FLAG_ALIVE equals FLAG_TWO), so combine them with |, for example
	 * FLAG_ALIVE|FLAG_NOT_FROZEN gives 18.
	 */
	public static final int FLAG_ALIVE=2;
	public static final int FLAG_NOT_CONFUSED=4;
	public static final int FLAG_NOT_BURNING=8;
	public static final int FLAG_NOT_FROZEN=16;
	public static final int POS_NONE=0;
	public static final int POS_ONE=1;
	private static final int MAX_SHAKE_LEVEL=10;
	public static final int DEFAULT_SPACING=8;
	public static final int ROW_NONE=0;
	public static final int ROW_ONE=1;
	public static final int ROW_TWO=2;
	/**
	 * Signed hp change from the last hit, negative for damage. resolveHit and resolveSkillHit set
	 * it to -damage before any hp moves, and changeHp overwrites it with the amount actually
	 * applied. Zero means no effect, and the animation loops skip such targets.
	 */
	private int lastDamage;
	/**
	 * Real mp change after clamping, set by changeMp and shown as a blue-type number by useItem.
	 */
	private int lastMpChange;
	// 最后一次攻击是否暴击
	private boolean lastCritFlag;
	/**
	 * Shared by all units; pushDamageEffect adds one for every number pushed on any unit.
	 */
	public static int	effectCounter =0;
	// per-step movement of floating damage numbers
	public static final int[][] EFFECT_OFFSETS=new int[][] { { 0, 0 },
			{ 0, -8 }, { 0, -8 }, { 0, -8 },
			{ 0, -8 }, { 0, -8 }, { 0, -8 },
			{ 0, -8 },
	};
	/**
	 * Eight steps. drawEffect counts each entry's row 4 down from this and uses 7 minus the
	 * remaining count to pick its offset row.
	 */
	public static final int EFFECT_STEPS=EFFECT_OFFSETS.length;

	/**
	 * Swapped with ownTeam for the length of a confused unit's action, so target selection then
	 * picks the unit's own allies.
	 */
	public Formation opposingTeam;
	public int exp=0;
	/**
	 * skillUseCounts is indexed by Equipment.experience, not by position in skillIds, and is
	 * resized to skillIds.length on summon and on revive.
	 */
	public short[] skillIds=new short[0];
	/**
	 * Filled by trySummon with the units it just added to a team.
	 */
	public BattleUnit[] summonedUnits;
	public short hitBonusA;
	public short hitBonusB;
	public int slotPosition;

	public int turnRecoverA;
	/**
	 * changeHp, changeMp and changeRage clamp the current pools to 0 through their maximum, and
	 * refreshStats clamps them again.
	 */
	public int hp, maxHp, mp, maxMp,rage,maxRage;
	/**
	 * Each current stat is rebuilt from its base partner by refreshStats and again by
	 * applyActiveBuffs every turn, so a direct change to the current value lasts until that
	 * rebuild.
	 */
	public int attackPower,baseAttackPower;
	public short baseResistFreeze;
	public short resistBurn;
	public short baseResistBurn;

	public short resistConfuse;
	public short baseResistConfuse;

	public short resistPoison;
	public short baseResistPoison;

	public short resistRefine;
	public short baseResistRefine;

	public short resistSpecialA;
	public short baseResistSpecialA;

	public short resistSpecialB;
	public short baseResistSpecialB;

	public int magicPower,baseMagicPower;
	public short level;
	public int defensePower,baseDefense;
	public int evasion,baseEvasion;
	public int blockChance,baseBlockChance;
	public int critChance,baseCritChance;
	public short dodgeChance,baseDodgeChance;
	public short dodgeCurrent,baseDodgeCurrent;
	public short resistA,baseResistA;
	public short resistB,baseResistB;
	
	public short resistFreeze;

	public short spriteIndex=-1;
	public short posX=20;
	public short posY=20;
	public boolean alive=true;
	/**
	 * Turns left on statusType. It counts down in takeTurn, and the status is cleared when it
	 * reaches zero.
	 */
	public short statusTurns=0;
	public short statusType=0;
	
	// each row: x offset, y offset, -, -, steps left, value, text type
	public int[][] effectTable =new int[8][7];

	/**
	 * Eight buff slots indexed by kind: 0 attack and defense, 1 evasion, 2 magic and team speed, 3
	 * block, 4 crit, 5 damage reflection, 6 per-turn team heal, 7 per-turn self heal. buffValues
	 * holds the flat part and buffPercents the percentage.
	 */
	public int[] buffTurns =new int[8];
	public int[] buffValues =new int[8];
	
	/**
	 * effectHead and effectTail index effectTable as a ring of 8. Equal means empty, new entries
	 * go in at the tail, and a tail that catches the head pushes the head on, so at most 7 entries
	 * stay live.
	 */
	public int effectHead;
	public int effectTail;
	


	public int[] buffPercents =new int[8];

	/**
	 * Damage over time. applyBleed first adds dotIncrement to dotDamage and then removes that much
	 * hp. With dotDamage 10, increment 5 and 3 turns, the hits are 15, 20 and 25.
	 */
	public int dotTurns;
	public int dotDamage;
	public int dotIncrement;

	public int effectIndexA;
	
	public int effectIndexB;
	public int effectIndexC;
	public int effectIndexD;
	public int effectIndexE;
	public int effectIndexF;
	/**
	 * Extra actions already taken this turn under hero state 7, compared against
	 * getEquipBonusTurns in performActions.
	 */
	public int turnCounter;
	/**
	 * Per-turn hp change applied while burning. useSkill stores it as a negative number, so
	 * changeHp with it removes hp.
	 */
	public int bleedAmount;

	// skill id that summons allies
	public final int summonSkillId;

	public final int defaultPosY;
	


	public Formation ownTeam;
	/**
	 * Message left by checkSkillUsable or applyItem when they refuse; null after a successful
	 * check.
	 */
	public String	lastFailReason;
	/**
	 * Chooses the mirrored side in playSwapEffect and which team trySummon fills.
	 */
	public boolean	onPlayerSide;
	public boolean	marked;
	public boolean flipFlag;
	
	/**
	 * bodySprite is the unit itself, bodyEffectSprite the overlay started by playAnimation, and
	 * statusSprite the status or buff marker. setPosition moves the body and its overlay together
	 * but leaves posX and posY, the home position, unchanged.
	 */
	public Actor			bodyEffectSprite;
	public Actor			speechSprite;
	public Actor statusSprite;
	public int damageTaken;
	/**
	 * Set when the unit has finished its turn and cleared again by endTurnState. An escape sets it
	 * for the whole party.
	 */
	public boolean actedFlag;
	public boolean speechVisible;
	public short[] skillUseCounts=new short[0];

	public String name;
	public String path;
	public Actor bodySprite;
	public short unitLevel;
	public String speechText;
	/**
	 * speechTiming 0 shows speechText before an attack and 1 after it. speechChance is compared
	 * against MathUtil.randomInt(99).
	 */
	public short speechTiming;
	public short speechChance;
	public short spriteWidth;
	public short spriteHeight;

	/**
	 * Computes hits for a skill without moving hp; useSkill applies the hp later in parts. For
	 * subRank 0, one crit roll and one base roll cover all targets, and a crit adds defensePower
	 * before scaling. With base 100, reqAgility 50, useCount 0 and reqIntellect 20 the result is
	 * 100*150/100+20 = 170. With useCount 10, maxHp 500 and hp 200 it is 150+300*10/100 = 180.
	 */
	private void applySkill(Equipment skill,BattleUnit[] targets) {
		  boolean crit=true;
		  if(skill.subRank==0) {
				if(MathUtil.randomInt(9999) >=  critChance) {
					crit=false;
				}
			int damage=MathUtil.randomRange(attackPower, defensePower);
			int skillDamage=(crit?defensePower:0)+damage;
			skillDamage=skill.useCount ==0?
					skillDamage*(skill.reqAgility+100)/100+skill.reqIntellect
							:skillDamage*(skill.reqAgility+100)/100 +(maxHp-hp)*skill.useCount/100;

				for (int j=0;j <targets.length;j++) {
					resolveSkillHit(targets[j], skillDamage, crit, skill);
					if (this instanceof Hero) {
						// lastDamage is negative for damage, so negating it records the biggest
						// single hit a Hero has dealt.
						GameData.maxHitDamage=Math
								.max(GameData.maxHitDamage,-targets[j].lastDamage);
					}
				}

			
		} else if(skill.subRank==1){
			for (int j=0;j <targets.length;j++) {
				// For heal-type skills each target only stores its hp gain in lastDamage, and its
				// mp and rage change at once.
				targets[j].applyConsumable(skill);
			}
		}else {
			System.out.println("这块儿还没实现呢,找程序员解决,哦买嘎~");
		}
		  

			// Every target plays the skill's kind effect, whatever branch ran above.
			for (int j=0;j <targets.length;j++) {
				 targets[j].speechVisible=false;
				targets[j].playAnimation(skill.kind);
			}
	}

	/**
	 * Normal attack against one or more targets with a single crit roll and base damage.
	 * resolveHit decides each target's dodge, block and reflection first. The loop then plays
	 * frameCount frames, applying each target's damage in parts at the attacker's hit frames with
	 * knockback and a shake. Finally it snaps targets home and returns true if any target's
	 * onAttacked did.
	 */
	private boolean performGroupAttack(BattleUnit[] targets) {
		boolean crit;
		if(MathUtil.randomInt(9999) <  critChance) {
			crit=true;
		}else {
			crit=false;
		}
		int baseDamage=MathUtil.randomRange(attackPower, defensePower)+(crit?defensePower:0);
				for (int j=0;j <targets.length;j++) {
					 targets[j].speechVisible=false;
					resolveHit(targets[j], baseDamage, crit);
					if (this instanceof Hero) {
						GameData.maxHitDamage=Math.max(GameData.maxHitDamage,-targets[j].lastDamage);
					}
				}

			setAnimation(crit?7:1);
			// Non-heroes find their hit frames by matching the body sprite file name against the
			// end of each attackSpriteNames entry. Heroes use a table by unitType and crit.
			// Without a match the list stays empty.
			int[] hitFrames=new int[0];
				if(!(this instanceof Hero)) {
					int spriteIndexFound=-1;
					for(int k=0;k<GameData.attackSpriteNames.length;++k) {
						if(GameData.attackSpriteNames[k].endsWith(bodySprite.sprite.fileName)) {
							spriteIndexFound=k;
							break;
						}
					}
					if(spriteIndexFound>-1) {
						hitFrames=GameData.attackHitFrames[spriteIndexFound];
					} 
				}else{
				hitFrames=GameData.heroHitFrames[unitType][crit?1:0];
				}

			// An empty hit list becomes a single hit on frame 0, so every attack lands at least
			// once.
			int[] frames=hitFrames.length <= 0?new int[] { 0 }:hitFrames;

			int[][] damageParts=new int[targets.length][];
			int frameCount=4;

				for (int j=0;j <targets.length;j++) {
					if (targets[j].lastDamage!=0) {
						int length=frames.length;
						if(length>0) {
							// One part per hit frame, so the parts are applied one at a time as
							// the sprite reaches each listed frame. The 30 is passed through to
							// MathUtil.splitValue.
							damageParts[j] =MathUtil.splitValue(targets[j].lastDamage,length,30);
						}
					} 
					if(damageParts[j]==null) {
						frameCount=Math.max(frameCount, 4);
						if(frames.length <=0) {
							frames =new int[]{3};
						}
						damageParts[j] =new int[]{targets[j].lastDamage};
					}else {
						// Damaged targets stretch the loop to the full length of the attacker's
						// animation so every hit frame is reached.
						frameCount=Math.max(frameCount, bodySprite.getTotalTicks());
					}
				}
				int direction;
				// direction is -1 when the attacker stands right of the first target. Multiplying
				// the offsets by it makes knockback and retreat move targets away from the
				// attacker.
				if ( posX > targets[0].posX){
					direction =-1;
				}else {
					direction =1;
				}

			int stepOffset=direction*6;
			int retreatOffset = direction*20; 
			int knockOffset = direction*9;
			
			// 1 or -1 while hit targets shake back, 0 when settled
			int shake=0;
			// On a crit the screen shakes and flashes once, and only if at least one target took
			// damage.
			if(crit) {
				for(int j=0;j<targets.length;++j) {
					if(targets[j].lastDamage!=0) {
						GameMenus.shake(frameCount,(byte)1);
						GameMenus.flashByType(Math.max(3, frameCount),(byte)1);
						break;
					}
				}
			}
			for (int frame=0;frame <frameCount;frame++) {
				// On frame 1, targets with no damage (dodged, blocked or reflected) step back 20
				// pixels and get a type 4 number, which drawEffect shows with its fixed text.
				if(frame==1) {
					for(int j=0;j<targets.length; ++j) {
						if(targets[j].lastDamage==0) {
							System.out.println("i无伤害,应该后退 "+j);
							targets[j].setAnimation(3);
							targets[j].setPosition(targets[j].posX+retreatOffset, targets[j].posY);
							targets[j].pushDamageEffect(0, 4);

						} 
					}
				}

				// Hits are checked only when the body sprite's tickCount is 0. A sprite with more
				// than one animation matches its current frameNo against the hit list. A
				// single-animation sprite lunges stepOffset on the loop frame equal to frames[0]
				// and uses part 0.
				if (bodySprite.tickCount == 0) {
					int hitIndex;
					if (1< bodySprite.getAnimCount()) {
							hitIndex =MathUtil.indexOf(
								bodySprite.frameNo, frames);
					} else if (frame == frames[0]) {
							setPosition(bodySprite.x+stepOffset, bodySprite.y);
							hitIndex=0;
					} else {
							hitIndex=-1;
					}

					if (hitIndex>=0) {
						for (int j =0;j < targets.length;j++) {
							if (targets[j].lastDamage!=0) {
								targets[j].setPosition(targets[j].posX + knockOffset, targets[j].posY);
								// The number is pushed before changeHp runs, so it shows the
								// planned part, not the clamped change.
								targets[j].pushDamageEffect(damageParts[j][hitIndex],crit?3:2);
								targets[j].changeHp(damageParts[j][hitIndex]);
								targets[j].setAnimation(2);

								if (this instanceof Hero) {
									targets[j].playAnimation(2);
								} else {
									targets[j].playAnimation(4);
								}
							}
						}
						shake =1;
					} 
				}
				
				// While shake is non-zero, every damaged target still at least 1 pixel from its
				// posX is pushed by an amount whose sign flips with shake each frame. Once all of
				// them are within 1 pixel, shake drops to 0.
				if(shake!=0) {
					boolean settled=true; 
					for(int j=0;j<targets.length;j++) {
						BattleUnit target=targets[j]; 
						if(target.lastDamage==0) {
							continue;
						}
						if(Math.abs(target.posX-target.bodySprite.x)>=1) {
							target.setPosition(target.bodySprite.x-((shake==1?-4:2)*direction),target.posY);
							target.bodySprite.tickCount=0;
							settled=false;
						}else {
							target.setPosition(target.posX, target.posY);
						}
					}
					shake*=-1;
					if(settled) {
						shake=0;
					}
				} 
							
				// Each pass of the loop shows exactly one frame; the whole attack runs inside this
				// call.
				GameMenus.repeatFrames(1);
				 
			} 
			boolean anyHit=false;

			for (int j = 0; j <targets.length; j++) {
				// A Hero with state 4 heals maxHp*getEquipBonusTurns()/100 for each target it
				// damaged. With maxHp 1000 and bonus 5 that is 50 per target.
				if(this instanceof Hero && targets[j].lastDamage!=0) {
					Hero hero=(Hero)this;
					if(hero.hasState(4)) {
						int heal = hero.maxHp * hero.getEquipBonusTurns() / 100;
						hero.changeHp(heal);
						hero.pushDamageEffect(heal,0);
					}
				}
				targets[j].setAnimation(0);
				// Resets the drawn x to the home position whatever the shake left behind.
				targets[j].bodySprite.x= targets[j].posX;
				if (targets[j].onAttacked(this)) {
					anyHit =true;
				}
			}

			return anyHit;
	}
	/**
	 * Reduces damage by the target's evasion with a curve that never reaches zero. Evasion 500
	 * gives 10000-5000 = 5000, so half damage; evasion 0 gives full damage. Results below 1 become
	 * 1. Under battleFlags bit 0x40, a SpecialSkill attacker's hit is maxHp+9999 instead.
	 */
	private int calcDamage(BattleUnit target,int baseDamage) {
		int damage;
	
		if((BattleManager.battleFlags&0x40)!=0 && this instanceof SpecialSkill) {
			damage=target.maxHp+9999;
		}else {
			damage=(10000-target.evasion*10000/(target.evasion+500))*baseDamage/10000;
			
			damage=(damage<=0)?1:damage;
		}
		return damage;
	}
	/**
	 * Puts the user and its first target at fixed mirrored positions by side; used by skills with
	 * flagD.
	 */
	private void playSwapEffect(BattleUnit target) {
		if(onPlayerSide) {
			setPosition(108, 281);
			target.setPosition(252, 280);
		}else {
			setPosition(252, 281);
			target.setPosition(108, 280);
		}
	}
	/**
	 * Runs only when skill.durability matches summonSkillId. With checkOnly it just reports
	 * whether summoning would work and shows nothing. Members counted are alive ones and any Hero,
	 * and more than one blocks the summon. A Hero summons as many units as its slot 2 equipment's
	 * price, with ids from 68 upward. A SpecialSkill fills all but one of slotPositionsB with its
	 * summonId.
	 */
	private boolean trySummon(Equipment skill,boolean checkOnly) {
		Formation team;
		boolean summoned=false;
		short[] monsterIds;

		if(skill.durability==summonSkillId) {

			if(onPlayerSide) {
				team= BattleManager.currentBattle.enemySide;
			}else {
				team= BattleManager.currentBattle.playerSide;
			}
			int count=0;
			for(int k=0;k<team.members.length;++k) {
				if(team.members[k].alive||team.members[k] instanceof Hero) {
					count++;
				}
			}

			if(count>1) {
				if(!checkOnly) {
					GameMenus.showInfo("无法招唤");
				}

			}else {
				if(this instanceof Hero) {
					Equipment equipped=((Hero)this).getEquipped(2);
					if(equipped!=null && equipped.price>0) {
						monsterIds=new short[equipped.price];
						for(int k=0;k<monsterIds.length;++k) {
							// A hero summons price-many units with ids 68, 69 and so on. A monster
							// fills all but one slot with its summonId.
							monsterIds[k]=(short)(k+68);
						}

					}else
						monsterIds=null;
				}else {
					SpecialSkill monster=(SpecialSkill)this;
					if(monster.summonId>=0) {
						monsterIds=new short[BattleManager.slotPositionsB.length-1];
						for(int k=0;k<monsterIds.length;++k) {
							monsterIds[k]=monster.summonId;
						}

					}else
						monsterIds=null;
				}

				if(monsterIds!=null && monsterIds.length>0) {

					if(checkOnly) {
						summoned=true;
					}else {
						SpecialSkill[] templates=GameData.loadMonsters(monsterIds);
						SpecialSkill[] summons=new SpecialSkill[monsterIds.length];
						summonedUnits=new BattleUnit[monsterIds.length];
						for(int k=0;k<monsterIds.length;++k) {
							// templates is indexed by the monster id itself, not by k.
							summons[k]=new SpecialSkill(templates[monsterIds[k]]);
							if(k==0) {
								// Only the first summon gets fresh or copied sprites from the
								// summoner. Later ones copy the first's sprites and reuse its body
								// only when the path matches.
								summons[0].bodySprite=new Actor(summons[0].path, summons[0].spriteIndex,true);
								summons[0].bodyEffectSprite=bodyEffectSprite.copy();
								summons[0].statusSprite=statusSprite.copy();
								summons[0].speechSprite=speechSprite.copy();

							}else {
								if(summons[k].path.equals(summons[0].path)) {
									summons[k].bodySprite=summons[0].bodySprite.copy();
								}else {
									summons[k].bodySprite=new Actor(summons[k].path,summons[k].spriteIndex, true);
								}
								summons[k].bodyEffectSprite=summons[0].bodyEffectSprite.copy();
								summons[k].statusSprite=summons[0].statusSprite.copy();
								summons[k].speechSprite=summons[0].speechSprite.copy();
							}
							summons[k].spriteWidth=(short) summons[k].bodySprite.getFrameWidth();
							summons[k].spriteHeight=(short) summons[k].bodySprite.getFrameHeight() ;
							summons[k].skillUseCounts=new short[summons[k].skillIds.length];
			

							if(this instanceof Hero) {
								Hero hero=(Hero)this;
								summons[k].unitLevel=this.unitLevel;
								// A Hero scales each summon from its own level and growth using
								// the rate row for that summon's index. Rates must be set before
								// initState so copyBaseStats picks up the new base values.
								summons[k].applyLevelStats(hero, GameData.summonGrowthRates[k]);
							}
							summons[k].initState() ;
							summons[k].resetForBattle() ;
							summonedUnits[k]=summons[k];
							team.addMember(summons[k]);
						}
						// The unit list is rebuilt before slots and layout, and a Party also
						// recomputes its base speed with the new members.
						BattleManager.currentBattle.buildUnitList() ;
						team.assignSlots() ;
						team.applyLayout() ;
						if(team instanceof Party){
							((Party)team).computeBaseSpeed();
						}

						// MathUtil.clear gets both temporary arrays once every summon is held by
						// summonedUnits and the team.
						MathUtil.clear(templates);
						MathUtil.clear(summons);
						for(int k=0;k<summonedUnits.length;++k) {
							summonedUnits[k].playAnimation(EFFECT_FRAME_26);
						}
						GameMenus.repeatFrames(summonedUnits[0].bodyEffectSprite.getTotalTicks());
						summoned=true;
					}
				}
			}
		}


		return summoned;
	
	}

	/**
	 * Returns an ACTION_ code. auto is true for automatic play and is forced true for SpecialSkill
	 * in takeTurn.
	 */
	protected abstract int chooseAction(boolean auto);

	
	/**
	 * summonSkillId is 160 for a Hero and 127 otherwise; the instanceof test sees the runtime
	 * class even inside the constructor.
	 */
	public BattleUnit() {
		summonSkillId=this instanceof Hero?160:127;
		defaultPosY=88;
	}
	/**
	 * Copies identity, sprite, level, speech and the raw base stats but no current stats or pools.
	 * Call initState afterwards, and size skillUseCounts as trySummon does.
	 */
	public BattleUnit(BattleUnit source) {
		summonSkillId=this instanceof Hero?160:127;
		defaultPosY=88;
		name = source.name;
		title = source.title;
		unitType = source.unitType;
		
		path = source.path;
	
		spriteIndex = source.spriteIndex;
		
		skillIds = MathUtil.copyOf(source.skillIds);
		
		if (source.bodySprite != null) {
			bodySprite = source.bodySprite.copy();
		}

		unitLevel = source.unitLevel;
		exp = source.exp;
		speechText = source.speechText;
		speechTiming = source.speechTiming;
		speechChance = source.speechChance;
		spriteWidth = source.spriteWidth;
		spriteHeight = source.spriteHeight;

		posX = source.posX;
		posY = source.posY;
		baseStrength=source.baseStrength;
		baseAgility=source.baseAgility;
		baseIntellect=source.baseIntellect;
		baseWisdom=source.baseWisdom;
		baseLuck=source.baseLuck;
		baseHpValue=source.baseHpValue;
		baseMpValue=source.baseMpValue;
		baseRageValue=source.baseRageValue;
		baseStatA=source.baseStatA;
		baseStatB=source.baseStatB;
		baseStatC=source.baseStatC;
		baseMagic=source.baseMagic;
		baseStatD=source.baseStatD;
		baseStatE=source.baseStatE;
		baseStatF=source.baseStatF;
		baseStatG=source.baseStatG;
		baseStatH=source.baseStatH;
		baseStatI=source.baseStatI;
		baseStatJ=source.baseStatJ;
		baseStatK=source.baseStatK;
		baseStatL=source.baseStatL;
	}
	protected abstract Equipment chooseSkill(boolean auto) ;

	protected abstract Equipment chooseItem(boolean auto) ;

	/**
	 * Returns 1 after a normal turn, 2 when the battle is lost and no revive happened, and any
	 * other code performActions gives, such as 0 on cancel. A dead or frozen unit skips its action
	 * but still runs the end-of-turn upkeep.
	 */
	protected int takeTurn(boolean auto) {
		int result=1;
		if(this instanceof SpecialSkill) {
			auto=true;
		}

		if(alive && statusType!= STATUS_FREEZE) {
			// a confused unit acts against its own side
			if(statusType==STATUS_CONFUSE) {
				Formation swap=this.ownTeam;
				this.ownTeam=opposingTeam;
				opposingTeam=swap;
			}
			int actionResult=performActions( auto);
			// Swapping back right after the action keeps the confusion swap from outliving it.
			if(statusType==STATUS_CONFUSE) {
				Formation swap=this.ownTeam;
				this.ownTeam=opposingTeam;
				opposingTeam=swap;
			}
			// Any result other than 1 returns before upkeep, so no regen, bleed or status
			// countdown happens on a cancelled or lost turn.
			if(actionResult!=1) {
				return actionResult;
			}
			speechVisible=false;
		}

		// A locked team only marks the unit as acted and skips upkeep.
		if(ownTeam.locked) {
			actedFlag=true;
		}else {
			if(BattleManager.battleResult== BattleManager.RESULT_WIN) {
				statusTurns=0;
				dotTurns=0;
				clearStatus();
			}
			boolean	regenerated;
			// Slot 7 heals maxHp*percent/100+value each turn. maxHp 800, 5% and 10 gives 50, and
			// the number shown is the clamped change changeHp returns.
			if(7< buffTurns.length && buffTurns[7] > 0) {
					pushDamageEffect(changeHp(buffPercents[7]*maxHp/100+buffValues[7] ), 0);
					buffTurns[7]--;
					regenerated=true;
			}else {
					regenerated=false;
			}

			// applyBleed is written first so the damage-over-time tick runs even when regen
			// already set the flag.
			boolean hurt=applyBleed() || regenerated;
			if(statusTurns > 0) {
				statusTurns--;
				System.out.println("DEBUF-- "+name+" type: "+statusType+" time: "+statusTurns);

				// Burn removes bleedAmount, which is negative, on each of its turns.
				if(statusType== STATUS_BURN) {
					pushDamageEffect(changeHp(bleedAmount), 2);
					hurt=true;
				}
			}
			if(hurt) {
				GameMenus.repeatFrames(5);
				if(statusType== STATUS_BURN && statusTurns<=0 ) {
					statusSprite.setAlive(false);
				}
				// onAttacked gets null here because the damage came from upkeep, not from an
				// attacker.
				onAttacked(null);
			}
			// Any status at zero turns is cleared here, including one that had already run out.
			if(statusTurns<=0) {
				statusTurns= 0;
				statusType=STATUS_NONE;
				statusSprite.setAlive(false);
			}
			actedFlag=true;
			BattleManager.currentBattle.cleanupAfterRound();

			// A loss turns into result 2 unless triggerSpecialEnd revives the party.
			if(BattleManager.battleResult== 2 && !triggerSpecialEnd()) {
				result=2;
			}
		}
		return result;
	}

	
	/**
	 * Loops until an action reports it is done. It returns 0 straight away on cancel, 2 when
	 * battleResult becomes 2, and 1 otherwise. Cleanup runs after every choice, even one that did
	 * nothing.
	 */
	public int performActions(boolean auto) {
		int result=0;
		boolean done=false;
		while(!done) {
			BattleManager.scrollUnit(this, 32) ;

			int action=chooseAction(auto);
			speechVisible=false;
			switch(action) {
			case ACTION_CANCEL :
				BattleManager.showCaption("取消出手");
				return result;
			case ACTION_ATTACK:
				BattleManager.showCaption("普通攻击");
				done=attackTarget(auto);
				break;
			case ACTION_BUY:
				BattleManager.showCaption("商店购物");
				// openShop returns false, so shopping never uses up the turn and the loop asks
				// again.
				done=openShop(GameData.party);
				break;
			case ACTION_USE_ITEM:
				BattleManager.showCaption("使用物品");
				done=useItem(auto);
				break;
			case ACTION_SKILL:
				BattleManager.showCaption("释放技能");
				done=useSkill(auto);
				break;
			case ACTION_KILL_SHOT:
				done=killShotAction();
				BattleManager.showCaption("一击必杀");
				break;
			case ACTION_DEFEND:
				BattleManager.showCaption("防御攻击");
				done=defendAction() ;
				break;
			default:
				break;
			} 
			BattleManager.currentBattle.cleanupAfterRound() ;

			if(BattleManager.battleResult== 2 ) {
				triggerSpecialEnd();
				result=2;
				return result;
			}
			// A Hero with state 7 gets another action while turnCounter is below
			// getEquipBonusTurns, by marking the finished action undone.
			if(done && BattleManager.battleResult==0 && this instanceof Hero) {
				Hero hero=(Hero)this;
				if(hero.hasState(7)&& this.turnCounter<hero.getEquipBonusTurns()) {
					// extra action this turn
					turnCounter++;
					done=false;
				}
			}

		}
		result=1;
		return result;
	}

 
	/**
	 * Target count for a Hero starts from getEquipBonusTurns under state 6, otherwise 1. Knowing
	 * skill 166, 167 or 168 raises it to at least 2, 3 or 4; for example skill 167 gives k=1 and a
	 * count of at least 3. Auto mode returns true with no targets, ending the action, while manual
	 * mode returns false so the player chooses again.
	 */
	protected boolean attackTarget(boolean auto) {
		boolean	result=true;
		BattleManager.showCaption("选择被打的对象");
		int targetCount;
		if(this instanceof Hero) {
			Hero hero=(Hero)this;
			if(hero.hasState(6)) {
				targetCount=hero.getEquipBonusTurns();
			}else {
				targetCount=1;
			}

			for(int k=0;k<3;++k) {
				if(MathUtil.contains(k+166, hero.skillIds)) {
					targetCount=Math.max(targetCount, k+2);
				}

			}
		}else { 
			targetCount=1;
		}
		BattleUnit[] targets;
		if(auto) {
			targets= opposingTeam.selectTargets(FLAG_ALIVE, this,targetCount, targetCount==1);
			GameMenus.repeatFrames(5);
			if(targets==null || targets.length<=0) {
				return result;
			}
		}else {
			targets = opposingTeam.getUnitsOnSide(FLAG_ALIVE,this,targetCount, true);
		}
		if(targets!=null && targets.length>0) {

			BattleManager.showCaption(name+"开始攻击");
			
			if(speechText.length()>0 && speechTiming==0 && MathUtil.randomInt(99)<speechChance) {
				BattleManager.showCaption(speechText);
				GameMenus.repeatFrames(3);
			}

			// The facing is saved so a confused unit can turn toward its own side and be restored
			// afterwards.
			boolean flip=bodySprite.flipX;

			if(statusType==STATUS_CONFUSE) {
				if(onPlayerSide && posX>=targets[0].posX) {
					bodySprite.flipX=!bodySprite.flipX;
				}else if(!onPlayerSide && posX<=targets[0].posX) {
					bodySprite.flipX=!bodySprite.flipX;
				}
			}
			
			
		  // The approach aims at the first target only, and all targets are then hit from there.
		  approachTarget(targets[0], false);
			boolean anyHit=performGroupAttack(targets);
			if(speechText.length()>0 && speechTiming==1 && MathUtil.randomInt(99)<speechChance) {
				BattleManager.showCaption(speechText);
			}
			setPosition(posX, posY);
			setAnimation(0);
			if(anyHit) {
				GameMenus.repeatFrames(5);
			}
			GameMenus.resetEffects();
			BattleManager.scrollUnit(this, 32) ;
			bodySprite.flipX=flip;
			GameMenus.repeatFrames(5);
			BattleManager.showCaption(null);
		}else {
			result=false;
		}

	
		return result;
	}


	

	/**
	 * Hit chance is the attacker's baseDodgeChance plus the level difference divided by 3; base 90
	 * at level 10 against level 16 gives 90 + (-6)/3 = 88. A hit can still be blocked, out of
	 * 9999, by an unfrozen target unless the chance is the forced 100. With reflection in slot 5
	 * the attacker takes percent plus flat damage and the target's lastDamage is reset to 0. Both
	 * sides gain 10 rage on any unblocked hit.
	 */
	protected void resolveHit(BattleUnit target,int baseDamage,boolean crit) { 
		target.lastDamage=0;
		dodgeChance=(short) (this.baseDodgeChance+(unitLevel-target.unitLevel)/3);
		
		if((BattleManager.battleFlags&0x40)!=0 && this instanceof SpecialSkill) {

			dodgeChance=100;
		}
		
			if(MathUtil.randomInt(99) < dodgeChance) {
				if(dodgeChance!=100 && MathUtil.randomInt(9999)< target.blockChance && target.statusType!=STATUS_FREEZE) {
					target.setAnimation(4);
					BattleManager.showCaption(target.name+"躲过攻击");
				}else {

					int damage = calcDamage(target, baseDamage);
					target.lastDamage=-damage;
	
					// damage reflection
					if(target.buffTurns[5] > 0) {
						int reflected = damage*target.buffPercents[5]/100+target.buffValues[5];
						changeHp(-reflected);
						pushDamageEffect(-reflected, crit?3:2);
						target.lastDamage=0;
						
					}
					changeRage(10);
					target.changeRage(10);
				}
		}else {
			target.setAnimation(4) ;
		}
	}
	/**
	 * With flagE, a burning target takes all its remaining burn turns at once and then drains its
	 * damage over time, before the new hit. Reflection only applies to subRank 0. The crit flag is
	 * stored on the target so useSkill can colour that target's numbers.
	 */
	protected void resolveSkillHit(BattleUnit target, int baseDamage,
			boolean crit, Equipment skill) {
		if(skill.flagE ) {
			if(target.statusType==STATUS_BURN) {
				while(target.statusTurns>0) { 
					target.applyStatusVisual(true, target.statusType);
					target.pushDamageEffect(target.changeHp(target.bleedAmount),2);
					GameMenus.repeatFrames(2);
					target.statusTurns--;
				}
				target.statusType=STATUS_NONE;
			}

			while(target.dotTurns > 0) {
				target.applyStatusVisual(true, statusType);
				target.applyBleed();
				GameMenus.repeatFrames(2);
			}
		}

		int damage = calcDamage( target,  baseDamage);
		target.lastDamage=-damage;
		if(skill.subRank==0 && target.buffTurns[5] > 0) {
			int reflected = damage*target.buffPercents[5]/100+target.buffValues[5];
			changeHp(-reflected);
			pushDamageEffect(-reflected, crit?3:2);
			target.lastDamage=0;
		}

		target.lastCritFlag=crit;
	}

	/**
	 * Stops 10 pixels short of sprite contact, counting half of each sprite's width. dx 200 with
	 * widths 40 and 60 gives 200-50-10 = 140. A unit with a non-empty fourth animation walks there
	 * in getTotalTicks steps (3 for a SpecialSkill with 5 or fewer animations), moving the camera
	 * each step. Otherwise it vanishes and reappears via effect 25. Both paths end at least 1
	 * pixel below the target's y.
	 */
	public void approachTarget(BattleUnit target, boolean unused) {
		if (target != null) {
			setAnimation(3);

			int dx = target.bodySprite.x - bodySprite.x;
			int dy = target.bodySprite.y - bodySprite.y;
			int distance = (Math.abs(dx) - ((target.spriteWidth + spriteWidth) / 2) - 10) * (dx > 0 ? 1 : -1);

			if (bodySprite.getAnimCount() > 3
					&& bodySprite.sprite.frames[3].length > 0) {
				// walk up to the target
				int steps = bodySprite.getTotalTicks();

				if (this instanceof SpecialSkill && bodySprite.sprite.frames.length <= 5) {

					steps = 3;
				}

				int stepX = distance / steps;
				int stepY = dy / steps;

				for (int step = 1; step <= steps; ++step) {
					setPosition(
							posX + MathUtil.clamp(stepX * step, 0, distance),
							posY + MathUtil.clamp(stepY * step, 0, dy));
					BattleManager.moveCameraBy(stepX, 0);
					GameMenus.repeatFrames(1);
				}

				int finalY = Math.max(bodySprite.y, target.bodySprite.y + 1);

				setPosition(bodySprite.x, finalY);
			} else {
				// no walk animation: vanish and reappear next to the target
				playAnimation(EFFECT_FRAME_25);
				bodySprite.setVisible(false);
				GameMenus.repeatFrames(bodyEffectSprite.getTotalTicks() + 2);
				setPosition(bodySprite.x + distance, bodySprite.y + dy);
				int finalY = Math.max(bodySprite.y, target.bodySprite.y + 1);
				playAnimation(EFFECT_FRAME_25);
				GameMenus.repeatFrames(bodyEffectSprite.getTotalTicks());
				setPosition(bodySprite.x, finalY);
				setAnimation(0);
				GameMenus.repeatFrames(1);
			}
		}

	}
	
	/**
	 * Sets the overlay from flagA. flagB hides the user's whole team except the user, and flagC
	 * hides the opposing team except the given target.
	 */
	public void playSkillVisuals(Equipment skill, BattleUnit target) {
		GameMenus.setOverlay(skill.flagA);

		if (skill.flagB) {
			for (int k = 0; k < ownTeam.members.length; ++k) {
				ownTeam.members[k].bodySprite.setVisible(false);
			}
			bodySprite.setVisible(true);
		}
		if (skill.flagC) {
			for (int k = 0; k < opposingTeam.members.length; ++k) {
				opposingTeam.members[k].bodySprite.setVisible(false);
			}
			target.bodySprite.setVisible(true);
		}

	}
	


	/**
	 * Reads one record in a fixed field order; the discarded shorts keep later fields aligned.
	 * baseMpValue, baseRageValue and baseMagic are not read here. level is copied to unitLevel,
	 * exp is unsigned, and the skill list is length-prefixed. An IOException ends reading, and
	 * fields read so far keep their values.
	 */
	public void loadFromStream(DataInputStream stream) {
		try {
			name=stream.readUTF();
			title=stream.readUTF();
			unitType=stream.readShort();
			stream.readShort();
			baseStrength=stream.readInt();
			baseAgility=stream.readInt();
			baseIntellect=stream.readInt();
			baseWisdom=stream.readInt();
			baseLuck=stream.readInt();
			baseHpValue=stream.readInt();
			stream.readShort();
			baseStatA=stream.readShort();
			baseStatB=stream.readShort();
			baseStatC=stream.readShort();
			stream.readShort();
			stream.readShort();
			baseStatF=stream.readShort();
			baseStatD=stream.readShort();
			baseStatE=stream.readShort();
			baseStatI=stream.readShort();
			baseStatG=stream.readShort();
			baseStatH=stream.readShort();
			baseStatL=stream.readShort();
			baseStatJ=stream.readShort();
			baseStatK=stream.readShort();
			
			
			
			level=stream.readShort();
			unitLevel=level;
			exp=stream.readUnsignedShort();
			
			path=stream.readUTF();
			spriteIndex=stream.readShort();
			speechText=stream.readUTF();
			// 发言时间
			speechTiming=stream.readShort();
			speechChance=stream.readShort();
			spriteWidth=stream.readShort();
			spriteHeight=stream.readShort();

			skillIds=new short[stream.readShort()];
			for(int k=0;k<skillIds.length;++k) {
				skillIds[k]=stream.readShort();
			}
			 
		} catch(IOException ignored) {
		}
	}
	/**
	 * Adds the hero's growth times its level times the rate percent to each base stat.
	 * growthAttack 12, level 10 and rate 80 add 96 to baseHpValue. baseMagic is replaced rather
	 * than added to. A null rates array means 100% for all seven.
	 */
	public void applyLevelStats(Hero hero,int[] rates) {
		if(rates==null) {
			rates=new int[7];
			for(int k=0;k<rates.length;++k) {
				rates[k]=100;
			}
		}
		short heroLevel=hero.unitLevel ;
		this.unitLevel=hero.unitLevel ;
		this.baseHpValue+=hero.growthAttack*heroLevel*rates[0]/100;
		baseStrength+=hero.growthSpeed*heroLevel*rates[1]/100;
		baseAgility+=hero.growthMp*heroLevel*rates[2]/100;
		baseIntellect+=hero.growthCrit*heroLevel*rates[3]/100;
		baseWisdom+=hero.growthDodge*heroLevel*rates[4]/100;
		this.baseLuck+=hero.growthHit*heroLevel*rates[5]/100;
		this.baseMagic= hero.baseMagic*rates[6]/100;
		 
	}
	protected boolean tryInflictStatus(int type, short turns,int chance) { 
		boolean inflicted;
		
		// Nothing is inflicted for STATUS_NONE or zero turns, and a Hero with state 5 is immune to
		// confuse and freeze.
		if(type!= STATUS_NONE && turns > 0 && !((type== STATUS_CONFUSE || type== STATUS_FREEZE) && this instanceof Hero && ((Hero)this).hasState(5) )){
			switch(type){
			case STATUS_FREEZE:
				chance-=this.resistFreeze;
				break;
			case STATUS_BURN:
				chance-=this.resistBurn;
				break;
			case STATUS_CONFUSE:
				chance-=this.resistConfuse;
				break;
			default:
				break;
			}
			// The matching resist is subtracted first, so chance 60 against resistBurn 25 rolls
			// against 35. Success replaces any status already present.
			if(MathUtil.randomInt(99)>=chance) {
				inflicted=false;
			}else {
				statusType=(short) type;
				statusTurns=turns;
				String[] statusNames=new String[] {"无","冰冻","灼烧","混乱","炼化"};
				BattleManager.showCaption(name+statusNames[statusType]+turns+"回合");
				applyStatusVisual(true, statusType);
				inflicted=true;
			}
		}else {
		inflicted=false;
		}
		return inflicted;
	}

	/**
	 * Called after a unit is hit or ticked, with null from upkeep. A true result makes callers
	 * wait for the unit's effect animation.
	 */
	protected abstract boolean onAttacked(BattleUnit attacker) ;

	/**
	 * The unit is cast to Hero for browsing, and false keeps the turn open.
	 */
	protected boolean openShop(Formation team) { 
		GameMenus.browseItems( ((Hero)this), ItemDatabase.getShopItems(1,GameData.shops[0][1]) );
		return false;
	}

	// persistent: status marker; otherwise the buff slot given by type
	protected boolean applyStatusVisual(boolean persistent,int type) {
		// In status mode, damage over time overrides the type to burn and its turns, and nothing
		// is shown once turns are 0. In buff mode, slots 0 and 1 pick a rise or fall marker by
		// whether the percent or value is positive, slot 2 has one marker, and other slots show
		// nothing. Returns whether a marker was started.
		int animation=-1;
		int markerY=0;
		if(persistent) {
			int turns = statusTurns;
			if(dotTurns > 0) {
				type = STATUS_BURN;
				turns = dotTurns;
			}
			if(turns <= 0){
				return false;
			}
			switch(type) {
			case STATUS_FREEZE:
				animation=2;
				markerY=bodySprite.y;
				break;
			case STATUS_BURN:
				animation=0;
				markerY=bodySprite.y - spriteHeight;
				break;
			case STATUS_CONFUSE:
				animation=1;
				markerY=bodySprite.y - spriteHeight;
				break;
			default:
				break;
			}
		}else{
			boolean positive=buffPercents[type] > 0 || buffValues[type] > 0;
			markerY=bodySprite.y-spriteHeight;

			switch(type){
			case 0:
				animation=positive?3:7;
				break;
			case 1:
				animation=positive?4:8;
				break;
			case 2:
				animation=6;
				break;
			default:
				break;
			}

		}
		boolean shown;
		if(animation ==-1) {
			shown =false;
		}	else{
			if(persistent) {
				statusSprite.reset(animation, true, false, true, false, bodySprite.x, markerY);
			}else {
				statusSprite.reset(animation, true, true, false, false, bodySprite.x, markerY);
			}
			shown =true;
		}
		
		return shown;
	}
 
	/**
	 * socketA picks the side and count: 0 to 2 are the user's team with 1, grade or all members,
	 * and 3 to 5 the opposing team likewise. Only rank 2, subRank 0 skills with socketA 3 ask for
	 * single selection. broken skills leave out FLAG_ALIVE so dead units can be chosen.
	 */
	protected BattleUnit[] findTargets(boolean auto,Equipment skill) {
		int side=0;
		boolean single=true;
		Formation team;
		int count;
	
		switch(skill.socketA ){
		case 0:
			team=ownTeam;
			count=1;
			break;
		case 1:
			team=ownTeam;
			count=skill.grade ;
			break;
		case 2:
			team=ownTeam;
			count= ownTeam.members.length ;
			break;
		case 3:
			team=opposingTeam;
			count=1;
			break;
		case 4:
			team=opposingTeam;
			count= skill.grade;
			break;
		case 5:
			team=opposingTeam;
			count= opposingTeam.members.length ;
			break;
		default:
			count=1;
			team=null;
			break;
		}
		if(skill.rank != 2 || skill.subRank!=0 || skill.socketA!=3) {
			single=false;
		}

		if(!skill.broken) {
			side=FLAG_ALIVE;
		}
		return auto?team.selectTargets(side,null, count,single):team.getUnitsOnSide(side,null, count,single);
	}

	/**
	 * New numbers start half the sprite height above posY, relative to the unit's home position,
	 * and last EFFECT_STEPS steps.
	 */
	public void pushDamageEffect(int value,int type) {
		effectCounter++;
		effectTable[effectTail][0]=0;
		effectTable[effectTail][1]=-spriteHeight / 2;
		effectTable[effectTail][4]=EFFECT_STEPS;
		effectTable[effectTail][5]=value;
		effectTable[effectTail][6] = type;
		effectTail++;
		effectTail%=8;

		if(effectTail==effectHead) {
			effectHead++;
			effectHead%=8;
		}
		// With a null g nothing is drawn, but every live entry still ages one step. Each
		// push therefore also advances the numbers already showing.
		drawEffects(null);
	}
	// 设置位置
	public void setPosition(int x,int y){
		// posX and posY stay as the home position, which the animation loops use to snap units
		// back.
		bodySprite.x = x;
		bodySprite.y = y;
		
		bodyEffectSprite.x = bodySprite.x;
		bodyEffectSprite.y = bodySprite.y;
	}
	public String title;
	public short unitType;
	/**
	 * Three branches: summon when durability matches summonSkillId, escape when it is 88, and
	 * targeted skills otherwise. A targeted skill pays its cost, plays the cast, computes hits in
	 * applySkill, then applies them in parts on hit frames. Afterwards it handles status, bleed
	 * and buffs. A false result keeps performActions asking.
	 */
	protected boolean useSkill(boolean auto) {
		BattleManager.showCaption("选择技能");
		
		boolean	result;
		Equipment skill=chooseSkill(auto);
		if(skill==null) {

		result=false;
		}else if(skill.durability==summonSkillId) {
			// 召唤
			if(this instanceof Hero) {
				((Hero)this).setAnimation(8);
			} 
			playAnimation(skill.tier);
			GameMenus.repeatFrames(bodyEffectSprite.getTotalTicks());
			trySummon(skill, false);
			GameMenus.repeatFrames(2);
			if(skill.experience<0) {
				System.out.println("skill "+skill+"  "+skill.durability+"  "+this);
			}else if(skill.experience>=skillUseCounts.length){
				System.out.println("skill.otherinfo >= t_skilltimes.length "+skill+"  "+skill.durability+"  "+this);
			}else {
				skillUseCounts[skill.experience]++;
			}
		 
			result=true;
		}else if(skill.durability==88){

			// battleFlags bit 4 forbids escape, and the turn stays open.
			if((BattleManager.battleFlags& 4)!=0) {
				GameMenus.showToast("不允许逃跑",-1);
				result=false;
			}else {
				playAnimation(skill.tier);
				GameMenus.repeatFrames(bodyEffectSprite.getTotalTicks());
				setAnimation(0);
				GameMenus.repeatFrames(2);

				BattleManager.battleResult= BattleManager.RESULT_ESCAPED;
				for(int k=0;k<GameData.party.members.length;++k) {
					GameData.party.members[k].actedFlag=true;
				}	
				if(skill.experience<0) {
					System.out.println("skill "+skill+"  "+skill.durability+"  "+this);
				}else if(skill.experience>=skillUseCounts.length){
					System.out.println("skill.otherinfo >= t_skilltimes.length "+skill+"  "+skill.durability+"  "+this);
				}else {
					skillUseCounts[skill.experience]++;
				}
				result=true;
				
			}	

		}else {
			BattleUnit[] units=findTargets(auto,skill) ;

			if(units!=null && units.length>0) {
				
				// Use counts are indexed by skill.experience; an index outside the array only
				// prints.
				if(skill.experience<0) {
					System.out.println("skill "+skill+"  "+skill.durability+"  "+this);
				}else if(skill.experience>=skillUseCounts.length){
					System.out.println("skill.otherinfo >= t_skilltimes.length "+skill+"  "+skill.durability+"  "+this);
				}else {
					skillUseCounts[skill.experience]++;
				}
				BattleManager.scrollUnit(this, 32) ;
				BattleManager.showCaption("使用技能"+skill.name);

				if(skill.spriteIndex==2){
					playSkillVisuals(skill,units[0]) ;
					GameMenus.repeatFrames(2);
				}
				
				// 移动场景
				if(skill.flagD) {
					playSwapEffect(units[0]) ;
					BattleManager.moveCameraTo(0, BattleManager.cameraY);
				}
			

				paySkillCost(skill) ;
				if(this instanceof SpecialSkill){
					setAnimation(0);
				}else{
					setAnimation(skill.craftSkill) ;
				}
				

				playAnimation(skill.tier) ;
				GameMenus.repeatFrames(Math.max(bodyEffectSprite.getTotalTicks(),bodySprite.getTotalTicks()));
				applySkill(skill,units) ;

				// Hit frames come from the first target's effect animation. The first one is
				// stored in skill.gemSlotA and triggers the flash and shake.
				int[] hitFrames=GameData.effectHitFrames[units[0].bodyEffectSprite.animIndex];
				if(hitFrames.length<=0) {
					hitFrames=new int[]{0};
				}
				skill.gemSlotA=(byte)hitFrames[0];

				// each target's damage split over the hit frames
				int[][] damageParts=new int[units.length][];
				for(int k=0;k<units.length;k++ ) {
					if(units[k].lastDamage!=0) {
						damageParts[k] =MathUtil.splitValue(units[k].lastDamage,hitFrames.length,30);
					}
				}
				int frameCount=Math.max(5,units[0].bodyEffectSprite.getTotalTicks());
				int direction=1;
				if(posX > units[0].posX){
					direction=-1;
				}
				int knockOffset=direction*9;

				int shake=0;
				// The loop runs at least 5 frames and then keeps going until the first target's
				// floating numbers have all expired.
				for(int frame=0;frame<frameCount || units[0].effectHead!=units[0].effectTail;++frame) {
					if(frame==skill.gemSlotA ) {
						int ticks=bodyEffectSprite.getTotalTicks();
						if(units[0].lastCritFlag) {
							GameMenus.flashByType(Math.max(3, ticks),skill.effectIndexA);
							// A crit raises soundIndex from 0 to 1 on the skill object itself, so
							// the change stays with the skill.
							if(skill.soundIndex==0) {
								skill.soundIndex=1;
							}
						}
						GameMenus.shake(Math.max(6,ticks),skill.soundIndex);
						if(skill.spriteIndex==1) {
							playSkillVisuals(skill,units[0]) ;
						}

					}
					// Damage parts show crit or normal colour, and heal parts show as type 0. A
					// target with no change shows 0 as type 2 for damage, or as type 0 for a heal
					// only when the skill has an hp part.
					if(skill.subRank==0 || skill.subRank==1) {
						int hitIndex=MathUtil.indexOf(frame, hitFrames);
						if(hitIndex>=0) {
							for(int k=0;k<units.length;++k) {
								if(units[k].lastDamage!=0){
									units[k].changeHp(damageParts[k][hitIndex]);

									if(skill.subRank==0)	{
										units[k].pushDamageEffect(damageParts[k][hitIndex], units[k].lastCritFlag?3:2);
									} else {
										units[k].pushDamageEffect(damageParts[k][hitIndex], 0);
									}
								}else if(skill.subRank==1){
									if(skill.minAttack!=0||skill.slotKind!=0){
										units[k].pushDamageEffect(0,0);
									}
								} else{
									units[k].pushDamageEffect(0,2);
								}
								if(skill.subRank==0){
									units[k].setPosition(units[k].posX+knockOffset, units[k].posY);	
									shake=1;
								}
							}
						}
					}
					
					if(shake!=0){
						boolean settled=true;

						for(int k=0;k<units.length;++k){
							BattleUnit unit= units[k];
							if(unit.lastDamage!=0 && Math.abs(unit.posX-unit.bodySprite.x)>=1){
								unit.setPosition(unit.bodySprite.x-((shake==1?-4:2)*direction),unit.posY);
								unit.bodySprite.tickCount=0;
								settled=false;
							}else{
								unit.setPosition(unit.posX, unit.posY);	
							}
						}

						shake*=-1;
						if(settled){
							shake=0;
						}
					}

					GameMenus.repeatFrames(1);
				}
				GameMenus.resetEffects();

				setAnimation(0);
				for(int k=0;k<units.length;++k) {
					units[k].setAnimation(0);
					units[k].setPosition(units[k].posX, units[k].posY);
				}

				// Waits for the longest status marker, and for the effect of any target whose
				// onAttacked returned true, plus 2 frames.
				int waitFrames=0;
				for(int k=0;k<units.length;++k) {
					if(skill.subRank==0) {
						// A positive buyPrice sets damage over time for that many turns instead of
						// the skill's own status.
						if(skill.buyPrice>0) {
							units[k].dotTurns=skill.buyPrice;
							units[k].dotDamage=skill.stackCount; 
							units[k].dotIncrement=skill.maxStack;
							units[k].tryInflictStatus(STATUS_POISON,(short) skill.buyPrice, 100);
						}else if(units[k].tryInflictStatus(skill.effectKind,skill.effectValue ,skill.effectPercent)
								&& units[k].statusTurns>0&& units[k].statusType==STATUS_BURN) {
							// The whole hit is the sum of its parts and negative for damage, so
							// bleedAmount comes out negative and changeHp with it removes hp. A 200
							// hit with craftCount 25 gives -50 per turn.
							int hit=0;
							// Sums the target's parts to recover the whole hit for bleedAmount.
							for(int part=0;damageParts[k]!=null && part<damageParts[k].length;++part) {
								hit+=damageParts[k][part];
							}
							units[k].bleedAmount=hit*skill.craftCount/100;
						}
						waitFrames=Math.max(waitFrames,units[k].statusSprite.getTotalTicks());
					}else if(skill.subRank==1 && units[k].applyBuffs(skill)) {
						waitFrames=Math.max(waitFrames,units[k].statusSprite.getTotalTicks());
						applyStatusVisual(true,statusType);
					}
					
					if(units[k].onAttacked(this)) {
						waitFrames=Math.max(waitFrames,units[k].bodyEffectSprite.getTotalTicks());
					}
					
				}
				GameMenus.repeatFrames(waitFrames+2);
				BattleManager.currentBattle.resetUnitPositions() ;
				// A hidden buff skill lets its targets act again, and returns false so the caster
				// also chooses again.
				if(skill.subRank==1 && skill.hidden) {
					for(int k=0;k<units.length;++k) {
						units[k].actedFlag=false;
					}
					GameMenus.showInfo("释放技能:"+skill.name + "|所有队员可重新出手");
					return false;
				}
				return true;
				
			}
			result=false;
			
		}

		return result;

	}
	
	
	/**
	 * A unique item escapes the battle, subject to the same bit 4 rule as the escape skill. Other
	 * items go through findTargets, use up one of the party's gear with that durability id, and
	 * show hp and mp numbers only for the parts the item has. A noDrop item returns false and so
	 * leaves the turn open.
	 */
	protected boolean useItem(boolean auto) {
		boolean	used=false;

		BattleManager.showCaption("选择物品");

		Equipment item=chooseItem(auto);
		if(item!=null) {
			BattleManager.showCaption("使用物品"+item.name);
			if(item.unique) {
				if((BattleManager.battleFlags&4)!=0) {
					GameMenus.showToast("不允许逃跑",-1);
				}else {

					applyItem(item);

					GameData.party.removeGear(item.durability,1);

					setAnimation(9);

					playAnimation(6) ;
					GameMenus.repeatFrames(bodyEffectSprite.getTotalTicks());
					setAnimation(0);
					GameMenus.repeatFrames(2);

					BattleManager.battleResult= BattleManager.RESULT_ESCAPED;
					for(int k=0;k<GameData.party.members.length;++k) {
						GameData.party.members[k].actedFlag=true;
					}
					used=true;
				}
			}else{
				BattleUnit[] units=findTargets(auto,item);

				if(units!=null && units.length!=0) {

					GameData.party.removeGear(item.durability,1);
					
					
					setAnimation(9);


					for(int k=0;k<units.length;++k) {
						BattleUnit unit=units[k];
						unit.applyItem( item);

						if(item.slotKind !=0 || item.minAttack !=0) {
							unit.pushDamageEffect(unit.lastDamage,0) ;
						}

						if(item.setId !=0 || item.maxAttack !=0) {
							unit.pushDamageEffect(unit.lastMpChange,1) ;
						}

						unit.playAnimation(6);
					}

					GameMenus.repeatFrames(Math.max(units[0].bodySprite.getTotalTicks(), units[0].bodyEffectSprite.getTotalTicks()));

					setAnimation(0);
						
					for(int k=0;k<units.length;k++) {
						setAnimation(0);
					}

					GameMenus.repeatFrames(7);
					if(!item.noDrop) {
						used=true;
					}

				}
			}
		}
		return used;
	}

	/**
	 * subRank 0 restores maxHp*slotKind/100+minAttack hp and the mp equivalent; maxHp 400,
	 * slotKind 25 and minAttack 50 give 150. A broken item revives first and clears status, and a
	 * dead unit without one is refused before the use is counted. subRank 2 cures freeze, burn or
	 * confuse when the item's matching flag is set.
	 */
	public boolean applyItem(Equipment item) {
		boolean	applied=true;
		boolean	result=false;

		switch(item.subRank) {
		
		case 0:
			if(item.broken) {
				alive=true;
				clearStatus();
			}else if(!alive) {
				lastFailReason="死亡角色无法使用";
				return	result;
			}
			if(alive) {
				changeHp(maxHp*item.slotKind/100+item.minAttack);
				changeMp(maxMp*item.setId /100+item.maxAttack );
			}
			
			break;
		case 2:
			if((item.bound && statusType== STATUS_FREEZE)
					|| (item.tradable && statusType== STATUS_BURN)
					|| (item.stackable && statusType== STATUS_CONFUSE) ) {
				statusTurns=0;
				statusType= STATUS_NONE;
				if(statusSprite !=null) {
					statusSprite.alive=false;
				}
			}
			break;
		default:
			System.out.println("这里不应该出现此物,哦买嘎~ "+name);
			applied=false;
			break;
		}
		GameData.itemUseCounts[item.durability]++;
		result=applied;
		return result;
	}

	// 设置动画
	protected abstract void setAnimation(int animation);

	/**
	 * FLAG_ALIVE rejects dead units, and the NOT_ bits reject confused, burning (including damage
	 * over time) or frozen ones. With flags 18, a frozen living unit fails.
	 */
	public boolean canActWithFlags(int flags) {
		boolean	usable;

		usable= alive || (flags&FLAG_ALIVE)==0;

		if(statusType== STATUS_CONFUSE && (flags&FLAG_NOT_CONFUSED)!=0) {
			usable=false;
		}

		if((dotTurns>0 || statusType== STATUS_BURN) && (flags&FLAG_NOT_BURNING)!=0) {
			usable=false;
		}

		if(statusType== STATUS_FREEZE && (flags&FLAG_NOT_FROZEN)!=0) {
			usable=false;
		}

		return usable;
	}
	/**
	 * Returns the real change and stores the asked amount in lastDamage, trimmed only at the top.
	 * hp 90 of 100 with +30 gives lastDamage 10 and returns 10. hp 30 with -50 ends at 0 with
	 * lastDamage -50 and returns -30. Under bit 0x40 a SpecialSkill's hp does not move. Any hp
	 * loss requested on a Hero sets noRewardFlag.
	 */
	protected int changeHp(int amount) {
		if(this instanceof Hero && amount<0) {
			System.out.println("掉血了 "+amount);
			BattleManager.noRewardFlag=true;
		}
		
		int oldHp=this.hp;
		if((BattleManager.battleFlags&0x40)==0 || !(this instanceof SpecialSkill)) {
			this.hp+=amount;
		}
		if(this.hp<=0) {
			this.hp=0;
		}else if(this.hp>maxHp) {
			amount-=(this.hp-maxHp);
			this.hp=maxHp;
		}
		this.lastDamage=amount;
		
		return this.hp-oldHp;
		
	}
	protected void changeMp(int amount) {

		int oldMp=this.mp;
		this.mp =MathUtil.clamp(this.mp +amount,0,maxMp);

		lastMpChange=this.mp-oldMp;
	}
	protected void changeRage(int amount) {
		this.rage=MathUtil.clamp(this.rage +amount,0,maxRage);
	}
	/**
	 * Negative animation ids and a missing effect sprite do nothing.
	 */
	protected void playAnimation(int animation) {
		if(animation >=0&&bodyEffectSprite!=null) {
			bodyEffectSprite.reset(animation, true, true, false, false, bodySprite.x, bodySprite.y);
		}
	}
	/**
	 * Only rank 2 skills are checked; everything else is usable. The hp check refuses a cost that
	 * would leave hp at 0 or less. hp 100 with repairCost -20 and gemSlotC -50 costs 70 and
	 * passes. mp and rage must not go below zero, and sellPrice caps uses counted in
	 * skillUseCounts.
	 */
	protected boolean checkSkillUsable(Equipment skill) { 
		boolean	usable=false;
		lastFailReason=null;
		if(skill.rank==2) {
			if(skill.durability==88 && (BattleManager.battleFlags&4)!=0) {
				lastFailReason="不允许逃跑";
				return usable;
			}
			if(skill.durability==summonSkillId && !trySummon(skill,true)) {
				lastFailReason="不可招唤魂魄";
				return usable;
			}
			if((skill.repairCost+skill.gemSlotC*hp/100)<0 && (hp+skill.repairCost+skill.gemSlotC*hp/100)<=0) {
				lastFailReason="生命不足";
				return usable;
			}
			if((mp+skill.reqLevel+skill.gemSlotD*mp/100)<0) {
				lastFailReason="真元不足";
				return usable;
			}
			if((rage+skill.reqStrength+skill.craftLevel*rage/100)<0) {
				lastFailReason="怒气不足";
				return usable;
			}
			if(skill.sellPrice>0 && skillUseCounts[skill.experience]>=skill.sellPrice) {
				lastFailReason="超过使用次数";
				return usable;
			}

		}

		return true;
	}
	/**
	 * hp is only recorded in lastDamage for useSkill to apply in parts; mp and rage change at
	 * once.
	 */
	public void applyConsumable(Equipment skill) {
		this.lastDamage=0;

		int heal=maxHp*skill.slotKind/100+skill.minAttack;
		if(heal !=0) {
			this.lastDamage=heal;
		}
		changeMp(maxMp*skill.setId /100+skill.maxAttack);
		changeRage(maxRage*skill.refineLevel /100+skill.minDefense);

		if(skill.broken) {
			alive=true;
			this.clearStatus() ;
		}
	}
	/**
	 * Drops every buff and the defend bonus from the current stats until applyActiveBuffs adds
	 * them again.
	 */
	public void refreshStats() {
		hp=MathUtil.clamp(hp,0,maxHp);
		mp=MathUtil.clamp(mp,0,maxMp);
		rage=MathUtil.clamp(rage,0,maxRage);
		attackPower=baseAttackPower;
		defensePower=baseDefense;
		evasion=baseEvasion;
		magicPower=baseMagicPower;
		blockChance=baseBlockChance;
		critChance=baseCritChance;
		dodgeChance=baseDodgeChance;
		this.dodgeCurrent=baseDodgeCurrent;
		resistA=baseResistA;
		resistB=baseResistB;
		resistFreeze=baseResistFreeze;
		resistBurn=baseResistBurn;
		resistConfuse=baseResistConfuse;
		resistPoison=baseResistPoison;
		resistRefine=baseResistRefine;
		resistSpecialA=baseResistSpecialA;
		resistSpecialB=baseResistSpecialB;
	
	}
	// damage over time grows by dotIncrement every tick
	public boolean applyBleed() {
		// The increment is added before the hit, so the first tick already includes it.
		boolean	bled;
		if(dotTurns > 0) {
			this.dotDamage+=this.dotIncrement;
			changeHp(-this.dotDamage);
			pushDamageEffect(-this.dotDamage,2);
			--dotTurns;
			bled=true;
		}else {
			bled=false;
		}
		return bled;
	}

	/**
	 * Base copy must come before refreshStats, which reads the base values.
	 */
	public void initState() {
		
		copyBaseStats();
		
		refreshStats() ;
		
	}
	/**
	 * Only living units are reset; applyActiveBuffs recomputes stats and uses up one turn of each
	 * buff.
	 */
	public void endTurnState() {
		if(alive){

			actedFlag=false;
			speechVisible=false;
			setAnimation(0);

			applyActiveBuffs();

		}
	}

	/**
	 * A fresh buffTurns array ends every buff. Values and percents stay but are ignored while
	 * their turns are 0.
	 */
	public void clearStatus(){
		
		buffTurns=new int[8];

		statusTurns=0;
		statusType=STATUS_NONE;
		dotTurns=0;
		if(statusSprite!=null){
			 statusSprite.alive=false;

		}
	}
	/**
	 * Slot 6 heals every living unit of the same family, Hero with Hero or SpecialSkill with
	 * SpecialSkill, using this unit's percent and value. Returns true once the slot has run out.
	 */
	protected boolean applyTeamBuff(){
		boolean	expired=false;
		if(buffTurns[6] > 0) {
			--buffTurns[6];
			for(int k=0;k< BattleManager.currentBattle.allUnits.length;++k) {
				BattleUnit unit= BattleManager.currentBattle.allUnits[k];
				if((this instanceof Hero && unit instanceof Hero || this instanceof SpecialSkill && unit instanceof SpecialSkill) && unit.alive){
					int heal = unit.maxHp*buffPercents[6]/100+buffValues[6];

					unit.changeHp(heal);
					unit.pushDamageEffect(heal ,0) ;
				}
			}
		}else {
			expired=true;
		}
		return expired;
	}

	/**
	 * Starts from base values, then adds each active slot except 6 and 7, and counts each one
	 * down. Slot 0 with base 200, 20% and 5 gives 245. Slots 3 and 4 multiply the percent by 100
	 * because block and crit are rolled out of 9999, so 10 adds 1000. Slot 5 only counts down
	 * here.
	 */
	private void applyActiveBuffs(){

		this.attackPower=this.baseAttackPower;
		this.defensePower= baseDefense;
		evasion=baseEvasion;
		this.magicPower= this.baseMagicPower;

		this.blockChance= this.baseBlockChance;
		critChance=baseCritChance;

		for(int slot=0;slot <buffTurns.length;slot++) {
		
			if(slot==6 || slot==7) {
				continue;
			}
			if(this.buffTurns[slot] >0) {
				 switch(slot){
		     	case 0:
		     		this.attackPower=this.baseAttackPower*buffPercents[slot]/100+buffValues[slot]+ baseAttackPower;
		     		this.defensePower=this.baseDefense*buffPercents[slot]/100+buffValues[slot]+ baseDefense;
		     		break;
		     	case 1:
		     		this.evasion=this.baseEvasion*buffPercents[slot]/100+buffValues[slot]+ baseEvasion;
		     		break ;
		     	case 2:
		     		this.magicPower= this.baseMagicPower*buffPercents[slot]/100+buffValues[slot]+ baseMagicPower;
		     		ownTeam.currentSpeed=ownTeam.baseSpeed+ownTeam.baseSpeed*buffPercents[slot]/100+buffValues[slot];
		     		ownTeam.speedBoostTurns=buffTurns[slot];

		     		break;
		     	case 3:
		     		this.blockChance=this.buffPercents[slot]*100+buffValues[slot]+this.baseBlockChance;
		     		break;
		     	case 4:
		     		this.critChance=this.buffPercents[slot]*100+buffValues[slot]+this.baseCritChance;
		     		break;
		     	default:
		     		break;
		     }
			 
			 this.buffTurns[slot]--;

			}
		}
		
	}
	
	// revives the whole party when allowed
	private boolean triggerSpecialEnd() {
		// Needs battleFlags bits 8 and 0x40 clear and a successful GameData.purchase(4). It resets
		// the result to 0 and clears each member's skill counts and status, but does not touch hp.
		boolean	revived=false;

		if((BattleManager.battleFlags&8)==0 && (BattleManager.battleFlags&0x40)==0 && GameData.purchase(4)) {
			GameData.reviveCount++;
			GameData.party.turnTimer=180;

			BattleManager.battleResult= 0;
			BattleUnit[] members=GameData.party.members;
			for(int k=0;k<members.length;++k) {
				members[k].skillUseCounts=new short[members[k].skillIds.length];
				members[k].clearStatus() ;
			}
			revived=true;
		}
		return revived;
	}

	/**
	 * Walks the ring from head to tail, wrapping past slot 7 when the tail is lower.
	 */
	private void drawEffects(o g){
		if(this.effectHead != effectTail){
			if(this.effectHead < effectTail){
				for(int k=this.effectHead;k < effectTail;k++){
					drawEffect(g, k);
				}
			}else{
				for(int k=this.effectHead;k<8;k++){
					drawEffect( g, k);
				}
				for(int k=0;k < effectTail;k++){
					drawEffect( g, k);
				}
			}
		}
	}
	/**
	 * Each call draws the entry when g is given and the body is shown, then ages it one step. Type
	 * picks the colour and text, and position is relative to the camera.
	 */
	private void drawEffect( o g,int index){
		int color= 7;
	
		if(bodySprite.alive && bodySprite.active && g!=null){
			byte[] text=null;
			int type = effectTable[index][6];
			int value=effectTable[index][5];

			switch(type){
			case 0:
				color= 9;
				text = GameMenus.encodeSigned(Math.abs(value),false);
				break;
			case 1:
				color = 10;
				text = GameMenus.encodeSigned(Math.abs(value),false);
				break;
			case 2:
				text = GameMenus.encodeSigned(Math.abs(value),false);
				break;
			case 3:
				color = 8;
				text = GameMenus.encodeText("暴抱"+Math.abs(value));
				break;
			case 4:
				text = GameMenus.encodeText("闪避之");
				break;
			default:
				color = 0;
				break;
			}

			int drawX = effectTable[index][0]+(posX - BattleManager.cameraX);

			int drawY = effectTable[index][1]+(posY - BattleManager.cameraY);

			Painter.drawNumber(g,(byte) color,0, text,drawX,
			drawY, (byte)2);
		}
		// Counting down from 8, the first call uses row 0 and adds nothing, and the next seven
		// each lift the number 8 pixels, 56 in all. The call that takes it below 0 drops the
		// oldest entry from the head.
		if(--effectTable[index][4] < 0) {
			this.effectHead++;
			this.effectHead %=8;
		}else {
			int step =EFFECT_OFFSETS.length-1-effectTable[index][4];
			effectTable[index][0]+=EFFECT_OFFSETS[step][0];
			effectTable[index][1]+=EFFECT_OFFSETS[step][1];	
		}
			 
	}
	

	
	/**
	 * Each slot with positive turns in extraFlags is overwritten from extraMods and extraValues,
	 * so those arrays need 8 entries when non-empty. applyActiveBuffs runs right away, so new
	 * buffs act now and lose one turn at once.
	 */
	private boolean applyBuffs(Equipment skill){
		boolean	applied=false;

		if(skill.extraFlags.length>0){
			 for(int slot=0;slot<buffTurns.length;++slot){
				
				 if(skill.extraFlags[slot]>0){
					 this.buffTurns[slot]=skill.extraFlags[slot];
					 this.buffValues[slot]=skill.extraMods[slot];
					 this.buffPercents[slot]=skill.extraValues[slot];
					 if(applyStatusVisual(false, slot)){
						 GameMenus.repeatFrames(statusSprite.getTotalTicks());
					 }
					 applied=true;
				 }
				 
			 }
			 applyActiveBuffs();
			 if(this.statusTurns > 0 && this.statusType!= STATUS_NONE){
				applyStatusVisual(true,this.statusType);
			 }
		}

		return applied;
	}
	/**
	 * Percent costs use the current pool. hp 200 with gemSlotC -10 and repairCost -5 changes hp by
	 * -25, and mp and rage follow the same pattern.
	 */
	private void paySkillCost(Equipment skill){
		// 消耗精力
		if(skill.gemSlotC !=0 || skill.repairCost!=0){
			changeHp(skill.gemSlotC*hp/100+skill.repairCost);
		}
		changeMp(skill.gemSlotD*mp/100+skill.reqLevel); 
		changeRage(skill.craftLevel*rage/100+skill.reqStrength);
	}

	/////防御
	protected boolean defendAction(){

		// Adds half of base evasion plus the level; base 100 at level 12 gives 62. The bonus lasts
		// until the next refreshStats or applyActiveBuffs rebuilds evasion.
		evasion +=baseEvasion*50/100+unitLevel;

		bodyEffectSprite.reset(6, true, true,  false, false,bodySprite.x, bodySprite.y);
		GameMenus.repeatFrames(10);  
		return true;
	}
	//一击必杀
	protected boolean killShotAction(){
		// Needs bit 0x40 clear and a successful GameData.purchase(1), then makes the whole enemy
		// side retreat. A false result keeps the turn open.
		boolean	done=true;
		if((BattleManager.battleFlags&0x40 )==0){
			if(GameData.purchase(1)){

				GameMenus.repeatFrames(3);
				playAnimation(EFFECT_FRAME_27) ;
				GameMenus.repeatFrames(bodyEffectSprite.getTotalTicks()-2);
				BattleManager.currentBattle.enemySide.retreatAll() ;
				GameMenus.repeatFrames(6);
				return done;
			}

		}else{
			GameMenus.showToast("当前操作不可用",-1);
		}
		return false;
	}

	/**
	 * Raw stats as loaded or copied; copyBaseStats maps them onto the base values used in battle.
	 */
	public int baseStrength;
	public int baseAgility;
	public int baseIntellect;
	public int baseWisdom;
	public int baseLuck;
	public int baseHpValue;
	public int baseMpValue;
	public int baseRageValue;
	
	public short baseStatA;
	public short baseStatB;
	public short baseStatC;
	public int baseMagic;
	public short baseStatD;
	public short baseStatE;
	public short baseStatF;
	public short baseStatG;
	public short baseStatH;
	public short baseStatI;
	public short baseStatJ;
	public short baseStatK;
	public short baseStatL;
	public void copyBaseStats() {
		this.maxHp=baseHpValue;
		this.maxMp=baseMpValue;
		this.maxRage=baseRageValue;
		this.baseAttackPower=baseStrength;
		this.baseDefense=baseAgility;
		this.baseEvasion=baseIntellect;
		this.baseBlockChance=baseWisdom;
		this.baseCritChance=baseLuck;
		this.baseDodgeChance=baseStatA;
		this.baseDodgeCurrent=baseStatB;
		this.baseMagicPower=baseMagic;
		this.baseResistA=baseStatD;
		this.baseResistB=this.baseStatE;
		this.baseResistFreeze=baseStatF;
		this.baseResistBurn=baseStatG;
		this.baseResistConfuse=baseStatH;
		this.baseResistPoison=baseStatI;
		this.baseResistRefine=baseStatJ;
		this.baseResistSpecialA=baseStatK;
		this.baseResistSpecialB=baseStatL;
				
	}

	/**
	 * Fills hp and mp and clears buffs, but leaves rage and status as they were.
	 */
	public void resetForBattle(){

		this.alive=true;
		hp=maxHp;
		mp=maxMp;
		this.buffTurns =new int[8];
		refreshStats();

	}
	/**
	 * spriteHeight is reset from the current frame each draw, capped at 100. The hp bar is 20
	 * pixels wide, so hp 250 of 1000 fills 5. Frozen bodies do not advance. The status marker sits
	 * at the head, or at the feet for freeze, and effect 27 is drawn at a fixed screen spot.
	 */
	protected void drawUnit(o g) {

			spriteHeight = (short) Math
					.min(100, (short) bodySprite.getFrameHeight());

			boolean visible = bodySprite.alive && bodySprite.active;

			if (visible) {
				bodySprite.drawAt(g, BattleManager.cameraX,
						BattleManager.cameraY);

				// health bar above the unit
				int barOffset = Math.min(140, this.spriteHeight);

				g.setColor(0x333333);

				g.drawRect(bodySprite.x - 10 - 1
						- BattleManager.cameraX, bodySprite.y - barOffset - 5
						- BattleManager.cameraY, 21, 3);

				g.setColor(0xff0000);

				if (maxHp > 0)
				g.fillRect(
						bodySprite.x - 10 - BattleManager.cameraX,
						bodySprite.y - barOffset - 4 - BattleManager.cameraY,
						20 * hp / maxHp, 2);
			}
			if (statusType != STATUS_FREEZE) {
				bodySprite.advanceFrame();
			}
			if (visible && statusSprite.alive && alive) {
				statusSprite.x = this.bodySprite.x;
				statusSprite.y = this.bodySprite.y - this.spriteHeight;

				if (statusType == STATUS_FREEZE)
					statusSprite.y = bodySprite.y;

				statusSprite.drawAt(g,
						BattleManager.cameraX, BattleManager.cameraY);

				statusSprite.advanceFrame();
			}

			if (visible && speechVisible) {
				speechSprite.alive = true;
				speechSprite.active = true;
				speechSprite.looping = true;
				speechSprite.x = this.posX;
				speechSprite.y = posY - this.spriteHeight-6;
				speechSprite.drawAt(g,
						BattleManager.cameraX, BattleManager.cameraY);
				speechSprite.advanceFrame();
			} else {
				speechSprite.alive = false;
				speechSprite.active = false;
			}

			if (bodyEffectSprite.alive) {
				if (bodyEffectSprite.animIndex == 2) {
					bodyEffectSprite.drawAt(g, BattleManager.cameraX,
							BattleManager.cameraY + spriteHeight / 3 * 2);
				} else if (bodyEffectSprite.animIndex == EFFECT_FRAME_25) {
					bodyEffectSprite.drawAt(g, BattleManager.cameraX,
							BattleManager.cameraY + spriteHeight / 2 - 10);
				} else if (bodyEffectSprite.animIndex == EFFECT_FRAME_27) {

					bodyEffectSprite.x = 150;
					bodyEffectSprite.y = 330;

					bodyEffectSprite.drawAt(g, BattleManager.cameraX,
							BattleManager.cameraY);
				} else {
					bodyEffectSprite.drawAt(g, BattleManager.cameraX,
							BattleManager.cameraY);
				}

				bodyEffectSprite.advanceFrame();
			}

			// Drawing numbers last also ages them one step per frame.
			drawEffects(g);
		
	}

	@Override
	public String toString() {
		return name + " " + this.bodySprite;
	} 
}
