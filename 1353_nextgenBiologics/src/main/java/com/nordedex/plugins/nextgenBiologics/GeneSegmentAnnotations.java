/*
 * Builds one annotation spanning a whole germline gene document, taking its segment type and
 * region from the document's upper-cased name. The prefix IGH, or IGK/IGL, decides heavy or light
 * chain, and the fourth character decides V, J, D or constant segment. isVOrJSegment applies the
 * same fourth-character test alone.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class GeneSegmentAnnotations {

    public static SequenceAnnotation createSegmentAnnotation(SequenceDocument document, String documentName,
            NextgenBiologicsAnnotatorOptions.NameSource nameSource) throws DocumentOperationException {
        // Upper-casing lets lower-case names pass the same prefix and character checks.
        String name = documentName.toUpperCase();
        boolean isSequenceList = nameSource == NextgenBiologicsAnnotatorOptions.NameSource.SequenceListName;
        String sequenceOrSequenceList = isSequenceList ? "sequence list" : "sequence";
        final boolean isHeavy;
        if(name.startsWith("IGH")) {
            isHeavy = true;
        }
        else if(name.startsWith("IGK") || name.startsWith("IGL")) {
            isHeavy = false;
        }
        else {
            throw new DocumentOperationException("Unknown gene type for " + sequenceOrSequenceList + " "
                    + name + ". It must start with IGH, IGK, or IGL");
        }
        // The prefix check runs first, so "IG" fails with the prefix message, while "IGH" passes
        // it and fails here.
        if (name.length() < 4) {
            throw new DocumentOperationException("Unknown gene type for " + sequenceOrSequenceList + " "
                    + name + ". It must be at least 4 characters long");
        }
        char regionCharacter = name.charAt(3);
        final String segmentType;
        final String geneRegion;
        if(regionCharacter == 'V') {
            segmentType = "v_segment";
            geneRegion = name.substring(0, 4);
        }
        else if(regionCharacter == 'J') {
            segmentType = "j_segment";
            geneRegion = name.substring(0, 4);
        }
        else if(regionCharacter == 'D' && (isSequenceList ||  //If from a sequence list 'IGHD' is D gene
                name.length() > 4 && name.charAt(4) != '*')) { //otherwise a '*' as 5th character marks a constant region gene
            segmentType = "d_segment";
            geneRegion = name.substring(0, 4);
        }
        else if(!isSequenceList || regionCharacter == 'C') {
            segmentType = "c_segment";
            geneRegion = name.substring(0, 3) + "C";
        }
        else {
            throw new DocumentOperationException("Unknown gene type for " + sequenceOrSequenceList + " "
                    + name + ". 4th character must be V, D, J, or C");
        }
        SequenceAnnotation annotation = new SequenceAnnotation(
                document.getName(),
                segmentType
        );
        // The interval covers the whole document, from base 1 to its length.
        annotation.addInterval(new SequenceAnnotationInterval(1, document.getSequenceLength()));
        annotation.addQualifier(
                "GeneRegion",
                geneRegion
        );
        annotation.addQualifier(
                "gene",
                document.getName()
        );
        annotation.addQualifier("Chain", isHeavy ? "Heavy" : "Light");
        if(segmentType.equals("c_segment")) {
            // Only constant segments get a codon_start qualifier, fixed at 3.
            annotation.addQualifier("codon_start", "3");
        }
        return annotation;
    }

    /**
     * Checks only the fourth character, not the prefix, so "IGKV3-20" and "XXXV" both return true;
     * names shorter than four characters return false.
     */
    public static boolean isVOrJSegment(String documentName) {
        String name = documentName.toUpperCase();
        return name.length() >= 4 && (name.charAt(3) == 'V' || name.charAt(3) == 'J');
    }
}
