#!/usr/bin/env python3
"""Writes the placeholder sprite sheets, chunks 400 to 424 (Rasterizer.SHEET_CHUNK + sheet).

The art is missing, so every sheet is blank: a colour, a box for each of its frames and the
animations the code plays. Chunk layout, big-endian: u8 red, green, blue; u16 frame count, then
s16 left, top, right, bottom per frame; u16 animation count, then per animation a u8 length and
that many (s16 frame, u8 delay in ticks) pairs.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'chunks')
FRAMES = 200
ANIMS = 90
HIT_FRAME = 128

# sheet: (colour, default box); a unit's box is its collision box (Sprite.updateBounds)
# Every animation has 8 frames of 2 ticks: the code waits for frame 6 of some.
SHEETS = {
    0: (0xe0c080, (-3, -17, 3, -5)),    # units
    1: (0xd0d0d0, (-3, -3, 3, 3)),      # projectiles and launched objects
    2: (0xffa020, (-8, -8, 8, 8)),      # explosions and effects, the power bar
    3: (0x806040, (-2, -2, 2, 2)),      # debris, particles and decorations
    4: (0xff4040, (-6, -6, 6, 6)),      # kind 18, markers, the crosshair and cursor
    5: (0x909090, (-4, -10, 4, 0)),     # graves
    6: (0xffff00, (-6, -6, 6, 6)),      # state-17 cursor
    7: (0x4060a0, (-5, -10, 5, 0)),     # HUD
    8: (0xa0e0a0, (0, 0, 24, 24)),      # weapon icons
    9: (0x3080c0, (-6, -4, 6, 4)),      # swimmers
    10: (0xc03030, (-5, -10, 5, 0)),    # barrels and mines
    11: (0xe0a0ff, (-3, -17, 3, -5)),    # kind-29 units
    12: (0xffffff, (-1, -1, 1, 1)),     # kind 7
    14: (0x60c060, (-16, -16, 16, 16)), # touch arrows
}
# (sheet, frame): box, where a frame's place on screen is fixed by the code that draws it
BOXES = {
    (2, 58): (0, 0, 10, 8), (2, 59): (0, 0, 10, 8), (2, 60): (0, 0, 10, 8), (2, 61): (0, 0, 10, 8),
    (2, 62): (0, 0, 10, 8), (2, 63): (0, 0, 10, 8), (2, 64): (0, 0, 10, 8),
    (7, 32): (0, 0, 48, 48),     # left panel at (5, panelY)
    (7, 37): (0, 0, 48, 56),     # right panel at (592, 304)
    (7, 70): (-48, -58, 0, -8),  # menu button, right-aligned at (640, 310), above the right panel
    (7, 71): (0, 0, 32, 32),     # top-bar buttons at x 542 and 606
    (10, 9): (-4, -4, 4, 0),     # mine
    # the jump arrows, drawn 30 px above the unit, outside its 50 px hit-box: right (frames 7, 8,
    # 13, 14) at x - 15, left (4, 5, 10, 11) at x + 15; the aim area (15) around the unit
    (14, 7): (42, -16, 74, 16), (14, 8): (42, -16, 74, 16),
    (14, 13): (42, -16, 74, 16), (14, 14): (42, -16, 74, 16),
    (14, 4): (-74, -16, -42, 16), (14, 5): (-74, -16, -42, 16),
    (14, 10): (-74, -16, -42, 16), (14, 11): (-74, -16, -42, 16),
    (14, 15): (-80, -80, 80, 80),
}


def sheet(number):
    colour, box = SHEETS.get(number, (0x808080, (-4, -4, 4, 4)))
    data = struct.pack('>BBBH', colour >> 16, colour >> 8 & 255, colour & 255, FRAMES)
    for frame in range(FRAMES):
        data += struct.pack('>4h', *BOXES.get((number, frame), box))
    data += struct.pack('>H', ANIMS)
    for anim in range(ANIMS):
        frames = [anim % FRAMES] * 8
        if number == 0:
            # the third frame of a unit's animation is the hit frame of melee attacks
            frames[2] = HIT_FRAME
        data += struct.pack('>B', len(frames))
        for frame in frames:
            data += struct.pack('>hB', frame, 2)
    return data


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for number in range(25):
        with open(os.path.join(OUT, str(400 + number)), 'wb') as f:
            f.write(sheet(number))
