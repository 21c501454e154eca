/*
 * Extracts the parts of sequences picked out by annotations that satisfy the user's options. It
 * works on single sequences, sequence lists and alignments of nucleotides or proteins. getOptions
 * gathers every annotation of every selected sequence to build the options. performOperation then
 * groups sequences by their source document, runs extractForDocument on each sequence, and wraps
 * each source's results into one new document. extractForDocument sorts annotations by start
 * position and picks one of three modes from the options: keep the whole sequence, join all
 * matches into one sequence, or extract each match separately, each with an inverse form
 * controlled by the options.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.common.i;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.r;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Extracts the sequence matching annotations on nucleotide or protein sequences, lists and alignments.
 */
class ExtractAnnotationsOperation extends DocumentOperation {

    /**
     * Offered under the Tools main menu and marked as pro-only.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Annotations...", "Extracts named or typed annotations from sequences and alignments")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.32).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, true),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    /**
     * Collects annotations from both the nucleotide and the protein sequences of the selection, so
     * the options see every annotation present; the sequence count is passed along too.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        List<SequenceDocument> sequences = getSequences(annotatedDocuments);
        for (SequenceDocument seqDoc : sequences) {
            annotations.addAll(seqDoc.getSequenceAnnotations());
        }
        return new ExtractAnnotationsOptions(annotations, sequences.size());
    }

    /**
     * Gathers the selection's nucleotide and protein sequences separately through
     * SequenceUtilities and combines the two collections with i.a; no progress is reported for
     * this step.
     */
    private List<SequenceDocument> getSequences(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return i.a(
                new Collection[]{
                        SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY),
                        SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY)}
        );
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        ExtractAnnotationsOptions ops = (ExtractAnnotationsOptions)options;
        List<AnnotatedPluginDocument> alignmentResults = new ArrayList<AnnotatedPluginDocument>();
        List<SequenceDocument> sequences = getSequences(annotatedDocuments);
        // The composite listener has one step per sequence, matching the one beginSubtask call
        // made for each sequence in the inner loop.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, sequences.size());
        // Iterates a HashMap, so the order of output documents need not follow the selection
        // order; documents that are not sequences, lists or alignments have no entry and are
        // skipped.
        for (Map.Entry<AnnotatedPluginDocument, List<? extends SequenceDocument>> documentListEntry : getSequencesByDocument(annotatedDocuments).entrySet()) {
            if(compositeProgressListener.isCanceled()) {
                // Cancelling returns null rather than the results built so far.
                return null;
            }

            List<NucleotideSequenceDocument> newNucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
            List<AminoAcidSequenceDocument> newAminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();

            // iterate over each sequence of the selected document separately.
            for (SequenceDocument selectedSequence : documentListEntry.getValue()) {
                compositeProgressListener.beginSubtask("Searching " + selectedSequence.getName());
                List<SequenceDocument> newSequences = extractForDocument(selectedSequence, ops, compositeProgressListener);

                // Extracted sequences are split by alphabet; anything not nucleotide is cast to an
                // amino acid document, so extractForDocument must return only these two kinds.
                for (SequenceDocument newSequence : newSequences) {
                    if(newSequence instanceof NucleotideSequenceDocument) {
                        newNucleotideSequences.add((NucleotideSequenceDocument)newSequence);
                    }
                    else {
                        newAminoAcidSequences.add((AminoAcidSequenceDocument)newSequence);
                    }
                }
            }

            int numResults = newNucleotideSequences.size() + newAminoAcidSequences.size();
            // A single result becomes its own document; several become a sequence list named after
            // the source, e.g. source "contig1" gives "contig1 annotations"; zero results add
            // nothing for this source.
            if(numResults == 1) {
                alignmentResults.add(DocumentUtilities.createAnnotatedPluginDocument(
                        newNucleotideSequences.size() == 1 ? newNucleotideSequences.get(0) : newAminoAcidSequences.get(0)));
            }
            else if(numResults > 1) {
                DefaultSequenceListDocument alignment = DefaultSequenceListDocument.forBothSequenceTypes(newNucleotideSequences, newAminoAcidSequences);

                // The list's generated name is kept as its description before the name is
                // replaced.
                alignment.setFieldValue(DocumentField.DESCRIPTION_FIELD.getCode(), alignment.getName());
                alignment.setName(documentListEntry.getKey().getName() + " annotations");
                alignmentResults.add(DocumentUtilities.createAnnotatedPluginDocument(alignment));
            }
        }

        // Empty only when no source produced any sequence, so the user gets an explanation instead
        // of an empty result.
        if(alignmentResults.isEmpty()) {
            throw new DocumentOperationException("No annotations were found matching your criteria\n\nIf you have multiple criteria " +
                    "selected you may want to select \"Match any of the following\"");
        }

        return alignmentResults;
    }

    /**
     * Maps each input document to the sequences inside it: a lone sequence as a one-item list, a
     * sequence list's nucleotide and protein sequences, or an alignment's rows. Other document
     * types are left out, and an empty input gives an empty map.
     */
    public static Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> getSequencesByDocument(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> documents = new HashMap<AnnotatedPluginDocument, List<? extends SequenceDocument>>();
        if(docs.length == 0) {
            return documents;
        }
        for (AnnotatedPluginDocument doc : docs) {
            PluginDocument pd = doc.getDocument();

            if (DocumentType.isSequence(pd)) {
                documents.put(doc, Collections.singletonList((SequenceDocument) pd));
            }
            else if (DocumentType.isSequenceList(pd)) {
                List<? extends SequenceDocument> sequences = getSequencesFromList((SequenceListDocument) pd);
                documents.put(doc, sequences);
            }
            else if (DocumentType.isAlignment(pd)) {
                SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) pd;
                documents.put(doc, sequenceAlignmentDocument.getSequences());
            }
        }
        return documents;
    }
    /**
     * Combines the list's nucleotide and protein sequences with i.a.
     */
    private static List<? extends SequenceDocument> getSequencesFromList(SequenceListDocument alignment) {
        return i.a(new Collection[]{alignment.getNucleotideSequences(), alignment.getAminoAcidSequences()});
    }
    /**
     * Orders annotations by the minimum index of their first interval; Integer.compare is used
     * because subtracting with the MIN_VALUE sentinel could overflow.
     */
    private static final Comparator<SequenceAnnotation> START_INDEX_ORDER = new Comparator<SequenceAnnotation>() {
        public int compare(SequenceAnnotation a1, SequenceAnnotation a2) {
            return Integer.compare(getStartIndex(a1), getStartIndex(a2));
        }

        private int getStartIndex(SequenceAnnotation a) {
            List<SequenceAnnotationInterval> intervals = a.getIntervals();
            // Annotations without intervals sort before all others.
            if(intervals.isEmpty()) {
                return Integer.MIN_VALUE;
            }
            return intervals.get(0).getMinimumIndex();
        }
    };

    /**
     * Extracts the annotations of a sequence that match the given options.
     *
     * @param document the document we are extracting annotations from.
     * @param ops The options to specify which annotations we want to extract from.
     * @return a list of sequences extracted, if this list is empty then no annotations were extracted.
     */
    private static List<SequenceDocument> extractForDocument(SequenceDocument document, ExtractAnnotationsOptions ops, ProgressListener p) throws DocumentOperationException {
        // Copied so that sorting does not reorder the document's own annotation list.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(document.getSequenceAnnotations());
        Collections.sort(annotations, START_INDEX_ORDER);

        int numAnnotations = annotations.size();
        @SuppressWarnings({"UnnecessaryLocalVariable"})
        boolean inverseSelected = ops.b();

        // With no annotations there is nothing to extract unless inverseSelected is set, in which
        // case the rest of the method must still run.
        if (numAnnotations == 0 && !inverseSelected) {
            return Collections.emptyList();
        } // else we can't return as we need to get the inverse

        // One progress step per annotation; each loop below begins one subtask for every
        // annotation it visits.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(p, numAnnotations);

        List<SequenceDocument> extractionResults = new ArrayList<SequenceDocument>();

        // In this mode the original document object itself is returned, not an extracted copy. It
        // is kept if any annotation matches, or, when inverseSelected is set, if none does.
        if(ops.c()) {
            boolean anyChecked = false;
            // The loop stops at the first match, since one match is enough to decide.
            for (SequenceAnnotation annotation : annotations) {
                if (compositeProgressListener.isCanceled()) {
                    return Collections.emptyList();
                } // else
                compositeProgressListener.beginSubtask();

                if (ops.a(annotation)) {
                    anyChecked = true;
                    break;
                }
            }
            if (anyChecked) {
                if (!inverseSelected) {
                    extractionResults.add(document);
                } // else we don't want the original sequence.
            } else if (inverseSelected) {
                extractionResults.add(document);
            }
        }
        else if(ops.a()) {
             // make one sequence from all matching intervals.
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            // All intervals of all matching annotations are gathered in start order and extracted
            // as one sequence, named from the document followed by each matching annotation's
            // name, e.g. "seq1 CDS exon".
            StringBuilder newSequenceName = new StringBuilder(document.getName());

            // reverse the intervals only if all matching intervals are of direction rightToLeft.
            boolean reverseIntervals = true;
            // reverseIntervals stays true only while every interval of every matching annotation
            // runs right to left; a single left-to-right interval turns it off for the whole
            // result.
            for (SequenceAnnotation annotation : annotations) {
                if (compositeProgressListener.isCanceled()) {
                    return Collections.emptyList();
                } // else
                compositeProgressListener.beginSubtask();

                if (ops.a(annotation)) {
                    List<SequenceAnnotationInterval> annotationIntervals = annotation.getIntervals();
                    for (SequenceAnnotationInterval interval : annotationIntervals) {
                        reverseIntervals &= SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection();
                    }
                    intervals.addAll(annotationIntervals);
                    newSequenceName.append(" ").append(annotation.getName());
                }
            }

            // Annotations were sorted by ascending start, so for an all right-to-left result this
            // flips the joined pieces to run from the last start to the first. If nothing matched,
            // the flag is still true but the list is empty, so reversing has no effect.
            if (reverseIntervals) {
                // when reversing we need to reverse the order (ie start -> end)
                Collections.reverse(intervals);
            }
            // With no matching intervals this mode returns nothing, even when inverseSelected is
            // set.
            if (intervals.size() > 0) { // if no intervals, do nothing.

                if(inverseSelected) {
                    // The intervals are replaced by the result of r.a, given one interval from
                    // position 1 to the sequence length together with the matching intervals.
                    intervals = r.a(Collections.singletonList(
                            new SequenceAnnotationInterval(1, document.getSequenceLength())), intervals
                    );

                    // An empty result from r.a leaves nothing to extract, so it is reported as an
                    // error.
                    if (intervals.isEmpty()) {
                        throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
                    }
                    else {
                        // A null name means no override name is set on the extraction below.
                        newSequenceName = null;  // the inverse doesn't take the names of the matching annotations
                    }
                }
                SequenceExtractionUtilities.ExtractionOptions extractOps = new SequenceExtractionUtilities.ExtractionOptions(intervals);
                extractOps.setOverrideName(newSequenceName == null ? null : newSequenceName.toString());
                extractionResults.add(SequenceExtractionUtilities.extractIntervals(document, extractOps));
            }
        } else {
            // A single options object is reused for every extraction below; its intervals, and on
            // the direct path its name, are replaced before each call.
            SequenceExtractionUtilities.ExtractionOptions extractOps = new SequenceExtractionUtilities.ExtractionOptions(Collections.<SequenceAnnotationInterval>emptyList());
            extractOps.setMustGenerateDefaultSequenceDocument(true);

            // When inverseSelected is set, matches are only collected here and extracted after the
            // loop.
            List<SequenceAnnotationInterval> intervalsToInverse = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotation annotation : annotations) {
                if (compositeProgressListener.isCanceled()) {
                    return Collections.emptyList();
                } // else
                compositeProgressListener.beginSubtask();

                if (ops.a(annotation)) {
                    if (inverseSelected) {
                        intervalsToInverse.addAll(annotation.getIntervals());
                    }
                    else {
                        // Each matching annotation becomes its own sequence, named from the
                        // document and the annotation, e.g. "seq1 gene".
                        extractOps.setOverrideName(document.getName() + " " + annotation.getName());
                        extractOps.setIntervals(annotation.getIntervals());
                        extractionResults.add(SequenceExtractionUtilities.extractIntervals(document, extractOps));
                    }
                }
            }

            if(inverseSelected) {
                // This makes the same r.a call as the joined mode, but each interval it returns is
                // extracted as a separate sequence. No override name is set on this path.
                List<SequenceAnnotationInterval> allIntervals = r.a(Collections.singletonList(new SequenceAnnotationInterval(1, document.getSequenceLength())),
                        intervalsToInverse
                );
                if(allIntervals.isEmpty()) {
                    throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
                }
                for (SequenceAnnotationInterval allInterval : allIntervals) {
                    extractOps.setIntervals(Collections.singletonList(allInterval));
                    extractionResults.add(SequenceExtractionUtilities.extractIntervals(document, extractOps));
                }
            }
        }
        // An empty list means nothing was extracted, and performOperation then adds no result for
        // this sequence.
        return extractionResults;
    }
}
