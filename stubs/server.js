// Stand-in for the LS Music server, for tests and local runs. Not the real server: a small HTTPS
// server (Node built-ins only) keeping real state in memory for one run, serving the three hosts
// the app names: player.example (API), media.player.example (streams) and app-host.example
// (update policy and APK). Usage: node stubs/server.js [--cert cert.pem] [--key key.pem]
// (or env STUB_CERT / STUB_KEY); port 443 on 127.0.0.1 unless STUB_PORT / STUB_HOST; STUB_UPDATE=optional|forced.
'use strict';
const https = require('https'), fs = require('fs'), path = require('path'), crypto = require('crypto'), zlib = require('zlib');

const arg = (name) => { const i = process.argv.indexOf('--' + name); return i > 0 ? process.argv[i + 1] : undefined; };
const stubDir = path.join(__dirname, '..', 'target', 'stub');
const certFile = arg('cert') || process.env.STUB_CERT || path.join(stubDir, 'cert.pem');
const keyFile = arg('key') || process.env.STUB_KEY || path.join(stubDir, 'key.pem');
const PORT = Number(process.env.STUB_PORT || 443);
const DATA = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
let updateMode = process.env.STUB_UPDATE || 'none';

const PAGE_SIZE = 4, MAX_RESULTS = 10, PREP_MS = 900, RATE = 8000, SECONDS = 6;
const hex = (bytes) => crypto.randomBytes(bytes).toString('hex');
const sha256 = (buf) => crypto.createHash('sha256').update(buf).digest('hex');
const sleep = (ms) => new Promise((r) => setTimeout(r, ms));
// Days and times follow the Asia/Shanghai calendar, like the app's ledger.
const shanghai = (offsetDays = 0) => new Date(Date.now() + 8 * 3600e3 + offsetDays * 86400e3).toISOString();
const today = (offsetDays = 0) => shanghai(offsetDays).slice(0, 10);
const stamp = () => shanghai().slice(0, 19) + '+08:00';

// ---- generated media -------------------------------------------------------------------------
const CRC = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
const crc32 = (buf) => { let c = 0xffffffff; for (const b of buf) c = CRC[(c ^ b) & 255] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
const u32 = (n) => { const b = Buffer.alloc(4); b.writeUInt32BE(n >>> 0); return b; };

// 16-bit PCM mono WAV: a sine tone with short fades.
function wav(hz) {
  const n = RATE * SECONDS, buf = Buffer.alloc(44 + n * 2);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + n * 2, 4); buf.write('WAVEfmt ', 8);
  buf.writeUInt32LE(16, 16); buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22);
  buf.writeUInt32LE(RATE, 24); buf.writeUInt32LE(RATE * 2, 28); buf.writeUInt16LE(2, 32); buf.writeUInt16LE(16, 34);
  buf.write('data', 36); buf.writeUInt32LE(n * 2, 40);
  const fade = RATE / 20;
  for (let i = 0; i < n; i++) {
    const env = Math.min(1, i / fade, (n - i) / fade);
    buf.writeInt16LE(Math.round(Math.sin(2 * Math.PI * hz * i / RATE) * 9000 * env), 44 + i * 2);
  }
  return buf;
}

// A blank 64x64 grey PNG placeholder cover.
const COVER = (() => {
  const chunk = (type, data) => { const td = Buffer.concat([Buffer.from(type), data]); return Buffer.concat([u32(data.length), td, u32(crc32(td))]); };
  const ihdr = Buffer.concat([u32(64), u32(64), Buffer.from([8, 2, 0, 0, 0])]);
  const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(64 * 3, 0x5a)]);
  const raw = Buffer.concat(Array(64).fill(row));
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
})();

// A small zip archive shaped like an APK (one stored entry), for the update download checks.
const APK = (() => {
  const name = Buffer.from('AndroidManifest.xml'), body = Buffer.from('<manifest package="cn.velvofen.lsmusic" versionCode="13" versionName="2.6.0"/>\n');
  const le = (...parts) => Buffer.concat(parts.map(([v, size]) => { const b = Buffer.alloc(size); size === 2 ? b.writeUInt16LE(v) : b.writeUInt32LE(v >>> 0); return b; }));
  const common = le([20, 2], [0, 2], [0, 2], [0, 2], [0x21, 2], [crc32(body), 4], [body.length, 4], [body.length, 4], [name.length, 2], [0, 2]);
  const local = Buffer.concat([le([0x04034b50, 4]), common, name, body]);
  const central = Buffer.concat([le([0x02014b50, 4], [20, 2]), common, le([0, 2], [0, 2], [0, 2], [0, 4], [0, 4]), name]);
  const end = le([0x06054b50, 4], [0, 2], [0, 2], [1, 2], [1, 2], [central.length, 4], [local.length, 4], [0, 2]);
  return Buffer.concat([local, central, end]);
})();
const APK_ID = crypto.createHash('md5').update(APK).digest('hex');
const UPDATED_AT = stamp();

