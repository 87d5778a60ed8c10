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


# ---- picking documents: Delivery Picking, Confirm Picking For Billing and the histories
# Delivery Picking lists, counts and opens the documents still to pick; Confirm Picking For Billing
# those picked and not yet checked.
TO_PICK = "('PENDING', 'PICKING')"
TO_CHECK = "('PICKED', 'CHECKING')"
ITEM_COLUMNS = ("picking_item.id AS item_id, item.code AS item_stock_code, item.name AS item_stock_name,"
                " item.scan_code AS item_scan_code, batch AS item_batch, uom AS item_uom,"
                " original_quantity AS item_original_quantity, quantity AS item_quantity, rack AS item_rack,"
                " tag AS item_tag, discount_applied AS item_discount_applied")


def bay_counts(db, request, statuses):
    """Each bay's count of the date's documents in the statuses, in bay order; "" shows no badge."""
    counts = rows(db, "SELECT COUNT(picking.id) AS n FROM bay LEFT JOIN picking ON picking.bay_code = bay.code"
                      " AND picking.delivery_date = ? AND picking.status IN " + statuses +
                      " GROUP BY bay.id ORDER BY bay.id", request.get("delivery_date", ""))
    return {"bay_count": [str(r["n"]) if r["n"] else "" for r in counts]}


def documents(db, statuses, where, *args, quantity="original_quantity"):
    return rows(db, "SELECT picking.*, customer.code AS customer_code, customer.name AS customer_name,"
                    " (SELECT COUNT(*) FROM picking_item WHERE header_id = picking.id) AS item_count,"
                    " (SELECT COALESCE(SUM(" + quantity + "), 0) FROM picking_item WHERE header_id = picking.id) AS quantity"
                    " FROM picking JOIN customer ON customer.id = picking.customer_id"
                    " WHERE picking.status IN " + statuses + " AND " + where + " ORDER BY customer.code, picking.doc_no", *args)


def bay_list(db, request, statuses, quantity):
    """A bay's documents of the date, grouped by customer."""
    groups = {}
    for doc in documents(db, statuses, "picking.bay_code = ? AND picking.delivery_date = ?",
                         request.get("bay_code", ""), request.get("delivery_date", ""), quantity=quantity):
        group = groups.setdefault(doc["customer_code"], {"customer_code": doc["customer_code"],
                                  "customer_name": doc["customer_name"], "doc_count": 0, "quantity_count": 0, "items": []})
        group["doc_count"] += 1
        group["quantity_count"] += doc["quantity"]
        group["items"].append(text({"doc_id": doc["id"], "doc_no": doc["doc_no"], "doc_remark": doc["remark"],
                                    "doc_internal_remark": doc["internal_remark"], "doc_item_count": doc["item_count"],
                                    "doc_quantity_count": doc["quantity"], "doc_status": doc["status"]}))
    return {"picking_list": [{**text(g), "items": g["items"]} for g in groups.values()]}


def document_check(key, found, message, refusal):
    """The scanned document's header, or the refusal when no document matched."""
    if not found:
        return {key: {"status": "NO", "message": refusal}}
    doc = found[0]
    return {key: text({"status": "YES", "message": message % doc["doc_no"], "doc_customer_name": doc["customer_name"],
                       "doc_id": doc["id"], "doc_no": doc["doc_no"], "doc_remark": doc["remark"],
                       "doc_internal_remark": doc["internal_remark"], "doc_status": doc["status"],
                       "doc_delivery_date": doc["delivery_date"]})}


def document_items(db, request, header_columns, item_columns):
    header_id = request.get("header_id", "")
    header = rows(db, "SELECT " + header_columns + " FROM picking WHERE id = ?", header_id)
    items = rows(db, "SELECT " + ITEM_COLUMNS + ", " + item_columns + " FROM picking_item"
                     " JOIN item ON item.id = picking_item.item_id WHERE header_id = ? ORDER BY seq, picking_item.id",
                 header_id)
    return {"picking_header": text(header[0]), "picking_item_list": [text(r) for r in items]}


