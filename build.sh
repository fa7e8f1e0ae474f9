#!/usr/bin/env bash
# One command: system tools -> AndroidX AARs into the local Maven repository -> mvn.
#   ./build.sh            (= ./build.sh test)
#   ./build.sh -o test    (any mvn arguments)
set -euo pipefail
cd "$(dirname "$0")"

# aapt v1 + API 29 framework-res.apk from Debian (idempotent)
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi

python3 tools/androidx_deps.py
exec mvn -B "${@:-test}"
