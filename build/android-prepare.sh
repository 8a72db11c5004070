#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars
# onto the class path, makes R and target/resources.ap_ with Debian's aapt, and builds the
# native stand-ins in stubs/native with gcc for this machine.
# Arguments: the android-all jar (for the ids of attributes newer than API 29) and java.home.
set -euo pipefail
ANDROID_ALL="$1"
JAVA_HOME_DIR="$2"
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/native

# 1. Unpack every AAR: classes onto the class path (androidx.test ones for the tests only).
res_args=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    dest=$T/classes
    case "$name" in androidx.test.*) dest=$T/test-classes;; esac
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd $dest && jar xf "$OLDPWD/$j")
    done
    rm -rf $dest/META-INF/*.SF $dest/META-INF/*.RSA $dest/META-INF/*.DSA
    # aapt v1 reads no <id name="..."/> in values.
    if [ -d "$dir/res" ]; then
      { grep -rl '<id ' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    fi
  fi
  case "$name" in androidx.test.*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# 2. The attributes the libraries use that API 29's framework-res lacks, at their real ids.
NEWER_ATTRS="lStar windowSplashScreenBackground windowSplashScreenAnimatedIcon windowSplashScreenAnimationDuration windowSplashScreenIconBackgroundColor windowSplashScreenBrandingImage"
extra=$T/aapt-extra
if [ ! -f $extra/newer-attrs.apk ]; then
  mkdir -p $extra/res/values
  javap -cp "$ANDROID_ALL" -constants 'android.R$attr' > $extra/attrs.txt
  {
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    for a in $NEWER_ATTRS; do
      id=$(grep -E " $a = " $extra/attrs.txt | grep -oE '= [0-9-]+' | cut -c3-)
      printf '<attr name="%s" format="reference|color|float|integer"/><public type="attr" name="%s" id="0x%08x"/>\n' "$a" "$a" "$id"
    done
    echo '</resources>'
  } > $extra/res/values/attrs.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $extra/AndroidManifest.xml
  aapt package -f -x -M $extra/AndroidManifest.xml -S $extra/res -I $FRAMEWORK -F $extra/newer-attrs.apk > $extra/aapt.log 2>&1 || { cat $extra/aapt.log; exit 1; }
fi

# 3. R for the app and every library package, and the resource table Robolectric reads.
extra_pkgs=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $FRAMEWORK -I $extra/newer-attrs.apk \
  --extra-packages "$extra_pkgs" \
  -J $T/generated-sources/r -F $T/resources.ap_ > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }

# 4. The native stand-ins: the engine and the two empty FMOD libraries.
gcc -shared -fPIC -O1 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o $T/native/libWW2.so stubs/native/ww2_engine.c
gcc -shared -fPIC -o $T/native/libfmod.so stubs/native/empty.c
gcc -shared -fPIC -o $T/native/libfmodstudio.so stubs/native/empty.c
