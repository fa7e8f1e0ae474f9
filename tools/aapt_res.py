#!/usr/bin/env python3
"""Compile app + library resources with Debian's aapt (v1) for Robolectric.

Run by pom.xml (exec-maven-plugin, generate-sources) after
tools/androidx_deps.py has unpacked the AARs:

  1. copies every library res/ dir (order of .androidx/libraries.tsv:
     dependents before dependencies) to target/aapt/lib-res/NNN, dropping
     references to framework attributes that the API 29 framework-res.apk
     does not define (aapt v1 rejects them), see FILTERED_ATTRS;
  2. copies the app manifest, dropping the same attributes;
  3. aapt package: app res first (-S wins left to right), libraries as
     overlays (--auto-add-overlay), R.java for the app and, via
     --extra-packages, for every library package that has resources
     -> target/generated-sources/r ; resource APK -> target/aapt/resources.ap_
  4. patches dropped framework attrs (android:lStar) back into the generated
     styleables with their real id read from android-all (javap);
  5. writes target/robolectric-config/com/android/tools/test_config.properties
     which Robolectric reads from the test classpath.
"""
import os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.renraro.app'
# framework attributes newer than API 29 that AndroidX libraries/app use
FILTERED_ATTRS = ['lStar', 'dataExtractionRules']
ANDROID_ALL = sys.argv[1] if len(sys.argv) > 1 else None  # android-all jar (for attr ids)

ATTR_RE = re.compile(r'android:(%s)\b' % '|'.join(FILTERED_ATTRS))
ID_TAG_RE = re.compile(r'<id\s+name="([^"]+)"\s*/>')
STYLEABLE_RE = re.compile(r'<declare-styleable\s+name="([^"]+)"')
# (styleable, framework attr) pairs dropped from <declare-styleable>; patched back into R
DROPPED_STYLEABLE_ATTRS = set()


def filter_xml(text):
    # aapt v1 does not know the <id name=".."/> shorthand (aapt2 does)
    text = ID_TAG_RE.sub(r'<item name="\1" type="id"/>', text)
    out = []
    styleable = None
    for line in text.splitlines(keepends=True):
        m = STYLEABLE_RE.search(line)
        if m:
            styleable = m.group(1)
        if '</declare-styleable>' in line:
            styleable = None
        if ATTR_RE.search(line):
            m = re.search(r'<attr\s+name="android:(%s)"' % '|'.join(FILTERED_ATTRS), line)
            if m and styleable:
                DROPPED_STYLEABLE_ATTRS.add((styleable, m.group(1)))
            # <attr name="android:lStar"/> or <item name="android:lStar">..</item>
            # (one per line in AAR res) -> drop the line; attribute
            # android:lStar="..." inside an element -> drop only the attribute
            stripped = re.sub(r'\s+android:(%s)="[^"]*"' % '|'.join(FILTERED_ATTRS), '', line)
            if ATTR_RE.search(stripped):
                continue
            line = stripped
        out.append(line)
    return ''.join(out)


def copy_filtered(src, dst):
    dropped = 0
    for d, _dirs, files in os.walk(src):
        rel = os.path.relpath(d, src)
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            s, t = os.path.join(d, f), os.path.join(dst, rel, f)
            if f.endswith('.xml'):
                with open(s, encoding='utf-8') as fh:
                    text = fh.read()
                new = filter_xml(text)
                dropped += text.count('\n') - new.count('\n')
                with open(t, 'w', encoding='utf-8') as fh:
                    fh.write(new)
            else:
                shutil.copyfile(s, t)
    return dropped


def framework_attr_ids(names):
    """Real ids of newer framework attrs, read from android-all (the runtime framework)."""
    out = subprocess.run(['javap', '-constants', '-cp', ANDROID_ALL, 'android.R$attr'],
                         stdout=subprocess.PIPE, text=True, check=True).stdout
    ids = {}
    for n in names:
        m = re.search(r'public static final int %s = (-?\d+);' % n, out)
        if m:
            ids[n] = int(m.group(1))
    return ids


