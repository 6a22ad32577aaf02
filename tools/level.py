#!/usr/bin/env python3
"""Writes the level chunks, 600 on (LevelScreen.LEVEL_CHUNK + level).

Chunk layout, big-endian: u16 width, height, water line; s16 margin left, top; u8 ceiling; s16
ground top of each column (solid from there to the bottom); u16 object count, then per object a
u8 kind and the record Sprite.load reads; u16 script count, then per script a u8 opcode and the
record SpriteCommand.readParams reads.
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'chunks')
WIDTH, HEIGHT, WATER = 1280, 600, 530


def ground(x):
    # hills, sinking under the water at both ends
    top = 380 + 50 * math.sin(x / 140.0) + 25 * math.sin(x / 53.0 + 1)
    if x < 60 or x >= WIDTH - 60:
        top = 560
    return int(top)


def unit(team, x, facing, health=100):
    # enabled, snapped to the ground from 40 px above it
    return struct.pack('>BiBBBBBii', 1, 0, 1, 1, health, team, facing, x, ground(x) - 40)


def barrel_or_mine(kind, x):
    return struct.pack('>BiBii', kind, 0, kind, x, ground(x) - 30)


def decoration(x, anim):
    return struct.pack('>BiBBii', 5, 0, 1, anim, x, ground(x))


def kind18(x, health):
    return struct.pack('>BiBii', 18, 0, health, x, ground(x))


def kind29(team, x, anim, health):
    return struct.pack('>BiBBBBBii', 29, 0, 1, anim, health, 0, team, x, ground(x) - 30)


def area_trigger(target, x, y, w, h):
    # 60: delay, armed, target id, once; w, h, u8, s16, x, y
    return struct.pack('>BhBhBhhBhhh', 60, 0, 1, target, 1, w, h, 0, 0, x, y)


def death_trigger(target, x, y, w, h):
    # 63: a unit died in the area
    return struct.pack('>BhBhBhhhhh', 63, 0, 1, target, 1, w, h, 0, x, y)


def event_trigger(opcode, target, value):
    # 66 weapon chosen, 67 a team down to value units (kind 29 counts in its team), 68 kind-29
    # units down to value
    return struct.pack('>BhBhBB', opcode, 0, 1, target, 1, value)


def popup(ident, delay, value, style, x, y):
    # 94: delay, id; value, style, x, y
    return struct.pack('>BhhhBhh', 94, delay, ident, value, style, x, y)


def level0():
    data = struct.pack('>HHHhhB', WIDTH, HEIGHT, WATER, 0, 0, 0)
    data += b''.join(struct.pack('>h', ground(x)) for x in range(WIDTH))
    objects = [
        # the units, one after another: team 0 (human) facing right, team 1 facing left
        unit(0, 200, 1), unit(0, 400, 1), unit(1, 880, 0), unit(1, 1080, 0),
        barrel_or_mine(15, 300), barrel_or_mine(15, 980),
        barrel_or_mine(16, 600), barrel_or_mine(16, 700),
        decoration(520, 15), kind18(780, 1), kind29(1, 1160, 10, 100),
    ]
    data += struct.pack('>H', len(objects)) + b''.join(objects)
    scripts = [
        area_trigger(1, 470, 200, 40, 330),
        death_trigger(2, 0, 0, WIDTH, HEIGHT),
        event_trigger(66, 3, 0),
        event_trigger(67, 4, 2),
        event_trigger(68, 5, 0),
        popup(1, 20, 1, 1, 490, ground(490) - 40),
        popup(2, 20, 2, 1, 300, 300),
        popup(3, 20, 3, 1, 300, 320),
        popup(4, 20, 4, 1, 300, 340),
        popup(5, 20, 5, 1, 1160, ground(1160) - 40),
    ]
    data += struct.pack('>H', len(scripts)) + b''.join(scripts)
    return data


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, '600'), 'wb') as f:
        f.write(level0())
