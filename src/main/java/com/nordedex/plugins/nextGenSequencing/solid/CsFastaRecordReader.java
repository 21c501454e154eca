/*
 * Parses CSFASTA text record by record: a '>' header line, then one or more colour lines, which
 * are joined, decoded through ColorSpaceCodec and passed to createRecord for a subclass to build
 * the result. Lines before the first header are skipped. The header that ends one record is kept
 * so that the next call starts from it.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.plugins.nextGenSequencing.readers.RecordReader;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public abstract class CsFastaRecordReader<T> extends RecordReader<T> {

    private final BufferedReader reader;

    CsFastaRecordReader(Reader reader) throws IOException, IllegalDataException {
        if(reader == null) {
            throw new NullPointerException("Null reader");
        }
        this.reader = new LineReader(reader);
        initialize();
    }

    /**
     * Count the records decoded in each colour-space mode. The two modes may not mix within one
     * file, and processedCount being 1 marks the first record.
     */
    private int unprocessedCount = 0;
    private int processedCount = 0;

    /**
     * Header line, '>' included, that ended the previous record's colour lines and begins the next
     * record.
     */
    private String pendingHeader = null;

    @Override
    public T readNext() throws IOException, IllegalDataException {
        String sequenceName;
        if(pendingHeader == null) {
            while(true) {
                sequenceName = reader.readLine();
                if(sequenceName == null || sequenceName.startsWith(">")) {
                    break;
                };
            }
            if(sequenceName == null) {
                return null;
            }
        } else {
            assert pendingHeader.startsWith(">");
            sequenceName = this.pendingHeader;
            this.pendingHeader = null;
        }
        StringBuilder seq = new StringBuilder();
        String line;
        while((line = reader.readLine()) != null && !line.startsWith(">")) {
            seq.append(line);
        }
        if(line != null && line.startsWith(">")) {
            pendingHeader = line;
        }
        // A header followed directly by another header, or by the end of input, is rejected.
        if(seq.length() == 0) {
            throw new IllegalDataException("Missing colour line after CSFASTA header line " + sequenceName);
        }
        String cs;
        final boolean isColourSpace = true;
        try {
            if(isColourSpace) {
                processedCount++;
                cs = ColorSpaceCodec.decodeProcessed(seq);
                if(unprocessedCount > 0) {
                    throw new IllegalStateException("After " + unprocessedCount + " sequences that were thought to be in processed color space, found one that is thought to be unprocessed");
                }
            } else {
                unprocessedCount++;
                cs = ColorSpaceCodec.decodeUnprocessed(seq);
                if(processedCount > 0) {
                    throw new IllegalStateException("After " + processedCount + " sequences that were thought to be in unprocessed color space, found one that is thought to be processed");
                }
            }
        } catch (IllegalArgumentException e) {
            // Decoding failures are reported as data errors rather than argument errors.
            throw new IllegalDataException(e);
        }
        if(cs.length() == 0 && unprocessedCount == 0 && processedCount == 1) {
            // this is hack for processed, can determine that it is an empty sequence based on first character
            // in the file being '>'.  Unfortunately the same is not true for unprocessed colour space
            return null;
        }
        try {
            return createRecord(sequenceName, cs);
        }
        catch (IllegalArgumentException ex) {
            throw new IllegalDataException(ex);
        }
    }

    /**
     * Builds the result from the header line and the decoded text; an IllegalArgumentException
     * thrown here becomes an IllegalDataException.
     */
    abstract T createRecord(String sequenceName, CharSequence cs);
}
