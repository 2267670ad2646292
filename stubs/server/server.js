#!/usr/bin/env node
// A stand-in for the Charlo chat server, which can't be had. It speaks the app's own contract
// (network/ChatApi.kt and its DTOs for REST under v1/, RealtimeClient's socket.io events) and keeps
// real state in memory: accounts and sessions, conversations, messages, media, requests, receipts,
// reactions, blocks, push tokens, calls and their signals.
//
// Install once: npm ci --prefix stubs/server   (socket.io 4; node_modules is not committed)
// Start: node stubs/server/server.js --port 0   (prints "listening <port>" on stdout)
// Options:
//   --port N               port on 127.0.0.1, 0 picks a free one
//   --access-ttl-ms N      access-token lifetime (default 15 min); a short one runs the app's refresh
//   --exit-on-stdin-close  stop when the parent closes our stdin
// Test-only endpoints (outside v1/, for the tests and the start, since no mail or FCM is sent):
//   GET /test/outbox?email=E           the mail the server would have sent (password-recovery codes)
//   GET /test/state/push-tokens?userId=U  the push tokens the server holds
//   GET /test/push-outbox?userId=U&after=N  the FCM data messages the server would have sent
'use strict';

const http = require('node:http');
const crypto = require('node:crypto');
const { Server } = require('socket.io');
const { ApiError, sendJson, sendError, readBody, parseJson, parseMultipart } = require('./lib/http');
const { imageSize } = require('./lib/media');

// ---------------------------------------------------------------- options

function readOptions(argv) {
    const options = { port: 0, accessTtlMs: 15 * 60_000, exitOnStdinClose: false };
    for (let i = 0; i < argv.length; i++) {
        if (argv[i] === '--port') options.port = Number(argv[++i]);
        else if (argv[i] === '--access-ttl-ms') options.accessTtlMs = Number(argv[++i]);
        else if (argv[i] === '--exit-on-stdin-close') options.exitOnStdinClose = true;
        else throw new Error(`unknown option ${argv[i]}`);
    }
    return options;
}

// ---------------------------------------------------------------- the server

