/*
 * Turns a selection of sequences, sequence lists and alignments into new documents holding the
 * annotations that match the chosen options. performOperation first calls mapDocumentsToSequences
 * to pair each input document with the sequences to search. It then runs extractSequences on each
 * of those sequences, which hands the work to AnnotationExtractor. For each input document, the
 * extracted non-oligo sequences are built into one list document, and oligos become separate
 * documents. Progress is split evenly between the searching stage and the building stage, and an
 * empty overall result raises an exception instead of returning nothing.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Plugin for extracting annotations as oligos or sub-sequences
 */
class ExtractAnnotationsOperation extends DocumentOperation {


    static final String DESCRIPTION = "Extracts named or typed annotations from sequences and alignments";

    /**
     * The action sits in the Tools main menu at position 0.32, is marked pro-only, and reuses
     * DESCRIPTION as its tooltip text, which getHelp also returns.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Annotations...", DESCRIPTION, IconUtilities.getIcons("extract16.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.32).setProOnly(true);
    }

    public String getHelp() {
        return DESCRIPTION;
    }
    
    /**
     * A selection is offered the operation when it fits either of these two signatures.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, true),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    /**
     * The options see every nucleotide and protein sequence in the selection, and the count passed
     * is the size of that combined list.
     */
    public Options getOptions(AnnotatedPluginDocument... selectedSequences) throws DocumentOperationException {
        List<? extends SequenceDocument> selectedDocs = getSequencesFrom(selectedSequences);
        return new ExtractAnnotationsOptions(selectedSequences, selectedDocs, selectedDocs.size());
    }

    /**
     * General options are built with no documents, an empty sequence list and a count of zero.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return new ExtractAnnotationsOptions(new AnnotatedPluginDocument[0], Collections.<SequenceDocument>emptyList(), 0);
    }
    
    /**
     * Nucleotide sequences come first and protein sequences follow them in one concatenated view;
     * the unchecked warning comes from joining the two wildcard list types.
     */
    @SuppressWarnings({"unchecked"})
    private List<? extends SequenceDocument> getSequencesFrom(AnnotatedPluginDocument... docs) throws DocumentOperationException {
        List<? extends SequenceDocument> nucSequences = SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<? extends SequenceDocument> aaSequences = SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);

