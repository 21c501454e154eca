/*
 * Collects the range section of a ligation record: a length, two start/end pairs, an optional name
 * and an optional feature, each keyed by its tag code. Fields for tags that never appear keep
 * their defaults of 0 or null. A repeated tag overwrites the earlier value.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VectorNtiRecordParser;
import com.nordedex.plugins.pointligation.d;
import com.nordedex.plugins.pointligation.h;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Parses the range section of a ligation record
 */
class RangeParser extends VectorNtiRecordParser {

    /**
     * Package-visible because LigationRecordParser reacts to this code by handing the stream to
     * this parser.
     */
    static final int CUT_SECTION_CODE = 0x48;
    private static final int LENGTH_CODE = 0x4b;
    private static final int START_CODE = 0x4c;
    private static final int END_CODE = 0x4d;
    private static final int SECOND_START_CODE = 0x4e;
    private static final int SECOND_END_CODE = 0x4f;
    private static final int NAME_CODE = 0x51;
    private static final int FEATURE_CODE = 0x52;

    private int length;
    private int start;
    private int end;
    private int secondStart;
    private int secondEnd;
    private h feature;
    private String name;

    public RangeParser(BufferedReader reader) {
        super(reader);
    }

    @Override
    protected void handleTag(int code, String value) throws DocumentImportException, IOException {
        switch (code){
            case LENGTH_CODE: length = parseEntry(value); break;
            case START_CODE: start = parseEntry(value); break;
            case END_CODE: end = parseEntry(value); break;
            case SECOND_START_CODE: secondStart = parseEntry(value); break;
            case SECOND_END_CODE: secondEnd = parseEntry(value); break;
            case NAME_CODE: this.name = value; break;
            // Only the raw tag value is kept, and each occurrence of this tag replaces the earlier
            // object.
            case FEATURE_CODE: this.feature = new d(-1, value); break;
        }
    }

    /**
     * Turns a non-numeric value into a DocumentImportException that keeps the
     * NumberFormatException as its cause.
     */
    private static int parseEntry(String string) throws DocumentImportException {
        try{
            return Integer.parseInt(string);
        }
        catch (NumberFormatException e){
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    public SequenceAnnotationInterval getSecondaryInterval(){
        return createInterval(secondStart, secondEnd);
    }

    SequenceAnnotationInterval getModificationDate(){
        return createInterval(start, end);
    }

    int getLength(){
        return length;
    }

    /**
     * No ordering is enforced, so start may exceed end; LigationRecordParser.adjustInterval
     * handles that case.
     */
    private SequenceAnnotationInterval createInterval(int start, int end){
        return new SequenceAnnotationInterval(start, end);
    }

    h getFeature(int sourceKey){
        // Each call passes sourceKey to the same stored object before returning it. With no
        // feature tag, the result is null.
        if (feature != null){
            feature.a(sourceKey);
        }
        return feature;
    }

    String getNotes(){
        return name;
    }
}