function createChatServer(options) {
    // Timestamps never repeat, so ordering by createdAt (as the app does, by string) is strict.
    let lastMs = 0;
    const nowMs = () => { lastMs = Math.max(Date.now(), lastMs + 1); return lastMs; };
    const iso = (ms) => (ms == null ? null : new Date(ms).toISOString());
    const newId = () => crypto.randomUUID();
    const secret = (prefix) => `${prefix}_${crypto.randomBytes(24).toString('base64url')}`;

    const users = new Map();            // id -> user
    const userByEmail = new Map();      // email -> id
    const userByUsername = new Map();   // username -> id
    const userByGoogleSub = new Map();  // Google sub -> id
    const usernameHolds = new Map();    // released username -> { userId, until }
    const sessions = new Map();         // id -> { id, userId, refreshToken, accessTokens }
    const refreshTokens = new Map();    // refresh token -> session id
    const accessTokens = new Map();     // access token -> { sessionId, userId, expiresAt }
    const recoveryCodes = new Map();    // email -> { code, expiresAt }
    const mailOutbox = [];              // mail the server would have sent
    const deletionTokens = new Map();   // token -> { userId, expiresAt }
    const conversations = new Map();    // id -> conversation
    const conversationByPair = new Map();
    const messages = new Map();         // id -> message
    const clientMessages = new Map();   // conversationId|senderId|clientMessageId -> message id
    const requests = new Map();         // id -> message request
    const blocks = new Set();           // "blocker|blocked"
    const pushTokens = new Map();       // userId -> Map(deviceId -> { token, deviceId })
    const pushOutbox = [];              // FCM data messages the server would have sent
    const calls = new Map();            // id -> call

    const USERNAME_PATTERN = /^[a-z0-9_]{3,24}$/;
    const EMAIL_PATTERN = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;
    const RESERVED_USERNAMES = new Set([
        'admin', 'administrator', 'root', 'system', 'support', 'help', 'charlo', 'official',
        'moderator', 'staff', 'security', 'team', 'api', 'www', 'null', 'undefined', 'settings',
    ]);
    const RECEIPT_RANK = { SENT: 1, DELIVERED: 2, READ: 3 };
    const LIVE_CALL_STATES = new Set(['CALLING', 'RINGING', 'CONNECTING', 'CONNECTED']);
    const MAX_REQUEST_BYTES = 25 * 1024 * 1024;
    const RING_TIMEOUT_MS = 45_000;           // an unanswered call becomes MISSED
    const CONNECT_TIMEOUT_MS = 60_000;        // an accepted call never media-connected becomes FAILED
    const USERNAME_COOLDOWN_MS = 30 * 24 * 3600_000;
    const USERNAME_HOLD_MS = 14 * 24 * 3600_000; // a released username stays reserved for others
    const FILE_LIMIT = 20 * 1024 * 1024;
    const IMAGE_LIMIT = 15 * 1024 * 1024;
    const AUDIO_LIMIT = 10 * 1024 * 1024;
    const AVATAR_LIMIT = 5 * 1024 * 1024;
    const AUDIO_MAX_MS = 10 * 60_000;
    const BLOCKED_FILE_MIMES = new Set([
        'application/x-msdownload', 'application/x-msdos-program', 'application/vnd.android.package-archive',
    ]);

    const fail = (status, code, extra) => { throw new ApiError(status, code, extra); };
    const invalid = (path, code) => fail(400, 'validation_error', { fields: [{ path, code }] });

    const later = (ms, action) => setTimeout(action, ms).unref();

    // ------------------------------------------------------------ passwords and tokens

    function hashPassword(password) {
        const salt = crypto.randomBytes(16);
        const hash = crypto.scryptSync(password, salt, 32, { N: 4096 });
        return `${salt.toString('base64')}:${hash.toString('base64')}`;
    }

    function passwordMatches(user, password) {
        if (!user.passwordHash) return false;
        const [salt, hash] = user.passwordHash.split(':').map((part) => Buffer.from(part, 'base64'));
        return crypto.timingSafeEqual(crypto.scryptSync(password, salt, 32, { N: 4096 }), hash);
    }

    function checkPassword(password, path = 'password') {
        if (password.length < 8) invalid(path, 'password_too_short');
        if (password.length > 200) invalid(path, 'password_too_long');
    }

    function issueAccessToken(session) {
        const token = secret('at');
        accessTokens.set(token, { sessionId: session.id, userId: session.userId, expiresAt: Date.now() + options.accessTtlMs });
        session.accessTokens.add(token);
        return token;
    }

    function startSession(user) {
        const session = { id: newId(), userId: user.id, refreshToken: secret('rt'), accessTokens: new Set() };
        sessions.set(session.id, session);
        refreshTokens.set(session.refreshToken, session.id);
        return tokenResponse(session);
    }

    const tokenResponse = (session) => ({ accessToken: issueAccessToken(session), refreshToken: session.refreshToken });

    function revokeSession(session) {
        sessions.delete(session.id);
        refreshTokens.delete(session.refreshToken);
        for (const token of session.accessTokens) accessTokens.delete(token);
        io.in(`session:${session.id}`).disconnectSockets(true);
    }

    function revokeAllSessions(userId) {
        for (const session of [...sessions.values()]) if (session.userId === userId) revokeSession(session);
    }

    // The user behind an access token, or null for an unknown or expired one (a deleted
    // account's tokens are revoked with it).
    function accessFor(token) {
        const access = accessTokens.get(token);
        if (!access) return null;
        if (access.expiresAt <= Date.now()) {
            accessTokens.delete(token);
            return null;
        }
        return { user: users.get(access.userId), sessionId: access.sessionId };
    }

    // A 401 for a missing, unknown or expired token, so the app's OkHttp Authenticator refreshes.
    function authenticate(req) {
        const access = accessFor(/^Bearer (.+)$/.exec(req.headers.authorization || '')?.[1]);
        if (!access) fail(401, 'invalid_token');
        return access;
    }

    // ------------------------------------------------------------ users and usernames

    const normalizeUsername = (value) => String(value ?? '').trim().replace(/^@/, '').toLowerCase();
    const normalizeEmail = (value) => String(value ?? '').trim().toLowerCase();

    function usernameStatus(name, viewerId) {
        if (!USERNAME_PATTERN.test(name)) return 'invalid';
        const owner = userByUsername.get(name);
        if (owner) return owner === viewerId ? 'available' : 'taken';
        if (RESERVED_USERNAMES.has(name)) return 'reserved';
        const hold = usernameHolds.get(name);
        if (hold && hold.until > Date.now() && hold.userId !== viewerId) return 'reserved';
        return 'available';
    }

    function usernameSuggestions(name, viewerId, count = 3) {
        let base = name.replace(/[^a-z0-9_]/g, '').slice(0, 20);
        if (base.length < 3) base = `${base}user`.slice(0, 20);
        const found = [];
        for (let n = 1; found.length < count && n < 10_000; n++) {
            for (const candidate of [`${base}${n}`, `${base}_${n}`]) {
                if (found.length < count && usernameStatus(candidate, viewerId) === 'available' && !found.includes(candidate)) {
                    found.push(candidate);
                }
            }
        }
        return found;
    }

    // Callers have checked the name's form.
    function requireUsernameAvailable(name, viewerId) {
        const status = usernameStatus(name, viewerId);
        if (status === 'taken') fail(409, 'username_unavailable');
        if (status === 'reserved') fail(409, 'username_reserved');
    }

    function checkDisplayName(value) {
        const name = String(value ?? '').trim();
        if (name.length < 1 || name.length > 60) fail(400, 'invalid_display_name');
        return name;
    }

    function createUser({ email, passwordHash, displayName, username, usernameFinalized, googleSub, emailVerified }) {
        const now = nowMs();
        const user = {
            id: newId(), email: email || null, passwordHash: passwordHash || null, displayName, username,
            usernameFinalized, googleSub: googleSub || null, createdAt: now,
            emailVerifiedAt: emailVerified ? now : null, avatar: null, avatarUpdatedAt: null,
            nextUsernameChangeAt: null, deleted: false,
        };
        users.set(user.id, user);
        if (user.email) userByEmail.set(user.email, user.id);
        userByUsername.set(username, user.id);
        if (user.googleSub) userByGoogleSub.set(user.googleSub, user.id);
        return user;
    }

    // Changes a username. Choosing the first final name is free; changing a final one starts the
    // cooldown and holds the old name for its owner for a while.
    function applyUsername(user, name) {
        if (!USERNAME_PATTERN.test(name)) fail(400, 'invalid_username');
        if (name === user.username) {
            user.usernameFinalized = true;
            return false;
        }
        if (user.usernameFinalized && user.nextUsernameChangeAt && user.nextUsernameChangeAt > Date.now()) {
            fail(409, 'username_change_cooldown', { nextUsernameChangeAt: iso(user.nextUsernameChangeAt) });
        }
        requireUsernameAvailable(name, user.id);
        const old = user.username;
        if (old) {
            userByUsername.delete(old);
            if (user.usernameFinalized) usernameHolds.set(old, { userId: user.id, until: Date.now() + USERNAME_HOLD_MS });
        }
        if (user.usernameFinalized) user.nextUsernameChangeAt = Date.now() + USERNAME_COOLDOWN_MS;
        usernameHolds.delete(name);
        user.username = name;
        user.usernameFinalized = true;
        userByUsername.set(name, user.id);
        return true;
    }

    function profileDto(user) {
        const nextChange = user.nextUsernameChangeAt && user.nextUsernameChangeAt > Date.now() ? iso(user.nextUsernameChangeAt) : null;
        return {
            id: user.id,
            email: user.email,
            displayName: user.displayName,
            username: user.username,
            usernameFinalized: user.usernameFinalized,
            emailVerifiedAt: iso(user.emailVerifiedAt),
            status: 'ACTIVE',
            createdAt: iso(user.createdAt),
            avatarUpdatedAt: iso(user.avatarUpdatedAt),
            nextUsernameChangeAt: nextChange,
            chatIds: user.username ? [{ value: user.username, changeEligibleAt: nextChange }] : [],
            hasPassword: !!user.passwordHash,
            hasGoogle: !!user.googleSub,
        };
    }

    const isBlocked = (a, b) => blocks.has(`${a}|${b}`) || blocks.has(`${b}|${a}`);
    const pairKey = (a, b) => [a, b].sort().join('|');

    function relationship(viewerId, user) {
        if (viewerId === user.id) return { relationshipStatus: 'SELF', conversationId: null };
        if (blocks.has(`${viewerId}|${user.id}`)) return { relationshipStatus: 'BLOCKED', conversationId: conversationByPair.get(pairKey(viewerId, user.id)) ?? null };
        const conversation = conversations.get(conversationByPair.get(pairKey(viewerId, user.id)));
        if (!conversation) return { relationshipStatus: 'NONE', conversationId: null };
        if (conversation.status === 'ACTIVE') return { relationshipStatus: 'ACCEPTED', conversationId: conversation.id };
        if (conversation.status === 'PENDING') {
            const request = requests.get(conversation.requestId);
            return {
                relationshipStatus: request.senderId === viewerId ? 'OUTGOING_PENDING' : 'INCOMING_PENDING',
                conversationId: conversation.id,
            };
        }
        return { relationshipStatus: 'NONE', conversationId: null };
    }

    function publicUserDto(viewerId, user) {
        if (user.deleted) {
            return { id: user.id, displayName: 'Deleted account', username: null, avatarUpdatedAt: null, relationshipStatus: 'NONE', conversationId: null };
        }
        return {
            id: user.id,
            displayName: user.displayName,
            username: user.username,
            avatarUpdatedAt: iso(user.avatarUpdatedAt),
            ...relationship(viewerId, user),
        };
    }

    // Everyone who shares a conversation with the user, who sees their name and avatar.
    function contactsOf(userId) {
        const ids = new Set();
        for (const conversation of conversations.values()) {
            if (conversation.memberIds.includes(userId)) conversation.memberIds.forEach((id) => ids.add(id));
        }
        ids.delete(userId);
        return [...ids];
    }

    function announceProfile(user) {
        const payload = { userId: user.id, displayName: user.deleted ? 'Deleted account' : user.displayName, username: user.deleted ? null : user.username, at: iso(nowMs()) };
        emitTo([user.id, ...contactsOf(user.id)], 'profile:updated', () => payload);
    }

    // ------------------------------------------------------------ realtime and push

    // Sends an event to each user's room; payloadFor(userId) builds the payload that user sees.
    function emitTo(userIds, event, payloadFor) {
        for (const userId of new Set(userIds)) io.to(`user:${userId}`).emit(event, payloadFor(userId));
    }

    // Records the FCM data message the server would send to each of the user's devices.
    function push(userId, data) {
        const devices = pushTokens.get(userId);
        if (!devices) return;
        const strings = Object.fromEntries(Object.entries(data).map(([k, v]) => [k, String(v ?? '')]));
        for (const device of devices.values()) {
            pushOutbox.push({ id: pushOutbox.length + 1, userId, token: device.token, data: strings });
        }
    }

    // ------------------------------------------------------------ conversations and messages

    function conversationFor(viewerId, id) {
        const conversation = conversations.get(id);
        if (!conversation || !conversation.memberIds.includes(viewerId)) fail(404, 'conversation_not_found');
        return conversation;
    }

    const otherMember = (conversation, userId) => conversation.memberIds.find((id) => id !== userId);

    function requireCanMessage(conversation, userId) {
        const other = users.get(otherMember(conversation, userId));
        if (conversation.status !== 'ACTIVE' || other.deleted || isBlocked(userId, other.id)) {
            fail(403, 'messaging_not_allowed');
        }
    }

    function visibleMessages(conversation, viewerId) {
        const member = conversation.members.get(viewerId);
        return conversation.messages.filter((m) => m.seq > member.clearedSeq && !m.hiddenFor.has(viewerId));
    }

    function messageFor(viewerId, id) {
        const message = messages.get(id);
        if (!message) fail(404, 'message_not_found');
        const conversation = conversations.get(message.conversationId);
        if (!conversation.memberIds.includes(viewerId) || message.hiddenFor.has(viewerId) ||
            message.seq <= conversation.members.get(viewerId).clearedSeq) {
            fail(404, 'message_not_found');
        }
        return { message, conversation };
    }

    function reactionSummary(message) {
        const counts = new Map();
        for (const reaction of [...message.reactions.values()].sort((a, b) => a.at - b.at)) {
            counts.set(reaction.emoji, (counts.get(reaction.emoji) || 0) + 1);
        }
        return [...counts.entries()].map(([emoji, count]) => ({ emoji, count })).sort((a, b) => b.count - a.count);
    }

    // Deleting a message for everyone has already dropped its text and media.
    function messageDto(message, viewerId) {
        const image = message.kind === 'IMAGE' ? message.media : null;
        const audio = message.kind === 'AUDIO' ? message.media : null;
        const file = message.kind === 'FILE' ? message.media : null;
        const reply = message.replyToMessageId ? messages.get(message.replyToMessageId) : null;
        return {
            id: message.id,
            conversationId: message.conversationId,
            senderId: message.senderId,
            kind: message.kind,
            text: message.text,
            createdAt: iso(message.createdAt),
            receipts: [...message.receipts.entries()].map(([userId, receipt]) => ({
                messageId: message.id,
                userId,
                state: receipt.state,
                deliveredAt: iso(receipt.deliveredAt),
                readAt: iso(receipt.readAt),
            })),
            imageMime: image?.mime,
            imageBytes: image?.bytes.length,
            imageWidth: image?.width,
            imageHeight: image?.height,
            audioMime: audio?.mime,
            audioBytes: audio?.bytes.length,
            audioDurationMs: audio?.durationMs,
            fileName: file?.name,
            fileMime: file?.mime,
            fileBytes: file?.bytes.length,
            replyToMessageId: message.replyToMessageId,
            replyToMessage: reply ? {
                id: reply.id,
                senderId: reply.senderId,
                kind: reply.kind,
                text: reply.text,
                deletedAt: iso(reply.deletedAt),
            } : null,
            deletedAt: iso(message.deletedAt),
            reactionSummary: reactionSummary(message),
            myReaction: message.reactions.get(viewerId)?.emoji ?? null,
            clientMessageId: message.senderId === viewerId ? message.clientMessageId : null,
        };
    }

    function unreadCount(conversation, viewerId) {
        return visibleMessages(conversation, viewerId).filter((m) =>
            m.senderId !== viewerId && m.kind !== 'SYSTEM' && m.deletedAt == null &&
            m.receipts.get(viewerId).state !== 'READ').length;
    }

    function conversationDto(conversation, viewerId) {
        const visible = visibleMessages(conversation, viewerId);
        const latest = visible[visible.length - 1];
        return {
            id: conversation.id,
            createdAt: iso(conversation.createdAt),
            updatedAt: iso(latest ? latest.createdAt : conversation.updatedAt),
            // The other person first: the app takes the first participant as the chat partner.
            participants: [otherMember(conversation, viewerId), viewerId].map((id) => ({ userId: id, user: publicUserDto(viewerId, users.get(id)) })),
            messages: latest ? [messageDto(latest, viewerId)] : [],
            unreadCount: unreadCount(conversation, viewerId),
        };
    }

    function createMessage(conversation, senderId, fields) {
        const now = nowMs();
        const message = {
            id: newId(), seq: ++conversation.seq, conversationId: conversation.id, senderId,
            kind: fields.kind, text: fields.text ?? null, media: fields.media ?? null, createdAt: now,
            replyToMessageId: fields.replyToMessageId ?? null, clientMessageId: fields.clientMessageId ?? null,
            deletedAt: null, hiddenFor: new Set(), reactions: new Map(), receipts: new Map(),
        };
        for (const id of conversation.memberIds) {
            if (id !== senderId) message.receipts.set(id, { state: 'SENT', deliveredAt: null, readAt: null });
            conversation.members.get(id).hidden = false;
        }
        conversation.messages.push(message);
        conversation.updatedAt = now;
        messages.set(message.id, message);
        if (message.clientMessageId) clientMessages.set(`${conversation.id}|${senderId}|${message.clientMessageId}`, message.id);
        // The sender has the message from the reply; the others get it live and by push. A SYSTEM
        // message has no sending device, so everyone gets it.
        const recipients = conversation.memberIds.filter((id) => message.kind === 'SYSTEM' || id !== senderId);
        emitTo(recipients, 'message:new', (userId) => messageDto(message, userId));
        if (message.kind !== 'SYSTEM') {
            const sender = users.get(senderId);
            for (const userId of recipients) {
                push(userId, {
                    type: 'incoming_message', messageId: message.id, conversationId: conversation.id,
                    senderId, senderName: sender.displayName,
                });
            }
        }
        return message;
    }

    function existingClientMessage(conversation, senderId, clientMessageId) {
        if (!clientMessageId) return null;
        const id = clientMessages.get(`${conversation.id}|${senderId}|${clientMessageId}`);
        return id ? messages.get(id) : null;
    }

    function checkReplyTarget(conversation, viewerId, replyToMessageId) {
        if (!replyToMessageId) return null;
        const { message } = messageFor(viewerId, replyToMessageId);
        if (message.conversationId !== conversation.id) fail(404, 'message_not_found');
        return message.id;
    }

    // Moves a recipient's receipt up (never down) and tells the sender.
    function advanceReceipt(message, userId, state) {
        const receipt = message.receipts.get(userId);
        if (!receipt || RECEIPT_RANK[state] <= RECEIPT_RANK[receipt.state]) return false;
        const now = nowMs();
        receipt.state = state;
        if (receipt.deliveredAt == null) receipt.deliveredAt = now;
        if (state === 'READ') receipt.readAt = now;
        const event = state === 'READ' ? 'receipt:read' : 'receipt:delivered';
        emitTo([message.senderId], event, () => ({ messageId: message.id, userId, at: iso(now) }));
        return true;
    }

    function reactionUpdateDto(message, viewerId) {
        return {
            messageId: message.id,
            conversationId: message.conversationId,
            reactionSummary: reactionSummary(message),
            myReaction: message.reactions.get(viewerId)?.emoji ?? null,
        };
    }

    function announceReactions(message) {
        const conversation = conversations.get(message.conversationId);
        emitTo(conversation.memberIds, 'reaction:update', (userId) => reactionUpdateDto(message, userId));
    }

    // ------------------------------------------------------------ media

    // An uploaded picture (a message's image or an avatar): its type and size come from its bytes.
    function imageFromUpload(bytes, limit) {
        if (bytes.length > limit) fail(413, 'image_size_invalid');
        const size = imageSize(bytes);
        if (!size) fail(400, 'image_decode_failed');
        return { bytes, mime: size.mime, width: size.width, height: size.height };
    }

    function mediaFromUpload(kind, part, durationText) {
        const bytes = part.data;
        if (kind === 'IMAGE') return imageFromUpload(bytes, IMAGE_LIMIT);
        const mime = (part.contentType || 'application/octet-stream').split(';')[0].trim().toLowerCase();
        if (kind === 'AUDIO') {
            if (bytes.length === 0 || bytes.length > AUDIO_LIMIT) fail(413, 'audio_size_invalid');
            const durationMs = Number(durationText);
            if (!Number.isInteger(durationMs) || durationMs <= 0 || durationMs > AUDIO_MAX_MS) fail(400, 'audio_duration_invalid');
            return { bytes, mime, durationMs };
        }
        const name = (part.filename || 'attachment').replace(/[\\/]/g, '_');
        if (bytes.length === 0 || bytes.length > FILE_LIMIT) fail(413, 'file_size_invalid');
        if (BLOCKED_FILE_MIMES.has(mime) || /\.(exe|apk|bat|cmd|msi)$/i.test(name)) fail(400, 'file_type_invalid');
        return { bytes, mime, name };
    }

    // The whole of the stored bytes: the audio player copes without ranges, skipping to where it seeks.
    function sendBytes(res, bytes, mime) {
        res.writeHead(200, { 'Content-Type': mime, 'Content-Length': bytes.length });
        res.end(bytes);
    }

    // ------------------------------------------------------------ calls

    const liveCalls = (userId) => [...calls.values()]
        .filter((call) => LIVE_CALL_STATES.has(call.state) && (call.callerId === userId || call.calleeId === userId));

    function callDto(call, viewerId) {
        return {
            id: call.id,
            conversationId: call.conversationId,
            state: call.state,
            version: call.version,
            direction: viewerId === call.callerId ? 'OUTGOING' : 'INCOMING',
            caller: publicUserDto(viewerId, users.get(call.callerId)),
            callee: publicUserDto(viewerId, users.get(call.calleeId)),
            createdAt: iso(call.createdAt),
            acceptedAt: iso(call.acceptedAt),
            connectedAt: iso(call.connectedAt),
            endedAt: iso(call.endedAt),
            expiresAt: iso(call.expiresAt),
            ringingAcknowledgedAt: iso(call.ringingAcknowledgedAt),
            serverNow: iso(Date.now()),
        };
    }

    function callFor(viewerId, id) {
        const call = calls.get(id);
        if (!call || (call.callerId !== viewerId && call.calleeId !== viewerId)) fail(404, 'call_not_found');
        return call;
    }

    // Moves a call to its next state; a finished call leaves a SYSTEM message in the conversation
    // whose text is the app's CallHistoryPayload.
    function moveCall(call, next, actorId, fields = {}) {
        const now = nowMs();
        call.state = next;
        call.version += 1;
        Object.assign(call, fields);
        // A ringing call keeps the timer that makes it MISSED.
        if (next !== 'RINGING') clearTimeout(call.timer);
        if (next === 'CONNECTING') {
            call.timer = later(CONNECT_TIMEOUT_MS, () => {
                if (call.state === 'CONNECTING') moveCall(call, 'FAILED', null);
            });
        }
        const terminal = !LIVE_CALL_STATES.has(next);
        if (terminal) call.endedAt = now;
        emitTo([call.callerId, call.calleeId], 'call:state', (userId) => callDto(call, userId));
        for (const userId of [call.callerId, call.calleeId]) {
            if (userId !== actorId) push(userId, { type: 'call_state', callId: call.id, state: next });
        }
        if (terminal) {
            const conversation = conversations.get(call.conversationId);
            const connected = call.connectedAt != null;
            createMessage(conversation, call.callerId, {
                kind: 'SYSTEM',
                text: JSON.stringify({
                    type: 'audio_call',
                    result: connected ? 'ended' : next.toLowerCase(),
                    durationMs: connected ? call.endedAt - call.connectedAt : 0,
                }),
            });
        }
    }

    function callAction(call, action, userId) {
        const isCaller = userId === call.callerId;
        const ringing = call.state === 'CALLING' || call.state === 'RINGING';
        const terminal = !LIVE_CALL_STATES.has(call.state);
        const notActive = () => fail(409, 'call_not_active');
        const wrongState = () => fail(409, 'invalid_call_state');
        const calleeOnly = () => { if (isCaller) fail(403, 'invalid_call_state'); };
        switch (action) {
        // The callee's device reports that it is ringing.
        case 'ringing':
            calleeOnly();
            if (terminal) notActive();
            if (call.state === 'CALLING') moveCall(call, 'RINGING', userId, { ringingAcknowledgedAt: nowMs() });
            return;
        case 'accept':
            calleeOnly();
            if (terminal) notActive();
            if (ringing) {
                moveCall(call, 'CONNECTING', userId, { acceptedAt: nowMs(), ringingAcknowledgedAt: call.ringingAcknowledgedAt ?? nowMs() });
            }
            return;
        case 'decline':
            calleeOnly();
            if (call.state === 'DECLINED') return;
            if (terminal) notActive();
            if (!ringing) wrongState();
            moveCall(call, 'DECLINED', userId);
            return;
        case 'cancel':
            if (!isCaller) fail(403, 'invalid_call_state');
            if (call.state === 'CANCELLED') return;
            if (terminal) notActive();
            if (!ringing) wrongState();
            moveCall(call, 'CANCELLED', userId);
            return;
        // Either side hangs up; before an answer that is the caller cancelling or the callee
        // declining. Ending a call that has already finished changes nothing.
        case 'end':
            if (terminal) return;
            moveCall(call, ringing ? (isCaller ? 'CANCELLED' : 'DECLINED') : 'ENDED', userId);
            return;
        case 'media_connected':
            if (terminal) notActive();
            if (ringing) wrongState();
            if (call.state === 'CONNECTING') moveCall(call, 'CONNECTED', userId, { connectedAt: nowMs() });
        }
    }

    // ------------------------------------------------------------ Google ID tokens

    // The stand-in provider's token: an unsigned JWT (alg "none") whose payload carries iss, sub,
    // email, name and exp. Google's, unexpired, or null.
    function googleClaims(idToken) {
        try {
            const claims = JSON.parse(Buffer.from(idToken.split('.')[1], 'base64url').toString('utf8'));
            return claims.iss === 'https://accounts.google.com' && claims.exp * 1000 > Date.now() ? claims : null;
        } catch (_) {
            return null;
        }
    }

    function provisionalUsername(email) {
        const base = email.split('@')[0].toLowerCase().replace(/[^a-z0-9_]/g, '_');
        return usernameStatus(base, null) === 'available' ? base : usernameSuggestions(base, null, 1)[0];
    }

    // ------------------------------------------------------------ account deletion

    function deleteAccount(user) {
        for (const call of liveCalls(user.id)) callAction(call, 'end', user.id);
        user.deleted = true;
        if (user.email) userByEmail.delete(user.email);
        if (user.username) userByUsername.delete(user.username);
        if (user.googleSub) userByGoogleSub.delete(user.googleSub);
        user.passwordHash = null;
        user.avatar = null;
        pushTokens.delete(user.id);
        revokeAllSessions(user.id);
        announceProfile(user);
    }

    // ------------------------------------------------------------ routes

    const routes = [];
    const route = (method, pattern, handler, { auth = true, raw = false } = {}) => {
        const keys = [];
        const regex = new RegExp(`^${pattern.replace(/\{(\w+)\}/g, (_, key) => { keys.push(key); return '([^/]+)'; })}$`);
        routes.push({ method, regex, keys, handler, auth, raw });
    };

    // Accounts
    route('POST', '/v1/auth/register', async ({ json }) => {
        const body = await json();
        const username = normalizeUsername(body.username);
        if (!USERNAME_PATTERN.test(username)) fail(400, 'invalid_username');
        checkPassword(body.password);
        // The app leaves out a blank email or name.
        const email = body.email ? normalizeEmail(body.email) : null;
        if (email && !EMAIL_PATTERN.test(email)) invalid('email', 'invalid_email');
        const displayName = body.displayName ? checkDisplayName(body.displayName) : username;
        if (email && userByEmail.has(email)) fail(409, 'email_already_exists');
        requireUsernameAvailable(username, null);
        const user = createUser({ email, passwordHash: hashPassword(body.password), displayName, username, usernameFinalized: true });
        const tokens = startSession(user);
        return [201, { user: { id: user.id, displayName: user.displayName, emailVerified: false }, ...tokens, status: 'ACTIVE' }];
    }, { auth: false });

    route('POST', '/v1/auth/login', async ({ json }) => {
        const body = await json();
        const { identifier } = body;
        const byEmail = identifier.includes('@') && !identifier.startsWith('@');
        const user = users.get(byEmail ? userByEmail.get(normalizeEmail(identifier)) : userByUsername.get(normalizeUsername(identifier)));
        if (!user || !passwordMatches(user, body.password)) fail(401, 'invalid_credentials');
        return [200, startSession(user)];
    }, { auth: false });

    route('POST', '/v1/auth/refresh', async ({ json }) => {
        const body = await json();
        const session = sessions.get(refreshTokens.get(body.refreshToken));
        if (!session) fail(401, 'invalid_token');
        // Rotation: the old refresh token is refused from now on.
        refreshTokens.delete(session.refreshToken);
        session.refreshToken = secret('rt');
        refreshTokens.set(session.refreshToken, session.id);
        return [200, tokenResponse(session)];
    }, { auth: false });

    route('POST', '/v1/auth/logout', async ({ json }) => {
        const body = await json();
        const session = sessions.get(refreshTokens.get(body.refreshToken));
        if (session) revokeSession(session);
        return [200, {}];
    }, { auth: false });

    route('POST', '/v1/auth/password-recovery/request', async ({ json }) => {
        const body = await json();
        const email = normalizeEmail(body.email);
        if (!EMAIL_PATTERN.test(email)) invalid('email', 'invalid_email');
        const user = users.get(userByEmail.get(email));
        if (user) {
            // Eight digits, as the app's reset screen asks for.
            const code = String(crypto.randomInt(0, 100_000_000)).padStart(8, '0');
            recoveryCodes.set(email, { code, expiresAt: Date.now() + 15 * 60_000 });
            mailOutbox.push({ to: email, code });
        }
        // The same answer whether or not an account exists, so the endpoint can't probe emails.
        return [200, { message: 'If an account exists for that email, we sent a recovery code to it.' }];
    }, { auth: false });

    route('POST', '/v1/auth/password-recovery/reset', async ({ json }) => {
        const body = await json();
        const email = normalizeEmail(body.email);
        const pending = recoveryCodes.get(email);
        const user = users.get(userByEmail.get(email));
        if (!pending || !user || pending.expiresAt <= Date.now() || pending.code !== body.code) invalid('code', 'invalid_recovery_code');
        checkPassword(body.newPassword, 'newPassword');
        recoveryCodes.delete(email);
        user.passwordHash = hashPassword(body.newPassword);
        revokeAllSessions(user.id);
        return [200, {}];
    }, { auth: false });

    route('POST', '/v1/auth/google', async ({ json }) => {
        const body = await json();
        const claims = googleClaims(body.idToken);
        if (!claims) fail(401, 'invalid_google_token');
        const linked = users.get(userByGoogleSub.get(claims.sub));
        if (linked) return [200, startSession(linked)];
        const email = normalizeEmail(claims.email);
        const existing = users.get(userByEmail.get(email));
        if (existing) {
            // An account already tied to another Google identity can't be joined safely.
            if (existing.googleSub) fail(409, 'google_account_collision');
            if (!body.currentPassword) fail(409, 'account_link_confirmation_required');
            if (!passwordMatches(existing, body.currentPassword)) fail(403, 'invalid_link_confirmation');
            existing.googleSub = claims.sub;
            userByGoogleSub.set(claims.sub, existing.id);
            if (!existing.emailVerifiedAt) existing.emailVerifiedAt = nowMs();
            return [200, startSession(existing)];
        }
        const name = String(claims.name ?? '').trim().slice(0, 60) || email.split('@')[0];
        const user = createUser({
            email, displayName: name, username: provisionalUsername(email), usernameFinalized: false,
            googleSub: claims.sub, emailVerified: true,
        });
        return [200, startSession(user)];
    }, { auth: false });

    route('POST', '/v1/me/deletion-reauth/password', async ({ json, user }) => {
        const body = await json();
        if (!passwordMatches(user, body.currentPassword)) fail(403, 'invalid_deletion_password');
        return [200, deletionAuthorization(user)];
    });

    route('POST', '/v1/me/deletion-reauth/google', async ({ json, user }) => {
        const body = await json();
        const claims = googleClaims(body.idToken);
        if (!claims) fail(400, 'invalid_google_reauthentication');
        if (user.googleSub !== claims.sub) fail(403, 'google_identity_mismatch');
        return [200, deletionAuthorization(user)];
    });

    function deletionAuthorization(user) {
        const token = secret('del');
        deletionTokens.set(token, { userId: user.id, expiresAt: Date.now() + 10 * 60_000 });
        return { deletionToken: token };
    }

    route('DELETE', '/v1/me', async ({ json, user }) => {
        const body = await json();
        const entry = deletionTokens.get(body.deletionToken);
        if (!entry || entry.userId !== user.id || entry.expiresAt <= Date.now()) fail(403, 'deletion_authorization_required');
        deleteAccount(user);
        return [200, {}];
    });

    // Profile and usernames
    route('GET', '/v1/me', async ({ user }) => [200, profileDto(user)]);

    route('PATCH', '/v1/me/profile', async ({ json, user }) => {
        const body = await json();
        const displayName = checkDisplayName(body.displayName);
        const nameChanged = displayName !== user.displayName;
        const usernameChanged = applyUsername(user, normalizeUsername(body.username));
        user.displayName = displayName;
        if (nameChanged || usernameChanged) announceProfile(user);
        return [200, profileDto(user)];
    });

    route('PUT', '/v1/me/username', async ({ json, user }) => {
        const body = await json();
        // The app sends and reads the chosen name as chatId (ChatIdRequest, ChatIdResponse).
        const username = normalizeUsername(body.chatId);
        if (applyUsername(user, username)) announceProfile(user);
        return [200, { chatId: user.username }];
    });

    // The app checks names signed in, so its own name counts as available.
    route('GET', '/v1/usernames/{value}/availability', async ({ params, user }) => {
        const name = normalizeUsername(params.value);
        const status = usernameStatus(name, user.id);
        if (status === 'invalid') fail(400, 'invalid_username');
        if (status === 'available') return [200, { available: true, reason: null, suggestions: [] }];
        return [200, {
            available: false,
            reason: status === 'taken' ? 'username_unavailable' : 'username_reserved',
            suggestions: usernameSuggestions(name, user.id),
        }];
    });

    route('PUT', '/v1/me/avatar', async ({ form, user }) => {
        const parts = await form(AVATAR_LIMIT + 1024 * 1024);
        user.avatar = imageFromUpload(parts.find((p) => p.name === 'file').data, AVATAR_LIMIT);
        user.avatarUpdatedAt = nowMs();
        announceProfile(user);
        return [200, { avatarUpdatedAt: iso(user.avatarUpdatedAt) }];
    });

    // Where the app's avatars load from; a deleted account has none.
    route('GET', '/v1/users/{id}/avatar', async ({ params, res }) => {
        const avatar = users.get(params.id)?.avatar;
        if (!avatar) fail(404, 'avatar_not_found');
        sendBytes(res, avatar.bytes, avatar.mime);
    }, { raw: true });

    // Deleting an account frees its username, so only live accounts are found.
    function findByUsername(value) {
        const target = users.get(userByUsername.get(normalizeUsername(value)));
        if (!target) fail(404, 'user_not_found');
        return target;
    }

    route('GET', '/v1/users/by-username/{value}', async ({ params, user }) => [200, publicUserDto(user.id, findByUsername(params.value))]);

    // Message requests and blocks
    route('POST', '/v1/message-requests', async ({ json, user }) => {
        const body = await json();
        const target = findByUsername(body.username);
        if (target.id === user.id) invalid('username', 'self_request');
        if (isBlocked(user.id, target.id)) fail(403, 'messaging_not_allowed');
        const key = pairKey(user.id, target.id);
        let conversation = conversations.get(conversationByPair.get(key));
        const answer = (status, request) => [status, { conversation: { id: conversation.id }, request: { id: request.id, status: request.status, createdAt: iso(request.createdAt) } }];
        if (conversation?.status === 'ACTIVE') return answer(200, requests.get(conversation.requestId));
        if (conversation?.status === 'PENDING') {
            const request = requests.get(conversation.requestId);
            if (request.senderId === user.id) return answer(200, request);
            // They already asked us: asking back accepts theirs.
            actOnRequest(request, 'accept');
            return answer(200, request);
        }
        const now = nowMs();
        if (!conversation) {
            conversation = {
                id: newId(), createdAt: now, updatedAt: now, status: 'PENDING', memberIds: [target.id, user.id],
                members: new Map([[user.id, { clearedSeq: 0, hidden: false }], [target.id, { clearedSeq: 0, hidden: false }]]),
                seq: 0, messages: [], requestId: null,
            };
            conversations.set(conversation.id, conversation);
            conversationByPair.set(key, conversation.id);
        }
        const request = { id: newId(), conversationId: conversation.id, senderId: user.id, recipientId: target.id, status: 'PENDING', createdAt: now };
        requests.set(request.id, request);
        conversation.status = 'PENDING';
        conversation.requestId = request.id;
        conversation.updatedAt = now;
        announceRequest(request);
        return answer(201, request);
    });

    route('GET', '/v1/message-requests', async ({ user }) => {
        const incoming = [...requests.values()]
            .filter((r) => r.recipientId === user.id && r.status === 'PENDING' && !users.get(r.senderId).deleted)
            .sort((a, b) => b.createdAt - a.createdAt);
        return [200, incoming.map((r) => ({
            id: r.id, conversationId: r.conversationId, status: r.status, createdAt: iso(r.createdAt),
            sender: publicUserDto(user.id, users.get(r.senderId)),
        }))];
    });

    function actOnRequest(request, action) {
        const conversation = conversations.get(request.conversationId);
        request.status = action === 'accept' ? 'ACCEPTED' : 'REJECTED';
        conversation.status = action === 'accept' ? 'ACTIVE' : 'REJECTED';
        conversation.updatedAt = nowMs();
        announceRequest(request);
    }

    // The app reloads its requests and chats on this event; it reads nothing of the payload.
    const announceRequest = (request) => emitTo([request.senderId, request.recipientId], 'request:update', () => ({}));

    route('POST', '/v1/message-requests/{id}/{action}', async ({ params, user }) => {
        const request = requests.get(params.id);
        if (!request || request.recipientId !== user.id) fail(404, 'request_not_found');
        const wanted = params.action === 'accept' ? 'ACCEPTED' : 'REJECTED';
        if (request.status === wanted) return [200, { status: request.status }];
        if (request.status !== 'PENDING') fail(409, 'request_not_pending');
        actOnRequest(request, params.action);
        return [200, { status: request.status }];
    });

    route('POST', '/v1/blocks/{userId}', async ({ params, user }) => {
        const target = users.get(params.userId);
        if (!target || target.deleted) fail(404, 'user_not_found');
        blocks.add(`${user.id}|${target.id}`);
        return [200, {}];
    });

    route('DELETE', '/v1/blocks/{userId}', async ({ params, user }) => {
        blocks.delete(`${user.id}|${params.userId}`);
        return [200, {}];
    });

    // Conversations and messages
    route('GET', '/v1/conversations', async ({ user }) => {
        const list = [...conversations.values()]
            .filter((c) => c.status === 'ACTIVE' && c.memberIds.includes(user.id) && !c.members.get(user.id).hidden)
            .map((c) => conversationDto(c, user.id))
            .sort((a, b) => b.updatedAt.localeCompare(a.updatedAt));
        return [200, list];
    });

    // Deleting a conversation clears its history for the caller only; a later message brings it back.
    route('DELETE', '/v1/conversations/{id}', async ({ params, user }) => {
        const conversation = conversationFor(user.id, params.id);
        const member = conversation.members.get(user.id);
        member.clearedSeq = conversation.seq;
        member.hidden = true;
        return [200, {}];
    });

    route('GET', '/v1/conversations/{id}/messages', async ({ params, query, user }) => {
        const conversation = conversationFor(user.id, params.id);
        const limit = Number(query.get('limit') ?? 50);
        // The cursor is the sequence number of the oldest message handed out so far.
        const before = Number(query.get('cursor') ?? Infinity);
        const older = visibleMessages(conversation, user.id).filter((m) => m.seq < before).reverse();
        const page = older.slice(0, limit);
        return [200, {
            messages: page.map((m) => messageDto(m, user.id)),
            nextCursor: older.length > limit ? String(page[page.length - 1].seq) : null,
        }];
    });

    route('POST', '/v1/conversations/{id}/messages', async ({ params, json, user }) => {
        const body = await json();
        const conversation = conversationFor(user.id, params.id);
        const { clientMessageId, text } = body;
        // A retried send returns the message the first attempt created.
        const existing = existingClientMessage(conversation, user.id, clientMessageId);
        if (existing) return [200, messageDto(existing, user.id)];
        requireCanMessage(conversation, user.id);
        if (text.length > 4000) invalid('text', 'too_long');
        const replyToMessageId = checkReplyTarget(conversation, user.id, body.replyToMessageId);
        const message = createMessage(conversation, user.id, { kind: 'TEXT', text, replyToMessageId, clientMessageId });
        return [201, messageDto(message, user.id)];
    });

    route('POST', '/v1/conversations/{id}/media', async ({ params, form, user }) => {
        const conversation = conversationFor(user.id, params.id);
        const parts = await form(MAX_REQUEST_BYTES);
        const field = (name) => parts.find((p) => p.name === name && p.filename == null)?.data.toString('utf8');
        const clientMessageId = field('clientMessageId');
        const existing = existingClientMessage(conversation, user.id, clientMessageId);
        if (existing) return [200, messageDto(existing, user.id)];
        requireCanMessage(conversation, user.id);
        const kind = field('kind');
        const media = mediaFromUpload(kind, parts.find((p) => p.name === 'file'), field('durationMs'));
        const replyToMessageId = checkReplyTarget(conversation, user.id, field('replyToMessageId'));
        const message = createMessage(conversation, user.id, { kind, media, replyToMessageId, clientMessageId });
        return [201, messageDto(message, user.id)];
    });

    route('GET', '/v1/messages/{id}/media', async ({ params, res, user }) => {
        const { message } = messageFor(user.id, params.id);
        // Deleting a message for everyone drops its media.
        if (!message.media) fail(404, 'message_not_found');
        sendBytes(res, message.media.bytes, message.media.mime);
    }, { raw: true });

    route('DELETE', '/v1/messages/{id}', async ({ params, query, user }) => {
        const { message, conversation } = messageFor(user.id, params.id);
        if (query.get('scope') === 'me') {
            message.hiddenFor.add(user.id);
            return [200, {}];
        }
        if (message.senderId !== user.id || message.kind === 'SYSTEM') fail(403, 'delete_not_allowed');
        if (message.deletedAt == null) {
            message.deletedAt = nowMs();
            message.text = null;
            message.media = null;
            message.reactions.clear();
            emitTo(conversation.memberIds, 'message:deleted', () => ({ messageId: message.id, conversationId: conversation.id, deletedAt: iso(message.deletedAt) }));
        }
        return [200, {}];
    });

    route('POST', '/v1/messages/{id}/forward', async ({ params, json, user }) => {
        const body = await json();
        const { message: source } = messageFor(user.id, params.id);
        if (source.deletedAt != null || source.kind === 'SYSTEM') fail(404, 'message_not_found');
        const target = conversationFor(user.id, body.conversationId);
        const { clientMessageId } = body;
        const existing = existingClientMessage(target, user.id, clientMessageId);
        if (existing) return [200, messageDto(existing, user.id)];
        requireCanMessage(target, user.id);
        const message = createMessage(target, user.id, { kind: source.kind, text: source.text, media: source.media, clientMessageId });
        return [201, messageDto(message, user.id)];
    });

    route('PUT', '/v1/messages/{id}/reaction', async ({ params, json, user }) => {
        const body = await json();
        const { message } = messageFor(user.id, params.id);
        if (message.deletedAt != null || message.kind === 'SYSTEM') fail(409, 'reaction_not_available');
        const previous = message.reactions.get(user.id);
        if (previous?.emoji !== body.emoji) {
            message.reactions.set(user.id, { emoji: body.emoji, at: nowMs() });
            announceReactions(message);
            if (message.senderId !== user.id) {
                push(message.senderId, {
                    type: 'reaction', messageId: message.id, conversationId: message.conversationId,
                    reactorId: user.id, reactorName: user.displayName, emoji: body.emoji,
                    reactionKey: `${message.id}:${user.id}:${body.emoji}`,
                });
            }
        }
        return [200, reactionUpdateDto(message, user.id)];
    });

    route('DELETE', '/v1/messages/{id}/reaction', async ({ params, user }) => {
        const { message } = messageFor(user.id, params.id);
        if (message.reactions.delete(user.id)) announceReactions(message);
        return [200, reactionUpdateDto(message, user.id)];
    });

    route('GET', '/v1/messages/{id}/reactions', async ({ params, user }) => {
        const { message } = messageFor(user.id, params.id);
        return [200, {
            ...reactionUpdateDto(message, user.id),
            users: [...message.reactions.entries()]
                .sort((a, b) => a[1].at - b[1].at)
                .map(([userId, reaction]) => ({ emoji: reaction.emoji, user: publicUserDto(user.id, users.get(userId)) })),
        }];
    });

    route('POST', '/v1/messages/{id}/receipts', async ({ params, json, user }) => {
        const { state } = await json();
        const { message } = messageFor(user.id, params.id);
        // Only those the message was sent to have a receipt.
        if (!message.receipts.has(user.id)) fail(403, 'receipt_not_allowed');
        advanceReceipt(message, user.id, state);
        return [200, { state: message.receipts.get(user.id).state }];
    });

    route('POST', '/v1/receipts/delivered', async ({ user }) => {
        const ids = [...conversations.values()]
            .filter((c) => c.memberIds.includes(user.id))
            .flatMap((c) => visibleMessages(c, user.id))
            .filter((m) => advanceReceipt(m, user.id, 'DELIVERED'))
            .map((m) => m.id);
        return [200, { messageIds: ids }];
    });

    route('POST', '/v1/conversations/{id}/read', async ({ params, user }) => {
        const conversation = conversationFor(user.id, params.id);
        const ids = visibleMessages(conversation, user.id)
            .filter((m) => advanceReceipt(m, user.id, 'READ'))
            .map((m) => m.id);
        return [200, { messageIds: ids, unreadCount: unreadCount(conversation, user.id) }];
    });

    // Push tokens
    route('PUT', '/v1/push-tokens/current', async ({ json, user }) => {
        const { token, deviceId } = await json();
        // A token belongs to one device of one account; registering it elsewhere moves it.
        for (const devices of pushTokens.values()) {
            for (const [id, device] of devices) if (device.token === token) devices.delete(id);
        }
        if (!pushTokens.has(user.id)) pushTokens.set(user.id, new Map());
        pushTokens.get(user.id).set(deviceId, { token, deviceId });
        return [200, {}];
    });

    route('DELETE', '/v1/push-tokens/current', async ({ query, user }) => {
        pushTokens.get(user.id)?.delete(query.get('deviceId'));
        return [200, {}];
    });

    // Calls
    route('POST', '/v1/conversations/{id}/calls', async ({ params, user }) => {
        const conversation = conversationFor(user.id, params.id);
        const callee = users.get(otherMember(conversation, user.id));
        if (conversation.status !== 'ACTIVE' || isBlocked(user.id, callee.id)) fail(403, 'calling_not_allowed');
        if (callee.deleted) fail(409, 'call_unavailable');
        if (liveCalls(user.id).length) fail(409, 'call_already_active');
        if (liveCalls(callee.id).length) fail(409, 'user_busy');
        const now = nowMs();
        const call = {
            id: newId(), conversationId: conversation.id, callerId: user.id, calleeId: callee.id,
            state: 'CALLING', version: 1, createdAt: now, acceptedAt: null, connectedAt: null, endedAt: null,
            expiresAt: now + RING_TIMEOUT_MS, ringingAcknowledgedAt: null, signals: [],
        };
        call.timer = later(RING_TIMEOUT_MS, () => {
            if (call.state === 'CALLING' || call.state === 'RINGING') moveCall(call, 'MISSED', null);
        });
        calls.set(call.id, call);
        emitTo([callee.id], 'call:incoming', (userId) => callDto(call, userId));
        push(callee.id, { type: 'incoming_call', callId: call.id });
        return [201, callDto(call, user.id)];
    });

    route('GET', '/v1/calls/active', async ({ user }) => [200, liveCalls(user.id).map((c) => callDto(c, user.id))]);

    route('GET', '/v1/calls/{id}', async ({ params, user }) => [200, callDto(callFor(user.id, params.id), user.id)]);

    route('POST', '/v1/calls/{id}/{action}', async ({ params, user }) => {
        const call = callFor(user.id, params.id);
        callAction(call, params.action, user.id);
        return [200, callDto(call, user.id)];
    });

    route('POST', '/v1/call-signals/{id}', async ({ params, json, user }) => {
        const body = await json();
        const call = callFor(user.id, params.id);
        const { eventId } = body;
        // A resent event is acknowledged again but relayed once.
        if (call.signals.some((s) => s.eventId === eventId && s.fromUserId === user.id)) return [200, { eventId }];
        if (!LIVE_CALL_STATES.has(call.state)) fail(409, 'call_not_active');
        const signal = { callId: call.id, eventId, kind: body.kind, payload: body.payload, createdAt: iso(nowMs()), fromUserId: user.id };
        call.signals.push(signal);
        const other = user.id === call.callerId ? call.calleeId : call.callerId;
        emitTo([other], 'call:signal', () => signalDto(signal));
        return [200, { eventId }];
    });

    const signalDto = (s) => ({ callId: s.callId, eventId: s.eventId, kind: s.kind, payload: s.payload, createdAt: s.createdAt });

    // The other party's signals, after the given event id (all of them without one).
    route('GET', '/v1/calls/{id}/signals', async ({ params, query, user }) => {
        const call = callFor(user.id, params.id);
        const after = query.get('after');
        const index = after ? call.signals.findIndex((s) => s.eventId === after) : -1;
        return [200, call.signals.slice(index + 1).filter((s) => s.fromUserId !== user.id).map(signalDto)];
    });

    route('GET', '/v1/call-config/ice-servers', async ({ query, user }) => {
        callFor(user.id, query.get('callId'));
        return [200, {
            // No fixed address: the stand-in WebRTC engine needs no STUN or TURN server.
            iceServers: [],
            expiresAt: iso(Date.now() + 3600_000),
            turnConfigured: false,
        }];
    });

    // Test-only endpoints: what no API shows, since no mail or FCM message leaves this server.
    route('GET', '/test/outbox', async ({ query }) => [200, {
        messages: mailOutbox.filter((m) => m.to === normalizeEmail(query.get('email'))),
    }], { auth: false });

    route('GET', '/test/state/push-tokens', async ({ query }) => [200, {
        tokens: [...(pushTokens.get(query.get('userId'))?.values() ?? [])],
    }], { auth: false });

    route('GET', '/test/push-outbox', async ({ query }) => {
        const after = Number(query.get('after') ?? 0);
        return [200, { messages: pushOutbox.filter((m) => m.id > after && m.userId === query.get('userId')) }];
    }, { auth: false });

    // ------------------------------------------------------------ http

    async function handle(req, res) {
        const url = new URL(req.url, 'http://localhost');
        let match = null;
        const matched = routes.find((candidate) => candidate.method === req.method && (match = candidate.regex.exec(url.pathname)));
        if (!matched) throw new ApiError(404, 'not_found');
        const params = {};
        matched.keys.forEach((key, i) => { params[key] = decodeURIComponent(match[i + 1]); });
        const ctx = {
            res, params, query: url.searchParams,
            json: async () => parseJson(await readBody(req, 1024 * 1024)),
            form: async (limit) => parseMultipart(await readBody(req, limit), req.headers['content-type']),
        };
        if (matched.auth) ctx.user = authenticate(req).user;
        const result = await matched.handler(ctx);
        if (!matched.raw) sendJson(res, result[0], result[1]);
    }

    const httpServer = http.createServer((req, res) => {
        handle(req, res).catch((error) => {
            if (error instanceof ApiError) {
                sendError(res, error);
            } else {
                console.error(`[chat-stub] ${req.method} ${req.url}: ${error.stack || error}`);
                sendError(res, new ApiError(500, 'internal_error'));
            }
        });
    });

    // ------------------------------------------------------------ socket.io

    const io = new Server(httpServer);
    // The app hands its access token in the handshake's auth {token}.
    io.use((socket, next) => {
        const access = accessFor(socket.handshake.auth.token);
        if (!access) return next(new Error('invalid_token'));
        socket.data.userId = access.user.id;
        socket.data.sessionId = access.sessionId;
        return next();
    });

    io.on('connection', (socket) => {
        const userId = socket.data.userId;
        socket.join(`user:${userId}`);
        socket.join(`session:${socket.data.sessionId}`);

        // Typing and recording reach the other member of a conversation the sender may write in.
        socket.on('presence:update', (body) => {
            const conversation = conversations.get(body?.conversationId);
            if (!conversation?.memberIds.includes(userId)) return;
            const other = otherMember(conversation, userId);
            if (conversation.status !== 'ACTIVE' || isBlocked(userId, other)) return;
            emitTo([other], 'presence:update', () => ({ conversationId: conversation.id, userId, state: body.state, at: iso(nowMs()) }));
        });
    });

    return httpServer;
}

const options = readOptions(process.argv.slice(2));
const httpServer = createChatServer(options);
httpServer.listen(options.port, '127.0.0.1', () => process.stdout.write(`listening ${httpServer.address().port}\n`));
if (options.exitOnStdinClose) process.stdin.on('end', () => process.exit(0)).resume();
