/*
 * Reads an optional free-text block between lines that are exactly "[" and "]", joining the lines
 * inside with single spaces. If the current line is not "[", nothing is read and getLine returns
 * that line unchanged. Otherwise getLine returns the first non-blank line after "]".
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;

class BracketBlock extends BaseParser {
    /**
     * This stays null when there is no block, and getText then returns null rather than an empty
     * string.
     */
    StringBuilder lines = null;

    BracketBlock(BufferedReader reader, String line) throws IOException, DocumentImportException {
         if(!"[".equals(line)) {
             setLine(line);
             return;
         }
        line = reader.readLine();
        lines = new StringBuilder();
         while(!"]".equals(line)) {
             if(line == null)
                 throw new DocumentImportException("Block never closed");
             if(lines.length() != 0) {
                 lines.append(" ");
             }
            lines.append(line);
            line = reader.readLine();
         }
        line = reader.readLine();
        while(line != null && "".equals(line.trim())) {
            line = reader.readLine();
        }
        setLine(line);
    }

    String getText() {
         return lines == null ? null : lines.toString();
    }
}
