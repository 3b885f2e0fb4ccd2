package cn.dradeno.like3phone;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The test's view of the shop master stand-in that stubs/master/start runs: its db.mode setting,
 * its MariaDB database (to check what the app wrote and to change things behind the app) and the
 * spool its lan.print writes the print jobs to.
 */
public final class MasterStandIn {

    public static final String IP = "127.0.0.1";
    public static final int SHOP_ID = 1;

    private static final File DB_MODE = new File("target/master/db.mode");
    private static final File SPOOL = new File("target/master/spool");

    private MasterStandIn() {
    }

    public static void setDbMode(int mode) {
        try {
            DB_MODE.getParentFile().mkdirs();
            Files.write(DB_MODE.toPath(), String.valueOf(mode).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new connection per call, closed when the call returns; none is held between calls.
     */
    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(
                "jdbc:mysql://127.0.0.1:3306/like_master?useSSL=false&useUnicode=true&characterEncoding=UTF-8",
                "like", "like");
    }

    /**
     * Every value comes back as a string, with null for SQL NULL, keyed by column label in column
     * order. Of two equal labels, the later one wins.
     */
    public static List<Map<String, String>> query(String sql, Object... args) {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters count from 1.
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            List<Map<String, String>> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= columns; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A change made on the master's database behind the app (the shop's settings, a cashier,
     * another handheld). Inserted rows get their change mark, as the master gives its own writes,
     * so replicas sync them.
     */
    public static void execute(String sql, Object... args) {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            statement.executeUpdate();
            // Only statements starting exactly with "INSERT INTO " are marked. The table name runs
            // from index 12, the length of that prefix, to the next space, so "INSERT INTO orders
            // (id) VALUES (?)" marks orders. A name not followed by a space throws
            // StringIndexOutOfBoundsException.
            if (sql.startsWith("INSERT INTO ")) {
                String table = sql.substring(12, sql.indexOf(' ', 12));
                try (Statement mark = connection.createStatement()) {
                    // The counter goes up once per insert, and every row of the table still at
                    // modified 0 takes the new value. Rows have to be inserted with modified 0 to
                    // be marked.
                    mark.executeUpdate("UPDATE master_counter SET value = value + 1 WHERE name = 'modified'");
                    mark.executeUpdate("UPDATE " + table + " SET modified ="
                            + " (SELECT value FROM master_counter WHERE name = 'modified') WHERE modified = 0");
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The print jobs of the order number that lan.print wrote to the spool since the time (ms);
     * order numbers start again when the stand-in is restarted, its spool stays.
     */
    public static List<Map<String, Object>> spooled(String orderNum, long since) {
        List<Map<String, Object>> jobs = new ArrayList<>();
        // A missing spool directory gives null, which is read as no jobs.
        File[] files = SPOOL.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            Map<String, Object> job;
            try {
                job = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Object>>() {
                        }.getType());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Gson reads received as a double, hence longValue. The since time keeps out jobs from
            // an earlier run whose order number repeats.
            if (orderNum.equals(job.get("order_num")) && ((Number) job.get("received")).longValue() >= since) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    /**
     * The jobs spooled since the time, once count of them have landed (the app prints on its own
     * threads), and no more than count.
     */
    public static List<Map<String, Object>> printed(String orderNum, long since, int count) throws InterruptedException {
        List<Map<String, Object>> jobs = new ArrayList<>();
        // At most 100 polls 100 ms apart, about 10 seconds, until count jobs are there.
        for (int i = 0; i < 100 && jobs.size() < count; i++) {
            Thread.sleep(100);
            jobs = spooled(orderNum, since);
        }
        // anything more that was on its way
        Thread.sleep(300);
        jobs = spooled(orderNum, since);
        // Fails with the jobs listed when there are fewer or more than count.
        assertEquals(String.valueOf(jobs), count, jobs.size());
        return jobs;
    }

    /**
     * The job's print_data.
     */
    public static Map<String, Object> printData(Map<String, Object> job) {
        // print_data is itself a JSON string inside the job, so it is parsed a second time.
        return new Gson().fromJson((String) job.get("print_data"), new TypeToken<Map<String, Object>>() {
        }.getType());
    }
}
