/*
 * Presents a RandomAccessFile as an InputStream: every read starts at the file's current pointer
 * and advances it, so the position is shared with all other users of that file. close is inherited
 * and leaves the file open.
 */
package com.nordedex.geneious.publicapi.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class InputStreamFromRandomAccessFile extends InputStream {

    private final RandomAccessFile file;

    public InputStreamFromRandomAccessFile(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return file.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return file.read(buffer, offset, count);
    }
}
