#!/usr/bin/env bash
# Unpack AARs (copied to target/aars by maven-dependency-plugin), put their classes on the
# class path (target/classes), link app + library resources with Debian's aapt (v1) against
# framework-res.apk (API 29), generate R.java for the app and every library package, and write
# com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE="$1"; TARGET="$2"; APP_PKG="$3"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

AARS="$TARGET/aars"; EXP="$TARGET/aar-exploded"; CLASSES="$TARGET/classes"; GEN="$TARGET/generated-sources/r"
rm -rf "$EXP" "$GEN"; mkdir -p "$EXP" "$CLASSES" "$GEN"

# Order of -S dirs = overlay priority (first wins): app, then libraries that depend on others, then the rest.
PRIORITY="com.google.android.material pub.devrel io.github.inflationx com.google.firebase com.google.android.gms androidx.appcompat androidx.fragment androidx.activity"
ordered=()
for p in $PRIORITY; do for f in "$AARS"/$p*.aar; do [ -e "$f" ] && ordered+=("$f"); done; done
for f in "$AARS"/*.aar; do case " ${ordered[*]} " in *" $f "*) ;; *) ordered+=("$f");; esac; done

RES_ARGS=(); PKGS=()
for aar in "${ordered[@]}"; do
  name=$(basename "$aar" .aar); d="$EXP/$name"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qq -o "$d/classes.jar" -d "$CLASSES"; fi
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qq -o "$j" -d "$CLASSES"; done; fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know <id name=".."/> (newer AARs write it) nor a format= on a redeclared android: attr
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
      's{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g; s{<attr format="[^"]*" name="(android:[^"]*)"}{<attr name="$1"}g; s{<attr name="(android:[^"]*)" format="[^"]*"}{<attr name="$1"}g' {} +
    # aapt v1 cannot resolve a forward @id/ reference inside a layout (aapt2 can): make them @+id/
    find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  # library code reads <pkg>.R whenever its R.txt lists anything
  if [ -s "$d/R.txt" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

APK="$TARGET/resources.ap_"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$APK"
set +x

mkdir -p "$CLASSES/com/android/tools"
cat > "$CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
