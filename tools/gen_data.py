#!/usr/bin/env python3
"""Writes the data GameScreen parses itself into src/main/resources/r/: the tables 1026, the
menu words 1027, the levels 4111..4113, the stage data 5177..5182 and every palette (raw RGB
triplets). Layouts follow runLoadStep case 0, loadIntData/parseEntries and loadLevel."""
import os, struct

OUT = os.path.join('src', 'main', 'resources', 'r')
os.makedirs(OUT, exist_ok=True)


def put(rid, data):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(bytes(data))


# ---- palettes: colour 0 black, 1 main, 2 light, 3 dark, 4..15 a fixed set ----
STD = [(0, 0, 0), (0, 0, 128), (0, 128, 0), (0, 128, 128), (128, 0, 0), (128, 0, 128),
       (128, 128, 0), (192, 192, 192), (128, 128, 128), (0, 0, 255), (0, 255, 0),
       (0, 255, 255), (255, 0, 0), (255, 0, 255), (255, 255, 0), (255, 255, 255)]


def shades(c):
    return [c, tuple(min(255, v + 80) for v in c), tuple(v * 5 // 8 for v in c)]


def pal16(main):
    return [STD[0]] + shades(main) + STD[4:]


def rgb(colours):
    return bytes(v for c in colours for v in c)


GREY, RED, BLUE, GREEN, YELLOW = (128, 128, 128), (200, 0, 0), (0, 60, 200), (0, 150, 60), (240, 220, 0)
PURPLE, ORANGE, PINK, TEAL = (120, 0, 160), (255, 120, 0), (255, 100, 180), (0, 160, 160)
# category 1 (paint) rows 0..11, names are texts 114..125; cellMap value per row (1..9 = 5168..5176)
PAINT = [GREY, RED, BLUE, GREEN, YELLOW, (30, 30, 30), (240, 240, 240), PURPLE, ORANGE, PINK, TEAL,
         (210, 170, 40)]
PLAYER = [GREY, RED, BLUE, GREEN, YELLOW, PURPLE, ORANGE, PINK, TEAL]
CELL_ROW = [1, 2, 3, 4, 5, 1, 1, 6, 7, 8, 9, 5]
TRIM = [(200, 200, 210), (230, 190, 50), (20, 20, 20), (180, 0, 0), (30, 80, 220)]  # category 3
STAGE = [(255, 140, 0), (0, 200, 255), (230, 0, 200), (120, 230, 0), (255, 210, 0), (255, 60, 90)]

put(1045, rgb([(255, 255, 255)] * 16))             # medium font (1033): every index is the text colour
put(1047, rgb([(255, 220, 0)] * 16))               # highlighted font (1033)
for rid, main in ((5165, (90, 110, 160)), (5166, (240, 240, 200)), (5167, ORANGE)):
    put(rid, rgb(pal16(main)))
for v, main in enumerate(PLAYER):
    put(5168 + v, rgb(pal16(main)))
for s, main in enumerate(STAGE):
    put(5183 + s, rgb(pal16(main)))
    # stageData: 0 black, 1 white, 2..6 dust meter rows top to bottom (3 = stage colour), 7..8 misses
    put(5177 + s, rgb([STD[0], STD[15], (255, 0, 0), main, (255, 230, 0), (160, 230, 0),
                       (0, 200, 0), (160, 0, 0), (96, 0, 0)]))
put(5189, rgb([STD[15], STAGE[0]] + STD[2:]))      # colour 1 is replaced by the stage colour
for c in range(3):                                 # row palettes: colours 0..15 come from the column palette
    for r, main in enumerate(PAINT):
        put(3100 + 12 * c + r, rgb(pal16(TRIM[0]) + shades(main) + STD[3:]))
for col, main in enumerate(TRIM):
    put(3150 + col, rgb(pal16(main)))

# ---- 1026: nine blocks, each a u8 count then big-endian s16 values (blocks 8, 9: bytes) ----
NAME = 256                                         # first text id of the names below (256..284)
CAR_STAT = [64, 96, 128]
PAINT_PRICE = [0, 400, 400, 500, 500, 600, 600, 800, 800, 1000, 1200, 1500]
PAINT_STAT = [0, 4, 4, 5, 5, 6, 6, 8, 8, 10, 12, 15]
PART_PRICE, PART_STAT = [0, 600, 900, 1500, 2000, 2500, 3000, 4000], [0, 8, 12, 20, 26, 32, 40, 50]
TRIM_PRICE, TRIM_STAT = [0, 500, 1200, 2000, 3000], [0, 6, 14, 24, 36]
HOP_PRICE, HOP_STAT = [0, 800, 1600, 2800, 4200, 6000, 8000], [0, 16, 32, 48, 64, 80, 96]
STAGE_PRICE, STAGE_STAT = [0, 700, 1400, 2200, 3200, 4500], [0, 6, 12, 18, 26, 36]
# levelData per league and objective step k (0..5); field f of record (league*6+k)*10+f
LEVEL_FIELDS = {
    0: [[28, 30, 33, 36, 40, 44], [36, 40, 44, 48, 52, 56], [48, 54, 60, 66, 72, 80]],  # height, inches
    3: [[0, 0, 1, 1, 2, 2], [1, 2, 2, 3, 3, 4], [2, 3, 3, 4, 4, 5]],         # rival skill
    4: [[5, 5, 4, 4, 3, 3], [4, 4, 4, 3, 3, 3], [3, 3, 3, 3, 3, 3]],         # misses allowed
    5: [[8, 10, 12, 14, 16, 20], [12, 14, 16, 18, 21, 25], [16, 19, 22, 26, 30, 35]],  # run
    6: [[0, 0, 0, 1, 1, 1], [1, 1, 2, 2, 2, 3], [2, 2, 3, 3, 4, 4]],         # beat speed
    7: [[5, 5, 6, 6, 7, 8], [7, 7, 8, 8, 9, 10], [9, 9, 10, 11, 12, 13]],    # duel pattern goal
    8: [[3, 3, 3, 3, 3, 4], [4, 4, 4, 4, 4, 5], [4, 4, 5, 5, 5, 6]],         # duel pattern start (< goal)
    9: [[2, 2, 3, 3, 4, 4], [3, 3, 4, 4, 5, 5], [4, 4, 5, 5, 6, 6]],         # tournament rounds
}
LEVEL_FIELDS[2] = LEVEL_FIELDS[0]                  # duel hoodType
# awards grid (3088): 0..2 bronze/silver/gold, 3..7 empty cell and cursor (never used here),
# 8 joker, 9 first part of a category, 10 category complete, 11 car value
CELL_TYPES = [i % 3 for i in range(18)] + [8] + [9] * 5 + [10] * 5 + [2] + [0, 1, 2] * 2 + [11] * 3

names = iter(range(NAME, NAME + 29))
base = [v for c in range(3) for v in (0, CAR_STAT[c], next(names), 3072 + c, 3075 + c, 3100 + 12 * c)]
paint = [v for p, s in zip(PAINT_PRICE, PAINT_STAT) for v in (p, s)]
parts = [v for i in range(8) for v in (PART_PRICE[i], PART_STAT[i], next(names), 3089 + i, 3136 + i)]
trim = [v for i in range(5) for v in (TRIM_PRICE[i], TRIM_STAT[i], next(names), 3150 + i)]
hop = [v for i in range(7) for v in (HOP_PRICE[i], HOP_STAT[i], next(names))]
stage = [v for i in range(6) for v in (STAGE_PRICE[i], STAGE_STAT[i], next(names))]
level = [LEVEL_FIELDS[f][lg][k] if f in LEVEL_FIELDS else 0
         for lg in range(3) for k in range(6) for f in range(10)]
table = b''
for block in (base, paint, parts, trim, hop, stage, level):
    table += struct.pack('>B%dh' % len(block), len(block), *block)
for block in (CELL_ROW * 3, CELL_TYPES):
    table += bytes([len(block)] + block)
put(1026, table)

# ---- 1027: menu words; a list starts at word <menu id> and ends with the 0x200000 word ----
GO, SOUND, RACE, EXIT, AWARDS, RECORDS, PAGE, PLAY, MODE, RESET = 0, 1, 7, 8, 10, 11, 12, 14, 15, 21
M = 0x100000                                       # per-list handling in parseEntries
# chosen label ids (text in /work/notes/menu-labels.txt); the others are fixed by the code
T_PLAY, T_OPTIONS, T_HELP, T_EXIT, T_MAIN, T_GARAGE, T_RESET, T_MODE = range(43, 51)
T_CONTESTS, T_CUSTOMISE, T_ASK_SOUND, T_PAUSED = range(51, 55)
MENUS = {  # id: [(type, target, label, flags | sub << 16)], the last entry is back and title
    0: [(PLAY, 8, T_PLAY, 0), (GO, 12, T_OPTIONS, 0), (AWARDS, 0, 31, 0), (RECORDS, 0, 32, 0),
        (GO, 32, T_HELP, 0), (PAGE, 0, 6, 0), (EXIT, 0, T_EXIT, 0), (EXIT, 0, T_MAIN, 0)],
    8: [(GO, 63, 84, M), (GO, 55, 35, 0), (GO, 56, 37, M), (GO, 0, T_GARAGE, 0)],
    12: [(SOUND, 12, 22, M), (RESET, 12, T_RESET, M), (GO, 0, T_OPTIONS, 0)],
    16: [(MODE, 16, T_MODE, M)] + [(RACE, 16, 59 + i, M | sub << 16)
                                   for i, sub in enumerate((0, 1, 2, 2, 3))] + [(GO, 63, T_CONTESTS, 0)],
    26: [(GO, 58 + i, 38 + i, 0) for i in range(5)] + [(GO, 8, T_CUSTOMISE, 0)],
    32: [(PAGE, 32, 26 + i, 0) for i in range(4)] + [(GO, 0, T_HELP, 0)],
    37: [(RACE, 37, 132, 0), (SOUND, 37, 22, M), (RACE, 37, 135, 0), (GO, 37, 134, 0),
         (GO, 37, 133, 0), (EXIT, 37, T_EXIT, 0), (GO, 0, T_PAUSED, 0)],
    44: [(SOUND, 0, 20, 0), (SOUND, 0, 16, 0), (EXIT, 0, T_ASK_SOUND, 0)],
}
words = [0] * (max(n + len(e) for n, e in MENUS.items()))
for n, entries in MENUS.items():
    for i, (typ, target, label, flags) in enumerate(entries):
        assert words[n + i] == 0, 'menus overlap at word %d' % (n + i)
        end = 0x200000 if i == len(entries) - 1 else 0
        words[n + i] = typ << 25 | 0x1000000 | 0x800000 | end | flags | target << 8 | label
put(1027, struct.pack('>%dI' % len(words), *words))

# ---- levels 4111..4113: bitstream read LSB first (loadLevel) ----
COLS, ROWS, TILE = 40, 13, 20                      # 800 x 260 px; the view scrolls and wraps every 480 px
WRAP = COLS * TILE - 320
LANES = [40, 120, 200]                             # kind 12: raw x where the view stops (< 240)
KIND4 = [(20, 120, 0, 0), (140, 120, 1, 0), (260, 180, 2, 1), (380, 180, 3, 1)]  # x, y, 4099 index, flag
KIND0 = [(60, 180, 0), (180, 180, 1), (300, 180, 2), (420, 180, 3)]             # x, y, 4100+league index
KIND3 = [(100, 235, 0), (340, 235, 1)]                                          # x, y, 4098 index


def bw(v):                                         # bits for values 0..v-1 (bitWidth)
    return max(v - 1, 0).bit_length()


def wrapped(items):                                # repeat what x < 240 shows at x + WRAP
    return sorted(items + [(it[0] + WRAP,) + it[1:] for it in items if it[0] < 240],
                  key=lambda it: (it[1], it[0]))


class Bits:
    def __init__(self):
        self.bits = []

    def put(self, n, v):
        assert 0 <= v < 1 << n
        self.bits += [v >> i & 1 for i in range(n)]

    def data(self):
        b = self.bits + [0] * (-len(self.bits) % 8)
        return bytes(sum(b[i + j] << j for j in range(8)) for i in range(0, len(b), 8))


def tile(r, c):                                    # 0 sky, 1 wall, 2 road, 3 road marking
    if r >= 9:
        return 3 if r == 10 and c % 2 == 0 else 2
    return 1 if r >= 6 and c % 4 < 2 else 0


def level(league):
    w = Bits()
    w.put(1, 1); w.put(10, 0); w.put(10, 0)        # reset; skipped; layer object capacity 0
    w.put(1, 0)
    w.put(16, 4); w.put(4, 4)                      # tile palette: 4 values of 4 bits
    for t in range(4):
        w.put(4, 4 * league + t)
    w.put(16, COLS); w.put(16, ROWS)
    for r in range(ROWS):
        for c in range(COLS):
            w.put(bw(4), tile(r, c))
    w.put(8, 0)
    sections = [(12, [(x, 0) for x in LANES], []), (4, wrapped(KIND4), [(7, 2), (1, 3)]),
                (0, wrapped(KIND0), [(5, 2)]), (3, wrapped(KIND3), [(5, 2)])]
    w.put(10, len(sections))
    pos_bits = bw(COLS * TILE * ROWS * TILE + 1)
    for kind, items, extra in sections:
        w.put(10, kind); w.put(16, len(items))
        last = 0
        for it in items:
            flat = it[1] * COLS * TILE + it[0]
            w.put(pos_bits, flat - last)
            last = flat
        for it in items:
            for n, field in extra:
                w.put(n, it[field])
    return w.data()


for lg in range(3):
    put(4111 + lg, level(lg))
