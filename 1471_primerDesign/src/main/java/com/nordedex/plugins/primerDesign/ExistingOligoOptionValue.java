/*
 * Turns oligo sequences into selectable option values, each holding the oligo's bases, the wrapper
 * it came from and the binding annotation that defined it. create takes the given annotation, or
 * looks up one from getOligoAnnotationIfValid. It cuts that annotation's single interval out of
 * the sequence and reverse-complements it when the interval runs backwards. It then builds a
 * description from the length, Tm and GC. Three fixed placeholder values with empty sequences
 * stand for the searching, none-selected and no-existing states.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.Utils;

class ExistingOligoOptionValue extends Options.OptionValue {
    private String sequence;
    private SequenceDocumentWrapper originalSequence;
    private final SequenceAnnotation originalAnnotation;

    /**
     * The label is passed as both the name and the display label of the OptionValue. The
     * description is the length, Tm and GC summary built by create, or null for the placeholders.
     */
    private ExistingOligoOptionValue(String label, String descripton, String sequence, SequenceDocumentWrapper originalSequence, SequenceAnnotation originalAnnotation) {
        super(label, label, descripton);
        this.sequence = sequence;
        this.originalSequence = originalSequence;
        this.originalAnnotation = originalAnnotation;
    }

    public String getSequence() {
        return sequence;
    }

    public SequenceDocumentWrapper getOriginalSequence() {
        return originalSequence;
    }

    public SequenceAnnotation getOriginalAnnotation() {
        return originalAnnotation;
    }

    /**
     * For these placeholders, getSequence returns an empty string, and getOriginalSequence and
     * getOriginalAnnotation return null.
     */
    static final ExistingOligoOptionValue STILL_SEARCHING = new ExistingOligoOptionValue("Still searching your database for oligos...", null, "", null,null);
    static final ExistingOligoOptionValue NONE_SELECTED_OPTION_VALUE = new ExistingOligoOptionValue("No primers or probes selected", null, "", null,null);
    static final ExistingOligoOptionValue NO_EXISTING = new ExistingOligoOptionValue("No existing primers or probes", null, "", null,null);


    /**
     * Returns null when the annotation is not primer_bind, primer_bind_reverse or DNA probe bind,
     * when it has anything other than one interval, or when it lies off a linear sequence. If no
     * annotation is given and none is found, the whole sequence string is used and the description
     * lists only the document-level Tm and GC.
     */
    static ExistingOligoOptionValue create(String label, SequenceDocumentWrapper document, SequenceAnnotation oligoAnnotation) {

        String fullSequenceString = document.getSequenceString();
        String sequenceString;


         // Only an annotation that spans the entire sequence is picked up here, and the result may
         // still be null.
         if(oligoAnnotation == null) {
             oligoAnnotation = getOligoAnnotationIfValid(document);
         }

        if (oligoAnnotation != null) {
            boolean valid = oligoAnnotation.getType().equals("primer_bind") ||
                    oligoAnnotation.getType().equals("primer_bind_reverse") ||
                    oligoAnnotation.getType().equals("DNA probe bind");


            if (!valid) {
                return null;
            }
            if(oligoAnnotation.getIntervals().size()!=1){
                return null;
            }
            int from = oligoAnnotation.getIntervals().get(0).getFrom();
            int to = oligoAnnotation.getIntervals().get(0).getTo();
            boolean reverse = false;
            // A from greater than to marks a reverse binding site. The ends are swapped so
            // substring works, and the bases are reverse-complemented afterwards. For example, the
            // interval 20..1 becomes 1..20, and the reverse complement of residues 1 to 20 is
            // returned.
            if (from > to) {
                reverse = true;
                int temp = from;
                from = to;
                to = temp;
            }
            // Intervals are 1-based and inclusive. On a linear sequence they must fit inside
            // 1..length, while on a circular one the end may run past the origin.
            if(!document.getSequenceDocument().isCircular() && (from < 1 || to > fullSequenceString.length())) {
                //not on sequence
                return null;
            }
            // Wraps across the origin. For a circular sequence of length 100 with interval
            // 95..105, substring(94) gives residues 95 to 100 and substring(0, 5) gives residues 1
            // to 5, so the oligo has 11 bases.
            if(to > fullSequenceString.length()) {
                sequenceString = fullSequenceString.substring(from - 1)+ fullSequenceString.substring(0, to - fullSequenceString.length());
            } else {
                sequenceString = fullSequenceString.substring(from - 1, to);
            }
            if (reverse) {
                sequenceString = Utils.reverseComplement(sequenceString);
            }
        } else {
            sequenceString = fullSequenceString;
        }
        Object tm = null;
        Object gc = null;
        if (oligoAnnotation != null) {
            // Tm and GC qualifiers on the annotation take priority. Field values on the document
            // fill in only the ones still missing, and only when the document class is an
            // OligoSequenceDocument.
            tm = oligoAnnotation.getQualifierValue(OligoSequenceDocument.TM_FIELD.getName());
            gc = oligoAnnotation.getQualifierValue(OligoSequenceDocument.PERCENT_GC_FIELD.getName());
        }
        AnnotatedPluginDocument annotatedDocument = document.getAnnotatedDocument();
        if(OligoSequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            if(tm == null){
                tm = annotatedDocument.getFieldValue(OligoSequenceDocument.TM_FIELD.getCode());
            }
            if(gc == null) {
                gc = document.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.PERCENT_GC_FIELD.getCode());
            }
        }

        // The values are appended using their string form. A 20-base oligo with both values
        // present gives "20bp, Tm: <tm>, GC: <gc>".
        String description = sequenceString.length()+"bp";
        if (tm != null) {
            description += ", Tm: " + tm;
        }
        if (gc != null) {
            description += ", GC: " + gc;
        }
        return new ExistingOligoOptionValue(label, description, sequenceString , document, oligoAnnotation);
    }

    /**
     * Returns the binding annotation whose first interval runs exactly from residue 1 to the
     * sequence length. It returns null if there is no such annotation, or if two full-length
     * annotations differ in type or direction. Candidates are gathered in the order primer_bind,
     * primer_bind_reverse, DNA probe bind, so when all matches agree the last one wins.
     */
    private static SequenceAnnotation getOligoAnnotationIfValid(SequenceDocumentWrapper document) {
        SequenceAnnotation oligoAnnotation = null;
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        annotations.addAll(SequenceUtilities.getAnnotationsOfType(document.getSequenceAnnotations(), "primer_bind"));
        annotations.addAll(SequenceUtilities.getAnnotationsOfType(document.getSequenceAnnotations(), "primer_bind_reverse"));
        annotations.addAll(SequenceUtilities.getAnnotationsOfType(document.getSequenceAnnotations(), "DNA probe bind"));
        for (SequenceAnnotation annotation : annotations) {
            // Only the first interval is examined here; create later rejects annotations that have
            // more than one interval.
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            if (interval.getLength() == document.getSequenceLength() &&
                    interval.getMinimumIndex() == 1 &&
                    interval.getMaximumIndex() == document.getSequenceLength()) {
                if (oligoAnnotation != null &&
                        (!oligoAnnotation.getType().equals(annotation.getType()) ||
                                interval.getDirection() != oligoAnnotation.getIntervals().get(0).getDirection())) {
                    return null;
                }
                oligoAnnotation = annotation;
            }
        }
        return oligoAnnotation;
    }
}
