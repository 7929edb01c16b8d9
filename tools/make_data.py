# Generator of the game's data files: writes the blank placeholder data of the 208x208 build
# (1.pak, 2.pak, lang.dat, l2.dat, multi.dat, splash_logo.png, splash_logo_l2.png, brand0.png, brand0b.png,
# demo.png) into src/main/resources/.
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def be(fmt, *values):
    return struct.pack('>' + fmt, *values)


def utf(text):
    data = text.encode('utf-8')
    return be('H', len(data)) + data


def java_hash(text):
    h = 0
    for c in text:
        h = (31 * h + ord(c)) & 0xFFFFFFFF
    return h - (1 << 32) if h & 0x80000000 else h


def png(w, h, grey):
    """A plain one-colour 8-bit greyscale PNG."""
    def chunk(kind, data):
        return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = (b'\0' + bytes([grey]) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 0, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def midi(note):
    """Format 0, 96 ticks a beat: one short note, then a rest to the end of bar (2 s)."""
    track = bytes([0, 0x90, note, 64, 48, 0x80, note, 0, 0x82, 0x50, 0xFF, 0x2F, 0])
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(track)) + track


def sprite(w, h, images, anims):
    """Sprite .dat, type 1 with a frame table (flags 9): anims = [(end mode, [(ticks, image, transform)])]."""
    data = be('bbhh', 9, len(images), w, h)
    for image in images:
        data += be('i', len(image)) + image
    data += be('b', len(anims))
    for end_mode, entries in anims:
        data += be('bb', len(entries), end_mode) + b''.join(be('bbb', *e) for e in entries)
    return data


def effect():
    return sprite(8, 8, [png(8, 8, 220)], [(2, [(6, 0, 0)])])


def arm():
    return sprite(16, 16, [png(16, 16, 140)], [(1, [(1, 0, 0), (1, 0, 2)])])


# Level sprite sheet Iaa: 16x16 cells; images 0 floor tile, 1 wall tile, 2 object, 3 lit object.
# Anim 0 idle, anim 1 hit (two entries, so the actors get their per-frame update), anim 2 lit.
IAA = sprite(16, 16, [png(16, 16, 24), png(16, 16, 96), png(24, 24, 170), png(24, 24, 250)],
             [(2, [(1, 2, 0)]), (2, [(1, 3, 0), (1, 3, 0)]), (2, [(1, 3, 0)])])

BOARDS = [(321, 519), (331, 544), (321, 521)]   # GameScene.screenSizes per mode


