#!/usr/bin/env python3
"""Makes the offline data set (src/main/assets/offline/*.efaoffline) from offline-data/network.txt.

The layouts are those the loaders in com.ixvatro.offline.data read: WORD = 2 bytes, DWORD = 4
bytes, low byte first; a string is a WORD byte length and its UTF-8 bytes.
"""
import datetime
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, 'network.txt')
OUT = os.path.join(HERE, '..', 'src', 'main', 'assets', 'offline')
WEEKDAYS = ['Mo', 'Tu', 'We', 'Th', 'Fr', 'Sa', 'Su']


def W(v): return struct.pack('<H', v & 0xFFFF)
def D(v): return struct.pack('<I', v & 0xFFFFFFFF)
def S(s): b = s.encode('utf-8'); return W(len(b)) + b
def minutes(t): return int(t[:2]) * 60 + int(t[3:]) if ':' in t else int(t)
def day(d): return datetime.date(d // 10000, d // 100 % 100, d % 100)


def read_sections(path):
    sections, cur = {}, None
    for line in open(path, encoding='utf-8'):
        line = line.strip()
        if not line or line.startswith('#'):
            continue
        if line.startswith('['):
            cur = sections.setdefault(line[1:-1], [])
        else:
            cur.append(line.split('|'))
    return sections


def main():
    t = read_sections(SRC)
    first_day, first_valid, last_valid = map(int, t['period'][0])
    patterns = {int(p[0]): (int(p[1]), [tuple(map(int, s.split('@'))) for s in p[2].split(',')]) for p in t['patterns']}

    # serving lines and stop-to-stop links follow from the runs of each line
    serving, links = {}, {}
    for tt in t['timetables']:
        line = int(tt[1])
        for run in tt[3].split():
            stops = [s for s, _ in patterns[int(run.split('/')[1])][1]]
            for a, b in zip(stops, stops[1:] + [None]):
                serving.setdefault(a, [])
                if line not in serving[a]:
                    serving[a].append(line)
                if b is not None and (line, b) not in links.setdefault(a, []):
                    links[a].append((line, b))

    out = {}
    fd = D(len(t['timetables']))
    for tt in t['timetables']:
        runs = tt[3].split()
        fd += D(int(tt[0])) + W(int(tt[1])) + W(int(tt[2])) + W(len(runs))
        for run in runs:
            start, pattern = run.split('/')
            fd += W(minutes(start)) + W(int(pattern))
    out['firstDepartures'] = fd

    for name in ('directions', 'notes', 'places'):
        out[name] = W(len(t[name])) + b''.join(W(int(r[0])) + S(r[1]) for r in t[name])

    out['noteIndex'] = W(len(t['noteIndex'])) + b''.join(
        W(int(r[0])) + D(int(r[1])) + W(int(r[2])) + W(int(r[3])) for r in t['noteIndex'])

    out['journeyPatternTimes'] = W(len(patterns)) + b''.join(
        W(pid) + W(direction) + W(len(stops)) + b''.join(D(s) + W(m) for s, m in stops)
        for pid, (direction, stops) in sorted(patterns.items()))

    out['lines'] = W(len(t['lines'])) + b''.join(
        W(int(r[0])) + W(int(r[1])) + W(int(r[2])) + S(r[3]) for r in t['lines'])

    out['pois'] = W(len(t['pois'])) + b''.join(
        W(int(r[0])) + W(int(r[1])) + D(int(r[2])) + D(int(r[3])) + S(r[4]) for r in t['pois'])

    n_days = (day(last_valid) - day(first_day)).days + 1
    sr = D(first_day) + D(first_valid) + D(last_valid) + W(len(t['restrictions']))
    for r in t['restrictions']:
        wanted = [WEEKDAYS.index(w) for w in r[1].split()]
        bits = bytearray((n_days + 7) // 8)
        for i in range(n_days):
            if (day(first_day) + datetime.timedelta(days=i)).weekday() in wanted:
                bits[i // 8] |= 1 << (i % 8)
        sr += W(int(r[0])) + W(n_days) + bytes(bits)
    out['serviceRestrictions'] = sr

    out['stops'] = D(len(t['stops'])) + b''.join(
        D(int(r[0])) + W(int(r[1])) + D(int(r[2])) + D(int(r[3])) + S(r[4])
        + W(len(serving.get(int(r[0]), []))) + b''.join(W(l) for l in serving.get(int(r[0]), []))
        for r in t['stops'])

    by_line = {}
    for r in t['interchanges']:
        by_line.setdefault(int(r[0]), []).append(D(int(r[1])) + D(int(r[3])) + W(int(r[2])) + W(int(r[4])))
    out['lineConnections'] = W(len(by_line)) + b''.join(
        W(l) + W(len(ics)) + b''.join(ics) for l, ics in sorted(by_line.items()))

    out['stopConnections'] = D(len(links)) + b''.join(
        D(s) + W(len(ls)) + b''.join(W(l) + D(b) for l, b in ls) for s, ls in sorted(links.items()))

    out['connectionInfos'] = D(len(t['connectionInfos'])) + b''.join(
        W(int(r[0])) + W(int(r[1])) + D(int(r[2])) + S(r[3]) for r in t['connectionInfos'])

    out['assignedStops'] = D(len(t['assignedStops'])) + b''.join(
        D((int(r[0]) << 16) + int(r[1])) + W(len(r[2].split(','))) + b''.join(D(int(s)) for s in r[2].split(','))
        for r in t['assignedStops'])

    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(out.items()):
        with open(os.path.join(OUT, name + '.efaoffline'), 'wb') as f:
            f.write(data)
        print('%-24s %5d bytes' % (name, len(data)))


if __name__ == '__main__':
    sys.exit(main())
