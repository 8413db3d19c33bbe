#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs on the class path into target/classes, prepares their
# resources for aapt 1, and has aapt make R (app, SDK layer and every library package) and the resource apk.
# Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r"
# R classes whose sources the project holds already
own_r="androidx.cardview androidx.lifecycle.viewmodel.savedstate cn.bingoogolapple.transformerstip"
packages=com.alvoria.android.sdk
lib_res=()
for aar in $(tr ':' ' ' < "$target/aar-paths.txt"); do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true; done
        if [ -d "$dir/res" ]; then
            # aapt 1 cannot read some aapt2-built resources as shipped: fix a copy
            cp -r "$dir/res" "$dir/res1"
            find "$dir/res1" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
            find "$dir/res1" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#"@id/#"@+id/#g' \
                -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="fraction">\2</item>#g'
            # format= on android: attributes inside declare-styleable
            [ -d "$dir/res1/values" ] && find "$dir/res1/values" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e \
                's{(<declare-styleable\b.*?</declare-styleable>)}{ my $s=$1; $s =~ s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; $s =~ s/<attr\s+format="[^"]*"\s+(name="android:)/<attr $1/g; $s }gse'
            true
        fi
        touch "$dir/.done"
    fi
    [ -d "$dir/res1" ] && lib_res+=(-S "$dir/res1")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case " $own_r " in *" $pkg "*) ;; *) [ -n "$pkg" ] && packages=$packages:$pkg ;; esac
done
app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${app_res[@]}" "${lib_res[@]}" \
    --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
# aapt 1 refuses asset names that are not ASCII (the app reads 隐私协议.html): the JDK's jar adds the assets
[ -d "$base/src/main/assets" ] && (cd "$base/src/main" && jar uMf "$target/resources.apk" assets)
# the project's own copies of these R classes stay
for p in $own_r; do rm -f "$target/generated-sources/r/${p//.//}/R.java"; done
