/*
 * Reads one line from a reader, trims it and splits it on pipe characters, then hands out the
 * tokens by index. A token comes back either with a backslash label prefix stripped or parsed as
 * an integer. Each instance consumes exactly one line, so building one advances the reader by one
 * line.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public class PipeDelimitedLine {

    public PipeDelimitedLine(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        String lineString = bufferedReader.readLine();
        // End of input is an import error rather than an empty token list.
        if (lineString == null) {
            throw new DocumentImportException("reader ran out before expected");
        }
        this.line = lineString.trim();
        this.tokens = Utils.split(pipeSplitter, line);
    }

    public String getToken(int i) throws DocumentImportException {
        if (i >= tokens.size()) {
            throw new DocumentImportException("No token " + i + " in line " + line);
        }
        return VectorNtiUtilities.stripLabelPrefix(tokens.get(i));
    }

    public int getIntToken(int i) throws DocumentImportException {
        if (i >= tokens.size()) {
            throw new DocumentImportException("No token " + i + " in line " + line);
        }
        // Unlike getToken, this parses the raw token without stripping a label prefix.
        return VectorNtiUtilities.parseInteger(tokens.get(i));
    }

    public String getLine() {
        return line;
    }

    public int getTokenCount() {
        return tokens.size();
    }

    public static final Pattern pipeSplitter = Pattern.compile("\\|");

    final List<String> tokens;
    final String line;
}
