/*
 * Turns a REBASE proto listing into restriction enzymes. The header line is checked first. After
 * it, every line that is exactly an enzyme name, whitespace and a recognition sequence accepted by
 * the shared recognition pattern becomes one enzyme, kept in file order. Lines of any other shape
 * are skipped without error.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionParser;
import com.nordedex.importers.ListReader;

import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.io.ImportException;

class ProtoEnzymeReader extends ListReader<RestrictionEnzyme> {
    public List<RestrictionEnzyme> read(Reader fileReader) throws ImportException {
        final List<RestrictionEnzyme> restrictionEnzymes = new LinkedList<>();
        // The pattern is anchored at both ends. A line made of a word, spaces and an accepted
        // sequence gives the word as group 1 and the sequence as group 2, and any trailing text
        // after the sequence stops the match.
        final Pattern regexToGetNameAndRecognitionSequence = Pattern.compile("^(\\w+)\\s+(" + RecognitionParser.getPattern() + ")$");
        LineNumberReader reader = new LineNumberReader(fileReader);
        try {
            String headerLine = readHeaderLine(reader);
            // The header must be "REBASE version", digits, whitespace, then "proto." followed by
            // digits ending the line; anything else aborts the read.
            if (!Pattern.matches("REBASE version \\d+\\s+proto\\.\\d+$",headerLine)) {
                throw new ImportException("Expected REBASE proto header, but found '" + headerLine + "'");
            }
            String line;
            do {
                line = reader.readLine();
                if (line != null) {
                    Matcher m = regexToGetNameAndRecognitionSequence.matcher(line);
                    if (m.matches()) {
                        String name = m.group(1);
                        String recognitionSequence = m.group(2);
                        restrictionEnzymes.add(RestrictionEnzyme.create(name, recognitionSequence, true));
                    }
                }
            } while (line != null);
            return restrictionEnzymes;
        } catch (Exception e) {
            throw new ImportException(e.getMessage(), e);
        }
    }
}
