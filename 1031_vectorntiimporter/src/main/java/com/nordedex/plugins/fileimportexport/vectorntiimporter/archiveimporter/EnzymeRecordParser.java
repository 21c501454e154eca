/*
 * Parses one restriction-enzyme record from an archive into a single-enzyme EnzymeSetDocument.
 * handleEntry keeps the name, recognition sequence and cut position from keyed entries, and the
 * cut-position entry reads its extra lines straight from the same reader. parseRecord then checks
 * that all three are set, builds the enzyme from its name and a REBASE descriptor, and wraps it in
 * a document. Library IllegalArgumentExceptions and malformed cut-position lines become
 * DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

class EnzymeRecordParser extends ArchiveRecord {

    /**
     * The base class's reader, kept so readCutPosition can consume the lines that follow a
     * cut-position entry.
     */
    private final BufferedReader reader;

    EnzymeRecordParser(BufferedReader reader) {
        super(reader);
        this.reader = reader;
    }

    /**
     * Set only by handleEntry; nothing in this class clears them between records.
     */
    String enzymeName = null;
    String recognitionSequence = null;
    CutPosition cutPosition = null;

    @Override
    protected AnnotatedPluginDocument parseRecord() throws DocumentImportException, IOException {
        readUntil(1);

        // a single enzyme is stored as an EnzymeSetDocument
        final RestrictionEnzyme enzyme = buildEnzyme();

        // The set is given an empty name.
        return buildDocument(Collections.singleton(enzyme), "");
    }

    protected AnnotatedPluginDocument buildDocument(final Set<RestrictionEnzyme> enzymes, final String name) {
        return VectorNtiUtils.createDocument(new EnzymeSetDocument(enzymes, name), null,
                Collections.<String>emptyList(), Collections.<String, List<AnnotatedPluginDocument>>emptyMap());
    }

    @Override
    protected void handleEntry(int entryKey, String stringEntryData) throws DocumentImportException, IOException {
        switch (entryKey) {
            case 2:
                enzymeName = stringEntryData;
                break;
            case 3:
                recognitionSequence = stringEntryData;
                break;
            case 4:
                // The entry value is the 1-based top-strand cut; the lines that follow in the
                // record supply the rest of the cut position.
                cutPosition = readCutPosition(VectorNtiUtils.parseInt(stringEntryData), reader);
                break;
            case 255:
            case 256:
            case 254:
            case 206:
            default:
            // don't care
        }
    }

    /**
     * Fails unless name, sequence and cut position are all set. The pattern and the one cut
     * position are turned into a REBASE descriptor, and the enzyme is built from that descriptor
     * and the name.
     */
    RestrictionEnzyme buildEnzyme()
            throws DocumentImportException {
        validateFields();

        RestrictionPattern recognitionPattern = buildPattern();

        final List<CutPosition> cutPositions = Collections.singletonList(cutPosition);
        final RecognitionInformation recognitionInformation = new RecognitionInformation(recognitionPattern,
                cutPositions);
        RestrictionEnzyme enzyme = createEnzyme(recognitionInformation);
        return enzyme;
    }

    private void validateFields()
            throws DocumentImportException {
        if (enzymeName == null) {
            throw new DocumentImportException("Enzyme had no name");
        }
        if (recognitionSequence == null) {
            throw new DocumentImportException("Enzyme had no recognition sequence");
        }
        if (cutPosition == null) {
            throw new DocumentImportException("Enzyme had no cut position");
        }
    }

    private RestrictionEnzyme createEnzyme(RecognitionInformation recognitionInformation)
            throws DocumentImportException {
        try {
            return RestrictionEnzyme.forNameAndRebaseDescriptor(enzymeName,
                    recognitionInformation.toRebaseDescriptor());
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private RestrictionPattern buildPattern()
            throws DocumentImportException {
        RestrictionPattern recognitionPattern;
        try {
            recognitionPattern = new RestrictionPattern(recognitionSequence);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return recognitionPattern;
    }

    /**
     * Converts the 1-based values to 0-based. Example: entry value 3 and a next token of 5 give
     * top0 2 and bottom0 4; if the boolean token then parses false and the length token is 8,
     * bottom0 becomes 8 - 2 = 6.
     */
    private static CutPosition readCutPosition(int lineNumber, BufferedReader reader)
            throws IOException, DocumentImportException {
        int top0 = lineNumber - 1;
        int bottom0 = VectorNtiUtils.parseInt(readTokenValue(reader)) - 1;
        VectorNtiUtils.readUntil(reader, 1);

        boolean bottomIsZero = VectorNtiUtils.parseBoolean(readTokenValue(reader));
        boolean negativeStrand = !bottomIsZero;

        int recognitionLength = VectorNtiUtils.parseInt(readTokenValue(reader));
        if (negativeStrand) {
            bottom0 = recognitionLength - top0;
        }
        return new CutPosition(top0, bottom0);
    }

    /**
     * Reads one "key|value" line and returns the value, so "key|5" gives "5". A missing line, or
     * any token count other than two, fails; because split drops trailing empty strings, "key|"
     * also fails, with one token.
     */
    private static String readTokenValue(final BufferedReader reader) throws IOException, DocumentImportException {
        String line = reader.readLine();
        if (line == null) {
            throw new DocumentImportException("End of enzyme during cut position");
        }
        String[] tokens = line.split("\\|");
        if (tokens.length != 2) {
            throw new DocumentImportException("Expected 2 tokens but found " + tokens.length + " on line " + line);
        }
        return tokens[1];
    }
}
