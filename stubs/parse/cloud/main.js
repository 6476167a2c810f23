/*
 * A stand-in for the like exchange's backend: the cloud functions the program calls, doing their
 * work on Parse classes that only the master key reaches.
 *   Wallet     {vk, coins}                      a user's balance; a new user starts with START_COINS
 *   Order      {vk, type, ownerId, photoId, postId, userId, groupId, required, value, price,
 *               canceled, left}                  value is the count still wanted, price the coins a unit
 *   Completion {vk, order}                      an order a user has done (each one once)
 *   AppInstall {vk, appId}                      an app install a user was paid for (each one once)
 *   Payment    {token, productId, used}         a purchase the billing side reports paid
 * The prices and minimums come from the Config that index.js stores.
 */
const START_COINS = 50;
const PAGE = 20;

const master = { useMasterKey: true };

function fail(message) {
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
}

function hidden(object) {
  object.setACL(new Parse.ACL());
  return object;
}

async function config(key) {
  const value = (await Parse.Config.get(master)).get(key);
  if (typeof value !== 'number') fail('No config value ' + key);
  return value;
}

/** The VK id of the signed-in caller, from the sign-in data the server checked. */
async function vkOf(request) {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Not signed in.');
  const user = await new Parse.Query(Parse.User).get(request.user.id, master);
  const auth = user.get('authData');
  if (!auth || !auth.vkontakte) fail('Not a VK user.');
  return Number(auth.vkontakte.id);
}

async function wallet(vk) {
  const found = await new Parse.Query('Wallet').equalTo('vk', vk).first(master);
  if (found) return found;
  return hidden(new Parse.Object('Wallet', { vk, coins: START_COINS })).save(null, master);
}

async function addCoins(vk, amount) {
  const w = await wallet(vk);
  w.increment('coins', amount);
  await w.save(null, master);
  return w.get('coins');
}

function count(value) {
  const n = Number(value);
  if (!Number.isInteger(n) || n <= 0) fail('Bad count.');
  return n;
}

async function createOrder(request, type, fields, priceKey, minKey) {
  const vk = await vkOf(request);
  const value = count(request.params.value);
  if (minKey && value < await config(minKey)) fail('Too few for an order.');
  const price = await config(priceKey);
  const cost = value * price;
  const w = await wallet(vk);
  if (w.get('coins') < cost) fail('Not enough coins.');
  w.increment('coins', -cost);
  await w.save(null, master);
  await hidden(new Parse.Object('Order', Object.assign({
    vk, type, required: value, value, price, canceled: 0, left: 0,
  }, fields))).save(null, master);
  return cost;
}

function orderJson(o) {
  const json = { id: o.id };
  for (const key of ['type', 'ownerId', 'photoId', 'postId', 'userId', 'groupId', 'required', 'value', 'canceled', 'left']) {
    if (o.get(key) !== undefined) json[key] = o.get(key);
  }
  return json;
}

/** A page of the open orders of a type that the caller neither placed nor did yet, oldest first. */
async function openOrders(request, type) {
  const vk = await vkOf(request);
  const done = new Parse.Query('Completion').equalTo('vk', vk);
  const orders = await new Parse.Query('Order').equalTo('type', type).equalTo('canceled', 0)
    .greaterThan('value', 0).notEqualTo('vk', vk).doesNotMatchKeyInQuery('objectId', 'order', done)
    .ascending('createdAt').skip(Math.max(0, Number(request.params.skip) || 0)).limit(PAGE).find(master);
  return JSON.stringify(orders.map(orderJson));
}

/** Does one unit of an open order for the caller, once, and pays the reward. */
async function completeOrder(request, type, rewardKey) {
  const vk = await vkOf(request);
  const order = await new Parse.Query('Order').equalTo('type', type).get(String(request.params.orderId), master)
    .catch(() => fail('No such order.'));
  if (order.get('vk') === vk) fail('Own order.');
  if (order.get('canceled') !== 0 || order.get('value') <= 0) fail('The order is closed.');
  const done = await new Parse.Query('Completion').equalTo('vk', vk).equalTo('order', order.id).first(master);
  if (done) fail('Already done.');
  await hidden(new Parse.Object('Completion', { vk, order: order.id })).save(null, master);
  order.increment('value', -1);
  await order.save(null, master);
  const reward = await config(rewardKey);
  await addCoins(vk, reward);
  return reward;
}

