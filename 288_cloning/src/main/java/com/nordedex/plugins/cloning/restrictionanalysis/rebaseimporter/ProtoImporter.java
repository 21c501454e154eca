/*
 * Parses a REBASE proto listing: after the header line is checked, each line holding a
 * word-character name, whitespace and a recognition site becomes one Enzyme, and other lines are
 * skipped.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionSite;
import com.nordedex.importers.RecordImporter;

import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.io.ImportException;

class ProtoImporter extends RecordImporter<Enzyme> {
    public List<Enzyme> parse(Reader source) throws ImportException {
        List<Enzyme> enzymes = new LinkedList<Enzyme>();
        // Group 1 captures the name and group 2 the site, and the whole line must match.
        Pattern enzymePattern = Pattern.compile("^(\\w+)\\s+(" + RecognitionSite.getPattern() + ")$");
        LineNumberReader input = new LineNumberReader(source);

        try {
            String header = readHeader(input);
            // The first line must match this header form, or nothing is parsed.
            if (!Pattern.matches("REBASE version \\d+\\s+proto\\.\\d+$", header)) {
                throw new ImportException("Expected REBASE proto header, but found '" + header + "'");
            }

            String line;
            do {
                line = input.readLine();
                if (line != null) {
                    Matcher matcher = enzymePattern.matcher(line);
                    if (matcher.matches()) {
                        enzymes.add(Enzyme.fromRebaseLine(matcher.group(1), matcher.group(2), true));
                    }
                }
            } while (line != null);
        } catch (Exception e) {
            // Every failure, including a bad header, reaches the caller as an ImportException with
            // the same message.
            throw new ImportException(e.getMessage(), e);
        }
        return enzymes;
    }
}
