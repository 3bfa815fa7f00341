#!/usr/bin/env node
/*
 * Local stand-in for Firebase (Auth REST, HTTP Cloud Functions, storage downloads) and for
 * GitHub's "latest release" API, used by Bauleiter's runs and tests. It is NOT the real backend.
 *
 *   node stubs/firebase-stub.js [port]        (default port 9099)
 *
 * The client rewrites https://<host>/<path>?<query> to http://127.0.0.1:<port>/<host>/<path>?<query>
 * (FIREBASE_EMULATOR_HOST), so the first path segment names the host that was meant.
 * Node's standard library only; all state lives in memory and is lost on exit.
 *
 * Environment: STUB_LATEST_RELEASE (default 1.4.5).
 * Test hook: POST /__stub/latest-release {"version":"1.9.0"} changes the latest release.
 */
'use strict';

const http = require('http');
const crypto = require('crypto');

const PORT = Number(process.argv[2] || process.env.PORT || 9099);
const MAX_BODY = 64 * 1024 * 1024;

// ── State ────────────────────────────────────────────────────────────────────
const users = new Map();          // uid -> {uid, email, password, createdAt}
const uidByEmail = new Map();     // lowercased email -> uid
const idTokens = new Map();       // id token -> uid
const refreshTokens = new Map();  // refresh token -> uid
const companies = new Map();      // companyId -> company (see newCompany)
const companyOfUser = new Map();  // uid -> companyId
const companyByCode = new Map();  // normalized invite code -> companyId
const shareByTokenHash = new Map(); // sha256(token) -> {companyId, shareId}
let latestRelease = String(process.env.STUB_LATEST_RELEASE || '1.4.5').replace(/^v/i, '');

// ── Small helpers ────────────────────────────────────────────────────────────
class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };

function randomId(len, alphabet = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789') {
  const bytes = crypto.randomBytes(len);
  let s = '';
  for (let i = 0; i < len; i++) s += alphabet[bytes[i] % alphabet.length];
  return s;
}
const sha256 = (data) => crypto.createHash('sha256').update(data).digest('hex');
const str = (v) => (v === undefined || v === null ? '' : String(v).trim());
const isObj = (v) => v !== null && typeof v === 'object' && !Array.isArray(v);
const escapeHtml = (s) => String(s).replace(/[&<>"']/g, (c) =>
  ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c]));

function sendJson(res, status, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length });
  res.end(body);
}
function sendRaw(res, status, contentType, body) {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(body);
  res.writeHead(status, { 'Content-Type': contentType, 'Content-Length': buf.length });
  res.end(buf);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > MAX_BODY) { reject(new HttpError(413, 'Request body too large')); req.destroy(); return; }
      chunks.push(c);
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

// JSON object body; a form body (a=b&c=d, by its content type) is read as well; empty is {}.
function parseBody(buf, contentType) {
  const text = buf.toString('utf8').trim();
  if (!text) return {};
  if (!text.startsWith('{') && (contentType || '').includes('application/x-www-form-urlencoded')) {
    return Object.fromEntries(new URLSearchParams(text));
  }
  let v;
  try { v = JSON.parse(text); } catch (e) { fail(400, 'Invalid JSON body'); }
  if (!isObj(v)) fail(400, 'JSON body must be an object');
  return v;
}

// ── Auth ─────────────────────────────────────────────────────────────────────
function authError(code) { return new HttpError(400, code); }

function mintIdToken(uid) {
  const token = randomId(64);
  idTokens.set(token, uid);
  return token;
}

function signInReply(uid) {
  const refreshToken = randomId(64);
  refreshTokens.set(refreshToken, uid);
  return { localId: uid, email: users.get(uid).email, idToken: mintIdToken(uid), refreshToken };
}

const EMAIL_RE = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;

function signUp(body) {
  const email = str(body.email).toLowerCase();
  const password = body.password === undefined || body.password === null ? '' : String(body.password);
  if (!EMAIL_RE.test(email)) throw authError('INVALID_EMAIL');
  if (!password) throw authError('MISSING_PASSWORD');
  if (password.length < 6) throw authError('WEAK_PASSWORD');
  if (uidByEmail.has(email)) throw authError('EMAIL_EXISTS');
  const uid = randomId(28);
  users.set(uid, { uid, email, password, createdAt: Date.now() });
  uidByEmail.set(email, uid);
  return signInReply(uid);
}

