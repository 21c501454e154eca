/*
 * Wraps a FileChannel so that each IOException surfaces as DocumentImportException, and remembers
 * a start position for rewind. All reads work on the channel's shared position. read advances it;
 * seek, readTail and readString move it and leave it after the bytes read; only peek puts it back.
 * The channel is never closed here.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class ChannelReader {
    private final FileChannel channel;
    private final long startPosition;

    /**
     * The channel is moved to startPosition before any read, so the first read starts there.
     */
    public ChannelReader(FileChannel channel, long startPosition) throws DocumentImportException {
        this.channel = channel;
        seek(startPosition);
        this.startPosition = startPosition;
    }

    /**
     * Takes whatever position the channel already has as the start.
     */
    public ChannelReader(FileChannel channel) throws DocumentImportException {
        this.channel = channel;
        try {
            startPosition = channel.position();
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Returns the count from the channel, -1 at end of file, and advances the position.
     */
    public int read(ByteBuffer bufferIn) throws DocumentImportException {
        try {
            return channel.read(bufferIn);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    public long getSize() throws DocumentImportException {
        try {
            return channel.size();
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void seek(long position) throws DocumentImportException {
        try {
            channel.position(position);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    public void rewind() throws DocumentImportException {
        try {
            channel.position(startPosition);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Reads the last length bytes; the buffer comes back unflipped with its position after the
     * data, so callers must flip it before reading.
     */
    public ByteBuffer readTail(int length) throws DocumentImportException {
        try {
            ByteBuffer target = ByteBuffer.allocate(length);
            channel.position(channel.size() - length);
            channel.read(target);
            return target;
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Copies in 4096-byte pieces while more than that remains, then reads the rest; 10000 bytes go
     * as 4096, 4096 and 1808.
     */
    public String readString(long position, long length) throws DocumentImportException {
        try(ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            channel.position(position);
            ByteBuffer tmp = ByteBuffer.allocate(4096);
            while (length > tmp.capacity()) {
                channel.read(tmp);
                stream.write(tmp.array(), 0, tmp.position());
                length -= tmp.capacity();
                tmp.clear();
            }
            tmp = ByteBuffer.allocate((int) length);
            channel.read(tmp);
            stream.write(tmp.array(), 0, tmp.position());
            tmp.clear();
            return stream.toString(StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Fills array from the current position and restores it, so the next read sees the same bytes;
     * returns the count, or -1 at end.
     */
    public int peek(byte[] array) throws DocumentImportException {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(array);
            long currentPosition = channel.position();
            int count = channel.read(buffer);
            channel.position(currentPosition);
            return count;
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
