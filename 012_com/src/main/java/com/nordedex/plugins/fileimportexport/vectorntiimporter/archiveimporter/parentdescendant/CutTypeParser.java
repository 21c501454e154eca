/*
 * Collects the enzyme name and ligation type from one tagged block, which the TagBlockParser base
 * hands to handleTag tag by tag, and exposes them afterwards. LigationFeatureParser makes one
 * instance for each cut end, left and right, on the reader it shares with them.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.TagBlockParser;
import com.nordedex.plugins.pointligation.DigestPart;

import java.io.BufferedReader;
import java.io.IOException;

class CutTypeParser extends TagBlockParser {
    enum LigationType {
        Oligo, Restriction, Segment
    }

    final static int CUT_TYPE_START_TAG = 84;
    final static int CUT_TYPE_SECOND_TAG = 85;

    private final static int ENZYME_NAME_TAG = 94;
    private final static int LIGATION_TYPE_TAG = 91;

    private String enzymeName;
    private LigationType ligationType;

    public CutTypeParser(BufferedReader reader) {
        super(reader);
    }

    @Override
    protected void handleTag(int tag, String value) throws DocumentImportException, IOException {
        if(tag == ENZYME_NAME_TAG) {
            enzymeName = value;
        }
        else if(tag == LIGATION_TYPE_TAG) {
            // The value is a zero-based index: 0 is Oligo, 1 Restriction and 2 Segment. Any other
            // number leaves ligationType as it was, which is null if it was never set.
            int enumIndex = Integer.parseInt(value);
            switch(enumIndex) {
                case 0: ligationType = LigationType.Oligo; break;
                case 1: ligationType = LigationType.Restriction; break;
                case 2: ligationType = LigationType.Segment; break;
            }
        }
    }

    LigationType getLigationType() {
        return ligationType;
    }

    /**
     * Returns the name only when DigestPart.lookUpEnzyme accepts it. A missing name, or one whose
     * lookup throws DocumentOperationException, gives null, so callers treat both cases as having
     * no enzyme.
     */
    String getEnzymeName() {
        if(enzymeName == null) {
            assert ligationType!= LigationType.Restriction;
            return null;
        }
        try {
            DigestPart.lookUpEnzyme(enzymeName);
        } catch (DocumentOperationException e) {
            return null;
        }
        assert ligationType == LigationType.Restriction;
        return enzymeName;
    }
}
