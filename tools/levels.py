#!/usr/bin/env python3
"""Writes the level data under src/main/resources/r/ (one file per resource id, big-endian).

Formats (see the class comments of the readers):
  scene (SceneHeader)      21 x s32 header words, u8 n, n x (s32 resource id, u8 entry type)
  grid layer (GridLoader)  s32 cols, s32 rows, s32 style, u8 h, h x u8 bank header, cols*rows x s8
  records (GroupNode)      u8 n, n x (u8 kind, record)
  map (ActionNode)         s32 cols, s32 rows, s32 tile w, s32 tile h, u8 n, n x (u8 kind, record)
  bank (Stage)             u8 n, n x (s32 w, s32 h, u8 m, m x s32 sprite header id)
  sprite header            s32 cell kind, s32 colour, s32 image id
Ids: 0xB90001-0xB90006 stage scenes, 0xB9000D tutorial, 0xB90010-0xB90013 level maps (named by
Palette.colors, levels and bonusLevels); 0xB50010 on, in order, their layers, record groups and
map nodes; 0xB50001 the object GameWorld loads and discards; 0xBD0009 the tile-header bank,
0xBD0010-0xBD0022 its sprite headers, 0xBD0001 their image.
Run it from anywhere; it checks the constraints GameWorld relies on before writing.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'r')
files = {}


def s32(*v):
    return b''.join(struct.pack('>i', x) for x in v)


def s8(*v):
    return struct.pack('>%db' % len(v), *v)


# ---- tile-header bank and sprite headers -------------------------------------------------------
IMAGE = 0xBD0001    # a 1 x 1 PNG: SpriteHeader only needs an Image that loads
BANK = 0xBD0009
SPRITE0 = 0xBD0010  # 19 sprite headers: colour * 4 + stage for bricks, then steel, explosive, gate
TOKENS = {'.': -1, '#': 16, '*': 17, 'G': 18}
for c, letter in enumerate('abcd'):
    for stage in range(4):
        TOKENS[letter + str(stage)] = c * 4 + stage
KIND_OF = [s for s in range(4) for _ in range(4)] + [4, 5, 6]   # cell kind of each sprite index
for i, kind in enumerate(KIND_OF):
    files[SPRITE0 + i] = s32(kind, i // 4 if i < 16 else 0, IMAGE)
sprites = s32(*range(SPRITE0, SPRITE0 + 19))
# Headers: 0 = 16 x 8 (type 1 grids), 1 = 8 x 8 (type 0 grids, type 3 grids), 2 = 16 x 16 (type 2).
# Each gives a 16 x 16 base cell, so brick styles 0/1/2 are 8 x 8, 16 x 8 and 16 x 16 everywhere.
TILES = [(16, 8), (8, 8), (16, 16)]
files[BANK] = bytes([len(TILES)]) + b''.join(s32(w, h) + bytes([19]) + sprites for w, h in TILES)


def png():
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 0, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b'\x00\x80')) + chunk(b'IEND', b''))


files[IMAGE] = png()
files[0xB50001] = b'\x00'  # GameWorld loads 11862017 and discards it

# ---- scenes ------------------------------------------------------------------------------------
# World: 192 x 240 px of bricks (then 11 half cells for the paddle). Records use half base cells
# (8 px): 24 columns, 41 rows.
DIMS = {0: (24, 30), 1: (12, 30), 2: (12, 15)}   # cols, rows of a grid of each brick style
next_id = [0xB50010]


def new_id():
    next_id[0] += 1
    return next_id[0] - 1


def grid(etype, style, top, rows):
    """A grid layer of entry type etype (0..3) holding bricks of the given style; rows start at
    row top, one token per cell: '.' empty, a0..d3 colour a-d at stage 0-3 (4 to 1 hits left),
    '#' steel, '*' explosive, 'G' gate."""
    cols, height = DIMS[style]
    cells = [[-1] * cols for _ in range(height)]
    for r, line in enumerate(rows):
        line = line.split()
        assert len(line) == cols, line
        cells[top + r] = [TOKENS[t] for t in line]
    header = {0: 1, 1: 0, 2: 2, 3: 1}[etype]
    assert etype == 3 or etype == style
    data = s32(cols, height, style) + bytes([1, header]) + s8(*sum(cells, []))
    return dict(type=etype, style=style, cells=cells, data=data)


def portal(col, row):
    return dict(kind=0, data=s8(col, row))


def bumper(col, row, reach, push, repel):   # PositionRecord (attracts) or ColorTable (repels)
    return dict(kind=2 if repel else 1, data=s8(col, row) + struct.pack('>hh', reach, push))


def switch(col, row, entry, shown):
    return dict(kind=4, entry=entry, data=s8(col, row, entry, shown))


UNUSED = dict(kind=3, data=bytes(5))   # a SectionTable: GameWorld collects it, nothing reads it


def group(*records):
    data = b''.join(bytes([r['kind']]) + r['data'] for r in records)
    return dict(type=4, records=records, data=bytes([len(records)]) + data)


# Pickup drops per 1000 brick hits, by power-up kind 0..20 (kind 20 only revives formation slots).
WEIGHTS = [10, 10, 8, 15, 8, 8, 8, 8, 4, 8, 5, 8, 5, 5, 5, 5, 5, 5, 5, 10, 0]
NONE = [0] * 21
WORD_KIND = [0, 1, 2, 3, 5, 6, 7, 8, 9, 4] + list(range(10, 21))   # header word i holds this kind

scenes = {}


def scene(sid, entries, weights=WEIGHTS):
    scenes[sid] = dict(entries=entries, weights=weights)


BASIC, STEEL, SWITCH, BIG, LADDER, FINALE, TUTORIAL = 0xB90001, 0xB90002, 0xB90003, 0xB90004, \
    0xB90005, 0xB90006, 0xB9000D
scene(BASIC, [
    grid(1, 1, 3, ['.  .  G  G  .  .  .  .  G  G  .  .',
                   'a3 a3 a3 a3 a3 a3 a3 a3 a3 a3 a3 a3',
                   'b3 b3 b2 b2 b3 b3 b3 b3 b2 b2 b3 b3',
                   'c3 c3 c3 c3 c2 c2 c2 c2 c3 c3 c3 c3']),
    grid(1, 1, 8, ['d2 d2 d1 d1 d2 G  G  d2 d1 d1 d2 d2',
                   'a1 .  a0 .  a1 .  .  a1 .  a0 .  a1']),
    group(bumper(4, 20, 5, 1200, False), bumper(19, 20, 5, 1200, True))])
scene(STEEL, [
    grid(1, 1, 3, ['#  #  #  #  .  .  .  .  #  #  #  #',
                   '#  a2 b2 *  .  G  G  .  *  b2 a2 #',
                   '#  c1 c1 c1 .  .  .  .  c1 c1 c1 #',
                   '#  #  .  .  .  .  .  .  .  .  #  #']),
    grid(3, 0, 5, ['.  .  .  .  .  .  .  .  d3 d3 d3 d3 d3 d3 d3 d3 .  .  .  .  .  .  .  .',
                   '.  .  .  .  a3 a3 b3 b3 c3 c3 d0 d0 d0 d0 c3 c3 b3 b3 a3 a3 .  .  .  .',
                   '.  .  .  .  .  .  *  .  .  .  .  .  .  .  .  .  .  *  .  .  .  .  .  .']),
    group(portal(3, 16), portal(20, 16))])
scene(SWITCH, [
    grid(1, 1, 3, ['b3 b3 b3 b3 b3 *  *  b3 b3 b3 b3 b3',
                   'c2 c2 c2 c2 c2 c2 c2 c2 c2 c2 c2 c2',
                   '.  .  a1 a1 .  .  .  .  a1 a1 .  .']),
    grid(1, 1, 7, ['d3 d3 G  G  d3 d3 d3 d3 G  G  d3 d3']),
    group(switch(11, 18, 1, 0), bumper(4, 14, 4, 1000, True), UNUSED)])
scene(BIG, [
    grid(0, 0, 3, ['a3 a3 b3 b3 c3 c3 d3 d3 a3 a3 b3 b3 c3 c3 d3 d3 a3 a3 b3 b3 c3 c3 d3 d3',
                   'b2 .  b2 .  b2 .  b2 .  b2 .  b2 .  .  b2 .  b2 .  b2 .  b2 .  b2 .  b2',
                   'c1 c1 c1 c1 .  .  .  .  c1 c1 c1 c1 c1 c1 c1 c1 .  .  .  .  c1 c1 c1 c1']),
    grid(2, 2, 4, ['#  d3 d3 .  G  .  .  G  .  d3 d3 #',
                   '.  .  a0 a0 .  .  .  .  a0 a0 .  .']),
    group(bumper(12, 22, 6, 1500, False), bumper(4, 18, 4, 1000, True), portal(20, 18))])
scene(LADDER, [
    grid(1, 1, 3, ['*  a3 a3 a3 a3 #  #  a3 a3 a3 a3 *',
                   'b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2',
                   'c3 c3 .  .  c3 c3 c3 c3 .  .  c3 c3',
                   '#  .  .  d1 d1 .  .  d1 d1 .  .  #']),
    group(bumper(12, 16, 5, 1200, True))])
scene(FINALE, [
    grid(1, 1, 2, ['a3 b3 c3 d3 a3 b3 c3 d3 a3 b3 c3 d3',
                   'b2 c2 d2 a2 b2 c2 d2 a2 b2 c2 d2 a2',
                   'c1 d1 a1 b1 *  .  .  *  c1 d1 a1 b1',
                   'd0 a0 b0 c0 .  .  .  .  d0 a0 b0 c0']),
    grid(1, 1, 7, ['.  .  .  .  a3 a3 a3 a3 .  .  .  .']),
    group(switch(12, 14, 1, 0), portal(3, 20), bumper(20, 20, 5, 1200, False))])
scene(TUTORIAL, [
    grid(1, 1, 4, ['.  a3 a3 a3 a3 a3 a3 a3 a3 a3 a3 .',
                   '.  .  b3 b3 b3 b3 b3 b3 b3 b3 .  .',
                   '.  .  .  c3 c3 c3 c3 c3 c3 .  .  .'])], NONE)

COLORS = [BASIC, STEEL, SWITCH, BIG, LADDER, FINALE]   # = Palette.colors
BONUS = [[1, BASIC, 0, 1, 2], [1, STEEL, 0, 1, 2], [4, SWITCH], [3, 13]]   # = Palette.bonusLevels

# ---- maps --------------------------------------------------------------------------------------
# S start, P path, C checkpoint, L ladder bottom, | ladder middle, T ladder top, Q path, E exit.
# Nodes: S/P/Q = (colour index, entry args), C = (colour index, item), L = colour index, E = slots.
MAPS = [
    dict(rows=['. . . . .', '. . . E .', '. . T Q .', '. . | . .', '. . L . .', 'S P C . .'],
         S=(0, [0]), P=(0, [0, 1, 2]), C=(1, 1), L=4, Q=(2, [0, 1, 2]), E=9),
    dict(rows=['. E . . .', '. Q T . .', '. . | . .', '. . | . .', '. . L . .', '. . C P S'],
         S=(0, [1]), P=(1, [0, 2]), C=(3, 2), L=4, Q=(2, [0, 1, 2]), E=13),
    dict(rows=['. . . . .', 'E Q . . .', '. T . . .', '. | . . .', '. L C P S', '. . . . .'],
         S=(1, [0]), P=(3, [1, 2]), C=(2, 3), L=3, Q=(0, [0, 1, 2]), E=17),
    dict(rows=['. . . . .', '. E Q T .', '. . . | .', '. . . L .', '. . . C .', '. . . P S'],
         S=(3, [0, 1]), P=(2, [0, 1, 2]), C=(0, 4), L=4, Q=(1, [0, 1, 2]), E=21),
]
FINALE_COLOR = 5   # header word 1 of each map scene
ITEMS = 4          # Palette.itemTextIds has ITEMS + 1 entries


def check_stage(sid, args, gtype, bonus=False):
    """The constraints of gameplay.md 4.5/4.6 for one stage played as game type gtype."""
    s = scenes[sid]
    entries = s['entries']
    load = range(len(entries)) if args is None else args
    assert all(0 <= a < len(entries) for a in load) and (args is None or gtype not in (4, 7))
    loaded = [entries[a] for a in load if not (gtype in (4, 7) and entries[a]['type'] == 3)]
    grids = [e for e in loaded if e['type'] != 4]
    assert any(e['type'] in (0, 1, 2) for e in grids), sid
    used = set()   # 8 px squares: no two loaded bricks overlap
    kinds = []
    for e in grids:
        w, h = {0: (1, 1), 1: (2, 1), 2: (2, 2)}[e['style']]
        for r, row in enumerate(e['cells']):
            for c, v in enumerate(row):
                if v >= 0:
                    kinds.append(KIND_OF[v])
                    for sq in [(c * w + x, r * h + y) for x in range(w) for y in range(h)]:
                        assert sq not in used, (sid, sq)
                        used.add(sq)
    records = [r for e in loaded if e['type'] == 4 for r in e['records']]
    for r in records:
        assert 0 <= r['data'][0] < 24 and 0 <= r['data'][1] < 41 or r['kind'] == 3
        if r['kind'] == 4:   # a switch toggles a loaded grid layer
            assert entries[r['entry']] in grids
    if gtype in (1, 2) and not bonus:
        assert 6 in kinds, sid
    else:
        assert any(k in (0, 1, 2, 3, 5) for k in kinds), sid
    if sid == TUTORIAL:
        assert not records and s['weights'] == NONE
    assert sum(s['weights']) <= 1000


def build_map(level, m):
    nodes = {}
    for r, line in enumerate(m['rows']):
        for c, ch in enumerate(line.split()):
            if ch != '.':
                nodes[ch] = (c, r)
    (sc, sr), (lc, lr), (tc, tr) = nodes['S'], nodes['L'], nodes['T']
    assert lc == tc and all(m['rows'][r].split()[lc] == '|' for r in range(tr + 1, lr))
    # The route S, P, C, L (climbing to T), Q, E: each node next to the one before.
    route = [nodes[k] for k in 'SPCLTQE']
    for a, b in zip(route, route[1:]):
        assert a == nodes['L'] or abs(a[0] - b[0]) + abs(a[1] - b[1]) == 1, (level, a, b)
    check_stage(COLORS[m['S'][0]], m['S'][1], 1)
    check_stage(COLORS[m['P'][0]], m['P'][1], 1)
    check_stage(COLORS[m['Q'][0]], m['Q'][1], 1)
    check_stage(COLORS[m['C'][0]], None, 2)
    check_stage(COLORS[m['L']], None, 4)
    assert 0 < m['C'][1] <= ITEMS and 0 < m['E'] <= 50

    def path(kind, key):
        col, args = m[key]
        return bytes([kind]) + s8(*nodes[key], col, len(args)) + s32(*args)
    recs = [path(0, 'S'), path(1, 'P'), path(1, 'Q'),
            bytes([2]) + s8(*nodes['C'], *m['C']),
            bytes([4]) + s8(*nodes['L'], *nodes['T'], m['L']),
            bytes([3]) + s8(*nodes['E'], m['E'])]
    cols, rows = len(m['rows'][0].split()), len(m['rows'])
    action = new_id()
    files[action] = s32(cols, rows, 32, 32) + bytes([len(recs)]) + b''.join(recs)
    files[0xB90010 + level] = s32(FINALE_COLOR, *[0] * 20) + bytes([1]) + s32(action) + bytes([5])


check_stage(FINALE, None, 7)
check_stage(TUTORIAL, None, 7)
for b in BONUS:
    if b[0] != 3:
        check_stage(b[1], b[2:] if b[0] == 1 else None, b[0], True)
for sid, s in sorted(scenes.items()):
    ids = []
    for e in s['entries']:
        ids.append(new_id())
        files[ids[-1]] = e['data']
    words = [s['weights'][k] for k in WORD_KIND]
    files[sid] = s32(*words) + bytes([len(ids)]) + b''.join(
        s32(i) + bytes([e['type']]) for i, e in zip(ids, s['entries']))
for level, m in enumerate(MAPS):
    build_map(level, m)

os.makedirs(OUT, exist_ok=True)
for rid, data in sorted(files.items()):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)
print('%d files, %d bytes' % (len(files), sum(len(d) for d in files.values())))
