#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/resources/res: sprite definitions,
single-colour images, the tile sheet, silent sounds and the level file."""
import math, os, struct, sys, zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources/res'
os.makedirs(OUT, exist_ok=True)

def write(rid, data):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)

# ---------------------------------------------------------------- images
def png(w, h, pixel):
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# image index -> RGBA colour (one plain colour each, 128 x 128)
COLOURS = [0x00000000, 0x202020ff, 0xffffffff, 0xe02020ff, 0x8b5a2bff, 0x2050e0ff, 0xffd800ff,
           0x909090ff, 0x30a030ff, 0xc0e8ffff, 0xf79300ff, 0x9030c0ff, 0x5a3a1aff, 0xff80c0ff]
T, BLACK, WHITE, RED, BROWN, BLUE, YELLOW, GREY, GREEN, SKY, ORANGE, PURPLE, DARK, PINK = range(14)
IMAGE_BASE = 7 << 16
for i, c in enumerate(COLOURS):
    write(IMAGE_BASE + i, png(128, 128, lambda x, y, c=c: c))

# tile sheet: 20 x 16 cells, 8 a row, cell 0 transparent, one colour per kind
KIND = [0, 1, 1, 1, 1, 3, 4, 1, 1, 2, 5, 3, 4, 1, 1, 2, 5, 1, 1, 1, 1, 1, 1, 1, 1, 3, 4, 2, 5, 1, 1, 1, 3, 4, 1,
        2, 5, 1, 1, 3, 4, 1, 1, 1, 1, 3, 1, 1, 4, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
        0, 0]

def cross(px, py, ax, ay, bx, by, cx, cy):
    first = (py - ay) * (bx - ax) - (px - ax) * (by - ay)
    second = (py - by) * (cx - bx) - (px - bx) * (cy - by)
    return first * second > 0 and second * ((py - cy) * (ax - cx) - (px - cx) * (ay - cy)) > 0

TRIANGLES = {2: (-2, -1, 20, -1, 20, 16), 3: (20, -1, 20, 16, -2, 16), 4: (-1, -1, 21, 16, -1, 16),
             5: (-1, -1, 21, -1, -1, 16)}

def tile_pixel(x, y):
    t = (y // 16) * 8 + x // 20
    lx, ly = x % 20, y % 16
    k = KIND[t]
    if t == 0:
        return 0
    if k == 0:
        return 0xd8c8a080 if t != 67 else 0x8b5a2b60
    solid = 0x6a4a2aff if t <= 20 else 0x505868ff
    if lx in (0, 19) or ly in (0, 15):
        solid = 0x202020ff if k == 1 else solid
    if k == 1:
        return solid
    return solid if cross(lx, ly, *TRIANGLES[k]) else 0

write(393328, png(160, 144, tile_pixel))

# ---------------------------------------------------------------- sounds: short silent WAVs
def wav(ms):
    n = 8000 * ms // 1000
    data = b'\x80' * n
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + data)

for rid in (1, 9, 65552, 65553, 65554, 131073, 131075):
    write(rid, wav(100))

# ---------------------------------------------------------------- sprites
def part(img, dx, dy, w, h, sx=0, sy=0):
    return (img, sx, sy, dx, dy, w, h)

def frame(parts, boxes=()):
    return (list(boxes), list(parts))

def anim(frames, ms=100):
    """frames: list of (boxes, parts); ms: one duration or a list."""
    durations = ms if isinstance(ms, list) else [ms] * len(frames)
    head = 1 + 2 * len(frames)
    out = [len(frames)]
    blocks = []
    pos = head
    for (boxes, parts), d in zip(frames, durations):
        block = [len(boxes)]
        for b in boxes:
            block += list(b)
        block.append(len(parts))
        for p in parts:
            block += list(p)
        out += [d, pos]
        blocks += block
        pos += len(block)
    return out + blocks

def encode(a):
    return struct.pack('>h', len(a)) + b''.join(struct.pack('>h', v) for v in a)

def square(img, size, boxes=()):
    h = size // 2
    return frame([part(img, -h, -h, size, size)], boxes)

def blink(img, size, n=2, ms=100):
    return anim([square(img, size - (i % 2) * 2) for i in range(n)], ms)

SEG = {'a': (1, 0, 3, 1), 'b': (4, 1, 1, 3), 'c': (4, 5, 1, 3), 'd': (1, 8, 3, 1), 'e': (0, 5, 1, 3),
       'f': (0, 1, 1, 3), 'g': (1, 4, 3, 1)}
DIGITS = ['abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg']

def digit_frame(segs, img=BLACK, bounds=True, scale=1):
    parts = [part(T, 0, 0, 6 * scale, 10 * scale)] if bounds else []
    for s in segs:
        x, y, w, h = SEG[s]
        parts.append(part(img, x * scale, y * scale, w * scale, h * scale))
    return frame(parts)

PLUS = ['g', 'plus']
def digits(extra=(), img=BLACK, bounds=True, scale=1):
    frames = [digit_frame(d, img, bounds, scale) for d in DIGITS]
    for e in extra:
        if e == '+':
            p = [part(img, 0, 4 * scale, 5 * scale, scale), part(img, 2 * scale, 2 * scale, scale, 5 * scale)]
        else:  # '/'
            p = [part(img, 3 * scale, 0, scale, 3 * scale), part(img, 2 * scale, 3 * scale, scale, 4 * scale),
                 part(img, scale, 7 * scale, scale, 3 * scale)]
        if bounds:
            p.insert(0, part(T, 0, 0, 6 * scale, 10 * scale))
        frames.append(frame(p))
    return anim(frames)

def dial(img, radius, size=4, n=32):
    """n frames, frame f a mark at angle f * 360 / n around the pivot (0 is up, turning clockwise)."""
    out = []
    for f in range(n):
        a = 2 * math.pi * f / n
        x = int(round(radius * math.sin(a))) - size // 2
        y = int(round(-radius * math.cos(a))) - size // 2
        out.append(frame([part(T, -radius - 2, -radius - 2, 2 * radius + 4, 2 * radius + 4), part(img, x, y, size, size)]))
    return anim(out)

CIRCLE = [(0, 10, 8, 7, 7)]  # box 0 of an entity: circle centre (10, 8) from the tile's corner, radius 7

def target(img):
    return anim([frame([part(img, 3, 1, 14, 14)], CIRCLE), frame([part(img, 4, 2, 12, 12)], CIRCLE)], [400, 200])

def hero(img, n=2, ms=120):
    return anim([frame([part(img, -5, -5, 10, 10), part(WHITE, 1 - i, -3, 3, 3)]) for i in range(n)], ms)

def ball(n, ms=80):
    return anim([frame([part(WHITE, -4, -4, 8, 8), part(GREY, -2 + (i % 3), -2, 2, 2)]) for i in range(n)], ms)

def particle(img, n=3, size=4, ms=150):
    return anim([square(img, max(1, size - i)) for i in range(n)], ms)

def scenery(img, w, h, dy, layer_w=64):
    """a strip layer_w wide: an image part w x h standing dy from the pivot, the rest transparent."""
    return anim([frame([part(T, 0, dy, layer_w, 1), part(img, 0, dy, w, h)])])

S = {}
S[0] = target(RED)
S[1] = anim([frame([part(BLACK, -60, 0, 120, 24), part(ORANGE, -58, 2, 116, 20)])], 500)   # curtain banner
S[2] = anim([frame([part(GREEN, 4, 6, 12, 10)], [(0, 4, 6, 12, 10)]),
             frame([part(GREY, 4, 10, 12, 6)], [(0, 4, 10, 12, 6)])])                      # switch: on / pressed
TRAIL = [(0, -6, -6, 12, 16)]
for trail, head, img in ((4, 3, YELLOW), (7, 6, PINK), (10, 9, PURPLE)):
    S[trail] = anim([frame([part(img, -6, -6, 12, 12)], TRAIL), frame([part(img, -5, -5, 10, 10)], TRAIL)], 200)
    S[head] = anim([frame([part(img, -4, -4, 8, 8)]), frame([part(img, -3, -3, 6, 6)])], 150)
for i, img in ((5, YELLOW), (8, PINK), (11, PURPLE), (15, RED), (16, ORANGE)):
    S[i] = particle(img, 3, 6)
S[12] = target(ORANGE)
S[13] = target(PINK)
S[14] = target(PURPLE)
S[17] = anim([frame([part(T, 0, 0, 96, 80), part(WHITE, 10, 20, 24, 8)])])   # parallax layers: a cloud
S[18] = anim([frame([part(T, 0, 0, 80, 64), part(SKY, 40, 30, 16, 6)])])      # in a large empty tile
S[19] = anim([frame([part(T, 0, 0, 32, 32), part(GREY, 0, 0, 32, 1), part(GREY, 0, 0, 1, 32)])])  # grid
S[20] = particle(YELLOW)
S[21] = anim([frame([part(GREY, -4, -2, 8, 4), part(DARK, 2, -6, 2, 12)]), frame([part(GREY, -30, -2, 30, 4)])])
for i, img in ((22, ORANGE), (23, YELLOW), (25, PINK), (26, GREY), (29, BROWN), (30, WHITE), (31, RED), (32, YELLOW)):
    S[i] = particle(img)
S[24] = anim([frame([part(YELLOW, -6, -6, 12, 12)], TRAIL), frame([part(YELLOW, -5, -5, 10, 10)], TRAIL)], 250)
S[27] = anim([frame([part(RED, -8, 0, 8, 8)])])
S[33] = anim([square(YELLOW, 10 - 2 * i) for i in range(4)], 150)
S[34] = digits()
S[35] = digits('+', bounds=False)
S[36] = dial(YELLOW, 14)
S[37] = anim([square(YELLOW, 4)])
S[38] = dial(BROWN, 6, 6)
S[39] = anim([frame([part(RED, -6, -6, 12, 12), part(BLACK, -1, -10, 2, 4)], [(0, 0, -10, 1, 1)])])
for i, img in zip(range(40, 49), [BLUE] * 9):
    S[i] = hero(img)
S[46] = anim([frame([part(GREY, -5, -5, 10, 10)]), frame([part(WHITE, -4, -4, 8, 8)])], 100)
S[49] = particle(BLUE, 2, 8)
S[50] = particle(GREY)
S[51] = anim([frame([part(WHITE, -4, -8, 8, 8)])])
for i, img in zip(range(52, 57), (RED, ORANGE, YELLOW, PINK, PURPLE)):
    S[i] = anim([frame([part(WHITE, -4, -8, 8, 8)]), frame([part(img, -4, -8, 8, 8)]),
                 frame([part(WHITE, -4, -8, 8, 8)])], 250)
S[57] = ball(2)
S[58] = ball(2)
S[59] = ball(1)
S[60] = anim([square(DARK, 6)])
S[61] = anim([frame([part(GREY, 3, 1, 14, 14), part(WHITE, 8, 6, 4, 4)], CIRCLE)])           # bumper
S[62] = anim([frame([part(BROWN, -2 + (f % 3), -2, 3, 3)]) for f in range(8)], 80)            # debris
S[63] = anim([frame([part(DARK, -1, -2 + (f % 3), 2, 2)]) for f in range(8)], 80)
S[64] = particle(WHITE, 3, 5)
S[65] = target(RED)
S[66] = target(YELLOW)
S[67] = target(GREEN)
S[68] = particle(BROWN, 2, 4)
S[69] = particle(YELLOW, 3, 8, 200)
S[70] = ball(10, 60)
S[71] = anim([frame([part(BROWN, -3, -3, 6, 6)]), frame([part(BROWN, -3, -4, 6, 6)])], 300)   # bat at rest
S[72] = anim([frame([part(ORANGE, -4, -4, 8, 8)]) for _ in range(3)], 100)                    # bat swinging
S[73] = anim([frame([part(WHITE, -4 - 5 * f, -8, 8, 8)]) for f in range(6)], 126)
S[75] = anim([frame([part(GREY, -1, -1, 3, 3)])])
S[76] = ball(3, 234)
S[77] = ball(7)
S[78] = hero(BLUE)
S[79] = digits('+/')
S[80] = anim([frame([part(WHITE, -12, 0, 8, 8), part(BLACK, -4, 3, 3, 2)])])
S[81] = digits()
S[86] = anim([frame([part(RED, -30, -20, 60, 10)])] * 3, 500)       # ball lost
S[87] = anim([frame([part(YELLOW, -30, -20, 60, 10)])] * 3, 500)    # shot
S[88] = anim([frame([part(GREEN, -30, -20, 60, 10)])] * 3, 500)     # shot with the item
# background themes: [0] hills at the horizon, [1] clouds drifting above it
S[92] = scenery(SKY, 40, 10, -100, 90)
S[93] = anim([frame([part(T, 0, -30, 64, 1), part(GREEN, 0, -30, 40, 30), part(GREEN, 40, -16, 24, 16)])])
S[94] = scenery(WHITE, 30, 8, -90, 100)
S[95] = anim([frame([part(T, 0, -24, 64, 1), part(BROWN, 0, -24, 30, 24), part(BROWN, 30, -12, 34, 12)])])
S[96] = anim([frame([part(T, 0, -20, 64, 1), part(GREY, 10, -20, 20, 20)])])
S[97] = anim([frame([part(T, 0, -30, 64, 1), part(PURPLE, 0, -30, 20, 30), part(PURPLE, 32, -20, 20, 20)])])
S[98] = scenery(PINK, 20, 6, -80, 70)
S[103] = anim([frame([part(BLACK, -6, -6, 12, 12)])])
S[105] = anim([square(WHITE, 4)])
S[106] = anim([frame([part(BLACK, -4, 0, 8, 2), part(BLACK, -2, -2, 4, 2)]),
               frame([part(WHITE, -4, 0, 8, 2), part(WHITE, -2, -2, 4, 2)])])                  # menu arrow up
S[107] = anim([frame([part(BLACK, -4, -2, 8, 2), part(BLACK, -2, 0, 4, 2)]),
               frame([part(WHITE, -4, -2, 8, 2), part(WHITE, -2, 0, 4, 2)])])                  # menu arrow down
# panel edges: 0 top, 1 top-right, 2 right, 3 bottom-right, 4 bottom, 5 bottom-left, 6 left, 7 top-left;
# box 0 gives the step along an edge (w of 0, h of 2) and the border (w of 1)
B = 4
S[108] = anim([frame([part(DARK, 0, 0, 8, B)], [(0, 0, 0, 8, B)]),
               frame([part(DARK, -B, 0, B, B)], [(0, 0, 0, B, B)]),
               frame([part(DARK, -B, 0, B, 8)], [(0, 0, 0, B, 8)]),
               frame([part(DARK, -B, -B, B, B)]),
               frame([part(DARK, 0, -B, 8, B)]),
               frame([part(DARK, 0, -B, B, B)]),
               frame([part(DARK, 0, 0, B, 8)]),
               frame([part(DARK, 0, 0, B, B)])])
used = [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 29, 30,
        31, 32, 33, 34, 35, 36, 37, 38, 39] + list(range(40, 74)) + [75, 76, 77, 78, 79, 80, 81, 86, 87, 88] + \
       list(range(92, 99)) + [103, 105, 106, 107, 108]
SPRITE_BASE = 4 << 16
for i in range(109):
    write(SPRITE_BASE + i, encode(S.get(i, anim([square(PINK, 2)]))))
    assert i not in used or i in S, i

# named definitions
write(393273, encode(anim([frame([part(SKY, 0, 0, 32, 32), part(WHITE, 0, 0, 16, 16), part(WHITE, 16, 16, 16, 16)])])))
write(393278, encode(anim([frame([part(PURPLE, -6, -6, 12, 12), part(GREY, -6, -2, 12, 4)], TRAIL)])))   # magnet
write(393296, encode(particle(PURPLE, 2, 8)))
for rid in (393289, 393292, 393300, 393307, 393314, 393317, 393318, 393319, 393321, 393324):
    write(rid, encode(hero(PURPLE)))
write(393327, encode(anim([frame([part(GREEN, 6, 8, 8, 8)]), frame([part(GREEN, 6, 6, 8, 10)])], 500)))
write(393330, encode(anim([frame([part(DARK, -60, -40, 120, 80), part(SKY, -56, -36, 112, 72)])] +
                          [frame([part(YELLOW, -40 + 30 * k, 20, 16, 16)]) for k in range(1, 4)])))
pulse = []
for k in range(19):
    stars, grow = k // 6, k % 6
    pulse.append(frame([part(T, -60, -10, 120, 1)] + [part(YELLOW, -52 + 36 * s, -8, 14, 14) for s in range(stars)]
                       + ([part(YELLOW, -52 + 36 * stars + 7 - grow, -1 - grow, 2 * grow + 1, 2 * grow + 1)] if grow and stars < 3 else [])))
write(393335, encode(anim(pulse, 80)))
write(327756, encode(anim([frame([part(GREY, -10, 0, 20, 4)]), frame([part(GREY, -10, 2, 20, 2)])], 150)))

# ---------------------------------------------------------------- the level file (resource 131078)
def b(*v):
    return bytes(x & 255 for x in v)

def h(*v):
    return b''.join(struct.pack('>h', x) for x in v)

def header(col, row, flags=0, layout=0, score=0, data=()):
    return b(0, col, row, flags, layout) + h(score, len(data)) + b(0) + h(*data)

def entry(rows, objects):
    width = len(rows[0])
    assert all(len(r) == width for r in rows)
    tiles = b''.join(b(*r) for r in rows)
    return b(width, len(rows)) + tiles + h(len(objects)) + b''.join(objects)

def grid(text, legend):
    return [[legend[c] for c in line] for line in text.strip('\n').split('\n')]

LEVEL_DATA = [3000, 2500, 2, 0, 4, 0, 80, 230, 120, 250, 20, 200, 170, 250, 25, 0, 0, 230, 100, 0, 0, 240, 60, 9000]

entries = []
# entry 0: per level (swing entry, race entry, upgrades granted as a count of the bits 1..256, race theme)
FLAGS = [(1, 2, 0, 0), (3, 4, 3, 1), (5, 6, 6, 2), (7, 8, 9, 3)]
objs = [b(20, i, upg, theme, swing, race) for i, (swing, race, upg, theme) in enumerate(FLAGS)]
entries.append(entry([[0]], objs + [header(0, 0, data=LEVEL_DATA)]))

L = {'.': 0, '#': 21, 'x': 1, 'o': 2, 'w': 4, 'r': 5, 'l': 6, 's': 9, 'q': 10, 'b': 17, '/': 25, '\\': 26,
     'g': 41, 'd': 49}
SOLID = set(L) - {'.', 'd'}

def level_map(text):
    """tiles from the legend L; on the map, digits are targets of that kind (object 8, resting on a solid tile),
    C a crate (object 8 kind 10), D a decoration (9), B a bumper (7), S a switch (12) over the tiles under it."""
    lines = text.strip('\n').split('\n')
    rows, objs = [], []
    for r, line in enumerate(lines):
        row = []
        for c, ch in enumerate(line):
            row.append(L.get(ch, 0))
            if ch.isdigit() or ch in 'CD':
                assert lines[r + 1][c] in SOLID, (ch, c, r)
            if ch.isdigit():
                objs.append(b(8, int(ch), c, r))
            elif ch == 'C':
                objs.append(b(8, 10, c, r))
            elif ch == 'D':
                objs.append(b(9, c, r))
            elif ch == 'B':
                objs.append(b(7, c, r, 0, 4))
            elif ch == 'S':
                objs.append(b(12, c, r, c, r + 1, 1, 1))
        rows.append(row)
    return rows, objs

def swing(mode, layout, rail_row, extra=()):
    rows, objs = level_map(layout)
    return entry(rows, [header(0, 12),
                        b(14, 4, 8) + h(64) + b(8) + h(2, 16) + b(10, 8) + h(300),  # bat: where, rest, length, swing
                        b(15, 6, rail_row) + h(20, 60, mode),                              # rail: where balls drop, spread, mode
                        b(18, 0, 0, len(rows[0]), len(rows))] + objs + list(extra))   # camera bounds

def race(layout, head, extra=()):
    rows, objs = level_map(layout)
    return entry(rows, [head] + objs + list(extra))

SWING1 = """
................
................
................
................
................
................
................
................
................
................
...........C....
.........../....
#########.##....
################
"""
SWING2 = """
..................
..................
..................
..................
..................
..................
..................
..................
..................
..................
...........C......
..........##......
#########.##......
##################
"""
RACE1 = """
..........................
..........................
..........................
..........................
...........oo.............
..............B..........#
.........................#
.........................#
...........0.....1...2...#
###.......www...xxx.xxx..#
###.......www...xxx.xxx.D#
##########################
"""
def build(width, height, wall_top, *places):
    """a race map: ground on the last row, the start ledge at the left, a wall on the right from
    row wall_top, then each (col, row, text) written across from (col, row)."""
    rows = [['.'] * width for _ in range(height)]
    rows[-1] = ['#'] * width
    for r in range(height - 4, height - 1):
        rows[r][0:3] = ['#'] * 3
    for r in range(wall_top, height - 1):
        rows[r][-1] = '#'
    for col, row, text in places:
        rows[row][col:col + len(text)] = list(text)
    return '\n'.join(''.join(r) for r in rows)

RACE2 = build(30, 15, 8, (9, 13, 'ooo'), (10, 12, '4'), (13, 13, 'r'), (16, 13, 'l'), (20, 13, '5'),
              (23, 11, 'oo'), (23, 12, 'oo'), (23, 13, 'oo'), (26, 13, 'S7'), (6, 13, 'D'))
RACE3 = build(28, 15, 6, (9, 11, 'xxx'), (9, 12, 'xxx'), (9, 13, 'xxx'), (10, 10, '8'), (17, 11, 'xxx'),
              (17, 12, 'xxx'), (17, 13, 'xxx'), (18, 10, '9'), (14, 13, '1'), (22, 13, '2'), (25, 13, '0'),
              (5, 13, 'ggq'), (14, 7, 'B'))
RACE4 = build(34, 15, 7, (28, 7, 'xxxx'), (12, 12, 'xx'), (12, 13, 'xx'), (12, 11, '3'), (22, 13, '1'),
              (26, 13, '2'), (24, 13, 'C'))
entries.append(swing(0, SWING1, 2))
entries.append(race(RACE1, header(1, 7, 0, 0, 2), [b(11, 1, 7), b(19, 0)]))
entries.append(swing(1, SWING2, 7))
entries.append(race(RACE2, header(1, 10, 1, 0, 2), [b(11, 1, 10)]))
entries.append(swing(2, SWING1, 7, [b(16, 9, 4, 10, 0), b(17, 11, 6, 10, 0)]))
entries.append(race(RACE3, header(1, 10, 0, 3, 4, LEVEL_DATA[:6] + [85] + LEVEL_DATA[7:]), [b(11, 1, 10)]))
entries.append(swing(3, SWING2, 10, [b(16, 9, 4, 10, 0), b(17, 11, 6, 10, 0)]))
# the gauge level: a trail from (6, 13) by three points along the ground, and the goal on the blocks at (29, 6)
entries.append(race(RACE4, header(1, 10, 2, 0, 3), [b(11, 1, 10),
                    b(13, 0, 6, 13, 9, 13, 16, 13, 19, 13, 0, 0, 0, 0, 0, 0, 29, 6, 2)]))

data = bytearray(b(len(entries)))
table_end = 1 + 4 * len(entries)
offsets, pos = [], table_end
for e in entries:
    offsets.append(pos)
    pos += len(e)
for i, o in enumerate(offsets):
    data += struct.pack('>i', o - (1 + 4 * (i + 1)))
for e in entries:
    data += e
write(131078, bytes(data))