// ---- catalogue -------------------------------------------------------------------------------
const tracks = new Map(DATA.tracks.map((t) => {
  const lrc = [`[ti:${t.title}]`, `[ar:${t.artist}]`, `[al:${t.album}]`]
    .concat(t.lines.map((line, i) => `[00:0${Math.floor(i * 1.5)}.${i % 2 ? '50' : '00'}]${line}`)).join('\n') + '\n';
  const audio = wav(t.hz);
  return [t.id, { ...t, lrc, audio, sha: sha256(audio) }];
}));
const categories = DATA.categories;
const kidsIds = categories.find((c) => c.name === '儿歌').tracks;

// ---- state -----------------------------------------------------------------------------------
const users = new Map(), sessions = new Map(), tokens = new Map(), downloads = new Map(), playlists = new Map();
const recorded = { plays: [], receipts: [], files: [], playback_feedback: [], song_feedback: [] };
let historySeq = 0;

function newPlaylist(owner, name, systemKind) {
  const p = { id: hex(8), owner, name, system_kind: systemKind, revision: 1, tracks: [], created: Date.now() };
  playlists.set(p.id, p);
  return p;
}
function resetAccounts() {
 for (const a of DATA.accounts) {
  const u = {
    ...a, pin: null, child: false, used: new Map(), usage: [], usageIds: new Set(), history: [], playIds: new Set(),
    searches: [], feedback: [], feedbackIds: new Map(), playbackFeedbackIds: new Set()
  };
  u.favorites = newPlaylist(u.username, '我喜欢的音乐', 'favorites');
  users.set(a.username, u);
 }
}
resetAccounts();

// A fresh token for every row sent out; it names one track for one account.
function token(user, track) {
  const t = hex(16);
  tokens.set(t, { track: track.id, owner: user.username });
  if (tokens.size > 20000) tokens.delete(tokens.keys().next().value);
  return t;
}
const song = (user, t, extra = {}) => ({
  token: token(user, t), title: t.title, artist: t.artist, album: t.album, duration: `0:${String(SECONDS).padStart(2, '0')}`,
  extension: 'wav', track_id: t.id, availability: 'active', ...extra
});
const allowed = (user, id) => !user.child || kidsIds.includes(id);
const policy = (user) => ({ day: today(), daily_minutes: user.daily_minutes, used_seconds: user.used.get(today()) || 0 });
const profile = (user) => ({ uid: user.uid, child_enabled: user.child, has_pin: !!user.pin, allowed_track_ids: kidsIds });
const quotaLeft = (user) => !user.child || user.daily_minutes === 0 || (user.used.get(today()) || 0) < user.daily_minutes * 60;
const playlistRow = (p) => ({ id: p.id, name: p.name, song_count: p.tracks.length, revision: p.revision, system_kind: p.system_kind || '' });
function addHistory(user, kind, status, trackId) {
  const h = { id: ++historySeq, kind, status, track: trackId, created_at: stamp() };
  user.history.unshift(h);
  return h;
}

// ---- http helpers ----------------------------------------------------------------------------
class HttpError extends Error { constructor(status, message) { super(message); this.status = status; } }
const fail = (status, message) => { throw new HttpError(status, message); };
function send(res, status, obj, headers = {}) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length, 'Cache-Control': 'no-store', ...headers });
  res.end(body);
}
function readBody(req) {
  return new Promise((resolve, reject) => {
    const parts = []; let size = 0;
    req.on('data', (c) => { size += c.length; if (size > 1 << 20) { reject(new HttpError(413, '请求内容过大')); req.destroy(); } else parts.push(c); });
    req.on('end', () => resolve(Buffer.concat(parts).toString('utf8')));
    req.on('error', reject);
  });
}
function cookie(req, name) {
  for (const part of (req.headers.cookie || '').split(';')) {
    const i = part.indexOf('=');
    if (i > 0 && part.slice(0, i).trim() === name) return part.slice(i + 1).trim();
  }
  return '';
}
const sessionUser = (req) => users.get(sessions.get(cookie(req, 'ls_music_session')));

