// Part of the stand-in for the Charlo chat server (which can't be had): request bodies, multipart
// forms and JSON replies on Node's own http module.
'use strict';

class ApiError extends Error {
    constructor(status, code, extra = {}) {
        super(code);
        this.status = status;
        this.code = code;
        this.extra = extra;
    }
}

function sendJson(res, status, body) {
    const data = Buffer.from(JSON.stringify(body));
    res.writeHead(status, {
        'Content-Type': 'application/json; charset=utf-8',
        'Content-Length': data.length,
    });
    res.end(data);
}

function sendError(res, error) {
    sendJson(res, error.status, { error: error.code, ...error.extra });
}

// Reads the whole body, refusing one larger than limit with media_too_large (413).
function readBody(req, limit) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        let size = 0;
        // Once refused, the rest is read and dropped; the promise has settled.
        req.on('data', (chunk) => {
            size += chunk.length;
            if (size > limit) reject(new ApiError(413, 'media_too_large'));
            else chunks.push(chunk);
        });
        req.on('end', () => resolve(Buffer.concat(chunks)));
        req.on('error', reject);
    });
}

// The app's JSON bodies; a bodiless POST reads as {}.
const parseJson = (buffer) => (buffer.length === 0 ? {} : JSON.parse(buffer.toString('utf8')));

// multipart/form-data as OkHttp writes it: parts split on "--boundary", each with its own headers.
function parseMultipart(buffer, contentType) {
    const delimiter = Buffer.from(`--${/boundary=([^;\s]+)/.exec(contentType)[1]}`);
    const parts = [];
    let position = buffer.indexOf(delimiter);
    while (true) {
        position += delimiter.length;
        // "--" right after a delimiter closes the form.
        if (buffer[position] === 0x2d && buffer[position + 1] === 0x2d) break;
        if (buffer[position] === 0x0d && buffer[position + 1] === 0x0a) position += 2;
        const headerEnd = buffer.indexOf('\r\n\r\n', position);
        if (headerEnd < 0) break;
        const headers = {};
        for (const line of buffer.slice(position, headerEnd).toString('utf8').split('\r\n')) {
            const colon = line.indexOf(':');
            if (colon > 0) headers[line.slice(0, colon).trim().toLowerCase()] = line.slice(colon + 1).trim();
        }
        const next = buffer.indexOf(delimiter, headerEnd + 4);
        if (next < 0) break;
        // The part's data ends with the CRLF that precedes the next delimiter.
        const data = buffer.slice(headerEnd + 4, next - 2);
        const disposition = headers['content-disposition'] || '';
        const name = /\bname="([^"]*)"/i.exec(disposition);
        const filename = /\bfilename="([^"]*)"/i.exec(disposition);
        parts.push({
            name: name ? name[1] : null,
            filename: filename ? filename[1] : null,
            contentType: headers['content-type'] || null,
            data,
        });
        position = next;
    }
    return parts;
}

module.exports = { ApiError, sendJson, sendError, readBody, parseJson, parseMultipart };
