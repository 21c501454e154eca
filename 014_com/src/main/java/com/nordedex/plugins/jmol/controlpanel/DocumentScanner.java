package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * Reads through a PDB file looking for lines that begin with certain keywords according to the PDB format.
 */
public abstract class DocumentScanner {
    private final MolecularStructureDocument document;

    /**
     * @param document the document to read in.
     */
    protected DocumentScanner(MolecularStructureDocument document) {
        this.document = document;
    }

    protected abstract List<String> getKeywords();

    /**
     * Called when a line beginning with one of the keywords is found.
     *
     * @param line line that begins with one of the keywords
     * @param reader reader that can be used to get subsequent lines
     * @return true if searching should continue, or false if the scanner should stop searching.
     * @throws IOException if the next line from the reader throws an exception while reading
     */
    protected abstract boolean processLine(String line, BufferedReader reader) throws IOException;

    /**
     * @return true if a scanner has finished scanning, otherwise false if there was a fatal error in the document.
     */
    public boolean scan() {
        // The whole structure text is read from memory, line by line.
        BufferedReader reader = new BufferedReader(new StringReader(document.getStructure()));
        try {
            scanLines(reader);
        } catch(IOException e) {
            //ignore, can't get any more lines
            return true;
        } catch(IllegalArgumentException e) {
            //bad PDB file format
            return false;
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return true;
    }

    private void scanLines(BufferedReader reader) throws IOException {
        String line;
        while((line = reader.readLine()) != null) {
            for (String keyword : getKeywords()) {
                // The keyword must be followed by a space, so e.g. "MODEL" does not match
                // "MODELX".
                if(line.startsWith(keyword + " ")) {
                    // Returning false stops the whole scan, including the remaining keywords for
                    // this line.
                    if(!processLine(line, reader)) return;
                }
            }
        }
    }
}
