#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, packages src/main/res with theirs through
# Debian's aapt (R for the app and every library package), and writes target/aar.properties
# (the AARs' jars as class paths) and Robolectric's test_config.properties.
set -euo pipefail
shopt -s nullglob
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/aar"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=(-S "$base/src/main/res")
packages=()
main_jars=()
test_jars=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  jars=("$dir/classes.jar" "$dir"/libs/*.jar)
  case "$name" in
    androidx.test*) test_jars+=("${jars[@]}") ;;
    *) main_jars+=("${jars[@]}") ;;
  esac
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk" \
  --extra-packages "$extra"

join() { local IFS=$1; shift; echo "$*"; }
{
  echo "aar.main.jars=$(join : "${main_jars[@]}")"
  echo "aar.test.jars=$(join : "${test_jars[@]}")"
  echo "aar.main.jars.csv=$(join , "${main_jars[@]}")"
  echo "aar.test.jars.csv=$(join , "${test_jars[@]}")"
} > "$target/aar.properties"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.zalterex.simpleGallery
PROPS
