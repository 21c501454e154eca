/*
 * Reads the cut-type section of a ligation record from the tag stream. It keeps the ligation kind
 * and any custom enzyme set name, and reports which enzyme set name applies.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.r;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VectorNtiRecordParser;
import com.nordedex.plugins.pointligation.g;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Parses a cut type part of a ligation record in VectorNTI.
 */
class CutTypeParser extends VectorNtiRecordParser {
    /**
     * Package-visible so LigationRecordParser can use it: the range section is read up to this
     * tag, and the second constant marks where a second cut-type section starts.
     */
    static final int LIGATION_TYPE_TAG = 0x54;
    static final int SECOND_LIGATION_TYPE_TAG = 0x55;
    private static final int ENZYME_SET_TAG = 0x5e;
    private static final int LIGATION_KIND_TAG = 0x5b;

    static enum LigationType{
        Oligo,
        Restriction,
        Segment}

    private LigationType ligationType;
    private String customEnzymeSetName;

    public CutTypeParser(BufferedReader reader) {
        super(reader);
    }

    @Override
    protected void handleTag(int code, String value) throws DocumentImportException, IOException {
        // 0x5e is the ENZYME_SET_TAG value. Any tag other than it and LIGATION_KIND_TAG is
        // ignored.
        if (code == 0x5e){
            customEnzymeSetName = value;
        }
        else{
            switch (code){
                case LIGATION_KIND_TAG:{
                    // A non-numeric value throws NumberFormatException. Numbers other than 0, 1 or
                    // 2 leave ligationType as it was, which is null if it was never set.
                    switch (Integer.parseInt(value)){
                        case 0: ligationType = LigationType.Oligo; break;
                        case 1: ligationType = LigationType.Restriction; break;
                        case 2: ligationType = LigationType.Segment; break;
                    }
                    break;
                }
            }
        }
    }

    LigationType getLigationType(){
        return ligationType;
    }

    CharSequence getEnzymeSetName() throws DocumentOperationException {
        // These asserts only run with assertions enabled. They tie a custom set name to the
        // Restriction kind, and its absence to any other kind.
        if (customEnzymeSetName == null){
            assert ligationType != LigationType.Restriction;
            return r.a;
        }
        g.a(customEnzymeSetName, EnzymeSet.getCustomVNTISet());
        assert ligationType == LigationType.Restriction;
        return customEnzymeSetName;
    }
}
