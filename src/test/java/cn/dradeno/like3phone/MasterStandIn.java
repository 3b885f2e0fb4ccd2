package cn.dradeno.like3phone;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The test's view of the shop master stand-in that stubs/master/start runs: its db.mode setting
 * and, for checking what the app wrote, its MariaDB database.
 */
public final class MasterStandIn {

    public static final String IP = "127.0.0.1";
    public static final int SHOP_ID = 1;

    private static final File DB_MODE = new File("target/master/db.mode");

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

    public static List<Map<String, String>> query(String sql, Object... args) {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:mysql://127.0.0.1:3306/like_master?useSSL=false&useUnicode=true&characterEncoding=UTF-8",
                "like", "like");
             PreparedStatement statement = connection.prepareStatement(sql)) {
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
}
