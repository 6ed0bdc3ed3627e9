#!/bin/bash
# The Android build steps Maven can't do; run by maven-antrun-plugin (pom.xml) with
#   APP_PACKAGE  the app's package; its R class is handwritten in src/main/java
# 1. fetch build/deps.txt (group:artifact:version:type, ":test" for test scope) with no transitive
#    resolution (the androidx POMs can't be resolved by Maven); unpack every jar and AAR
#    (classes.jar + libs/*.jar) into target/classes or target/test-classes
# 2. link app + AAR resources with aapt into target/resources.ap_ (what Robolectric loads)
# 3. compile the library R classes (androidx.core.R, ...) with ids matching that table
# 4. write com/android/tools/test_config.properties so Robolectric finds the resources
set -euo pipefail
shopt -s nullglob
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
DEPS=build/deps.txt
KEY="$(cksum < $DEPS) $(cksum < "$0")"   # redo everything when deps or this script change

if [ "$(cat $T/aar/.key 2>/dev/null)" != "$KEY" ]; then   # dependencies changed (or clean build)
  rm -rf $T/deps $T/aar $T/aapt $T/classes $T/test-classes $T/resources.ap_
  mkdir -p $T/fetch $T/aar $T/classes $T/test-classes
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v t s; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < $DEPS
    echo '</dependencies></project>'; } > $T/fetch/pom.xml
  mvn -q -B -f $T/fetch/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies \
    -DoutputDirectory=$T/deps -Dmdep.prependGroupId=true
  while IFS=: read -r g a v t s; do
    f=$T/deps/$g.$a-$v.$t; out=$T/classes
    [ "$s" = test ] && out=$T/test-classes
    if [ $t = aar ]; then
      d=$T/aar/$g.$a; unzip -qo $f -d $d
      for j in $d/classes.jar $d/libs/*.jar; do unzip -qo $j -d $out; done
    else unzip -qo $f -d $out; fi
  done < $DEPS
  # aapt 1 (Debian's, linking against the API 29 framework) can't take what newer tools emit:
  #  <id name="x"/> short form -> <item type="id" name="x"/>; android: attributes newer than API 29
  #  (e.g. android:lStar in androidx.core) -> dropped.
  aapt dump resources $FW | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' > $T/aar/fw-attrs.txt
  for x in $T/aar/*/res/*/*.xml; do
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' $x
    for a in $(grep -oE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' $x | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u); do
      grep -qx $a $T/aar/fw-attrs.txt && continue
      sed -i -e "/name=\"android:$a\"/d" -e "s/ android:$a=\"[^\"]*\"//g" $x
    done
  done
  echo "$KEY" > $T/aar/.key
fi

if [ -z "$(find $T/resources.ap_ -newer src/main/AndroidManifest.xml 2>/dev/null)" ] || \
   [ -n "$(find src/main/res -newer $T/resources.ap_ | head -1)" ]; then
  # Robolectric reads the manifest compiled into resources.ap_: give aapt the real one minus
  # android: attributes newer than API 29 (android:dataExtractionRules).
  rm -rf $T/aapt && mkdir -p $T/aapt/gen
  cp src/main/AndroidManifest.xml $T/aapt/AndroidManifest.xml
  for a in $(grep -o 'android:[A-Za-z0-9_]*=' src/main/AndroidManifest.xml | sed 's/android:\(.*\)=/\1/' | sort -u); do
    grep -qx $a $T/aar/fw-attrs.txt || sed -i "s/android:$a=\"[^\"]*\"//" $T/aapt/AndroidManifest.xml
  done
  res=(); pkgs=()
  for d in $T/aar/*/; do
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    if [ -d $d/res ]; then res+=(-S $d/res); fi
  done
  # -S order = priority: the app's res first; --auto-add-overlay lets the libraries add theirs.
  # res/values/public.xml pins the ids the handwritten R.java uses.
  aapt package -f -m --auto-add-overlay --non-constant-id -M $T/aapt/AndroidManifest.xml -I $FW \
    -S src/main/res "${res[@]}" -F $T/resources.ap_ -J $T/aapt/gen --extra-packages $(IFS=:; echo "${pkgs[*]}")
  rm $T/aapt/gen/${APP_PACKAGE//.//}/R.java   # keep the handwritten one
  javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/aapt/gen -name R.java)
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
