#!/usr/bin/env python3
"""Stand-in for the warehouse app's PHP JSON API (the real server can't be had).

Python 3 standard library only. It serves POST JSON at the app's own URL paths (api_url_version, then
api_url_warehouse for most, then <name>.php) and keeps all its data in SQLite: a fresh copy of
seed.sql, or the database file given. Every answer is computed from that data and updates change it.
Every call but company.php and login.php checks company, user_id and session_token against the
signed-in user and otherwise answers session status "NO" with a message.

    python3 stubs/api/server.py [--port 8765] [--db FILE]
"""
import argparse
import json
import os
import secrets
import sqlite3
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERSION = "/api/v1/"
WAREHOUSE = VERSION + "warehouse/"
ENDPOINTS = {}


def endpoint(path, session=True):
    """Registers a handler(db, request, user) -> reply dict for a URL path."""
    def register(handler):
        ENDPOINTS[path] = (handler, session)
        return handler
    return register


def rows(db, sql, *args):
    return [dict(row) for row in db.execute(sql, args)]


def text(row):
    """The app reads every value with getString: send them all as strings."""
    return {key: "" if value is None else str(value) for key, value in row.items()}


# ---------------------------------------------------------------- sign-in, profile, master data

@endpoint(VERSION + "company.php", session=False)
def company(db, request, user):
    return {"company": [text(r) for r in rows(db, "SELECT code, name FROM company ORDER BY code")]}


@endpoint(VERSION + "login.php", session=False)
def login(db, request, user):
    found = rows(db, "SELECT * FROM users WHERE company = ? AND username = ?",
                 request.get("company", ""), request.get("username", ""))
    if not found or found[0]["password"] != request.get("password", ""):
        return {"login": {"status": "NO", "message": "Wrong user name or password"}}
    user = found[0]
    token = secrets.token_hex(16)
    db.execute("UPDATE users SET token = ? WHERE id = ?", (token, user["id"]))
    return {"login": {"status": "YES", "message": "Signed in as " + user["full_name"], "user_id": str(user["id"]),
                      "username": user["username"], "full_name": user["full_name"], "email": user["email"],
                      "contact": user["contact"], "company": user["company"], "branch": user["branch"],
                      "warehouse": user["warehouse"], "zone": user["zone"], "image": user["image"],
                      "session_token": token}}


@endpoint(VERSION + "profile.php")
def profile(db, request, user):
    return {"profile": {"full_name": user["full_name"], "email": user["email"], "image": user["image"],
                        "picker_allow_zero": user["picker_allow_zero"]}}


@endpoint(WAREHOUSE + "general_profile.php")
def general_profile(db, request, user):
    return {"general_profile": {
        "reason": [r["name"] for r in rows(db, "SELECT name FROM reason ORDER BY rowid")],
        "vendor": [text(r) for r in rows(db, "SELECT id, code, name, address FROM vendor ORDER BY code")],
        "customers": [text(r) for r in rows(db, "SELECT id, code, name, address FROM customer ORDER BY code")],
        "posting_category": [text(r) for r in rows(db, "SELECT code, name FROM posting_category ORDER BY code")],
        "warehouses": [text(r) for r in rows(db, "SELECT code, name FROM warehouse ORDER BY code")]}}


@endpoint(WAREHOUSE + "dashboard_summary.php")
def dashboard_summary(db, request, user):
    summary = rows(db, "SELECT bay.code AS bay_code,"
                       " COUNT(CASE WHEN picking.status = 'PICKING' THEN 1 END) AS ongoing_count,"
                       " COUNT(CASE WHEN picking.status IN ('PICKED', 'CHECKING', 'CHECKED') THEN 1 END) AS completed_count,"
                       " COUNT(picking.id) AS total_count"
                       " FROM bay LEFT JOIN picking ON picking.bay_code = bay.code AND picking.delivery_date = ?"
                       " GROUP BY bay.id ORDER BY bay.id", request.get("selected_date", ""))
    return {"summary_list": [text(r) for r in summary]}


# ---- Return Verification: returns for a date by customer, scan, items, verify and finish

def return_document(db, where, value):
    return rows(db, "SELECT return_header.*, customer.code AS customer_code, customer.name AS customer_name"
                    " FROM return_header JOIN customer ON customer.id = return_header.customer_id"
                    " WHERE " + where + " = ? ORDER BY customer.code, return_header.doc_no", value)


@endpoint(WAREHOUSE + "list_return.php")
def list_return(db, request, user):
    groups = {}
    for doc in return_document(db, "return_header.return_date", request.get("return_date", "")):
        items = rows(db, "SELECT COUNT(*) AS count, COALESCE(SUM(quantity), 0) AS quantity FROM return_item"
                         " WHERE header_id = ?", doc["id"])[0]
        group = groups.setdefault(doc["customer_code"], {"customer_code": doc["customer_code"],
                                  "customer_name": doc["customer_name"], "quantity": 0, "items": []})
        group["quantity"] += items["quantity"]
        group["items"].append(text({"doc_id": doc["id"], "doc_no": doc["doc_no"], "doc_remark": doc["remark"],
                                    "doc_internal_remark": doc["internal_remark"], "doc_item_count": items["count"],
                                    "doc_status": doc["status"]}))
    return {"return_list": [{"customer_code": g["customer_code"], "customer_name": g["customer_name"],
                             "doc_count": str(len(g["items"])), "quantity_count": str(g["quantity"]),
                             "items": g["items"]} for g in groups.values()]}