function signIn(body) {
  const email = str(body.email).toLowerCase();
  const password = body.password === undefined || body.password === null ? '' : String(body.password);
  if (!EMAIL_RE.test(email)) throw authError('INVALID_EMAIL');
  if (!password) throw authError('MISSING_PASSWORD');
  const uid = uidByEmail.get(email);
  if (!uid) throw authError('EMAIL_NOT_FOUND');
  if (users.get(uid).password !== password) throw authError('INVALID_PASSWORD');
  return signInReply(uid);
}

function refreshIdToken(body) {
  if (str(body.grant_type) !== 'refresh_token') throw authError('INVALID_GRANT_TYPE');
  const rt = str(body.refresh_token);
  const uid = refreshTokens.get(rt);
  if (!rt) throw authError('MISSING_REFRESH_TOKEN');
  if (!uid || !users.has(uid)) throw authError('INVALID_REFRESH_TOKEN');
  return { id_token: mintIdToken(uid), refresh_token: rt };
}

function callerUid(req) {
  const m = /^Bearer\s+(\S+)\s*$/i.exec(req.headers.authorization || '');
  const uid = m && idTokens.get(m[1]);
  if (!uid || !users.has(uid)) fail(401, 'Unauthenticated: missing or unknown id token');
  return uid;
}

// ── Companies ────────────────────────────────────────────────────────────────
const CODE_ALPHABET = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
const normalizeCode = (c) => str(c).toUpperCase().replace(/[^A-Z0-9]/g, '');

function newInviteCode() {
  for (;;) {
    const code = `${randomId(4, CODE_ALPHABET)}-${randomId(4, CODE_ALPHABET)}`;
    if (!companyByCode.has(normalizeCode(code))) return code;
  }
}

function companyOf(uid) {
  const c = companies.get(companyOfUser.get(uid));
  if (!c) fail(403, 'No company');
  return c;
}

function companyInfo(c, uid) {
  return { companyId: c.id, name: c.name, inviteCode: c.inviteCode, role: c.members.get(uid).role };
}

function setMembership(uid, company, member) {
  const old = companies.get(companyOfUser.get(uid));
  if (old && old !== company) old.members.delete(uid);
  company.members.set(uid, member);
  companyOfUser.set(uid, company.id);
}

function createCompany(uid, body) {
  if (companyOfUser.has(uid)) fail(409, 'Already member of a company');
  const name = str(body.name);
  if (!name) fail(400, 'Company name is required');
  const company = {
    id: `c_${randomId(20)}`, name, inviteCode: newInviteCode(), ownerUid: uid, createdAt: Date.now(),
    members: new Map(),      // uid -> {role: owner|manager|team, email, displayName}
    projects: new Map(),     // projectId (string) -> {project, wohnungen, positionen, assignments, updatedAt}
    appointments: new Map(), // appointment id -> appointment (CloudTeamAppointment fields + teamUid)
    media: new Map(),        // storagePath -> media item
    shares: new Map(),       // shareId -> share
  };
  companies.set(company.id, company);
  companyByCode.set(normalizeCode(company.inviteCode), company.id);
  const email = str(body.email) || users.get(uid).email;
  setMembership(uid, company, { role: 'owner', email, displayName: '' });
  return { result: companyInfo(company, uid) };
}

function joinCompany(uid, body) {
  const company = companies.get(companyByCode.get(normalizeCode(body.code)));
  if (!company) fail(404, 'Invalid company code');
  const user = users.get(uid);
  const role = str(body.role).toLowerCase() === 'team' ? 'team' : 'manager';
  const email = (str(body.email) || user.email).toLowerCase();
  const displayName = str(body.displayName) || email.split('@')[0];
  const current = company.members.get(uid);
  // The owner stays owner when joining their own company again.
  const keepOwner = current && current.role === 'owner' && role !== 'team';
  setMembership(uid, company, { role: keepOwner ? 'owner' : role, email, displayName });
  return { result: { companyId: company.id, role: company.members.get(uid).role } };
}

