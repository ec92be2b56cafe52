#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources/res/ (the game reads them as /res/...).

Run from anywhere: python3 tools/make_res.py

It makes the files read from the start of the game to the main menu and its screens:
blank placeholder images (stored in the masked form GameLoader.readImageBytes reads), two short
MIDI tunes, the string tables (/res/StringData, /res/string) and the OtherData and DrawActorData
tables. For a new game it adds the other tables (DrawOtherData, PersonData, effectData, SpData,
trackInfor), the maps of the intro (scene 2) and the first stage (scene 1), the town's NPCs
(scene 0) and the images those scenes and the play HUD load, and the chapters' maps and
tables (the world map's slots 1-7, their boss maps and map 44). Standard library only.
"""
import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")


def write(rel, data):
    path = os.path.join(ROOT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    print("%-22s %6d bytes" % ("res/" + rel, len(data)))


# ---------------------------------------------------------------- images

def png(w, h, rgba):
    """A w x h PNG (8-bit RGBA) filled with one colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\x00" + bytes(rgba) * w
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9))
            + chunk(b"IEND", b""))


def masked(data):
    """The stored form: int32 length L in place of the signature, then bytes 8..L-1, with the four
    bytes at L>>2 XORed with L's bytes (the loader XORs them back and restores the signature)."""
    n = len(data)
    out = bytearray(data)
    for i, b in enumerate(struct.pack(">I", n)):
        out[(n >> 2) + i] ^= b
    return struct.pack(">i", n) + bytes(out[8:])


CLEAR = (0, 0, 0, 0)
DARK = (16, 24, 48, 255)

# path (without .png): (width, height, colour). Sizes cover every region the code cuts.
IMAGES = {
    # loadLogoImages (setState 0): logo splash, sound question, title animation.
    "logo/0": (160, 60, CLEAR),    # drawn centred at the top; its height places logonew/logo3
    "logo/1": (240, 40, CLEAR),    # sound question bar, bottom-aligned by its height
    "logo/2": (200, 160, CLEAR),   # title art under the roll logo, drawn whole
    "logo/3": (240, 320, DARK),    # kept after the intro: full-screen more-games backdrop
    # drawRollLogo cuts jumpTable region k-1 (at 0,0) from logonew/logo(k-1).
    "logonew/logo0": (51, 60, CLEAR),
    "logonew/logo1": (49, 29, CLEAR),
    "logonew/logo2": (48, 29, CLEAR),
    "logonew/logo3": (48, 46, CLEAR),
    "logonew/logo4": (46, 46, CLEAR),
    "logonew/logo5": (47, 30, CLEAR),
    "logonew/logo6": (48, 72, CLEAR),
    "logonew/logo7": (51, 60, CLEAR),
    # loadScreenRes 1, 3, 15: frameImages.
    "load/0": (240, 320, DARK),    # full-screen background at 0,0 (main menu, loading)
    "load/1": (224, 18, CLEAR),    # loading bar frame at 8,269 around the 214x6 bar at 14,275
    # loadScreenRes 3: menuImages 0..8.
    "menu/0": (200, 100, CLEAR),   # title picture at 120,10
    "menu/1": (56, 211, CLEAR),    # 7 rows of 15 px at y 0 and highlighted rows at 106 + 15*6
    "menu/2": (16, 16, CLEAR),     # settings arrow
    "menu/3": (160, 20, CLEAR),    # menu header at 120,30
    "menu/4": (120, 16, CLEAR),    # press-key prompt at 120,278
    "menu/5": (130, 328, CLEAR),   # EffectsRenderer part set 1 cuts four 130x82 frames stacked
    "menu/6": (18, 21, CLEAR),     # page arrow: an 18x21 region drawn mirrored
    "menu/7": (32, 24, CLEAR),     # soft-key icon at 240-w-4, 290
    "menu/8": (140, 24, CLEAR),    # menu cursor bar at 120, 46+26*row
    # loadScreenRes 3: the rest of the title group.
    "gm/0": (120, 144, CLEAR),     # panel border (drawn twice, mirrored); height 144 puts the
                                   # settings rows 3 px above the fixed arrow at 167+36*row
    "t35": (27, 9, CLEAR),         # drop tiles 9x9, frames 0..2 in one row
    "tip/0": (160, 30, CLEAR),     # key-hint box
    # loadScreenRes 15: the loading screen.
    "back/4": (176, 304, CLEAR),   # a backdrop: drawBackdrop cuts up to 176x304 from a backdrop
    "act/0": (128, 128, CLEAR),    # act sheets: enemies cut enemyClips boxes (24x40) from them
    "act/3": (128, 128, CLEAR),
    "act/4": (128, 128, CLEAR),
}

# The play path: new game (intro, scene 2), the first stage (scene 1), the town (scene 0), the HUD
# and the in-game panels. GameLoader.loadGameImages names them; every one must exist.
PLAY_IMAGES = {
    "0": (64, 16, CLEAR),          # tile sheet /res/<sceneBackgrounds[scene][0]>: 4 cells of 16x16
    "rollmap/0": (48, 16, CLEAR),  # water strip (drawRollWater)
    "rollmap/1": (64, 16, CLEAR),  # cloud strip (drawRollCloud)
    "win": (240, 320, CLEAR),
    "t66": (232, 29, CLEAR),       # NPC bubble: 29x29 frames side by side (town, sceneMonsterIds[0])
}
for i in range(4):                 # backdrops of scenes 1 and 2 (sceneBackgrounds), tiled across 240
    PLAY_IMAGES["back/%d" % i] = (240, 16, CLEAR)