// Sends bytes honouring a single Range (206 + Content-Range, 416 when unsatisfiable).
function sendBytes(req, res, buf, type, slow = 0) {
  const headers = { 'Content-Type': type, 'Accept-Ranges': 'bytes', 'Cache-Control': 'no-store' };
  const m = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  let start = 0, end = buf.length - 1, status = 200;
  if (m && (m[1] || m[2])) {
    if (m[1]) { start = Number(m[1]); if (m[2]) end = Math.min(Number(m[2]), end); }
    else start = Math.max(0, buf.length - Number(m[2]));
    if (start >= buf.length || start > end) {
      res.writeHead(416, { ...headers, 'Content-Range': `bytes */${buf.length}` });
      return res.end();
    }
    status = 206; headers['Content-Range'] = `bytes ${start}-${end}/${buf.length}`;
  }
  headers['Content-Length'] = end - start + 1;
  res.writeHead(status, headers);
  const body = req.method === 'HEAD' ? undefined : buf.subarray(start, end + 1);
  if (!slow || !body) return res.end(body);
  // Slowed file downloads (/__stub/slow-files): 4 KiB every `slow` ms, so a test can pause mid-transfer.
  (async () => { for (let i = 0; i < body.length && !res.destroyed; i += 4096) { res.write(body.subarray(i, i + 4096)); await sleep(slow); } res.end(); })();
}

// Checks a parent PIN or the account password from a request body; returns true for a password.
function checkSecret(user, body) {
  if (typeof body.password === 'string') {
    if (body.password !== user.password) fail(403, '账号密码不正确');
    return true;
  }
  if (!user.pin) fail(400, '尚未设置家长 PIN，请使用账号密码');
  if (String(body.pin || '') !== user.pin) fail(403, '家长 PIN 不正确');
  return false;
}
const ownedToken = (user, t) => {
  const entry = tokens.get(t);
  if (!entry || entry.owner !== user.username) fail(404, '播放凭证已失效，请重新打开歌曲');
  return tracks.get(entry.track);
};
const trackIds = (body) => {
  if (!Array.isArray(body.track_ids) || body.track_ids.length > 200) fail(400, '歌曲列表格式不正确');
  return body.track_ids.map(String).filter((id) => tracks.has(id));
};

// ---- search ----------------------------------------------------------------------------------
let cutSearchPages = 0, meDelay = 0, failStreams = false, slowFiles = 0;
function matches(q) {
  const terms = q.toLowerCase().split(/\s+/).filter(Boolean);
  return [...tracks.values()]
    .map((t) => ({ t, hay: `${t.title} ${t.artist} ${t.album}`.toLowerCase() }))
    .filter(({ hay }) => terms.every((w) => hay.includes(w)))
    .sort((a, b) => Number(!a.t.title.toLowerCase().includes(terms[0])) - Number(!b.t.title.toLowerCase().includes(terms[0])))
    .map(({ t }) => t);
}
async function search(req, res, user, url) {
  if (user.child) fail(403, '儿童模式仅提供儿歌歌单');
  const q = (url.searchParams.get('q') || '').trim();
  const page = Math.max(1, parseInt(url.searchParams.get('page') || '1', 10) || 1);
  if (!q) fail(400, '请输入搜索内容');
  if (q.length > 100) fail(400, '搜索内容过长');
  if (page === 1) { user.searches = [q, ...user.searches.filter((k) => k !== q)].slice(0, 20); }
  const found = matches(q), kept = found.slice(0, MAX_RESULTS);
  const rows = kept.slice((page - 1) * PAGE_SIZE, page * PAGE_SIZE);
  const more = page * PAGE_SIZE < kept.length;
  const cut = cutSearchPages > 0 && rows.length > 0 ? (cutSearchPages--, true) : false;
  res.writeHead(200, { 'Content-Type': 'text/event-stream; charset=utf-8', 'Cache-Control': 'no-store', 'X-Accel-Buffering': 'no' });
  res.flushHeaders();
  for (const t of cut ? rows.slice(0, Math.floor(rows.length / 2)) : rows) {
    if (res.destroyed) return;
    res.write(`event: result\ndata: ${JSON.stringify(song(user, t))}\n\n`);
    await sleep(80);
  }
  const done = cut ? { page, next_page: page, incomplete: true, capped: false }
    : { page, next_page: more ? page + 1 : null, incomplete: false, capped: !more && found.length > kept.length };
  res.end(`event: done\ndata: ${JSON.stringify(done)}\n\n`);
}

