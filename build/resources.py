#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their classes
   (classes.jar, libs/*.jar, META-INF/*.kotlin_module kept) go to target/classes or target/test-classes.
2. Copies the libraries' res folders, rewritten into what Debian's aapt (v1, API 29) reads.
3. Runs one `aapt package` over src/main/res and the library resources: R.java of the app,
   R.txt, and target/resources.ap_.
4. Writes each library's R.java from its own R.txt with the final ids of the app's R.txt.
5. Writes com/android/tools/test_config.properties, where Robolectric finds the manifest and resources.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = sys.argv[1] if len(sys.argv) > 1 else '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')
PACKAGE = 'com.dalmeren.hm'


def unpack(aar, dest, classes):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(dest, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    jars = [os.path.join(out, 'classes.jar')]
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if n.endswith('/') or (n.startswith('META-INF/') and not n.endswith('.kotlin_module')):
                        continue
                    target = os.path.join(classes, n)
                    if not os.path.exists(target):
                        z.extract(n, classes)
    return out


MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)


def rewrite_values(text, macros):
    text = MACRO.sub('', text)
    text = re.sub(r'<id\s+name=', '<item type="id" name=', text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>', '', text)
    return text


def rewrite_any(text, macros):
    for name, value in macros.items():
        text = text.replace('"@macro/%s"' % name, '"%s"' % value).replace('>@macro/%s<' % name, '>%s<' % value)
    if 'android:lStar=' in text:
        text = text.replace('android:lStar=', 'app:lStar=')
        if 'xmlns:app=' not in text:
            text = re.sub(r'(xmlns:android="[^"]+")', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, 1)
    return text


def too_new(folder):
    m = re.search(r'-v(\d+)', folder)
    return m is not None and int(m.group(1)) >= 30


def copy_res(src, dst, macros):
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            if folder.startswith('values'):
                text = rewrite_values(text, macros)
            open(d, 'w', encoding='utf-8').write(rewrite_any(text, macros))


def package_of(aar_dir):
    m = re.search(r'package="([^"]+)"', open(os.path.join(aar_dir, 'AndroidManifest.xml'), encoding='utf-8').read())
    return m.group(1)


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r(package, lib_symbols, app_symbols, gen):
    by_type = {}
    for (typ, name), (jtype, _) in lib_symbols.items():
        value = app_symbols.get((typ, name)) or app_symbols.get((typ, name.replace('android_lStar', 'lStar')))
        if value is None:
            continue
        by_type.setdefault(typ, []).append((name, value[0], value[1]))
    out = ['package %s;' % package, '', 'public final class R {']
    for typ in sorted(by_type):
        out.append('  public static final class %s {' % typ)
        for name, jtype, value in sorted(by_type[typ]):
            out.append('    public static final %s %s = %s;' % (jtype, name, value))
        out.append('  }')
    out.append('}')
    folder = os.path.join(gen, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')


def main():
    libs = []
    for scope, classes in (('main', os.path.join(T, 'classes')), ('test', os.path.join(T, 'test-classes'))):
        folder = os.path.join(T, 'aars', scope)
        if not os.path.isdir(folder):
            continue
        for aar in sorted(os.listdir(folder)):
            if scope == 'test' and os.path.exists(os.path.join(T, 'aars', 'main', aar)):
                continue
            out = unpack(os.path.join(folder, aar), os.path.join(T, 'aar'), classes)
            if scope == 'main':
                libs.append(out)

    macros = {}
    for lib in libs:
        values = os.path.join(lib, 'res', 'values')
        if os.path.isdir(values):
            for f in os.listdir(values):
                for name, value in MACRO.findall(open(os.path.join(values, f), encoding='utf-8').read()):
                    macros[name] = value.strip()

    res_root = os.path.join(T, 'lib-res')
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs = []
    for lib in libs:
        if os.path.isdir(os.path.join(lib, 'res')) and os.listdir(os.path.join(lib, 'res')):
            dst = os.path.join(res_root, os.path.basename(lib))
            copy_res(os.path.join(lib, 'res'), dst, macros)
            res_dirs.append(dst)

    # Declare every @id/x that some layout names without '+'.
    ids = set()
    for top in [APP_RES] + res_dirs:
        for base, _, files in os.walk(top):
            for f in files:
                if f.endswith('.xml'):
                    ids.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', open(os.path.join(base, f), encoding='utf-8').read()))
    ids_dir = os.path.join(res_root, 'zz-ids', 'values')
    os.makedirs(ids_dir)
    open(os.path.join(ids_dir, 'ids.xml'), 'w').write(
        '<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
    res_dirs.append(os.path.dirname(ids_dir))

    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    symbols_dir = os.path.join(T, 'r-symbols')
    os.makedirs(symbols_dir, exist_ok=True)
    apk = os.path.join(T, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK, '-S', APP_RES]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-J', gen, '--output-text-symbols', symbols_dir, '-F', apk]
    subprocess.run(cmd, check=True)

    app_symbols = read_symbols(os.path.join(symbols_dir, 'R.txt'))
    for lib in libs:
        r_txt = os.path.join(lib, 'R.txt')
        if os.path.isfile(r_txt) and os.path.getsize(r_txt):
            write_r(package_of(lib), read_symbols(r_txt), app_symbols, gen)

    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (MANIFEST, apk, PACKAGE))


if __name__ == '__main__':
    main()
