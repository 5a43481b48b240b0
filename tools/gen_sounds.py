#!/usr/bin/env python3
"""Writes the placeholder music 2054..2065 into src/main/resources/r/: each a plain
Standard MIDI File (format 0, one track), a four-second loop of eight notes."""
import os, struct

OUT = os.path.join('src', 'main', 'resources', 'r')
TICKS = 96                           # ticks per quarter note; default tempo 120 bpm
STEPS = (0, 4, 7, 12, 7, 4, 0, -5)   # a plain arpeggio, shifted per resource


def var_len(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def midi(base, program):
    ev = var_len(0) + bytes((0xC0, program))
    for step in STEPS:
        ev += var_len(0) + bytes((0x90, base + step, 96))
        ev += var_len(TICKS) + bytes((0x80, base + step, 0))
    ev += var_len(0) + b'\xff\x2f\x00'   # end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, TICKS)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)


os.makedirs(OUT, exist_ok=True)
for i in range(12):
    with open(os.path.join(OUT, str(2054 + i)), 'wb') as f:
        f.write(midi(48 + 2 * i, (i * 8) % 128))
