/*
 * Models every object on a map as one Actor: the hero, party followers, patrolling monsters,
 * chests, signposts, items, teleports and blockers. Bits in the int `flags` decide how each one
 * behaves on every step. readFrom fills position, boxes and params from a stream, and
 * initAttributes then applies setup for each type. On each step, move() applies velocity or
 * replays follow history, and dispatchStep routes a non-hero actor to the handler for the first
 * matching flag bit. draw() renders and then advances the animation. Each entry in sprite.frames
 * packs an image index in its low 10 bits and a duration in bits 10–15. The static state, locked,
 * boxCount and view fields are shared by all actors, and events are reported by writing
 * scene.varTurn, varCount and varGold before scene.runEvents.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import com.a.a.e.o;

/***********************************************************************/
/**
 * 游戏中的活动对象类 游戏中的人物都属于这个类
 * 
 * 这个类的对象包括不同类型的，像不会移动的宝箱，会移动的怪物以及主角
 * 
 */
public class Actor {
	/** 角色标志位 */
	public static final int BIT_64 = 64;
	public static final int BIT_128 = 128;
	public static final int BIT_256 = 256;		// 碰撞及动画结束时触发事件
	public static final int BIT_512 = 512;
	/**
	 * Move-to-target mode: move() snaps x and y onto targetX and targetY once they are within one
	 * step, then clears this bit and zeroes the velocity.
	 */
	public static final int BIT_1024 = 1024;
	public static final int BIT_2048 = 2048;	// 巡逻的怪物
	public static final int BIT_4096 = 4096;	// 宝箱
	public static final int BIT_8192 = 8192;	// 路标
	public static final int BIT_16384 = 16384;	// 提示符号
	public static final int BIT_32768 = 32768;	// 物品
	public static final int BIT_65536 = 65536;	// 帧由是否碰到主角决定
	public static final int BIT_131072 = 131072;// 传送
	public static final int BIT_262144 = 262144;
	public static final int BIT_524288 = 524288;// 阻挡主角及跟随者

	/** 跟随及主角状态 */
	public static final int MODE_IDLE = 0;
	public static final int MODE_ACTIVE = 1;
	public static final int MODE_WAIT = 2;

	/** Draw stage */
	public static final int STEP_0 = 0;
	public static final int STEP_1 = 1;
	public static final int STEP_2 = 2;
	public static final int STEP_3 = 3;
	public static final int STEP_4 = 4;
	public static final int STEP_5 = 5;
	public static final int STEP_6 = 6;

	public static final int FRAME_3 = 3;
	public static final int ACTION_NONE = 0;

	/** Graphic Action */
	public static final int ACTION_IDLE = 0;
	public static final int ACTION_1 = 1;
	public static final int ACTION_2 = 2;
	public static final int ACTION_3 = 3;
	public static final int ACTION_4 = 4;
	public static final int ACTION_5 = 5;
	public static final int ACTION_6 = 6;
	public static final int ACTION_7 = 7;
	public static final int ACTION_8 = 8;
	public static final int ACTION_9 = 9;
	public static final int ACTION_10 = 10;
	public static final int ACTION_11 = 11;
	public static final int ACTION_12 = 12;
	public static final int ACTION_13 = 13;
	public static final int ACTION_14 = 14;
	public static final int ACTION_15 = 15;

	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;

	private static final int MASK_1 = 1;
	private static final int MASK_2 = 2;
	private static final int MASK_4 = 4;
	private static final int MASK_8 = 8;

	public static final int KIND_8 = 8;

	/** 怪物战斗后静止的步数 */
	private static final int RESUME_IDLE_TICKS = 200;

	public static final int ALIGN_0 = 0;
	public static final int ALIGN_1 = 1;
	public static final int ALIGN_2 = 2;
	public static final int ALIGN_3 = 3;

	/**
	 * initAttributes registers an actor with this bit in scene.heroSlots[params[0]] and gives it
	 * speed 8 and a fixed hit box of (-8,-11)-(7,4).
	 */
	public static final int BIT_32 = 32;		// 主角队伍成员

	/** 主角状态 MODE_WAIT:在水上 */
	public static int state = MODE_IDLE;

	/** 为true时怪物不会触发战斗 */
	public static boolean locked = false;

	/** 已初始化的宝箱数量 */
	public static int boxCount = 0;

	public static int reservedValue = 60;

	/** 视野参数,数值为角度的平方比(×10000) */
	public static int viewAngleFront = 2500; // 50*50

	/**
	 * inRange compares 10000·dy²/dist² against this value for the up and down directions, so a
	 * point counts only when its vertical offset dominates; for example, dx=3 and dy=10 give
	 * 10000·100/109 = 9174, which is above 7396.
	 */
	public static int viewAngleBack = 7396;

	/** 视野半径 */
	public static int viewRange = 80;

	public int y;

	/** 位移旧坐标 */
	public int prevX;

	/** 角色类型 */
	public short typeId;

	/**
	 * Copied into scene.varTurn before every event this actor raises; readFrom reads it as an
	 * unsigned byte.
	 */
	public short kind;

	/**
	 * Mirrors bit 0 of the stream flags. setFlag and getFlag index 0 read and write this field,
	 * not the flags word.
	 */
	public boolean flipX;

	public boolean flipY;

	/**
	 * When true, advanceFrame calls setAlive(false) at the first end of the animation, which also
	 * fires event 11 outside battle.
	 */
	public boolean autoTrigger;

	public int x;

	/** 位移旧坐标 */
	public int prevY;

	/** 移动目标坐标 */
	public int targetX;

	public int targetY;

	/** 移动速度 */
	public int speed;

	/** 水平速度 */
	public int velocityX;

	/** 垂直速度 */
	public int velocityY;

	/** 巡逻范围 */
	private int minX;

	private int minY;

	private int maxX;

	private int maxY;

	/** 当前动画序号 */
	public int animIndex;

	/** 上次动画序号 */
	public int prevAnimIndex;

	/** 当前动画中的帧序号 */
	public int frameNo;

	/** 图片中的帧号 */
	public int frameImage;

	/** 当前帧已保留的时间 */
	public int tickCount;

	/** 帧动画已完成 */
	public boolean animEnded;

	/** 相对层面 */
	public int layer;

	/** 所处地形类型 */
	public int geoType;

	/** 角色标记属性 */
	public int flags;

	/** 帧动画播放是否循环 */
	public boolean looping = true;

	/** 是否激活 */
	public boolean active = true;

	/** 是否在当前屏幕上 */
	public boolean onScreen = true;

	/**
	 * When true, drawAt and move() treat x and y as screen coordinates and ignore the camera.
	 */
	public boolean screenRelative = false;

	/** 判定框(左,上,右,下) */
	public short[] boundsLocal = new short[0];

	/** 碰撞框(左,上,右,下) */
	public short[] collisionBounds = new short[0];

	/** 活动对象参数 */
	public short[] params = new short[0];

	/** 当前动画的总时长 */
	private int totalTicks = 0;

	/** 跟随的对象 */
	public Actor followTarget = null;

	/** 跟随记录 */
	public int[][] history = null;

	/** 跟随记录写入位置,宝箱也用来记录序号 */
	private int slotIndex = 0;

	/** 跟随记录读取位置 */
	private int readIndex = 0;

	/** 跟随记录计数 */
	private int recordCount = 0;

	/** 怪物静止的步数 */
	public int idleTicks = 0;

	/** 怪物是否在追击主角 */
	public boolean chasing = true;

	/** 巡逻方向是否横向 */
	private boolean horizontal = true;

	/** 面向 0:上 1:下 2:左 3:右 */
	private int facing = 0;

	/** 场景控制器 */
	public SceneController scene;

	/** 角色图片 */
	public Sprite sprite;

	/** 是否活着 */
	public boolean alive;

	/***************************************************************************
	 * 类的构造
	 **************************************************************************/
	public Actor() {
	}

	public Actor(SceneController c) {
		scene = c;
	}

	/**
	 * Builds a detached actor from a sprite resource. If loading throws, the exception is
	 * swallowed and sprite stays null. The actor starts dead and inactive.
	 */
	public Actor(String name, int pack, boolean npc) {
		try {
			sprite = new Sprite(name, pack, npc);
		} catch (Exception e) {
		}

		alive = false;
		active = false;
	}

	/** 碰撞框放大到1.5倍 */
	private void enlargeCollision() {
		// Multiplying before dividing keeps integer precision: -32 becomes -96 and then -48, so
		// the default monster box grows from 64 to 96 pixels square.
		collisionBounds[0] *= 3;
		collisionBounds[1] *= 3;
		collisionBounds[2] *= 3;
		collisionBounds[3] *= 3;

		collisionBounds[0] /= 2;
		collisionBounds[1] /= 2;
		collisionBounds[2] /= 2;
		collisionBounds[3] /= 2;
	}

	/** 碰撞框缩小到2/3 */
	private void shrinkCollision() {
		// Reverses enlargeCollision: 48 becomes 96 and then 32. Odd sizes can lose a pixel on the
		// round trip, for example 33 → 49 → 32.
		collisionBounds[0] *= 2;
		collisionBounds[1] *= 2;
		collisionBounds[2] *= 2;
		collisionBounds[3] *= 2;

		collisionBounds[0] /= 3;
		collisionBounds[1] /= 3;
		collisionBounds[2] /= 3;
		collisionBounds[3] /= 3;
	}

