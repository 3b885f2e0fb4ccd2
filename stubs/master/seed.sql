-- Stands in for the shop master's data: one shop (shop_id 1) with its areas, tables, staff, menu,
-- printers, configs and licence data. Loaded fresh by stubs/master/start after schema.sql and master.sql.
-- Staff (number / plain password): 1001 / 123456 张经理, supervisor, all LK3_FT_* rights;
-- 1002 / 123456 李小二, waiter; 1003 / 888888 王收银, cashier, not allowed on a handheld.
-- modified is left 0 here: the server stamps every such row with a change mark when it starts.

INSERT INTO shop (id, name, address, phone) VALUES (1, '德拉小馆', '人民路 88 号', '020-88886666');

INSERT INTO area (id, shop_id, name, sort) VALUES
    ('A01', 1, '大厅', 1),
    ('A02', 1, '包间', 2),
    ('A03', 1, '外卖', 3);

-- T21 is the takeaway table; T06 is locked
INSERT INTO room_table (id, shop_id, area_id, name, min_heads, max_heads, types, status, sort) VALUES
    ('T01', 1, 'A01', 'A1', 1, 4, 0, 0, 1),
    ('T02', 1, 'A01', 'A2', 1, 4, 0, 0, 2),
    ('T03', 1, 'A01', 'A3', 2, 6, 0, 0, 3),
    ('T04', 1, 'A01', 'A4', 2, 6, 0, 0, 4),
    ('T05', 1, 'A01', 'A5', 4, 8, 0, 0, 5),
    ('T06', 1, 'A01', 'A6', 4, 8, 0, 1, 6),
    ('T11', 1, 'A02', '牡丹厅', 6, 12, 0, 0, 1),
    ('T12', 1, 'A02', '玫瑰厅', 8, 16, 0, 0, 2),
    ('T21', 1, 'A03', '外卖', 1, 99, 1, 0, 1);

INSERT INTO room_table_locked (id, shop_id, room_table_id, staff_id, lock_time, remark) VALUES
    ('L01', 1, 'T06', 'S1001', UNIX_TIMESTAMP(), '维修');

-- md5('123456') = e10adc3949ba59abbe56e057f20f883e, md5('888888') = 21218cca77804d2ba1922c33e0151105
-- Number 0 is the shop's owner, who holds every right; the others hold those staff_right gives.
INSERT INTO staff (id, shop_id, number, name, password, mobile, allow_mobile) VALUES
    ('S0000', 1, '0', '店长', 'e10adc3949ba59abbe56e057f20f883e', '13800000000', 1),
    ('S1001', 1, '1001', '张经理', 'e10adc3949ba59abbe56e057f20f883e', '13800000001', 1),
    ('S1002', 1, '1002', '李小二', 'e10adc3949ba59abbe56e057f20f883e', '13800000002', 1),
    ('S1003', 1, '1003', '王收银', '21218cca77804d2ba1922c33e0151105', '13800000003', 0);

INSERT INTO staff_right (id, shop_id, staff_id, right_id) VALUES
    ('R01', 1, 'S1001', 'LK3_FT_MERGE_TABLE'),
    ('R02', 1, 'S1001', 'LK3_FT_TURN_TABLE'),
    ('R03', 1, 'S1001', 'LK3_FT_SPLIT_TABLE'),
    ('R04', 1, 'S1001', 'LK3_FT_URGING'),
    ('R05', 1, 'S1001', 'LK3_FT_REFUND');

INSERT INTO category (id, shop_id, name, types, sort) VALUES
    ('C01', 1, '热菜', 10, 1),
    ('C02', 1, '凉菜', 10, 2),
    ('C03', 1, '主食', 10, 3),
    ('C04', 1, '酒水', 10, 4),
    ('C05', 1, '套餐', 30, 5);

