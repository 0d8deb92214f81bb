#!/bin/bash
# Does for Maven what Android's Gradle plugin would: fetches the libraries of android-libs.txt as they
# stand (no transitive resolution), puts their classes on the class path (target/classes), links the
# app's, Capacitor's and the libraries' resources with Debian's aapt, and merges the assets.
set -e
cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/libs target/classes/com/android/tools target/gen target/assets
cd target/libs
{ echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>'
  sed -E '/^#/d; s|(.*):(.*):(.*):(.*)|<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>|' ../../android-libs.txt
  echo '</dependencies></project>'; } > pom.xml
mvn -q -B dependency:copy-dependencies -DoutputDirectory=.
for f in *.aar; do rm -rf ${f%.aar}; unzip -qo $f -d ${f%.aar}; unzip -qo ${f%.aar}/classes.jar -d ../classes; done
for f in *.jar; do unzip -qo $f -d ../classes; done
rm -rf ../classes/META-INF ../classes/module-info.class
# aapt v1 knows neither the short <id/> form nor API 31's android:lStar (left out of core's styleable;
# its index is the lStar attribute's, below).
sed -i -E 's/<id name=/<item type="id" name=/g; s|<attr name="android:lStar"/>||' */res/values/values.xml
cp -r ../../src/main/assets/. $cap/assets/. ../assets/
aapt package -f --auto-add-overlay -M ../../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../../src/main/res -S $cap/res $(ls -d */res | sed 's/^/-S /') -A ../assets -m -J ../gen -F ../res.apk --custom-package com.getcapacitor.android \
  --extra-packages $(sed -nE 's/.*package="([^"]*)".*/\1/p' */AndroidManifest.xml | paste -sd:)
sed -i -E 's/(.*int ColorStateListItem_)lStar( = .*)/&\n\1android_lStar\2/' $(find ../gen -name R.java)
cd ../..
echo "android_resource_apk=$PWD/target/res.apk" > target/classes/com/android/tools/test_config.properties
