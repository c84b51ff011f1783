#!/usr/bin/env python3
"""Stand-in for the XBoard panel and the app maker's endpoints.

It exists so the WelteTia Android app can be run and tested on this machine, where the
real servers cannot be reached. One HTTPS server answers for every host name the app uses
(the app's JVM gets the hosts file next to this script) and dispatches by path:

  panel   /api/v1/...              login, code login, password reset, subscription, nodes,
                                   notices, whitelist pulse; /s/<token> serves the Mihomo YAML
  maker   /RemoteConfig.json, /api/android-client.json  (remote config naming the panel)
          /api/android.json, /download/<file>           (update manifest and APK from --apk)
          /api/quality.php                              (quality telemetry, logged)
  probe   /generate_204                                 (VPN connectivity check)

Accounts, nodes and notices come from data.json. Sessions, codes and changed passwords live
in memory only. No mail is sent: every code is written to stdout as `code for <email>: <code>`.
Nodes marked "listen": true also get a plain TCP listener that accepts and closes.
Python 3 standard library only.
"""
import argparse
import hashlib
import json
import os
import secrets
import socket
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CODE_TTL = 300      # login and reset codes expire after 5 minutes
SEND_INTERVAL = 60  # one login-code send per e-mail per minute
NOT_LOGGED_IN = "未登录或登陆已过期"
MIHOMO_TYPES = {"shadowsocks": "ss"}  # XBoard type name -> Mihomo type name


def log(text):
    print(text, flush=True)


class State:
    """Accounts from data.json plus everything that changes while the stand-in runs."""

    def __init__(self, data):
        self.data = data
        self.accounts = {a["email"].lower(): dict(a) for a in data["accounts"]}
        self.sessions = {}     # bearer token -> email
        self.login_codes = {}  # email -> (code, expires_at)
        self.reset_codes = {}  # email -> (code, expires_at)
        self.last_send = {}    # email -> time of the last login-code send
        self.lock = threading.Lock()

    def new_code(self, table, email):
        code = "%06d" % secrets.randbelow(1_000_000)
        table[email] = (code, time.time() + CODE_TTL)
        log(f"code for {email}: {code}")

    @staticmethod
    def take_code(table, email, code):
        """True when code is the e-mail's current, unexpired code; a correct code is used up."""
        entry = table.get(email)
        if entry is None:
            return False
        if time.time() > entry[1]:
            del table[email]
            return False
        if not secrets.compare_digest(entry[0].encode(), code.encode()):
            return False
        del table[email]
        return True

    def open_session(self, email):
        token = secrets.token_hex(20)
        self.sessions[token] = email
        return {"token": token, "auth_data": "Bearer " + token, "is_admin": 0}

    def account_by_subscribe_token(self, token):
        return next((a for a in self.accounts.values() if a["subscribe_token"] == token), None)