	/**
	 * 判定框覆盖的地形,遇到0立即返回
	 * 
	 * @return 地形值,没有地图时为8
	 */
	private int sampleTerrain() {
		// 避免空指针异常
		if (scene.map == null || scene.map.terrain == null) {
			// 8 is treated by snapToTerrain as standable ground with geoType 0, so actors without
			// a map still count as on land.
			return 8;
		}

		// World-space hit box, converted below into an inclusive range of tile columns and rows
		// that is clamped to the map.
		int st_l = x + boundsLocal[0];
		int st_r = x + boundsLocal[2];
		int st_t = y + boundsLocal[1];
		int st_b = y + boundsLocal[3];

		int mx = (st_l) / scene.map.tileWidth;
		int my = (st_t) / scene.map.tileHeight;
		int ed_x = (st_r) / scene.map.tileWidth;
		int ed_y = (st_b) / scene.map.tileHeight;

		mx = MathUtil.clamp(mx, 0, scene.map.columns - 1);
		ed_x = MathUtil.clamp(ed_x, 0, scene.map.columns - 1);
		my = MathUtil.clamp(my, 0, scene.map.rows - 1);
		ed_y = MathUtil.clamp(ed_y, 0, scene.map.rows - 1);

		int md = -1;
		int tileIdx;

		for (int mx2 = mx; mx2 <= ed_x; mx2++) {
			for (int my2 = my; my2 <= ed_y; my2++) {
				tileIdx = scene.map.columns * my2 + mx2;
				md = scene.map.terrain.cells[tileIdx];

				// A 0 cell ends the scan at once. Otherwise the result is the value of the last
				// cell scanned, which is the bottom-right tile of the box.
				if (md == 0) {
					return md;
				}
			}
		}

		return md;
	}

	/**
	 * 朝远离(dx,dy)的方向移动
	 * 
	 * @param dx
	 *            整型
	 * @param dy
	 *            整型
	 */
	private void steerAway(int dx, int dy) {
		int vx, vy;
		// The speed is split between the axes in proportion to |dx| and |dy|. For example, with
		// speed 6, dx=30 and dy=-10, vx = 6·30/40 = 4 and vy = 2, and after the sign flip the
		// velocity is (-4, +2).
		int tx = Math.abs(dx);
		int ty = Math.abs(dy);
		vx = speed;
		vy = speed;
		if (tx != 0 || ty != 0) {
			vx = speed * tx / (tx + ty);
			vy = speed - vx;
		}
		// The velocity points opposite to (dx,dy). updateWalker passes actor minus hero, so this
		// heads the monster toward the hero.
		vx = (dx > 0 ? -1 : 1) * vx;
		vy = (dy > 0 ? -1 : 1) * vy;
		velocityX = vx;
		velocityY = vy;
		// Facing follows the larger velocity component, with ties going to the vertical axis: 0
		// up, 1 down, 2 left, 3 right.
		if (Math.abs(vx) > Math.abs(vy)) {
			if (vx > 0) {
				facing = 3;
			} else {
				facing = 2;
			}
		} else {
			if (vy < 0) {
				facing = 0;
			} else {
				facing = 1;
			}
		}
		// Sprites with 8 or more animations use the block 4–7 and smaller sprites use 0–3. With
		// fewer than 4 animations the current animation is left unchanged.
		if (sprite.frames.length >= 4) {
			int t = 0;
			if (sprite.frames.length == 4) {
				t = 0;
			} else if (sprite.frames.length >= 8) {
				t = 4;
			} else {
				t = 0;
			}
			setAnim(t + facing, false);
		}
	}

	/**
	 * 跟随活动对象
	 */
	private void updateFollower() {
		// Driven by the static hero state, so every follower reacts to the hero's land/water mode
		// rather than to its own.
		switch (state) {
		case MODE_IDLE:
			// On the first step after being inactive, follow() is called again, which resets the
			// history to the target's current position so the follower rejoins from the target's
			// spot.
			if (!active) {
				active = true;
				follow(followTarget);

				setAnim(followTarget.animIndex % 8, true);
			}

			recordFollow();

			break;

		case MODE_ACTIVE:
			active = true;
			recordFollow();

			break;

		// On water, followers are stacked on the target and deactivated, and their history is not
		// recorded.
		case MODE_WAIT:
			x = followTarget.x;
			y = followTarget.y;

			if (active) {
				active = false;
			}

			break;
		}
	}

	/**
	 * 记录被跟随对象的状态,记录满3步后按记录移动
	 */
	private void recordFollow() {
		// The history is a 3-slot ring buffer of (x, y, layer, geoType, anim%8, looping). follow()
		// seeds slot 0 with recordCount 1, so the next two calls fill slots 1 and 2. From the
		// third call onward, each step replays slot readIndex and overwrites it with the target's
		// present state, keeping the follower three recorded steps behind.
		if (recordCount < 3) {
			slotIndex = (slotIndex + 1) % 3;
			history[slotIndex][0] = followTarget.x;
			history[slotIndex][1] = followTarget.y;
			history[slotIndex][2] = followTarget.layer;
			history[slotIndex][3] = followTarget.geoType;
			history[slotIndex][4] = followTarget.animIndex % 8;
			history[slotIndex][5] = followTarget.looping ? 1 : 0;

			recordCount++;
		} else {

			// 还原记录的显示属性
			x = history[readIndex][0];
			y = history[readIndex][1];
			layer = history[readIndex][2];
			geoType = history[readIndex][3];
			animIndex = history[readIndex][4];
			looping = (history[readIndex][5] == 1);
			setAnim(animIndex, false);
			velocityX = followTarget.velocityX;
			velocityY = followTarget.velocityY;
			// 被跟随对象静止时也不动
			if (followTarget.velocityX == 0 && followTarget.velocityY == 0) {
				velocityX = 0;
				velocityY = 0;

			} else {
				// A record is stored only while the target is moving, so a standing target leaves
				// readIndex unchanged and the follower keeps its gap instead of closing on the
				// target.
				slotIndex = readIndex;
				history[slotIndex][0] = followTarget.x;
				history[slotIndex][1] = followTarget.y;
				history[slotIndex][2] = followTarget.layer;
				history[slotIndex][3] = followTarget.geoType;
				history[slotIndex][4] = followTarget.animIndex % 8;
				history[slotIndex][5] = followTarget.looping ? 1 : 0;

				readIndex = (readIndex + 1) % 3;
			}
		}
	}

	/**
	 * 复制本对象
	 */
	public Actor copy() {
		return cloneActor(this);
	}

	/**
	 * 推进一帧动画,动画结束时触发相应事件
	 */
	public void advanceFrame() {
		// Actors with BIT_65536 do not animate over time; setFrameByHit sets their frame directly.
		if ((flags & BIT_65536) == 0) {
			tickCount++;
			// The frame advances once tickCount reaches the duration in bits 10–15 of the packed
			// entry; for example, 0x0C05 lasts 3 ticks and shows image 5. The index checks skip
			// the step when animIndex or frameNo is outside the sprite's tables.
			if (sprite != null && animIndex < sprite.frames.length
					&& frameNo < sprite.frames[animIndex].length
					&& tickCount >= (sprite.frames[animIndex][frameNo] & 0xFFFF) >> 10) {
				frameNo++;
				// Reaching the end raises event 9 for BIT_256 actors outside battle. A non-looping
				// animation steps back to hold its last frame, so this branch is reached again
				// each time that frame's duration elapses.
				if (frameNo >= sprite.frames[animIndex].length) {
					animEnded = true;
					if ((flags & BIT_256) != 0
							&& BattleManager.currentBattle == null) {
						scene.varTurn = kind;
						scene.varCount = typeId;
						scene.varGold = animIndex;
						scene.runEvents(9);
					}
					if (autoTrigger && animEnded) { // 自动运行的活动对象执行完一次后删除
						setAlive(false);
					}
					if (looping) {
						frameNo = 0;
					} else {
						frameNo--;
					}
				}
				// Refreshed after every advance so the drawing code always uses the image of the
				// current frame.
				frameImage = sprite.frames[animIndex][frameNo] & 0x3FF;
				tickCount = 0;
			}
		}
	}

	/**
	 * 动画的数量
	 */
	public int getAnimCount() {
		return sprite.frames.length;
	}

	/**
	 * 图片右边界
	 */
	public int getFrameRight() {
		return sprite.frameRight[animIndex];
	}

	/**
	 * 图片上边界
	 */
	public int getFrameTop() {
		return sprite.frameTop[animIndex];
	}

	/**
	 * 图片下边界
	 */
	public int getFrameBottom() {
		return sprite.frameBottom[animIndex];
	}

	/**
	 * 图片宽度
	 */
	public int getFrameWidth() {
		return getFrameRightAt(animIndex) - getFrameLeftAt(animIndex);
	}

	/**
	 * 图片高度
	 */
	public int getFrameHeight() {
		return getFrameBottomAt(animIndex) - getFrameTopAt(animIndex);
	}

	/**
	 * 退回到移动前的位置
	 */
	public void undoMove() {
		x = prevX;
		y = prevY;
	}