def tag_or_order(db, kind, header_id, data):
    """The TAG and SEQUENCE updates of both the picking and the checking document."""
    ids = [str(i) for i in data.get("item_ids", [])]
    if kind == "TAG":
        for item_id in ids:
            db.execute("UPDATE picking_item SET tag = ? WHERE id = ? AND header_id = ?", (data.get("tag", ""), item_id, header_id))
        tagged = rows(db, "SELECT id AS item_id, tag AS picking_tag FROM picking_item WHERE header_id = ?", header_id)
        return {"data_response": {"status": "YES", "message": "", "tag_items": [text(r) for r in tagged if str(r["item_id"]) in ids]}}
    for seq, item_id in enumerate(ids, 1):
        db.execute("UPDATE picking_item SET seq = ? WHERE id = ? AND header_id = ?", (seq, item_id, header_id))
    return {"data_response": {"status": "YES", "message": ""}}


@endpoint(WAREHOUSE + "list_picking_bay.php")
def list_picking_bay(db, request, user):
    return {"bay_list": [text(r) for r in rows(db, "SELECT id, code, name FROM bay ORDER BY id")]}


@endpoint(WAREHOUSE + "list_picking_bay_count.php")
def list_picking_bay_count(db, request, user):
    return bay_counts(db, request, TO_PICK)


@endpoint(WAREHOUSE + "check_picking.php")
def check_picking(db, request, user):
    """The code scanned is the document number."""
    code = request.get("qr_code", "")
    return document_check("picking_check", documents(db, TO_PICK, "picking.doc_no = ?", code),
                          "Picking document %s", "No picking document to pick for code " + code)


@endpoint(WAREHOUSE + "list_picking.php")
def list_picking(db, request, user):
    return bay_list(db, request, TO_PICK, "original_quantity")


@endpoint(WAREHOUSE + "list_picking_item.php")
def list_picking_item(db, request, user):
    return document_items(db, request, "total_box, box_code", "status AS item_status, additional_note")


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
    if kind in ("TAG", "SEQUENCE"):
        return tag_or_order(db, kind, header_id, data)
    if kind == "HEADER":
        db.execute("UPDATE picking SET status = 'PICKED', plastic_tag = ?, total_box = ?, box_code = ? WHERE id = ?",
                   (data.get("plastic_tag", ""), data.get("total_box", ""), data.get("box_code", ""), header_id))
        return {"data_response": {"status": "YES", "message": "Picking " + doc[0]["doc_no"] + " completed"}}
    return {"data_response": {"status": "NO", "message": "Unknown update type " + kind}}


@endpoint(WAREHOUSE + "list_checking_bay_count.php")
def list_checking_bay_count(db, request, user):
    return bay_counts(db, request, TO_CHECK)


@endpoint(WAREHOUSE + "check_checking.php")
def check_checking(db, request, user):
    """The code scanned is the plastic tag the document was completed with."""
    code = request.get("qr_code", "")
    return document_check("checking_check", documents(db, TO_CHECK, "picking.plastic_tag = ?", code),
                          "%s found", "No picked document has the tag " + code)


@endpoint(WAREHOUSE + "list_checking.php")
def list_checking(db, request, user):
    return bay_list(db, request, TO_CHECK, "quantity")


@endpoint(WAREHOUSE + "list_checking_item.php")
def list_checking_item(db, request, user):
    return document_items(db, request, "total_box, box_code, plastic_tag",
                          "status AS item_status, wrong_picked AS item_wrong_picked,"
                          " wrong_picked_remark AS item_wrong_picked_remark, additional_note")


