#!/usr/bin/env python3
"""Writes the placeholder art and sounds under src/main/resources/r/ (one file per resource id).

Animation sets (AnimationSet/FrameCell streams, big-endian): flags 3 (16-bit coordinates and
durations), frame count, not looping, not sequential, pivot x/y and tile w/h, a skipped byte, 0xFF
per frame (each frame has its own cell), the durations in ms, no bounds (so no tracks), then per
frame a cell: two ignored shorts, one part of kind 0 (its box: x relative to the pivot, width,
height: what getCurrentFrame() returns) and type 2 ops (fillRect in an RGB colour, relative to the
pivot). No image is needed. Every duration is finite: the code waits on isFinished() or times
effects with getTotalDuration(), and a frame lasting forever overflows the player's tick after
about 35 minutes of advancing.

Also: the more-games arrows and images (PNG), the more-games layout 983042 and the music and
jingle ids (the shortest Standard MIDI File with one note, so a loop has a length).
Palette.specialCellIds/hitFlashIds/brickIds are read from Palette.java's initialisers on every run.
"""
import colorsys
import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
JAVA = os.path.join(HERE, '..', 'src', 'main', 'java')
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'r')

# Brick base cell (style 2; style 0 is half x half, style 1 base x half) and map tile size: the
# values tools/levels.py uses (taken from it when it names them BASE = (w, h), MAP_TILE = (w, h)).
BASE = (16, 16)
MAP_TILE = (32, 32)
try:
    with open(os.path.join(HERE, 'levels.py')) as f:
        for name, w, h in re.findall(r'^(BASE|MAP_TILE) = \((\d+), (\d+)\)', f.read(), re.M):
            globals()[name] = (int(w), int(h))
except IOError:
    pass
