/*
 * Checks a molecular structure document's text one line at a time. Each line that starts with one
 * of the subclass's record prefixes followed by a space is passed to the subclass's parseRecord,
 * together with the shared reader. An IllegalArgumentException from that parsing makes validate
 * return false; otherwise it returns true.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

public abstract class StructureValidator {
    private final MolecularStructureDocument document;

    protected StructureValidator(MolecularStructureDocument document) {
        this.document = document;
    }

    protected abstract List<String> recordPrefixes();
    protected abstract boolean parseRecord(String line, BufferedReader reader) throws IOException;

    public boolean validate() {
        BufferedReader reader = new BufferedReader(new StringReader(document.getStructure()));
        try {
            validateLines(reader);
        } catch (IOException e) {
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return true;
    }

    private void validateLines(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            for (String potentialPrefix : recordPrefixes()) {
                // The prefix must be followed by a space, so a line such as "ATOMX" does not match
                // the prefix "ATOM".
                if (line.startsWith(potentialPrefix + " ")) {
                    // A false result ends the whole scan at once and leaves the remaining lines
                    // unchecked. The reader is passed along so that a record parser can read
                    // further lines itself.
                    if (!parseRecord(line, reader)) {
                        return;
                    }
                }
            }
        }
    }
}
