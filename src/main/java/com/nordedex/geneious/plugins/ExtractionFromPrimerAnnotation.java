/*
 * Rewrites the bases a primer or probe annotation covers in a sequence document, optionally
 * replacing them with the bases in the annotation's "Sequence" qualifier (reverse-complemented for
 * reverse-oriented annotations). There are two entry points: getPrimerDocumentIfNecessary handles
 * one clicked annotation and returns an oligo document, and replacePrimerSequencesInPcrProduct
 * handles up to two annotations on a product. Both go through applyPrimerExtraction.
 * resolveMismatchedPrimers asks the user once if any primer differs from the target,
 * buildSequenceWithPrimers splices each annotation's interval, and the document is updated in
 * place with its existing annotations. Each annotation is located in the document by its
 * "annotation group" qualifier among annotations of the same type.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.Utils;

/**
 * Utility for extracting the bind/reverse primer bases (if need be) from an annotation
 * The annotation may be for a single primer or an annotation of a targeted sequence
 */
public class ExtractionFromPrimerAnnotation {

    public SequenceDocument getPrimerDocumentIfNecessary(SequenceDocument selectedSequence, SequenceAnnotation clickedAnnotation, Component component)
    {
        // An annotation of another type, or one with more than one interval, leaves the selected
        // document as it is.
        if (!isPrimerAnnotation(clickedAnnotation))
            return selectedSequence;

        // Wrapping the single annotation in a list lets it share the two-primer path. The selected
        // document is modified in place before the oligo document is made from it, and the result
        // is null if the user cancels.
        final List<SequenceAnnotation> selectedPrimerAnnotations = Collections.singletonList(clickedAnnotation);
        //one primer annotation was selected, return a new OligoSequenceDocument
        return extractPrimerDocument(selectedSequence, selectedPrimerAnnotations, component);
    }


    /**
     * Updates the target document in case the primer mismatched the
     * sequence and it was decided to change the sequence to match the primer annotation.
     * @param selectedTargetSequenceWithBoundPrimers A sequence with primer annotations
     * @return false if the user canceled the operation.
     */
    public boolean replacePrimerSequencesInPcrProduct(SequenceDocument selectedTargetSequenceWithBoundPrimers, SequenceAnnotation firstPrimerAnnotation, SequenceAnnotation secondPrimerAnnotation, Component component)
    {
        final List<SequenceAnnotation> selectedPrimerAnnotations = new NullIgnoringList<SequenceAnnotation>(new SequenceAnnotation[]{firstPrimerAnnotation, secondPrimerAnnotation});
        // Returns false on cancel or a corrupt primer; otherwise the document's bases have been
        // rewritten.
        return applyPrimerExtraction(selectedTargetSequenceWithBoundPrimers, selectedPrimerAnnotations, component);
    }

    /**
     * Check any mismatched primers and ask the user what to do with them. If the user chooses to extract a
     * mismatched primer, verify that its stored sequence still fits the annotation.
     *
     * @param document document containing any primer annotations that you want to check
     * @param primers the annotations referring to primers to check for mismatches
     * @param component parent component to use for dialogs
     * @return whether to remove mismatch primers. This will return null if the user cancels in an extraction dialog
     * or the primer is corrupt.
     */
    private Boolean resolveMismatchedPrimers(SequenceDocument document, List<SequenceAnnotation> primers, Component component) {
        // Starts false, so when no primer differs the existing bases are kept.
        Boolean extractMismatchPrimer = false;
        for(SequenceAnnotation primer : primers) {
            final SequenceAnnotation matchedAnnotation = findMatchingAnnotation(document, primer);
            String primerSequence = getPrimerSequence(matchedAnnotation, primer);
            if(sequenceDiffers(document, matchedAnnotation, primerSequence)) {
                // The user is asked only for the first primer that differs, and the loop then
                // stops, so the one answer applies to every primer in the list.
                extractMismatchPrimer = askUserWhetherToExtractMismatchedSequence(primers, component);
                if(extractMismatchPrimer == null) {
                    return null; //the user cancelled
                }

                // The extracted bases must be as long as the annotated interval. For example, a
                // 20-base qualifier on an 18-base interval is reported as corrupt and aborts with
                // null.
                if(extractMismatchPrimer && primerSequence.length() != matchedAnnotation.getIntervals().get(0).getLength()) {
                    showCorruptPrimerMessage(component);
                    return null;
                }
                break;
            }
        }
        return extractMismatchPrimer;
    }

