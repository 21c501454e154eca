/*
 * Reads a range block's numeric fields, optional sequence text and optional label into fields.
 * LigationFeatureParser reads them back through the getters after parseUntil returns.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.TagBlockParser;
import com.nordedex.plugins.pointligation.LigationPart;
import com.nordedex.plugins.pointligation.OligoPart;

import java.io.BufferedReader;
import java.io.IOException;

class RangeParser extends TagBlockParser {
    final static int BLOCK_TAG = 72;

    private final static int FIRST_TAG = 75;
    private final static int SECOND_TAG = 76;
    private final static int THIRD_TAG = 77;
    private final static int FOURTH_TAG = 78;
    private final static int FIFTH_TAG = 79;
    private final static int SEQUENCE_TAG = 81;
    private final static int LABEL_TAG = 82;

    /**
     * Any of these whose tag never appears stays 0.
     */
    private int primaryStart;
    private int secondaryStart;
    private int secondaryEnd;
    private int primaryEnd;
    private int offset;

    private LigationPart ligationFeature;
    private String sequenceText;

    public RangeParser(BufferedReader reader) {
        super(reader);
    }

    @Override
    protected void handleTag(int tag, String value) throws DocumentImportException, IOException {
        switch (tag) {
            case FIRST_TAG:
                offset = parseIntField(value);
                break;
            case SECOND_TAG:
                secondaryStart = parseIntField(value);
                break;
            case THIRD_TAG:
                secondaryEnd = parseIntField(value);
                break;
            case FOURTH_TAG:
                primaryStart = parseIntField(value);
                break;
            case FIFTH_TAG:
                primaryEnd = parseIntField(value);
                break;
            case SEQUENCE_TAG:
                sequenceText = value;
                break;
            case LABEL_TAG:
                // A label becomes an OligoPart whose index is set later by createFeature, and the
                // label's length is taken off secondaryEnd. For example, 120 with label ACGT gives
                // 116. If the THIRD_TAG value arrives after the label, it overwrites this result.
                int blockLength = value.length();
                ligationFeature = new OligoPart(-1, value);
                secondaryEnd -= blockLength;
                break;
        }
    }

    /**
     * Wraps a malformed number in DocumentImportException, so it surfaces as an import failure
     * rather than a NumberFormatException.
     */
    private static int parseIntField(String s) throws DocumentImportException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    public SequenceAnnotationInterval getPrimaryInterval() {
        return createInterval(primaryStart, primaryEnd);
    }
    SequenceAnnotationInterval getSecondaryInterval() {
        return createInterval(secondaryStart, secondaryEnd);
    }

    int getOffset() {
        return offset;
    }

    /**
     * Values are passed as read, with no check that start is at most end. LigationFeatureParser
     * relies on from being greater than to for ranges that cross the origin.
     */
    private SequenceAnnotationInterval createInterval(int start, int end) {
        return new SequenceAnnotationInterval(start, end);
    }

    /**
     * Returns null when no label tag was read. Otherwise it returns the same OligoPart, re-indexed
     * with the given id on each call.
     */
    LigationPart createFeature(int id) {
        if(ligationFeature != null) {
            ligationFeature.setIndex(id);
        }
        return ligationFeature;
    }

    String getSequenceText() {
        return sequenceText;
    }
}
