#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes beside the app's (main AARs into
# target/classes, test-only ones into target/test-classes) and runs Debian's aapt over the app's and
# the AARs' resources: R sources for the app and the support libraries, and the resources .ap_.
set -eu
base=$1; target=$2; framework=$3
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() { # $1: folder of .aar files  $2: class output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$2"
    fi
  done
}
unpack "$aars/main" "$target/classes"
for aar in "$aars"/test/*.aar; do
  [ -e "$aars/main/$(basename "$aar")" ] && rm -f "$aar"
done
unpack "$aars/test" "$target/test-classes"
res=()
for dir in "$aars"/main/*/res; do [ -d "$dir" ] && res+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
