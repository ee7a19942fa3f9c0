#!/usr/bin/env python3
"""Stand-in for the site's API server (the app's backend, which can't be had here).

A small HTTPS server on this machine's loopback that does the work from a data file
(stubs/api-data.json): accounts with passwords and quotas, servers, plans, tutorials and the
latest version. Tokens, devices, per-device tunnel addresses and tickets live in memory while it
runs. Errors are {"error": code, "message": text} with their HTTP status. It also answers the
tunnel's UDP handshakes on its online servers' ports (stubs/udp_peer.py).

    python3 stubs/api_server.py [--port 8443] [--state DIR] [--data FILE]

It makes a self-signed certificate for 127.0.0.1 in DIR (cert.pem), prints
"READY https://127.0.0.1:PORT DIR/cert.pem" and serves until stopped.
"""
import argparse
import datetime
import json
import mimetypes
import os
import re
import secrets
import ssl
import subprocess
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

import udp_peer

HERE = os.path.dirname(os.path.abspath(__file__))
MAX_OPEN_TICKETS = 5


def iso(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%SZ")


def now():
    return datetime.datetime.now(datetime.timezone.utc)


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


class Site:
    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        self.tokens = {}        # token -> account id
        self.devices = {}       # token -> device name
        self.addresses = {}     # (account id, public key) -> tunnel address
        self.tickets = []
        started = now()
        for account in data["accounts"]:
            account["expiresAt"] = iso(started + datetime.timedelta(days=account["expiresInDays"]))
            sub = account["subscription"]
            if "expiresInDays" in sub:
                sub["expiresAt"] = iso(started + datetime.timedelta(days=sub["expiresInDays"]))
            for seed in account.get("tickets", []):
                self.new_ticket(account, seed["subject"], seed["messages"], seed["status"])

    # ---- accounts ----

    def account(self, token):
        account_id = self.tokens.get(token)
        for account in self.data["accounts"]:
            if account["id"] == account_id:
                return account
        raise ApiError(401, "unauthorized", "نشست تمام شده؛ دوباره وارد شو")

    @staticmethod
    def traffic_status(account):
        if iso(now()) >= account["expiresAt"]:
            return "expired"
        return "exhausted" if account["usedBytes"] >= account["totalBytes"] else "active"

    def account_json(self, account, token, base):
        sub = account["subscription"]
        plan = next((p for p in self.data["plans"] if p["id"] == sub.get("planId")), None)
        return {
            "user": {k: account[k] for k in ("firstName", "lastName", "identifier")},
            "traffic": {"totalBytes": account["totalBytes"], "usedBytes": account["usedBytes"],
                        "remainingBytes": max(0, account["totalBytes"] - account["usedBytes"]),
                        "expiresAt": account["expiresAt"], "status": self.traffic_status(account)},
            "device": {"name": self.devices.get(token, "")},
            "links": {"dashboard": base + "/dashboard", "register": base + "/register",
                      "forgot": base + "/forgot-password"},
            "subscription": {
                "subscriber": sub["subscriber"],
                "active": sub["subscriber"] and iso(now()) < sub.get("expiresAt", ""),
                "plan": plan and {"id": plan["id"], "name": plan["name"], "tier": plan["tier"]},
                "expiresAt": sub.get("expiresAt")},
        }

    def login(self, body, base):
        identifier, password = body.get("identifier", ""), body.get("password", "")
        if not identifier or not password:
            raise ApiError(400, "invalid_request", "ایمیل یا شماره موبایل و رمز را وارد کن")
        for account in self.data["accounts"]:
            if account["identifier"] == identifier and account["password"] == password:
                token = secrets.token_urlsafe(24)
                self.tokens[token] = account["id"]
                self.devices[token] = (body.get("device") or {}).get("name", "")
                return {"token": token, "account": self.account_json(account, token, base)}
        raise ApiError(401, "invalid_credentials", "ایمیل/شماره یا رمز عبور درست نیست")

    # ---- servers ----

    def server(self, server_id):
        for server in self.data["servers"]:
            if server["id"] == server_id:
                return server
        raise ApiError(404, "not_found", "این سرور پیدا نشد")

    def servers_json(self):
        return {"servers": [{"id": s["id"], "name": s["name"], "location": s["location"],
                             "countryCode": s["countryCode"], "host": self.data["serverHost"],
                             "online": s["online"]} for s in self.data["servers"]]}

    def config(self, account, server_id, body):
        server = self.server(server_id)
        status = self.traffic_status(account)
        if status == "exhausted":
            raise ApiError(403, "traffic_exhausted", "حجم بسته‌ات تمام شده؛ از سایت بسته‌ی جدید بگیر")
        if status == "expired":
            raise ApiError(403, "traffic_expired", "مهلت بسته‌ات تمام شده؛ از سایت بسته‌ی جدید بگیر")
        if not server["online"]:
            raise ApiError(503, "server_offline", "این سرور الان در دسترس نیست")
        key = body.get("publicKey", "")
        if len(key) != 44:
            raise ApiError(400, "invalid_key", "کلید عمومی دستگاه معتبر نیست")
        address = self.addresses.setdefault((account["id"], key), "10.66.0.%d" % (len(self.addresses) + 2))
        config = {"serverId": server["id"], "name": server["name"], "host": self.data["serverHost"],
                  "publicKey": server["publicKey"], "address": address, "dns": "10.66.0.1", "mtu": 1160,
                  "awgPort": server["awgPort"], "altPorts": server.get("altPorts", []),
                  "awg": server.get("awg", {}), "routing": "game",
                  "readyInSeconds": server.get("readyInSeconds", 0)}
        if "fec" in server:
            config["fec"] = server["fec"]
        return config

    def udp_ports(self):
        for server in self.data["servers"]:
            if server["online"]:
                yield from [server["awgPort"], *server.get("altPorts", []),
                            *([server["fec"]["port"]] if "fec" in server else [])]

    # ---- tickets ----

    def new_ticket(self, account, subject, messages, status="open"):
        ticket = {"id": "t-%d" % (len(self.tickets) + 1), "account": account["id"], "subject": subject,
                  "status": status, "createdAt": iso(now()), "messages": []}
        for message in messages:
            self.add_message(ticket, message["author"], message["body"])
        ticket["status"] = status
        self.tickets.append(ticket)
        return ticket

    @staticmethod
    def add_message(ticket, author, body):
        ticket["messages"].append({"id": "m-%d" % (len(ticket["messages"]) + 1), "author": author,
                                   "body": body, "createdAt": iso(now())})
        ticket["lastMessageAt"] = iso(now())
        ticket["status"] = "open"

    def subscriber_tickets(self, account):
        if not account["subscription"]["subscriber"]:
            raise ApiError(403, "subscription_required", "ثبت تیکت مخصوص کاربرانی است که اشتراک خریده‌اند")
        return [t for t in self.tickets if t["account"] == account["id"]]

    def ticket(self, account, ticket_id):
        for ticket in self.subscriber_tickets(account):
            if ticket["id"] == ticket_id:
                return ticket
        raise ApiError(404, "not_found", "این تیکت پیدا نشد")

    @staticmethod
    def ticket_json(ticket):
        return {k: ticket[k] for k in ("id", "subject", "status", "createdAt", "lastMessageAt")}

    def thread_json(self, ticket):
        return {"ticket": self.ticket_json(ticket), "messages": ticket["messages"]}

    def ticket_list(self, account):
        mine = sorted(self.subscriber_tickets(account), key=lambda t: t["lastMessageAt"], reverse=True)
        open_count = sum(1 for t in mine if t["status"] != "closed")
        return {"canCreate": open_count < MAX_OPEN_TICKETS, "tickets": [self.ticket_json(t) for t in mine]}

    def create_ticket(self, account, body):
        subject, message = body.get("subject", "").strip(), body.get("message", "").strip()
        open_count = sum(1 for t in self.subscriber_tickets(account) if t["status"] != "closed")
        if open_count >= MAX_OPEN_TICKETS:
            raise ApiError(409, "too_many_open", "")
        if len(subject) < 3 or len(message) < 2:
            raise ApiError(400, "invalid_request", "موضوع یا پیام خیلی کوتاه است")
        return self.thread_json(self.new_ticket(account, subject, [{"author": "user", "body": message}]))

    # ---- public ----

    def plans(self, base):
        return {"purchaseEnabled": self.data["purchaseEnabled"], "termsUrl": base + self.data["termsPath"],
                "plans": [dict({k: v for k, v in p.items() if k != "image"}, imageUrl=base + "/media/" + p["image"])
                          for p in self.data["plans"]]}

    def tutorials(self, platform, base):
        return {"tutorials": [dict({k: v for k, v in t.items() if k != "media"},
                                   **({"mediaUrl": base + "/media/" + t["media"]} if "media" in t else {}))
                              for t in self.data["tutorials"] if t["platform"] in ("all", platform)]}

    def route(self, method, path, query, body, token, base):
        """The answer to one request, as a JSON object."""
        with self.lock:
            if (method, path) == ("GET", "/api/v1/app/latest"):
                return {"android": self.data["latest"]}
            if (method, path) == ("GET", "/api/v1/plans"):
                return self.plans(base)
            if (method, path) == ("GET", "/api/v1/tutorials"):
                return self.tutorials(query.get("platform", ["all"])[0], base)
            if (method, path) == ("POST", "/api/v1/client/login"):
                return self.login(body, base)
            account = self.account(token)
            if (method, path) == ("POST", "/api/v1/client/logout"):
                self.tokens.pop(token, None)
                return {"ok": True}
            if (method, path) == ("GET", "/api/v1/client/account"):
                return self.account_json(account, token, base)
            if (method, path) == ("GET", "/api/v1/client/servers"):
                return self.servers_json()
            if (method, path) == ("GET", "/api/v1/client/tickets"):
                return self.ticket_list(account)
            if (method, path) == ("POST", "/api/v1/client/tickets"):
                return self.create_ticket(account, body)
            match = re.fullmatch(r"/api/v1/client/servers/([\w-]+)/config", path)
            if match and method == "POST":
                return self.config(account, match.group(1), body)
            match = re.fullmatch(r"/api/v1/client/tickets/([\w-]+)(/messages|/close)?", path)
            if match:
                ticket = self.ticket(account, match.group(1))
                if method == "POST" and match.group(2) == "/messages":
                    if len(body.get("message", "").strip()) < 2:
                        raise ApiError(400, "invalid_request", "پیام را بنویس")
                    self.add_message(ticket, "user", body["message"].strip())
                elif method == "POST" and match.group(2) == "/close":
                    ticket["status"] = "closed"
                elif method != "GET" or match.group(2):
                    raise ApiError(405, "method_not_allowed", "")
                return self.thread_json(ticket)
            raise ApiError(404, "not_found", "")


class Handler(BaseHTTPRequestHandler):
    site = None

    def answer(self, method):
        url = urlsplit(self.path)
        base = "https://" + self.headers.get("Host", "127.0.0.1")
        if method == "GET" and url.path.startswith("/media/"):
            return self.media(os.path.basename(url.path))
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            auth = self.headers.get("Authorization", "")
            token = auth[7:] if auth.startswith("Bearer ") else None
            status, reply = 200, self.site.route(method, url.path, parse_qs(url.query), body, token, base)
        except ApiError as e:
            status, reply = e.status, {"error": e.code, "message": e.message}
        except ValueError:
            status, reply = 400, {"error": "invalid_request", "message": "درخواست نامعتبر"}
        self.send(status, "application/json", json.dumps(reply, ensure_ascii=False).encode())

    def media(self, name):
        path = os.path.join(HERE, "media", name)
        if not os.path.isfile(path):
            return self.send(404, "text/plain", b"not found")
        with open(path, "rb") as f:
            self.send(200, mimetypes.guess_type(name)[0] or "application/octet-stream", f.read())

    def send(self, status, kind, data):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def log_message(self, fmt, *args):
        pass


def certificate(state):
    cert, key = os.path.join(state, "cert.pem"), os.path.join(state, "key.pem")
    if not os.path.exists(cert):
        os.makedirs(state, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
    return cert, key


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8443)
    parser.add_argument("--state", default=os.path.join(HERE, "..", "target", "stub-api"))
    parser.add_argument("--data", default=os.path.join(HERE, "api-data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.site = Site(json.load(f))
    for port in Handler.site.udp_ports():
        udp_peer.answer(Handler.site.data["serverHost"], port)
    cert, key = certificate(os.path.abspath(args.state))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("READY https://127.0.0.1:%d %s" % (server.server_address[1], cert), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