for i in (1, 2, 6, 14, 22, 23, 25):  # act sheets of scenes 0, 1, 2 (0, 3, 4 above)
    PLAY_IMAGES["act/%d" % i] = (128, 128, CLEAR)
for i in range(5):
    PLAY_IMAGES["blade/%d" % i] = (64, 64, CLEAR)   # skill images
    PLAY_IMAGES["smallgame/%d" % i] = (168, 32, CLEAR)
for i in (0, 1, 2, 3, 6, 8):
    PLAY_IMAGES["head/%d" % i] = (64, 64, CLEAR)    # portraits
PLAY_IMAGES["tip/1"] = (248, 32, CLEAR)              # 31x32 frames side by side
for i in range(16):                                  # in-game panels and effects
    PLAY_IMAGES["gm/%d" % i] = (240, 120, CLEAR)
for i in range(4):
    PLAY_IMAGES["worldmap/%d" % i] = (120, 136, CLEAR)
for i in range(2):
    PLAY_IMAGES["project/%d" % i] = (240, 320, CLEAR)
for i in range(3):                                   # intro story pictures (scene 2)
    PLAY_IMAGES["gameCg/%d" % i] = (360, 190, CLEAR)
# statusBar/N (HUD): digit strips are 10 digits wide; 11 is never loaded.
for i, size in {0: (160, 80), 1: (100, 8), 2: (100, 16), 3: (82, 16), 4: (70, 8), 5: (240, 24),
                6: (40, 6), 7: (32, 32), 8: (70, 8), 9: (70, 10), 10: (112, 28), 12: (32, 16),
                13: (160, 16), 14: (32, 16), 15: (26, 180), 16: (76, 16), 17: (32, 16)}.items():
    PLAY_IMAGES["statusBar/%d" % i] = size + (CLEAR,)
# t<N> monster sheets: the ids loadMonsterImages always loads (t35 is above). Sprite parts cut
# partClips boxes (24x40) from them.
for i in (0, 1, 2, 3, 14, 17, 18, 24, 26, 41, 46, 58, 59, 60, 62, 63, 69, 75, 77, 93):
    PLAY_IMAGES["t%d" % i] = (64, 64, CLEAR)
for _name, _size in PLAY_IMAGES.items():  # the start path's sizes (gm/0, t35) stay
    IMAGES.setdefault(_name, _size)


# ---------------------------------------------------------------- music

def midi(notes):
    """A format 0 standard MIDI file: tempo, piano, the notes in turn (96 ticks each)."""
    ev = b"\x00\xff\x51\x03\x07\xa1\x20"   # tempo 500000 us per quarter
    ev += b"\x00\xc0\x00"                    # program 0 on channel 0
    for n in notes:
        ev += bytes([0x00, 0x90, n, 0x60]) + bytes([0x60, 0x80, n, 0x00])
    ev += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(ev)) + ev)


# ---------------------------------------------------------------- strings

def utf(s):
    """DataOutput.writeUTF: u16 length, then modified UTF-8."""
    b = bytearray()
    for c in s:
        c = ord(c)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack(">H", len(b)) + bytes(b)


def table(lines):
    """readStrings: s16 count, then writeUTF strings."""
    return struct.pack(">h", len(lines)) + b"".join(utf(s) for s in lines)


CREDITS = [  # creditLines: the credits roll
    "Credits",
    "Game design: the team",
    "Programming: the team",
    "Art: placeholder images",
    "Music: placeholder tunes",
    "Thanks for playing!",
]

TIPS = [  # loadingTips: each line ends in '&'
    "Tip: press 5 to attack.&Press 2 to jump.&",
    "Tip: press 1 or 3&to dash.&",
    "Tip: with full MP&press 7 for a special.&",
    "Tip: talk to people in town&to upgrade your gear.&",
    "Tip: press 0 to see&the chapter panel.&",
]

UI = ["unused %d" % i for i in range(49)]  # uiTexts: UI strings, indexes 0..48
UI[9] = "Select"          # world map, left soft key
UI[11] = "Back"           # world map, right soft key
UI[25] = "Back"           # credits, right soft key
UI[30] = "No saved game"  # continue without a save
UI[47] = "Help"           # help screen title
UI[48] = "About"          # about screen title

HELP = [  # helpLines: help pages, two lines a page (GameCanvas.listPageSize), pages 0..3
    "Fight through the stages;",
    "upgrade weapons in the town.",
    "4 and 6 walk, 2 jumps,",
    "8 drops, 1 and 3 dash.",
    "5 attacks, 9 uses a skill,",
    "7 special, * and # charged.",
    "Left soft key: the menu;",
    "right soft key: potions.",
]

INTRO = [  # introLines: intro story
    "Long ago, demons came to the land.",
    "A young swordsman lost his mother.",
    "He trained with a master for years.",
    "Now he sets out to find her.",
    "His road starts in the hills.",
    "Friends and foes wait on the way.",
]

# creditLines, loadingTips, uiTexts, helpLines, (an empty table) and introLines at
# GameLoader.stringOffsets 1..6.
STRING_TABLES = [(0, CREDITS), (177, TIPS), (535, UI), (1199, HELP), (1874, []), (1876, INTRO)]

