#!/usr/bin/env bash
# STAND-IN set-up, not project code: ends what start.sh started (Unomi, Elasticsearch and the
# stand-in servers), by the pids it saved in stubs/unomi/run/.
set -u
RUN=$(cd "$(dirname "$0")" && pwd)/run

stop_pid() { # stop_pid NAME [GROUP]: TERM, then KILL after 30 s
  local file=$RUN/$1.pid pid
  [ -f "$file" ] || return 0
  pid=$(cat "$file")
  kill ${2:+--} ${2:+-}"$pid" 2>/dev/null
  for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
  kill -9 ${2:+--} ${2:+-}"$pid" 2>/dev/null
  rm -f "$file"
  echo "$1 parado"
}

[ -f "$RUN/karaf.pid" ] && "$RUN/unomi-2.1.0/bin/stop" >/dev/null 2>&1
stop_pid karaf group
stop_pid stubs
stop_pid elasticsearch
