#!/usr/bin/env python3
"""Builds the game's resource packs in src/main/resources/res from the plain specs beside this script.

A resource id is (file << 16) | index; file f becomes res/f.bin: a u16 entry count, count + 1 s32
offsets into the file, then the entries. Run: python3 src/main/data/makedata.py

Specs (every file matching the pattern is read, so each minigame can keep its own):
  texts*.txt    id<TAB>text                      (ids in hex or decimal)
  sprites*.txt  set <id> <sequences>             a sprite set: sequences split by '|', 'N*' repeats one
                seq <id> <frames> [~ layers]     a sequence stored at that id itself
  A sequence is frames split by ',': WxH[+X+Y][@ms] (offset from the anchor, default 0,0; duration,
  default 100, 0 = hold). Layers: six tracks split by ';', each 'time:value' keys split by spaces.
Every set id that Sprites.load names in the sources and no spec gives is 10 sequences of one 16x16
frame. Art is a blank placeholder: a transparent image of the frame's size with a grey outline.
"""
import glob, os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.normpath(os.path.join(HERE, '..', '..', '..'))
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'res')
files = {}          # file -> {index: bytes}
SEQ_FILE = 0x30     # sequences of the sprite sets
ART_FILE = 9        # placeholder frame images


def put(rid, data):
    files.setdefault(rid >> 16, {})[rid & 0xFFFF] = data


def num(s):
    return int(s, 0)


def png(w, h, outline=True):
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            edge = outline and (x in (0, w - 1) or y in (0, h - 1))
            row += bytes((160, 160, 160, 255) if edge else (0, 0, 0, 0))
        rows += row
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


art = {}


def art_id(w, h):
    if w == 0 or h == 0:
        return -1
    if (w, h) not in art:
        art[(w, h)] = (ART_FILE << 16) | len(art)
        put(art[(w, h)], png(w, h))
    return art[(w, h)]


FRAME = re.compile(r'^(\d+)x(\d+)([+-]\d+)?([+-]\d+)?(?:@(\d+))?$')


def sequence(spec):
    """FrameSequence stream: shorts and u16 durations, identical frames shared."""
    spec, _, layers = spec.partition('~')
    frames = []
    for f in spec.replace(' ', '').split(','):
        m = FRAME.match(f)
        if not m:
            raise SystemExit('bad frame: ' + f)
        w, h, x, y, d = m.groups()
        frames.append((int(x or 0), int(y or 0), int(w), int(h), 100 if d is None else int(d)))
    x0 = min(f[0] for f in frames)
    y0 = min(f[1] for f in frames)
    x1 = max(f[0] + f[2] for f in frames)
    y1 = max(f[1] + f[3] for f in frames)
    index = []
    for i, f in enumerate(frames):
        same = [j for j in range(i) if frames[j][:4] == f[:4] and index[j] == 255]
        index.append(same[0] if same and len(frames) > 1 else 255)
    shared = any(i != 255 for i in index)
    out = struct.pack('>BBBBhhhhB', 3, len(frames), 0, int(shared), x0, y0, x1 - x0, y1 - y0, 0)
    out += bytes(index) + b''.join(struct.pack('>H', f[4]) for f in frames)
    if layers.strip():
        out += struct.pack('>Bhhhh', 1, x0, y0, x1 - x0, y1 - y0)
        tracks = layers.split(';')
        tracks += [''] * (6 - len(tracks))
        for t in tracks:
            keys = [k.split(':') for k in t.split()]
            out += struct.pack('>B', len(keys)) + b''.join(struct.pack('>Hh', int(a), int(b)) for a, b in keys)
    else:
        out += b'\0'
    for f, i in zip(frames, index):
        if i == 255:
            out += struct.pack('>hhhhi', f[0], f[1], f[2], f[3], art_id(f[2], f[3]))
    return out


seq_ids = {}


def seq_id(spec):
    if spec not in seq_ids:
        seq_ids[spec] = (SEQ_FILE << 16) | len(seq_ids)
        put(seq_ids[spec], sequence(spec))
    return seq_ids[spec]


def sprite_set(rid, spec):
    seqs = []
    for part in spec.split('|'):
        part = part.strip()
        n = 1
        if re.match(r'^\d+\*', part):
            n, part = part.split('*', 1)
            n = int(n)
        seqs += [seq_id(part)] * n
    put(rid, struct.pack('>B', len(seqs)) + b''.join(struct.pack('>i', s) for s in seqs))


def utf(s):
    return s.encode('utf-8')