	/**
	 * 按角色标志初始化
	 */
	public void initAttributes() {
		// Living actors run one move() first, so prevX, prevY and onScreen hold real values before
		// the first step.
		if (alive) {
			move();
		}
		snapToTerrain();
		// Party members are stored by their params[0] slot only when it is inside heroSlots;
		// larger slot values are ignored.
		if ((flags & BIT_32) != 0) {
			if (params[0] < scene.heroSlots.length) {
				scene.heroSlots[params[0]] = this;
			}

			speed = 8;
			boundsLocal[0] = -8;
			boundsLocal[1] = -11;
			boundsLocal[2] = 7;
			boundsLocal[3] = 4;
		}
		// speed is set before pickPatrolDirection because the patrol velocity is computed from it.
		// The collision box is a 64-pixel square centred on the monster.
		if ((flags & BIT_2048) != 0) {
			speed = 2;
			chasing = false;
			pickPatrolDirection();

			collisionBounds[0] = -32;
			collisionBounds[1] = -32;
			collisionBounds[2] = 32;
			collisionBounds[3] = 32;
		} else
		// 宝箱
		if ((flags & BIT_4096) != 0) {
			// Bit boxCount of chestFlags[level] marks the chest as opened. The animation is 0
			// (closed) or 1 (opened), plus 2 when params[5] marks it locked, so a locked opened
			// chest shows animation 3.
			boolean opened = ((GameData.chestFlags[GameData.level] & (1 << boxCount)) != 0);
			int q1 = 0;
			q1 += params[5] == 0 ? 0 : 2; // 加锁
			q1 += (!opened ? 0 : 1); // 打开
			animIndex = q1;

			// slotIndex stores the chest's bit so openBox can set the same bit later. The bit
			// therefore depends on the order in which chests pass through here, since boxCount
			// only grows in this method.
			slotIndex = boxCount;
			boxCount++;
		} else
		// 提示符号
		if ((flags & BIT_16384) != 0) {
			// The hint symbol actor is shared. Being autoTrigger, it is removed after one full
			// pass of its animation even though showHint sets looping.
			scene.hintActor = this;
			scene.hintActor.layer = 2;
			autoTrigger = true;
		}
	}

	/**
	 * 每步调用,按角色标志分发执行
	 */
	public void dispatchStep() {
		// The hero only reads keys. Every other actor checks collisions and then runs at most one
		// handler, picked by the first matching bit in the order listed below.
		if (this == scene.heroActor) {
			updateKeyMove();
		} else {
			checkCollisions();

			if ((flags & BIT_2048) != 0) {
				updateWalker();
			}
			// 宝箱
			else if ((flags & BIT_4096) != 0) {
				openBox();
			}
			// 路标
			else if ((flags & BIT_8192) != 0) {
				triggerMessage();
			}
			// 物品
			else if ((flags & BIT_32768) != 0) {
				triggerPickup();
			}
			else if ((flags & BIT_65536) != 0) {
				setFrameByHit();
			}
			// 传送
			else if ((flags & BIT_131072) != 0) {
				triggerTeleport();
			}
			else if ((flags & BIT_262144) != 0) {
				updateIdle();
			}
			// 阻挡
			else if ((flags & BIT_524288) != 0) {
				blockHero();
			}
		}
	}

	/**
	 * 检测与主角及其他角色的碰撞并触发事件
	 */
	public void checkCollisions() {
		// Hit-box overlap with the hero raises event 4 and collision-box overlap raises event 5.
		// Both can fire in the same step, and the scene variables are rewritten before each event.
		if (overlapsHit(scene.heroActor, true)) {
			scene.varTurn = kind;
			scene.varCount = typeId;
			scene.varGold = animIndex;
			scene.runEvents(4);
		}
		if (overlapsCollision(scene.heroActor, true)) {
			scene.varTurn = kind;
			scene.varCount = typeId;
			scene.varGold = animIndex;
			scene.runEvents(5);
		}

		// Pairs of living BIT_256 actors raise events 6 and 7, with the other actor's kind, typeId
		// and animIndex in varHealth, varMana and varExp. Each actor of a pair reports it when its
		// own step runs.
		if ((flags & BIT_256) != 0) {
			for (int i = 0; i < scene.visibleCount; i++) {
				if (scene.visibleActors[i] != null
						&& scene.visibleActors[i].alive
						&& (scene.visibleActors[i].flags & BIT_256) != 0
						&& scene.visibleActors[i] != this) {
					if (overlapsHit(scene.visibleActors[i], true)) {
						scene.varTurn = kind;
						scene.varCount = typeId;
						scene.varGold = animIndex;
						scene.varHealth = scene.visibleActors[i].kind;
						scene.varMana = scene.visibleActors[i].typeId;
						scene.varExp = scene.visibleActors[i].animIndex;
						scene.runEvents(6);
					}
					if (overlapsCollision(scene.visibleActors[i], true)) {
						scene.varTurn = kind;
						scene.varCount = typeId;
						scene.varGold = animIndex;
						scene.varHealth = scene.visibleActors[i].kind;
						scene.varMana = scene.visibleActors[i].typeId;
						scene.varExp = scene.visibleActors[i].animIndex;
						scene.runEvents(7);
					}
				}
			}
		}
	}

	/**
	 * 怪物活动
	 * 1)战斗后静止一段时间；
	 * 2)碰到主角时开始战斗；
	 * 3)主角进入碰撞框时追击；
	 * 4)否则在巡逻范围内来回走动。
	 */
	public void updateWalker() {
		// The default t=4 makes sprites with 8 or more animations use the walking block 4–7 below.
		int t = 4;
		if (!active) {
			velocityX = 0;
			velocityY = 0;
			idleTicks++;
			// After a battle the monster waits 200 ticks. It resumes only when params[0] is 1;
			// other values leave it inactive here.
			if (idleTicks >= RESUME_IDLE_TICKS && params[0] == 1) {
				active = true;

				pickPatrolDirection();
			}
		} else {
			if (!chasing) {
				// 限制在巡逻范围内
				x = MathUtil.clamp(x, minX, maxX);
				y = MathUtil.clamp(y, minY, maxY);
			}
			resolveTerrain();
			// A battle needs a same-geoType hit overlap with the hero, locked false, and at least
			// one monster id after params[0]. The monster is deactivated first so it does not
			// start a second battle on the following steps.
			if (active && overlapsHit(scene.heroActor, false) && !locked
					&& params.length >= 2) {
				idleTicks = 0;
				active = false;
				// The monster id is picked with MathUtil.randomRange(1, params.length - 1), so
				// params[0] is never used as an id.
				short monster = params[MathUtil.randomRange(1, params.length - 1)];

				GameData.currentScene.flashScreen(GameData.graphics, 5, 0);

				GameData.enemyGroup = MathUtil.randomRange(0, GameData.enemyGroups.length - 1);

				GameMenus.drawAndPause(5);

				MathUtil.playPresetMusic(3);

				BattleManager battle = new BattleManager();

				GameMenus.drawAndPause(6);

				// A result of 2 shows the message and restarts through changeScene. Any other
				// result runs event 13.
				int result = battle.startBattleWithDefaults(monster, 1, 0);
				// Result 2 is a defeat; changeScene is called with -1 for all four arguments.
				if (2 == result) { // 失败
					GameMenus.showToast("胜败兵家事不期，卷土重来是大侠", -1);
					GameData.changeScene(-1, -1, -1, -1);
				} else { // 胜利
					scene.runEvents(13);
				}

				// Clearing the current battle re-enables the events that are gated on
				// BattleManager.currentBattle being null.
				BattleManager.currentBattle = null;
			} else if (overlapsCollision(scene.heroActor, false)) {
				// 开始追击
				if (!chasing) {
					// Chase mode runs once per transition: the box is enlarged and speed becomes
					// 6. The leave branch shrinks the box back and restores speed 2.
					chasing = true;
					enlargeCollision();
					speed = 6;
				}
				steerAway(x - scene.heroActor.x, y - scene.heroActor.y);
			} else {
				// 停止追击,恢复巡逻
				if (chasing) {
					chasing = false;
					shrinkCollision();
					speed = 2;
					pickPatrolDirection();
				}
				if (horizontal) {
					// Velocity reverses on the exact bound that the clamp above produced. With the
					// range 80..120, the monster walks back and forth between those x values.
					if (x == minX || x == maxX) {
						velocityX *= -1;
					}
					if (velocityX > 0) {
						facing = 3;
					} else {
						facing = 2;
					}
				} else {
					if (y == minY || y == maxY) {
						velocityY *= -1;
					}
					if (velocityY < 0) {
						facing = 0;
					} else {
						facing = 1;
					}
				}
				// t keeps 4 only when the sprite has 8 or more animations.
				if (sprite.frames.length >= 4) {
					if (sprite.frames.length == 4) {
						t = 0;
					} else if (sprite.frames.length < 8) {
						t = 0;
					}
					setAnim(t + facing, false);
				}
			}
		}
	}

