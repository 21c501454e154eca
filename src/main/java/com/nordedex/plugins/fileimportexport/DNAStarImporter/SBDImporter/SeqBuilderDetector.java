/*
 * Decides from the first 128 bytes whether a file is in the .sbd format and how long its header
 * is. readHeader accepts either an exact match of the first 40 bytes against EXPECTED_HEADER or a
 * looser check of selected byte positions. For accepted files, it searches those bytes, decoded as
 * ISO-8859-1, for a creator version line and takes the header to end right after it. Both
 * constructors run the same check; the File constructor opens and closes its own channel.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for detecting seqbuilder files and parsing out information about their headers.
 */
public class SeqBuilderDetector {
    /**
     * Matches a "Created by" or "Written by" line ending in a dotted version number; only the end
     * offset of the match is used.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("((Created|Written) by SeqBuilder( Pro)? version \\d+(\\.\\d+)*)");
    /**
     * Bytes not set in the static block stay zero and must also match.
     */
    private static final byte[] EXPECTED_HEADER = new byte[40];
    private long headerLength;
    private boolean detected;


    static {
        EXPECTED_HEADER[3] = 1;
        EXPECTED_HEADER[7] = -52;
        EXPECTED_HEADER[15] = 28;
        EXPECTED_HEADER[19] = 3;
        EXPECTED_HEADER[31] = -52;
        EXPECTED_HEADER[35] = 2;
        EXPECTED_HEADER[39] = 2;
    }

    public SeqBuilderDetector(FileChannel channel) throws IOException, DocumentImportException {
        readHeader(channel);
    }

    public SeqBuilderDetector(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             FileChannel channel = raf.getChannel()) {

            readHeader(channel);
        }
    }

    private void readHeader(FileChannel channel) throws IOException {
        // find the version string
        byte[] headerBytes = new byte[128];
        ByteBuffer bb = ByteBuffer.wrap(headerBytes);
        // seek to the start
        channel.position(0);
        // read it
        channel.read(bb);

        //check EXPECTED_HEADER
        boolean validHeader = true;
        for (int i = 0; i < EXPECTED_HEADER.length; i++) {
            if (EXPECTED_HEADER[i] != headerBytes[i]) {
                validHeader = false;
                break;
            }
        }

        if (validHeader) {
            this.detected = true;
        } else {
            // The second accepted layout checks only these seven positions, each against one or
            // two allowed values.
            detected = headerBytes[3] == 1
                    && headerBytes[7] == 101
                    && headerBytes[11] == 20
                    && (headerBytes[15] == 3 || headerBytes[15] == 10)
                    && headerBytes[23] == 101
                    && (headerBytes[27] == 2 || headerBytes[27] == 9)
                    && (headerBytes[31] == 2 || headerBytes[31] == 9);
        }

        if (!detected) {
            return;
        }

        String headerString = new String(headerBytes, StandardCharsets.ISO_8859_1);

        Matcher matcher = VERSION_PATTERN.matcher(headerString);
        // have we found the version string?
        if (matcher.find()) {
            // The header ends just after the version text; for example, a match ending at offset
            // 72 makes the sequence start at 72.
            this.headerLength = matcher.end();
            bb.clear();
            channel.position(headerLength);

            bb.clear();
        } else {
            // no version string, so fall back to a fixed header length
            this.headerLength = validHeader ? 48 : 40;
        }
    }

    public boolean isDetected() {
        return detected;
    }

    public long getHeaderLength() {
        // Stays 0 when the file was not detected.
        return headerLength;
    }
}
