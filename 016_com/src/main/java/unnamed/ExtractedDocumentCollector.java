/*
 * Turns the sequences produced by extraction, reverse complement or translation into annotated
 * documents, and can link them back into an alignment. collectDocuments builds a map from each
 * plugin document to a new annotated document that carries a history entry: one entry per source
 * document in per-sequence mode, otherwise one merged document. When references are enabled, the
 * first candidate that needs one gets its document registered as a generated copy. That copy and
 * later references are attached to the alignment. Copied documents go to newDocuments; every other
 * mapped document goes to resultSet. The getters are called after collectDocuments, and
 * getNewDocuments notifies the change listener when any reference was set.
 */
package unnamed;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

import org.virion.jam.util.SimpleListener;

/**
 * Collects output documents from the extraction and translation process,
 * keeps track of newly created documents, and
 * keeps track of references in an alignment.
 *
 */
class ExtractedDocumentCollector {
    /**
     * Null when built without an alignment; it is only called when referencesSet is true, which
     * needs addReferences.
     */
    private final SimpleListener changeListener;
    private final boolean addReferences;
    private final SequenceAlignmentDocument alignment;
    /**
     * Insertion-ordered, so repeated collectDocuments calls keep output order and drop documents
     * already added.
     */
    private final Set<AnnotatedPluginDocument> resultSet = new LinkedHashSet<AnnotatedPluginDocument>();
    /**
     * Documents registered through copyDocument; they are kept out of resultSet and returned by
     * getNewDocuments instead.
     */
    private final List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>();
    private boolean referencesSet = false;
    private final String baseName;
    private final boolean uniqueNames;
    private final boolean perSequence;

    /**
     * One extracted sequence: the alignment row it came from, the extraction interval, its raw
     * characters and the document built from it.
     */
    static class ExtractionCandidate {
        /**
         * Row index in the alignment; a negative value means the candidate never gets a reference.
         */
        private int referenceIndex;
        private final Interval interval;
        private final CharSequence sequenceChars;
        private final SequenceDocument sourceDocument;

        ExtractionCandidate(int referenceIndex, final Interval extractionInterval, CharSequence sequenceChars, SequenceDocument sourceDocument) {
            this.referenceIndex = referenceIndex;
            this.interval = extractionInterval;
            this.sequenceChars = sequenceChars;
            this.sourceDocument = sourceDocument;
        }

        /**
         * Delegates to ExtractionUtilities.isGapOnlyOutside with this candidate's interval and
         * characters; a reference is set only when this holds.
         */
        boolean matchesInterval() {
            return ExtractionUtilities.isGapOnlyOutside(interval, sequenceChars);
        }

        /**
         * True only when the row index is non-negative, an alignment exists and that row has no
         * referenced document yet.
         */
        boolean needsReference(SequenceAlignmentDocument alignment) {
            return
                referenceIndex >= 0 &&
                alignment != null &&
                alignment.getReferencedDocument(referenceIndex) == null;
        }
    }

    /**
     * Alignment mode always merges candidates, because perSequence is false.
     */
    ExtractedDocumentCollector(SimpleListener changeListener, SequenceAlignmentDocument alignment, boolean addReferences, String baseName, boolean createUniqueName) {
        this.alignment = alignment;
        this.changeListener = changeListener;
        this.addReferences = addReferences;
        this.baseName = baseName;
        this.uniqueNames = createUniqueName;
        this.perSequence = false;
    }

    /**
     * @param perSequence if true and there are several candidates, a separate document is created for each one.
     */
    ExtractedDocumentCollector(String baseName, boolean perSequence, boolean createUniqueName) {
        // No alignment is kept, so no references are added and the change listener stays null.
        this.perSequence = perSequence;
        this.alignment = null;
        this.changeListener = null;
        this.addReferences = false;
        this.baseName = baseName;
        this.uniqueNames = createUniqueName;
    }

    /**
     * Creates the output documents for the given candidates, either one per candidate document
     * or a single merged document, and sets alignment references where needed.
     *
     * @param extractionCandidates the extracted sequences
     * @param options options for the extraction
     * @param mates the collected list of mates
     */
    void collectDocuments(List<ExtractionCandidate> extractionCandidates, ExtractionOptions options, List<int[]> mates) {

        // An empty list leaves all state untouched, and also protects the get(0) calls in
        // mergeDocuments and createSequenceListDocument.
        if (extractionCandidates.isEmpty()) {
            return;
        }

        final int numSequences = extractionCandidates.size();
        Map<PluginDocument, AnnotatedPluginDocument> historyMap;
        // Each candidate's source document becomes its own key without renaming; two candidates
        // sharing a source document leave one entry, the later one.
        if(perSequence && numSequences > 1) {
            historyMap = new HashMap<PluginDocument, AnnotatedPluginDocument>();
            for (ExtractionCandidate c : extractionCandidates) {
                SequenceDocument doc = c.sourceDocument;
                historyMap.put(doc, createHistoryDocument(doc));
            }
        }
        else {
            // One candidate keeps its own source document as the key; several are merged into a
            // sequence list with mates, so the map has a single entry.
            boolean multipleSequences = numSequences > 1;
            PluginDocument createdDocument = mergeDocuments(extractionCandidates, mates);
            AnnotatedPluginDocument historyDocument = (createHistoryDocument(createdDocument));
            nameDocument(multipleSequences, historyDocument, options);
            historyMap = Maps.sortedMap(Maps.p(createdDocument, historyDocument));
        }

        // References are skipped entirely for large selections, even when addReferences is set.
        if(addReferences && !options.isLargeSelection()) {
            boolean managedReference = false;
            int candidateIndex = 0;
            for(int i=0; i<numSequences; i++) {
                ExtractionCandidate candidate = extractionCandidates.get(i);

                if(candidate.matchesInterval() && candidate.needsReference(alignment)) {
                    SequenceDocument doc = extractionCandidates.get(i ).sourceDocument;
                    AnnotatedPluginDocument pluginDocument = historyMap.get(findMapKey(historyMap,doc));

                    // candidateIndex advances with i, so with several candidates this is the
                    // candidate's list position; for example, the third candidate passes 2. A
                    // single candidate passes -1.
                    int reverseAugmentedIndex = numSequences == 1 ? -1 : candidateIndex;
                    // Only the first matching candidate replaces its map value with a registered
                    // copy. In merged mode later candidates share that single key and so reference
                    // the copy; in per-sequence mode they reference their own uncopied documents.
                    if(!managedReference && !newDocuments.contains(pluginDocument)){
                        pluginDocument = copyDocument(pluginDocument);
                        historyMap.put(findMapKey(historyMap,doc), pluginDocument);
                        newDocuments.add(pluginDocument);
                    }
                    SequenceAlignmentDocument.ReferencedSequence ref = new SequenceAlignmentDocument.ReferencedSequence(pluginDocument,reverseAugmentedIndex);
                    alignment.setReferencedSequence(candidate.referenceIndex, ref);
                    referencesSet = true;
                    managedReference = true;
                }
                candidateIndex++;
            }
        }

        // Copied documents were moved to newDocuments, so only the rest are reported through
        // getDocuments.
        for (AnnotatedPluginDocument document : historyMap.values()) {
            if (!newDocuments.contains(document)) {
                resultSet.add(document);
            }
        }
    }