def mihomo_yaml(account, site):
    """Mihomo profile for the account's nodes. JSON strings and objects are valid YAML flow."""
    lines = ["mixed-port: 7890", "allow-lan: false", "mode: rule", "log-level: info", "proxies:"]
    names = []
    for node in account["nodes"]:
        proxy = {"name": node["name"], "type": MIHOMO_TYPES.get(node["type"], node["type"]),
                 "server": node["server"], "port": node["port"], **node.get("settings", {})}
        # Block style, one key a line; nested maps (plugin-opts) are indented a level further.
        for i, (key, value) in enumerate(proxy.items()):
            lead = "  - " if i == 0 else "    "
            if isinstance(value, dict):
                lines.append(lead + key + ":")
                lines += ["      %s: %s" % (k, json.dumps(v, ensure_ascii=False)) for k, v in value.items()]
            else:
                lines.append(lead + key + ": " + json.dumps(value, ensure_ascii=False))
        names.append(node["name"])
    group = {"name": site, "type": "select", "proxies": names}
    lines += ["proxy-groups:", "  - " + json.dumps(group, ensure_ascii=False),
              "rules:", "  - MATCH," + site, ""]
    return "\n".join(lines)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "WelteTiaStandIn/1"

    # ---- plumbing -------------------------------------------------------------------------
    def log_message(self, fmt, *args):
        log("%s %s" % (self.client_address[0], fmt % args))

    def send_body(self, status, body, ctype, headers=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)

    def reply(self, status, obj):
        self.send_body(status, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def fail(self, status, message):
        self.reply(status, {"status": "fail", "message": message})

    def body_json(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            obj = json.loads(raw or b"{}")
        except ValueError:
            return None
        return obj if isinstance(obj, dict) else None

    def field(self, body, name):
        value = body.get(name)
        return value.strip() if isinstance(value, str) else ""

    def session_account(self):
        """The account behind the Bearer token, or None after answering 403."""
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
        with self.server.state.lock:
            email = self.server.state.sessions.get(token)
        if email is None:
            self.fail(403, NOT_LOGGED_IN)
            return None
        return self.server.state.accounts[email]

    # ---- dispatch -------------------------------------------------------------------------
    def do_GET(self):
        path = urlsplit(self.path).path
        routes = {
            "/api/v1/guest/comm/config": self.comm_config,
            "/api/v1/user/getSubscribe": self.get_subscribe,
            "/api/v1/user/server/fetch": self.server_fetch,
            "/api/v1/user/notice/fetch": self.notice_fetch,
            "/RemoteConfig.json": self.remote_config,
            "/api/android-client.json": self.remote_config,
            "/api/android.json": self.update_manifest,
            "/generate_204": lambda: self.send_body(204, b"", "text/plain"),
        }
        if path in routes:
            return routes[path]()
        if path.startswith("/s/"):
            return self.subscribe_profile(path[3:])
        if path.startswith("/download/"):
            return self.download(path[len("/download/"):])
        self.fail(404, "Not Found")

    def do_POST(self):
        routes = {
            "/api/v1/passport/auth/login": self.login,
            "/api/v1/weltetia-auth/code/send": self.code_send,
            "/api/v1/weltetia-auth/code/verify": self.code_verify,
            "/api/v1/passport/comm/sendEmailVerify": self.send_email_verify,
            "/api/v1/passport/auth/forget": self.forget,
            "/api/v1/user/whitelistPulse": self.whitelist_pulse,
            "/api/quality.php": self.quality,
        }
        route = routes.get(urlsplit(self.path).path)
        if route is None:
            self.rfile.read(int(self.headers.get("Content-Length") or 0))
            return self.fail(404, "Not Found")
        body = self.body_json()
        if body is None:
            return self.fail(400, "Request body must be a JSON object")
        route(body)

    # ---- panel ----------------------------------------------------------------------------
    def comm_config(self):
        self.reply(200, {"data": {"app_name": self.server.state.data.get("site_name", "XBoard"),
                                  "app_url": self.server.panel_url, "is_email_verify": 1,
                                  "is_invite_force": 0, "email_whitelist_suffix": 0}})

    def login(self, body):
        email, password = self.field(body, "email").lower(), body.get("password")
        if not email or not isinstance(password, str) or not password:
            return self.fail(422, "邮箱和密码不能为空")
        state = self.server.state
        with state.lock:
            account = state.accounts.get(email)
            ok = account is not None and secrets.compare_digest(account["password"].encode(), password.encode())
            session = state.open_session(email) if ok else None
        if session is None:
            return self.fail(400, "Incorrect email or password")
        self.reply(200, {"data": session})

    def code_send(self, body):
        email = self.field(body, "email").lower()
        if "@" not in email:
            return self.fail(422, "invalid_email")
        state, now = self.server.state, time.time()
        with state.lock:
            limited = now - state.last_send.get(email, -SEND_INTERVAL) < SEND_INTERVAL
            if not limited:
                state.last_send[email] = now
                if email in state.accounts:
                    state.new_code(state.login_codes, email)
                else:
                    log(f"login code asked for unknown {email}; none issued")
        if limited:
            return self.fail(429, "rate_limited")
        self.reply(200, {"status": "success"})

    def code_verify(self, body):
        email, code = self.field(body, "email").lower(), self.field(body, "code")
        state = self.server.state
        with state.lock:
            ok = email in state.accounts and state.take_code(state.login_codes, email, code)
            session = state.open_session(email) if ok else None
        if session is None:
            return self.fail(400, "invalid_or_expired_code")
        self.reply(200, {"status": "success", "data": session})

    def send_email_verify(self, body):
        email = self.field(body, "email").lower()
        if "@" not in email:
            return self.fail(422, "邮箱格式不正确")
        state = self.server.state
        with state.lock:
            if email in state.accounts:
                state.new_code(state.reset_codes, email)
            else:
                log(f"reset code asked for unknown {email}; none issued")
        self.reply(200, {"status": "success", "data": True})

    def forget(self, body):
        email, code = self.field(body, "email").lower(), self.field(body, "email_code")
        password = body.get("password")
        if not isinstance(password, str) or len(password) < 8:
            return self.fail(422, "密码长度至少 8 位")
        state = self.server.state
        with state.lock:
            ok = email in state.accounts and state.take_code(state.reset_codes, email, code)
            if ok:
                state.accounts[email]["password"] = password
                # A changed password ends the account's sessions, as on the panel.
                for token in [t for t, e in state.sessions.items() if e == email]:
                    del state.sessions[token]
        if not ok:
            return self.fail(400, "邮箱验证码有误")
        log(f"password changed for {email}")
        self.reply(200, {"status": "success", "data": True})

    def get_subscribe(self):
        account = self.session_account()
        if account is None:
            return
        host = self.headers.get("Host") or f"localhost:{self.server.server_address[1]}"
        token = account["subscribe_token"]
        self.reply(200, {"data": {**account["subscription"], "email": account["email"], "token": token,
                                  "subscribe_url": f"https://{host}/s/{token}"}})

    def server_fetch(self):
        account = self.session_account()
        if account is not None:
            keys = ("id", "type", "name", "rate", "tags", "is_online")
            self.reply(200, {"data": [{k: n[k] for k in keys} for n in account["nodes"]]})

    def notice_fetch(self):
        if self.session_account() is not None:
            notices = self.server.state.data.get("notices", [])
            self.reply(200, {"data": notices, "total": len(notices)})

    def subscribe_profile(self, token):
        account = self.server.state.account_by_subscribe_token(token)
        if account is None:
            return self.fail(404, "Not Found")
        sub = account["subscription"]
        info = f"upload={sub['u']}; download={sub['d']}; total={sub['transfer_enable']}; expire={sub['expired_at']}"
        yaml = mihomo_yaml(account, self.server.state.data.get("site_name", "Proxy"))
        self.send_body(200, yaml.encode(), "text/yaml; charset=utf-8", {"Subscription-Userinfo": info})

    def whitelist_pulse(self, body):
        account = self.session_account()
        if account is not None:
            log(f"whitelist pulse from {self.client_address[0]} for {account['email']}")
            self.reply(200, {"status": "success", "data": {"accepted": True}})

    # ---- the maker's endpoints --------------------------------------------------------------
    def remote_config(self):
        self.reply(200, {"Domain": self.server.panel_url, "api": [self.server.panel_url]})

    def update_manifest(self):
        opts = self.server.opts
        manifest = {"schema": 1, "platform": "android", "enabled": False, "version": "", "build": 0,
                    "force": False, "download_url": "", "sha256": "", "size": 0, "notes": []}
        if opts.apk:
            port = self.server.server_address[1]
            host = "update.app-vendor.example" + ("" if port == 443 else f":{port}")
            with open(opts.apk, "rb") as f:
                sha256 = hashlib.file_digest(f, "sha256").hexdigest()
            manifest.update(enabled=True, version=opts.apk_version, build=opts.apk_build,
                            download_url=f"https://{host}/download/{os.path.basename(opts.apk)}",
                            sha256=sha256, size=os.path.getsize(opts.apk),
                            notes=self.server.state.data.get("update_notes", []))
        self.reply(200, manifest)

    def download(self, name):
        apk = self.server.opts.apk
        if not apk or name != os.path.basename(apk):
            return self.fail(404, "Not Found")
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(os.path.getsize(apk)))
        self.end_headers()
        with open(apk, "rb") as f:
            while chunk := f.read(1 << 16):
                self.wfile.write(chunk)

    def quality(self, body):
        log("quality event: " + json.dumps(body, ensure_ascii=False, separators=(",", ":")))
        self.reply(200, {"status": "success"})


class TLSServer(ThreadingHTTPServer):
    """Does the TLS handshake in the request's own thread, so a stalled client blocks nobody."""
    daemon_threads = True

    def finish_request(self, request, client_address):
        request.settimeout(30)
        try:
            conn = self.tls.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as error:
            log(f"{client_address[0]} TLS handshake failed: {error}")
            return
        try:
            self.RequestHandlerClass(conn, client_address, self)
        finally:
            conn.close()


def node_listener(host, port):
    """A plain TCP port for a node marked "listen": accepts a connection and closes it."""
    server = socket.create_server((host, port))
    log(f"node listener on {host}:{port}")

    def loop():
        while True:
            conn, _ = server.accept()
            conn.close()

    threading.Thread(target=loop, daemon=True).start()


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--data", default=os.path.join(HERE, "data.json"))
    p.add_argument("--cert", default=os.path.join(HERE, "cert.pem"))
    p.add_argument("--key", default=os.path.join(HERE, "key.pem"))
    p.add_argument("--panel-url", help="panel address in the remote config "
                   "(default https://panel.example, plus :PORT when the port is not 443)")
    p.add_argument("--apk", help="APK file offered by the update manifest")
    p.add_argument("--apk-version", default="0.2.34")
    p.add_argument("--apk-build", type=int, default=54)
    opts = p.parse_args()
    if opts.apk and not os.path.isfile(opts.apk):
        p.error(f"--apk {opts.apk}: no such file")

    with open(opts.data, encoding="utf-8") as f:
        state = State(json.load(f))
    tls = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    tls.load_cert_chain(opts.cert, opts.key)

    server = TLSServer((opts.host, opts.port), Handler)
    server.tls, server.state, server.opts = tls, state, opts
    # --panel-url "" leaves the remote config without a panel, so the app asks for one.
    server.panel_url = (opts.panel_url if opts.panel_url is not None else "https://panel.example"
                        + ("" if opts.port == 443 else f":{opts.port}")).rstrip("/")
    ports = sorted({n["port"] for a in state.accounts.values() for n in a["nodes"] if n.get("listen")})
    for port in ports:
        node_listener(opts.host, port)
    log(f"panel url {server.panel_url}; apk {opts.apk or '(none, updates disabled)'}")
    log(f"standin listening on {opts.port}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
