# Stand-in for the symbol store, build-data service and Sentry: saves each POST body in DIR, answers {}.
import http.server, itertools, sys
count = itertools.count(1)
class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers['Content-Length'] or 0))
        open(f"{sys.argv[2]}/{next(count)}{self.path.replace('/', '_')}", 'wb').write(body)
        print('POST', self.path, len(body), flush=True)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(b'{}')
http.server.HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