def is_wall(x, y):
    return (x < 16 or y < 16 or x > 304 or y > 512
            or (256 < x < 272 and 144 < y < 496)                 # lane separator
            or (y < 66 and x - 256 > y - 16)                      # top right deflector
            or (x < 64 and y > 384 + (x - 16) * 40 // 48)        # under the left guide
            or (208 < x < 256 and y > 424 - (x - 208) * 40 // 48))  # under the right guide


def tiles(mode):
    cols, rows = (BOARDS[mode][0] + 15) // 16, (BOARDS[mode][1] + 15) // 16
    cells = bytes(1 if is_wall(16 * c + 8, 16 * r + 8) else 0 for r in range(rows) for c in range(cols))
    return be('bbbhhb', 1, cols, rows, 0, 0, 0) + cells


LAYOUT = [  # (kind, extra fields, points)
    (0, b'', [(64, 424), (16, 384), (16, 16), (256, 16), (306, 66), (306, 496)]),  # left guide, walls
    (0, b'', [(208, 424), (256, 384), (256, 144), (272, 144), (272, 496)]),        # right guide, separator
    (0, b'', [(16, 384), (16, 512)]),                                              # left wall under the guide
    (0, b'', [(256, 384), (256, 512)]),                                            # right wall under the guide
    (1, b'', [(0, 512), (336, 512)]),                                              # drain
    (5, b'', [(289, 496), (289, 476)]),                                            # launcher: plunger, ball
    (2, be('bh', -40, 3), [(64, 424), (124, 444)]),                                # left flipper, actor 3
    (2, be('bh', 40, 4), [(208, 424), (148, 444)]),                                # right flipper, actor 4
]


def layout():
    segments = sum(len(points) - 1 for _, _, points in LAYOUT)
    flippers = sum(len(points) - 1 for kind, _, points in LAYOUT if kind == 2)
    return be('bbhhb', 4, 0, segments, len(LAYOUT), flippers) + b''.join(
        be('b', kind) + extra + be('B', len(points)) + b''.join(be('hh', *p) for p in points)
        for kind, extra, points in LAYOUT)


def actors(layer, extra, entries):
    return be('bbbb', 3, layer, len(entries), extra) + b''.join(entries)


def placed(kind, x, y, fields):      # an entry of a layer-0 block: sprite file index 0 (Iaa)
    return be('hhhh', kind, x, y, 0) + fields


def target(points, ident, link, action):   # common tail: points, id, visible, target id, action
    return be('hhbhb', points, ident, 1, link, action)


def markers():                       # flipper markers, ids 3 and 4: anim 1 while the key is held
    return [placed(3, 82, 422, be('hb', 3, 1)), placed(3, 166, 422, be('hb', 4, 1))]


def level(mode):
    """Two ignored shorts, the sprite names (file index, UTF), an ignored short, block and skip counts, blocks."""
    board = [placed(0, 124, 208, be('i', 1536) + target(1000, 1, 2, 1)),       # bumper: shows target 2
             placed(5, 131, 467, target(20000, 2, 5, 25 if mode == 2 else 23))]  # drop target: relay 5
    if mode == 2:
        board.append(placed(30, 132, 264, be('hhb', 500, -1, 0)))              # jelly target: shoots up into the bumper
    blocks = [tiles(mode), layout(),
              actors(0, 0, board + markers()),
              actors(1, 0, [be('hhhhhhh', 109, 48, 300, 177, 212, 1, 10),      # room 177x212, entry id 1, 10 s
                            be('hhhbhbhh', 101, 0, 0, 1, 5, 2, 6, 2),           # relay 5: forwarder 6, then
                            be('hhhhhbh', 106, 0, 0, 6, 2, 19, 3)]),             # room / exit ready; combo += 3
              actors(1, -2, [be('hhhhh', 110, 80, 370, 1, 180)]),              # room entry id 1, shot upward
              actors(0, -2, [placed(5, 120, 330, target(3000, 2, -1, 0))] + markers())]
    if mode == 2:
        blocks.append(actors(0, -3, [placed(200, 48, 400, b'')]))              # room line at y 400
    return (be('hhb', 0, 0, 1) + be('b', 0) + utf('Iaa') + be('h', 0)
            + be('bb', len(blocks), 0) + b''.join(blocks))


TEXTS = {
    0: 'Pinball', 1: 'Main menu', 2: 'Start', 3: 'High scores', 4: 'Sound', 5: 'Help', 6: 'About',
    7: 'Exit', 8: 'Sound settings', 9: 'Music on', 10: 'Music off', 11: 'Vibration on',
    12: 'Vibration off', 13: 'About this game', 14: '%U\nVersion %U', 15: 'Resume', 16: 'Quit game',
    17: 'Hold fire, then let go to launch the ball. 4 and 6 move the left and right flippers. '
        '0 gives the ball a push. Hit the targets to score.',
    18: 'Play music?', 19: 'Yes', 20: 'No', 22: 'Upload failed', 35: 'Enter your name',
    37: 'No new rank', 38: 'Please wait', 39: 'The scores could not be sent.', 41: 'AAA',
    42: 'New rank %U', 43: 'Table 1', 44: 'Table 2', 45: 'Table 3', 46: 'Press %U', 47: '5',
    48: 'Demo over', 49: 'More games', 50: 'Get more games at %U', 51: 'More games are available.',
    52: 'Open the link?', 53: 'Game over', 54: 'Score\n%U\n%U', 55: 'x%U', 56: 'Bonus',
    67: 'Good shot', 78: 'Gate closed', 79: 'Extra life', 89: 'Ball saved',
    91: 'The demo is over. Get the full game online.', 92: 'The demo is over. Thanks for playing.',
    93: 'Get the full game?',
}
for i, name in enumerate(['ACE', 'BEN', 'CAT', 'DAN', 'EVE', 'FOX', 'GUS', 'HAL', 'IVY', 'JOE']):
    TEXTS[24 + i] = name            # default high-score names


def strings(texts):
    return be('i', len(texts)) + b''.join(utf(t) for t in texts)


def pak(entries):
    """Big-endian: short n, n x (int name hash, int absolute offset, int size), then the data."""
    head, body, start = be('h', len(entries)), b'', 2 + 12 * len(entries)
    for name, data in entries:
        head += be('iii', java_hash(name), start + len(body), len(data))
        body += data
    return head + body


PAK1 = [('flags.png', png(16, 8, 200)), ('menuArrowsHor.png', png(16, 8, 230)),
        ('menuArrowsVer.png', png(16, 8, 231)), ('menuIconL0.png', png(16, 16, 100)),
        ('menuIconL1.png', png(16, 16, 140)), ('menuIconL2.png', png(16, 16, 180)),
        ('tips.png', png(32, 8, 210)), ('font0.png', b''), ('font0.bft', b''), ('font1.png', b''),
        ('font1.bft', b'')] + [('%d.mid' % i, midi(60 + 4 * i)) for i in range(4)] + [
        ('splash.png', png(208, 208, 40))]

PAK2 = ([('0.plte', b''), ('foArms.png', png(16, 16, 150))]
        + [('foBg%d.png' % i, png(208, 208, 30 + 10 * i)) for i in range(3)]
        + [('foBody.png', png(16, 16, 160)), ('foBowlMask.png', png(16, 16, 120)),
           ('foEyes.png', png(16, 8, 250)), ('Jerry_Bump.png', png(16, 16, 200)),
           ('Jerry_Jelly.png', png(16, 16, 180)), ('launch_arm.png', png(16, 16, 110)),
           ('launch_hand.png', png(16, 8, 130)), ('numbers.png', png(60, 8, 255)),
           ('numbersUI.png', png(60, 8, 240)),
           ('DrawFX.dat', sprite(16, 8, [png(8, 8, 255)], [(1, [(1, 0, 0)])])),
           ('Effect0.dat', effect()), ('Effect1.dat', effect())]
        + [('I' + chr(97 + i // 26) + chr(97 + i % 26), IAA if i == 0 else b'') for i in range(66)]
        + [('Jelly_Splash.dat', effect()),
           ('Jerry_ball.dat', sprite(16, 16, [png(16, 16, 235)], [(1, [(4, 0, 0)])] * 8)),
           ('Jerry_Runup.dat', sprite(16, 16, [png(16, 16, 215)], [(1, [(4, 0, 0)]), (2, [(10, 0, 0)])])),
           ('pickupfx.dat', effect()), ('Smoketrail.dat', effect()),
           ('Tom_arm0.dat', arm()), ('Tom_arm1.dat', arm()), ('Tom_head.dat', arm())]
        + [('L%d' % mode, level(mode)) for mode in range(3)])

LANG = [TEXTS.get(i, 'Text %d' % i) for i in range(94)]
KEPT = set(range(24, 34)) | {41, 47}   # names, the 3-letter default name and the key label stay as they are

FILES = {
    '1.pak': pak(PAK1),
    '2.pak': pak(PAK2),
    'lang.dat': strings(LANG),
    'l2.dat': strings([t if i in KEPT else t + ' (2)' for i, t in enumerate(LANG)]),
    'multi.dat': be('i', 2) + utf('Language 1') + utf('Language 2') + utf('lang.dat') + utf('l2.dat'),
    'splash_logo.png': png(120, 30, 200),
    'splash_logo_l2.png': png(120, 30, 200),
    'brand0.png': png(100, 50, 128),
    'brand0b.png': png(80, 40, 128),
    'demo.png': png(120, 60, 128),
}

os.makedirs(OUT, exist_ok=True)
for file_name, content in FILES.items():
    with open(os.path.join(OUT, file_name), 'wb') as f:
        f.write(content)
    print('%-16s %6d bytes' % (file_name, len(content)))
