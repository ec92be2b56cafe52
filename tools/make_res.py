#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources/res/ (the game reads them as /res/...).

Run from anywhere: python3 tools/make_res.py

It makes the files read from the start of the game to the main menu and its screens:
blank placeholder images (stored in the masked form GameLoader.readImageBytes reads), two short
MIDI tunes, the string tables (/res/StringData, /res/string) and the OtherData and DrawActorData
tables. Standard library only.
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
    "act/0": (128, 128, CLEAR),    # hero sheet; boxes come from DrawOtherData (play path)
    "act/3": (128, 128, CLEAR),
    "act/4": (128, 128, CLEAR),
}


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


CREDITS = [  # stringsA: the credits roll
    "Credits",
    "Game design: the team",
    "Programming: the team",
    "Art: placeholder images",
    "Music: placeholder tunes",
    "Thanks for playing!",
]

TIPS = [  # stringsB: loading tips, each line ends in '&'
    "Tip: press 5 to attack.&Press 2 to jump.&",
    "Tip: press 1 or 3&to dash.&",
    "Tip: with full MP&press 7 for a special.&",
    "Tip: talk to people in town&to upgrade your gear.&",
    "Tip: press 0 to see&the chapter panel.&",
]

UI = ["unused %d" % i for i in range(49)]  # stringsC: UI strings, indexes 0..48
UI[9] = "Select"          # world map, left soft key
UI[11] = "Back"           # world map, right soft key
UI[25] = "Back"           # credits, right soft key
UI[30] = "No saved game"  # continue without a save
UI[47] = "Help"           # help screen title
UI[48] = "About"          # about screen title

HELP = [  # stringsD: help pages, two lines a page (GameCanvas.animTimer), pages 0..3
    "Fight through the stages;",
    "upgrade weapons in the town.",
    "4 and 6 walk, 2 jumps,",
    "8 drops, 1 and 3 dash.",
    "5 attacks, 9 uses a skill,",
    "7 special, * and # charged.",
    "Left soft key: the menu;",
    "right soft key: potions.",
]

INTRO = [  # stringsE: intro story
    "Long ago, demons came to the land.",
    "A young swordsman lost his mother.",
    "He trained with a master for years.",
    "Now he sets out to find her.",
    "His road starts in the hills.",
    "Friends and foes wait on the way.",
]

# stringsA..E at GameLoader.stringOffsets 1..6 (5 holds an empty table).
STRING_TABLES = [(0, CREDITS), (177, TIPS), (535, UI), (1199, HELP), (1874, []), (1876, INTRO)]

# /res/string: dialog lines. Letter 1: speaker label index ('a' = 0), letter 2: portrait
# ('a' = head 0, loaded in every scene; 'z' = none), then the text. DemoNpc opens the last,
# third-last and fourth-last lines for NPC kinds 7, 8 and 9.
DIALOG = [
    "aa" + "Dialog 1: the hero speaks.",
    "cz" + "Dialog 2: the master speaks.",
    "aa" + "Dialog 3: the hero answers.",
    "jz" + "Dialog 4: a spare line.",
    "kz" + "I can upgrade your weapon.",      # kind 9
    "lz" + "I can upgrade your armour.",      # kind 8
    "jz" + "A spare line for an NPC.",
    "jz" + "Want to play the slot machine?",  # kind 7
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


def bytes2(rows):
    """readBytes2: u8 rows, each u8 length and signed bytes."""
    return u8(len(rows)) + b"".join(u8(len(r)) + struct.pack(">%db" % len(r), *r) for r in rows)


def bytes1(values):
    """readBytes: u8 count and signed bytes."""
    return u8(len(values)) + struct.pack(">%db" % len(values), *values)


def shorts3(pictures, long_rows=False):
    """readShorts3 (u8/u8/u8 counts) or readShorts3LongRows (u8/u8/s16)."""
    out = u8(len(pictures))
    for frames in pictures:
        out += u8(len(frames))
        for f in frames:
            out += (struct.pack(">h", len(f)) if long_rows else u8(len(f))) + struct.pack(">%dh" % len(f), *f)
    return out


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


def other_data():
    return sections(22, {
        # loadOtherData(false)
        0: EMPTY,                                 # byteGridH: camera rows
        4: bytes1([int(math.floor(64 * math.cos(math.radians(9 * i)) + 0.5)) for i in range(40)]),  # byteRowA
        5: EMPTY,                                 # byteGridI: extra act tiles per scene
        8: EMPTY,                                 # shortGridB: slope heights
        11: EMPTY,                                # byteGridB
        12: bytes2([[] for _ in range(SCENES)]),  # byteGridD: no extra monster sheets per scene
        13: EMPTY,                                # byteGridC
        16: EMPTY,                                # cellMapQ: battle zones
        # loadOtherData(true)
        1: bytes2([[0, -1] for _ in range(SCENES)]),  # byteGridJ: sheet /res/0, no backdrops
        2: EMPTY,                                 # shortGridC: town obstacles
        6: EMPTY,                                 # cellMapB
        7: EMPTY,                                 # otherLayerA
        10: bytes2([[0] * 64 for _ in range(23)]),  # byteGridA: forms 0..22, actions 0..63 -> 0
        17: EMPTY,                                # parsed and dropped
        21: EMPTY,                                # cellMapC
    })


def draw_actor_data():
    one = [[[]]]  # one picture with one empty frame
    return sections(5, {
        0: shorts3(one),                 # actorLayerA
        1: shorts3(one),                 # actorLayerC
        2: shorts3(one),                 # actorLayerD
        3: shorts3(one, long_rows=True),  # actorLayerB
        4: shorts3(one),                 # actorLayerE
    })


def main():
    for name, (w, h, colour) in sorted(IMAGES.items()):
        write(name + ".png", masked(png(w, h, colour)))
    write("music/music.mid", midi([60, 64, 67, 72, 67, 64]))
    write("sound.mid", midi([72, 67, 64, 60]))
    write("StringData", string_data())
    write("string", table(DIALOG))
    write("OtherData", other_data())
    write("DrawActorData", draw_actor_data())


if __name__ == "__main__":
    main()
