#!/usr/bin/env python3
"""Make AndroidX AAR dependencies consumable by a plain Maven build.

Maven cannot use AARs directly: their POMs reference other AARs without
<type>aar</type> (so Maven looks for non-existent .jar files), KMP "root"
modules ship a KLIB-metadata .jar instead of JVM classes, Maven's
nearest-wins mediation differs from Gradle's highest-wins, and kotlinc
cannot read an .aar.  This script (python3 stdlib only, all downloads via
`mvn`) does:

  1. resolve   - collect the dependency graph of the roots in android-deps.txt
                 with `mvn dependency:tree -Dverbose` (POM-only, no artifact
                 downloads), iterating with <dependencyManagement> pins until
                 every module sits at the highest version requested anywhere
                 (also honouring the dependencyManagement "constraints" that
                 Gradle writes into AndroidX POMs).
  2. download  - `mvn dependency:resolve` on a flat POM (every module, exact
                 version, type aar/jar, exclusions *:*).
  3. unpack    - each AAR's classes.jar (+ libs/*.jar merged in), res/,
                 AndroidManifest.xml (package name -> R class) into
                 .androidx/aar/...
  4. install   - one `mvn validate` of a generated POM whose install-file
                 executions put every classes.jar into the local repository
                 as <g>:<a>:<v>:jar:classes, plus two flattened POMs
                 com.renraro.app.androidx:{compile,test}-classpath:1.0:pom
                 listing the whole classpath with exclusions *:*.
  5. writes .androidx/libraries.tsv (package, res dir) for tools/aapt_res.py.

Resolution results are kept in android-deps.lock (commit it): with a lock
matching android-deps.txt, a fresh machine only downloads + installs.
The whole step is skipped when android-deps.txt, the lock, this script and
the installed POMs are unchanged.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
WORK = os.path.join(ROOT, '.androidx')
GEN_GROUP = 'com.renraro.app.androidx'
GEN_VERSION = '1.0'
DEP_PLUGIN = 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1'
INSTALL_PLUGIN_VERSION = '3.1.3'


def log(*a):
    print('[androidx-deps]', *a, flush=True)


def mvn(pom, *args, quiet=True, check=True):
    cmd = ['mvn', '-B', '-Dstyle.color=never', '-f', pom] + (['-q'] if quiet else []) + list(args)
    r = subprocess.run(cmd, cwd=ROOT, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if not check:
        return r.returncode, r.stdout
    if r.returncode != 0:
        sys.stdout.write(r.stdout)
        raise SystemExit('mvn failed: ' + ' '.join(cmd))
    return r.stdout


# ---------------------------------------------------------------- versions
def vkey(v):
    """Rough Maven ComparableVersion: numbers numerically, qualifiers
    alpha < beta < milestone < rc < snapshot < release < sp."""
    order = {'alpha': 1, 'a': 1, 'beta': 2, 'b': 2, 'milestone': 3, 'm': 3,
             'rc': 4, 'cr': 4, 'snapshot': 5, '': 6, 'ga': 6, 'final': 6, 'release': 6, 'sp': 7}
    out = []
    for tok in re.findall(r'\d+|[a-zA-Z]+', v.lower()):
        if tok.isdigit():
            out.append((1, int(tok), 0))
        else:
            out.append((0, order.get(tok, 0), tok))
    # release (no qualifier) must sort after pre-releases of the same number
    out.append((0, 6, ''))
    return out


def norm(v):
    # exact/lower-bound ranges as written by Gradle: [1.2.3] or [1.2.3,) -> 1.2.3
    return v.strip('[]()').split(',')[0]


def vmax(vs):
    return max(vs, key=vkey)


# ---------------------------------------------------------------- input
def read_roots():
    boms, roots = [], []
    with open(os.path.join(ROOT, 'android-deps.txt')) as f:
        for line in f:
            line = line.split('#', 1)[0].strip()
            if not line:
                continue
            kind, coord = line.split()
            parts = coord.split(':')
            if kind == 'bom':
                boms.append(parts)
            else:
                roots.append((kind, parts[0], parts[1], parts[2] if len(parts) > 2 else None))
    return boms, roots


def dep_xml(g, a, v=None, scope=None, typ=None, classifier=None, excl_all=False, extra=''):
    s = '<dependency><groupId>%s</groupId><artifactId>%s</artifactId>' % (g, a)
    if v: s += '<version>%s</version>' % v
    if typ: s += '<type>%s</type>' % typ
    if classifier: s += '<classifier>%s</classifier>' % classifier
    if scope: s += '<scope>%s</scope>' % scope
    if excl_all:
        s += '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
    return s + extra + '</dependency>\n'


def pom_xml(artifact, deps='', managed='', build='', packaging='pom', group=GEN_GROUP):
    return ('<?xml version="1.0" encoding="UTF-8"?>\n'
            '<project xmlns="http://maven.apache.org/POM/4.0.0">\n'
            '<modelVersion>4.0.0</modelVersion>\n'
            '<groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>\n'
            '<packaging>%s</packaging>\n'
            '<dependencyManagement><dependencies>\n%s</dependencies></dependencyManagement>\n'
            '<dependencies>\n%s</dependencies>\n%s</project>\n') % (group, artifact, GEN_VERSION, packaging, managed, deps, build)


# ---------------------------------------------------------------- resolve
def parse_tree(path):
    """Returns (selected: {(g,a): (v, scope, type, depth)}, seen: {(g,a): set(v)}, order)."""
    selected, seen, order = {}, {}, []
    with open(path) as f:
        lines = f.read().splitlines()
    for line in lines[1:]:
        m = re.match(r'^([| ]*[+\\]- )(.*)$', line)
        if not m:
            continue
        depth = len(m.group(1)) // 3
        body = m.group(2)
        omitted = body.startswith('(')
        body = body.strip('()')
        coord, _, note = body.partition(' ')
        p = coord.split(':')
        if len(p) == 5:
            g, a, t, v, scope = p
        elif len(p) == 6:
            g, a, t, _c, v, scope = p
        else:
            continue
        key = (g, a)
        seen.setdefault(key, set()).add(v)
        for mm in re.finditer(r'(?:version managed from|omitted for conflict with) ([^;) ]+)', note):
            seen[key].add(norm(mm.group(1)))
        if not omitted and key not in selected:
            selected[key] = (v, scope, t, depth)
            order.append(key)
    return selected, seen, order


def pom_path(repo, g, a, v):
    return os.path.join(repo, g.replace('.', '/'), a, v, '%s-%s.pom' % (a, v))


NS = '{http://maven.apache.org/POM/4.0.0}'


def pom_info(repo, g, a, v):
    """packaging and dependencyManagement constraints of a POM in the local repo."""
    path = pom_path(repo, g, a, v)
    if not os.path.exists(path):
        return 'jar', []
    root = ET.parse(path).getroot()
    packaging = (root.findtext(NS + 'packaging') or 'jar').strip()
    cons = []
    for d in root.findall('%sdependencyManagement/%sdependencies/%sdependency' % (NS, NS, NS)):
        dg, da, dv = (d.findtext(NS + x) for x in ('groupId', 'artifactId', 'version'))
        if dg and da and dv and '$' not in dv and (d.findtext(NS + 'scope') or '') != 'import':
            cons.append((dg, da, dv.strip('[]')))
    return packaging, cons


def resolve(repo, boms, roots):
    pins = {}
    rdir = os.path.join(WORK, 'resolve')
    os.makedirs(rdir, exist_ok=True)
    for it in range(60):
        managed = ''.join(dep_xml(g, a, v, typ='pom', scope='import') for g, a, v in boms)
        for (g, a), v in sorted(pins.items()):
            managed += dep_xml(g, a, v) + dep_xml(g, a, v, typ='aar')
        deps = ''.join(dep_xml(g, a, v, scope=('test' if k == 'test' else 'compile'))
                       for k, g, a, v in roots)
        pom = os.path.join(rdir, 'pom.xml')
        with open(pom, 'w') as f:
            f.write(pom_xml('resolve', deps, managed))
        tree = os.path.join(rdir, 'tree.txt')
        rc, out = mvn(pom, DEP_PLUGIN + ':tree', '-Dverbose=true', '-DoutputFile=' + tree, check=False)
        if rc != 0:
            # Maven cannot mediate between two exact ranges like [1.9.3] and [1.8.0]
            # (Gradle takes the highest): pin the conflicting module and retry.
            nv = re.search(r'No versions available for ([^:\s]+):([^:\s]+):[^:\s]+:\[([^\]]+)\] within specified range', out)
            if nv:
                # an exact range [v] pointing at a version the repository does not serve:
                # pin the module to the version of a root of the same group (Gradle would
                # have raised it there through the group's constraints anyway)
                g, a = nv.group(1), nv.group(2)
                same = [v for _k, rg, _ra, v in roots if rg == g and v]
                if not same or pins.get((g, a)) == vmax(same):
                    sys.stdout.write(out)
                    raise SystemExit('%s:%s:%s is not served; add a root for group %s' % (g, a, nv.group(3), g))
                pins[(g, a)] = vmax(same)
                log('pinned unavailable exact range %s:%s:[%s] -> %s' % (g, a, nv.group(3), pins[(g, a)]))
                continue
            m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', out, re.S)
            if not m:
                sys.stdout.write(out)
                raise SystemExit('dependency:tree failed')
            found = {}
            for chain in m.group(1).split(', '):
                g, a, _t, v = chain.split(' -> ')[-1].strip().split(':')[:4]
                found.setdefault((g, a), set()).add(v.strip('[]').split(',')[0])
            for k, vs in found.items():
                pins[k] = vmax(vs | ({pins[k]} if k in pins else set()))
                log('pinned conflicting range %s:%s -> %s' % (k[0], k[1], pins[k]))
            continue
        selected, seen, order = parse_tree(tree)
        # Gradle-like constraints from the POMs of selected modules
        for key in list(selected):
            _, cons = pom_info(repo, key[0], key[1], selected[key][0])
            for cg, ca, cv in cons:
                if (cg, ca) in selected:
                    seen.setdefault((cg, ca), set()).add(cv)
        new_pins = {k: vmax(vs) for k, vs in seen.items() if k in selected}
        changed = {k: (pins.get(k), v) for k, v in new_pins.items() if pins.get(k) != v}
        log('resolve iteration %d: %d modules, %d pin changes' % (it + 1, len(selected), len(changed)))
        mismatch = {k: (selected[k][0], new_pins[k]) for k in selected if selected[k][0] != new_pins[k]}
        if not changed and not mismatch:
            missing = ['%s:%s:%s' % (k[0], k[1], selected[k][0]) for k in order
                       if not os.path.exists(pom_path(repo, k[0], k[1], selected[k][0]))]
            if missing:
                raise SystemExit('not available from the repository: %s' % ', '.join(missing))
            return selected, order
        if not changed:
            raise SystemExit('cannot pin (a root declares a lower version than a dependency needs?): %s' % mismatch)
        pins.update(new_pins)
    raise SystemExit('dependency resolution did not converge')


# ---------------------------------------------------------------- lock file
LOCK = os.path.join(ROOT, 'android-deps.lock')


def input_hash():
    with open(os.path.join(ROOT, 'android-deps.txt'), 'rb') as f:
        return hashlib.sha256(f.read()).hexdigest()


def read_lock():
    """android-deps.lock (committed) = resolution result for the current android-deps.txt."""
    if not os.path.exists(LOCK):
        return None
    entries, ok = [], False
    with open(LOCK) as f:
        for line in f:
            if line.startswith('# input-sha256 '):
                ok = line.split()[2] == input_hash()
            elif line.strip() and not line.startswith('#'):
                coord, pack, scope = line.split()
                g, a, v = coord.split(':')
                entries.append((g, a, v, pack, scope))
    return entries if ok else None


def write_lock(entries):
    with open(LOCK, 'w') as f:
        f.write('# Generated by tools/androidx_deps.py from android-deps.txt - commit it.\n')
        f.write('# Delete it (or edit android-deps.txt) to re-resolve.\n')
        f.write('# input-sha256 %s\n' % input_hash())
        for g, a, v, pack, scope in entries:
            f.write('%s:%s:%s %s %s\n' % (g, a, v, pack, scope))


# ---------------------------------------------------------------- main
def stamp_value():
    h = hashlib.sha256()
    for p in ('android-deps.txt', 'android-deps.lock', 'tools/androidx_deps.py'):
        if os.path.exists(os.path.join(ROOT, p)):
            with open(os.path.join(ROOT, p), 'rb') as f:
                h.update(f.read())
    return h.hexdigest()


def has_classes(jar):
    with zipfile.ZipFile(jar) as z:
        return any(n.endswith('.class') for n in z.namelist())


def main():
    os.makedirs(os.path.join(WORK, 'resolve'), exist_ok=True)
    probe = os.path.join(WORK, 'resolve', 'probe-pom.xml')
    with open(probe, 'w') as f:
        f.write(pom_xml('probe'))
    repo = mvn(probe, 'help:evaluate', '-Dexpression=settings.localRepository',
               '-DforceStdout')
    repo = re.sub(r'\x1b\[[0-9;]*m', '', repo).strip().splitlines()[-1].strip()
    stamp_file = os.path.join(WORK, 'stamp')
    stamp = stamp_value()
    installed = [pom_path(repo, GEN_GROUP, n, GEN_VERSION) for n in ('compile-classpath', 'test-classpath')]
    if (os.path.exists(stamp_file) and open(stamp_file).read() == stamp
            and all(os.path.exists(p) for p in installed)
            and os.path.exists(os.path.join(WORK, 'libraries.tsv'))):
        log('up to date')
        return
    entries = read_lock()
    if entries is None:
        boms, roots = read_roots()
        selected, order = resolve(repo, boms, roots)
        entries = []
        for key in order:
            v, scope = selected[key][0], selected[key][1]
            packaging, _ = pom_info(repo, key[0], key[1], v)
            pack = 'aar' if packaging == 'aar' else ('pom' if packaging in ('pom', 'bom') else 'jar')
            entries.append((key[0], key[1], v, pack, 'test' if scope == 'test' else 'compile'))
        write_lock(entries)
    else:
        log('using android-deps.lock')

    # download everything (aar or jar) in one go
    ddeps = ''.join(dep_xml(g, a, v, typ=pack, excl_all=True) for g, a, v, pack, _s in entries)
    dpom = os.path.join(WORK, 'download', 'pom.xml')
    os.makedirs(os.path.dirname(dpom), exist_ok=True)
    with open(dpom, 'w') as f:
        f.write(pom_xml('download', ddeps))
    mvn(dpom, '-U', DEP_PLUGIN + ':resolve')

    # unpack AARs, decide classpath entries
    aar_dir = os.path.join(WORK, 'aar')
    shutil.rmtree(aar_dir, ignore_errors=True)
    libs, installs, cp = [], [], {'compile': [], 'test': []}
    for g, a, v, pack, scope in entries:
        base = os.path.join(repo, g.replace('.', '/'), a, v, '%s-%s' % (a, v))
        if pack == 'aar':
            out = os.path.join(aar_dir, g, a, v)
            os.makedirs(out)
            with zipfile.ZipFile(base + '.aar') as z:
                names = z.namelist()
                z.extractall(out, [n for n in names if n == 'AndroidManifest.xml' or n == 'classes.jar'
                                   or n.startswith('res/') or n.startswith('libs/') or n == 'R.txt'])
            mf = ET.parse(os.path.join(out, 'AndroidManifest.xml')).getroot()
            package = mf.get('package')
            res = os.path.join(out, 'res')
            has_res = os.path.isdir(res) and any(os.scandir(res))
            libs.append((package, res if has_res else '', '%s:%s:%s' % (g, a, v)))
            jar = os.path.join(out, 'classes.jar')
            extra = sorted(os.path.join(out, n) for n in names if n.startswith('libs/') and n.endswith('.jar'))
            if extra:  # merge libs/*.jar into classes.jar
                merged = jar + '.merged'
                seen_names = set()
                with zipfile.ZipFile(merged, 'w', zipfile.ZIP_DEFLATED) as zo:
                    for src in ([jar] if os.path.exists(jar) else []) + extra:
                        with zipfile.ZipFile(src) as zi:
                            for n in zi.namelist():
                                if n not in seen_names:
                                    seen_names.add(n)
                                    zo.writestr(n, zi.read(n))
                os.replace(merged, jar)
            if os.path.exists(jar) and has_classes(jar):
                installs.append((g, a, v, jar))
                cp[scope].append(dep_xml(g, a, v, classifier='classes', excl_all=True))
        elif pack == 'jar':
            if os.path.exists(base + '.jar') and has_classes(base + '.jar'):  # skip KMP metadata jars
                cp[scope].append(dep_xml(g, a, v, excl_all=True))

    # one mvn run installs all classes.jar files + the two flattened POMs
    gen = os.path.join(WORK, 'generated')
    os.makedirs(gen, exist_ok=True)
    execs = ''
    for i, (g, a, v, jar) in enumerate(installs):
        execs += ('<execution><id>i%d</id><phase>validate</phase><goals><goal>install-file</goal></goals>'
                  '<configuration><file>%s</file><groupId>%s</groupId><artifactId>%s</artifactId>'
                  '<version>%s</version><classifier>classes</classifier><packaging>jar</packaging>'
                  '<generatePom>false</generatePom></configuration></execution>\n') % (i, jar, g, a, v)
    for name in ('compile-classpath', 'test-classpath'):
        p = os.path.join(gen, name + '.pom')
        with open(p, 'w') as f:
            f.write(pom_xml(name, ''.join(cp[name.split('-')[0]])))
        execs += ('<execution><id>%s</id><phase>validate</phase><goals><goal>install-file</goal></goals>'
                  '<configuration><file>%s</file><pomFile>%s</pomFile></configuration></execution>\n') % (name, p, p)
    build = ('<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId>'
             '<artifactId>maven-install-plugin</artifactId><version>%s</version>'
             '<executions>%s</executions></plugin></plugins></build>') % (INSTALL_PLUGIN_VERSION, execs)
    ipom = os.path.join(gen, 'install-pom.xml')
    with open(ipom, 'w') as f:
        f.write(pom_xml('installer', build=build))
    mvn(ipom, 'validate')

    with open(os.path.join(WORK, 'libraries.tsv'), 'w') as f:
        for package, res, coord in libs:
            f.write('%s\t%s\t%s\n' % (package, res, coord))
    with open(stamp_file, 'w') as f:
        f.write(stamp_value())
    log('%d modules, %d AARs (%d with res), %d classes.jar installed' % (
        len(entries), sum(1 for e in entries if e[3] == 'aar'), sum(1 for l in libs if l[1]), len(installs)))


if __name__ == '__main__':
    main()
