#!/bin/bash
# Maven has no AAR support: unpack the AARs and jars that it copied into target/aar, put their classes on the
# class path, and make R for the app and every library with Debian's aapt (its resources are API 29's).
set -e
cd "$(dirname "$0")/.."
t=target; x=$t/aar/x; mkdir -p $x $t/classes $t/test-classes $t/gen
for f in $t/aar/test/*.aar; do [ -f "$f" ] && unzip -qo "$f" classes.jar -d $x/t && unzip -qo $x/t/classes.jar -d $t/test-classes; done
[ -f $t/res.apk ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $t/res.apk)" ] && exit 0
res=() pkgs=()
for f in $t/aar/main/*; do
  case $f in *.jar) unzip -qo "$f" -d $t/classes; continue;; esac
  d=$x/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ]; then
    # aapt1 knows <id> only as <item type="id">, and not android:lStar (API 31)
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -A src/main/assets "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/res.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
