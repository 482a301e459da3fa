#!/usr/bin/env bash
# Unpacks the .aar libraries, puts their classes into the class folder and runs aapt once,
# which writes R (constant ids) and the resource package that Robolectric loads.
# Usage: resources.sh <dir of .aar files> <R source dir> <classes dir> <resource package>
set -eu
aars=$1 gen=$2 classes=$3 apk=$4
mkdir -p "$gen" "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
    values="$dir/res/values/values.xml"
    if [ -f "$values" ]; then sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$values"; fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --auto-add-overlay --extra-packages "$extra" -F "$apk"
