#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, compiles the resources with Debian's aapt 1
# into target/app.ap_ together with the library R classes, checks that aapt keeps every id of the
# committed R.java, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/aapt

# 1. AARs: classes into target/classes (test-only AARs into target/test-classes), res/ aside.
if [ ! -f $T/aar-res/.done ] || [ pom.xml -nt $T/aar-res/.done ] || [ build/android.sh -nt $T/aar-res/.done ]; then
  rm -rf $T/aar-res && mkdir -p $T/aar-res
  for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$T/classes
    [ -f "$T/aar/main/$name.aar" ] || dest=$T/test-classes
    tmp=$T/aar-tmp/$name
    rm -rf "$tmp" && mkdir -p "$tmp" && unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qq -o "$jar" -x "META-INF/*" -d "$dest" || [ $? -eq 11 ]; }
      # Kotlin finds top-level functions through META-INF/*.kotlin_module.
      [ -f "$jar" ] && { unzip -qq -o "$jar" "META-INF/*.kotlin_module" -d "$dest" 2>/dev/null || true; }
    done
    if [ "$dest" = $T/classes ] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
      cp -r "$tmp/res" "$T/aar-res/$name"
      # aapt2 writes <id name="x"/>; aapt 1 wants <item type="id" name="x"/>.
      find "$T/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      if [ -s "$tmp/R.txt" ]; then
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$T/aar-res/$name.package"
      fi
    fi
  done
  rm -rf $T/aar-tmp
  touch $T/aar-res/.done
fi

# 2. android:lStar (API 31), named by androidx.core's res, is unknown to the API 29 framework-res.
if [ ! -f $T/lstar/lstar.apk ]; then
  mkdir -p $T/lstar/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
  cat > $T/lstar/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk
fi

# 3. One resource package for the app and every library; R classes of the libraries.
res_dirs=()
for d in $T/aar-res/*/; do res_dirs+=(-S "$d"); done
packages=$(cat $T/aar-res/*.package | sort -u | paste -sd: -)
rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I $FRAMEWORK -I $T/lstar/lstar.apk -S src/main/res "${res_dirs[@]}" \
  -F $T/app.ap_ -J $T/generated-sources/aapt --extra-packages "$packages" 2>&1 \
  | grep -v -e "ResTable_typeSpec entry count inconsistent" -e "is beyond type entryCount" || true
[ -f $T/app.ap_ ] || { echo "aapt failed" >&2; exit 1; }

# 4. The committed R.java stays: every id in it must be the one aapt gave.
generated=$T/generated-sources/aapt/pl/veldatro/coffeeradar/R.java
extract() { awk '/static final class/ { t = $5 } /static int/ { gsub(/[ ;]/, ""); sub(/publicstaticint/, ""); print t "." $0 }' "$1" | sort; }
missing=$(comm -23 <(extract src/main/java/pl/veldatro/przystanek/R.java) <(extract $generated))
[ -z "$missing" ] || { echo "R.java ids differ from aapt's: $missing" >&2; exit 1; }
rm -rf $T/generated-sources/aapt/pl/veldatro/coffeeradar

# 5. Robolectric finds the manifest and resources through this file.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=pl.veldatro.przystanek
PROPS

