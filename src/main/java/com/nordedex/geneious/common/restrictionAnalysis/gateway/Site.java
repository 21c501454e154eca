/*
 * Enumerates the four Gateway attachment site kinds, each defined by one flank before and one
 * flank after a numbered core, drawn from the shared constant base strings. getBases assembles
 * flank, spacer, core and flank, turning flanks into Ns unless full length is required. getRegex
 * converts that template into a pattern, reverse-complemented for site 2. matchingSites runs one
 * GatewaySiteRegionAnnotationFinder for each of indices 1 and 2 and counts the indices found. It
 * throws when neither count completes but a differently numbered site was seen. hasSites applies
 * this to two whole-sequence annotations, one per strand.
 */
package com.nordedex.geneious.common.restrictionAnalysis.gateway;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.restrictionAnalysis.AnnotationFinder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

public enum Site {
    /**
     * The second and third arguments become the flanks before and after the core; foundInVector is
     * true only for AttP and AttR.
     */
    AttB('B', ConstantBases.leftSite, ConstantBases.rightSite, false),
    AttP('P', ConstantBases.rightArm, ConstantBases.leftArm, true),
    AttL('L',ConstantBases.rightArm, ConstantBases.rightSite, false),
    AttR('R',ConstantBases.leftSite, ConstantBases.leftArm, true);

    public final char siteLetter;
    private final String beforeNucleus;
    private final String afterNucleus;
    public final boolean foundInVector;

    /**
     * flankByNs(0, "GCTGAAC", 100) gives the 7 bases followed by 100 Ns, 107 characters in all.
     */
    private static String flankByNs(int beforeLength, String seq, int afterLength) {
        return new StringBuilder(CharSequenceUtilities.repeatedCharSequence("N", beforeLength)).append(seq).append(CharSequenceUtilities.repeatedCharSequence("N", afterLength)).toString();
    }

    Site(char letter, String top, String bottom, boolean foundInVector) {
        this.siteLetter = letter;
        this.beforeNucleus = top;
        this.afterNucleus = bottom;
        this.foundInVector = foundInVector;
    }

    public SequenceAnnotation getStandardAnnotation(int siteIndex, SequenceAnnotationInterval interval) {
        // AttB with index 1 gives "attB1" as both name and type, which is the marker
        // checkSiteNumber looks for.
        String overallIdentifier = "" + this + siteIndex;
        return new SequenceAnnotation(overallIdentifier, overallIdentifier, new SequenceAnnotationInterval[]{interval});
    }

    @Override
    public String toString() {
        return "att" + siteLetter;
    }

    public int matchingAnnotatedSites(AnnotatedPluginDocument document, boolean exact) throws DocumentOperationException {
        return matchingSites(document, ((NucleotideSequenceDocument)document.getDocument()).getSequenceAnnotations(), false, exact);
    }

    public boolean hasSites(AnnotatedPluginDocument document, boolean exact) throws DocumentOperationException {
        NucleotideSequenceDocument nucDoc = (NucleotideSequenceDocument)document.getDocument();
        // Two whole-sequence annotations, one per strand, stand in for the annotation list. True
        // only when both indices find a match.
        return matchingSites(document, Arrays.asList(wholeAnnotation(nucDoc, false), wholeAnnotation(nucDoc, true)), exact, false) == 2;
    }

    public SequenceAnnotation wholeAnnotation(NucleotideSequenceDocument doc, boolean leftToRight) {
        // The name ends in 1 and the type in 2, so one annotation passes the name check for either
        // site index.
        return new SequenceAnnotation(toString() + 1, toString() + 2, new SequenceAnnotationInterval[]{wholeInterval(doc, leftToRight)});
    }

    private static SequenceAnnotationInterval wholeInterval(NucleotideSequenceDocument doc, boolean leftToRight) {
        return new SequenceAnnotationInterval(1, doc.getSequenceLength(), leftToRight ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft);
    }