function listTeams(c) {
  const teams = [];
  for (const [uid, m] of c.members) {
    if (m.role === 'team') teams.push({ id: uid, email: m.email, displayName: m.displayName });
  }
  teams.sort((a, b) => a.displayName.localeCompare(b.displayName) || a.email.localeCompare(b.email));
  return { teams };
}

// ── Projects ─────────────────────────────────────────────────────────────────
function requireProjectId(v) {
  const id = str(v);
  if (!id) fail(400, 'projectId is required');
  return id;
}

function savedProject(c, projectId) {
  const rec = c.projects.get(projectId);
  if (!rec) fail(404, `Project ${projectId} is not saved in the cloud`);
  return rec;
}

const appointmentsOfProject = (c, projectId) =>
  [...c.appointments.values()].filter((a) => a.projectId === projectId);

function listFirestoreProjects(c) {
  const projects = [...c.projects.entries()].map(([projectId, rec]) => ({
    projectId, sheetName: str(rec.project.sheetName), archived: !!rec.project.archived,
    archivedAt: rec.project.archived ? rec.project.archivedAt ?? null : null,
  }));
  return { projects };
}

function saveBauleiterProject(c, body) {
  if (!isObj(body.project)) fail(400, 'project is required');
  const projectId = requireProjectId(body.project.id);
  for (const key of ['wohnungen', 'positionen', 'assignments']) {
    if (body[key] !== undefined && !Array.isArray(body[key])) fail(400, `${key} must be a list`);
  }
  const project = { ...body.project };
  const earlier = c.projects.get(projectId);
  if (earlier) { // the archive state is owned by archiveProject / unarchiveProject
    project.archived = !!earlier.project.archived;
    project.archivedAt = earlier.project.archivedAt ?? null;
  }
  c.projects.set(projectId, {
    project, wohnungen: body.wohnungen || [], positionen: body.positionen || [],
    assignments: body.assignments || [], updatedAt: Date.now(),
  });
  return { success: true };
}

function loadBauleiterProjects(c) {
  const projects = [...c.projects.values()].map((r) => ({
    project: r.project, wohnungen: r.wohnungen, positionen: r.positionen, assignments: r.assignments,
  }));
  return { projects };
}

function setArchived(c, body, archived) {
  const projectId = requireProjectId(body.projectId);
  const rec = savedProject(c, projectId);
  rec.project.archived = archived;
  rec.project.archivedAt = archived ? Date.now() : null;
  return {
    success: true, projectId, appointmentsUpdated: appointmentsOfProject(c, projectId).length,
    archivedAt: rec.project.archivedAt,
  };
}

function deleteProject(c, body) {
  const projectId = requireProjectId(body.projectId);
  const flag = (v) => v === undefined || v === null ? true : v === true || v === 'true';
  const prefix = `${projectId}_`;
  if (flag(body.deleteCloudProject)) {
    c.projects.delete(projectId);
    for (const [id, a] of c.appointments) if (a.projectId === projectId) c.appointments.delete(id);
  }
  const kinds = [flag(body.deletePhotos) && 'photo', flag(body.deletePdfs) && 'pdf'].filter(Boolean);
  for (const [path, m] of c.media) {
    if (m.appointmentId.startsWith(prefix) && kinds.includes(m.kind)) c.media.delete(path);
  }
  return { success: true };
}

// ── Appointments ─────────────────────────────────────────────────────────────
// Same rule as the client's buildAppointmentId: e-mail team ids are trimmed and lowercased.
function buildAppointmentId(projectId, teamId, wohnungId, dateMillis) {
  const t = String(teamId).includes('@') ? String(teamId).trim().toLowerCase() : String(teamId);
  return `${projectId}_${t}_${wohnungId}_${dateMillis}`;
}
const optInt = (v) => (v === undefined || v === null || v === '' || !Number.isFinite(Number(v)) ? null : Math.trunc(Number(v)));

