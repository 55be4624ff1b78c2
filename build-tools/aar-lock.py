#!/usr/bin/env python3
"""aar-lock.py - compute the flat, locked dependency list for android-deps / android-test-deps.

Plain Maven cannot resolve Google's POMs as published (AAR deps without <type>aar</type>, clashing hard
ranges, KMP roots without artifacts). So the modules declare the whole closure flat, each entry with a
wildcard exclusion, and this tool computes that list: it walks the POM graph itself (POMs, parents and BOMs
fetched with `mvn dependency:get`, read from the local repository), keeps the HIGHEST requested version per
group:artifact (as Gradle does; a hard range [x] counts as x), downloads every jar/aar and prints
<dependency> blocks, dependents before their dependencies, top-level coordinates first in the given order.

Run (python3 + mvn on PATH, network to the registry on the first run; arguments may come from @files):
  python3 build-tools/aar-lock.py [options] group:artifact:version[:jar] ...
    --pin 'G:A-glob=V'        every matching artifact at exactly V (e.g. 'androidx.lifecycle:*=2.9.4')
    --replace 'G:A-glob=G:A:V' use G:A:V wherever a matching artifact is requested
    --drop 'G:A[:V]-glob'     leave matching requests out (not walked either), e.g. 'com.squareup.okio:okio:1.*'
    --aar-only                print only the AARs (Maven already puts the jars on the class path)
    -o FILE                   write the XML there (default: stdout); the report goes to stderr
Followed: compile/runtime, non-optional deps, honouring POM exclusions; a POM's own <dependencyManagement>
counts as version constraints for artifacts already in the graph (AndroidX publishes its Gradle-metadata
family constraints there). A version that is not served is replaced by the nearest served one from
maven-metadata (reported). An artifact with no usable file (packaging pom, or only META-INF/ + KMP metadata,
e.g. the KMP roots lifecycle-runtime or collection) is left out; its dependencies (the `-android` / `-jvm`
artifact) stay. ':jar' forces a jar.
The project's lists:
  python3 build-tools/aar-lock.py @build-tools/android-deps.args -o build-tools/android-deps.xml
  python3 build-tools/aar-lock.py @build-tools/android-test-deps.args -o build-tools/android-test-deps.xml
"""
import argparse, fnmatch, heapq, os, re, subprocess, sys, tempfile, zipfile
import xml.etree.ElementTree as ET

REPO = os.path.expanduser('~/.m2/repository')
MVN = ['mvn', '-B', '-q']
notes = []                                   # report lines (substitutions, surprises)


def log(msg):
    notes.append(msg)
    print('[aar-lock] ' + msg, file=sys.stderr)


# ---------------------------------------------------------------- versions
QUAL = {'a': 'alpha', 'b': 'beta', 'm': 'milestone', 'cr': 'rc', 'ga': '', 'final': '', 'release': ''}
ORDER = ['alpha', 'beta', 'milestone', 'rc', 'snapshot', '', 'sp']


def vkey(v, n=24):
    """Approximation of Maven's ComparableVersion as a sortable tuple."""
    key = []
    for t in re.findall(r'\d+|[a-z]+', v.lower()):
        if t.isdigit():
            key.append((1, int(t), ''))
        else:
            t = QUAL.get(t, t)
            key.append((0, ORDER.index(t), '') if t in ORDER else (0, len(ORDER), t))
    while key and key[-1] in ((1, 0, ''), (0, 5, '')):
        key.pop()
    return tuple(key + [(0, 5, '')] * (n - len(key)))


def from_range(spec, who):
    """'[x]' -> x; a range -> its upper bound if inclusive, else its lower bound."""
    if not spec or spec[0] not in '[(':
        return spec
    lo, _, hi = spec.strip('[]()').partition(',')
    if ',' not in spec or (hi and spec.endswith(']')):
        return (hi or lo).strip()
    log(f'range {spec} for {who}: took {lo.strip() or hi.strip()}')
    return lo.strip() or hi.strip()


