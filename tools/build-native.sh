#!/usr/bin/env bash
# Builds target/native/libresistorscanner.so (JNI) against the OpenCV Android SDK AAR's prefab headers,
# linked to openpnp's desktop libopencv_java490.so for this machine's arch (copied beside it; rpath $ORIGIN).
# usage: build-native.sh BASEDIR TARGETDIR OPENPNP_JAR OPENCV_AAR JAVA_HOME
set -euo pipefail
base=$1; target=$2; cvjar=$3; cvaar=$4; jhome=$5
case "$(uname -m)" in
  x86_64|amd64)  arch=x86_64 ;;
  aarch64|arm64) arch=ARMv8 ;;
  armv7l)        arch=ARMv7 ;;
  *) echo "unsupported arch $(uname -m)" >&2; exit 1 ;;
esac
out=$target/native; inc=$target/opencv-aar/prefab/modules/opencv_java4/include
mkdir -p "$out"
[ -f "$inc/opencv2/core.hpp" ] || unzip -q -o "$cvaar" 'prefab/modules/opencv_java4/include/*' -d "$target/opencv-aar"
[ -f "$out/libopencv_java490.so" ] || unzip -q -o -j "$cvjar" "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d "$out"
so=$out/libresistorscanner.so
srcs=("$base"/src/main/cpp/*.cpp)
if [ -f "$so" ] && [ -z "$(find "${srcs[@]}" "$target/jni-headers" -newer "$so" 2>/dev/null)" ]; then exit 0; fi
g++ -std=c++17 -O2 -fPIC -shared \
  -I"$inc" -I"$jhome/include" -I"$jhome/include/linux" -I"$target/jni-headers" \
  "${srcs[@]}" \
  -L"$out" -l:libopencv_java490.so -Wl,-rpath,'$ORIGIN' -Wl,--no-undefined \
  -o "$so"