/** Closes the caller's open order and refunds the coins of the units not done. */
async function cancelOrder(request, type) {
  const vk = await vkOf(request);
  const order = await new Parse.Query('Order').equalTo('type', type).equalTo('vk', vk)
    .get(String(request.params.orderId), master).catch(() => fail('No such order.'));
  if (order.get('canceled') !== 0 || order.get('value') <= 0) fail('The order is closed.');
  const refund = order.get('value') * order.get('price');
  order.set('left', order.get('value'));
  order.set('value', 0);
  order.set('canceled', 1);
  await order.save(null, master);
  await addCoins(vk, refund);
  return refund;
}

Parse.Cloud.define('getBalance', async request => (await wallet(await vkOf(request))).get('coins'));

Parse.Cloud.define('getUserOrders', async request => {
  const vk = await vkOf(request);
  const orders = await new Parse.Query('Order').equalTo('vk', vk).descending('createdAt').limit(100).find(master);
  return JSON.stringify(orders.map(orderJson));
});

Parse.Cloud.define('createLikePhoto', async request => {
  if (Number(request.params.ownerId) !== await vkOf(request)) fail('Not your photo.');
  return createOrder(request, 'likes', { ownerId: Number(request.params.ownerId), photoId: Number(request.params.photoId) },
    'getLike', 'minLikesCount');
});

Parse.Cloud.define('createRepost', request => createOrder(request, 'reposts',
  { ownerId: Number(request.params.ownerId), postId: Number(request.params.postId) }, 'getRepost', 'minRepostsCount'));

Parse.Cloud.define('createFriend', async request => {
  if (Number(request.params.userId) !== await vkOf(request)) fail('Not your page.');
  return createOrder(request, 'friends', { userId: Number(request.params.userId) }, 'getFriend', 'minFriendsCount');
});

Parse.Cloud.define('getLikePhotoOrders', request => openOrders(request, 'likes'));
Parse.Cloud.define('getRepostOrders', request => openOrders(request, 'reposts'));
Parse.Cloud.define('getFriendOrders', request => openOrders(request, 'friends'));
Parse.Cloud.define('getGroupOrders', request => openOrders(request, 'groups'));

Parse.Cloud.define('completeLikePhoto', request => completeOrder(request, 'likes', 'putLike'));
Parse.Cloud.define('completeRepost', request => completeOrder(request, 'reposts', 'putRepost'));
Parse.Cloud.define('completeFriend', request => completeOrder(request, 'friends', 'putFriend'));
Parse.Cloud.define('completeGroup', request => completeOrder(request, 'groups', 'putGroupMember'));

Parse.Cloud.define('completeApp', async request => {
  const vk = await vkOf(request);
  const appId = String(request.params.appId || '');
  if (!appId) fail('No app.');
  if (await new Parse.Query('AppInstall').equalTo('vk', vk).equalTo('appId', appId).first(master)) fail('You have already installed the app.');
  await hidden(new Parse.Object('AppInstall', { vk, appId })).save(null, master);
  const reward = await config('installApp');
  await addCoins(vk, reward);
  return reward;
});

Parse.Cloud.define('cancelLikePhoto', request => cancelOrder(request, 'likes'));
Parse.Cloud.define('cancelFriend', request => cancelOrder(request, 'friends'));
Parse.Cloud.define('cancelRepost', request => cancelOrder(request, 'reposts'));

Parse.Cloud.define('verifyPurchase', async request => {
  const vk = await vkOf(request);
  const productId = String(request.params.productId || '');
  const payment = await new Parse.Query('Payment').equalTo('token', String(request.params.token || ''))
    .equalTo('productId', productId).equalTo('used', false).first(master);
  if (!payment) fail('Bad purchase token');
  payment.set('used', true);
  await payment.save(null, master);
  const coins = await config(productId.replace(/\./g, '_'));
  await addCoins(vk, coins);
  return coins;
});
