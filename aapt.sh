#!/bin/bash
# Unpacks the AARs that Maven resolved (their classes into target/classes) and compiles the app's
# resources with theirs in one aapt run: target/res.apk, the app's R and each AAR's R with the same
# ids.
set -e
gen=target/generated-sources/r
rm -rf target/aar $gen
mkdir -p $gen target/classes
res=() packages=()
for aar in $(tr ':' ' ' < target/aars.txt); do
	dir=target/aar/$(basename "$aar" .aar)
	mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d target/classes
	packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
	[ -d "$dir/res" ] || continue
	# aapt v1 takes no <id name="..."/> shorthand
	find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
	res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/res.apk \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