    /**
     * @return an oligo document built from the selected sequence, or null
     * if the user canceled something
     */
    private SequenceDocument extractPrimerDocument(SequenceDocument selectedSequence, List<SequenceAnnotation> selectedPrimerAnnotations, Component component) {
        if(!applyPrimerExtraction(selectedSequence, selectedPrimerAnnotations, component)) {
            //exit if the user cancels
            return null;
        }
        // Assumes the selected document is a nucleotide sequence.
        return new OligoSequenceDocument((NucleotideSequenceDocument)selectedSequence);
    }

    private boolean applyPrimerExtraction(SequenceDocument selectedSequence, List<SequenceAnnotation> selectedPrimerAnnotations, Component component) {
        Boolean extractMismatchPrimer = resolveMismatchedPrimers(selectedSequence, selectedPrimerAnnotations, component);
        // A null answer stands for either a cancel or a corrupt primer; both abort before any
        // change is made.
        if(extractMismatchPrimer == null) return false;

        // The existing annotations are reapplied unchanged at their old coordinates together with
        // the new bases.
        CharSequence sequence = buildSequenceWithPrimers(selectedSequence, selectedPrimerAnnotations, extractMismatchPrimer);
        ((DefaultSequenceDocument)selectedSequence).setSequenceAndAnnotations(sequence, selectedSequence.getSequenceAnnotations());
        return true;
    }

    private static CharSequence buildSequenceWithPrimers(SequenceDocument selectedSequence, List<SequenceAnnotation> selectedPrimerAnnotations,
        boolean extractMismatchPrimer)
    {
        // Each primer's interval is spliced into the running result in turn, so later primers see
        // earlier replacements.
        String newSequence = selectedSequence.getSequenceString();
        for(SequenceAnnotation primer : selectedPrimerAnnotations) {
            CharSequence refSeq = "";
            final SequenceAnnotation matchedAnnotation = findMatchingAnnotation(selectedSequence, primer);
            if(extractMismatchPrimer) {
                refSeq = getPrimerSequence(matchedAnnotation, primer);
            }

            final SequenceAnnotationInterval interval = matchedAnnotation.getIntervals().get(0);
            // An empty value means no extraction was requested or no qualifier bases were found.
            // The bases already under the interval are then reused after passing through
            // SequenceUtilities.asDna.
            if("".equals(refSeq)) {
                refSeq = SequenceUtilities.asDna(newSequence.substring(interval.getMinimumIndex() - 1, interval.getMaximumIndex()));
            }
            // Intervals are 1-based and inclusive. For example, minimum 5 and maximum 24 keep
            // characters 0–3, insert the replacement, then keep everything from index 24 on.
            newSequence = newSequence.substring(0, interval.getMinimumIndex() - 1) + refSeq.toString() + newSequence.substring(interval.getMaximumIndex(), newSequence.length());
        }
        return newSequence;
    }

    protected void showCorruptPrimerMessage(Component component) {
        Dialogs.showMessageDialog("This primer annotation cannot be extracted because its original sequence appears to have been corrupted. "
                + "If you haven't edited the annotation yourself, please send this document to " + Program.errorEmail() + " and quote this message.",
                "Extraction Error", component, Dialogs.DialogIcon.WARNING);
    }

