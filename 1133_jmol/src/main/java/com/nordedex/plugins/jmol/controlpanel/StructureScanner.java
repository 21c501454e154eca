/*
 * Reads a structure document's text line by line and passes each line that begins with one of the
 * subclass's keywords, followed by a space, to handleLine. The subclass collects its results as a
 * side effect of isParseable, so isParseable must be called before reading them, and a second call
 * scans again. handleLine gets the reader so it can read further lines itself, and it can stop the
 * scan by returning false.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

public abstract class StructureScanner {
    private final MolecularStructureDocument document;

    protected StructureScanner(MolecularStructureDocument document) {
        this.document = document;
    }

    protected abstract List<String> getKeywords();

    protected abstract boolean handleLine(String line, BufferedReader reader) throws IOException;

    /**
     * Returns false only when the scan throws IllegalArgumentException; it returns true after a
     * full scan, an early stop or an IOException, and the reader is closed in each case.
     */
    public boolean isParseable() {
        BufferedReader reader = new BufferedReader(new StringReader(document.getStructure()));
        try {
            scanLines(reader);
        } catch (IOException e) {
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return true;
    }

    private void scanLines(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            for (String keyword : getKeywords()) {
                // The trailing space means a bare "MODEL" line or "MODELS" does not match; a line
                // matching several keywords is handled once per keyword.
                if (line.startsWith(keyword + " ")) {
                    // Returning false ends the whole scan, not just the keyword loop.
                    if (!handleLine(line, reader)) {
                        return;
                    }
                }
            }
        }
    }
}
