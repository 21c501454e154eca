/*
 * Reads lines and hands each to processLine until end of stream, or until isEndOfRecord, which
 * sees the current line through getLine, marks a boundary. The boundary line is not processed and
 * stays in getLine. isAtEnd instead reports that the stream ran out.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

abstract class LineReader {

    final BufferedReader reader;

    private String line;

    protected abstract void processLine(String line);

    protected abstract boolean isEndOfRecord();

    LineReader(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    LineReader(BufferedReader reader) {
        this.reader = reader;
    }

    void readAll() throws IOException {
        line = reader.readLine();
        while(line != null && !isEndOfRecord()) {
            processLine(line);
            line = reader.readLine();
        }
    }

    String getLine() {
        return line;
    }

    boolean isAtEnd() {
        return getLine() == null;
    }
}
