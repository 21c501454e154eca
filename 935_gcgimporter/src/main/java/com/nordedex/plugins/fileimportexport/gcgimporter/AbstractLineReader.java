package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.BufferedLineReader;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Utility class to help read through different sections of a file.
 */
abstract class AbstractLineReader {
    final BufferedReader reader;
    private String currentLine;

    AbstractLineReader(Reader reader) {
        this.reader = new BufferedLineReader(reader);
    }

    AbstractLineReader(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * Continuously reads from the BufferedReader, passing each line to handleLine(), until isEndReached() returns true
     * or there are no more lines. The first unhandled line is kept as the current line.
     *
     * @return True if there was at least one line to read
     * @throws java.io.IOException If there were problems reading the file
     * @throws DocumentImportException If there were problems parsing the lines, e.g. incorrect line format
     */
    public boolean parse() throws IOException, DocumentImportException {
        // The line that stopped the loop stays in currentLine; it is null when input ran out.
        currentLine = reader.readLine();
        if (currentLine == null)
            return false;
        while (currentLine != null) {
            if (isEndReached()) {
                break;
            }
            handleLine(currentLine);
            currentLine = reader.readLine();
        }
        // Returns true even when handleLine skipped every line, as long as one line was read.
        return true;
    }

    protected abstract void handleLine(String line) throws DocumentImportException;

    /**
     *
     * @return True if there are no more lines to handle
     */
    protected abstract boolean isEndReached();

    String getCurrentLine() {
        return currentLine;
    }

    /**
     * True once every line has been read, or when parse has not run yet.
     */
    boolean isExhausted() {
        return getCurrentLine() == null;
    }
}
