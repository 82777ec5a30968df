// Stand-in for the Parse backend of Free4U (https://api.parse.com/1/) and for its image and
// sponsor servers (*.example), written for this project. One node process:
//   https :443  parse-server at /1 (both application ids of SceltaDbActivity) + the image routes
//   http  :80   the image routes (images/thumbs/media/static.example)
//   http  127.0.0.1:1337  parse-server at /1 for the server itself and seed.js
// Data lives in PostgreSQL + PostGIS (see ../start.sh); cloud functions in cloud/main.js.
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const express = require('express');
// No log files (parse-server's default is ./logs, written before its options apply); console only.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const { ParseServer } = require('parse-server');
const C = require('./config');

// Answers the named placeholder PNG of stubs/images, 404 for an unknown name.
function sendImage(res, name) {
  const file = path.join(C.IMAGES, name || '');
  if (!/^[\w.-]+\.png$/i.test(name || '') || !fs.existsSync(file)) return res.status(404).type('text').send('not found');
  res.type('png').sendFile(file);
}

function imageRoutes() {
  const r = express.Router();
  r.get('/partners/public/:name', (req, res) => sendImage(res, req.params.name));
  // img=/partners/public/<name> (the gallery sends a doubled slash): the last segment names the file.
  r.get('/partners/handlers/Thumbnails.ashx', (req, res) => sendImage(res, String(req.query.img || '').split('/').pop()));
  r.get('/partners/sponsor.ashx', (req, res) => sendImage(res, 'sponsor.png'));
  return r;
}

// Requests of the second application id (and its client key) are served as the first one.
function aliasApplication(req, res, next) {
  const id = req.headers['x-parse-application-id'];
  if (id && id !== C.APP_ID && C.APPS[id]) {
    req.headers['x-parse-application-id'] = C.APP_ID;
    if (req.headers['x-parse-client-key'] === C.APPS[id]) req.headers['x-parse-client-key'] = C.CLIENT_KEY;
  }
  next();
}

async function main() {
  const parse = new ParseServer({
    appId: C.APP_ID,
    clientKey: C.CLIENT_KEY,
    masterKey: C.MASTER_KEY,
    databaseURI: C.DATABASE_URI,
    serverURL: `http://127.0.0.1:${C.INTERNAL_PORT}/1`,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    allowCustomObjectId: true, // seed.js gives the seeded objects fixed ids
    allowClientClassCreation: false,
    logsFolder: null,
    logLevel: process.env.FREE4U_LOG_LEVEL || 'error',
    verifyServerUrl: false,
  });
  await parse.start();

  const app = express();
  app.use('/1', aliasApplication, parse.app);
  app.use(imageRoutes());

  const images = express();
  images.use(imageRoutes());

  const internal = express();
  internal.use('/1', parse.app);

  const tls = { key: fs.readFileSync(C.KEY), cert: fs.readFileSync(C.CERT) };
  const listen = (server, port, host) => new Promise((ok, ko) => server.once('error', ko).listen(port, host, ok));
  await listen(http.createServer(internal), C.INTERNAL_PORT, '127.0.0.1');
  await listen(https.createServer(tls, app), C.HTTPS_PORT);
  await listen(http.createServer(images), C.HTTP_PORT);
  console.log(`free4u stand-in: https :${C.HTTPS_PORT} (/1 + images), http :${C.HTTP_PORT} (images), http 127.0.0.1:${C.INTERNAL_PORT} (/1)`);
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