# /res/string: dialog lines. Letter 1: speaker label index ('a' = 0, GameCanvas.labels), letter
# 2: portrait (head image: 'a' = head 0, loaded in every scene; 'c' = head 2 and 'g' = head 6,
# loaded in the intro; 'f' and 'z' = none), then the text. The intro speaker's script opens lines
# 1-3; the town's lines follow below.
DIALOG = [
    "bc" + "Take the child and run! I will hold them here.",  # intro: the mother
    "dg" + "No one leaves this valley alive.",                # intro: the demon
    "nz" + "Forgive me. One day he will come back for you.",  # intro: the father
    "jz" + "A spare line.",
]

# ---- the town's lines. DemoNpc opens line 163 for the master (NPC kind 11), or 162 once chapter
# 1 is cleared (slotStates[1] == 1), and the fourth-last, third-last and last lines for kinds 9, 8
# and 7; 168 lines keep the six apart. The lines between are spare.
TOWN_MASTER_LINE = 162
DIALOG += ["jz" + "A spare line."] * (TOWN_MASTER_LINE - len(DIALOG))
DIALOG += [
    "cz" + "The first road is behind you. Rest, then go on.",  # 162: kind 11 after chapter 1
    "cz" + "Upgrade your gear here, then take the east road.",  # 163: kind 11
    "kz" + "I can upgrade your weapon.",      # 164: kind 9
    "lz" + "I can upgrade your armour.",      # 165: kind 8
    "jz" + "A spare line for an NPC.",        # 166
    "jz" + "Want to play the slot machine?",  # 167: kind 7
]


def string_data():
    out = bytearray()
    for i, (off, lines) in enumerate(STRING_TABLES):
        assert len(out) <= off, "string table %d overruns offset %d" % (i - 1, off)
        out += bytes(off - len(out)) + table(lines)
    return bytes(out)


# ---------------------------------------------------------------- data tables

def u8(n):
    assert 0 <= n <= 255
    return bytes([n])


def bytes2(rows, long_rows=False):
    """readBytes2: u8 rows, each u8 length and signed bytes (readBytes2LongRows: s16 length)."""
    return u8(len(rows)) + b"".join((struct.pack(">h", len(r)) if long_rows else u8(len(r)))
                                    + struct.pack(">%db" % len(r), *r) for r in rows)


def bytes1(values):
    """readBytes: u8 count and signed bytes."""
    return u8(len(values)) + struct.pack(">%db" % len(values), *values)


def bytes3(grid):
    """readBytes3: u8/u8/u8 counts and signed bytes."""
    out = u8(len(grid))
    for rows in grid:
        out += bytes2(rows)
    return out


def shorts2(rows, long_rows=False):
    """readShorts2 (u8 rows, u8 lengths) or readShorts2LongRows (s16 lengths)."""
    return u8(len(rows)) + b"".join((struct.pack(">h", len(r)) if long_rows else u8(len(r)))
                                    + struct.pack(">%dh" % len(r), *r) for r in rows)


def shorts3(pictures, long_rows=False):
    """readShorts3 (u8/u8/u8 counts) or readShorts3LongRows (u8/u8/s16)."""
    out = u8(len(pictures))
    for frames in pictures:
        out += u8(len(frames))
        for f in frames:
            out += (struct.pack(">h", len(f)) if long_rows else u8(len(f))) + struct.pack(">%dh" % len(f), *f)
    return out


def shorts3long(pictures):
    """readShorts3Long: u8 count, then s16 row counts and s16 lengths."""
    out = u8(len(pictures))
    for rows in pictures:
        out += struct.pack(">h", len(rows))
        for r in rows:
            out += struct.pack(">h", len(r)) + struct.pack(">%dh" % len(r), *r)
    return out


def shorts4(grid):
    """readShorts4: four u8 counts."""
    out = u8(len(grid))
    for g in grid:
        out += shorts3(g)
    return out


def ints(values):
    """readInts: u8 count and s32 values."""
    return u8(len(values)) + struct.pack(">%di" % len(values), *values)


EMPTY = b"\x00"  # a table with no rows; every reader starts with a u8 count
SCENES = 45      # scenes 0..44


def sections(count, parts):
    """count int32 absolute offsets, then the sections; slots not in parts point at EMPTY."""
    out = bytearray(4 * count)
    offs = [None] * count
    for slot, data in sorted(parts.items()):
        offs[slot] = len(out)
        out += data
    empty = len(out)
    out += EMPTY
    for slot in range(count):
        struct.pack_into(">i", out, 4 * slot, empty if offs[slot] is None else offs[slot])
    return bytes(out)


def per_scene(tables):
    """A per-scene section (seekSection): u8 c, c presence flags, c int32 offsets measured from
    the end of that table, then the data. tables maps scene -> encoded table; the other scenes
    have flag 0 (the reader gives null). c covers every scene, since a scene at or past c makes
    seekSection print an error."""
    c = SCENES
    head = u8(c) + bytes(1 if n in tables else 0 for n in range(c))
    body = bytearray()
    rel = []
    for n in range(c):
        rel.append(len(body) if n in tables else 0)
        if n in tables:
            body += tables[n]
    return head + struct.pack(">%di" % c, *rel) + bytes(body)


# ---------------------------------------------------------------- frames and boxes
#
# One picture id space is shared by every drawn object: the hero is picture 0, enemy types 0-9
# are pictures 1-10 (Enemy.statTable column 2), the intro companions 18-20, effects and props up
# to 24, the town NPCs 21. Every picture gets the same placeholder animation: ACTIONS animations
# (animation a for action a: formActionAnims and enemyActionAnims are the identity, since Sprite.updateFrame
# reads pictureAnims by actionState directly), each FRAMES frames long, and every frame draws one
# 24x40 part whose feet sit at the sprite's x, y.

