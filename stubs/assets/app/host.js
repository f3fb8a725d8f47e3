// Stand-in for the app's node backend, packaged as assets/app/host.js. It speaks Backend's side
// of the protocol: listens on 127.0.0.1 at SLOP_PORT (another free port when that one is taken),
// prints SLOP_READY {"port":N}, serves a plain page at / to requests that carry
// SLOP_SESSION_TOKEN as token (403 otherwise), prints SLOP_STATUS frames when SLOP_STATUS_LINES
// is 1, turns its API on and off at /api?on=1|0[&model=NAME], and exits when its stdin closes.
"use strict";
const http = require("http");

const token = process.env.SLOP_SESSION_TOKEN;
let port = 0;
let api = false;
let model = null;

function status() {
  if (process.env.SLOP_STATUS_LINES !== "1") return;
  const url = api ? `http://127.0.0.1:${port}/v1` : null;
  console.log("SLOP_STATUS " + JSON.stringify({ api, url, model, state: api ? "serving" : "idle" }));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, "http://127.0.0.1");
  if (!token || url.searchParams.get("token") !== token) {
    res.writeHead(403, { "content-type": "text/plain" });
    res.end("forbidden\n");
  } else if (url.pathname === "/api") {
    api = url.searchParams.get("on") === "1";
    model = api ? url.searchParams.get("model") : null;
    status();
    res.writeHead(200, { "content-type": "application/json" });
    res.end(JSON.stringify({ api, model }) + "\n");
  } else {
    res.writeHead(200, { "content-type": "text/html; charset=utf-8" });
    res.end("<!doctype html><title>Slop Studio</title><h1>Slop Studio</h1><p>The backend is running.</p>\n");
  }
});

server.on("error", (e) => {
  if (e.code !== "EADDRINUSE" || port) throw e;
  server.listen(0, "127.0.0.1");
});
server.on("listening", () => {
  port = server.address().port;
  console.log(`SLOP_READY {"port":${port}}`);
  status();
});
server.listen(Number(process.env.SLOP_PORT) || 0, "127.0.0.1");

process.stdin.on("end", () => process.exit(0));
process.stdin.resume();