INSERT INTO goods (id, shop_id, category_id, name, code, mnemonic, types, unit, sort) VALUES
    ('G001', 1, 'C01', '宫保鸡丁', '1001', 'GBJD', 10, '份', 1),
    ('G002', 1, 'C01', '水煮鱼', '1002', 'SZY', 10, '份', 2),
    ('G003', 1, 'C01', '麻婆豆腐', '1003', 'MPDF', 10, '份', 3),
    ('G004', 1, 'C02', '拍黄瓜', '2001', 'PHG', 10, '份', 1),
    ('G005', 1, 'C02', '口水鸡', '2002', 'KSJ', 10, '份', 2),
    ('G006', 1, 'C03', '米饭', '3001', 'MF', 10, '碗', 1),
    ('G007', 1, 'C04', '酸梅汤', '4001', 'SMT', 10, '杯', 1),
    ('G008', 1, 'C04', '啤酒', '4002', 'PJ', 10, '瓶', 2),
    ('G009', 1, 'C05', '商务套餐', '5001', 'SWTC', 30, '套', 1);

-- G002 has two SKUs; K006 is sold out (sku_soldout); K008 and K009 trace their stock (sku_stock)
INSERT INTO sku (id, shop_id, goods_id, spec_id, spec_name, spec_type, code, mnemonic, price, cost, trace_stock, stop_sale, sort) VALUES
    ('K001', 1, 'G001', 'SP02', '份', 1, '1001', 'GBJD', 38.00, 12.00, 0, 0, 1),
    ('K002', 1, 'G002', 'SP01', '大份', 1, '100201', 'SZYD', 88.00, 30.00, 0, 0, 1),
    ('K003', 1, 'G002', 'SP01', '小份', 0, '100202', 'SZYX', 58.00, 20.00, 0, 0, 2),
    ('K004', 1, 'G003', 'SP01', '份', 1, '1003', 'MPDF', 22.00, 6.00, 0, 0, 1),
    ('K005', 1, 'G004', '', '份', 1, '2001', 'PHG', 12.00, 3.00, 0, 0, 1),
    ('K006', 1, 'G005', 'SP01', '份', 1, '2002', 'KSJ', 28.00, 10.00, 0, 0, 1),
    ('K007', 1, 'G006', '', '碗', 1, '3001', 'MF', 2.00, 0.50, 0, 0, 1),
    ('K008', 1, 'G007', '', '杯', 1, '4001', 'SMT', 8.00, 2.00, 1, 0, 1),
    ('K009', 1, 'G008', '', '瓶', 1, '4002', 'PJ', 10.00, 4.00, 1, 0, 1),
    ('K010', 1, 'G009', '', '套', 1, '5001', 'SWTC', 68.00, 25.00, 0, 0, 1);

INSERT INTO spec (id, shop_id, name) VALUES
    ('SP01', 1, '辣度'),
    ('SP02', 1, '辣度加料');

INSERT INTO option_group (id, shop_id, name, choice_type, sort) VALUES
    ('OG1', 1, '辣度', 1, 1),
    ('OG2', 1, '加料', 0, 2);

INSERT INTO goods_option (id, shop_id, option_group_id, name, price, sort) VALUES
    ('O01', 1, 'OG1', '不辣', 0, 1),
    ('O02', 1, 'OG1', '微辣', 0, 2),
    ('O03', 1, 'OG1', '特辣', 0, 3),
    ('O04', 1, 'OG2', '加蛋', 3.00, 1),
    ('O05', 1, 'OG2', '加饭', 2.00, 2);

-- SO06 (加蛋 with 宫保鸡丁) traces its stock in spec_option_stock
INSERT INTO spec_option (id, shop_id, spec_id, option_id, price, is_default, sort) VALUES
    ('SO01', 1, 'SP01', 'O01', 0, 0, 1),
    ('SO02', 1, 'SP01', 'O02', 0, 1, 2),
    ('SO03', 1, 'SP01', 'O03', 0, 0, 3),
    ('SO04', 1, 'SP02', 'O01', 0, 1, 1),
    ('SO05', 1, 'SP02', 'O02', 0, 0, 2),
    ('SO06', 1, 'SP02', 'O04', 3.00, 0, 3),
    ('SO07', 1, 'SP02', 'O05', 2.00, 0, 4);

