#!/usr/bin/env python3
# Stand-in for the picture host: serves <number>.jpg from this folder for a path ending so, else 404.
# Java reaches it as its HTTP proxy. Usage: host.py [PORT]; prints the port (a free one by default).
import http.server, os, re, sys

here = os.path.dirname(os.path.abspath(__file__))


class Host(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        m = re.search(r"(\d+)\.jpg$", self.path)
        f = m and os.path.join(here, m.group(1) + ".jpg")
        if not f or not os.path.isfile(f):
            return self.send_error(404)
        data = open(f, "rb").read()
        self.send_response(200)
        self.send_header("Content-Type", "image/jpeg")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


server = http.server.HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Host)
print(server.server_port, flush=True)
server.serve_forever()
