#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources (run: python3 tools/make_resources.py).

The art, sound and text of the game are missing. Every file written here is the plainest
form the readers accept (formats: GraphicsUtil, TextRenderer, Sprite, Level, GameController):
blank boxes for art, empty sounds, short plain strings and one small level per chapter.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
	# u16 count; count + 1 u32 offsets from the end of the table; the entries back to back.
	offsets, pos = [], 0
	for e in entries:
		offsets.append(pos)
		pos += len(e)
	offsets.append(pos)
	return struct.pack('>H%dI' % len(offsets), len(entries), *offsets) + b''.join(entries)


def typed(kind, values):
	# readObject entry: u8 type (1 short[], 2 int[]), u16 n, n big-endian values.
	return struct.pack('>BH' + ('h' if kind == 1 else 'i') * len(values), kind, len(values), *values)


def palette(*colours):
	# u8 n, n x (r, g, b)
	return bytes([len(colours)]) + b''.join(struct.pack('>I', c)[1:] for c in colours)


GREY = 0xA0A0A0
STYLES = (0xFFFFFF, 0xFFFFFF, 0xFFD200, 0x808080, 0xFFD200, 0xFFFFFF)


def sprite_set(count, anims, boxes=None, palettes=(palette(GREY),), labels=None, fills=None):
	# count frames, a 16x16 box centred on the draw point unless boxes gives (x, y, w, h);
	# animation i is one step showing frame i (mod count) for 100 ms; labels {frame: text id}
	# are the frames that stand for label art (they draw that text in their box); fills are the
	# frames that stand for opaque art (drawn filled black).
	boxes = boxes or {}
	out = struct.pack('>H', count)
	for f in range(count):
		out += struct.pack('>hhHH', *boxes.get(f, (-8, -8, 16, 16)))
	out += struct.pack('>H', anims)
	for a in range(anims):
		out += struct.pack('>HHH', 1, a % count, 100)
	out += bytes([len(palettes)]) + b''.join(palettes)
	if labels or fills:
		labels = labels or {}
		out += struct.pack('>H', len(labels)) + b''.join(struct.pack('>HH', f, t) for f, t in sorted(labels.items()))
	if fills:
		out += struct.pack('>H%dH' % len(fills), len(fills), *fills)
	return out


def record(*words):
	# Level record: u8 word count, then the words as big-endian shorts.
	return bytes([len(words)]) + struct.pack('>%dh' % len(words), *words)


def png(w, h, rgb):
	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
	row = b'\x00' + struct.pack('>I', rgb)[1:] * w
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
			+ chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


