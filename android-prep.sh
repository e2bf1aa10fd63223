#!/usr/bin/env bash
# android-prep.sh BASEDIR TARGETDIR APP_PACKAGE
# Called by exec-maven-plugin in generate-sources, after dependency:list wrote TARGET/android/deps.txt.
#  1. unpacks every AAR's classes.jar (+ libs/*.jar) into target/classes (compile/provided scope)
#     or target/test-classes (test scope), so kotlinc, kapt, javac and surefire all see them;
#  2. runs aapt (v1) over the app's src/main/res + every AAR's res, producing target/android/resources.ap_,
#     R.txt, and R.java for every AAR package (target/generated-sources/aapt); the app's own R.java
#     is NOT generated there (the committed one is used), its ids are pinned by res/values/public.xml
#     and checked against the table aapt produced;
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
set -euo pipefail
BASE=$1; T=$2; PKG=$3
A=$T/android
DEPS=$A/deps.txt
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-prep: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-prep: $FRAMEWORK not found (apt-get install android-framework-res)" >&2; exit 1; }
[ -f "$DEPS" ] || { echo "android-prep: $DEPS missing (dependency:list must run first)" >&2; exit 1; }

MAIN_CLASSES=$T/classes; TEST_CLASSES=$T/test-classes
RGEN=$T/generated-sources/aapt
rm -rf "$A/aar" "$A/rjava" "$RGEN"
mkdir -p "$A/aar" "$A/rjava" "$RGEN" "$MAIN_CLASSES" "$TEST_CLASSES"

res_args=(); pkgs=(); test_manifests=()
declare -A seen_kmod=()
n_aar=0
# dependency:list lines: "   g:a:type[:classifier]:version:scope:/abs/path[ -- module x]"
while IFS= read -r line; do
  line=$(sed -e 's/^[[:space:]]*//' -e 's/ -- .*$//' <<<"$line")
  case "$line" in *:/*) ;; *) continue ;; esac
  path=${line#*:/}; path=/$path
  coords=${line%%:/*}
  IFS=: read -r -a f <<<"$coords"
  g=${f[0]}; a=${f[1]}; type=${f[2]}; scope=${f[${#f[@]}-1]}
  [ "$type" = aar ] || continue
  n_aar=$((n_aar+1))
  d=$A/aar/$g-$a
  mkdir -p "$d"; unzip -q -o "$path" -d "$d"
  if [ "$scope" = test ]; then dest=$TEST_CLASSES; else dest=$MAIN_CLASSES; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    for km in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      if [ -n "${seen_kmod[$km]:-}" ]; then echo "android-prep: WARNING $km in both ${seen_kmod[$km]} and $a" >&2; fi
      seen_kmod[$km]=$a
    done
    rc=0; unzip -qq -o "$j" -d "$dest" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 2>/dev/null || rc=$?
    [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "android-prep: unzip $j failed ($rc)" >&2; exit 1; }
  done
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know aapt2's <id name=".."/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"/d' {} +
    res_args+=(-S "$d/res")
    [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  fi
  [ "$scope" = test ] && test_manifests+=("$d/AndroidManifest.xml")
done < "$DEPS"
echo "android-prep: unpacked $n_aar AARs"

# Manifest given to aapt and Robolectric: the app's own (or a stub), plus the <activity> entries of
# test-scope AARs (ui-test-manifest declares androidx.activity.ComponentActivity).
MAN=$A/AndroidManifest.xml
# android:dataExtractionRules is API 31, unknown to Debian's API 29 framework: left out of the copy aapt reads
if [ -f "$BASE/src/main/AndroidManifest.xml" ]; then sed -E 's#[[:space:]]*android:dataExtractionRules="[^"]*"##' "$BASE/src/main/AndroidManifest.xml" > "$MAN"
else
  cat > "$MAN" <<EOF
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$PKG">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35"/>
    <application>
    </application>
</manifest>
EOF
fi
python3 - "$MAN" "$PKG" "${test_manifests[@]}" <<'PY'
import re, sys
man, pkg, extra = sys.argv[1], sys.argv[2], sys.argv[3:]
s = open(man).read()
if 'package=' not in s:
    s = s.replace('<manifest', f'<manifest package="{pkg}"', 1)
acts = []
for m in extra:
    t = open(m).read()
    acts += re.findall(r'<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>', t, re.S)
if acts:
    if '<application' not in s:
        s = s.replace('</manifest>', '<application>\n</application>\n</manifest>')
    elif re.search(r'<application\b[^>]*/>', s):
        s = re.sub(r'<application\b([^>]*)/>', r'<application\1>\n</application>', s)
    s = s.replace('</application>', '\n'.join(acts) + '\n</application>', 1)
open(man, 'w').write(s)
PY

app_res=()
[ -d "$BASE/src/main/res" ] && app_res=(-S "$BASE/src/main/res")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MAN" -I "$FRAMEWORK" \
  "${app_res[@]}" "${res_args[@]}" \
  --custom-package "$PKG" --extra-packages "$extra" \
  -J "$A/rjava" --output-text-symbols "$A" \
  -F "$A/resources.ap_"
{ set +x; } 2>/dev/null

# library R classes -> generated sources; the app package's R stays the committed one
(cd "$A/rjava" && find . -name R.java) | while read -r r; do
  case "$r" in "./${PKG//.//}/R.java") continue ;; esac
  mkdir -p "$RGEN/$(dirname "$r")"; cp "$A/rjava/$r" "$RGEN/$r"
done
echo "android-prep: generated R for $(find "$RGEN" -name R.java | wc -l) library packages"

# check the committed app R.java against the resource table aapt built
APP_R=$BASE/src/main/java/${PKG//.//}/R.java
if [ -f "$APP_R" ]; then
  python3 - "$APP_R" "$A/R.txt" <<'PY'
import re, sys
rjava, rtxt = sys.argv[1], sys.argv[2]
table = {}
for line in open(rtxt):
    p = line.split()
    if len(p) >= 4 and p[0] == 'int' and p[1] != 'styleable':
        table[(p[1], p[2])] = int(p[3], 16)
cls, bad, missing, ok = None, [], [], 0
for m in re.finditer(r'class (\w+)|int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', open(rjava).read()):
    if m.group(1): cls = m.group(1); continue
    if cls and cls != 'R':
        want = int(m.group(3), 0); got = table.get((cls, m.group(2)))
        if got is None: missing.append(f'{cls}.{m.group(2)}')
        elif got != want: bad.append(f'{cls}.{m.group(2)}: R.java 0x{want:08x}, apk 0x{got:08x}')
        else: ok += 1
print(f'android-prep: app R.java ids: {ok} match the apk, {len(missing)} not in res, {len(bad)} differ')
for b in bad[:50]: print('  DIFFERS ' + b)
if missing: print('  not in res (first 10): ' + ', '.join(missing[:10]))
sys.exit(1 if bad else 0)
PY
fi

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MAN
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
EOF
echo "android-prep: wrote $TEST_CLASSES/com/android/tools/test_config.properties"