// ---- downloads -------------------------------------------------------------------------------
function download(user, id) {
  const d = downloads.get(id);
  if (!d || d.owner !== user.username || d.status === 'cancelled') fail(404, '下载任务不存在，请重新准备');
  if (d.status === 'preparing' && Date.now() - d.created >= PREP_MS) d.status = 'ready';
  return d;
}
async function progress(res, d) {
  const t = tracks.get(d.track), total = t.audio.length;
  res.writeHead(200, { 'Content-Type': 'text/event-stream; charset=utf-8', 'Cache-Control': 'no-store' });
  res.flushHeaders();
  while (!res.destroyed) {
    if (d.status === 'cancelled') return res.end();
    if (d.status === 'released') return res.end(`data: ${JSON.stringify({ status: 'done', released: true })}\n\n`);
    const share = Math.min(1, (Date.now() - d.created) / PREP_MS);
    if (share >= 1) {
      if (d.status === 'preparing') d.status = 'ready';
      return res.end(`data: ${JSON.stringify({ status: 'done', progress: 1, totalBytes: total, readyBytes: total, downloaded: total, sha256: t.sha, ext: 'wav' })}\n\n`);
    }
    res.write(`data: ${JSON.stringify({ status: 'preparing', progress: +(share * 0.82).toFixed(3), totalBytes: total, readyBytes: Math.floor(share * total) })}\n\n`);
    await sleep(200);
  }
}

// ---- routes ----------------------------------------------------------------------------------
// Each route: [method, path pattern, handler(ctx) returning an object to send as JSON, or
// undefined when it answered itself]. Routes marked open need no session.
const api = [];
const route = (method, pattern, fn, open = false) => api.push({ method, re: new RegExp(`^${pattern}$`), fn, open });

route('POST', '/api/login', ({ body, res }) => {
  const name = String(body.username || '').trim(), password = String(body.password || '');
  if (!name || !password) fail(400, '请输入账号和密码');
  const user = users.get(name.toLowerCase());
  if (!user || user.password !== password) fail(400, '账号或密码错误');
  const sid = hex(24);
  sessions.set(sid, user.username);
  send(res, 200, {}, { 'Set-Cookie': `ls_music_session=${sid}; Path=/; HttpOnly; Secure; SameSite=Lax` });
}, true);
const logout = ({ req, res }) => {
  sessions.delete(cookie(req, 'ls_music_session'));
  res.writeHead(302, { Location: 'https://player.example/', 'Set-Cookie': 'ls_music_session=; Path=/; Max-Age=0; HttpOnly; Secure; SameSite=Lax', 'Content-Length': 0 });
  res.end();
};
route('POST', '/logout', logout, true);
route('GET', '/logout', logout, true);
route('GET', '/api/me', async ({ user }) => { await sleep(meDelay); return { username: user.username }; });
route('GET', '/api/profile', ({ user }) => profile(user));
route('POST', '/api/child-mode', ({ user, body }) => {
  if (typeof body.enabled !== 'boolean') fail(400, '请求格式不正确');
  if (body.enabled && !user.child && !user.pin) {
    if (!/^[0-9]{4,8}$/.test(String(body.pin || ''))) fail(400, '请设置 4–8 位数字家长 PIN');
    user.pin = String(body.pin);
  } else if (checkSecret(user, body) && !body.enabled) user.pin = null; // password unlock resets the PIN
  user.child = body.enabled;
  return profile(user);
});

