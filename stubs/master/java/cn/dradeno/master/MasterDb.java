// Part of the shop master stand-in: the master's MariaDB (JDBC): schema log, change marks, counters,
// the db.exec writes and the reads behind the sync services.
package cn.dradeno.master;

import cn.dradeno.db.codec.DbOperation;
import cn.dradeno.db.codec.RowValues;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MasterDb {

    private static final Pattern CREATE = Pattern.compile("^CREATE\\s+(TABLE|VIEW)\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final MasterSettings settings;
    private final List<String> syncedTables = new ArrayList<>();
    private Connection connection;

    MasterDb(MasterSettings settings) {
        this.settings = settings;
    }

    /**
     * Every table (not view) created by schema.sql.
     */
    List<String> syncedTables() {
        return syncedTables;
    }

    boolean isSynced(String table) {
        return syncedTables.contains(table);
    }

    Connection connection() throws SQLException {
        if (connection == null || !connection.isValid(2)) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
            }
            connection = DriverManager.getConnection(settings.jdbcUrl(), settings.get("db.user"), settings.get("db.password"));
        }
        return connection;
    }

    /**
     * Fills like_schema from schema.sql, one row per statement, and gives every row still without a
     * change mark one, so a fresh client syncs the seed data.
     */
    void load(File schemaFile) throws IOException, SQLException {
        List<String> statements = readStatements(schemaFile);
        Connection c = connection();
        c.setAutoCommit(false);
        try {
            try (Statement st = c.createStatement()) {
                st.executeUpdate("DELETE FROM like_schema");
            }
            long created = System.currentTimeMillis() / 1000L;
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO like_schema (id, `sql`, tbl, created) VALUES (?, ?, ?, ?)")) {
                int id = 0;
                for (String sql : statements) {
                    Matcher m = CREATE.matcher(sql);
                    if (!m.find()) {
                        throw new IOException("not a CREATE TABLE/VIEW statement: " + sql);
                    }
                    if ("TABLE".equalsIgnoreCase(m.group(1))) {
                        syncedTables.add(m.group(2));
                    }
                    ps.setInt(1, ++id);
                    ps.setString(2, sql);
                    ps.setString(3, m.group(2));
                    ps.setLong(4, created);
                    ps.executeUpdate();
                }
            }
            for (String table : syncedTables) {
                try (PreparedStatement ps = c.prepareStatement("UPDATE `" + table + "` SET modified = ? WHERE modified = 0")) {
                    ps.setLong(1, nextCounter("modified", 1));
                    ps.executeUpdate();
                }
            }
            c.commit();
        } catch (SQLException | IOException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(true);
        }
    }

    /**
     * The statements of a schema file: "--" comments dropped, split at ";", trimmed.
     */
    static List<String> readStatements(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int comment = line.indexOf("--");
            text.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
        }
        List<String> statements = new ArrayList<>();
        for (String part : text.toString().split(";")) {
            String sql = part.trim();
            if (!sql.isEmpty()) {
                statements.add(sql);
            }
        }
        return statements;
    }

    /**
     * Adds n to a master_counter and returns the new value, inside the caller's transaction if any.
     */
    long nextCounter(String name, int n) throws SQLException {
        Connection c = connection();
        try (PreparedStatement ps = c.prepareStatement("UPDATE master_counter SET value = value + ? WHERE name = ?")) {
            ps.setInt(1, n);
            ps.setString(2, name);
            if (ps.executeUpdate() != 1) {
                throw new SQLException("no master_counter " + name);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT value FROM master_counter WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Runs a query whose values are all parameters; each row becomes a RowValues keyed by column
     * label.
     */
    List<RowValues> query(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<RowValues> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(row(rs, md));
                }
                return rows;
            }
        }
    }

    /**
     * Runs a write whose values are all parameters.
     */
    int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    private static RowValues row(ResultSet rs, ResultSetMetaData md) throws SQLException {
        int count = md.getColumnCount();
        RowValues row = new RowValues(count);
        for (int i = 1; i <= count; i++) {
            String name = md.getColumnLabel(i);
            Object v = rs.getObject(i);
            if (v == null) {
                row.putString(name, null);
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                row.putInt(name, ((Number) v).intValue());
            } else if (v instanceof Long || v instanceof BigInteger) {
                long l = ((Number) v).longValue();
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    row.putInt(name, (int) l);
                } else {
                    row.putLong(name, l);
                }
            } else if (v instanceof Number) {
                row.putDouble(name, ((Number) v).doubleValue());
            } else if (v instanceof Boolean) {
                row.putInt(name, (Boolean) v ? 1 : 0);
            } else if (v instanceof byte[]) {
                row.putString(name, new String((byte[]) v, StandardCharsets.UTF_8));
            } else {
                row.putString(name, v.toString());
            }
        }
        return row;
    }

    /**
     * Applies the operations in one transaction, each stamped with its own change mark. INSERT and
     * REPLACE write their values; UPDATE sets its values and adds its numeric extra values to the
     * rows whose id is among the targets. Returns the tables written, in order.
     */
    List<String> apply(List<DbOperation> ops) throws SQLException {
        Connection c = connection();
        c.setAutoCommit(false);
        try {
            Set<String> tables = new LinkedHashSet<>();
            for (DbOperation op : ops) {
                String table = identifier(op.getTable());
                long mark = nextCounter("modified", 1);
                switch (op.getType()) {
                    case INSERT:
                        insert(c, "INSERT", table, op.getValues(), mark);
                        break;
                    case REPLACE:
                        insert(c, "REPLACE", table, op.getValues(), mark);
                        break;
                    case UPDATE:
                        update(c, table, op, mark);
                        break;
                    default:
                        throw new IllegalArgumentException("unsupported operation " + op.getType() + " on " + table);
                }
                tables.add(table);
            }
            c.commit();
            return new ArrayList<>(tables);
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(true);
        }
    }

    private static void insert(Connection c, String verb, String table, RowValues values, long mark) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries(values)) {
            if (!"modified".equals(e.getKey())) {
                columns.add("`" + identifier(e.getKey()) + "`");
                args.add(e.getValue());
            }
        }
        columns.add("modified");
        args.add(mark);
        StringBuilder sql = new StringBuilder(verb).append(" INTO `").append(table).append("` (")
                .append(String.join(", ", columns)).append(") VALUES (");
        for (int i = 0; i < args.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        execute(c, sql.append(')').toString(), args);
    }

    private static void update(Connection c, String table, DbOperation op, long mark) throws SQLException {
        String[] targets = op.getTargetArgs();
        if (targets == null) {
            throw new IllegalArgumentException("UPDATE of " + table + " without targets");
        }
        List<String> sets = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries(op.getValues())) {
            if (!"modified".equals(e.getKey())) {
                sets.add("`" + identifier(e.getKey()) + "` = ?");
                args.add(e.getValue());
            }
        }
        for (Map.Entry<String, Object> e : entries(op.getExtraValues())) {
            if (e.getValue() instanceof Number) {
                String column = "`" + identifier(e.getKey()) + "`";
                sets.add(column + " = " + column + " + ?");
                args.add(e.getValue());
            }
        }
        sets.add("modified = ?");
        args.add(mark);
        StringBuilder sql = new StringBuilder("UPDATE `").append(table).append("` SET ")
                .append(String.join(", ", sets)).append(" WHERE id IN (");
        for (int i = 0; i < targets.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            args.add(targets[i]);
        }
        execute(c, sql.append(')').toString(), args);
    }

    private static void execute(Connection c, String sql, List<Object> args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) {
                ps.setObject(i + 1, args.get(i));
            }
            ps.executeUpdate();
        }
    }

    private static Set<Map.Entry<String, Object>> entries(RowValues values) {
        if (values == null) {
            return new LinkedHashSet<>();
        }
        Map<String, Object> map = Fields.get(values, "map");
        return map.entrySet();
    }

    static String identifier(String name) {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("bad table or column name: " + name);
        }
        return name;
    }
}
