#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar/{main,test}/ into
#     target/aars/{main,test}/NAME/, and unpacks its classes.jar (and libs/*.jar) into
#     target/aar-classes/{main,test}/; the pom declares those folders as resource folders, so
#     they land in target/classes and target/test-classes before javac runs.
#  2. runs Debian's aapt over the app's res/ plus every AAR's res/ (overlays), linked against
#     Debian's framework-res.apk, writing R.java for the app package and for every AAR package
#     that has resources (--extra-packages), and the resource APK that Robolectric loads.
# Usage: android-res.sh MANIFEST APP_RES_DIR BUILD_DIR RESOURCE_APK [APP_PACKAGES]
#   APP_PACKAGES: ':'-separated code packages of the app that read their own R (the games)
set -euo pipefail
manifest=$1 app_res=$2 build=$3 apk=$4 app_packages=${5:-}
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

jar=${JAVA_HOME:+$JAVA_HOME/bin/}jar

if ! command -v "$aapt" >/dev/null 2>&1 || [ ! -f "$framework" ]; then
  # a fresh machine: install Debian's packages (tools/setup.sh runs apt-get update + install)
  bash "$(dirname "$0")/setup.sh" >&2 || true
fi
if ! command -v "$aapt" >/dev/null 2>&1 || [ ! -f "$framework" ]; then
  echo "android-res.sh: needs Debian's aapt and $framework:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res   (tools/setup.sh)" >&2
  exit 1
fi

# --- 1. AAR classes -------------------------------------------------------------------------
for scope in main test; do
  out=$build/aar-classes/$scope
  rm -rf "$out" "$build/aars/$scope"; mkdir -p "$out"
  for aar in "$build"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    dir=$build/aars/$scope/$(basename "$aar" .aar)/
    mkdir -p "$dir" && (cd "$dir" && "$jar" xf "$aar")
    for lib in "$dir"classes.jar "$dir"libs/*.jar; do
      [ -f "$lib" ] || continue
      (cd "$out" && "$jar" xf "$lib")
    done
  done
  rm -rf "$out/META-INF"
  # many AARs store 1970-01-01 timestamps; maven-resources-plugin silently skips such files
  find "$out" -type f -exec touch {} +
done

# --- 2. make AAR values readable by aapt 1 -------------------------------------------------
# AARs are built for aapt2, which accepts two forms aapt 1 rejects:
#   <id name="x"/>                            -> <item type="id" name="x"/>
#   <attr format="dimension" name="android:y"/> inside a declare-styleable -> <attr name="android:y"/>
find "$build"/aars/main -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'

# --- 3. aapt --------------------------------------------------------------------------------
res_args=(-S "$app_res")
packages=()
[ -n "$app_packages" ] && IFS=: read -r -a packages <<< "$app_packages"
for dir in "$build"/aars/main/*/; do
  [ -d "$dir" ] || continue
  [ -d "${dir}res" ] && res_args+=(-S "${dir}res")
  # R.txt lists what the library's code may read through its own R class (old AARs also list
  # their dependencies' resources), so every AAR with a non-empty R.txt gets an R class
  if [ -s "${dir}R.txt" ]; then
    pkg=$(tr '\n' ' ' < "${dir}AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

gen=$build/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
extra=$(IFS=:; echo "${packages[*]}")
app_dir=$(dirname "$manifest")
asset_args=()
[ -d "$app_dir/assets" ] && asset_args=(-A "$app_dir/assets")

set -x
"$aapt" package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  -J "$gen" ${extra:+--extra-packages "$extra"} \
  -F "$apk"
