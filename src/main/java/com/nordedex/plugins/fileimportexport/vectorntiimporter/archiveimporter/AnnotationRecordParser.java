/*
 * Parses one annotation record from a tagged record stream into feature fields, then turns them
 * into a SequenceAnnotation and an optional DocumentNote. The constructor reads the whole record
 * at once, up to tag 50, so handleTag has filled every field before either build method is called.
 * Both build methods read the same collected qualifiers. buildAnnotation also fills in a missing
 * featureType, and buildNote sees that value only if it runs afterwards.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.NoteUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class AnnotationRecordParser extends VectorNtiRecordParser {

    /**
     * Passed unchanged to createInterval for the one interval each annotation gets; its meaning is
     * left to that helper.
     */
    private final int frame;

    AnnotationRecordParser(BufferedReader reader, int frame) throws DocumentImportException, IOException {
        super(reader);
        this.frame = frame;

        // Reading happens inside the constructor, so callers must not read this record from the
        // shared reader again.
        readUntilTag(50);
    }

    private String featureName = null;
    private String featureType = null;
    private String label = null;
    private boolean complement = false;
    /**
     * -1 marks a position whose tag never appeared; buildAnnotation passes start and end to
     * createInterval as they are.
     */
    private int start = -1;
    private int end = -1;
    private Map<String,String> qualifiers = new HashMap<String, String>();

    private static final int TAG_FEATURE_NAME = 0x33;
    private static final int TAG_FEATURE_TYPE = 0x34;
    private static final int TAG_COMPLEMENT = 0x35;
    private static final int TAG_LABEL = 0x36;
    private static final int TAG_START = 0x37;
    private static final int TAG_END2 = 0x38;
    private static final int TAG_QUALIFIERS = 0x011E;

    @Override
    protected void handleTag(int tag, String value) throws DocumentImportException, IOException {
        if (tag == TAG_FEATURE_NAME) {
            // This tag carries a numeric code rather than text, mapped through lookupFeatureType;
            // when parseInteger yields -1, featureName stays null and buildAnnotation returns
            // null.
            int type = VectorNtiUtilities.parseInteger(value);
            if (type != -1) {
                this.featureName = VectorNtiUtilities.lookupFeatureType(type);
            }
        } else if (tag == TAG_FEATURE_TYPE) {
            this.featureType = value;
        } else if (tag == TAG_LABEL) {
            this.label = value;
        } else if (tag == TAG_COMPLEMENT) {
            this.complement = VectorNtiUtilities.parseBoolean(value);
        } else if (tag == TAG_START) {
            this.start = VectorNtiUtilities.parseInteger(value);
        } else if (tag == TAG_END2) {
            this.end = VectorNtiUtilities.parseInteger(value);
        } else if (tag == TAG_QUALIFIERS) {
            // putAll lets a later qualifier tag override an earlier one with the same key.
            qualifiers.putAll(VectorNtiUtilities.parseQualifiers(value));
        }
    }

    DocumentNote buildNote() throws DocumentImportException {
        // A record without qualifiers yields no note, so callers must accept null.
        if (qualifiers.isEmpty()) {
            return null;
        }
        try {
            // featureType is null here unless a type tag was read or buildAnnotation already
            // filled it in.
            return NoteUtilities.getNote(featureType, qualifiers);
        } catch (DocumentOperationException ex) {
            throw new DocumentImportException(ex.getMessage(), ex);
        }
    }

    SequenceAnnotation buildAnnotation() throws DocumentImportException {
        if (featureName == null) {
            return null;
        }
        // Fallback order is explicit type, then label, then featureName; with no type tag and
        // label "lacZ", the type becomes "lacZ".
        if (featureType == null) {
            if (label != null) {
                featureType = label;
            } else {
                featureType = featureName;
            }
        }
        SequenceAnnotation annotation = VectorNtiUtilities.createAnnotation(featureType,  featureName, label);

        for (Map.Entry<String, String> qualifier : qualifiers.entrySet()) {
            annotation.addQualifier(qualifier.getKey(), qualifier.getValue());
        }

        SequenceAnnotationInterval interval = VectorNtiUtilities.createInterval(start, end, complement, frame);
        annotation.addInterval(interval);
        return annotation;
    }

}
