// Part of the shop master stand-in: its settings (stubs/master/master.properties) and the db.mode
// override file.
package cn.dradeno.master;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

final class MasterSettings {

    private final Properties props = new Properties();

    MasterSettings(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath());
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
    }

    String get(String key) {
        String value = props.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("missing setting " + key);
        }
        return value.trim();
    }

    int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    File dir(String key) {
        File dir = new File(get(key));
        dir.mkdirs();
        return dir;
    }

    String jdbcUrl() {
        return "jdbc:mysql://" + get("db.host") + ":" + get("db.port") + "/" + get("db.name")
                + "?useUnicode=true&characterEncoding=UTF-8&useSSL=false";
    }

    String httpBase() {
        return "http://" + get("bind.host") + ":" + get("http.port");
    }

    /**
     * The db.mode file wins when it holds 1 or 2; it is read anew on every call.
     */
    int dbMode() throws IOException {
        File file = new File(get("db.mode.file"));
        if (file.isFile()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            if ("1".equals(text) || "2".equals(text)) {
                return Integer.parseInt(text);
            }
        }
        return getInt("db.mode");
    }
}