PICTURES = 25    # pictures 0..24
ACTIONS = 64     # actions 0..63 (hero actions reach 59)
FORMS = 23       # formActionAnims rows: hero forms 0..22 (0 the sword, 1 and 18 water, 19 upgraded,
                 # 20-22 the intro companions) and the NPC kinds 6..11
FRAMES = 3
PART = [0, 1, -12, -40]   # image 0 (t0 / act/0), box 1, dx, dy: a 24x40 box above the feet
BOX = [0, 0, 24, 40]      # partClips / enemyClips box: srcX, srcY, w, h
ATTACKS = (8, 9, 10, 13, 16, 52, 53, 54)  # hero actions with an attack box (attackBoxSets)


# Pictures whose animations are one frame long: the intro speaker's (enemy type 1). While a
# category 1 script holds a dialog command, Enemy.isDemoActionFinished re-issues the command as an
# action unless the animation is on its last frame; with one frame it always is.
ONE_FRAME = (2,)


def frame_count(picture):
    return 1 if picture in ONE_FRAME else FRAMES


def frames_of(picture):
    """pictureFrames (and drawLayerD, drawLayerE, actorLayerA-C) frames of a picture: FRAMES frames of one part."""
    return [list(PART) for _ in range(FRAMES)]


# ---- the hero's actions and the moving platforms' picture ----
# The hero (picture 0) plays each action for as many frames as PlayerActor.updateAction's timeline
# reads: the skill (13) up to tick 11, the special (54) up to tick 42, the chain's dive (53) past
# tick 6. Attack box set 0 covers every tick of the longest. The charged specials (55, 58) hit
# with the same box as the other attacks.
HERO_FRAMES = {13: 12, 53: 8, 54: 43}
HERO_ATTACKS = ATTACKS + (55, 58)
ATTACK_TICKS = max(HERO_FRAMES.values())
# Body w, h of the hero: the foot box (getFootBox, 14 px from 25 px below the body's top) reaches
# 3 px below the feet, so it still touches a platform the hero stands on 1 px deep.
HERO_BODY = (20, 36)
# Moving platforms (MovingSprite kind 0) are drawn as picture 0 with their row's action: actions
# 62 and 63 (a falling platform's second state) of picture 0 are a 48 x 16 top centred on x, y.
PLATFORM_ACTIONS = (62, 63)
PLATFORM_BORDER = (48, 16, -24, 0)  # w, h, dx, dy


def hero_anim(picture, action):
    if picture == 0 and action in HERO_FRAMES:
        return [i % FRAMES for i in range(HERO_FRAMES[action])]
    return list(range(frame_count(picture)))


def with_platforms(row, picture, a, b):
    """A per-action pair row; picture 0's platform actions get the platform's pair."""
    if picture == 0:
        for act in PLATFORM_ACTIONS:
            row[act * 2:act * 2 + 2] = [a, b]
    return row
# ----


def draw_other_data():
    anims = [[hero_anim(p, a) for a in range(ACTIONS)] for p in range(PICTURES)]
    frames = [frames_of(p) for p in range(PICTURES)]
    per_action = lambda a, b: [v for _ in range(ACTIONS) for v in (a, b)]
    return sections(12, {
        0: shorts3long([[BOX] for _ in range(PICTURES)]),        # partClips [pic][box]
        1: shorts3(frames),                                       # pictureFrames [pic][frame] parts
        2: shorts3(anims),                                        # pictureAnims [pic][anim] frames
        3: shorts2([with_platforms(per_action(24, 40), p, *PLATFORM_BORDER[:2])
                    for p in range(PICTURES)]),                   # borderSizes border w, h
        4: shorts2([with_platforms(per_action(-12, -40), p, *PLATFORM_BORDER[2:])
                    for p in range(PICTURES)]),                   # borderOffsets border dx, dy
        5: bytes2([per_action(*HERO_BODY)] + [per_action(20, 40)] * (PICTURES - 1)),  # bodySizes body w, h
        6: bytes2([per_action(-10, 40)] * PICTURES),              # bodyOffsets body dx (, h)
        7: bytes3([[[0] * ATTACK_TICKS] for _ in range(FORMS)]),  # attackTickBoxes [form][set][tick]
        8: shorts3([[[10, -36, 30, 24]] for _ in range(FORMS)]),  # attackBoxRects [form][box]
        9: bytes2([[0 if a in HERO_ATTACKS else -1 for a in range(ACTIONS)]] * FORMS),  # attackBoxSets
        10: shorts3(frames, long_rows=True),                      # drawLayerD (pictures 15, 16)
        11: shorts3(frames, long_rows=True),                      # drawLayerE (9, 13, 17-20)
    })


def draw_actor_data():
    """Enemy frames [picture][frame] parts {act image, enemyClips clip, dx, dy}: A for pictures
    below 5, C for 6, B (long rows) for 5 and 7 and up."""
    frames = [frames_of(p) for p in range(PICTURES)]
    return sections(5, {
        0: shorts3(frames),                  # actorLayerA
        1: shorts3(frames),                  # actorLayerC
        2: shorts3([[[]]]),                  # actorLayerD (read by no drawing code)
        3: shorts3(frames, long_rows=True),  # actorLayerB
        4: shorts3([[[]]]),                  # actorLayerE (read by no drawing code)
    })


