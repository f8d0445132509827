#!/bin/bash
# Run by Maven (pom.xml) before javac: unpacks each AAR's classes into target/classes, links the
# app's, Capacitor's and the AARs' resources with Debian's aapt into target/res.apk, makes the R
# classes that Capacitor and androidx use, and points Robolectric at the manifest, assets and apk.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes $T/r $T/test-classes/com/android/tools
S="-S src/main/res -S $CAP/res"
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
  if [ -d $d/res/values ]; then sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' $d/res/values/*.xml; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -A $CAP/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/res.apk \
  --custom-package com.getcapacitor.android --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$CAP/assets
android_resource_apk=$PWD/$T/res.apk
P
