#!/bin/bash
# Unpacks the AARs that Maven copied (<build dir>/aars, the first argument, default target), puts their classes on the class paths and runs
# Debian's aapt over the app's res and theirs: R sources in target/generated-sources/r and the
# resource package target/resources.ap_ that Robolectric reads (src/test/resources/.../test_config.properties).
set -e
cd "$(dirname "$0")/.."
T="${1:-target}"
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res_dirs=()
packages="com.S2i.s2i:com.selvara.s2iuvc"
for kind in main test; do
  for aar in $T/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # aapt v1 refuses <id name=.../> inside values and android: attributes re-declared with a format.
      if [ -d "$dir/res/values" ]; then
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
        sed -i -E -e 's#(<attr name="android:[A-Za-z_]+") format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[A-Za-z_]+")#<attr \1#g' "$dir"/res/values/*.xml
      fi
      touch "$dir/.done"
    fi
    if [ ! -e "$out/.aar-$name" ]; then
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
      done
      touch "$out/.aar-$name"
    fi
    if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_dirs+=(-S "$dir/res")
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      packages="$packages:$pkg"
    fi
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_dirs[@]}" "${assets[@]}" --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/resources.ap_