	/** 随机选择新的巡逻范围和方向 */
	public void pickPatrolDirection() {
		// Picks an axis, then a span of randomRange(16, 24) on each side of the current position.
		// For example, x=100 with dif=20 patrols 80..120 while y is fixed, moving at ±speed.
		horizontal = MathUtil.randomRange(0, 1) == 0;
		int dif = MathUtil.randomRange(16, 24);
		if (horizontal) { // 横向
			minX = x - dif;
			maxX = dif + x;
			minY = maxY = y;

			int dir = MathUtil.randomRange(0, 1) != 0 ? -1 : 1;
			velocityX = speed * dir;
			velocityY = 0;
		} else { // 竖向
			minY = y - dif;
			maxY = dif + y;
			minX = maxX = x;

			int dir = MathUtil.randomRange(0, 1) != 0 ? -1 : 1;
			velocityY = speed * dir;
			velocityX = 0;
		}
	}

	/** 主角碰到宝箱并按键时打开宝箱 */
	public void openBox() {
		if (overlapsHit(scene.heroActor, true)) {
			scene.heroActor.showHint(0);
			if (GameView.isKeyPressed(256)) {
				// 已打开的宝箱
				if (animIndex != 0 && animIndex != 2) {
					GameMenus.showToast("箱子空空如也", 15);
				} else {
					// params[4] is raised to at least 2 before it is passed to showReward.
					params[4] = (short) Math.max(2, params[4]);
					if (params[5] != 0 && !GameData.masterKey) {
						GameMenus.showToast("箱子是锁着的", 15);
						scene.canRun();
					} else {
						GameMenus.showReward(GameData.graphics, params[0],
								params[1], params[2], params[3], params[4], true, true);
						// cc is 1 for a plain chest and 3 for a locked one, which are the opened
						// animations.
						int cc = 0;
						cc += params[5] == 0 ? 0 : 2;
						cc++;
						setAnim(cc, false);
						// Stores the opened state in this chest's bit for the level, so
						// initAttributes shows it opened next time.
						GameData.chestFlags[GameData.level] |= (1 << slotIndex);
						GameData.chestCount++;
					}
				}
			}
		}
	}

	/**
	 * 主角碰到路标时显示提示并记录文字序号
	 */
	public void triggerMessage() {
		if (active && alive && overlapsHit(scene.heroActor, true)) {
			showHint(0);
			// The sign text index is recorded only when its string is non-empty.
			if (params.length > 0 && scene.strings[params[0]].length() > 0) {
				SceneController.lastSignText = params[0];
			}
		}
	}

	/**
	 * 主角碰到物品并确认时拾取
	 */
	public void triggerPickup() {
		if (overlapsHit(scene.heroActor, false)) {
			showHint(0);
			if (GameView.isConfirmPressed()) {
				GameData.collect(1);
			}
		}
	}

	/** 复制活动对象变量. */
	public Actor cloneActor(Actor a) {
		// Arrays are given new copies while sprite and scene are shared. typeId, prevX/prevY,
		// targets, patrol bounds and follow history keep their constructor defaults in the copy.
		Actor h = new Actor();

		h.scene = a.scene;
		h.kind = a.kind;
		h.sprite = a.sprite;
		h.animIndex = a.animIndex;
		h.prevAnimIndex = a.prevAnimIndex;
		h.frameNo = a.frameNo;
		h.frameImage = a.frameImage;
		h.tickCount = a.tickCount;
		h.looping = a.looping;
		h.animEnded = a.animEnded;
		h.layer = a.layer;
		h.geoType = a.geoType;
		h.flags = a.flags;
		h.flipX = a.flipX;
		h.flipY = a.flipY;
		h.active = a.active;
		h.alive = a.alive;
		h.onScreen = a.onScreen;
		h.autoTrigger = a.autoTrigger;
		h.screenRelative = a.screenRelative;
		h.x = a.x;
		h.y = a.y;
		h.velocityX = a.velocityX;
		h.velocityY = a.velocityY;
		h.speed = a.speed;

		// Separate arrays let enlargeCollision and shrinkCollision change the copy's boxes without
		// touching the source.
		h.boundsLocal = new short[a.boundsLocal.length];
		System
				.arraycopy(a.boundsLocal, 0, h.boundsLocal, 0,
						a.boundsLocal.length);
		h.collisionBounds = new short[a.collisionBounds.length];
		System.arraycopy(a.collisionBounds, 0, h.collisionBounds, 0,
				a.collisionBounds.length);
		h.params = new short[a.params.length];
		System.arraycopy(a.params, 0, h.params, 0, a.params.length);

		return h;
	}

	/**
	 * 设置角色的参数值
	 * 
	 * @param index
	 *            int，参数序号
	 * @param value
	 *            int，参数值
	 */
	public void setParam(int index, int value) {
		if (index < params.length) {
			params[index] = (short) value;
		}
	}

	/**
	 * 重画角色所在位置上遮挡角色的地图图块
	 * 
	 * @param layer
	 *            int，地图层
	 * @param canvas
	 *            画布
	 */
	public void drawTiles(int layer, o canvas) {
		// Scene flag 8 turns off all overlap redrawing.
		if ((GameData.currentScene.flags & 8) != 0) {
			return;
		}

		// The tile range is taken from the current animation's image bounds, not from the hit box.
		int st_l = x + getFrameLeft();
		int st_r = x + getFrameRight();
		int st_t = y + getFrameTop();
		int st_b = y + getFrameBottom();
		int mx = (st_l) / scene.map.tileWidth;
		int my = (st_t) / scene.map.tileHeight;
		int ed_x = (st_r) / scene.map.tileWidth;
		int ed_y = (st_b) / scene.map.tileHeight;
		mx = MathUtil.clamp(mx, 0, scene.map.columns - 1);
		ed_x = MathUtil.clamp(ed_x, 0, scene.map.columns - 1);
		my = MathUtil.clamp(my, 0, scene.map.rows - 1);
		ed_y = MathUtil.clamp(ed_y, 0, scene.map.rows - 1);
		int tileIdx;

		for (int mx2 = mx; mx2 <= ed_x; mx2++) {
			for (int my2 = my; my2 <= ed_y; my2++) {
				tileIdx = scene.map.columns * my2 + mx2;

				// Indices past the end of this layer's tile array are skipped.
				if (tileIdx > scene.map.layers[layer].tiles.length - 1) {
					continue;
				}

				short pr = scene.map.layers[layer].tiles[tileIdx];
				if (pr == -1) {
					continue;
				}

				// 向下找到这一列图块的底部
				int my3 = my2;
				boolean tt = false;

				// Walks down the column to the first empty tile or the map bottom, so my3 ends one
				// row below the filled run.
				while (tt == false) {
					if (scene.map.layers[layer].tiles[tileIdx] == -1) {
						tt = true;
					} else {
						my3++;
						if (my3 >= scene.map.rows) {
							tt = true;
						}
						tileIdx += scene.map.columns;
					}
				}

				// 图块底部在角色之上时不遮挡
				if (scene.map.tileHeight * my3 < y) {
					continue;
				}

				scene.map.layers[layer].drawTile(canvas, scene.map.tileWidth * mx2 - scene.map.viewX,
						scene.map.tileHeight * my2 - scene.map.viewY, pr);
				// 重画与该图块相交的图片层
				for (int dstIdx = layer; dstIdx < scene.map.layerCount; dstIdx++) {
					int lx = scene.map.layers[dstIdx].x;
					int ly = scene.map.layers[dstIdx].y;
					if (scene.map.layers[dstIdx].image == null
							|| scene.map.layers[dstIdx].drawMode != 0) {
						continue;
					}
					int w = scene.map.layers[dstIdx].image.getWidth();
					int h = scene.map.layers[dstIdx].image.getHeight();
					if (MathUtil.boxesOverlap(scene.map.tileWidth * mx2, scene.map.tileHeight * my2,
							scene.map.tileWidth * mx2 + scene.map.tileWidth, scene.map.tileHeight
									+ scene.map.tileHeight * my2, lx, ly, w + lx,
							h + ly)) {

						scene.map.drawLayer(canvas, dstIdx);
					}
				}
			}
		}
	}

	/**
	 * 设置对象的属性
	 * 
	 * @param flagIndex
	 *            int，属性位
	 * @param enable
	 *            boolean，该属性是否允许
	 */
	public void setFlag(int flagIndex, boolean enable) {
		// Indices 0–3, 6 and 7 go to fields, not to the flags word. readFrom sets those fields
		// from the same bits, but later changes here leave those bits untouched.
		if (flagIndex == 0) { // 位0：图片左右翻转
			flipX = enable;
			return;
		} else if (flagIndex == 1) { // 位1：图片上下翻转
			flipY = enable;
			return;
		} else if (flagIndex == 2) { // 位2：活动对象是否活着
			setAlive(enable);
			return;
		} else if (flagIndex == 3) { // 位3：活动对象是否激活
			setVisible(enable);
			return;
		} else if (flagIndex == 6) {
			autoTrigger = enable;
			return;
		} else if (flagIndex == 7) {
			screenRelative = enable;
			return;
		}
		// Any other index sets or clears that bit of flags directly; for example, index 11 toggles
		// BIT_2048.
		if (enable) {
			flags |= (1 << flagIndex);
		} else {
			flags &= ~(1 << flagIndex);
		}
	}

