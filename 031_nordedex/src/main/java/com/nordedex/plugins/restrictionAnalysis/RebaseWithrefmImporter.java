/*
 * Parses a REBASE withrefm file into restriction enzymes, one per record. A record starts at a
 * line tagged <1> and must continue with lines tagged <2> to <8>, in that order. Free-format
 * comment lines then follow, up to a blank line or the end of input. Lines outside a record are
 * skipped. Each field is taken with stripPrefix. An enzyme is built only when its pattern is not
 * "?", has no comma and parses, and its prototype flag comes from the PrototypeDecider given at
 * construction.
 */
package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import jebl.evolution.io.ImportException;

/**
 * Importer for REBASE withrefm files.
 */
public class RebaseWithrefmImporter extends ImmediateImporter {
    private static final Logger logger = Logger.getLogger(RebaseWithrefmImporter.class.getName());

    /**
     * Asked once for each enzyme whose pattern has parsed, with its name and raw pattern string.
     */
    private final RebaseWithrefmImporter$PrototypeDecider prototypeDecider;

    /**
     * The default constructor will assume that no enzymes are prototypes.
     */
    public RebaseWithrefmImporter() {
        prototypeDecider = new RebaseWithrefmImporter$PrototypeDecider() {
            public boolean decide(String name, String pattern) {
                return false;
            }
        };
    }

    /**
     * This constructor allows the caller to define which enzymes are to be
     * considered prototypes.
     */
    public RebaseWithrefmImporter(RebaseWithrefmImporter$PrototypeDecider prototypeDecider) {
        this.prototypeDecider = prototypeDecider;
    }

    /**
     * Returns the rest of the line after prefix, trimmed and interned; for example "<1>EcoRI "
     * gives "EcoRI", and an empty prefix only trims. A line without the prefix fails the whole
     * import with an ImportException.
     */
    private String stripPrefix(String prefix, String line) throws ImportException {
        if (! line.startsWith(prefix)) {
            throw new ImportException("Line doesn't start with '" + prefix + "': " + line);
        }
        return line.substring(prefix.length()).trim().intern();
    }

    @Override
    public List readEnzymes(Reader reader) throws ImportException {
        List enzymes = new LinkedList();

        LineNumberReader r = new LineNumberReader(reader);
        try {
            String line;
            do {
                line = r.readLine();

                if (line == null || line.startsWith("<1>")) {
                    if (line != null) {
                        String name = stripPrefix("<1>", line);
                        stripPrefix("<2>", r.readLine()).split(",");
                        String pattern = stripPrefix("<3>", r.readLine());
                        String provider = stripPrefix("<4>", r.readLine());
                        String methylation = stripPrefix("<5>", r.readLine());
                        String microarrayData = stripPrefix("<6>", r.readLine());
                        String sensical = stripPrefix("<7>", r.readLine());

                        List freeFormatCommentLines = new LinkedList();

                        // The <8> line holds the first comment line, which is kept only when it is
                        // non-empty after trimming.
                        String firstFreeFormatLine = stripPrefix("<8>", r.readLine());
                        if (! firstFreeFormatLine.equals("")) {
                            freeFormatCommentLines.add(firstFreeFormatLine);
                        }
                        // Reads until a blank line, which ends the record, or until end of input.
                        // Blank lines are never stored, and at end of input the enzyme is still
                        // added before both loops stop.
                        do {
                            line = r.readLine();
                            if (line != null) {
                                String commentLine = stripPrefix("", line);
                                if (! commentLine.equals("")) {
                                    freeFormatCommentLines.add(commentLine);
                                }
                            }
                        } while (line != null && !line.equals(""));

                        // A record whose pattern is "?" or contains a comma yields no enzyme and
                        // is dropped without a log message.
                        if (! pattern.equals("?") && ! pattern.contains(",")) {
                            try {
                                RecognitionInformation recognitionInformation = RecognitionInformation.parse(pattern);
                                boolean isPrototype = prototypeDecider.decide(name, pattern);

                                enzymes.add(new RestrictionEnzyme(
                                        name,
                                        recognitionInformation,
                                        isPrototype,
                                        provider,
                                        methylation,
                                        microarrayData,
                                        sensical,
                                        freeFormatCommentLines
                                ));
                            } catch (IllegalArgumentException ex) {
                                // A pattern that RecognitionInformation.parse rejects is logged
                                // and its record skipped, so one bad entry does not abort the
                                // import.
                                logger.warning(ex.getMessage());
                            }
                        }
                    }
                }
            } while (line != null);
        } catch (IOException e) {
            throw new ImportException("IOException: " + e.getMessage());
        }

        return enzymes;
    }
}
