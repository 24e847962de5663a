#!/usr/bin/env python3
"""Writes every data file the game opens into the folder given (the build passes target/classes).

Packed files (/d1, /d2, /l, /s, /s0../s2, /t0../t2, /ts): a 2-byte LE count N, N 4-byte LE
offsets (entry i spans offsets i..i+1), then the entries. Entries GameScreen loads with `true`
go through compress(), the run-length packing that Sprite.decompress undoes. Sprites use the
layout Sprite.loadFromBytes reads (see Sprite.java). Art is placeholder: every frame is a plain
box of one palette colour. Tracks are short generated MIDI tunes; the splashes are one-colour PNGs.

Collision types (bits 1..3 of a collision byte; bit 0 draws the fore tile in the foreground
pass): 0 empty, 1 solid, 2 platform (solid from above), 3 vine, 4 climbable wall, 5 cracked
(solid until struck), 6 hazard (hurts), 7 deadly.
"""
import math
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else "."


def u16(v):
    return struct.pack("<h" if v < 0 else "<H", v)


def compress(data):
    out = bytearray(struct.pack("<I", len(data)))
    literal = bytearray()

    def flush():
        while literal:
            chunk = literal[:128]
            out.append(len(chunk) - 1)
            out.extend(chunk)
            del literal[:len(chunk)]

    i = 0
    while i < len(data):
        run = 1
        while i + run < len(data) and data[i + run] == data[i] and run < 130:
            run += 1
        if run >= 3:
            flush()
            out += bytes((run + 125, data[i]))
            i += run
        else:
            literal.append(data[i])
            i += 1
    flush()
    return bytes(out)


