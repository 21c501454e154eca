/*
 * Runs batch reference mapping of reads against each chosen reference sequence and gathers the
 * assemblies for review and saving. Options come fresh from the selection or, when any document
 * already carries a validation field, from a check page that rebuilds the configuration and shows
 * it again. For each reference with mapped reads, every grouped read item is assembled on its own,
 * while all ungrouped reads are pooled into one assembly. All of these calls share one child
 * options object, whose reference and result name are rewritten before each call. Results gather
 * in a shared results callback; with a UI they pass through a results dialog and exporter, and
 * headless runs save them straight into the callback's subfolders.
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
import com.nordedex.plugins.cloningvalidation.mapping.containers.Reference;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsCallback;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsPanel;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics;
import com.nordedex.plugins.cloningvalidation.results.DocumentSelection;
import com.nordedex.plugins.cloningvalidation.results.ResultsDocumentExporter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class CloningValidationOperation extends DocumentOperation {

    /**
     * Sequence count per clone at or above which an NGS run raises the crash warning; a sequence
     * list document adds each of its sequences to the count.
     */
    private final int readThreshold = 50;

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(
                CloningMenu.cloningActionOptions,
                new GeneiousActionOptions(getOperationName(), getOperationDescription(), StandardIcons.taskComplete.getIcons())
                        .setInPopupMenu(false, 1d)
                        .setProOnly(true)
        ).setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return "Runs cloning validation on reference sequences and reads.";
    }

    /**
     * A single document carrying either validation field is enough to switch to the check options;
     * otherwise the normal configuration options are built over all documents.
     */
    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... allDocuments) {
        if (Arrays.stream(allDocuments).anyMatch(doc -> doc.getFieldValue("cloning_validation_validated") != null || doc.getFieldValue("override_cloning_validation_validated")!= null)) {
            return new CloningValidationOptions.ValidationCheckOptions(allDocuments);
        }
        return new CloningValidationOptions(allDocuments);
    }

    /**
     * The steps run in this order: resolve the options, run the NGS read-count warning, then for
     * each reference a length check followed by its assemblies. Documents are added only after
     * every reference has been processed.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options uncastedOptions, SequenceSelection sequenceSelection, OperationCallback operationCallback) throws DocumentOperationException {

        CloningValidationOptions options;

        if (uncastedOptions instanceof CloningValidationOptions.ValidationCheckOptions) {
            CloningValidationOptions.ValidationCheckOptions validationCheckOptions =  (CloningValidationOptions.ValidationCheckOptions) uncastedOptions;

            //
            // Rebuild the options from the documents so the configuration page can be shown again.
            //
            CloningValidationOptions[] resumedOptions = new CloningValidationOptions[1];
            try {
                // The options are built on the Swing event thread and passed out through a
                // one-element array, because a lambda can only capture effectively final locals.
                SwingUtilities.invokeAndWait(() -> resumedOptions[0] = new CloningValidationOptions(validationCheckOptions.getDocuments()));
            } catch (InterruptedException | InvocationTargetException e) {
                throw new DocumentOperationException(e);
            }
            options = resumedOptions[0];

            final boolean[] showCVOptions = new boolean[1];
            try {
                SwingUtilities.invokeAndWait(() -> {
                    showCVOptions[0] = Dialogs.showOptionsDialog(options, "Cloning Validation", false);
                });
            } catch (InterruptedException | InvocationTargetException e) {
                throw new DocumentOperationException(e);
            }
            // Cancelling the configuration dialog ends the operation before anything is assembled.
            if (!(showCVOptions[0])) {
                return;
            }
        } else {
            options = (CloningValidationOptions) uncastedOptions;
        }

        // The reference assembly operation is looked up by plugin id, and the single childOptions
        // object below is reused and changed for every assembly call.
        DocumentOperation operation = getAssemblyOperation();

        Options childOptions = options.getConfigurationOptions();

        // The user's result-name template is read once, before applyReferenceSettings overwrites
        // the name option. This way every chunk resolves from the original text, so a {Reads Name}
        // placeholder is still there for the second and later groups.
        String nameTemplate = (String) getNameReferenceOption(childOptions).getValue();

        CloningValidationResultsCallback resultsCallback = new CloningValidationResultsCallback(operationCallback, options.getSequencingMethod());

        // Only NGS runs are checked. The warning fires when any reference reaches readThreshold
        // sequences, either in one grouped item or across all of its single reads together.
        if (options.getSequencingMethod() == SequencingMethod.NGS && hasTooManyReads(options.getReferences())) {
            String message = "<html><b>The cloning validation tool is not yet capable of reliably processing this many reads per clone.</b><br><br>" +
                    "If you would like to attempt to run cloning validation, select Continue. " +
                    "If you\u2019d like to cancel cloning validation and run Map to Reference(s) followed by Find Variations/SNPs... please click Stop.</html>";


            // A headless run has no way to ask the user, so the warning becomes an exception and
            // the operation aborts.
            if (Geneious.isHeadless()) {
                throw new DocumentOperationException(message);
            }

            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Continue", "Stop"}, "Geneious Prime Is Likely to Crash", null);
            dialogOptions.setCustomIcon(Dialogs.DialogIcon.WARNING.getIcon());

            Object stop = Dialogs.showDialog(dialogOptions,message);
            g.a(String.format("User ran Cloning Validation with many NGS reads. They responded %s when asked whether they would continue", stop));
            // Only the Stop choice cancels; any other value returned by the dialog carries on with
            // the run.
            if (stop.equals("Stop"))
                return;
        }



        for(Reference reference : options.getReferences()) {

            // References with no mapped reads are skipped and are never registered with the
            // results callback.
            if(reference.getMappedReads().isEmpty()) {
                continue;
            }

            // With a UI, a failed length check returns before the results stage. Assemblies
            // already run for earlier references in this loop are then never added as documents.
            if (!checkReadLengths(reference)) {
                return;
            }


            AnnotatedPluginDocument refForAlignment = reference.getDocument();

            List<AnnotatedPluginDocument> readsForAlignment = new ArrayList<>();

            // The reference is registered with the callback before any of its read groups or
            // assemblies are reported to it.
            resultsCallback.addReference(refForAlignment);

            for(ReadListItem readItem : reference.getMappedReads()) {

                List<AnnotatedPluginDocument> chunks = new ArrayList<>();
                // Each grouped assembly input begins with the reference, followed by that group's
                // reads. The pooled call below passes reads only and depends on the reference set
                // in the child options.
                chunks.add(refForAlignment);

                List<AnnotatedPluginDocument> readDocs = readItem.getReads().stream().map(ReadInfo::getAssociatedApd).collect(Collectors.toList());

                if (readItem instanceof GroupedReadListItem) {
                    resultsCallback.addReadGroup(readItem.getName(), readDocs); // Individually

                    chunks.addAll(readDocs);

                    // For a grouped item, {Reads Name} is filled with the group's name.
                    String chunkTitle = resolveNameTemplate(nameTemplate, readItem.getName(), readDocs);

                    applyReferenceSettings(childOptions, reference, chunkTitle);

                    // Progress is not forwarded to the child assembly, and it gets an empty
                    // sequence selection.
                    operation.performOperation(
                            chunks.toArray(new AnnotatedPluginDocument[0]),
                            ProgressListener.EMPTY,
                            childOptions,
                            new SequenceSelection(new SequenceSelection.SelectionInterval[0]),
                            resultsCallback
                    );
                } else {
                    // Single reads are not assembled here; they are pooled across all of this
                    // reference's items into one assembly after the loop.
                    readsForAlignment.addAll(readDocs);
                }


            }

            if(!readsForAlignment.isEmpty()) {
                // The pooled reads are registered with the callback as an unnamed group.
                resultsCallback.addReadGroup(null, readsForAlignment);
                // A single pooled read lends its own name to the title; otherwise
                // resolveNameTemplate puts in a count, so three reads give "3 documents".
                String chunkTitle = resolveNameTemplate(nameTemplate, readsForAlignment.size() == 1 ? readsForAlignment.get(0).getName() : null, readsForAlignment);

                applyReferenceSettings(childOptions, reference, chunkTitle);

                operation.performOperation(
                        readsForAlignment.toArray(new AnnotatedPluginDocument[0]),
                        ProgressListener.EMPTY,
                        childOptions,
                        new SequenceSelection(new SequenceSelection.SelectionInterval[0]),
                        resultsCallback
                );
            }
        }


        // If nothing was assembled, for example because no reference had mapped reads, the
        // operation ends without opening the results stage.
        if(!resultsCallback.hasResults()) {
            return;
        }

        Map<AnnotatedPluginDocument, Map<AnnotatedPluginDocument, DocumentSelection>> assembledSets = resultsCallback.getAssembledSets();

        // With a UI, statistics and the exporter are built from the assembled sets, and the stage
        // panel moves on to the results stage before the dialog opens.
        if(!Geneious.isHeadless()) {
            CloningValidationStatistics stats = new CloningValidationStatistics(assembledSets, progressListener);
            ResultsDocumentExporter exporter = new ResultsDocumentExporter(stats);

            options.getStagePanel().nextStage();

            CloningValidationResultsPanel resultsPanel = new CloningValidationResultsPanel(stats, options.getStagePanel(), exporter);

            List<AnnotatedPluginDocument> resultDocs = new ArrayList<>();

            try {
                // If the results dialog is cancelled, the lambda returns early, resultDocs stays
                // empty and nothing is saved. An IOException from export is wrapped unchecked, so
                // it surfaces from invokeAndWait as an InvocationTargetException.
                SwingUtilities.invokeAndWait(() -> {
                    if(!Dialogs.showOptionsDialog(resultsPanel, "Results",false)) {
                        return;
                    }

                    resultDocs.addAll(resultsCallback.getAdditionalDocuments());
                    try {
                        resultDocs.addAll(exporter.exportDocuments());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                throw new DocumentOperationException(e);
            }

            for(AnnotatedPluginDocument resultDoc : resultDocs) {
                try {
                    // The subfolder the callback recorded for this document is set before each
                    // addDocument call, so documents from different references can be placed in
                    // different folders.
                    operationCallback.setSubFolder(resultsCallback.getSubFolders().get(resultDoc));
                    operationCallback.addDocument(resultDoc, false, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        } else {
            // Headless runs skip the review. They save the selected document of every assembled
            // set, then every additional document, each under the subfolder recorded for it.
            for(Map<AnnotatedPluginDocument, DocumentSelection> docMap : assembledSets.values()) {
                for(Map.Entry<AnnotatedPluginDocument, DocumentSelection> entry : docMap.entrySet()) {
                    AnnotatedPluginDocument selectedDoc = entry.getValue().getSelectedDocument();
                    try {
                        operationCallback.setSubFolder(resultsCallback.getSubFolders().get(selectedDoc));
                        operationCallback.addDocument(selectedDoc, false, ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        throw new DocumentOperationException(e);
                    }
                }
            }

            for(AnnotatedPluginDocument excluded : resultsCallback.getAdditionalDocuments()) {
                try {
                    operationCallback.setSubFolder(resultsCallback.getSubFolders().get(excluded));
                    operationCallback.addDocument(excluded, false, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }
    }

    /**
     * Compares each mapped read's length with the reference length; for a sequence list, the
     * longest member is used. A 1200-base read against a 1000-base reference fails the check. In a
     * headless run a failure throws; with a UI it shows a message and returns false, which stops
     * the whole operation.
     */
    private boolean checkReadLengths(Reference reference) throws DocumentOperationException {
        SequenceDocument seqReference = (SequenceDocument) reference.getDocument().getDocumentOrThrow(IllegalStateException.class);
        int refLength = seqReference.getSequenceLength();
        for (ReadListItem itemReads : reference.getMappedReads()) {
            for (ReadInfo readAPD : itemReads.getReads()) {
                PluginDocument readDoc = readAPD.getAssociatedApd().getDocumentOrThrow(IllegalStateException.class);
                int longestFilterLength;
                if (readDoc instanceof SequenceListDocument) {
                    SequenceListDocument seqListDoc = (SequenceListDocument) readDoc;
                    // An empty sequence list gives a length of 0, so it always passes.
                    longestFilterLength = seqListDoc.getNucleotideSequences().stream().map(NucleotideSequenceDocument::getSequenceLength).max(Integer::compareTo).orElse(0);
                } else {
                    longestFilterLength = ((SequenceDocument) readDoc).getSequenceLength();
                }

                if (longestFilterLength > refLength) {
                    String message = "<html><strong>Your reads can not be longer than the reference sequence " + reference.getDocument().getName() + "</strong><br/><br/>Check your settings for Map to Reference under the advanced settings in the configuration stage of Cloning Validation.</html>";
                    if (Geneious.isHeadless()) {
                        throw new DocumentOperationException(message);
                    } else {
                        Dialogs.showMessageDialog(message, "Reads Too Long for Reference", null, Dialogs.DialogIcon.INFORMATION);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Single-read items are summed per reference, while each grouped item is tested on its own,
     * and the counts start over for each reference. With a threshold of 50, thirty single reads
     * plus a 40-read group pass, but one single item holding a 50-sequence list fails.
     */
    private boolean hasTooManyReads(List<Reference> references) {
        for (Reference reference : references) {
            int countSingleReads = 0;
            for (ReadListItem itemReads : reference.getMappedReads()) {
                if (itemReads instanceof SingleReadListItem) {
                    countSingleReads += countSequences(itemReads);
                    continue;
                }
                if (countSequences(itemReads) >= readThreshold) {
                    return true;
                }
            }
            if (countSingleReads >= readThreshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts one for each plain read document and one for each nucleotide sequence inside a list
     * document; an item with no reads gives 0.
     */
    private int countSequences(ReadListItem itemReads) {
        return itemReads.getReads().stream().map(r -> {
            AnnotatedPluginDocument document = r.getAssociatedApd();
            PluginDocument readDoc = document.getDocumentOrThrow(IllegalStateException.class);
            if (readDoc instanceof SequenceListDocument) {
                SequenceListDocument seqListDoc = (SequenceListDocument) readDoc;
                int sequenceListLength = seqListDoc.getNucleotideSequences().size();
                return sequenceListLength;
            }
            return 1;
        }).reduce(Integer::sum).orElse(0);
    }

    /**
     * Changes the shared child options in place on the Swing thread. The data page's reference
     * selection becomes this reference and, when a title is given, the results name is replaced.
     * Since the same options object is reused for every assembly, this must run before each call.
     */
    private void applyReferenceSettings(Options options, Reference reference, String nameTemplate) {
        ThreadUtilities.invokeNowOrWait(() -> {
            DocumentSelectionOption referenceOption = (DocumentSelectionOption) options.getChildOptions().get("data").getOption("referenceSequenceName");
            referenceOption.setValue(new DocumentSelectionOption.FolderOrDocuments(reference.getDocument()));
            if (nameTemplate != null) {
                getNameReferenceOption(options).setValue(nameTemplate);
            }
        });
    }

    /**
     * Replaces every {Reads Name} with the group name or, when there is none, with a document
     * count: two reads give "2 documents" and one gives "1 document". A template without the
     * placeholder comes back unchanged, so every assembly gets the same name.
     */
    private String resolveNameTemplate(String nameReference, String readGroupName, List<AnnotatedPluginDocument> readsForAlignment) {
        if (nameReference.contains("{Reads Name}")) {
            if (readGroupName != null) {
                return nameReference.replace("{Reads Name}", readGroupName);
            } else {
                return nameReference.replace("{Reads Name}", readsForAlignment.size() + " document" + (readsForAlignment.size() != 1 ? "s" : ""));
            }
        } else {
            return nameReference;
        }
    }

    /**
     * Both the template read at the start and the per-chunk overwrite go through this
     * nameReference option on the results child page.
     */
    private Options.StringOption getNameReferenceOption(Options options) {
        return (Options.StringOption) options.getChildOptions().get("results").getOption("nameReference");
    }

    /**
     * A selection is accepted only when every document is a nucleotide sequence, or a default
     * sequence list with no recorded protein sequences; a missing protein count is treated as
     * zero. An empty document array passes the loop.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forMatching(docs -> {
                    for(AnnotatedPluginDocument apd : docs) {
                        Class c = apd.getDocumentClass();
                        Object proteinSequenceCount = apd.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);

                        boolean isNucleotide = NucleotideSequenceDocument.class.isAssignableFrom(c);
                        boolean isNucleotideList = DefaultSequenceListDocument.class.isAssignableFrom(c) && (proteinSequenceCount == null || (Integer) proteinSequenceCount == 0);

                        if(!isNucleotide && !isNucleotideList) {
                            return false;
                        }
                    }

                    return true;
                })
        };
    }

    /**
     * The align-menu subclass also uses this name and the description below for its own menu
     * entry.
     */
    public String getOperationName() {
        return "Cloning Validation";
    }

    public String getOperationDescription() {
        return "Automated batch sequence alignment for plasmid validation";
    }

    /**
     * Subclasses can override this to supply another assembly operation; the default looks up the
     * reference assembly operation by its plugin id.
     */
    protected DocumentOperation getAssemblyOperation() {
        return PluginUtilities.getDocumentOperation("com.nordedex.plugins.alignment.AssemblyOperation_Reference");
    }

}
