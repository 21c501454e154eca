/*
 * Adds mismatch qualifiers to a primer annotation from a SequenceRegion: the number of mismatch
 * positions and, when there are any, a mask of the sequence showing only the mismatched
 * characters. The new qualifiers go directly after the BASES qualifier when one exists and at the
 * end otherwise. The result is written back through setQualifiers.
 */
package com.nordedex.plugins.primerDesign.testing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.plugins.primerDesign.SequenceRegion;
import com.nordedex.utilities.QualifierKeys;

import java.util.LinkedList;
import java.util.List;

class QualifierUpdater {
    public static void addQualifiers(SequenceRegion region, SequenceAnnotation theSequenceAnnotation) {
        // Works on a copy of the qualifiers, and the annotation is updated only by the final
        // setQualifiers call.
        List<SequenceAnnotationQualifier> currentQualifiers = new LinkedList<SequenceAnnotationQualifier>(theSequenceAnnotation.getQualifiers());
        int indexOfEquencePropertiesQualifier = -1;
        // The loop does not stop early, so the index ends up at the last qualifier named BASES.
        for (int i=0; i<currentQualifiers.size(); i++){
            SequenceAnnotationQualifier qualifier =  currentQualifiers.get(i);
            if(qualifier.getName().equals(QualifierKeys.BASES)){
                indexOfEquencePropertiesQualifier = i;
            }
        }

        SequenceAnnotationQualifier gapQualifier = new SequenceAnnotationQualifier(QualifierKeys.MISMATCH_COUNT, ""+region.getPositions().size());
        SequenceAnnotationQualifier gapSequenceQualifier = null;
        if(region.getPositions().size() > 0){
            CharSequence alignedSequence = buildAlignedSequence(region);
            gapSequenceQualifier = new SequenceAnnotationQualifier(QualifierKeys.MISMATCH_SEQUENCE, alignedSequence.toString());
        }
        // Both qualifiers are inserted at the same index, so the sequence qualifier lands before
        // the count. For example, [A, BASES, C] becomes [A, BASES, MISMATCH_SEQUENCE,
        // MISMATCH_COUNT, C]. In the append branch the order is count then sequence.
        if(indexOfEquencePropertiesQualifier != -1){
            currentQualifiers.add(indexOfEquencePropertiesQualifier+1, gapQualifier);
            if(gapSequenceQualifier != null){
                currentQualifiers.add(indexOfEquencePropertiesQualifier+1, gapSequenceQualifier);
            }
        }else{
            currentQualifiers.add(gapQualifier);
            if(gapSequenceQualifier != null){
                currentQualifiers.add(gapSequenceQualifier);
            }
        }
        theSequenceAnnotation.setQualifiers(currentQualifiers);
    }

    /**
     * Keeps characters at mismatch positions and writes '=' everywhere else. For example, "ACGT"
     * with positions [2] gives "==G=".
     */
    private static String buildAlignedSequence(SequenceRegion region){
        StringBuilder alignedSequence = new StringBuilder();
        for (int i=0;i<region.getSequenceString().length(); i++){
            if(region.getPositions().contains(i)){
                alignedSequence.append(region.getSequenceString().charAt(i));
            }else{
                alignedSequence.append('=');
            }

        }
        return alignedSequence.toString();
    }
}
