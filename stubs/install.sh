#!/bin/sh
# Installs the stand-ins for the macOS host that the install flows drive: /sbin/SystemStarter,
# /etc/rc.common and the group wheel. Run as root.
set -e
cd "$(dirname "$0")"
install -m 755 SystemStarter /sbin/SystemStarter
install -m 644 rc.common /etc/rc.common
getent group wheel >/dev/null || groupadd wheel