INSERT INTO spec_option_stock (id, shop_id, spec_option_id, stock) VALUES
    ('SOS1', 1, 'SO06', 30);

-- 商务套餐: pick 1 main dish (水煮鱼大份 costs 20 more), plus a fixed rice and drink
INSERT INTO combo_section (id, shop_id, goods_id, name, choose_count, sort) VALUES
    ('CS1', 1, 'G009', '主菜', 1, 1),
    ('CS2', 1, 'G009', '主食', 0, 2),
    ('CS3', 1, 'G009', '饮品', 0, 3);

INSERT INTO combo_item (id, shop_id, section_id, goods_id, sku_id, counts, surcharge_price, is_default, sort) VALUES
    ('CI1', 1, 'CS1', 'G001', 'K001', 1, 0, 1, 1),
    ('CI2', 1, 'CS1', 'G003', 'K004', 1, 0, 0, 2),
    ('CI3', 1, 'CS1', 'G002', 'K002', 1, 20.00, 0, 3),
    ('CI4', 1, 'CS2', 'G006', 'K007', 2, 0, 1, 1),
    ('CI5', 1, 'CS3', 'G007', 'K008', 1, 0, 1, 1);

INSERT INTO sku_stock (id, shop_id, sku_id, stock) VALUES
    ('SS1', 1, 'K008', 20),
    ('SS2', 1, 'K009', 48);

-- K006 sold out today; K003 has 5 left today
INSERT INTO sku_soldout (id, shop_id, sku_id, soldout_countdown, sold_time) VALUES
    ('SD1', 1, 'K006', 0, UNIX_TIMESTAMP()),
    ('SD2', 1, 'K003', 5, UNIX_TIMESTAMP());

INSERT INTO tag_group (id, shop_id, name, types, target_type, sort) VALUES
    ('TG1', 1, '客人类型', 1, 2, 1),
    ('TG2', 1, '口味偏好', 0, 2, 2),
    ('TG3', 1, '接待人', 2, 2, 3),
    ('TG4', 1, '预算', 3, 2, 4),
    ('TG5', 1, '生日', 4, 2, 5);

INSERT INTO tag (id, shop_id, tag_group_id, value_text) VALUES
    ('TAG01', 1, 'TG1', '散客'),
    ('TAG02', 1, 'TG1', '会员'),
    ('TAG03', 1, 'TG1', '商务宴请'),
    ('TAG04', 1, 'TG2', '清淡'),
    ('TAG05', 1, 'TG2', '重辣'),
    ('TAG06', 1, 'TG2', '不吃香菜');

-- PO01 is the handheld's owner (its own printer is '内置打印机@PO01'); PO02 a voice box announcing PC03
INSERT INTO pos_owner (id, shop_id, posid, name) VALUES
    ('PO01', 1, 'POS-0001', '点菜宝'),
    ('PO02', 1, 'BOX-0001', '语音盒');

INSERT INTO pos_owner_config (id, shop_id, pos_owner_id, cfg_key, cfg_value) VALUES
    ('POC1', 1, 'PO02', 'voice_devices', 'PC03');

INSERT INTO printer_config (id, shop_id, device_name, title, device_type, types, model, address, paper, cmds, areas, templates, cut_mode, beep, bottom_margin) VALUES
    ('PC01', 1, '内置打印机@PO01', '本机打印机', 'THERMAL_PRINTER', 1, 'LKL', '', 58, 'ack,takeout_ack', '', '{"TPL11":1}', 0, 0, 2),
    ('PC02', 1, '厨房打印机', '厨房打印机', 'THERMAL_PRINTER', 1, 'GP-80', '192.168.1.201:9100', 80, 'ack,takeout_ack', '大厅,包间', '{"TPL13":1,"TPL17":1,"TPL15":1,"TPL31":1,"TPL32":1,"TPL34":1}', 2, 1, 3),
    ('PC03', 1, '出品屏', '出品屏', 'THERMAL_PRINTER', 2, 'KDS', '192.168.1.202:9100', 80, 'ack', '', '{"TPL17":1}', 0, 0, 0);

