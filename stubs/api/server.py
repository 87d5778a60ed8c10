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


# ---- delivery picking, the picking document and the QR scanner
# Delivery Picking lists, counts and opens the documents still to pick: PENDING or PICKING.
TO_PICK = "('PENDING', 'PICKING')"


@endpoint(WAREHOUSE + "list_picking_bay.php")
def list_picking_bay(db, request, user):
    return {"bay_list": [text(r) for r in rows(db, "SELECT id, code, name FROM bay ORDER BY id")]}


@endpoint(WAREHOUSE + "list_picking_bay_count.php")
def list_picking_bay_count(db, request, user):
    counts = rows(db, "SELECT COUNT(picking.id) AS n FROM bay LEFT JOIN picking ON picking.bay_code = bay.code"
                      " AND picking.delivery_date = ? AND picking.status IN " + TO_PICK +
                      " GROUP BY bay.id ORDER BY bay.id", request.get("delivery_date", ""))
    return {"bay_count": [str(r["n"]) if r["n"] else "" for r in counts]}


def picking_docs(db, where, *args):
    return rows(db, "SELECT picking.*, customer.code AS customer_code, customer.name AS customer_name,"
                    " (SELECT COUNT(*) FROM picking_item WHERE header_id = picking.id) AS item_count,"
                    " (SELECT COALESCE(SUM(original_quantity), 0) FROM picking_item WHERE header_id = picking.id) AS quantity"
                    " FROM picking JOIN customer ON customer.id = picking.customer_id"
                    " WHERE picking.status IN " + TO_PICK + " AND " + where + " ORDER BY customer.code, picking.doc_no", *args)


@endpoint(WAREHOUSE + "check_picking.php")
def check_picking(db, request, user):
    code = request.get("qr_code", "")
    found = picking_docs(db, "picking.doc_no = ?", code)
    if not found:
        return {"picking_check": {"status": "NO", "message": "No picking document to pick for code " + code}}
    doc = found[0]
    return {"picking_check": text({"status": "YES", "message": "Picking document " + doc["doc_no"],
                                   "doc_customer_name": doc["customer_name"], "doc_id": doc["id"],
                                   "doc_no": doc["doc_no"], "doc_remark": doc["remark"],
                                   "doc_internal_remark": doc["internal_remark"], "doc_status": doc["status"],
                                   "doc_delivery_date": doc["delivery_date"]})}


@endpoint(WAREHOUSE + "list_picking.php")
def list_picking(db, request, user):
    customers = {}
    for doc in picking_docs(db, "picking.bay_code = ? AND picking.delivery_date = ?",
                            request.get("bay_code", ""), request.get("delivery_date", "")):
        group = customers.setdefault(doc["customer_code"], {"customer_code": doc["customer_code"],
                                     "customer_name": doc["customer_name"], "doc_count": 0, "quantity_count": 0, "items": []})
        group["doc_count"] += 1
        group["quantity_count"] += doc["quantity"]
        group["items"].append(text({"doc_id": doc["id"], "doc_no": doc["doc_no"], "doc_remark": doc["remark"],
                                    "doc_internal_remark": doc["internal_remark"], "doc_item_count": doc["item_count"],
                                    "doc_quantity_count": doc["quantity"], "doc_status": doc["status"]}))
    return {"picking_list": [{**text(g), "items": g["items"]} for g in customers.values()]}


@endpoint(WAREHOUSE + "list_picking_item.php")
def list_picking_item(db, request, user):
    header_id = request.get("header_id", "")
    header = rows(db, "SELECT total_box, box_code FROM picking WHERE id = ?", header_id)
    items = rows(db, "SELECT picking_item.id AS item_id, item.code AS item_stock_code, item.name AS item_stock_name,"
                     " item.scan_code AS item_scan_code, batch AS item_batch, uom AS item_uom,"
                     " original_quantity AS item_original_quantity, quantity AS item_quantity, status AS item_status,"
                     " rack AS item_rack, tag AS item_tag, discount_applied AS item_discount_applied, additional_note"
                     " FROM picking_item JOIN item ON item.id = picking_item.item_id WHERE header_id = ? ORDER BY seq, picking_item.id",
                 header_id)
    return {"picking_header": text(header[0]) if header else {"total_box": "", "box_code": ""},
            "picking_item_list": [text(r) for r in items]}


@endpoint(WAREHOUSE + "update_picking.php")
def update_picking(db, request, user):
    header_id, data = request.get("header_id", ""), request.get("upload_data", {})
    doc = rows(db, "SELECT * FROM picking WHERE id = ? AND status IN " + TO_PICK, header_id)
    if not doc:
        return {"data_response": {"status": "NO", "message": "This document is not open for picking"}}
    kind = request.get("type", "")
    if kind == "ITEM":
        item = rows(db, "SELECT * FROM picking_item WHERE id = ? AND header_id = ?", data.get("item_id", ""), header_id)
        quantity = str(data.get("item_quantity", ""))
        if not item or not quantity.isdigit() or int(quantity) > item[0]["original_quantity"]:
            return {"data_response": {"status": "NO", "message": "Quantity not accepted"}}
        db.execute("UPDATE picking_item SET quantity = ?, status = 'PICKED' WHERE id = ?", (int(quantity), item[0]["id"]))
        db.execute("UPDATE picking SET status = 'PICKING' WHERE id = ?", (header_id,))
        return {"data_response": {"status": "YES", "picking_status": "PICKED", "picked_quantity": quantity}}
    if kind == "TAG":
        ids = [str(i) for i in data.get("item_ids", [])]
        for item_id in ids:
            db.execute("UPDATE picking_item SET tag = ? WHERE id = ? AND header_id = ?", (data.get("tag", ""), item_id, header_id))
        tagged = rows(db, "SELECT id AS item_id, tag AS picking_tag FROM picking_item WHERE header_id = ?", header_id)
        return {"data_response": {"status": "YES", "tag_items": [text(r) for r in tagged if str(r["item_id"]) in ids]}}
    if kind == "SEQUENCE":
        for seq, item_id in enumerate(data.get("item_ids", []), 1):
            db.execute("UPDATE picking_item SET seq = ? WHERE id = ? AND header_id = ?", (seq, item_id, header_id))
        return {"data_response": {"status": "YES"}}
    if kind == "HEADER":
        db.execute("UPDATE picking SET status = 'PICKED', plastic_tag = ?, total_box = ?, box_code = ? WHERE id = ?",
                   (data.get("plastic_tag", ""), data.get("total_box", ""), data.get("box_code", ""), header_id))
        return {"data_response": {"status": "YES", "message": "Picking " + doc[0]["doc_no"] + " completed"}}
    return {"data_response": {"status": "NO", "message": "Unknown update type " + kind}}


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
