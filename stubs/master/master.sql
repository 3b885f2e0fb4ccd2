-- Stands in for the shop master's own bookkeeping, which the app never sees: the schema log served
-- by schema.sync, the counters, login tokens, this board and the licence/profile data. MariaDB only.

-- filled by the server at start from schema.sql, one row per statement
CREATE TABLE like_schema (
    id INTEGER PRIMARY KEY,
    `sql` TEXT NOT NULL,
    tbl VARCHAR(64) NOT NULL,
    created INTEGER NOT NULL
);

-- 'modified': the last change mark given out; 'order_num': the last order number given out
CREATE TABLE master_counter (
    name VARCHAR(32) PRIMARY KEY,
    value BIGINT NOT NULL
);

-- the tokens handed out by staff.login; device: the token (device serial) the app sent
CREATE TABLE staff_token (
    token VARCHAR(64) PRIMARY KEY,
    staff_id VARCHAR(32) NOT NULL,
    shop_id INTEGER NOT NULL,
    device VARCHAR(64) NOT NULL DEFAULT '',
    created INTEGER NOT NULL
);

-- this master's board; id is the key of its device list in shop_config ('device_list2@<id>')
CREATE TABLE board_info (
    id VARCHAR(32) PRIMARY KEY,
    shop_id INTEGER NOT NULL,
    name VARCHAR(64) NOT NULL DEFAULT '',
    serial VARCHAR(64) NOT NULL DEFAULT '',
    version VARCHAR(32) NOT NULL DEFAULT ''
);

-- the modules of the shop's licence, listed by sys.modules
CREATE TABLE sys_module (
    module_id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(64) NOT NULL DEFAULT '',
    pkg VARCHAR(128) NOT NULL DEFAULT '',
    version VARCHAR(32) NOT NULL DEFAULT '',
    sha1 VARCHAR(40) NOT NULL DEFAULT '',
    type VARCHAR(8) NOT NULL DEFAULT ''
);

-- the features of the site profile, listed by sys.profile
CREATE TABLE sys_feature (
    id VARCHAR(64) PRIMARY KEY
);

-- the cloud API (HTTP, CloudStandIn): each order notice notify.ApiRequest posted, as received;
-- kind is the last part of its path (order_status, order_confirm ...), data the notice JSON
CREATE TABLE cloud_notice (
    id INTEGER PRIMARY KEY AUTO_INCREMENT,
    kind VARCHAR(32) NOT NULL,
    open_id VARCHAR(64) NOT NULL DEFAULT '',
    shop_id INTEGER NOT NULL DEFAULT 0,
    order_id VARCHAR(64) NOT NULL,
    ext_order_num VARCHAR(64),
    staff_id VARCHAR(32) NOT NULL,
    client_id VARCHAR(64) NOT NULL DEFAULT '',
    data TEXT NOT NULL,
    created INTEGER NOT NULL
);

-- the cloud's labels per external order: the sessions it holds back when the shop confirms the
-- order, answered to order_confirm as data.favorites[].label
CREATE TABLE cloud_order_label (
    order_id VARCHAR(64) NOT NULL,
    label VARCHAR(64) NOT NULL,
    PRIMARY KEY (order_id, label)
);

-- log upload entries handed out by /log/upload_entry; stored: the kept file once the body came
CREATE TABLE log_upload (
    id VARCHAR(16) PRIMARY KEY,
    token VARCHAR(64) NOT NULL,
    name VARCHAR(128) NOT NULL,
    staff_token VARCHAR(64) NOT NULL,
    created INTEGER NOT NULL,
    stored VARCHAR(255),
    size INTEGER
);