    private int matchingSites(AnnotatedPluginDocument document, List<SequenceAnnotation> annotations, boolean checkFullLength, boolean checkDirection) throws DocumentOperationException {
        int numMatches = 0;

        AnnotationFinder firstSiteFinder = getFinder(1, document, checkFullLength, true);
        List<SequenceAnnotation> foundAnnotations = firstSiteFinder.getAnnotations(annotations);
        // Each index adds at most one however many annotations it finds, so the count is 0, 1 or
        // 2.
        numMatches += foundAnnotations.isEmpty() ? 0 : 1;

        AnnotationFinder secondSiteFinder = getFinder(2, document, checkFullLength, !checkDirection);
        List<SequenceAnnotation> foundAnnotations2 = secondSiteFinder.getAnnotations(annotations);
        numMatches += foundAnnotations2.isEmpty() ? 0 : 1;

        if(numMatches < 2) {
            // Only the first finder's record is consulted, and the cast relies on getFinder
            // returning a GatewaySiteRegionAnnotationFinder. The message uses name(), so it reads
            // "AttB1" rather than "attB1".
            final int multiSiteGatewaySiteIndex = ((GatewaySiteRegionAnnotationFinder)firstSiteFinder).multiSiteGatewaySiteIndex();
            if(multiSiteGatewaySiteIndex != -1) {
                 throw new DocumentOperationException(document.getName() + " did not contain both " + name() + 1 + " and " + name() + 2 + " sites, but there was a " + name() + multiSiteGatewaySiteIndex + " site. " + Program.name() + " can only deal with sites 1 and 2 at present.");
            }
        }

        return numMatches;
    }

    public Pattern getRegex(int siteIndex, boolean includeNs, boolean checkFullLength) {
        String seq = getBases(siteIndex, checkFullLength);
        // Dropping Ns leaves only the fixed bases, so the pattern no longer spans the flank
        // lengths.
        if(!includeNs) {
            seq = seq.replace("N", "");
        }
        // Site 2 is stored in the same orientation as site 1, so it is reverse-complemented to be
        // found on the forward strand.
        if(siteIndex == 2) {
            seq = Utils.reverseComplementWithGaps(seq);
        }
        return SequenceUtilities.getForwardRegexPatternForSequence(seq, SequenceType.NUCLEOTIDE, true);
    }

    /**
     * AttB with index 1 and full length gives ACAAGTTT + GTAC + AAAAAA + GCAGGCT, 25 bases.
     * Without full length, the 8-base and 7-base flanks become Ns. siteIndex must be 1 or 2: index
     * 0 maps to the null list entry, and larger indices fall outside the list.
     */
    public String getBases(int siteIndex, boolean checkFullLength) {
        String bottomDrawn = replaceWithNsIfInexact(beforeNucleus, checkFullLength) + ConstantBases.coreSpacer;
        String topDrawn = replaceWithNsIfInexact(afterNucleus,checkFullLength);
        String coreBases = ConstantBases.nucleii.get(siteIndex); 
        return bottomDrawn + coreBases + topDrawn;
    }

    private String replaceWithNsIfInexact(String string, boolean checkFullLength) {
        if(checkFullLength) {
            return string;
        }
        else {
            // The flank is replaced by the same number of Ns, so the template keeps its length and
            // the core its offset.
            return CharSequenceUtilities.repeatedCharSequence("N", string.length()).toString();
        }
    }

    public AnnotationFinder getFinder(int siteIndex, AnnotatedPluginDocument annotatedDoc, boolean checkFullLength, boolean checkDirection) throws DocumentOperationException {
        // checkFullLength becomes the finder's exact flag.
        return new GatewaySiteRegionAnnotationFinder(this, siteIndex, annotatedDoc, checkFullLength, checkDirection);
    }

    public static class ConstantBases {
        static String coreSpacer = "GTAC";

        /**
         * The null at index 0 lets the list be indexed directly by site number 1 or 2.
         */
        static public List<String> nucleii = Arrays.asList(null, "AAAAAA", "AAGAAA");

        /**
         * 7 fixed bases then 100 Ns; rightArm below is 75 Ns then 8 fixed bases.
         */
        static String leftArm = flankByNs(0, "GCTGAAC", 100);

        static String rightArm = flankByNs(75, "CCAACTTT", 0);

        static String leftSite = "ACAAGTTT";

        static String rightSite = "GCAGGCT";
    }
}
