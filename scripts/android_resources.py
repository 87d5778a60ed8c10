#!/usr/bin/env python3
"""The Android step of the Maven build (pom.xml runs it in generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test} (their classes into
target/classes or target/test-classes), patches the AARs' resources for Debian's aapt 1, runs aapt to
make the app's R.java and the resource apk, writes one R.java per AAR package with the app's values,
and writes the config from which Robolectric reads the manifest and resources.
"""
import glob, os, re, shutil, subprocess, zipfile

TARGET = os.path.abspath("target")
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.priretor.warehouseapp"
R_DIR = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "resources.apk")


def patch_res(res):
    """aapt 1 reads what aapt2 writes only after these three rewrites."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                         lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
        else:
            new = text.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def unpack(kind, classes):
    """Unpacks each AAR of target/aar/<kind>; returns its res folders and (package, R.txt) pairs."""
    res_dirs, symbols = [], []
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", kind, "*.aar"))):
        out = os.path.join(TARGET, "aar-unpacked", kind, os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            patch_res(res)
            res_dirs.append(res)
        r_txt = os.path.join(out, "R.txt")
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if os.path.exists(r_txt) and package != PACKAGE:
            symbols.append((package, r_txt))
    return res_dirs, symbols


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { v, ... }'."""
    table = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_library_r(app, symbols):
    """One R class per library package, holding that library's symbols with the app's values."""
    by_package = {}
    for package, r_txt in symbols:
        by_package.setdefault(package, {}).update(read_symbols(r_txt))
    for package, table in by_package.items():
        classes = {}
        for (kind, name), (java_type, _) in sorted(table.items()):
            value = app.get((kind, name), (java_type, "{ }" if java_type == "int[]" else "0"))[1]
            classes.setdefault(kind, []).append(f"        public static {java_type} {name} = {value};")
        body = "".join(f"    public static final class {kind} {{\n" + "\n".join(lines) + "\n    }\n"
                       for kind, lines in classes.items())
        folder = os.path.join(R_DIR, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
            f.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    res_dirs, symbols = unpack("main", os.path.join(TARGET, "classes"))
    unpack("test", os.path.join(TARGET, "test-classes"))
    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    r_txt_dir = os.path.join(TARGET, "r-txt")
    os.makedirs(r_txt_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "-M", MANIFEST,
               "-I", FRAMEWORK, "-S", os.path.abspath("src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-J", R_DIR, "--output-text-symbols", r_txt_dir, "-F", APK]
    subprocess.run(command, check=True)
    write_library_r(read_symbols(os.path.join(r_txt_dir, "R.txt")), symbols)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\n"
                f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
