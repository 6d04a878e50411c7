#!/usr/bin/env bash
# Stand-in for a desktop's display and sound card, for machines that have neither.
# Where no display is set, starts Xvfb (Mesa's software OpenGL serves P3D); where no
# PulseAudio server answers, starts one with a null sink, into which ALSA's default
# device (libasound2-plugins), and so Java Sound, plays. Then runs the command it is
# given and stops what it started. On a desktop it only runs the command.
# Usage: stubs/desktop.sh COMMAND [ARGS...]
started=()
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 1024x768x24 >/dev/null 2>&1 </dev/null &
    started+=($!)
    export DISPLAY=:99
    for _ in $(seq 50); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.1; done
fi
if ! pactl info >/dev/null 2>&1; then
    pulseaudio -n --daemonize=no --exit-idle-time=-1 --load=module-null-sink \
        --load=module-native-protocol-unix >/dev/null 2>&1 </dev/null &
    started+=($!)
    for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
fi
"$@"
status=$?
[ ${#started[@]} -eq 0 ] || kill "${started[@]}" 2>/dev/null
wait 2>/dev/null
exit $status
