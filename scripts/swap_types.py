#!/usr/bin/env python3
"""Swaps two resource type ids (default 0x01 and 0x04) in a packed resource file (.ap_) and in generated R sources.

aapt v1 always gives `attr` the first type id (0x7f01), while R.java, made by aapt2, has `anim` there and `attr` at
0x7f04. aapt.sh pins anim to 0x7f04; this swaps the two back everywhere: the type chunks and type names of
resources.arsc, every reference in it (values, style parents, bag keys), every compiled XML file (resource map and
attribute values), and the hex literals of the R classes.
usage: swap_types.py FILE.ap_ R_SOURCE_DIR... """
import re, struct, sys, zipfile, os

A, B = 0x01, 0x04
REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def sw(i):
    if i >> 24 == 0x7f and (i >> 16) & 0xff in (A, B):
        return (i & 0xff00ffff) | ((B if (i >> 16) & 0xff == A else A) << 16)
    return i


def fix_value(buf, off):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[off + 3] in REF_TYPES:
        struct.pack_into('<I', buf, off + 4, sw(struct.unpack_from('<I', buf, off + 4)[0]))


def fix_u32(buf, off):
    struct.pack_into('<I', buf, off, sw(struct.unpack_from('<I', buf, off)[0]))


def chunks(buf, start, end):
    while start < end:
        typ, hsize, size = struct.unpack_from('<HHI', buf, start)
        yield start, typ, hsize, size
        start += size


def fix_table(buf):
    _, hsize, size = struct.unpack_from('<HHI', buf, 0)
    for c, typ, h, sz in chunks(buf, hsize, size):
        if typ != 0x0200:
            continue
        type_strings = c + struct.unpack_from('<I', buf, c + 268)[0]
        n = struct.unpack_from('<I', buf, type_strings + 8)[0]
        if n >= max(A, B):  # swap the names of the two types by swapping their offsets
            o = type_strings + struct.unpack_from('<H', buf, type_strings + 2)[0]
            a, b = struct.unpack_from('<I', buf, o + 4 * (A - 1))[0], struct.unpack_from('<I', buf, o + 4 * (B - 1))[0]
            struct.pack_into('<I', buf, o + 4 * (A - 1), b)
            struct.pack_into('<I', buf, o + 4 * (B - 1), a)
        for t, ttyp, th, tsz in chunks(buf, c + h, c + sz):
            if ttyp not in (0x0201, 0x0202):
                continue
            if buf[t + 8] in (A, B):
                buf[t + 8] = B if buf[t + 8] == A else A
            if ttyp != 0x0201:
                continue
            count, entries = struct.unpack_from('<II', buf, t + 12)
            for i in range(count):
                eo = struct.unpack_from('<I', buf, t + th + 4 * i)[0]
                if eo == 0xffffffff:
                    continue
                e = t + entries + eo
                esize, flags = struct.unpack_from('<HH', buf, e)
                if flags & 1:
                    fix_u32(buf, e + 8)
                    for m in range(struct.unpack_from('<I', buf, e + 12)[0]):
                        fix_u32(buf, e + esize + 12 * m)
                        fix_value(buf, e + esize + 12 * m + 4)
                else:
                    fix_value(buf, e + esize)


def fix_xml(buf):
    _, hsize, size = struct.unpack_from('<HHI', buf, 0)
    for c, typ, h, sz in chunks(buf, hsize, size):
        if typ == 0x0180:
            for o in range(c + h, c + sz, 4):
                fix_u32(buf, o)
        elif typ == 0x0102:
            ext = c + h
            astart, asize, acount = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(acount):
                fix_value(buf, ext + astart + asize * i + 12)
        elif typ == 0x0104:
            fix_value(buf, c + h + 4)


def fix_apk(path):
    tmp = path + '.tmp'
    with zipfile.ZipFile(path) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for info in zin.infolist():
            data = bytearray(zin.read(info))
            if info.filename == 'resources.arsc':
                fix_table(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                fix_xml(data)
            zout.writestr(info, bytes(data), compress_type=info.compress_type)
    os.replace(tmp, path)


def fix_sources(root):
    pat = re.compile(r'0x7f0([%d%d])([0-9a-fA-F]{4})' % (A, B))
    for d, _, files in os.walk(root):
        for f in files:
            if f.endswith('.java') or f == 'R.txt':
                p = os.path.join(d, f)
                s = open(p, encoding='utf-8').read()
                t = pat.sub(lambda m: '0x7f0%d%s' % (B if int(m.group(1)) == A else A, m.group(2)), s)
                if t != s:
                    open(p, 'w', encoding='utf-8').write(t)


if __name__ == '__main__':
    fix_apk(sys.argv[1])
    for r in sys.argv[2:]:
        fix_sources(r)