def pack(entries):
    """entries: bytes (b"" for an empty entry)."""
    header = 2 + 4 * (len(entries) + 1)
    offsets, pos = [], header
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return u16(len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---- palettes: index 0 is transparent; palette 1 is the highlight / fire-sky variant ----
COLOURS = [(0, 0, 0), (0, 0, 0), (255, 255, 255), (40, 90, 200), (230, 120, 170), (200, 50, 40),
           (110, 70, 40), (60, 150, 60), (120, 90, 50), (170, 130, 80), (40, 180, 40),
           (130, 130, 140), (240, 120, 20), (90, 150, 210), (228, 147, 31), (250, 230, 60)]
BLACK, WHITE, EXPLORER_BLUE, PARTNER_PINK, RED, BROWN, GREEN, EARTH, PLANK, VINE, GREY, ORANGE, SKY, GOLD, YELLOW = range(1, 16)
HIGHLIGHT = list(COLOURS)
HIGHLIGHT[SKY] = (170, 60, 40)
HIGHLIGHT[GOLD] = (255, 255, 255)


def palette_block(palettes):
    out = bytearray([len(palettes)])
    for p in palettes:
        out.append(len(p))
        for rgb in p:
            out += bytes(rgb)
    return bytes(out)


def sprite(frames, anims, palettes=None, trailer=b"", inline=None):
    """frames: (width, height, anchor x, anchor y, colour); inline: frame numbers whose pixels
    the resource holds (default all)."""
    out = bytearray(palette_block(palettes) if palettes else b"\0")
    out.append(len(frames))
    for n, (w, h, ax, ay, colour) in enumerate(frames):
        out += bytes((w, h, ax & 0xFF, ay & 0xFF))
        if inline is None or n in inline:
            out.append(1)
            out += bytes([colour]) * (w * h)
        else:
            out.append(0)
    out.append(len(anims))
    for a in anims:
        out.append(len(a))
        for frame, duration in a:
            out += bytes((frame, duration))
    return bytes(out + trailer)


def pixels(frame):
    w, h, _, _, colour = frame
    return bytes([colour]) * (w * h)


def string_table(strings):
    """blob of NUL-terminated UTF-8 strings, and the table of end offsets (one past each NUL)."""
    blob, ends = bytearray(), []
    for s in strings:
        blob += s.encode("utf-8") + b"\0"
        ends.append(len(blob))
    return bytes(blob), u16(len(ends)) + b"".join(u16(e) for e in ends)


# ---- characters: standard animation numbers Actor uses ----
STAND, WALK, JUMP, ATTACK, HURT, DEAD, CLIMB, POUND, EAT, PUSH = range(10)


def character(w, h, colour, hero=False):
    frames = [(w, h, w // 2, h, colour), (w, h - 1, w // 2, h - 1, colour), (w + 2, h, w // 2 + 1, h, colour),
              (w, h - 4, w // 2, h - 2, colour), (w + 10, h, w // 2, h, colour), (w, h - 2, w // 2, h - 2, colour),
              (h, 8, h // 2, 8, colour), (w - 2, h + 2, w // 2 - 1, h + 2, colour), (w + 4, h - 2, w // 2, h - 2, colour)]
    anims = [[(0, 4)], [(1, 2), (2, 2)], [(3, 1)], [(4, 2), (0, 1)], [(5, 3)], [(6, 1)], [(7, 2), (0, 1)],
             [(3, 2), (6, 2)], [(4, 2), (0, 2)], [(1, 3), (2, 3)]]
    if hero:
        anims += [[(0, 4)]] * (81 - len(anims))
        anims[17] = [(7, 2)]                # on a wall
        anims[56] = [(8, 1)]                # aim / balance
        anims[76] = [(4, 2), (8, 2)]        # grab
        anims[77] = [(8, 4)]                # hold
        anims[79] = [(4, 3)]                # throw to the side
        anims[80] = [(4, 3), (8, 2)]        # throw forward
    return sprite(frames, anims)


# ---- text: the font covers the strings the text sprite draws ----
TABLE0 = [""] * 33 + ["后退", "选择", "前一页", "下一页"]
TABLE1 = [""] * 21 + ["作弊已开启|所有关卡|均可选择"]
CHARS = " ab" + "".join(sorted(set("".join(TABLE0 + TABLE1).replace("|", "")) - set(" ab")))
FONT = [(4, 10, 0, 0, 0)] + [(6, 10, 0, 0, GOLD)] * 2 + [(10, 10, 0, 0, GOLD)] * (len(CHARS) - 3)

# ---- /d1 ----
LOGO = sprite([(120, 40, 60, 20, 1)], [[(0, 1)]], palettes=[[(0, 0, 0), (200, 30, 30)]])
INTRO = sprite([(140, 60, 70, 30, BROWN)], [[(0, 1)]])
TEXT = sprite(FONT, [[(0, 1)]], trailer=CHARS.encode("utf-8"))

# spriteTable: (flags, sprite id); the low byte of the flags is the record type spawn records use
EXPLORER, APE, PARTNER, ENEMY, DINO, COUNTED, FLYER, TITLE, ROCK = 2, 4, 3, 1, 5, 34, 20, 21, 25
COMMAND, CHECKPOINT, HINT, EXIT, TREE, SCENERY, DOOR = 6, 7, 8, 9, 10, 16, 37
SPRITE_TABLE = [(0x20002, 0), (0x20004, 1), (327683, 2), (65537, 3), (0x10005, 4), (557090, 3), (20, 5),
                (4194325, 11), (8388633, 7), (0x80006, 12), (0x80007, 12), (0x80008, 12), (0x80009, 10),
                (0x8000A, 9), (0x80010, 12), (37, 10)]
SPRITE_TABLE += [(0xF0 + i, 12) for i in range(37 - len(SPRITE_TABLE))]

# per-level sprites: id -> (group file /sN, frames); ids in each group in rising order
PER_LEVEL = {
    0: (0, character(12, 24, EXPLORER_BLUE, hero=True)),
    2: (0, character(10, 22, PARTNER_PINK)),
    3: (0, character(12, 22, RED)),
    8: (0, sprite([(6, 2, 3, 1, BLACK)], [[(0, 1)]])),
    10: (0, sprite([(16, 48, 8, 48, PLANK), (16, 6, 8, 6, PLANK)], [[(0, 1)], [(1, 1)]])),
    1: (1, character(20, 30, BROWN, hero=True)),
    4: (1, character(26, 18, GREEN)),
    7: (1, sprite([(16, 16, 8, 16, GREY)], [[(0, 1)]])),
    9: (1, sprite([(24, 48, 12, 48, VINE)], [[(0, 1)]])),
    5: (2, sprite([(22, 10, 11, 10, GREY), (22, 6, 11, 8, GREY)], [[(0, 2), (1, 2)]])),
    6: (2, character(12, 24, YELLOW)),
}
DECOR = [(16, 16, 8, 16, SKY), (14, 16, 7, 16, SKY), (16, 14, 8, 14, SKY)]
SPLIT_ID = 11    # title decor: frames 1 and 2 in their own resources, and dropped after loading


def sprite_groups():
    groups, index = {0: [], 1: [], 2: []}, [(0, 0, 0, 0)] * 30
    for sid in sorted(PER_LEVEL):
        group, data = PER_LEVEL[sid]
        index[sid] = (group, len(groups[group]), 0, 0)
        groups[group].append(compress(data))
    index[SPLIT_ID] = (2, len(groups[2]), len(DECOR), 1)
    groups[2].append(compress(sprite(DECOR, [[(0, 3), (1, 3), (2, 3)]], inline={0})))
    groups[2] += [pixels(f) for f in DECOR[1:]]
    for n, sid in enumerate((27, 28, 29)):
        index[sid] = (-1, n, 0, 0)
    return groups, index


PORTRAITS = sprite([(24, 30, 0, 0, c) for c in (EXPLORER_BLUE, PARTNER_PINK, BROWN, YELLOW, GREY)], [[(0, 1)]])
TITLE_LOGO = sprite([(140, 44, 70, 44, RED), (100, 10, 50, 5, GOLD)], [[(0, 1)]])
HUD_FRAMES = [(24, 12, 12, 6, BROWN), (24, 12, 12, 6, GREY), (24, 12, 12, 6, EXPLORER_BLUE), (10, 12, -8, 6, PARTNER_PINK),
              (32, 12, 16, 6, GREY)] + [(32, 12, 16, 6, YELLOW)] * 11 + [(92, 46, 46, 46, GREY), (8, 42, 4, 41, BLACK)]
HUD = sprite(HUD_FRAMES, [[(5 + i, 1), (4, 1)] for i in range(5)])

# ---- tiles ----
def tile_frames(ground):
    """fore tile frames: ground, platform, vine, wall, cracked, hazard, deadly, sky, scenery"""
    return sprite([(16, 16, 0, 0, ground), (16, 6, 0, 0, PLANK), (8, 16, 0, 0, VINE), (16, 16, 0, 0, GREY),
                   (16, 16, 0, 0, YELLOW), (16, 16, 0, 0, ORANGE), (16, 16, 0, 0, BLACK), (16, 16, 0, 0, SKY),
                   (16, 16, 0, 0, EXPLORER_BLUE)], [[(0, 1)]])


BACK_TILES = sprite([(16, 16, 0, 0, SKY), (16, 16, 0, 0, GREEN)], [[(0, 1)]])


# ---- sound: short MIDI tunes ----
def midi(notes, program, step=48):
    track = bytearray((0, 0xC0, program))
    for n in notes:
        track += bytes((0, 0x90, n, 100)) + bytes((step, 0x80, n, 0))
    track += bytes((0, 0xFF, 0x2F, 0))
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + bytes(track)


TRACKS = [midi([60, 64, 67, 72, 67, 64] * 2, 48), midi([57, 60, 64, 60] * 3, 0), midi([50, 53, 57, 53] * 3, 30),
          midi([72, 76, 79, 84], 56, 24), midi([40, 43], 0, 12), midi([84], 72, 6), midi([36, 35, 34], 116, 12)]
TRACKS += [midi([60 + i], 0, 12) for i in range(7, 27)]
# per track: mime nibble (1 = audio/midi), priority (lower interrupts higher)
PRIORITY = [5, 5, 5, 1, 2, 2, 2] + [3] * 20
TRACK_FLAGS = b"".join(bytes((1, p)) for p in PRIORITY)


# ---- PNG ----
def png(w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


# ---- chapters ----
W, H = 44, 11
LEVEL_TYPES = [0, 0, 1, 0, 1, 0, 0, 2, 0]


class Chapter:
    def __init__(self, number):
        self.number, self.type = number, LEVEL_TYPES[number]
        self.tiles = [[0] * W for _ in range(H)]
        self.front = set()
        self.records, self.scripts = [], []
        for x in range(W):
            self.tiles[9][x] = self.tiles[10][x] = 1

    def cells(self, kind, x0, x1, y0, y1):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.tiles[y][x] = kind

    def put(self, kind, x, y, *params):
        """a spawn record at tile x (centre) with its feet on the top of tile row y"""
        self.records.append((kind, x * 16 + 8, y * 16) + params)

    def scale(self, v):
        # level type 0 scales script coordinates by 16/22
        return round(v * 22 / 16) if self.type == 0 else v

    def pan(self, x, y, frames):
        return bytes((11,)) + u16(self.scale(x)) + u16(self.scale(y)) + bytes((frames,))

    def spawn(self, slot, kind, x, y):
        return bytes((21, slot, 0, kind)) + u16(self.scale(x)) + u16(self.scale(y)) + b"\0"

    def goto(self, slot, x, y):
        return bytes((31, slot)) + u16(self.scale(x)) + u16(self.scale(y))

    def lines(self, pairs, wait=30):
        """(speaker, subtitle index) pairs, each shown for `wait` frames"""
        return b"".join(cmd(1, s) + cmd(3, i) + bytes((42, wait)) for s, i in pairs)

    def title_loop(self):
        return self.pan(0, 0, 0) + bytes((42, 10)) + self.pan(W * 16 - 176, 0, 60) + bytes((42, 70)) + \
            self.pan(0, 0, 60) + bytes((42, 70))

    def entries(self):
        table = bytes((W, H, 9)) + b"".join(u16(f) for f in fore_table(self.number))
        fore_map = bytes(self.tiles[y][x] for y in range(H) for x in range(W))
        # tile 8 is scenery: drawn, but empty to collision
        collision = bytes((0 if self.tiles[y][x] == 8 else self.tiles[y][x]) << 1 | ((x, y) in self.front)
                          for y in range(H) for x in range(W))
        records = b"".join(bytes((len(r),)) + b"".join(u16(v) for v in r) for r in self.records)
        scripts = bytes((len(self.scripts),)) + b"".join(
            u16(len(body)) + u16(len(body) if skip == END else skip) + body for body, skip in self.scripts)
        blob, ends = string_table([str(self.number)])
        return [table, compress(fore_map), compress(collision), compress(records), compress(scripts), blob, ends]


# script skip points: to the end of the body, or none (holding 5 ends the cutscene at once)
END, NONE = "end", -1


def cmd(command, arg):
    return bytes((43, command, arg))


def fore_table(number):
    # tile -> fore frame; empty shows the backdrop where a level has back tiles, else sky
    return [-1 if number < 7 else 7, 0, 1, 2, 3, 4, 5, 6, 8]


def chapters():
    result = []
    for n in range(9):
        c = Chapter(n)
        c.scripts.append((c.title_loop(), NONE))
        result.append(c)
    c0, c1, c2, c3, c4, c5, c6, c7, c8 = result

    # 0 The island (the explorer hero): run and attack; the partner follows; a fight that a cutscene waits for (204)
    c0.put(EXPLORER, 2, 9, 0)
    c0.put(PARTNER, 1, 9, 0, 1)
    c0.put(TITLE, 6, 6, 0)
    c0.put(TITLE, 30, 5, 0)
    c0.put(ENEMY, 10, 9, 0)
    c0.put(CHECKPOINT, 14, 9, 0, 0, 0, 16, 32)
    c0.put(COMMAND, 17, 9, 0, 204, 2, 16, 32)
    c0.put(COUNTED, 25, 9, 0)
    c0.put(COUNTED, 27, 9, 0)
    c0.put(ENEMY, 34, 9, 0)
    c0.put(EXIT, 42, 9, 0, 255, 1, 16, 32)
    c0.cells(2, 20, 23, 6, 6)
    c0.scripts.append((c0.pan(0, 0, 0) + c0.lines([(255, i) for i in range(2, 8)]), END))
    c0.scripts.append((cmd(250, 7) + c0.spawn(0, 6, 440, 144) + c0.goto(0, 380, 144) + bytes((33, 0, 2, 42, 30, 22, 0)), END))

    # 1 Ruins: vines, a locked door and its switch, the blowgun, three portrait hints
    c1.put(EXPLORER, 2, 9, 0)
    c1.put(PARTNER, 1, 9, 0, 2)
    c1.put(TITLE, 8, 5, 0)
    c1.put(HINT, 6, 9, 0, 1, 1, 32, 32)
    c1.put(COMMAND, 9, 9, 0, 203, 4, 16, 32, 1)
    c1.put(ENEMY, 14, 9, 0)
    c1.put(CHECKPOINT, 16, 9, 0, 0, 0, 16, 32)
    c1.put(COMMAND, 19, 9, 0, 251, 2, 16, 32)
    c1.put(HINT, 21, 9, 0, 0, 0, 32, 32)
    c1.cells(3, 24, 24, 2, 8)
    c1.cells(2, 21, 23, 3, 3)
    c1.put(COMMAND, 22, 3, 0, 101, 1, 48, 32)
    c1.put(DOOR, 28, 9, 101)
    c1.put(ENEMY, 33, 9, 0)
    c1.put(HINT, 36, 9, 0, 2, 1, 32, 32)
    c1.put(COMMAND, 38, 9, 0, 251, 3, 16, 32)
    c1.put(EXIT, 42, 9, 0, 255, 2, 16, 32)
    c1.scripts.append((c1.lines([(255, 7), (255, 8), (1, 9), (0, 10)]), END))
    c1.scripts.append((c1.lines([(0, 11), (1, 12), (0, 13)]), END))
    c1.scripts.append((cmd(250, 8) + c1.lines([(1, 15), (1, 16)]), END))

    # 2 Fire wall (paged camera): narration, fire to jump over
    c2.put(EXPLORER, 2, 9, 0)
    c2.put(ENEMY, 12, 9, 0)
    c2.cells(6, 16, 17, 9, 9)
    c2.put(CHECKPOINT, 20, 9, 0, 0, 0, 16, 32)
    c2.put(ENEMY, 27, 9, 0)
    c2.cells(6, 31, 31, 9, 9)
    c2.put(EXIT, 42, 9, 0, 255, 3, 16, 32)
    c2.scripts.append((c2.lines([(255, 0)], 60), END))

    # 3 Escape (the ape hero with the partner): pound, eat, the tree's log bridge, the balance, four messages
    c3.put(APE, 2, 9, 0)
    c3.put(PARTNER, 1, 9, 0, 3)
    c3.put(COMMAND, 4, 9, 0, 203, 3, 16, 32)
    c3.put(DINO, 8, 9, 0)
    c3.put(DINO, 12, 9, 0)
    c3.put(TREE, 15, 9, 0, 17, 9, 3)
    c3.cells(7, 17, 19, 9, 9)
    c3.put(COMMAND, 22, 9, 0, 203, 4, 16, 32)
    c3.put(COMMAND, 23, 9, 0, 200, 1, 16, 32)
    c3.put(COMMAND, 24, 9, 0, 251, 2, 16, 32)
    c3.put(COMMAND, 32, 9, 0, 201, 0, 16, 32)
    c3.put(COMMAND, 34, 9, 0, 203, 5, 16, 32)
    c3.put(COMMAND, 38, 9, 0, 203, 6, 16, 32)
    c3.put(EXIT, 42, 9, 0, 255, 4, 16, 32)
    c3.scripts.append((c3.pan(0, 0, 0) + bytes((42, 20)), END))
    c3.scripts.append((cmd(205, 0), END))

    # 4 A new threat (paged camera): dinosaurs and flyers
    c4.put(APE, 2, 9, 0)
    c4.put(DINO, 10, 9, 0)
    c4.put(FLYER, 20, 5, 26 * 16, 5 * 16)
    c4.put(CHECKPOINT, 22, 9, 0, 0, 0, 16, 32)
    c4.put(DINO, 30, 9, 0)
    c4.put(EXIT, 42, 9, 0, 255, 5, 16, 32)
    c4.scripts.append((c4.pan(0, 0, 0) + bytes((42, 20)), END))

    # 5 The lost temple (the explorer hero alone): rocks fill a pit and lift him onto a ledge; a cracked wall
    c5.put(EXPLORER, 2, 9, 0)
    c5.put(ROCK, 10, 9, 0)
    c5.cells(7, 14, 14, 9, 9)
    c5.put(ROCK, 18, 9, 0)
    c5.cells(1, 22, 43, 7, 8)
    c5.put(CHECKPOINT, 24, 7, 0, 0, 0, 16, 32)
    c5.put(COMMAND, 28, 7, 0, 251, 2, 16, 32)
    c5.cells(5, 32, 32, 5, 6)
    c5.cells(1, 32, 32, 0, 4)
    c5.put(ENEMY, 36, 7, 0)
    c5.put(EXIT, 42, 7, 0, 255, 6, 16, 32)
    c5.scripts.append((c5.lines([(255, 0), (255, 1), (0, 3), (0, 4)]), END))
    c5.scripts.append((c5.lines([(255, 2)]), END))

    # 6 Giants collide (the ape hero): rage, grab and throw dinosaurs
    c6.put(APE, 2, 9, 0)
    for x in (9, 13, 17, 26, 30, 34):
        c6.put(DINO, x, 9, 0)
    c6.put(CHECKPOINT, 21, 9, 0, 0, 0, 16, 32)
    c6.put(EXIT, 42, 9, 0, 255, 7, 16, 32)
    c6.scripts.append((c6.pan(0, 0, 0) + bytes((42, 20)), END))

    # 7 A new escape (the ape hero, snow): climb the building's wall to the roofs
    c7.put(APE, 2, 9, 0)
    c7.put(FLYER, 12, 4, 18 * 16, 3 * 16)
    c7.cells(4, 20, 21, 4, 8)
    c7.cells(1, 22, 43, 4, 8)
    c7.put(CHECKPOINT, 24, 4, 0, 0, 0, 16, 32)
    c7.put(EXIT, 42, 4, 0, 255, 8, 16, 32)
    c7.scripts.append((c7.lines([(255, i) for i in range(4)]), END))

    # 8 Betrayal (the ape hero with the partner): planes, a wall to climb, scenery in front, the ending
    c8.put(APE, 2, 9, 0)
    c8.put(PARTNER, 1, 9, 0, 4)
    c8.put(COMMAND, 4, 9, 0, 203, 0, 16, 32)
    c8.put(FLYER, 12, 5, 18 * 16, 4 * 16)
    c8.cells(8, 9, 9, 7, 8)
    c8.front.update({(9, 7), (9, 8)})
    c8.put(SCENERY, 14, 9, 0, 15, 7, 16, 32, 2, 2)
    c8.cells(8, 15, 16, 7, 8)
    c8.put(COMMAND, 20, 9, 0, 203, 3, 16, 32)
    c8.put(CHECKPOINT, 22, 9, 0, 0, 0, 16, 32)
    c8.cells(4, 28, 29, 5, 8)
    c8.cells(1, 30, 43, 5, 8)
    c8.put(FLYER, 36, 2, 40 * 16, 2 * 16)
    c8.put(COMMAND, 41, 5, 0, 251, 2, 16, 32)
    c8.scripts.append((c8.lines([(0, 5), (1, 6), (0, 7), (4, 8)]), END))
    ending = c8.lines([(255, 3), (255, 4), (3, 1), (3, 9)])
    c8.scripts.append((ending + cmd(255, 255), len(ending)))
    return result


def main():
    os.makedirs(OUT, exist_ok=True)
    groups, index = sprite_groups()
    records = bytearray()
    # the sprites each chapter's records and scripts use
    uses = {0: [0, 2, 3, 6, 10, 11], 1: [0, 2, 3, 8, 10, 11], 2: [0, 3, 10], 3: [1, 2, 4, 9, 10], 4: [1, 4, 5, 10],
            5: [0, 3, 7, 10], 6: [1, 4, 10], 7: [1, 5, 10], 8: [1, 2, 5, 10]}
    for n in range(9):
        ids = sorted(uses[n])
        records += bytes((LEVEL_TYPES[n], len(ids))) + bytes(ids)
    table = b"".join(struct.pack("<I", flags | sid << 24) for flags, sid in SPRITE_TABLE)
    spindex = b"".join(bytes((g & 0xFF, first, count, drop)) for g, first, count, drop in index)
    blob2, ends2 = string_table(["-"])
    write("d1", pack([LOGO, INTRO, TEXT, palette_block([COLOURS, HIGHLIGHT]), bytes(records), table, spindex, blob2, ends2]))

    trig = b"".join(u16(round(256 * math.sin(math.radians(a)))) for a in range(181))
    blob0, ends0 = string_table(TABLE0)
    blob1, ends1 = string_table(TABLE1)
    write("d2", pack([trig, blob0, ends0, blob1, ends1, b"", b"\0", TRACK_FLAGS] + TRACKS))

    for g in range(3):
        write("s%d" % g, pack(groups[g]))
    write("s", pack([compress(PORTRAITS), compress(TITLE_LOGO), compress(HUD)]))
    for t, ground in enumerate((EARTH, RED, GREY)):
        write("t%d" % t, pack([compress(tile_frames(ground))]))
    write("ts", pack([compress(BACK_TILES)]))

    entries = []
    for c in chapters():
        entries += c.entries()
    back_table = bytes((11, 11, 2)) + u16(0) + u16(1)
    back_map = bytes(0 if y < 8 else 1 for y in range(11) for x in range(11))
    write("l", pack(entries + [back_table, compress(back_map)]))

    write("m.png", png(100, 60, (200, 30, 30)))
    write("b.png", png(120, 80, (40, 90, 200)))


if __name__ == "__main__":
    main()
