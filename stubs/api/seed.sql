-- Seed data of the stand-in API server (stubs/api/server.py): the schema and a little sample data for
-- every screen of the warehouse app. Dates are relative to the day the server starts (the app's date
-- fields default to tomorrow, Return Verification's to today). Sign in as company PRI, user "picker",
-- password "picker123".

CREATE TABLE company (code TEXT PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE users (id INTEGER PRIMARY KEY, company TEXT NOT NULL, username TEXT NOT NULL, password TEXT NOT NULL,
    full_name TEXT NOT NULL, email TEXT NOT NULL, contact TEXT NOT NULL DEFAULT '', branch TEXT NOT NULL DEFAULT '',
    warehouse TEXT NOT NULL DEFAULT '', zone TEXT NOT NULL DEFAULT '', image TEXT NOT NULL DEFAULT '',
    token TEXT NOT NULL DEFAULT '', picker_allow_zero TEXT NOT NULL DEFAULT 'NO');
CREATE TABLE reason (name TEXT NOT NULL);
CREATE TABLE vendor (id INTEGER PRIMARY KEY, code TEXT NOT NULL, name TEXT NOT NULL, address TEXT NOT NULL);
CREATE TABLE customer (id INTEGER PRIMARY KEY, code TEXT NOT NULL, name TEXT NOT NULL, address TEXT NOT NULL);
CREATE TABLE posting_category (code TEXT PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE warehouse (code TEXT PRIMARY KEY, name TEXT NOT NULL);

-- Picking: PENDING -> PICKING (an item picked) -> PICKED (completed with its plastic tag)
-- -> CHECKING (an item checked) -> CHECKED (ready for billing).
CREATE TABLE bay (id INTEGER PRIMARY KEY, code TEXT NOT NULL, name TEXT NOT NULL);
CREATE TABLE picking (id INTEGER PRIMARY KEY, doc_no TEXT NOT NULL, bay_code TEXT NOT NULL,
    customer_id INTEGER NOT NULL REFERENCES customer(id), warehouse_code TEXT NOT NULL, delivery_date TEXT NOT NULL,
    remark TEXT NOT NULL DEFAULT '', internal_remark TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT 'PENDING',
    total_box TEXT NOT NULL DEFAULT '', box_code TEXT NOT NULL DEFAULT '', plastic_tag TEXT NOT NULL DEFAULT '');
CREATE TABLE picking_item (id INTEGER PRIMARY KEY, header_id INTEGER NOT NULL REFERENCES picking(id),
    seq INTEGER NOT NULL, item_id INTEGER NOT NULL REFERENCES item(id), batch TEXT NOT NULL, uom TEXT NOT NULL,
    original_quantity INTEGER NOT NULL, quantity INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL DEFAULT 'PENDING',
    rack TEXT NOT NULL DEFAULT '', tag TEXT NOT NULL DEFAULT '', discount_applied TEXT NOT NULL DEFAULT 'NO',
    wrong_picked TEXT NOT NULL DEFAULT 'NO', wrong_picked_remark TEXT NOT NULL DEFAULT '',
    additional_note TEXT NOT NULL DEFAULT '');

-- Stock: products, their units (rate = base units per unit), batches per warehouse and racks.
CREATE TABLE item (id INTEGER PRIMARY KEY, code TEXT NOT NULL, name TEXT NOT NULL, scan_code TEXT NOT NULL,
    base_uom TEXT NOT NULL, vendor_id INTEGER NOT NULL REFERENCES vendor(id));
CREATE TABLE uom (item_id INTEGER NOT NULL REFERENCES item(id), code TEXT NOT NULL, rate TEXT NOT NULL);
CREATE TABLE stock (id INTEGER PRIMARY KEY, warehouse_code TEXT NOT NULL, item_id INTEGER NOT NULL REFERENCES item(id),
    batch TEXT NOT NULL, unit_cost TEXT NOT NULL, quantity REAL NOT NULL);
CREATE TABLE stock_rack (id INTEGER PRIMARY KEY, warehouse_code TEXT NOT NULL, item_id INTEGER NOT NULL REFERENCES item(id),
    rack_code TEXT NOT NULL);

INSERT INTO company VALUES ('PRI', 'Priretor Trading'), ('PRN', 'Priretor North');
INSERT INTO users (id, company, username, password, full_name, email, contact, branch, warehouse, zone) VALUES
    (1, 'PRI', 'picker', 'picker123', 'Aisha Rahman', 'aisha@priretor.test', '012-3456789', 'HQ', 'WH1', 'A'),
    (2, 'PRI', 'checker', 'checker123', 'Daniel Lim', 'daniel@priretor.test', '012-9876543', 'HQ', 'WH1', 'B');
INSERT INTO reason VALUES ('Damaged'), ('Expired'), ('Wrong item');
INSERT INTO vendor VALUES (1, 'V001', 'Fresh Farms Supply', '12 Jalan Kebun, Shah Alam'),
    (2, 'V002', 'Golden Grain Mills', '8 Lorong Padi, Klang');
INSERT INTO customer VALUES (1, 'C001', 'Mega Mart Ampang', '1 Jalan Ampang, Kuala Lumpur'),
    (2, 'C002', 'Kedai Runcit Aminah', '22 Jalan Pasar, Petaling Jaya');
INSERT INTO posting_category VALUES ('DMG', 'Damaged goods'), ('SMP', 'Samples');
INSERT INTO warehouse VALUES ('WH1', 'Main Warehouse'), ('WH2', 'Overflow Warehouse');
INSERT INTO bay VALUES (1, 'BAY-A', 'A'), (2, 'BAY-B', 'B'), (3, 'BAY-C', 'C');

INSERT INTO item VALUES (1, 'FF-APL', 'Red Apples 1kg', '9551000000011', 'PCS', 1),
    (2, 'FF-ORG', 'Navel Oranges 1kg', '9551000000028', 'PCS', 1),
    (3, 'GG-RCE', 'Jasmine Rice 5kg', '9551000000035', 'PCS', 2),
    (4, 'GG-FLR', 'Wheat Flour 1kg', '9551000000042', 'PCS', 2);
INSERT INTO uom VALUES (1, 'PCS', '1'), (1, 'CTN', '12'), (2, 'PCS', '1'), (2, 'CTN', '10'),
    (3, 'PCS', '1'), (3, 'BAG', '4'), (4, 'PCS', '1'), (4, 'CTN', '20');
INSERT INTO stock VALUES (1, 'WH1', 1, '2027-03-31', '4.50', 120), (2, 'WH1', 1, '2027-05-31', '4.80', 60),
    (3, 'WH1', 2, '2027-02-28', '5.20', 80), (4, 'WH1', 3, '2027-12-31', '21.00', 40),
    (5, 'WH1', 4, '2027-10-31', '3.10', 200), (6, 'WH2', 1, '2027-04-30', '4.60', 36),
    (7, 'WH2', 3, '2027-11-30', '20.50', 16);
INSERT INTO stock_rack VALUES (1, 'WH1', 1, 'R-01-01'), (2, 'WH1', 2, 'R-01-02'), (3, 'WH1', 3, 'R-02-01'),
    (4, 'WH1', 4, 'R-02-02'), (5, 'WH2', 1, 'R-10-01'), (6, 'WH2', 3, 'R-10-02');

-- Tomorrow: to pick in bays A and B; yesterday: finished documents for the histories.
INSERT INTO picking (id, doc_no, bay_code, customer_id, warehouse_code, delivery_date, remark, internal_remark, status) VALUES
    (1, 'DO-1001', 'BAY-A', 1, 'WH1', date('now', 'localtime', '+1 day'), 'Deliver before 10am', '', 'PENDING'),
    (2, 'DO-1002', 'BAY-A', 1, 'WH1', date('now', 'localtime', '+1 day'), '', 'Fragile', 'PENDING'),
    (3, 'DO-1003', 'BAY-A', 2, 'WH1', date('now', 'localtime', '+1 day'), '', '', 'PENDING'),
    (4, 'DO-1004', 'BAY-B', 2, 'WH1', date('now', 'localtime', '+1 day'), '', '', 'PENDING');
INSERT INTO picking (id, doc_no, bay_code, customer_id, warehouse_code, delivery_date, status, total_box, box_code, plastic_tag) VALUES
    (5, 'DO-1005', 'BAY-B', 1, 'WH1', date('now', 'localtime', '+1 day'), 'PICKED', '2', 'BX-05', 'PT-1005'),
    (6, 'DO-1006', 'BAY-B', 2, 'WH1', date('now', 'localtime', '+1 day'), 'PICKED', '1', 'BX-06', 'PT-1006'),
    (7, 'DO-0901', 'BAY-A', 1, 'WH1', date('now', 'localtime', '-1 day'), 'CHECKED', '3', 'BX-01', 'PT-0901'),
    (8, 'DO-0902', 'BAY-B', 2, 'WH2', date('now', 'localtime', '-1 day'), 'CHECKED', '1', 'BX-02', 'PT-0902'),
    (9, 'DO-0801', 'BAY-A', 2, 'WH1', date('now', 'localtime', '-2 day'), 'CHECKED', '2', 'BX-03', 'PT-0801');
INSERT INTO picking_item (header_id, seq, item_id, batch, uom, original_quantity, quantity, status, rack, discount_applied, additional_note) VALUES
    (1, 1, 1, '2027-03-31', 'PCS', 10, 0, 'PENDING', 'R-01-01', 'NO', ''),
    (1, 2, 2, '2027-02-28', 'PCS', 6, 0, 'PENDING', 'R-01-02', 'NO', 'Check for bruises'),
    (1, 3, 3, '2027-12-31', 'PCS', 2, 0, 'PENDING', 'R-02-01', 'YES', ''),
    (2, 1, 4, '2027-10-31', 'PCS', 12, 0, 'PENDING', 'R-02-02', 'NO', ''),
    (2, 2, 1, '2027-05-31', 'PCS', 4, 0, 'PENDING', 'R-01-01', 'NO', ''),
    (3, 1, 2, '2027-02-28', 'PCS', 8, 0, 'PENDING', 'R-01-02', 'NO', ''),
    (3, 2, 3, '2027-12-31', 'PCS', 1, 0, 'PENDING', 'R-02-01', 'NO', ''),
    (4, 1, 4, '2027-10-31', 'PCS', 5, 0, 'PENDING', 'R-02-02', 'NO', ''),
    (5, 1, 1, '2027-03-31', 'PCS', 6, 6, 'PICKED', 'R-01-01', 'NO', ''),
    (5, 2, 4, '2027-10-31', 'PCS', 3, 3, 'PICKED', 'R-02-02', 'NO', ''),
    (6, 1, 3, '2027-12-31', 'PCS', 2, 2, 'PICKED', 'R-02-01', 'NO', ''),
    (6, 2, 2, '2027-02-28', 'PCS', 4, 4, 'PICKED', 'R-01-02', 'NO', ''),
    (7, 1, 1, '2027-03-31', 'PCS', 12, 12, 'CHECKED', 'R-01-01', 'NO', ''),
    (7, 2, 3, '2027-12-31', 'PCS', 3, 3, 'CHECKED', 'R-02-01', 'NO', ''),
    (8, 1, 1, '2027-04-30', 'PCS', 6, 6, 'CHECKED', 'R-10-01', 'NO', ''),
    (9, 1, 2, '2027-02-28', 'PCS', 5, 5, 'CHECKED', 'R-01-02', 'NO', '');

-- Checking History and Picking History: yesterday, more finished documents (and one still being picked),
-- so that each filter (date, warehouse, bay, customer, box code, document number) changes the lists.
INSERT INTO picking (doc_no, bay_code, customer_id, warehouse_code, delivery_date, remark, status, total_box, box_code, plastic_tag) VALUES
    ('DO-0903', 'BAY-A', 2, 'WH2', date('now', 'localtime', '-1 day'), 'Leave at the back door', 'CHECKED', '4', 'BX-04', 'PT-0903'),
    ('DO-0904', 'BAY-B', 1, 'WH1', date('now', 'localtime', '-1 day'), '', 'CHECKING', '2', 'BX-07', 'PT-0904'),
    ('DO-0905', 'BAY-A', 1, 'WH1', date('now', 'localtime', '-1 day'), '', 'PICKING', '', '', '');
INSERT INTO picking_item (header_id, seq, item_id, batch, uom, original_quantity, quantity, status, rack, tag) VALUES
    ((SELECT id FROM picking WHERE doc_no = 'DO-0903'), 1, 3, '2027-11-30', 'PCS', 4, 4, 'CHECKED', 'R-10-02', 'A'),
    ((SELECT id FROM picking WHERE doc_no = 'DO-0903'), 2, 1, '2027-04-30', 'PCS', 6, 5, 'CHECKED', 'R-10-01', 'A'),
    ((SELECT id FROM picking WHERE doc_no = 'DO-0904'), 1, 4, date('now', 'localtime', '+1 day'), 'PCS', 8, 8, 'CHECKED', 'R-02-02', ''),
    ((SELECT id FROM picking WHERE doc_no = 'DO-0904'), 2, 2, date('now', 'localtime'), 'PCS', 3, 3, 'PICKED', 'R-01-02', ''),
    ((SELECT id FROM picking WHERE doc_no = 'DO-0905'), 1, 1, '2027-03-31', 'PCS', 5, 5, 'PICKED', 'R-01-01', ''),
    ((SELECT id FROM picking WHERE doc_no = 'DO-0905'), 2, 3, '2027-12-31', 'PCS', 1, 0, 'PENDING', 'R-02-01', '');

-- Stock Out and Stock Transfer entry: the uploaded documents, their columns named as the upload's keys, and
-- their lines, quantity in base units.
CREATE TABLE stock_out (id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL REFERENCES users(id),
    document_date TEXT NOT NULL, warehouse_code TEXT NOT NULL, vendor_code TEXT NOT NULL, vendor_name TEXT NOT NULL,
    vendor_address TEXT NOT NULL, customer_code TEXT NOT NULL, customer_name TEXT NOT NULL,
    customer_address TEXT NOT NULL, reference_no TEXT NOT NULL, remark TEXT NOT NULL, category_code TEXT NOT NULL,
    total_quantity TEXT NOT NULL, total_cost TEXT NOT NULL);
CREATE TABLE stock_out_item (id INTEGER PRIMARY KEY, header_id INTEGER NOT NULL REFERENCES stock_out(id),
    stock_code TEXT NOT NULL, stock_name TEXT NOT NULL, batch TEXT NOT NULL, uom TEXT NOT NULL,
    uom_conversion TEXT NOT NULL, quantity TEXT NOT NULL, unit_cost TEXT NOT NULL, total_cost TEXT NOT NULL);
CREATE TABLE stock_transfer (id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL REFERENCES users(id),
    document_date TEXT NOT NULL, warehouse_code TEXT NOT NULL, warehouse_to_code TEXT NOT NULL,
    vendor_code TEXT NOT NULL, vendor_name TEXT NOT NULL, vendor_address TEXT NOT NULL, reference_no TEXT NOT NULL,
    remark TEXT NOT NULL, category_code TEXT NOT NULL, total_quantity TEXT NOT NULL, total_cost TEXT NOT NULL);
CREATE TABLE stock_transfer_item (id INTEGER PRIMARY KEY, header_id INTEGER NOT NULL REFERENCES stock_transfer(id),
    stock_code TEXT NOT NULL, stock_name TEXT NOT NULL, batch TEXT NOT NULL, uom TEXT NOT NULL,
    uom_conversion TEXT NOT NULL, quantity TEXT NOT NULL, unit_cost TEXT NOT NULL, total_cost TEXT NOT NULL);

-- good receive: purchase orders of both vendors; a blank received quantity means not yet confirmed.
CREATE TABLE po (id INTEGER PRIMARY KEY, document_no TEXT NOT NULL, vendor_id INTEGER NOT NULL REFERENCES vendor(id));
CREATE TABLE po_item (id INTEGER PRIMARY KEY, po_id INTEGER NOT NULL REFERENCES po(id),
    item_id INTEGER NOT NULL REFERENCES item(id), batch TEXT NOT NULL, uom TEXT NOT NULL, quantity INTEGER NOT NULL,
    received_quantity TEXT NOT NULL DEFAULT '');
INSERT INTO po VALUES (1, 'PO-2001', 1), (2, 'PO-2002', 1), (3, 'PO-2101', 2);
INSERT INTO po_item (po_id, item_id, batch, uom, quantity) VALUES
    (1, 1, date('now', 'localtime', '+1 year'), 'CTN', 10),
    (1, 2, date('now', 'localtime', '-1 day'), 'CTN', 6),
    (2, 1, '', 'PCS', 24),
    (3, 3, date('now', 'localtime', '+2 year'), 'BAG', 5),
    (3, 4, date('now', 'localtime', '+1 year'), 'CTN', 8);

-- Confirm Picking For Billing: tomorrow, a document being checked in bay C (one item checked, one
-- with a discount applied), besides the picked DO-1005 and DO-1006 in bay B.
INSERT INTO picking (doc_no, bay_code, customer_id, warehouse_code, delivery_date, remark, internal_remark, status, total_box, box_code, plastic_tag) VALUES
    ('DO-1051', 'BAY-C', 1, 'WH1', date('now', 'localtime', '+1 day'), 'Call on arrival', 'Priority customer', 'CHECKING', '1', 'BX-51', 'PT-1051');
INSERT INTO picking_item (header_id, seq, item_id, batch, uom, original_quantity, quantity, status, rack, discount_applied, additional_note) VALUES
    ((SELECT id FROM picking WHERE doc_no = 'DO-1051'), 1, 2, '2027-02-28', 'PCS', 5, 5, 'CHECKED', 'R-01-02', 'NO', ''),
    ((SELECT id FROM picking WHERE doc_no = 'DO-1051'), 2, 3, '2027-12-31', 'PCS', 2, 2, 'PICKED', 'R-02-01', 'YES', 'Promotion price');

-- Return Verification: PENDING -> CHECKING (an item checked) -> VERIFIED (finished). Today: returns of both
-- customers (the screen's return date starts at today); yesterday: a finished one.
CREATE TABLE return_header (id INTEGER PRIMARY KEY, doc_no TEXT NOT NULL, customer_id INTEGER NOT NULL REFERENCES customer(id),
    return_date TEXT NOT NULL, remark TEXT NOT NULL DEFAULT '', internal_remark TEXT NOT NULL DEFAULT '',
    status TEXT NOT NULL DEFAULT 'PENDING');
CREATE TABLE return_item (id INTEGER PRIMARY KEY, header_id INTEGER NOT NULL REFERENCES return_header(id),
    seq INTEGER NOT NULL, item_id INTEGER NOT NULL REFERENCES item(id), batch TEXT NOT NULL, uom TEXT NOT NULL,
    quantity INTEGER NOT NULL, status TEXT NOT NULL DEFAULT 'PENDING', rack TEXT NOT NULL DEFAULT '',
    reason TEXT NOT NULL DEFAULT '');
INSERT INTO return_header (id, doc_no, customer_id, return_date, remark, internal_remark, status) VALUES
    (1, 'RT-3001', 1, date('now', 'localtime'), 'Collected by our driver', '', 'PENDING'),
    (2, 'RT-3002', 1, date('now', 'localtime'), '', 'Seal was broken', 'PENDING'),
    (3, 'RT-3003', 2, date('now', 'localtime'), '', '', 'PENDING'),
    (4, 'RT-2901', 2, date('now', 'localtime', '-1 day'), '', '', 'VERIFIED');
INSERT INTO return_item (header_id, seq, item_id, batch, uom, quantity, status, rack, reason) VALUES
    (1, 1, 1, '2027-03-31', 'PCS', 4, 'PENDING', 'R-01-01', ''),
    (1, 2, 2, '2027-02-28', 'PCS', 2, 'PENDING', 'R-01-02', 'Damaged'),
    (2, 1, 3, '2027-12-31', 'PCS', 1, 'PENDING', 'R-02-01', 'Damaged'),
    (3, 1, 4, '2027-10-31', 'PCS', 3, 'PENDING', 'R-02-02', 'Expired'),
    (4, 1, 1, '2027-04-30', 'PCS', 2, 'CHECKED', 'R-01-01', 'Wrong item');
