#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (and game.jad next to the pom).

Run from anywhere: python3 tools/gen_data.py
Standard library only; the output is the same on every run. Each format is the one its reader
reads: packs and ref.bin in ResourceLoader, arrays.bin in GameView's arrays.bin load block (slot
names as in ResourceReader), fonts in BitmapFontCache.loadGlyphs, sprite sheets in Sprite, levels
and episode scripts in GameWorld, the text tables in GameView.loadTextTable.
Art is blank: each picture is an 8-bit indexed PNG whose 256 palette entries share one colour; the
fonts and digit strips hold glyphs drawn from GLYPHS. Every IDAT is stored (uncompressed) zlib, so
both Image.createImage and the raw-pixel cutting of PngSpriteBuilder accept it (see png()).
"""
import os, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def jhash(s):  # Java String.hashCode
    h = 0
    for c in s:
        h = (31 * h + ord(c)) & 0xFFFFFFFF
    return h - (1 << 32) if h & 0x80000000 else h


def s8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def utf(s): b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------- PNG, palettes, MIDI
def chunk(kind, data):
    return s32(len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def plte(rgb):
    return chunk(b'PLTE', bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * 256)


INK = 2  # palette index of drawn pixels in glyph images; every other index is clear (tRNS)


def png(w, h, rgb, pix=None, raw=False):
    """Blank image in rgb, or with pix (w*h bytes, INK or 0) the pixels in rgb on clear.
    raw: the IDAT data holds pix itself as w*h bytes (PngSpriteBuilder's mode 11 cuts it there)
    while staying one stored zlib block of h rows whose filter bytes are pixels (0 or INK <= 4)."""
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    if pix is None:
        return head + plte(rgb) + chunk(b'IDAT', zlib.compress((b'\0' * (w + 1)) * h, 0)) + chunk(b'IEND', b'')
    pal = bytearray(768)
    pal[3 * INK:3 * INK + 3] = bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255])
    head += chunk(b'PLTE', bytes(pal)) + chunk(b'tRNS', bytes(255 * (i == INK) for i in range(256)))
    n = (w + 1) * h
    if raw:
        z = bytearray(b'\x78\x01\x01' + struct.pack('<HH', n, n ^ 0xFFFF) + bytes(n))
        assert INK not in z[:7] and not any(pix[:7])   # the header bytes are the first pixels
        z[7:w * h] = pix[7:]
        z += struct.pack('>I', zlib.adler32(bytes(z[7:])))
    else:
        z = zlib.compress(b''.join(b'\0' + bytes(pix[y * w:y * w + w]) for y in range(h)), 0)
    return head + chunk(b'IDAT', bytes(z)) + chunk(b'IEND', b'')


def check_png(data):
    """The decoder path (zlib, valid filter bytes) and the raw cutting path (w*h bytes after
    IDAT+8) both hold."""
    w, h = struct.unpack('>II', data[16:24])
    assert data[24:29] == bytes([8, 3, 0, 0, 0]) and data[37:41] == b'PLTE'
    idat = 33
    while data[idat + 4:idat + 8] != b'IDAT':
        idat += struct.unpack('>I', data[idat:idat + 4])[0] + 12
    n = struct.unpack('>I', data[idat:idat + 4])[0]
    assert n >= w * h and data[idat + 12 + n:] == chunk(b'IEND', b'')
    rows = zlib.decompress(data[idat + 8:idat + 8 + n])
    assert len(rows) == (w + 1) * h and max(rows[::w + 1]) <= 4
    return w, h


def midi(note):  # Standard MIDI File, format 0, one track, one note
    ev = (b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00' + bytes([0, 0x90, note, 100])
          + bytes([0x60, 0x80, note, 64]) + b'\x00\xff\x2f\x00')
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + s32(len(ev)) + ev


# ---------------------------------------------------------------- sprite sheets (.sg)
def sg(w, h, durations, ox, oy):
    """One w*h frame cut from <name>.png, one part, one composite at (ox, oy), and one
    single-step sequence per entry of durations (ms)."""
    b = u8(1) + u8(0) + s16(1) + u8(0) + bytes([0, 0, w, h])   # type 1, s8 offsets, 1 frame
    b += s16(1) + u8(0) + u8(0)                                # part 0 = frame 0, no transform
    b += u8(1) + u8(1) + u8(0) + s8(ox) + s8(oy) + u8(0)       # composite 0 = part 0
    b += u8(0) + u8(len(durations))                            # no pivots; sequences
    for d in durations:
        b += u8(1) + s8(0) + s16(d)
    return b

TILE = [10] + [100] * 39          # tile 0 floor (10 = walkable), 1.. blocked (100)
# name: (frame w, h, sequence durations, offset x, offset y, colour)
SHEETS = {
    'Tiles': (24, 24, TILE, -12, -24, 0x707070),
    'Doors': (24, 24, [100] * 40, -12, -24, 0x903030),
    'Shared': (24, 24, [100] * 40, -12, -24, 0x406080),
    'Ambient': (8, 8, [100] * 8, -4, -8, 0xE0C040),
    'Ui': (16, 16, [100] * 16, -8, -16, 0xC0C0C0),
    'People': (16, 24, [100] * 20, -8, -24, 0x3050C0),
    'Props': (16, 16, [100] * 8, -8, -16, 0x806040),
    'CasinoUi': (16, 16, [100] * 80, -8, -8, 0xD0D0D0),
    'Blackjack': (24, 32, [100] * 80, -12, -16, 0xF0F0F0),
    'Roulette': (96, 96, [100] * 80, -48, -48, 0x804020),
    'Craps': (12, 12, [100] * 80, -6, -6, 0xF0F0F0),
    'Effect': (16, 16, [100] * 20, -8, -8, 0xFFFFFF),
}
# arrays.bin slot 30: sprite bank 0..28 (world 0-22, casino 23-26, 27 decorations off, 28 effect)
BANKS = ['Ambient', 'Ui', 'People'] + ['Props'] * 20 + ['CasinoUi', 'Blackjack', 'Roulette',
                                                        'Craps', '', 'Effect']

# ---------------------------------------------------------------- level and episode script
PLAYER, NPC = jhash('player'), jhash('npc')
W, H = 12, 8
lvl = [[1] * W] + [[1] + [0] * (W - 2) + [1] for _ in range(H - 2)] + [[1] * W]
lvl[1][1:4] = [40, 42, 41]        # craps door run (scene 2)
lvl[1][5:7] = [43, 44]            # blackjack door run (scene 0)
lvl[1][8:11] = [45, 46, 47]       # roulette door run (scene 1)
lvl[3][W - 1] = 0                 # opening in the right wall: the exit to level 0
LEVEL1 = s8(0) + s8(0) + s8(H) + s8(W) + bytes(t & 255 for r in lvl for t in r) + s8(0) + s8(0)
# level 0: open floor 18 x 20 (its map edges block), the drunk guy at row 8 col 18 and the clerk
# at row 16 col 10 (fixed in GameWorld); one walker looping between row 4 cols 4 and 12 (group 0),
# one spot at row 1 col 17 with figures around it (group 1)
W0, H0 = 20, 18
LEVEL0 = (s8(0) + s8(0) + s8(H0) + s8(W0) + bytes(W0 * H0) + s8(0)
          + s8(2) + s8(0) + s8(2) + s8(4) + s8(4) + s8(4) + s8(12) + s8(1) + s8(1) + s8(1) + s8(17))

ARGS = [1, 5, 8, 2, 5, 1, 3, 7, 3, 2, 2, 7, 2, 4, 1, 2, 1, 4, 1, 4, 7, 1, 1, 1]  # per opcode
NPC_TEXT = 925


def script(sid, auto, owner, loop, follow, steps):
    b = s16(sid) + s32(-1) + u8(auto) + s32(owner) + u8(loop) + s8(0)
    b += s8(len(follow)) + b''.join(s16(f) for f in follow) + s8(len(steps))
    for op, *a in steps:
        assert len(a) == ARGS[op]
        b += s8(op) + b''.join(s32(v) for v in a)
    return b

GOAL = jhash('goal')                      # trigger zone: level 0, rows 16-17, cols 16-17
EPISODE1 = s8(3) + script(0, 1, -1, 0, [1], [
    (4, NPC, 3, 1, 5, 3),                 # person of type 3 on level 1, row 5, col 3
    (2, 1, PLAYER, 1, 3, 6, 0, 0, 0),     # player teleported to level 1, row 3, col 6
    (0, 1),                               # load level1
    (1, 1, -1, PLAYER, 0, 0),             # the camera follows the player
    (8, 100, 1000, -1),                   # starting money $1000
    (2, 0, NPC, 1, 5, 8, 0, 1, 0),        # the person walks (path found) to row 5, col 8
]) + script(1, 0, NPC, 1, [], [(6, NPC_TEXT, NPC, 1)]) + script(2, 1, -1, 0, [], [  # talk; goal
    (11, 0, GOAL, 0, 16, 16, 17, 17),     # zone on level 0
    (7, 1, GOAL, 0, 0, -1, 0, -1),        # wait until the player enters it
    (17, 1, 2, 920, 921),                 # cutscene: cutscene_1/2.png, titles 920, 921
    (18, 2),                              # episode 2 (saves slot 2)
])
EPISODE2 = s8(1) + script(0, 1, -1, 0, [], [(2, 1, PLAYER, 1, 3, 6, 0, 0, 0), (0, 1)])


# ---------------------------------------------------------------- roulette cells (European)
def roulette():
    """157 cells [row, col, up, right, down, left, numbers...] on a board 28 x 11 half cells:
    number n sits in full column (n+2)//3, full row 2-(n-1)%3 (3,6..36 on top). Index order is
    fixed by Encounter.payoutFactor: columns 25/74/123, trios 26/75, dozens 124-126, even
    chances 127-132 (129 red, 130 black), first four 133, streets/six-lines 134-156."""
    num = {}
    for n in range(1, 37):
        num[(2 * (2 - (n - 1) % 3), 2 * ((n + 2) // 3))] = n
    at = lambda r, c: [num[(r, c)]] if (r, c) in num else []
    cells = [(2, 0, [0])]                                    # 0: zero

    def band(r, first):  # straights, splits and corners of half row r, columns 2..24
        out = [first]
        for c in range(2, 25):
            rows = (r,) if r % 2 == 0 else (r - 1, r + 1)
            cols = (c,) if c % 2 == 0 else (c - 1, c + 1)
            out.append((r, c, sorted(sum((at(a, b) for a in rows for b in cols), []))))
        return out
    cells += band(0, (0, 1, [0, 3]))                          # 1-24
    cells.append((0, 26, list(range(3, 37, 3))))              # 25: column 3,6..36
    cells += band(1, (1, 1, [0, 2, 3]))                       # 26: trio, 27-49
    cells += band(2, (2, 1, [0, 2]))                          # 50-73
    cells.append((2, 26, list(range(2, 36, 3))))              # 74: column 2,5..35
    cells += band(3, (3, 1, [0, 1, 2]))                       # 75: trio, 76-98
    cells += band(4, (4, 1, [0, 1]))                          # 99-122
    cells.append((4, 26, list(range(1, 35, 3))))              # 123: column 1,4..34
    for d in range(3):                                        # 124-126: dozens
        cells.append((6, 5 + 8 * d, list(range(12 * d + 1, 12 * d + 13))))
    red = [1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36]
    even = [list(range(1, 19)), list(range(2, 37, 2)), red,
            [n for n in range(1, 37) if n not in red], list(range(1, 37, 2)), list(range(19, 37))]
    for k, nums in enumerate(even):                           # 127-132: 1-18 even red black odd 19-36
        cells.append((8, 3 + 4 * k, nums))
    cells.append((5, 1, [0, 1, 2, 3]))                        # 133: first four
    for c in range(2, 25):                                    # 134-156: street, six-line, ...
        j = c // 2
        cells.append((5, c, list(range(3 * j - 2, 3 * j + 1)) if c % 2 == 0
                      else list(range(3 * j - 2, 3 * j + 4))))
    assert len(cells) == 157 and cells[129][2] == red
    assert [len(cells[i][2]) for i in (1, 2, 27, 28)] == [2, 1, 2, 4]
    return cells


def neighbours(pos, i, skip=()):
    """Nearest cell up, right, down, left of cell i (same line first, then fewest steps across and
    along, so a cell off to the side stays reachable); the cell itself at an edge."""
    r0, c0 = pos[i]
    out = []
    for dr, dc in ((-1, 0), (0, 1), (1, 0), (0, -1)):
        best = None
        for j, (r, c) in enumerate(pos):
            ax, lat = (r - r0) * dr + (c - c0) * dc, abs((r - r0) * dc) + abs((c - c0) * dr)
            if ax > 0 and j not in skip:
                key = (lat != 0, ax + lat, ax, j)
                best = min(best, key) if best else key
        out.append(best[3] if best else i)
    return out


def roulette_rows():
    cells = roulette()
    pos = [(r, c) for r, c, _ in cells]
    return [[r, c] + neighbours(pos, i) + nums for i, (r, c, nums) in enumerate(cells)], pos


def roulette_aliases(pos):
    """Touch grid points without a cell -> the cell drawn over them (zero, dozens, even chances);
    a byte[] slot, so cells above 127 (even chances but 1-18) keep their own grid point only."""
    own, out = set(pos), []
    for r in (0, 1, 3, 4):
        out += [r, 0, 0]
    for c in range(2, 26):
        if (6, c) not in own:
            out += [6, c, 124 + min((c - 1) // 8, 2)]
        if (8, c) not in own:
            out += [8, c, 127 + min((c - 1) // 4, 5)]
    return [v for k in range(0, len(out), 3) if out[k + 2] < 128 for v in out[k:k + 3]]


# ---------------------------------------------------------------- craps cells
# cell: (row, col, height, width, payout a:b, field payout on 2/12 c:d); kind = cell index.
# 0-5 lay 4,5,6,8,9,10; 6-11 don't-come points; 12-17 come points (the number boxes);
# 18-23 place bets; 24 any seven; 25-28 hard 6,8,4,10; 29 aces; 30 twelve; 31 three;
# 32 eleven; 33 any craps; 34 don't come; 35 come; 36 field; 37 don't pass; 38 pass; 39/40 big 6/8.
LAY = [(1, 2), (2, 3), (5, 6), (5, 6), (2, 3), (1, 2)]
PLACE = [(9, 5), (7, 5), (7, 6), (7, 6), (7, 5), (9, 5)]
CRAPS = ([(1, 6 + 2 * k, 2, 2) + LAY[k] for k in range(6)]
         + [(3, 6 + 2 * k, 0, 0, 1, 1) for k in range(6)]
         + [(3, 6 + 2 * k, 2, 2, 1, 1) for k in range(6)]
         + [(5, 6 + 2 * k, 2, 2) + PLACE[k] for k in range(6)]
         + [(1, 20, 2, 4, 4, 1), (3, 19, 2, 2, 9, 1), (3, 21, 2, 2, 9, 1), (5, 19, 2, 2, 7, 1),
            (5, 21, 2, 2, 7, 1), (7, 19, 2, 2, 30, 1), (7, 21, 2, 2, 30, 1), (9, 19, 2, 2, 15, 1),
            (9, 21, 2, 2, 15, 1), (11, 20, 2, 4, 7, 1),
            (4, 3, 6, 4, 1, 1), (8, 11, 3, 12, 1, 1), (11, 11, 2, 12, 1, 1),
            (13, 10, 2, 10, 1, 1), (15, 12, 2, 14, 1, 1), (12, 2, 8, 2, 1, 1), (12, 4, 8, 2, 1, 1)])


def craps_rows():
    """Rows [row, col, h, w, up, right, down, left, kind, a, b, c, d] (a:b payout, c:d field on
    2/12) and touch aliases [row, col, cell] for every grid square a cell covers. Don't-come
    points 6-11 share the number boxes' centres; the aliases send taps there to the come points."""
    pos = [(c[0], c[1]) for c in CRAPS]
    hidden = [i for i, c in enumerate(CRAPS) if c[3] == 0]
    rows = []
    for i, (r, c, h, w, a, b) in enumerate(CRAPS):
        field = (2, 1) if i == 36 else (a, b)
        rows.append([r, c, h, w] + neighbours(pos, i, hidden) + [i, a, b] + list(field))
    aliases = [[r, c, i] for i, (r, c, h, w, a, b) in enumerate(CRAPS) if 12 <= i <= 17]
    for i, (r, c, h, w, a, b) in enumerate(CRAPS):
        for rr in range(r - h // 2, r - h // 2 + h):
            for cc in range(c - w // 2, c - w // 2 + w):
                if (rr, cc) not in pos:
                    aliases.append([rr, cc, i])
    assert len(CRAPS) == 41 and len(aliases) <= 255, len(aliases)
    return rows, aliases


# ---------------------------------------------------------------- arrays.bin
# spawnTable rows (People sprite bank 2, sequence: standing up/right/down/left = 0-3, side: the
# direction towards the door or spot, kind, group; a group stands at most twice a level load)
SPAWN = [2, 1, 3, 0, 0, 2, 3, 5, 0, 1, 2, 1, 3, 0, 2, 2, 3, 5, 0, 3,    # kind 0: beside a table door
         2, 2, 3, 1, 4, 2, 2, 4, 1, 4, 2, 2, 5, 1, 4,                   # kind 1: above a spot
         2, 0, 7, 1, 5, 2, 0, 0, 1, 5, 2, 0, 1, 1, 5]                   # kind 1: below a spot


def arrays():
    rl, rpos = roulette_rows()
    cr, calias = craps_rows()
    # European wheel counter-clockwise (the way angles grow): drawWheel paints even pockets red
    wheel = [0, 26, 3, 35, 12, 28, 7, 29, 18, 22, 9, 31, 14, 20, 1, 33, 16, 24, 5, 10, 23, 8, 30,
             11, 36, 13, 27, 6, 34, 17, 25, 2, 21, 4, 19, 15, 32]
    kinds = 10
    anim = [2, 0, 0, 1, 2, 3, 4, 5, 6, 7, 2]   # sheet 2, mode 0, stand u/r/d/l, walk u/r/d/l, idle
    return [  # (type, value) in load order; names as in ResourceReader
        ('b', [9] * kinds), ('b', [10] * kinds), ('b', [4] * kinds),            # 1-3
        ('b', [4] * kinds), ('b', [6] * kinds), ('b', [1] * kinds),             # 4-6
        ('b', [0, 12, 14, 0, 12, 10]),             # 7 characterSpots (level, col, row)
        ('b', [0, 9, 12, 0, 15, 12]),              # 8 questSpots (level, col, row)
        ('b', ARGS),                               # 9 scriptData
        ('i', [1, 5, 10, 25, 100, 500, 1000]),     # 10 chipValues
        ('b', [40, 41, 42, 43, 44]),               # 11 demoLockedTiles (craps, blackjack doors)
        ('B', [[1, 11, 3, 11, 3, 0, 1, 9, 2, 1],   # 12 frames (level exits): level, left, top,
               [0, 0, 9, 0, 9, 1, 10, 3, 6, 1]]),  # right, bottom, to level, col, row, facing, stop
        ('i', [0x0B6623, 0x05361A, 0x7A1A1A, 0x3D0A0A, 0x1A3A7A, 0x0A1A3D]),  # 13 backgroundColors
        ('b', list(range(40, 48))),                # 14 doorTiles
        ('s', [500, 0, 4, 5000, 1, 5, 20000, 2, 6]),  # 15 tableLimits (max, min chip, max chip)
        ('u', rl),                                 # 16 rouletteCells
        ('b', wheel),                              # 17 wheelOrder
        ('b', [(i + 1) * 360 // 37 - i * 360 // 37 for i in range(37)]),  # 18 wheelPocketAngles
        ('u', cr),                                 # 19 crapsCells
        ('b', [2, 3, 4, 9, 10, 11, 12]),           # 20 fieldNumbers
        ('B', [[d] for d in range(8)]),            # 21 directionSides
        ('b', [0, 1]),                             # 22 encounterLevels (passers-by)
        ('B', [anim] * 32),                        # 23 colorGroups (actor types 0..31)
        ('b', [0]),                                # 24 floorTiles
        ('B', calias),                             # 25 crapsAliases
        ('b', roulette_aliases(rpos)),             # 26 rouletteAliases
        ('b', list(range(40, 48))),                # 27 interactiveTiles
        ('T', ['Tiles']), ('T', ['Doors']), ('T', BANKS),   # 28 tilesetNames, 29 hints, 30 labels
        ('b', [1, 0]),                             # 31 levelScreens (level 1 -> table limits 0)
        ('b', []),                                 # 32 skyTiles
        ('s', [400 + i if i < 39 else -1 for i in range(157)]),  # 33 pathWeights (craps help)
        ('i', [1000, 5000, 20000, 100000, 500000, 1000000]),     # 34 rankThresholds
        ('B', [[0], [1, 2, 3], [4], [5, 6, 7]]),   # 35 effectGroups (= GameWorld.toQuadrant)
        ('i', [500 * (e + 1) for e in range(10)]),  # 36 episodeRewards
        ('s', [1, 3, 6, 156, 0, 12, 12, 158]),     # 37 travelDestinations (level, row, col, label)
        ('s', []),                                 # 38 heights (unused)
        ('B', [list(range(13)), list(range(37)), list(range(1, 7))]),  # 39 riggedValues
        ('b', [0, 1]),                             # 40 statsData (demo levels)
        ('b', SPAWN),                              # 41 spawnTable
        ('S', [[k, 18 * k, 0] for k in range(7)]),  # 42 chipStackLayout (piles rightward from the bank)
        ('s', sum(([-60 + 28 * i, 6] for i in range(7)), [])),  # 43 fieldLabelOffsets
        ('b', DIGIT_WIDTHS),                       # 44 tailData (HUD digit widths)
    ]


def pack_arrays(slots):
    assert len(slots) == 44
    out = b''
    for t, v in slots:
        assert len(v) < 256
        out += u8(len(v))
        for e in v:
            if t in 'BuS':
                assert len(e) < 256
                out += u8(len(e)) + b''.join({'B': s8, 'u': u8, 'S': s16}[t](x) for x in e)
            else:
                out += {'b': s8, 's': s16, 'i': s32, 'T': utf}[t](e)
    return out


# ---------------------------------------------------------------- text table
ADJ = ('tall short young old quiet loud nervous cheerful grumpy sleepy lucky broke rich famous '
       'shy bold friendly rude polite lost tired happy angry sad clever silly smart fancy plain '
       'proud humble calm busy lazy').split()
WHO = ('man woman cowboy tourist dealer singer waiter sailor doctor lawyer pilot chef magician '
       'boxer golfer banker student clown dancer farmer driver teacher painter reporter guard').split()
LOOK = ['in a %s %s' % (c, t) for c in ('red', 'blue', 'green', 'black', 'white', 'gold')
        for t in ('hat', 'coat', 'scarf', 'suit')][:23]
THING = ['%s %s' % (c, t) for c in ('silver', 'gold', 'old', 'shiny', 'lucky', 'small')
         for t in ('watch', 'ring', 'lighter', 'key', 'coin', 'pen', 'card', 'wallet')]


def strings():
    # text 0: '1' keeps the bitmap fonts on (GameView.loadMainMenus), anything else the phone's
    t = {0: '1', 1: 'Casino Town', 2: 'Main Menu', 3: 'New Game', 4: 'Save Game',
         5: 'Load Last Save', 6: 'Options', 7: 'Help', 8: 'About', 9: 'Exit', 10: 'Casino Games',
         11: 'Menu', 12: 'Enable sound?', 13: 'Enable vibration?', 14: 'Yes', 15: 'No',
         16: '%U: are you sure?', 17: 'Loading...', 18: 'Saving...', 19: 'Game saved.',
         20: 'Loading saved game...', 21: 'Not available right now.', 22: 'Leave the table?',
         23: 'Press any key', 24: '%U\nVersion %U', 25: 'How to Play',
         26: 'Walk the town, talk to people and win money at the tables.',
         27: 'Controls', 28: 'Move: %U\nAction: %U\nMenu: %U\nBonus reels: %U\nHelp: %U',
         29: 'Tables', 30: 'At a table, %U shows help and %U opens the bonus reels.', 31: 'Table Rules',
         38: '%U key', 39: '2/4/6/8', 40: 'Blackjack', 41: 'Roulette', 42: 'Craps',
         43: 'Sound: On', 44: 'Sound: Off', 45: 'Vibration: On', 46: 'Vibration: Off',
         47: '4/Left', 48: '6/Right', 49: '8/Down', 50: '2/Up', 51: 'Left soft', 52: 'Right soft',
         53: 'OK', 54: 'Achievement: %U', 55: 'Items', 56: 'Stats', 57: 'Quests', 58: 'Achievements',
         59: 'Travel to', 60: 'No items.', 61: 'Rank points', 62: 'No quests.', 63: 'Rank',
         64: 'Points to next rank',
         65: 'Top rank reached', 66: 'No travel right now.', 67: '[ done  } to do', 68: 'Locked',
         122: 'New rank: %U', 123: 'Top rank reached', 132: 'Total',
         156: 'Casino Floor', 157: 'Casino Floor (late)', 163: 'Quest added', 164: 'Quest done',
         165: 'Bet', 166: 'Stand', 167: 'Hit', 168: 'Double', 169: 'Split',
         170: 'Blackjack! You win $%U!', 171: 'Blackjack pays $%U!', 172: 'Bust! You lose $%U.',
         173: 'Too many! $%U lost.', 174: 'You win $%U!', 175: 'Winner! $%U', 176: 'You lose $%U.',
         177: 'Dealer takes $%U.', 178: 'Push.', 179: 'A tie. Stake returned.',
         180: 'Hit or stand?', 181: 'Your move.', 182: 'The roll is %U.',
         183: 'Place your bets.', 184: 'Good luck, everyone!', 185: 'You lost $%U.',
         186: 'The house takes $%U.', 187: 'You won $%U!', 188: 'Careful, the pit boss is looking.',
         189: 'Too risky now: security is watching.', 190: 'Nice hand.', 191: 'You had %U.',
         192: 'Well played.',
         193: 'Bad luck.', 194: 'Next time.', 195: 'Hit on %U? Too bad.', 196: 'Sweet!',
         197: 'Lucky you.', 198: 'Good call.', 199: 'Ouch.', 200: 'Too low to stand.',
         201: 'Stood on %U? %U is too low.', 202: 'Hmm.', 203: 'Oh well.', 204: 'Unlucky.',
         205: 'Whoa!', 206: 'Dice are hot!', 207: 'What a roll!', 208: 'Craps!',
         209: 'Bad roll.', 210: 'No luck.', 211: 'Doubles!', 212: 'A pair!',
         213: 'Right on!', 214: 'Seven out.', 215: 'Line away.', 216: 'Too bad.',
         217: 'Point made.', 218: 'Winner!', 219: 'Nice roll.', 220: 'Yes!', 221: 'Great!',
         222: 'Excellent!', 223: 'Every bit helps.', 224: 'A small win.', 225: 'Better than nothing.',
         226: 'Nice win!', 227: 'Good one!', 228: 'Well done!',
         229: 'Big win!', 230: 'Huge win!', 231: 'What a win!',
         232: 'Choose a bet.', 233: 'On your turn, pick a move with 4 and 6, then press 5.',
         234: 'All red numbers', 235: 'All black numbers', 236: 'Pays %U', 237: 'Last winning numbers.',
         240: 'Big %U: wins before a 7, pays 1:1.',
         266: 'Hint: %U', 267: 'Search the town for the person you need to find.',
         269: 'Hint: win at the tables to unlock more.',
         270: 'Hint: win at the tables to rank up.',
         271: 'Hint: open and finished quests are listed here.',
         272: 'Hint: things you find are listed here.',
         273: 'Hint: pick a place to go there at once.', 275: 'I need a dollar for this.',
         276: 'Your bank is running low.',
         277: 'Anything new?', 278: 'Any tips?', 279: 'Nothing to tell right now.',
         280: 'Try this: %U', 281: 'I heard: %U', 282: 'Word is: %U',
         285: 'I need money to play.', 317: 'Press the %U to open your menu.',
         324: 'Press %U for help, %U for the bonus reels.',
         327: 'Bonus reels! For help press the %U.', 328: 'Move with 2, 4, 6, 8.',
         329: 'Pick a cell, then add chips to it.',
         330: 'The Menu key leaves the table.', 331: 'Add a chip: %U. Take one back: %U. Spin: %U.',
         332: 'Up from the top row shows past numbers; %U hides them.', 336: 'Bets',
         337: 'Place chips on a cell.', 338: 'Bets stay until they win or lose.',
         339: 'Add a chip: %U. Take one back: %U. Roll: %U.', 340: 'Chips',
         341: 'Hold a bet key to use bigger chips.',
         342: 'Add a chip: %U. Take one back: %U. Bet the most: %U. Take all back: %U. Deal: %U.',
         348: 'Bet on numbers and colours, then spin the wheel.',
         349: 'Pass, come, field, place and hardway bets on two dice.',
         350: 'Get closer to 21 than the dealer without going over.',
         351: 'Bonus reels: the first reel picks the colour,',
         352: 'the second the number, the third how much security notices.',
         353: 'Bonus reels: the first two reels pick the dice,',
         354: 'the third how much security notices.',
         355: 'Bonus reels: the first two reels pick your cards,',
         356: 'the third how much security notices.',
         357: 'Stop a reel: %U', 858: '%U: find this person.',
         859: '%U: go back and say you found them.',
         860: 'Have you seen the %U? I want my %U back.', 861: 'Go and look around.',
         862: 'Thanks for finding the %U!', 863: 'Hint: see your quests in the menu.',
         894: 'Hey... you!', 895: 'Who, me?', 896: 'I %U and then %U.',
         897: 'The %U %U %U... %U, %U!', 898: 'Never mind.', 899: 'The drunk guy wandered off.',
         901: 'Demo', 902: 'Demo over', 903: 'Buy the full game?', 904: 'Get Full Game',
         905: 'That area is locked in the demo.', 906: '%U is locked in the demo.',
         907: 'Locked in the demo.',
         908: 'Buy', 909: 'Exit', 911: 'Thanks for playing the demo.', 916: 'More Games',
         917: 'Visit the web site?', 918: 'Open the web site?', 919: 'The point is %U.',
         NPC_TEXT: 'Hi! The tables are up north. Good luck!', 158: 'Main Street',
         920: 'Episode 1 complete', 921: 'Episode 2 begins'}
    t.update({69 + i: 'Achievement %d' % (i + 1) for i in range(38)})   # 0-2, 6, 7: nothing unlocks them
    t.update({72: 'Heard the drunk guy out', 73: 'Finished a quest', 74: 'Got the lucky charm back',
              81: 'Top rank reached', 82: '$1,000,000 in the bank', 83: 'A blackjack',
              84: 'Blackjack on both split hands', 85: 'Hit on 18 without busting',
              86: 'Stood on 12, dealer bust', 91: 'Won with all on red or black', 92: 'Won on zero',
              93: 'Won on a single number', 98: 'Won on the pass line', 99: 'Won a come bet',
              100: 'Won a field bet', 101: 'Won a hard way, aces or twelve', 102: 'Won on aces'})
    t.update({77 + i: n + ' rank points' for i, n in enumerate(('1,000', '10,000', '100,000', '1,000,000'))})
    t.update({b + i: 'Won $%s at %s' % (n, g) for i, n in enumerate(('100', '1,000', '10,000', '100,000'))
              for b, g in ((87, 'blackjack'), (94, 'roulette'), (103, 'craps'))})
    t.update({107 + i: n for i, n in enumerate(
        'Newcomer Gambler Regular Player High-Roller Hustler Legend'.split())})
    t.update({124 + i: g + ' ' + r for i, (g, r) in enumerate(  # winLossTotals: won/lost per game
        (g, r) for g in ('All', 'Blackjack', 'Roulette', 'Craps') for r in ('won', 'lost'))})
    t.update({133 + i: n for i, n in enumerate(('coin watch ring cards dice hat ticket key map '
                                                  'photo letter phone wallet necklace lighter').split())})
    t.update({400 + i: s for i, s in enumerate(
        ['Lay %d: wins on 7 before %d.' % (n, n) for n in (4, 5, 6, 8, 9, 10)]
        + ["Don't come on %d: wins on 7." % n for n in (4, 5, 6, 8, 9, 10)]
        + ['Come on %d: wins on %d before 7.' % (n, n) for n in (4, 5, 6, 8, 9, 10)]
        + ['Place %d: wins on %d before 7.' % (n, n) for n in (4, 5, 6, 8, 9, 10)]
        + ['Any seven, one roll, pays 4:1.', 'Hard 6, pays 9:1.', 'Hard 8, pays 9:1.',
           'Hard 4, pays 7:1.', 'Hard 10, pays 7:1.', 'Aces (2), pays 30:1.', 'Twelve, pays 30:1.',
           'Three, pays 15:1.', 'Eleven, pays 15:1.', 'Any craps, pays 7:1.',
           "Don't come: like don't pass, after the point.", 'Come: like pass, after the point.',
           'Field: 3, 4, 9, 10, 11 pay 1:1; 2 and 12 pay 2:1.', "Don't pass: wins on 2, 3, 12 or a 7-out.",
           'Pass line: wins on 7, 11 or the point.'])})
    t.update({727 + i: w for i, w in enumerate(ADJ)})
    t.update({761 + i: w for i, w in enumerate(WHO)})
    t.update({786 + i: w for i, w in enumerate(LOOK)})
    t.update({809 + i: w for i, w in enumerate(THING)})
    t[827] = 'lucky charm'
    t.update({864 + i: 'lost my %s' % w for i, w in enumerate(THING[:15])})
    t.update({879 + i: 'saw a %s' % w for i, w in enumerate(WHO[:15])})
    n = 930
    return [t.get(i, 'Text %d' % i) for i in range(n)]


# ---------------------------------------------------------------- packs
def pak(entries):  # [(id, bytes)] -> .pak: s16 count, (id, offset, length)*, data in order
    head, data, off = s16(len(entries)), b'', 2 + 12 * len(entries)
    for i, d in entries:
        head += s32(i) + s32(off + len(data)) + s32(len(d))
        data += d
    return head + data


# ---------------------------------------------------------------- glyphs
# One 5-pixel-wide bitmap per character '!'..'~' in ASCII order, rows top down in hex (0x10 is
# the leftmost column): 7 rows stand on the baseline, 9 rows (g j p q y , ;) go 2 rows below it.
GLYPHS = dict(zip(map(chr, range(33, 127)), (bytes.fromhex(t) for t in '''
04040404040004 0A0A0000000000 0A0A1F0A1F0A0A 040F140E051E04 18190204081303 0C12140815120D
04040000000000 02040808080402 08040202020408 0004150E150400 0004041F040400 000000000000060204
0000001F000000 00000000000004 00010204081000 0E11131519110E 040C040404040E 0E11010204081F
1F02040201110E 02060A121F0202 1F101E0101110E 0608101E11110E 1F010204080808 0E11110E11110E
0E11110F01020C 000C0C000C0C00 000006060000060204 02040810080402 00001F001F0000 08040201020408
0E110102040004 0E11010D15150E 0E1111111F1111 1E11111E11111E 0E11101010110E 1C12111111121C
1F10101E10101F 1F10101E101010 0E11101711110F 1111111F111111 0E04040404040E 0702020202120C
11121418141211 1010101010101F 111B1515111111 11111915131111 0E11111111110E 1E11111E101010
0E11111115120D 1E11111E141211 0F10100E01011E 1F040404040404 1111111111110E 11111111110A04
1111111515150A 11110A040A1111 1111110A040404 1F01020408101F 0E08080808080E 00100804020100
0E02020202020E 040A1100000000 0000000000001F 08040000000000 00000E010F110F 1010161911111E
00000E1010110E 01010D1311110F 00000E111F100E 0609081C080808 00000F1111110F010E 10101619111111
04000C0404040E 02000602020202120C 10101214181412 0C04040404040E 00001A15151111 00001619111111
00000E1111110E 00001E1111111E1010 00000F1111110F0101 00001619101010 00000E100E011E
08081C08080906 0000111111130D 00001111110A04 0000111115150A 0000110A040A11 0000111111110F010E
00001F0204081F 02040408040402 04040404040404 08040402040408 00000815020000
'''.split())))


def glyph(c, scale=1):
    """(width, rows of 0/1 pixels) of character c, its empty columns cut off at both sides."""
    rows = [[b >> 4 - x & 1 for x in range(5)] for b in GLYPHS[c]]
    used = [x for x in range(5) if any(r[x] for r in rows)]
    rows = [[v for v in r[used[0]:used[-1] + 1] for _ in range(scale)] for r in rows for _ in range(scale)]
    return len(rows[0]), rows


def draw(pix, w, x, y, rows):
    for j, r in enumerate(rows):
        for i, v in enumerate(r):
            if v:
                pix[(y + j) * w + x + i] = INK


def font(line, descent, scale):
    """Header and atlas of a bitmap font as BitmapFontCache.loadGlyphs reads them: s8 spacing,
    s8 reference ('W') width, s8 line height, s8 descent, u8 count, UTF characters, count s8
    widths, count (s16 x, s16 y); each glyph is cut line-height tall at (x, y) from the atlas,
    whose row 0 stays empty (its first raw pixels are the zlib header)."""
    chars, aw, x, y, pos = ''.join(GLYPHS), 256, 0, 1, []
    for c in chars:
        w, rows = glyph(c, scale)
        if x + w > aw:
            x, y = 0, y + line
        pos.append((x, y, w, rows))
        x += w
    pix = bytearray(aw * (y + line))
    top = line - descent - 7 * scale                          # row 7 of a glyph is on the baseline
    for x, y, _, rows in pos:
        draw(pix, aw, x, y + top, rows)
    head = (s8(1) + s8(line * 2 // 3) + s8(line) + s8(descent) + u8(len(chars)) + utf(chars)
            + b''.join(s8(p[2]) for p in pos) + b''.join(s16(p[0]) + s16(p[1]) for p in pos))
    return head, png(aw, len(pix) // aw, 0x3B3B3B, pix, True)   # loadGlyphs recolours 0x3B3B3B for slots 3, 4


def digits(w, h, rgb, cells, raw):
    """A strip of glyphs side by side, each centred in its cell: cut at DIGIT_WIDTHS (raw) or
    split into equal columns."""
    pix, x = bytearray(w * h), 0
    for c, cw in zip(cells, DIGIT_WIDTHS if raw else [w // len(cells)] * len(cells)):
        gw, rows = glyph(c)
        draw(pix, w, x + (cw - gw) // 2, 1, rows)
        x += cw
    return png(w, h, rgb, pix, raw)

DIGIT_WIDTHS = [8] * 11 + [5]   # arrays.bin slot 44: HUD money glyphs '0'..'9', '$', ','
IMAGES = {  # 1.pak index -> (w, h, colour), as large as the code cuts or splits them
    62: (32, 32, 0xC0A040), 63: (32, 32, 0xE0B090), 64: (32, 32, 0xE0B090), 65: (8, 8, 0xFFFFFF),
    66: (112, 16, 0xC03030), 67: (16, 64, 0x402010), 68: (16, 16, 0xFFFFFF), 69: (16, 16, 0xFFFFFF),
    70: (64, 16, 0xFFFFFF), 71: (16, 16, 0xFFFFFF), 72: (16, 16, 0xFFFFFF), 73: (96, 16, 0xFFFFFF),
    74: (16, 24, 0xC03030), 75: (60, 16, 0xFFFFFF), 76: (16, 16, 0xFFFFFF), 77: (16, 16, 0xFFFFFF),
    78: (8, 8, 0xFFFFFF), 79: (240, 20, 0x202020), 80: (64, 20, 0x303030), 81: (93, 10, 0xFFFFFF),
    82: (16, 16, 0x505050), 83: (64, 16, 0xFFFFFF), 84: (192, 16, 0x808080), 85: (160, 32, 0xE0B090),
    86: (32, 32, 0xC0A040), 87: (32, 16, 0xC03030), 88: (64, 32, 0xFFFFFF), 89: (16, 32, 0x603010),
    90: (80, 10, 0xFFFFFF), 91: (80, 10, 0xFFFFFF), 92: (40, 14, 0x603010), 93: (80, 10, 0xC03030),
    94: (80, 10, 0x202020), 95: (40, 8, 0x603010), 96: (8, 8, 0xFFFFFF), 97: (8, 8, 0xFFFFFF),
    98: (240, 40, 0x3060A0), 99: (32, 16, 0xFFFFFF), 100: (32, 16, 0x808080), 101: (8, 8, 0xFFFFFF),
    102: (8, 8, 0xFFFF00), 106: (72, 24, 0xA0A0A0), 113: (240, 320, 0x102040)}
FONTS = [(13, 3, 1), (15, 3, 1), (18, 4, 2)]  # font r (line height, descent, glyph scale)
NUMERALS = '0123456789'


def pack1():
    e = [b''] * 114
    for r, (line, descent, scale) in enumerate(FONTS):
        e[4 - 2 * r], e[5 - 2 * r] = font(line, descent, scale)   # header 4, 2, 0; atlas 5, 3, 1
    for i, note in zip(range(6, 10), (60, 64, 67, 72)):
        e[i] = midi(note)
    for i, (w, h, c) in IMAGES.items():
        e[i] = png(w, h, c)
    e[81] = digits(*IMAGES[81], NUMERALS + '$,', True)    # HUD money, cut by slot 44
    for i in (90, 91, 93, 94):                                  # split into 10 columns
        e[i] = digits(*IMAGES[i], NUMERALS, False)
    e[103], e[104] = plte(0x7A1A1A), plte(0x1A3A7A)      # table styles 1 and 2
    return [(i, d) for i, d in enumerate(e)]


def write(name, data):
    path = os.path.join(OUT, name) if not name.startswith('/') else name
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    return path


def main():
    e1 = pack1() + [(jhash('arrays.bin'), pack_arrays(arrays()))]
    named2 = [('level1', LEVEL1), ('episode_1.script', EPISODE1), ('level0', LEVEL0),
              ('episode_2.script', EPISODE2), ('cutscene_1.png', png(176, 100, 0x204060)),
              ('cutscene_2.png', png(176, 100, 0x602040))]
    for name, (w, h, durs, ox, oy, c) in SHEETS.items():
        named2 += [(name + '.sg', sg(w, h, durs, ox, oy)), (name + '.png', png(w, h, c))]
    files = {'1.pak': pak(e1), '2.pak': pak([(jhash(n), d) for n, d in named2])}
    ref = [(jhash('arrays.bin'), 1 << 16 | len(e1) - 1)]
    ref += [(jhash(n), 2 << 16 | i) for i, (n, _) in enumerate(named2)]
    files['ref.bin'] = s32(len(ref)) + b''.join(s32(h) + s32(v) for h, v in ref)
    for i in list(range(10)) + list(range(62, 105)):      # loose files for bare ids
        files['%d.res' % i] = b'RES0' + e1[i][1]
    text = strings()
    files['lang.dat'] = s32(len(text)) + b''.join(utf(s) for s in text)
    files['multi.dat'] = s32(1) + utf('English') + utf('lang.dat')
    files['brand0.png'] = png(240, 320, 0x000000)          # one brand splash
    for name, data in sorted(files.items()):
        print('%8d %s' % (len(data), os.path.relpath(write(name, data), ROOT)))
    for _, d in e1 + named2:                               # every PNG passes both readers
        if d[:4] == b'\x89PNG':
            check_png(d)
    for _, (w, h, *_x) in SHEETS.items():
        assert (w + 1) * h <= 32767
    jad = ('MIDlet-1: Casino Town, , GameMIDletVHUSTLER\nMIDlet-Name: Casino Town\n'
           'MIDlet-Vendor: Casino Town\nMIDlet-Version: 1.0.0\nMIDlet-Jar-URL: target/casino-town-1.0.0.jar\n'
           'MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n')
    print('%8d %s' % (len(jad), os.path.relpath(write(os.path.join(ROOT, 'game.jad'), jad.encode()), ROOT)))


if __name__ == '__main__':
    main()