function syncProjectData(c, body) {
  if (!Array.isArray(body.appointments)) fail(400, 'appointments must be a list');
  const clean = body.appointments.map((a, i) => {
    if (!isObj(a)) fail(400, `appointments[${i}] must be an object`);
    const projectId = str(a.projectId);
    const wohnungId = str(a.wohnungId);
    const dateMillis = optInt(a.dateMillis);
    const teamEmail = str(a.teamEmail);
    const teamUid = str(a.teamUid);
    if (!projectId || !wohnungId || !dateMillis) fail(400, `appointments[${i}] needs projectId, wohnungId and dateMillis`);
    if (!teamEmail && !teamUid) fail(400, `appointments[${i}] needs teamEmail or teamUid`);
    return {
      id: str(a.id) || buildAppointmentId(projectId, teamUid || teamEmail, wohnungId, dateMillis),
      projectId, projectSheetName: str(a.projectSheetName), teamEmail, teamName: str(a.teamName), teamUid,
      wohnungId, dateMillis, startHour: optInt(a.startHour), startMinute: optInt(a.startMinute),
      endHour: optInt(a.endHour), endMinute: optInt(a.endMinute),
      positionIds: Array.isArray(a.positionIds) ? a.positionIds.map(str).filter(Boolean) : [],
    };
  });
  for (const a of clean) c.appointments.set(a.id, a);
  return { success: true };
}

function deleteAppointment(c, body) {
  const id = str(body.appointmentId);
  if (!id) fail(400, 'appointmentId is required');
  let found = c.appointments.delete(id);
  for (const [path, m] of c.media) if (m.appointmentId === id) { c.media.delete(path); found = true; }
  if (!found) fail(404, 'Appointment not found');
  return { success: true };
}

function listTeamAppointments(c, uid, body) {
  const me = c.members.get(uid);
  let teamUid = str(body.teamUid);
  let teamEmail = str(body.teamEmail).toLowerCase();
  if (me.role === 'team') { teamUid = uid; teamEmail = me.email.toLowerCase(); }
  if (teamUid.includes('@')) { teamEmail = teamEmail || teamUid.toLowerCase(); teamUid = ''; }
  if (!teamUid && !teamEmail) fail(400, 'teamEmail or teamUid is required');
  const appointments = [...c.appointments.values()]
    .filter((a) => (teamUid && a.teamUid === teamUid) || (teamEmail && a.teamEmail.toLowerCase() === teamEmail))
    .filter((a) => !(c.projects.get(a.projectId)?.project.archived))
    .sort((a, b) => a.dateMillis - b.dateMillis)
    .map((a) => ({ ...a, projectSheetName: a.projectSheetName || str(c.projects.get(a.projectId)?.project.sheetName) }));
  return { appointments };
}

// ── Media ────────────────────────────────────────────────────────────────────
function mediaSlot(kind, scope, positionId, beforeAfter) {
  if (kind === 'pdf') return { slot: 'pdf', positionId: '', side: '' };
  if (kind !== 'photo') fail(400, `Unknown media kind "${kind}"`);
  const side = beforeAfter || 'after';
  if (side !== 'before' && side !== 'after') fail(400, `beforeAfter must be "before" or "after"`);
  if (scope && scope !== 'fenster' && scope !== 'wohnung') fail(400, `scope must be "fenster" or "wohnung"`);
  if (scope === 'fenster') {
    if (!positionId) fail(400, 'positionId is required for scope "fenster"');
    return { slot: `fenster:${positionId}:${side}`, positionId, side };
  }
  return { slot: `wohnung:${side}`, positionId: '', side };
}

function mediaUrl(fnHost, storagePath) {
  const encoded = storagePath.split('/').map(encodeURIComponent).join('/');
  return `https://${fnHost}/getStorageMedia?path=${encoded}`;
}

