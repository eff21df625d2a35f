#!/usr/bin/env bash
# Maven generate-sources step (exec-maven-plugin), run after maven-dependency-plugin copied the
# AARs to target/aar/{main,test}.   Usage: android-resources.sh BASEDIR TARGETDIR
#  1. unpacks each AAR; classes.jar (+ libs/*.jar) goes into target/classes (main AARs) or
#     target/test-classes (test AARs): Maven always has those two on the class path;
#  2. aapt (Debian, v1) compiles app + library resources into target/robolectric/resources.ap_
#     and writes R.java for every library package; the app keeps its hand-written R.java, whose
#     ids res/values/public.xml pins (checked below against aapt's output);
#  3. writes Robolectric's manifest + com/android/tools/test_config.properties.
set -euo pipefail
BASE=$1 T=$2
FW=/usr/share/android-framework-res/framework-res.apk   # apt-get install aapt android-framework-res
MANIFEST=$BASE/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(pkg_of "$MANIFEST") APP_DIR=$(pkg_of "$MANIFEST" | tr . /)
R=$T/robolectric; mkdir -p "$R"

res_args=(-S "$BASE/src/main/res") main_pkgs=() test_pkgs=()
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T/aar/$kind"/*.aar; do
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      # aapt v1 does not know aapt2's <id name=".."/> shorthand
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
    if [ "$kind" = main ]; then main_pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
    else test_pkgs+=("$(pkg_of "$d/AndroidManifest.xml")"); fi
  done
done

# Manifest for aapt/Robolectric (Robolectric reads the binary one inside resources.ap_): the app's plus the
# <application> children of the test AARs (ui-test-manifest's ComponentActivity for createComposeRule()).
{ sed '/<\/application>/,$d' "$MANIFEST"
  for d in "$T"/aar/test/*/; do
    awk '/<\/application>/ { f = 0 } f { print } /<application[^\/]*>[ \t]*$/ { f = 1 }' "$d/AndroidManifest.xml"
  done
  sed -n '/<\/application>/,$p' "$MANIFEST"; } > "$R/AndroidManifest.xml"
# framework-res.apk is API 29; androidx.core uses android:lStar (API 31). A one-attr extra include
# (package "android", id 0x01) declares it at its real id (android.R.attr.lStar in android-all).
mkdir -p "$R/stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$R/stub/AndroidManifest.xml"
cat > "$R/stub/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$R/stub/AndroidManifest.xml" -S "$R/stub/res" -F "$R/android-stub.apk"

gen=$T/generated-sources/aapt gen_test=$T/generated-test-sources/aapt
rm -rf "$gen" "$gen_test"; mkdir -p "$gen" "$gen_test"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 26 --target-sdk-version 35 \
  -M "$R/AndroidManifest.xml" -I "$FW" -I "$R/android-stub.apk" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${main_pkgs[*]}:${test_pkgs[*]}")" \
  -J "$gen" -F "$R/resources.ap_" \
  2> >(grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' >&2)

# every id in the hand-written R.java that aapt assigns must equal aapt's (entries that nothing
# uses have no resource); then drop aapt's app R.java
ids() { awk '/ class [A-Za-z_]+/ { for (i = 1; i < NF; i++) if ($i == "class") c = $(i+1) }
  { s = $0; while (match(s, /int [A-Za-z_0-9]+ *= *0x[0-9a-fA-F]+/)) {
      f = substr(s, RSTART + 4, RLENGTH - 4); gsub(/ /, "", f); split(f, kv, "=")
      print c "." kv[1] "=" tolower(kv[2]); s = substr(s, RSTART + RLENGTH) } }' "$1" | sort; }
bad=$(awk -F= 'NR == FNR { a[$1] = $2; next } ($1 in a) && a[$1] != $2' \
  <(ids "$gen/$APP_DIR/R.java") <(ids "$BASE/src/main/java/$APP_DIR/R.java"))
if [ -n "$bad" ]; then
  echo "R.java ids not assigned by aapt (pin them in res/values/public.xml):" >&2; echo "$bad" >&2; exit 1
fi
rm -f "$gen/$APP_DIR/R.java"
# R classes of test-only libraries belong to the test sources
for p in "${test_pkgs[@]}"; do
  f=$gen/${p//.//}/R.java
  if [ -f "$f" ]; then mkdir -p "$gen_test/${p//.//}"; mv "$f" "$gen_test/${p//.//}/"; fi
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$R/AndroidManifest.xml
android_resource_apk=$R/resources.ap_
android_custom_package=$APP_PKG
EOF