@endpoint(WAREHOUSE + "update_checking.php")
def update_checking(db, request, user):
    kind, header_id, data = request.get("type", ""), request.get("header_id", ""), request.get("upload_data", {})
    if kind == "HEADER":
        db.execute("UPDATE picking SET status = 'CHECKED', plastic_tag = ?, total_box = ?, box_code = ? WHERE id = ?",
                   (data.get("plastic_tag", ""), data.get("total_box", ""), data.get("box_code", ""), header_id))
        doc_no = rows(db, "SELECT doc_no FROM picking WHERE id = ?", header_id)[0]["doc_no"]
        return {"data_response": {"status": "YES", "message": doc_no + " is ready for billing"}}
    if kind in ("TAG", "SEQUENCE"):
        return tag_or_order(db, kind, header_id, data)
    if kind in ("CHECKED", "WRONG_PICK"):
        item_id = data.get("item_id", "")
        if kind == "WRONG_PICK":
            # The picked quantity becomes the checker's corrected one; the item counts as checked.
            db.execute("UPDATE picking_item SET quantity = ?, wrong_picked = 'YES', wrong_picked_remark = ?"
                       " WHERE id = ? AND header_id = ?",
                       (data.get("correct_quantity", ""), data.get("wrong_picked_remark", ""), item_id, header_id))
        db.execute("UPDATE picking_item SET status = 'CHECKED' WHERE id = ? AND header_id = ?", (item_id, header_id))
        db.execute("UPDATE picking SET status = 'CHECKING' WHERE id = ? AND status = 'PICKED'", (header_id,))
        item = rows(db, "SELECT status AS picking_status, quantity AS picked_quantity FROM picking_item"
                        " WHERE id = ? AND header_id = ?", item_id, header_id)[0]
        return {"data_response": text({"status": "YES", "message": "", **item})}
    return {"data_response": {"status": "NO", "message": "Unknown update type " + kind}}


# ---- Checking History, Picking History and the document history dialog

def history(db, request, statuses, filters):
    """Finished documents of the given statuses, each filter applied when sent, grouped by customer."""
    where, args = ["picking.status IN (%s)" % ", ".join("?" * len(statuses))], list(statuses)
    for key, column in filters:
        if request.get(key, ""):
            where.append(column + " = ?")
            args.append(request[key])
    docs = rows(db, "SELECT picking.id AS doc_id, picking.doc_no, picking.remark AS doc_remark,"
                    " picking.delivery_date AS doc_delivery_date, COUNT(picking_item.id) AS doc_item_count,"
                    " picking.status AS doc_status, TOTAL(picking_item.quantity) AS quantity,"
                    " CAST(picking.total_box AS INTEGER) AS total_box, customer.code AS customer_code,"
                    " customer.name AS customer_name"
                    " FROM picking JOIN customer ON customer.id = picking.customer_id"
                    " LEFT JOIN picking_item ON picking_item.header_id = picking.id"
                    " WHERE " + " AND ".join(where) +
                    " GROUP BY picking.id ORDER BY customer.code, picking.doc_no", *args)
    groups = {}
    for doc in docs:
        group = groups.setdefault(doc["customer_code"], {"total_box": 0, "customer_code": doc["customer_code"],
                                  "customer_name": doc["customer_name"], "doc_count": 0, "quantity_count": 0,
                                  "items": []})
        group["total_box"] += doc["total_box"]
        group["doc_count"] += 1
        group["quantity_count"] += int(doc["quantity"])
        group["items"].append(text({key: doc[key] for key in ("doc_id", "doc_no", "doc_remark", "doc_delivery_date",
                                                               "doc_item_count", "doc_status")}))
    for group in groups.values():
        for key in ("total_box", "doc_count", "quantity_count"):
            group[key] = str(group[key])
    return {"picking_list": list(groups.values())}


HISTORY_FILTERS = [("delivery_date", "picking.delivery_date"), ("warehouse_code", "picking.warehouse_code"),
                   ("bay_code", "picking.bay_code"), ("customer_id", "picking.customer_id")]


@endpoint(WAREHOUSE + "list_checking_history.php")
def list_checking_history(db, request, user):
    return history(db, request, ["CHECKED"], HISTORY_FILTERS)


@endpoint(WAREHOUSE + "list_picking_history.php")
def list_picking_history(db, request, user):
    return history(db, request, ["PICKED", "CHECKING", "CHECKED"],
                   HISTORY_FILTERS + [("box_code", "picking.box_code"), ("document_no", "picking.doc_no")])


@endpoint(WAREHOUSE + "list_item_history.php")
def list_item_history(db, request, user):
    # The item's picking status: a checked item has been picked.
    return document_items(db, request, "total_box, box_code", "CASE status WHEN 'CHECKED' THEN 'PICKED' ELSE status END AS item_status")


# ---- Stock Out and Stock Transfer entry, with the inventory picker

