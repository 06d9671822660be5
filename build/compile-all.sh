#!/bin/bash
# Compiles every source file in one javac run and prints all errors, then a count per file.
T=$1
CP=$2
rm -rf $T/all-classes; mkdir -p $T/all-classes
find src/main/java stubs/java $T/generated-sources/r -name '*.java' 2>/dev/null > $T/all-files.txt
javac -encoding UTF-8 -source 8 -target 8 -nowarn -Xlint:-options -Xmaxerrs 100000 -proc:none -implicit:none \
  -cp "$CP" -d $T/all-classes @$T/all-files.txt > $T/all-files.log 2>&1
cat $T/all-files.log
echo "== errors per file"
grep -E '^[^ ].*\.java:[0-9]+: error:' $T/all-files.log | sed -E 's/:[0-9]+: error:.*//' | sort | uniq -c | sort -rn \
  | tee $T/all-files-counts.txt
echo "== $(grep -cE '\.java:[0-9]+: error:' $T/all-files.log) errors in $(grep -E '\.java:[0-9]+: error:' $T/all-files.log | sed -E 's/:[0-9]+: error:.*//' | sort -u | wc -l) files"
exit 0