INSERT INTO goods_printer (id, shop_id, goods_id, printer_name, area_name) VALUES
    ('GP01', 1, 'G001', '厨房打印机', ''),
    ('GP02', 1, 'G002', '厨房打印机', ''),
    ('GP03', 1, 'G003', '厨房打印机', ''),
    ('GP04', 1, 'G005', '厨房打印机', ''),
    ('GP05', 1, 'G009', '厨房打印机', ''),
    ('GP06', 1, 'G002', '出品屏', '');

INSERT INTO reason (id, shop_id, types, content, sort) VALUES
    ('RS01', 1, 0, '客人取消', 1),
    ('RS02', 1, 0, '菜品售罄', 2),
    ('RS03', 1, 1, '上错菜', 1),
    ('RS04', 1, 1, '客人不要了', 2),
    ('RS05', 1, 1, '菜品质量问题', 3),
    ('RS06', 1, 6, '少辣', 1),
    ('RS07', 1, 6, '不要香菜', 2),
    ('RS08', 1, 6, '打包', 3);

INSERT INTO payment_method (id, shop_id, name, types, sort) VALUES
    ('PM01', 1, '银行卡', 1, 1),
    ('PM02', 1, '微信', 2, 2),
    ('PM03', 1, '支付宝', 3, 3),
    ('PM04', 1, '会员卡', 4, 4);

-- slot: times and switches ("0" = on); the board's device list under 'device_list2@B0001'
INSERT INTO shop_config (id, shop_id, namespace, cfg_key, cfg_value) VALUES
    ('CF01', 1, 'slot', 'dawn', '06:00'),
    ('CF02', 1, 'slot', 'morning', '09:00'),
    ('CF03', 1, 'slot', 'noon', '11:00'),
    ('CF04', 1, 'slot', 'afternoon', '14:00'),
    ('CF05', 1, 'slot', 'evening', '17:00'),
    ('CF06', 1, 'slot', 'night', '21:00'),
    ('CF07', 1, 'slot', 'dawn_switch', '1'),
    ('CF08', 1, 'slot', 'morning_switch', '0'),
    ('CF09', 1, 'slot', 'noon_switch', '0'),
    ('CF10', 1, 'slot', 'afternoon_switch', '0'),
    ('CF11', 1, 'slot', 'evening_switch', '0'),
    ('CF12', 1, 'slot', 'night_switch', '0'),
    ('CF20', 1, 'cashier_config', 'order_flow', '13'),
    ('CF21', 1, 'cashier_config', 'ack_at_once', '0'),
    ('CF22', 1, 'cashier_config', 'collect_money_at_once', '1'),
    ('CF23', 1, 'cashier_config', 'allow_exchange_table', '1'),
    ('CF24', 1, 'cashier_config', 'print_serve_on_call', '1'),
    ('CF25', 1, 'cashier_config', 'set_scale', '0'),
    ('CF26', 1, 'cashier_config', 'order_combined_dishes', '1'),
    ('CF27', 1, 'cashier_config', 'input_heads', '1'),
    ('CF30', 1, 'sku_config', 'sold_resume_time', '04:00'),
    ('CF40', 1, 'device_list2@B0001', '内置打印机', 'THERMAL_PRINTER'),
    ('CF41', 1, 'device_list2@B0001', '厨房打印机', 'THERMAL_PRINTER');

