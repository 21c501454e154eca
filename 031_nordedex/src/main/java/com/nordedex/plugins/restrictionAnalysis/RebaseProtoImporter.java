/*
 * Reads a REBASE proto enzyme listing into a list of RestrictionEnzyme objects. The first line
 * must be the proto header, and every later line made of a word, whitespace and a recognition
 * pattern becomes one enzyme via RestrictionEnzyme.parse. Other lines are skipped silently.
 */
package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.io.ImportException;

/**
 * Importer for REBASE "proto" enzyme files.
 */
@SuppressWarnings({"JavaDoc"})
public class RebaseProtoImporter extends ImmediateImporter {

    @Override
    public List readEnzymes(Reader reader) throws ImportException {
        List enzymes = new LinkedList();

        // Anchored at both ends, so a line with trailing text is ignored rather than rejected.
        // Group 1 is the name and group 2 the pattern.
        Pattern pattern = Pattern.compile(
                "^(\\w+)\\s+(" + RecognitionInformation.getPatternRegex() + ")$");

        LineNumberReader r = new LineNumberReader(reader);
        try {
            String line = r.readLine();
            // Pattern.matches needs the whole header line to match: a version number, whitespace,
            // the word proto, a dot and digits.
            if (!Pattern.matches("REBASE version \\d+\\s+proto\\.\\d+$", line)) {
                throw new ImportException("Expected REBASE proto header, but found '" + line + "'");
            }

            do {
                line = r.readLine();
                if (line != null) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        enzymes.add(RestrictionEnzyme.parse(
                                matcher.group(1), matcher.group(2), true));
                    }
                }
            } while (line != null);
        } catch (IOException e) {
            // Only the message is carried over; the IOException itself is not chained.
            throw new ImportException("IOException: " + e.getMessage());
        }

        return enzymes;
    }
}
