/*
 * Parses withrefm enzyme records into RestrictionEnzyme objects. Lines are skipped until one
 * starts with <1>. The lines after it must carry the tags <2> to <8> in that order, and field 8
 * goes on over the following lines. A missing or wrongly tagged field stops the whole parse with
 * ImportException, while a record with an unusable recognition is only skipped or logged.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import jebl.evolution.io.ImportException;

class WithrefmParser extends EnzymeListParser<RestrictionEnzyme> {

    private static final Logger logger = Logger.getLogger(WithrefmParser.class.getName());
    /**
     * Always answers false, so every enzyme built here gets isCommercial false.
     */
    private final LineMatcher lineMatcher = new LineMatcher() {
        public boolean matches(String name, String recognition) {
            return false;
        }
    };

    interface LineMatcher {
        boolean matches(String name, String recognition);
    }

    private String stripPrefix(String prefix, String line) throws ImportException {
        if(line == null || !line.startsWith(prefix)) {
            throw new ImportException("Line doesn't start with '" + prefix + "': " + line);
        }

        // The rest of the line is trimmed and interned, so equal field values across records share
        // one String instance; a null line, as at end of input inside a record, throws
        // ImportException.
        return line.substring(prefix.length()).trim().intern();
    }

    @Override
    public List<RestrictionEnzyme> parse(Reader reader) throws ImportException {

        List<RestrictionEnzyme> enzymes = new LinkedList<RestrictionEnzyme>();

        LineNumberReader lnr = new LineNumberReader(reader);

        try {
            String line;
            do {
                line = lnr.readLine();
                if(line != null && line.startsWith("<1>")) {

                    // First field is the name
                    line = stripPrefix("<1>", line);
                    String name = line;

                    // Second field is not used
                    line = stripPrefix("<2>", lnr.readLine());
                    line.split(",");

                    // Third is the recognition sequence
                    line = stripPrefix("<3>", lnr.readLine());
                    String recognition = line;

                    line = stripPrefix("<4>", lnr.readLine());
                    String four = line;

                    line = stripPrefix("<5>", lnr.readLine());
                    String five = line;

                    line = stripPrefix("<6>", lnr.readLine());
                    String complementaryStrandStart = line;

                    line = stripPrefix("<7>", lnr.readLine());
                    String complementaryStrandEnd = line;

                    // The eighth field continues over the following lines until a blank line or EOF
                    List<String> sequences = new LinkedList<String>();
                    line = stripPrefix("<8>", lnr.readLine());
                    if(!line.equals("")) { sequences.add(line); }
                    // The stop test uses the untrimmed line: a line of only spaces is not added
                    // but does not end field 8, while a truly empty line does.
                    do {
                        line = lnr.readLine();
                        if(line != null) {
                            // An empty prefix always matches, so this call only trims and interns
                            // the continuation line.
                            String sequence = stripPrefix("", line);
                            if(!sequence.equals("")) { sequences.add(sequence); }
                        }
                    } while(line != null && !line.equals(""));

                    // Skip entries whose recognition is "?" or contains a comma
                    if(!recognition.equals("?") && !recognition.contains(",")) {
                        try {
                            // This call or the enzyme constructor may throw
                            // DocumentOperationException; the record is then logged as a warning
                            // and skipped, so one bad record does not stop the rest.
                            RecognitionInformation recognitionInformation = RecognitionInformation.forRebaseDescriptor(recognition);
                            boolean isCommercial = lineMatcher.matches(name, recognition);
                            enzymes.add(new RestrictionEnzyme(name,
                                    recognitionInformation,
                                    isCommercial,
                                    four,
                                    five,
                                    complementaryStrandStart,
                                    complementaryStrandEnd,
                                    sequences));
                        } catch (DocumentOperationException exception) {
                            logger.warning(exception.getMessage());
                        }
                    }
                }
            } while(line != null);
        } catch (IOException e) {
            throw new ImportException("IOException: " + e.getMessage());
        }


        return enzymes;
    }
}
