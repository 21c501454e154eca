/*
 * Validates cloned constructs by mapping sequencing reads to their reference sequences. It walks
 * the read lists held in the shared static MappingManager, one reference at a time. Each grouped
 * clone is mapped in its own run of the reference assembly operation, and all ungrouped reads of a
 * reference share one final run. Results collected by a CloningValidationResultsCallback are then
 * either shown in a results dialog or, when headless, saved directly. MappingManager is cleared on
 * every exit path, so each run must have its read lists prepared beforehand.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.common.b.a.g;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsCallback;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsPanel;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics;
import com.nordedex.plugins.cloningvalidation.results.ResultEntry;
import com.nordedex.plugins.cloningvalidation.results.ValidationDocumentWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * Document operation for cloning validation. It reuses a reference assembly operation, resolved at
 * run time, as its mapping engine.
 */
public class CloningValidationOperation extends DocumentOperation {

    /**
     * Threshold for the NGS warning. It is compared with >=, so a clone with exactly 50 sequences
     * already triggers it.
     */
    private final int maxReadsPerClone = 50;

    /**
     * Places the action in the cloning submenu, keeps it out of the popup menu, marks it pro-only
     * and keeps it out of workflows.
     */
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions sourceOptions = new GeneiousActionOptions(getName2(), getDescription(), StandardIcons.taskComplete.getIcons()).setInPopupMenu(false, 1.0).setProOnly(true);
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, sourceOptions).setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "Runs cloning validation on reference sequences and reads.";
    }

    /**
     * Chooses which options to show. If any selected document already has either validated field
     * set, it returns the lighter ValidationCheckOptions, and performOperation builds the full
     * options later.
     */
    @Override
    public Options getOptions(SequenceSelection selectedSequences, AnnotatedPluginDocument... documents) {
        if (Arrays.stream(documents).anyMatch(doc -> doc.getFieldValue("cloning_validation_validated") != null || doc.getFieldValue("override_cloning_validation_validated") != null)) {
            return new CloningValidationOptions.ValidationCheckOptions(documents);
        }
        return new CloningValidationOptions(documents);
    }

    /**
     * Runs the whole validation: resolves options, optionally warns about NGS volume, checks read
     * lengths, runs the mappings, then publishes results. An early return at any step still
     * reaches the finally block.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        try {
            CloningValidationOptions valid;
            // Documents that were validated before arrive with check options only. Full options
            // are built and confirmed here, on the Swing thread because they are UI components.
            if (options instanceof CloningValidationOptions.ValidationCheckOptions) {
                CloningValidationOptions.ValidationCheckOptions validationCheckOptions = (CloningValidationOptions.ValidationCheckOptions) options;
                // Single-element arrays carry values out of the lambdas, since a lambda cannot
                // assign a local variable.
                CloningValidationOptions[] holder = new CloningValidationOptions[1];
                try {
                    SwingUtilities.invokeAndWait(() -> holder[0] = new CloningValidationOptions(validationCheckOptions.getDocuments()));
                } catch (InterruptedException | InvocationTargetException e) {
                    throw new DocumentOperationException(e);
                }
                valid = holder[0];
                try {
                    boolean[] result = new boolean[1];
                    SwingUtilities.invokeAndWait(() -> result[0] = Dialogs.showOptionsDialog(valid, "Cloning Validation", false));
                    // If the user cancels the full options dialog, the operation ends with no
                    // mapping and no output.
                    if (!result[0]) {
                        return;
                    }
                } catch (InterruptedException | InvocationTargetException e) {
                    throw new DocumentOperationException(e);
                }
            } else {
                valid = (CloningValidationOptions) options;
            }

            DocumentOperation mapToFirstReferenceOp = getReferenceAssemblyOperation();
            Options mapToFirstReferenceOptions = valid.getMappingOptions();
            // The name template is read once, before any loop, because applyReferenceSelection
            // overwrites this same option on each run. Reading it later would lose the {Reads
            // Name} placeholder after the first mapping.
            String initialResultName = (String) getNameReferenceOption(mapToFirstReferenceOptions).getValue();
            // The adapter sits between the mapping operation and the real callback. It collects
            // per-reference, per-clone results that are read back after all mappings finish.
            CloningValidationResultsCallback callbackAdapter = new CloningValidationResultsCallback(callback, valid.getSequencingMethod());

            if(valid.getSequencingMethod() == SequencingMethod.NGS) {
                // Only NGS runs are checked against the per-clone read limit. Sanger input skips
                // this warning entirely.
                if(exceedsReadLimit(MappingManager.getReadLists())) {
                    String warningMessage = "<html><b>The cloning validation tool is not yet capable of reliably " +
                            "processing this many reads per clone.</b><br><br>" +
                            "If you would like to attempt to run cloning validation, select Continue. " +
                            "If you’d like to cancel cloning validation and run Map to Reference(s) followed by "
                            + "Find Variations/SNPs... please click Stop.</html>";
                    // Without a UI there is nobody to ask, so a large NGS input aborts with the
                    // warning text as the error.
                    if(Geneious.isHeadless()) {
                        throw new DocumentOperationException(warningMessage);
                    }
                    Dialogs.DialogOptions dialogOptions =
                            new Dialogs.DialogOptions(new String[] {"Continue", "Stop"}, "Geneious Prime Is Likely to Crash", null);
                    dialogOptions.setCustomIcon(Dialogs.DialogIcon.WARNING.getIcon());
                    Object result = Dialogs.showDialog(dialogOptions,
                            warningMessage);
                    g.a(String.format("User ran Cloning Validation with many NGS reads. "
                                    + "They responded %s when asked whether they would continue", result));
                    // Choosing Stop ends the operation before any mapping. Continue carries on
                    // with the large input.
                    if(result.equals("Stop")) {
                        return;
                    }
                }
            }

            for (ReadList readList : MappingManager.getReadLists()) {
                // Read lists with no items are skipped, so a reference with no reads produces no
                // mapping run.
                if (readList.getAllItems().isEmpty()) {
                    continue;
                }
                // A failed length check returns from the whole operation, so later read lists are
                // not mapped either. Mappings already run for earlier lists are discarded, because
                // the results stage is never reached.
                if (!validateReadLengths(readList)) {
                    return;
                }
                AnnotatedPluginDocument referenceDoc = readList.getDocumentOrThrow();

                List<AnnotatedPluginDocument> readsFromUnorganizedItems = new ArrayList<>();
                // Tells the adapter which reference the following mapping results belong to. It
                // must be set before any performOperation call for this list.
                callbackAdapter.setCurrentReference(referenceDoc);

                for (ReadListItem readListItem : readList.getAllItems()) {
                    List<AnnotatedPluginDocument> sequencesToMap = new ArrayList<>();
                    sequencesToMap.add(referenceDoc);
                    // Gathers the document behind each read of the item. A sequence list document
                    // stays a single entry here, even if it holds several sequences.
                    List<AnnotatedPluginDocument> readInfos = readListItem.getReads().stream().map(ReadInfo::getAssociatedApd).collect(Collectors.toList());

                    // A grouped item is one clone. Its reads are mapped together in their own run,
                    // with the clone name used both for the result name and for the adapter's
                    // bookkeeping.
                    if (readListItem instanceof GroupedReadListItem) {
                        String cloneName = readListItem.getName();
                        callbackAdapter.setCurrentReads(cloneName, readInfos);
                        sequencesToMap.addAll(readInfos);
                        String name = resolveReadsName(initialResultName, readListItem.getName(), readInfos);
                        applyReferenceSelection(mapToFirstReferenceOptions, readList, name);
                        // This run passes the reference in the document array as well as through
                        // the selection option set just above.
                        mapToFirstReferenceOp.performOperation(sequencesToMap.toArray(new AnnotatedPluginDocument[0]), ProgressListener.EMPTY, mapToFirstReferenceOptions, new SequenceSelection(), callbackAdapter);
                    } else {
                        //add to a list of mappings to run all in one operation later
                        readsFromUnorganizedItems.addAll(readInfos);
                    }
                }

                // Ungrouped reads of this reference are mapped in one run. The adapter gets a null
                // clone name, and only the reads go in the array, with the reference taken from
                // the selection option.
                if (!readsFromUnorganizedItems.isEmpty()) {
                    callbackAdapter.setCurrentReads(null, readsFromUnorganizedItems);
                    // A single ungrouped read lends its own name. Several reads give a count
                    // instead, so 3 reads with template "{Reads Name} check" give "3 documents
                    // check".
                    String generatedName = resolveReadsName(initialResultName, readsFromUnorganizedItems.size() == 1 ? readsFromUnorganizedItems.get(0).getName() : null, readsFromUnorganizedItems);
                    applyReferenceSelection(mapToFirstReferenceOptions, readList, generatedName);
                    mapToFirstReferenceOp.performOperation(readsFromUnorganizedItems.toArray(new AnnotatedPluginDocument[0]), ProgressListener.EMPTY, mapToFirstReferenceOptions, new SequenceSelection(), callbackAdapter);
                }
            }

            // If no mapping produced results, nothing is shown or saved.
            if (!callbackAdapter.hasResults()) {
                return;
            }
            Map<String, Map<AnnotatedPluginDocument, ResultEntry>> mappingResults = callbackAdapter.getResults();

            // Interactive path: results are saved only if the user accepts the results dialog.
            // Headless path: every result document and output document is saved without asking.
            if (!Geneious.isHeadless()) {
                CloningValidationStatistics statistics = new CloningValidationStatistics(mappingResults, progressListener);
                ValidationDocumentWriter validationDocumentWriter = new ValidationDocumentWriter(statistics);
                // The results options are refreshed before the panel is built, so the panel starts
                // from current state.
                valid.getResultsOptions().refresh();

                CloningValidationResultsPanel cloningValidationResultsPanel = new CloningValidationResultsPanel(statistics, valid.getResultsOptions(), validationDocumentWriter);
                List<AnnotatedPluginDocument> docs = new ArrayList<>();
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        if (Dialogs.showOptionsDialog(cloningValidationResultsPanel, "Results", false)) {
                            docs.addAll(callbackAdapter.getOutputDocuments());
                            try {
                                docs.addAll(validationDocumentWriter.createDocuments());
                            } catch (IOException e) {
                                // An IOException from writing validation documents is wrapped,
                                // because the Runnable cannot throw checked exceptions.
                                // invokeAndWait then surfaces it as InvocationTargetException,
                                // which is rethrown as DocumentOperationException.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } catch (InterruptedException | InvocationTargetException e) {
                    throw new DocumentOperationException(e);
                }
                // Each saved document goes into the subfolder the adapter recorded for it. A
                // document with no recorded entry gets whatever the map lookup returns.
                for (AnnotatedPluginDocument adoc : docs) {
                    try {
                        callback.setSubFolder(callbackAdapter.getSubFolders().get(adoc));
                        callback.addDocument(adoc, false, ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        throw new DocumentOperationException(e);
                    }
                }
            } else {
                // Adds the document of every ResultEntry, across all clone keys of the result map.
                for (Map.Entry<String, Map<AnnotatedPluginDocument, ResultEntry>> stringMapEntry : mappingResults.entrySet()) {
                    for (Map.Entry<AnnotatedPluginDocument, ResultEntry> annotatedPluginDocumentResultEntryEntry : stringMapEntry.getValue().entrySet()) {
                        AnnotatedPluginDocument adoc = annotatedPluginDocumentResultEntryEntry.getValue().getDocument();
                        try {
                            callback.setSubFolder(callbackAdapter.getSubFolders().get(adoc));
                            callback.addDocument(adoc, false, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            throw new DocumentOperationException(e);
                        }

                    }

                }
                for (AnnotatedPluginDocument adoc : callbackAdapter.getOutputDocuments()) {
                    try {
                        callback.setSubFolder(callbackAdapter.getSubFolders().get(adoc));
                        callback.addDocument(adoc, false, ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        throw new DocumentOperationException(e);
                    }
                }
            }
        } finally {
            // Clears the shared read lists whether the operation completes, returns early or
            // throws, so stale lists do not leak into the next run.
            MappingManager.clear();
        }
    }

    /**
     * Returns false after showing a message in the UI, or throws when headless, as soon as any
     * read is longer than the reference. It returns true when all reads fit.
     */
    private boolean validateReadLengths(ReadList readList) throws DocumentOperationException {
        // Failing to load the reference document raises IllegalStateException rather than a
        // checked exception.
        SequenceDocument referenceDoc = ((SequenceDocument) readList.getDocumentOrThrow().getDocumentOrThrow(IllegalStateException.class));
        int referenceLength = referenceDoc.getSequenceLength();
        for (ReadListItem readListItem : readList.getAllItems()) {
            for (ReadInfo readInfo : readListItem.getReads()) {

                PluginDocument pluginDocument = readInfo.getAssociatedApd().getDocumentOrThrow(IllegalStateException.class);
                int readLength;
                if (pluginDocument instanceof SequenceListDocument) {
                    // For a sequence list, the longest nucleotide sequence is compared. An empty
                    // list counts as length 0, so it always passes.
                    readLength = ((SequenceListDocument) pluginDocument).getNucleotideSequences().stream().map(NucleotideSequenceDocument::getSequenceLength).max(Integer::compareTo).orElse(0);
                } else {
                    readLength = ((SequenceDocument) pluginDocument).getSequenceLength();
                }
                // A read equal in length to the reference is allowed. Only strictly longer reads
                // fail, for example 1201 against a 1200 reference.
                if (readLength > referenceLength) {
                    String msg = "<html><strong>Your reads can not be longer than the reference sequence " +
                            readList.getDocumentOrThrow().getName() + "</strong>" +
                            "<br/><br/>Check your settings for Map to Reference under the advanced settings " +
                            "in the configuration stage of Cloning Validation.</html>";
                    if (!Geneious.isHeadless()) {
                        Dialogs.showMessageDialog(msg, "Reads Too Long for Reference", null, Dialogs.DialogIcon.INFORMATION);
                        return false;
                    } else {
                        throw new DocumentOperationException(msg);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true if any grouped item alone reaches the limit, or if the single-read items of one
     * read list together reach it. Single reads are summed per read list, not across lists: 30
     * single reads plus one 20-sequence list in the same read list give 50 and trigger it.
     */
    private boolean exceedsReadLimit(List<ReadList> readLists) {
        for (ReadList readList : readLists) {
            int singleReadsSize = 0;
            for (ReadListItem readListItem : readList.getAllItems()) {
                if (readListItem instanceof SingleReadListItem) {
                    singleReadsSize += countSequences(readListItem);
                } else {
                    // Every non-single item is treated as one clone and checked on its own count.
                    if (countSequences(readListItem) >= maxReadsPerClone) {
                        return true;
                    }
                }
            }
            if (singleReadsSize >= maxReadsPerClone) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts sequences rather than documents. A sequence list contributes its nucleotide sequence
     * count, any other read contributes 1, and an item with no reads gives 0.
     */
    private int countSequences(ReadListItem readListItem) {
        return readListItem.getReads().stream().
                map(read -> {
                    if (read.getAssociatedApd().getDocumentOrThrow(IllegalStateException.class) instanceof SequenceListDocument) {
                        return ((SequenceListDocument) read.getAssociatedApd().getDocumentOrThrow(IllegalStateException.class)).getNucleotideSequences().size();
                    } else {
                        return 1;
                    }
                }).reduce(Integer::sum).orElse(0);
    }

    /**
     * Points the mapping options at this read list's reference and sets the result name. It runs
     * on the Swing thread via invokeNowOrWait, because these options back UI components. The child
     * option paths "data" and "results" must exist in the assembly operation's options.
     */
    private void applyReferenceSelection(Options mapToFirstReferenceOptions, ReadList readList, String generatedName) {
        ThreadUtilities.invokeNowOrWait(() -> {
            DocumentSelectionOption option = (DocumentSelectionOption) ((Options) mapToFirstReferenceOptions.getChildOptions().get("data")).getOption("referenceSequenceName");
            DocumentSelectionOption.FolderOrDocuments folderOrDocuments = new DocumentSelectionOption.FolderOrDocuments(readList.getDocumentOrThrow());
            option.setValue(folderOrDocuments);
            // With a null name, the previous result name stays in the option.
            if(generatedName != null) {
                getNameReferenceOption(mapToFirstReferenceOptions).setValue(generatedName);
            }
        });
    }

    /**
     * Fills the {Reads Name} placeholder with rawItem when given, otherwise with a document count
     * that is singular only for exactly 1. A template without the placeholder is returned
     * unchanged, so every run then shares the same name.
     */
    private String resolveReadsName(String initialResultName, String rawItem, List<AnnotatedPluginDocument> documentList) {
        if(initialResultName.contains("{Reads Name}")) {
            if(rawItem != null) {
                return initialResultName.replace("{Reads Name}", rawItem);
            } else {
                // The count comes from the list size, so a single sequence list document counts as
                // "1 document" whatever it holds.
                return initialResultName.replace("{Reads Name}", documentList.size() + " document" + (documentList.size() != 1 ? "s" : ""));
            }
        }
        return initialResultName;
    }

    /**
     * Shared by the initial name read and by applyReferenceSelection, so both always address the
     * same "nameReference" option.
     */
    private Options.StringOption getNameReferenceOption(Options mapToFirstReferenceOptions) {
        return (Options.StringOption) ((Options) mapToFirstReferenceOptions.getChildOptions().get("results")).getOption("nameReference");
    }

    /**
     * Accepts a selection only if every document is a nucleotide sequence, or a default sequence
     * list with no or zero protein count. An empty selection passes, because the loop never runs.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forMatching(documents -> {
            for (AnnotatedPluginDocument doc : documents) {
                Class<?> guessedClass = doc.getDocumentClass();
                Object numberOfProteins = doc.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                boolean isNucSequence = NucleotideSequenceDocument.class.isAssignableFrom(guessedClass);
                // A missing protein count is treated like zero, so lists with no count field are
                // accepted as nucleotide lists.
                boolean isSequenceList = DefaultSequenceListDocument.class.isAssignableFrom(guessedClass) && (numberOfProteins == null || (Integer) numberOfProteins == 0);
                if (!(isNucSequence || isSequenceList)) {
                    return false;
                }
            }
            return true;
        }) };
    }

    public String getName2() {
        return "Cloning Validation";
    }

    public String getDescription() {
        return "Automated batch sequence alignment for plasmid validation";
    }

    /**
     * Looks up the reference assembly operation by its plugin id. Being protected, subclasses can
     * supply a different mapping operation.
     */
    protected DocumentOperation getReferenceAssemblyOperation() {
        return PluginUtilities.getDocumentOperation("com.nordedex.plugins.alignment.AssemblyOperation_Reference");
    }

}
