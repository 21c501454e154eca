/*
 * Defines a parser that turns the text of a Reader into a list of items; subclasses supply parse,
 * and parseFile opens the file, buffers it, passes it to parse and converts an IOException into an
 * ImportException with its message.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import jebl.evolution.io.ImportException;

abstract class EnzymeListParser<T> {

    abstract List<T> parse(Reader reader) throws ImportException;

    final List<T> parseFile(File file) throws ImportException {
        try {
            Reader reader = new BufferedReader(new FileReader(file));
            List<T> enzymes = parse(reader);
            reader.close();
            return enzymes;
        } catch (IOException e) {
            throw new ImportException("IOException: " + e.getMessage());
        }
    }
}
