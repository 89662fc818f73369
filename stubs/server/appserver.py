#!/usr/bin/env python3
"""Local stand-in for the app's servlet backend (https://<host>:8091/MyServletsForAndroidApps/<Servlet>),
which can't be had.

One program, Python 3 standard library only. HTTPS on 127.0.0.1:8091 with stubs/server/server.pem (the
certificate the app's bundled truststore holds). Every servlet works over its own SQLite store under the data
dir given on the command line (default /tmp/nuway-appserver); master lists are seeded from seed.json next to
this file. Outside services (SMS, payment gateways, recharge aggregator, bill fetching, flight data, maps
places) are plain stand-ins in here: SMS is logged, payments/recharges never succeed, bill fetching finds
a bill only for consumer numbers of 10+ digits, flights are computed from the request over the seeded
airports.
Chat accounts are made / changed through ejabberd's admin commands (its HTTP API on 127.0.0.1:5281); if
that fails the call is logged and the HTTP part carries on.

Usage: python3 appserver.py [DATA_DIR] [--port 8091] [--host 127.0.0.1]
"""
import argparse
import base64
import datetime
import hashlib
import html
import json
import math
import os
import random
import secrets
import sqlite3
import ssl
import struct
import sys
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
import xml.etree.ElementTree as ET
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PREFIX = "/MyServletsForAndroidApps/"


def log(msg):
    sys.stderr.write("%s %s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"), msg))
    sys.stderr.flush()


# ------------------------------------------------------------------------------------------------------
# AES-128-CBC decryption (same cipher as Utils.encryptedValueWithUrlEncoding: key = first 16 bytes of
# SHA-256(key text), IV in front, URL-safe Base64 without padding, URL encoded). Pure Python.
# ------------------------------------------------------------------------------------------------------
def _aes_tables():
    exp, lg = [0] * 512, [0] * 256
    x = 1
    for i in range(255):
        exp[i] = x
        lg[x] = i
        x ^= (x << 1) ^ (0x11b if x & 0x80 else 0)  # multiply by 3
        x &= 0xff
    for i in range(255, 512):
        exp[i] = exp[i - 255]

    def mul(a, b):
        return 0 if a == 0 or b == 0 else exp[lg[a] + lg[b]]

    sbox = [0] * 256
    for i in range(256):
        inv = 0 if i == 0 else exp[255 - lg[i]]
        s = inv
        for r in range(1, 5):
            s ^= ((inv << r) | (inv >> (8 - r))) & 0xff
        sbox[i] = s ^ 0x63
    inv_sbox = [0] * 256
    for i, s in enumerate(sbox):
        inv_sbox[s] = i
    mt = {k: [mul(i, k) for i in range(256)] for k in (9, 11, 13, 14)}
    return sbox, inv_sbox, mt


_SBOX, _INV_SBOX, _MT = _aes_tables()


def _aes128_round_keys(key):
    w = [list(key[i:i + 4]) for i in range(0, 16, 4)]
    rcon = 1
    for i in range(4, 44):
        t = list(w[i - 1])
        if i % 4 == 0:
            t = [_SBOX[b] for b in t[1:] + t[:1]]
            t[0] ^= rcon
            rcon = ((rcon << 1) ^ (0x11b if rcon & 0x80 else 0)) & 0xff
        w.append([a ^ b for a, b in zip(w[i - 4], t)])
    return [sum(w[4 * r:4 * r + 4], []) for r in range(11)]


def _aes128_decrypt_block(rk, block):
    s = [b ^ k for b, k in zip(block, rk[10])]
    m9, m11, m13, m14 = _MT[9], _MT[11], _MT[13], _MT[14]
    for rnd in range(9, -1, -1):
        s = [s[r + 4 * ((c - r) % 4)] for c in range(4) for r in range(4)]  # InvShiftRows
        s = [_INV_SBOX[b] ^ k for b, k in zip(s, rk[rnd])]  # InvSubBytes + AddRoundKey
        if rnd:
            t = []
            for c in range(4):
                a0, a1, a2, a3 = s[4 * c:4 * c + 4]
                t += [m14[a0] ^ m11[a1] ^ m13[a2] ^ m9[a3], m9[a0] ^ m14[a1] ^ m11[a2] ^ m13[a3],
                      m13[a0] ^ m9[a1] ^ m14[a2] ^ m11[a3], m11[a0] ^ m13[a1] ^ m9[a2] ^ m14[a3]]
            s = t
    return bytes(s)


def decrypt_invite_value(key_text, encoded):
    """Reverse of Utils.encryptedValueWithUrlEncoding; None when it does not decrypt with this key."""
    try:
        b64 = urllib.parse.unquote(encoded).strip()
        data = base64.urlsafe_b64decode(b64 + "=" * (-len(b64) % 4))
        if len(data) < 32 or len(data) % 16:
            return None
        rk = _aes128_round_keys(hashlib.sha256(key_text.encode("utf-8")).digest()[:16])
        prev, out = data[:16], bytearray()
        for i in range(16, len(data), 16):
            blk = data[i:i + 16]
            out += bytes(a ^ b for a, b in zip(_aes128_decrypt_block(rk, blk), prev))
            prev = blk
        pad = out[-1]
        if pad < 1 or pad > 16 or out[-pad:] != bytes([pad]) * pad:
            return None
        return out[:-pad].decode("utf-8")
    except Exception:
        return None


# ------------------------------------------------------------------------------------------------------
# ejabberd admin commands, through its HTTP API (stubs/xmpp/ejabberd.yml: 127.0.0.1:5281/api), which takes
# the commands of ejabberdctl with named arguments and answers at once
# ------------------------------------------------------------------------------------------------------
XMPP_SPOOL = "/tmp/app-xmpp"
EJABBERD_API = "http://127.0.0.1:5281/api/"
EJABBERD_ARGS = {
    "check_account": ("user", "host"), "register": ("user", "host", "password"),
    "change_password": ("user", "host", "newpass"), "unregister": ("user", "host"),
    "set_vcard": ("user", "host", "name", "content"), "set_vcard2": ("user", "host", "name", "subname", "content"),
    "set_vcard2_multi": ("user", "host", "name", "subname", "contents"),
    "get_room_affiliations": ("name", "service"), "set_room_affiliation": ("name", "service", "jid", "affiliation"),
    "change_room_option": ("name", "service", "option", "value"),
}


def ejabberdctl(*args, quiet=False):
    """The command's output as ejabberdctl prints it (records as tab-separated lines), or None if it failed."""
    body = {k: json.loads(v) if k == "contents" else str(v) for k, v in zip(EJABBERD_ARGS[args[0]], args[1:])}
    req = urllib.request.Request(EJABBERD_API + args[0], json.dumps(body).encode(), {"Content-Type": "application/json"})
    err = ""
    try:
        with urllib.request.urlopen(req, timeout=30) as r:
            out = json.loads(r.read().decode("utf-8") or "null")
    except urllib.error.HTTPError as e:
        out, err = 1, e.read().decode("utf-8", "replace")
    except Exception as e:
        log("ejabberd %s not available: %s" % (args[0], e))
        return None
    if out == 1:  # the error code of a command
        if not quiet:
            log("ejabberd %s failed: %s" % (args[0], err[:300]))
        return None
    if isinstance(out, list):
        return "\n".join("\t".join(str(v) for v in row.values()) for row in out)
    return "" if out == 0 else str(out)


