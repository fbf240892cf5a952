#!/bin/sh
# Plain-Maven Android glue, run by exec-maven-plugin in generate-sources (after dependency:copy-dependencies).
# usage: sh aapt.sh <java.home>
#  - unzips every AAR in target/aar/<scope>/ ; classes.jar (+ libs/*.jar) go to target/classes
#    (test-scoped AARs, e.g. androidx.test:monitor, to target/test-classes)
#  - aapt (v1, Debian) compiles src/main/res + every AAR's res/ into target/resources.ap_ and
#    writes R.java for the app package and every AAR package into target/generated-sources/r
#  - writes Robolectric's com/android/tools/test_config.properties
set -eu
JAR="$1/bin/jar"
T="$PWD/target"
GEN="$T/generated-sources/r"
APK="$T/resources.ap_"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$GEN"
mkdir -p "$T/aar-x" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
RES="" PKGS="jp.gartenia.android.lib_mypermission"
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d="$T/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$d" && (cd "$d" && "$JAR" xf "$aar")
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && "$JAR" xf "$j")
  done
  if [ "$scope" != test ]; then
    if [ -d "$d/res" ]; then
      RES="$RES -S $d/res"
      # aapt v1 does not know the aapt2 shorthand <id name="x"/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
    fi
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PKGS="$PKGS${PKGS:+:}$p"
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I "$FRAMEWORK" -J "$GEN" -F "$APK" --extra-packages "$PKGS"
APP_PKG=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
