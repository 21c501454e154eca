package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * Scans the structure text line by line, passing lines that start with a prefix plus a space to a
 * subclass.
 */
public abstract class StructureScanner {
    private final MolecularStructureDocument structure;

    protected StructureScanner(MolecularStructureDocument structure) {
        this.structure = structure;
    }

    /**
     * The prefixes for the lines to search for.
     *
     * @return the prefixes.
     */
    protected abstract List<String> getPrefixes();

    /**
     * Handle a particular line that matches one of the given options.
     *
     * @param line the line.
     * @param reader the reader in case it needs to read more.
     * @return true iff still interested in the rest.
     */
    protected abstract boolean handleLine(String line, BufferedReader reader) throws IOException;

    /**
     * Scan the structure text in {@link #structure}.
     * @return true if the scan found everything it was supposed to, or false if a line's format
     *     was not understood.
     */
    public boolean scan() {
        BufferedReader reader = new BufferedReader(new StringReader(structure.getStructure()));
        try {
            scanLines(reader);
        } catch (IOException e) {
            //We can continue.
            return true;
        } catch (IllegalArgumentException e) {
            //This will occur when we don't understand the format of a particular line.
            return false;
        }
        finally {
            GeneralUtilities.attemptClose(reader);
        }
        return true;
    }

    private void scanLines(BufferedReader reader) throws IOException {
        String line;
        while((line = reader.readLine()) != null) {
            // A line matching several prefixes is handled once per match.
            for(String prefix : getPrefixes()) {
                // The trailing space keeps a prefix from matching a longer word, e.g. "MODEL"
                // against "MODELS".
                if(line.startsWith(prefix + " ")) {
                    // Returning false from handleLine ends the whole scan at once.
                    if(!handleLine(line, reader)) {
                        return;
                    }
                }
            }
        }
    }
}
