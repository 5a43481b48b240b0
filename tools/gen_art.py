#!/usr/bin/env python3
"""Writes the placeholder art into src/main/resources/r/: every sprite bank (kind 0 = flat boxes,
kind 1 = device font), animation set and image (PNG) that GameScreen loads, in the formats of the
shared resource contract; sizes and hot spots follow the callers' layouts (N:L = GameScreen.N.java)."""
import os, struct, zlib

OUT = os.path.join('src', 'main', 'resources', 'r')
# the engine's default colours (index & 15), used by unpaletted banks
K, W, RED, GRN, BLU, YEL, CYN, MAG, GRY, DRK, ORA, LGR, LBL, PNK, BRN, SIL = range(16)
SMALL, MEDIUM, PLAIN, BOLD = 8, 0, 0, 1            # MIDP Font constants
ART = {}


def bank(*boxes):                                  # kind 0: (w, h, offsetX, offsetY, colour) each
    return struct.pack('>BH', 0, len(boxes)) + b''.join(struct.pack('>HHhhB', *b) for b in boxes)


def mid(w, h, c):                                  # hot spot in the centre
    return (w, h, -(w // 2), -(h // 2), c)


def foot(w, h, c):                                 # hot spot at the bottom centre
    return (w, h, -(w // 2), -h, c)


def font(size, style, colour):
    return bytes((1, size, style, colour))


def anim(*seqs):                                   # (loops, [(ms, [(sprite, dx, dy), ...]), ...])
    out = bytes([len(seqs)])
    for loops, frames in seqs:
        out += bytes([loops, len(frames)])
        for ms, els in frames:
            out += struct.pack('>HB', ms, len(els))
            out += b''.join(struct.pack('>BhhB', s, dx, dy, 0) for s, dx, dy in els)
    return out


def still(*sprites):                               # one looping frame
    return 1, [(1000, [(s, 0, 0) for s in sprites])]


def run(loops, ms, *frames):                       # frames of (sprite, dx, dy) lists
    return loops, [(ms, list(f)) for f in frames]


def png(w, h, rgb, edge=None):                     # flat RGB PNG, optional 2-px border colour
    def px(x, y):
        return edge if edge and min(x, y, w - 1 - x, h - 1 - y) < 2 else rgb(x, y)
    raw = b''.join(b'\0' + bytes(v for x in range(w) for v in px(x, y)) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---- fonts (selectFont 12:909): glyph colour index into the palette, else the default table ----
ART[1029] = font(MEDIUM, BOLD, W)                  # fontBold (48)
ART[1033] = font(MEDIUM, PLAIN, 1)                 # + 1045 fontMedium (32) / + 1047 highlighted (36)
ART[1034] = font(SMALL, PLAIN, W)                  # fontSmall (16)
ART[5144] = font(SMALL, BOLD, 1)                   # race HUD (0); palette 5189 colour 1 = stage colour

# ---- menus and images ----
ART[1041] = png(240, 285, lambda x, y: (24, 16, 56), (90, 70, 160))  # splash: (300-h-15)/2 = 0 (8:225)
ART[1038] = png(240, 209, lambda x, y: (40, 48, 72), (80, 96, 130))  # showroom above y 209 (11:121-148)
ART[1030] = bank(                                  # exits (11:159-733, 8:117-161, 8:775-791, 4:243-251)
    (10, 10, 0, 0, YEL),                           # 0 row icon at x 40
    (3, 8, 0, 0, GRN), (1, 8, 0, 0, LGR),          # 1 lit cap (transform 2 = right cap), 2 lit column
    (3, 8, 0, 0, DRK), (1, 8, 0, 0, GRY),          # 3 unlit cap, 4 unlit column
    (12, 12, -12, 0, YEL),                         # 5 money icon, ends where its text starts
    (8, 22, -8, 0, GRY), (8, 2, -8, 0, SIL), (8, 2, -8, 20, SIL),  # 6..8 title frame end at y 10
    (1, 22, 0, 0, DRK),                            # 9 title frame middle column
    (10, 10, -10, 2, GRN), (10, 10, -10, 2, LBL),  # 10 installed, 11 owned: end at x 200
    (240, 2, 0, 113, GRY))                         # 12 drawn at (0,0): floor line under the car preview
ART[1031] = bank((11, 5, -5, 0, W), (11, 5, -5, 0, GRY))      # scroll arrow (slot 5; transform 1 = up)
ART[1024] = anim(run(1, 400, [(0, 0, 0)], [(1, 0, 0)]))
ART[1032] = bank((6, 9, -6, -4, YEL), (6, 9, -6, -4, ORA))    # cursor arrow left of x (slot 4)
ART[1025] = anim(run(1, 300, [(0, 0, 0)], [(1, 0, 0)]))
ART[2050] = bank((240, 40, 0, 84, LBL))            # state-2 banner, drawn at (0,0)
ART[2048] = anim(run(0, 100, [(0, 0, 0)]),         # 0: shown while state 2 waits (not advanced)
                 run(0, 80, *[[(0, dx, 0)] for dx in (0, 60, 120, 180, 240)]))  # 1: out (3:347)
ART[2051] = bank((160, 60, -80, -30, ORA), (120, 8, -60, 36, YEL))              # intro logo at (120,150)
ART[2049] = anim((0, [(150, [(0, 0, dy)]) for dy in (-100, -60, -30, -10)]
                  + [(1400, [(0, 0, 0), (1, 0, 0)])]))                          # one-shot, 2000 ms
ART[1028] = bank((100, 90, -50, 0, YEL))           # rank badge [0] at (120, y) (8:775)
AWARD = [BRN, SIL, YEL, DRK, 0, 0, 0, 0, MAG, GRN, LBL, ORA]   # cellTypes 0..2, 8..11; 3 = empty
ART[3088] = bank(*[mid(36, 28, c) for c in AWARD[:4]],          # objectives grid (12:761-831)
                 mid(56, 40, YEL), mid(50, 34, K), (8, 3, -4, -20, YEL), (8, 3, -4, 17, YEL),  # 4..7 cursor
                 *[mid(36, 28, c) for c in AWARD[8:]])

# ---- cars: banks 3072+c (row palette: 16 paint, 18 darker, 1 trim, 0 black, 8 grey) ----
# [0] part overlay (replaced by overlay[readValues], 7:203), [1] shadow at baseY+2, [2+q] body of
# pose q (its hot spot anchors the bonus glow, 7:370), [11] wheel, [12] roof of the rows 6..11 set.
# Hot spot = left end of the car's ground line (menu 11:188, race baseY 3:602).


def pose(w, q, dy=0, dx=0, roof=False):
    top = -28 - 2 * q + dy                         # pose q lifts the body by 2q px
    els = [(11, 14, 0), (11, w - 14, 0), (2 + q, dx, dy), (0, (w - 56) // 2 + dx, top + 6)]
    return els + [(12, dx, top)] if roof else els


def car(w):
    seqs = []
    for roof in (False, True):                     # sequence + 29 for rows 6..11 (2:752-766)
        def p(q, dy=0, dx=0):
            return pose(w, q, dy, dx, roof)
        seqs += [(1, [(300, p(q, -1)), (300, p(q))]) for q in range(9)]            # 0..8 poses
        seqs += [(0, [(100, p(q, 2 * q * k // 3)) for k in (2, 1, 0)]) for q in range(9)]  # 9..17 rise
        seqs += [(0, [(100, p(0, 0, dx)) for dx in (-2, 2, -2, 0)])]                # 18 shake
        seqs += [(1, [(200, p(q, -1)), (200, p(q))]) for q in range(8)]           # 19..26 hop states
        seqs += [(1, [(250, p(8, -1)), (250, p(8))]), (1, [(400, p(0)), (400, p(0, 1))])]  # 27, 28
    return anim(*seqs)


for c in range(3):
    w = 72 + 8 * c
    ART[3072 + c] = bank((56, 5, 0, 0, 1), (w, 4, 0, -2, 0),
                         *[(w, 18, 0, -28 - 2 * q, 16) for q in range(9)],
                         (12, 12, -6, -12, 8), (w // 2, 8, w // 4, -8, 18))
    ART[3075 + c] = car(w)
# part overlays 3089+p (unpaletted) and their value anims 3136+p (slots 1/3, element 0 = index)
PART = [[SIL], [RED], [BLU], [CYN, MAG, LGR], [YEL, ORA, RED], [GRN], [PNK], [BRN]]  # 3092/3093 animate
for p, cols in enumerate(PART):
    ART[3089 + p] = bank(*[(56, 5, 0, 0, c) for c in cols])
    ART[3136 + p] = anim(run(1, 150, *[[(k, 0, 0)] for k in range(len(cols))]))

# ---- level (13:138-331): tiles, scenery (hot spot at the bottom centre), layer objects ----
TILES = [(90, 140, 220), (150, 110, 80), (70, 70, 80), (220, 220, 220),    # league 0: sky, wall, road, mark
         (20, 20, 70), (90, 60, 110), (50, 50, 60), (220, 200, 60),
         (240, 150, 90), (120, 80, 60), (80, 70, 70), (240, 240, 240)]
ART[4110] = png(20 * len(TILES), 20, lambda x, y: TILES[x // 20])
for lg in range(3):                                # kind 0/1/2, stand on the road edge y 180
    ART[4100 + lg] = bank(foot(12, 60, (GRN, CYN, MAG)[lg]), foot(6, 50, SIL), foot(24, 16, LGR),
                          foot(20, 30, ORA), *[foot(16, 40, GRY)] * 4)
ART[4099] = bank(foot(60, 50, BRN), foot(80, 40, DRK), foot(40, 12, SIL), foot(8, 12, RED),
                 *[foot(20, 20, GRY)] * 4)         # 0, 1 on the wall top (y 120); 2, 3 at y 180
ART[4098] = bank(foot(10, 14, ORA), foot(30, 10, RED), *[foot(10, 10, GRY)] * 6)  # front, y 235
ART[4097] = bank(*[foot(30, 20, c) for c in (PNK, CYN, YEL, LGR, LBL, MAG, GRY, SIL)])
ART[4096] = anim(*[s for layer in range(6) for s in            # 2*layer (+1 flipped: cheering)
                   (still(layer), run(1, 150, [(layer, 0, 0)], [(layer, 0, -3)]))])

# ---- race (2:260-387, 7:120-666, 8:303-535) ----
ART[5129] = bank((14, 16, -7, -10, 1), (14, 16, -7, -6, 1),          # beat notes at (x, 225): 0 up,
                 (16, 14, -10, -7, 1), (16, 14, -6, -7, 1), mid(12, 12, 2))  # 1 down, 2 left, 3 right, 4 any
ART[5130] = bank(mid(18, 18, 3))                   # hit / empty beat slot
ART[5131] = bank((10, 6, -10, -6, SIL), (16, 10, -16, -10, SIL), (6, 4, -6, -4, GRY))  # hop dust
ART[5120] = anim(run(0, 120, [(0, 0, 0)], [(0, -3, 0)], [(2, -6, 0)]),   # slots 13/14, one-shot
                 run(0, 120, [(1, 0, 0)], [(1, -4, 0)], [(0, -8, 0)], [(2, -10, 0)]))
ART[5132] = bank(mid(10, 10, YEL), mid(16, 16, ORA), mid(20, 20, RED))  # bonus glow
ART[5121] = anim(run(1, 150, [(1, 0, 0)], [(2, 0, 0)]),                # 0 loop
                 run(0, 120, *[[(k, 0, 0)] for k in (0, 1, 2)]),       # 1 in
                 run(0, 120, *[[(k, 0, 0)] for k in (2, 1, 0)]))       # 2 out
ART[5133] = bank(*[mid(22, 20, c) for c in (GRY, RED, YEL, GRN, CYN)])  # at (120,225): 0 target, 1..4 rating
ART[5122] = anim(*[still(k) for k in range(5)])
ART[5134] = bank((12, 10, -6, -10, DRK), (12, 4, -6, -4, SIL),         # gauge at x 7: 0 base, 1 top
                 (8, 4, -4, -4, GRN), (8, 2, -4, -2, GRN), (8, 2, -4, -2, YEL))  # 2 bottom, 3 fill, 4 cap
ART[5135] = bank((14, 2, -7, -1, 2), (14, 2, -7, -1, 3))   # gauge markers (player palette)
ART[5123] = anim(still(0), run(1, 100, [(1, 0, 0)], [(0, 0, 0)]))   # 0 engine (slot 10), 1 hop (11)
ART[5136] = bank((10, 4, -5, -2, 1))               # car progress bar on the gauge
ART[5137] = bank((8, 8, 0, 0, RED))                # misses left, rows from (5,5)
ART[5138] = bank((5, 6, 0, -3, 2), (22, 4, -11, -2, 2), (5, 3, 0, -1, 1))  # markers: gauge, beat, fuel
ART[5124] = anim(still(0), still(1), still(2))
ART[5139] = bank(                                  # HUD frame, all drawn at (0,240) (7:444-475)
    (38, 52, 50, 4, DRK),                          # 0 gear box
    (36, 8, 92, 0, GRY), (36, 8, 128, 0, SIL), (35, 8, 164, 0, GRY), (35, 8, 199, 0, SIL),  # 1..4 top
    (142, 6, 92, 54, GRY),                         # 5 bottom
    (4, 60, 88, 0, GRY), (38, 4, 50, 0, SIL), (38, 4, 50, 56, SIL),
    (6, 60, 234, 0, GRY),                          # 9 right edge: text panel x 92..234
    (6, 4, 0, -5, YEL))                            # 10 at (240 - w - 1, 300)
ART[5141] = bank(*[(20, 24, 0, 0, c) for c in (7, 8, 2, 4, 5, 6, 3, 1)])  # gear 0..7 at (56,251)
ART[5126] = anim(*[still(k) for k in range(8)])
ART[5140] = bank((10, 6, 4, 4, RED), (10, 6, 4, 4, DRK),               # lamp; frame 2..5; 6 meter, 7 level
                 (50, 10, 0, 0, GRY), (50, 3, 0, 57, GRY), (6, 54, 0, 3, GRY), (6, 54, 44, 3, GRY),
                 (38, 47, 6, 10, DRK), (34, 2, 8, 52, GRN))


def meter(k):                                      # 5140 meter with its bar at level k
    return [(6, 0, 0), (7, 0, -2 * k)]


ART[5125] = anim(*[(1, [(200, meter(k)), (200, meter(k)[:1])]) if 1 <= k <= 4 else  # 1..4 blink
                   (0, [(150, meter(20)), (150, meter(20)[:1]), (150, meter(20))]) if k == 21 else  # start
                   (1, [(1000, meter(k))]) for k in range(22)])
ART[5142] = bank((50, 60, 0, 0, 3), (22, 40, -22, -20, 3), (22, 3, -22, 0, 2))  # stage palette
ART[5143] = bank((50, 60, 0, 0, DRK))              # replaces 5142[0]: panel under the meters
ART[5127] = anim(*[(1, [(1000, [(1, 0, 0), (2, 0, 17 - 2 * k)])]) for k in range(16)])  # at (27,267) + mirror
ART[5145] = bank((8, 4, 0, -4, GRY), (4, 8, 0, 0, GRY), (6, 6, 0, -6, SIL))  # dialog: edge, side, corner
ART[5146] = bank((6, 6, -3, -8, YEL), (4, 4, -2, -6, W))   # wheel / arm flash
ART[5128] = anim(run(0, 100, [(0, 0, 0)], [(1, 0, 0)]))    # slots 16..23, one-shot

os.makedirs(OUT, exist_ok=True)
for rid, data in sorted(ART.items()):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)
