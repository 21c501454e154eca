/*
 * Scans the documents selected for assembly and builds a list of candidate reference sequences,
 * picking one as the default and noting whether the input has qualities, trims, alignments or
 * sequences. The constructor does all of the scanning. It fills the candidate list, the
 * per-document statistics map and the flags that the getters return. The list's order matters,
 * because placeholders, whole-list entries and contig references are inserted at the front after
 * the per-sequence candidates have been sorted. Later, buildProperties combines the statistics
 * with a chosen candidate to describe the assembler input.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.RuntimeEnvironment;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReferenceSequenceChooser {

    /**
     * Caps the sorted per-sequence candidate list. Once the list is full, addReference removes the
     * last entry before inserting a new one that sorts ahead of it.
     */
    private static final int maxReferenceCount = 60;
    /**
     * addReference keeps this list in natural sort order. The constructor later inserts entries at
     * the front without re-sorting, and deduplicateNames replaces it with a renamed copy.
     */
    private List<PotentialReferenceSequenceValue> potentialReferenceSequenceValues = new ArrayList<PotentialReferenceSequenceValue>();
    /**
     * Holds the single non-graph reference seen so far. A second one clears it for good through
     * primaryCandidateRejected.
     */
    private PotentialReferenceSequenceValue primaryCandidate = null;
    /**
     * Holds the single standalone sequence document seen, one with list index below zero. A second
     * one clears it for good through secondaryCandidateRejected.
     */
    private PotentialReferenceSequenceValue secondaryCandidate = null;
    /**
     * Set at the end of the constructor. It stays null when no rule there picks a candidate.
     */
    private PotentialReferenceSequenceValue defaultSelection = null;

    private boolean primaryCandidateRejected = false;
    private boolean secondaryCandidateRejected = false;
    private boolean hasSequenceQualities = false;
    /**
     * After the constructor, noAlignments and hasAlignments always hold opposite values, because
     * the constructor resets hasAlignments to false and the alignment branch sets both.
     */
    private boolean noAlignments = true;
    private boolean noSequences = true;
    private boolean hasAlignments = true;
    private boolean hasTrimmedSequences = false;
    /**
     * Becomes false once any document fails SequenceTrimmer.isTrimmable. With no documents it
     * stays true.
     */
    private boolean allValid = true;

    /**
     * checkTrimAnnotations sets this after calling warnLowQualityAnnotations, so this chooser
     * shows the dialog at most once.
     */
    private boolean lowQualityWarned = false;

    private final AnnotatedPluginDocument[] documents;

    public boolean getHasSequenceQualities() {
        return hasSequenceQualities;
    }

    boolean getNoAlignments() {
        return noAlignments;
    }

    boolean getNoSequences() {
        return noSequences;
    }

    public boolean getHasAlignments() {
        return hasAlignments;
    }

    public boolean getHasTrimmedSequences() {
        return hasTrimmedSequences;
    }

    /**
     * Returns false when the field is missing or not an Integer, so only a positive stored count
     * counts as trimmed.
     */
    private boolean hasTrimmedSequences(AnnotatedPluginDocument apd){
        Object o = apd.getFieldValue(DocumentField.TRIMMED_SEQUENCES_COUNT);
        return o instanceof Integer && (Integer)o > 0;
    }

    /**
     * Returns the live list, not a copy. If the primary candidate was evicted by the cap or never
     * fit, the last entry is dropped and the primary is put first, so the size is unchanged. A
     * second call then finds the primary already present and changes nothing.
     */
    List<PotentialReferenceSequenceValue> getReferencesWithPrimaryFirst() {
        if(primaryCandidate != null && !potentialReferenceSequenceValues.contains(primaryCandidate)) {
            // if primaryCandidate isn't already in the list - eg. if there a small number of other references added that
            // were bigger than it - then we add it to the beginning so it doesn't get truncated out of the displayed
            // list.
            potentialReferenceSequenceValues.remove(potentialReferenceSequenceValues.size() -1);
            potentialReferenceSequenceValues.add(0, primaryCandidate);
        }
        return potentialReferenceSequenceValues;
    }

    public PotentialReferenceSequenceValue getSelectedReference()  {
        return defaultSelection;
    }

    /**
     * Whole-document statistics, built with reference index -1. buildProperties falls back to
     * these when the chosen reference has no mapping for a document.
     */
    private Map<AnnotatedPluginDocument, SequenceStatsCollector> statsByDocument = new HashMap<AnnotatedPluginDocument, SequenceStatsCollector>();
    /**
     * Each document is handled by exactly one branch: standalone sequence, alignment, or sequence
     * list. Front insertions come after the per-sequence candidates so that placeholders and
     * contigs stay ahead of them. The default is then chosen, and names are deduplicated last so
     * the default can follow any renamed copy.
     */
    public ReferenceSequenceChooser(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        this.documents = documents;
        int numListDocs = 0;
        AnnotatedPluginDocument smallestListDocument = null;
        List<AnnotatedPluginDocument> listDocs = new ArrayList<AnnotatedPluginDocument>();

        int totalNumSeqs = 0;
        long smallestSize = Long.MAX_VALUE;
        long largestSize = 0;
        // Reset here so that it ends true only when the loop meets an alignment.
        hasAlignments = false;

        List<PotentialReferenceSequenceValue> selectedContigs = new ArrayList<PotentialReferenceSequenceValue>();

        for(AnnotatedPluginDocument doc : documents) {
            if(hasTrimmedSequences(doc)) {
                hasTrimmedSequences = true;
            }

            // Index -1 collects statistics over the whole document. Any quality count marks the
            // input as having qualities.
            SequenceStatsCollector stats = new SequenceStatsCollector(doc, -1);
            if(stats.qualityCount > 0) {
                hasSequenceQualities = true;
            }
            statsByDocument.put(doc,stats);

            if(!SequenceTrimmer.isTrimmable(doc)) {
                allValid = false;
            }

            if(DocumentType.isSequence(doc)) {
                boolean isGraph = NucleotideGraphSequenceDocument.class.isAssignableFrom(doc.getDocumentClass());
                Object lengthObj = doc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                // Uses the stored length field when it is an Integer, which avoids loading the
                // document. Otherwise it loads the sequence to measure it.
                int seqLength = lengthObj instanceof Integer ? (Integer) lengthObj : ((SequenceDocument)doc.getDocument()).getSequenceLength();
                // Returns null when this is the only document, or when the sequence neither
                // entered the list nor became a candidate. Standalone candidates get an empty
                // statistics collector.
                PotentialReferenceSequenceValue candidate = addReference(doc.getName(), seqLength, isGraph, doc, -1);
                if(candidate != null) {
                    candidate.setStatistics(new SequenceStatsCollector());
                }
                noSequences = false;

                // When the trimmed-count field is missing, the loaded document is scanned for trim
                // lengths and trim annotations instead.
                Object trimmedSequences = doc.getFieldValue(DocumentField.TRIMMED_SEQUENCES_COUNT);
                if(trimmedSequences instanceof Integer) {
                    if((Integer)trimmedSequences > 0) {
                        hasTrimmedSequences = true;
                    }
                }else {
                    // no trimmed count field, so check the document itself
                    checkTrimAnnotations(doc.getDocument());
                }
                continue;
            }
            if(DocumentType.isAlignment(doc)) {
                noAlignments = false;
                hasAlignments = true;
                // If the stored index field exists, reference details come from fields without
                // loading the document. Otherwise the contig is loaded and asked for its reference
                // index. A negative index means there is no reference, so no candidate is made.
                Object contigRef = doc.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
                int refIndex = -1;
                PotentialReferenceSequenceValue candidate = null;
                if(contigRef instanceof Integer) {
                    refIndex = (Integer) contigRef;
                    if(refIndex >= 0) {
                        // When the index field is a non-negative Integer, the length field must
                        // also hold an Integer, because the cast and unboxing require it.
                        int seqLength = (Integer)doc.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
                        String seqName = doc.getName() + "'s Reference Sequence";
                        Object nameObj = doc.getFieldValue(DocumentField.REFERENCE_SEQUENCE_NAME);
                        if(nameObj instanceof String) {
                            seqName = (String) nameObj;
                        }
                        candidate = new PotentialReferenceSequenceValue(seqName, seqLength, doc, refIndex, false);
                    }
                }
                else {
                    SequenceAlignmentDocument contig = (SequenceAlignmentDocument) doc.getDocument();
                    refIndex = contig.getContigReferenceSequenceIndex();
                    if(refIndex >= 0) {
                        new SequenceStatsCollector(doc, refIndex);
                        SequenceDocument refSeq = contig.getSequence(refIndex);
                        // The length excludes gap characters. For example, a reference row of
                        // 1,000 columns containing 40 '-' gives a length of 960.
                        candidate = new PotentialReferenceSequenceValue(refSeq.getName(), refSeq.getSequenceLength() - refSeq.getCharSequence().count('-'), doc, refIndex, false);
                    }
                }
                if(candidate != null) {
                    candidate.setStatistics(new SequenceStatsCollector(doc, refIndex));
                    // Contig references skip addReference and the cap. They are gathered here and
                    // put at the front after the default has been chosen.
                    selectedContigs.add(candidate);
                }
                continue;
            }
            // Whatever is neither a sequence nor an alignment is expected to be a sequence list.
            assert DocumentType.isSequenceList(doc);
            noSequences = false;

            // Tracks the smallest and largest lists by nucleotide sequence count, for the
            // placeholder entry built after the loop.
            final long numberOfSequencesInList = AssemblerInput.getNumberOfNucleotideSequences(doc);
            ++numListDocs;
            listDocs.add(doc);
            if(numberOfSequencesInList < smallestSize) {
                smallestListDocument = doc;
                smallestSize = numberOfSequencesInList;
            }
            if(numberOfSequencesInList > largestSize) {
                largestSize = numberOfSequencesInList;
            }
            // only offer individual list items for lists with fewer than 10000 sequences
            if(numberOfSequencesInList<10000) {
                SequenceListDocument list = (SequenceListDocument) doc.getDocument();
                List<? extends SequenceDocument> listOfSequences = list.getNucleotideSequences();
                PairedReads prNullIfNotPe = null;
                if(list instanceof PairedReads) {
                    prNullIfNotPe = (PairedReads) list;
                }
                int count = listOfSequences.size();
                for (int i = 0; i < count; i++) {
                    // For paired reads, only items with a negative mate index are offered as
                    // candidates.
                    if(prNullIfNotPe == null || prNullIfNotPe.getMateIndex(i) < 0) {
                        SequenceDocument sequence = listOfSequences.get(i);
                        PotentialReferenceSequenceValue isBetter = addReference(sequence.getName(), sequence.getSequenceLength(), sequence instanceof NucleotideGraphSequenceDocument, doc, i);
                        if(isBetter != null) {
                            // With several documents, a list item gets an empty collector. With
                            // one document, it gets that item's own statistics.
                            if(documents.length > 1) {
                                isBetter.setStatistics(new SequenceStatsCollector());
                            }else {
                                isBetter.setStatistics(new SequenceStatsCollector(doc, i));
                            }
                        }
                        checkTrimAnnotations(sequence);

                    }

                }
            }
        }

        PotentialReferenceSequenceValue smallestValue = null;
        AnnotatedPluginDocument smallestDocForBuildingPlaceholderRef = null;
        // The placeholder needs more than one list, a smallest list of more than one sequence, and
        // sizes that differ.
        if(numListDocs > 1 && smallestListDocument != null && smallestSize > 1 && smallestSize < largestSize) {
            PotentialReferenceSequenceValue placeholderValue = new PotentialReferenceSequenceValue(smallestListDocument, (int)smallestSize);
            potentialReferenceSequenceValues.add(0, placeholderValue);
            smallestDocForBuildingPlaceholderRef = smallestListDocument;
            // Uses integer division. With a largest list of 10,000, the limit is 100. A smallest
            // list of 50 becomes the fallback default, but one of 150 does not.
            if(smallestSize <= largestSize/100) {
                smallestValue = placeholderValue;
            }
        }
        // Gives each other list, when there are fewer than 1,000 of them, a whole-list entry. The
        // list used for the placeholder is skipped.
        if(listDocs.size() < 1000 && listDocs.size() > 0 && documents.length > 1) {
            //shows list items at index 0 or 1
            for (AnnotatedPluginDocument listDoc : listDocs) {
                int size = (int)AssemblerInput.getNumberOfNucleotideSequences(listDoc);
                if(listDoc != smallestDocForBuildingPlaceholderRef) {
                    PotentialReferenceSequenceValue isSmall = new PotentialReferenceSequenceValue(listDoc, size);
                    // Inserts at index 1, or at 0 on an empty list, so the placeholder stays first
                    // and later lists end up ahead of earlier ones.
                    potentialReferenceSequenceValues.add(Math.min(1, potentialReferenceSequenceValues.size()), isSmall);
                }
            }
        }

        // Order of precedence: primary, secondary, the small placeholder, then the first entry if
        // its max length is more than ten times the second's. For example, 50,000 beats 4,000
        // because 40,000 is less than 50,000.
        if(primaryCandidate != null) {
            defaultSelection = primaryCandidate;
        }else if(secondaryCandidate != null) {
            defaultSelection = secondaryCandidate;
        }else if(smallestValue != null) {
            defaultSelection = smallestValue;

        }else if(potentialReferenceSequenceValues.size()>=2 && potentialReferenceSequenceValues.get(0).getMaxLength() > potentialReferenceSequenceValues.get(1).getMaxLength()*10) {
            //first one is much larger than second
            defaultSelection = potentialReferenceSequenceValues.get(0);
        }

        // Selected contigs override any earlier default. Two or more are also combined into one
        // entry at the very front, and that entry becomes the default.
        if(selectedContigs.size() > 0) {
            potentialReferenceSequenceValues.addAll(0, selectedContigs);
            if(selectedContigs.size() > 1) {
                PotentialReferenceSequenceValue combinedContigs = new PotentialReferenceSequenceValue(selectedContigs, "allSelectedContigs", PotentialReferenceSequenceValue.formatSummary(selectedContigs, true));
                potentialReferenceSequenceValues.add(0, combinedContigs);
                defaultSelection = combinedContigs;
            }else {
                defaultSelection = selectedContigs.get(0);
            }
        }
        deduplicateNames();
    }

    /**
     * Keeps the first use of each name. Each later duplicate is replaced by a copy built with the
     * smallest number from 2 whose name-plus-number has not been seen. For example, if "A" and
     * "A2" were already seen, the next "A" gets 3.
     */
    private void deduplicateNames() {
        Set<String> previousNames = new HashSet<String>();
        List<PotentialReferenceSequenceValue> updatedList = new ArrayList<PotentialReferenceSequenceValue>();
        for (PotentialReferenceSequenceValue referenceValue : potentialReferenceSequenceValues) {
            if(previousNames.contains(referenceValue.getName())) {
                int postFix = 2;
                while(previousNames.contains(referenceValue.getName() + postFix)) {
                    ++postFix;
                }
                // Compares by identity, so a renamed default is carried over to its copy.
                boolean isSelected = defaultSelection == referenceValue;
                referenceValue = new PotentialReferenceSequenceValue(referenceValue, ""+postFix);
                if(isSelected) {
                    defaultSelection = referenceValue;
                }
            }
            previousNames.add(referenceValue.getName());
            updatedList.add(referenceValue);

        }
        potentialReferenceSequenceValues = updatedList;
    }

    /**
     * Returns the new value when it entered the list or became a primary or secondary candidate,
     * and null otherwise. The caller attaches statistics only to a non-null result.
     */
    private PotentialReferenceSequenceValue addReference(String name, int length, boolean isGraph, AnnotatedPluginDocument location, int listIndex) {
        // A single document that is itself a sequence cannot also be its own reference. List items
        // pass the list document here, so they are not excluded by this check.
        if(documents.length == 1 && DocumentType.isSequence(location)) {
            return null;
        }
        PotentialReferenceSequenceValue thisReference = new PotentialReferenceSequenceValue(name, length, location, listIndex, false);
        boolean referenceAdded = false;

        // A new entry fits when the list is under the cap, or when its compareValue against the
        // current last entry is negative. In the second case the last entry is removed so the size
        // never goes past the cap.
        if(potentialReferenceSequenceValues.size() < maxReferenceCount || thisReference.compareValue(potentialReferenceSequenceValues.get(potentialReferenceSequenceValues.size() - 1)) < 0) {
            if(potentialReferenceSequenceValues.size() == maxReferenceCount) {
                potentialReferenceSequenceValues.remove(potentialReferenceSequenceValues.size() - 1);
            }
            potentialReferenceSequenceValues.add(thisReference);
            Collections.sort(potentialReferenceSequenceValues);
            referenceAdded = true;
        }
        // Graph sequences never affect the primary candidate. Among non-graph references, a second
        // arrival clears the first and blocks any later ones.
        if(!isGraph && !primaryCandidateRejected) {
            if(primaryCandidate == null) {
                primaryCandidate = thisReference;
                referenceAdded = true;
            }else {
                //we found more than one potential primary candidate, so drop the primary candidate
                primaryCandidate = null;
                primaryCandidateRejected = true;
            }
        }
        // Only standalone sequence documents, with a negative list index, compete for the
        // secondary candidate. A second one clears it for good.
        if(listIndex < 0 && !secondaryCandidateRejected) {
            if(secondaryCandidate == null) {
                secondaryCandidate = thisReference;
                referenceAdded = true;
            }else {
                secondaryCandidate = null;
                secondaryCandidateRejected = true;
            }
        }

        return referenceAdded ? thisReference : null;
    }


    private boolean isNucleotideGraphWithQualities(PluginDocument aDocument) {
        return aDocument instanceof NucleotideGraphSequenceDocument && ((NucleotideGraph)aDocument).hasSequenceQualities();
    }

    /**
     * The argument must be a SequenceDocument, because of the cast in the loop. Nonzero leading or
     * trailing trim on an ImmutableSequence also counts as trimmed.
     */
    private void checkTrimAnnotations(PluginDocument seq) {
        if(seq instanceof ImmutableSequence) {
            ImmutableSequence immutable = (ImmutableSequence)seq;
            if(immutable.getLeadingTrimLength() > 0 || immutable.getTrailingTrimLength() > 0) {
                hasTrimmedSequences = true;
            }
        }
        // Any "trimmed" annotation sets the flag. A "low quality" annotation triggers the one-time
        // notice.
        for(SequenceAnnotation ann : ((SequenceDocument)seq).getSequenceAnnotations()) {
            if(ann.getType().equals("trimmed")) {
                hasTrimmedSequences = true;
            }else if(ann.getType().equals("low quality")) {
                warnLowQualityAnnotations();
                lowQualityWarned = true;
            }
        }
    }

    /**
     * Skipped in headless runs and after the first warning.
     */
    private void warnLowQualityAnnotations() {
        if(!lowQualityWarned && !RuntimeEnvironment.isHeadless()) {
            String outputMessageFormatString = "<html>One or more of the selected sequences contain \"low quality\" annotations. These are no longer used by " + ProductInfo.getProductName() + " Assembly and will be ignored.\n\nUse the <i>Sequence</i> -> <i>Trim Ends...</i> to create new <i>Trimmed</i> annotations.</html>";
            // "oldLowQualities" is the key under which the dialog remembers the user's "Don't show
            // again" choice.
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Trim Annotations", null, Dialogs.DialogIcon.INFORMATION), outputMessageFormatString, "oldLowQualities", "Don't show again");
        }
    }

    
    /**
     * Adds up per-document counts, each scaled by difficulty, and takes the raw min and max
     * lengths. If there are no documents, the minimum stays at Integer.MAX_VALUE and the maximum
     * at 0.
     */
    public AssemblerInput.Properties buildProperties(PotentialReferenceSequenceValue chosenReference, boolean doNotUseChosenReference, double difficulty) {
        long sequenceCount = 0;
        long mateCount = 0;
        long qualityCount = 0;
        long totalCount = 0;
        long maxSequenceLength = 0;
        long minSequenceLength = Integer.MAX_VALUE;
        boolean couldBeSingleMapping = false;
        // A single mapping is possible only with exactly two documents, a real non-placeholder
        // reference, and both an alignment and a sequence or list present.
        if(!doNotUseChosenReference && documents.length == 2 && chosenReference != null && !chosenReference.isPlaceholder() &&
                getHasAlignments() && !getNoSequences()) {
            couldBeSingleMapping = true;
        }


        boolean allDocumentsHaveDataType = true;
        for(AnnotatedPluginDocument document : documents) {
            // The chosen reference's own mapping is used first. Having one for an alignment
            // document rules out the single-mapping case.
            SequenceStatsCollector stats = chosenReference != null ? chosenReference.getMapping(document) : null;
            if(stats != null && couldBeSingleMapping && SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                couldBeSingleMapping = false;
            }
            if(stats == null) {
                stats = statsByDocument.get(document);
            }
            // Counts go through AssemblerInput.getNumberOfSequencesToUseFromDocument with the
            // difficulty, but the min and max lengths below do not.
            sequenceCount += getSequencesToUse(stats.sequenceCount, difficulty);
            mateCount += getSequencesToUse(stats.mateCount, difficulty);
            qualityCount += getSequencesToUse(stats.qualityCount, difficulty);
            totalCount += getSequencesToUse(stats.totalNucleotides, difficulty);
            if(stats.maxLength > maxSequenceLength) {
                maxSequenceLength = stats.maxLength;
            }
            if(stats.minLength < minSequenceLength) {
                minSequenceLength = stats.minLength;
            }
            if(document.getFieldValue(DocumentField.DATA_TYPE_FIELD) == null) {
                allDocumentsHaveDataType = false;
            }
        }

        AssemblerInput.Properties properties = new AssemblerInput.Properties(sequenceCount);
        properties.setAllDocumentsHaveDataType(allDocumentsHaveDataType);
        properties.setNumberOfPairedSequences(mateCount);
        properties.setNumberOfSequencesWithQuality(qualityCount);
        properties.setNumberOfNucleotidesInAllSequences(totalCount);
        properties.setMinimumSequenceLength(minSequenceLength);
        properties.setMaximumSequenceLength(maxSequenceLength);
        properties.setSingleContigMappingToReferenceSequenceFromSeparateDocument(couldBeSingleMapping);


        // Without a chosen reference, the reference lengths and counts are left unset.
        if(chosenReference != null) {
            properties.setLengthOfReferenceSequences(chosenReference.getTotalLength(), chosenReference.getMaxLength());
            properties.setNumberOfReferenceSequences(chosenReference.getReferenceSequences().size());
            properties.setReferenceSequences(chosenReference.getReferenceSequences());
        }

        // Since && binds tighter than ||, this holds for one alignment document either with no
        // reference or with exactly one reference taken from that same document.
        if(!doNotUseChosenReference && documents.length == 1 && getHasAlignments() && (chosenReference == null || chosenReference.getReferenceSequences().size()==1 && chosenReference.getReferenceSequences().get(0).getSourceAnnotatedPluginDocument() == documents[0])) {
            // a lone contig with no separate reference is treated as a single input contig
            properties.setSingleInputContig(true);
        }
        // Flags the properties when any chosen reference comes from an alignment document rather
        // than a standalone sequence.
        if(!doNotUseChosenReference && getHasAlignments() && chosenReference != null) {
            for(AssemblerInput.ReferenceSequence reference : chosenReference.getReferenceSequences()) {
                if(DocumentType.isAlignment(reference.getSourceAnnotatedPluginDocument())) {
                    properties.setAnyReferenceSequenceFromAnUndissolvedContig(true);
                }
            }
        }

        return properties;
    }
    private static long getSequencesToUse(long numberOfSequences, double difficulty) {
        return AssemblerInput.getNumberOfSequencesToUseFromDocument(numberOfSequences, difficulty);
    }

    /**
     * False once any scanned document failed SequenceTrimmer.isTrimmable.
     */
    public boolean getAllValid() {
        return allValid;
    }
}
