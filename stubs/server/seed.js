// Stand-in data for the Free4U Parse backend, written for this project: wipes the app's classes
// and seeds shops, packs, FreePons, tags, users... around Milan (45.4642, 9.1900), with IT and EN
// texts, through the running server (../start.sh starts it) with the master key. Idempotent.
const C = require('./config');

const BASE = process.env.FREE4U_SEED_URL || `http://127.0.0.1:${C.INTERNAL_PORT}/1`;
const DAY = 24 * 3600000;
const NOW = Date.now();

async function api(method, path, body) {
  const res = await fetch(BASE + path, {
    method,
    headers: { 'X-Parse-Application-Id': C.APP_ID, 'X-Parse-Master-Key': C.MASTER_KEY, 'Content-Type': 'application/json' },
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const json = await res.json().catch(() => ({}));
  if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

const date = (ms) => ({ __type: 'Date', iso: new Date(ms).toISOString() });
const daysFromNow = (n) => date(NOW + n * DAY);
const geo = (latitude, longitude) => ({ __type: 'GeoPoint', latitude, longitude });
const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const publicRead = (owner) => ({ '*': { read: true }, ...(owner ? { [owner]: { read: true, write: true } } : {}) });

async function create(className, data) {
  const path = className === '_User' ? '/users' : `/classes/${className}`;
  const out = await api('POST', path, data);
  return out.objectId;
}

// A localised text: one object of class Translations with a field per language code.
async function t(IT, EN = IT) {
  return ptr('Translations', await create('Translations', { IT, EN }));
}

const CLASSES = ['_Session', 'FreePonDetail', 'FreePonExceptionCalendar', 'FreePonPack', 'Showcases', 'Tags',
  'ShopWindow', 'Shops', '_User', 'Availability', 'GeneralUseConditions', 'Cities', 'Nations', 'Occupation', 'Translations'];
const READ_ONLY = { find: { '*': true }, get: { '*': true }, count: { '*': true }, create: {}, update: {}, delete: {}, addField: {}, protectedFields: { '*': [] } };

async function wipe() {
  const { results } = await api('GET', '/schemas');
  const existing = new Set(results.map((s) => s.className));
  for (const c of CLASSES) if (existing.has(c)) await api('DELETE', `/purge/${c}`);
}

async function seed() {
  // Places
  const italy = await create('Nations', { objectId: 'natItaly01', description: 'Italia' });
  const milan = 'cityMilan1';
  await create('Cities', { objectId: milan, name: 'Milano', IT: 'Milano', EN: 'Milan' });
  await create('Cities', { objectId: 'cityRome01', name: 'Roma', IT: 'Roma', EN: 'Rome' });
  await create('Cities', { objectId: 'cityTurin1', name: 'Torino', IT: 'Torino', EN: 'Turin' });
  await create('Occupation', { objectId: 'occStuden1', name: await t('Studente', 'Student') });
  await create('Occupation', { objectId: 'occEmploy1', name: await t('Impiegato', 'Employee') });
  await create('Occupation', { objectId: 'occFreela1', name: await t('Libero professionista', 'Freelancer') });

  // Users: the shop owners (their PIN readable by everyone, as shop.user.pin) and two customers.
  const user = (objectId, username, extra) => create('_User', {
    objectId, username, password: 'password1', email: `${username}@free4u.example`, ACL: publicRead(objectId), ...extra });
  await user('ownDuomo01', 'caffeduomo', { pin: '1234' });
  await user('ownBrera01', 'pizzeriabrera', { pin: '2345' });
  await user('ownNavig01', 'librerianavigli', { pin: '3456' });
  await user('ownSempi01', 'gelateriasempione', { pin: '4567' });
  const customer = { searchRadius: 10, city: ptr('Cities', milan), gender: 'M', birthDate: date(Date.UTC(1985, 4, 20)) };
  await user('usrMario01', 'mario', { ...customer, occupation: ptr('Occupation', 'occEmploy1') });
  await user('usrLuigi01', 'luigi', { ...customer, searchRadius: 5, occupation: ptr('Occupation', 'occStuden1'), birthDate: date(Date.UTC(1992, 10, 3)) });

  // Shops around Milan (45.4642, 9.1900)
  const shops = [
    ['shopDuomo1', 'SHOP001', 'Caffe Duomo', 'Piazza del Duomo 1', 45.4641, 9.1916, 'ownDuomo01', 'duomo',
      '<p>Bar storico in piazza del Duomo: caffè, cornetti e aperitivi.</p>', '<p>Historic bar on the Duomo square: coffee, croissants and aperitifs.</p>'],
    ['shopBrera1', 'SHOP002', 'Pizzeria Brera', 'Via Brera 12', 45.4720, 9.1880, 'ownBrera01', 'brera',
      '<p>Pizza napoletana cotta nel forno a legna.</p>', '<p>Neapolitan pizza baked in a wood-fired oven.</p>'],
    ['shopNavig1', 'SHOP003', 'Libreria Navigli', 'Ripa di Porta Ticinese 7', 45.4530, 9.1780, 'ownNavig01', 'navigli',
      '<p>Libri nuovi e usati sul Naviglio Grande.</p>', '<p>New and second-hand books on the Naviglio Grande.</p>'],
    ['shopSempi1', 'SHOP004', 'Gelateria Sempione', 'Corso Sempione 5', 45.4760, 9.1730, 'ownSempi01', 'sempione',
      '<p>Gelato artigianale vicino all\'Arco della Pace.</p>', '<p>Artisan ice cream near the Arch of Peace.</p>'],
  ];
  for (const [objectId, idShop, name, address, lat, lon, owner, win, dIT, dEN] of shops) {
    await create('Shops', {
      objectId, idShop, name, address, phone: '+39 02 1234567', website: `http://www.${win}.example`, email: `info@${win}.example`,
      position: geo(lat, lon), city: ptr('Cities', milan), nation: ptr('Nations', italy), description: await t(dIT, dEN), user: ptr('_User', owner),
    });
    for (const n of [1, 2]) {
      await create('ShopWindow', {
        shop: ptr('Shops', objectId), img: await t(`win_${win}_${n}.png`),
        description: await t(`${name}: vetrina ${n}`, `${name}: window ${n}`),
      });
    }
  }

  // Packs: [id, shop, title IT/EN, image, total, expired, downloaded, spent, status, start, end]
  const useCond = (IT, EN) => t(`<p>${IT}</p>`, `<p>${EN}</p>`);
  const packs = [
    ['packCaffe1', 'shopDuomo1', 'SHOP001', 'Caffè espresso gratis', 'Free espresso', 'pack_caffe.png', 100, 0, 10, 3, 'A', -10, 30],
    ['packPizza1', 'shopBrera1', 'SHOP002', 'Pizza margherita in omaggio', 'Free margherita pizza', 'pack_pizza.png', 20, 2, 10, 4, 'A', -10, 30],
    ['packLibro1', 'shopNavig1', 'SHOP003', 'Segnalibro in regalo', 'Free bookmark', 'pack_libro.png', 5, 0, 2, 1, 'A', -10, 30],
    ['packGelat1', 'shopSempi1', 'SHOP004', 'Cono gelato omaggio', 'Free ice cream cone', 'pack_gelato.png', 10, 0, 10, 6, 'A', -10, 30],
    ['packCorne1', 'shopDuomo1', 'SHOP001', 'Cornetto e cappuccino', 'Croissant and cappuccino', 'pack_cornetto.png', 30, 5, 30, 20, 'S', -60, -30],
  ];
  for (const [objectId, shop, shopId, tIT, tEN, img, total, expired, downloaded, spent, statusFlag, start, end] of packs) {
    await create('FreePonPack', {
      objectId, shop: ptr('Shops', shop), shopId, statusFlag, startDate: daysFromNow(start), endDate: daysFromNow(end),
      title: await t(tIT, tEN), description: await t(`<p>${tIT}: mostra il FreePon alla cassa.</p>`, `<p>${tEN}: show the FreePon at the till.</p>`),
      imageFileName: await t(img), useConditions: await useCond('Un FreePon per persona, valido fino alla scadenza.', 'One FreePon per person, valid until it expires.'),
      freePonTotal: total, freePonExpired: expired, freePonDownloaded: downloaded, freePonSpent: spent,
    });
  }
  await create('FreePonExceptionCalendar', {
    objectId: 'excCaffe01', freePonPack: ptr('FreePonPack', 'packCaffe1'), flagStatus: 'A',
    exceptionStartDate: daysFromNow(-2), exceptionEndDate: daysFromNow(5), spendableMax: 50,
    title: await t('Settimana del caffè', 'Coffee week'), description: await t('<p>Questa settimana 50 caffè in omaggio.</p>', '<p>This week 50 free coffees.</p>'),
    imageFileName: await t('exc_caffe.png'),
  });

  // mario's FreePons: [id, pack, status, downloaded (days), usage (days), code]
  const packEnd = Object.fromEntries(packs.map((p) => [p[0], p[12]]));
  const fps = [
    ['IqjzDMB5MB', 'packPizza1', 'A', -3, null, '1234567890'],
    ['fpdCaffeA1', 'packCaffe1', 'A', -2, null, '2345678901'],
    ['fpdLibroD1', 'packLibro1', 'D', -5, -4, '3456789012'],
    ['fpdCornS01', 'packCorne1', 'S', -40, null, '4567890123'],
  ];
  for (const [objectId, pack, statusFlag, down, usage, uniqueCode] of fps) {
    await create('FreePonDetail', {
      objectId, user: ptr('_User', 'usrMario01'), freePonPack: ptr('FreePonPack', pack), statusFlag, uniqueCode,
      downloadedDate: daysFromNow(down), endDate: daysFromNow(packEnd[pack]), ...(usage !== null ? { usageDate: daysFromNow(usage) } : {}),
      phoneId: 'seed-phone', phoneSo: 'ANDROID', phoneSoVersion: '15', ACL: { usrMario01: { read: true, write: true } },
    });
  }

  // Showcase tags and their showcases (one expired: Caffe Duomo under Dolci)
  const tags = [
    ['tagCibo001', 'Mangiare e bere', 'Food and drink', 'tag_cibo.png', ['shopDuomo1', 'shopBrera1', 'shopSempi1']],
    ['tagCultur1', 'Cultura', 'Culture', 'tag_cultura.png', ['shopNavig1']],
    ['tagDolci01', 'Dolci', 'Sweets', 'tag_dolci.png', ['shopSempi1']],
  ];
  for (const [objectId, IT, EN, img, shopIds] of tags) {
    await create('Tags', { objectId, name: await t(IT, EN), image: await t(img) });
    for (const s of shopIds) await create('Showcases', { tags: ptr('Tags', objectId), shop: ptr('Shops', s), endDate: daysFromNow(60) });
  }
  await create('Showcases', { tags: ptr('Tags', 'tagDolci01'), shop: ptr('Shops', 'shopDuomo1'), endDate: daysFromNow(-1) });

  // Availability levels: the row shows the text of the first level above what is left (0 left: sold out).
  for (const [min, IT, EN] of [[1, 'Esaurito', 'Sold out'], [5, 'Ultimi pezzi disponibili', 'Last few left'],
    [20, 'Disponibilità limitata', 'Limited availability'], [100, 'Disponibile', 'Available']]) {
    await create('Availability', { minNumberOfItems: min, description: await t(IT, EN) });
  }
  await create('GeneralUseConditions', {
    description: await t(
      '<h3>Condizioni generali</h3><p>I FreePon sono gratuiti, personali e non cedibili. Ogni FreePon va usato nel negozio entro la sua scadenza, mostrando il codice al negoziante.</p>',
      '<h3>General conditions</h3><p>FreePons are free, personal and not transferable. Each FreePon must be used in the shop before it expires, showing its code to the shopkeeper.</p>'),
  });

  // Catalogue classes are read-only for clients; FreePonDetail rows are their owner's (ACL).
  for (const c of ['Translations', 'Nations', 'Cities', 'Occupation', 'Shops', 'ShopWindow', 'FreePonPack',
    'FreePonExceptionCalendar', 'Tags', 'Showcases', 'Availability', 'GeneralUseConditions', 'FreePonDetail']) {
    await api('PUT', `/schemas/${c}`, { classLevelPermissions: READ_ONLY });
  }
}

(async () => {
  await wipe();
  await seed();
  console.log('seeded');
})().catch((e) => {
  console.error(e);
  process.exit(1);
});
