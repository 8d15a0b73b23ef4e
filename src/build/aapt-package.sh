#!/usr/bin/env bash
# Android resource step for a Maven build (run by maven-antrun-plugin in generate-sources).
#  1. unpacks every AAR that maven-dependency-plugin copied to <build>/aar-files into <build>/aars/<g>/<a>/
#  2. extracts each AAR's classes.jar (and libs/*.jar) into <build>/classes, so javac, kotlinc and
#     surefire see the AndroidX classes (Maven itself never puts an .aar on a class path)
#  3. links app + AAR resources with Debian's aapt (v1; framework = API 29) and writes
#       <build>/generated-sources/r/**/R.java   R for the app package AND every AAR package (same ids)
#       <build>/resources.ap_                   resource apk (resources.arsc + binary manifest + res/ + assets/)
#  4. writes <build>/test-classes/com/android/tools/test_config.properties for Robolectric.
# Usage: aapt-package.sh <basedir> <builddir> <app package> [extra R packages, colon separated]
# Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$2; mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
APP_PKG=$3
STUB_PKGS=${4:-}   # R classes that stand-ins in stubs/ stand for (their library's resources are not here)
AAPT=${AAPT:-aapt}
JAR=${JAR:-jar}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip is fast; the JDK's jar tool is the fallback (always there with Maven)
extract() { # <zip> <dest dir>
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF'
  else (cd "$2" && "$JAR" xf "$1"); fi
}

FILES="$OUT/aar-files"; AARS="$OUT/aars"; CLASSES="$OUT/classes"
mkdir -p "$AARS" "$CLASSES"

RES_ARGS=(-S "$BASE/src/main/res")
declare -A SEEN=(["$APP_PKG"]=1)
PKGS=()
while IFS= read -r aar; do
  rel=${aar#"$FILES"/}; rel=${rel%/*}            # g/r/o/u/p/artifact/version
  d="$AARS/$rel"
  if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    extract "$aar" "$d"
    # aapt v1 rejects a format on a framework attr inside <declare-styleable> (aapt2 accepts it;
    # constraintlayout 2.x has <attr format="float" name="android:alpha"/>): drop such formats.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<attr format="[^"]*" name="android:([^"]*)"/<attr name="android:\1"/g' \
        -e 's/<attr name="android:([^"]*)" format="[^"]*"/<attr name="android:\1"/g' {} +
    fi
    touch "$d/.unpacked"
  fi
  # always (re)extract the classes: target/classes may have been wiped on its own
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$CLASSES"
  done
  p=$(tr '\n\r' '  ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  # an R class for EVERY AAR package (as AGP does: a library's R also holds its dependencies' ids)
  if [ -n "$p" ] && [ -z "${SEEN[$p]:-}" ]; then SEEN[$p]=1; PKGS+=("$p"); fi
done < <(find "$FILES" -name '*.aar' | sort)
rm -rf "$CLASSES/META-INF/MANIFEST.MF"

GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS=(-A "$BASE/src/main/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")${STUB_PKGS:+:$STUB_PKGS}

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --custom-package "$APP_PKG" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null

CFG="$OUT/test-classes/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: R for $APP_PKG + ${#PKGS[@]} library packages; apk $OUT/resources.ap_"
