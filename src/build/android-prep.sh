#!/bin/bash
# Android build steps Maven cannot do by itself; run by exec-maven-plugin in generate-sources.
#  1. unzip every AAR copied by maven-dependency-plugin:copy (target/aar-files{,-test}/<name>.aar)
#     into target/aar/<name>/
#  2. unzip the main AARs' classes.jar and libs/*.jar into target/classes, which is on javac's and
#     surefire's class path (test-only AARs are added by surefire's additionalClasspathElements)
#     (plus $APP_EXTRA_PACKAGES, packages of the app's own code that import an R of their own)
#  3. run Debian's aapt (aapt1) over the app's res/ and the AARs' res/:
#     R.java for the app package and for every AAR package (--extra-packages) into
#     target/generated-sources/r, and the compiled resources + manifest into target/aapt/resources.ap_
#     (Robolectric's binary resources, see src/test/resources/com/android/tools/test_config.properties)
# usage: android-prep.sh <basedir> <builddir> <framework-res.apk> <aar-name-with-res>...
#   the AAR names give the overlay order of their res/ dirs (dependents before dependencies);
#   every AAR that has resources must be listed.
set -euo pipefail
base=$1 build=$2 framework=$3
shift 3
aar="$build/aar" out="$build/aapt" gen="$build/generated-sources/r" classes="$build/classes"

[ -f "$framework" ] || { echo "android-prep.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }
command -v aapt >/dev/null || { echo "android-prep.sh: aapt missing (apt-get install aapt)" >&2; exit 1; }

extract() { # zip dest   (unzip if installed, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# 1 + 2
rm -rf "$aar"
mkdir -p "$classes"
for f in "$build"/aar-files/*.aar "$build"/aar-files-test/*.aar; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .aar)
  extract "$f" "$aar/$name"
  case "$f" in
    "$build"/aar-files/*)
      for j in "$aar/$name"/classes.jar "$aar/$name"/libs/*.jar; do
        [ -e "$j" ] && extract "$j" "$classes"
      done ;;
  esac
done

# 3
rm -rf "$out" "$gen"
mkdir -p "$out/assets" "$gen"
res_args=(-S "$base/src/main/res")
declare -A listed=()
for name in "$@"; do
  listed[$name]=1
  d="$aar/$name/res"
  [ -d "$d" ] && [ -n "$(ls -A "$d")" ] || { echo "android-prep.sh: $d missing or empty" >&2; exit 1; }
  res_args+=(-S "$d")
done
# --extra-packages: every main AAR package whose R some AAR class references (android.support.design
# uses android.support.v7.appcompat.R too, so look at all classes); without unzip: all AAR packages
refs="$build/aar/r-refs.txt"
pkgs=()
for f in "$build"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  d="$aar/$name/res"
  if [ -d "$d" ] && [ -n "$(ls -A "$d")" ] && [ -z "${listed[$name]:-}" ]; then
    echo "android-prep.sh: AAR $name has resources but is not in the overlay list" >&2; exit 1
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/$name/AndroidManifest.xml" | head -1)")
done
if command -v unzip >/dev/null; then
  for f in "$build"/aar-files/*.aar; do unzip -p "$aar/$(basename "$f" .aar)/classes.jar"; done > "$refs"
  used=()
  for p in "${pkgs[@]}"; do grep -qaF "${p//.//}/R\$" "$refs" && used+=("$p"); done
  pkgs=("${used[@]}")
fi
extra=$(printf '%s\n' "${pkgs[@]}" ${APP_EXTRA_PACKAGES//:/ } | sort -u | paste -sd: -)

cmd=(aapt package -f -m --auto-add-overlay
  -M "$base/src/main/AndroidManifest.xml"
  -I "$framework"
  "${res_args[@]}"
  -A "$out/assets"
  -J "$gen"
  --extra-packages "$extra"
  -F "$out/resources.ap_")
printf '%q ' "${cmd[@]}" > "$out/aapt-command.txt"; echo >> "$out/aapt-command.txt"
"${cmd[@]}"
cp "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
