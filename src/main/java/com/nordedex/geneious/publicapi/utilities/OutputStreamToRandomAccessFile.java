/*
 * Presents a RandomAccessFile as an OutputStream: writes go to the file's current pointer and
 * overwrite existing bytes there. flush and close are inherited no-ops, so the caller still owns
 * and closes the file.
 */
package com.nordedex.geneious.publicapi.utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class OutputStreamToRandomAccessFile extends OutputStream {

    private final RandomAccessFile file;

    public OutputStreamToRandomAccessFile(RandomAccessFile file) {
        this.file = file;
    }

    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }
}
