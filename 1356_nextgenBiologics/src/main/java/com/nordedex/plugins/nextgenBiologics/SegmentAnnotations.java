/*
 * Turns a germline gene name into a segment annotation covering the whole sequence. The prefix
 * IGH, IGK or IGL sets the chain and the fourth character sets the segment type, and qualifiers
 * record the gene region, gene name and chain. isVOrJSegment applies the same fourth-character
 * test to V and J without the other checks.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class SegmentAnnotations {
    /**
     * The prefix is checked before the length, so "IGH" passes the prefix test and fails the
     * length test. "IGHV3-23" gives a v_segment with region IGHV on the Heavy chain.
     */
    public static SequenceAnnotation createSegmentAnnotation(SequenceDocument seq, String name, NextgenBiologicsAnnotatorOptions.NameSource nameSource) throws DocumentOperationException {
        String uppercase = name.toUpperCase();
        boolean isSequenceList = nameSource == NextgenBiologicsAnnotatorOptions.NameSource.SequenceListName;
        String nameSourceHuman = isSequenceList ? "sequence list" : "sequence";
        String chainType;
        if (uppercase.startsWith("IGH")) {
            chainType = "Heavy";
        } else if (uppercase.startsWith("IGK") || uppercase.startsWith("IGL")) {
            chainType = "Light";
        } else {
            throw new DocumentOperationException("Unknown gene type for " + nameSourceHuman + " " + uppercase + ". It must start with IGH, IGK, or IGL");
        }
        if (uppercase.length() < 4) {
                throw new DocumentOperationException("Unknown gene type for " + nameSourceHuman + " " + uppercase + ". It must be at least 4 characters long");
        }
        char geneType = uppercase.charAt(3);
        String geneRegion = uppercase.substring(0, 4);
        String annotationType;
        if (geneType == 'V') {
            annotationType = "v_segment";
        } else if (geneType == 'J') {
            annotationType = "j_segment";
        } else if (geneType == 'D' && (isSequenceList || uppercase.length() > 4 && uppercase.charAt(4) != '*')) {
            annotationType = "d_segment";
        } else if (!isSequenceList || geneType == 'C') {
            annotationType = "c_segment";
            // The region takes the chain prefix plus "C", e.g. "IGHD*01" gives "IGHC".
            geneRegion = uppercase.substring(0, 3) + "C";
        } else {
            throw new DocumentOperationException("Unknown gene type for " + nameSourceHuman + " " + uppercase + ". 4th character must be V, D, J, or C");
        }
        SequenceAnnotation segmentAnnotation = new SequenceAnnotation(seq.getName(),annotationType);
        segmentAnnotation.addInterval(new SequenceAnnotationInterval(1, seq.getSequenceLength()));
        segmentAnnotation.addQualifier("GeneRegion", geneRegion);
        segmentAnnotation.addQualifier("gene", seq.getName());
        segmentAnnotation.addQualifier("Chain", chainType);
        if (annotationType.equals("c_segment")) {
            // Only constant segments get codon_start 3.
            segmentAnnotation.addQualifier("codon_start", "3");
        }
        return segmentAnnotation;
    }

    /**
     * The test ignores case and checks no prefix, so "ABCV" returns true, and names shorter than
     * four characters return false.
     */
    public static boolean isVOrJSegment(String name) {
        name = name.toUpperCase();
        return name.length() >= 4 && (name.charAt(3) == 'V' || name.charAt(3) == 'J');
    }
}
