#!/usr/bin/env bash
# Lays the Android libraries that Ivy fetched (target/libs) into target/classes, then runs Debian's aapt on the
# app's manifest and resources with the libraries' resources: R for the app and each library (compiled into
# target/classes) and the resource apk that Robolectric reads (target/app.ap_, named in test_config.properties).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
libs=$t/libs classes=$t/classes aars=$t/aars
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes"

stamp=$(ls -l "$libs" | md5sum | cut -c1-32)
if [ "$(cat "$t/libs.stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$aars"; mkdir -p "$aars"
  for f in "$libs"/*; do
    case "$f" in
      *.jar) unzip -qo "$f" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/*.EC' '*module-info.class' ;;
      *.aar)
        d=$aars/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/*.EC' '*module-info.class'
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/*.EC' '*module-info.class'; done
        if [ -d "$d/res" ]; then
          # aapt2 writes <id name="x"/>; Android 10's aapt reads only <item type="id">. android:lStar is API 31.
          find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
        fi ;;
    esac
  done
  echo "$stamp" > "$t/libs.stamp"; rm -f "$t/res.stamp"
fi

res=(-S "$root/src/main/res") pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
rstamp=$( (echo "$stamp"; find "$root/src/main/res" "$root/src/main/assets" "$root/src/main/AndroidManifest.xml" -type f 2>/dev/null | sort | xargs cat) | md5sum | cut -c1-32)
if [ "$(cat "$t/res.stamp" 2>/dev/null)" != "$rstamp" ]; then
  gen=$t/generated-sources/r; rm -rf "$gen"; mkdir -p "$gen" "$root/src/main/assets"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$root/src/main/assets" -I "$framework" -J "$gen" -F "$t/app.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  find "$gen" -name R.java > "$t/r-sources.txt"
  javac -nowarn -d "$classes" @"$t/r-sources.txt"
  mkdir -p "$classes/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.welrerex\n' \
    "$root/src/main/AndroidManifest.xml" "$t/app.ap_" > "$classes/com/android/tools/test_config.properties"
  echo "$rstamp" > "$t/res.stamp"
fi
