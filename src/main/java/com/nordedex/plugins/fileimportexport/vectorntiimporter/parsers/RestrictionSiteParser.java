/*
 * Turns one CRSite block into one "restriction site" annotation per listed site, each with one
 * interval and a recognition-pattern qualifier. The fields after the marker give the name, the
 * quoted pattern text, cut positions, the site count, and then a location and reverse flag per
 * site. Cut positions become 0-based and move each location so that the interval spans the pattern
 * text.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.parsers;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.o;
import com.nordedex.geneious.common.restrictionAnalysis.p;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses restriction sites
 *
 */
class RestrictionSiteParser extends FeatureParser {

    private static final String restrictionMarker = "(CRSite (CStringList) ";

    @Override
    public boolean canParse(String blockHeader) {
        return blockHeader.contains("CRSite");
    }

    @Override
    protected List<SequenceAnnotation> parseAnnotations(Section section, int i) throws IOException, DocumentImportException {
        return parseRestrictionSites(section.body);
    }

    protected List<SequenceAnnotation> parseRestrictionSites(String siteString) throws IOException, DocumentImportException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        int equals = siteString.indexOf("=");
        if(equals == -1) {
            throw new DocumentImportException("No = in " + siteString);
        }
        // The marker must begin right after the first '='; a body with anything between them is
        // rejected.
        if(siteString.indexOf(restrictionMarker) != equals+1)
            throw new DocumentImportException("Expected" + restrictionMarker + " at index " + (equals+1) + " in " + siteString);
        siteString = siteString.substring(equals + restrictionMarker.length() + 1);

        //Name, enz, cutPos, topCutPos, numInstances
        //(loc direction...)
        //(,...)?


        List<String> fields = Utils.a(Pattern.compile(" "), siteString);
        String name = unquote(fields.get(0));
        SequenceAnnotation baseAnnotation = new SequenceAnnotation(name, "restriction site");
        String enzRaw = unquote(fields.get(1));
        p enz = new p(enzRaw);
        int cutPos = VectorNtiUtilities.parseInteger(fields.get(2)) - 1; //-1 to convert to 0-index
        int topCutPos;
        // When enz.b() is true, topCutPos comes from the pattern length rather than field 3: a
        // 6-letter pattern with field 2 equal to 2 gives cutPos 1 and topCutPos 5. Otherwise field
        // 3 is made 0-based the same way as field 2.
        if(enz.b()) {
            topCutPos = enzRaw.length() - cutPos;
        } else {
            topCutPos = VectorNtiUtilities.parseInteger(fields.get(3)) - 1;
        }
        o re = new o(enz, Collections.singletonList(new CutPosition(cutPos, topCutPos)));

        baseAnnotation.addQualifier("Recognition pattern", re.b());

        // Trailing ')' are stripped from the count here, and from each reverse flag below, so that
        // they parse as plain values.
        String instancesRaw = fields.get(4);
        while(instancesRaw.endsWith(")")) {
            instancesRaw = instancesRaw.substring(0,instancesRaw.length() -1);
        }
        int instances = VectorNtiUtilities.parseInteger(instancesRaw);
        // Site k reads its location from field 5+2k and its reverse flag from field 6+2k.
        for (int i = 0; i < instances; i++) {
            int start = VectorNtiUtilities.parseInteger(fields.get(5 + 2*i));
            String reverseRaw = fields.get(6+2*i);
            while(reverseRaw.endsWith(")")) {
                reverseRaw = reverseRaw.substring(0,reverseRaw.length() -1);
            }
            boolean reverse = VectorNtiUtilities.parseBoolean(reverseRaw);
            SequenceAnnotationInterval.Direction direction;
            // Reverse sites run right to left. Forward sites get no direction when re.a().b() is
            // true and run left to right otherwise.
            if(reverse) {
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
            } else if(re.a().b()) {
                direction = SequenceAnnotationInterval.Direction.none;
            } else {
                direction = SequenceAnnotationInterval.Direction.leftToRight;
            }

            int intervalStart, intervalEnd;
            // Both spans are as long as the pattern text. With length 6, cutPos 1, topCutPos 5 and
            // location 100, forward gives 99 to 104 and reverse gives 100+5-6 = 99 to 104.
            if(reverse) {
                intervalStart = start + topCutPos - enzRaw.length();
                intervalEnd = start + topCutPos - 1;
            } else {
                intervalStart = start - cutPos;
                intervalEnd = start - cutPos + enzRaw.length() - 1;
            }
            // A new annotation is built from baseAnnotation for each site, so each returned
            // annotation holds one interval.
            SequenceAnnotation annotation = new SequenceAnnotation(baseAnnotation);
            annotation.addInterval(intervalStart, intervalEnd, direction);
            annotations.add(annotation);
        }

        return annotations;
    }

    @Override
    protected int getRequiredParens() {
        return 2;
    }
}