# Text ids the screens show (bank 0); every other id up to 399 reads "Text <id>".
TEXT = {
	6: 'Yes', 7: 'No', 28: 'Enable sound?', 30: 'Music', 34: 'On', 35: 'Off', 36: 'Loading',
	38: 'Tap to start', 39: 'Exit the game?', 41: 'Are you sure?',
	42: 'Start a new game? All saved progress will be lost: the chapters reached, the upgrades '
		'bought and the coins kept. This cannot be undone.', 46: 'Difficulty', 47: 'Easy',
	48: 'Normal', 49: 'Hard', 60: 'Main menu', 62: 'New game', 63: 'Extras', 66: 'More extras',
	69: 'Options', 70: 'Options', 71: 'Help', 73: 'About', 75: 'Exit', 90: 'Reset progress',
	91: 'Vibration', 93: 'Reset all progress?', 94: 'Progress reset.', 100: 'Resume',
	101: 'Restart level', 102: 'Restart the level?', 103: 'Quit to the main menu?',
	105: 'Support', 106: 'Congratulations! You have finished the game.', 147: 'Version %s0',
	229: 'Retry from checkpoint', 232: 'Setting', 261: 'Bonus', 262: 'Deaths', 263: 'Coins',
	264: 'Time', 265: 'Score', 267: 'Continue', 268: 'Level select', 269: 'Upgrades',
	284: 'Buy this upgrade?', 291: 'Sound effects', 295: 'Extra', 298: 'On', 299: 'Off',
	309: 'Upgrade level reached. Buy it?', 320: 'Level complete', 322: 'Thank you for playing',
	328: 'Sound and music will play.', 329: 'The game will be silent.',
	324: 'Finish the game on Normal to unlock.', 330: 'The end.', 331: 'The end.',
	332: 'The end.', 333: 'Exit',
}
TEXT.update({238 + c: 'Chapter %d' % (c + 1) for c in range(10)})
TEXT.update({300 + i: 'Upgrade %d-%d unlocked.' % (i // 3 + 1, i % 3 + 1) for i in range(9)})
# The shop's labels (GameController.enemyTable): row k's name 285 + k, its tiers' costs 271 + 4k + t.
TEXT.update({285 + k: 'Upgrade %d' % (k + 1) for k in range(3)})
TEXT.update({271 + 4 * k + t: str(cost) for k in range(3) for t, cost in enumerate((200, 300, 500))})

COLS, ROWS = 32, 12  # tile layers of 20 px tiles: a 640 x 240 world


def level(chapter):
	# Chapters 2 and 7 load no tile layers (their own corridor), so their world is the 320 x 240 view.
	width = 320 if chapter in (2, 7) else COLS * 20
	return (record(6, 1, 40, 160, 7, -1, 0, 0, 0, 100)       # the player, sprite set 7 animation 0
			+ record(94, 2, width - 40, 0, width - 1, 239, 1)    # end zone: entering it wins
			+ record(94, 3, 140, 200, 180, 239, 2, 50)           # hazard: drains 50 energy a frame
			+ record(41, 4, 100, 160, 7, -1, 0)                  # checkpoint: touching it keeps a snapshot
			+ record(5, 8, 260, 160, 7, -1, 1, 0, 0, 3)          # enemy on the way: health 3, three hits
			+ (record(93, 1) if chapter == 0 else b'')           # chapter 0 opens with script 1
			# The corridor paint draws sets 37, 39 and 42: objects of those sets, out of view, get
			# them loaded (GameController.loadFlagTable).
			+ (record(50, 5, -100, -100, 37) + record(50, 6, -100, -100, 39) + record(50, 7, -100, -100, 42)
				if chapter in (2, 7) else b''))


def scripts(chapter):
	# Pack /7 entry: u8 script count; script: u16 id, u8 track count, 2 bytes; track: u8 kind,
	# u8 flags (1 = skippable), u16 key count; key: u16 ms, u8 operation count, operations.
	# Script 1 of chapter 0: a skippable cutscene that opens the text box on the chapter's text
	# ids 4096 to 4098 (operation 11 first last) and ends 4 s later.
	if chapter != 0:
		return b'\x00'
	return (struct.pack('>BHBH', 1, 1, 1, 0) + struct.pack('>BBH', 0, 1, 2)
			+ struct.pack('>HBBhh', 0, 1, 11, 4096, 4098) + struct.pack('>HB', 4000, 0))


# Sets of pack /4 that need more than 64 frames / animations, or frames of a known size
# (x, y, w, h relative to the draw point; TextRenderer.format.md lists the calls).
COUNTS = {7: (400, 140), 40: (80, 64), 55: (78, 78)}
PANEL, ARROW, HOLE = (-150, -110, 300, 220), (-25, -25, 50, 50), (0, 0, 63, 51)
BOXES = {
	3: {0: (0, 0, 320, 240)}, 60: {0: (0, 0, 320, 240)}, 9: {0: (-80, -40, 160, 80)},
	24: {f: (-150, -20, 300, 40) for f in range(3)},
	22: {13: (0, 0, 240, 320)},
	7: {f: (-25, -11, 50, 22) for f in (292, 293, 294, 295, 370, 371)},
	55: {1: PANEL, 33: PANEL, 44: PANEL, 13: (-135, -75, 270, 150), 35: ARROW, 36: ARROW,
		37: ARROW, 38: ARROW, 39: HOLE, 40: HOLE, 41: (0, 4, 133, 26), 65: (-1, -1, 322, 242)},
	62: dict([(f, (-65, -68, 130, 130)) for f in range(9)] + [(f, (-10, -10, 60, 60)) for f in (24, 25, 26, 27)]
		+ [(19, (-5, 13, 60, 60)), (22, (-20, -10, 60, 60)), (23, (-20, -10, 60, 60))]
		+ [(f, (0, 0, 52, 52)) for f in (9, 11, 32)] + [(f, (0, 0, 55, 55)) for f in (12, 13, 20)]
		+ [(f, (0, 0, 45, 45)) for f in (17, 18, 41, 42, 43, 44)]),
}

# Frames of opaque art, drawn filled: the results panel (frame 1 of set 55, drawn over the
# previous picture) and the backdrop (frame 65, the whole screen with its outline just outside).
FILLS = {55: (1, 65)}
BACKDROP = record(3, 0, 0, 0, 55, -1, 65)
# The pack /5 entries of the screens (layer 1 of states 4, 5, 7, 6, 19, 15 and 20; layer 2 of the help
# page and of the loader, entries 9 to 34): each starts from the backdrop, as the art covers the
# whole screen and these screens draw their objects over the previous picture.
SCREENS = (0, 1, 2, 3, 5, 6, 7, 8) + tuple(range(9, 35))

# Touch rects (x, y, w, h) of the menus whose labels are art: pack /5 entry 1 main menu
# (state 5), 2 in-game menu (state 7), 7 checkpoint menu {229, 101, 60} (state 15); 3 options (state 6)
# has the labels of its three toggles as art (GameController.drawMenu draws On/Off and the other
# entries); 8 the shop (state 20): per row k its icon and its three tiers. Each gets a box object
# in layer 1, drawn with frames 45 onwards of set 55.
MENUS = {
	3: [(12, 95, 78, 24), (12, 142, 78, 24), (12, 189, 78, 24)],
	1: [(13, 72, 98, 24), (14, 172, 65, 26), (88, 141, 65, 24), (166, 84, 63, 51), (167, 172, 62, 24),
		(168, 13, 136, 24), (240, 191, 65, 25)],
	2: [(16, 91, 133, 26), (16, 168, 78, 24), (169, 61, 133, 24), (169, 13, 80, 24), (169, 119, 94, 23),
		(169, 153, 95, 24), (237, 189, 66, 24)],
	7: [(15, 96, 137, 54), (172, 16, 129, 25), (172, 121, 129, 25)],
	8: [(x, y + 60 * k, 35, 35) for k in range(3) for x, y in ((175, 23), (215, 23), (242, 44), (274, 25))],
}
MENU_FRAME = {1: 45, 2: 52, 7: 59, 3: 62, 8: 66}  # first frame of each menu's boxes
# The entries' text ids, in the order of the rects: each box draws its entry's label.
MENU_TEXT = {1: (267, 62, 268, 63, 66, 69, 75), 2: (105, 100, 269, 101, 70, 60, 333), 7: (229, 101, 60),
	3: (30, 291, 91), 8: tuple(t for k in range(3) for t in (285 + k, 271 + 4 * k, 272 + 4 * k, 273 + 4 * k))}
# The left soft key (frames 294, 295 of set 7: continue, in the results and the shop) is label art.
LABELS = {55: {}, 7: {294: 267, 295: 267}}
for entry, rects in MENUS.items():
	BOXES[55].update((MENU_FRAME[entry] + i, (0, 0, w, h)) for i, (x, y, w, h) in enumerate(rects))
	LABELS[55].update((MENU_FRAME[entry] + i, t) for i, t in enumerate(MENU_TEXT[entry]))


def menu(entry):
	# A plain object (type 3) per rect: word 4 = set 55, word 6 = the animation showing its box.
	return b''.join(record(3, i + 1, x, y, 55, -1, MENU_FRAME[entry] + i)
			for i, (x, y, w, h) in enumerate(MENUS.get(entry, [])))


def main():
	os.makedirs(OUT, exist_ok=True)
	sets = []
	for i in range(64):
		count, anims = COUNTS.get(i, (64, 64))
		# Sets 0, 1, 2 are the fonts: one palette per text style.
		pals = [palette(c) for c in STYLES] if i < 3 else (palette(GREY),)
		sets.append(sprite_set(count, anims, BOXES.get(i), pals, LABELS.get(i), FILLS.get(i)))
	# Pack /8: nine layers of three entries (tiles, cell flags, size); bases 0, 3, ... 24.
	layers = [bytes(COLS * ROWS), b'', struct.pack('>HH', COLS, ROWS)] * 9
	files = {
		'0': pack([b''] * 48),
		'1': pack([typed(2, []), typed(2, [])]),
		'2': pack([typed(1, [(c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF) for c in STYLES])]),
		'3': pack([b''] * 48),
		'4': pack(sets),
		# Entry 5, the help page (layer 2 of state 11): one blank panel, frame 44 of set 55.
		'5': pack([(BACKDROP if i in SCREENS else b'') + menu(i)
				+ (record(3, 1, 160, 120, 55, -1, 44) if i == 5 else b'') for i in range(57)]),
		'6': pack([level(c) for c in range(10)]),
		'7': pack([scripts(c) for c in range(10)]),
		'8': pack(layers),
		'9': pack([sprite_set(64, 64, {0: (0, 0, 20, 20)})] * 12),  # tile sets: frame 0 = one tile
		'10': pack([palette(GREY)] * 22),
		'11': pack([png(24, 24, GREY)]),
		'EN': pack([('\n'.join(TEXT.get(i, 'Text %d' % i) for i in range(400))).encode('utf-8')]
				+ [('\n'.join('Text %d' % ((b << 12) + i) for i in range(16))).encode('utf-8')
					for b in range(1, 11)]),
	}
	for name, data in files.items():
		with open(os.path.join(OUT, name), 'wb') as f:
			f.write(data)


if __name__ == '__main__':
	main()
