/*
 * Collects the interval section of a note record tag by tag: a length, insert and site start/end
 * coordinates, an optional raw sequence and an optional ligation string. Integer fields stay 0
 * when their tag never appears. LigationRecordParser drives the reading and then pulls the results
 * through package getters. applyPosition gives the stored ligation its final position.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.NoteRecordParser;
import com.nordedex.plugins.pointligation.Ligation;
import com.nordedex.plugins.pointligation.SequenceFragment;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Represents the portion of a Note Record which defines an interval and ligation.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
class IntervalRecordParser extends NoteRecordParser {

    // Package-visible so LigationRecordParser can hand reading over to this parser when it meets
    // this tag.
    static final int TAG_INSERT_BASE = 0x48;

    private static final int
            TAG_LENGTH = 0x4b,
            TAG_INSERT_START = 0x4c,
            TAG_INSERT_END = 0x4d,
            TAG_SITE_START = 0x4e,
            TAG_SITE_END = 0x4f,
            TAG_SEQUENCE = 0x51,
            TAG_LIGATION = 0x52;

    private int length;
    private int insertStart, insertEnd;
    private int siteStart, siteEnd;

    private Ligation ligation;
    private String sequence;

    public IntervalRecordParser(BufferedReader reader) {
        super(reader);
    }

    @Override
    protected void handleTaggedLine(int tag, String value) throws DocumentImportException, IOException {
        // Tags not listed here are ignored and leave the fields unchanged.
        switch(tag) {
            case TAG_LENGTH:
                length = parseFirstEntry(value);
                break;
            case TAG_INSERT_START:
                insertStart = parseFirstEntry(value);
                break;
            case TAG_INSERT_END:
                insertEnd = parseFirstEntry(value);
                break;
            case TAG_SITE_START:
                siteStart = parseFirstEntry(value);
                break;
            case TAG_SITE_END:
                siteEnd = parseFirstEntry(value);
                break;
            case TAG_SEQUENCE:
                sequence = value;
                break;
            case TAG_LIGATION:
                // The fragment keeps position -1 until applyPosition sets one.
                ligation = new SequenceFragment(-1, value);
                break;
        }
    }

    // Parses the whole value as one integer. "12" gives 12, while "12 3" or "" raise
    // DocumentImportException carrying the parse message.
    private static int parseFirstEntry(String value) throws DocumentImportException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    // Builds a new interval on each call, so a record with no site tags yields the interval (0,
    // 0).
    public SequenceAnnotationInterval getSiteInterval() {
        return createInterval(siteStart, siteEnd);
    }

    SequenceAnnotationInterval getInsertInterval() {
        return createInterval(insertStart, insertEnd);
    }

    int getLength() {
        return length;
    }

    private SequenceAnnotationInterval createInterval(int A, int B) {
        return new SequenceAnnotationInterval(A, B);
    }

    // Changes and returns the single stored ligation, so repeated calls move the same object.
    // Returns null when no ligation tag was read.
    Ligation applyPosition(int position) {
        if(ligation != null) {
            ligation.setPosition(position);
        }
        return ligation;
    }

    String getSequence() {
        return sequence;
    }
}
