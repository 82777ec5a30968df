// Stand-in for the Parse backend of Free4U (api.parse.com) and its image servers, written for this
// project: the settings shared by index.js (the server) and seed.js (the data).
const path = require('path');

const STUBS = path.resolve(__dirname, '..');
const RUN = process.env.FREE4U_RUN_DIR || path.join(STUBS, '.run');

module.exports = {
  STUBS,
  RUN,
  IMAGES: path.join(STUBS, 'images'),
  // The two backends of SceltaDbActivity ("Sviluppo", "Collaudo"): application id -> client key.
  // Both are served by one parse-server (the first id), so they see the same data.
  APPS: {
    YOUR_DEV_PARSE_APPLICATION_ID: 'YOUR_DEV_PARSE_CLIENT_KEY',
    YOUR_TEST_PARSE_APPLICATION_ID: 'YOUR_TEST_PARSE_CLIENT_KEY',
  },
  APP_ID: 'YOUR_DEV_PARSE_APPLICATION_ID',
  CLIENT_KEY: 'YOUR_DEV_PARSE_CLIENT_KEY',
  MASTER_KEY: process.env.FREE4U_MASTER_KEY || 'free4u-standin-master-key',
  DATABASE_URI: process.env.FREE4U_DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/free4u',
  HTTPS_PORT: Number(process.env.FREE4U_HTTPS_PORT || 443),
  HTTP_PORT: Number(process.env.FREE4U_HTTP_PORT || 80),
  // Plain http on the loopback only, for the server's own calls and for seed.js.
  INTERNAL_PORT: Number(process.env.FREE4U_INTERNAL_PORT || 1337),
  CERT: process.env.FREE4U_CERT || path.join(RUN, 'cert.pem'),
  KEY: process.env.FREE4U_KEY || path.join(RUN, 'key.pem'),
};
