#!/usr/bin/env bash
# Regenerates the parser of backend.parser from PrimaR.jtb with JTB 1.3.2 and JavaCC 7.0.13
# (both from Maven Central) and copies the output into 004_prism/src/main/java.
# The five hand-kept files (PrimaRParserConstants, Node, NodeListInterface, GJVisitor,
# GJNoArguVisitor) are not overwritten, and the unused GJ*DepthFirst visitors are not copied.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dest=$here/../java/edu/ucla/cs/db/prism/backend/parser
m2=${M2_REPO:-$HOME/.m2/repository}
jtb=$m2/edu/ucla/cs/compilers/jtb/1.3.2/jtb-1.3.2.jar
javacc=$m2/net/java/dev/javacc/javacc/7.0.13/javacc-7.0.13.jar
[ -f "$jtb" ] || mvn -B -q dependency:get -Dartifact=edu.ucla.cs.compilers:jtb:1.3.2
[ -f "$javacc" ] || mvn -B -q dependency:get -Dartifact=net.java.dev.javacc:javacc:7.0.13
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
cd "$tmp"
java -jar "$jtb" -p edu.ucla.cs.db.prism.backend.parser -o PrimaR.jj "$here/PrimaR.jtb"
java -cp "$javacc" javacc -OUTPUT_DIRECTORY=parser PrimaR.jj
rm parser/PrimaRParserConstants.java syntaxtree/Node.java syntaxtree/NodeListInterface.java \
   visitor/GJVisitor.java visitor/GJNoArguVisitor.java visitor/GJDepthFirst.java \
   visitor/GJNoArguDepthFirst.java visitor/GJVoidDepthFirst.java
for d in parser syntaxtree visitor; do cp "$d"/*.java "$dest/$d/"; done
