#!/usr/bin/env python3
"""Stand-in for the three outside servers that the player talks to and that can't be had here:
the device backend (https://backend.example: registration, claiming, media, screen captures),
the weather forecast API (api.open-meteo.com) and the exchange rate API (api.frankfurter.dev).

It listens on 127.0.0.1 as an HTTPS proxy: the JVM's https.proxyHost/Port lead the app's requests
here, it answers CONNECT and ends TLS with a certificate for those hosts that it makes at start,
trusted through stubs/run/trust.p12 (password stand-in). Claim a device from another shell with
  curl -X POST 'http://127.0.0.1:PORT/claim?code=CODE'

Usage: python3 stubs/server.py [PORT]   (default 8443)
"""
import json, math, os, random, secrets, shutil, ssl, subprocess, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
HOSTS = ["backend.example", "api.open-meteo.com", "api.frankfurter.dev"]
MEDIA_PATH = "/storage/v1/object/authenticated/media/"
codes, tokens = {}, {}  # uid -> activation code; uid -> token once claimed


def load(name):
    with open(os.path.join(HERE, name)) as f:
        return json.load(f)


def make_certificate():
    shutil.rmtree(RUN, ignore_errors=True)
    os.makedirs(os.path.join(RUN, "screens"))
    key, cert = os.path.join(RUN, "key.pem"), os.path.join(RUN, "cert.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=stand-in",
                    "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS), "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert, "-storetype", "PKCS12",
                    "-keystore", os.path.join(RUN, "trust.tmp"), "-storepass", "stand-in"], check=True, capture_output=True)
    os.rename(os.path.join(RUN, "trust.tmp"), os.path.join(RUN, "trust.p12"))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tunneled = False

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile, self.wfile = self.connection.makefile("rb"), self.connection.makefile("wb")
        self.tunneled = True

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        host = self.headers.get("Host", "").split(":")[0] if self.tunneled else "proxy"
        route = {"backend.example": self.backend, "api.open-meteo.com": self.forecast,
                 "api.frankfurter.dev": self.latest, "proxy": self.claim}.get(host)
        if route is None:
            return self.answer(404, {"error": "unknown host " + host})
        route(url.path, query, body)

    do_POST = do_GET

    def answer(self, status, data, kind="application/json"):
        payload = data if isinstance(data, bytes) else json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)
        self.wfile.flush()

    def claim(self, path, query, body):
        uid = next((u for u, c in codes.items() if c == query.get("code")), None)
        if path != "/claim" or uid is None:
            return self.answer(404, {"error": "no device shows that code"})
        tokens[uid] = secrets.token_hex(16)
        del codes[uid]
        print(f"claimed {uid}", flush=True)
        self.answer(200, {"uid": uid})

    def backend(self, path, query, body):
        if path == "/functions/v1/device-register":
            uid = json.loads(body or b"{}").get("uid", "")
            if uid in tokens:
                return self.answer(200, dict(load("playlist.json"), token=tokens[uid]))
            if uid not in codes:
                codes[uid] = f"{random.randrange(10 ** 6):06d}"
                print(f"activation code {codes[uid]} for {uid}", flush=True)
            return self.answer(200, {"activation_code": codes[uid]})
        if path.startswith(MEDIA_PATH):
            uid, _, name = path[len(MEDIA_PATH):].partition("/")
            file = os.path.join(HERE, "media", os.path.basename(name))
            if uid not in tokens or self.headers.get("Authorization") != "Bearer " + tokens[uid]:
                return self.answer(401, {"error": "unauthorized"})
            if not os.path.isfile(file):
                return self.answer(404, {"error": "no such media"})
            with open(file, "rb") as f:
                return self.answer(200, f.read(), "application/octet-stream")
        if path == "/functions/v1/device-screenshot" and "uid" in query:
            with open(os.path.join(RUN, "screens", os.path.basename(query["uid"]) + ".png"), "wb") as f:
                f.write(body)
            print(f"screen capture from {query['uid']}: {len(body)} bytes", flush=True)
            return self.answer(200, {"stored": len(body)})
        self.answer(404, {"error": "not found"})

    def forecast(self, path, query, body):
        lat, lon = float(query.get("latitude", 0)), float(query.get("longitude", 0))
        place = min(load("weather.json"), key=lambda p: math.hypot(p["latitude"] - lat, p["longitude"] - lon))
        unit = query.get("temperature_unit", "celsius")
        convert = (lambda c: round(c * 9 / 5 + 32, 1)) if unit == "fahrenheit" else (lambda c: c)
        current = dict(place["current"])
        for key in ("temperature_2m", "apparent_temperature"):
            current[key] = convert(current[key])
        daily = {k: [convert(v) for v in values] for k, values in place["daily"].items()}
        self.answer(200, {"latitude": place["latitude"], "longitude": place["longitude"], "current": current, "daily": daily})

    def latest(self, path, query, body):
        data = load("rates.json")
        symbols = [s for s in query.get("symbols", "").split(",") if s in data["rates"]]
        self.answer(200, {"amount": 1.0, "base": "USD", "date": data["date"], "rates": {s: data["rates"][s] for s in symbols}})

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.tls = make_certificate()
    print(f"stand-in listening on 127.0.0.1:{port}; trust store {RUN}/trust.p12", flush=True)
    server.serve_forever()
