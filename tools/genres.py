#!/usr/bin/env python3
"""Writes the game's placeholder data files into src/main/resources.

Art is blank: every sprite is a plain one-colour rectangle of the size the layout uses, every
image one colour. Formats are the ones ImageLoader, SpriteFrame, FrameSet and
CompressedStringTable read (big-endian). Run from the project root: python3 tools/genres.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")
BAND = 128  # height of one colour band in a sprite sheet image

COLOURS = [0xFFFFFF, 0x2E7D32, 0xC62828, 0xF9A825, 0x1565C0, 0x6D4C41, 0x757575, 0x212121,
           0x00ACC1, 0x8E24AA, 0xEF6C00, 0xB0BEC5]
WHITE, GREEN, RED, YELLOW, BLUE, BROWN, GREY, BLACK, CYAN, PURPLE, ORANGE, SILVER = range(12)


def png(width, height, rows):
    """rows: list of lists of 0xRRGGBB, one per pixel row."""
    raw = b"".join(b"\0" + b"".join(struct.pack(">I", c)[1:] for c in row) for row in rows)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def solid(width, height, colour):
    return png(width, height, [[COLOURS[colour]] * width] * height)


def bands(width, count):
    return png(width, count * BAND, [[COLOURS[i // BAND]] * width for i in range(count * BAND)])


def write(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


class Frames:
    """A sprite frame array over one image of colour bands."""

    def __init__(self):
        self.frames = []

    def add(self, w, h, colour, src_x=0, src_y=0, advance=None, line=None):
        f = (src_x, src_y, 0, colour * BAND, w, h, 0, 0, w if advance is None else advance, line or h)
        self.frames.append(f)
        return len(self.frames) - 1

    def encode(self, image_index):
        data = b"".join(struct.pack(">h", f[i]) for i in range(10) for f in self.frames)
        return struct.pack(">HBhHH", image_index, 0, 4 + len(data), 0, len(self.frames)) + data


def c(v):
    return bytes([v]) if v < 255 else b"\xff" + struct.pack(">H", v)


def s(v):
    return struct.pack(">b", v) if -127 <= v <= 127 else b"\x80" + struct.pack(">h", v)


def frame_set(sequences, groups, durations):
    """sequences: [(repeat, [(duration index, group, dx, dy)])];
    groups: [([(frame, x, y)], [(x, y, w, h, spec)])]."""
    cells = [cell for _, seq in sequences for cell in seq]
    out = b"\0" + struct.pack(">H", len(sequences))
    out += b"".join(c(len(seq)) for _, seq in sequences) + b"".join(s(r) for r, _ in sequences)
    out += b"".join(c(d) for d, _, _, _ in cells) + b"".join(c(g) for _, g, _, _ in cells)
    out += b"".join(s(dx) for _, _, dx, _ in cells) + b"".join(s(dy) for _, _, _, dy in cells)
    slices = [sl for sls, _ in groups for sl in sls]
    items = [it for _, its in groups for it in its]
    out += struct.pack(">H", len(groups)) + b"".join(c(len(sls)) for sls, _ in groups)
    out += b"".join(c(0) for _ in range(0, len(slices), 4))  # no slice is flipped
    out += b"".join(c(f) for f, _, _ in slices) + b"".join(s(x) for _, x, _ in slices)
    out += b"".join(s(y) for _, _, y in slices) + b"".join(c(len(its)) for _, its in groups)
    for k in range(5):
        out += b"".join((s if k < 2 else c)(it[k]) for it in items)
    return out + struct.pack(">H", len(durations)) + b"".join(c(d) for d in durations)


def rects(frames, count, placed):
    """placed: {group: [(w, h, colour, x, y)]}; each becomes a frame and a slice."""
    groups = [([], []) for _ in range(count)]
    for g, parts in placed.items():
        for w, h, colour, x, y in parts:
            groups[g][0].append((frames.add(w, h, colour), x, y))
    return groups


def gui():
    f = Frames()
    f.add(80, 30, GREY)  # 0: score box
    f.add(1, 1, BLUE)
    f.add(22, 30, CYAN)  # 2: target icon
    f.add(26, 30, YELLOW)  # 3: score icon
    yes, no = (86, 36, GREEN, 0, 0), (86, 36, RED, 0, 0)
    placed = {0: [(64, 79, ORANGE, 30, 69)], 1: [(66, 77, CYAN, 18, 198)], 2: [(71, 82, PURPLE, 153, 26)],
              3: [(70, 86, BLUE, 153, 139)], 4: [(66, 88, RED, 154, 270)],
              12: [(61, 79, GREEN, 45, 49)], 13: [(66, 77, CYAN, 33, 183)], 14: [(70, 86, RED, 149, 124)],
              20: [(64, 79, GREEN, 30, 69)], 21: [(64, 79, GREY, 30, 69)],
              22: [(71, 82, GREEN, 139, 41)], 23: [(71, 82, GREY, 139, 41)], 24: [(70, 86, ORANGE, 139, 159)],
              25: [(66, 77, GREEN, 18, 198)], 26: [(66, 77, GREY, 18, 198)],
              27: [(66, 88, GREEN, 140, 271)], 28: [(66, 88, GREY, 140, 271)], 30: [(66, 88, BLACK, 140, 271)],
              44: [(32, 25, WHITE, 0, 0)], 45: [(124, 90, SILVER, 0, 0)], 46: [(16, 16, YELLOW, 0, 0)],
              47: [(20, 20, BLUE, 0, -20)], 48: [(20, 20, BLUE, -20, -20)],
              50: [(80, 29, RED, -39, -11)], 51: [(80, 29, GREEN, -39, -13)], 52: [no], 53: [yes],
              54: [(220, 120, SILVER, -110, -60)], 55: [(86, 36, PURPLE, -43, 0)], 56: [(86, 36, BLUE, -43, 0)],
              57: [yes], 58: [no]}
    groups = rects(f, 59, placed)
    # sequence 1: the pointer beside hints blinks for ever
    fs = frame_set([(-1, [(0, 46, 0, 0)]), (-1, [(0, 46, 0, 0), (0, 49, 0, 0)])], groups, [300])
    write("res/2048", fs)
    write("res/2049", f.encode(10))
    write("res/2058", bands(240, 12))


def soft_keys():
    f = Frames()
    for colour in (GREY, RED, GREEN, YELLOW):  # [1] back, [2] select, [3] pause
        f.add(30, 30, colour, -15, -15)
    write("res/4096", f.encode(10))
    write("res/4106", bands(30, 12))


def truck():
    f = Frames()
    wheel, marker, body = f.add(23, 23, BLACK), f.add(5, 5, WHITE), f.add(8, 8, RED)
    bars = [f.add(150, 12, colour) for colour in (BROWN, GREY, SILVER)]
    groups = [([], []) for _ in range(93)]
    for g, (mx, my) in enumerate([(9, -21), (16, -14), (9, -7), (2, -14)]):
        groups[g] = ([(wheel, 0, -23), (marker, mx, my)], [])
    groups[0][1].append((0, -23, 23, 23, 0))
    for g in range(10, 82):  # the body between the wheels, 5 degrees a group
        a = math.radians((g - 10) * 5)
        groups[g] = ([(body, round(-k * 9 * math.cos(a)) + 8, round(k * 9 * math.sin(a)) - 36)
                      for k in range(5)], [])
    for g in range(3):
        groups[90 + g] = ([(bars[g], 0, 0)], [(0, 0, 150, 12, 0)] if g == 0 else [])
    write("res/14336", frame_set([(-1, [(0, 0, 0, 0)]), (-1, [(0, 90, 0, 0)])], groups, [300]))
    write("res/14337", f.encode(10))
    write("res/14346", bands(160, 12))


def powerups():
    f = Frames()
    placed = {0: [(16, 16, RED, 0, -50)], 1: [(16, 16, GREEN, 0, -50)],
              6: [(40, 24, BLACK, 0, -60)], 7: [(40, 24, BLACK, 0, -40)], 8: [(40, 24, BLACK, -8, -30)]}
    for kind, colour in enumerate((BLACK, YELLOW, RED, GREEN)):
        placed[2 + kind] = [(32, 32, colour, 0, -32)]
    groups = rects(f, 9, placed)
    for kind in range(4):
        groups[2 + kind][1].append((0, 0, 32, 32, 0))
    sequences = [(-1, [(0, 2 + kind, 0, 0)]) for kind in range(4)]
    # sequence 4: the bird comes down, takes the truck (group 8) and flies off with it
    sequences.append((1, [(1, 6, 0, 0), (1, 7, 0, 0), (1, 8, 0, 0), (1, 8, 0, -40), (1, 8, 0, -80)]))
    write("res/15360", frame_set(sequences, groups, [300, 200]))
    write("res/15361", f.encode(10))
    write("res/15370", bands(40, 12))


def font(resource, image_index, height, advance, colour):
    f = Frames()
    for ch in range(32, 127):
        f.add(0 if ch == 32 else advance - 1, height - 2, colour, 0, 1, advance, height)
    write("res/%d" % resource, f.encode(image_index))
    write("res/%d" % ((resource & 0xFC00) | image_index), bands(advance, 12))


def strings():
    table = [""] * 31
    with open(os.path.join("tools", "strings.txt"), encoding="utf-8") as src:
        for block in src.read().rstrip("\n").split("\n@")[1:]:
            index, text = block.split("\n", 1)
            table[int(index)] = "^".join(text.split("\n"))
    data = struct.pack(">H", len(table))
    for text in table:
        raw = text.encode("utf-8")
        data += struct.pack(">h", len(raw)) + raw
    write("res/13312", data)


def main():
    os.makedirs(os.path.join(OUT, "res"), exist_ok=True)
    gui()
    soft_keys()
    truck()
    powerups()
    # one advance for all three: GameCanvas breaks lines by one font and may draw them in another
    font(17408, 10, 13, 7, WHITE)
    font(22528, 10, 18, 7, WHITE)
    font(22529, 11, 18, 7, YELLOW)
    strings()
    for resource, (w, h, colour) in {10240: (240, 400, BLUE), 11264: (240, 400, BLACK), 12288: (200, 100, ORANGE),
                                     16384: (240, 400, PURPLE), 19456: (120, 60, ORANGE),
                                     21504: (84, 84, RED), 21505: (84, 84, GREEN)}.items():
        write("res/%d" % resource, solid(w, h, colour))
    for name, (w, h, colour) in {"GameOffer_BG": (120, 400, BLUE), "GameOffer_BG1": (120, 400, CYAN),
                                 "TodaysOffer": (200, 40, ORANGE), "GameOffer_Button": (60, 40, SILVER),
                                 "GameOffer_Lable": (240, 20, YELLOW), "Go": (40, 30, GREEN),
                                 "Skip": (40, 30, RED), "GameOffer_exit": (40, 30, BLACK),
                                 "Update": (200, 40, PURPLE)}.items():
        write(name + ".png", solid(w, h, colour))
    # silent sounds: a MIDI file with one empty track, and silent MPEG-1 layer III frames
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0"
    write("title.mid", midi)
    write("Sound_on_off.mid", midi)
    write("1.mp3", (b"\xff\xfb\x90\x64" + b"\0" * 413) * 8)


if __name__ == "__main__":
    main()
