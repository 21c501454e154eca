/*
 * Splits one line, read from a reader, into tokens on the pipe character, keeping quoted blocks
 * together. Each instance consumes exactly one line when constructed. Callers then fetch tokens by
 * index as text or integers.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads a single line and splits it into tokens on |, keeping quoted blocks together.
 */
public class FieldReader {

    /**
     * Compiled once and shared, because a new reader is built for every line.
     */
    private static final Pattern pipePattern = Pattern.compile("\\|");
    
    final List<String> tokens;
    final String line;

    public FieldReader(BufferedReader r) throws DocumentImportException, IOException {
        // A null line means the stream is exhausted, so a required line was missing.
        line = r.readLine();
        if (line == null) throw new DocumentImportException("reader ran out before expected");
        tokens = Utils.tokenizeAllowingQuotedBlocks(pipePattern, line);
    }

    /**
     * Only the upper bound is checked here, so an index at or past the token count gets an import
     * error that quotes the whole line.
     */
    public String getToken(int i) throws DocumentImportException {
        if (i >= tokens.size()) {
            throw new DocumentImportException("No token " + i + " in line " + line);
        }
        String result = tokens.get(i);
        // Removes a leading escaped prefix, so a token such as \x:abc comes back as abc.
        return VectorNtiUtils.stripEscapedPrefix(result);
    }

    public int getIntToken(int i) throws DocumentImportException {
        if (i >= tokens.size()) {
            throw new DocumentImportException("No token " + i + " in line " + line);
        }
        String result = tokens.get(i);
        // Unlike getToken, no escaped prefix is stripped before parsing.
        return VectorNtiUtils.parseIntOrThrow(result);
    }

    public String getLine() {
        return line;
    }

    public int getTokenCount() {
        return tokens.size();
    }
}
