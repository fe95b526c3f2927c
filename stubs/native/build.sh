#!/bin/sh
# Builds the stand-in of the SESAM-Vitale native stack (JNI bridges + SSV/STS/SRT libraries):
# stubs/native/lib/libssvstub.so, from ssvstub.c with gcc and the JNI headers of the JDK in use.
set -e
cd "$(dirname "$0")"
JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p lib
gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -I"$JDK/include" -I"$JDK/include/linux" -o lib/libssvstub.so ssvstub.c
