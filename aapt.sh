#!/bin/bash
# Called by pom.xml with the AARs' paths: unpacks their classes into target/classes, links the
# app's and their resources with Debian's aapt into target/app.apk (read by Robolectric) and
# writes the libraries' R classes to target/gen. The committed R.java stays the app's R.
set -e
mkdir -p target; cd target; rm -rf aar gen; mkdir -p aar gen classes
for a in ${1//:/ }; do
  d=aar/$(basename $a .aar); unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $d/res ] || continue
  res+=" -S $d/res"
  find $d/res -path '*/values*' -type f -exec sed -i 's/<id name=/<item type="id" name=/' {} +
done
m=../src/main
aapt package -f -m --auto-add-overlay --non-constant-id -M $m/AndroidManifest.xml -S $m/res $res -A $m/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen --extra-packages ${pkgs#:}
rm gen/com/valvino/usermhome/R.java