# ---------------------------------------------------------------- scenes
#
# Scene 2: the intro cutscene map (startCutscene puts the camera at 880, 0; the companions stand at
# x 912-1192). Scene 1: the first stage. Scene 0: the town, which has no map file (readMapData
# gives it 25 x 31 and keeps the last map's arrays) and is drawn as a plain backdrop.

EMPTY_T, GROUND_T, PLATFORM_T, WALL_T = 1, 2, 3, 4   # meta tile ids in cellMetaIds (never 0)
# metaTiles: per meta id (layer, collision type): layer selects tileSheetCells[layer], the 1-based
# cell of the tile sheet; collision 0 air, 1 solid, 5 a platform that holds from above.
MAP_LAYER = [0, 0, 1, 1, 2, 5, 3, 1]
COLLISION_MAP = [0, 1, 2, 3]

STAGE_ROWS, STAGE_COLS = 25, 60      # 960 x 400 px; the town reads the first 25 x 31 cells
STAGE_GROUND = 22                    # rows 22-24 solid ground: feet stand at y 352
STAGE_PLATFORM = (19, 12, 17)        # row 19 (y 304), columns 12-17 (x 192-287)
STAGE_WALL = (19, 21, 30, 31)        # rows 19-21 (y 304-351), columns 30-31 (x 480-511)
STAGE_EXIT = [880, 288, 64, 64, 0, 0]  # exitZones: box x, y, w, h; target scene 0; its spawn 0
STAGE_SPAWN = (48, 352, 1)           # x, y of the feet, facing right
STAGE_ENEMIES = [                    # trackEnemies rows {x, y, hp, script set, type, xMin, xMax}
    [400, 352, 30, 0, 0, -1, -1],
    [720, 352, 30, 0, 0, -1, -1],
]

# ---- in play: potions, a ticket and a respawn point in the first stage, all at its
# left end (x 14, boxes x 2-25), left of the spawn: the hero walks left to them, away from the
# path right. (A jump at the spawn lands at x 38, body x 28-47: still clear of them.)
STAGE_POTIONS = [[14, 352, 5], [14, 352, 6]]  # pickupRows {x, y, action}: kind-3 Props, 5 an MP
                                              # potion (stat 22), 6 an HP potion (stat 21)
STAGE_TICKET = [[14, 352, 10]]       # sceneItemRows {x, y, type}: Effect type 10 gives a ticket (stat
                                     # 16) and queues event 28: notice 25
GOLD = 11                            # Effect type 11: 60 gold (stat 6); one here and one on maps 3
STAGE_GOLD = [[14, 352, GOLD]]       # and 4 give 180, more than the 156 a skill's level 2 costs
STAGE_RESPAWN = [[14, 304]]          # respawnRows {x, y}: a Prop of picture 9 above the ground; a jump
                                     # into it sets the hero below it (y 352): notice 26
# ----

INTRO_ROWS, INTRO_COLS = 20, 80      # 1280 x 320 px
INTRO_GROUND = 13                    # rows 13-19: the companions land at y 208
INTRO_SPEAKER = [1000, 208, 50, 0, 1, 2, 0, 0]  # placedActorRows {x, y, hp, script, type 1 (picture
                                                # 2), scene 2, restart script, alt script}

TOWN_SPAWN = (352, 133, 1)           # setPlayerView's fixed start while progress[0] is 0
TOWN_EXIT = [456, 100, 40, 80, 1, 0]  # the road out at the east edge (in the town checkZone opens
                                      # the world map once progress[1] is 2)
# ---- the town's NPCs: the town shows rows 0-3, and row 4 too while chapter 1 is cleared and
# chapter 2 is not (town script 4 plays then). Kinds 7-9 and 11 talk on 5 (DemoNpc.checkInteraction);
# kinds 6 and 10 have no talk.
TOWN_NPCS = [  # npcRows {x, y, action, picture, script (-1 none), facing, kind, speedX, hp}
    [200, 120, 0, 21, -1, 1, 9, 0, 10],   # weapon upgrades
    [260, 200, 0, 21, -1, 0, 8, 0, 10],   # equipment
    [400, 120, 0, 21, -1, 1, 7, 0, 10],   # slot machine
    [120, 240, 0, 21, -1, 1, 11, 0, 10],  # the master
    [460, 240, 0, 21, -1, 0, 10, 0, 10],  # shown from chapter 1 on
]
# ---- the town's placed characters (placedActorRows of scene 0, built before the hero into
# actors): four, the most the draw-order table drawOrder (10 rows) holds beside the hero and the
# five NPCs of the town while town script 4 plays; so actors[4], which that script hides at its
# end, is the hero. They stand on the north wall, out of the hero's reach, and only wait
# (placedActorScripts script TOWN_PEOPLE_SCRIPT).
TOWN_PEOPLE_SCRIPT = 1
TOWN_PEOPLE = [[60 + 90 * i, 0, 50, TOWN_PEOPLE_SCRIPT, 1, 0, 0, TOWN_PEOPLE_SCRIPT] for i in range(4)]
TOWN_OBSTACLES = [[0, 0, 496, 40],   # townObstacles: the town's walls (north, west, east, south):
                  [-100, 0, 100, 400], [496, 0, 100, 400], [0, 360, 496, 100]]  # the 496 x 400 town
TOWN_CANDLES = [[300, 60, 0]]        # pickupRows {x, y, action}: drawCandlesAndHero reads candles[0] in
                                     # the town, so the town needs one