# ------------------------------------------------------------------------------------------------------
# Store
# ------------------------------------------------------------------------------------------------------
SCHEMA = """
CREATE TABLE IF NOT EXISTS master_versions(idx INTEGER PRIMARY KEY, hash TEXT, ver INTEGER);
CREATE TABLE IF NOT EXISTS otps(phone TEXT PRIMARY KEY, pin INTEGER, created REAL, window_start REAL, cnt INTEGER);
CREATE TABLE IF NOT EXISTS users(username TEXT PRIMARY KEY, name TEXT, email TEXT, dial TEXT, national TEXT,
  vehicle TEXT, pic_id INTEGER, pic TEXT, props TEXT, device_id TEXT, referrer TEXT, privacy_changed INTEGER,
  created REAL, updated REAL);
CREATE TABLE IF NOT EXISTS phonebooks(username TEXT, number TEXT, PRIMARY KEY(username, number));
CREATE TABLE IF NOT EXISTS attachments(path TEXT PRIMARY KEY, size INTEGER, sha256 TEXT, stored REAL);
CREATE TABLE IF NOT EXISTS grps(grpun TEXT PRIMARY KEY, name TEXT, pic TEXT);
CREATE TABLE IF NOT EXISTS grp_members(grpun TEXT, username TEXT, role TEXT, PRIMARY KEY(grpun, username));
CREATE TABLE IF NOT EXISTS dialplan(grpun TEXT, username TEXT, PRIMARY KEY(grpun, username));
CREATE TABLE IF NOT EXISTS ratings(rater TEXT, rated TEXT, rtyp TEXT, orderid TEXT, rating INTEGER, comments TEXT,
  ts REAL, PRIMARY KEY(rater, rated, rtyp, orderid));
CREATE TABLE IF NOT EXISTS polls(creator TEXT, pollid TEXT PRIMARY KEY, summary TEXT);
CREATE TABLE IF NOT EXISTS sp_requests(id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, p1 TEXT, p2 TEXT,
  p3 TEXT, p4 TEXT, p5 TEXT, p6 TEXT, ts REAL);
CREATE TABLE IF NOT EXISTS credits(username TEXT PRIMARY KEY, amount REAL);
CREATE TABLE IF NOT EXISTS pay_orders(order_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, optype INTEGER,
  pymt INTEGER, debit REAL, randomkey TEXT, credit_used REAL, pay_amount REAL, status TEXT, used INTEGER DEFAULT 0,
  ts REAL);
CREATE TABLE IF NOT EXISTS recharges(id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, order_id INTEGER,
  operator_code TEXT, msisdn TEXT, opr_transid TEXT, status TEXT, datetime TEXT, amount REAL, optype INTEGER,
  remarks TEXT);
CREATE TABLE IF NOT EXISTS price_alerts(id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, srch TEXT, typ TEXT,
  cid TEXT, fcode TEXT, tvldt TEXT, ftype TEXT, price REAL, sms INTEGER DEFAULT 0, active INTEGER DEFAULT 1);
CREATE TABLE IF NOT EXISTS ledger(trans_id TEXT PRIMARY KEY, initiated_by TEXT, amount REAL, receiver TEXT,
  ref_event TEXT, remarks TEXT, trans_date TEXT);
CREATE TABLE IF NOT EXISTS shares(id INTEGER PRIMARY KEY AUTOINCREMENT, trans_id TEXT, payee_id TEXT,
  payee_name TEXT, mobile TEXT, amount REAL, remarks TEXT);
CREATE TABLE IF NOT EXISTS usage_stats(sender TEXT, receiver TEXT, usage_type INTEGER, info TEXT, reported_by TEXT,
  ts REAL, PRIMARY KEY(sender, receiver, usage_type));
CREATE TABLE IF NOT EXISTS pharma_orders(order_id INTEGER PRIMARY KEY, customer TEXT, order_ms INTEGER,
  comments TEXT, prescp TEXT, urgent INTEGER, needed_by TEXT, loc TEXT, address TEXT, status INTEGER);
CREATE TABLE IF NOT EXISTS pharma_offers(order_id INTEGER, pharma TEXT, msg_id INTEGER, offer_ms INTEGER,
  quoted REAL, final REAL, all_items INTEGER, comments TEXT, status INTEGER, comm_paid INTEGER DEFAULT 0,
  PRIMARY KEY(order_id, pharma));
CREATE TABLE IF NOT EXISTS mam_read(last_id INTEGER);
"""

MASTER_IDX = {0: "ops_mobile_ll", 1: "circles", 2: "ops_dth", 3: "paymentOptions", 4: "upiBanks", 5: "demographics",
              6: "ops_elec", 7: "cities", 8: "services", 9: "airports", 12: "gmapNearbyPlaces"}


class Store:
    def __init__(self, data_dir, seed):
        self.data_dir = data_dir
        self.seed = seed
        self.files = os.path.join(data_dir, "files")
        os.makedirs(self.files, exist_ok=True)
        self.lock = threading.RLock()
        self.db = sqlite3.connect(os.path.join(data_dir, "appserver.db"), check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        self.db.executescript(SCHEMA)
        self._bump_master_versions()

    def q(self, sql, args=()):
        with self.lock:
            return self.db.execute(sql, args).fetchall()

    def one(self, sql, args=()):
        rows = self.q(sql, args)
        return rows[0] if rows else None

    def x(self, sql, args=()):
        with self.lock:
            cur = self.db.execute(sql, args)
            self.db.commit()
            return cur

    def master(self, idx):
        s = self.seed
        ops = s["operators"]
        return {0: ops.get("1", []) + ops.get("5", []), 1: s["circles"], 2: ops.get("2", []),
                3: s["paymentOptions"], 4: s["upiBanks"], 5: s["demographics"], 6: ops.get("4", []),
                7: s["cities"], 8: s["services"], 9: s["airports"], 12: s["gmapNearbyPlaces"]}[idx]

    def _bump_master_versions(self):
        """A master list's version goes up by one whenever its seeded content changes."""
        for idx in MASTER_IDX:
            h = hashlib.sha256(json.dumps(self.master(idx), sort_keys=True).encode()).hexdigest()
            row = self.one("SELECT hash, ver FROM master_versions WHERE idx=?", (idx,))
            if row is None:
                self.x("INSERT INTO master_versions VALUES(?,?,1)", (idx, h))
            elif row["hash"] != h:
                self.x("UPDATE master_versions SET hash=?, ver=ver+1 WHERE idx=?", (h, idx))


# ------------------------------------------------------------------------------------------------------
# Helpers
# ------------------------------------------------------------------------------------------------------
def digits(s):
    return "".join(c for c in (s or "") if c.isdigit())


def national_of(number):
    """Same rule as Utils.getMobileNumberUnformatted."""
    if number is None:
        return ""
    if "-" in number:
        return digits(number.split("-", 1)[1]).lstrip("0")
    d = digits(number).lstrip("0")
    return d[-10:] if len(d) > 10 else d


def is_true(v):
    return (v or "").strip().lower() == "true"


def safe_rel_path(p):
    if not p or p.startswith("/") or "\\" in p or "\x00" in p:
        return None
    parts = p.split("/")
    if any(x in ("", ".", "..") for x in parts):
        return None
    return "/".join(parts)


def haversine_km(a, b):
    (la1, lo1), (la2, lo2) = a, b
    p1, p2 = math.radians(la1), math.radians(la2)
    dp, dl = p2 - p1, math.radians(lo2 - lo1)
    h = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(h))


def parse_coord(s):
    try:
        la, lo = (s or "").split(",")[:2]
        return float(la), float(lo)
    except Exception:
        return None


def png_solid(rgb, size=64):
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def fmt_amount(v):
    return "%.2f" % v


# ------------------------------------------------------------------------------------------------------
# Servlets. Each takes (ctx) and returns (status, body[, headers]) or None for an empty 200.
# ------------------------------------------------------------------------------------------------------
class Ctx:
    def __init__(self, handler, store, body):
        self.h = handler
        self.st = store
        self.seed = store.seed
        self.body = body

    def hd(self, name):
        return self.h.headers.get(name)

    def text(self):
        return self.body.decode("utf-8", "replace") if self.body else ""

    def json_body(self):
        try:
            return json.loads(self.text())
        except Exception:
            return None

    @property
    def user(self):
        return self.hd("username")


def ok(body=""):
    return 200, body


def js(obj):
    return 200, json.dumps(obj)


TRUE = (200, "true")
FALSE = (200, "false")


def jid(user, seed):
    return "%s@%s" % (user, seed["xmppDomain"])


