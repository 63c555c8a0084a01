#!/usr/bin/env python3
"""Writes the game's data packs into src/main/resources.

Run from the repository root:  python3 tools/makepacks.py
Plain Python 3, standard library only; the output is the same on every run.

The byte layouts are the ones the game's readers take (GameCanvas openPack/seekResource/readBytes/
readObjectAt/readObject/readStringTable/loadStringBlock, Sprite.load, GameData.initLayer/loadSound,
GameUi.getCell/loadLevel, GameLogic.loadScript). All numbers are little-endian except inside the MIDI
files, which are standard (big-endian) MIDI.

The art is a blank placeholder: a sprite is a few flat boxes in one colour per palette.
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u8(v):
    return struct.pack("<B", v & 0xFF)


def u16(v):
    return struct.pack("<H", v & 0xFFFF)


def s16(v):
    return struct.pack("<h", v)


def u32(v):
    return struct.pack("<I", v & 0xFFFFFFFF)


# ---------------------------------------------------------------------------------------------------
# Pack container.
#   u16 count, u16 blocks (always 1), u16 first index of block 0 (0),
#   u32 offset[count + 1]: ABSOLUTE file position of each resource, the last one = end of file,
#   then the resources.
# The reader drops the first byte of every non-empty resource, so each one starts with a lead byte.

def res(payload):
    """A resource: the lead byte the reader drops, then the payload."""
    return b"\x00" + payload


EMPTY = b""  # a zero-length resource (its slot exists, it holds nothing)


def pack(resources):
    n = len(resources)
    pos = 6 + 4 * (n + 1)  # header size = position of resource 0
    offsets = []
    for r in resources:
        offsets.append(pos)
        pos += len(r)
    offsets.append(pos)
    return u16(n) + u16(1) + u16(0) + b"".join(u32(o) for o in offsets) + b"".join(resources)


# ---------------------------------------------------------------------------------------------------
# Objects for readObjectAt. Token byte: bits 0-2 element type (0 byte, 1 short, 2 int), bit 3 set = u16
# length (else u8), bits 4-7 stored width (1 = 16-bit elements).

def int_array_s16(values):
    """int[] stored as s16 elements, u8 length: token 0x12."""
    return b"\x12" + u8(len(values)) + b"".join(s16(v) for v in values)


def short_array_u16(values):
    """short[] stored as 16-bit elements, u16 length: token 0x19."""
    return b"\x19" + u16(len(values)) + b"".join(s16(v) for v in values)


EMPTY_BYTE_ARRAY = b"\x00\x00"  # byte[0]: token 0x00, u8 length 0


# ---------------------------------------------------------------------------------------------------
# Sprite (Sprite.load):
#   u8 P, P x u32 ARGB colour (alpha 0 = drawn as nothing)
#   u16 F, per frame: u8 R, R x s16 x, y, w, h (pixels from the frame origin = the object's feet)
#   u16 A, per animation: u8 N, N x (u16 frame, u8 duration in ms, s8 dx, s8 dy)
# An animation the sprite does not list shows frame 0, so a sprite with A = 0 shows frame 0 for every
# animation the game asks for, for 100 ms. The player moves one step per animation frame, and once per
# game frame while a frame lasts longer than the game frame (62 ms) (SpriteBehaviors.tickAnim ->
# ActorMover.updateMovement); its sprite lists every animation number, each one frame of FRAME_MS.

BLANK = (0, 0, 0, 0)  # a rectangle of no size: draws nothing, collides with nothing
FRAME_MS = 100


def sprite(colours, frames, anims=()):
    out = u8(len(colours)) + b"".join(u32(c) for c in colours)
    out += u16(len(frames))
    for rects in frames:
        out += u8(len(rects)) + b"".join(s16(x) + s16(y) + s16(w) + s16(h) for x, y, w, h in rects)
    out += u16(len(anims))
    for frame_list in anims:
        # every frame lasts FRAME_MS and has no offset
        out += u8(len(frame_list)) + b"".join(u16(f) + u8(FRAME_MS) + b"\x00\x00" for f in frame_list)
    return out


def box(colour, rect):
    """One frame, one rectangle, every animation shows it."""
    return sprite([colour], [[rect]])


# colours (ARGB)
CLEAR = 0x00000000
WHITE = 0xFFFFFFFF
UI_BLUE = 0xFF1C3C8C
BACK_BLUE = 0xFF102048
SPLASH_BLUE = 0xFF2040C0
PLAYER_BLUE = 0xFF2050FF
WEREHOG = 0xFF6030A0
ENEMY_RED = 0xFFE02020
BOSS_RED = 0xFF901010
GOLD = 0xFFFFD000
GOAL_GREEN = 0xFF20C040
ORANGE = 0xFFFF8020
GREY = 0xFF909090
BROWN = 0xFF8A5A2A
SKY = 0xFF5880C8
SKY_NIGHT = 0xFF202850
GROUND = 0xFF3C9A3C
GROUND_NIGHT = 0xFF1E4A1E


# ---------------------------------------------------------------------------------------------------
# /5: splash, title/background, HUD, UI kit.

def splash_sprite():
    # Raw frames 0 and 1 are drawn on white, centred by their size, so the boxes start at (0, 0).
    return sprite([SPLASH_BLUE], [[(0, 0, 96, 48)], [(0, 0, 64, 64)]])


def title_sprite():
    # Drawn at the screen centre (88, 110): anim 0 = title, anim 1 = menu background; full screen.
    full = [(-88, -110, 176, 220)]
    return sprite([BACK_BLUE, BACK_BLUE], [full], [[0], [0]])


def hud_sprite():
    # Anims 0-14 are the in-game HUD pieces, all drawn at the screen centre: blank, so the play view
    # stays clear (the game writes the time, lives and rings as text). Anims 15-18 are the list's
    # scroll arrows: 17/18 at (88, 23) above the list, 15/16 at (88, 189) below it (16/18 = pressed).
    frames = [[BLANK], [(-5, -2, 10, 4)], [(-7, -3, 14, 6)]]
    anims = [[0]] * 15 + [[1], [2], [1], [2]]
    return sprite([WHITE], frames, anims)


def ui_sprite():
    # Animation numbers as the screens draw them (x, y = where the code puts the origin):
    #   0 top bar (88, 0)               1 bottom bar (88, 220)      2, 3 panel (the code fills it)
    #   4, 5 soft-key plates (0, 220) and (176, 220)                6-8 list row selected/normal/off
    #   9-11 rows in the level list      12 zone tab (the code fills it)
    #   13 loading-bar frame, 14 its fill (88, 192)                 15, 16 yes/no button selected/normal
    #   19-21 rows in the time-attack list
    # Rows are drawn 15 px above the text's centre line, so a row box spans y 0..20.
    frames = [
        [BLANK],                                            # 0 nothing
        [(-88, 0, 176, 16)],                                # 1 top bar
        [(-88, -16, 176, 16)],                              # 2 bottom bar
        [(0, -20, 56, 20)],                                 # 3 left soft-key plate
        [(-56, -20, 56, 20)],                               # 4 right soft-key plate
        [(-70, 0, 140, 20)],                                # 5 selected row
        [(-68, -7, 136, 1), (-68, 6, 136, 1), (-68, -7, 1, 14), (67, -7, 1, 14)],  # 6 bar frame
        [(-67, -6, 134, 12)],                               # 7 bar fill
        [(-30, -9, 60, 18)],                                # 8 selected button
    ]
    selected_row = [5, 0]  # frame 1 blinks while the choice is being confirmed
    anims = [
        [1], [2], [0], [0], [3], [4],
        selected_row, [0], [0],                             # 6-8
        selected_row, [0], [0],                             # 9-11
        [0], [6], [7],                                      # 12-14
        [8, 0], [0],                                        # 15-16
        [0], [0],                                           # 17-18 (not drawn)
        selected_row, [0], [0],                             # 19-21
    ]
    return sprite([UI_BLUE, UI_BLUE], frames, anims)


# ---------------------------------------------------------------------------------------------------
# /2: the font (the game draws its text with the phone font; the palettes are the text colours) and
# the character table (character code -> glyph number, -1 = none; printable ASCII only).

FONT_COLOURS = [
    0xFFFFFFFF,  # 0 normal text
    0xFFFFE040,  # 1 selected row, highlights
    0xFF808080,  # 2 disabled row
    0xFF80FF80,  # 3
    0xFFFFA020,  # 4 headings, panel text
    0xFFFFFFFF,  # 5 splash lines
    0xFF60E0FF,  # 6
]


def font_sprite():
    return sprite(FONT_COLOURS, [])


def char_table():
    return [c - 32 if 32 <= c < 127 else -1 for c in range(256)]


# ---------------------------------------------------------------------------------------------------
# /7: the 42 level sprites, index = object type = GameCanvas.spriteNames index.
# Origin = the object's feet; the collision rectangle is the drawn box.

PLAYER = (-8, -32, 16, 32)
SMALL = (-8, -16, 16, 16)

LEVEL_SPRITES = [
    # index, name, colour, rectangle
    (0, "SONIC", PLAYER_BLUE, PLAYER),
    (1, "ACCELERATOR", ORANGE, (-8, -8, 16, 8)),
    (2, "SONIC_BOOST_WAV", CLEAR, SMALL),        # effect: not drawn
    (3, "SONIC_BOOST_DETAIL", CLEAR, SMALL),     # effect: not drawn
    (4, "ENEMY", ENEMY_RED, (-12, -24, 24, 24)),
    (5, "CIRCLE", GREY, (-16, -32, 32, 32)),
    (6, "BONUS", GOLD, SMALL),                   # rings and the item icons of the unlock screen
    (7, "LV_END", GOAL_GREEN, PLAYER),           # see level_end_sprite
    (8, "ITEM", GOLD, SMALL),
    (9, "DETAIL", GREY, SMALL),
    (10, "ROPE", BROWN, (-2, -32, 4, 32)),
    (11, "BLOCKER", GREY, (-8, -32, 16, 32)),
    (12, "PLATFORM", BROWN, (-16, -8, 32, 8)),
    (13, "BUBBLE", GREY, SMALL),
    (14, "BOSS", BOSS_RED, (-24, -48, 48, 48)),
    (15, "GREECE_CIRCLE", GREY, (-16, -32, 32, 32)),
    (16, "GREECE_ITEM", GOLD, SMALL),
    (17, "FIST", ENEMY_RED, SMALL),
    (18, "SHADOWS", CLEAR, SMALL),               # effect: not drawn
    (19, "SONIC_WEREHOG", WEREHOG, (-10, -32, 20, 32)),
    (20, "ENEMY_CREATOR", GREY, SMALL),
    (21, "BLAST", CLEAR, SMALL),                 # effect: not drawn
    (22, "MISC", GREY, SMALL),
    (23, "MECC", GREY, SMALL),
    (24, "SPARKLIES", CLEAR, SMALL),             # effect: not drawn
    (25, "BALL", ENEMY_RED, SMALL),
    (26, "CHECKPOINT", GOAL_GREEN, (-4, -32, 8, 32)),
    (27, "MOVINGWALL", BROWN, (-8, -48, 16, 48)),
    (28, "FIRETHROWER", ENEMY_RED, SMALL),
    (29, "SONICSAFETYCOVER", CLEAR, SMALL),      # effect: not drawn
    (30, "FINALBOSS", BOSS_RED, (-24, -36, 48, 36)),
    (31, "WINDOW", GREY, SMALL),
    (32, "EUROP_CIRCLE", GREY, (-16, -32, 32, 32)),
    (33, "EUROP_ITEM", GOLD, SMALL),
    (34, "MAGNET", GREY, SMALL),
    (35, "POST", GREY, SMALL),
    (36, "SPIKE", ENEMY_RED, (-8, -8, 16, 8)),
    (37, "DRUM", ORANGE, (-12, -16, 24, 16)),
    (38, "ENEMY_FISH", ENEMY_RED, (-12, -24, 24, 24)),
    (39, "ENEMY_BUG", ENEMY_RED, (-12, -24, 24, 24)),
    (40, "ENEMY_BIRD", ENEMY_RED, (-12, -24, 24, 24)),
    (41, "ENEMY_MINIBOSS", BOSS_RED, (-16, -32, 32, 32)),
]


def level_end_sprite():
    # The sign uses animations 0-2; hit effects borrow animations 5-7 of this sprite: a small puff.
    frames = [[PLAYER], [(-6, -14, 12, 12)]]
    return sprite([GOAL_GREEN], frames, [[0], [0], [0], [0], [0], [1], [1], [1]])


def player_sprite(colour, rect):
    # animations 0-255, all showing frame 0 (see FRAME_MS)
    return sprite([colour], [[rect]], [[0]] * 256)


def level_sprites():
    out = []
    for index, _name, colour, rect in LEVEL_SPRITES:
        assert index == len(out)
        if index == 7:
            out.append(level_end_sprite())
        elif index in (0, 19):
            out.append(player_sprite(colour, rect))
        elif index == 30:
            out.append(final_boss_sprite(colour, rect))
        else:
            out.append(box(colour, rect))
    return out


# ---------------------------------------------------------------------------------------------------
# /8, /9, /10: tile sets. Resource 0 = tiles of layer 0 (background), resource 1 = tiles of layer 1
# (the play field). Tile n is frame n; tile 0 means an empty cell, so frame 1 is the tile used.
# Palette 1 is the one the marked (night) levels select.

def tile_sprite(colour, night):
    tile = [(0, 0, 16, 16)]
    return sprite([colour, night], [tile, tile])


# ---------------------------------------------------------------------------------------------------
# /12 ... /19: level packs.
#   0, 1, 2   layer 0: dims (u16 cols, u16 rows), tiles (cols*rows bytes, 0 = empty), flags (empty = 0)
#   3, 4, 5   layer 1, same; its size is the map size
#   6         not read
#   7         collision cells: 2 bits per cell, cell i = x + y*cols in byte i/4 at bits (i%4)*2,
#             0 empty, 1 solid
#   8         object records: u8 n, then n x s16: type, id, x, y, attribute, args...
#   9         scripts: u8 count, then per script u16 length + body

COLS, ROWS = 40, 14          # 640 x 224 px
FLOOR_ROW = 12               # rows 12-13 are ground; their top, y = 192, is the floor line
FLOOR_Y = FLOOR_ROW * 16

# (type, id, x, y, attribute, args). Attribute 1 = active; 11 = active and updated whenever in view.
def path(width):
    """The floor the player runs on, over width px: a path (type 100 head -> type 101 points, args[0] = next id,
    -1 = end)."""
    return [
        (100, 100, 0, FLOOR_Y, 0, [101]),
        (101, 101, 0, FLOOR_Y, 0, [102]),
        (101, 102, width - 1, FLOOR_Y, 0, [-1]),
    ]


# The start checkpoint: a zone around the player's start; action 2 saves the checkpoint
# (GameUi.saveCheckpoint) once the player stands inside it. A hurt player with lives left goes back
# to the last checkpoint (GameUi.restartLevel(1)), so every level needs one before any harm.
CHECKPOINT = (102, 41, 0, 96, 11, [96, 112, 2, 1, -1, -1, -1, -1, -1])

LEVEL_RECORDS = path(COLS * 16) + [
    # The player (its type per level is in PLAYER_TYPES below): args[0] = 0 faces right. Starts 16 px above
    # the floor and drops onto the path.
    ("player", 1, 32, FLOOR_Y - 16, 1, [0]),
    CHECKPOINT,
    # Rings: pickup kind 8 (one ring), layer 0, 4 more copies every 24 px (x 128 ... 224).
    (6, 10, 128, FLOOR_Y - 16, 1, [0, 8, 0, 4, 24, 0]),
    # One enemy (patrols): dir 0, default animations, box (-64, -48, 128, 64) around it, layer 0,
    # group 0, wave 0, 1 hit.
    (4, 20, 320, FLOOR_Y - 16, 1, [0, 0, -64, -48, 128, 64, 0, 0, 0, 1]),
    # The level's end: a zone from (544, 96) to the map's right edge, 112 px high; action 3 finishes
    # the level (results screen) once the watched object id 1 (the player) stands inside it.
    (102, 40, 544, 96, 11, [COLS * 16 - 544, 112, 3, 1, -1, -1, -1, -1, -1]),
    # The end sign inside the zone, so the player can see where the level ends.
    (7, 30, 600, FLOOR_Y, 1, [0, 0, 0]),
]


BOSS4_ARENA = 352            # each arena: a zone 352 px wide; arena 2 right next to arena 1
BOSS4_X = 32                 # arena 1's left edge, kept off the path's start (a player pushed back by the
                             # arena's edge at full speed overshoots it by up to 23 px, and runs off the
                             # path within about 12 px of its end)
BOSS4_TOP = FLOOR_Y - 178    # the boss code puts the arena's floor line 178 px below the zone top


def boss4_zone(ident, x):
    # Type 106: spawns once the player is strictly inside args[0] x args[1] from (x, y); args[2] = 5
    # holds the camera's and the player's x to the zone (GameCanvas.camMinX/camMaxX); args[3..6] =
    # the zone's box from (x, y), which is GameCanvas.heldObject while the player is inside it.
    return (106, ident, x, BOSS4_TOP, 11, [BOSS4_ARENA, 200, 5, 0, 0, BOSS4_ARENA, 200])


def boss_level_4():
    """Level 4 (Zone 2 boss): its records and its width in tiles."""
    width = 2 * BOSS4_X + 2 * BOSS4_ARENA
    return path(width) + [
        ("player", 1, BOSS4_X + 32, FLOOR_Y - 16, 1, [0]),
        # Arena 1, where the player starts; the boss removes it after 3 hits and waits, passing along
        # y 258 (under this floor), until the player enters arena 2 for the other 5.
        boss4_zone(50, BOSS4_X),
        boss4_zone(51, BOSS4_X + BOSS4_ARENA),
        # The boss (type 14, args[1] unused): after its intro it moves to (244, 45) and takes 8 hits;
        # the last one ends the level (results screen).
        (14, 60, 244, BOSS4_TOP + 45, 1, [0, 0]),
        # Sprite 22 (SPR_MISC), which the boss draws over itself, is loaded for a type 22 record:
        # a small piece in the left corner of arena 1.
        (22, 61, BOSS4_X + 8, FLOOR_Y, 1, [0, 0, 0]),
    ], width // 16


def boss_level_7():
    """Level 7 (Zone 3 boss): its records and its width in tiles. No end zone: the fight ends the level."""
    cols = 140
    return path(cols * 16) + [
        ("player", 1, 120, FLOOR_Y - 16, 1, [0]),
        CHECKPOINT,
        # The boss (args[1] != 25; 25 would be a background piece). It makes its rider, the marker, and
        # chases the player from the view's left edge until x 804, where it waits for an arena.
        (30, 50, 16, FLOOR_Y, 1, [0, 0]),
        # Arenas: type 106, spawned while the player is inside (x, y, args[0], args[1]); args[2] = 5
        # holds the camera between x and x + args[0] - 176 and the player inside; args[3..6] is the box
        # the player must stay in, 32 px wider on each side since the player's step can overshoot the
        # hold. Arena A lies past x 804 + the camera's lag, so the chase ends before the camera locks;
        # the boss leaves it after five hits and rains drops up to x 2000, and arena B is the second phase.
        (106, 60, 944, 0, 11, [176, 224, 5, -32, 0, 240, 224]),
        (106, 61, 2016, 0, 11, [176, 224, 5, -32, 0, 240, 224]),
        # Type 34 [direction, kind, layer]: kind 1, a switch on the floor where the held player stops at
        # the arena's left edge, sends the landed boss up; kind 0, the target it flies to, low enough
        # that a jump from the floor reaches the boss there.
        (34, 70, 2040, FLOOR_Y, 1, [0, 1, 0]),
        (34, 71, 2104, 104, 1, [0, 0, 0]),
    ], cols


def final_boss_sprite(colour, rect):
    """Sprite 30: the level 7 boss, its rider (the marker) and its drops share this box. It is 36 px
    high, so the player's 42 px jump lands on the landed boss and, from there, reaches the rider at
    y 116. The boss's pauses are the player's time: animation 0 (it appears) 1.5 s before the chase,
    36 (before it drops) 0.5 s to run, 11 and 12 (on the ground, and at the target) 2.5 and 1.5 s
    to hit it."""
    anims = [[0]] * 58
    anims[0], anims[36], anims[11], anims[12] = [0] * 15, [0] * 5, [0] * 25, [0] * 15
    return sprite([colour], [[rect]], anims)


def level_pack(player_type, level_records, cols):
    records = b""
    for rec in sorted(level_records, key=lambda r: r[2]):  # the game searches the records by x
        kind, ident, x, y, attr, args = rec
        if kind == "player":
            kind = player_type
        fields = [kind, ident, x, y, attr] + list(args)
        records += u8(len(fields)) + b"".join(s16(f) for f in fields)

    # layer 0: one sky tile, repeated over the whole view (layer 0 wraps)
    back_dims, back_tiles = u16(1) + u16(1), b"\x01"
    # layer 1: empty above the floor, tile 1 on the ground rows
    field_tiles = bytes(1 if row >= FLOOR_ROW else 0 for row in range(ROWS) for _ in range(cols))
    cells = [1 if row >= FLOOR_ROW else 0 for row in range(ROWS) for _ in range(cols)]
    collision = bytearray((len(cells) + 3) // 4)
    for i, c in enumerate(cells):
        collision[i // 4] |= c << ((i % 4) * 2)

    scripts = u8(1) + u16(0)  # one script, number 0, empty

    return pack([
        res(back_dims), res(back_tiles), EMPTY,
        res(u16(cols) + u16(ROWS)), res(field_tiles), EMPTY,
        EMPTY,
        res(bytes(collision)),
        res(records),
        res(scripts),
    ])


# ---------------------------------------------------------------------------------------------------
# /3: ten sounds. Each: lead byte + a standard MIDI file (format 0, one track, 96 ticks per beat at the
# default 120 bpm): one quiet note of a quarter second, then silence up to one second. Slot i plays
# note 60 + 2i so the sounds can be told apart.

def midi(note):
    track = bytes([
        0x00, 0x90, note, 0x20,       # at 0: note on, velocity 32
        0x30, 0x80, note, 0x00,       # after 48 ticks: note off
        0x81, 0x10, 0xFF, 0x2F, 0x00,  # after 144 more ticks: end of track
    ])
    header = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
    return header + b"MTrk" + struct.pack(">I", len(track)) + track


# ---------------------------------------------------------------------------------------------------
# /EN: the language table (resource 0: u32 count, u32 end offset of each string, UTF-8 text).
# The game shows every text upper-cased. "\n" breaks a line; "%s0" in the about text is replaced by
# the MIDlet version. Screens that wrap (level intros, loading hints, credits, dialogs) wrap by
# themselves; the help pages and the about text are broken by hand.

TEXT_COUNT = 246

TEXT = {
    # soft keys and buttons
    39: "Select", 40: "OK", 41: "Back", 43: "Next", 44: "Skip", 154: "Skip",
    45: "Yes", 46: "No",
    # dialogs
    51: "Enable sound?",
    64: "Exit the game?",
    87: "Erase all saved progress?",
    88: "Saved data erased.",
    94: "Quit to the main menu?",
    95: "Restart this level?",
    # main menu
    68: "Main menu",
    69: "New game", 91: "Continue", 152: "Time attack", 72: "Options", 73: "Help", 75: "About",
    77: "Exit",
    # options
    52: "Sound", 59: "On", 60: "Off", 85: "Erase data",
    # loading and title
    61: "Loading", 63: "Press 5", 197: "Get ready",
    # pause menu
    89: "Pause", 92: "Resume", 93: "Restart", 223: "Music: off", 224: "Music: on",
    # about
    136: "About this game\n\nVersion %s0\n\nA platform game\nfor MIDP 2.0 phones.\n\n"
         "Run, jump, collect\nrings and reach the\nend of every level.\n\n"
         "Art and text are\nplaceholders.",
    225: "Placeholder art and text.",
    226: "Press a key to go on.",
    # level names (ids 141 + level) and the level list: zones 166-168, rows 162-165
    141: "Zone 1 act 1", 142: "Zone 1 act 2",
    143: "Zone 2 act 1", 144: "Zone 2 act 2", 145: "Zone 2 boss",
    146: "Zone 3 act 1", 147: "Zone 3 act 2", 148: "Zone 3 boss",
    161: "Zone ",  # the zone number is appended
    162: "Act 1", 163: "Act 2", 164: "Act 3", 165: "Boss",
    166: "Zone 1", 167: "Zone 2", 168: "Zone 3",
    # level intros (171 + level)
    171: "Zone 1, act 1. Run to the right and reach the green sign at the end.",
    172: "Zone 1, act 2. Night falls. Keep running to the end of the act.",
    173: "Zone 2, act 1. Collect the rings on your way.",
    174: "Zone 2, act 2. Jump over the enemies or run into them fast.",
    175: "Zone 2, boss. Jump on the boss while it sits.",
    176: "Zone 3, act 1. The last zone begins.",
    177: "Zone 3, act 2. One more night run.",
    178: "Zone 3, boss. Land on the boss, then jump up into its rider.",
    # level results
    155: "Level clear", 156: "Time bonus", 157: "Enemy bonus", 158: "Ring bonus", 159: "Rank",
    202: "S\nA\nB\nC",  # rank letters, best first
    # game over (the game adds "Restart?")
    160: "Game over",
    # credits
    182: "Thanks for playing! This build uses placeholder art and text.",
    # help: headings 183-184, pages 185-188
    183: "Controls", 184: "Tips",
    185: "Left / right or 4 / 6:\nrun\n\nUp or 2: jump\n\n5: boost\n\nDown or 8: attack",
    186: "Right soft key:\npause the game\n\nLeft soft key:\nselect in menus",
    187: "Collect the rings\non your way: they\ncount for your rank.",
    188: "Reach the end of the\nlevel as fast as you\ncan for a better rank.",
    # loading hints: 189-192 normal levels, 193-196 night levels
    189: "Hint: rings count for your rank.",
    190: "Hint: jump onto enemies to beat them.",
    191: "Hint: a fast finish gives a better rank.",
    192: "Hint: the green sign marks the end of the level.",
    193: "Hint: at night the road is darker, keep going.",
    194: "Hint: collect rings at night too.",
    195: "Hint: jump over enemies you cannot beat.",
    196: "Hint: the end of the level is to the right.",
    # item unlock screen
    198: "Items", 199: "All items found!", 221: "Next level open!",
    # time attack results and rankings
    204: "Time attack", 205: "New record!", 206: "Time", 207: "Place", 208: "Best times",
    209: "1st", 210: "2nd", 211: "3rd", 212: "4th", 213: "5th", 222: "Not ranked",
    214: "Level select", 215: "Retry", 216: "Main menu",
    # script dialogue speakers
    217: "Hero", 218: "Friend", 219: "Rival", 220: "Boss",
}


def language_table():
    texts = [TEXT.get(i, "TEXT %d" % i).encode("utf-8") for i in range(TEXT_COUNT)]
    ends, pos = [], 0
    for t in texts:
        pos += len(t)
        ends.append(pos)
    return u32(len(texts)) + b"".join(u32(e) for e in ends) + b"".join(texts)


# ---------------------------------------------------------------------------------------------------

def sine_table():
    # 65 values: 256 * sin(i * 90 / 64 degrees), i = 0..64 (a quarter turn; the game mirrors the rest)
    return [int(math.floor(256 * math.sin(math.radians(i * 90.0 / 64)) + 0.5)) for i in range(65)]


# The player record's type per level. The marked (night) levels 1 and 6 (GameCanvas.stateFlags bit 8)
# load the werehog sprite (/7 #19) into the object of sprite slot 19 and skip slot 19 afterwards, so
# their player is type 19 (sprite 19, Vehicle.init colour 19); the other levels use type 0.
PLAYER_TYPES = [0, 19, 0, 0, 0, 0, 19, 0]


def build():
    tiles = pack([res(tile_sprite(SKY, SKY_NIGHT)), res(tile_sprite(GROUND, GROUND_NIGHT))])
    files = {
        # the string block: u8 count, then u8 length + text each (no strings; nothing reads them)
        "0": b"\x00",
        "1": pack([res(int_array_s16(sine_table())), res(EMPTY_BYTE_ARRAY)]),
        "2": pack([res(font_sprite()), res(short_array_u16(char_table()))]),
        "3": pack([res(midi(60 + 2 * i)) for i in range(10)]),
        "5": pack([res(splash_sprite()), res(title_sprite()), res(hud_sprite()), res(ui_sprite())]),
        "7": pack([res(s) for s in level_sprites()]),
        "EN": pack([res(language_table())]),
    }
    for tile_set in (8, 9, 10):          # tile sets 0-2 (copies)
        files[str(tile_set)] = tiles
    for level_index in range(8):         # levels 0-7: the boss levels 4 and 7 have their own records
        records, cols = {4: boss_level_4, 7: boss_level_7}.get(level_index, lambda: (LEVEL_RECORDS, COLS))()
        files[str(12 + level_index)] = level_pack(PLAYER_TYPES[level_index], records, cols)
    return files


def main():
    os.makedirs(OUT, exist_ok=True)
    files = build()
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote %d packs, %d bytes, to %s"
          % (len(files), sum(len(d) for d in files.values()), os.path.normpath(OUT)))


if __name__ == "__main__":
    main()
