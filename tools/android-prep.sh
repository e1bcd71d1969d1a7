#!/usr/bin/env bash
# Puts the classes of AAR dependencies on the class path and builds Android resources for Robolectric.
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# to target/aar/main (compile/runtime scope) and target/aar/all (all scopes, test included).
# usage: android-prep.sh BASEDIR TARGETDIR FRAMEWORK_RES(-I input for aapt)
set -euo pipefail
base=$1; target=$2; framework=$3
aar=$target/aar; ex=$aar/x
mkdir -p "$aar/classes-main" "$target/test-classes/com/android/tools" "$target/android"

# 1. unpack each AAR once; classes.jar (+ libs/*.jar) of main AARs into target/aar/classes-main,
#    of test-only AARs straight into target/test-classes
for f in "$aar"/all/*.aar; do
  [ -f "$f" ] || continue
  n=$(basename "$f" .aar); d=$ex/$n
  out=$target/test-classes; [ -f "$aar/main/$n.aar" ] && out=$aar/classes-main
  if [ ! -f "$d/.done" ] || [ ! -f "$out/.aar-$n" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    rm -rf "$out/module-info.class" "$out/META-INF/versions" "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA
    # aapt (v1) does not know the <id name=".."/> shorthand that newer AARs use in values*.xml
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # Debian's framework-res.apk (API 29) has no android:lStar (API 31): drop its uses from library resources
    [ -d "$d/res" ] && grep -rl 'android:lStar' "$d/res" | xargs -r sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g; s#[[:space:]]android:lStar="[^"]*"##g' || true 
    touch "$d/.done" "$out/.aar-$n"
  fi
done

# 2. target/classes = AAR classes only (hard links), so that no class of an earlier build of the app
#    is seen by kapt (Hilt would skip its component for a root it finds already processed)
rm -rf "$target/classes"; cp -al "$aar/classes-main" "$target/classes"

# 3. aapt: merged resources of the app and all AARs -> R.java for the app and each library package
#    (same ids everywhere) + a binary resources apk for Robolectric
pkgs=(); resargs=(-S "$base/src/main/res")
for d in "$ex"/*/; do
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${resargs[@]}" -A "$base/src/main/assets" -I "$framework" \
  --extra-packages "$extra" -J "$gen" -F "$target/android/resources.ap_"
find "$gen" -name R.java > "$target/android/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$target/android/r-sources.txt"

# 4. tell Robolectric where the resources and the manifest are
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/android/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
PROPS
echo "android-prep: $(wc -l < "$target/android/r-sources.txt") R classes, $(( ${#resargs[@]} / 2 )) res dirs"