# ---- 1.1 infrastructure ------------------------------------------------------------------------------
def sv_SaveAttachment(c):
    folder = safe_rel_path(c.hd("fpathsvr") or "")
    name = safe_rel_path(c.hd("attachmentfilename") or "")
    if not folder or not name or "/" in name:
        return 400, "bad name"
    ctype = c.hd("Content-Type") or ""
    boundary = None
    for part in ctype.split(";"):
        part = part.strip()
        if part.lower().startswith("boundary="):
            boundary = part[9:].strip('"')
    data = c.body
    if boundary:
        delim = b"--" + boundary.encode()
        start = data.find(delim)
        if start < 0:
            return 400, "no part"
        hdr_end = data.find(b"\r\n\r\n", start)
        if hdr_end < 0:
            return 400, "no part"
        content = data[hdr_end + 4:]
        end = content.rfind(b"\r\n" + delim)
        if end >= 0:
            content = content[:end]
    else:
        content = data
    rel = folder + "/" + name
    path = os.path.join(c.st.files, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    tmp = path + ".part"
    with open(tmp, "wb") as f:
        f.write(content)
    os.replace(tmp, path)
    c.st.x("INSERT OR REPLACE INTO attachments VALUES(?,?,?,?)",
           (rel, len(content), hashlib.sha256(content).hexdigest(), time.time()))
    log("stored attachment %s (%d bytes)" % (rel, len(content)))
    return ok("true")


def sv_DownloadAttachment(c):
    name = c.hd("attachmentfilename") or ""
    rel = safe_rel_path(name if "/" in name else "cc/" + name)
    if not rel:
        return 400, "bad name"
    path = os.path.join(c.st.files, rel)
    if not os.path.isfile(path):
        return 404, "not found"
    size = os.path.getsize(path)
    rng = (c.hd("Range") or "").strip()
    start, end, status = 0, size - 1, 200
    if rng.startswith("bytes="):
        try:
            a, b = rng[6:].split(",")[0].split("-")
            if a:
                start = int(a)
                if b:
                    end = min(int(b), size - 1)
            elif b:
                start = max(0, size - int(b))
            status = 206
        except ValueError:
            return 416, ""
        if start >= size or start > end:
            return 416, "", {"Content-Range": "bytes */%d" % size}
    with open(path, "rb") as f:
        f.seek(start)
        data = f.read(end - start + 1)
    headers = {"Content-Type": "application/octet-stream", "Accept-Ranges": "bytes"}
    if status == 206:
        headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
    return status, data, headers


def sv_CheckIfFileExists(c):
    try:
        size = int(c.hd("fsize") or "-1")
    except ValueError:
        return ok("")
    h = (c.hd("fhash") or "").lower()
    for row in c.st.q("SELECT path FROM attachments WHERE size=? AND sha256=? ORDER BY stored DESC", (size, h)):
        if os.path.isfile(os.path.join(c.st.files, row["path"])):
            p = row["path"]
            return ok(p[3:] if p.startswith("cc/") else p)
    return ok("")


# ---- 1.2 version, device, OTP, account ---------------------------------------------------------------
def sv_CheckAppValidity(c):
    try:
        code = int((c.hd("appver") or "").strip())
    except ValueError:
        return ok("1")
    cfg = c.seed["appVersions"]
    # a minimum set by test code for a while: <data dir>/appversions.json, same keys as the seed's
    override = os.path.join(c.st.data_dir, "appversions.json")
    if os.path.exists(override):
        with open(override, encoding="utf-8") as f:
            cfg = json.load(f)
    valid = code >= int(cfg["minVersionCode"]) and code not in cfg.get("blockedVersionCodes", [])
    return ok("0" if valid else "1")


def sv_CheckUserDeviceStatus(c):
    row = c.st.one("SELECT device_id FROM users WHERE username=?", (c.user or "",))
    return ok("1" if row and row["device_id"] and row["device_id"] == c.hd("devid") else "2")


def sv_GetOtp(c):
    number = digits(c.hd("phonenumber"))
    if not number:
        return ok("")
    dial = digits(c.hd("dialcode"))
    key = dial + "-" + number if dial else number
    now = time.time()
    row = c.st.one("SELECT * FROM otps WHERE phone=?", (key,))
    window, cnt = (row["window_start"], row["cnt"]) if row else (now, 0)
    if now - window > 3600:
        window, cnt = now, 0
    if cnt >= int(c.seed["otp"]["maxPerHour"]):
        log("OTP rate limit reached for %s" % key)
        return ok("")
    pin = 1000 + secrets.randbelow(9000)  # the app has four OTP digit boxes
    c.st.x("INSERT OR REPLACE INTO otps VALUES(?,?,?,?,?)", (key, pin, now, window, cnt + 1))
    to = "+" + dial + number if dial else "+" + number
    log("SMS stand-in to %s: \"<#> %d is your NuWay verification code.\"" % (to, pin))
    return ok(str(pin))


def _set_vcard(user, row):
    host = SEED["xmppDomain"]
    if row["name"]:
        ejabberdctl("set_vcard", user, host, "FN", row["name"])
        ejabberdctl("set_vcard", user, host, "NICKNAME", row["name"])  # the name the app reads
        # the app's search by name asks for it lower-cased without spaces ("Farah Khan" -> "farahkhan")
        ejabberdctl("set_vcard2", user, host, "ORG", "ORGNAME", "".join(row["name"].lower().split()))
    if row["email"]:
        ejabberdctl("set_vcard", user, host, "EMAIL", row["email"])
    if row["national"]:
        # the app reads the phone as getPhoneHome("CELL"): <TEL><CELL/><HOME/>..<NUMBER>..</NUMBER></TEL>
        # (set_vcard2 puts one type in TEL; the multi call, needing two values, adds HOME to that element)
        ejabberdctl("set_vcard2", user, host, "TEL", "CELL", "%s-%s" % (row["dial"], row["national"]))
        ejabberdctl("set_vcard2_multi", user, host, "TEL", "HOME", '["", ""]')
        # the app's phone search (Utils.searchGlobalContacts "Phone") asks the directory's orgunit field
        ejabberdctl("set_vcard2", user, host, "ORG", "ORGUNIT", row["national"])
    ejabberdctl("set_vcard", user, host, "ProfilePicID", str(row["pic_id"] or 0))
    if row["pic"]:
        ejabberdctl("set_vcard2", user, host, "PHOTO", "TYPE", "image/png")  # Smack reads no PHOTO without a TYPE
        ejabberdctl("set_vcard2", user, host, "PHOTO", "BINVAL", row["pic"])


def sv_UpdateUserProfile(c):
    p = c.json_body()
    user = c.user
    if not isinstance(p, dict) or not user or not user.isalnum():
        return ok("false")
    if p.get("userName") and p["userName"] != user:
        return ok("false")
    new_user = is_true(c.hd("newuser"))
    password = p.get("password") or p.get("deviceID")
    device = p.get("deviceID") or password
    if not password:
        return ok("false")
    phone = p.get("phoneNumber") or ""
    dial, national = (phone.split("-", 1) + [""])[:2] if "-" in phone else ("", phone)
    dial, national = digits(dial), national_of(phone)
    existing = c.st.one("SELECT * FROM users WHERE username=?", (user,))
    host = c.seed["xmppDomain"]
    if new_user:
        if ejabberdctl("check_account", user, host, quiet=True) is None:
            ejabberdctl("register", user, host, password)
        else:
            ejabberdctl("change_password", user, host, password)
    elif existing is None:
        return ok("false")
    elif existing["device_id"] != device:
        # re-activation on another device: the device id is the chat password
        ejabberdctl("change_password", user, host, password)
    props = dict(p.get("properties") or {})
    now = time.time()
    old_pic = existing["pic"] if existing else None
    pic = p.get("profilePic") if p.get("profilePic") is not None else old_pic
    c.st.x("INSERT OR REPLACE INTO users VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
           (user, p.get("memberName"), p.get("email"), dial, national, p.get("vehicleRegnNumber"),
            int(p.get("profilePicID") or 0), pic, json.dumps(props), device,
            p.get("referrerID") or (existing["referrer"] if existing else None),
            int(p.get("privacyLastChanged") or 0), existing["created"] if existing else now, now))
    if existing is None or new_user or is_true(c.hd("dtlchg")):
        _set_vcard(user, c.st.one("SELECT * FROM users WHERE username=?", (user,)))
    log("profile %s for %s (%s-%s)" % ("created" if new_user else "updated", user, dial, national))
    return TRUE


def sv_UpdateProfilePic(c):
    row = c.st.one("SELECT * FROM users WHERE username=?", (c.user or "",))
    if row is None:
        return FALSE
    try:
        pic_id = int(c.hd("picid") or (row["pic_id"] or 0) + 1)
    except ValueError:
        return FALSE
    pic = c.text().strip() or None
    if pic:
        try:
            base64.b64decode(pic, validate=False)
        except Exception:
            return FALSE
    c.st.x("UPDATE users SET pic=?, pic_id=?, updated=? WHERE username=?", (pic, pic_id, time.time(), c.user))
    host = c.seed["xmppDomain"]
    ejabberdctl("set_vcard", c.user, host, "ProfilePicID", str(pic_id))
    ejabberdctl("set_vcard2", c.user, host, "PHOTO", "TYPE", "image/png")  # the app sends PNG
    ejabberdctl("set_vcard2", c.user, host, "PHOTO", "BINVAL", pic or "")
    return TRUE


def sv_DeleteMyAccount(c):
    row = c.st.one("SELECT device_id FROM users WHERE username=?", (c.user or "",))
    if row is None or row["device_id"] != c.hd("devid"):
        return FALSE
    ejabberdctl("unregister", c.user, c.seed["xmppDomain"])
    for sql in ("DELETE FROM users WHERE username=?", "DELETE FROM phonebooks WHERE username=?",
                "DELETE FROM grp_members WHERE username=?", "DELETE FROM dialplan WHERE username=?",
                "DELETE FROM price_alerts WHERE username=?"):
        c.st.x(sql, (c.user,))
    log("account %s deleted" % c.user)
    return TRUE


# ---- 1.3 users, groups, ratings, polls ---------------------------------------------------------------
def _group_role(c, grpun, user):
    """owner/admin/member/None. ejabberd's room affiliations decide; without ejabberd, the local
    directory (the first to manage an unknown group becomes its owner)."""
    out = ejabberdctl("get_room_affiliations", grpun, c.seed["mucService"])
    if out is not None:
        # lines: user <tab> domain <tab> affiliation <tab> reason
        for line in out.splitlines():
            f = line.split("\t")
            if len(f) >= 3 and f[0] == user and f[1] == c.seed["xmppDomain"]:
                return f[2]
        return None
    row = c.st.one("SELECT role FROM grp_members WHERE grpun=? AND username=?", (grpun, user))
    if row:
        return row["role"]
    if not c.st.one("SELECT 1 FROM grp_members WHERE grpun=? AND role IN ('owner','admin')", (grpun,)):
        c.st.x("INSERT OR REPLACE INTO grp_members VALUES(?,?,'owner')", (grpun, user))
        return "owner"
    return None


def _can_manage(c, grpun):
    return bool(c.user and grpun) and _group_role(c, grpun, c.user) in ("owner", "admin")


def sv_GetGroupProfilePic(c):
    row = c.st.one("SELECT pic FROM grps WHERE grpun=?", (c.hd("grpun") or "",))
    return ok(row["pic"] if row and row["pic"] else "")


def sv_UpdateGroupProfilePic(c):
    grpun, pic = c.hd("grpun"), c.text().strip()
    if not pic or not _can_manage(c, grpun):
        return ok("0")
    c.st.x("INSERT INTO grps(grpun, pic) VALUES(?,?) ON CONFLICT(grpun) DO UPDATE SET pic=excluded.pic",
           (grpun, pic))
    return ok("1")


def sv_UpdateGroupName(c):
    grpun, name = c.hd("grpun"), c.text().strip()
    if not name or not _can_manage(c, grpun):
        return FALSE
    c.st.x("INSERT INTO grps(grpun, name) VALUES(?,?) ON CONFLICT(grpun) DO UPDATE SET name=excluded.name",
           (grpun, name))
    ejabberdctl("change_room_option", grpun, c.seed["mucService"], "title", name)
    return TRUE


def sv_RemoveGroupMemberFromDialPlan(c):
    grpun = c.hd("grpun")
    if not _can_manage(c, grpun):
        return ok("")
    for m in (c.hd("members") or "").split(","):
        if m.strip():
            c.st.x("DELETE FROM dialplan WHERE grpun=? AND username=?", (grpun, m.strip()))
    return ok("")


def decrypt_any(seed, value):
    for k in seed["inviteKeys"]:
        v = decrypt_invite_value(k, value)
        if v is not None:
            return v
    return None


def sv_JoinGroupFromInvite(c):
    ref = c.hd("refcode") or ""
    if "##" not in ref or not c.user:
        return FALSE
    enc_user, enc_grp = ref.split("##", 1)
    invited, grpun = decrypt_any(c.seed, enc_user), decrypt_any(c.seed, enc_grp)
    if invited is None or grpun is None or invited != c.user:
        log("invite rejected for %s" % c.user)
        return FALSE
    ejabberdctl("set_room_affiliation", grpun, c.seed["mucService"], jid(c.user, c.seed), "member")
    c.st.x("INSERT OR IGNORE INTO grp_members VALUES(?,?,'member')", (grpun, c.user))
    c.st.x("INSERT OR IGNORE INTO dialplan VALUES(?,?)", (grpun, c.user))
    return TRUE


def sv_SubmitUserRating(c):
    try:
        rating = int(c.hd("rating") or "")
    except ValueError:
        return FALSE
    rated = c.hd("ratedusr")
    if not (1 <= rating <= 5) or not rated or rated == c.user or not c.user:
        return FALSE
    c.st.x("INSERT OR REPLACE INTO ratings VALUES(?,?,?,?,?,?,?)",
           (c.user, rated, c.hd("rtyp") or "", c.hd("orderid") or "", rating, c.text(), time.time()))
    return TRUE


def _display_name(c, user):
    for s in c.seed["pharmaStores"]:
        if s["userName"] == user:
            return s["name"]
    row = c.st.one("SELECT name FROM users WHERE username=?", (user,))
    return row["name"] if row and row["name"] else None


def sv_GetUserRating(c):
    rated, rtyp = c.hd("ratedusr") or "", c.hd("rtyp") or ""
    row = c.st.one("SELECT AVG(rating) a, COUNT(*) n FROM ratings WHERE rated=? AND rtyp=?", (rated, rtyp))
    if not row or not row["n"]:
        return ok("")
    out = "%.1f:::%d:::%s" % (row["a"], row["n"], rated)
    name = _display_name(c, rated)
    return ok(out + (":::" + name if name else ""))


def sv_GetRatingsOfServiceProviders(c):
    providers = {s["userName"] for s in c.seed["pharmaStores"]}
    providers |= {r["username"] for r in c.st.q("SELECT DISTINCT username FROM sp_requests")}
    out = []
    for p in sorted(providers):
        row = c.st.one("SELECT AVG(rating) a, COUNT(*) n FROM ratings WHERE rated=?", (p,))
        if row and row["n"]:
            out.append("%.1f,%d,%s" % (row["a"], row["n"], p))
    return js(out)


def sv_CreatePollResponse(c):
    """The creator's first call stores the poll's tallies ("likes%dislikes" per option, joined by
    "!!"); every later call for the same poll is a voter's change vector, added option by option."""
    pollid, body = c.hd("pollid"), c.text()
    if not c.user or not pollid or not body:
        return FALSE
    row = c.st.one("SELECT summary FROM polls WHERE pollid=?", (pollid,))
    if row is None:
        c.st.x("INSERT INTO polls VALUES(?,?,?)", (c.user, pollid, body))
        return TRUE
    try:
        old = [o.split("%") for o in row["summary"].split("!!")]
        change = [o.split("%") for o in body.split("!!")]
        if len(old) != len(change):
            return FALSE
        summary = "!!".join("%d%%%d" % (int(a[0]) + int(b[0]), int(a[1]) + int(b[1])) for a, b in zip(old, change))
    except (ValueError, IndexError):
        return FALSE
    c.st.x("UPDATE polls SET summary=? WHERE pollid=?", (summary, pollid))
    return TRUE


def sv_GetPollResponse(c):
    row = c.st.one("SELECT summary FROM polls WHERE pollid=?", (c.hd("pollid") or "",))
    return ok(row["summary"] if row else "")


def sv_AddSPSetupReq(c):
    if not c.user:
        return FALSE
    c.st.x("INSERT INTO sp_requests(username,p1,p2,p3,p4,p5,p6,ts) VALUES(?,?,?,?,?,?,?,?)",
           tuple([c.user] + [c.hd("p%d" % i) for i in range(1, 7)] + [time.time()]))
    log("service-provider setup request from %s" % c.user)
    return TRUE


def sv_SyncContacts(c):
    numbers = c.json_body()
    me = c.st.one("SELECT national FROM users WHERE username=?", (c.user or "",))
    if not isinstance(numbers, list) or not c.user:
        return js([])
    numbers = [national_of(str(n)) for n in numbers]
    c.st.x("DELETE FROM phonebooks WHERE username=?", (c.user,))
    for n in set(numbers):
        if n:
            c.st.x("INSERT OR IGNORE INTO phonebooks VALUES(?,?)", (c.user, n))
    out = []
    for n in sorted(set(numbers)):
        for u in c.st.q("SELECT * FROM users WHERE national=? AND username<>?", (n, c.user)):
            props = json.loads(u["props"] or "{}")
            # "my contacts" visibility when that user's own phone book has the caller's number
            is_contact = bool(me and c.st.one("SELECT 1 FROM phonebooks WHERE username=? AND number=?",
                                                (u["username"], me["national"])))
            sfx = "MyContacts" if is_contact else "Public"

            def vis(field):
                return bool(props.get("is%sVisible%s" % (field, sfx), is_contact))
            public_props = {k: v for k, v in props.items() if k not in ("fireBaseToken", "deviceID")}
            out.append({"userName": u["username"], "displayName": u["name"] if vis("Name") else None,
                        "jFullID": jid(u["username"], c.seed), "contactType": 1,
                        "profilePicID": u["pic_id"] or 0, "profile_pic": u["pic"] if vis("ProfilePic") else None,
                        "email": u["email"] if vis("Email") else None, "phone": "%s-%s" % (u["dial"], u["national"]),
                        "vehicleRegnNumber": u["vehicle"] if vis("VehicleRegnNum") else None,
                        "properties": public_props})
    return js(out)


# ---- 1.4 recharge, payments, masters, flights --------------------------------------------------------
def sv_GetOperatorInfoVersion(c):
    vers = {r["idx"]: r["ver"] for r in c.st.q("SELECT idx, ver FROM master_versions")}
    return ok(",".join(str(vers.get(i, 0)) for i in range(13)))


def sv_GetOperators(c):
    return js(c.seed["operators"].get((c.hd("optype") or "").strip(), []))


def sv_GetTelecomCircles(c):
    return js(c.seed["circles"])


def sv_GetUpiBanksList(c):
    return js(c.seed["upiBanks"])


def sv_GetPaymentOptions(c):
    return js([dict(o, paymentFeeSlabs=o.get("paymentFeeSlabs") or []) for o in c.seed["paymentOptions"]])


def _operator(c, code, types=("1", "2", "4", "5")):
    for t in types:
        for o in c.seed["operators"].get(t, []):
            if o["operator_code"] == code:
                return o
    return None


def sv_GetOperatorCode(c):
    num = national_of(c.hd("phonenumber"))
    if len(num) != 10:
        return ok("")
    series = c.seed["numberSeries"]
    for n in range(len(num), 0, -1):
        code = series.get(num[:n])
        if code:
            op = _operator(c, code, ("1",))
            return js(op) if op else ok("")
    return ok("")


def sv_GetOperatorPlans(c):
    plans = c.seed["operatorPlans"].get((c.hd("opcode") or "").strip())
    return js([dict(p, isSelected=False) for p in plans]) if plans is not None else ok("")


def _credit(c, user):
    row = c.st.one("SELECT amount FROM credits WHERE username=?", (user,))
    return row["amount"] if row else 0.0


def sv_GetRechargeHistory(c):
    try:
        t = int(c.hd("optype") or "")
    except ValueError:
        return js([])
    types = (1, 3) if t in (1, 3) else (t,)
    rows = c.st.q("SELECT * FROM recharges WHERE username=? AND optype IN (%s) ORDER BY id DESC"
                  % ",".join("?" * len(types)), (c.user or "",) + types)
    return js([{"operator_code": r["operator_code"], "msisdn": r["msisdn"], "opr_transid": r["opr_transid"],
                "status": r["status"], "datetime": r["datetime"], "trans_amount": r["amount"],
                "operator_type": r["optype"]} for r in rows])


def sv_GetRechargeCredit(c):
    amt = _credit(c, c.user or "")
    return ok(fmt_amount(amt) if amt > 0 else "")


def sv_GetElecBillDueAmount(c):
    provider = c.hd("opcode") or ""
    if not _operator(c, provider, ("4",)) or not digits(c.hd("custid")):
        return ok("")
    # Bill-fetch aggregator stand-in: consumer numbers of 10 or more digits have a bill (amount computed
    # from the number); no other bill is found.
    custid = digits(c.hd("custid"))
    if len(custid) >= 10:
        amount = 200 + int(hashlib.sha256((provider + custid).encode()).hexdigest(), 16) % 1800
        return js({"amount": str(amount), "message": "Bill due for consumer %s" % custid, "fees": 5,
                   "number": custid, "provider_id": provider, "status": "SUCCESS"})
    log("bill fetch stand-in: %s / %s -> not found" % (provider, c.hd("custid")))
    return js({"message": "Bill not found", "fees": 0, "number": c.hd("custid"),
               "provider_id": provider, "status": "FAILURE"})


def sv_GetActiveCountriesList(c):
    return js(c.seed["countries"])


def sv_GetCitiesList(c):
    return js(c.seed["cities"])


def sv_GetServicesList(c):
    return js(c.seed["services"])


def sv_GetAirportsList(c):
    return js([{k: a[k] for k in ("code", "city", "name", "country")} for a in c.seed["airports"]])


def sv_GetGMapNearbyPlaces(c):
    return js(c.seed["gmapNearbyPlaces"])


def sv_GetUserDemographicsMaster(c):
    return js(c.seed["demographics"])


CLASS_FACTOR = {"E": 1.0, "P": 1.6, "B": 3.2, "F": 5.0}


def _flights(c, org, des, date, ad, kid, inf, cls, onward):
    airports = {a["code"]: a for a in c.seed["airports"]}
    a, b = airports[org], airports[des]
    dist = haversine_km((a["lat"], a["lng"]), (b["lat"], b["lng"]))
    domestic = a["country"] == b["country"]
    out = []
    for al in c.seed["airlines"]:
        if not al["domestic" if domestic else "international"]:
            continue
        for i in range(3):
            h = hashlib.sha256(("%s|%s|%s|%s|%d" % (org, des, date, al["id"], i)).encode()).digest()
            dep_min = 5 * 60 + (h[0] * 256 + h[1]) % (17 * 60)
            dep_min -= dep_min % 5
            stops = 0 if dist < 1500 else h[2] % 2
            dur = int(dist / 780.0 * 60) + 35 + stops * 75
            arr = dep_min + dur
            fare = round((1200 + dist * (4.5 if domestic else 6.0)) * CLASS_FACTOR.get(cls, 1.0)
                         * (0.85 + (h[3] % 60) / 100.0))
            total = fare * ad + round(fare * 0.75) * kid + round(fare * 0.1) * inf
            out.append({"airline": al["name"], "carrierid": al["id"],
                        "flightcode": "%s-%d" % (al["id"], 100 + (h[4] * 256 + h[5]) % 900),
                        "deptime": "%02d:%02d" % (dep_min // 60, dep_min % 60),
                        "arrtime": "%02d:%02d%s" % ((arr // 60) % 24, arr % 60, " +1" if arr >= 1440 else ""),
                        "duration": "%dh %02dm" % (dur // 60, dur % 60), "origin": org, "destination": des,
                        "provider": "stand-in", "rating": 3 + h[6] % 3, "fare": float(fare),
                        "seatsavailable": str(1 + h[7] % 9), "stops": str(stops), "warnings": "",
                        "src": date, "state": "", "Group": "", "totalPrice": float(total), "isOnward": onward})
    return out


def sv_GetFlightSearchResults(c):
    org, des = (c.hd("org") or "").upper(), (c.hd("des") or "").upper()
    airports = {a["code"]: a for a in c.seed["airports"]}
    if org not in airports or des not in airports or org == des:
        return js([])
    domestic = airports[org]["country"] == "India" and airports[des]["country"] == "India"
    if (c.hd("type") == "100") != domestic:
        return js([])
    try:
        start = datetime.datetime.strptime(c.hd("start") or "", "%Y-%m-%d").date()
        ad, kid, inf = int(c.hd("ad") or 1), int(c.hd("kid") or 0), int(c.hd("inf") or 0)
    except ValueError:
        return js([])
    if start < datetime.date.today() or ad < 1:
        return js([])
    cls = (c.hd("cls") or "E").upper()
    res = _flights(c, org, des, start.isoformat(), ad, kid, inf, cls, True)
    ret = (c.hd("return") or "").strip()
    if ret:
        try:
            rdate = datetime.datetime.strptime(ret, "%Y-%m-%d").date()
        except ValueError:
            return js([])
        if rdate >= start:
            res += _flights(c, des, org, rdate.isoformat(), ad, kid, inf, cls, False)
    if (c.hd("rson") or "").upper() == "Y":
        for onward in (True, False):
            part = [f for f in res if f["isOnward"] == onward]
            if part:
                cheapest = min(f["totalPrice"] for f in part)
                res = [f for f in res if f["isOnward"] != onward or f["totalPrice"] <= cheapest * 1.3]
    res.sort(key=lambda f: (not f["isOnward"], f["totalPrice"]))
    return js(res)


def sv_AddPriceAlert(c):
    srch = urllib.parse.parse_qs(c.hd("srch") or "")
    try:
        price = float(c.hd("prc") or "")
    except ValueError:
        return ok("")
    if not c.user or price <= 0 or "source" not in srch or "destination" not in srch:
        return ok("")
    cur = c.st.x("INSERT INTO price_alerts(username,srch,typ,cid,fcode,tvldt,ftype,price) VALUES(?,?,?,?,?,?,?,?)",
                 (c.user, c.hd("srch"), c.hd("typ"), c.hd("cid"), c.hd("fcode"), c.hd("tvldt"), c.hd("type"), price))
    fee = c.seed.get("smsAlertFeeRs")
    return ok("%d,%s" % (cur.lastrowid, fee) if fee else str(cur.lastrowid))


def sv_GetPriceAlerts(c):
    out = []
    for r in c.st.q("SELECT * FROM price_alerts WHERE username=? AND active=1 ORDER BY id", (c.user or "",)):
        s = {k: v[0] for k, v in urllib.parse.parse_qs(r["srch"] or "").items()}
        out.append({"carrierName": "%s-%s" % (s.get("source", "").upper(), s.get("destination", "").upper()),
                    "flightCode": r["fcode"], "carrierId": r["cid"], "startTime": s.get("dateofdeparture", ""),
                    "arrTime": s.get("dateofarrival", ""), "duration": "", "stops": "",
                    "seatsAvl": "", "price": r["price"], "priceType": "SMS" if r["sms"] else "",
                    "alertReqId": str(r["id"])})
    return js(out)


def sv_ModifyPriceAlert(c):
    try:
        price = float(c.hd("prc") or "")
    except ValueError:
        return FALSE
    cur = c.st.x("UPDATE price_alerts SET price=? WHERE id=? AND username=? AND active=1",
                 (price, c.hd("id"), c.user or ""))
    return TRUE if cur.rowcount and price > 0 else FALSE


def sv_CancelPriceAlert(c):
    cur = c.st.x("UPDATE price_alerts SET active=0 WHERE id=? AND username=? AND active=1", (c.hd("id"), c.user or ""))
    return TRUE if cur.rowcount else FALSE


def sv_AddSmsAlertPriceDrop(c):
    alert = c.st.one("SELECT id FROM price_alerts WHERE id=? AND username=? AND active=1", (c.hd("id"), c.user or ""))
    order = c.st.one("SELECT order_id FROM pay_orders WHERE username=? AND optype=11 AND status='PAID' AND used=0 "
                     "ORDER BY order_id LIMIT 1", (c.user or "",))
    if not alert or not order:
        return FALSE
    c.st.x("UPDATE pay_orders SET used=1 WHERE order_id=?", (order["order_id"],))
    c.st.x("UPDATE price_alerts SET sms=1 WHERE id=?", (alert["id"],))
    return TRUE


def sv_InitiatePaymentICICINew(c):
    user = c.user
    try:
        debit = round(float(c.hd("debitamt") or ""), 2)
        optype, pymt = int(c.hd("optype") or ""), int(c.hd("pymt") or "")
    except ValueError:
        return js({"success": "FAIL", "response": -1, "message": "Bad request"})
    if not user or debit <= 0 or not any(o["id"] == pymt for o in c.seed["paymentOptions"]):
        return js({"success": "FAIL", "response": -1, "message": "Bad request"})
    credit = _credit(c, user)
    used = round(min(credit, debit), 2)
    pay = round(debit - used, 2)
    status = "PAID" if pay == 0 else "UNPAID"
    cur = c.st.x("INSERT INTO pay_orders(username,optype,pymt,debit,randomkey,credit_used,pay_amount,status,ts) "
                 "VALUES(?,?,?,?,?,?,?,?,?)", (user, optype, pymt, debit, c.hd("randomkey"), used, pay, status, time.time()))
    if status == "PAID":
        c.st.x("UPDATE credits SET amount=amount-? WHERE username=?", (used, user))
    oid = cur.lastrowid
    if pay > 0:
        # Payment gateway stand-in: no gateway is connected, the order stays UNPAID.
        log("payment gateway stand-in: order %d of %s for %.2f left UNPAID" % (oid, user, pay))
        return js({"success": "FAIL", "merchantTranId": "M%d" % oid, "refId": c.hd("randomkey") or "",
                   "response": -1, "message": "Payment gateway not available; order %d is unpaid" % oid,
                   "orderID": str(oid), "payAmount": fmt_amount(pay), "creditUtilised": fmt_amount(used)})
    return js({"success": "SUCCESS", "merchantTranId": "M%d" % oid, "refId": c.hd("randomkey") or "",
               "response": 0, "message": "Paid from credit", "orderID": str(oid), "payAmount": "0",
               "creditUtilised": fmt_amount(used)})


sv_InitiatePaymentICICI = sv_InitiatePaymentICICINew


def sv_ExecuteRecharge(c):
    user, msisdn, opcode = c.user or "", c.hd("phonenumber") or "", c.hd("opcode") or ""
    try:
        optype = int(c.hd("optype") or "")
    except ValueError:
        optype = 0
    amounts = []
    for a in (c.hd("amount") or "").split("+"):
        try:
            amounts.append(float(a))
        except ValueError:
            pass
    order = c.st.one("SELECT * FROM pay_orders WHERE order_id=? AND username=?", (c.hd("orderid") or "", user))
    op = _operator(c, opcode)
    now = datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")
    if order is None:
        remarks = "Unknown order"
    elif order["status"] != "PAID" or order["used"]:
        remarks = "Order not paid"
    elif op is None:
        remarks = "Unknown operator"
    else:
        # Recharge aggregator stand-in: not connected; the order is used and its credit refunded.
        remarks = "Recharge service not available; amount refunded as credit"
        c.st.x("UPDATE pay_orders SET used=1 WHERE order_id=?", (order["order_id"],))
        c.st.x("INSERT INTO credits VALUES(?,?) ON CONFLICT(username) DO UPDATE SET amount=amount+excluded.amount",
               (user, order["debit"]))
    out = []
    for amt in amounts or [0.0]:
        c.st.x("INSERT INTO recharges(username,order_id,operator_code,msisdn,opr_transid,status,datetime,amount,optype,"
               "remarks) VALUES(?,?,?,?,?,?,?,?,?,?)",
               (user, c.hd("orderid"), opcode, msisdn, "-1", "failure", now, amt, optype, remarks))
        out.append({"rocket_trans_id": 0, "sark_trans_id": "", "operator_type": optype, "operator_code": opcode,
                    "msisdn": msisdn, "operator_name": op["operator_name"] if op else "", "opr_transid": "-1",
                    "response_code": "-1", "status": "failure", "remarks": remarks, "trans_amount": amt,
                    "commission": 0.0, "charged_amount": 0.0, "datetime": now, "service_family": str(optype)})
    log("recharge %s for %s: %s" % (c.hd("orderid"), user, remarks))
    return js(out)


def sv_GetPaymentDuesFromFriends(c):
    user = c.user or ""
    out = []
    payees = c.st.q("SELECT s.payee_id, MAX(s.payee_name) name, MAX(s.mobile) mobile, SUM(s.amount) due "
                    "FROM shares s JOIN ledger l ON l.trans_id=s.trans_id WHERE l.initiated_by=? "
                    "GROUP BY s.payee_id HAVING SUM(s.amount) > 0.005", (user,))
    for p in payees:
        entries = c.st.q("SELECT DISTINCT l.* FROM ledger l JOIN shares s ON s.trans_id=l.trans_id "
                         "WHERE l.initiated_by=? AND s.payee_id=?", (user, p["payee_id"]))
        out.append({"payeeID": p["payee_id"], "payeeName": p["name"], "phoneNumber": p["mobile"],
                    "totalDueAmt": round(p["due"], 2),
                    "duesDetailsList": [{"transID": e["trans_id"], "initiatedBy": e["initiated_by"],
                                         "transAmt": e["amount"], "pymtReceiver": e["receiver"],
                                         "transRefEvent": e["ref_event"], "remarks": e["remarks"],
                                         "transDate": e["trans_date"]} for e in entries]})
    return js(out)


def sv_UpdateSharedPaymentDues(c):
    shares = c.json_body()
    if not isinstance(shares, list):
        return FALSE
    for s in shares:
        if not isinstance(s, dict) or not c.st.one("SELECT 1 FROM ledger WHERE trans_id=?", (s.get("transID"),)):
            return FALSE
    for s in shares:
        c.st.x("INSERT INTO shares(trans_id,payee_id,payee_name,mobile,amount,remarks) VALUES(?,?,?,?,?,?)",
               (s.get("transID"), s.get("payeeId"), s.get("payeeName"), s.get("mobileNumber"),
                float(s.get("amtShared") or 0), s.get("remarks")))
    return TRUE


def sv_UpdateSharedTransaction(c):
    e = c.json_body()
    if not isinstance(e, dict) or not e.get("transID") or not e.get("initiatedBy"):
        return FALSE
    c.st.x("INSERT OR REPLACE INTO ledger VALUES(?,?,?,?,?,?,?)",
           (e["transID"], e["initiatedBy"], float(e.get("transAmt") or 0), e.get("pymtReceiver"),
            e.get("transRefEvent"), e.get("remarks"), e.get("transDate")))
    return TRUE


# ---- 1.5 healthcare ----------------------------------------------------------------------------------
def _store(c, user):
    for s in c.seed["pharmaStores"]:
        if s["userName"] == user:
            return s
    return None


def _rating(c, user, rtyp="3"):
    row = c.st.one("SELECT AVG(rating) a, COUNT(*) n FROM ratings WHERE rated=? AND rtyp=?", (user, rtyp))
    return ("%.1f" % row["a"] if row and row["n"] else "0", row["n"] if row else 0)


def sv_GetPharmaInfo(c):
    s = _store(c, c.user)
    if not s:
        return ok("")
    return ok(":::".join(str(x) for x in (s["name"], s["majorServicesVersion"], s["basesVer"], s["base"],
                                          s["operatorCode"], s["bridgeBatchCount"])))


# The users report orders to each other only as chat messages (105 order, 107 offer, 109 cancel, 111 accept,
# 113 delivered, 115 closed, 116 not fulfilled); the app's backend saw them. Here ejabberd's message archive
# (stubs/xmpp/ejabberd.yml, mod_mam on SQLite) holds them: each is archived for both ends, the sender's copy
# is read, once, before any servlet that reads the orders.
MAM_DB = os.path.join(XMPP_SPOOL, "mam.db")
PROPS_NS = "{http://www.jivesoftware.com/xmlns/xmpp/properties}"


def _read_pharma_messages(c):
    if not os.path.exists(MAM_DB):
        return
    with c.st.lock:
        row = c.st.one("SELECT last_id FROM mam_read")
        last = row["last_id"] if row else 0
        db = sqlite3.connect("file:%s?mode=ro" % MAM_DB, uri=True, timeout=5)
        try:
            if (db.execute("SELECT MAX(id) FROM archive").fetchone()[0] or 0) < last:
                last = 0  # a new archive
            rows = db.execute("SELECT id, username, xml FROM archive WHERE id>? ORDER BY id", (last,)).fetchall()
        finally:
            db.close()
        for rid, owner, xml in rows:
            last = rid
            msg = ET.fromstring(xml)
            sender, to = msg.get("from", "").split("@")[0], msg.get("to", "").split("@")[0]
            props = {p.findtext(PROPS_NS + "name"): p.findtext(PROPS_NS + "value") for p in msg.iter(PROPS_NS + "property")}
            if sender == owner and props.get("MTP") in ("105", "107", "109", "111", "113", "115", "116"):
                try:
                    _apply_pharma_message(c, int(props["MTP"]), sender, to, props,
                                          json.loads(msg.findtext("{jabber:client}body") or ""))
                except (ValueError, KeyError, TypeError) as e:
                    log("order message %d not read: %s" % (rid, e))
        c.st.x("DELETE FROM mam_read")
        c.st.x("INSERT INTO mam_read VALUES(?)", (last,))


def _apply_pharma_message(c, mtp, sender, to, props, b):
    oid, pharma = int(b["orderID"]), b.get("pharmaUserName")
    full = bool(b.get("allItemsCovered"))
    offer = "UPDATE pharma_offers SET %s WHERE order_id=? AND pharma=?"
    order = "UPDATE pharma_orders SET status=? WHERE order_id=?"
    if mtp == 105:
        c.st.x("INSERT OR IGNORE INTO pharma_orders(order_id,customer,order_ms,comments,prescp,urgent,needed_by,loc,"
               "address,status) VALUES(?,?,?,?,?,?,?,?,?,1)",
               (oid, sender, b.get("orderDateInMs"), b.get("comments"), b.get("prescpPathOnSvr"),
                int(bool(b.get("isUrgent"))), b.get("neededBy"), b.get("coord"), b.get("address")))
        c.st.x("INSERT OR IGNORE INTO pharma_offers(order_id,pharma,msg_id,status) VALUES(?,?,?,1)",
               (oid, to, props.get("IDORG")))
    elif mtp == 107:
        c.st.x("INSERT INTO pharma_offers(order_id,pharma,msg_id,offer_ms,quoted,all_items,comments,status) "
               "VALUES(?,?,?,?,?,?,?,2) ON CONFLICT(order_id,pharma) DO UPDATE SET msg_id=excluded.msg_id, "
               "offer_ms=excluded.offer_ms, quoted=excluded.quoted, all_items=excluded.all_items, "
               "comments=excluded.comments, status=2",
               (oid, pharma, b.get("msgID"), b.get("offerDateInMs"), b.get("quotedPrice"), int(full), b.get("comments")))
    elif mtp == 109 or mtp == 116:
        status = -1 if mtp == 109 else 20
        c.st.x(offer % "status=?", (status, oid, pharma))
        c.st.x(order, (status, oid))
    elif mtp == 111:
        c.st.x(offer % "status=3", (oid, pharma))
        if full:
            c.st.x("UPDATE pharma_offers SET status=5 WHERE order_id=? AND pharma<>?", (oid, pharma))
        c.st.x(order, (3 if full else 4, oid))
    elif mtp == 113:
        c.st.x(offer % "status=8, final=?", (b.get("finalisedPrice"), oid, pharma))
        c.st.x(order, (8 if full else 9, oid))
    elif mtp == 115:
        c.st.x(offer % "status=12, final=COALESCE(final, ?)", (b.get("finalisedPrice"), oid, pharma))
        c.st.x(order, (b.get("status"), oid))


def sv_GetPharmaOrders(c):
    _read_pharma_messages(c)
    user, viewed = c.user or "", c.hd("viewedby")
    rows = []
    if viewed == "1":
        orders = c.st.q("SELECT * FROM pharma_orders WHERE customer=? ORDER BY order_id", (user,))
    elif viewed == "2" and _store(c, user):
        loc = parse_coord(c.hd("loc"))
        try:
            dist = float(c.hd("dist") or 0)
        except ValueError:
            dist = 0
        orders = [o for o in c.st.q("SELECT * FROM pharma_orders ORDER BY order_id")
                  if c.st.one("SELECT 1 FROM pharma_offers WHERE order_id=? AND pharma=?", (o["order_id"], user))
                  or (loc and parse_coord(o["loc"]) and haversine_km(loc, parse_coord(o["loc"])) <= dist)]
    else:
        return js([])
    for o in orders:
        cust = c.st.one("SELECT name, dial, national FROM users WHERE username=?", (o["customer"],))
        offers = c.st.q("SELECT * FROM pharma_offers WHERE order_id=?" + (" AND pharma=?" if viewed == "2" else ""),
                        (o["order_id"], user) if viewed == "2" else (o["order_id"],))
        base = {"orderID": o["order_id"], "orderDateInMs": o["order_ms"], "senttoUserName": o["customer"],
                "customerName": cust["name"] if cust else None, "custHomeNumber": None,
                "custAddress": o["address"], "custLocCoord": o["loc"], "prescpPath": o["prescp"],
                "isUrgent": bool(o["urgent"]), "neededBy": o["needed_by"], "custComments": o["comments"],
                "orderStatus": o["status"]}
        for f in offers or [None]:
            r = dict(base)
            if f is not None:
                st = _store(c, f["pharma"])
                rv, rc = _rating(c, f["pharma"])
                r.update({"pharmaUserName": f["pharma"], "pharmaName": st["name"] if st else f["pharma"],
                          "offerDateInMs": f["offer_ms"], "quotedPrice": f["quoted"],
                          "finalisedPrice": f["final"], "allItemsCovered": bool(f["all_items"]),
                          "pharmaComments": f["comments"], "offerStatus": f["status"], "msgID": f["msg_id"],
                          "pharmaRatingVal": rv, "pharmaRatingCount": rc})
                if st and parse_coord(o["loc"]):
                    r["distanceFromStore"] = "%.1f" % haversine_km(parse_coord(st["base"]), parse_coord(o["loc"]))
            rows.append(r)
    return js(rows)


def _commission_rows(c, user):
    pct = float(c.seed["pharmaCommissionPercent"])
    return [(f, round((f["final"] or 0) * pct / 100.0, 2)) for f in
            c.st.q("SELECT f.*, o.order_ms FROM pharma_offers f JOIN pharma_orders o ON o.order_id=f.order_id "
                   "WHERE f.pharma=? AND f.final IS NOT NULL AND f.comm_paid=0 AND o.status IN (8,9,12,13)", (user,))]


def sv_GetPharmaOrderCommissions(c):
    _read_pharma_messages(c)
    return js([{"orderID": f["order_id"], "orderDateInMs": f["order_ms"], "quotedPrice": f["quoted"],
                "finalPrice": f["final"], "commssnAmt": amt} for f, amt in _commission_rows(c, c.user or "")])


def sv_UpdatePharmaCommissionStatus(c):
    _read_pharma_messages(c)
    rows = _commission_rows(c, c.user or "")
    due = round(sum(a for _, a in rows), 2)
    order = c.st.one("SELECT order_id FROM pay_orders WHERE username=? AND optype=8 AND status='PAID' AND used=0 "
                     "AND debit>=? ORDER BY order_id LIMIT 1", (c.user or "", due))
    if not rows or not order:
        return FALSE
    c.st.x("UPDATE pay_orders SET used=1 WHERE order_id=?", (order["order_id"],))
    for f, _ in rows:
        c.st.x("UPDATE pharma_offers SET comm_paid=1 WHERE order_id=? AND pharma=?", (f["order_id"], f["pharma"]))
    return TRUE


def sv_UpdatePharmaOffer(c):
    _read_pharma_messages(c)
    o = c.json_body()
    user, uot = c.user or "", c.hd("uot")
    if not isinstance(o, dict) or not o.get("orderID") or not o.get("pharmaUserName"):
        return FALSE
    oid, pharma, customer = int(o["orderID"]), o["pharmaUserName"], o.get("senttoUserName")
    order = c.st.one("SELECT * FROM pharma_orders WHERE order_id=?", (oid,))
    if order is None:
        if not customer:
            return FALSE
        c.st.x("INSERT INTO pharma_orders(order_id,customer,order_ms,prescp,loc,status) VALUES(?,?,?,?,?,1)",
               (oid, customer, oid, None, None))
        order = c.st.one("SELECT * FROM pharma_orders WHERE order_id=?", (oid,))
    if user not in (pharma, order["customer"]):
        return FALSE
    status = int(o.get("status") or 0)
    c.st.x("INSERT INTO pharma_offers(order_id,pharma,msg_id,offer_ms,quoted,final,all_items,comments,status) "
           "VALUES(?,?,?,?,?,?,?,?,?) ON CONFLICT(order_id,pharma) DO UPDATE SET status=excluded.status, "
           "msg_id=COALESCE(excluded.msg_id,msg_id), quoted=COALESCE(excluded.quoted,quoted), "
           "comments=COALESCE(excluded.comments,comments)",
           (oid, pharma, o.get("msgID"), o.get("offerDateInMs") or int(time.time() * 1000), o.get("quotedPrice"),
            None, int(bool(o.get("allItemsCovered"))), o.get("comments"), status))
    if uot == "2":
        if o.get("finalisedPrice") is None:
            return FALSE
        c.st.x("UPDATE pharma_offers SET final=? WHERE order_id=? AND pharma=?", (float(o["finalisedPrice"]), oid, pharma))
        c.st.x("UPDATE pharma_orders SET status=12 WHERE order_id=?", (oid,))
    elif status in (-1, 3, 4, 5, 8, 9, 12, 13, 20):
        c.st.x("UPDATE pharma_orders SET status=? WHERE order_id=?", (status, oid))
    return TRUE


def sv_GetPrefPharmaList(c):
    here = parse_coord(c.hd("coord"))
    if not here:
        return js([])
    out = []
    for s in c.seed["pharmaStores"]:
        if haversine_km(here, parse_coord(s["base"])) <= s["radiusKm"]:
            rv, rc = _rating(c, s["userName"])
            out.append({"userName": s["userName"], "name": s["name"], "cityId": s["cityId"], "pincode": s["pincode"],
                        "ratingValue": rv, "ratingCount": rc})
    return js(out)


# ---- 1.6 usage statistics and client logs ------------------------------------------------------------
def sv_UpdateUsageStatistics(c):
    stats = c.json_body()
    if not c.user or not isinstance(stats, list):
        return FALSE
    for u in stats:
        if not isinstance(u, dict) or c.user not in (u.get("senderUserName"), u.get("receiverUserName")):
            return FALSE
    for u in stats:
        c.st.x("INSERT OR REPLACE INTO usage_stats VALUES(?,?,?,?,?,?)",
               (u.get("senderUserName"), u.get("receiverUserName"), int(u.get("usageType") or 0),
                u.get("usageInfo"), c.user, time.time()))
    return TRUE


def sv_UploadLogInfo(c):
    user = c.user or ""
    if not user or digits(user) != user:
        return FALSE
    folder = os.path.join(c.st.data_dir, "client-logs")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, user + ".log"), "a", encoding="utf-8") as f:
        f.write("---- %s\n%s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"), c.text()))
    return TRUE


# ---- 2. servlets of the existing code ----------------------------------------------------------------
def sv_GetBizGrpIcon(c):
    ref = c.hd("instref") or ""
    values = {v for vs in urllib.parse.parse_qs(urllib.parse.unquote(ref)).values() for v in vs} | {ref}
    for g in c.seed["bizGroups"]:
        if g["refcode"] in values:
            return 200, png_solid(g["rgb"]), {"grpid": str(g["grpid"]), "ver": str(g["ver"]), "ftr": g["ftr"],
                                              "Content-Type": "image/png"}
    return ok("")


def sv_GMapsAPI(c):
    # Places proxy stand-in over the seeded places.
    params = urllib.parse.parse_qs(c.hd("params") or "")
    places = c.seed["mapPlaces"]
    if c.hd("api") == "1":
        text = (params.get("input", [""])[0]).strip().lower()
        preds = [{"description": p["description"], "place_id": p["place_id"]} for p in places
                 if text and text in p["description"].lower()]
        return js({"predictions": preds, "status": "OK" if preds else "ZERO_RESULTS"})
    if c.hd("api") == "3":
        pid = params.get("placeid", [""])[0]
        for p in places:
            if p["place_id"] == pid:
                return js({"result": {"place_id": pid, "formatted_address": p["description"],
                                      "geometry": {"location": {"lat": p["lat"], "lng": p["lng"]}}}, "status": "OK"})
        return js({"status": "NOT_FOUND"})
    return ok("")


def sv_addtogroup_jsp(c):
    q = urllib.parse.parse_qs(urllib.parse.urlsplit(c.h.path).query)
    grpun = decrypt_any(c.seed, q.get("grpun", [""])[0])
    room = decrypt_any(c.seed, q.get("roomname", [""])[0])
    if grpun is None:
        return 404, "<html><body><p>This invitation link is not valid.</p></body></html>", \
            {"Content-Type": "text/html; charset=utf-8"}
    row = c.st.one("SELECT name FROM grps WHERE grpun=?", (grpun,))
    name = (row["name"] if row and row["name"] else None) or room or grpun
    page = ("<html><head><meta name='viewport' content='width=device-width'><title>Group invitation</title></head>"
            "<body><h2>You are invited to the group &quot;%s&quot;</h2>"
            "<p>Open this link in the NuWay app, or install the app first and paste the link into a chat.</p>"
            "<p><a href='%s'>Open in NuWay</a></p></body></html>"
            % (html.escape(name), html.escape(c.h.path, quote=True)))
    return 200, page, {"Content-Type": "text/html; charset=utf-8"}


SERVLETS = {name[3:]: fn for name, fn in globals().items() if name.startswith("sv_")}
SERVLETS["addtogroup.jsp"] = SERVLETS.pop("addtogroup_jsp")
GET_SERVLETS = {"GetBizGrpIcon", "DownloadAttachment", "addtogroup.jsp"}
NO_KEY = {"addtogroup.jsp"}


# ------------------------------------------------------------------------------------------------------
# HTTP
# ------------------------------------------------------------------------------------------------------
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "AppServerStandIn/1.0"

    def log_message(self, fmt, *args):
        log("%s %s" % (self.client_address[0], fmt % args))

    def _read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = bytearray()
            while True:
                line = self.rfile.readline(65537)
                size = int(line.split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline(65537) not in (b"\r\n", b"\n", b""):
                        pass
                    return bytes(out)
                out += self.rfile.read(size)
                self.rfile.readline(65537)
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def _send(self, status, body, headers=None):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        headers = dict(headers or {})
        headers.setdefault("Content-Type", "text/plain; charset=utf-8")
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)
        self.close_connection = True

    def _handle(self):
        path = urllib.parse.urlsplit(self.path).path
        if not path.startswith(PREFIX):
            return self._send(404, "not found")
        name = path[len(PREFIX):]
        fn = SERVLETS.get(name)
        if fn is None:
            return self._send(404, "unknown servlet")
        try:
            body = self._read_body() if self.command == "POST" else b""
        except Exception:
            return self._send(400, "bad body")
        if name not in NO_KEY and self.headers.get("clkey") not in SEED["clientKeys"]:
            return self._send(403, "forbidden")
        want_get = name in GET_SERVLETS
        if (self.command == "GET") != want_get and not (name == "addtogroup.jsp"):
            return self._send(405, "method not allowed")
        try:
            res = fn(Ctx(self, STORE, body))
        except Exception as e:
            log("servlet %s failed: %r" % (name, e))
            return self._send(500, "error")
        status, out = res[0], res[1]
        self._send(status, out, res[2] if len(res) > 2 else None)

    do_GET = _handle
    do_POST = _handle


SEED = None
STORE = None


def main():
    global SEED, STORE
    ap = argparse.ArgumentParser(description="Stand-in for the app's servlet backend")
    ap.add_argument("data_dir", nargs="?", default="/tmp/nuway-appserver")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8091)
    ap.add_argument("--cert", default=os.path.join(HERE, "server.pem"))
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    a = ap.parse_args()
    with open(a.seed, encoding="utf-8") as f:
        SEED = json.load(f)
    os.makedirs(a.data_dir, exist_ok=True)
    STORE = Store(a.data_dir, SEED)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.minimum_version = ssl.TLSVersion.TLSv1_2
    ctx.load_cert_chain(a.cert)
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    srv.daemon_threads = True
    # handshake in the request thread, so a slow or probing client does not hold up accept()
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    log("app server stand-in on https://%s:%d%s (data %s)" % (a.host, a.port, PREFIX, a.data_dir))
    srv.serve_forever()


if __name__ == "__main__":
    main()
