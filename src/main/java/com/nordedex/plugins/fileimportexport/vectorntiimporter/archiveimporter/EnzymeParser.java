/*
 * Reads one restriction-enzyme record into a name, a recognition sequence and a cut position, then
 * wraps the enzyme in a one-enzyme EnzymeSetDocument. handleTag stores the name and the site. The
 * cut-position tag makes it read further lines straight from the same reader, outside the normal
 * tag handling. createDocument calls buildEnzyme, which throws DocumentImportException unless all
 * three fields were seen.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.o;
import com.nordedex.geneious.common.restrictionAnalysis.p;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

class EnzymeParser extends AbstractRecordImporter {

    /**
     * The same reader the base class reads from, kept so readCutPosition can take the extra cut
     * lines directly from it.
     */
    private final BufferedReader reader;

    EnzymeParser(BufferedReader reader) {
        super(reader, TAG_RECORD_START);
        this.reader = reader;
    }

    String enzymeName = null;
    String recognitionSequence = null;
    CutPosition cutPosition = null;

    private static final int TAG_RECORD_START = 0x1;

    private static final int TAG_ENZYME_NAME = 0x2;
    private static final int TAG_ENZYME_START = 0xCE;
    private static final int TAG_FORWARD_RIGHT_CUT = 0xFE;

    private static final int TAG_RECOGNITION_SITE = 0x3;
    private static final int TAG_CUT_POSITION = 0x4;
    private static final int TAG_ENZYME_END = 0xFF;

    @Override
    protected AnnotatedPluginDocument createDocument() throws DocumentImportException, IOException {
        RestrictionEnzyme enz = buildEnzyme();

        return VectorNtiUtilities.createAnnotatedDocument(new EnzymeSetDocument(Collections.singleton(enz), ""), null, Collections.emptyList(), Collections.emptyMap());
    }

    @Override
    protected void handleTag(int tag, String value) throws DocumentImportException, IOException {
        if (tag == TAG_ENZYME_NAME) {
            enzymeName = value;
        } else if(tag == TAG_ENZYME_START || tag == TAG_FORWARD_RIGHT_CUT || 0x100 == tag || TAG_ENZYME_END == tag) {
            // ignore
        } else if (tag == TAG_RECOGNITION_SITE) {
            recognitionSequence = value;
        } else if (tag == TAG_CUT_POSITION) {
            // The tag's value is the one-based left cut; the four lines that follow it are used up
            // here, so the base parser never sees them as tags.
            cutPosition = readCutPosition(VectorNtiUtilities.parseInteger(value), reader);
        }
    }

    RestrictionEnzyme buildEnzyme() throws DocumentImportException {
        validateFields();

        p site = buildRecognitionSite();

        // Every enzyme built here has exactly one cut position.
        List<CutPosition> cutPositions = Collections.singletonList(cutPosition);
        o definition = new o(site, cutPositions);

        return createEnzyme(definition);
    }

    private void validateFields() throws DocumentImportException {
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

    private RestrictionEnzyme createEnzyme(o definition) throws DocumentImportException {
        try {
            // A DocumentOperationException from creating the enzyme is rethrown as
            // DocumentImportException, so callers handle one exception type.
            return RestrictionEnzyme.a(enzymeName, definition.b());
        } catch (DocumentOperationException ex) {
            throw new DocumentImportException(ex.getMessage(), ex);
        }
    }

    private p buildRecognitionSite() throws DocumentImportException {
        try {
            // An IllegalArgumentException from building the site is rethrown as
            // DocumentImportException.
            return new p(recognitionSequence);
        } catch (IllegalArgumentException ex) {
            throw new DocumentImportException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads four lines: the forward right cut, one line skipped, a strand-order flag, and a
     * reverse index that is not shifted to zero-based. For leftCut 5, forward 9 and reverse 12,
     * leftStrand is 4; rightStrand is 8 when the flag is true, and 12 - 4 = 8 when it is false.
     */
    private static CutPosition readCutPosition(final int leftCut, BufferedReader reader) throws IOException, DocumentImportException {
        int leftStrand = leftCut - 1; //convert to zero-based from one-based
        int rightCutForwardBaseIndex =  VectorNtiUtilities.parseInteger(readSecondToken(reader)) - 1; //convert to zero-based from one-based

        final int rightStrand;
        VectorNtiUtilities.skipLines(reader, 1);

        boolean topStrandFirst = VectorNtiUtilities.parseBoolean(readSecondToken(reader));

        int rightCutReverseBaseIndex = VectorNtiUtilities.parseInteger(readSecondToken(reader));

        if (topStrandFirst) {
            rightStrand = rightCutForwardBaseIndex;
        } else {
            rightStrand = (rightCutReverseBaseIndex - leftStrand);
        }


        return new CutPosition(leftStrand, rightStrand);
    }

    /**
     * Each line must be "label|value"; String.split drops trailing empty tokens, so "x|" gives one
     * token and throws.
     */
    private static String readSecondToken(BufferedReader reader) throws IOException, DocumentImportException {
        String line = reader.readLine();
        if(line == null) {
            throw new DocumentImportException("End of enzyme during cut position");
        }
        String[] split = line.split("\\|");
        if(split.length != 2) {
            throw new DocumentImportException("Expected 2 tokens but found "+split.length+" on line "+line);
        }
        return split[1];
    }
}
