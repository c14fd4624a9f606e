#!/usr/bin/env python3
"""Assembles the Eclipse IDE 4.38 platform that Maven copied to <eclipse-dir>/plugins:
gives the four Batik jars OSGi manifests (they have none on Maven Central) and writes
<eclipse-dir>/configuration/config.ini, with the given extra bundles (the plug-in, its
test fragment) installed last.

usage: assemble.py --eclipse-dir DIR BUNDLE [BUNDLE ...]
"""
import os, sys, zipfile

START = {"org.apache.felix.scr": "@2:start", "org.eclipse.equinox.common": "@2:start",
         "org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start"}


def symbolic_name(jar):
    with zipfile.ZipFile(jar) as z:
        try:
            text = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace")
        except KeyError:
            return None
    for line in text.replace("\r\n ", "").replace("\n ", "").splitlines():
        if line.startswith("Bundle-SymbolicName:"):
            return line.split(":", 1)[1].split(";")[0].strip()
    return None


def wrap_batik(jar, out_dir):
    """Copies a Batik jar with a new manifest that makes it the bundle org.apache.batik.<part>."""
    part = os.path.basename(jar).split("-")[1]
    out = os.path.join(out_dir, "org.apache.batik.%s_1.19.0.jar" % part)
    if os.path.exists(out) and os.path.getmtime(out) >= os.path.getmtime(jar):
        return out
    with zipfile.ZipFile(jar) as z:
        names = z.namelist()
        packages = sorted({n.rsplit("/", 1)[0].replace("/", ".") for n in names
                           if n.endswith(".class") and "/" in n})
        manifest = ("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
                    "Bundle-SymbolicName: org.apache.batik.%s\nBundle-Version: 1.19.0\n"
                    "Export-Package: %s\nDynamicImport-Package: *\n") % (
            part, ",".join('%s;version="1.19.0"' % p for p in packages))
        # a manifest line may be at most 72 bytes: continue long lines with a leading space
        lines = []
        for line in manifest.splitlines():
            while len(line.encode()) > 70:
                lines.append(line[:70])
                line = " " + line[70:]
            lines.append(line)
        with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as w:
            w.writestr("META-INF/MANIFEST.MF", "\r\n".join(lines) + "\r\n")
            for n in names:
                if n != "META-INF/MANIFEST.MF":
                    w.writestr(n, z.read(n))
    return out


def main(argv):
    if len(argv) < 2 or argv[0] != "--eclipse-dir":
        sys.exit(__doc__)
    eclipse = os.path.abspath(argv[1])
    plugins = os.path.join(eclipse, "plugins")
    wrapped = os.path.join(eclipse, "wrapped")
    os.makedirs(wrapped, exist_ok=True)
    os.makedirs(os.path.join(eclipse, "configuration"), exist_ok=True)
    entries = []
    for name in sorted(os.listdir(plugins)):
        jar = os.path.join(plugins, name)
        if name.startswith("batik-"):
            jar = wrap_batik(jar, wrapped)
        bsn = symbolic_name(jar)
        if bsn is None or bsn == "org.eclipse.osgi":
            continue
        entries.append("reference:file:%s%s" % (jar, START.get(bsn, "")))
    entries += ["reference:file:%s" % os.path.abspath(b) for b in argv[2:]]
    with open(os.path.join(eclipse, "configuration", "config.ini"), "w") as f:
        f.write("osgi.bundles=" + ",\\\n  ".join(entries) + "\n")
        f.write("osgi.bundles.defaultStartLevel=4\n")
        f.write("eclipse.application=org.eclipse.ui.ide.workbench\n")


if __name__ == "__main__":
    main(sys.argv[1:])
