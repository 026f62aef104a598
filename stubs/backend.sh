#!/usr/bin/env bash
# Starts the stand-in SIGGE backend (stubs/Backend.java) on 127.0.0.1, on port $1 (8080 by default),
# with the project's own dependencies (PDFBox, org.json) on its class path.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "$(cat target/classpath.txt)" stubs/Backend.java stubs/backend.json "${1:-8080}"
