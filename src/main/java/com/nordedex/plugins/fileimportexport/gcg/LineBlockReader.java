package com.nordedex.plugins.fileimportexport.gcg;

import com.nordedex.fileimportexport.ImportBufferedReader;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * An intermediate class that reads the input line by line and applies a method for processing each line.
 * <p/>
 * It will continue reading until {@link #shouldStop()} returns true or the input ends.
 */

abstract class LineBlockReader {

    /**
     * Shared with the caller when built from a BufferedReader, so lines read here advance the
     * caller's position too.
     */
    final BufferedReader reader;
    private String currentLine;

    LineBlockReader(Reader reader){
        this.reader = new ImportBufferedReader(reader);
    }

    /**
     * Constructor to use if you have an externally manipulated BufferedReader
     * @param bufferedReader - The reader to read lines from
     */
    LineBlockReader(BufferedReader bufferedReader){
        this.reader = bufferedReader;
    }

    /**
     * Reads the lines from the input until {@link #shouldStop()} returns true.
     *
     * @throws IOException
     * @throws DocumentImportException
     * @return false if there was no line to read, otherwise true
     */
    public boolean read() throws IOException, DocumentImportException {
        // The line on which reading stopped is kept in currentLine; it is not processed, and
        // isAtEnd reports whether input ran out.
        currentLine = reader.readLine();
        // Returns false only for input that is empty from the start; input that ends later still
        // returns true.
        if (currentLine == null) return false;
        while (currentLine != null && !shouldStop()) {
            processLine(currentLine);
            currentLine = reader.readLine();
        }
        return true;
    }

    /**
     * Override this method to perform actions on each line.
     */
    protected abstract  void processLine(String line) throws DocumentImportException;

    /**
     * Override this method to indicate whether the block should be stopped. If this returns true then the current line
     * is not processed.
     */
    protected abstract boolean shouldStop();

    String getCurrentLine() {
        return currentLine;
    }

    /**
     * True when the last read returned null, meaning input ran out rather than shouldStop ending
     * the block.
     */
    boolean isAtEnd(){
        return getCurrentLine()==null;
    }
}
