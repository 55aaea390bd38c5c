#!/usr/bin/env bash
# Runs in generate-sources (see pom.xml) with the build directory as its argument; needs unzip and, for R, Debian's aapt + android-framework-res.
# 1. Every AAR that maven-dependency-plugin copied to target/android/{main,test} is unpacked once;
#    its classes (classes.jar, libs/*.jar) go to target/classes (test AARs: target/test-classes).
# 2. aapt links src/main/res with every AAR's res/ into target/android/resources.ap_ (for Robolectric)
#    and writes the R classes of every library package to $T/generated-sources/r. The app's own
#    R.java is the committed one (its ids are pinned by src/main/res/values/public.xml).
set -euo pipefail
T=${1:-target}
A=$T/android
mkdir -p $T/classes $T/test-classes
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$A/$scope"/*.aar; do
    x="$A/x/$(basename "$aar" .aar)"
    if [ -f "$x/.done" ]; then continue; fi
    rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
    # aapt (v1) lacks aapt2's <id/> shorthand and Debian's framework-res (API 29) lacks android:lStar
    if [ -d "$x/res" ]; then
      { grep -rlZ -e "<id name=" -e "android:lStar" "$x/res" || true; } | xargs -0r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d'
    fi
    touch "$x/.done"
  done
done
# 3. The native tun2socks stand-in (stubs/native) for hev.htproxy.TProxyService's System.loadLibrary
if ls stubs/native/*.c >/dev/null 2>&1; then
  J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$T/native"
  gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" stubs/native/*.c -o "$T/native/libhev-socks5-tunnel.so"
fi
if [ ! -f src/main/AndroidManifest.xml ] || ! command -v aapt >/dev/null; then echo "android-prep: no manifest or no aapt: R classes not generated"; exit 0; fi
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A"/x/*/AndroidManifest.xml | sort -u | paste -sd:)
res=(); for r in "$A"/x/*/res; do res+=(-S "$r"); done
# Robolectric (binary resources): the linked apk plus a "merged" manifest. The only merge done is
# ui-test-manifest's ComponentActivity, which createComposeRule/ActivityScenario need.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M "$A/AndroidManifest.xml" -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $T/generated-sources/r -F "$A/resources.ap_"
rm -f $T/generated-sources/r/ru/zendevia/app/R.java
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.zendevia.app\n' \
  "$(cd "$A" && pwd)/AndroidManifest.xml" "$(cd "$A" && pwd)/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