-- print templates: keys of printer_config.templates
INSERT INTO print_template (id, shop_id, name, types, title, paper_width, send_mode, content) VALUES ('TPL11', 1, 'ack', 11, '下单确认单', 80, 0, '{"labelHeightInMM":"0","labelWidthInMM":"0","paperWidth":"80","rows":[{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{shop.name}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{title}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"桌台:{order.room_table}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"人数:{order.heads}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"单号:{order.order_num}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"{order.print_device}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"下单:{order.order_time}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{order_item.name}{order_item.serve_on_call}{order_item.return_food}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"x{order_item.counts}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":3,"value":"{order_item.price}","widthFactor":1,"heightFactor":1,"offset":80,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"  {order_item.option} {order_item.remark}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"合计:{order.total}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":2,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"备注:{order.remark}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":2,"subType":4,"lineSpace":0,"value":"{order.qr_code}","fields":[]}]}');
INSERT INTO print_template (id, shop_id, name, types, title, paper_width, send_mode, content) VALUES ('TPL13', 1, 'not ack', 13, '点菜单', 80, 0, '{"labelHeightInMM":"0","labelWidthInMM":"0","paperWidth":"80","rows":[{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{shop.name}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{title}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"桌台:{order.room_table}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"人数:{order.heads}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"单号:{order.order_num}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"{order.print_device}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"下单:{order.order_time}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{order_item.name}{order_item.serve_on_call}{order_item.return_food}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"x{order_item.counts}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":3,"value":"{order_item.price}","widthFactor":1,"heightFactor":1,"offset":80,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"  {order_item.option} {order_item.remark}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"合计:{order.total}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":2,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"备注:{order.remark}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":2,"subType":4,"lineSpace":0,"value":"{order.qr_code}","fields":[]}]}');
INSERT INTO print_template (id, shop_id, name, types, title, paper_width, send_mode, content) VALUES ('TPL15', 1, 'stage', 15, '传菜单', 80, 0, '{"labelHeightInMM":"0","labelWidthInMM":"0","paperWidth":"80","rows":[{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{shop.name}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{title}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"桌台:{order.room_table}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"人数:{order.heads}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"单号:{order.order_num}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"{order.print_device}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"下单:{order.order_time}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{order_item.name}{order_item.serve_on_call}{order_item.return_food}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"x{order_item.counts}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":3,"value":"{order_item.price}","widthFactor":1,"heightFactor":1,"offset":80,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"  {order_item.option} {order_item.remark}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]}]}');
INSERT INTO print_template (id, shop_id, name, types, title, paper_width, send_mode, content) VALUES ('TPL17', 1, 'kitchen', 17, '厨房单', 80, 0, '{"labelHeightInMM":"0","labelWidthInMM":"0","paperWidth":"80","rows":[{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{shop.name}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{title}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"桌台:{order.room_table}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"人数:{order.heads}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"单号:{order.order_num}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"{order.print_device}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"下单:{order.order_time}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{order_item.name}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"x{order_item.counts}","widthFactor":2,"heightFactor":2,"offset":70,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"  {order_item.option} {order_item.remark} {order_item.serve_on_call}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{order_item.produce_order}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":2,"typeface":0,"wrapMode":0,"lineSpace":0}]}]}');
INSERT INTO print_template (id, shop_id, name, types, title, paper_width, send_mode, content) VALUES ('TPL31', 1, 'table change', 31, '转台单', 80, 0, '{"labelHeightInMM":"0","labelWidthInMM":"0","paperWidth":"80","rows":[{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{shop.name}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{title}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"原桌台:{order.old_room_table}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"新桌台:{order.room_table}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"单号:{order.order_num}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"时间:{order.print_time}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]}]}');
INSERT INTO print_template (id, shop_id, name, types, title, paper_width, send_mode, content) VALUES ('TPL32', 1, 'merge', 32, '并台单', 80, 0, '{"labelHeightInMM":"0","labelWidthInMM":"0","paperWidth":"80","rows":[{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{shop.name}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{title}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"原桌台:{order.old_room_table}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"新桌台:{order.room_table}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"单号:{order.order_num}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"时间:{order.print_time}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]}]}');
INSERT INTO print_template (id, shop_id, name, types, title, paper_width, send_mode, content) VALUES ('TPL34', 1, 'urge', 34, '催菜单', 80, 0, '{"labelHeightInMM":"0","labelWidthInMM":"0","paperWidth":"80","rows":[{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{shop.name}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{title}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"桌台:{order.room_table}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"人数:{order.heads}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"单号:{order.order_num}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"{order.print_device}","widthFactor":1,"heightFactor":1,"offset":60,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"下单:{order.order_time}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":1,"subType":0,"lineSpace":0,"value":"","fields":[]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{order_item.name}","widthFactor":2,"heightFactor":2,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0},{"index":2,"value":"x{order_item.counts}","widthFactor":2,"heightFactor":2,"offset":70,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"  {order_item.option} {order_item.remark} {order_item.serve_on_call}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":0,"typeface":0,"wrapMode":0,"lineSpace":0}]},{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{order_item.produce_order}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":2,"typeface":0,"wrapMode":0,"lineSpace":0}]}]}');

