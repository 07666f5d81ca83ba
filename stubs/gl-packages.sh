#!/usr/bin/env bash
# The stand-in game draws with OpenGL on Mesa under Xvfb (Debian's packages): installs them when missing.
set -euo pipefail
packages="xvfb libgl1-mesa-dri libglx-mesa0 libgl1 libx11-6"
if [ "$(dpkg-query -W -f='${Status}\n' $packages 2>/dev/null | grep -c 'ok installed')" != 5 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages >/dev/null
fi
