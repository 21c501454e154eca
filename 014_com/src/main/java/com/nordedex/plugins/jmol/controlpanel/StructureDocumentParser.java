package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * A base class for a parser for molecular structure documents.
 * Provides the ability to parse line by line, reacting to different types of lines.
 * It handles catching the IOExceptions for you
 */
public abstract class StructureDocumentParser {

    private final MolecularStructureDocument document;

    protected StructureDocumentParser(MolecularStructureDocument document) {
        this.document = document;
    }

    /**
     * The record types to respond to.  Returns a collection so that record types may share common logic.
     *
     * @return the record types to respond to
     */
    protected abstract List<String> getRecordTypes();

    /**
     * @param currentLine the line that starts a record of one of the types to respond to
     * @param nextLine a buffered reader set to the next line after "currentLine" so that multi-line records can be
     * parsed
     * @return true if parsing should continue, false if parsing should stop
     * @throws IOException if a problem occurs reading the remaining lines of the structure document
     */
    protected abstract boolean parseRecord(String currentLine, BufferedReader nextLine) throws IOException;

    public boolean parse() {
        // The whole structure text is read from memory, one line at a time.
        BufferedReader reader = new BufferedReader(new StringReader(document.getStructure()));
        try {
            parseLines(reader);
        } catch (IOException e) {
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return true;
    }

    private void parseLines(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            for (String recordType : getRecordTypes()) {
                // A record type matches only when a space follows it, so "MODEL" does not match
                // "MODELX".
                if (line.startsWith(recordType + " ")) {
                    // A false return stops the whole scan, not just the current record.
                    if (!parseRecord(line, reader)) {
                        return;
                    }
                }
            }
        }
    }
}