-- the master's own data (master.sql)
INSERT INTO master_counter (name, value) VALUES ('modified', 0), ('order_num', 10000);

INSERT INTO board_info (id, shop_id, name, serial, version) VALUES ('B0001', 1, '收银主机', 'MASTER-0001', '3.2.100');

INSERT INTO sys_module (module_id, name, pkg, version, sha1, type) VALUES
    ('LK3_APP_POS', '收银台', 'cn.dradeno.likeshop', '3.2.100', '0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c', '1'),
    ('LK3_APP_KDS', '厨显', 'cn.dradeno.likekds', '1.4.20', '1a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d', '1');

INSERT INTO sys_feature (id) VALUES
    ('LK3_FT_REFUND'), ('LK3_FT_MERGE_TABLE'), ('LK3_FT_TURN_TABLE'), ('LK3_FT_SPLIT_TABLE'), ('LK3_FT_URGING');

-- notices (cloud API, master.sql): the external order the cloud knows, and the session it holds
-- back when the shop confirms that order
INSERT INTO cloud_order_label (order_id, label) VALUES ('O-EXT-0001', 'OO-EXT-0001-2');

-- ---- printing ----
-- Which printer prints what (PrintManager): a printer's templates ({"<print_template id>": copies})
-- are the tickets an order prints on it; a template prints on a printer only when its paper_width is
-- the printer's paper. Urge (34) and table change/merge (31/32) slips need no listing: they go to the
-- printers that make the order's goods (goods_printer) and, for 31/32, to the handheld's own printer
-- (pos_owner_config 'printer').
--   内置打印机@PO01  58 mm, the handheld's own: the 58 mm ack receipt TPM11
--   厨房打印机        the board's, one ticket per dish (cut_mode 2): kitchen 17 and stage 15
--   出品屏            kitchen display (types 2), one ticket per order: kitchen 17
--   传菜口打印机      network, 大厅 and 包间 only, one ticket per order: the whole order 13
--   标签打印机        on the board's device list but not configured: prints nothing
INSERT INTO print_template (id, shop_id, name, types, title, paper_width, send_mode, content)
    SELECT 'TPM11', shop_id, 'ack 58', types, title, 58, send_mode,
           REPLACE(content, '"paperWidth":"80"', '"paperWidth":"58"')
    FROM print_template WHERE id = 'TPL11';

UPDATE printer_config SET templates = '{"TPM11":1}' WHERE id = 'PC01';
UPDATE printer_config SET templates = '{"TPL17":1,"TPL15":1}' WHERE id = 'PC02';

