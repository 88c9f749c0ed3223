#!/bin/sh
# Run by Maven (generate-sources) after it copied every AAR to target/aar: puts their classes in
# target/classes, and with aapt builds target/res.apk (app, Capacitor and AAR resources plus
# assets, read by Robolectric) and the libraries' R classes in target/r.
set -e
B=$PWD/target
C=node_modules/@capacitor/android/capacitor/src/main
[ -d $C ] || npm ci --no-audit --no-fund
S="-S src/main/res -S $C/res"
P=
mkdir -p $B/classes $B/r $B/assets
for a in $B/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && mkdir $d && (cd $d && jar xf $a)
  (cd $B/classes && jar xf $d/classes.jar)
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
  if [ -s $d/R.txt ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
# aapt 1 knows no <id name=".."/>, only <item type="id" name=".."/>.
grep -rl '<id name=' $B/aar | xargs -r sed -i 's/<id name=/<item type="id" name=/'
cp -r $C/assets/. src/main/assets/. $B/assets
# R goes to Capacitor's package, not to co.zalraria.app, whose R.java is committed.
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml $S \
  -A $B/assets -I /usr/share/android-framework-res/framework-res.apk -F $B/res.apk \
  -J $B/r --custom-package com.getcapacitor.android --extra-packages ${P#:}
