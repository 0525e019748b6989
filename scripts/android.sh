#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR's classes into target/classes
# (test-only AARs into target/test-classes), links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_ plus the libraries' R classes, tells Robolectric where
# they are, and makes the TLS certificate that the HTTPS stand-in (stubs/servers) serves.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/aar/res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/x/$name"
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out="$T/test-classes"; [ -f "$T/aar/main/$name.aar" ] && out="$T/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  # Only the app's own libraries bring resources; their R classes are needed at run time.
  if [ "$out" = "$T/classes" ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    copy="$T/aar/res/$name"
    mkdir -p "$copy" && cp -r "$dir/res/." "$copy/"
    # aapt 10 rejects <id name=".."/> and android:lStar (API 31): fix them on the copy.
    find "$copy" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\s*\/>/d' -e 's| android:lStar="[^"]*"||g' {} +
    res+=(-S "$copy")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# The committed R.java is the app's one R class; its ids are fixed by res/values/public.xml.
rm -f "$T/generated-sources/r/com/elrevia/tv/R.java"
# core's code reads the styleable index aapt 10 cannot name.
core="$T/generated-sources/r/androidx/core/R.java"
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
  sed -i 's|^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=.*|&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;|' "$core"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.elrevia.tv
PROPS
if [ ! -f "$T/stub-tls.p12" ]; then
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext SAN=dns:localhost,dns:live.media.example,dns:vod-platform.example,dns:lumora.example \
    -storetype PKCS12 -keystore "$T/stub-tls.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