INSERT INTO printer_config (id, shop_id, device_name, title, device_type, types, model, address, paper, cmds, areas, templates, cut_mode, beep, bottom_margin) VALUES
    ('PC04', 1, '传菜口打印机', '传菜口打印机', 'THERMAL_PRINTER', 1, 'GP-80', '192.168.1.203:9100', 80, 'ack,takeout_ack', '大厅,包间', '{"TPL13":1}', 1, 1, 2);

INSERT INTO shop_config (id, shop_id, namespace, cfg_key, cfg_value) VALUES
    ('CF42', 1, 'device_list2@B0001', '标签打印机', 'LABEL_PRINTER');

INSERT INTO pos_owner_config (id, shop_id, pos_owner_id, cfg_key, cfg_value) VALUES
    ('POC2', 1, 'PO01', 'printer', '内置打印机@PO01');

-- menu: G010 is stopped (its only SKU K011 has stop_sale 1); G011 is the position fee (餐位费, no
-- category, so it shows under 其他), charged per guest on a new order; G012 is a breakfast dish kept
-- off the menu from noon on, every day; 推荐 groups goods of the other categories
INSERT INTO goods (id, shop_id, category_id, name, code, mnemonic, types, unit, sort) VALUES
    ('G010', 1, 'C01', '清蒸鲈鱼', '1004', 'QZLY', 10, '条', 4),
    ('G011', 1, '', '餐位费', '9001', 'CWF', 10, '位', 1),
    ('G012', 1, 'C03', '皮蛋瘦肉粥', '3002', 'PDSRZ', 10, '碗', 2);

INSERT INTO sku (id, shop_id, goods_id, spec_id, spec_name, spec_type, code, mnemonic, price, cost, trace_stock, stop_sale, sort) VALUES
    ('K011', 1, 'G010', '', '条', 1, '1004', 'QZLY', 98.00, 40.00, 0, 1, 1),
    ('K012', 1, 'G011', '', '位', 1, '9001', 'CWF', 2.00, 0, 0, 0, 1),
    ('K013', 1, 'G012', '', '碗', 1, '3002', 'PDSRZ', 6.00, 1.50, 0, 0, 1);

INSERT INTO goods_group (id, shop_id, name, goods_ids, sort) VALUES
    ('GG1', 1, '推荐', 'G002,G001,G009', 1);

INSERT INTO position_fee (id, shop_id, sku_id, counts) VALUES
    ('PF1', 1, 'K012', 1);

INSERT INTO slot_hidden (id, shop_id, slot_id, target_id, weekdays) VALUES
    ('SH1', 1, 30, 'G012', '1234567'),
    ('SH2', 1, 40, 'G012', '1234567'),
    ('SH3', 1, 50, 'G012', '1234567'),
    ('SH4', 1, 60, 'G012', '1234567');

INSERT INTO shop_config (id, shop_id, namespace, cfg_key, cfg_value) VALUES
    ('CF50', 1, 'cashier_config', 'position_fee_method', '0');

-- ---- order detail ----
-- The kitchen's dishes (热菜, 凉菜) are goods of type 20: the order screen holds them on a call-up
-- confirm and limits them by today's sold-out countdown (K003); goods of type 10 (drinks, rice,
-- the position fee) are not held and are limited by their traced stock (K008, K009).
UPDATE goods SET types = 20 WHERE id IN ('G001', 'G002', 'G003', 'G004', 'G005');

-- ---- the bill ----
-- The cash screen prints the bill on the handheld's own 58 mm printer with the template of type 12;
-- the bill's print data carries no title, so it has no {title} row.
INSERT INTO print_template (id, shop_id, name, types, title, paper_width, send_mode, content)
    SELECT 'TPL12', shop_id, 'bill', 12, '结账单', 58, send_mode,
           REPLACE(content, '{"type":0,"subType":0,"lineSpace":0,"value":"","fields":[{"index":1,"value":"{title}","widthFactor":1,"heightFactor":1,"offset":0,"alignment":1,"typeface":0,"wrapMode":0,"lineSpace":0}]},', '')
    FROM print_template WHERE id = 'TPM11';
