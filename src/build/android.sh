#!/usr/bin/env bash
# Android's build steps that Maven lacks: unpacks the AARs that the pom copied (classes to
# target/classes, Robolectric's own to target/test-classes), links every resource with Debian's
# aapt into target/resources.ap_ plus the R classes, and points Robolectric at the result.
# Argument: Capacitor's src/main folder in node_modules.
set -euo pipefail
cap=$1 t=$PWD/target
res=() pkgs=com.getcapacitor.android
for f in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  d=${f%.aar} out=$t/classes
  [[ $f == */aar-test/* ]] && out=$t/test-classes
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
  [ "$out" = "$t/classes" ] && [ -d "$d/res" ] || continue
  # Old aapt reads no <id name="x"/>, aapt2's short form.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/generated-sources/r" \
  --extra-packages "$pkgs"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=tech.ralrolia.terminal\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
