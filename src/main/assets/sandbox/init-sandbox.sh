#!/system/bin/sh
# Runs a command inside the sandbox's rootfs through PRoot.
# Usage: init-sandbox.sh SANDBOX_DIR ROOTFS NATIVE_LIB_DIR PROJECT_DIR COMMAND...
# The project dir is bound at /workspace, which is also the working dir.
SANDBOX="$1"; ROOTFS="$2"; NATIVE="$3"; PROJECT="$4"
shift 4
mkdir -p "$PROJECT" "$SANDBOX/tmp"
export PROOT_TMP_DIR="$SANDBOX/tmp"
exec "$NATIVE/libproot-xed.so" --kill-on-exit --link2symlink -0 -r "$ROOTFS" \
    -b /dev -b /proc -b /sys -b /sdcard -b "$PROJECT:/workspace" -w /workspace \
    /usr/bin/env -i HOME=/root TERM=xterm LANG=C.UTF-8 \
    PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin "$@"
