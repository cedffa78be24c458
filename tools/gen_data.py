#!/usr/bin/env python3
"""Writes the game's placeholder data files into 001_part/src/main/resources.

Run from the project's root: python3 tools/gen_data.py
Not part of the game's jar. Every file is a blank placeholder in the layout its reader expects:
- /spr, /spr2, ...: sprite records [id u8][size s32 BE][body], the body as Sprite.parse reads it
  (little-endian): one plain 16x16 module, one frame, 6 anim frames, 64 animations of 6 frames.
- /sound.bin, /sound1.bin: [u16][N x u16 end offset][clips] (big-endian) as GameThread.loadSounds
  reads it; MIDI clips for the ids played as MIDI, WAV clips for the others.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '001_part', 'src', 'main', 'resources')
SPRITE_IDS = 64          # one sprite per actor kind
FRAMES_PER_ANIM = 6      # the boss clip divides by 6
ANIMS = 64               # every action number the code sets


def sprite_body(argb, w=16, h=16, frames=None, anims=ANIMS):
    """A sprite with one plain w x h module; frames is a list of (moduleCount, rect)."""
    b = struct.pack('<hi', 991, 0x01000000)              # version, flags: palettes and pixels
    b += struct.pack('<H', 1) + bytes([w, h])            # one module
    b += struct.pack('<H', 1) + struct.pack('<BbbB', 0, -(w // 2), -(h // 2), 0)  # frame module 0
    frames = frames or [(1, (-(w // 2), -(h // 2), w, h))]
    b += struct.pack('<H', len(frames))
    for n, _ in frames:
        b += struct.pack('<BBh', n, 0, 0)
    for _, (x, y, rw, rh) in frames:
        b += struct.pack('<bbBB', x, y, rw, rh)
    b += struct.pack('<H', FRAMES_PER_ANIM) + struct.pack('<BBhhB', 0, 1, 0, 0, 0) * FRAMES_PER_ANIM
    b += struct.pack('<H', anims) + struct.pack('<BBh', FRAMES_PER_ANIM, 0, 0) * anims
    b += struct.pack('<h', -30584)                       # 0x8888: ARGB8888 palettes
    b += bytes([6, 1]) + b''.join(struct.pack('<I', c) for c in argb)  # 6 palettes of 1 colour
    b += struct.pack('<h', 0x5602)                       # 8-bit indices
    b += struct.pack('<H', w * h) + bytes(w * h)
    return b


def kind_colours(i):
    base = 0xFF000000 | (((i * 97) % 200 + 40) << 16) | (((i * 57) % 200 + 40) << 8) | ((i * 31) % 200 + 40)
    return [base, 0xFFFFFFFF, 0xFFFF4040, 0xFF40FF40, 0xFF4040FF, 0xFFFFFF40]


def write_sprites(extra=None):
    records = {i: sprite_body(kind_colours(i)) for i in range(SPRITE_IDS)}
    records.update(extra or {})
    files = {}
    for i, body in sorted(records.items()):
        name = '/spr' if i // 20 == 0 else '/spr%d' % (i // 20 + 1)
        files.setdefault(name, b'')
        files[name] += struct.pack('>bi', i, len(body)) + body
    for name, data in files.items():
        open(OUT + name, 'wb').write(data)


def midi_clip(note):
    track = bytes([0x00, 0x90, note, 0x40, 0x60, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav_clip(samples=400):
    data = bytes(128 + (16 if (i // 10) % 2 else -16) for i in range(samples))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)


def write_sounds(name, clips):
    table, end = b'', 0
    for c in clips:
        end += len(c)
        table += struct.pack('>H', end & 0xFFFF)
    open(OUT + name, 'wb').write(struct.pack('>H', 0) + table + b''.join(clips))


def main():
    os.makedirs(OUT, exist_ok=True)
    write_sprites()
    write_sounds('/sound.bin', [midi_clip(60 + i) if i <= 6 else wav_clip() for i in range(18)])
    write_sounds('/sound1.bin', [midi_clip(72), wav_clip()])


if __name__ == '__main__':
    main()