# ---------------------------------------------------------------- repository access
def path(g, a, v, ext):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.{ext}')


_fetched = {}


def fetch(g, a, v, ext):
    """Local path of G:A:V.ext, downloading it with dependency:get if needed; None if not served."""
    p = path(g, a, v, ext)
    if p not in _fetched:
        if not os.path.exists(p):
            subprocess.run(MVN + ['dependency:get', f'-Dartifact={g}:{a}:{v}:{ext}', '-Dtransitive=false'],
                           cwd=tempfile.gettempdir(), capture_output=True)
        _fetched[p] = os.path.exists(p)
    return p if _fetched[p] else None


_served = {}


def served_versions(g, a):
    """Versions listed in the registry's maven-metadata (fetched by resolving an impossible hard range)."""
    if (g, a) not in _served:
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, 'pom.xml'), 'w') as f:
                f.write(f'<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId>'
                        f'<version>1</version><packaging>pom</packaging><dependencies><dependency><groupId>{g}'
                        f'</groupId><artifactId>{a}</artifactId><version>[0-aar-lock-probe]</version><type>pom'
                        f'</type></dependency></dependencies></project>')
            subprocess.run(MVN + ['org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve'],
                           cwd=d, capture_output=True)
        vs = []
        for m in ('maven-metadata-central.xml', 'maven-metadata.xml'):
            p = os.path.join(REPO, *g.split('.'), a, m)
            if os.path.exists(p):
                vs += [e.text for e in ET.parse(p).iter('version')]
        _served[(g, a)] = sorted(set(vs), key=vkey)
    return _served[(g, a)]


_subst = {}


def served(g, a, v):
    """v if its POM is served, else the nearest served version (next higher release, else highest lower)."""
    if (g, a, v) not in _subst:
        w = v if fetch(g, a, v, 'pom') else None
        if w is None:
            vs = served_versions(g, a)
            higher = [x for x in vs if vkey(x) > vkey(v)]
            stable = [x for x in higher if not re.search(r'alpha|beta|rc|snapshot', x, re.I)]
            w = (stable or higher or [None])[0] or (vs[-1] if vs else None)
            if w and not fetch(g, a, w, 'pom'):
                w = None
            log(f'{g}:{a}:{v} not served -> {w or "NOTHING SERVED (left out)"}'
                f' (served: {", ".join(vs) or "none"})')
        _subst[(g, a, v)] = w
    return _subst[(g, a, v)]


# ---------------------------------------------------------------- POM model
def children(e, name):
    return [c for c in e if c.tag.split('}')[-1] == name]


def text(e, name, default=None):
    c = children(e, name) if e is not None else []
    return c[0].text.strip() if c and c[0].text else default


def dep_entries(e):
    out = []
    for d in children(e, 'dependency') if e is not None else []:
        ex = [(text(x, 'groupId', '*'), text(x, 'artifactId', '*'))
              for xs in children(d, 'exclusions') for x in children(xs, 'exclusion')]
        out.append(dict(g=text(d, 'groupId'), a=text(d, 'artifactId'), v=text(d, 'version'),
                        type=text(d, 'type', 'jar'), cls=text(d, 'classifier'), scope=text(d, 'scope'),
                        optional=text(d, 'optional', 'false'), excl=ex))
    return out


_raw = {}