STYLE = [(BASE[0] // 2, BASE[1] // 2), (BASE[0], BASE[1] // 2), BASE]
PADDLES = [16, 24, 32, 40, 48]   # widths of paddle sizes 0..4 (GameWorld.setPaddleSize)


# ---- shapes: lists of (x, y, w, h, rgb) in box coordinates --------------------------------------
def box(w, h, rgb):
    return [(0, 0, w, h, rgb)]


def tile(w, h, rgb):   # a 1 px gap right and below, so neighbours stay apart
    return [(0, 0, w - 1, h - 1, rgb)]


def border(w, h, rgb, t=2):
    return [(0, 0, w, t, rgb), (0, h - t, w, t, rgb), (0, t, t, h - 2 * t, rgb), (w - t, t, t, h - 2 * t, rgb)]


def arrow(w, h, rgb, way):   # a triangle of columns ('l', 'r') or rows ('d') pointing that way
    if way == 'd':
        return [(i * w // (2 * h), i, w - i * w // h, 1, rgb) for i in range(h)]
    cols = [(i, h * (i + 1) // w) for i in range(w)]
    return [(i if way == 'l' else w - 1 - i, (h - n) // 2, 1, n, rgb) for i, n in cols]


SEGMENTS = {'a': (0, 0, 7, 2), 'b': (5, 0, 2, 7), 'c': (5, 6, 2, 7), 'd': (0, 11, 7, 2),
            'e': (0, 6, 2, 7), 'f': (0, 0, 2, 7), 'g': (0, 5, 7, 2)}
DIGITS = ['abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg']


def digit(d, rgb):   # seven segments in 7 x 13, in a 9 x 13 box (the box width is the advance)
    return [SEGMENTS[s] + (rgb,) for s in DIGITS[d]]


def frame(w, h, pivot, rects, ms):
    px, py = {'c': (w // 2, h // 2), 'tl': (0, 0), 'tc': (w // 2, 0), 'tr': (w, 0), 'bl': (0, h),
              'l': (0, h // 2)}.get(pivot, pivot)
    return (w, h, px, py, tuple(rects), ms)


def one(w, h, pivot, rgb, ms, shape=box):
    return [frame(w, h, pivot, shape(w, h, rgb), ms)]


def shade(rgb, f):
    return tuple(min(255, int(c * f)) for c in rgb)


def hue(i, n, s=0.8, v=1.0):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(i / n, s, v))


WHITE, GREY, RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, MAGENTA = (255, 255, 255), (128, 128, 128), \
    (255, 48, 32), (255, 150, 0), (255, 230, 0), (40, 200, 60), (0, 220, 220), (40, 90, 255), \
    (220, 40, 220)

# ---- the table: id -> (role, frames) ------------------------------------------------------------
ART = {}


def put(rid, role, frames):
    if rid in ART and ART[rid][1] != frames:
        print('warning: %d is both %s and %s; keeping the first' % (rid, ART[rid][0], role))
    ART.setdefault(rid, (role, frames))


# DCWall2: menu icons (3 sequences, normal and alt) and menu buttons (2 sequences, left/right).
for i, rid in enumerate([1245189, 1245191, 1245190]):
    put(rid, 'menu icon %d' % i, one(10, 10, 'c', [YELLOW, ORANGE, CYAN][i], 1000))
for i, rid in enumerate([1245192, 1245194, 1245193]):
    put(rid, 'menu icon alt %d' % i, one(8, 8, 'c', [YELLOW, ORANGE, CYAN][i], 1000))
for i, rid in enumerate([1245195, 1245196, 1245197, 1245198]):
    w, h = (8, 10) if i < 2 else (6, 8)
    put(rid, 'menu button %s' % 'lrlr'[i], [frame(w, h, 'c', arrow(w, h, WHITE, 'lrlr'[i]), 1000)])

# GameScreen: splash, intro and credits (waited on), level intros per theme (centred).
put(1245185, 'splash', one(128, 64, 'c', BLUE, 1500))
put(1245186, 'intro', one(128, 64, 'c', GREEN, 1500))
put(1900573, 'credits', one(128, 96, 'c', (60, 60, 60), 2000))
for i, rid in enumerate([1900564, 1638424, 1769496, 1507358]):
    put(rid, 'level intro, theme %d' % i, one(64, 32, 'c', [ORANGE, GREEN, BLUE, MAGENTA][i], 1000))

# GameProgress: map tiles (drawn at the tile centre) and the 17 wall markers (on the anchor tile).
TW, TH = MAP_TILE
MAP = [('exit', (0, 170, 0)), ('tile 4', (0, 100, 170)), ('tile 5', (170, 100, 0)),
       ('tile 6', (170, 0, 100)), ('player', None), ('path', (70, 70, 200)),
       ('path visited', (35, 35, 100)), ('checkpoint', (200, 170, 0)),
       ('checkpoint with item', (255, 220, 0)), ('checkpoint visited', (100, 85, 0)),
       ('empty', (50, 50, 50)), ('slide across', (90, 90, 90)), ('slide down', (100, 100, 100))]
for i, rid in enumerate([1310758, 1835038, 1507339, 1507350, 1900549, 1703973, 1769498, 1900568,
                         1966107, 1966108, 1507361, 1507362, 1769479]):
    if MAP[i][1] is None:
        put(rid, 'map player', one(TW // 2, TH // 2, 'c', WHITE, 500))
    else:
        put(rid, 'map ' + MAP[i][0], one(TW, TH, 'c', MAP[i][1], 500, tile))
for i, rid in enumerate([2031630, 2031633, 2031636, 2031634, 2031628, 2031637, 2031627, 2031625,
                         2031635, 2031631, 2031620, 2031623, 2031621, 2031622, 2031632, 2031624,
                         2031638]):
    put(rid, 'map wall marker %d' % i, one(TW, TH, 'c', hue(i, 17, 0.3), 500, border))

# GameWorld, phase 1: result digits (10 frames, pivot bottom left), the touch handle, the balls.
put(1638444, 'result digits 0-9', [frame(9, 13, 'bl', digit(d, WHITE), 100) for d in range(10)])
put(1900567, 'touch handle (touchStripHeight)', one(32, 10, 'c', GREY, 1000))
for rid, rgb, role in [(1245226, WHITE, 'normal'), (1245214, RED, 'laser'), (2031645, ORANGE, 'explosive')]:
    put(rid, 'ball ' + role, one(6, 6, 'c', rgb, 1000))
PADDLE_RGB = [BLUE, CYAN, GREEN, ORANGE, RED, MAGENTA, YELLOW]
PADDLE_IDS = [[1441818, 1703939, 1769474, 1638403, 1966081, 1638420, 1245210, 1835011, 1835008, 1310753],
              [1441793, 1638414, 1769476, 1769481, 1638418, 1507343, 1966080, 1441823, 1441811, 1310741],
              [1900552, 1376273, 1572881, 1376261, 1245218, 1900558, 1638437, 1900561, 1835041, 1900555],
              [1245220, 1441835, 1638439, 1507340, 1835020, 1572867, 1835050, 1310746, 1703947, 1638411],
              [1966088, 1835026, 1507346, 1310749, 1703944, 1441812, 1507359, 1245208, 1572894, 1769499],
              [1835029, 1703943, 1835015, 1638416, 1507337, 1572891, 1900563, 1769487, 1507330, 1703940],
              [1900554, 1703964, 1835031, 1900559, 1769485, 1703974, 1441825, 1441834, 1703956, 1769478]]
for c, ids in enumerate(PADDLE_IDS):
    for k, rid in enumerate(ids):   # 5..9: the frozen paddle, paler
        put(rid, 'paddle colour %d size %d%s' % (c, k % 5, ' frozen' if k > 4 else ''),
            one(PADDLES[k % 5], 6, 'c', PADDLE_RGB[c] if k < 5 else tuple((v + 510) // 3 for v in PADDLE_RGB[c]), 1000))
# Paddle grow (0-3: to size 1-4) and shrink (4-7: to size 3-0): old width, then new width.
for i, rid in enumerate([1769472, 1376256, 1376259, 1835034, 1900547, 1900557, 1441801, 1572895]):
    a, b = (i, i + 1) if i < 4 else (8 - i, 7 - i)
    put(rid, 'paddle %s %d to %d' % ('grow' if i < 4 else 'shrink', a, b),
        [frame(PADDLES[s], 6, 'c', box(PADDLES[s], 6, (220, 220, 220)), 150) for s in (a, b)])
for rid, w, role in [(1507345, 8, 'small'), (1441795, 10, 'middle'), (1835048, 12, 'large')]:
    put(rid, 'paddle-below-screen indicator, %s paddle' % role, [frame(w, 6, 'c', arrow(w, 6, WHITE, 'd'), 1000)])
put(2031644, 'lost ball (paddle end)', one(48, 12, 'c', RED, 800))
put(1245202, 'effect: debris', one(6, 6, 'c', (170, 170, 170), 300))
put(2031652, 'effect: explosion', one(32, 32, 'c', ORANGE, 400))
put(2031646, 'aim guide dot', one(2, 2, 'c', WHITE, 1000))

# Phase 3: falling pickups 0..20 (pickupIcons[0] is also drawn on the ball) and the paddle's cannon.
for k, rid in enumerate([1507334, 1703960, 1638443, 1572883, 1638409, 1966121, 1966111, 1966113,
                         1966086, 1310754, 2031651, 1376262, 1966114, 1966112, 2031617, 1835021,
                         2031626, 2031616, 1966109, 1769491, 1966116]):
    put(rid, 'pickup %d' % k, one(14, 7, 'c', hue(k, 21), 1000))
put(1769500, 'paddle cannon (fire timer)', [frame(24, 3, (12, 7), box(24, 3, RED), 1000)])

# Phase 8: the result panel (GameScreen) and the progress bar.
put(1900566, 'result arrow left', [frame(6, 8, 'c', arrow(6, 8, YELLOW, 'r'), 1000)])
put(1769482, 'result arrow right', [frame(6, 8, 'c', arrow(6, 8, YELLOW, 'l'), 1000)])
put(1441830, 'result shot icon', one(8, 8, 'l', CYAN, 1000))
put(1572871, 'result row', one(140, 14, 'tc', (100, 100, 100), 1000))
put(1835042, 'result meter block', one(124, 24, 'tc', (70, 70, 70), 1000))
put(1835010, 'result meter', one(120, 6, 'tc', (20, 20, 20), 1000))
put(1441797, 'result meter fill', one(120, 6, 'tr', GREEN, 1000))
put(1900570, 'result meter fill, pending', one(120, 6, 'tr', (150, 255, 150), 1000))
put(2031648, 'progress bar', one(192, 4, 'tl', (60, 60, 60), 1000))
put(2031649, 'progress marker', one(6, 4, 'tl', WHITE, 1000))

# Phase 13: board objects (loadAnimation(id, true)).
HB = STYLE[0]
put(1507338, 'attractor', one(10, 10, 'c', (0, 200, 100), 1000))
put(1769506, 'repulsor', one(10, 10, 'c', (200, 0, 100), 1000))
put(1507365, 'switch', one(HB[0], HB[1], 'tl', (200, 200, 0), 1000))
put(1245221, 'switch pressed', one(HB[0], HB[1], 'tl', (120, 120, 0), 400))
put(1441800, 'portal', one(12, 12, 'c', (130, 70, 255), 1000))
put(1310743, 'portal holding the ball (aim cycle)', one(12, 12, 'c', (190, 140, 255), 1000))
put(2162709, 'magnet glow under the paddle', one(PADDLES[-1] + 4, 10, 'c', (100, 200, 255), 1000))

# Phase 10: the formation, 13 sequences indexed type * 4 + hits - 1 (12 is -1: no file).
FORM = [2097165, 2097165, 2097158, 1310762, 2097163, 2097160, 2097156, 1769503, 2097162, 2097161,
        2097164, 1703955]
for s, rid in enumerate(FORM):
    if rid in ART:   # the core's sequences 0 and 1 are one id
        continue
    put(rid, 'formation type %d, %d hits' % (s // 4, s % 4 + 1),
        one(16, 10, 'c', shade([MAGENTA, CYAN, ORANGE][s // 4], 1.0 - 0.15 * (s % 4)), 500, tile))


# Palette: the ids as its initialisers give them (re-read on every run).
def palette():
    with open(os.path.join(JAVA, 'Palette.java')) as f:
        text = re.sub(r'//[^\n]*|/\*.*?\*/', '', f.read(), flags=re.S)
    names = {}
    for name, init in re.findall(r'(\w+)\s*=\s*(\{.*?\});', text, re.S):
        try:
            names[name] = eval(init.replace('{', '[').replace('}', ']'), {'__builtins__': {}}, dict(names))
        except Exception:
            pass
    return names


P = palette()
SPECIAL = [('steel', (140, 150, 170), tile), ('explosive', (230, 30, 0), tile),
           ('gate', (90, 90, 90), tile), ('open gate', (200, 200, 200), border)]
for style, ids in enumerate(P.get('specialCellIds', [])):
    for k, rid in enumerate(ids):
        role, rgb, shape = SPECIAL[k]
        w, h = STYLE[style]
        put(rid, '%s, style %d' % (role, style), one(w, h, 'tl', rgb, 1000, shape))
for style, rid in enumerate(P.get('hitFlashIds', [])):
    put(rid, 'hit flash, style %d' % style, one(STYLE[style][0], STYLE[style][1], 'tl', WHITE, 100, tile))
BRICK_RGB = [RED, GREEN, BLUE, YELLOW]
for theme in P.get('brickIds', []):
    for variant in theme:
        for colour, styles in enumerate(variant):
            for style, stages in enumerate(styles):
                for stage, rid in enumerate(stages):   # stage 0 takes most hits; 3 is also the break
                    w, h = STYLE[style]
                    put(rid, 'brick colour %d, style %d, stage %d' % (colour, style, stage),
                        one(w, h, 'tl', shade(BRICK_RGB[colour], 0.55 + 0.15 * stage), 300 if stage == 3 else 400, tile))


# ---- encoders -----------------------------------------------------------------------------------
def animation(frames):
    left = max(f[2] for f in frames)
    top = max(f[3] for f in frames)
    tw = left + max(f[0] - f[2] for f in frames)
    th = top + max(f[1] - f[3] for f in frames)
    n = len(frames)
    b = bytes([3, n, 0, 0]) + struct.pack('>4h', left, top, tw, th) + b'\0' + b'\xff' * n
    b += struct.pack('>%dH' % n, *[f[5] for f in frames]) + b'\0'
    for w, h, px, py, rects, ms in frames:
        b += struct.pack('>hhB', 0, 0, 1) + struct.pack('>B4h', 0, -px, 0, w, h) + struct.pack('>h', len(rects))
        for x, y, rw, rh, rgb in rects:
            b += struct.pack('>4B4h', 2, *rgb, x - px, y - py, rw, rh)
    return b


def png(w, h, rects):   # RGBA, transparent where no rect covers
    px = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for x, y, rw, rh, rgb in rects:
        for j in range(y, y + rh):
            for i in range(x, x + rw):
                px[j][i] = rgb + (255,)
    raw = b''.join(b'\0' + bytes(sum(row, ())) for row in px)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi(note):   # format 0, one track, 96 ticks a beat: one note of a beat, then a beat of rest
    track = bytes([0, 0x90, note, 64, 96, 0x80, note, 0, 96, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


FILES = {rid: animation(frames) for rid, (role, frames) in ART.items()}

# Sounds: 524288 menu/splash/credits music (loops), 589824 the jingle after switching sound on
# (once), 655360..851968 the map and level music of themes 0..3, 917504 of later themes.
for i, rid in enumerate([524288, 589824, 655360, 720896, 786432, 851968, 917504]):
    FILES[rid] = midi([60, 72, 62, 64, 65, 67, 69][i])

# More games (AdLoader.loadAdLayout). The layout 983042: s8 count (one entry per link of the
# application property Setting-5: two), then per entry s32 bodyTextId, titleTextId, bodyImageId,
# titleImageId. Texts they need (the text tables are written elsewhere):
#   327700  title of page 1: the name of the first other game, e.g. "Brick Garden"
#   327701  body of page 1: one line saying what it is, e.g. "Grow flowers by breaking bricks."
#   327702  title of page 2: the name of the second other game, e.g. "Ball Maze"
#   327703  body of page 2: e.g. "Roll the ball through 50 mazes."
# Images: 983043/983044 the game icons beside the body, 983045/983046 the title icons;
# 983040/983041 the arrows left and right (loaded when more than one link is shown).
AD = [(327701, 327700, 983043, 983045), (327703, 327702, 983044, 983046)]
FILES[983042] = struct.pack('>b', len(AD)) + b''.join(struct.pack('>4i', *e) for e in AD)
FILES[983040] = png(7, 11, arrow(7, 11, WHITE, 'l'))
FILES[983041] = png(7, 11, arrow(7, 11, WHITE, 'r'))
for i, rid in enumerate([983043, 983044]):
    FILES[rid] = png(32, 32, border(32, 32, WHITE) + [(2, 2, 28, 28, [ORANGE, CYAN][i])])
for i, rid in enumerate([983045, 983046]):
    FILES[rid] = png(16, 16, box(16, 16, [ORANGE, CYAN][i]))

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for rid, data in sorted(FILES.items()):
        with open(os.path.join(OUT, str(rid)), 'wb') as f:
            f.write(data)
    print('%d files (%d animation sets), %d bytes' % (len(FILES), len(ART), sum(len(d) for d in FILES.values())))
