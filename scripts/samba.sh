#!/usr/bin/env bash
# Starts the real Samba server that the tests and the host example talk to:
#   127.0.0.1:445  SMB1 (NT1) up to SMB3
#   127.0.0.2:445  SMB2 and SMB3 only (SMB1 refused), for the protocol fallback
# Both serve the folder target/samba/share as share "$SMB_SHARE" to user "$SMB_USER".
# Installs samba when it is missing; does nothing for an instance of its own that already runs.
set -euo pipefail

SMB_SHARE=share
SMB_USER=lanuser
SMB_PASS=lan-Secret1

root="$(cd "$(dirname "$0")/.." && pwd)/target/samba"

answers() { timeout 1 bash -c "exec 3<>/dev/tcp/$1/445" 2>/dev/null; }

if ! command -v smbd >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q samba
fi
id "$SMB_USER" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$SMB_USER"
mkdir -p "$root/share"

start() { # name ip min-protocol
  local dir="$root/$1"
  [ -f "$dir/pid/smbd.pid" ] && kill -0 "$(cat "$dir/pid/smbd.pid")" 2>/dev/null && return 0
  if answers "$2"; then echo "another server answers on $2:445; stop it first" >&2; return 1; fi
  mkdir -p "$dir"/{lock,state,cache,private,pid,ncalrpc}
  cat > "$dir/smb.conf" <<CONF
[global]
  server role = standalone server
  interfaces = $2/8
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  server min protocol = $3
  ntlm auth = yes
  passdb backend = tdbsam:$dir/private/passdb.tdb
  lock directory = $dir/lock
  state directory = $dir/state
  cache directory = $dir/cache
  private dir = $dir/private
  pid directory = $dir/pid
  ncalrpc dir = $dir/ncalrpc
  log file = $dir/log.%m
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
  map to guest = never
[$SMB_SHARE]
  path = $root/share
  read only = no
  valid users = $SMB_USER
  force user = root
CONF
  printf '%s\n%s\n' "$SMB_PASS" "$SMB_PASS" | smbpasswd -c "$dir/smb.conf" -s -a "$SMB_USER" >/dev/null
  smbd -s "$dir/smb.conf" -D
  for _ in $(seq 1 50); do answers "$2" && return 0; sleep 0.2; done
  echo "smbd on $2 did not start; see $dir/log.smbd" >&2
  return 1
}

start main 127.0.0.1 NT1
start smb2only 127.0.0.2 SMB2_02
echo "Samba: //127.0.0.1/$SMB_SHARE and //127.0.0.2/$SMB_SHARE, user $SMB_USER"
