#!/usr/bin/env bash
# Fetches what Maven can't put on a class path by itself, before `mvn` runs:
#  - React Native 0.59.10 from the npm registry: its package holds a Maven repository (target/rn-repo);
#  - the classes of every AAR the pom names (and their AAR dependencies), merged into one jar,
#    target/aars/classes.jar, which the pom's `aar-classes` profile puts on the class path;
#  - each AAR's resources and package, which build/aapt.sh links into the R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -d target/rn-repo/com/facebook/react/react-native/0.59.10 ]; then
  rm -rf target/rn && mkdir -p target/rn target/rn-repo
  (cd target/rn && npm pack --silent react-native@0.59.10 >/dev/null && tar xzf react-native-0.59.10.tgz package/android)
  cp -r target/rn/package/android/. target/rn-repo/ && rm -rf target/rn
fi
if [ ! -f target/aars/classes.jar ] || [ pom.xml -nt target/aars/classes.jar ]; then
  rm -rf target/aars && mkdir -p target/aars/files
  mvn -q -B -P '!aar-classes' dependency:copy-dependencies -DincludeTypes=aar \
      -DoutputDirectory=target/aars/files -Dmdep.prependGroupId=true
  mkdir -p target/aars/merged target/aars/res
  : > target/aars/packages.txt
  for aar in target/aars/files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aars/x/$name
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d target/aars/merged; fi
    for lib in "$dir"/libs/*.jar; do
      if [ -f "$lib" ]; then unzip -q -o "$lib" -d target/aars/merged; fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then echo "$dir/res" >> target/aars/res.txt; fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> target/aars/packages.txt
    fi
  done
  rm -rf target/aars/merged/META-INF && (cd target/aars/merged && jar cf ../classes.jar .)
fi