    protected Boolean askUserWhetherToExtractMismatchedSequence(List<SequenceAnnotation> selectedPrimerAnnotations, Component component) {
        String prefix;
        String primerType;
        if(selectedPrimerAnnotations.size() == 1) {
            // With a single annotation, the wording says "probe" for the "DNA probe bind" type;
            // with two annotations it always says "primer".
            primerType = selectedPrimerAnnotations.get(0).getType().equals("DNA probe bind") ? "probe" : "primer";
            prefix = "<html><b>The selected "+ primerType +" doesn't match the target perfectly." +
                    " Do you wish to extract the bases from the "+ primerType +" annotation?</b><br><br>";
        } else {
            primerType = "primer";
            prefix = "<html><b>One or both of these primers don't match the target perfectly. " +
                    "Do you wish to extract the bases from the "+ primerType +" annotations?</b><br><br>";
        }
        String suffix = "This may be due to a degenerate "+ primerType + " or one which has been tested while allowing mimatches.</html>";
        Object result = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Mismatched Primer",
                component, Dialogs.DialogIcon.QUESTION), prefix + suffix);
        // Cancel gives null and Yes gives true; any other result, such as No, gives false.
        if(Dialogs.CANCEL.equals(result)) {
            return null;
        }
        return Dialogs.YES.equals(result);
    }



    //*********************

    private static final List<String> PRIMER_TYPES = Arrays.asList("primer_bind", "primer_bind_reverse", "DNA probe bind");
    private static boolean isPrimerAnnotation(SequenceAnnotation anno) {
        // Exactly one interval is required because the later steps read only interval 0.
        return PRIMER_TYPES.contains(anno.getType()) && anno.getIntervals().size() == 1;
    }


    private static boolean sequenceDiffers(SequenceDocument source, SequenceAnnotation primer, String sequence) {
        final String sourceString = source.getSequenceString();

        SequenceAnnotationInterval interval = primer.getIntervals().get(0);
        // The comparison ignores case and treats U as T, so an RNA-spelled primer still matches
        // DNA bases. An empty primer sequence never counts as differing.
        final String anno = sourceString.substring(interval.getMinimumIndex() - 1, interval.getMaximumIndex()).toUpperCase().replace("U", "T");
        final String seq = sequence.toUpperCase().replace("U", "T");
        return seq.length() > 0 && !seq.equals(anno);
    }

    private static String getPrimerSequence(SequenceAnnotation matchedAnnotation, SequenceAnnotation primer) {
        final String sequenceQualifier = primer.getQualifierValue("Sequence");
        // An empty qualifier yields an empty string, which the callers treat as "keep the existing
        // bases".
        if(sequenceQualifier.length() == 0) return "";
        if(matchedAnnotation == null) return "";

        if(isReverse(matchedAnnotation)) {
            return Utils.reverseComplement(sequenceQualifier);
        }
        return sequenceQualifier;
    }

    private static boolean isReverse(SequenceAnnotation matchedAnnotation) {
        SequenceAnnotationInterval interval = matchedAnnotation.getIntervals().get(0);
        // An interval counts as reverse when it runs backwards, for example from 30 to 11. The
        // qualifier is then reverse-complemented to compare against the forward strand.
        return interval.getFrom() > interval.getTo();
    }

    private static SequenceAnnotation findMatchingAnnotation(SequenceDocument doc, SequenceAnnotation annotation) {
        final String group = getAnnotationGroup(annotation);
        // Without a group qualifier no match can be found, and the method returns null.
        if(group == null) {
            return null;
        }
        final List<SequenceAnnotation> primerCandidates = SequenceUtilities.getAnnotationsOfType(doc, annotation.getType());
        // The first same-type candidate in the same group wins, which may be the given annotation
        // itself.
        return findAnnotationInGroup(primerCandidates, group);
    }

    private static SequenceAnnotation findAnnotationInGroup(List<SequenceAnnotation> primerCandidates, String group) {
        for(SequenceAnnotation candidate : primerCandidates) {
            if(group.equals(getAnnotationGroup(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    private static String getAnnotationGroup(SequenceAnnotation annotation) {
        return annotation.getQualifierValue("annotation group"); //the qualifier name is lowercase
    }  


}