def raw_model(g, a, v):
    """Model with parents merged but not interpolated: props, dm, deps, packaging, relocation."""
    if (g, a, v) not in _raw:
        p = fetch(g, a, v, 'pom')
        if not p:
            raise LookupError(f'POM {g}:{a}:{v} not served')
        x = ET.parse(p).getroot()
        par = children(x, 'parent')
        pm = raw_model(text(par[0], 'groupId'), text(par[0], 'artifactId'), text(par[0], 'version')) if par \
            else dict(props={}, dm=[], deps=[])
        props = dict(pm['props'])
        for pe in children(x, 'properties'):
            props.update({c.tag.split('}')[-1]: (c.text or '').strip() for c in pe})
        pg, pv = (text(par[0], 'groupId'), text(par[0], 'version')) if par else (g, v)
        props.update({'project.groupId': text(x, 'groupId', pg), 'project.artifactId': a,
                      'project.version': text(x, 'version', pv), 'project.parent.groupId': pg,
                      'project.parent.version': pv})
        for k in ('groupId', 'artifactId', 'version'):
            props['pom.' + k] = props[k] = props['project.' + k]
        own_dm = [d for e in children(x, 'dependencyManagement') for ds in children(e, 'dependencies')
                  for d in dep_entries(ds)]
        own = dep_entries((children(x, 'dependencies') or [None])[0])
        keys = {(d['g'], d['a'], d['cls']) for d in own}
        deps = [d for d in pm['deps'] if (d['g'], d['a'], d['cls']) not in keys] + own
        rel = [r for dmg in children(x, 'distributionManagement') for r in children(dmg, 'relocation')]
        _raw[(g, a, v)] = dict(props=props, dm=own_dm + pm['dm'], own_dm=own_dm, deps=deps,
                               packaging=text(x, 'packaging', 'jar'), relocation=rel and (text(rel[0], 'groupId', g), text(rel[0], 'artifactId', a),
                                                   text(rel[0], 'version', v)))
    return _raw[(g, a, v)]


def interp(s, props):
    for _ in range(10):
        if not s or '${' not in s:
            break
        s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
    return s


_model = {}


def model(g, a, v):
    """Interpolated model; dependencyManagement imports (BOMs) resolved; dep versions/scopes filled in."""
    if (g, a, v) not in _model:
        r = raw_model(g, a, v)
        ip = lambda d: {k: (interp(x, r['props']) if isinstance(x, str) else x) for k, x in d.items()}
        dm = []
        for d in map(ip, r['dm']):
            if d['scope'] == 'import':
                try:
                    dm += model(d['g'], d['a'], from_range(d['v'], d['a']))['dm']
                except LookupError as e:
                    log(f'BOM import in {g}:{a}:{v}: {e}')
            else:
                dm.append(d)
        deps = []
        for d in map(ip, r['deps']):
            m = next((x for x in dm if (x['g'], x['a']) == (d['g'], d['a'])), {})
            d['v'] = d['v'] or m.get('v')
            d['scope'] = d['scope'] or m.get('scope') or 'compile'
            deps.append(d)
        cons = [(x['g'], x['a'], from_range(x['v'], x['a'])) for x in map(ip, r['own_dm'])
                if x['scope'] != 'import' and x['v']]
        _model[(g, a, v)] = dict(r, dm=dm, deps=deps, constraints=cons)
    return _model[(g, a, v)]


# ---------------------------------------------------------------- graph walk
def matches(patterns, *names):
    return next((p for p in patterns for n in names if fnmatch.fnmatchcase(n, p)), None)