	/**
	 * 重置动画和位置,并设为活着和激活
	 * 
	 * @param anim
	 *            int，动画序号
	 * @param restart
	 *            boolean，是否重新开始动画
	 * @param autoTrigger
	 *            boolean
	 * @param looping
	 *            boolean
	 * @param extra
	 *            boolean，未使用
	 * @param x
	 *            int，x轴坐标
	 * @param y
	 *            int，y轴坐标
	 */
	public void reset(int anim, boolean restart, boolean autoTrigger,
			boolean looping, boolean extra, int x, int y) {
		// restart=true forces the animation to start over even when anim is already current.
		setAnim(anim, restart);
		this.autoTrigger = autoTrigger;
		this.looping = looping;
		this.x = x;
		this.y = y;
		alive = true;
		active = true;
	}

	/**
	 * 画出角色并推进一帧
	 */
	public void draw(o canvas) {
		// The current frame is drawn before advanceFrame, so a frame change shows on the next
		// draw.
		drawAt(canvas, 0, 0);
		advanceFrame();
	}

	/**
	 * 在相对镜头的位置画出角色及其提示符号
	 */
	public void drawAt(o canvas, int cameraLeft, int cameraTop) {
		int st_l = x;
		int st_t = y;
		// Without screenRelative, world coordinates are shifted by the camera origin; draw()
		// passes (0,0).
		if (!screenRelative) {
			st_l = x - cameraLeft;
			st_t = y - cameraTop;
		}

		sprite.draw(canvas, st_l, st_t, flipX, flipY, frameImage);

		if (scene != null) {
			// The shared marker actor is created lazily on the first draw and is used by both
			// marker kinds below.
			if (scene.sighActor == null) {
				scene.createSighActor();
			}

			// 怪物等级提示
			if ((flags & BIT_2048) != 0 && params.length >= 2) {
				short aid = params[1];
				// alt is the monster level minus the lead party member's level. Below -5 it
				// selects marker frame 4, above 5 frame 6, and otherwise frame 5; for example, -7
				// gives 4 and 3 gives 5.
				int alt = GameData.monsterLevels[aid] - GameData.party.mates[0].level;
				int state = 0;
				if (alt < -5) {
					state = 4;
				} else if (alt > 5) {
					state = 6;
				} else {
					state = 5;
				}
				scene.sighActor.sprite.draw(canvas, st_l + getFrameWidth() / 3, st_t, flipX, flipY, state);
			}

			// 路标符号
			if ((flags & BIT_8192) != 0 && params.length >= 5 && params[1] >= 0 && scene.sequenceDone) {
				// Signpost markers need at least 5 params, a non-negative variable index in
				// params[1], and scene.sequenceDone. When neither list matches, no marker is
				// drawn.
				int speechType = -1;
				int vValue = GameData.getVariable(params[1]);
				// A story value in the list of strings[params[2]] gives frame 2, and one in
				// strings[params[3]] gives frame 3. A nonzero params[4] adds 2.
				if (MathUtil.contains(vValue, MathUtil.parseInts(scene.strings[params[2]]))) {
					speechType = 2;
				} else if (MathUtil.contains(vValue, MathUtil.parseInts(scene.strings[params[3]]))) {
					speechType = 3;
				}

				if (speechType >= 0) {
					Actor sigh = scene.sighActor;
					// For example, a match in the second list with params[4] nonzero draws frame
					// 5.
					int frame = params[4] != 0 ? speechType + 2 : speechType;
					sigh.sprite.draw(canvas, st_l, st_t - getFrameHeight(), flipX, flipY, frame);
				}
			}
		}
	}

	/**
	 * 设置是否活着,死亡时(非战斗中)触发事件11
	 * 
	 * @param alive
	 *            boolean
	 */
	public void setAlive(boolean alive) {
		this.alive = alive;

		// Event 11 fires on every call with false outside battle, even when the actor was already
		// dead.
		if (!alive && BattleManager.currentBattle == null) {
			scene.varTurn = kind;
			scene.varCount = typeId;
			scene.varGold = animIndex;
			scene.runEvents(11);
		}
	}

