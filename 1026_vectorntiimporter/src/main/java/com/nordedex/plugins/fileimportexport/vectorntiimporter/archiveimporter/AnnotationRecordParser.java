/*
 * Collects the fields of one annotation record into name, type, strand, bounds and qualifiers. It
 * then turns them into a sequence annotation and, when qualifiers exist, a note. The constructor
 * reads the record at once, so callers only need buildAnnotation, buildNote and getName.
 * buildAnnotation fills in a missing name, so buildNote and getName see that name only if
 * buildAnnotation ran first.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;
import com.nordedex.utilities.NoteUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a single annotation record.
 */
class AnnotationRecordParser extends BaseRecordReader
{
    /**
     * Passed with start, end and strand to createInterval when the annotation is built.
     */
    private final int sequenceLength;
    private static final int TYPE_CODE = 51;
    private static final int NAME_CODE = 52;
    private static final int STRAND_CODE = 53;
    private static final int ALT_NAME_CODE = 54;
    private static final int START_CODE = 55;
    private static final int END_CODE = 56;
    private static final int QUALIFIERS_CODE = 286;

    AnnotationRecordParser(BufferedReader in, int sequenceLength) throws DocumentImportException, IOException {
        super(in);
        this.sequenceLength = sequenceLength;
        // Field initializers below run after super(in) returns and before this body, so the
        // qualifier map and defaults exist when readRecord starts.
        readRecord(50);
    }

    private String type = null;
    private String name = null;
    private String alternateName = null;
    private boolean reverseStrand = false;
    /**
     * Both bounds stay -1 when the record lacks a start or end field, and are passed on to
     * createInterval as they are.
     */
    private int start = -1;
    private int end = -1;
    /**
     * Every qualifiers field adds to this map; a key seen again replaces the earlier value.
     */
    private Map<String, String> qualifiers = new HashMap<String, String>();

    @Override
    protected void parseField(int code, String value) throws DocumentImportException, IOException {
        // Codes not matched in this chain are ignored and leave the defaults in place.
        if (code == TYPE_CODE) {
            // type
            final int k = ImportDocuments.parseInt(value);
            // A -1 from parseInt leaves type null, and buildAnnotation then returns null for the
            // whole record.
            if (k != -1) {
                this.type = ImportDocuments.getAnnotationType(k);
            }
        } else if (code == NAME_CODE) {
            this.name = value;
        } else if (code == ALT_NAME_CODE) {
            this.alternateName = value;
        } else if (code == STRAND_CODE) {
            this.reverseStrand = ImportDocuments.parseBoolean(value);
        } else if (code == START_CODE) {
            this.start = ImportDocuments.parseInt(value);
        } else if (code == END_CODE) {
            this.end = ImportDocuments.parseInt(value);
        } else if (code == QUALIFIERS_CODE) {
            this.qualifiers.putAll(ImportDocuments.parseQualifiers(value));
        }
    }

    DocumentNote buildNote() throws DocumentImportException {
        // No qualifiers means no note, rather than an empty one.
        if (qualifiers.isEmpty()) {
            return null;
        }
        try {
            return NoteUtilities.getNote(name, qualifiers);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    SequenceAnnotation buildAnnotation() throws DocumentImportException {
        if (this.type == null) {
            return null;
        }
        // The fallback is stored in the field, so getName returns it afterwards. For example, no
        // name with alternate name "ori" gives "ori"; with neither, the type string becomes the
        // name.
        if (this.name == null) {
            if (this.alternateName != null) {
                this.name = this.alternateName;
            } else {
                this.name = this.type;
            }
        }
        final SequenceAnnotation sa = ImportDocuments.createAnnotation(name, type, alternateName);
        for (Map.Entry<String, String> entry : this.qualifiers.entrySet()) {
            sa.addQualifier(entry.getKey(), entry.getValue());
        }
        sa.addInterval(ImportDocuments.createInterval(this.start, this.end, this.reverseStrand, sequenceLength));
        return sa;
    }

    public String getName() {
        return this.name;
    }
}
