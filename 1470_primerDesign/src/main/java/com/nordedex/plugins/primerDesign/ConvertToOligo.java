/*
 * Converts selected nucleotide sequences into oligo documents, working in two phases. The first
 * phase runs for each selected sequence. It takes the binding sequence, builds a binding
 * annotation through NewOligoOperation.createOligoAnnotation, and wraps the result in a new
 * OligoSequenceDocument carrying the original notes and fields; existing oligos can instead pass
 * through unchanged. The second phase adds every pending document through the callback while
 * holding a lock. Where needed it replaces the original by re-pointing aliases and removing it,
 * then renames the added copy. Progress is split into two subtasks per sequence, one for each
 * phase. Warnings are gathered during the first phase and reported once through OligoRecorder.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.L;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.primerDesign.reporting.OligoRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ConvertToOligo extends DocumentOperation {
    private final GeneiousActionOptions rootAction;

    public ConvertToOligo(GeneiousActionOptions rootAction) {
        this.rootAction = rootAction;        
    }

    /**
     * The text names a limit of less than 60 bp, but nothing in this class checks length.
     */
    public String getHelp() {
        return "Select one or more short nucleotide sequences (less than 60 bp) to convert them to oligo sequences, adding them to the local primer database.";
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.primerDesign.ConvertToOligo";
    }

    public GeneiousActionOptions getActionOptions() {
        // Adds the entry as a submenu item under the given root action and to the popup menu.
        return GeneiousActionOptions.createSubmenuActionOptions(rootAction,
                new GeneiousActionOptions("Convert to Oligo...",
                "Convert plain sequences to oligo sequences and add them to the primer database").setProOnly(true).setInPopupMenu(true, 0.3));
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, with no upper bound.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE) };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // A non-null message from DocumentValidator stops the operation before any options are
        // shown.
        String errorMessage = DocumentValidator.getValidationError(documents);

        if (errorMessage != null) throw new DocumentOperationException(errorMessage);

        // The recalculate option is enabled only when at least one selected document is already an
        // oligo.
        boolean isAnyOligo = containsOligo(Arrays.asList(documents));
        return new ConvertToOligoOptions(isAnyOligo);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Without a selection the recalculate option is built enabled.
        return new ConvertToOligoOptions(true);
    }

    public void performOperation(final AnnotatedPluginDocument[] docs, ProgressListener rawProgress,
                                 final Options optionsBase, SequenceSelection selection,
                                 final OperationCallback callback) throws DocumentOperationException {
        // Called before any document is added.
        callback.stopCreatingOperationRecords();
        final ConvertToOligoOptions options = (ConvertToOligoOptions) optionsBase;
        TmOptions tmOptions = options.getTmOptions();
        // The options are built with the no-argument CharacteristicsOptions constructor, so the
        // only choices are the left key and Probe. isForward is therefore true for Primer and
        // false for Probe.
        boolean isForward = options.getOligoType() == OligoType.Forward;

        // Sequence i is matched by index to its containing document from getContainingDocument(i).
        SequenceSelectionWithDocuments selectedDocuments = new SequenceSelectionWithDocuments(Arrays.asList(docs));
        List<? extends SequenceDocument> sequences = selectedDocuments.getSequences();

        final int size = sequences.size();
        // Scripted runs have no selected service, so every added document is moved to local (see
        // moveToLocal below).
        GeneiousService selectedService = PluginUtilities.isRunningFromScript() ? null : ServiceUtilities.getSelectedService();
        final List<String> warningNames = new ArrayList<String>();
        final Set<String> warningsSet = new LinkedHashSet<String>();

        // Two subtasks per sequence: the first loop begins one for each index, and the second loop
        // begins one for each pending document, which also number size.
        CompositeProgressListener progress = new CompositeProgressListener(rawProgress, size * 2);
        List<PendingDocument> processed = new ArrayList<PendingDocument>();
        for (int i = 0; i < size; i++) {
            progress.beginSubtask();
            AnnotatedPluginDocument sequenceFromSelection = selectedDocuments.getContainingDocument(i);
            if(isOligo(sequenceFromSelection) && !options.shouldRecalculate()) {
                // Existing oligos are passed through unchanged when recalculation is off
                processed.add(new PendingDocument(sequenceFromSelection, null, sequenceFromSelection, false));
                continue;
            }
            NucleotideSequenceDocument sequenceFromDocument = (NucleotideSequenceDocument) sequences.get(i);
            // A recalculated oligo keeps only its binding part plus the length of its extension
            // interval, while a plain sequence uses its whole string with an extension length of
            // 0.
            BindingInfo bindingInfo = getBindingInfo(sequenceFromDocument);
            String bindingSequence = bindingInfo.bindingSequence;
            int extensionLength = bindingInfo.extensionLength;

            // The reference receives any warning text produced while the annotation is built.
            AtomicReference<String> messageReference = new AtomicReference<String>(null);
            SequenceAnnotation oligoAnnotation = NewOligoOperation.createOligoAnnotation(bindingSequence, messageReference, isForward, extensionLength, tmOptions, progress);
            String originalWarning = messageReference.get();
            // Messages are deduplicated in first-seen order, but names are kept once for each
            // sequence that warned. For example, three sequences where two give the same warning
            // yield two names and one message.
            if (originalWarning != null) {
                warningsSet.add(originalWarning);
                warningNames.add(sequenceFromDocument.getName());
            }

            ProcessedDocument oligoDocument = createOligoDocument(sequenceFromDocument, sequenceFromSelection, oligoAnnotation);
            // Originals are replaced only in interactive runs, and only when the selected document
            // itself is a nucleotide sequence document.
            boolean replaceSequence = !PluginUtilities.isRunningFromScript() && NucleotideSequenceDocument.class.isAssignableFrom(sequenceFromSelection.getDocumentClass());
            processed.add(new PendingDocument(oligoDocument.document, oligoDocument.name, sequenceFromSelection, replaceSequence));
        }
        // The unique messages are joined with ", " into a single string for the recorder, together
        // with the names and the total count.
        String bracketString = StringUtilities.join(", ", warningsSet);
        new OligoRecorder().record(warningNames, size, bracketString);
        callback.setMarkUnselectedDocumentsUnread(false);
        // The lock is taken only outside scripts. It is held through adding, replacing and
        // renaming, and it is released in finally even when one of those steps throws.
        Lock lock = !PluginUtilities.isRunningFromScript() ? PrivateApiUtilities.getCurrentlyViewedDocumentsReadBlockingLock() : null;
        if(lock != null) {
            lock.lock();
        }
        try {
            for (PendingDocument pendingDocument : processed) {
                progress.beginSubtask();
                AnnotatedPluginDocument oligoDocument = pendingDocument.document;
                AnnotatedPluginDocument sequenceFromSelection = pendingDocument.containingDocument;
                // The document is moved to local when there is no selected service, or when the
                // source document is not in the selected service.
                boolean moveToLocal = selectedService == null || sequenceFromSelection.getDatabase() != selectedService;
                AnnotatedPluginDocument addedDocument = callback.addDocument(oligoDocument, moveToLocal, ProgressListener.EMPTY);
                // Replacement comes after adding because aliases must be pointed at the document
                // as added.
                if (pendingDocument.needsReplacement) {
                    replaceDocument(addedDocument, sequenceFromSelection, progress);
                }
                // The name is applied to the added copy and then saved. Pass-through oligos have a
                // null name and keep their own.
                if (pendingDocument.name != null) {
                    addedDocument.setName(pendingDocument.name);
                    addedDocument.save();
                }
            }
            if (lock != null) {
                // Short pause while still holding the read lock
                ThreadUtilities.sleep(50);
            }
        } finally {
            if(lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * If both databases are writable and differ, moveDocument is called on the original's database
     * with the new document before aliases are re-pointed. Aliases of the original then reference
     * the new document, and the original is removed last.
     */
    private void replaceDocument(AnnotatedPluginDocument newDocument, AnnotatedPluginDocument originalDocument, ProgressListener progress) throws DocumentOperationException {
        if(!PluginUtilities.isRunningFromScript()) {
            DatabaseService oldDatabase = originalDocument.getDatabase();
            DatabaseService newDatabase = newDocument.getDatabase();
            if (oldDatabase instanceof WritableDatabaseService && newDatabase instanceof WritableDatabaseService && newDatabase != oldDatabase) {
                try {
                    ((WritableDatabaseService) oldDatabase).moveDocument(newDocument, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }
        AliasDocument.changeAliasesToReferenceNewDocument(originalDocument, newDocument, progress);
        removeDocument2(originalDocument);
    }

    private BindingInfo getBindingInfo(SequenceDocument sequenceFromDocument) throws DocumentOperationException {
        String bindingSequence;
        int extensionLength;
        // For an oligo only the binding sequence is used, and the extension length comes from its
        // extension interval.
        if(sequenceFromDocument instanceof OligoSequenceDocument) {
            OligoSequenceDocument oligoDocument = (OligoSequenceDocument) sequenceFromDocument;
            bindingSequence = new StringBuilder(oligoDocument.getBindingSequence()).toString();
            extensionLength = oligoDocument.getExtensionInterval().getLength();
        } else {
            bindingSequence = sequenceFromDocument.getSequenceString();
            extensionLength = 0;
        }
        return new BindingInfo(bindingSequence, extensionLength);
    }

    private static boolean containsOligo(List<AnnotatedPluginDocument> selectedDocuments) {
        return selectedDocuments.stream().anyMatch(ConvertToOligo::isOligo);
    }

    private static boolean isOligo(AnnotatedPluginDocument document) {
        return OligoSequenceDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    private static ProcessedDocument createOligoDocument(NucleotideSequenceDocument sequence, AnnotatedPluginDocument originalDocumentFromSelection, SequenceAnnotation bindingAnnotation) {
        DocumentNoteType docNotesType = DocumentNoteUtilities.getNoteType("primerInfo");
        bindingAnnotation.setName(sequence.getName());
        // Java binds && tighter than ||, so the sequence is reverse complemented for
        // primer_bind_reverse, or for primer_bind whose interval exists and points left.
        if (bindingAnnotation.getType().equals("primer_bind_reverse") ||
                bindingAnnotation.getType().equals("primer_bind") &&
                bindingAnnotation.getInterval() != null &&
                bindingAnnotation.getInterval().getDirection().isDirectedLeft()) {
            sequence = SequenceExtractionUtilities.reverseComplement(sequence, false, false);
        }

        OligoSequenceDocument oligoDocument = new OligoSequenceDocument(sequence);

        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        // Drops any existing primer_bind, primer_bind_reverse or "DNA probe bind" annotation,
        // leaving the new binding annotation as the only one of those types.
        for (SequenceAnnotation existing : SequenceUtilities.getSequenceAndTrackAnnotations(oligoDocument)) {
            if (existing.getType().equals("primer_bind") ||
                    existing.getType().equals("primer_bind_reverse") ||
                    existing.getType().equals("DNA probe bind")) continue;
            newAnnotations.add(existing);
        }
        newAnnotations.add(bindingAnnotation);
        oligoDocument.setAnnotations(newAnnotations);
        AnnotatedPluginDocument.DocumentNotes originalNotes = originalDocumentFromSelection.getDocumentNotes(false);
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(oligoDocument);
        AnnotatedPluginDocument.DocumentNotes newNotes = document.getDocumentNotes(true);
        // The primerInfo note is added only if that note type is registered. The original notes
        // are set after it.
        if (docNotesType != null) {
            newNotes.setNote(docNotesType.createDocumentNote());
        }
        for (DocumentNote documentNote : originalNotes.getAllNotes()) {
            newNotes.setNote(documentNote);
        }
        newNotes.saveNotes();
        copyFields(originalDocumentFromSelection, document);
        // The name is read from the sequence actually wrapped, which after reverse complementing
        // is the new sequence rather than the original.
        return new ProcessedDocument(document, sequence.getName());
    }

    /**
     * Copies each displayable field whose code is not in L.a, skipping null values and values
     * already equal on the new document.
     */
    private static void copyFields(AnnotatedPluginDocument originalDocumentFromSelection, AnnotatedPluginDocument document) {
        List<DocumentField> originalFields = originalDocumentFromSelection.getDisplayableFields();
        if (originalFields != null) {
            for (DocumentField originalField : originalFields) {
                if (!L.a.contains(originalField.getCode())) {
                    Object originalValue = originalDocumentFromSelection.getFieldValue(originalField);
                    if (originalValue != null && !originalValue.equals(document.getFieldValue(originalField))) {
                        document.setFieldValue(originalField, originalValue);
                    }
                }
            }
        }
    }

    /**
     * Removes the document only from a writable database. With a null or read-only database
     * nothing happens, and a removal failure is ignored.
     */
    private void removeDocument2(AnnotatedPluginDocument doc) {
        DatabaseService database = doc.getDatabase();
        if (database != null && database instanceof WritableDatabaseService) {
            try {
                ((WritableDatabaseService) database).removeDocument(doc, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                // We tried our best to remove the document!
            }
        }
    }

    /**
     * The first-phase result: the new document and the name to apply once it is added.
     */
    private static class ProcessedDocument {
        public final AnnotatedPluginDocument document;
        public final String name;

        private ProcessedDocument(AnnotatedPluginDocument document, String name) {
            this.document = document;
            this.name = name;
        }
    }

    /**
     * The sequence to bind with and the number of extension bases ahead of it.
     */
    private static class BindingInfo {
        public final String bindingSequence;
        public final int extensionLength;

        private BindingInfo(String bindingSequence, int extensionLength) {
            this.bindingSequence = bindingSequence;
            this.extensionLength = extensionLength;
        }
    }

    /**
     * Work queued for the second phase. A null name means no rename, and needsReplacement means
     * the containing document is swapped out for the added copy.
     */
    private static class PendingDocument {
        private final AnnotatedPluginDocument document;
        @Nullable
        private final String name;
        private final AnnotatedPluginDocument containingDocument;
        private final boolean needsReplacement;

        private PendingDocument(AnnotatedPluginDocument document, @Nullable String name, AnnotatedPluginDocument containingDocument, boolean needsReplacement) {
            this.document = document;
            this.name = name;
            this.containingDocument = containingDocument;
            this.needsReplacement = needsReplacement;
        }
    }
}