route('GET', '/api/categories', ({ user }) => ({
  categories: categories.filter((c) => !user.child || c.name === '儿歌')
    .map((c) => ({ id: c.id, name: c.name, subtitle: c.subtitle, color: c.color, song_count: c.tracks.length }))
}));
route('GET', '/api/categories/([^/]+)', ({ user, m }) => {
  const c = categories.find((x) => x.id === decodeURIComponent(m[1]));
  if (!c) fail(404, '分类不存在');
  if (user.child && c.name !== '儿歌') fail(403, '儿童模式仅提供儿歌歌单');
  return {
    category: { id: c.id, name: c.name, subtitle: c.subtitle, color: c.color, song_count: c.tracks.length },
    items: c.tracks.map((id) => song(user, tracks.get(id)))
  };
});
route('POST', '/api/category-events', ({ body }) => {
  if (!categories.some((c) => c.id === body.category_id)) fail(404, '分类不存在');
  return {};
});
route('GET', '/api/recommendations', ({ user, url }) => {
  const seed = `${user.username}|${url.searchParams.get('nonce') || ''}`;
  const rank = (id) => sha256(seed + id);
  const played = new Set(user.history.filter((h) => h.kind === 'play').map((h) => h.track));
  const picks = [...tracks.values()].filter((t) => allowed(user, t.id)).sort((a, b) => (rank(a.id) < rank(b.id) ? -1 : 1)).slice(0, 6);
  return {
    items: picks.map((t) => {
      const c = categories.find((x) => x.tracks.includes(t.id));
      const reason = played.has(t.id) ? '你最近听过' : c ? `来自「${c.name}」` : '猜你喜欢';
      return song(user, t, { reason });
    })
  };
});

route('GET', '/api/search', ({ req, res, user, url }) => search(req, res, user, url));
route('GET', '/api/search-history', ({ user }) => ({ items: user.searches.map((keyword) => ({ keyword })) }));
route('DELETE', '/api/search-history', ({ user }) => { user.searches = []; return {}; });
route('GET', '/api/suggestions', ({ user, url }) => {
  const q = (url.searchParams.get('q') || '').trim().toLowerCase();
  if (!q || user.child) return { items: [] };
  const texts = [...user.searches, ...[...tracks.values()].flatMap((t) => [t.title, t.artist])]
    .filter((s) => s.toLowerCase().includes(q));
  return { items: [...new Set(texts)].slice(0, 8).map((text) => ({ text })) };
});

route('GET', '/api/library/playlists', ({ user }) => ({
  playlists: [...playlists.values()].filter((p) => p.owner === user.username)
    .sort((a, b) => Number(!a.system_kind) - Number(!b.system_kind) || a.created - b.created).map(playlistRow)
}));
const ownPlaylist = (user, id) => {
  const p = playlists.get(id);
  if (!p || p.owner !== user.username) fail(404, '歌单不存在');
  return p;
};
const playlistName = (body) => {
  const name = String(body.name || '').trim();
  if (!name) fail(400, '请输入歌单名称');
  if (name.length > 40) fail(400, '歌单名称最多 40 个字');
  return name;
};
route('POST', '/api/library/playlists', ({ user, body }) => {
  const name = playlistName(body);
  if ([...playlists.values()].filter((p) => p.owner === user.username).length >= 50) fail(400, '歌单数量已达上限');
  return { playlist: playlistRow(newPlaylist(user.username, name, '')) };
});
route('GET', '/api/library/playlists/([0-9a-f]+)', ({ user, m }) => {
  const p = ownPlaylist(user, m[1]);
  return { playlist: playlistRow(p), items: p.tracks.map((id) => song(user, tracks.get(id))) };
});
const editPlaylist = ({ req, user, body, m }) => {
  const p = ownPlaylist(user, m[1]);
  if (p.system_kind) fail(403, '系统歌单不能修改或删除');
  if (Number(body.revision) !== p.revision) fail(409, '歌单已在别处修改，请刷新后重试');
  if (req.method === 'DELETE') { playlists.delete(p.id); return {}; }
  p.name = playlistName(body); p.revision++;
  return { playlist: playlistRow(p) };
};
route('PUT', '/api/library/playlists/([0-9a-f]+)', editPlaylist);
route('DELETE', '/api/library/playlists/([0-9a-f]+)', editPlaylist);
function changeTracks(p, ids, add) {
  const before = p.tracks.join();
  p.tracks = add ? [...new Set([...p.tracks, ...ids])] : p.tracks.filter((id) => !ids.includes(id));
  if (p.tracks.join() !== before) p.revision++;
  return { playlist: playlistRow(p) };
}
route('POST', '/api/library/playlists/([0-9a-f]+)/tracks', ({ user, body, m }) => {
  const p = ownPlaylist(user, m[1]);
  if (!['add', 'remove'].includes(body.operation)) fail(400, '请求格式不正确');
  const ids = trackIds(body);
  if (!ids.length) fail(400, '没有可操作的歌曲');
  return changeTracks(p, ids, body.operation === 'add');
});
route('POST', '/api/library/favorites', ({ user, body }) => {
  const ids = trackIds(body);
  if (!ids.length) fail(400, '没有可收藏的歌曲');
  return changeTracks(user.favorites, ids, body.enabled !== false);
});
route('POST', '/api/library/import-favorites', ({ user, body }) => {
  if (!Array.isArray(body.items) || body.items.length > 50) fail(400, '导入列表格式不正确');
  const same = (a, b) => String(a || '').trim().toLowerCase() === String(b || '').trim().toLowerCase();
  const found = body.items.map((it) => [...tracks.values()].find((t) => same(t.title, it && it.title) && same(t.artist, it && it.artist)));
  changeTracks(user.favorites, found.filter(Boolean).map((t) => t.id), true);
  return { matched_indexes: found.flatMap((t, i) => (t ? [i] : [])) };
});