# ---- battle zone of map 3 ----------------------------------------------------------------
# battleZones (OtherData 16) rows {scene, x, y, w, h, _, wave (battleWaves row), last level (waves
# less one), camera-pan key (cameraPans row key - 1, -1 none), the screen state dispatchQueued sets
# with the pan (9: play), base y of the zone's edge effects}. The hero starts it by walking into the box (west of x 480,
# where map 3's scripts 22/23 start); its two waves are the same wave row, spawned again.
BATTLE_ZONES = [[3, 200, 240, 80, 120, 0, 0, 1, 1, 9, 288]]
# cameraPans (OtherData 0) camera pans {key, dx, dy, start tick, end tick, ticks in scene 9}: key 1
# moves the camera 4 px right a tick for ticks 1-40, then holds 10 ticks before play resumes.
CAMERA_PANS = [[1, 4, 0, 1, 40, 10]]
# battleWaves (trackInfor 2) of scene 3: waves [wave][slot]{x (1/2/3 place at the view's
# edges), y, hp (100 is added outside the first stage), script set, type, xMin, xMax}.
MAP3_WAVES = [[[300, 288, -80, 0, 0, -1, -1]]]
# ---- end of the battle zone ------------------------------------------------------------------


def map_file(rows, cols, tile):
    """/res/data/newbig<N>.bin: s16 rows, s16 cols, then four s32-counted blocks: cellMetaIds (one
    byte per cell, row-major), overlayPairs (overlay pairs, none), tileSheetCells, metaTiles."""
    cells = bytes(tile(r, c) for r in range(rows) for c in range(cols))
    out = struct.pack(">hh", rows, cols)
    for block in (cells, b"", bytes(COLLISION_MAP), bytes(MAP_LAYER)):
        out += struct.pack(">i", len(block)) + block
    return out


def stage_tile(r, c):
    if r >= STAGE_GROUND:
        return GROUND_T
    if r == STAGE_PLATFORM[0] and STAGE_PLATFORM[1] <= c <= STAGE_PLATFORM[2]:
        return PLATFORM_T
    if STAGE_WALL[0] <= r <= STAGE_WALL[1] and STAGE_WALL[2] <= c <= STAGE_WALL[3]:
        return WALL_T
    if c == 0 or c == STAGE_COLS - 1:
        return WALL_T           # the map's ends
    return EMPTY_T


def intro_tile(r, c):
    return GROUND_T if r >= INTRO_GROUND else EMPTY_T


def spawn(x, y, facing):
    return (x << 21) | (y << 10) | facing


# ---- the first stage's traps and moving platforms ----
# trapRows traps (GameCanvas.initTraps; Monster's row layout): x, y (top left of the box), action,
# kind, picture, w, h, param, power, subtype, switch kind, target, flags, then the class's own
# columns. The spikes on the left end of the platform tiles (their top y 304; the way along the
# ground stays free of them), the others on the ground (y 352) between the wall (x 480-511) and
# the exit (x 880).
STAGE_TRAPS = [
    [192, 296, 0, 7, 22, 16, 8, 1, 10, 0, 0, -1, 0, 0, 0, 0],    # hazard kind 7 (BlockTrap): spikes
    [620, 320, 0, 9, 22, 16, 32, 0, 0, 0, 0, -1, 0, 2],          # WallTrap: a block to jump over,
                                                                 # slides up 2 px a tick opened
    [800, 300, 0, 10, 22, 16, 30, 0, 0, 0, 0, -1, 0, 22],        # FallTrap: hit to level 4 it drops
                                                                 # 22 px onto the ground
    [930, 320, 0, 13, 22, 16, 16, 0, 10, 0, 0, -1, 0, 20, 4, 40, 0],  # ShotTrap: every 40 ticks a
                                                                 # shot left (20) at 4 px a tick
]
# platformRows platforms (MovingSprite kind 0): action, behavior, -, x, y, speed (-1 hidden), stopped,
# -, then path points. Their action draws picture 0's platform (a 48 x 16 top at x - 24, y).
STAGE_PLATFORMS = [
    [62, 3, 0, 312, 304, 2, 0, 0, 312, 304, 432, 304],  # rides between x 312 and 432 at y 304,
                                                        # from the platform tiles' right end
    [62, 11, 0, 150, 304, 0, 0, 0],                     # falls 10 ticks after the hero lands on
                                                        # it and comes back once off screen
]
# ----


def sp_data():
    """SpData: 20 per-scene sections (see GameLoader.loadObjectData)."""
    return sections(20, {
        0: per_scene({0: shorts2([TOWN_EXIT]), 1: shorts2([STAGE_EXIT]), **CHAPTER_EXITS}),  # exitZones exits
        1: per_scene({0: ints([spawn(*TOWN_SPAWN)]), 1: ints([spawn(*STAGE_SPAWN)]),
                      2: ints([spawn(1000, 208, 0)]), **CHAPTER_SPAWNS}),       # spawnPoints
        18: per_scene({0: shorts2(TOWN_NPCS), **CHAPTER_NPCS}),                  # npcRows NPCs
        **{n: per_scene({}) for n in (5, 6, 14, 15, 17)},                        # none: null
        7: per_scene({1: shorts2(STAGE_TICKET + STAGE_GOLD), **CHAPTER_GOLD}),   # sceneItemRows
        9: per_scene({0: shorts2(TOWN_CANDLES), 1: shorts2(STAGE_POTIONS)}),     # pickupRows
        11: per_scene({1: shorts2(STAGE_TRAPS), **CHAPTER_TRAPS}),               # trapRows traps
        13: per_scene({1: shorts2(STAGE_PLATFORMS)}),                            # platformRows platforms
        19: per_scene({1: shorts2(STAGE_RESPAWN)}),                              # respawnRows
    })


