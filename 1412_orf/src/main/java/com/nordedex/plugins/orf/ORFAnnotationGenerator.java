/*
 * Adds an open-reading-frame search to the annotate-and-predict menu for one or more nucleotide
 * sequences, taking its settings from ORFOptions. generateAnnotations works in two passes. First
 * it turns each document, plus the optional selection, into an inclusive residue range or marks
 * the document as skipped. Then it runs one search per marked document under a progress listener
 * split by range length. The result holds one annotation list per input document, in input order,
 * with empty lists for skipped documents, and the run also records the genetic code name with the
 * start codons used.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.common.b.a.e;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ORFAnnotationGenerator extends SequenceAnnotationGenerator {

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find ORFs...", "Find open reading frames")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.03)
                .setInPopupMenu(false)
                .setProOnly(true);
    }

    public String getHelp() {
        return "Finds open reading frames by looking for sections of DNA which begin with a start codon, end with a stop codon and contain no stop codons (for the given genetic code).\n" +
                "\n" +
                "No further verification is made to determine whether the ORF is actually a coding sequence.\n\n" +
                "The \"Protein Coding Prediction\" graph can be used in combination with ORFs to help identify coding sequences.";
    }

    /**
     * Accepts any number of nucleotide sequence documents from one upward.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public boolean usesAnnotationsOnInputSequences() {
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionRange selectionRange, boolean compactOptions) throws DocumentOperationException {
        return new ORFOptions(selectedDocuments, selectionRange, compactOptions);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // With no documents and no selection range, the options have no "Find in" choice, and the
        // outside-ends option stays visible.
        return new ORFOptions(new AnnotatedPluginDocument[0], null, false);
    }

    /**
     * Inclusive residue bounds for one document; when selected is false the document is not
     * searched and gets an empty result list.
     */
    private static class SelectedRange {
        boolean selected;
        int start;
        int end;

        public SelectedRange(boolean selected, int start, int end) {
            this.selected = selected;
            this.start = start;
            this.end = end;
        }
    }

    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documentList, SelectionRange selectionRange, ProgressListener progressListener, Options o) throws DocumentOperationException {
        ORFOptions options = (ORFOptions)o;

        // When the user picked whole sequences, the selection is dropped so that every document is
        // searched in full.
        if(!options.isSelectedRegionOnly()) {
            selectionRange = null;
        }

        int minimumSize = options.getMinimumSize();
        boolean includeInteriors = options.isIncludeInteriors();
        GeneticCode code = options.getGeneticCode();
        boolean assumeStartStopOutside = options.isAssumeStartStopOutside();

        List<SelectedRange> selectedRangeList = new ArrayList<SelectedRange>();
        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();

        int numSelectedDocs = 0;
        for(int i = 0; i < documentList.length; i++) {
            SequenceDocument document = (SequenceDocument)documentList[i].getDocument();
            boolean circular = document.isCircular();
            // Documents outside the selected sequence indices are marked skipped, which keeps the
            // later lists index-aligned with documentList.
            if(selectionRange == null || (i >= selectionRange.getFirstSelectedSequence() && i <= selectionRange.getLastSelectedSequence())) {
                int start = 0;
                int documentLength = document.getSequenceLength();
                int end = documentLength - 1;
                if(selectionRange != null) {
                    // Selection residues are used as given, even for circular documents, so the
                    // doubled search range applies only to whole circular sequences.
                    start = selectionRange.getFirstSelectedResidue();
                    end = selectionRange.getLastSelectedResidue();
                } else if(circular) {
                    // search twice around a circular sequence so ORFs spanning the origin are found
                    end = documentLength * 2 - 1;
                }
                
                if(start < 0) {
                    start = 0;
                }
                if(end < 0) {
                    end = 0;
                }

                // Clamping applies only to linear documents, because a circular end may run past
                // the length. For a linear length of 1000 and a selection end of 1200, end becomes
                // 999.
                if(!circular && start >= documentLength) {
                    start = documentLength - 1;
                }

                if(!circular && end >= documentLength) {
                    end = documentLength - 1;
                }

                // start can only be negative for an empty linear document. There start becomes 0 -
                // 1 = -1 and end is clamped to -1, so the document is marked skipped.
                if(start < 0 || end < start) {
                    selectedRangeList.add(new SelectedRange(false, 0, 0));
                } else {
                    selectedRangeList.add(new SelectedRange(true, start, end));
                    numSelectedDocs++;
                }
            } else {
                selectedRangeList.add(new SelectedRange(false, 0, 0));
            }
        }

        // Each step is weighted by the number of residues searched, so longer ranges take a larger
        // share of the progress bar.
        double[] steps = new double[numSelectedDocs];
        int counter = 0;
        for(SelectedRange r : selectedRangeList) {
            if(r.selected) {
                steps[counter] = r.end - r.start + 1;
                counter++;
            }
        }

        if(steps.length == 0) {
            // give the progress listener a single step when nothing is searched
            steps = new double[] {1};
        }

        CompositeProgressListener listener = new CompositeProgressListener(progressListener, steps);
        // beginSubtask is called only for selected ranges, in the same order the steps were
        // filled, so subtasks line up one-to-one with steps.
        for(int i = 0; i < selectedRangeList.size(); i++) {
            SelectedRange selectedRange = selectedRangeList.get(i);
            if(!selectedRange.selected) {
                results.add(new ArrayList<SequenceAnnotation>());
            } else {
                listener.beginSubtask();
                SequenceDocument document = (SequenceDocument)documentList[i].getDocument();
                // The assume-outside flag is forced off for circular documents, and the clamped
                // inclusive start and end bound the search.
                d search = new d(document, code, options.getStartCodons(), !document.isCircular() && assumeStartStopOutside, includeInteriors, minimumSize, a.a(), selectedRange.start, selectedRange.end);
                results.add(new c(search).a(listener));
            }
        }

        // record whether the genetic code's default start codons were used
        boolean defaultStartCodons = options.getGeneticCode().getStartCodons().stream().map(State::getCode).collect(Collectors.toSet())
                .equals(Sets.newHashSet(options.getStartCodons()));
        // The set comparison ignores order and repeats in the user's list. When the codons differ,
        // the value is the array text, for example "[ATG, GTG]".
        e.a("ORFAnnotationGenerator:" + options.getGeneticCode().getName() + "-startCodons",
                defaultStartCodons ? "default" : Arrays.toString(options.getStartCodons()));

        return results;
    }

    /**
     * Two annotations count as similar only when their intervals are identical; names and
     * qualifiers are not compared.
     */
    public boolean isSimilarAnnotation(SequenceAnnotation annotationGeneratedByThisGenerator, SequenceAnnotation existingAnnotationOfSameType) {
        return annotationGeneratedByThisGenerator.getIntervals().equals(existingAnnotationOfSameType.getIntervals());
    }

    public String getNameInSequenceViewer() {
        return "Find ORFs";
    }

    /**
     * A single shared group named "ORF" is returned for every run.
     */
    private static final SequenceAnnotationGroup ANNOTATION_GROUP = new SequenceAnnotationGroup("ORF", new String[0]);

    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return ANNOTATION_GROUP;
    }

    public String getUniqueId() {
        return "ORF_Annotation_Generator";
    }
}