route('GET', '/api/history', ({ user, url }) => {
  const kind = url.searchParams.get('kind') || 'all';
  const limit = Math.min(100, Math.max(1, parseInt(url.searchParams.get('limit') || '30', 10) || 30));
  const items = user.history.filter((h) => kind === 'all' || h.kind === kind).slice(0, limit)
    .map((h) => ({ ...song(user, tracks.get(h.track)), id: h.id, kind: h.kind, status: h.status, created_at: h.created_at }));
  const count = (k) => user.history.filter((h) => h.kind === k).length;
  return { items, summary: { play_count: count('play'), download_count: count('download') } };
});
route('POST', '/api/events', ({ user, body }) => {
  if (body.event !== 'play') fail(400, '不支持的事件');
  const t = ownedToken(user, String(body.token || ''));
  const id = String(body.event_id || '');
  if (!id) fail(400, '缺少事件编号');
  if (!user.playIds.has(id)) {
    user.playIds.add(id);
    addHistory(user, 'play', 'played', t.id);
    recorded.plays.push({ username: user.username, track_id: t.id, event_id: id, at: stamp() });
  }
  return {};
});
route('POST', '/api/playback-feedback', ({ user, body }) => {
  const t = ownedToken(user, String(body.token || ''));
  const id = String(body.event_id || '');
  if (id && !user.playbackFeedbackIds.has(id)) {
    user.playbackFeedbackIds.add(id);
    recorded.playback_feedback.push({ username: user.username, track_id: t.id, event_id: id, error: String(body.error || '') });
  }
  return {};
});

route('GET', '/api/listening/policy', ({ user }) => policy(user));
route('POST', '/api/listening/policy', ({ user, body }) => {
  const minutes = body.daily_minutes;
  if (!Number.isInteger(minutes) || minutes < 0 || minutes > 240) fail(400, '每日额度需在 0–240 分钟之间');
  checkSecret(user, body);
  user.daily_minutes = minutes;
  return policy(user);
});
// Usage events count once per event_id; a repeated id is acknowledged without counting again.
route('POST', '/api/listening/usage', ({ user, body }) => {
  const id = String(body.event_id || ''), seconds = body.seconds, day = String(body.day || '');
  if (!id || !Number.isInteger(seconds) || seconds < 1 || seconds > 60 || !/^\d{4}-\d{2}-\d{2}$/.test(day)) fail(400, '听歌记录格式不正确');
  if (!user.usageIds.has(id)) {
    user.usageIds.add(id);
    user.usage.push({ event_id: id, seconds, day, child: body.child === true, track_id: String(body.track_id || '') });
    if (body.child === true) user.used.set(day, (user.used.get(day) || 0) + seconds);
  }
  return policy(user);
});
route('GET', '/api/listening/stats', ({ user }) => {
  const days = Array.from({ length: 7 }, (_, i) => today(i - 6)).map((day) => ({ day, seconds: 0 }));
  const songs = new Map(), artists = new Map();
  for (const e of user.usage) {
    const d = days.find((x) => x.day === e.day);
    if (!d) continue;
    d.seconds += e.seconds;
    const t = tracks.get(e.track_id);
    if (t) { songs.set(t.id, (songs.get(t.id) || 0) + e.seconds); artists.set(t.artist, (artists.get(t.artist) || 0) + e.seconds); }
  }
  const top = (map, n) => [...map].sort((a, b) => b[1] - a[1]).slice(0, n);
  return {
    total_seconds: days.reduce((s, d) => s + d.seconds, 0), days,
    songs: top(songs, 5).map(([id, seconds]) => ({ song_name: tracks.get(id).title, singers: tracks.get(id).artist, seconds })),
    artists: top(artists, 3).map(([singers, seconds]) => ({ singers, seconds }))
  };
});

