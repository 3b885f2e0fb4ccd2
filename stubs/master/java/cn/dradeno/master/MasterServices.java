// Part of the shop master stand-in: the RPC services the app calls on tcp://<master>:5570, answered
// from the master's MariaDB.
package cn.dradeno.master;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.db.codec.DbOperationTemplate;
import cn.dradeno.db.codec.NamedCount;
import cn.dradeno.db.codec.NamedCountTemplate;
import cn.dradeno.db.codec.RowValues;
import cn.dradeno.db.codec.RowValuesTemplate;
import cn.dradeno.like3phone.bean.BoardInfo;
import cn.dradeno.like3phone.bean.JobInfo;
import cn.dradeno.like3phone.bean.JobInfoTemplate;
import cn.dradeno.like3phone.bean.PrintDocument;
import cn.dradeno.like3phone.bean.PrintDocumentTemplate;
import cn.dradeno.like3phone.bean.PrintRecord;
import cn.dradeno.like3phone.bean.PrintRecordTemplate;
import cn.dradeno.like3phone.bean.SessionTemplate;
import cn.dradeno.like3phone.bean.TagBundleTemplate;
import cn.dradeno.like3phone.member.SyncMasterTime;
import cn.dradeno.like3phone.member.SyncMasterTimeTemplate;
import cn.dradeno.like3phone.member.SyncTableData;
import cn.dradeno.like3phone.member.object.DBProperties;
import cn.dradeno.like3phone.member.object.DBPropertiesTemplate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.msgpack.MessagePack;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;

final class MasterServices {

    /** errno of a request the stand-in cannot read (bad payload or method). */
    static final int BAD_REQUEST = 2;
    /** errno of a request that failed (SQL error, wrong login, missing data). */
    static final int FAILED = 1;
    /** errno of an unknown service. */
    static final int UNKNOWN_SERVICE = 404;

    /** The licence module of this app: never listed by sys.modules. */
    private static final String REFUSED_MODULE = "LK3_APP_POS_PLUS";

    private static final Pattern PAGE = Pattern.compile("--limit\\s+(\\d+)\\s+--offset\\s+(\\d+)");

    /** A request as the app sends it (Request2). */
    static final class Call {
        String id;
        String service;
        String method;
        byte[] payload;
        int shopId;
        String token;
    }

    /** A failure with its errno. */
    static final class Failure extends Exception {
        final int errno;

