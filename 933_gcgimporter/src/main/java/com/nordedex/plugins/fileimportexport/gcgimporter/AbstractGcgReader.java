/*
 * Base for line-driven readers: readAll pulls lines from the shared reader and hands each to
 * processLine until input runs out or isFinished returns true, so subclasses only decide what to
 * keep and when to stop.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.e;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

abstract class AbstractGcgReader {
    final BufferedReader reader;
    private String currentLine;

    protected abstract void processLine(String line);
    protected abstract boolean isFinished();

    AbstractGcgReader(Reader reader) {
        this.reader = new e(reader);
    }

    AbstractGcgReader(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * False means the first read gave null; isFinished is checked before each line is processed.
     */
    boolean readAll() throws IOException {
        currentLine = reader.readLine();
        if(currentLine == null) {
            return false;
        }
        while(currentLine != null && !isFinished()) {
            processLine(currentLine);
            currentLine = reader.readLine();
        }
        return true;
    }
}
