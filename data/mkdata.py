#!/usr/bin/env python3
# Writes every game data file and the placeholder art into src/main/resources/:
# scene pack /s0 (scenes 1 and 2), hero/monster/team records, item tables, texts,
# sprites, tile maps, images and tones.  Standard library only.
# Run from anywhere:  python3 data/mkdata.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


class W:
    """Big-endian writer, the counterpart of java.io.DataInputStream."""
    def __init__(s):
        s.b = bytearray()
    def i8(s, *v):
        for x in v: s.b += struct.pack('>b', x)
        return s
    def u8(s, *v):
        for x in v: s.b += struct.pack('>B', x)
        return s
    def i16(s, *v):
        for x in v: s.b += struct.pack('>h', x)
        return s
    def u16(s, *v):
        for x in v: s.b += struct.pack('>H', x)
        return s
    def i32(s, *v):
        for x in v: s.b += struct.pack('>i', x)
        return s
    def i64(s, *v):
        for x in v: s.b += struct.pack('>q', x)
        return s
    def utf(s, *v):  # writeUTF (BMP text without NUL: plain UTF-8)
        for x in v:
            e = x.encode('utf-8')
            s.u16(len(e)); s.b += e
        return s
    def raw(s, b):
        s.b += b
        return s
    def shorts(s, v):  # i16 count, then the values
        return s.i16(len(v), *v)


def put(name, data):
    p = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- scripts
# Word code of SceneController: V = (src, payload), src 0 literal, 2 game var.
def L(x): return [0, x]
def G(i): return [2, i]
def D(i): return [0, i]
def op(code, *w): return [2 * (1 + len(w)), code] + list(w)
def ops(*o): return sum(o, [])
def cmp(l, c, r): return [0] + l + [c] + r        # c: 0 == 1 != 2 < 3 > 4 <= 5 >=
TRUE = [1, 0]
def block(cond, *o): return cond + [len(o)] + ops(*o)
def if_(cond, then, els=()):
    return op(4, 0, *cond, 0, len(then), *ops(*then), 0, len(els), *ops(*els))
def talk(text, title, a=-1): return op(27, *L(a), *L(text), *L(title), *L(0))
def near(actor, *o, var=10, r=32):  # action key within r pixels of an actor
    return block(TRUE, op(88, *D(var), *L(actor)), if_(cmp(G(var), 2, L(r)), o))


# ---------------------------------------------------------------- scene pack
def actor(kind, x, y, flags, params=(), anim=0, layer=1, live=True, box=(-8, -8, 16, 16)):
    """Actor.readFrom; live adds flags 4 (alive) and 8 (active)."""
    w = W().i16(28 + 2 * len(params)).u8(kind, anim).i8(layer).i32(flags | (12 if live else 0)).u8(0)
    return w.i16(x, y, *box, *box, *params).b


def scene(name, map_id, sprites, strings, actors, cuts, events):
    w = W().utf(name).i16(map_id).i8(len(sprites)).i64(*sprites).i8(3, 0, 0, 0)
    w.i16(len(strings)).utf(*strings).i16(len(actors))
    for a in actors: w.raw(a)
    w.i16(len(cuts))
    for tracks, _ in cuts:
        w.i8(len(tracks))
        for t in tracks: w.i16(2 * len(t)).i16(*t)
    for _, script in cuts: w.i16(2 * len(script)).i16(*script)
    w.i16(len(events))
    for ids, script in events: w.i8(len(ids), *ids).i16(2 * len(script)).i16(*script)
    return w.b


def pack(entries):
    w, off, body = W().u16(len(entries)), 0, bytearray()
    for e in entries:
        w.i32(off); off += len(e); body += e
    return w.raw(body).b


# ---------------------------------------------------------------- units and teams
def unit(name, title, typ, atk, dfn, hp, level, exp, path, idx, skills):
    """BattleUnit.loadFromStream: shared part of hero and monster records."""
    w = W().utf(name, title).i16(typ, 0).i32(atk, atk + 4, dfn, 500, 500, hp)
    w.i16(0, 90, 0, 0, 0, 0).i16(*[0] * 9).i16(level).u16(exp)
    return w.utf(path).i16(idx).utf('').i16(0, 0, 40, 40).shorts(skills)


