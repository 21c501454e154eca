/*
 * Inspects the documents chosen for assembly in a single pass of the constructor. It collects
 * per-document read statistics, flags for trimming, qualities and metadata, and a ranked list of
 * candidate reference sequences, and then picks a default reference. Single sequences and the
 * members of smaller sequence lists become individual candidates, and whole sequence lists can
 * become list candidates. An alignment's contig reference also becomes a candidate and replaces
 * any other default. Candidates carry their own statistics, so getProperties can total reads and
 * lengths for whichever reference is selected later, and it falls back to whole-document
 * statistics otherwise.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.RuntimeMode;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AssemblyInputAnalysis {

    /**
     * addReferenceCandidate keeps this sorted and capped at 60. The constructor later inserts list
     * and alignment candidates at the front without that cap, and getReferenceCandidates may swap
     * the preferred reference in.
     */
    private List<PotentialReferenceSequenceValue> referenceCandidates = new ArrayList<PotentialReferenceSequenceValue>();
    /**
     * Set to the first candidate whose sequence is not a NucleotideGraphSequenceDocument, and
     * cleared for good when a second such sequence appears, so it survives only when exactly one
     * such sequence is seen.
     */
    private PotentialReferenceSequenceValue preferredReference = null;
    private PotentialReferenceSequenceValue chosenReference = null;
    /**
     * Becomes true at the second non-graph sequence, after which preferredReference can never be
     * set again.
     */
    private boolean referenceSearchClosed = false;
    private boolean hasQualityData = false;
    private boolean noAlignmentInputs = true;
    private boolean noSequenceInputs = true;
    /**
     * The constructor resets this to false and sets it again only when an input is an alignment.
     */
    private boolean hasAlignments = true;
    private boolean hasTrimmedSequences = false;
    private boolean hasValidMetadata = true;
    /**
     * Guards the low-quality dialog so that it appears at most once per analysis.
     */
    private boolean hasLowQualityAnnotations = false;
    private final AnnotatedPluginDocument inputDocuments[];

    public boolean hasSequenceQualities() {
        return hasQualityData;
    }

    public boolean hasAlignmentInputs() {
        return hasAlignments;
    }

    public boolean hasTrimmedInputs() {
        return hasTrimmedSequences;
    }

    /**
     * Reads the cached trimmed-sequence count field, so the document is not loaded; a missing or
     * non-Integer value counts as untrimmed.
     */
    private boolean countsTrimmedSequences(AnnotatedPluginDocument document) {
        Object value = document.getFieldValue(DocumentField.TRIMMED_SEQUENCES_COUNT);
        return value instanceof Integer && (Integer) value > 0;
    }

    /**
     * Keeps the preferred reference listed even when the 60-entry cap pushed it out: the last
     * candidate is dropped and the preferred one goes first. The change stays in the list, so
     * later calls find it present and leave the list alone.
     */
    List<PotentialReferenceSequenceValue> getReferenceCandidates() {
        if (preferredReference != null && !referenceCandidates.contains(preferredReference)) {
            referenceCandidates.remove(referenceCandidates.size() - 1);
            referenceCandidates.add(0, preferredReference);
        }
        return referenceCandidates;
    }

    public PotentialReferenceSequenceValue getChosenReference() {
        return chosenReference;
    }

    /**
     * Whole-document statistics for every input with no sequence excluded; getProperties falls
     * back to these when the reference gives none for a document.
     */
    private Map<AnnotatedPluginDocument, SequenceInputStats> statsByDocument = new HashMap<AnnotatedPluginDocument, SequenceInputStats>();

    public AssemblyInputAnalysis(AnnotatedPluginDocument inputDocs[]) throws DocumentOperationException {
        inputDocuments = inputDocs;
        int sequenceListCount = 0;
        AnnotatedPluginDocument minDocument = null;
        List<AnnotatedPluginDocument> listInputs = new ArrayList<AnnotatedPluginDocument>();
        boolean hasNonList = false;
        long minSeq = Long.MAX_VALUE;
        long maxReads = 0L;
        // Reset because the field starts true, so only an alignment input below sets it.
        hasAlignments = false;
        List<PotentialReferenceSequenceValue> alignmentReferences = new ArrayList<PotentialReferenceSequenceValue>();
        AnnotatedPluginDocument fullInputs[] = inputDocs;
        for (AnnotatedPluginDocument inputDoc : fullInputs) {
            if (countsTrimmedSequences(inputDoc)) {
                hasTrimmedSequences = true;
            }

            // Index -1 matches no sequence, so these statistics cover every read in the document.
            SequenceInputStats fullStats = new SequenceInputStats(inputDoc, -1);
            if (fullStats.qualityCount > 0L) {
                hasQualityData = true;
            }
            statsByDocument.put(inputDoc, fullStats);
            if (!InputDocumentChecks.isValid(inputDoc)) {
                hasValidMetadata = false;
            }
            if (DocumentType.isSequence(inputDoc)) {
                hasNonList = true;
                PluginDocument seqDoc = inputDoc.getDocument();
                SequenceDocument seq = (SequenceDocument) seqDoc;
                // The graph-document test is passed as the qualities flag, so only a plain
                // sequence can become the preferred reference.
                PotentialReferenceSequenceValue referenceCandidate = addReferenceCandidate(seq.getName(), seq.getSequenceLength(), seq instanceof NucleotideGraphSequenceDocument, inputDoc, -1);
                if (referenceCandidate != null) {
                    referenceCandidate.setStats(new SequenceInputStats());
                }
                noSequenceInputs = false;
                scanAnnotations(seqDoc);
            } else if (DocumentType.isAlignment(inputDoc)) {
                noAlignmentInputs = false;
                hasAlignments = true;
                // The cached index field finds the reference without loading the alignment; a
                // non-negative value means the alignment has a contig reference.
                Object indexValue = inputDoc.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
                int referenceSequencesIndex = -1;
                PotentialReferenceSequenceValue referenceCandidate = null;
                if (indexValue instanceof Integer) {
                    referenceSequencesIndex = (Integer) indexValue;
                    if (referenceSequencesIndex >= 0) {
                        int referenceLength = (Integer) inputDoc.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
                        referenceCandidate = new PotentialReferenceSequenceValue(inputDoc.getName() + "'s Reference Sequence", referenceLength, inputDoc, referenceSequencesIndex);
                    }
                } else {
                    // Without the cached field the alignment is loaded and the reference length is
                    // counted without '-' characters; for example, 1,200 columns with 200 gaps
                    // give 1,000.
                    SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) inputDoc.getDocument();
                    referenceSequencesIndex = sequenceAlignmentDocument.getContigReferenceSequenceIndex();
                    if (referenceSequencesIndex >= 0) {
                        new SequenceInputStats(inputDoc, referenceSequencesIndex);
                        SequenceDocument referenceSequence = sequenceAlignmentDocument.getSequence(referenceSequencesIndex);
                        referenceCandidate = new PotentialReferenceSequenceValue(referenceSequence.getName(), referenceSequence.getSequenceLength() - referenceSequence.getCharSequence().count('-'), inputDoc, referenceSequencesIndex);
                    }
                }
                if (referenceCandidate != null) {
                    // These statistics leave out the reference row, so assembling against this
                    // reference counts only the other sequences as reads.
                    referenceCandidate.setStats(new SequenceInputStats(inputDoc, referenceSequencesIndex));
                    alignmentReferences.add(referenceCandidate);
                }
            } else {
                assert DocumentType.isSequenceList(inputDoc);
                noSequenceInputs = false;
                // The smallest and largest list sizes are tracked so that the list-as-reference
                // rule after the loop can compare them.
                long numberOfNucleotideSequences = AssemblerInput.getNumberOfNucleotideSequences(inputDoc);
                sequenceListCount++;
                listInputs.add(inputDoc);
                if (numberOfNucleotideSequences < minSeq) {
                    minDocument = inputDoc;
                    minSeq = numberOfNucleotideSequences;
                }
                if (numberOfNucleotideSequences > maxReads) {
                    maxReads = numberOfNucleotideSequences;
                }
                // Lists of 100,000 or more sequences are never loaded, so their members never
                // become individual candidates.
                if (numberOfNucleotideSequences < 100000) {
                    SequenceListDocument seqList = (SequenceListDocument) inputDoc.getDocument();
                    List seqs = seqList.getNucleotideSequences();
                    int index = 0;
                    for (int size = seqs.size(); index < size; index++) {
                        SequenceDocument seq = (SequenceDocument) seqs.get(index);
                        PotentialReferenceSequenceValue referenceCandidate = addReferenceCandidate(seq.getName(), seq.getSequenceLength(), seq instanceof NucleotideGraphSequenceDocument, inputDoc, index);
                        if (referenceCandidate != null) {
                            // With several inputs the member gets empty statistics. With a single
                            // list the statistics leave that member out, so the remaining members
                            // count as reads.
                            if (inputDocs.length > 1) {
                                referenceCandidate.setStats(new SequenceInputStats());
                            } else {
                                referenceCandidate.setStats(new SequenceInputStats(inputDoc, index));
                            }
                        }
                        scanAnnotations(seq);
                    }

                }
            }
        }

        PotentialReferenceSequenceValue minRef = null;
        AnnotatedPluginDocument singletonList = null;
        // The smallest list becomes a whole-list candidate when there are at least two lists, and
        // it holds between 2 and 999 sequences and fewer than the largest. It also becomes the
        // default when it is at most a hundredth of the largest; for example, 50 against 10,000
        // qualifies since 10,000 / 100 = 100.
        if (sequenceListCount > 1 && minDocument != null && minSeq < 1000L && minSeq > 1L && minSeq < maxReads) {
            PotentialReferenceSequenceValue referenceCandidate = new PotentialReferenceSequenceValue(minDocument, (int) minSeq);
            referenceCandidates.add(0, referenceCandidate);
            singletonList = minDocument;
            if (minSeq <= maxReads / 100L) {
                minRef = referenceCandidate;
            }
        }

        // With 1 to 99 lists, and either a plain sequence input or lists of different sizes, each
        // list under 10,000 sequences other than the one added above becomes a whole-list
        // candidate. Inserting at position 1 leaves the front entry where it is.
        if (listInputs.size() < 100 && listInputs.size() > 0 && (hasNonList || minSeq != maxReads)) {
            Iterator iterator1 = listInputs.iterator();
            do {
                if (!iterator1.hasNext()) {
                    break;
                }
                AnnotatedPluginDocument listInput = (AnnotatedPluginDocument) iterator1.next();
                int numberOfNucleotideSequences = (int) AssemblerInput.getNumberOfNucleotideSequences(listInput);
                if (listInput != singletonList && numberOfNucleotideSequences < 10000) {
                    PotentialReferenceSequenceValue referenceCandidate = new PotentialReferenceSequenceValue(listInput, numberOfNucleotideSequences);
                    referenceCandidates.add(1, referenceCandidate);
                }
            } while (true);
        }

        // Default order is the lone plain sequence, then the small list, then the front candidate.
        // The front candidate is used only when more than two candidates exist and it is over ten
        // times longer than the second, e.g. 5,000 against 400; otherwise chosenReference stays
        // null.
        if (preferredReference != null) {
            chosenReference = preferredReference;
        } else if (minRef != null) {
            chosenReference = minRef;
        } else if (referenceCandidates.size() > 2 && referenceCandidates.get(0).getLength() > referenceCandidates.get(1).getLength() * 10) {
            chosenReference = referenceCandidates.get(0);
        }

        // Alignment references go in front of everything and always take over as the default; two
        // or more are grouped into one combined candidate placed first.
        if (alignmentReferences.size() > 0) {
            referenceCandidates.addAll(0, alignmentReferences);
            if (alignmentReferences.size() > 1) {
                PotentialReferenceSequenceValue referenceCandidate = new PotentialReferenceSequenceValue(alignmentReferences);
                referenceCandidates.add(0, referenceCandidate);
                chosenReference = referenceCandidate;
            } else {
                chosenReference = alignmentReferences.get(0);
            }
        }
    }


    /**
     * Returns the new candidate only if it entered the sorted list or became the preferred
     * reference, and null otherwise, so callers attach statistics only to kept candidates.
     */
    private PotentialReferenceSequenceValue addReferenceCandidate(String name, int len, boolean hasQualities, AnnotatedPluginDocument document, int index) {
        PotentialReferenceSequenceValue referenceCandidate = new PotentialReferenceSequenceValue(name, len, document, index);
        boolean added = false;
        // When 60 candidates are held, a newcomer is kept only if it sorts before the current last
        // one, which is then dropped; the list is sorted again after each insertion.
        if (referenceCandidates.size() < 60 || referenceCandidate.compareTo(referenceCandidates.get(referenceCandidates.size() - 1)) < 0) {
            if (referenceCandidates.size() == 60) {
                referenceCandidates.remove(referenceCandidates.size() - 1);
            }
            referenceCandidates.add(referenceCandidate);
            Collections.sort(referenceCandidates);
            added = true;
        }
        if (!hasQualities && !referenceSearchClosed) {
            if (preferredReference == null) {
                preferredReference = referenceCandidate;
                added = true;
            } else {
                referenceSearchClosed = true;
                preferredReference = null;
            }
        }
        return added ? referenceCandidate : null;
    }

    /**
     * Marks the input as trimmed from ImmutableSequence trim lengths or "trimmed" annotations, and
     * records legacy "low quality" annotations.
     */
    @SuppressWarnings("unchecked")
    private void scanAnnotations(PluginDocument seq) {
        if (seq instanceof ImmutableSequence) {
            ImmutableSequence ims = (ImmutableSequence) seq;
            if (ims.getLeadingTrimLength() > 0 || ims.getTrailingTrimLength() > 0) {
                hasTrimmedSequences = true;
            }
        }
        Iterator iterator = ((SequenceDocument) seq).getSequenceAnnotations().iterator();

        do {
            if (!iterator.hasNext())
                break;
            SequenceAnnotation annotation = (SequenceAnnotation) iterator.next();
            if (annotation.getType().equals("trimmed")) {
                hasTrimmedSequences = true;
            } else if (annotation.getType().equals("low quality")) {
                // Called before the flag is set, because the dialog checks that flag and so
                // appears only for the first such annotation.
                showLowQualityDialog();
                hasLowQualityAnnotations = true;
            }
        } while (true);
    }

    private void showLowQualityDialog() {
        // Skipped in non-interactive runs; the "oldLowQualities" key records the user's
        // don't-show-again choice.
        if (!hasLowQualityAnnotations && !RuntimeMode.isNonInteractive()) {
            String label = (new StringBuilder()).append("<html>One or more of the selected sequences contain \"low quality\" annotations. These are no longer used by ").append(ProductInfo.getProductName()).append(" Assembly and will be ignored.\n\n").append("Use the <i>Sequence</i> -> <i>Trim Ends...</i> to create new <i>Trimmed</i> annotations.</html>").toString();
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Trim Annotations", null, Dialogs.DialogIcon.INFORMATION), label, "oldLowQualities", "Don't show again");
        }
    }

    /**
     * Totals read counts, nucleotides, qualities, mates and the length range over all inputs,
     * using the reference's statistics for a document when it supplies them. If no input holds a
     * sequence, the minimum stays at Integer.MAX_VALUE.
     */
    public AssemblerInput.Properties getProperties(PotentialReferenceSequenceValue reference, boolean ignoreSingleInputContig) {
        long totalReads = 0L;
        long numberOfPairedSequences = 0L;
        long numberOfQualities = 0L;
        long totalNucl = 0L;
        long maxReadLength = 0L;
        long minReadLength = 0x7fffffffL;
        AnnotatedPluginDocument adocument[] = inputDocuments;
        for (AnnotatedPluginDocument inputDocument : adocument) {
            SequenceInputStats stats = reference != null ? reference.getStats(inputDocument) : null;
            if (stats == null) {
                stats = statsByDocument.get(inputDocument);
            }
            totalReads += stats.sequenceCount;
            numberOfPairedSequences += stats.pairedCount;
            numberOfQualities += stats.qualityCount;
            totalNucl += stats.nucleotideCount;
            if (stats.maxLength > maxReadLength) {
                maxReadLength = stats.maxLength;
            }
            if (stats.minLength < minReadLength) {
                minReadLength = stats.minLength;
            }
        }

        AssemblerInput.Properties props = new AssemblerInput.Properties(totalReads);
        props.setNumberOfPairedSequences(numberOfPairedSequences);
        props.setNumberOfSequencesWithQuality(numberOfQualities);
        props.setNumberOfNucleotidesInAllSequences(totalNucl);
        props.setMinimumSequenceLength(minReadLength);
        props.setMaximumSequenceLength(maxReadLength);
        if (reference != null) {
            props.setLengthOfReferenceSequences(reference.getTotalLength());
            props.setNumberOfReferenceSequences(reference.getReferenceSequences().size());
        }
        // A lone alignment input is flagged as a single input contig unless the caller asks for
        // this to be ignored.
        if (!ignoreSingleInputContig && inputDocuments.length == 1 && hasAlignmentInputs()) {
            props.setSingleInputContig(true);
        }
        return props;
    }

    public boolean hasValidMetadata() {
        return hasValidMetadata;
    }

}
