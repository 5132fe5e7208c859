INSERT INTO addresses (_id, id_str, street, zip, city, latitude, longitude) VALUES (1, 'a1', 'Main Street 1', '1000', 'Town', 55.0, 12.0);
INSERT INTO addresses (_id, id_str, street, zip, city, latitude, longitude) VALUES (2, 'a2', 'Harbour Road 7', '2000', 'Port', 55.1, 12.1);
INSERT INTO orders (bookref, url, name, date, address_id) VALUES ('B1', NULL, 'Airport run', 1800000000, 1);
INSERT INTO orders (bookref, url, name, date, address_id) VALUES ('B2', NULL, 'Fresh order', 1800003600, 2);
INSERT INTO orders (bookref, url, name, date, address_id) VALUES ('B3', NULL, 'Old trip', 1790000000, 1);
INSERT INTO statuses (bookref, date, type, message, data1, data2, data3, order_id) VALUES ('B3', 1790003600, '8', '', 'T9', '250', '12.0', 3);
