-- Stand-in for the box's chat server: Debian's prosody on 127.0.0.1:5222, plain (no TLS), local
-- accounts only. start.sh sets PROSODY_DIR, where the data, the pid file and the certificates dir live.
run_as_root = true
data_path = ENV_PROSODY_DIR .. "/data"
pidfile = ENV_PROSODY_DIR .. "/prosody.pid"
certificates = ENV_PROSODY_DIR .. "/certs"
log = { info = ENV_PROSODY_DIR .. "/prosody.log" }
modules_enabled = { "roster"; "saslauth"; "posix"; }
c2s_require_encryption = false
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }

VirtualHost "localhost"
