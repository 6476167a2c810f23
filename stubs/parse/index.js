/*
 * A stand-in for the like exchange's backend, for tests and runs on this machine only: the served
 * parse-server on PostgreSQL, on 127.0.0.1, with the exchange's cloud functions (cloud/main.js),
 * the prices and limits the program reads from its Config, and the "vkontakte" sign-in check,
 * which asks the API stand-in who owns the access token.
 *   PARSE_PORT      the port to listen on
 *   DATABASE_URI    the PostgreSQL database, e.g. postgres://postgres@127.0.0.1:5432/exchange
 *   VK_API_URL_FILE a file holding the API stand-in's URL, e.g. http://127.0.0.1:40000 (read at
 *                   each sign-in, so that the tests can start a new API stand-in for each test)
 * Prints "ready <url>" once it answers, and exits when its standard input closes (the process that
 * started it ended).
 */
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PARSE_PORT || 1338);
const serverURL = 'http://127.0.0.1:' + port + '/parse';
const masterKey = process.env.PARSE_MASTER_KEY || 'exchange-master-key';

// The prices (coins), minimum order sizes and local rate limits the program reads, and the coins
// each purchasable product gives (keyed by product id, dots as underscores).
const config = {
  getLike: 2, getRepost: 3, getFriend: 5,
  putLike: 1, putRepost: 2, putFriend: 3, putGroupMember: 3, installApp: 30,
  minLikesCount: 10, minRepostsCount: 5, minFriendsCount: 5,
  maxLikesPerHour: 30, maxRepostsPerDay: 20, maxFriendsPerDay: 20,
  com_qualadex_vkontakte_r99: 100, com_qualadex_vkontakte_r199: 250,
};

// The sign-in check: the token must belong to the user id the program sends.
const vkontakte = {
  validateAppId: () => Promise.resolve(),
  validateAuthData: async authData => {
    const api = fs.readFileSync(process.env.VK_API_URL_FILE, 'utf8').trim();
    const url = api + '/method/users.get?v=5.131&access_token=' + encodeURIComponent(authData.access_token || '');
    const answer = await (await fetch(url)).json();
    const user = answer.response && answer.response[0];
    if (!user || String(user.id) !== String(authData.id)) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'vkontakte auth is invalid for this user.');
    }
  },
};

ParseServer.startApp({
  appId: 'PARSE_APPLICATION_ID',
  masterKey,
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.DATABASE_URI,
  serverURL,
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  auth: { vkontakte },
  verifyServerUrl: false,
  // Cloud code reaches the server over HTTP: this version's direct route finds no Config route.
  directAccess: false,
  logLevel: 'warn',
}).then(async () => {
  const saved = await fetch(serverURL + '/config', {
    method: 'PUT',
    headers: { 'X-Parse-Application-Id': 'PARSE_APPLICATION_ID', 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' },
    body: JSON.stringify({ params: config }),
  });
  if (!saved.ok) throw new Error('config: ' + await saved.text());
  console.log('ready ' + serverURL);
  process.stdin.on('end', () => process.exit(0)).resume();
}, e => {
  console.error(e);
  process.exit(1);
});
