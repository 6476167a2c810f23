#!/usr/bin/env bash
# Compiles the program (PROFILE=all: the whole tree, left-out files too) into its own build folder and counts the errors.
# usage: build/compile-all.sh [build folder, default target-all]; the errors are left in <folder>.errors.txt
cd "$(dirname "$0")/.." || exit 1
dir=$(realpath -m "${1:-target-all}")
mvn -q -B -o ${PROFILE:+-P$PROFILE} -DbuildDir="$dir" compile > "$dir.log" 2>&1
grep -E '^\[ERROR\] /.*\.java' "$dir.log" | sed 's/^\[ERROR\] //' | sort -u > "$dir.errors.txt" || true
res=$(grep -cE '\.xml:[0-9]+: error|^error: |aapt2' "$dir.log")
[ "$res" -gt 0 ] && echo "resource link errors: $res (javac did not run; see $dir.log)"
echo "errors: $(wc -l < "$dir.errors.txt") (list: $dir.errors.txt, log: $dir.log)"
