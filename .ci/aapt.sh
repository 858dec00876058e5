#!/bin/bash
# .ci/aapt.sh APP_PACKAGE  (run by the Maven build in the project dir, after dependency:copy-dependencies put the AARs in target/aar/{main,test})
# Unzips each AAR, puts its classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes),
# and makes R.java for the app and for every library package that has resources, plus target/resources.ap_.
set -e
pkg=$1; t=target; out=$t/generated-sources/r
unpack() { # $1 = main|test, $2 = classes dir
  for f in $t/aar/$1/*.aar; do
    d=$t/aar/$1/$(basename "$f" .aar); rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  done; true
}
mkdir -p $t/classes $t/test-classes; unpack main $t/classes; unpack test $t/test-classes
man=src/main/AndroidManifest.xml
res=(-S src/main/res); extra=()
for d in $t/aar/main/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M $man "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" --custom-package "$pkg" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F $t/resources.ap_