def walk(roots, opts, sel):
    """One pass from the roots, walking each G:A at sel's version (or the highest request seen so far).
    Returns requests {ga: [versions]} (incl. the POMs' own dependencyManagement, which AndroidX uses for
    its Gradle-metadata family constraints), edges {ga: [child ga]}, discovery order."""
    req, cons, edges, order, excl, queue = {}, {}, {}, [], {}, []

    def request(ga, v, ex):
        req.setdefault(ga, []).append(v)
        if ga not in excl or not excl[ga] <= ex:          # new node, or fewer exclusions on this path
            excl[ga] = ex if ga not in excl else excl[ga] & ex
            if ga not in order:
                order.append(ga)
            queue.append(ga)

    for g, a, v in roots:
        request((g, a), v, frozenset())
    while queue:
        ga = queue.pop(0)
        v = served(*ga, sel.get(ga) or pinned(ga, max(req[ga], key=vkey), opts))
        if not v:
            continue
        try:
            m = model(*ga, v)
        except (LookupError, ET.ParseError) as e:
            log(f'cannot read POM {":".join(ga)}:{v}: {e}')
            continue
        if m['relocation'] and m['relocation'] != (*ga, v):
            log(f'{":".join(ga)}:{v} is relocated to {":".join(m["relocation"])}')
            edges[ga] = [m['relocation'][:2]]
            request(m['relocation'][:2], m['relocation'][2], excl[ga])
            continue
        edges[ga] = []
        for cg, ca, cv in m['constraints']:
            cons.setdefault((cg, ca), []).append(cv)
        for d in m['deps']:
            if d['scope'] not in ('compile', 'runtime') or d['optional'] == 'true' or not d['a']:
                continue
            cga, cv = (d['g'], d['a']), from_range(d['v'] or '', f"{d['g']}:{d['a']} (from {ga[1]})")
            if any(fnmatch.fnmatchcase(cga[0], eg) and fnmatch.fnmatchcase(cga[1], ea) for eg, ea in excl[ga]):
                continue
            if not cv:
                log(f'{":".join(ga)}:{v}: no version for {":".join(cga)}, skipped')
                continue
            if matches(opts.drop, f'{cga[0]}:{cga[1]}:{cv}', f'{cga[0]}:{cga[1]}'):
                dropped.add(f'{cga[0]}:{cga[1]}:{cv}')
                continue
            rep = matches([r.split('=')[0] for r in opts.replace], ':'.join(cga))
            if rep:
                rg, ra, cv = next(r for r in opts.replace if r.startswith(rep + '=')).split('=')[1].split(':')
                cga = (rg, ra)
            if d['cls']:
                log(f'{":".join(ga)}:{v}: classifier {d["cls"]} of {":".join(cga)} ignored')
            if d['type'] == 'aar':
                aar_hint.add(cga)
            edges[ga].append(cga)
            request(cga, cv, excl[ga] | set(d['excl']))
    return {ga: vs + cons.get(ga, []) for ga, vs in req.items()}, edges, order


def pinned(ga, v, opts):
    p = matches([x.split('=')[0] for x in opts.pin], ':'.join(ga))
    return next(x for x in opts.pin if x.startswith(p + '=')).split('=')[1] if p else v


def resolve(roots, opts):
    """Walk until the selected versions no longer change (requests of evicted versions do not count)."""
    sel = {}
    for _ in range(20):
        req, edges, order = walk(roots, opts, sel)
        new = {ga: pinned(ga, max(vs, key=vkey), opts) for ga, vs in req.items()}
        if new == sel:
            return sel, edges, order
        sel = new
    sys.exit('aar-lock: versions do not settle (cycle of evictions)')


aar_hint, dropped = set(), set()


def usable(p, ext):
    """A jar with anything besides META-INF/ and KMP metadata (commonMain/ ...), or an AAR with classes,
    resources, assets, jni or libs/."""
    with zipfile.ZipFile(p) as z:
        names = [n for n in z.namelist() if not n.endswith('/')]
        if ext == 'jar':
            return any(not re.match(r'META-INF/|[A-Za-z]+Main/', n) for n in names)
        if any(n.startswith(('res/', 'assets/', 'jni/', 'libs/')) and not n.endswith('/') for n in names):
            return True
        if 'classes.jar' in names:
            with z.open('classes.jar') as c, zipfile.ZipFile(c) as cz:
                return any(n.endswith('.class') for n in cz.namelist())
    return False


def artifact(g, a, v, force_jar):
    """(type, path) of the usable artifact file, or (None, reason)."""
    packaging = model(g, a, v)['packaging']
    if packaging == 'pom' and not force_jar:
        return None, 'packaging pom (no artifact of its own)'
    exts = ['jar'] if force_jar else (['aar', 'jar'] if packaging == 'aar' or (g, a) in aar_hint else ['jar', 'aar'])
    for ext in exts:
        p = fetch(g, a, v, ext)
        if p and not usable(p, ext):
            return None, f'its {ext} holds no classes or resources (only META-INF/, KMP metadata)'
        if p:
            return ext, p
    return None, f'no {"/".join(exts)} file served (packaging {packaging})'