@endpoint(WAREHOUSE + "check_return.php")
def check_return(db, request, user):
    code = request.get("qr_code", "")
    found = return_document(db, "return_header.doc_no", code)
    if not found:
        return {"return_check": {"status": "NO", "message": "No return document has the code \"%s\"" % code}}
    doc = found[0]
    return {"return_check": text({"status": "YES", "message": "Return document " + doc["doc_no"],
                                  "doc_customer_name": doc["customer_name"], "doc_id": doc["id"],
                                  "doc_no": doc["doc_no"], "doc_remark": doc["remark"],
                                  "doc_internal_remark": doc["internal_remark"], "doc_status": doc["status"],
                                  "doc_return_date": doc["return_date"]})}


@endpoint(WAREHOUSE + "list_return_item.php")
def list_return_item(db, request, user):
    header = rows(db, "SELECT * FROM return_header WHERE id = ?", request.get("header_id", ""))
    items = rows(db, "SELECT return_item.id AS item_id, item.code AS item_stock_code, item.name AS item_stock_name,"
                     " item.scan_code AS item_scan_code, return_item.batch AS item_batch, return_item.uom AS item_uom,"
                     " return_item.quantity AS item_quantity, return_item.status AS item_status,"
                     " return_item.rack AS item_rack, return_item.reason AS item_reason"
                     " FROM return_item JOIN item ON item.id = return_item.item_id"
                     " WHERE return_item.header_id = ? ORDER BY return_item.seq", request.get("header_id", ""))
    return {"return_header": text(header[0]) if header else {}, "return_item_list": [text(r) for r in items]}


@endpoint(WAREHOUSE + "update_return.php")
def update_return(db, request, user):
    header_id, upload = request.get("header_id", ""), request.get("upload_data") or {}
    if request.get("type") == "ITEM":
        item = rows(db, "SELECT id FROM return_item WHERE id = ? AND header_id = ?", upload.get("item_id", ""), header_id)
        if not item:
            return {"data_response": {"status": "NO", "message": "The item is not in this return document"}}
        db.execute("UPDATE return_item SET quantity = ?, reason = ?, batch = ?, status = 'CHECKED' WHERE id = ?",
                   (upload.get("item_quantity", ""), upload.get("item_reason", ""), upload.get("item_batch", ""),
                    item[0]["id"]))
        db.execute("UPDATE return_header SET status = 'CHECKING' WHERE id = ? AND status = 'PENDING'", (header_id,))
        item = rows(db, "SELECT status, quantity FROM return_item WHERE id = ?", item[0]["id"])[0]
        return {"data_response": text({"status": "YES", "message": "Item updated", "return_status": item["status"],
                                       "return_quantity": item["quantity"]})}
    doc = rows(db, "SELECT doc_no FROM return_header WHERE id = ?", header_id)
    if request.get("type") == "HEADER" and doc:
        db.execute("UPDATE return_header SET status = 'VERIFIED' WHERE id = ?", (header_id,))
        return {"data_response": {"status": "YES", "message": "Return document " + doc[0]["doc_no"] + " verified"}}
    return {"data_response": {"status": "NO", "message": "No such return document"}}


# ---------------------------------------------------------------- the server

class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        found = ENDPOINTS.get(self.path)
        if found is None:
            return self.answer(404, {"error": "no such endpoint: " + self.path})
        handler, session = found
        try:
            request = json.loads(body or b"{}")
        except ValueError:
            return self.answer(400, {"error": "the body is not JSON"})
        db = self.server.db
        with self.server.lock:
            user = None
            if session:
                found = rows(db, "SELECT * FROM users WHERE id = ? AND company = ? AND token = ? AND token != ''",
                             request.get("user_id", ""), request.get("company", ""),
                             request.get("session_token", ""))
                if not found:
                    return self.answer(200, {"session": {"status": "NO", "message":
                                       "Your session has ended. Please sign in again."}})
                user = found[0]
            reply = handler(db, request, user)
            db.commit()
        if session:
            reply = {"session": {"status": "YES", "message": ""}, **reply}
        self.answer(200, reply)

    def answer(self, code, reply):
        data = json.dumps(reply).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--db", help="SQLite file to use; made from seed.sql when it does not exist")
    options = parser.parse_args()
    fresh = not options.db or not os.path.exists(options.db)
    db = sqlite3.connect(options.db or ":memory:", check_same_thread=False)
    db.row_factory = sqlite3.Row
    if fresh:
        with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.sql"), encoding="utf-8") as f:
            db.executescript(f.read())
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    server.db, server.lock = db, threading.Lock()
    print("Stand-in API server on http://localhost:%d/" % options.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
