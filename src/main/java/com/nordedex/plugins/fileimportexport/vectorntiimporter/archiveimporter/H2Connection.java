package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.Driver;

/**
 * Keeps track of a connection to an H2 database file.
 */
class H2Connection {
    private final Connection connection;

    private static final String JDBC_PREFIX = "jdbc:h2";
    private static final String SHUTDOWN_COMMAND = "SHUTDOWN";

    /**
     * Create a connection to an embedded H2 database.
     * The database is located by the canonical path of the file's folder.
     * @param file Location of the database file.
     * @throws DocumentImportException If the connection to the database cannot be established.
     * @throws IOException
     */
    H2Connection(File file) throws DocumentImportException, IOException {
        final String databaseName = databaseName(file);
        // The H2 URL names the database by its folder and base name, without the file suffix.
        final String url = JDBC_PREFIX + ":" + file.getParentFile().getCanonicalPath() + File.separator + databaseName;
        final String USER = "sa";
        Driver.load();
        try {
            connection = DriverManager.getConnection(url, USER, null);
        } catch (SQLException e) {
            throw new DocumentImportException("Failed to establish database connection", e);
        }
    }

    PreparedStatement prepareStatement(String query) throws SQLException {
        return connection.prepareStatement(query);
    }

    private static String databaseName(File file) {
        String name = file.getName();
        assert name.endsWith(".db");
        // For example, "data.h2.db" gives "data" and "data.db" also gives "data".
        if (name.endsWith(".h2.db")) {
            return name.substring(0, name.length() - 6);
        }
        return name.substring(0, name.length() - 3);
    }

    /**
     * The SHUTDOWN command closes the embedded database; any failure is only logged.
     */
    void shutdown(){
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(SHUTDOWN_COMMAND);
        } catch (SQLException e) {
            Logs.info("Caught an SQL exception: " + e.getMessage());
        }
    }
}
