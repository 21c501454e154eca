/*
 * Builds one "motif" annotation from a CMSite block, with one interval per listed hit, each as
 * long as the unquoted motif text. FeatureParser's default reader gathers the block, and
 * parseMotifs reads fields from the text after the CMSite marker.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.parsers;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parser for CMSite sections
 *
 */
class CMSiteParser extends FeatureParser {

    private final String marker = "CMSite";
    private static final int MOTIF_FIELD_COUNT = 5;
    private static final int INTERVAL_FIELD_COUNT = 4;

    @Override
    public boolean canParse(String blockHeader) {
        return blockHeader.contains(marker);
    }

    @Override
    protected List<SequenceAnnotation> parseAnnotations(Section section, int i) throws IOException, DocumentImportException {
        return parseMotifs(section.body, i);
    }

    protected List<SequenceAnnotation> parseMotifs(String siteString, int i) throws IOException, DocumentImportException {
        int markerIndex = siteString.indexOf(marker);
        if(markerIndex == -1) {
            throw new DocumentImportException("No " + marker + " in " + siteString);
        }
        siteString = siteString.substring(markerIndex + marker.length()).trim();
        // Fields: 0 is the quoted name, 1 the quoted motif and 3 the hit count. From field 4 on
        // there are five fields per hit, the first being the location and the second the reverse
        // flag.
        List<String> fields = Utils.a(Pattern.compile(" "), siteString);
        // A count of "0", ignoring ')', yields no annotation. Any other count needs at least 9
        // fields: the 4 before the hits plus one hit.
        if(hasNoMotifs(fields)) {
            return Collections.emptyList();
        } else if(fields.size() < 9) {
            throw new DocumentImportException("Incomplete motif");
        }


        String name = unquote(fields.get(0));
        SequenceAnnotation annotation = new SequenceAnnotation(name, "motif");
        String motif = unquote(fields.get(1));
        int motifSize = motif.length();
        int intervals = VectorNtiUtilities.parseInteger(fields.get(3));
        for (int motifIndex = 0; motifIndex < intervals; motifIndex++) {
            // Hit k reads fields 4+5k and 5+5k. A 6-letter motif at location 10 gives 10 to 15,
            // and a second hit is read from fields 9 and 10.
            int location = VectorNtiUtilities.parseInteger(fields.get(INTERVAL_FIELD_COUNT + motifIndex * MOTIF_FIELD_COUNT));
            annotation.addInterval(VectorNtiUtilities.createInterval(location, location + motifSize - 1, VectorNtiUtilities.parseBoolean(fields.get(INTERVAL_FIELD_COUNT + motifIndex * MOTIF_FIELD_COUNT + 1)), i));
        }

        return Collections.singletonList(annotation);
    }

    @Override
    protected int getRequiredParens() {
        return 1;
    }

    private boolean hasNoMotifs(List<String> fields) {
        return fields.get(INTERVAL_FIELD_COUNT - 1).replace(")", "").equals("0");
    }
}
