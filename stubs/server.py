# Stand-in for the symbol store, the build-data service and Sentry: answers every POST with {} and saves its body.
import http.server, os, sys
port, out = int(sys.argv[1]), sys.argv[2]
os.makedirs(out, exist_ok=True)
count = 0

class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        global count
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        count += 1
        open(os.path.join(out, f"{count}{self.path.replace('/', '_')}"), 'wb').write(body)
        print('POST', self.path, len(body), flush=True)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(b'{}')

http.server.HTTPServer(('127.0.0.1', port), Handler).serve_forever()