def patch_r_styleables(gen):
    """Put dropped framework attrs (e.g. android:lStar of androidx.core's ColorStateListItem)
    back into the generated styleable arrays, with their real id from android-all, and add the
    R.styleable.<S>_android_<attr> index fields library code references (NoSuchFieldError
    otherwise, e.g. ContextCompat.getColorStateList)."""
    if not DROPPED_STYLEABLE_ATTRS:
        return
    ids = framework_attr_ids({a for _s, a in DROPPED_STYLEABLE_ATTRS})
    patched = 0
    for d, _dirs, files in os.walk(gen):
        for f in files:
            if f != 'R.java':
                continue
            path = os.path.join(d, f)
            with open(path, encoding='utf-8') as fh:
                src = fh.read()
            orig = src
            for styleable, attr in sorted(DROPPED_STYLEABLE_ATTRS):
                if attr not in ids:
                    continue
                arr = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % re.escape(styleable), src)
                if not arr or re.search(r'int %s_android_%s = ' % (re.escape(styleable), attr), src):
                    continue
                values = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', arr.group(2))]
                idx = sum(1 for v in values if v < ids[attr])
                values.insert(idx, ids[attr])
                body = '\n            ' + ', '.join('0x%08x' % v for v in values) + '\n        '
                src = src[:arr.start(2)] + body + src[arr.end(2):]
                field = re.compile(r'(public static final int %s_[A-Za-z0-9_]+ = )(\d+);' % re.escape(styleable))
                src = field.sub(lambda m: m.group(1) + str(int(m.group(2)) + (1 if int(m.group(2)) >= idx else 0)) + ';', src)
                src = src.replace(arr.group(1), 'public static final int %s_android_%s = %d;\n        %s'
                                  % (styleable, attr, idx, arr.group(1)), 1)
            if src != orig:
                patched += 1
                with open(path, 'w', encoding='utf-8') as fh:
                    fh.write(src)
    print('[aapt] re-added %s to styleables in %d R.java files' % (
        ', '.join('%s.android:%s' % p for p in sorted(DROPPED_STYLEABLE_ATTRS)), patched))


def main():
    libs = []
    with open(os.path.join(ROOT, '.androidx', 'libraries.tsv')) as f:
        for line in f:
            package, res, coord = line.rstrip('\n').split('\t')
            libs.append((package, res, coord))
    work = os.path.join(TARGET, 'aapt')
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)

    res_args, packages = [], []
    for i, (package, res, coord) in enumerate(libs):
        if not res:
            continue
        dst = os.path.join(work, 'lib-res', '%03d' % i)
        n = copy_filtered(res, dst)
        if n:
            print('[aapt] %s: filtered %d line(s) using android:%s' % (coord, n, '/'.join(FILTERED_ATTRS)))
        res_args += ['-S', dst]
        if package not in packages and package != APP_PACKAGE:
            packages.append(package)

    manifest = os.path.join(work, 'AndroidManifest.xml')
    with open(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8') as fh:
        text = fh.read()
    with open(manifest, 'w', encoding='utf-8') as fh:
        fh.write(filter_xml(text))

    apk = os.path.join(work, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK,
           '-S', os.path.join(ROOT, 'src', 'main', 'res')] + res_args + [
           '-m', '-J', gen, '--extra-packages', ':'.join(packages),
           '--output-text-symbols', work,
           '-F', apk]
    with open(os.path.join(work, 'aapt-command.txt'), 'w') as fh:
        fh.write(' '.join(cmd) + '\n')
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if r.returncode != 0:
        sys.stdout.write(r.stdout)
        raise SystemExit('aapt failed (%d)' % r.returncode)

    patch_r_styleables(gen)

    # java.io.tmpdir of the test JVM (surefire argLine): Robolectric extracts fonts/ICU there
    os.makedirs(os.path.join(TARGET, 'tmp'), exist_ok=True)

    cfg_dir = os.path.join(TARGET, 'robolectric-config', 'com', 'android', 'tools')
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, 'test_config.properties'), 'w') as fh:
        fh.write('android_merged_manifest=%s\n' % manifest)
        fh.write('android_resource_apk=%s\n' % apk)
        fh.write('android_custom_package=%s\n' % APP_PACKAGE)
    print('[aapt] %d resource dirs, R for %d packages -> %s' % (len(res_args) // 2 + 1, len(packages) + 1, apk))


if __name__ == '__main__':
    main()