def topo(roots, edges, order):
    """Stable topological order: dependents first; ties by top-level position, then discovery order."""
    rank = {ga: i for i, ga in enumerate(order)}
    rank.update({(g, a): -len(roots) + i for i, (g, a, _) in enumerate(roots)})
    indeg = {ga: 0 for ga in edges}
    for ga in edges:
        for c in set(edges[ga]):
            if c in indeg:
                indeg[c] += 1
    heap = [(rank[ga], ga) for ga, n in indeg.items() if n == 0]
    heapq.heapify(heap)
    out = []
    while len(out) < len(indeg):
        if not heap:                                  # dependency cycle: take the first remaining
            ga = min((g for g in indeg if g not in out), key=rank.get)
            log(f'dependency cycle at {":".join(ga)}')
            indeg[ga] = 0
            heap.append((rank[ga], ga))
        _, ga = heapq.heappop(heap)
        if ga in out:
            continue
        out.append(ga)
        for c in set(edges[ga]):
            if c in indeg and c not in out:
                indeg[c] -= 1
                if indeg[c] == 0:
                    heapq.heappush(heap, (rank[c], c))
    return out


def main():
    global REPO
    ap = argparse.ArgumentParser(description='Flat locked AAR/jar list for a Maven Android build.',
                                 fromfile_prefix_chars='@')
    ap.add_argument('coords', nargs='+')
    ap.add_argument('--pin', action='append', default=[])
    ap.add_argument('--replace', action='append', default=[])
    ap.add_argument('--drop', action='append', default=[])
    ap.add_argument('--aar-only', action='store_true')
    ap.add_argument('--local-repo', default=REPO)
    ap.add_argument('-o', '--output')
    opts = ap.parse_args()
    REPO = opts.local_repo
    if REPO != os.path.expanduser('~/.m2/repository'):
        MVN.append('-Dmaven.repo.local=' + REPO)
    roots, force_jar = [], set()
    for c in opts.coords:
        g, a, v, *t = c.split(':')
        roots.append((g, a, pinned((g, a), v, opts)))
        if t == ['jar']:
            force_jar.add((g, a))
    sel, edges, order = resolve(roots, opts)
    blocks, counts = [], {'aar': 0, 'jar': 0}
    for ga in topo(roots, edges, order):
        v = served(*ga, sel[ga])
        if not v:
            continue
        if v != sel[ga]:
            log(f'{":".join(ga)}: requested {sel[ga]}, using {v}')
        typ, p = artifact(*ga, v, ga in force_jar)
        if not typ:
            kids = [c[1] for c in edges.get(ga, [])]
            log(f'left out {":".join(ga)}:{v}: {p}; kept its dependencies {", ".join(kids) or "(none)"}'
                + ('' if any(k.startswith(ga[1] + '-') for k in kids) else ' (no -android/-jvm artifact among them)'))
            continue
        print(f'  {":".join(ga)}:{v} {typ}', file=sys.stderr)
        if opts.aar_only and typ != 'aar':
            continue
        counts[typ] += 1
        blocks.append(f'<dependency>\n  <groupId>{ga[0]}</groupId>\n  <artifactId>{ga[1]}</artifactId>\n'
                      f'  <version>{v}</version>\n' + ('  <type>aar</type>\n' if typ == 'aar' else '') +
                      '  <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion>'
                      '</exclusions>\n</dependency>\n')
    if dropped:
        log('dropped (--drop): ' + ', '.join(sorted(dropped, key=lambda x: (x.rsplit(':', 1)[0], vkey(x)))))
    xml = ''.join(blocks)
    if opts.output:
        with open(opts.output, 'w') as f:
            f.write(xml)
    else:
        sys.stdout.write(xml)
    print(f'[aar-lock] {counts["aar"]} aar + {counts["jar"]} jar entries; {len(notes)} notes', file=sys.stderr)


if __name__ == '__main__':
    main()
