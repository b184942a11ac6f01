#!/usr/bin/env bash
# Packs the resources with Debian's aapt (v1): unpacks the aars that maven-dependency-plugin copied, generates the
# R classes (ids of src/main/java/ua/garsaza/control8plus/R.java pinned through a generated public.xml) and writes
# Robolectric's test_config.properties. OUT may name another build folder (default: target).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
OUT=${OUT:-target}
mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT/aar" "$OUT/generated-sources/r" "$OUT/pub" "$OUT/r0"
mkdir -p "$OUT/aar" "$OUT/generated-sources/r" "$OUT/pub/values" "$OUT/r0" "$OUT/classes" "$OUT/test-classes/com/android/tools"
RES=()
PKGS=(ua.zalvovik.control_core ua.zalvovik.support)
for a in "$OUT"/aars/*.aar; do
    d="$OUT/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$OUT/classes"; fi
    done
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        RES+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        case "$p" in
            androidx.lifecycle.runtime|com.google.android.play.core.client) ;;
            *) PKGS+=("$p") ;;
        esac
    fi
done
# aars the tests need (Robolectric's androidx.test): classes only
for a in "$OUT"/test-aars/*.aar; do
    if [ -f "$a" ] && [ ! -f "$OUT/aars/$(basename "$a")" ]; then unzip -qo -p "$a" classes.jar > "$OUT/test.jar" && unzip -qo "$OUT/test.jar" -d "$OUT/test-classes"; fi
done
rm -f "$OUT/test.jar"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
pack() {
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "$@" -S src/main/res "${RES[@]}" \
        -A src/main/assets -I "$FW" -F "$OUT/nova.ap_" --extra-packages "$EXTRA"
}
# First pass: which resources exist; then pin those that R.java names to R.java's ids.
pack -J "$OUT/r0" --output-text-symbols "$OUT/r0"
python3 - "$OUT" <<'PY'
import re, sys, glob, html
out = sys.argv[1]
have = set()
for line in open(out + '/r0/R.txt'):
    kind, typ, name = line.split()[:3]
    if kind == 'int' and typ != 'styleable':
        have.add((typ, name))
styles = {}
for f in glob.glob('src/main/res/values*/*.xml') + glob.glob(out + '/aar/*/res/values*/*.xml'):
    for n in re.findall(r'<style\s+name="([^"]+)"', open(f, encoding='utf-8').read()):
        styles[n.replace('.', '_')] = n
rows = []
for src in ('ua/garsaza/control8plus', 'androidx/lifecycle/runtime', 'com/google/android/play/core/client'):
    typ = None
    for line in open('src/main/java/%s/R.java' % src, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            typ = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and (typ, m.group(1)) in have:
            name = styles.get(m.group(1), m.group(1)) if typ == 'style' else m.group(1)
            rid = int(m.group(2), 0)
            if rid >> 16 == 0x7f01:  # aapt v1 keeps 0x7f01 for attr: anim goes to 0x7f04, swap_types.py swaps back
                rid = 0x7f040000 | (rid & 0xffff)
            rows.append('    <public type="%s" name="%s" id="0x%08x"/>' % (typ, html.escape(name), rid))
            if typ == 'id':  # ids made by "@+id/" in layouts are not known yet when public.xml is read
                rows.append('    <item type="id" name="%s"/>' % name)
open(out + '/pub/values/public.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
                                                  + '\n'.join(rows) + '\n</resources>\n')
PY
pack -S "$OUT/pub" -J "$OUT/generated-sources/r" --output-text-symbols "$OUT/generated-sources"
grep -q '^int attr [a-zA-Z_]* 0x7f01' "$OUT/generated-sources/R.txt" || { echo "aapt.sh: attr did not get 0x7f01" >&2; exit 1; }
python3 scripts/swap_types.py "$OUT/nova.ap_" "$OUT/generated-sources"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$OUT/nova.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=ua.zalvovik.nova
PROPS
