package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionParser;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.importers.ListReader;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import jebl.evolution.io.ImportException;

/**
 * Simple parser for REBASE withrefm files.  It will fail if any field has a line break.
 */
class WithrefmEnzymeReader extends ListReader<RestrictionEnzyme> {
    private static final Logger LOGGER = Logger.getLogger(WithrefmEnzymeReader.class.getName());

    /**
     * @param tag   The text that the line must start with.  For example: "<1>".  It is possible for it to be the empty string.
     * @param line  The whole line
     *
     * @return The rest of the line (Tag trimmed, whitespace trimmed).
     * @throws ImportException if the format is wrong.
     */
    private String extractTagValue(String tag, String line) throws ImportException {
        if (line == null || !line.startsWith(tag)) {
            throw new ImportException("Line doesn't start with '" + tag + "': " + line);
        }
        // Values are interned, as many records repeat the same strings.
        return line.substring(tag.length()).trim().intern();
    }

    private final EnzymeFilter filter;

    WithrefmEnzymeReader() {
        this.filter = new EnzymeFilter() {
            @Override
            public boolean accepts(String name, String recognitionSequence) {
                // With this filter every enzyme is marked not commercially available.
                return false;//commercial stuff isn't known at this point
            }
        };
    }

    WithrefmEnzymeReader(EnzymeFilter filter) {
        this.filter = filter;
    }

    interface EnzymeFilter {
        boolean accepts(String name, String recognitionSequence);
    }

    /**
     * Parses a withrefm file. Enzymes whose recognition sequence can't be parsed are skipped.
     *
     * @param fileReader Reader for the file
     * @return a list of the parsed enzymes
     * @throws ImportException If the file can't be parsed as a withrefm file.
     */
    public List<RestrictionEnzyme> read(Reader fileReader) throws ImportException {
        List<RestrictionEnzyme> restrictionEnzymes = new LinkedList<RestrictionEnzyme>();
        LineNumberReader reader = new LineNumberReader(fileReader);
        try {
            String line;
            do {
                line = reader.readLine();
                // A record starts only at a line beginning "<1>"; text before the first record is
                // skipped.
                if (line == null || line.startsWith("<1>")) {
                    if (line != null) {
                        String enzymeName = extractTagValue("<1>", line);
                        //noinspection UnusedDeclaration
                        String[] neoschizomers = extractTagValue("<2>", reader.readLine()).split(",");
                        String n0 = extractTagValue("<3>", reader.readLine());//line 3
                        String n1 = extractTagValue("<4>", reader.readLine());//line 4
                        String n2 = extractTagValue("<5>", reader.readLine());//line 5
                        String methylation = extractTagValue("<6>", reader.readLine());//line 6
                        String safeCutLine = extractTagValue("<7>", reader.readLine());//line 7
                        List<String> comments = new LinkedList<String>();
                        String aComment = extractTagValue("<8>", reader.readLine());//line 8
                        if (!aComment.equals("")) {
                            comments.add(aComment);
                        }
                        // Extra comment lines are collected until a blank line or the end of the
                        // file; the empty tag always matches.
                        do {
                            line = reader.readLine();
                            if (line != null) {
                                aComment = extractTagValue("", line);
                                if (!aComment.equals("")) {
                                    comments.add(aComment);
                                }
                            }
                        } while (line != null && !line.equals(""));

                        // Sequences that are ambiguous ("?") or that list several sites (",") are
                        // skipped without a warning.
                        if (!n0.contains("?") && !n0.contains(",")) { //not interested in enzymes that don't have a definite recognition sequence
                            try {
                                RecognitionParser parser = RecognitionParser.parse(n0);
                                boolean commerciallyAvailable = filter.accepts(enzymeName, n0);
                                RestrictionEnzyme digestionEvent = new RestrictionEnzyme(enzymeName, parser, commerciallyAvailable, n1, n2, methylation, safeCutLine, comments);
                                restrictionEnzymes.add(digestionEvent);
                            } catch (DocumentOperationException e) {
                                LOGGER.warning(e.getMessage());
                            }
                        }
                    }
                }

            } while (line != null);
        } catch (IOException e) {
            throw new ImportException("IOException: " + e.getMessage());
        }
        return restrictionEnzymes;
    }

}
