/*
 * Parses one enzyme record into a single-enzyme EnzymeSetDocument. parseField stores the name from
 * code 2 and the recognition sequence from code 3. Code 4 gives the forward cut, and
 * readCutPosition then reads the following lines straight from the reader to finish the cut
 * position. buildEnzyme requires all three values, builds the recognition sequence and cut
 * definition, and creates the enzyme. Library exceptions are rewrapped as DocumentImportException
 * so callers see one failure type.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeDefinition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionSequence;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

class EnzymeRecordParser extends TypedRecordReader {
    /**
     * Kept here because the base class's reader is private and readCutPosition must consume lines
     * directly.
     */
    private final BufferedReader reader;

    EnzymeRecordParser(BufferedReader reader) {
        super(reader, 1);
        this.reader = reader;
    }

    String name = null;
    String recognitionSequence = null;
    CutPosition cutPosition = null;
    private static final int NAME_CODE = 2;
    private static final int CODE_206 = 206;
    private static final int RECOGNITION_CODE = 3;
    private static final int CODE_254 = 254;
    private static final int CUT_CODE = 4;

    @Override
    protected AnnotatedPluginDocument buildDocument() throws DocumentImportException, IOException {
        return ImportDocuments.createAnnotatedDocument(new EnzymeSetDocument(Collections.singleton(buildEnzyme()), ""),
                        null, Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * Does not delegate to the base class, so codes 255 and 256 do not start a note read here and
     * no dates are recorded. Codes 206 and 254 and any unlisted code are also dropped.
     */
    @Override
    protected void parseField(int code, String value) throws DocumentImportException, IOException {
        if (code == NAME_CODE) {
            this.name = value;
        }
        else if (code == CODE_206 || code == CODE_254 || code == 256 || code == 255) {
            // ignore
        }
        else if (code == RECOGNITION_CODE) {
            this.recognitionSequence = value;
        }
        else if (code == CUT_CODE) {
            // The code-4 value is the forward cut; the reader is advanced past the lines
            // describing the rest of the cut.
            this.cutPosition = readCutPosition(ImportDocuments.parseInt(value), reader);
        }
    }

    /**
     * Must be called after the record has been read; validate throws if the name, recognition
     * sequence or cut position is missing.
     */
    RestrictionEnzyme buildEnzyme() throws DocumentImportException {
        validate();
        RecognitionSequence recSequence = buildRecognitionSequence();
        List<CutPosition> positions = Collections.singletonList(cutPosition);
        return createEnzyme(new EnzymeDefinition(recSequence, positions));
    }

    private void validate() throws DocumentImportException {
        if(this.name == null) {
            throw new DocumentImportException("Enzyme had no name");
        }
        if(this.recognitionSequence == null) {
            throw new DocumentImportException("Enzyme had no recognition sequence");
        }
        if(this.cutPosition == null) {
            throw new DocumentImportException("Enzyme had no cut position");
        }
    }

    private RestrictionEnzyme createEnzyme(EnzymeDefinition definition) throws DocumentImportException {
        try {
            return RestrictionEnzyme.create(name, definition.getSpecification());
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private RecognitionSequence buildRecognitionSequence() throws DocumentImportException {
        try {
            return new RecognitionSequence(recognitionSequence);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Consumes exactly four lines after the code-4 line: reverse cut, one skipped line, a boolean
     * flag and the recognition sequence length. The flag is negated before use, so a false flag
     * means the reverse cut is derived from the length.
     */
    private static CutPosition readCutPosition(int forwardCut, BufferedReader reader) throws IOException, DocumentImportException {
        int reverseCut = ImportDocuments.parseInt(readValue(reader));
        ImportDocuments.skipLines(reader, 1);
        boolean cutIsReverse = ImportDocuments.parseBoolean(readValue(reader));
        int recSeqLength = ImportDocuments.parseInt(readValue(reader));
        return createCutPosition(forwardCut, reverseCut, !cutIsReverse, recSeqLength);
    }

    /**
     * Converts the forward cut to zero-based. Example: enzForward 2 gives cutForward 1. With
     * numCutsIsReverse false and reverseCut 6, cutReverse is 5; with it true and recSeqLength 6,
     * cutReverse is 6 - 1 = 5.
     */
    public static CutPosition createCutPosition(int enzForward, int reverseCut, boolean numCutsIsReverse, int recSeqLength) {
        int cutForward = enzForward -1 /*convert from one to zero base numbering*/;
        int cutReverse = numCutsIsReverse ? (recSeqLength - cutForward) :  (reverseCut -1);
        return new CutPosition(cutForward, cutReverse);
    }

    /**
     * Returns the text after the pipe, e.g. "5|3" gives "3". "5|" splits to one token because
     * trailing empty strings are dropped, so it throws, as does "5|3|x".
     */
    private static String readValue(final BufferedReader reader) throws IOException, DocumentImportException {
        String nextLine = reader.readLine();
        if(nextLine == null) {
            throw new DocumentImportException("End of enzyme during cut position");
        }
        String[] split = nextLine.split("\\|");
        if(split.length != 2) {
            throw new DocumentImportException("Expected 2 tokens but found " + split.length + " on line " + nextLine);
        }
        return split[1];
    }
}
