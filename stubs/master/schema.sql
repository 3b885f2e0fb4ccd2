-- Stands in for the shop master's database schema: every table the app reads or writes, in types
-- that both MariaDB and SQLite take. The server serves these statements through schema.sync.
-- Ids are strings except shop.id; deleted = 1 is a soft delete; modified is the master's change mark.

CREATE TABLE shop (
    id INTEGER PRIMARY KEY,
    name VARCHAR(64) DEFAULT '',
    address VARCHAR(255) DEFAULT '',
    phone VARCHAR(32) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- namespace 'slot', 'cashier_config', 'sku_config', ... and 'device_list2@<board id>' (the board's
-- devices: cfg_key = printer name, cfg_value = THERMAL_PRINTER or LABEL_PRINTER)
CREATE TABLE shop_config (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    namespace VARCHAR(64) NOT NULL DEFAULT '',
    cfg_key VARCHAR(64) NOT NULL DEFAULT '',
    cfg_value VARCHAR(1024) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE area (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(64) DEFAULT '',
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- types: 0 dine-in, 1 takeaway; status: 0 free to use, 1 locked (see room_table_locked)
CREATE TABLE room_table (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    area_id VARCHAR(32) DEFAULT '',
    name VARCHAR(64) DEFAULT '',
    min_heads INTEGER NOT NULL DEFAULT 0,
    max_heads INTEGER NOT NULL DEFAULT 0,
    types INTEGER NOT NULL DEFAULT 0,
    status INTEGER NOT NULL DEFAULT 0,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- one row with deleted = 0 per locked table
CREATE TABLE room_table_locked (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    room_table_id VARCHAR(32) DEFAULT '',
    staff_id VARCHAR(32) DEFAULT '',
    lock_time INTEGER NOT NULL DEFAULT 0,
    remark VARCHAR(255) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- password: md5 hex of the plain password; allow_mobile: 1 may log in on a handheld
CREATE TABLE staff (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    number VARCHAR(32) NOT NULL DEFAULT '',
    name VARCHAR(64) DEFAULT '',
    password VARCHAR(64) DEFAULT '',
    mobile VARCHAR(32) DEFAULT '',
    allow_mobile INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- right_id: LK3_FT_MERGE_TABLE, LK3_FT_TURN_TABLE, LK3_FT_SPLIT_TABLE, LK3_FT_URGING, LK3_FT_REFUND ...
CREATE TABLE staff_right (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    staff_id VARCHAR(32) DEFAULT '',
    right_id VARCHAR(64) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- types: 10 goods, 30 combos
CREATE TABLE category (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(64) DEFAULT '',
    types INTEGER NOT NULL DEFAULT 10,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- types: 10 goods, 20 weighed goods, 30 combo
CREATE TABLE goods (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    category_id VARCHAR(32) DEFAULT '',
    name VARCHAR(64) DEFAULT '',
    code VARCHAR(32) DEFAULT '',
    mnemonic VARCHAR(32) DEFAULT '',
    types INTEGER NOT NULL DEFAULT 10,
    unit VARCHAR(16) DEFAULT '',
    description VARCHAR(255) DEFAULT '',
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- one sellable unit of a goods; spec_id: the option set (spec) offered with it; spec_type 1: the
-- main sku of its goods; trace_stock 1: stock kept in sku_stock; stop_sale 1: not sold now
CREATE TABLE sku (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    goods_id VARCHAR(32) DEFAULT '',
    spec_id VARCHAR(32) DEFAULT '',
    spec_name VARCHAR(64) DEFAULT '',
    spec_type INTEGER NOT NULL DEFAULT 1,
    code VARCHAR(32) DEFAULT '',
    mnemonic VARCHAR(32) DEFAULT '',
    price DECIMAL(12,2) NOT NULL DEFAULT 0,
    cost DECIMAL(12,2) NOT NULL DEFAULT 0,
    trace_stock INTEGER NOT NULL DEFAULT 0,
    stop_sale INTEGER NOT NULL DEFAULT 0,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

CREATE VIEW v_product AS
    SELECT s.id AS sku_id, s.goods_id AS goods_id, s.shop_id AS shop_id, g.category_id AS category_id,
           g.name AS goods_name, g.types AS goods_type, g.unit AS unit, s.spec_id AS spec_id,
           s.spec_name AS spec_name, s.spec_type AS spec_type, s.code AS code, s.mnemonic AS mnemonic,
           s.price AS price, s.cost AS cost, s.trace_stock AS trace_stock, s.stop_sale AS stop_sale,
           s.sort AS sort,
           CASE WHEN s.deleted = 1 OR g.deleted = 1 THEN 1 ELSE 0 END AS deleted
    FROM sku s JOIN goods g ON g.id = s.goods_id;

-- an option set offered with a sku, e.g. 辣度
CREATE TABLE spec (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(64) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- choice_type: 1 pick one, 0 pick any
CREATE TABLE option_group (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(64) DEFAULT '',
    choice_type INTEGER NOT NULL DEFAULT 1,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE goods_option (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    option_group_id VARCHAR(32) DEFAULT '',
    name VARCHAR(64) DEFAULT '',
    price DECIMAL(12,2) NOT NULL DEFAULT 0,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- option_id: goods_option.id; is_default 1: chosen unless changed
CREATE TABLE spec_option (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    spec_id VARCHAR(32) DEFAULT '',
    option_id VARCHAR(32) DEFAULT '',
    price DECIMAL(12,2) NOT NULL DEFAULT 0,
    is_default INTEGER NOT NULL DEFAULT 0,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE spec_option_stock (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    spec_option_id VARCHAR(32) DEFAULT '',
    stock DOUBLE NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- a section of a combo goods; choose_count: 0 every item is fixed, n pick n of the items
CREATE TABLE combo_section (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    goods_id VARCHAR(32) DEFAULT '',
    name VARCHAR(64) DEFAULT '',
    choose_count INTEGER NOT NULL DEFAULT 0,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- counts: units of the sku per combo; surcharge_price: added to the combo price when chosen
CREATE TABLE combo_item (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    section_id VARCHAR(32) DEFAULT '',
    goods_id VARCHAR(32) DEFAULT '',
    sku_id VARCHAR(32) DEFAULT '',
    counts INTEGER NOT NULL DEFAULT 1,
    surcharge_price DECIMAL(12,2) NOT NULL DEFAULT 0,
    is_default INTEGER NOT NULL DEFAULT 0,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- traced stock of a sku (sku.trace_stock = 1)
CREATE TABLE sku_stock (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    sku_id VARCHAR(32) DEFAULT '',
    stock DOUBLE NOT NULL DEFAULT 0,
    remark VARCHAR(255) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- sell-out countdown of a sku: how many may still be sold, 0 = sold out; sold_time (epoch seconds):
-- when it was set, a row set before the current business day began no longer counts
CREATE TABLE sku_soldout (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    sku_id VARCHAR(32) DEFAULT '',
    soldout_countdown DOUBLE NOT NULL DEFAULT 0,
    sold_time INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- a menu group shown ahead of the categories (e.g. 推荐): goods_ids lists the goods ids it shows,
-- comma separated, in order
CREATE TABLE goods_group (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(64) DEFAULT '',
    goods_ids VARCHAR(1024) DEFAULT '',
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- position fee: a sku added to a table's new order, counts units of it (per guest when
-- shop_config cashier_config position_fee_method is 0, once per order when 1)
CREATE TABLE position_fee (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    sku_id VARCHAR(32) DEFAULT '',
    counts DOUBLE NOT NULL DEFAULT 1,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- a category or goods (target_id) kept off the menu in a time slot (slot_id 10 dawn, 20 morning,
-- 30 noon, 40 afternoon, 50 evening, 60 night) on the weekdays listed (1 Monday ... 7 Sunday)
CREATE TABLE slot_hidden (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    slot_id INTEGER NOT NULL DEFAULT 0,
    target_id VARCHAR(32) DEFAULT '',
    weekdays VARCHAR(16) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- types: 0 pick any, 1 pick one, 2 text, 3 number, 4 date (yyyyMMdd); target_type 2: orders
CREATE TABLE tag_group (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(64) DEFAULT '',
    types INTEGER NOT NULL DEFAULT 0,
    target_type INTEGER NOT NULL DEFAULT 2,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE tag (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    tag_group_id VARCHAR(32) DEFAULT '',
    value_text VARCHAR(255) DEFAULT '',
    value_number DOUBLE,
    value_date VARCHAR(32),
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- target_type 2: target_id is an orders.id
CREATE TABLE tagging (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    tag_id VARCHAR(32) DEFAULT '',
    target_id VARCHAR(32) DEFAULT '',
    target_type INTEGER NOT NULL DEFAULT 2,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- device_name: the printer's name ('内置打印机@<pos_owner id>' for a handheld's own printer);
-- device_type THERMAL_PRINTER or LABEL_PRINTER; types 1 printer, 2 kitchen device announced by voice
-- boxes; paper: 58/80 (mm) or a label preset 30-70; cmds: the jobs it takes (ack, takeout_ack ...);
-- areas: area names it serves, '' all; templates: JSON {"<print_template id>": copies};
-- cut_mode: 0/1 whole order, 2 per item, 3 per unit
CREATE TABLE printer_config (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    device_name VARCHAR(64) DEFAULT '',
    title VARCHAR(64) DEFAULT '',
    device_type VARCHAR(32) DEFAULT 'THERMAL_PRINTER',
    types INTEGER NOT NULL DEFAULT 1,
    model VARCHAR(64) DEFAULT '',
    address VARCHAR(64) DEFAULT '',
    paper INTEGER NOT NULL DEFAULT 80,
    cmds VARCHAR(255) DEFAULT '',
    areas VARCHAR(255) DEFAULT '',
    templates VARCHAR(1024) DEFAULT '',
    cut_mode INTEGER NOT NULL DEFAULT 0,
    beep INTEGER NOT NULL DEFAULT 0,
    bottom_margin INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- which printer makes a goods; area_name '' for every area
CREATE TABLE goods_printer (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    goods_id VARCHAR(32) DEFAULT '',
    printer_name VARCHAR(64) DEFAULT '',
    area_name VARCHAR(64) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- types: 11 ack, 13 not ack, 15 stage, 17 kitchen, 21-23, 31 table change, 32 merge, 34 urge;
-- content: the template JSON {labelHeightInMM, labelWidthInMM, paperWidth, rows[...]}
CREATE TABLE print_template (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(64) DEFAULT '',
    types INTEGER NOT NULL DEFAULT 0,
    title VARCHAR(64) DEFAULT '',
    paper_width INTEGER NOT NULL DEFAULT 80,
    send_mode INTEGER NOT NULL DEFAULT 0,
    content TEXT,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- types: 0 refusing an order, 1 returning a dish, 6 order remarks
CREATE TABLE reason (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    types INTEGER NOT NULL DEFAULT 0,
    content VARCHAR(255) DEFAULT '',
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE payment_method (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(64) DEFAULT '',
    types INTEGER NOT NULL DEFAULT 0,
    sort INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- the shop's POS devices; posid 'BOX...' are voice boxes
CREATE TABLE pos_owner (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    posid VARCHAR(64) DEFAULT '',
    name VARCHAR(64) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- cfg_value of a voice box lists the printer_config ids it announces
CREATE TABLE pos_owner_config (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    pos_owner_id VARCHAR(32) DEFAULT '',
    cfg_key VARCHAR(64) DEFAULT '',
    cfg_value VARCHAR(1024) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- order_type: 10 booking, 11 dine-in, 12 external; order_src 11 this app; status 10 open, 99 invalid;
-- times in epoch seconds; order_date yyyyMMdd
CREATE TABLE orders (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    order_num VARCHAR(32) DEFAULT '',
    ext_order_num VARCHAR(64) DEFAULT '',
    order_type INTEGER NOT NULL DEFAULT 11,
    order_src INTEGER NOT NULL DEFAULT 0,
    order_sub_src VARCHAR(64) DEFAULT '',
    client_id VARCHAR(64) DEFAULT '',
    heads INTEGER NOT NULL DEFAULT 0,
    create_time INTEGER NOT NULL DEFAULT 0,
    order_date INTEGER NOT NULL DEFAULT 0,
    service_time_slot INTEGER NOT NULL DEFAULT 0,
    book_time INTEGER NOT NULL DEFAULT 0,
    close_time INTEGER NOT NULL DEFAULT 0,
    cust_name VARCHAR(64) DEFAULT '',
    mobile VARCHAR(32) DEFAULT '',
    member_id VARCHAR(32) DEFAULT '',
    remark VARCHAR(255) DEFAULT '',
    status INTEGER NOT NULL DEFAULT 10,
    total DECIMAL(12,2) NOT NULL DEFAULT 0,
    amount DECIMAL(12,2) NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- one round of dishes of an order; status 20 placed, 30 acked, 31 refused, 90 payment
CREATE TABLE one_order (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    order_id VARCHAR(32) DEFAULT '',
    order_src INTEGER NOT NULL DEFAULT 0,
    order_sub_src VARCHAR(64) DEFAULT '',
    client_id VARCHAR(64) DEFAULT '',
    create_time INTEGER NOT NULL DEFAULT 0,
    total DECIMAL(12,2) NOT NULL DEFAULT 0,
    receivable DECIMAL(12,2) NOT NULL DEFAULT 0,
    payment_method_id VARCHAR(32) DEFAULT '',
    status INTEGER NOT NULL DEFAULT 20,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- types: 10/20 goods, 30 combo, 41 combo section item, 42 option, 96 gift mark, 1 separator;
-- item_id: sku id; serve_on_call 1: held; division_id: the stall that makes it; data: JSON {"printer_name"}
CREATE TABLE order_item (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    one_order_id VARCHAR(32) DEFAULT '',
    parent_id VARCHAR(32) DEFAULT '',
    core_item_id VARCHAR(32) DEFAULT '',
    types INTEGER NOT NULL DEFAULT 10,
    item_id VARCHAR(32) DEFAULT '',
    item_name VARCHAR(128) DEFAULT '',
    category_name VARCHAR(64) DEFAULT '',
    code VARCHAR(64) DEFAULT '',
    counts DOUBLE NOT NULL DEFAULT 0,
    price DECIMAL(12,2) NOT NULL DEFAULT 0,
    display_price DECIMAL(12,2) NOT NULL DEFAULT 0,
    final_price DECIMAL(12,2) NOT NULL DEFAULT 0,
    surcharge_price DECIMAL(12,2) NOT NULL DEFAULT 0,
    cost DECIMAL(12,2) NOT NULL DEFAULT 0,
    unit INTEGER NOT NULL DEFAULT 1,
    serve_on_call INTEGER NOT NULL DEFAULT 0,
    group_seq INTEGER NOT NULL DEFAULT 0,
    division_id VARCHAR(32) DEFAULT '',
    remark VARCHAR(255) DEFAULT '',
    data TEXT,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- the tables an order sits at; position_id: room_table.id; sequences: the part number when shared
CREATE TABLE order_position (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    orders_id VARCHAR(32) DEFAULT '',
    position_id VARCHAR(32) DEFAULT '',
    position_name VARCHAR(64) DEFAULT '',
    sequences INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- type: 11 opened a table, 21 placed, 22 acked, 23 refused, 35 returned ...; object_id: orders or one_order id
CREATE TABLE staff_performance (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    type INTEGER NOT NULL DEFAULT 0,
    object_id VARCHAR(32) DEFAULT '',
    staff_id VARCHAR(32) DEFAULT '',
    staff_num VARCHAR(32) DEFAULT '',
    staff_name VARCHAR(64) DEFAULT '',
    op_time INTEGER NOT NULL DEFAULT 0,
    reason VARCHAR(255) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- voice announcements for the voice boxes; obj_id_type 3: obj_id is an order_item id
CREATE TABLE voice_play_queue (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    pos_owner_id VARCHAR(32) DEFAULT '',
    type INTEGER NOT NULL DEFAULT 0,
    filter_type INTEGER NOT NULL DEFAULT 0,
    obj_id VARCHAR(32) DEFAULT '',
    obj_id_type INTEGER NOT NULL DEFAULT 0,
    create_time INTEGER NOT NULL DEFAULT 0,
    voice_msg VARCHAR(255) DEFAULT '',
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);

-- a staff urging the kitchen about an order line (written only)
CREATE TABLE order_item_urging (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL DEFAULT 0,
    type INTEGER NOT NULL DEFAULT 0,
    order_item_id VARCHAR(32) DEFAULT '',
    staff_id VARCHAR(32) DEFAULT '',
    create_time INTEGER NOT NULL DEFAULT 0,
    deleted INTEGER NOT NULL DEFAULT 0,
    modified INTEGER NOT NULL DEFAULT 0
);
