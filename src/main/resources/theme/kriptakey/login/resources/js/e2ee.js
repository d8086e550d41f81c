// E2EE for the login pages: encrypts a value with the page's E2EE session (data-session-id,
// data-label, data-public-key on the form), and follows a QR session over the WebSocket.
const kkB64 = (bytes) => btoa(String.fromCharCode(...bytes));
const kkConcat = (...parts) => {
    const out = new Uint8Array(parts.reduce((n, p) => n + p.length, 0));
    parts.reduce((offset, p) => { out.set(p, offset); return offset + p.length; }, 0);
    return out;
};

// JSON of an E2EESessKeyCiphertext: K = AES-256 key || HMAC-SHA256 key, wrapped with RSA-OAEP
// (SHA-256, the session label); ciphertext = IV || AES-256-CBC || HMAC-SHA256(IV || ct).
async function kkE2EEEncrypt(session, plaintext) {
    const enc = new TextEncoder();
    const der = Uint8Array.from(atob(session.publicKey.replace(/-----[^-]+-----|\s/g, '')), c => c.charCodeAt(0));
    const rsaKey = await crypto.subtle.importKey('spki', der, { name: 'RSA-OAEP', hash: 'SHA-256' }, false, ['encrypt']);
    const k = crypto.getRandomValues(new Uint8Array(64));
    const iv = crypto.getRandomValues(new Uint8Array(16));
    const aesKey = await crypto.subtle.importKey('raw', k.slice(0, 32), 'AES-CBC', false, ['encrypt']);
    const macKey = await crypto.subtle.importKey('raw', k.slice(32), { name: 'HMAC', hash: 'SHA-256' }, false, ['sign']);
    const body = kkConcat(iv, new Uint8Array(await crypto.subtle.encrypt({ name: 'AES-CBC', iv }, aesKey, enc.encode(plaintext))));
    const mac = new Uint8Array(await crypto.subtle.sign('HMAC', macKey, body));
    const metadata = new Uint8Array(await crypto.subtle.encrypt({ name: 'RSA-OAEP', label: enc.encode(session.label) }, rsaKey, k));
    return JSON.stringify({
        e2eeSessionId: session.sessionId, sessionKeyAlgo: 'AES-256-CBC', macAlgo: 'HMAC-SHA256',
        ciphertext: kkB64(kkConcat(body, mac)), metadata: kkB64(metadata)
    });
}

// On submit, the typed value (plainId) is encrypted into the hidden field (hiddenId); the plain
// value is never posted. check(form) may refuse the submit with a message.
function kkE2EEForm(formId, plainId, hiddenId, check) {
    const form = document.getElementById(formId);
    form.addEventListener('submit', async (event) => {
        if (event.submitter && event.submitter.name === 'cancel-aia') return;
        event.preventDefault();
        const refused = check ? check(form) : null;
        if (refused) { alert(refused); return; }
        const plain = document.getElementById(plainId);
        document.getElementById(hiddenId).value = plain.value ? await kkE2EEEncrypt(form.dataset, plain.value) : '';
        plain.value = '';
        HTMLFormElement.prototype.submit.call(form);
    });
}

// Shows the QR of the realm's QR resource (path under it), joins its session on the WebSocket,
// and hands the phone's request to onScanned once it has been broadcast.
async function kkQRSession(realm, path, wsport, imageId, statusId, onScanned) {
    const status = document.getElementById(statusId);
    const response = await fetch(`/realms/${realm}/kki-e2ee-qrcode-res/${path}`);
    if (!response.ok) { status.textContent = await response.text(); return; }
    const qr = await response.json();
    document.getElementById(imageId).src = qr.qrCodeDataUrl;
    const ws = new WebSocket(`${location.protocol === 'https:' ? 'wss' : 'ws'}://${location.hostname}:${wsport}`);
    ws.onopen = () => ws.send(JSON.stringify({ sessionId: qr.sessionId }));
    ws.onmessage = (message) => {
        const broadcast = JSON.parse(message.data);
        status.textContent = broadcast.message;
        if (broadcast.success) onScanned(broadcast.qrCodeRequest);
    };
}
