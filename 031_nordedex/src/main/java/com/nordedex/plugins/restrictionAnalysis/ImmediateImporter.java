/*
 * Base for importers that parse a whole file in one call: importFile opens the file through a
 * buffered reader, hands it to the subclass's readProtoEnzymes, closes it, and rethrows any
 * IOException as ImportException.
 */
package com.nordedex.plugins.restrictionAnalysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import jebl.evolution.io.ImportException;

public abstract class ImmediateImporter {
    public abstract List readProtoEnzymes(Reader r) throws ImportException;

    public final List importFile(File inputFile) throws ImportException {
        try {
            final Reader reader = new BufferedReader(new FileReader(inputFile));
            final List protoEnzymes = readProtoEnzymes(reader);
            reader.close();
            return protoEnzymes;
        } catch (IOException e) {
            throw new ImportException("IOException: " + e.getMessage());
        }
    }
}
