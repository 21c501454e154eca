/*
 * Runs cloning validation: it settles the options, maps each reference's reads with an assembly
 * operation looked up by id, and hands every mapping result to a custom callback that gathers
 * per-clone results. It then shows those results for review, or in headless mode takes them as
 * they are, and adds the chosen documents to the output. The reference lists come from static
 * MappingManager state, which is cleared in a finally block whether the run ends normally, early
 * or by exception. One assembly Options object is reused for every mapping run, so its reference
 * and name must be set just before each run.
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
import com.nordedex.plugins.cloningvalidation.results.CloneResult;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsCallback;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsPanel;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics;
import com.nordedex.plugins.cloningvalidation.results.ResultsDocumentHandler;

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
 * Document operation that drives the whole validation from option gathering to saving outputs.
 */
public class CloningValidationOperation extends DocumentOperation {

    // Number of sequences per clone from which NGS input is considered too large
    private final int readCountLimit = 50;

    /**
     * Puts the action in the cloning submenu, keeps it out of popup menus, marks it pro-only and
     * hides it from workflows.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(
            CloningMenu.cloningActionOptions,
            new GeneiousActionOptions(this.getName2(), getDescription(), StandardIcons.taskComplete.getIcons())
                .setInPopupMenu(false, 1.0)
                .setProOnly(true)
        ).setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return "Runs cloning validation on reference sequences and reads.";
    }

    /**
     * If any selected document already has either validated field set, a lighter check-options
     * object is returned; performOperation then swaps it for full options through a second dialog.
     */
    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... documents) {
        if (Arrays.stream(documents).anyMatch(doc -> doc.getFieldValue("cloning_validation_validated") != null
                || doc.getFieldValue("override_cloning_validation_validated") != null))
            return new CloningValidationOptions.ValidationCheckOptions(documents);
        return new CloningValidationOptions(documents);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options uncastedOptions, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        try {
            CloningValidationOptions options;
            // The full options are built on the Swing event thread with invokeAndWait, which
            // blocks until done; one-element arrays carry the values out of the lambdas.
            if (uncastedOptions instanceof CloningValidationOptions.ValidationCheckOptions) {
                CloningValidationOptions.ValidationCheckOptions checkOptions = (CloningValidationOptions.ValidationCheckOptions)uncastedOptions;
                CloningValidationOptions[] holder = new CloningValidationOptions[1];
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        holder[0] = new CloningValidationOptions(checkOptions.getDocuments());
                    });
                } catch (InterruptedException | InvocationTargetException e) {
                    throw new DocumentOperationException(e);
                }
                options = holder[0];
                try {
                    boolean[] result = new boolean[1];
                    SwingUtilities.invokeAndWait(() -> {
                        result[0] = Dialogs.showOptionsDialog(options, "Cloning Validation", false);
                    });
                    // Cancelling the options dialog ends the run with nothing added, though the
                    // finally block still clears MappingManager.
                    if (!result[0]) return;
                } catch (InterruptedException | InvocationTargetException e) {
                    throw new DocumentOperationException(e);
                }
            } else {
                options = (CloningValidationOptions)uncastedOptions;
            }

            // Reused for every reference and read group below.
            DocumentOperation assembly = getAssemblyOperation();

            Options assemblyOptions = options.getAlignmentOptions();
            // The template is read once here because each run writes a resolved name into this
            // same option; reading it again later would find the earlier resolved name, no longer
            // holding the placeholder.
            String nameTemplate = (String)getNameReferenceOption(assemblyOptions).getValue();

            // Collects each mapping output along with the reference and read group that were
            // active when it arrived.
            CloningValidationResultsCallback callbackCustom = new CloningValidationResultsCallback(callback, options.getSequencingMethod());

            // The read-count warning applies only to NGS input; Sanger-style runs skip it.
            if(options.getSequencingMethod() == SequencingMethod.NGS && hasTooManyReads(MappingManager.getReferenceLists())) {
                String bodyMessage = "<html><b>The cloning validation tool is not yet capable of reliably processing this many reads per clone.</b>" +
                        "<br><br>If you would like to attempt to run cloning validation, select Continue. If you\u2019d like to cancel cloning validation and run "
                        + "Map to Reference(s) followed by Find Variations/SNPs... please click Stop.</html>";
                // With no user to ask, the warning becomes a failure of the operation.
                if(Geneious.isHeadless()) {
                    throw new DocumentOperationException(bodyMessage);
                }
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {"Continue", "Stop"},
                        "Geneious Prime Is Likely to Crash", null);
                dialogOptions.setCustomIcon(Dialogs.DialogIcon.WARNING.getIcon());
                Object result = Dialogs.showDialog(dialogOptions, bodyMessage);
                g.a(String.format("User ran Cloning Validation with many NGS reads. They responded %s when asked whether they would continue", result));

                // Any answer other than Stop lets the run continue.
                if(result.equals("Stop")) {
                    return;
                }
            }

            // Empty reference lists are skipped before the length check, so startReference is
            // never called for them.
            for (ReadList readList : MappingManager.getReferenceLists()) {
                if (readList.getAllItems().isEmpty()) continue;

                // A false result arises only with a GUI, after the message has been shown;
                // returning here saves nothing, not even results from references already mapped.
                if (!validateReadLengths(readList)) return;

                AnnotatedPluginDocument rlDoc = readList.getDocumentOrThrow();
                List<AnnotatedPluginDocument> ungrouped = new ArrayList<>();

                // Must come before the read groups of this reference so the callback files their
                // results under it.
                callbackCustom.startReference(rlDoc);

                for (ReadListItem rli : readList.getAllItems()) {
                    List<AnnotatedPluginDocument> toAlign = new ArrayList<>();
                    toAlign.add(rlDoc);
                    List<AnnotatedPluginDocument> readDocs = rli.getReads().stream()
                            .map(ReadInfo::getAssociatedApd)
                            .collect(Collectors.toList());

                    // Grouped reads are mapped on their own; single reads are collected and mapped together below
                    if (rli instanceof GroupedReadListItem) {
                        callbackCustom.startReadGroup(rli.getName(), readDocs);

                        toAlign.addAll(readDocs);
                        // Set right before the run because the options object is shared and still
                        // holds the previous group's reference and name.
                        setReferenceName(assemblyOptions, readList, resolveNameTemplate(nameTemplate, rli.getName(), readDocs));
                        assembly.performOperation(toAlign.toArray(new AnnotatedPluginDocument[0]), ProgressListener.EMPTY,
                                assemblyOptions, new SequenceSelection(new SequenceSelection.SelectionInterval[0]), callbackCustom);
                    } else {
                        ungrouped.addAll(readDocs);
                    }
                }
                // All single reads of this reference are mapped in one run; only the reference
                // chosen through the options is given, not placed in the document array.
                if (!ungrouped.isEmpty()) {
                    callbackCustom.startReadGroup(null, ungrouped);

                    // A lone single read lends its own name; for several, resolveNameTemplate
                    // falls back to a count such as "3 documents".
                    String name = ungrouped.size() == 1 ? ungrouped.get(0).getName() : null;
                    setReferenceName(assemblyOptions, readList, resolveNameTemplate(nameTemplate, name, ungrouped));
                    assembly.performOperation(ungrouped.toArray(new AnnotatedPluginDocument[0]), ProgressListener.EMPTY,
                            assemblyOptions, new SequenceSelection(new SequenceSelection.SelectionInterval[0]), callbackCustom);
                }
            }

            // Without any mapping result nothing is shown or saved.
            if (!callbackCustom.hasResults()) return;
            Map<String, Map<String, CloneResult>> resultsForCloneGroups = callbackCustom.getResults();
            List<AnnotatedPluginDocument> toSave;
            // GUI path: statistics are built, the step model moves on to the results step, and
            // documents are collected only if the results dialog is accepted.
            if(!Geneious.isHeadless()) {

                CloningValidationStatistics stats = new CloningValidationStatistics(resultsForCloneGroups, progressListener);
                ResultsDocumentHandler docHandler = new ResultsDocumentHandler(stats);
                options.getStepModel().nextStep();

                CloningValidationResultsPanel resultsPanel = new CloningValidationResultsPanel(stats, options.getStepModel(), docHandler);
                toSave = new ArrayList<>();

                try {
                    SwingUtilities.invokeAndWait(() -> {
                        if (Dialogs.showOptionsDialog(resultsPanel, "Results", false)) {
                            toSave.addAll(callbackCustom.getOtherDocuments());
                            try {
                                toSave.addAll(docHandler.getAnnotatedDocuments());
                            } catch (IOException e) {
                                // An IOException is wrapped so it can leave the lambda;
                                // invokeAndWait rethrows it as an InvocationTargetException, which
                                // becomes a DocumentOperationException below.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } catch (InterruptedException | InvocationTargetException e) {
                    throw new DocumentOperationException(e);
                }
            } else {
                // Headless path: every clone result of every group is saved without review, plus
                // the callback's other documents.
                toSave = new ArrayList<>();
                for (Map.Entry<String, Map<String, CloneResult>> stringMapEntry : resultsForCloneGroups.entrySet()) {
                    for (Map.Entry<String, CloneResult> entry : stringMapEntry.getValue().entrySet()) {
                        CloneResult state = entry.getValue();
                        toSave.add(state.getDocument());
                    }
                }
                toSave.addAll(callbackCustom.getOtherDocuments());
            }
            for (AnnotatedPluginDocument doc : toSave) {
                try {
                    // Each document goes to the sub folder the callback recorded for it.
                    callback.setSubFolder(callbackCustom.getSubFolders().get(doc));
                    callback.addDocument(doc, false, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }

        } finally {
            // Runs on every exit, so reference lists from this run are not left for a later one.
            MappingManager.clearInstance();
        }
    }

    /**
     * Fails when any read is longer than the reference; equal lengths pass. A read that is a
     * sequence list counts as its longest nucleotide sequence, or 0 if the list has none. Example:
     * reference 5000 bp, reads of 4800 bp and a list whose longest entry is 5100 bp; 5100 > 5000,
     * so the check fails. With a GUI the message is shown and false returned; headless, it throws
     * instead.
     */
    private boolean validateReadLengths(ReadList readList) throws DocumentOperationException {
        int err = ((SequenceDocument)readList.getDocumentOrThrow().getDocumentOrThrow(IllegalStateException.class)).getSequenceLength();

        for (ReadListItem rli : readList.getAllItems()) {
            for (ReadInfo read : rli.getReads()) {
                PluginDocument doc = read.getAssociatedApd().getDocumentOrThrow(IllegalStateException.class);
                int length;
                if (doc instanceof SequenceListDocument) {
                    length = ((SequenceListDocument)doc).getNucleotideSequences().stream().map(SequenceDocument::getSequenceLength).max(Integer::compareTo).orElse(0);
                } else {
                    length = ((SequenceDocument)doc).getSequenceLength();
                }

                if (length > err) {
                    String message = "<html><strong>Your reads can not be longer than the reference sequence " +
                                readList.getDocumentOrThrow().getName() + "</strong><br/><br/>"+ "Check your settings for Map to Reference" +
                            " under the advanced settings in the configuration stage of Cloning Validation.</html>";
                    if (!Geneious.isHeadless()) {
                        Dialogs.showMessageDialog(
                                message,
                                "Reads Too Long for Reference",
                                null,
                                Dialogs.DialogIcon.INFORMATION
                        );
                        return false;
                    } else {
                        throw new DocumentOperationException(message);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Single-read items are summed across a whole reference list, while each grouped item is
     * checked on its own and never added to that sum. With the limit of 50: singles of 30 and 25
     * give 55 and trip the check; a group of 49 next to 49 singles does not.
     */
    private boolean hasTooManyReads(List<ReadList> readLists) {
        for(ReadList readList : readLists) {
            int seqsForCloneGroup = 0;
            for (ReadListItem readListItem : readList.getAllItems()) {
                if (readListItem instanceof SingleReadListItem) {
                    seqsForCloneGroup += countSequences(readListItem);
                } else {
                    if (countSequences(readListItem) >= readCountLimit) {
                        return true;
                    }
                }
            }
            if(seqsForCloneGroup >= readCountLimit) {
                return true;
            }
        }
        return false;
    }

    /**
     * A sequence-list read counts as its number of nucleotide sequences, any other read as 1; an
     * item with no reads counts 0.
     */
    private int countSequences(ReadListItem listItem) {
        return listItem.getReads().stream()
                .map(read -> {
                    if(read.getAssociatedApd().getDocumentOrThrow(IllegalStateException.class) instanceof SequenceListDocument) {
                        return ((SequenceListDocument)read.getAssociatedApd().getDocumentOrThrow(IllegalStateException.class)).getNucleotideSequences().size();
                    }
                    else {
                        return 1;
                    }
                }).reduce(Integer::sum)
                .orElse(0);
    }

    /**
     * Runs through invokeNowOrWait, as the option values are changed on the UI thread. The
     * reference is always replaced; a null name leaves the previous name value in place.
     */
    private void setReferenceName(Options options, ReadList rl, String name) {
        ThreadUtilities.invokeNowOrWait(() -> {
            ((DocumentSelectionOption)((Options)options.getChildOptions().get("data")).getOption("referenceSequenceName"))
                    .setValue(new DocumentSelectionOption.FolderOrDocuments(rl.getDocumentOrThrow()));

            if (name != null) {
                Options.StringOption nameOption = getNameReferenceOption(options);
                nameOption.setValue(name);
            }
        });
    }

    /**
     * Only the "{Reads Name}" placeholder is replaced; a template without it comes back unchanged.
     * Example: "{Reads Name} mapped" with name null and 1 document gives "1 document mapped"; with
     * 3 documents, "3 documents mapped".
     */
    private String resolveNameTemplate(String template, String name, List<AnnotatedPluginDocument> docs) {
        if (template.contains("{Reads Name}")) {
            if (name != null) {
                return template.replace("{Reads Name}", name);
            } else {
                return template.replace("{Reads Name}", docs.size() + " document" + (docs.size() != 1 ? "s" : ""));
            }
        } else {
            return template;
        }
    }

    /**
     * Both the template read and the per-run name write go through this lookup in the "results"
     * child options.
     */
    private Options.StringOption getNameReferenceOption(Options options) {
        return (Options.StringOption)((Options)options.getChildOptions().get("results")).getOption("nameReference");
    }

    /**
     * Every selected document must be a nucleotide sequence, or a DefaultSequenceListDocument
     * whose protein count field is absent or zero; a single protein-bearing list rejects the whole
     * selection.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forMatching((docs) -> Arrays.stream(docs).allMatch((doc) -> {
            Class<? extends PluginDocument> documentClass = doc.getDocumentClass();
            Object proteinCount = doc.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
            
            boolean isNucleiotideDoc = NucleotideSequenceDocument.class.isAssignableFrom(documentClass);
            boolean isNucleiotideList = DefaultSequenceListDocument.class.isAssignableFrom(documentClass) && (proteinCount == null || (Integer)proteinCount == 0);
            return isNucleiotideDoc || isNucleiotideList;
        })) };
    }

    /**
     * Used as the action label in getActionOptions.
     */
    public String getName2() {
        return "Cloning Validation";
    }
    
    public String getDescription() {
        return "Automated batch sequence alignment for plasmid validation";
    }

    /**
     * Protected, so a subclass can supply a different mapping operation.
     */
    protected DocumentOperation getAssemblyOperation() {
        return PluginUtilities.getDocumentOperation("com.nordedex.plugins.alignment.AssemblyOperation_Reference");
    }
}
