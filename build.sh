#!/usr/bin/env bash
# Runs Maven 3.9.9 (Tycho 4 needs Maven 3.9), fetched once from Maven Central by the installed Maven
# into .mvn/dist, under Xvfb when there is no DISPLAY. Arguments go to Maven; none means "clean verify".
set -e
cd "$(dirname "$0")"
mvn399=.mvn/dist/apache-maven-3.9.9/bin/mvn
if [ ! -x "$mvn399" ]; then
  # run outside the project, whose Tycho extension the installed Maven 3.8 can't load
  dist="$PWD/.mvn/dist"
  (cd "$(mktemp -d)" && mvn -B -q dependency:unpack -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin -DoutputDirectory="$dist")
  chmod +x "$mvn399"
fi
[ $# -gt 0 ] || set -- clean verify
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "$mvn399" -B "$@"
fi
exec "$mvn399" -B "$@"