@endpoint(WAREHOUSE + "inventory.php")
def inventory(db, request, user):
    """The vendor's items with stock in the warehouse: their batches there and their units (base unit first)."""
    warehouse = request.get("warehouse_code", "")
    items = rows(db, "SELECT DISTINCT item.id, item.code, item.name, item.scan_code, item.base_uom FROM item"
                     " JOIN vendor ON vendor.id = item.vendor_id JOIN stock ON stock.item_id = item.id"
                     " WHERE vendor.code = ? AND stock.warehouse_code = ? AND stock.quantity > 0 ORDER BY item.code",
                 request.get("vendor_code", ""), warehouse)
    return {"inventory": [dict(text(item),
        stock_balance=[text(r) for r in rows(db, "SELECT batch, unit_cost, quantity FROM stock WHERE item_id = ?"
                                                 " AND warehouse_code = ? AND quantity > 0 ORDER BY batch", item["id"], warehouse)],
        uoms=[text(r) for r in rows(db, "SELECT code, rate FROM uom WHERE item_id = ? ORDER BY rowid", item["id"])])
        for item in items]}


def insert(db, table, values, **given):
    """Inserts a row whose columns not given are taken from the values of the same name ("" when missing)."""
    columns = [c["name"] for c in rows(db, "SELECT name FROM pragma_table_info(?) WHERE name != 'id'", table)]
    row = [given[c] if c in given else values.get(c, "") for c in columns]
    return db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, ", ".join(columns), ", ".join("?" * len(columns))),
                      row).lastrowid


def store_document(db, user, kind, document, destination=None):
    """Stores an upload as a document with its lines and moves each line's quantity (in base units) out of
    the source warehouse's batch, and into the destination's for a transfer; refuses it whole when a batch
    has less than that."""
    header = insert(db, kind, document, user_id=user["id"])
    source = document.get("warehouse_code", "")
    for line in document.get("items", []):
        quantity = float(line.get("quantity") or 0)
        found = rows(db, "SELECT stock.* FROM stock JOIN item ON item.id = stock.item_id WHERE stock.warehouse_code = ?"
                         " AND item.code = ? AND stock.batch = ?", source, line.get("stock_code", ""), line.get("batch", ""))
        if not found or found[0]["quantity"] < quantity:
            db.rollback()
            return {"status": "NO", "message": "Not enough stock of %s batch %s in %s" % (
                line.get("stock_code", ""), line.get("batch", ""), source)}
        db.execute("UPDATE stock SET quantity = quantity - ? WHERE id = ?", (quantity, found[0]["id"]))
        if destination:
            moved = db.execute("UPDATE stock SET quantity = quantity + ? WHERE warehouse_code = ? AND item_id = ?"
                               " AND batch = ?", (quantity, destination, found[0]["item_id"], found[0]["batch"]))
            if moved.rowcount == 0:
                db.execute("INSERT INTO stock (warehouse_code, item_id, batch, unit_cost, quantity) VALUES (?, ?, ?, ?, ?)",
                           (destination, found[0]["item_id"], found[0]["batch"], found[0]["unit_cost"], quantity))
        insert(db, kind + "_item", line, header_id=header)
    return {"status": "YES", "message": "Document %d stored" % header}


@endpoint(WAREHOUSE + "upload_stockout.php")
def upload_stockout(db, request, user):
    return {"data_response": store_document(db, user, "stock_out", request.get("upload_data", {}))}


@endpoint(WAREHOUSE + "upload_stocktransfer.php")
def upload_stocktransfer(db, request, user):
    document = request.get("upload_data", {})
    return {"data_response": store_document(db, user, "stock_transfer", document, document.get("warehouse_to_code", ""))}


# ---- good receive, location update, view stock balance

@endpoint(WAREHOUSE + "list_po.php")
def list_po(db, request, user):
    """A vendor's purchase orders (vendor_code holds the vendor's id) with their lines."""
    po_list = []
    for po in rows(db, "SELECT id, document_no FROM po WHERE vendor_id = ? ORDER BY document_no",
                   request.get("vendor_code", "")):
        items = rows(db, "SELECT po_item.id, item.code AS stock_code, item.name AS stock_name, po_item.batch,"
                         " po_item.uom, po_item.quantity, po_item.received_quantity"
                         " FROM po_item JOIN item ON item.id = po_item.item_id WHERE po_item.po_id = ? ORDER BY po_item.id",
                     po["id"])
        po_list.append({**text(po), "items": [text(i) for i in items]})
    return {"po_list": po_list}


