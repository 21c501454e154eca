/*
 * Merges selected sequences, sequence lists and alignments into one new list document that holds
 * nucleotide and protein sequences side by side. The options class scans the selection to suggest
 * a list name based on the sequence count. performOperation estimates the total size from document
 * fields, then builds either a disk-backed or an in-memory list; both builders walk the inputs in
 * selection order. A PairedReadTracker shared with the builder counts nucleotide sequences as they
 * are appended, so mate links from source lists and alignments become indexes into the merged
 * nucleotide list. Single sequences go through copyForList so their column values carry over.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.common.L;
import com.nordedex.geneious.common.k;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Plugin documentOperation to group a bunch of sequences together into a single sequence list.
 */
public class GroupSequencesDocumentOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Group Sequences into a List...",
                "Groups a set of sequences together into a single sequence list document",
                IconUtilities.getIcons("nucleotideList16.png", "nucleotideList32.png")
        ).setMainMenuLocation(
                GeneiousActionOptions.MainMenu.Sequence,
                0.452
        ).setInPopupMenu(true);
    }

    @Override
    public String getHelp() {
        return "Select two or more sequence documents or sequence list documents to group them into a single " +
                "sequence list document";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Three selections are accepted: at least two sequences, at least one list, or a mix of
        // one or more lists with one or more sequences.
        DocumentSelectionSignature.DocumentSelectionSignatureAtom seqListAtom = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceListDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature seqListSig = new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE);

        DocumentSelectionSignature.DocumentSelectionSignatureAtom seqAtom = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature seqSig = new DocumentSelectionSignature(SequenceDocument.class, 2, Integer.MAX_VALUE);

        DocumentSelectionSignature compositeSig = new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[]{seqListAtom, seqAtom});
        return new DocumentSelectionSignature[]{seqSig, seqListSig, compositeSig};
    }

    private static class GroupSequencesOptions extends Options {
        private Options.StringOption nameOption;

        /**
         * Totals the sequences in the selection, counting each sequence document as one and each
         * list by its stored nucleotide plus protein counts; a missing count field counts as zero.
         * When exactly one list is selected, its base name is reused. For example, a list "Reads
         * (1,200 Sequences)" plus 3 sequences suggests "Reads (1,203 Sequences)".
         */
        private GroupSequencesOptions(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
            int sequenceCount = 0;
            int listCount = 0;
            String name = null;
            for (AnnotatedPluginDocument doc : docs) {
                if (DocumentType.isSequence(doc)) {
                    sequenceCount++;
                } else {
                    listCount++;
                    int count = 0;
                    Integer numNucleotideSequences = (Integer) doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                    if (numNucleotideSequences != null) {
                        count += numNucleotideSequences;
                    }
                    Integer numAminoAcidSequences = (Integer) doc.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                    if (numAminoAcidSequences != null) {
                        count += numAminoAcidSequences;
                    }
                    String countString = formatSequenceCount(count);
                    // A list named only by its count has no name worth keeping. Otherwise, a
                    // trailing " (N Sequences)" matching its own count is cut off so that the new
                    // total can be appended instead.
                    if (!countString.equals(doc.getName())) {
                        name = doc.getName();
                        int index = name.indexOf(" (" + countString + ")");
                        // Requiring index > 0 ensures some name text remains before the suffix.
                        if (index > 0) {
                            name = name.substring(0, index);
                        }
                    }
                    sequenceCount += count;
                }

            }
            String name1 = formatSequenceCount(sequenceCount);
            // With several lists, only the name of the last one would survive, so a name is reused
            // only when a single list was selected.
            if (listCount == 1 && name != null) {
                name1 = name + " (" + name1 + ")";
            }
            addLabel("<html><font color=gray><i>Warning: Meta-data and modified column values will not be stored in the list</i></font></html>", false, true);
            addLabel(" ");
            nameOption = addStringOption("name", "Sequence List Name:", name1);
            nameOption.setValue(name1);
        }

        private static String formatSequenceCount(int count) {
            // Uses the default locale's digit grouping, so 1200 prints as "1,200 Sequences" in an
            // English locale.
            return String.format("%,d Sequences", count);
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new GroupSequencesOptions(annotatedDocuments);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no documents, this yields the default name "0 Sequences".
        return new GroupSequencesOptions(new AnnotatedPluginDocument[0]);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        GroupSequencesOptions options1 = (GroupSequencesOptions) options;

        int maxSequenceLength = 0;
        long sequenceCount = 0;
        long completeLength = 0;
        // This first pass reads field values only, not full documents, to size the job. It
        // collects the longest sequence length, the total sequence count, and a byte estimate
        // padded by 1000 per document.
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            boolean documentIsList = DocumentType.isSequenceList(annotatedDocument) || DocumentType.isAlignmentAndNotSequence(annotatedDocument);
            // Lists and alignments report their longest member under a different field than a
            // single sequence's length; a missing or non-integer value is ignored.
            Object lengthField = annotatedDocument.getFieldValue(documentIsList ? DocumentField.MAXIMUM_SEQUENCE_LENGTH : DocumentField.SEQUENCE_LENGTH);
            if (lengthField instanceof Integer) {
                maxSequenceLength = Math.max(maxSequenceLength, (Integer) lengthField);
            }
            if (documentIsList) {
                // Assumes every list or alignment carries an integer sequence count; a null value
                // here would fail when unboxed.
                sequenceCount += (Integer)annotatedDocument.getFieldValue(DocumentField.SEQUENCE_COUNT);
            }
            else {
                sequenceCount++;
            }
            completeLength += annotatedDocument.getSize() + 1000;
        }

        // The disk-backed list is chosen for many short sequences: the longest must be under
        // 100,000, and there must be at least 1000 sequences or an estimate above 1,000,000. For
        // example, 1500 reads of 150 bases go on disk, while any selection containing a
        // 200,000-base sequence stays in memory.
        boolean onDisk = maxSequenceLength < 100000 && (sequenceCount >= 1000 || completeLength > 1000000);

        // The count sizes the pair manager to cover every sequence, although only nucleotide
        // positions are ever recorded.
        PairedReadTracker pairedReadTracker = new PairedReadTracker((int) sequenceCount);
        DefaultSequenceListDocument list = onDisk ? buildOnDiskList(annotatedDocuments, progressListener, pairedReadTracker)
                : buildInMemoryList(annotatedDocuments, progressListener, pairedReadTracker);
        // The manager is attached only when at least one mate pair was found, so unpaired inputs
        // produce a plain list.
        if (pairedReadTracker.pairedReadManager.getNumberOfSequencesWithMates() > 0) {
            list.setPairedReadsManager(pairedReadTracker.pairedReadManager);
        }
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(list);
        document.setName(options1.nameOption.getValue());
        return Collections.singletonList(document);
    }

    private DefaultSequenceListDocument buildOnDiskList(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, PairedReadTracker pairedReadTracker) throws DocumentOperationException {
        // Each input document gets one equal share of the progress bar.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        // There is one builder per alphabet because the resulting document stores nucleotide and
        // protein sequences as two separate lists.
        SequenceListOnDisk.Builder onDiskBuilderNuc = new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        SequenceListOnDisk.Builder onDiskBuilderAmino = new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.PROTEIN, false);
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            progress.beginSubtask();
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if (DocumentType.isSequenceList(annotatedDocument)) {
                // The three sub-steps are loading the list, adding its nucleotide sequences, then
                // adding its protein sequences.
                CompositeProgressListener subProgress = new CompositeProgressListener(progress, 3);
                SequenceListDocument list = (SequenceListDocument) annotatedDocument.getDocumentOrThrow(true, subProgress, DocumentOperationException.class);
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                subProgress.beginNextSubtask();
                List<NucleotideSequenceDocument> nucleotideSequences = list.getNucleotideSequences();
                for (int i = 0; i < nucleotideSequences.size(); i++) {
                    // Progress is reported every 1000 sequences; setProgress returning true means
                    // the user cancelled.
                    if (i % 1000 == 0 && subProgress.setProgress(i, nucleotideSequences.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    onDiskBuilderNuc.addSequence(nucleotideSequences.get(i), ProgressListener.EMPTY);
                    // Called for every nucleotide sequence, paired or not, so the tracker's index
                    // stays equal to the position just filled in the merged nucleotide list.
                    pairedReadTracker.recordPairedRead(list, i);
                }

                subProgress.beginNextSubtask();
                List<AminoAcidSequenceDocument> aminoAcidSequences = list.getAminoAcidSequences();
                for (int i = 0; i < aminoAcidSequences.size(); i++) {
                    if (i % 1000 == 0 && subProgress.setProgress(i, aminoAcidSequences.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    onDiskBuilderAmino.addSequence(aminoAcidSequences.get(i), ProgressListener.EMPTY);
                }

            } else if (DocumentType.isSequence(annotatedDocument)) {
                SequenceDocument sequenceDocument = copyForList(annotatedDocument);
                if (sequenceDocument instanceof NucleotideSequenceDocument) {
                    onDiskBuilderNuc.addSequence(sequenceDocument, ProgressListener.EMPTY);
                    // A lone sequence has no mate, but the index must still advance to keep later
                    // positions in line.
                    pairedReadTracker.advance();
                } else {
                    onDiskBuilderAmino.addSequence(sequenceDocument, ProgressListener.EMPTY);
                }
            } else if (DocumentType.isAlignment(annotatedDocument)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDocument.getDocument();
                List<SequenceDocument> sequences = alignment.getSequences();
                for (int i = 0; i < sequences.size(); i++) {
                    // Gaps are stripped and a plain copy is made, so the list receives ungapped
                    // sequences rather than the alignment's rows.
                    SequenceDocument noGaps = SequenceExtractionUtilities.removeGaps(sequences.get(i), false);
                    noGaps = SequenceUtilities.createSequenceCopy(noGaps);
                    if (noGaps instanceof NucleotideSequenceDocument) {
                        onDiskBuilderNuc.addSequence(noGaps, ProgressListener.EMPTY);
                        pairedReadTracker.recordPairedRead(alignment, i);
                    } else {
                        onDiskBuilderAmino.addSequence(noGaps, ProgressListener.EMPTY);
                    }
                }
            }
        }
        // An empty builder is not converted; that alphabet gets an empty list instead.
        List nucList = onDiskBuilderNuc.getNumberOfSequences() > 0 ? onDiskBuilderNuc.toSequenceList(ProgressListener.EMPTY) : Collections.<NucleotideSequenceDocument>emptyList();
        List aminoList = onDiskBuilderAmino.getNumberOfSequences() > 0 ? onDiskBuilderAmino.toSequenceList(ProgressListener.EMPTY) : Collections.<AminoAcidSequenceDocument>emptyList();
        return DefaultSequenceListDocument.forBothSequenceTypes(nucList, aminoList);
    }

    /**
     * Shared by the chosen builder to keep a running position across all nucleotide sequences
     * added so far, from every input document.
     */
    private static class PairedReadTracker {
        PairedReadManager pairedReadManager;
        int sequenceIndex;

        private PairedReadTracker(int sequenceCount) {
            pairedReadManager = new PairedReadManager(sequenceCount);
        }

        private void advance() {
            sequenceIndex++;
        }

        /**
         * When the source implements PairedReads and item i has a mate, the mate's offset from i
         * in the source is applied to the running index. For example, if read 4 is mated with read
         * 5 while the tracker stands at 100, mates 100 and 101 are recorded with the source's
         * expected distance. The index advances whether or not a mate is found.
         */
        private void recordPairedRead(Object list, int i) {
            if (list instanceof PairedReads) {
                PairedReads listPairedReads = (PairedReads) list;
                int mateIndex = listPairedReads.getMateIndex(i);
                if (mateIndex >= 0) {
                    int mateDistance = listPairedReads.getMateExpectedDistance(i);
                    pairedReadManager.setMates(
                            sequenceIndex,
                            sequenceIndex + (mateIndex - i),
                            mateDistance
                    );
                }
            }
            sequenceIndex++;
        }
    }

    private DefaultSequenceListDocument buildInMemoryList(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, PairedReadTracker pairedReadTracker) throws DocumentOperationException {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        DefaultSequenceListDocument list = DefaultSequenceListDocument.forBothSequenceTypes(new ArrayList<NucleotideSequenceDocument>(), new ArrayList<AminoAcidSequenceDocument>());
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            progress.beginSubtask();
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if (DocumentType.isSequenceList(annotatedDocument)) {
                // Unlike the disk-backed path, the whole progress share goes to loading, and
                // cancellation is checked only between documents.
                SequenceListDocument seqListDoc = (SequenceListDocument) annotatedDocument.getDocumentOrThrow(true, progress, DocumentOperationException.class);
                List<NucleotideSequenceDocument> nucList = seqListDoc.getNucleotideSequences();
                List<AminoAcidSequenceDocument> aminoList = seqListDoc.getAminoAcidSequences();
                for (int i = 0; i < nucList.size(); i++) {
                    NucleotideSequenceDocument n = nucList.get(i);
                    list.addNucleotideSequence(n);
                    // Recorded right after each add so the tracker index matches this sequence's
                    // position in the merged list.
                    pairedReadTracker.recordPairedRead(seqListDoc, i);
                }
                for (AminoAcidSequenceDocument a : aminoList) {
                    list.addAminoAcidSequence(a);
                }
            } else if (DocumentType.isSequence(annotatedDocument)) {
                SequenceDocument sequenceDocument = copyForList(annotatedDocument);
                if (sequenceDocument instanceof NucleotideSequenceDocument) {
                    list.addNucleotideSequence((NucleotideSequenceDocument) sequenceDocument);
                    pairedReadTracker.advance();
                } else {
                    list.addAminoAcidSequence((AminoAcidSequenceDocument) sequenceDocument);
                }
            } else if (DocumentType.isAlignment(annotatedDocument)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDocument.getDocument();
                List<SequenceDocument> sequences = alignment.getSequences();
                for (int i = 0; i < sequences.size(); i++) {
                    SequenceDocument noGaps = SequenceExtractionUtilities.removeGaps(sequences.get(i), false);
                    noGaps = SequenceUtilities.createSequenceCopy(noGaps);
                    if (noGaps instanceof NucleotideSequenceDocument) {
                        list.addNucleotideSequence((NucleotideSequenceDocument) noGaps);
                        pairedReadTracker.recordPairedRead(alignment, i);
                    } else {
                        list.addAminoAcidSequence((AminoAcidSequenceDocument) noGaps);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Makes an editable copy of the sequence and transfers the document's non-null displayable
     * column values onto it. It skips fields the copy already shows, the excluded derived fields
     * and a further fixed set of codes.
     */
    private SequenceDocument copyForList(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        DefaultSequenceDocument newCopy = SequenceUtilities.createSequenceCopyEditable((SequenceDocument) annotatedDocument.getDocument());
        // Fields the copy already displays are excluded so the copy's own values are not
        // overwritten by the source document's.
        Set<String> codeExclusionSet = new HashSet<String>(newCopy.getDisplayableFields().stream().map(DocumentField::getCode).collect(Collectors.toSet()));
        codeExclusionSet.addAll(excludedFields.stream().map(DocumentField::getCode).collect(Collectors.toSet()));
        codeExclusionSet.addAll(L.a);

        for (DocumentField field : annotatedDocument.getDisplayableFields()) {
            Object fieldValue = annotatedDocument.getFieldValue(field);
            if (!codeExclusionSet.contains(field.getCode())) {
                if (fieldValue != null) {
                    newCopy.setFieldValue(field, fieldValue);
                }
            }
        }
        // A molecule type of "DNA" is cleared on the copy; any other value is kept.
        if ("DNA".equals(newCopy.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode()))) {
            newCopy.setFieldValue(DocumentField.MOLECULE_TYPE_FIELD, null);
        }
        return newCopy;
    }

    /**
     * Per-sequence derived values such as length, first residues, topology, quality percentages,
     * bin and modified date are not transferred by copyForList.
     */
    private static List<DocumentField> excludedFields = Arrays.asList(
            k.a, DocumentField.SEQUENCE_LENGTH, DocumentField.FIRST_SEQUENCE_RESIDUES, DocumentField.TOPOLOGY_FIELD,
            DocumentField.LOW_QUALITY_PERCENT, DocumentField.MEDIMUM_QUALITY_PERCENT, DocumentField.HIGH_QUALITY_PERCENT,
            DocumentField.POST_TRIM_LENGTH, DocumentField.BIN, DocumentField.BIN_REASON, DocumentField.AMBIGUITIES,
            PluginDocument.MODIFIED_DATE_FIELD
    );

}
