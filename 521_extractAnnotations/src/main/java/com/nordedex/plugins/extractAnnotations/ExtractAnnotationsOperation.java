/*
 * Runs the Extract Annotations tool over selected sequences, lists and alignments. getOptions
 * pools the annotations of every selected nucleotide and protein sequence so the criteria dialog
 * can offer their types, names and qualifiers as choices. performOperation then walks each
 * selected document's sequences and asks extractAnnotations to cut out the regions whose
 * annotations satisfy ExtractAnnotationsOptions.matches. The inverse and concatenate settings
 * decide whether matched or unmatched regions are cut, and whether they become one sequence or
 * several. Results are grouped per input document, and the operation fails with an explanatory
 * error when nothing at all is extracted.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.common.Maps;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ExtractAnnotationsOperation extends DocumentOperation {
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
        // Two alternative signatures are offered, so either one being met enables the action; the
        // second asks for at least one nucleotide sequence document and sets no upper limit.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, true),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        // Annotations from every sequence are pooled with duplicates kept; the row options later
        // collapse repeated types, names and values into sets.
        for (SequenceDocument sequence : getNucleotideAndProteinSequences(annotatedDocuments)) {
            annotations.addAll(sequence.getSequenceAnnotations());
        }
        return new ExtractAnnotationsOptions(annotations);
    }

    private List<SequenceDocument> getNucleotideAndProteinSequences(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Nucleotide sequences come first, then protein sequences, in one combined list.
        return Maps.list(SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY),
                SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY));
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {

        ExtractAnnotationsOptions extractAnnotationsOptions = (ExtractAnnotationsOptions)options;

        final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        // This flat list only sizes the progress listener, giving one share per sequence;
        // beginSubtask below is called once per sequence to consume those shares.
        List<SequenceDocument> sequences = getNucleotideAndProteinSequences(documents);
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, sequences.size());
        // getSequenceMap returns a HashMap, so the order of the result documents does not follow
        // the order of the selection.
        for (Map.Entry<AnnotatedPluginDocument, List<? extends SequenceDocument>> entry : getSequenceMap(documents).entrySet()) {
            if (composite.isCanceled()) {
                // Cancelling returns null rather than the results gathered so far.
                return null;
            }

            List<SequenceDocument> nucleotideResults = new ArrayList<SequenceDocument>();
            List<SequenceDocument> proteinResults = new ArrayList<SequenceDocument>();
            for (SequenceDocument sequenceDocument : entry.getValue()) {
                composite.beginSubtask("Searching " + sequenceDocument.getName());
                List<SequenceDocument> moreResults = extractAnnotations(sequenceDocument, extractAnnotationsOptions, composite);
                for (SequenceDocument sequence : moreResults) {
                    // The results are split by type because forBothSequenceTypes takes nucleotide
                    // and protein lists separately; anything that is not a nucleotide sequence is
                    // cast as an amino acid sequence.
                    if (sequence instanceof NucleotideSequenceDocument) {
                        nucleotideResults.add((NucleotideSequenceDocument) sequence);
                    } else {
                        proteinResults.add((AminoAcidSequenceDocument) sequence);
                    }
                }
            }

            int totalCount = nucleotideResults.size() + proteinResults.size();
            // A single extracted sequence is returned as a document by itself, two or more are
            // wrapped in a list, and a document that yields none adds nothing.
            if (totalCount == 1) {
                results.add(DocumentUtilities.createAnnotatedPluginDocument(nucleotideResults.size() == 1 ? nucleotideResults.get(0) : proteinResults.get(0)));
            } else if(totalCount > 1) {
                DefaultSequenceListDocument listDocument = DefaultSequenceListDocument.forBothSequenceTypes(nucleotideResults, proteinResults);
                // The description takes the list's current name before the rename below, so that
                // default name is kept as the description.
                listDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD.getCode(), listDocument.getName());
                // For example, an input document named "Contig 1" gives a list named "Contig 1
                // annotations".
                listDocument.setName(entry.getKey().getName() + " annotations");
                results.add(DocumentUtilities.createAnnotatedPluginDocument(listDocument));
            }
        }

        // The error is raised only when every document yielded nothing; the hint points to "any"
        // because "all" needs every criteria row to match the same annotation.
        if (results.isEmpty()) {
            throw new DocumentOperationException("No annotations were found matching your criteria\n\n" +
                    "If you have multiple criteria selected you may want to select \"Match any of the following\"");
        } else {
            return results;
        }
    }

    /**
     * Maps each {@link AnnotatedPluginDocument} to the list of {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument}s it contains.
     *
     * @param documents the {@link AnnotatedPluginDocument}s to get the sequences from.
     * @return a mapping of {@link AnnotatedPluginDocument} to a List of {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument}
     * @throws DocumentOperationException
     *          if an error occurs
     */
    public static Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> getSequenceMap(AnnotatedPluginDocument[] documents)
            throws DocumentOperationException {
        // Documents that are not a sequence, a sequence list or an alignment are skipped and have
        // no entry in the map.
        Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> sequences = new HashMap<AnnotatedPluginDocument, List<? extends SequenceDocument>>();
        if (documents.length == 0) return sequences;
        for (AnnotatedPluginDocument doc : documents) {
            PluginDocument document = doc.getDocument();
            if (document instanceof SequenceDocument) {
                // A lone sequence document is wrapped as a one-element list, so callers handle
                // every document type the same way.
                sequences.put(doc, Collections.singletonList((SequenceDocument) document));
            } else if (document instanceof SequenceListDocument) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument) document;
                sequences.put(doc, sequencesOf(sequenceListDocument));
            } else if (document instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
                sequences.put(doc,alignment.getSequences());
            }
        }
        return sequences;
    }

    private static List<? extends SequenceDocument> sequencesOf(SequenceListDocument sequenceListDocument) {
        // A list's nucleotide sequences come before its amino acid sequences.
        return Maps.list(sequenceListDocument.getNucleotideSequences(), sequenceListDocument.getAminoAcidSequences());
    }


    /**
     * Returns the extracted sequences for one sequence, testing each of its annotations against
     * the options and reporting progress in one share per annotation.
     */
    private static List<SequenceDocument> extractAnnotations(SequenceDocument sequence, ExtractAnnotationsOptions options, ProgressListener progressListener) throws DocumentOperationException {

        List<SequenceAnnotation> allAnnotations = sequence.getSequenceAnnotations();

        int count = allAnnotations.size();

        // A sequence without annotations yields nothing, even in inverse mode, so its full length
        // is never extracted as "unannotated".
        if(count == 0) {
            return Collections.emptyList();
        } else {
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, count);

            List<SequenceDocument> newSequences = new ArrayList<SequenceDocument>();

            boolean invert = options.isExtractNotAnnotated();
            // Concatenate mode pools the intervals of all matching annotations into a single
            // extraction per sequence.
            if(options.isConcatenate()) {
                // The name grows with each match, e.g. "seq1" with matches geneA and geneB becomes
                // "seq1 geneA geneB".
                StringBuilder name = new StringBuilder(sequence.getName());

                List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
                for (SequenceAnnotation annotation : allAnnotations) {
                    if (compositeProgressListener.isCanceled()) {
                        return Collections.emptyList();
                    }
                    compositeProgressListener.beginSubtask();
                    if (options.matches(annotation)) {
                        intervals.addAll(annotation.getIntervals());
                        name.append(" ").append(annotation.getName());
                    }
                }
                // When no annotation matched, nothing is extracted for this sequence.
                if(intervals.size() > 0) {
                    if(invert) {
                        // The pooled intervals are subtracted from one interval spanning positions
                        // 1 to the sequence length, leaving the regions no match covers.
                        intervals = SequenceAnnotationIntervalUtilities.mergeSubtract(
                                Collections.singletonList(
                                        new SequenceAnnotationInterval(1, sequence.getSequenceLength())), intervals);
                        if(intervals.isEmpty()) {
                            // This exception ends the whole operation, not just this sequence.
                            throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
                        }
                        // With the name cleared, no override is set and the inverse extraction
                        // keeps whatever name extractIntervals gives it.
                        name = null;
                    }
                    SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals);
                    if(name != null) {
                        extractionOptions.setOverrideName(name.toString());
                    }

                    newSequences.add(SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions));
                }
            } else {
                // Without concatenation, each matching annotation becomes its own sequence; in
                // inverse mode the matching intervals are only collected here and handled after
                // the loop.
                List<SequenceAnnotationInterval> inverse = new ArrayList<SequenceAnnotationInterval>();

                for (SequenceAnnotation annotation : allAnnotations) {
                    if (compositeProgressListener.isCanceled()) {
                        return Collections.emptyList();
                    }
                    compositeProgressListener.beginSubtask();
                    if (options.matches(annotation)) {
                        if (invert) {
                            inverse.addAll(annotation.getIntervals());
                        } else {
                            // For example, "seq1" with annotation "geneA" gives "seq1 geneA".
                            String name = sequence.getName() + " " + annotation.getName();
                            SequenceExtractionUtilities.ExtractionOptions extractionOptions =
                                    new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals());
                            extractionOptions.setOverrideName(name);
                            newSequences.add(SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions));
                        }
                    }
                }
                // The inverse is worked out only after every annotation has been seen, because a
                // region is uncovered only if no matching annotation covers it.
                if (invert && !inverse.isEmpty()) {
                    inverse = SequenceAnnotationIntervalUtilities.mergeSubtract(
                            Collections.singletonList(
                                    new SequenceAnnotationInterval(1, sequence.getSequenceLength())), inverse);
                    if (inverse.isEmpty()) {
                        throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
                    }
                    // Each uncovered region is extracted as a separate sequence with no override
                    // name.
                    for(SequenceAnnotationInterval i : inverse) {
                        newSequences.add(SequenceExtractionUtilities.extractIntervals(sequence, i));
                    }
                }
            }

            return newSequences;
        }
    }
}
