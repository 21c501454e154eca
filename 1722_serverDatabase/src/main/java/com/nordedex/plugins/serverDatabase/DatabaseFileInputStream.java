/*
 * Streams a stored file's bytes from document_file_data one chunk at a time. Each chunk is fetched
 * with a SUBSTRING query on a pooled connection that is released after the fetch. read() serves
 * bytes from the buffer, refills it when empty, and stops once length bytes have been returned.
 */
package com.nordedex.plugins.serverDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseFileInputStream extends InputStream {
    /**
     * 24 MiB, that is 25,165,824 bytes per query.
     */
    private static final int CHUNK_SIZE = 1024 * 1024 * 24;

    private DatabaseConnectionSource pool;
    private int fileId;
    private long length;
    /**
     * 1-based to match SQL SUBSTRING: it equals the bytes already returned plus one. For example,
     * with length 3 the fourth call sees position 4 and returns -1.
     */
    private int position = 1;
    private byte[] buffer = new byte[CHUNK_SIZE];
    private int bufferOffset = -1;
    private int bufferLength = CHUNK_SIZE;

    public DatabaseFileInputStream(DatabaseConnectionSource pool, int fileId, long length) {
        this.pool = pool;
        this.fileId = fileId;
        this.length = length;
    }

    public int read() throws IOException {
        if (position > length) {
            return -1;
        }
        // Refills on first use (offset -1) or when the buffer is used up. If a fetch returns fewer
        // bytes than asked, the next query simply starts at the current position.
        if (bufferOffset == -1 || bufferOffset >= bufferLength) {
            fillBuffer();
        }
        int value = buffer[bufferOffset++] & 0xFF;
        position++;
        return value;
    }

    private void fillBuffer() throws IOException {
        ConnectionWrapper connection = null;
        try {
            connection = pool.getConnection();
            PartitionedStatement statement = connection.prepareStatement("SELECT SUBSTRING(data,?,?) FROM document_file_data WHERE id = ?");
            statement.setParameter(1, position);
            statement.setParameter(2, CHUNK_SIZE);
            statement.setParameter(3, fileId);
            ResultSet result = statement.executeQuery();
            if (!result.next()) {
                throw new IOException("File data source missing from database");
            }
            // A single read call fills the buffer, so bytesRead can be less than CHUNK_SIZE.
            int bytesRead = result.getBinaryStream(1).read(buffer);
            result.close();
            if (bytesRead == -1) {
                throw new IOException("Unexpected end of stream");
            }
            bufferOffset = 0;
            bufferLength = bytesRead;
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            pool.releaseConnection(connection);
        }
    }
}
