#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class path, links src/main/res with aapt (R for ble.tools,
# sylario.widget and the AARs) and builds the native library stand-in of stubs/native.
# Called by Maven in the initialize phase: android-prepare.sh <target dir> <framework-res.apk> <java.home>
set -euo pipefail
target=$1; framework=$2; javahome=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r" "$target/native"

res_args=(-S "$base/src/main/res")
packages=sylario.widget
unpack() { # aar file, classes dir
  local name dir
  name=$(basename "$1" .aar); dir=$target/aar/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 wants <item type="id"> where some AARs write <id>
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  fi
}
for aar in "$target"/aar-deps/main/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar); dir=$target/aar/$name
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
for aar in "$target"/aar-deps/test/*.aar; do
  [ -f "$target/aar-deps/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -F "$target/app.ap_" \
  "${res_args[@]}" -I "$framework" -M "$base/src/main/AndroidManifest.xml" --extra-packages "$packages"

gcc -shared -fPIC -O2 -Wall -I"$javahome/include" -I"$javahome/include/linux" \
  -o "$target/native/libIncoBLE.so" "$base"/stubs/native/*.c
