#!/usr/bin/env bash
# Generates R.java (app + every AAR package), the resource apk and Robolectric's test_config.properties.
# Usage: aapt-gen.sh <app.package> <AndroidManifest.xml> <app res dir> <target dir>
set -euo pipefail
APP_PKG="$1"; MANIFEST="$2"; APP_RES="$3"; TARGET="$4"
AAPT="${AAPT:-aapt}"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

GEN="$TARGET/generated-sources/r"
GEN_FINAL="$TARGET/aapt/r-final"
APK="$TARGET/aapt/resources.ap_"
rm -rf "$GEN" "$GEN_FINAL"; mkdir -p "$GEN" "$GEN_FINAL" "$TARGET/aapt"

# Unpack every AAR copied by maven-dependency-plugin (copy-dependencies, includeTypes=aar), then put its
# classes.jar and libs/*.jar into the class output dir, which is on every compile and test class path.
# unzip (apt-get install -y unzip) is much faster than one 'jar xf' JVM per archive; jar is the fallback.
x() { # <zip> <dest dir>
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack_aars() { # <dir of .aar files> <unpack root> <class output dir>
  local src="$1" root="$2" classes="$3" f d j
  rm -rf "$root"; mkdir -p "$root" "$classes"
  [ -d "$src" ] || return 0
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    d="$root/$(basename "$f" .aar)"; mkdir -p "$d"
    x "$f" "$d"
    # aapt v1 (Debian, Android 10) rejects two constructs that AGP-built AARs use in res/values*/:
    #  - the short form <id name="x"/> ("Found tag id where item is expected"): rewrite to <item type="id" .../>
    #  - a format on a framework attr inside declare-styleable, <attr format="float" name="android:alpha"/>
    #    ("Attribute android:alpha has already been defined"): drop the format.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
      # aapt v1 also rejects an @id/x that comes before the @+id/x in the same layout (aapt2 accepts it)
      find "$d/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$classes"; fi
    done
  done
}
unpack_aars "$TARGET/aar-files/main" "$TARGET/aars" "$TARGET/classes"
unpack_aars "$TARGET/aar-files/test" "$TARGET/test-aars" "$TARGET/test-classes"

# Library res dirs and packages, in a stable order (sorted by folder name).
RES_ARGS=(-S "$APP_RES")
PKGS=()
for d in $(ls -d "$TARGET"/aars/*/ 2>/dev/null | sort); do
  d="${d%/}"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    # an R class for every AAR that has resources of its own or lists some in R.txt (AGP's library R classes are transitive)
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && { [ -d "$d/res" ] || [ -s "$d/R.txt" ]; }; then PKGS+=("$p"); fi
  fi
done
# Same attr defined in two folders (support library + AndroidX, or two third-party AARs) -> keep the first only.
LIB_RES=(); for ((i=3; i<${#RES_ARGS[@]}; i+=2)); do LIB_RES+=("${RES_ARGS[$i]}"); done
"${JAVA_HOME:-/usr}/bin/java" "$(dirname "$0")/DedupAttrs.java" --read-only "$APP_RES" "${LIB_RES[@]}"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

COMMON=(package -f --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" "${RES_ARGS[@]}")
# Pass 1: resource apk + R.java for the app and every library package, ids not final (like library R classes).
"$AAPT" "${COMMON[@]}" -m -J "$GEN" -F "$APK" --non-constant-id ${EXTRA:+--extra-packages "$EXTRA"}
# Pass 2: same inputs, so the same ids: app R with final ids (Java 'switch (id) { case R.id.x: }' needs constants).
"$AAPT" "${COMMON[@]}" -m -J "$GEN_FINAL"
APP_R_PATH="$(echo "$APP_PKG" | tr . /)/R.java"
cp "$GEN_FINAL/$APP_R_PATH" "$GEN/$APP_R_PATH"

# Robolectric 4.18.1 (binary resources mode) reads /com/android/tools/test_config.properties from the test class path;
# DefaultManifestFactory uses only these three keys.
CFG_DIR="$TARGET/test-classes/com/android/tools"
mkdir -p "$CFG_DIR"
cat > "$CFG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
echo "aapt: app=$APP_PKG libs=${#PKGS[@]} apk=$APK"
