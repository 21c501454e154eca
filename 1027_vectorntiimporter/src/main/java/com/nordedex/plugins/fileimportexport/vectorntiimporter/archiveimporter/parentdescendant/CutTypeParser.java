/*
 * Reads a cut name and a numeric ligation-type code from tagged lines of a note record, then turns
 * them into a cut specifier when asked. handleTaggedLine fills the two fields, and getCutSpecifier
 * should be called only after that parse. With no cut name it returns the blunt flag. A name that
 * passes validation against the custom enzyme set is returned as given. A name whose first word
 * matches a known Site pattern falls back to blunt with a warning, and any other name makes it
 * rethrow the validation error.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.CutFlags;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.NoteRecordParser;
import com.nordedex.plugins.pointligation.LigationChecker;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Parses the cut portion of a Note Record: the name of the cut and the type of ligation it belongs to.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
class CutTypeParser extends NoteRecordParser {

    enum LigationType {
        Oligo,
        Restriction,
        Segment
    }

    // Package-visible so LigationRecordParser can spot where the start and end cut sections begin.
    static final int
            TAG_FIRST_CUT = 0x54,
            TAG_SECOND_CUT = 0x55;

    private static final int
            TAG_CUT_NAME = 0x5e,
            TAG_LIGATION_TYPE = 0x5b;

    // Stays null until a ligation-type line carrying 0, 1 or 2 is read.
    private LigationType ligationType;
    private String cutName;

    public CutTypeParser(BufferedReader reader) {
        super(reader);
    }

    @Override
    protected void handleTaggedLine(int tag, String value) throws DocumentImportException, IOException {
        if(tag == TAG_CUT_NAME) {
            cutName = value;
        }
        else if(tag == TAG_LIGATION_TYPE) {
            // Codes other than 0, 1 and 2 leave the previous type in place. A non-numeric value
            // throws NumberFormatException out of this method.
            switch(Integer.parseInt(value)) {
                case 0:
                    ligationType = LigationType.Oligo;
                    break;
                case 1:
                    ligationType = LigationType.Restriction;
                    break;
                case 2:
                    ligationType = LigationType.Segment;
                    break;
            }
        }
    }

    LigationType getLigationType() {
        return ligationType;
    }

    // Resolution order is a missing name, then validation, then the Site pattern fallback. The
    // assertions run only when assertions are enabled.
    CharSequence getCutSpecifier() throws DocumentOperationException {
        if(cutName == null) {
            assert ligationType != LigationType.Restriction;
            return CutFlags.BLUNT;
        }
        try {
            LigationChecker.validateCut(cutName, EnzymeSet.getCustomVNTISet());
            assert ligationType == LigationType.Restriction;
            return cutName;
        } catch(DocumentOperationException e) {
            // look for a few special cut types
            for(Site site : Site.values()) {
                // Only the first space-separated word is matched, so "ABC def" is tested as "ABC".
                String s = cutName.split(" ")[0];
                if(site.siteRegex.matcher(s).matches()) {
                    Logs.warning("Couldn't find " + cutName + "; using BLUNT flag instead.");
                    return CutFlags.BLUNT;
                }
            }
            // No Site pattern matched, so the original validation failure reaches the caller.
            throw e;
        }
    }
}