        Failure(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    /** Where the services publish on the PUB socket; a message carries the id of the request behind it. */
    interface Publisher {
        void publish(String topic, String id, byte[] data, String owner);
    }

    private final MasterSettings settings;
    private final MasterDb db;
    private final Publisher publisher;
    private final MessagePack msgpack = new MessagePack();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    MasterServices(MasterSettings settings, MasterDb db, Publisher publisher) {
        this.settings = settings;
        this.db = db;
        this.publisher = publisher;
    }

    /**
     * Returns the reply data (null for none) or throws a Failure carrying the errno.
     */
    byte[] handle(Call call) throws Failure {
        try {
            switch (call.service) {
                case "sys.ping":
                    return "pong".getBytes(StandardCharsets.UTF_8);
                case "db.mode":
                    return dbMode();
                case "staff.login":
                    return staffLogin(call);
                case "sys.modules":
                    return sysModules();
                case "sys.profile":
                    return sysProfile(call);
                case "schema.sync":
                    return schemaSync(call);
                case "sync.times2":
                    return syncTimes();
                case "sync.tables2":
                    return syncTables(call);
                case "db.exec":
                    return dbExec(call);
                case "db.query":
                    return pack(db.query(call.method), Templates.tList(new RowValuesTemplate()));
                case "order.numbers":
                    return orderNumbers(call);
                case "board.info":
                    return boardInfo(call);
                case "lan.print":
                    return lanPrint(call);
                case "sys.notify":
                    return sysNotify(call);
                default:
                    throw new Failure(UNKNOWN_SERVICE, "unknown service: " + call.service);
            }
        } catch (SQLException e) {
            throw new Failure(FAILED, e.toString());
        } catch (IOException | IllegalArgumentException e) {
            throw new Failure(BAD_REQUEST, e.toString());
        }
    }

    private byte[] dbMode() throws IOException {
        DBProperties props = new DBProperties();
        Fields.set(props, "mode", settings.dbMode());
        Fields.set(props, "user", settings.get("db.user"));
        Fields.set(props, "password", settings.get("db.password"));
        Fields.set(props, "database", settings.get("db.name"));
        return pack(props, new DBPropertiesTemplate());
    }

    /**
     * Payload PrintRecord [version, shopId, staff number, md5 hex of the password]. A match in staff
     * gets a new token and the HTTP base of the cloud API.
     */
    private byte[] staffLogin(Call call) throws IOException, SQLException, Failure {
        PrintRecord record = unpack(call.payload, new PrintRecordTemplate());
        int shopId = Fields.<Integer>get(record, "pageCount");
        String number = Fields.get(record, "title");
        String hash = Fields.get(record, "message");
        if (number == null || hash == null) {
            throw new IllegalArgumentException("staff number and password hash are required");
        }
        List<RowValues> staff = db.query("SELECT id FROM staff WHERE shop_id = ? AND number = ? AND LOWER(password) = ? AND deleted = 0",
                shopId, number.trim(), hash.trim().toLowerCase());
        if (staff.isEmpty()) {
            throw new Failure(FAILED, "wrong staff number or password");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        db.update("INSERT INTO staff_token (token, staff_id, shop_id, device, created) VALUES (?, ?, ?, ?, ?)",
                token.toString(), staff.get(0).get("id"), shopId, call.token == null ? "" : call.token,
                System.currentTimeMillis() / 1000L);
        JobInfo job = new JobInfo();
        Fields.set(job, "pageCount", shopId);
        Fields.set(job, "title", token.toString());
        Fields.set(job, "message", settings.httpBase());
        return pack(job, new JobInfoTemplate());
    }

    private byte[] sysModules() throws SQLException {
        List<Map<String, Object>> apps = new ArrayList<>();
        for (RowValues row : db.query("SELECT module_id, name, pkg, version, sha1, type FROM sys_module ORDER BY module_id")) {
            String moduleId = row.get("module_id");
            if (moduleId == null || REFUSED_MODULE.equalsIgnoreCase(moduleId.trim())) {
                continue;
            }
            Map<String, Object> app = new LinkedHashMap<>();
            for (String key : new String[] {"module_id", "name", "pkg", "version", "sha1", "type"}) {
                app.put(key, row.get(key));
            }
            apps.add(app);
        }
        List<String> prefixes = new ArrayList<>();
        prefixes.add(settings.httpBase() + "/files/");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("url_prefix", prefixes);
        data.put("app", apps);
        return json(data);
    }

    private byte[] sysProfile(Call call) throws SQLException {
        List<Map<String, Object>> features = new ArrayList<>();
        for (RowValues row : db.query("SELECT id FROM sys_feature ORDER BY id")) {
            Map<String, Object> feature = new LinkedHashMap<>();
            feature.put("id", row.get("id"));
            features.add(feature);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", String.valueOf(call.shopId));
        data.put("features", features);
        return json(data);
    }

    private byte[] json(Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        return gson.toJson(result).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Method: the largest like_schema id the app has; the reply lists the statements after it.
     */
    private byte[] schemaSync(Call call) throws SQLException {
        String method = call.method == null ? "" : call.method.trim();
        int since = method.isEmpty() ? 0 : Integer.parseInt(method);
        return pack(db.query("SELECT id, `sql`, tbl, created FROM like_schema WHERE id > ? ORDER BY id", since),
                Templates.tList(new RowValuesTemplate()));
    }

    private byte[] syncTimes() throws SQLException {
        List<SyncMasterTime> times = new ArrayList<>();
        for (String table : db.syncedTables()) {
            RowValues row = db.query("SELECT COALESCE(MAX(modified), 0) AS saved, COUNT(*) AS count FROM `" + table + "`").get(0);
            SyncMasterTime time = new SyncMasterTime();
            Fields.set(time, "table", table);
            Fields.set(time, "saved", Integer.parseInt(row.get("saved")));
            Fields.set(time, "count", Integer.parseInt(row.get("count")));
            times.add(time);
        }
        return pack(times, Templates.tList(new SyncMasterTimeTemplate()));
    }

    /**
     * Method "--limit N --offset M", payload NamedCount [table, since]: one page of the rows changed
     * after since, oldest change first, each as a REPLACE of the whole row.
     */
    private byte[] syncTables(Call call) throws IOException, SQLException {
        Matcher m = PAGE.matcher(call.method == null ? "" : call.method);
        if (!m.find()) {
            throw new IllegalArgumentException("method must be --limit N --offset M: " + call.method);
        }
        int limit = Integer.parseInt(m.group(1));
        int offset = Integer.parseInt(m.group(2));
        NamedCount sync = unpack(call.payload, new NamedCountTemplate());
        String table = sync.getName();
        if (!db.isSynced(table)) {
            throw new IllegalArgumentException("not a synced table: " + table);
        }
        int since = sync.getCount();
        RowValues max = db.query("SELECT MAX(modified) AS max FROM `" + table + "` WHERE modified > ?", since).get(0);
        List<DbOperation> ops = new ArrayList<>();
        for (RowValues row : db.query("SELECT * FROM `" + table + "` WHERE modified > ? ORDER BY modified, id LIMIT ? OFFSET ?",
                since, limit, offset)) {
            DbOperation.Builder builder = new DbOperation.Builder(DbOperation.OpType.REPLACE).setTable(table);
            Map<String, Object> values = Fields.get(row, "map");
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Integer) {
                    builder.putInt(e.getKey(), (Integer) v);
                } else if (v instanceof Long) {
                    builder.putLong(e.getKey(), (Long) v);
                } else if (v instanceof Double) {
                    builder.putDouble(e.getKey(), (Double) v);
                } else {
                    builder.putString(e.getKey(), (String) v);
                }
            }
            ops.add(builder.build());
        }
        SyncTableData data = new SyncTableData();
        data.size = ops.size();
        data.max = max.get("max") == null ? since : Integer.parseInt(max.get("max"));
        data.data = pack(ops, Templates.tList(new DbOperationTemplate()));
        return msgpack.write(data);
    }

    /**
     * Payload list<DbOperation>, applied in one transaction; then "table-updated" goes out with the
     * names of the tables written, owned by the request's token.
     */
    private byte[] dbExec(Call call) throws IOException, SQLException {
        List<DbOperation> ops = unpack(call.payload, Templates.tList(new DbOperationTemplate()));
        List<String> tables = db.apply(ops);
        publisher.publish("table-updated", call.id, pack(tables, Templates.tList(Templates.TString)), call.token);
        return null;
    }

    private byte[] orderNumbers(Call call) throws SQLException {
        int count = Integer.parseInt(call.method == null ? "" : call.method.trim());
        if (count < 1 || count > 1000) {
            throw new IllegalArgumentException("order.numbers takes 1 to 1000: " + count);
        }
        long last = db.nextCounter("order_num", count);
        List<String> numbers = new ArrayList<>();
        for (long n = last - count + 1; n <= last; n++) {
            numbers.add(String.valueOf(n));
        }
        return pack(numbers, Templates.tList(Templates.TString));
    }

    /**
     * The board of the request's shop: firstNumber = shop id, firstText = board id, secondText =
     * name, thirdText = serial, fourthText = version.
     */
    private byte[] boardInfo(Call call) throws SQLException, Failure {
        List<RowValues> rows = db.query("SELECT id, shop_id, name, serial, version FROM board_info WHERE shop_id = ? ORDER BY id LIMIT 1",
                call.shopId);
        if (rows.isEmpty()) {
            throw new Failure(FAILED, "no board for shop " + call.shopId);
        }
        RowValues row = rows.get(0);
        BoardInfo board = new BoardInfo();
        board.firstNumber = Integer.parseInt(row.get("shop_id"));
        board.firstText = row.get("id");
        board.secondText = row.get("name");
        board.thirdText = row.get("serial");
        board.fourthText = row.get("version");
        return pack(board, new SessionTemplate());
    }

    /**
     * Payload PrintDocument: the job goes to one JSON file in the spool folder, named
     * <millis>-<request id>.json, with every field under the name MemberOper.LanPrint logs it by.
     */
    private byte[] lanPrint(Call call) throws IOException {
        PrintDocument doc = unpack(call.payload, new PrintDocumentTemplate());
        byte[] bytes = Fields.get(doc, "data");
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("request_id", call.id);
        job.put("shop_id", call.shopId);
        job.put("token", call.token);
        job.put("received", System.currentTimeMillis());
        job.put("printer", doc.getTitle());
        job.put("order_num", Fields.get(doc, "subject"));
        job.put("page_count", Fields.get(doc, "pageCount"));
        job.put("client", doc.getAuthor());
        job.put("title", doc.getPath());
        job.put("print_data", doc.getMimeType());
        job.put("template", doc.getChecksum());
        job.put("content", doc.getDescription());
        job.put("data", bytes == null ? null : Base64.getEncoder().encodeToString(bytes));
        File dir = settings.dir("spool.dir");
        String name = System.currentTimeMillis() + "-" + call.id + ".json";
        File tmp = new File(dir, name + ".tmp");
        Files.write(tmp.toPath(), gson.toJson(job).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
        return null;
    }

    /**
     * Payload list<TagBundle>: published as "sys-notify", owned by the request's token.
     */
    private byte[] sysNotify(Call call) throws IOException {
        unpack(call.payload, Templates.tList(new TagBundleTemplate()));
        publisher.publish("sys-notify", call.id, call.payload, call.token);
        return null;
    }

    private <T> T unpack(byte[] bytes, Template<T> template) throws IOException {
        if (bytes == null) {
            throw new IOException("no payload");
        }
        T value = msgpack.read(bytes, template);
        if (value == null) {
            throw new IOException("empty payload");
        }
        return value;
    }

    private <T> byte[] pack(T value, Template<T> template) {
        try {
            return msgpack.write(value, template);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
