#!/bin/bash
# Build step run by pom.xml: makes R and the resource APK with Debian's aapt from src/main/res and each
# unpacked AAR's res/ and assets/, puts each AAR's classes on the class path and writes Robolectric's
# test config.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
args=(); pkgs=()
for f in $T/aar/*.aar; do
  a=${f%.aar}
  rm -rf $a && unzip -qo $f -d $a
  [ -f $a/classes.jar ] && unzip -qo $a/classes.jar -d $T/classes -x 'META-INF/*'
  [ -d $a/res ] && args+=(-S $a/res)
  [ -d $a/assets ] && args+=(-A $a/assets)
  [ -s $a/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=gov.zj.leadingfigure
END
