/*
 * Turns a block containing "CRSite" into one "restriction site" annotation per occurrence. Each
 * annotation is built from a template that carries a "Recognition pattern" qualifier, and holds
 * one interval. The definition must start right after the first "=" with "(CRSite (CStringList) ".
 * The rest is split on single spaces into name, quoted pattern, cut position, a value read as
 * overhang in one branch, the count, and one position and strand pair per occurrence. Each
 * interval is placed from the cut position or the overhang so that it spans the length of the
 * recognition pattern.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.featureparser;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.q;
import com.nordedex.geneious.common.restrictionAnalysis.s;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiParseUtils;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses restriction site features.
 */
public class SiteFeatureParser extends FeatureParser {

    /**
     * Must appear immediately after the first "=" in the block.
     */
    private static final String SITE_MARKER = "(CRSite (CStringList) ";

    @Override
    public boolean matches(String line) {
        // Matching needs only "CRSite", while parseSites requires the full marker and throws
        // without it.
        return line.contains("CRSite");                      
    }

    @Override
    protected List<SequenceAnnotation> parseBlock(FeatureText text, int length) throws IOException, DocumentImportException {
        return parseSites(text.body);
    }   

    protected List<SequenceAnnotation> parseSites(String data) throws DocumentImportException {
        List<SequenceAnnotation> sites = new ArrayList<SequenceAnnotation>();

        int pos = data.indexOf("=");
        if(pos == -1) {
            throw new DocumentImportException("No = in " + data);
        }
        int siteDefStart = pos + 1;
        // In "x=(CRSite (CStringList) ..." the "=" is at 1, so the marker must start at 2.
        if(data.indexOf(SITE_MARKER) != siteDefStart) {
            throw new DocumentImportException("Expected" + SITE_MARKER + " at index " + siteDefStart + " in " + data);
        }
        // The marker is 22 characters and starts at pos + 1, so this substring begins just after
        // it.
        String siteData = data.substring(pos + SITE_MARKER.length() + 1);
        List<String> parts = Utils.a(Pattern.compile(" "), siteData);
        name = unquote(parts.get(0));
        SequenceAnnotation annotation = new SequenceAnnotation(name, "restriction site");
        String pattern = unquote(parts.get(1));

        s recognitionSite = new s(pattern);
        // The cut position is read as 1-based and stored 0-based.
        int cutSite = VectorNtiParseUtils.parseInt(parts.get(2)) - 1;
        int overhang;
        // When recognitionSite.d() holds, the overhang is the pattern length minus the cut site,
        // for example 6 - 1 = 5; otherwise it is token 3 minus one.
        if(recognitionSite.d()) {
            overhang = pattern.length() - cutSite;
        } else {
            overhang = VectorNtiParseUtils.parseInt(parts.get(3)) - 1;
        }
        CutPosition cutPosition = new CutPosition(cutSite, overhang);
        q site = new q(recognitionSite, Collections.singletonList(cutPosition));

        annotation.addQualifier("Recognition pattern", site.f());

        // The count may close the block, so trailing ")" are removed: "2))" becomes 2.
        String countString = parts.get(4);
        while(countString.endsWith(")")) {
            countString = countString.substring(0, countString.length()-1);
        }
        int countFound = VectorNtiParseUtils.parseInt(countString);
        for(int i=0; i<countFound; i++) {            
            // Occurrence i reads its position from token 5 + 2i and its strand from token 6 + 2i,
            // whose trailing ")" are stripped in the same way.
            int offset = VectorNtiParseUtils.parseInt(parts.get(5 + 2*i));
            String s = parts.get(5 + 2*i+1);
            while(s.endsWith(")")) {
                s = s.substring(0, s.length() - 1);
            }
            boolean isComplement = VectorNtiParseUtils.parseComplement(s);
            SequenceAnnotationInterval.Direction direction;
            // The complement strand always runs right to left; otherwise site.c().d() chooses
            // between no direction and left to right.
            if(isComplement) {
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
            } else if(site.c().d()) {
                direction = SequenceAnnotationInterval.Direction.none;
            } else {
                direction = SequenceAnnotationInterval.Direction.leftToRight;
            }
            final int siteLength = pattern.length();

            int start;
            int end;

            // Complement: offset 100, overhang 4 and length 6 give 98 to 103. Forward: offset 100,
            // cut site 1 and length 6 give 99 to 104.
            if (isComplement) {
                start = offset + overhang -  siteLength;
                end = offset + overhang - 1;                
            } else {
                start = offset - cutSite;
                end = offset - cutSite + siteLength - 1;                
            }

            // Each occurrence gets its own annotation from the template, so every result holds
            // exactly one interval.
            SequenceAnnotation copy = new SequenceAnnotation(annotation);
            copy.addInterval(start, end, direction);
            sites.add(copy);
        }
        return sites;

    }

    @Override
    protected int getParenDepth() {
        // The site block ends once its text holds a third ")".
        return 2;
    }
}