        return ConcatenatedList.create(nucSequences, aaSequences);
    }


    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] selectedDocs, ProgressListener 
            progressListener, Options optionsObject) throws DocumentOperationException {
        // Every later step reads from these duplicates rather than from the selected documents
        // themselves, including the document names used in the result titles.
        AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[selectedDocs.length];
        for(int i=0; i < selectedDocs.length; i++) {
            docs[i] = DocumentUtilities.duplicateDocument(selectedDocs[i], false);            
        }
        
        final ExtractAnnotationsOptions options = (ExtractAnnotationsOptions)optionsObject;
        // The first half of the progress covers searching sequences and the second half covers
        // building result documents.
        List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(progressListener, 2);
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> docsToSeqs = mapDocumentsToSequences(docs, options);
        // Search progress gets one subtask per sequence, so a list of 3 sequences plus one single
        // sequence gives 4 subtasks.
        int totalSequences = 0;
        for(List<? extends SequenceDocument> seqs : docsToSeqs.values()) {
            totalSequences += seqs.size();
        }
        CompositeProgressListener searchProgress = new CompositeProgressListener(progressListeners.get(0), totalSequences);
        // Build progress gets one subtask per mapped document. Because docsToSeqs is a HashMap,
        // documents are processed and results are appended in no guaranteed order.
        CompositeProgressListener resultsProgress = new CompositeProgressListener(progressListeners.get(1), docsToSeqs.size());
        for(Map.Entry<AnnotatedPluginDocument, List<? extends SequenceDocument>> documentListEntry : docsToSeqs.entrySet()) {
            
            SequenceListBuilder builder = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
            // Cancellation is checked once per document, before its search starts, and it returns
            // null rather than the results gathered so far.
            if(searchProgress.isCanceled()) {
                return null;
            }
            List<OligoSequenceDocument> oligoDocuments = new ArrayList<OligoSequenceDocument>();
            for (SequenceDocument document : documentListEntry.getValue()) {
                searchProgress.beginSubtask("Searching " + document.getName());

                // For rows and the consensus taken from an alignment, the alignment flag is passed
                // as forceRecursion.
                List<SequenceDocument> extractedSequences = extractSequences(document, DocumentType.isAlignment(documentListEntry.getKey()), options, searchProgress);
                for (SequenceDocument toAdd : extractedSequences) {
                    // Only nucleotide oligos are kept out of the builder; all other nucleotide
                    // sequences and every non-nucleotide sequence go into the list.
                    if(toAdd instanceof NucleotideSequenceDocument) {
                        if(toAdd instanceof OligoSequenceDocument) {
                            oligoDocuments.add((OligoSequenceDocument)toAdd);
                        } else {
                            builder.addSequence(toAdd);
                        }
                    } else {
                        builder.addSequence(toAdd);
                    }
                }
            }

            String resultsName = "Extractions from " + documentListEntry.getKey().getName();
            resultsProgress.beginSubtask("Building " + resultsName);
            // The builder is expected to return either exactly one document or none, and the
            // assert below holds that rule when it produces nothing.
            List<AnnotatedPluginDocument> docsToAdd = new ArrayList<AnnotatedPluginDocument>(
                    builder.buildDocuments(false, resultsName, SequenceListBuilder.BuildSettings.createDefault(), null,
                            resultsProgress, documentListEntry.getKey().getName() + " annotations")
            );
            if (1 == docsToAdd.size()) {
                AnnotatedPluginDocument resultsDoc = docsToAdd.get(0);
                // The description is set to the name only when the built document is a sequence
                // list.
                if (SequenceListDocument.class.isAssignableFrom(resultsDoc.getDocumentClass())) {
                    resultsDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, resultsDoc.getName());
                }
                results.addAll(docsToAdd);
            } else {
                assert docsToAdd.isEmpty();
            }

            // Each oligo becomes its own annotated document and is added after that input's list
            // document.
            if(!oligoDocuments.isEmpty()) {
                results.addAll(DocumentUtilities.createAnnotatedPluginDocuments(oligoDocuments));
            }
        }

        // The message suggests "Match any" because several criteria that must all hold can easily
        // match nothing.
        if(results.isEmpty()) {
            throw new DocumentOperationException("No annotations were found matching your criteria" +
                "\n\nIf you have multiple criteria selected you may want to select \"Match any of the following\"");
        }
        return results;
    }


    
    /**
     * Input documents that are not a sequence, a sequence list or an alignment get no entry at
     * all, so they are never searched.
     */
    public static Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> mapDocumentsToSequences(AnnotatedPluginDocument[] docs, 
                                               ExtractAnnotationsOptions options) throws DocumentOperationException {

        // A throwaway trim annotation spanning 1 to 2 is tested against the criteria. If it
        // matches, or if the search is inverted, then alignments whose summary reports zero
        // annotations still have every row searched.
        boolean includeNoAnnotations = options.isInverse() || options.matches(SequenceAnnotation.createTrimAnnotation(1, 2), null);
        Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> docsToSeqs = 
                new HashMap<AnnotatedPluginDocument, List<? extends SequenceDocument>>();
        if(docs.length == 0) {
            return docsToSeqs;
        }

        
        for(AnnotatedPluginDocument doc : docs) {
            PluginDocument document = doc.getDocument();
            // A single sequence maps to a one-element list, and a sequence list maps to its
            // nucleotide sequences followed by its amino acid sequences.
            if(DocumentType.isSequence(document)) {
                docsToSeqs.put(doc, Collections.singletonList((SequenceDocument)document));
            } else if(DocumentType.isSequenceList(document)) {
                List<? extends SequenceDocument> allSequences = getAllSequences((SequenceListDocument)document);
                docsToSeqs.put(doc, allSequences);
            } else if(DocumentType.isAlignment(document)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
                List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
                // A consensus is generated only when the options report matching annotations on
                // the alignment. It is then placed first, ahead of the rows.
                if(options.hasMatchingAnnotations(alignment)) {
                    List<AnnotatedPluginDocument> consensusList = getConsensusOperation().performOperation(
                            ProgressListener.EMPTY, options.getConsensusOptions(), new AnnotatedPluginDocument[]{doc}
                    );
                    if(consensusList == null) {
                        throw new DocumentOperationException("Couldn't create consensus sequence from the selected alignment " + doc.getName());
                    }
                    // Only the first document returned by the consensus operation is used.
                    sequences.add((SequenceDocument)consensusList.get(0).getDocument());
                }
                SequenceListSummary summary = null;
                if (alignment instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider)alignment).getSummary();
                }
                // The alphabet of the first row decides which referenced-sequence variant
                // getSequenceForAlphabet asks for on every row.
                SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));

                // When a summary exists, reports zero annotations and includeNoAnnotations is
                // false, only the contig reference row is searched, and nothing is added if there
                // is no reference (index below 0). In every other case, including a missing
                // summary, all rows are searched.
                if(summary != null && !includeNoAnnotations && summary.getNumberOfAnnotations() == 0) {
                    int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
                    if(contigReferenceSequenceIndex >= 0) {
                        sequences.add(
                                getSequenceForAlphabet(alignment, alphabet, contigReferenceSequenceIndex));
                    }
                } else {
                    for(int i=0; i < alignment.getNumberOfSequences(); i++) {
                        sequences.add(
                                getSequenceForAlphabet(alignment, alphabet,i));
                    }
                }
                docsToSeqs.put(doc, sequences);
            }
        }
        return docsToSeqs;
    }

    /**
     * The consensus operation is looked up by its id. If it is absent, an exception tells the user
     * which preferences menu to open on the current platform.
     */
    private static DocumentOperation getConsensusOperation() throws DocumentOperationException {
        DocumentOperation operation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(operation == null) {
            throw new DocumentOperationException("Extract Annotations cannot be performed currently on alignment sequences because the " +
                    "Generate consensus sequence plugin is not installed.\n\nPlease check you plugin preferences by selecting " +
                    (SystemUtilities.isMac() ? "Geneious -> Preferences." : "Tools -> Preferences."));
        }
        return operation;
    }

    /**
     * The referenced sequence is preferred in the given alphabet. The alignment row itself is used
     * when the row has no reference or the reference has no document in that alphabet.
     */
    private static SequenceDocument getSequenceForAlphabet(SequenceAlignmentDocument alignment, SequenceDocument.Alphabet alphabet,
                                                           int referenceIndex) throws DocumentOperationException {
        SequenceAlignmentDocument.ReferencedSequence variant = alignment.getReferencedSequence(referenceIndex);
        SequenceDocument seq = variant == null ? null : variant.getSequenceDocument(alphabet);
        return seq == null ? alignment.getSequence(referenceIndex) : seq;
    }

    /**
     * Like getSequencesFrom, this puts nucleotide sequences before amino acid sequences in one
     * concatenated view.
     */
    @SuppressWarnings({"unchecked"})
    private static List<? extends SequenceDocument> getAllSequences(SequenceListDocument sequences) {
        List<? extends NucleotideSequenceDocument> nucSequences = sequences.getNucleotideSequences();
        List<? extends AminoAcidSequenceDocument> aaSequences = sequences.getAminoAcidSequences();

        return ConcatenatedList.create(nucSequences, aaSequences);
    }

    /**
     * Orders annotations by the minimum index of their first interval. An annotation with no
     * intervals is given Integer.MIN_VALUE as its start.
     */
    private static final Comparator<SequenceAnnotation> ANNOTATION_START_COMPARATOR = new Comparator<SequenceAnnotation>() {
        public int compareStart(SequenceAnnotation lhs, SequenceAnnotation rhs) {
            int startA = startOf(lhs);
            int startB = startOf(rhs);
            return startA - startB;
        }

        private int startOf(SequenceAnnotation lhs) {
            List<SequenceAnnotationInterval> intervalsA = lhs.getIntervals();
            return intervalsA.isEmpty() ? Integer.MIN_VALUE : intervalsA.get(0).getMinimumIndex();
        }

        public int compare(SequenceAnnotation lhs, SequenceAnnotation rhs) {
            return compareStart(lhs, rhs);
        }
    };


    /**
     * Adds the annotations stored directly on the sequence to the annotation count of each of its
     * tracks. A sequence with no track manager counts only its direct annotations.
     */
    private static int countAnnotations(SequenceDocument sequence) {
        int annotations = sequence.getSequenceAnnotations().size();

        for (SequenceTrack track : getSequenceTracks(sequence)) {
            annotations += track.getSequenceAnnotationCount();
        }

        return annotations;
    }


    /**
     * Progress is split in two, with finding annotations first and building documents second.
     * Documents are built only when findAnnotations returns true and the caller's listener has not
     * been cancelled; otherwise an empty list is returned.
     */
    private static List<SequenceDocument> extractSequences(SequenceDocument sequence, boolean forceRecursion,
            ExtractAnnotationsOptions options,  ProgressListener progressListener) throws DocumentOperationException {

        AnnotationExtractor createdSequences = AnnotationExtractor.create(sequence, forceRecursion, options);
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        if(createdSequences.findAnnotations(sequence, options, progress) && !progressListener.isCanceled()) {
            progress.beginNextSubtask();
            return createdSequences.getDocuments(progress);
        }

        return Collections.emptyList();
    }

    /**
     * When there is no track manager, an empty list is returned so callers can loop without a null
     * check.
     */
    private static List<SequenceTrack> getSequenceTracks(SequenceDocument sequence) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
        return trackManager == null ? Collections.<SequenceTrack>emptyList() : trackManager.getTracks();
    }

}
