/*
 * Reads REBASE withrefm records and turns each into an Enzyme whose commercial flag comes from an
 * EnzymeFilter. Each record starts at a line tagged <1> and runs through lines tagged <2> to <8>,
 * plus reference lines up to a blank line.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionSite;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.importers.RecordImporter;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import jebl.evolution.io.ImportException;

/**
 * Reads enzymes from REBASE files in withrefm format.
 */
class WithrefmImporter extends RecordImporter<Enzyme> {
    private static final Logger LOGGER = Logger.getLogger(WithrefmImporter.class.getName());
    
    /**
     * Decides for each record, from the name and the recognition sequence, whether the enzyme is
     * marked commercially available.
     */
    interface EnzymeFilter {
        boolean accepts(String name, String recognitionSequence);
    }
    private final EnzymeFilter enzymeFilter;

    /**
     * Constructs an importer that marks no enzyme as commercially available.
     */
    WithrefmImporter() {
        this.enzymeFilter = new EnzymeFilter() {
            @Override
            public boolean accepts(String name, String sequence) {
                return false;
            }
        };
    }

    /**
     * @param enzymeFilter An enzyme filter used to determine which enzymes are
     * commercially available
     */
    WithrefmImporter(EnzymeFilter enzymeFilter) {
        this.enzymeFilter = enzymeFilter;
    }

    /**
     * Strips the tag and surrounding whitespace, so "<3> GAATTC" gives "GAATTC". A null field,
     * meaning the input ended mid-record, or a wrong tag throws ImportException, and an empty tag
     * accepts any line.
     */
    private String extractField(String header, String field) throws ImportException {
        if (field == null || !field.startsWith(header))
            throw new ImportException("Line doesn't start with '" + header + "': " + field);
        return field.substring(header.length()).trim().intern();
    }

    public List<Enzyme> parse(Reader source) throws ImportException {
        List<Enzyme> enzymes = new LinkedList<Enzyme>();
        LineNumberReader input = new LineNumberReader(source);
        while (true) {
            try {
                String firstLine;
                // Lines before the next <1> tag are skipped; the end of input ends the whole
                // parse.
                do {
                    firstLine = input.readLine();
                    if (firstLine == null) break;
                } while (!firstLine.startsWith("<1>"));

                if (firstLine == null) break;

                String name = extractField("<1>", firstLine);
                // The next seven lines must carry the tags <2> to <8> in order, with no lines
                // between them.
                String isoschizomers = extractField("<2>", input.readLine());
                
                // the isoschizomers are not stored
                isoschizomers.split(",");

                String recognitionSequence = extractField("<3>", input.readLine());

                String sourceCode = extractField("<4>", input.readLine());

                String suppliers = extractField("<5>", input.readLine());

                String methylationCode = extractField("<6>", input.readLine());
                String cutSpecificity = extractField("<7>", input.readLine());

                List<String> references = new LinkedList<String>();
                String temp = extractField("<8>", input.readLine());
                if (!temp.equals(""))
                    references.add(temp);

                String referencesWithRefm = null;

                
                // Every later non-blank line is taken as a reference until a blank line or the end
                // of input ends the record.
                do {
                    referencesWithRefm = input.readLine();
                    if (referencesWithRefm != null) {
                        temp = extractField("", referencesWithRefm);
                        if (!temp.equals("")) {
                            references.add(temp);
                        }
                    }
                } while (referencesWithRefm != null && !referencesWithRefm.equals(""));

                // Sites with ? or commas are dropped only after the whole record has been read, so
                // the reader stays at a record boundary.
                if (recognitionSequence.contains("?") || recognitionSequence.contains(",")) {
                    continue;
                }

                try {
                    RecognitionSite recognitionSite = RecognitionSite.parse(recognitionSequence);
                    boolean commerciallyAvailable = enzymeFilter.accepts(name, recognitionSequence);
                    enzymes.add(new Enzyme(name, recognitionSite, commerciallyAvailable, sourceCode, suppliers, methylationCode, cutSpecificity, references));
                } catch (DocumentOperationException e1) {
                    LOGGER.warning(e1.getMessage());
                } 
            } catch (IOException ioe) {
                // An I/O error ends parsing and discards the enzymes read so far.
                throw new ImportException("IOException: " + ioe.getMessage());
            }
            
        }
        return enzymes;
    }
}
