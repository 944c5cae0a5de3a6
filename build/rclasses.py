"""Writes <package>/R.java for each library AAR from the merged R.txt that aapt wrote.

Usage: rclasses.py MERGED_R_TXT AAR_DIR SRC_DIR OUT_DIR. A package that already has an R.java in
SRC_DIR keeps it. Each library gets the symbols of its own R.txt with the merged values.
"""
import os
import re
import sys

merged_txt, aar_dir, src_dir, out_dir = sys.argv[1:5]


def symbols(path):
    out = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


merged = symbols(merged_txt)
by_pkg = {}
for name in sorted(os.listdir(aar_dir)):
    d = os.path.join(aar_dir, name)
    rtxt, manifest = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
    if not os.path.isfile(rtxt) or not os.path.isfile(manifest):
        continue
    pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    if os.path.exists(os.path.join(src_dir, *pkg.split("."), "R.java")):
        continue
    by_pkg.setdefault(pkg, set()).update(k for k in symbols(rtxt) if k in merged)
for pkg, keys in by_pkg.items():
    lines = [f"package {pkg};", "", "public final class R {"]
    for t in sorted({t for t, _ in keys}):
        lines.append(f"  public static final class {t} {{")
        for _, n in sorted(k for k in keys if k[0] == t):
            kind, value = merged[(t, n)]
            value = "new int[] " + value if kind == "int[]" else value
            lines.append(f"    public static {kind} {n} = {value};")
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out_dir, *pkg.split("."))
    os.makedirs(path, exist_ok=True)
    open(os.path.join(path, "R.java"), "w").write("\n".join(lines) + "\n")
