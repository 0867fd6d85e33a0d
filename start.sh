#!/usr/bin/env bash
# Starts the app on Robolectric (the phone): TahfizApp, then the launcher activity, from the
# manifest; prints the texts on screen and, where the native graphics runtime exists (x86_64),
# writes a screenshot to maven/app/target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")"
gfx=()
[ "$(uname -m)" = x86_64 ] && gfx=(-Drobolectric.graphicsMode=NATIVE)
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${gfx[@]}"
