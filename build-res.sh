#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class paths and links all Android resources with aapt2:
# the AARs' res, the stand-ins' res (stubs/res) and the app's res (src/main/res), in that order.
# The hand-kept R classes in src/main/java keep their ids (pinned with --stable-ids); aapt2's R
# is kept only for the libraries' packages and the Capacitor stand-in's package.
set -euo pipefail
T="$1"
ROOT="$(cd "$(dirname "$0")" && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X="$T/aar-x"; FLAT="$T/res-flat"; GEN="$T/generated-sources/r"
rm -rf "$X" "$FLAT" "$GEN"; mkdir -p "$X" "$FLAT" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # aar, classes dir
  local d="$X/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2"; done
  return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do [ -f "$T/aars/main/${a##*/}" ] || unpack "$a" "$T/test-classes"; done

# core 1.9's android:lStar (API 31) is not in the API-29 framework: its own lStar attr serves instead
sed -i '/<attr name="android:lStar"\/>/d' "$X"/core-1.9.0/res/values/values.xml
overlays=(); packages=(com.getcapacitor.android)
for d in "$X"/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d")
  aapt2 compile --dir "$d/res" -o "$FLAT/$n.zip"
  overlays+=(-R "$FLAT/$n.zip")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir "$ROOT/stubs/res" -o "$FLAT/stubs.zip"
aapt2 compile --dir "$ROOT/src/main/res" -o "$FLAT/app.zip"

# ids of the hand-kept R classes, e.g. "com.garledor.weldania:layout/dialog_idea_view = 0x7f0b0037"
python3 - "$ROOT" "$T/stable-ids.txt" <<'PY'
import re, sys
root, out = sys.argv[1], sys.argv[2]
ids = {}
for f in ["src/main/java/com/garledor/weldania/R.java",
          "src/main/java/com/weldania/plugins/cm/colormetercapacitorplugin/R.java",
          "src/main/java/com/obtenia/easyandroid/R.java"]:
    kind = None
    for line in open(f"{root}/{f}"):
        m = re.search(r"class (\w+)\s*\{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"static int (\w+) = (\d+);", line)
        if m and kind not in (None, "R", "styleable"):
            name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            ids[f"com.garledor.weldania:{kind}/{name}"] = int(m.group(2))
with open(out, "w") as o:
    for k, v in sorted(ids.items(), key=lambda kv: kv[1]):
        o.write(f"{k} = 0x{v:08x}\n")
PY

aapt2 link -o "$T/app.apk" -I "$FRAMEWORK" --manifest "$ROOT/src/main/AndroidManifest.xml" \
  --auto-add-overlay --non-final-ids --stable-ids "$T/stable-ids.txt" \
  --java "$GEN" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${overlays[@]}" -R "$FLAT/stubs.zip" -R "$FLAT/app.zip"
# the app's own R is hand-kept
rm -f "$GEN/com/garledor/weldania/R.java"
find "$GEN" -name R.java -exec sed -i 's/^\( *public static int ColorStateListItem_\)lStar=\([0-9]*\);/&\n\1android_lStar=\2;/' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=com.garledor.weldania
PROPS