@endpoint(WAREHOUSE + "update_po.php")
def update_po(db, request, user):
    """Confirms a purchase order: stores each line's received quantity."""
    if not rows(db, "SELECT id FROM po WHERE id = ?", request.get("header_id", "")):
        return {"data_response": {"status": "NO", "message": "No such purchase order"}}
    for line in request.get("items", []):
        db.execute("UPDATE po_item SET received_quantity = ? WHERE id = ? AND po_id = ?",
                   (line.get("received_quantity", ""), line.get("id", ""), request["header_id"]))
    return {"data_response": {"status": "YES", "message": "Purchase order confirmed"}}


def stock_search(request):
    """The warehouse and the search text (code, name or scan code) of a stock search, as SQL parameters."""
    args = "%" + request.get("args", "") + "%"
    return request.get("warehouse_code", ""), args, args, args


@endpoint(WAREHOUSE + "list_stock_racking.php")
def list_stock_racking(db, request, user):
    found = rows(db, "SELECT stock_rack.id, item.code AS stock_code, item.name AS stock_name, item.scan_code,"
                     " stock_rack.warehouse_code, stock_rack.rack_code FROM stock_rack JOIN item ON item.id = stock_rack.item_id"
                     " WHERE stock_rack.warehouse_code = ? AND (item.code LIKE ? OR item.name LIKE ? OR item.scan_code LIKE ?)"
                     " ORDER BY item.code, stock_rack.rack_code", *stock_search(request))
    return {"stock_list": [text(r) for r in found]}


@endpoint(WAREHOUSE + "update_stock_racking.php")
def update_stock_racking(db, request, user):
    """Moves a stock-rack row (of its own warehouse) to the scanned rack."""
    moved = db.execute("UPDATE stock_rack SET rack_code = ? WHERE id = ? AND warehouse_code = ?",
                       (request.get("rack_code", ""), request.get("stock_rack_id", ""),
                        request.get("warehouse_code", ""))).rowcount
    if not moved:
        return {"data_response": {"status": "NO", "message": "No such stock rack"}}
    return {"data_response": {"status": "YES", "message": "Rack updated"}}


@endpoint(WAREHOUSE + "list_stock_balance.php")
def list_stock_balance(db, request, user):
    """One row per item in the warehouse (its id is the item's) with the quantity of all its batches."""
    found = rows(db, "SELECT item.id, item.code AS stock_code, item.name AS stock_name, item.scan_code, item.base_uom,"
                     " stock.warehouse_code, SUM(stock.quantity) AS total_quantity FROM stock JOIN item ON item.id = stock.item_id"
                     " WHERE stock.warehouse_code = ? AND (item.code LIKE ? OR item.name LIKE ? OR item.scan_code LIKE ?)"
                     " GROUP BY item.id ORDER BY item.code", *stock_search(request))
    return {"stock_list": [text(r) for r in found]}


@endpoint(WAREHOUSE + "stock_balance_detail.php")
def stock_balance_detail(db, request, user):
    """One item's balance in a warehouse, batch by batch."""
    warehouse, item_id = request.get("warehouse_code", ""), request.get("stock_id", "")
    found = rows(db, "SELECT item.code AS stock_code, item.name AS stock_name, item.scan_code, item.base_uom,"
                     " COALESCE(SUM(stock.quantity), 0) AS total_quantity"
                     " FROM item LEFT JOIN stock ON stock.item_id = item.id AND stock.warehouse_code = ?"
                     " WHERE item.id = ? GROUP BY item.id", warehouse, item_id)
    if not found:
        return {"stock_detail": {}}
    batches = rows(db, "SELECT batch, unit_cost, quantity FROM stock WHERE warehouse_code = ? AND item_id = ?"
                       " ORDER BY batch", warehouse, item_id)
    return {"stock_detail": {**text(found[0]), "items": [text(b) for b in batches]}}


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
