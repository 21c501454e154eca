/*
 * Adapts a RandomAccessFile to InputStream by passing each read straight to the file, so reads
 * start at and advance the file's current pointer.
 */
package com.nordedex.plugins.fastAssembler;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileInputStream extends InputStream {

    private RandomAccessFile file;

    public RandomAccessFileInputStream(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return file.read(bytes);
    }

    @Override
    public int read(byte[] bytes, int i, int i1) throws IOException {
        // Returns whatever the file returns, including -1 at end of file.
        return file.read(bytes, i, i1);
    }
}
