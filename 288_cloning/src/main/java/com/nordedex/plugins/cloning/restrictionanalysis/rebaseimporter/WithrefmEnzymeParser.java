/*
 * Parses a REBASE withrefm file into restriction enzymes. Each record begins at a line prefixed
 * <1> and must continue with lines prefixed <2> through <8> in order, followed by reference lines
 * up to a blank line. An EnzymeFilter decides the commercial flag passed to each enzyme. Lines
 * outside a record are ignored.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionSite;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.importers.CloningHelper;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import jebl.evolution.io.ImportException;

class WithrefmEnzymeParser extends CloningHelper<RestrictionEnzyme> {

    private static final Logger logger = Logger.getLogger(WithrefmEnzymeParser.class.getName());
    private final EnzymeFilter filter;

    interface EnzymeFilter {
        public boolean accept(String name, String recognitionSequence);
    }

    /**
     * This filter rejects every enzyme, so each one is built with false for the commercial
     * argument.
     */
    WithrefmEnzymeParser() {
        filter = new EnzymeFilter() {
            public boolean accept(String name, String recognitionSequence) {
                return false;
            }
        };
    }

    WithrefmEnzymeParser(EnzymeFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns the rest of the line after the prefix, trimmed and interned so that repeated values
     * share one String instance. A null line, as when the file ends mid-record, or a wrong prefix
     * throws ImportException. Example: "<1> AatII" gives "AatII"; an empty prefix only trims.
     */
    private String stripPrefix(String prefix, String l) throws ImportException {
        if (l == null || !l.startsWith(prefix))
            throw new ImportException("Line doesn't start with '" + prefix + "': " + l);
        return l.substring(prefix.length()).trim().intern();
    }

    public List<RestrictionEnzyme> parse(Reader bufferedReader) throws ImportException {
        List<RestrictionEnzyme> enzymes = new LinkedList<RestrictionEnzyme>();
        LineNumberReader in = new LineNumberReader(bufferedReader);
        try {
            while (true) {
                String line = in.readLine();
                // Only a null line or a <1> line enters this branch; any other line is skipped.
                if (line == null || line.startsWith("<1>")) {
                    if (line != null) {
                        String name = stripPrefix("<1>", line);
                        stripPrefix("<2>", in.readLine()).split(",");    // field <2> is checked but not used
                        String recognitionSequence = stripPrefix("<3>", in.readLine());
                        String overhangLeft = stripPrefix("<4>", in.readLine());
                        String overhangRight = stripPrefix("<5>", in.readLine());
                        String supplier = stripPrefix("<6>", in.readLine());
                        String methylOffset = stripPrefix("<7>", in.readLine());

                        List<String> references = new LinkedList<String>();
                        String ref = stripPrefix("<8>", in.readLine());
                        // The <8> value and each later non-blank line, trimmed, become references.
                        // The loop stops after consuming a blank separator line or at end of file.
                        if (!ref.equals("")) references.add(ref);
                        do {
                            line = in.readLine();
                            if (line != null) {
                                ref = stripPrefix("", line);
                                if (!ref.equals("")) references.add(ref);
                            }
                        } while (line != null && !line.equals(""));

                        // Sequences containing ? or , are dropped without a warning. A site that
                        // RecognitionSite.parse rejects is logged and dropped, and parsing
                        // continues with the next record.
                        if (!(recognitionSequence.contains("?") || recognitionSequence.contains(","))) {
                            try {
                                RecognitionSite cutter = RecognitionSite.parse(recognitionSequence);
                                boolean isCommercial = filter.accept(name, recognitionSequence);
                                enzymes.add(new RestrictionEnzyme(name, cutter, isCommercial,
                                        overhangLeft, overhangRight, supplier, methylOffset, references));
                            } catch (DocumentOperationException e) {
                                logger.warning(e.getMessage());
                            }
                        }
                    }
                    // The line is null here either from the outer read or because the reference
                    // loop reached end of file. In the second case the final record, which has no
                    // trailing blank line, was still added above.
                    if (line == null) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is wrapped here; an ImportException from stripPrefix propagates
            // unchanged.
            throw new ImportException("IOException: " + e.getMessage());
        }
        return enzymes;
    }

}
