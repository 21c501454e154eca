/*
 * Collects the parsed GFF lines for one sequence and, once the sequence document exists, turns
 * them into annotations on it. Lines arrive through addLine, optionally with the interval the
 * sequence was extracted from. The finishing hook then strips an Is_circular region line, checks
 * any declared length, builds annotations whose Parent links point at generated ids, and stores
 * the sequence and annotations back, removing gaps first if there are any. The length hook derives
 * a length from the interval, a declared length or the feature ends.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.a;
import com.nordedex.fileimportexport.annotationimporter.f;
import com.nordedex.geneious.common.j;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GffAnnotationAccumulator extends a {

    /**
     * Kept in file order; in buildAnnotations the first line with a given ID yields the annotation
     * that later lines with that ID add their intervals to.
     */
    private List<GffFeatureLine> lines = new ArrayList<GffFeatureLine>();
    private SequenceAnnotationInterval extractedInterval;

    /*package*/ void addLine(GffFeatureLine line) {
        lines.add(line);
    }

    /**
     * -1 means no length was declared; handleCircularRegion sets it from the end of the
     * Is_circular line.
     */
    private int declaredLength = -1;
    /**
     * Sets the sequence region that was extracted to create this document.  This will cause equivalent annotations to
     * be added to the extracted document as well as an annotation to identify the extracted region.
     * @param e sequence region that was extracted to create this document.
     */
    /*package*/ void setExtractedInterval(SequenceAnnotationInterval e) {
        extractedInterval = e;
    }

    @Override
    protected int a() {
        // The extracted interval's length wins, then the declared length, then the largest feature
        // end with a floor of 1: lines ending at 120 and 450 give 450, and no lines give 1.
        if(extractedInterval != null) {
            return extractedInterval.getLength();
        } else if(declaredLength != -1) {
            return declaredLength;
        }
        int length = 1;
        for(GffFeatureLine line : lines) {
            length = Math.max(length, line.getEnd());
        }
        return length;
    }

    /*package*/ SequenceAnnotation createExtractedRegionAnnotation(int lengthOfFinalSequence) {
        if(extractedInterval == null) {
            return null;
        }
        // Spans the whole final sequence and records the original bounds as a qualifier such as
        // "101 -> 250".
        SequenceAnnotation sequenceRegion = new SequenceAnnotation("sequence-region", "extracted region", new SequenceAnnotationInterval(1, lengthOfFinalSequence));
        sequenceRegion.addQualifier("Extracted interval", (extractedInterval.getMinimumIndex()+" -> "+extractedInterval.getMaximumIndex()));
        return sequenceRegion;
    }

    /**
     * @return true if a length was declared.
     */
    /*package*/ boolean checkLengthMatches(int actualLength, String documentName) throws DocumentImportException {
        // A mismatch aborts the import; a match returns true, which the caller takes as the cue to
        // mark the document circular.
        if(declaredLength != -1) {
            if(declaredLength != actualLength) {
                throw new DocumentImportException("GFF file indicates that sequence "+documentName+" "+
                        "should have length "+declaredLength+" but it has length "+actualLength);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes a line indicating circularity of the sequence region if present, taking its end as the declared length.
     */
    /*package*/ void handleCircularRegion() {
        // Only the first Is_circular line is removed; returning right after the removal matters,
        // since continuing the for-each over the modified list could throw
        // ConcurrentModificationException.
        for(GffFeatureLine line : lines) {
            for(String[] pair : line.getAttributePairs()) {
                if(pair[0].equals("Is_circular")) {
                    lines.remove(line);
                    declaredLength = line.getEnd();
                    return;
                }
            }
        }
    }

    @Override
    protected void a(f context) {
        if(context != null) {
            // The object from context.a() must be a GffAnnotationAccumulator or the cast throws;
            // its lines are appended and its extracted interval replaces this one's.
            GffAnnotationAccumulator gffContext = (GffAnnotationAccumulator) context.a();
            lines.addAll(gffContext.lines);
            extractedInterval = gffContext.extractedInterval;
        }
    }

    /*package*/ List<SequenceAnnotation> buildAnnotations(int length) throws DocumentImportException {
        List<SequenceAnnotation> unconnectedAnnotations = new ArrayList<SequenceAnnotation>();
        Map<String, SequenceAnnotation> parentAnnotationsMap = new HashMap<String, SequenceAnnotation>();
        Map<String, String> idToGeneratedIdMap = new HashMap<String, String>();
        for(GffFeatureLine line : lines) {
            SequenceAnnotation annotation = GffFeatureLine.toAnnotation(line, extractedInterval, length);
            String id = annotation.getQualifierValue("ID");
            // Anonymous features without an ID are keyed by name plus qualifier list, so identical
            // anonymous features merge into one annotation with several intervals.
            if("".equals(id) && line.isAnonymousFeature()) {
                id = annotation.getName()+annotation.getQualifiers().toString();
            }
            if("".equals(id)) {
                unconnectedAnnotations.add(annotation);
            } else {
                if(parentAnnotationsMap.containsKey(id)) {
                    SequenceAnnotation parent = parentAnnotationsMap.get(id);
                    parent.addIntervals(annotation.getIntervals());
                } else {
                    parentAnnotationsMap.put(id, annotation);
                }
                // The value from a.a() is stored on the annotation under qualifier a_3 and
                // recorded against the key for the Parent pass below.
                String generatedId = a.a();
                annotation.addQualifier(a_3, generatedId);
                idToGeneratedIdMap.put(id, generatedId);
            }
        }

        List<SequenceAnnotation> allAnnotations = j.a(new ArrayList<SequenceAnnotation>(parentAnnotationsMap.values()), unconnectedAnnotations);
        for(SequenceAnnotation annotation : allAnnotations) {
            // Iterates over a copy because qualifiers are removed from the annotation inside the
            // loop.
            for(SequenceAnnotationQualifier qualifier : new ArrayList<SequenceAnnotationQualifier>(annotation.getQualifiers())) {
                if("Parent".equals(qualifier.getName())) {
                    List<SequenceAnnotationQualifier> qualifiersToAdd = new ArrayList<SequenceAnnotationQualifier>();
                    //a Parent attribute may list more than one parent id, separated by commas.
                    String parentField = qualifier.getValue();
                    // Parent=mRNA1,mRNA2 gives two qualifiers named b holding the values recorded
                    // for each id; ids never seen as an ID here are dropped, and the original
                    // Parent qualifier is removed either way.
                    String[] parentClauses = parentField.split(",");
                    for(String parentId : parentClauses) {
                        String geneneratedParentId = idToGeneratedIdMap.get(parentId);
                        if(geneneratedParentId != null) {
                            qualifiersToAdd.add(new SequenceAnnotationQualifier(b, geneneratedParentId));
                        }
                    }
                    if(!qualifiersToAdd.isEmpty()) {
                        annotation.addQualifiers(qualifiersToAdd);
                    }
                    annotation.removeQualifier(qualifier);

                } else if("ID".equals(qualifier.getName())) {
                    annotation.removeQualifier(qualifier);
                }
            }
        }
        return allAnnotations;
    }

    @Override
    protected void a(f importContext, SequenceDocument.Alphabet alphabet) throws DocumentImportException {
        // Runs first so the circular line sets declaredLength and is not itself turned into an
        // annotation.
        handleCircularRegion();

        EditableSequenceDocument document = importContext.a(alphabet);
        if(checkLengthMatches(document.getSequenceLength(), document.getName())) {
            document.setCircular(true);
        }
        List<SequenceAnnotation> newAnnotations = buildAnnotations(document.getSequenceLength());
        // Annotations already on the document are kept and placed after the GFF ones.
        newAnnotations.addAll(document.getSequenceAnnotations());
        SequenceAnnotation sequenceRegion = createExtractedRegionAnnotation(document.getSequenceLength());
        if(sequenceRegion != null) {
            newAnnotations.add(sequenceRegion);
        }
        SequenceCharSequence oldSequence = document.getCharSequence();
        // A gapped sequence is stored without its gaps, and every annotation is passed through
        // adjustAnnotationsForGapRemoval against the old gapped sequence.
        if(CharSequenceUtilities.contains(oldSequence, '-')) {
            document.setSequenceAndAnnotations(SequenceUtilities.removeGaps(oldSequence), SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(oldSequence, newAnnotations));
        } else {
            document.setSequenceAndAnnotations(oldSequence, newAnnotations);
        }
    }
}