def track_infor():
    """trackInfor: 3 per-scene sections: trackEnemies scripted enemies, trackScripts (each enemy's
    own script, one wait step; the attacks come from the enemySequences Enemy.think starts
    when the hero is near), battleWaves (the waves of map 3's battle zone)."""
    return sections(3, {
        0: per_scene({1: shorts2(STAGE_ENEMIES)}),
        1: per_scene({1: shorts3([[[100, 20]] for _ in STAGE_ENEMIES])}),
        2: per_scene({3: shorts3(MAP3_WAVES)}),
    })


# actorScripts: hero scripts [id][step]{opcode, args}. The ids a new game can start: 0 (the town,
# chooseAction 0), 17 (the first stage, mapEntryScripts[1]) and 18-20 (the intro's three characters;
# 18 ends the intro). Each only waits; 18 waits past the speaker's first wait, so the speaker's
# dialog (during which the characters stand still) comes before the card. The chapters start
# the rest: map entries (mapEntryScripts: 1, 3, 5, 7, 10, 13), map 3's 22 and 23, the bosses' deaths
# (2, 6, 8, 14, 16) and the town's returns (4, 9, 11, 12, 15).
SCRIPTS = 24
INTRO_END_WAIT = 120
# placedActorScripts: scripts of the placed characters (placedActorRows). Script 0, the intro speaker: a short
# wait, dialog lines 1-3 of /res/string (-n opens line n-1; the second value is the portrait
# side), then a wait that outlasts the intro (a finished script would start over).
SPEAKER_SCRIPT = [[100, 20], [-1, 0], [-2, 1], [-3, 0], [100, 32767]]
# enemySequences [set][sequence][step]: the scripts of category 2 enemies after their own track
# script: sequences 0-6 (startSequence), each stand (action 0) and wait, but for the ones Enemy.think
# starts with the hero in reach: 2 (the hero touches getHitBox) and 6 (types 0 and 5, within 50
# of the hero), which wind up (a short wait), attack (action 8, which has an attack box) and
# wait, so the hero has time to strike first or back.
ENEMY_SEQUENCES = 7
ENEMY_ATTACK = [[100, 10], [8], [100, 15]]


def person_data():
    return sections(5, {
        0: shorts3([[[100, INTRO_END_WAIT if i == 18 else 10]] for i in range(SCRIPTS)]),  # actorScripts
        1: shorts3([SPEAKER_SCRIPT, BOSS_SCRIPT]),                                 # placedActorScripts
        2: shorts4([[ENEMY_ATTACK if n in (2, 6) else [[0], [100, 10]] for n in range(ENEMY_SEQUENCES)]]),  # enemySequences
        3: shorts2([INTRO_SPEAKER] + CHAPTER_PLACED + TOWN_PEOPLE),                # placedActorRows
    })


def effect_data():
    return sections(1, {0: EMPTY})  # parsed and dropped


def other_data():
    return sections(22, {
        # loadOtherData(false)
        0: bytes2(CAMERA_PANS),                   # cameraPans
        4: bytes1([int(math.floor(64 * math.cos(math.radians(9 * i)) + 0.5)) for i in range(40)]),  # cosTable
        5: EMPTY,                                 # actTileScenes: extra act tiles per scene
        8: EMPTY,                                 # slopeCurves: slope heights
        11: bytes2([list(range(ACTIONS)) for _ in range(10)]),  # enemyActionAnims: enemy type -> anim
        12: bytes2([[66] if n in (0, 5, 12) else [] for n in range(SCENES)]),  # sceneMonsterIds: t66
                                                  # where NPCs stand
        13: bytes2([[] for _ in range(1 + len(CHAPTER_PLACED) + len(TOWN_PEOPLE))]),  # deathShots: shots of each
                                                                    # placedActorRows row at its death
        16: shorts2(BATTLE_ZONES),                # battleZones
        # loadOtherData(true)
        1: bytes2([[0, -1]] + [[0, 0, 1, 2, 3, 4, 0] for _ in range(2)]
                  + [[0] + CHAPTER_BACKS + [0] if n in CHAPTER_MAPS else [0, -1] for n in range(3, SCENES)]),
                  # sceneBackgrounds: sheet /res/0; scenes 1, 2 backdrops back/0-4, roll row 0;
                  # chapter maps back/5-9
        2: shorts2(TOWN_OBSTACLES),               # townObstacles
        6: EMPTY,                                 # otherTrackEnemies
        7: EMPTY,                                 # otherTrackScripts
        10: bytes2([list(range(ACTIONS)) for _ in range(FORMS)]),  # formActionAnims: action -> anim
        17: EMPTY,                                # parsed and dropped
        21: shorts2([BOX] * PICTURES, long_rows=True),  # enemyClips: enemy clips per picture
    })


# ---------------------------------------------------------------- chapters
#
# The world map's chapters and their maps (UpgradeScene.slotMapIds): every map gets a plain
# ground map, a spawn, an exit to the next map of its chapter and the backdrops its scene draws;
# each boss map a boss (placedActorRows) whose type picks its death branch in Enemy (4 the first
# chapter's, 5 the ones that open a trap, 6 the ones that start a script), an NPC where
# chooseAction reads one (5, 12) and a trap where the boss's death opens one. Map 44, the
# auto-scroll map, lies between maps 4 and 5; chapter 1 is cleared in map 6.