route('GET', '/api/song-feedback', ({ user }) => ({ items: user.feedback.map(({ song_name, status, message, note }) => ({ song_name, status, message, note })) }));
route('POST', '/api/song-feedback', ({ user, body }) => {
  const t = tracks.get(String(body.track_id || ''));
  if (!t) fail(404, '歌曲不存在');
  if (!['unplayable', 'wrong_song', 'wrong_lyrics', 'other'].includes(body.issue)) fail(400, '请选择问题类型');
  const message = String(body.message || '').trim();
  if (message.length > 500) fail(400, '说明最多 500 字');
  const id = String(body.event_id || '');
  if (!id) fail(400, '缺少提交编号');
  if (!user.feedbackIds.has(id)) {
    const f = { song_name: t.title, status: 'pending', message, note: '', issue: body.issue, track_id: t.id, event_id: id };
    user.feedbackIds.set(id, f); user.feedback.unshift(f);
    recorded.song_feedback.push({ username: user.username, ...f });
  }
  return {};
});

route('POST', '/api/playback/resolve', ({ user, body }) => ({
  items: trackIds(body).filter((id) => allowed(user, id)).map((id) => song(user, tracks.get(id)))
}));
route('GET', '/api/lyric/([0-9a-f]+)', ({ user, m }) => ({ lyric: ownedToken(user, m[1]).lrc }));
route('GET', '/api/cover/([0-9a-f]+)', ({ req, res, user, m }) => { ownedToken(user, m[1]); sendBytes(req, res, COVER, 'image/png'); });

route('POST', '/api/download', ({ user, body }) => {
  const t = ownedToken(user, String(body.token || ''));
  if (!allowed(user, t.id)) fail(403, '儿童模式仅可下载儿歌');
  const d = { id: hex(16), owner: user.username, track: t.id, status: 'preparing', created: Date.now() };
  d.history = addHistory(user, 'download', 'preparing', t.id);
  downloads.set(d.id, d);
  return { download_id: d.id };
});
route('GET', '/api/download/([0-9a-f]+)/progress', ({ res, user, m }) => progress(res, download(user, m[1])));
route('GET', '/api/file/([0-9a-f]+)', ({ req, res, user, m }) => {
  const d = download(user, m[1]);
  if (d.status === 'released') fail(404, '文件已释放');
  if (d.status !== 'ready') fail(409, '歌曲还在准备中');
  recorded.files.push({ download_id: d.id, range: req.headers.range || '' });
  sendBytes(req, res, tracks.get(d.track).audio, 'audio/wav', slowFiles);
});
route('POST', '/api/download/([0-9a-f]+)/abandon', ({ user, m }) => {
  const d = download(user, m[1]);
  if (d.status !== 'released') { d.status = 'cancelled'; d.history.status = 'cancelled'; }
  return {};
});
// The file is released only when the byte count the client received matches it.
route('POST', '/api/download/([0-9a-f]+)/received', ({ user, body, m }) => {
  const d = download(user, m[1]), size = tracks.get(d.track).audio.length;
  const released = d.status === 'released' || (d.status === 'ready' && Number(body.bytes) === size);
  recorded.receipts.push({ username: user.username, download_id: d.id, bytes: body.bytes, released });
  if (released) { d.status = 'released'; d.history.status = 'completed'; }
  return { released };
});

// Test hooks: inspect recorded state, set a user's used seconds for today, choose the update
// policy, make the next search pages stop early (incomplete), delay /api/me, make streams fail,
// slow file downloads, and start the accounts afresh.
route('GET', '/__stub/state', () => ({
  ...recorded,
  playlists: [...playlists.values()],
  usage: Object.fromEntries([...users.values()].map((u) => [u.username, { used: Object.fromEntries(u.used), events: u.usage }]))
}), true);
route('POST', '/__stub/usage', ({ body }) => {
  const u = users.get(String(body.username || '')) || fail(404, 'no such user');
  u.used.set(String(body.day || today()), Number(body.seconds) || 0);
  return policy(u);
}, true);
route('POST', '/__stub/reset', () => { sessions.clear(); for (const k in recorded) recorded[k] = []; playlists.clear(); resetAccounts(); updateMode = process.env.STUB_UPDATE || 'none'; cutSearchPages = 0; meDelay = 0; failStreams = false; slowFiles = 0; return {}; }, true);
route('POST', '/__stub/update', ({ body }) => { updateMode = String(body.mode || 'none'); return { mode: updateMode }; }, true);
route('POST', '/__stub/slow-me', ({ body }) => { meDelay = Number(body.ms) || 0; return {}; }, true);
route('POST', '/__stub/fail-streams', () => { failStreams = true; return {}; }, true);
route('POST', '/__stub/slow-files', ({ body }) => { slowFiles = Number(body.ms) || 0; return { ms: slowFiles }; }, true);
route('POST', '/__stub/cut-search', ({ body }) => { cutSearchPages = Number(body.pages) || 1; return { pages: cutSearchPages }; }, true);