# texts
for path in sorted(glob.glob(os.path.join(HERE, 'texts*.txt'))):
    for line in open(path, encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            rid, text = line.rstrip('\n').split('\t', 1)
            put(num(rid), utf(text))

# sprites
sets = {}
for path in sorted(glob.glob(os.path.join(HERE, 'sprites*.txt'))):
    for line in open(path, encoding='utf-8'):
        line = line.split('#', 1)[0].strip()
        if line:
            kind, rid, spec = line.split(None, 2)
            if kind == 'seq':
                put(num(rid), sequence(spec))
            else:
                sets[num(rid)] = spec
for path in glob.glob(os.path.join(ROOT, 'src', 'main', 'java', '*.java')):
    for rid in re.findall(r'Sprites\.load\(\s*(\d+)', open(path, encoding='utf-8').read()):
        sets.setdefault(int(rid), '10*16x16')
for rid, spec in sorted(sets.items()):
    sprite_set(rid, spec)

# images of the start-up screen
for rid, (w, h) in {0x30000: (8, 8), 0x30001: (176, 208), 0x30002: (120, 20), 0x40000: (120, 60),
                    0x50000: (30, 30), 0x50001: (30, 30), 0x50002: (30, 30), 0x60000: (30, 30),
                    0x70000: (30, 30), 0x80000: (30, 30), 0x80001: (40, 40), 0x80002: (60, 20)}.items():
    put(rid, png(w, h))

# sound: a short silent wave
samples = b'\x80' * 800
put(0xD0003, b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' +
    struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples)

# command table: key, label text, image (-1 none), kind (a Command type: 1 screen, 2 back, 4 ok, 7 exit)
commands = [(0, 0x10020, 4), (1, 0x10021, 2), (2, 0x10022, 4), (5, 0x10023, 1), (7, 0x10024, 3), (9, 0x10025, 7)]
put(0xF20005, struct.pack('>b', len(commands)) + b''.join(struct.pack('>biib', k, t, -1, f) for k, t, f in commands))


# node: sprite screens, then panel screens (one per minigame mode), no branch screens
def graphics(kind=0):
    return struct.pack('>b', kind)


def widget(caption, links, entries, rows=0):
    out = struct.pack('>bbbbi', len(entries), 0, rows, 0, caption) + graphics() + struct.pack('>b', 1)
    for event, target in links:
        out += struct.pack('>bB', event, target)
    return out + b''.join(entries)


def item(label, target):
    return struct.pack('>bi', 0, label) + graphics() + struct.pack('>B', target)


def choice(label, knots):
    return (struct.pack('>bi', 1, label) + graphics() + struct.pack('>b', len(knots))
            + b''.join(struct.pack('>i', k) for k in knots) + graphics() + struct.pack('>B', 255))


def value_range(label, start, end):
    return struct.pack('>bi', 2, label) + graphics() + struct.pack('>BBB', start, end, 255)


def name(label):
    return struct.pack('>bi', 4, label) + graphics()


NONE = 255
modes = [m for m in range(51, 76) if m != 73]
sprites = [
    widget(0x10030, [(0, NONE), (-1, NONE)], [item(0x10031, 1), item(0x10032, 2)]
           + [item(0x10040 + m - 51, 3 + i) for i, m in enumerate(modes)]),
    widget(0x10031, [(1, NONE), (5, NONE)], [choice(0x10033, [0x10034, 0x10035]), value_range(0x10036, 0, 5)]),
    widget(0x10032, [(0, 0), (1, NONE)], [name(0x10037)]),
]
panels = [struct.pack('>bh', 1, m) for m in modes]
records = sprites + panels
groups = [0] * len(sprites) + [-1] * len(panels)
head = 5 + len(records) * 5
offsets, at = [], head
for r in records:
    offsets.append(at)
    at += len(r)
put(0xE0000, struct.pack('>BBBBB', len(sprites), len(panels), 0, 0, 0) + struct.pack('>%db' % len(groups), *groups)
    + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(records))

# packs
os.makedirs(OUT, exist_ok=True)
for old in glob.glob(os.path.join(OUT, '*.bin')):
    os.remove(old)
for f, entries in files.items():
    count = max(entries) + 1
    body, offs = b'', []
    base = 2 + 4 * (count + 1)
    for i in range(count):
        offs.append(base + len(body))
        body += entries.get(i, b'')
    offs.append(base + len(body))
    with open(os.path.join(OUT, '%d.bin' % f), 'wb') as out:
        out.write(struct.pack('>H', count) + b''.join(struct.pack('>i', o) for o in offs) + body)
