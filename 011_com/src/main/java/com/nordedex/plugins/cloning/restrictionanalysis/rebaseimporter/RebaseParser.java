package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import jebl.evolution.io.ImportException;

/**
 * Parses enzymes from one of the REBASE download file formats.
 */
abstract class RebaseParser<T> {
    /**
     * Parse all enzymes from the Reader.
     *
     * @param reader the reader to parse
     * @return The list of enzymes in the reader
     * @throws ImportException if the Reader cannot be parsed in this format (ie it contains invalid lines)
     */
    abstract List<T> parse(Reader reader) throws ImportException;

    /**
     * Same as {@link #parse(java.io.Reader)} but for files.
     *
     * @param file the file to read
     * @return the enzymes read from <code>file</code>
     * @throws ImportException if the file cannot be parsed in this format (ie it contains invalid lines)
     */
    final List<T> parse(File file) throws ImportException {
        // Any IOException, from opening, parsing or closing, is rethrown as an ImportException
        // that keeps only the message.
        try {
            Reader reader = new BufferedReader(new FileReader(file));
            List<T> r = parse(reader);
            // The close is reached only on success. If parse throws, the reader is not closed
            // here.
            reader.close();
            return r;
        } catch (IOException e) {
            throw new ImportException("IOException: " + e.getMessage());
        }
    }

    /**
     * Read a non-blank line from <code>reader</code>.
     *
     * @param reader the reader to read
     * @return the first non-blank line from <code>reader</code>
     * @throws IOException if an IOException occurs from <code>reader</code>
     */
    protected static String readNonBlankLine(BufferedReader reader) throws IOException {
        // readLine returns null at end of stream, and calling trim() on it throws. Callers must
        // only call this when another non-blank line is expected.
        String line = reader.readLine();
        while("".equals(line.trim())) {
            line = reader.readLine();
        }
        return line;
    }
}