def hero(typ, name, title, skills):
    """Unit record + Hero tail: mp, rage, profession, -, mp growth, rage growth, six growths, two lists, UTF."""
    w = unit(name, title, typ, 10 + typ, 5, 120 + 10 * typ, 1, 0, 'b_hero', typ, skills)
    return w.i16(40, 100, typ, 0, 4, 5, 2, 3, 1, 20, 20, 15).shorts([]).shorts([]).utf('').b


def monster(mid, name, atk, dfn, hp, level, exp, gold, skills, gear_drops, potion_drops, summon=-1):
    """Unit record + SpecialSkill tail: mp, rage, gold, summon id, extra hp, two drop lists."""
    w = unit(name, '', mid, atk, dfn, hp, level, exp, 'b_monster', mid, skills)
    w.i16(20, 0, gold, summon, 0)
    for drops in (gear_drops, potion_drops):
        w.i16(len(drops))
        for d in drops: w.i16(*d)
    return w.b


def teams(members):
    """EnemyTeam.loadTeamData: per team i16 value (= team id), i16 n, n x i16 monster ids."""
    blob = W()
    for i, m in enumerate(members): blob.i16(i).shorts(m)
    return blob.b


# ---------------------------------------------------------------- art and sound
def png(w, h, cells):
    """A strip of w x h cells, each one solid shape: (rgb, 'rect' | 'oval' | 'diamond')."""
    rows = bytearray()
    for y in range(h):
        rows.append(0)
        for rgb, shape in cells:
            for x in range(w):
                u, v = (2 * x + 1 - w) / w, (2 * y + 1 - h) / h
                inside = {'rect': 1, 'oval': u * u + v * v <= 1, 'diamond': abs(u) + abs(v) <= 1,  # triangles point:
                          'up': 1 + v >= 2 * abs(u), 'down': 1 - v >= 2 * abs(u), 'left': 1 + u >= 2 * abs(v), 'right': 1 - u >= 2 * abs(v)}[shape]
                rows += bytes((rgb >> 16, (rgb >> 8) & 255, rgb & 255, 255 if inside else 0))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w * len(cells), h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(rows), 9)) + chunk(b'IEND', b''))


def midi(notes):
    """Music: a one-track MIDI file playing the notes, a quarter note each."""
    t = b''.join(bytes((0, 0x90, n, 80, 0x60, 0x80, n, 0)) for n in notes) + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(t)) + t


