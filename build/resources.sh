#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the classpath, and builds with Debian's aapt one resource apk
# (target/resources.ap_) from src/main/res and the AARs' res, plus the library packages' R classes.
# The committed R.java stays the app's R: its ids are pinned through a generated public.xml.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf "$T/aar" "$T/aapt" "$GEN"
mkdir -p "$T/aar" "$T/aapt" "$GEN" "$T/classes" "$T/test-classes"

unpack() { # zip dir
    mkdir -p "$2"
    if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$(realpath "$OLDPWD/$1")"); fi
}

# classes.jar and libs/*.jar of every AAR go into target/classes (test AARs: target/test-classes)
RES_DIRS=()
PACKAGES=()
for kind in app support test; do
    for aar in "$T/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$T/aar/$name"
        unpack "$aar" "$dir"
        dest=$T/classes
        [ "$kind" = test ] && dest=$T/test-classes
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unpack "$jar" "$dest"
        done
        [ "$kind" = test ] && continue
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && PACKAGES+=("$pkg")
        if [ "$kind" = app ] && [ -d "$dir/res" ]; then
            RES_DIRS+=("$dir/res")
        fi
    done
done
rm -rf "$T/classes/META-INF/"*.SF "$T/classes/META-INF/"*.RSA "$T/classes/META-INF/"*.DSA

# aapt1 cannot read some aapt2 forms in the AARs' values
for d in "${RES_DIRS[@]}"; do
    for f in "$d"/values*/*.xml; do
        [ -e "$f" ] || continue
        sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
            -e 's#<dimen name="([^"]*)">(-?[0-9]*\.[0-9]+)</dimen>#<item type="dimen" format="float" name="\1">\2</item>#g' \
            "$f"
    done
done

# every @id/x and @+id/x used anywhere, declared up front for aapt1's forward references
mkdir -p "$T/aapt/ids/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res "${RES_DIRS[@]}" 2>/dev/null | sed -E 's#@\+?id/##' | sort -u |
        while read -r id; do echo "  <item type=\"id\" name=\"$id\"/>"; done
    echo '</resources>'
} > "$T/aapt/ids/values/ids.xml"

# support 28's appcompat classes read drawables and a colour that androidx appcompat dropped:
# aapt gets just those from its AAR, so the support R classes hold them
SUP=$(echo "$T"/aar/com.android.support.appcompat-v7-*/res)
mkdir -p "$T/aapt/support/values"
(cd "$SUP" && find . -name 'abc_text_select_handle_*' -exec cp --parents {} "$OLDPWD/$T/aapt/support" \;)
{ echo '<resources>'; grep 'name="abc_input_method_navigation_guard"' "$SUP/values/values.xml"; echo '</resources>'; } > "$T/aapt/support/values/values.xml"

cp src/main/AndroidManifest.xml "$T/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
LIBRES=()
for d in "${RES_DIRS[@]}"; do LIBRES+=(-S "$d"); done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)

aapt_pass() { # out-dir first-res-dir...
    local out=$1; shift
    mkdir -p "$out"
    aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 34 \
        -M "$T/AndroidManifest.xml" -I "$FW" "$@" -S src/main/res "${LIBRES[@]}" -S "$T/aapt/support" -S "$T/aapt/ids" \
        "${ASSETS[@]}" -J "$out" --extra-packages "$EXTRA" --output-text-symbols "$out" \
        -F "$T/resources.ap_"
}

# pass 1: which resources exist
aapt_pass "$T/aapt/pass1"

# the committed R.java's ids as public.xml, for those that exist (attr and anim cannot be pinned)
mkdir -p "$T/aapt/public/values"
python3 - "$T/aapt/pass1/R.txt" src/main/java/it/velnoza/velnoza/R.java "$T/aapt/public/values/public.xml" "$T/aapt/ids/values/ids.xml" <<'EOF'
import re, sys
rtxt, rjava, out, ids = sys.argv[1:5]
have = set()
for line in open(rtxt):
    p = line.split()
    if len(p) >= 3 and p[0] == "int":
        have.add((p[1], p[2]))
kind = None
rows = []
for line in open(rjava):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static (?:final )?int (\w+) = (-?\d+);', line)
    if m and kind not in (None, "styleable", "attr", "anim"):
        name, value = m.group(1), int(m.group(2))
        if (kind, name) in have:
            rows.append((kind, name, value))
with open(out, "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name, value in rows:
        real = name.replace("_", ".") if kind == "style" else name
        f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, real, value))
    f.write('</resources>\n')
EOF

# pass 2: the apk and R classes with the pinned ids; the app's own R stays the committed one
aapt_pass "$GEN" -S "$T/aapt/public"
rm -f "$GEN/it/velnoza/velnoza/R.java"
