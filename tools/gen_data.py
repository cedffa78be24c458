#!/usr/bin/env python3
"""Writes the game's placeholder data files into src/main/resources.

Run from the project's root: python3 tools/gen_data.py
Not part of the game's jar. Every file is a plain placeholder in the layout its reader expects:
- /spr, /spr2, ...: sprite records [id u8][size s32 BE][body], the body as Sprite.parse reads it
  (little-endian). Id 0 is the font (one frame per Latin-1 code, a plain box per visible glyph);
  every other id 1..63 is one plain module, one frame, 6 anim frames, 64 animations of 6 frames.
- /sound.bin, /sound1.bin: [u16][N x u16 end offset][clips] (big-endian) as GameThread.loadSounds
  reads it; a minimal MIDI clip per id (the host's MIDI player has the volume control playSound sets).
- /text.bin: the string table GameCanvas.loadTexts reads (big-endian u16 count, then per string
  u16 id and a writeUTF string).
- /level.bin: one level in the layout GameCanvas.loadLevel reads (see its comment and LEVEL below).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
SPRITE_IDS = 64          # one sprite per actor kind
FRAMES_PER_ANIM = 6      # the boss clip divides by 6
ANIMS = 64               # every action number the code sets


def sprite_body(argb, w=16, h=16, frames=None, anims=ANIMS):
    """A sprite with one plain w x h module; frames is a list of (moduleCount, rect)."""
    b = struct.pack('<hi', 991, 0x01040000)              # version, flags: palettes and pixels, 16-bit anim offsets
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


# Font: glyph = frame id = character code (Latin-1). A frame's rect gives the advance (w) and the
# height (h); frame 0's height is the line height and frame 32 (space) the space width.
FONT_W, FONT_H = 5, 7        # the box drawn for a visible glyph
FONT_ADVANCE, FONT_LINE = 6, 9
FONT_PALETTES = 10           # drawText may select palettes 0..9 ('|d')


def font_body():
    """One box module; frames 0..255, one box each for the visible codes, none for the others."""
    visible = [33 <= c <= 126 or c >= 161 for c in range(256)]
    b = struct.pack('<hi', 991, 0x01040000)
    b += struct.pack('<H', 1) + bytes([FONT_W, FONT_H])
    b += struct.pack('<H', 1) + struct.pack('<BbbB', 0, 0, 1, 0)   # the box, 1 px below the top
    b += struct.pack('<H', 256)
    for c in range(256):
        b += struct.pack('<BBh', 1 if visible[c] else 0, 0, 0)
    for c in range(256):
        b += struct.pack('<bbBB', 0, 0, FONT_ADVANCE, FONT_LINE)
    b += struct.pack('<H', 1) + struct.pack('<BBhhB', 0, 1, 0, 0, 0)
    b += struct.pack('<H', 1) + struct.pack('<BBh', 1, 0, 0)
    b += struct.pack('<h', -30584)
    colours = [0xFFFFFFFF, 0xFFFFE040, 0xFFFF6060, 0xFF60FF60, 0xFF60A0FF,
               0xFFFFFF80, 0xFFC0C0C0, 0xFFFF80FF, 0xFF80FFFF, 0xFFFFA040]
    b += bytes([FONT_PALETTES, 2])                       # 10 palettes: transparent, ink
    for ink in colours:
        b += struct.pack('<II', 0x00000000, ink)
    b += struct.pack('<h', 0x5602)
    b += struct.pack('<H', FONT_W * FONT_H) + bytes([1]) * (FONT_W * FONT_H)
    return b


def kind_colours(i):
    base = 0xFF000000 | (((i * 97) % 200 + 40) << 16) | (((i * 57) % 200 + 40) << 8) | ((i * 31) % 200 + 40)
    return [base, 0xFFFFFFFF, 0xFFFF4040, 0xFF40FF40, 0xFF4040FF, 0xFFFFFF40]


# sprite ids drawn at another size than 16 x 16: the bullets (kind 9) and the boss (kind 50)
SPRITE_SIZES = {9: (4, 8), 50: (32, 32)}


def write_sprites(extra=None):
    records = {i: sprite_body(kind_colours(i), *SPRITE_SIZES.get(i, (16, 16))) for i in range(SPRITE_IDS)}
    records[0] = font_body()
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


def write_sounds(name, clips):
    table, end = b'', 0
    for c in clips:
        end += len(c)
        table += struct.pack('>H', end & 0xFFFF)
    open(OUT + name, 'wb').write(struct.pack('>H', 0) + table + b''.join(clips))


# ------------------------------------------------------------------------------------------------
# /text.bin: the ids getText is called with. 1000 + n are the banners (bannerId 6 at the start
# and at each respawn, 10 when a kind-41 boss falls); 1016 is the scrolling band of kind 25, which
# must not be empty; 1020..1025 the results screen.

TEXTS = {
    1006: 'GET READY',
    1010: 'BOSS DOWN',
    1016: 'WARNING ',
    1020: 'MISSION COMPLETE',
    1021: 'GAME OVER',
    1022: 'SCORE',
    1023: 'KILLS',
    1024: 'ITEMS',
    1025: 'BEST',
}


def write_texts():
    t = struct.pack('>H', len(TEXTS))
    for k, v in sorted(TEXTS.items()):
        e = v.encode('utf-8')
        t += struct.pack('>HH', k, len(e)) + e
    open(OUT + '/text.bin', 'wb').write(t)


# ------------------------------------------------------------------------------------------------
# /level.bin: one level.
#
# Parameters of the unit kinds, as GameData points at them: params[0] the draw lane (laneParam),
# params[1] the movement path (pathParam), params[2] the attack pattern (attackParam), params[3] the
# formation size of a kind-8 chain (formationParam); kind 8 also reads params[10] (homing, 0 none) and
# params[12] (drop code, -1 none). Kind 13, a ground target, reads only params[0] and params[5]
# (the lane of the turret, kind 15, it puts on itself); killed, it drops the bomb pickup
# (0x12000000). The boss (kind 50) reads params[6] (phase 2 health / 2), params[7] (phase 6
# health) and params[8] (the object spawned when it has fallen).

LANE = 3                     # the player's lane; units that collide with it share it
GROUND = 2                   # under the player's lane: shots hit it, the player flies over it

# object ids
O_PLAYER, O_SETUP = 0, 1
O_A1, O_A2, O_A3 = 2, 3, 4            # wave A: kind 8
O_C1, O_C2 = 5, 6                     # wave B: kind 17
O_POWER, O_MEDAL = 7, 8               # pickups: kind 28, items 0x06 (power) and 0x24 (medal)
O_B1, O_B2 = 9, 10                    # wave B: kind 8
O_BOSS, O_END = 11, 12                # the boss (kind 50) and the level-end trigger (kind 51)
O_G1, O_G2, O_G3 = 13, 14, 15         # wave A: kind 13 on the ground

# path ids
P_LEFT, P_RIGHT, P_CHASER, P_START, P_DRIFT = range(5)

# attack pattern ids
A_KIND8, A_KIND17 = 4, 5
PATTERNS = 106               # the code names patterns up to 105 (boss 62..86, bomb 95, kind 41 105)


def rec(kind, action, flags, x, y, params, pal=(0, 0, 0, 0)):
    """A spawn record as Actor.load reads it: x, y in world px."""
    return (struct.pack('>BbBBBHH', 0, kind, action, flags, len(params), x, y)
            + struct.pack('>4h', *pal) + struct.pack('>%dh' % len(params), *params))


def kind8(x, y):
    # attached (flag 4): its script moves it; path from the script, shoots pattern A_KIND8
    return rec(8, 0, 4, x, y, [LANE, -1, A_KIND8, 1, -1, -1, -1, -1, -1, -1, 0, -1, -1])


def ground(x, y):
    # no path of its own: it stays where the script puts it and scrolls by with the ground
    return rec(13, 0, 0, x, y, [GROUND, -1, -1, -1, -1, GROUND])


OBJECTS = [
    rec(5, 0, 0, 120, 20100, [LANE, -1, -1, -1]),                # O_PLAYER (the canvas flies it in)
    rec(0, 0, 0, 120, 20000, [0, -1, -1, -1, -1, -1, -1]),       # O_SETUP: start waypoint 0, banner
    # the rest are spawned by the scripts, which place them on the screen; until then they
    # stand at world (120, 0), far above the camera
    kind8(120, 0), kind8(120, 0), kind8(120, 0),                 # O_A1..3
    rec(17, 0, 0, 120, 0, [LANE, P_CHASER, A_KIND17, -1]),       # O_C1
    rec(17, 0, 0, 120, 0, [LANE, P_CHASER, A_KIND17, -1]),       # O_C2
    rec(28, 6, 0, 120, 0, [-1]),                                 # O_POWER
    rec(28, 36, 0, 120, 0, [-1]),                                # O_MEDAL
    kind8(120, 0), kind8(120, 0),                                # O_B1, O_B2
    rec(50, 0, 0, 120, 0, [LANE, -1, -1, -1, -1, -1, 250, 250, O_END]),   # O_BOSS
    rec(51, 0, 0, 120, 0, [-1, O_BOSS, -1]),                     # O_END: waits until the boss is gone
    ground(120, 0), ground(120, 0), ground(120, 0),              # O_G1..3
]
INITIAL = [O_PLAYER, O_SETUP]

# sprites[kind] = new Sprite(id): every kind the level draws or spawns
KINDS = [(5, 5), (8, 8), (9, 9), (13, 13), (15, 15), (17, 17), (28, 28), (42, 42), (50, 50), (52, 52)]
ROLES = [-1] * 9             # allyIndexA/B, bossIndex, bossPartA..D, left/rightPartIndex: none


def wp(x, y, speed, script=-1, mode=0):
    """A camera waypoint (world px) and its 9 waypointData values."""
    return (x, y, [speed, 0, 0, 0, 0, script, 0, 0, mode])


# The camera scrolls up 2 px a tick all the way: the boss comes into the screen only while it
# does (its phase -1 keeps it in world coordinates until it is 80 px down the screen). A segment
# must stay under 32768 / speed px: followCamera's aimAt multiplies the 8.8 distance by the speed.
WAYPOINTS = [
    wp(121, 20000, 2, script=0),         # start; script 0: wave A
    wp(121, 20000, 2),                   # repeats the start, so the camera sets off
    wp(121, 19700, 2, script=1, mode=1), # wave B; mode bit 1: the next enemy killed drops 0x09
    wp(121, 19400, 2, script=2),         # the boss (after wave B's script has ended)
    wp(121, 7400, 0),                    # the end of the scroll, some 6 minutes on: speed 0 stops it
    wp(121, 7300, 0),                    # only a next point for the one above
]


def srec(flags, start, obj, path, pos=None):
    """A script record [flags][start tick][object][path]; flags 2 adds the position record that
    follows it (x, y screen px, kept in 2-px units around (121, 160))."""
    r = bytes([flags, start, obj, path & 0xFF])
    if pos:
        r += bytes([0x10, 0, ((pos[0] - 121) // 2) & 0xFF, ((pos[1] - 160) // 2) & 0xFF])
    return r


REMOVE, PLACE, KEEP_ACTION = 1, 2, 4
SCRIPTS = [
    # 0: wave A, three kind-8 one behind the other from the top left; removed at the path's end.
    # Then three kind-13 in a column on the ground: each kill drops a bomb pickup.
    srec(REMOVE | PLACE, 60, O_A1, P_LEFT, (41, -20)) + srec(REMOVE | PLACE, 12, O_A2, P_LEFT, (41, -20))
    + srec(REMOVE | PLACE, 12, O_A3, P_LEFT, (41, -20))
    + srec(PLACE, 30, O_G1, P_START, (101, -10)) + srec(PLACE, 8, O_G2, P_START, (101, -10))
    + srec(PLACE, 8, O_G3, P_START, (101, -10)),
    # 1: wave B: a kind-17 chaser, two kind-8 from the top right, the power-up, another chaser,
    # the medal. A script spawns all its objects at its start, in record order, into the first
    # free level slots. load/initState keep a reused slot's path counters and pathDone, and a
    # kind 17 that finds them at a path's end chases at once; so the chasers take slot 1 (the
    # setup object's, which never moved) and a slot from 5 on (the kind-13 ones, whose records
    # ended and reset the counters, once a wreck is gone; or an unused one), and the three
    # objects in between take the slots of wave A, whose paths ended.
    srec(PLACE, 0, O_C1, P_START, (61, -20))
    + srec(REMOVE | PLACE, 10, O_B1, P_RIGHT, (201, -20)) + srec(REMOVE | PLACE, 12, O_B2, P_RIGHT, (201, -20))
    + srec(REMOVE | PLACE, 20, O_POWER, P_DRIFT, (101, -10))
    + srec(PLACE, 10, O_C2, P_START, (181, -20))
    + srec(REMOVE | PLACE, 30, O_MEDAL, P_DRIFT, (151, -10)),
    # 2: the boss, put just above the screen; the scroll brings it in. Its record must end while
    # the boss is still coming in: a record moves its actor with advance, which also runs the
    # actor's attack table, and the boss has no wait between volleys until phase 0 gives it one.
    srec(PLACE | KEEP_ACTION, 0, O_BOSS, P_START, (121, -60)),
]


def seg(frame, *moves):
    """A path segment: the frame value, then (dx, dy, ticks) steps in screen px per tick."""
    b = bytes([frame & 0xFF])
    for dx, dy, n in moves:
        b += bytes([dx & 0xFF, dy & 0xFF, n])
    return b


PATHS = [
    # P_LEFT: in from the top left, across and down, out at the bottom left; shoots at 30 and 75
    ([seg(0, (2, 3, 40)), seg(0, (0, 2, 20)), seg(0, (-2, 3, 70))], [30, 75]),
    # P_RIGHT: its mirror
    ([seg(0, (-2, 3, 40)), seg(0, (0, 2, 20)), seg(0, (2, 3, 70))], [30, 75]),
    # P_CHASER: wait, come down, hover and shoot once; then kind 17 lines up with the player
    ([seg(0, (0, 0, 20), (0, 3, 40), (0, 0, 15))], [65]),
    # P_START: one still tick; the actor then goes on with its own path
    ([seg(0, (0, 0, 1))], []),
    # P_DRIFT: a pickup drifting down
    ([seg(0, (0, 1, 240))], []),
]


def step(action, dx, dy, mode, vx=0, vy=0, speed=0, steps=1, wait=0, jump=0, health=0, p8=0, p9=0):
    """An attack step (13 bytes): the shot's action, its offset (px) from the shooter, then
    params 0..9 of the shot: mode (0 fixed velocity vx, vy px per tick; 1 aimed at the player at
    speed px per tick), vx, vy, speed, steps in the cycle (first step), ticks to the next step,
    aim kept for the whole cycle (first step), health (> 0: the shot can be shot down), p8, p9."""
    return struct.pack('>13b', action, dx, dy, mode, vx, vy, speed, steps, wait, jump, health, p8, p9)


def fan(action, n, vy, spread, steps=None, wait=0, dy=8):
    half = n // 2
    return [step(action, 0, dy, 0, vx=(k - half) * spread, vy=vy, steps=steps or n, wait=wait) for k in range(n)]


def aimed(action, n, speed, wait=0):
    return [step(action, 0, 8, 1, speed=speed, steps=n, wait=wait) for _ in range(n)]


DEFAULT_PATTERN = [step(2, 0, 8, 0, vy=4)]   # one shot straight down: the patterns no kind uses
PATTERN_TABLE = {
    # the player's, by weapon level (GameData.playerAttackPatterns): two volleys 6 ticks apart per cycle
    # (held fire starts the next cycle at once, so the wait inside the cycle paces the fire)
    0: [step(1, 0, -10, 0, vy=-12, steps=2, wait=5), step(1, 0, -10, 0, vy=-12)],
    1: [step(1, -5, -8, 0, vy=-12, steps=4), step(1, 5, -8, 0, vy=-12, wait=5),
        step(1, -5, -8, 0, vy=-12), step(1, 5, -8, 0, vy=-12)],
    2: [step(1, 0, -10, 0, vy=-12, steps=6), step(1, -6, -8, 0, vx=-2, vy=-12),
        step(1, 6, -8, 0, vx=2, vy=-12, wait=5), step(1, 0, -10, 0, vy=-12),
        step(1, -6, -8, 0, vx=-2, vy=-12), step(1, 6, -8, 0, vx=2, vy=-12)],
    3: [step(1, 0, -10, 0, vy=-14, steps=8), step(1, -6, -8, 0, vx=-2, vy=-13),
        step(1, 6, -8, 0, vx=2, vy=-13), step(1, 0, -4, 0, vy=-14, wait=5), step(1, 0, -10, 0, vy=-14),
        step(1, -6, -8, 0, vx=-2, vy=-13), step(1, 6, -8, 0, vx=2, vy=-13), step(1, 0, -4, 0, vy=-14)],
    A_KIND8: aimed(2, 1, 3),
    A_KIND17: aimed(2, 1, 4),
    # the boss (kind 50): phase 0 cycles 62, 63, 64; phase 2 alternates 65 and 77; phase 6 79, 86
    62: fan(2, 3, 4, 2),
    63: fan(2, 5, 3, 1),
    64: aimed(2, 4, 4),
    65: fan(2, 5, 4, 2),
    77: aimed(2, 3, 5, wait=3),
    79: fan(2, 3, 5, 1),
    86: aimed(2, 2, 4, wait=4),
}


def write_level():
    spawn = b''.join(OBJECTS)
    body = struct.pack('>iib', 0x102040, 0x406080, 0)       # colours, music: sound 0
    body += struct.pack('>B', len(KINDS)) + b''.join(struct.pack('>BB', k, s) for k, s in KINDS)
    body += struct.pack('>9h', *ROLES)
    body += struct.pack('>HH', len(OBJECTS), len(spawn)) + spawn
    body += struct.pack('>B', len(INITIAL)) + b''.join(struct.pack('>H', o) for o in INITIAL)
    body += struct.pack('>H', len(WAYPOINTS))
    for x, y, data in WAYPOINTS:
        body += struct.pack('>ii', x << 8, y << 8) + struct.pack('>9h', *data)
    body += struct.pack('>B', len(SCRIPTS))
    for s in SCRIPTS:
        body += struct.pack('>H', len(s) // 4) + s
    body += struct.pack('>B', PATTERNS)
    for p in range(PATTERNS):
        steps = PATTERN_TABLE.get(p, DEFAULT_PATTERN)
        body += struct.pack('>B', len(steps)) + b''.join(steps)
    body += struct.pack('>B', len(PATHS))
    for segments, ticks in PATHS:
        body += struct.pack('>B', len(segments))
        for s in segments:
            body += struct.pack('>B', len(s)) + s
        body += struct.pack('>B', len(ticks)) + bytes(ticks)
    body += struct.pack('>HHB', 0, 0, 16)                    # no collision map: nothing is solid
    open(OUT + '/level.bin', 'wb').write(struct.pack('>B', 1) + struct.pack('>i', len(body)) + body)


def main():
    os.makedirs(OUT, exist_ok=True)
    write_sprites()
    write_sounds('/sound.bin', [midi_clip(60 + i) for i in range(18)])
    write_sounds('/sound1.bin', [midi_clip(72), midi_clip(73)])
    write_texts()
    write_level()


if __name__ == '__main__':
    main()