    /**
     * When several sequences were merged, the current name is saved as the description before
     * renaming. With uniqueNames off the name is always baseName. With it on, a single sequence
     * keeps its name. Several sequences get baseName, made unique only when there is an alignment
     * and the options modify names.
     */
    private void nameDocument(boolean multipleSequences, AnnotatedPluginDocument historyDocument, ExtractionOptions opts) {
        if(multipleSequences) {
            historyDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, historyDocument.getName());
        }
        if(uniqueNames) {
            if(multipleSequences) {
                if(alignment == null) {
                    historyDocument.setName(baseName);
                }else{
                    String baseName = this.baseName;
                    if(opts.isModifyingNames()) baseName = DocumentUtilities.getUniqueNameForDocument(baseName);
                    historyDocument.setName(baseName);
                }
            }
        }
        else {
            historyDocument.setName(baseName);
        }
    }

    /**
     * Per-sequence maps are keyed by source document; otherwise the map's only key is returned. A
     * per-sequence collector with one candidate also works, because its merged key is that
     * candidate's source document.
     */
    private PluginDocument findMapKey(Map<PluginDocument, AnnotatedPluginDocument> historyMap, SequenceDocument doc) {
        return perSequence ? doc : historyMap.keySet().iterator().next();
    }

    /**
     * Returns a new list, so callers cannot change the collected set.
     */
    List<AnnotatedPluginDocument> getDocuments() {
        return new ArrayList<AnnotatedPluginDocument>(resultSet);
    }

    /**
     * The listener fires on every call once references were set, and the internal list itself is
     * returned.
     */
    List<AnnotatedPluginDocument> getNewDocuments() {
        if(referencesSet) {
            changeListener.objectChanged();
        }
        return newDocuments;
    }

    private static PluginDocument mergeDocuments(List<ExtractionCandidate> documents, List<int[]> newMates) {
        return documents.size() == 1 ? documents.get(0).sourceDocument : createSequenceListDocument(documents, newMates);
    }

    /**
     * If reading or writing the history throws IOException, the trace is printed and the document
     * is returned without the history entry.
     */
    protected AnnotatedPluginDocument createHistoryDocument(PluginDocument pluginDocument){
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);
        try {
            DocumentHistory history = apd.getDocumentHistory();
            DocumentHistoryEntry entry = history.createDocumentHistoryEntry();

            entry.addField("description", "Extraction/Reverse Complement/Translation", "");
            history.addHistoryEntry(entry, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return apd;
    }

    protected AnnotatedPluginDocument copyDocument(AnnotatedPluginDocument source){
        return SequenceViewerController.addGeneratedDocument(source, false);
    }

    /**
     * The type of the first candidate decides the list type. Every candidate is cast to that type,
     * so all must be nucleotide or all amino acid, or the cast throws ClassCastException.
     */
    private static DefaultSequenceListDocument createSequenceListDocument(List<ExtractionCandidate> sequences, List<int[]> newMates) {
        if(SequenceUtilities.getSequenceType(sequences.get(0).sourceDocument)==SequenceType.NUCLEOTIDE) {
            List<NucleotideSequenceDocument> docList = new ArrayList<NucleotideSequenceDocument>();
            for (ExtractionCandidate s : sequences) {
                docList.add((NucleotideSequenceDocument)s.sourceDocument);
            }
            DefaultSequenceListDocument sequenceList = DefaultSequenceListDocument.forNucleotideSequences(docList);
            // Each mates array supplies the three arguments to setMates in order; mates are not
            // applied to amino acid lists.
            for (int[] mates : newMates) {
                sequenceList.setMates(mates[0], mates[1], mates[2]);
            }
            return sequenceList;
        }
        else {
            List<AminoAcidSequenceDocument> docList = new ArrayList<AminoAcidSequenceDocument>();
            for (ExtractionCandidate s : sequences) {
                docList.add((AminoAcidSequenceDocument)(s.sourceDocument));
            }
            DefaultSequenceListDocument sequenceList = DefaultSequenceListDocument.forAminoAcidSequences(docList);
            return sequenceList;
        }
    }
}