function uploadAppointmentMedia(c, uid, body, fnHost) {
  const appointmentId = str(body.appointmentId);
  const fileName = str(body.storageFileName);
  const kind = str(body.kind).toLowerCase();
  const b64 = str(body.contentBase64);
  if (!appointmentId || appointmentId.includes('/')) fail(400, 'appointmentId is missing or invalid');
  if (!fileName || /[\/\\]|^\.\.?$/.test(fileName)) fail(400, 'storageFileName is missing or invalid');
  if (!b64) fail(400, 'contentBase64 is required');
  if (!/^[A-Za-z0-9+/_\-\s]*={0,2}\s*$/.test(b64)) fail(400, 'contentBase64 is not valid base64');
  const bytes = Buffer.from(b64, 'base64');
  if (!bytes.length) fail(400, 'Uploaded file is empty');
  const { slot, positionId, side } = mediaSlot(kind, str(body.scope).toLowerCase(), str(body.positionId), str(body.beforeAfter).toLowerCase());
  const hash = sha256(bytes);
  for (const m of c.media.values()) {
    if (m.appointmentId === appointmentId && m.slot === slot && m.sha256 === hash) {
      return { storagePath: m.storagePath, proxyUrl: m.url, duplicate: true };
    }
  }
  const storagePath = `companies/${c.id}/appointments/${appointmentId}/${kind}/${fileName}`;
  c.media.delete(storagePath); // a new upload under the same name replaces the old file
  const item = {
    storagePath, url: mediaUrl(fnHost, storagePath), appointmentId, kind, slot, positionId, side,
    contentType: str(body.contentType) || (kind === 'pdf' ? 'application/pdf' : 'image/jpeg'),
    sha256: hash, bytes, teamUid: str(body.teamUid), uploaderUid: uid, createdAt: Date.now(),
  };
  c.media.set(storagePath, item);
  return { storagePath, proxyUrl: item.url, duplicate: false };
}

function pathFromProxyUrl(url) {
  try { return new URL(url, 'http://x').searchParams.get('path') || ''; } catch (e) { return ''; }
}

function removeAppointmentMedia(c, body) {
  const appointmentId = str(body.appointmentId);
  const kind = str(body.kind).toLowerCase();
  if (!appointmentId) fail(400, 'appointmentId is required');
  const byUrl = str(body.proxyUrl) && pathFromProxyUrl(str(body.proxyUrl));
  const fileName = str(body.storageFileName);
  if (!byUrl && !fileName) fail(400, 'proxyUrl or storageFileName is required');
  const scope = str(body.scope).toLowerCase();
  const positionId = str(body.positionId);
  const side = str(body.beforeAfter).toLowerCase();
  const match = [...c.media.values()].find((m) => {
    if (m.appointmentId !== appointmentId || (kind && m.kind !== kind)) return false;
    if (byUrl) return m.storagePath === byUrl;
    if (!m.storagePath.endsWith(`/${fileName}`)) return false;
    if (side && m.side && m.side !== side) return false;
    if (scope === 'fenster' && positionId && m.positionId !== positionId) return false;
    return true;
  });
  if (!match) fail(404, 'Media not found');
  c.media.delete(match.storagePath);
  return { success: true };
}

function getWohnungPhotosBatch(c, body) {
  const ids = body.appointmentIds;
  if (!Array.isArray(ids)) fail(400, 'appointmentIds must be a list');
  const photos = {};
  const wanted = new Set(ids.map(str).filter(Boolean));
  for (const m of c.media.values()) {
    if (!wanted.has(m.appointmentId)) continue;
    const e = photos[m.appointmentId] ||= { urlsBefore: [], urlsAfter: [], urlsPdfs: [], fenster: {} };
    if (m.kind === 'pdf') e.urlsPdfs.push(m.url);
    else {
      const target = m.positionId ? (e.fenster[m.positionId] ||= { urlsBefore: [], urlsAfter: [] }) : e;
      (m.side === 'before' ? target.urlsBefore : target.urlsAfter).push(m.url);
    }
  }
  return { photos };
}

function getStorageMedia(c, res, path) {
  if (!path) fail(400, 'path is required');
  const item = c.media.get(path);
  if (!item) fail(404, 'Media not found');
  sendRaw(res, 200, item.contentType, item.bytes);
}

