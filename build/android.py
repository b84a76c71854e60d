#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for.

unpack TARGET     (libs module) each AAR of TARGET/aars: its classes.jar and libs/*.jar into
                  TARGET/classes, its res/ and manifest into TARGET/aar/NAME for aapt.
resources MAIN AARS TARGET
                  (app module) aapt links MAIN/res with each library's res/ (a copy rewritten
                  for aapt v1) into TARGET/resources.ap_, writes R into
                  TARGET/generated-sources/r, and the test_config.properties that Robolectric reads.
"""
import io, os, re, shutil, subprocess, sys, zipfile


def unpack(target):
    classes, aars = os.path.join(target, "classes"), os.path.join(target, "aar")
    marker = os.path.join(classes, ".unpacked")
    names = sorted(f for f in os.listdir(os.path.join(target, "aars")) if f.endswith(".aar"))
    if os.path.exists(marker) and open(marker).read() == "\n".join(names):
        return
    for name in names:
        with zipfile.ZipFile(os.path.join(target, "aars", name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                        jar.extractall(classes, [e for e in jar.namelist()
                                                 if not re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", e)])
                elif entry.startswith("res/") or entry in ("AndroidManifest.xml", "R.txt"):
                    aar.extract(entry, os.path.join(aars, name[:-4]))
    open(marker, "w").write("\n".join(names))


def rewrite_res(src, dst, macros):
    """aapt v1 lacks some aapt2 syntax: write it in the older form."""
    for root, _, files in os.walk(src):
        out = os.path.join(dst, os.path.relpath(root, src))
        os.makedirs(out, exist_ok=True)
        for f in files:
            with open(os.path.join(root, f), "rb") as fh:
                data = fh.read()
            if f.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
                text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
                text = re.sub(r"<(id|font) name=", r'<item type="\1" name=', text)
                text = re.sub(r"</font>", "</item>", text)
                text = re.sub(r'<dimen name="(\w+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
                text = re.sub(r'(<attr) format="[^"]*" (name="android:)', r"\1 \2", text)
                if "/values" not in root:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            with open(os.path.join(out, f), "wb") as fh:
                fh.write(data)


def symbols(path):
    """R.txt lines: int TYPE NAME VALUE, or int[] styleable NAME { V, ... }"""
    table = {}
    for line in open(path):
        kind, rtype, name, value = line.split(" ", 3)
        table.setdefault(rtype, {})[name] = (kind, value.strip())
    return table


def write_r(gen, package, body):
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("/* Written by build/android.py from aapt's symbols. */\npackage %s;\n\npublic final class R {\n%s}\n"
                % (package, body))


def fields(table, only=None):
    out = []
    for rtype in sorted(table):
        names = table[rtype] if only is None else [n for n in only.get(rtype, {}) if n in table[rtype]]
        lines = ["    public static final %s %s = %s;\n" % (table[rtype][n][0], n, table[rtype][n][1]) for n in names]
        out.append("  public static class %s {\n%s  }\n" % (rtype, "".join(lines)))
    return "".join(out)


def code_r_packages(java):
    """The packages that the code reads R from: imports of X.R, X.R.type, and a bare R in package X."""
    found = set()
    for root, _, files in os.walk(java):
        for f in files:
            text = open(os.path.join(root, f), encoding="utf-8", errors="replace").read()
            imports = re.findall(r"^import ([\w.]+)\.R(?:\.\w+)?(?: as \w+)?;?$", text, re.M)
            found.update(imports)
            found.update(re.findall(r"(?<![\w.])([a-z]\w*(?:\.[a-z]\w*)*)\.R\.[a-z]+\.", text))
            package = re.search(r"^package ([\w.]+)", text, re.M)
            if package and not imports and re.search(r"(?<![\w.])R\.[a-z]+\.", text):
                found.add(package.group(1))
    return found


def resources(main, aars, target):
    framework = os.path.expanduser("~/.m2/repository/org/robolectric/android-all/14-robolectric-10818077/"
                                   "android-all-14-robolectric-10818077.jar")
    libs = sorted(d for d in os.listdir(aars) if os.path.isdir(os.path.join(aars, d, "res")))
    macros = {}
    for d in libs:
        values = os.path.join(aars, d, "res", "values", "values.xml")
        if os.path.exists(values):
            macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', open(values).read()))
    rewritten = os.path.join(target, "aar-res")
    args = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M",
            os.path.join(main, "AndroidManifest.xml"), "-S", os.path.join(main, "res"), "-I", framework,
            "-F", os.path.join(target, "resources.ap_"), "-m", "-J", os.path.join(target, "aapt"),
            "--output-text-symbols", target]
    for d in libs:
        rewrite_res(os.path.join(aars, d, "res"), os.path.join(rewritten, d), macros)
        args += ["-S", os.path.join(rewritten, d)]
    # the app's assets with the libraries' (the icon fonts that Iconify reads), in one folder for aapt and Robolectric
    assets = os.path.join(target, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    packed = os.path.join(os.path.dirname(aars), "aars")
    for aar in sorted(os.listdir(packed)) if os.path.isdir(packed) else []:
        with zipfile.ZipFile(os.path.join(packed, aar)) as z:
            for name in z.namelist():
                if name.startswith("assets/") and not name.endswith("/"):
                    z.extract(name, target)
    if os.path.isdir(os.path.join(main, "assets")):
        shutil.copytree(os.path.join(main, "assets"), assets, dirs_exist_ok=True)
    args += ["-A", assets]
    os.makedirs(os.path.join(target, "aapt"), exist_ok=True)
    subprocess.run(args, check=True)
    table = symbols(os.path.join(target, "R.txt"))
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    app = re.search(r'package="([\w.]+)"', open(os.path.join(main, "AndroidManifest.xml")).read()).group(1)
    write_r(gen, app, fields(table))
    library_packages = {"android"}
    for d in libs:
        txt = os.path.join(aars, d, "R.txt")
        if os.path.exists(txt) and os.path.getsize(txt):
            package = re.search(r'package="([\w.]+)"', open(os.path.join(aars, d, "AndroidManifest.xml")).read())
            library_packages.add(package.group(1))
            write_r(gen, package.group(1), fields(table, symbols(txt)))
    # The app's other R packages are one R under other names.
    for package in code_r_packages(os.path.join(main, "java")) - library_packages - {app}:
        write_r(gen, package, "".join("  public static final class %s extends %s.R.%s {}\n" % (t, app, t)
                                      for t in sorted(table)))
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n" % (
            os.path.join(main, "AndroidManifest.xml"), os.path.join(target, "resources.ap_"),
            assets))


if __name__ == "__main__":
    {"unpack": unpack, "resources": resources}[sys.argv[1]](*sys.argv[2:])
