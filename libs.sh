#!/usr/bin/env bash
# The library step: fetches the pinned AndroidX artifacts, each without its dependencies (their POMs
# don't resolve in Maven), puts their classes and R classes into libs/androidx.jar and links their
# resources with Debian's aapt into libs/res.apk, the resource package Robolectric loads.
set -e
cd "$(dirname "$0")"
[ -f libs/androidx.jar ] && exit 0
command -v aapt >/dev/null || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
rm -rf libs && mkdir -p libs/classes libs/gen libs/aar
deps=
for a in \
  androidx.activity:activity:1.9.3:aar androidx.activity:activity-compose:1.9.3:aar \
  androidx.annotation:annotation-experimental:1.5.0:aar androidx.annotation:annotation-jvm:1.9.1:jar \
  androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0:aar \
  androidx.autofill:autofill:1.0.0:aar androidx.collection:collection-jvm:1.5.0:jar \
  androidx.compose.animation:animation-android:1.7.6:aar androidx.compose.animation:animation-core-android:1.7.6:aar \
  androidx.compose.foundation:foundation-android:1.7.6:aar androidx.compose.foundation:foundation-layout-android:1.7.6:aar \
  androidx.compose.material:material-icons-core-android:1.7.6:aar \
  androidx.compose.material:material-icons-extended-android:1.7.6:aar \
  androidx.compose.material:material-ripple-android:1.7.6:aar androidx.compose.material3:material3-android:1.3.1:aar \
  androidx.compose.runtime:runtime-android:1.7.6:aar androidx.compose.runtime:runtime-saveable-android:1.7.6:aar \
  androidx.compose.ui:ui-android:1.7.6:aar androidx.compose.ui:ui-geometry-android:1.7.6:aar \
  androidx.compose.ui:ui-graphics-android:1.7.6:aar androidx.compose.ui:ui-text-android:1.7.6:aar \
  androidx.compose.ui:ui-unit-android:1.7.6:aar androidx.compose.ui:ui-util-android:1.7.6:aar \
  androidx.concurrent:concurrent-futures:1.1.0:jar androidx.core:core:1.13.1:aar androidx.core:core-ktx:1.13.0:aar \
  androidx.customview:customview-poolingcontainer:1.0.0:aar androidx.emoji2:emoji2:1.3.0:aar \
  androidx.graphics:graphics-path:1.0.1:aar androidx.interpolator:interpolator:1.0.0:aar \
  androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar androidx.lifecycle:lifecycle-livedata-core:2.8.7:aar \
  androidx.lifecycle:lifecycle-process:2.8.7:aar androidx.lifecycle:lifecycle-runtime-android:2.8.7:aar \
  androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7:aar androidx.lifecycle:lifecycle-viewmodel-android:2.8.7:aar \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7:aar androidx.profileinstaller:profileinstaller:1.3.1:aar \
  androidx.room:room-common-jvm:2.8.4:jar androidx.room:room-runtime-android:2.8.4:aar \
  androidx.savedstate:savedstate:1.2.1:aar androidx.savedstate:savedstate-ktx:1.2.1:aar \
  androidx.sqlite:sqlite-android:2.6.2:aar androidx.sqlite:sqlite-framework-android:2.6.2:aar \
  androidx.startup:startup-runtime:1.1.1:aar androidx.tracing:tracing:1.1.0:aar \
  androidx.versionedparcelable:versionedparcelable:1.1.1:aar com.google.guava:listenablefuture:1.0:jar \
  org.jetbrains:annotations:23.0.0:jar org.jetbrains.kotlinx:atomicfu-jvm:0.17.0:jar \
  org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1:jar org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.8.1:jar \
  org.jspecify:jspecify:1.0.0:jar \
  androidx.compose.ui:ui-test-android:1.7.6:aar androidx.compose.ui:ui-test-junit4-android:1.7.6:aar \
  androidx.test:core:1.7.0:aar androidx.test:monitor:1.8.0:aar androidx.test:runner:1.7.0:aar \
  androidx.test.espresso:espresso-core:3.7.0:aar androidx.test.espresso:espresso-idling-resource:3.7.0:aar \
  androidx.test.ext:junit:1.3.0:aar androidx.test.services:storage:1.6.0:aar org.hamcrest:hamcrest-library:1.3:jar \
  javax.inject:javax.inject:1:jar org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.8.1:jar
do
  IFS=: read -r g n v t <<<"$a"
  deps+="<dependency><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>$t</type>"
  deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>" >libs/pom.xml
mvn -q -f libs/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -DoutputDirectory=dl
res=() pkgs=
for f in libs/dl/*.jar; do unzip -qo "$f" -d libs/classes; done
for f in libs/dl/*.aar; do
  d=libs/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d libs/classes
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
# Debian's aapt reads no <id name="x"/> and its framework (API 29) lacks android:lStar.
find libs/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J libs/gen -F libs/res.apk
javac -nowarn -d libs/classes $(find libs/gen -name R.java)
jar cf libs/androidx.jar -C libs/classes .