// ── Shares and portal ────────────────────────────────────────────────────────
function createProjectShare(c, uid, body, host) {
  if (!Array.isArray(body.projectIds) || body.projectIds.length === 0) fail(400, 'projectIds must name at least one project');
  const projectIds = [...new Set(body.projectIds.map(str))];
  for (const id of projectIds) if (!c.projects.has(id)) fail(400, `Project ${id} is not saved in the cloud`);
  const recipientLabel = str(body.recipientLabel);
  if (!recipientLabel) fail(400, 'recipientLabel is required');
  let expiresAt = null;
  if (body.expiresAt !== undefined && body.expiresAt !== null) {
    expiresAt = Number(body.expiresAt);
    if (!Number.isFinite(expiresAt)) fail(400, 'expiresAt must be epoch milliseconds');
  }
  const token = crypto.randomBytes(24).toString('base64url');
  const share = {
    shareId: `s_${randomId(20)}`, projectIds, recipientLabel, recipientEmail: str(body.recipientEmail),
    label: str(body.label), createdAt: Date.now(), expiresAt, revoked: false,
    includePhotos: body.includePhotos !== false, includePdfs: body.includePdfs !== false, createdBy: uid,
  };
  c.shares.set(share.shareId, share);
  shareByTokenHash.set(sha256(token), { companyId: c.id, shareId: share.shareId });
  return { shareId: share.shareId, portalUrl: `http://${host}/portal/${token}`, token };
}

function listProjectShares(c) {
  const shares = [...c.shares.values()].map((s) => ({
    shareId: s.shareId, projectIds: s.projectIds, recipientLabel: s.recipientLabel,
    recipientEmail: s.recipientEmail, label: s.label, createdAt: s.createdAt, expiresAt: s.expiresAt,
    revoked: s.revoked, includePhotos: s.includePhotos, includePdfs: s.includePdfs,
  }));
  return { shares };
}

function changeShare(c, body, remove) {
  const share = c.shares.get(str(body.shareId));
  if (!share) fail(404, 'Share not found');
  if (remove) c.shares.delete(share.shareId); else share.revoked = true;
  return { success: true };
}

function portalPage(res, token) {
  const ref = shareByTokenHash.get(sha256(token));
  const c = ref && companies.get(ref.companyId);
  const share = c && c.shares.get(ref.shareId);
  const page = (status, title, inner) => sendRaw(res, status, 'text/html; charset=utf-8',
    `<!doctype html><html><head><meta charset="utf-8"><title>${escapeHtml(title)}</title></head><body>` +
    `<h1>${escapeHtml(title)}</h1>${inner}</body></html>`);
  if (!ref) return page(404, 'Link not found', '<p>This share link does not exist.</p>');
  if (!share) return page(410, 'Link no longer available', '<p>This share link was deleted.</p>');
  if (share.revoked) return page(410, 'Link no longer available', '<p>This share link was revoked.</p>');
  if (share.expiresAt !== null && share.expiresAt < Date.now()) {
    return page(410, 'Link no longer available', '<p>This share link has expired.</p>');
  }
  const items = share.projectIds.map((id) => {
    const rec = c.projects.get(id);
    if (!rec) return `<li>Project ${escapeHtml(id)} (no longer available)</li>`;
    return `<li>${escapeHtml(str(rec.project.sheetName) || `Project ${id}`)} ` +
      `(${rec.wohnungen.length} Wohnungen, ${rec.positionen.length} Fenster)</li>`;
  }).join('');
  const who = share.label || share.recipientLabel;
  page(200, `${c.name}: shared projects`, `<p>For ${escapeHtml(who)}</p><ul>${items}</ul>`);
}

// ── GitHub ───────────────────────────────────────────────────────────────────
function releaseReply(host) {
  const tag = `v${latestRelease}`;
  return { tag_name: tag, html_url: `http://${host}/releases/${tag}`, body: `Bauleiter ${latestRelease}` };
}

// ── Router ───────────────────────────────────────────────────────────────────
const COMPANY_FUNCTIONS = {
  getCompanyInfo: (c, uid) => ({ result: companyInfo(c, uid) }),
  listTeams: (c) => listTeams(c),
  listFirestoreProjects: (c) => listFirestoreProjects(c),
  saveBauleiterProject: (c, uid, body) => saveBauleiterProject(c, body),
  loadBauleiterProjects: (c) => loadBauleiterProjects(c),
  archiveProject: (c, uid, body) => setArchived(c, body, true),
  unarchiveProject: (c, uid, body) => setArchived(c, body, false),
  deleteProject: (c, uid, body) => deleteProject(c, body),
  syncProjectData: (c, uid, body) => syncProjectData(c, body),
  deleteAppointment: (c, uid, body) => deleteAppointment(c, body),
  listTeamAppointmentsHttp: (c, uid, body) => listTeamAppointments(c, uid, body),
  uploadAppointmentMedia: (c, uid, body, ctx) => uploadAppointmentMedia(c, uid, body, ctx.fnHost),
  removeAppointmentMedia: (c, uid, body) => removeAppointmentMedia(c, body),
  getWohnungPhotosBatch: (c, uid, body) => getWohnungPhotosBatch(c, body),
  createProjectShare: (c, uid, body, ctx) => createProjectShare(c, uid, body, ctx.host),
  listProjectShares: (c) => listProjectShares(c),
  revokeProjectShare: (c, uid, body) => changeShare(c, body, false),
  deleteProjectShare: (c, uid, body) => changeShare(c, body, true),
};

