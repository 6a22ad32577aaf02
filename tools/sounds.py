#!/usr/bin/env python3
"""Writes the placeholder sound chunks, one for each sound id the code plays.

The sounds are missing, so every chunk is the same blank placeholder: a standard MIDI file (the
format MediaSoundManager.decode knows by its first byte, 'M') whose one track plays a single short
note. Ids: GameEngine.playSound, playSounds and showMessage ids, and the playCue ids of Sprite.java.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'chunks')
IDS = [1, 2, 3, 4, 5, 6, 9, 12, 13, 14, 15, 16, 20, 228, 229, 236, 242]
TICKS_PER_BEAT = 96


def midi():
    # delta 0 note on (channel 0, middle C), delta 48 ticks note off, delta 0 end of track
    track = bytes([0x00, 0x90, 60, 64, 48, 0x80, 60, 0, 0x00, 0xff, 0x2f, 0x00])
    header = b'MThd' + struct.pack('>IHHH', 6, 0, 1, TICKS_PER_BEAT)
    return header + b'MTrk' + struct.pack('>I', len(track)) + track


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for number in IDS:
        with open(os.path.join(OUT, str(number)), 'wb') as f:
            f.write(midi())
