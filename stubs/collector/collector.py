#!/usr/bin/env python3
"""Stand-in for the SDK's collector server, for the README's example and local tries.

POST /session takes the SDK's session data and answers the vid kept for its device fingerprint
(a new one for a new fingerprint) and a fresh token cookie. POST /report takes a crash report and
prints it. Usage: collector.py [port] (0 or none: a free port, printed at start)."""
import json
import secrets
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

vids = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            data = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400, {"error": "the body is not JSON"})
        if self.path == "/session" and data.get("fingerprint"):
            vid = vids.setdefault(data["fingerprint"], str(uuid.uuid4()))
            self.answer(200, {"vid": vid, "cookies": [{"name": "_pxtoken", "value": secrets.token_hex(16)}]})
        elif self.path == "/report":
            print(f"crash report from app {self.headers.get('x-app-id')}: {json.dumps(data)}", flush=True)
            self.answer(200, {})
        else:
            self.answer(400, {"error": "unknown call"})

    def answer(self, status, body):
        text = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(text)))
        self.end_headers()
        self.wfile.write(text)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(f"collector listening on port {server.server_address[1]}", flush=True)
    server.serve_forever()