def spack(name, w, h, cells, sprites):
    """Sprite pack /name (Sprite.read) and its sheet /name.png. Each sprite is a list of
    animations, each a list of (cell, duration); a cell is one image anchored at its bottom centre."""
    put(name + '.png', png(w, h, cells))
    out = W().u8(len(sprites))
    for anims in sprites:
        used = sorted({c for a in anims for c, _ in a})
        out.utf('/' + name + '.png').u16(len(used))
        for c in used: out.i16(c * w, 0, w, h, -(w // 2), -h)
        out.u8(len(anims))
        for a in anims:
            out.i16(-(w // 2), -h, w // 2, 0).u8(len(a))
            for c, d in a: out.i16(d << 10 | used.index(c))
    put(name, out.b)


def still(cell, n=1, d=4): return [[(cell, d)]] * n    # n animations showing one image


def tilemap(cols, rows):
    """/t<id>: one tile layer (tile 0 ground, 1 wall) and terrain (8 ground, 0 wall) with a wall border."""
    wall = [r in (0, rows - 1) or c in (0, cols - 1) for r in range(rows) for c in range(cols)]
    w = W().u16(cols, rows).u8(16, 16, 1).u8(2).utf('/tiles.png').i16(*[int(x) for x in wall])
    return w.u8(1).raw(bytes(0 if x else 8 for x in wall)).b


# ================================================================ content
def strings():
    lst = []
    def s(t):
        if t not in lst: lst.append(t)
        return lst.index(t)
    return lst, s


# Scene sprite ids: id n is the pack /an.
HERO_S, NPC_S, SIGN_S, CHEST_S, PICK_S, MON_S, TELE_S, MARK_S = 1, 2, 3, 4, 5, 6, 7, 8


def scene1():
    st, s = strings()
    kinds = [HERO_S, NPC_S, SIGN_S, CHEST_S, PICK_S, MON_S, TELE_S, MARK_S]
    k = {sid: i for i, sid in enumerate(kinds)}
    npc = lambda x, y, colour: actor(k[NPC_S], x, y, 0, anim=colour)
    HERO, NPC, SIGN, CHEST, LOCKED, PICK, MON, TELE, SHOP, SMITH, SAVE, QUEST, CUT, FIGHT = range(14)
    acts = [actor(k[HERO_S], 256, 256, 32, [0], anim=1),
            npc(200, 160, 0),
            actor(k[SIGN_S], 120, 160, 8192, [s('路牌：东边出口通往野外。'), 0, s('0'), s('1'), 0]),  # mark: story var 0
            actor(k[CHEST_S], 320, 160, 4096, [1, 0, 0, 0, 50, 0]),
            actor(k[CHEST_S], 380, 160, 4096, [1, 1, 0, 1, 100, 1]),
            actor(k[PICK_S], 120, 420, 32768),
            actor(k[MON_S], 400, 440, 2048, [1, 0]),
            actor(k[TELE_S], 488, 256, 131072, [2, 3, 48, 192]),
            npc(100, 320, 1), npc(160, 320, 2), npc(220, 320, 3), npc(280, 320, 4), npc(340, 320, 5), npc(400, 320, 6),
            actor(k[MARK_S], 0, 0, 16384, layer=2, live=False),
            actor(k[HERO_S], 256, 256, 32, [1], anim=1, live=False)]  # hero 1 when joined (op 69)
    t = lambda text, title='村民': talk(s(text), s(title))
    events = [
        ([8], near(NPC, t('你好，旅人。|这里是小镇。'),
                   op(38, *D(11), *L(s('想问什么？')), *L(s('天气|道路|没什么')), *L(0), *L(0)),
                   op(39, 2, 12, *L(s('要我带你看看吗？'))),
                   if_(cmp(G(12), 0, L(1)), [t('跟我来吧。'), op(1, 2, 0, *L(1))], [t('那就随便逛逛吧。')]))),
        ([8], near(PICK, if_(cmp(G(15), 0, L(0)), [op(1, 2, 15, 1, 0)]))),  # var 15 = frame of the pickup
        ([3], block([1, 2] + cmp(G(15), 3, L(0)) + cmp([1, 0], 3, G(15)),  # a frame later (after Actor.triggerPickup)
                    op(1, 2, 15, *L(-1)), op(22, *L(PICK)), op(87, *L(QUEST)), op(62, *L(0), *L(0), *L(s('宝物到手了，回去找委托人吧。'))),
                    op(82, *L(5), *L(2)))),
        ([0], block(TRUE, op(3, 2, 1, *G(1), *L(0), *L(1)))),  # init: var 1 counts the visits
        ([1], block(TRUE, op(1, 2, 2, *G(1)))),  # start: var 2 = var 1
        ([8], near(SIGN, t('路牌：东边出口通往野外。', '路牌'))),
        ([8], near(SHOP, t('看看我的货吧。', '商人'), op(56, *L(0)))),
        ([8], near(SMITH, t('在物品里选一件装备来锻造。', '铁匠'), op(92, *L(1)))),
        ([8], near(SAVE, op(52), t('进度已保存。', '存档点'))),
        ([8], near(QUEST, op(83, *D(13), *L(5)),
                   if_(cmp(G(13), 2, L(2)),
                       [t('帮我找找草地上的宝物吧。', '委托人'), op(82, *L(5), *L(1)), op(87, *L(PICK))],
                       [if_(cmp(G(13), 0, L(2)),
                            [t('多谢！这是报酬。', '委托人'), op(82, *L(5), *L(3)), op(69, *L(1)), t('剑士加入了队伍。', '系统')],
                            [t('委托已经完成了。', '委托人')])]))),
        ([8], near(CUT, op(25, *L(1), *L(0)))),
        ([3], block(cmp([1, 41], 5, L(0)), op(1, 2, 16, 1, 41), t('意念神波发动了。', '侠客'))),  # a skill used from the status menu
        ([8], near(FIGHT, t('来比试一下吧！', '武者'),
                   op(81, *D(14), *L(1), *L(s('武者')), *L(s('')), *L(0), *L(0), *L(0), *([0, 0] * 10), *L(1)),
                   if_(cmp(G(14), 0, L(1)), [t('你赢了，厉害！', '武者')]))),
    ]
    cut = ([[CUT, 0, 340, 320, 5, 0, 10, 340, 270, 5, -1, 20, 390, 270, 5, -1, 30, 340, 320, 5, 1]],
           [0] + t('看我走一圈。', '艺人') + t('表演结束！', '艺人'))
    return scene('小镇', 0, kinds, st, acts, [cut], events)


def scene2():
    kinds = [HERO_S, MON_S, TELE_S]
    acts = [actor(0, 48, 192, 32, [0], anim=3),
            actor(2, 24, 192, 131072, [1, 2, 440, 256]),
            actor(1, 260, 200, 2048, [1, 2])]
    return scene('野外', 1, kinds, [], acts, [], [])


def txt(v):
    """A value in the /tables.txt and /items.txt syntax (ItemDatabase.readFile)."""
    if isinstance(v, (list, tuple)): return '{' + ', '.join(txt(x) for x in v) + '}'
    if isinstance(v, str): return '"' + v + '"'
    return str(v).lower()


def table_file(entries):
    return ''.join('%s = %s\n' % (k, txt(v)) for k, v in entries).encode('utf-8')


# (kind, id, fields): kind 0 equipment (subRank = slot, 5 treasure), 1 items (subRank 0 use, 3 material,
# 4 quest), 2 skills (subRank 0 attack, 1 heal).  maxLife = price, maxEssence = selling price.
ITEMS = [
    (0, 0, dict(name='木剑', subRank=0, attackBonusMin=3, attackBonusMax=5, maxLife=100, maxEssence=50)),
    (0, 1, dict(name='铁剑', subRank=0, attackBonusMin=8, attackBonusMax=12, maxLife=300, maxEssence=150)),
    (0, 2, dict(name='布衣', subRank=1, defenseBonus=3, lifeBonus=20, maxLife=80, maxEssence=40)),
    (0, 3, dict(name='护身符', subRank=5, critBonus=300, maxLife=200, maxEssence=100)),
    (0, 4, dict(name='金护符', subRank=5, critBonus=600, maxLife=500, maxEssence=250)),
    (0, 5, dict(name='旅人套装', subRank=6, defenseBonus=5, lifeBonus=30)),  # the bonus of set 0 (木剑 + 护身符)
    (1, 0, dict(name='药草', subRank=0, minAttack=50, maxLife=20, maxEssence=10, description='恢复50生命')),
    (1, 1, dict(name='灵丹', subRank=0, maxAttack=30, maxLife=40, maxEssence=20, description='恢复30真元')),
    (1, 2, dict(name='还魂丹', subRank=0, broken=True, minAttack=30, maxLife=100, maxEssence=50, description='复活')),
    (1, 3, dict(name='铁矿', subRank=3, maxLife=30, maxEssence=15, description='锻造材料')),
    (1, 4, dict(name='仙元', subRank=3, maxLife=50, maxEssence=25, description='提高锻造成功率')),
    (1, 6, dict(name='回春散', subRank=0, socketA=2, minAttack=30, maxLife=60, maxEssence=30, description='全队恢复30生命')),
    (1, 5, dict(name='寻宝委托', subRank=4, description='去找草地上的宝物。$回去找委托人。$委托完成。',
                lifeMods=[0, 100], essenceMods=[0, 30], resistMods=[-1, 2], defenseMods=[-1, 0])),
    (2, 0, dict(name='斩击', subRank=0, socketA=3, reqAgility=50, reqIntellect=10, reqLevel=-5, craftSkill=1,
                experience=0, skillTiers=[0], description='重击一个敌人')),
    (2, 5, dict(name='疗伤', subRank=1, socketA=0, slotKind=20, minAttack=30, reqLevel=-8, craftSkill=1,
                experience=1, skillTiers=[5], rageMax=-1, requiredSkills=[0], requiredLevels=[1], rageLoss=1,
                description='治疗一个同伴')),
    (2, 6, dict(name='火球', subRank=0, socketA=3, reqAgility=20, effectKind=2, effectValue=2, effectPercent=100,
                craftCount=20, experience=1, skillTiers=[6], rageMax=-1, requiredSkills=[0], requiredLevels=[1],
                rageLoss=1, description='灼烧一个敌人')),
    (2, 8, dict(name='意念神波', subRank=1, experience=1, skillTiers=[8], rageMax=-1, requiredSkills=[6],
                requiredLevels=[1], rageLoss=1, description='以意念探查四周')),  # usable on the map (scene var 41)
    (2, 88, dict(name='逃跑', subRank=1, experience=2, skillTiers=[88], rageMax=-1, description='离开战斗')),
    (2, 127, dict(name='召唤', subRank=1, experience=0, skillTiers=[127], description='召来同伴')),
]

TABLES = [
    ('vars', 64), ('rewardStates', [0]), ('rewardItems', [0]), ('collectionCounts', 8), ('chestFlags', 10),
    ('gearGainCounts', 8), ('gearCollected', 8), ('itemUseCounts', 8), ('weaponExp', 8),
    ('setBonusUnlocked', 1), ('treasureUnlocked', 1), ('weaponUnlocked', 1),
    ('expMultiplier', 1), ('maxLevelCap', 8), ('expDisplayScale', 1), ('goldRate', 1), ('levelPenaltyRate', 10),
    ('priceDivisor', 1), ('protectedMask', 0), ('charmId', 4), ('rewardAmount', 1000), ('skillPoints', 5),
    ('bonusItem', 1000),
    ('startScene', [1, 1, 256, 256]), ('achievementVars', [20, 21]),
    ('tips', ['走到人旁边按确认键交谈。', '走到宝箱旁边按确认键打开。']), ('textSpacing', [2, 2, 0, 0]),
    ('expPerLevel', [0, 30, 60, 100, 150, 210, 280, 360, 450, 550, 660]), ('baseMagicByType', [30] * 7),
    ('levelSkills', [[-1, -1, -1, 5, -1, 88] + [-1] * 5] * 7),
    ('skillGridIds', [[[-1, 5, -1, -1], [0, 6, -1, -1], [-1, 8, -1, -1]]] * 7),  # root {1,0}, branches in column 1
    ('heroHitFrames', [[[2], [2, 4]]] * 7), ('attackSpriteNames', ['b_monster']), ('attackHitFrames', [[2]]),
    ('effectHitFrames', [[2, 4]]), ('summonGrowthRates', [[100] * 7]),
    ('enemyStats', [[30], [30], [40], [30]]), ('monsterLevels', [1, 2, 3, 2]), ('enemyGroups', [0]),
    ('initGearIds', [0, 3, 6]), ('initGearCounts', [3, 1, 1]), ('initPotionIds', [0, 3]), ('initPotionCounts', [1, 1]),
    ('forgeRecipes', [[0, 3, 80, 1]]),
    ('shops', [[[1], [0, 1, 2, 3]], [[0], [0, 2, 3]]] + [[[1], [0, 1, 2]]] * 4),
    ('treasureChains', [[3, 4]] + [[]] * 6), ('setBonusTable', [[[0, 3], [2], [5]]]), ('treasureIds', [4]), ('weaponIds', [1]),
    ('weaponUpgradeTable', [[3, 4]]),
    ('statNames', ['攻击下限', '攻击上限', '生命', '真元', '防御', '暴击', '闪避', '速度']),
    ('levelNames', [['武器', '衣服', '头盔', '鞋子', '饰品', '法宝', '套装'], ['药品', '秘籍', '状态', '材料', '任务', '其他'],
                    ['攻击', '辅助', '被动']]),
    ('slotTable', [[0] * 6] * 5), ('itemStats', [[0] * 14] * 5), ('collectionIds', [5]), ('upgrades', []),
]


HEROES = [('侠客', '行走江湖的少年'), ('剑士', '用剑的好手'), ('刀客', '力大刀沉'), ('术士', '懂些法术'),
          ('医师', '会治伤'), ('弓手', '远处放箭'), ('游侠', '身法灵活')]


def main():
    put('s0', pack([scene1(), scene2()]))
    put('t0', tilemap(32, 32))
    put('t1', tilemap(24, 24))
    put('tiles.png', png(16, 16, [(0x60b040, 'rect'), (0x707070, 'rect')]))
    cells = [(0x2050ff, 'oval'), (0xe0e0e0, 'oval'), (0xffa0c0, 'oval'), (0x40e0e0, 'oval'),
             (0xffff40, 'oval'), (0xc060ff, 'oval'), (0x80ff80, 'oval'), (0xff8000, 'oval')]
    walker = [[(1 + d % 4, 4)] if d % 8 < 4 else [(1 + d % 4, 2), (0, 2)] for d in range(16)]
    spack('a1', 16, 24, [(0x2050ff, sh) for sh in ('oval', 'up', 'down', 'left', 'right')], [walker])  # hero: blue,
    # standing 0-3 (up, down, left, right) a triangle pointing that way, walking 4-7 triangle and oval; 8-15 on water
    spack('a2', 16, 24, cells[1:], [[[(i, 4)] for i in range(7)]])      # NPCs: anim = colour
    spack('a3', 16, 16, [(0x8b5a2b, 'rect')], [still(0)])               # sign: brown
    spack('a4', 16, 16, [(0xd08000, 'rect'), (0xffe0a0, 'rect'), (0x800000, 'rect'), (0xff80a0, 'rect')],
          [[[(i, 4)] for i in range(4)]])                               # chest closed/open/locked/locked open
    spack('a5', 12, 12, [(0x00ffff, 'diamond')], [still(0)])            # pickup: cyan
    spack('a6', 16, 16, [(0xff0000, 'oval')], [still(0, 8)])            # monster: red
    spack('a7', 16, 16, [(0x8000ff, 'diamond')], [still(0)])            # teleport: purple
    spack('a8', 8, 12, [(0xffff00, 'rect')], [still(0, 1, 12)])         # hint mark "!": yellow
    spack('a_sigh', 8, 8, [(c, 'diamond') for c in (0xffffff, 0xffffff, 0x00ff00, 0xff8000, 0x00c000, 0xffff00, 0xff0000)],
          [[[(i, 4)] for i in range(7)]])                               # marks; 4/5/6 weak/even/strong monster
    battle = lambda c: [[(c, 4)]] + [[(c, 2)] * 5] * 8             # 5-frame actions: hits on frames 2 and 4
    spack('b_hero', 32, 40, cells[:7], [battle(i) for i in range(7)])
    spack('b_monster', 32, 32, [(0xff0000, 'oval'), (0xc00000, 'diamond'), (0xff6060, 'rect'), (0xc040c0, 'diamond')],
          [battle(i) for i in range(4)])
    spack('f_helm', 24, 24, [(c, 'diamond') for c in (0xffffff, 0xff4040, 0x40ff40, 0x4040ff, 0xffff40, 0xff40ff)],
          [[[(i, 6)] for i in range(6)]])                               # battle direction wheel 0..5
    # battle effects by animation index (BattleUnit.playAnimation): 25 death (grey), 26 summon, 27 kill shot; others yellow
    spack('f_effect', 24, 24, [(0xffff80, 'oval'), (0x808080, 'oval'), (0x40c0ff, 'diamond'), (0xff2020, 'diamond')],
          [[[({25: 1, 26: 2, 27: 3}.get(i, 0), 6)] for i in range(28)]])
    for name, rgb, shape in (('f_tip', 0xffffff, 'rect'),
                             ('f_debuff', 0x8040c0, 'oval'), ('a_fei', 0xc03030, 'rect'), ('a_fabao', 0xffd700, 'diamond'),
                             ('a_xingyun', 0x40ff40, 'oval')):
        spack(name, 24, 24, [(rgb, shape)], [still(0, 1, 6)])
    put('h1.png', png(200, 100, [(0xa02020, 'rect')]))
    for i, notes in ((0, [60, 64, 67, 64]), (1, [67, 72, 76, 72]), (3, [48, 55, 48, 55])):
        put('m%d.mid' % i, midi(notes))
    put('texts', W().u16(23).utf('方向键移动，确认键交谈、开箱。|菜单键打开菜单。', *[''] * 21, '欢迎来到小镇。').b)
    put('heroes.dat', W().i16(7).raw(b''.join(hero(i, n, t, [0, 5] if i == 0 else [0]) for i, (n, t) in enumerate(HEROES))).b)
    put('monsters.dat', W().i16(4).raw(monster(0, '野狗', 6, 2, 60, 1, 10, 20, [], [(0, 30)], [])
                                      + monster(1, '山贼', 9, 3, 90, 2, 20, 40, [], [], [(0, 20)])
                                      + monster(2, '狼王', 14, 5, 200, 3, 50, 100, [], [(1, 50)], [])
                                      + monster(3, '狐妖', 8, 3, 80, 2, 15, 30, [127, 6], [], [], summon=0)).b)
    put('teams.dat', teams([[0], [1, 1], [0, 2], [3]]))
    put('tables.txt', table_file(TABLES))
    put('items.txt', ''.join('item %d %d { %s}\n' % (k, i, ''.join('%s = %s ' % (f, txt(v)) for f, v in d.items()))
                             for k, i, d in ITEMS).encode('utf-8'))


if __name__ == '__main__':
    main()
