#!/usr/bin/env bash
# Android build steps that Maven lacks, without the Android Gradle plugin or SDK.
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin copied
# the AARs to target/aar/<scope>/; $1 = java.home of Maven's JDK.
#  1. unpack each AAR; its classes.jar (+ libs/*.jar) go into target/classes
#     (compile/runtime scope) or target/test-classes (test scope)
#  2. Debian's aapt (framework-res of API 29) links src/main/res + every main AAR's res
#     into target/resources.ap_ and writes R.java for the app and for every AAR package
#  3. javac the R classes into target/classes
#  4. write Robolectric's com/android/tools/test_config.properties into target/test-classes
set -euo pipefail
JDK=${1:-${JAVA_HOME:-}}
JAVAC=javac JAR=jar
if [ -n "$JDK" ] && [ -x "$JDK/bin/javac" ]; then JAVAC="$JDK/bin/javac" JAR="$JDK/bin/jar"; fi
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt.sh: needs 'apt-get install aapt android-framework-res' (.ci/setup.sh installs them)" >&2; exit 1
fi

rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

# unzip is ~10x faster than one `jar xf` JVM per archive; jar is the fallback
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi; }
unpack_classes() { # aar-dir dest
  local f
  for f in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$f" ]; then x "$f" "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

res_dirs=()
pkgs=()
for scope in compile runtime test; do
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d="$T/aar-x/$scope/$(basename "$aar" .aar)"
    mkdir -p "$d"
    x "$aar" "$d"
    if [ "$scope" = test ]; then unpack_classes "$d" "$T/test-classes"; continue; fi
    unpack_classes "$d" "$T/classes"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_dirs+=("$d/res"); fi
  done
done

# aapt v1 does not know aapt2's <id name="x"/> shorthand (savedstate, lifecycle, activity use it)
grep -rl '<id name=' "${res_dirs[@]}" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
# android:lStar (API 31) is unknown to framework-res of API 29: drop it from androidx.core's
# ColorStateListItem styleable...
grep -rl 'name="android:lStar"' "${res_dirs[@]}" | xargs -r sed -i -E '/<(item|attr) name="android:lStar"/d' || true

S=(-S src/main/res)
for r in "${res_dirs[@]}"; do S+=(-S "$r"); done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${S[@]}" -I "$FRAMEWORK" \
  --min-sdk-version 26 --target-sdk-version 34 \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# The app's own R.java is committed with fixed ids (res/values/public.xml pins them in the
# packaged resources): drop aapt's copy so that only one com.draradex.companion.R is compiled
rm -f "$T/generated-sources/aapt/com/draradex/companion/R.java"

# ...and give back the R field androidx.core reads for it (ColorStateListInflaterCompat),
# aliased to core's own lStar attr, which it reads as the fallback anyway
find "$T/generated-sources/aapt" -name R.java -exec sed -i -E \
  's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
"$JAVAC" -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/aapt" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
echo "aapt.sh: ${#res_dirs[@]} AAR res dirs, ${#pkgs[@]} R packages -> $T/resources.ap_"
