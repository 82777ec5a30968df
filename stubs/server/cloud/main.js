// Stand-in cloud code of the Free4U Parse backend, written for this project from the app's
// callers (DettaglioFreePonPackActivity, MyFreeponActivity, MyFreePonAdapter, VicinoaMeActivity,
// EncoderActivity, GetFreePonpackActivity). The current user is the session's (request.user).
// Errors are Parse errors whose code is the number and whose message is that number.
const crypto = require('crypto');

const M = { useMasterKey: true };
const HOUR = 3600000;
const DAY = 24 * HOUR;

function fail(code) {
  throw new Parse.Error(code, String(code));
}

// Unexpected failures answer -2 ("anything else"); the functions' own negative codes pass through.
function define(name, fn) {
  Parse.Cloud.define(name, async (req) => {
    try {
      return await fn(req);
    } catch (e) {
      if (e instanceof Parse.Error && e.code < 0) throw e;
      console.error(`${name}:`, e);
      fail(-2);
    }
  });
}

async function findPack(id) {
  if (!id || typeof id !== 'string') return null;
  return new Parse.Query('FreePonPack').equalTo('objectId', id).first(M);
}

function activeOfPack(user, pack) {
  return new Parse.Query('FreePonDetail')
    .equalTo('user', user).equalTo('freePonPack', pack).equalTo('statusFlag', 'A')
    .descending('downloadedDate').first(M);
}

async function newUniqueCode() {
  for (;;) {
    const code = String(crypto.randomInt(1e9, 1e10)); // 10 digits
    if (!(await new Parse.Query('FreePonDetail').equalTo('uniqueCode', code).first(M))) return code;
  }
}

const text = (v) => (v === undefined || v === null ? undefined : String(v));

// {freeponPackId, timeZone (hours east of UTC)} -> true: the user may download one now;
// false: the user holds an active FreePon of that pack.
// -1 no such pack, -4 no user, -6 one of this pack downloaded today, -3 nothing left, -2 else.
define('checkFreeponAvailability', async (req) => {
  const pack = await findPack(req.params.freeponPackId);
  if (!pack) fail(-1);
  if (!req.user) fail(-4);
  if (await activeOfPack(req.user, pack)) return false;

  const offset = Math.round(Number(req.params.timeZone) || 0) * HOUR;
  const local = Date.now() + offset;
  const startOfToday = new Date(local - (local % DAY) - offset);
  const today = await new Parse.Query('FreePonDetail')
    .equalTo('user', req.user).equalTo('freePonPack', pack)
    .greaterThanOrEqualTo('downloadedDate', startOfToday).first(M);
  if (today) fail(-6);

  // An active exception calendar replaces the pack's total, as the app's list does.
  const now = new Date();
  const exception = await new Parse.Query('FreePonExceptionCalendar')
    .equalTo('freePonPack', pack).equalTo('flagStatus', 'A')
    .lessThanOrEqualTo('exceptionStartDate', now).greaterThanOrEqualTo('exceptionEndDate', now).first(M);
  const total = exception ? exception.get('spendableMax') || 0 : pack.get('freePonTotal') || 0;
  if (total + (pack.get('freePonExpired') || 0) - (pack.get('freePonDownloaded') || 0) <= 0) fail(-3);
  return true;
});

// {freeponPackId, phoneId, phoneSo, phoneSoVersion} -> the new FreePonDetail (status A, the pack's
// endDate, a 10-character uniqueCode); the download is counted on the pack.
// -3 no user, -1 no such pack, -2 it could not be created.
define('downloadFreepon', async (req) => {
  if (!req.user) fail(-3);
  const pack = await findPack(req.params.freeponPackId);
  if (!pack) fail(-1);
  const detail = new Parse.Object('FreePonDetail');
  detail.setACL(new Parse.ACL(req.user));
  detail.set({
    user: req.user,
    freePonPack: pack,
    statusFlag: 'A',
    downloadedDate: new Date(),
    endDate: pack.get('endDate'),
    uniqueCode: await newUniqueCode(),
    phoneId: text(req.params.phoneId),
    phoneSo: text(req.params.phoneSo),
    phoneSoVersion: text(req.params.phoneSoVersion),
  });
  await detail.save(null, M);
  pack.increment('freePonDownloaded');
  await pack.save(null, M);
  return new Parse.Query('FreePonDetail').get(detail.id, M);
});

// {freeponPackId} -> the user's active FreePonDetail of that pack; error -1 when there is none
// (no user, no such pack, none held). The detail's catch then offers Download and keeps the
// availability error for its tap; an explicit null would reach it as JSONObject.NULL.
define('getFreeponOfPack', async (req) => {
  const pack = req.user ? await findPack(req.params.freeponPackId) : null;
  const held = pack ? await activeOfPack(req.user, pack) : null;
  if (!held) fail(-1);
  return held;
});

// {freeponDetailId, phoneId...} -> true once that FreePon is marked used (status D, usageDate,
// counted as spent on its pack). -1 no such FreePon, -2 not active.
define('useFreepon', async (req) => {
  const id = req.params.freeponDetailId;
  const detail = id && typeof id === 'string'
    ? await new Parse.Query('FreePonDetail').equalTo('objectId', id).first(M) : null;
  if (!detail) fail(-1);
  if (detail.get('statusFlag') !== 'A') fail(-2);
  detail.set('statusFlag', 'D');
  detail.set('usageDate', new Date());
  await detail.save(null, M);
  const pack = detail.get('freePonPack');
  if (pack) {
    pack.increment('freePonSpent');
    await pack.save(null, M);
  }
  return true;
});