	/**
	 * 获取指定序号的属性
	 * 
	 * @param flag_index
	 *            int 属性序列号 0: flipX 1: flipY 2: alive 3: active 6:
	 *            autoTrigger 7: screenRelative
	 * 
	 * @return 布尔型 该属性的值
	 */
	public boolean getFlag(int flag_index) {
		// Indices outside the special cases read bit flag_index of flags.
		boolean ret = true;
		if (flag_index == 0) {
			ret = flipX;
		} else if (flag_index == 1) {
			ret = flipY;
		} else if (flag_index == 2) {
			ret = alive;
		} else if (flag_index == 3) {
			ret = active;
		} else if (flag_index == 6) {
			ret = autoTrigger;
		} else if (flag_index == 7) {
			ret = screenRelative;
		} else {
			if ((flags & (1 << flag_index)) == 0) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * 比较点是否在本点指定方向的视野内
	 * 
	 * @param px
	 *            int,本点x坐标
	 * @param py
	 *            int,本点y坐标
	 * @param sx
	 *            int,比较点x坐标
	 * @param sy
	 *            int,比较点y坐标
	 * @param dir
	 *            int，方向 0:上 1:下 2:左 3:右
	 * @return boolean
	 */
	public boolean inRange(int px, int py, int sx, int sy, int dir) {
		boolean ret = false;

		// 判断距离
		int t = (px - sx) * (px - sx) + (py - sy) * (py - sy);
		// The range check uses squared distance against viewRange², which is 6400 by default, so
		// no square root is needed.
		if (t <= viewRange * viewRange) {
			// Squared sine of the angle from the horizontal, scaled by 10000. For example, px=50,
			// py=0, sx=0, sy=10 gives t=2600 and at0=384; with dir 3 and px>sx, 384 < 2500, so the
			// result is true.
			int at0 = Math.abs((py - sy) * (py - sy) * 100 * 100 / t);

			// 判断角度
			if (dir == 3 && px > sx) {
				if (at0 < viewAngleFront) {
					ret = true;
				}
			} else if (dir == 2 && px < sx) {
				if (at0 < viewAngleFront) {
					ret = true;
				}
			} else if (dir == 0 && py < sy) {
				if (at0 > viewAngleBack) {
					ret = true;
				}
			} else if (dir == 1 && py > sy) {
				if (at0 > viewAngleBack) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * 判定框是否与另一对象的判定框重叠
	 * 
	 * @param flag
	 *            boolean，为false时还要求地形类型相同
	 * @return boolean
	 */
	public boolean overlapsHit(Actor h, boolean flag) {
		boolean result = false;

		if (h != null) {
			// Both hit boxes are placed in world space. With flag false a matching geoType is also
			// required, which keeps actors on different terrain levels apart. A null actor gives
			// false.
			result = MathUtil.boxesOverlap(x + boundsLocal[0], y + boundsLocal[1],
					x + boundsLocal[2], y + boundsLocal[3], h.x
					+ h.boundsLocal[0], h.y + h.boundsLocal[1],
					h.x + h.boundsLocal[2], h.y + h.boundsLocal[3]);
			if (!flag)
				result = (geoType == h.geoType && result);
		}
		return result;
	}

	/** 碰到主角时显示第1帧,否则第0帧 */
	public void setFrameByHit() {
		setFrame(!overlapsHit(scene.heroActor, true) ? 0 : 1);
	}

	/**
	 * 主角碰到时传送:4个参数时直接换地图;10个参数时满足剧情值则换地图,否则在本地图内移动主角
	 */
	public void triggerTeleport() {
		if (overlapsHit(scene.heroActor, true)) {
			// 第17关需要按键确认
			if (GameData.level == 17 && !GameView.isKeyPressed(256)) {
				return;
			}

			// params[0..3] are passed straight to changeScene as scene, action, left and top.
			short wPack = params[0];
			short action = params[1];
			short left = params[2];
			short top = params[3];

			// params[0..3] are the changeScene arguments. With 10 params, params[4..5] bound the story
			// value that allows the map change.
			if (params.length == 4) {
				// Parameter counts other than 4 or 10 do nothing.
				GameData.changeScene(wPack, action, left, top);
			} else if (params.length == 10) {
				short param4 = params[4];
				short param5 = params[5];

				if (MathUtil.between(GameData.getVariable(0), param4,
						param5)) {
					GameData.changeScene(wPack, action, left, top);
				} else if (params.length == 10) {
					// i is 10 − 9 + 5 = 6, so params[6] is the message string index, params[7..8]
					// the target position and params[9] the hero animation.
					int i = params.length - 9 + 5;
					String s = scene.strings[params[i]];
					short x = params[i + 1];
					short y = params[i + 2];
					// 在水上时使用水上的动画
					boolean onWater = state == MODE_WAIT;
					i += 3;
					short anim = params[i];
					// On water, land animations below 8 move to the water block; for example,
					// animation 5 becomes 13.
					int heroAnim = onWater && anim < 8 ? anim + 8 : anim;
					scene.placeActor(scene.heroActor, heroAnim, x, y);
					GameMenus.showInfo(s);
				}
			}
		}
	}

	/**
	 * Actors with BIT_262144 are routed here and take no action on their step.
	 */
	public void updateIdle() {
	}

	/**
	 * 阻挡主角及其跟随者
	 */
	public void blockHero() {
		// The hero is pushed back by collision-box overlap regardless of geoType.
		if (overlapsCollision(scene.heroActor, true)) {
			scene.heroActor.undoMove();
		}
		// Followers are pushed back only on the same geoType, and only two links deep: the hero's
		// followTarget and that actor's followTarget.
		if (scene.heroActor.followTarget != null) {
			if (overlapsCollision(scene.heroActor.followTarget, false)) {
				scene.heroActor.followTarget.undoMove();
			}
			if (scene.heroActor.followTarget.followTarget != null) {
				if (overlapsCollision(scene.heroActor.followTarget.followTarget, false)) {
					scene.heroActor.followTarget.followTarget.undoMove();
				}
			}
		}
	}

	/**
	 * 检测路标:文字(params[0])格式为 (数组)[起,止][起,止]...
	 * 剧情值在数组里或在某个区段内时返回真
	 */
	public boolean checkPathTag() {
		// A negative variable index in params[1] always gives false.
		boolean ret = false;
		if (params[1] < 0) {
			return ret;
		}
		int rs = GameData.getVariable(params[1]);

		String cc = scene.strings[params[0]].trim();
		if (cc.startsWith("(")) {
			System.out.println("检测路标 " + cc);
			String name = new String(cc.substring(1, cc.indexOf(")")));
			System.out.println("剧情值=" + rs + ",检测数组 " + name);
			if (MathUtil.contains(rs, MathUtil.parseInts(name))) {
				System.out.println("目标在指定的数组里");
				return true;
			} else {
				System.out.println("在指定的数组里找不到目标");

				int ed = 0;
				String s;

				// Skips "(", the list, ")" and "[". For "(3,5)[10,20][30,40]", name is "3,5" and
				// i=6 points at "10".
				int i = name.length() + 3;

				while (i < cc.length()) {

					for (int p = i; p < cc.length(); p++) {
						if (cc.charAt(p) == ']') {
							ed = p;
							break;
						}
					}
					s = new String(cc.substring(i, ed));

					System.out.println("检测区段: " + s);
					int[] arr = MathUtil.parseInts(s);
					// For the example, "10,20" is tested first, then i += 5 + 2 = 13 reaches
					// "30,40". Any pair holding the story value returns true.
					if (arr.length > 1 && MathUtil.between(rs, arr[0], arr[1])) {
						return true;
					}

					// 跳到下一个区段
					i += s.length() + 2;
				}
			}
		}
		return ret;
	}

	/**
	 * 主角按键移动
	 */
	public void updateKeyMove() {
		// Terrain is resolved using the velocity left from the previous step, before the keys set
		// a new velocity for move() to apply.
		resolveTerrain();

		velocityX = 0;
		velocityY = 0;

		// Keys are checked in the order up, down, left, right, and only the first held one moves
		// the hero. With no key, the animation keeps its block of eight and maps walking to
		// standing; for example, 13 becomes 9 and 6 becomes 2.
		if (GameView.isKeyPressed(1) || GameView.isKeyHeld(1)) { // 上
			velocityX = 0;
			velocityY = (0 - speed);
			looping = true;

			// geoType 8 (the water mode set by switchMode) uses animations 12–15 instead of 4–7.
			if (geoType == 8) {
				setAnim(12, false);
			} else {
				setAnim(4, false);
			}
		} else if (GameView.isKeyPressed(16) || GameView.isKeyHeld(16)) { // 下
			velocityX = 0;
			velocityY = speed;
			looping = true;

			if (geoType == 8) {
				setAnim(13, false);
			} else {
				setAnim(5, false);
			}
		} else if (GameView.isKeyPressed(64) || GameView.isKeyHeld(64)) { // 左
			velocityY = 0;
			velocityX = (0 - speed);
			looping = true;

			if (geoType == 8) {
				setAnim(14, false);
			} else {
				setAnim(6, false);
			}
		} else if (GameView.isKeyPressed(4) || GameView.isKeyHeld(4)) { // 右
			velocityY = 0;
			velocityX = speed;
			looping = true;

			if (geoType == 8) {
				setAnim(15, false);
			} else {
				setAnim(7, false);
			}
		} else {
			// 不动时换成站立的动画
			setAnim((animIndex >> 3 << 3) + (animIndex % 4), false);

			// 改变水上状态
			if (GameView.isKeyPressed(8)) {
				switchMode();
			}
			// 显示提示信息
			else if (GameView.isKeyPressed(32) && GameData.hintText.length() > 0) {
				// The text colour is changed only for the dialog and then set back.
				Painter.textColor = 0xffff;
				scene.showDialog(-1, GameData.hintType, "系统",
						"#FF0000提示：@" + GameData.hintText);
				Painter.textColor = 16439205;
				// Clearing keys stops the same press from opening the dialog again on the next
				// step.
				GameView.clearKeys();
			}
		}
	}

	/**
	 * 在陆地和水上之间切换
	 */
	public void switchMode() {
		if (state == MODE_IDLE) {
			// Entering water depends on scene.checkTerrain. It sets geoType 8, which
			// resolveTerrain skips, and layer 2.
			if (scene.checkTerrain()) {
				state = MODE_WAIT;
				geoType = 8;
				layer = 2;

				scene.heroSlots[0].setAnim(this.animIndex + 8, false);
			}
		} else {
			// 碰到阻挡物时不能上岸
			Actor[] objs = GameData.currentScene.actors;
			// The hero cannot leave the water while its hit box overlaps any BIT_524288 actor.
			if (objs != null) {
				for (int i = 0; i < objs.length; i++) {
					Actor b = objs[i];
					if (b != null && (b.flags & BIT_524288) != 0 && overlapsHit(b, true)) {
						return;
					}
				}
			}

			// Landing succeeds only when the tiles underneath give a standable value, which also
			// sets the new geoType.
			if (snapToTerrain()) {
				state = MODE_IDLE;
				layer = 1;

				// Adding the animation count keeps the modulo non-negative; for example, animation
				// 13 of 16 becomes (13 − 8 + 16) % 16 = 5.
				scene.heroSlots[0].setAnim((this.animIndex - 8 + this.sprite.frames.length)
						% this.sprite.frames.length, false);
				scene.refreshActors();
			}
		}
	}

	/**
	 * 按脚下地形设置地形类型
	 * 
	 * @return 是否可以站立
	 */
	public boolean snapToTerrain() {
		int md;
		boolean ret = false;
		// Layer 0 actors never take terrain and always return false.
		if (layer == 0) {
			return ret;
		}
		md = sampleTerrain();

		// 8 and 9 map to geoType 0 and 2, and 4–7 map to 0, 2, 4 and 6. Any other value leaves
		// geoType unchanged and returns false.
		if (md >= 8) {
			geoType = (md - 8) * 2;
			ret = true;
		} else if (md >= 4) {
			geoType = (md - 4) * 2;
			ret = true;
		}
		return ret;
	}

	/**
	 * 地形碰撞处理:推出障碍,并在障碍的角上斜向滑过
	 */
	public void resolveTerrain() {
		// 在天空中时无视地形
		if (geoType == 8) {
			return;
		}

		// The hit box is converted to an inclusive, clamped tile range, as in sampleTerrain.
		int st_l = x + boundsLocal[0];
		int st_r = x + boundsLocal[2];
		int st_t = y + boundsLocal[1];
		int st_b = y + boundsLocal[3];

		int sx = (st_l) / scene.map.tileWidth;
		int sy = (st_t) / scene.map.tileHeight;
		int sx2 = (st_r) / scene.map.tileWidth;
		int sy2 = (st_b) / scene.map.tileHeight;
		sx = MathUtil.clamp(sx, 0, scene.map.columns - 1);
		sx2 = MathUtil.clamp(sx2, 0, scene.map.columns - 1);
		sy = MathUtil.clamp(sy, 0, scene.map.rows - 1);
		sy2 = MathUtil.clamp(sy2, 0, scene.map.rows - 1);

		// 碰到水域地形(4..7)时更新地形类型
		boolean ef = false;
		for (int i = sx; i <= sx2; i++) {
			for (int j = sy; j <= sy2; j++) {
				byte m = scene.map.terrain.cells[scene.map.columns * j + i];
				// The first cell in the range with a value from 4 to 7, scanned column by column,
				// sets geoType to 0, 2, 4 or 6.
				if (m >= 4 && m < 8) {
					geoType = (m - 4) << 1;
					ef = true;
					break;
				}
			}
			if (ef == true) {
				break;
			}
		}

		// 被阻挡的方向 1:上 2:下 4:左 8:右
		int blocked = 0;
		for (int i = sx; i <= sx2; i++) {
			for (int j = sy; j <= sy2; j++) {
				byte ct = scene.map.terrain.cells[scene.map.columns * j + i];
				// 0 blocks everything, 9 blocks geoType 0 and 8 blocks geoType 2. Only the leading
				// edge in the direction of motion is pushed out.
				if ((ct == 0) || (geoType == 0 && ct == 9)
						|| (geoType == 2 && ct == 8)) {
					if (i == sx && velocityX < 0) {
						// Pushes the left box edge to the right side of the tile. For example,
						// with tileWidth 16, sx=3 and boundsLocal[0]=-8, x becomes 72.
						x = (i + 1) * scene.map.tileWidth - boundsLocal[0];
						blocked |= 4;
					}
					if (i == sx2 && velocityX > 0) {
						x = scene.map.tileWidth * i - boundsLocal[2] - 1;
						blocked |= 8;
					}
					if (j == sy && velocityY < 0) {
						y = (j + 1) * scene.map.tileHeight - boundsLocal[1];
						blocked |= 1;
					}
					if (j == sy2 && velocityY > 0) {
						y = scene.map.tileHeight * j - boundsLocal[3] - 1;
						blocked |= 2;
					}
				}
			}
		}

		// 左边被挡:上角或下角可通过时斜向滑动
		if ((blocked & 4) != 0) {
			// When a corner tile of the blocked side is open (-1 or the other level's marker), the
			// actor slides along it by speed minus the progress already made. For example, speed 8
			// after a 2-pixel move slides 6, and the slide is then limited to the tile boundary.
			byte t1 = scene.map.terrain.cells[scene.map.columns * sy + sx];
			if (t1 == -1 || (geoType == 0 && t1 == 8) || (geoType == 2 && t1 == 9)) {
				// Patrolling monsters also reverse. Returning here allows at most one slide per
				// step.
				y -= speed - Math.abs(x - prevX);
				y = Math.max((sy + 1) * scene.map.tileHeight - boundsLocal[3] - 1, y);
				if ((flags & BIT_2048) != 0) {
					velocityX = -velocityX;
				}
				return;
			}
			byte t2 = scene.map.terrain.cells[scene.map.columns * sy2 + sx];
			if (t2 == -1 || (geoType == 0 && t2 == 8) || (geoType == 2 && t2 == 9)) {
				y += speed - Math.abs(x - prevX);
				y = Math.min(scene.map.tileHeight * sy2 - boundsLocal[1] + 1, y);
				if ((flags & BIT_2048) != 0) {
					velocityX = -velocityX;
				}
				return;
			}
		}
		// 右边被挡
		if ((blocked & 8) != 0) {
			// The same slide is applied on the right side, using column sx2.
			byte t1 = scene.map.terrain.cells[scene.map.columns * sy + sx2];
			if (t1 == -1 || (geoType == 0 && t1 == 8) || (geoType == 2 && t1 == 9)) {
				y -= speed - Math.abs(x - prevX);
				y = Math.max((sy + 1) * scene.map.tileHeight - boundsLocal[3] - 1, y);
				if ((flags & BIT_2048) != 0) {
					velocityX = -velocityX;
				}
				return;
			}
			byte t2 = scene.map.terrain.cells[scene.map.columns * sy2 + sx2];
			if (t2 == -1 || (geoType == 0 && t2 == 8) || (geoType == 2 && t2 == 9)) {
				y += speed - Math.abs(x - prevX);
				y = Math.min(scene.map.tileHeight * sy2 - boundsLocal[1] + 1, y);
				if ((flags & BIT_2048) != 0) {
					velocityX = -velocityX;
				}
				return;
			}
		}
		// 上边被挡
		if ((blocked & 1) != 0) {
			// Vertical blocks slide along x instead, by speed minus the vertical progress since
			// prevY.
			byte t1 = scene.map.terrain.cells[scene.map.columns * sy + sx];
			if (t1 == -1 || (geoType == 0 && t1 == 8) || (geoType == 2 && t1 == 9)) {
				x -= speed - Math.abs(y - prevY);
				x = Math.max(x, (sx + 1) * scene.map.tileWidth - boundsLocal[2] - 1);
				if ((flags & BIT_2048) != 0) {
					velocityY = -velocityY;
				}
				return;
			}
			byte t2 = scene.map.terrain.cells[sy * scene.map.columns + sx2];
			if (t2 == -1 || (geoType == 0 && t2 == 8) || (geoType == 2 && t2 == 9)) {
				x += speed - Math.abs(y - prevY);
				x = Math.min(x, scene.map.tileWidth * sx2 - boundsLocal[0] + 1);
				if ((flags & BIT_2048) != 0) {
					velocityY = -velocityY;
				}
				return;
			}
		}
		// 下边被挡
		if ((blocked & 2) != 0) {
			byte t1 = scene.map.terrain.cells[scene.map.columns * sy2 + sx];
			if (t1 == -1 || (geoType == 0 && t1 == 8) || (geoType == 2 && t1 == 9)) {
				x -= speed - Math.abs(y - prevY);
				x = Math.max(x, (sx + 1) * scene.map.tileWidth - boundsLocal[2] - 1);
				if ((flags & BIT_2048) != 0) {
					velocityY = -velocityY;
				}
				return;
			}
			byte t2 = scene.map.terrain.cells[scene.map.columns * sy2 + sx2];
			if (t2 == -1 || (geoType == 0 && t2 == 8) || (geoType == 2 && t2 == 9)) {
				x += speed - Math.abs(y - prevY);
				x = Math.min(x, scene.map.tileWidth * sx2 - boundsLocal[0] + 1);
				if ((flags & BIT_2048) != 0) {
					velocityY = -velocityY;
				}
			}
		}
	}

	/**
	 * 释放资源
	 */
	public void dispose() {
		// After dispose, the box and params arrays are null, so any later collision or draw call
		// on this actor throws.
		if (sprite != null) {
			sprite.release();
			sprite = null;
		}

		boundsLocal = null;
		collisionBounds = null;
		params = null;
	}

	/**
	 * 重新开始动画并切换到指定帧
	 */
	public void setFrameAndPlay(int anim, int frameNo) {
		setAnim(anim, true);
		setFrame(frameNo);
	}

	/**
	 * 角色与图片层相交且在其上方时,重画该图片层
	 * 
	 * @param layerIndex
	 *            int，图片层
	 * @param g
	 *            画布
	 */
	public void drawDecor(int layerIndex, o g) {
		if ((GameData.currentScene.flags & 8) != 0) {
			return;
		}

		// The image bounds of the current animation are used in world coordinates; the locals x
		// and y below refer to the layer's origin.
		int st_l = this.x + getFrameLeft();
		int st_r = this.getFrameRight() + this.x;
		int st_t = this.y + getFrameTop();
		int st_b = this.y + getFrameBottom();

		int x = scene.map.layers[layerIndex].x;
		int y = scene.map.layers[layerIndex].y;

		int w = scene.map.layers[layerIndex].image.getWidth();
		int h = scene.map.layers[layerIndex].image.getHeight();

		// 交叉判定
		if (y + h > this.y && MathUtil.boxesOverlap(st_l, st_t, st_r, st_b, x, y, w + x, h
				+ y)) {
			// Drawing is clipped to the actor's rectangle on screen, so only the part of the layer
			// over the actor is drawn again.
			g.setClip(st_l - scene.map.viewX, st_t - scene.map.viewY, st_r - st_l,
					st_b - st_t);
			g.clipRect(st_l - scene.map.viewX, st_t - scene.map.viewY, st_r - st_l, st_b - st_t);

			scene.map.drawLayer(g, layerIndex);

			// The clip is reset to the full 360×360 view for later drawing.
			GameView.setClip(g, 0, 0, 360, 360);
		}
	}

	/**
	 * 切换动画
	 * 
	 * @param anim
	 *            int 动画序号
	 * @param restart
	 *            boolean 动画相同时是否重新开始
	 */
	public void setAnim(int anim, boolean restart) {
		// Asking for the current animation without restart only zeroes totalTicks, so
		// getTotalTicks then returns 0.
		if (!restart && animIndex == anim) {
			totalTicks = 0;
			return;
		}
		prevAnimIndex = animIndex;
		animIndex = anim;
		frameNo = 0;

		// Non-negative indices wrap by the animation count; for example, 18 with 16 animations
		// becomes 2.
		if (animIndex >= 0) {
			animIndex %= sprite.frames.length;
			frameImage = sprite.frames[animIndex][0] & 0x3FF;
		}
		tickCount = 0;
		animEnded = false;

		int q1 = 0;
		// The total duration is the sum of bits 10–15 of each frame.
		for (int i = 0; i < sprite.frames[animIndex].length; i++) { // 计算动画总时长
			q1 += (sprite.frames[animIndex][i] & 0xFFFF) >> 10;
		}
		totalTicks = q1;
	}

	/**
	 * 设置要跟随的对象
	 * 
	 * @param t1
	 *            Actor
	 */
	public void follow(Actor t1) {
		// A null target only clears followTarget, and the old history array stays in place.
		this.followTarget = t1;

		if (t1 != null) {
			history = new int[3][6];
			history[0][0] = t1.x;
			history[0][1] = t1.y;
			history[0][2] = t1.layer;
			history[0][3] = t1.geoType;
			history[0][4] = t1.animIndex;

			looping = t1.looping;
			layer = t1.layer;
			geoType = t1.geoType;
			x = t1.x;
			y = t1.y;

			slotIndex = 0;
			// recordCount 1 tells recordFollow that slot 0 is already filled with the target's
			// starting state.
			recordCount = 1;
			readIndex = 0;
		}
	}

	/**
	 * 碰撞框是否与另一对象的判定框重叠
	 * 
	 * @param f
	 *            boolean，为false时还要求地形类型相同
	 * @return boolean
	 */
	public boolean overlapsCollision(Actor h, boolean f) {
		boolean r = false;

		if (h != null) {
			// This actor's collision box is tested against the other actor's hit box.
			r = MathUtil.boxesOverlap(x + collisionBounds[0], y + collisionBounds[1], x
					+ collisionBounds[2],
					y + collisionBounds[3], h.x + h.boundsLocal[0], h.y
							+ h.boundsLocal[1], h.x + h.boundsLocal[2],
					h.y + h.boundsLocal[3]);
			if (!f)
				r = (geoType == h.geoType && r);
		}
		return r;
	}

	/**
	 * 倒退一帧动画
	 */
	public void reverseFrame() {
		// The reverse of advanceFrame, with fewer guards: only sprite is checked for null, the
		// BIT_256 end event is not gated on battle, and autoTrigger is not handled.
		tickCount++;

		if (sprite != null
				&& tickCount >= (sprite.frames[animIndex][frameNo] & 0xFFFF) >> 10) {

			// Going below frame 0 wraps to the last frame when looping, or stays on frame 0
			// otherwise.
			frameNo--;
			if (frameNo < 0) {
				animEnded = true;
				if ((flags & BIT_256) != 0) {
					scene.varTurn = kind;
					scene.varCount = typeId;
					scene.varGold = animIndex;
					scene.runEvents(9);
				}
				if (looping) {
					frameNo = sprite.frames[animIndex].length - 1;
				} else {
					frameNo++;
				}
			}
			frameImage = sprite.frames[animIndex][frameNo] & 0x3FF;
			tickCount = 0;
		}
	}

	/**
	 * 得到当前动画的总时长
	 * 
	 * @return int
	 */
	public int getTotalTicks() {
		return totalTicks;
	}

	/**
	 * 得到当前帧的持续时间
	 * 
	 * @return int
	 */
	public int getFrameDelay() {
		return (sprite.frames[animIndex][frameNo] & 0xFFFF) >> 10;
	}

	/**
	 * 得到活动对象的参数
	 * 
	 * @param index
	 *            int，参数序号
	 * @return short，参数值,越界时为-1
	 */
	public short getParam(int index) {
		// Out-of-range indices return -1 instead of throwing.
		return (index >= params.length) ? -1 : params[index];
	}

	/**
	 * 图片左边界
	 */
	public int getFrameLeft() {
		return sprite.frameLeft[animIndex];
	}

	/**
	 * 切换到当前动画的指定帧
	 * 
	 * @param sub
	 *            int，帧序号
	 */
	public void setFrame(int sub) {
		frameNo = sub;
		// The frame wraps by the animation length; for example, sub 5 on a 4-frame animation
		// selects frame 1.
		frameNo %= sprite.frames[animIndex].length;
		frameImage = sprite.frames[animIndex][frameNo] & 0x3FF;
		tickCount = 0;
	}

	/**
	 * 指定动画的左边界
	 */
	public int getFrameLeftAt(int frameNo) {
		return sprite.frameLeft[frameNo];
	}

	/**
	 * 指定动画的右边界
	 */
	public int getFrameRightAt(int frameNo) {
		return sprite.frameRight[frameNo];
	}

	/**
	 * 指定动画的上边界
	 */
	public int getFrameTopAt(int frameNo) {
		return sprite.frameTop[frameNo];
	}

	/**
	 * 指定动画的下边界
	 */
	public int getFrameBottomAt(int frameNo) {
		return sprite.frameBottom[frameNo];
	}

	/**
	 * 指定动画的宽度
	 */
	public int getFrameWidthAt(int frameNo) {
		return getFrameRightAt(frameNo) - getFrameLeftAt(frameNo);
	}

	/**
	 * 指定动画的高度
	 */
	public int getFrameHeightAt(int frameNo) {
		return getFrameBottomAt(frameNo) - getFrameTopAt(frameNo);
	}

	/**
	 * 在本对象上方显示提示符号
	 */
	public void showHint(int anim) {
		// Only a dead hint actor is restarted, so an active hint is not reset on every step it is
		// requested.
		if (scene.hintActor != null && !scene.hintActor.alive) {
			scene.hintActor.setAnim(anim, true);
			scene.hintActor.alive = true;
			scene.hintActor.active = true;
			scene.hintActor.looping = true;
			scene.hintActor.x = x;
			// Placed 25 pixels above this actor's y.
			scene.hintActor.y = y - 25;
		}
	}

	/**
	 * 角色移动并判断是否在屏幕内
	 */
	public void move() {
		boolean validArea = true;

		// 若为跟随对象
		if (followTarget != null) {
			// Followers take their position from history, not from velocity, and always count as
			// on screen.
			updateFollower();
			onScreen = true;
		} else {
			// The previous position is saved before moving so undoMove can undo the step when
			// something blocks.
			prevX = x;
			prevY = y;
			// prevX and prevY are saved first so undoMove can take back this exact step.
			x += velocityX;
			y += velocityY;

			// 主角限制在地图内
			if (this == scene.heroActor) {
				// The hero is kept so that its hit box stays inside the map; for example, a box
				// from -8 to 7 on a 640-wide map limits x to 8..633.
				x = MathUtil.clamp(x, (0 - boundsLocal[0]),
						(scene.mapPixelWidth - boundsLocal[2]));
				y = MathUtil.clamp(y, (0 - boundsLocal[1]),
						(scene.mapPixelHeight - boundsLocal[3]));
			}

			if ((flags & BIT_1024) != 0) {
				// Each axis snaps once it is within one velocity step of the target; for example,
				// x=95 moving 8 toward 100 snaps to 100.
				if (Math.abs(x - targetX) <= Math.abs(velocityX)) {
					x = targetX;
				}

				if (Math.abs(y - targetY) <= Math.abs(velocityY)) {
					y = targetY;
				}

				if (x == targetX && y == targetY) {
					velocityX = 0;
					velocityY = 0;

					flags &= ~BIT_1024;
				}
			}

			int right = getFrameRight();
			int left = getFrameLeft();
			int bottom = getFrameBottom();
			int top = getFrameTop();

			// The image bounds are compared with the screen, or with the camera rectangle in world
			// space.
			if (screenRelative) {
				validArea = !((right + x < 0) || (x + left > scene.screenWidth)
						|| (bottom + y < 0) || (y + top > scene.screenHeight));
			} else {
				validArea = !((right + x < scene.cameraX)
						|| (x + left > scene.cameraX + scene.screenWidth)
						|| (bottom + y < scene.cameraY)
						|| (y + top > scene.cameraY + scene.screenHeight));
			}

			onScreen = validArea;
		}
	}

	/**
	 * 设置是否激活
	 * 
	 * @param visible
	 *            boolean
	 */
	public void setVisible(boolean visible) {
		this.active = visible;

		if (!visible && BattleManager.currentBattle == null) {
			scene.varTurn = kind;
			scene.varCount = typeId;
			scene.varGold = animIndex;
		}
	}

	@Override
	public String toString() {
		return (sprite != null) ? sprite.toString() : ("unknown type " + typeId);
	}

	/**
	 * Load actor data from the input stream.
	 * 
	 * @param is
	 *            DataInputStream
	 * 
	 * @throws IOException
	 */
	public void readFrom(DataInputStream is) throws IOException {
		int i;
		// The record length counts 28 fixed bytes (1+1+1+4+1+2+2+8+8) followed by the params as
		// shorts; for example, a length of 36 gives 4 params.
		int paramLen = (is.readShort() - 28) / 2;

		// 角色的基本属性
		kind = (short) is.readUnsignedByte();
		animIndex = is.readUnsignedByte();
		layer = is.readByte();
		flags = is.readInt();

		// The special flag bits are copied into their fields, while flags keeps every bit.
		flipX = (flags & 1) != 0;
		flipY = (flags & 2) != 0;
		alive = (flags & 4) != 0;
		active = (flags & 8) != 0;
		autoTrigger = (flags & 0x40) != 0;
		screenRelative = (flags & 0x80) != 0;

		// One byte between the flags and the position is skipped.
		is.skipBytes(1);

		// 角色的x,y座标
		x = is.readShort();
		y = is.readShort();

		// 判定框,读入的是左上点和宽高
		boundsLocal = new short[4];
		// The stream gives left, top, width and height, and right and bottom are stored; for
		// example, -8, -11, 15, 15 becomes (-8,-11)-(7,4).
		boundsLocal[0] = is.readShort();
		boundsLocal[1] = is.readShort();
		boundsLocal[2] = (short) (is.readShort() + boundsLocal[0]);
		boundsLocal[3] = (short) (is.readShort() + boundsLocal[1]);

		// 碰撞框,读入的是左上点和宽高
		collisionBounds = new short[4];
		collisionBounds[0] = is.readShort();
		collisionBounds[1] = is.readShort();
		collisionBounds[2] = (short) (is.readShort() + collisionBounds[0]);
		collisionBounds[3] = (short) (is.readShort() + collisionBounds[1]);

		// With no params, the existing array is kept; a new actor starts with an empty one.
		if (paramLen != 0) {
			params = new short[paramLen];
			for (i = 0; i < paramLen; i++) {
				params[i] = is.readShort();
			}
		}
	}

}//Actor