CHAPTERS = [[3, 4, 44, 5, 6], [9, 10, 11, 12], [13, 14, 15, 16], [17, 18, 19, 20], [21, 22, 23, 24],
            [25, 26, 27, 28], [29, 30, 31]]
CHAPTER_MAPS = [m for chapter in CHAPTERS for m in chapter]
BOSSES = {5: 4, 12: 6, 16: 6, 20: 5, 24: 5, 28: 6, 31: 5}   # boss map: boss type
CHAPTER_COLS = 30                    # 480 x 400 px, the first stage's rows and ground
MAP3_COLS = 90                       # map 3 reaches past x 1300 (script 23)
MAP3_GROUND = 18                     # map 3's ground: feet at y 288, where script 22 starts
CHAPTER_EXIT_X = 440                 # exits at the right end; map 5's past its arena (x 120-360)
BOSS_X = 300
CHAPTER_NPC = [120, 352, 0, 21, -1, 1, 11, 0, 10]            # npcRows, kind 11
MAP12_GUEST = [80, 352, 0, 1, 1, 12, 1, 1]                   # actors[0] of map 12 (type 1),
                                                             # hidden by map 12's entry script
CHAPTER_TRAP = [400, 320, 0, 7, 0, 16, 32, 0, 0, 0, 0, -1, 8, 0, 0, 0]  # trapRows kind 7, harmless
                                     # (param 0), still (flag 8) until a boss's death starts it
BOSS_SCRIPT = [[100, 32767]]         # placedActorScripts 1: the bosses wait (and restart there)
CHAPTER_BACKS = [5, 6, 7, 8, 9]      # back/5-9, full-screen: scenes 21-24 cut 176x304 and 148x244


def chapter_tile(cols, ground):
    def tile(r, c):
        return GROUND_T if r >= ground else (WALL_T if c in (0, cols - 1) else EMPTY_T)
    return tile


def chapter_exit(m):
    """The exit of map m: to the next map of its chapter; chapter 1's boss map leads into map 6,
    and the boss maps of later chapters back to the town."""
    chapter = next(c for c in CHAPTERS if m in c)
    nxt = chapter[chapter.index(m) + 1] if m != chapter[-1] and m not in BOSSES or m == 5 else 0
    if m == 3:
        return [MAP3_COLS * 16 - 40, MAP3_GROUND * 16 - 64, 40, 64, nxt, 0]
    if m == 44:   # the hero rides (action 51) at the view's left edge: the exit waits where
                  # the scroll ends
        return [CHAPTER_COLS * 16 - 240, 288, 40, 64, nxt, 0]
    return [CHAPTER_EXIT_X, 288, 40, 64, nxt, 0]


CHAPTER_EXITS = {m: shorts2([chapter_exit(m)]) for m in CHAPTER_MAPS if m != 6}
CHAPTER_SPAWNS = {m: ints([spawn(48, MAP3_GROUND * 16 if m == 3 else 352, 1)]) for m in CHAPTER_MAPS}
CHAPTER_NPCS = {m: shorts2([CHAPTER_NPC]) for m in (5, 12)}
CHAPTER_TRAPS = {m: shorts2([CHAPTER_TRAP]) for m in BOSSES}
# gold on maps 3 and 4, on the way from the spawn (x 48), short of map 3's battle zone
CHAPTER_GOLD = {m: shorts2([[120, MAP3_GROUND * 16 if m == 3 else 352, GOLD]]) for m in (3, 4)}
CHAPTER_PLACED = [MAP12_GUEST] + [[BOSS_X, 352, 0, 1, t, m, 1, 1] for m, t in sorted(BOSSES.items())]
for _n in (7, 9):
    IMAGES["head/%d" % _n] = (64, 64, CLEAR)     # portraits of scenes 6 and 24
for _n in (28, 29):
    IMAGES["act/%d" % _n] = (128, 128, CLEAR)    # act sheets of map 44
for _n in CHAPTER_BACKS:
    IMAGES["back/%d" % _n] = (240, 320, CLEAR)


def chapter_maps():
    for m in CHAPTER_MAPS:
        cols = MAP3_COLS if m == 3 else CHAPTER_COLS
        write("data/newbig%d.bin" % m, map_file(STAGE_ROWS, cols, chapter_tile(cols, MAP3_GROUND if m == 3 else STAGE_GROUND)))


def main():
    for name, (w, h, colour) in sorted(IMAGES.items()):
        write(name + ".png", masked(png(w, h, colour)))
    write("music/music.mid", midi([60, 64, 67, 72, 67, 64]))
    write("sound.mid", midi([72, 67, 64, 60]))
    write("StringData", string_data())
    write("string", table(DIALOG))
    write("OtherData", other_data())
    write("DrawActorData", draw_actor_data())
    write("DrawOtherData", draw_other_data())
    write("PersonData", person_data())
    write("effectData", effect_data())
    write("SpData", sp_data())
    write("trackInfor", track_infor())
    write("data/newbig1.bin", map_file(STAGE_ROWS, STAGE_COLS, stage_tile))
    write("data/newbig2.bin", map_file(INTRO_ROWS, INTRO_COLS, intro_tile))
    chapter_maps()


if __name__ == "__main__":
    main()