async function handle(req, res) {
  const url = new URL(req.url, 'http://stub');
  let segs;
  try { segs = url.pathname.split('/').filter(Boolean).map(decodeURIComponent); } catch (e) { fail(400, 'Malformed path'); }
  const host = req.headers.host || `127.0.0.1:${PORT}`;
  const method = req.method;
  const body = () => readBody(req).then((b) => parseBody(b, req.headers['content-type']));

  if (segs[0] === 'identitytoolkit.googleapis.com' && segs[1] === 'v1' && method === 'POST') {
    if (segs[2] === 'accounts:signUp') return sendJson(res, 200, signUp(await body()));
    if (segs[2] === 'accounts:signInWithPassword') return sendJson(res, 200, signIn(await body()));
  }
  if (segs[0] === 'securetoken.googleapis.com' && segs[1] === 'v1' && segs[2] === 'token' && method === 'POST') {
    return sendJson(res, 200, refreshIdToken(await body()));
  }
  if (segs[0] === 'api.github.com' && segs[1] === 'repos' && segs.length === 6 &&
      segs[4] === 'releases' && segs[5] === 'latest' && method === 'GET') {
    return sendJson(res, 200, releaseReply(host));
  }
  if (segs[0] === 'releases' && segs.length === 2 && method === 'GET') {
    const tag = escapeHtml(segs[1]);
    return sendRaw(res, 200, 'text/html; charset=utf-8',
      `<!doctype html><html><body><h1>Release ${tag}</h1><p>Latest: v${escapeHtml(latestRelease)}</p></body></html>`);
  }
  if (segs[0] === '__stub' && segs[1] === 'latest-release' && method === 'POST') {
    const version = str((await body()).version).replace(/^v/i, '');
    if (!/^\d+(\.\d+)*$/.test(version)) fail(400, 'version must look like 1.9.0');
    latestRelease = version;
    return sendJson(res, 200, releaseReply(host));
  }
  if (segs[0] === 'portal' && segs.length === 2 && method === 'GET') return portalPage(res, segs[1]);

  if (segs.length === 2 && /\.cloudfunctions\.net$/.test(segs[0])) {
    const name = segs[1];
    const ctx = { fnHost: segs[0], host };
    if (name === 'getStorageMedia' && method === 'GET') {
      return getStorageMedia(companyOf(callerUid(req)), res, url.searchParams.get('path') || '');
    }
    if (method !== 'POST') fail(405, `Use POST for ${name}`);
    const fn = COMPANY_FUNCTIONS[name];
    if (!fn && name !== 'createCompany' && name !== 'joinCompany') {
      console.log(`[stub] unknown function ${name}`);
      fail(404, `unknown function ${name}`);
    }
    const uid = callerUid(req);
    const payload = await body();
    if (name === 'createCompany') return sendJson(res, 200, createCompany(uid, payload));
    if (name === 'joinCompany') return sendJson(res, 200, joinCompany(uid, payload));
    return sendJson(res, 200, fn(companyOf(uid), uid, payload, ctx));
  }
  fail(404, `No route for ${method} ${url.pathname}`);
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((err) => {
    const status = err instanceof HttpError ? err.status : 500;
    if (!(err instanceof HttpError)) console.error('[stub]', err);
    if (res.headersSent) { res.end(); return; }
    sendJson(res, status, { error: { message: err.message || 'Internal error' } });
  });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`[stub] Firebase/GitHub stand-in listening on http://127.0.0.1:${PORT}`);
});
