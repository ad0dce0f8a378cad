// Stand-in for Light Chat's backend, which can't be had here: one process on this machine serving
// app/services/user.php, app/services/upload.php (photos served back under app/services/uploads and
// app/services/thumbs), app/chat/chat.php and the socket.io chat server, so all see the same data.
// Requests are form posts with an action field; answers are JSON. Data is kept in DATA_DIR.
// Start: node server.js [port]   (PORT and DATA_DIR may also come from the environment)
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const port = Number(process.argv[2] || process.env.PORT || 8080);
const dir = process.env.DATA_DIR || path.join(__dirname, 'data');
fs.mkdirSync(path.join(dir, 'photos'), { recursive: true });
const dbFile = path.join(dir, 'db.json');
const db = fs.existsSync(dbFile) ? JSON.parse(fs.readFileSync(dbFile)) : { users: [], messages: [], reports: [] };
const save = () => { fs.writeFileSync(dbFile + '.new', JSON.stringify(db, null, 1)); fs.renameSync(dbFile + '.new', dbFile); };
const hash = (password) => crypto.createHash('sha256').update(String(password)).digest('hex');
const byId = (id) => db.users.find((u) => u.id === Number(id));
const shown = (u) => { const { password, ...rest } = u; return rest; };
const between = (a, b) => (m) => (m.user_id === a && m.send_to === b) || (m.user_id === b && m.send_to === a);

const userActions = {
  signIn: (p) => db.users.filter((u) => u.userName === p.userName && u.password === hash(p.password)).map(shown),
  signTo: (p) => {
    if (!p.userName || db.users.some((u) => u.userName === p.userName)) return [{ id: 0 }];
    const user = { id: db.users.reduce((max, u) => Math.max(max, u.id), 0) + 1, userName: p.userName,
      password: hash(p.password), email: p.email || '', faceUserName: p.faceUserName || '',
      registration_type: Number(p.registration_type) || 1, age: Number(p.age) || 0, gender: p.gender || '',
      descr: p.descr || '', imageName: '', thumbName: '', imgId: 0, token: '' };
    db.users.push(user);
    return [shown(user)];
  },
  upDate: (p) => {
    const user = byId(p.id);
    if (!user) return [];
    Object.assign(user, { age: Number(p.age), gender: p.gender, descr: p.descr, token: p.token || user.token });
    return [shown(user)];
  },
  getUserById: (p) => [byId(p.id)].filter(Boolean).map((u) => ({ ...shown(u), usersLength: db.users.length - 1 })),
  getUserByFB: (p) => ({ id: (p.faceUserName && db.users.find((u) => u.faceUserName === p.faceUserName) || { id: 0 }).id }),
  // The asking user first, then the others, newest first.
  getUsers: (p) => [byId(p.id), ...db.users.filter((u) => u.id !== Number(p.id)).reverse()].filter(Boolean).map(shown),
  removePhoto: (p) => {
    const user = byId(p.id);
    if (!user || user.imgId <= 0) return { success: false };
    fs.rmSync(path.join(dir, 'photos', path.basename(user.imageName)), { force: true });
    Object.assign(user, { imageName: '', thumbName: '', imgId: 0 });
    return { success: true };
  },
  reportUser: (p) => {
    db.reports.push({ id: Number(p.id), report_id: Number(p.report_id) });
    return { success: true };
  },
};

const chatActions = {
  getChatsLen: (p) => ({ count: chatActions.getMessages(p).length }),
  // One entry per conversation of id, newest first: the other user and the last message.
  getMessages: (p) => {
    const id = Number(p.id), last = new Map();
    db.messages.filter((m) => m.user_id === id || m.send_to === id)
      .forEach((m) => { const other = m.user_id === id ? m.send_to : m.user_id; last.delete(other); last.set(other, m); });
    return [...last].reverse().filter(([other]) => byId(other)).map(([other, m]) => {
      const { id: userId, userName, imageName, thumbName, gender, registration_type, faceUserName } = byId(other);
      return { user_id: userId, send_to: id, userName, imageName, thumbName, gender, registration_type,
        faceUserName, message: m.message, date: m.date };
    });
  },
  getChatMessages: (p) => db.messages.filter(between(Number(p.user_id), Number(p.send_to))),
  delete: (p) => {
    db.messages = db.messages.filter((m) => !between(Number(p.user_id), Number(p.send_to))(m));
    return { success: true };
  },
};

function upload(query, body, host) {
  const user = byId(query.get('id'));
  const mime = query.get('mime') || '';
  if (!user || !mime.startsWith('image/') || body.length === 0) return { success: false };
  const name = `${user.id}-${Date.now()}.${mime.slice(6).replace(/\W/g, '')}`;
  fs.writeFileSync(path.join(dir, 'photos', name), body);
  const base = `http://${host}/app/services`;
  Object.assign(user, { imageName: `${base}/uploads/${name}`, thumbName: `${base}/thumbs/${name}`, imgId: user.imgId + 1 });
  return { success: true, user: shown(user) };
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const body = Buffer.concat(chunks);
    const answer = (status, data, type = 'application/json') => {
      res.writeHead(status, { 'Content-Type': type });
      res.end(type === 'application/json' ? JSON.stringify(data) : data);
    };
    const photo = url.pathname.match(/^\/app\/services\/(uploads|thumbs)\/([\w.-]+)$/);
    if (req.method === 'GET' && photo) {
      const file = path.join(dir, 'photos', photo[2]);
      return fs.existsSync(file) ? answer(200, fs.readFileSync(file), 'image/' + path.extname(file).slice(1)) : answer(404, {});
    }
    if (req.method !== 'POST') return answer(404, {});
    if (url.pathname.startsWith('/app/services/upload.php')) {
      const result = upload(url.searchParams, body, req.headers.host);
      save();
      return answer(200, result);
    }
    const actions = { '/app/services/user.php': userActions, '/app/chat/chat.php': chatActions }[url.pathname];
    const params = Object.fromEntries(new URLSearchParams(body.toString()));
    if (!actions || !actions.hasOwnProperty(params.action)) return answer(404, { error: 'unknown action' });
    const result = actions[params.action](params);
    save();
    answer(200, result);
  });
});

// The chat: join ties a socket to its user; send_message stores the message and hands it on to
// the recipient's sockets as { content: "<the message's JSON>" }.
const io = require('socket.io')(server);
io.on('connection', (socket) => {
  socket.on('join', (data) => socket.join('user' + Number(data.id)));
  socket.on('send_message', (data) => {
    db.messages.push({ user_id: Number(data.user_id), send_to: Number(data.send_to), userName: data.username,
      date: data.date, message: data.message, imageName: data.ImageName || '', thumbName: data.ThumbName || '' });
    save();
    io.to('user' + Number(data.send_to)).emit('send_message', { content: JSON.stringify(data) });
  });
});

server.listen(port, '127.0.0.1', () => console.log(`Light Chat backend stand-in on http://127.0.0.1:${port}/app/`));
