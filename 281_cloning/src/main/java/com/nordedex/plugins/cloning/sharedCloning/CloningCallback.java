/*
 * Wraps an operation callback to collect cloning results and pack generated sequences into
 * sequence lists. Each document added through addDocument has its URN recorded so
 * removeIntermediateDocuments can delete it later. Grouped results must go through addGroup, then
 * addToGroup, then buildGroupDocuments, and pending group sequences are flushed into packed lists
 * once a shared counter passes maxSequences. Ungrouped nucleotide and amino acid sequences are
 * buffered separately, and saveResultFolders writes them as one list per kind, each in its own
 * subfolder. The per-group maps share one group id key and are filled together by addGroup.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class CloningCallback extends DocumentOperation.OperationCallback.Wrapper {
    /**
     * URNs of the documents returned by addDocument, in call order; removeIntermediateDocuments
     * looks these up again for deletion.
     */
    List<URN> addedUrns = new ArrayList<>();
    /**
     * Per group, the sequences added since that group's last flush; flushGroup replaces the list
     * with a new empty one.
     */
    HashMap<Integer, ArrayList<SequenceDocument>> pendingSequences = new HashMap<>();
    HashMap<Integer, String> groupNames = new HashMap<>();
    HashMap<Integer, String> groupDescriptions = new HashMap<>();
    HashMap<Integer, URN> groupUrns = new HashMap<>();
    /**
     * Per group, the packed lists made by flushGroup; buildGroupDocuments merges them ahead of the
     * pending sequences.
     */
    HashMap<Integer, ArrayList<List<SequenceDocument>>> flushedSequenceLists = new HashMap<>();
    /**
     * Ungrouped sequences waiting to be packed into a chunk; saveResultFolders drains both
     * buffers.
     */
    List<SequenceDocument> nucleotideBuffer = new ArrayList<>();
    List<SequenceDocument> aminoAcidBuffer = new ArrayList<>();
    /**
     * Packed chunks of ungrouped sequences, merged later into a single list per kind.
     */
    List<List<SequenceDocument>> nucleotideChunks = new ArrayList<>();
    List<List<SequenceDocument>> aminoAcidChunks = new ArrayList<>();

    /**
     * Threshold used both for the shared addToGroup counter and for the size of the ungrouped
     * buffers.
     */
    private final int maxSequences;
    /**
     * Counts addToGroup calls across all groups since the last flush, not per group.
     */
    private int sequenceCount = 0;

    public CloningCallback(DocumentOperation.OperationCallback delegate, int maxSequences) {
        super(delegate);
        this.maxSequences = maxSequences;
    }

    /**
     * Delegates the add, then records the URN of the document the delegate returns, so cleanup can
     * find it later.
     */
    @Override
    public AnnotatedPluginDocument addDocument(final AnnotatedPluginDocument doc, final boolean dontSelectDocumentWhenComplete, final ProgressListener progress) throws DocumentOperationException {
        AnnotatedPluginDocument addedDoc = super.addDocument(doc, dontSelectDocumentWhenComplete, progress);
        addedUrns.add(addedDoc.getURN());
        return addedDoc;
    }


    /**
     * Must be called for an id before addToGroup or buildGroupDocuments use it, since they read
     * the per-group maps without null checks. Calling it again for the same id replaces that
     * group's lists, discarding its pending and flushed sequences.
     */
    public void addGroup(int groupId, String name, String description) {
        groupNames.put(groupId, name);
        groupDescriptions.put(groupId, description);
        flushedSequenceLists.put(groupId, new ArrayList<>());
        pendingSequences.put(groupId, new ArrayList<>());
        groupUrns.put(groupId, URN.generateUniqueLocalURN("cloning"));
    }

    /**
     * With maxSequences 3, calls one to three only buffer. The fourth call pushes the counter to
     * 4, resets it to 0, flushes every group's pending list, then buffers the new sequence in a
     * fresh list, and the cycle repeats every four calls.
     */
    public void addToGroup(int groupId, SequenceDocument doc, ProgressListener progress) throws DocumentOperationException {
        sequenceCount++;

        // Once many sequences have been added, flush the pending sequences of every group into sequence lists
        if (sequenceCount > maxSequences) {
            sequenceCount = 0;

            // One subtask per group, including groups with nothing pending, which flushGroup marks
            // complete at once.
            CompositeProgressListener composite = new CompositeProgressListener(progress, pendingSequences.size());

            for (int key : pendingSequences.keySet()) {
                composite.beginSubtask();
                flushGroup(key, composite);
            }
        }

        // Add to the current buffer
        pendingSequences.get(groupId).add(doc);
    }

    /**
     * The buffer becomes a chunk when it reaches maxSequences + 1 items. So with maxSequences 3,
     * chunks hold 4 sequences, except the remainder packed by saveResultFolders.
     */
    public void addNucleotideSequence(SequenceDocument sequence) throws DocumentOperationException {
        nucleotideBuffer.add(sequence);
        if (nucleotideBuffer.size() > maxSequences) {
            flushNucleotides();
        }
    }

    public void addAminoAcidSequence(SequenceDocument sequence) throws DocumentOperationException {
        aminoAcidBuffer.add(sequence);
        if (aminoAcidBuffer.size() > maxSequences) {
            flushAminoAcids();
        }
    }

    /**
     * Packs the whole buffer into one list and clears it; an empty buffer adds no chunk.
     */
    private void flushNucleotides() throws DocumentOperationException {
        if (nucleotideBuffer.size() > 0) {
            SequenceListOnDisk.Builder sequenceListOnDiskBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for (SequenceDocument sequenceDocument : nucleotideBuffer) {
                sequenceListOnDiskBuilder.addSequence(sequenceDocument, ProgressListener.EMPTY);
            }
            nucleotideChunks.add(sequenceListOnDiskBuilder.toSequenceListOnDiskOrInMemoryIfNecessary(ProgressListener.EMPTY));
        }
        nucleotideBuffer.clear();
    }

    private void flushAminoAcids() throws DocumentOperationException {
        if (aminoAcidBuffer.size() > 0) {
            SequenceListOnDisk.Builder sequenceListOnDiskBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for (SequenceDocument sequenceDocument : aminoAcidBuffer) {
                sequenceListOnDiskBuilder.addSequence(sequenceDocument, ProgressListener.EMPTY);
            }

            aminoAcidChunks.add(sequenceListOnDiskBuilder.toSequenceListOnDiskOrInMemoryIfNecessary(ProgressListener.EMPTY));
        }
        aminoAcidBuffer.clear();
    }

    /**
     * Drains both buffers first so trailing sequences are included. It then writes all nucleotide
     * chunks as one list named Primers and all amino acid chunks as one named Intermediates, each
     * described with the input document's name. A kind with no chunks produces no document.
     */
    public void saveResultFolders(String outPutDir, String inputDocumentName) throws DocumentOperationException, DatabaseServiceException {

        // With a null output directory the subfolders are bare names; with "out" they become
        // out/Primers and out/Intermediates.
        String folderName = outPutDir == null ? "" : outPutDir + "/";
        String primerFolderName = folderName + "Primers";
        String intermediateFolderName = folderName + "Intermediates";

        flushNucleotides();
        flushAminoAcids();

        if (nucleotideChunks.size() > 0) {
            setSubFolder(primerFolderName);

            SequenceListOnDisk.Builder sequenceListOnDiskBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for (List<SequenceDocument> nucleotideDocs : nucleotideChunks) {
                for (SequenceDocument sequenceDocument : nucleotideDocs) {
                    sequenceListOnDiskBuilder.addSequence(sequenceDocument, ProgressListener.EMPTY);

                }
            }

            DefaultSequenceListDocument documentData = sequenceListOnDiskBuilder.toSequenceListDocument(ProgressListener.EMPTY);
            documentData.setName("Primers");
            documentData.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Primers from " + inputDocumentName);
            addDocument(documentData, true, ProgressListener.EMPTY);

            // Switches back to the output directory so later documents are not placed in the
            // Primers subfolder.
            setSubFolder(outPutDir);
        }

        if (aminoAcidChunks.size() > 0) {
            setSubFolder(intermediateFolderName);

            SequenceListOnDisk.Builder sequenceListOnDiskBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for (List<SequenceDocument> aminoAcidDocs : aminoAcidChunks) {
                for (SequenceDocument sequenceDocument : aminoAcidDocs) {
                    sequenceListOnDiskBuilder.addSequence(sequenceDocument, ProgressListener.EMPTY);
                }
            }

            DefaultSequenceListDocument documentData = sequenceListOnDiskBuilder.toSequenceListDocument(ProgressListener.EMPTY);
            documentData.setName("Intermediates");
            documentData.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Intermediates from " + inputDocumentName);
            addDocument(documentData, true, ProgressListener.EMPTY);

            setSubFolder(outPutDir);
        }
    }


    /**
     * Builds one sequence list document per group id, from 0 to groupNames.size() - 1. Flushed
     * lists come first, then pending sequences, in insertion order. Groups with no sequences are
     * skipped, so the result can be shorter than the number of groups.
     */
    public ArrayList<DefaultSequenceListDocument> buildGroupDocuments(ProgressListener progress) throws DocumentOperationException {

        ArrayList<DefaultSequenceListDocument> docs = new ArrayList<>();

        // Two subtasks per group: one for adding the sequences and one for building the list.
        CompositeProgressListener composite = new CompositeProgressListener(progress, groupNames.size() * 2);

        for (int key = 0; key < groupNames.size(); key++) {
            String name = groupNames.get(key);
            String description = groupDescriptions.get(key);

            composite.beginSubtask();

            if (!(flushedSequenceLists.get(key).size() + pendingSequences.get(key).size() > 0)) {
                // A skipped group still starts its second subtask, so the overall progress keeps
                // moving evenly.
                composite.beginSubtask(); // Skip this one if we have nothing to go in it.
                continue;
            }

            // Sums the flushed lists plus the pending ones; for example, flushed lists of 4 and 4
            // with 2 pending give 10 subtasks.
            int numberOfSequences = flushedSequenceLists.get(key).stream().map(List::size).reduce(0, Integer::sum) + pendingSequences.get(key).size();
            CompositeProgressListener group = new CompositeProgressListener(composite, numberOfSequences); // One subtask per sequence

            // The alphabet is taken from the first sequence of the first flushed list, or from the
            // pending list if nothing was flushed. A nucleotide document selects NUCLEOTIDE and
            // anything else PROTEIN. flushGroup never stores an empty list, so get(0).get(0)
            // always finds an element.
            SequenceDocument.Alphabet alphabet = (flushedSequenceLists.get(key).size() > 0 ?
                    flushedSequenceLists.get(key).get(0).get(0) : pendingSequences.get(key).get(0)) instanceof NucleotideSequenceDocument ?
                    SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
            
            SequenceListOnDisk.Builder sequenceListOnDiskBuilder = new SequenceListOnDisk.Builder(false, alphabet, false);

            // Add documents from the flushed lists
            for (List<SequenceDocument> sequenceList : flushedSequenceLists.get(key)) {
                for (SequenceDocument sequence : sequenceList) {
                    group.beginSubtask();
                    sequenceListOnDiskBuilder.addSequence(sequence, group);
                }
            }

            for (SequenceDocument sequence : pendingSequences.get(key)) {
                group.beginSubtask();
                sequenceListOnDiskBuilder.addSequence(sequence, group);
            }

            composite.beginSubtask();

            // Above 100000 sequences the builder's toSequenceList is used; otherwise
            // toSequenceListOnDiskOrInMemoryIfNecessary chooses the storage.
            List<SequenceDocument> sequences = sequenceListOnDiskBuilder.getNumberOfSequences() > 100000 ?
                    sequenceListOnDiskBuilder.toSequenceList(composite) :
                    sequenceListOnDiskBuilder.toSequenceListOnDiskOrInMemoryIfNecessary(composite);

            DefaultSequenceListDocument document = DefaultSequenceListDocument.forBothSequenceTypes(sequences, ProgressListener.EMPTY);
            document.setName(name);
            document.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
            docs.add(document);
        }

        return docs;

    }


    /**
     * Moves a group's pending sequences into one packed list in flushedSequenceLists and starts a
     * new pending list. An empty group only completes its progress, so no empty list is ever
     * stored.
     */
    private void flushGroup(int group, ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener composite = new CompositeProgressListener(progress, 1);
        composite.beginSubtask();
        if (pendingSequences.get(group).size() < 1) {
            composite.setComplete();
            return;
        }

        // The alphabet is chosen from the first pending sequence, as in buildGroupDocuments.
        SequenceDocument.Alphabet alphabet = pendingSequences.get(group).get(0) instanceof NucleotideSequenceDocument ?
                SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;

        SequenceListOnDisk.Builder sequenceListOnDiskBuilder = new SequenceListOnDisk.Builder(false, alphabet, false);

        for (SequenceDocument sequence : pendingSequences.get(group)) {
            sequenceListOnDiskBuilder.addSequence(sequence, composite);
        }
        flushedSequenceLists.get(group).add(sequenceListOnDiskBuilder.toSequenceList(composite));

        pendingSequences.put(group, new ArrayList<>());
    }

    /**
     * Looks up every URN recorded by addDocument and removes the found documents from the given
     * database.
     */
    public void removeIntermediateDocuments(WritableDatabaseService databaseService, ProgressListener progress) throws DatabaseServiceException, DocumentOperationException {
        List<AnnotatedPluginDocument> documents = DocumentUtilities.getDocumentsByURN(addedUrns, false);
        // Null lookup results trip the assertion when assertions are enabled; otherwise they are
        // logged and dropped before removal.
        if (documents.removeIf(Objects::isNull)) {
            assert false : "Intermediate documents shouldn't be null";
            Logs.info("Tried to clean up intermediate document,s but some were null");
        }
        databaseService.removeDocuments(documents, progress);
    }
}
