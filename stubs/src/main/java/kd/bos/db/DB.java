/* Stand-in of the ERP platform that loads these plug-ins: runs SQL through JDBC on H2 (in-memory unless the system property kd.db.url names another URL);
 * on first use it runs each schema.sql found on the class path. */
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

public class DB {
    private static Connection connection;

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"));
                for (URL url : Collections.list(DB.class.getClassLoader().getResources("schema.sql"))) {
                    try (InputStream in = url.openStream(); Statement st = connection.createStatement()) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.isBlank()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
            }
            return connection;
        } catch (Exception e) {
            throw new IllegalStateException("cannot open the database: " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                if (params[i] instanceof SqlParameter) {
                    SqlParameter p = (SqlParameter) params[i];
                    Object v = p.getValue() instanceof java.util.Date && !(p.getValue() instanceof java.sql.Date)
                            ? new java.sql.Timestamp(((java.util.Date) p.getValue()).getTime()) : p.getValue();
                    st.setObject(i + 1, v);
                } else {
                    st.setObject(i + 1, params[i]);
                }
            }
            return st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }
}