// ---- hosts -----------------------------------------------------------------------------------
function updatePolicy() {
  const value = { updated_at: UPDATED_AT, force_update: false, minimum_version_code: 1 };
  if (updateMode !== 'optional' && updateMode !== 'forced') return value;
  return {
    ...value, force_update: updateMode === 'forced', minimum_version_code: updateMode === 'forced' ? 13 : 1,
    message: updateMode === 'forced' ? '当前版本已停止服务，请更新后继续使用。' : '新版本优化了播放和下载体验。',
    apk: { id: APK_ID, url: `https://app-host.example/install/apks/${APK_ID}.apk`, sha256: sha256(APK), size: APK.length, version_code: 13, version_name: '2.6.0' }
  };
}

async function handle(req, res) {
  const host = String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
  const url = new URL(req.url, `https://${host || 'player.example'}`);
  const p = url.pathname;
  if (host === 'app-host.example') {
    if (req.method === 'GET' && p === '/api/app-update') return send(res, 200, updatePolicy());
    if ((req.method === 'GET' || req.method === 'HEAD') && p === `/install/apks/${APK_ID}.apk`) return sendBytes(req, res, APK, 'application/vnd.android.package-archive');
    return send(res, 404, { error: '找不到该页面' });
  }
  if (host === 'media.player.example') {
    const m = /^\/api\/stream\/([0-9a-f]+)$/.exec(p);
    if (!m || !['GET', 'HEAD'].includes(req.method)) return send(res, 404, { error: '找不到该页面' });
    if (failStreams) return send(res, 500, { error: '服务器开小差了，请稍后重试' });
    const user = sessionUser(req);
    if (!user) return send(res, 401, { error: '登录已过期，请重新登录' });
    const t = ownedToken(user, m[1]);
    if (!allowed(user, t.id)) fail(403, '儿童模式仅可播放儿歌');
    if (!quotaLeft(user)) fail(403, '今日儿歌额度已用完，请家长解锁');
    return sendBytes(req, res, t.audio, 'audio/wav');
  }
  if (host !== 'player.example' && host !== HOST && host !== 'localhost') return send(res, 421, { error: '未知的服务地址' });
  const r = api.find((x) => x.method === req.method && x.re.test(p));
  if (!r) return send(res, api.some((x) => x.re.test(p)) ? 405 : 404, { error: api.some((x) => x.re.test(p)) ? '不支持的请求方式' : '找不到该接口' });
  const user = sessionUser(req);
  if (!r.open && !user) return send(res, 401, { error: '登录已过期，请重新登录' });
  let body = {};
  const text = await readBody(req);
  if (text.trim()) { try { body = JSON.parse(text); } catch { fail(400, '请求格式不正确'); } }
  if (!body || typeof body !== 'object' || Array.isArray(body)) fail(400, '请求格式不正确');
  const out = await r.fn({ req, res, user, body, url, m: r.re.exec(p) });
  if (out !== undefined && !res.headersSent) send(res, 200, out);
}

const server = https.createServer({ cert: fs.readFileSync(certFile), key: fs.readFileSync(keyFile) }, (req, res) => {
  // One request per connection, so a client never reuses a socket the server is about to close.
  res.setHeader('Connection', 'close');
  handle(req, res).catch((e) => {
    if (!(e instanceof HttpError)) console.error(e);
    if (res.headersSent) return res.destroy();
    send(res, e instanceof HttpError ? e.status : 500, { error: e instanceof HttpError ? e.message : '服务器开小差了，请稍后重试' });
  });
});
const HOST = process.env.STUB_HOST || '127.0.0.1';
server.listen(PORT, HOST, () => console.log(`LS Music stub listening on https://${HOST}:${PORT} (update policy: ${updateMode})`));
for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => process.exit(0));
