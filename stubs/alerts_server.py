#!/usr/bin/env python3
"""Stand-in for the alerts server, which can't be had here: a small working replacement of
GET /api/alerts/latest.php?since_id=N&limit=N&token=T, listening on loopback.

Its alerts are a JSON list of {"id","level","title","body","meta","ts"} objects in the file named
on the command line, read anew on each request. It answers those with id above since_id, newest
first, at most limit of them, and cursor the highest id returned (since_id when none); a token
other than the one it was started with gets {"success": false}.

Usage: python3 stubs/alerts_server.py ALERTS_FILE TOKEN [PORT]
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ALERTS_FILE, TOKEN = sys.argv[1], sys.argv[2]
PORT = int(sys.argv[3]) if len(sys.argv) > 3 else 8765


class AlertsHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/api/alerts/latest.php":
            self.send_error(404)
            return
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        since_id = int(query.get("since_id", "0"))
        limit = int(query.get("limit", "20"))
        if query.get("token") != TOKEN:
            reply = {"success": False}
        else:
            with open(ALERTS_FILE, encoding="utf-8") as f:
                alerts = json.load(f)
            newer = sorted((a for a in alerts if a["id"] > since_id), key=lambda a: a["id"], reverse=True)
            batch = newer[:limit]
            reply = {"success": True, "alerts": batch, "cursor": max((a["id"] for a in batch), default=since_id)}
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), AlertsHandler)
    print(f"alerts stand-in on http://127.0.0.1:{PORT}/api/alerts/latest.php", flush=True)
    server.serve_forever()
