/*
 * Runs sequence assembly as a document operation: each group of selected documents from
 * AssemblyOptions is trimmed, assembled and saved in turn, then a report covering all groups is
 * saved or shown. Within a group, TrimmedSequenceGetter produces trimmed sequences and the
 * trimming is applied back to the originals. Either FastReferenceSequenceAssembly or
 * SlowAssemblyImplementation then builds contigs, and both paths end in an AssemblyResult. Contigs
 * are copied into a results folder chosen once from the location of the first selected document,
 * and anything that cannot be copied is returned to the caller instead.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.alignment.assembly.fast.FastReferenceSequenceAssembly;
import com.nordedex.plugins.alignment.assembly.fast.FastReferenceSequenceAssemblyOptions;
import com.nordedex.plugins.alignment.assembly.slow.SlowAssemblyImplementation;
import com.nordedex.utilities.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AssemblyOperation extends DocumentOperation {
    static final String TRIM_OPTIONS = "trimOptions";
    public static final String REFERENCE = "referenceSequenceName";

    /**
     * Places the action in the popup menu, the main toolbar and the Tools menu, and marks it pro
     * only.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Assembly...", "Assemble a contig from sequences or contigs",
                IconUtilities.getIcons("assembly16.png", "assembly24.png")).
                setInPopupMenu(true, 0.23).
                setInMainToolbar(true, 0.23).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.12).
                setProOnly(true);
    }

    public String getHelp() {
        return "<html>Select two or more sequence documents to assemble them.<br>Select any mixture of contig and/or sequence documents to assemble together.<br>Select two or more sequences and a reference sequence to assemble to the reference.</html>";
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.AssemblyOperation";
    }

    /**
     * Accepts two or more nucleotide sequence documents, with no upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE, true)};
    }

    /**
     * Returns null when a cancellation check between phases finds the listener cancelled.
     * Otherwise it returns the contigs, and the report, that could not be placed in a results
     * folder.
     */
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, final ProgressListener progressListener, Options options) throws DocumentOperationException {
        final AssemblyOptions assemblyOptions = (AssemblyOptions) options;
        String resultsFolderBaseName = assemblyOptions.getResultsFolderBaseName();
        // Resolved once before the loop, so every group saves into the same folder. It is null
        // when no local database reports a location for the first selected document.
        WritableDatabaseService resultsFolder = getResultsSubFolder(documents, resultsFolderBaseName);
        SequenceDocument referenceSequence = assemblyOptions.getReferenceSequence();
        List<AnnotatedPluginDocument> documentsToReturn = new ArrayList<AnnotatedPluginDocument>();

        Map<String, List<DocumentBackedDocumentEntry>> groupedDocuments = assemblyOptions.getGroupedDocuments();
        // Runs over all groups before any trimming starts.
        checkEachGroupForDuplicates(groupedDocuments);

        Map<String, List<AnnotatedPluginDocument>> assembledContigs = new HashMap<String, List<AnnotatedPluginDocument>>();
        Map<String, List<DocumentBackedDocumentEntry>> unassembledDocs = new HashMap<String, List<DocumentBackedDocumentEntry>>();
        CompositeProgressListener groupProgress = new CompositeProgressListener(progressListener, groupedDocuments.size());
        for (Map.Entry<String, List<DocumentBackedDocumentEntry>> mapping : groupedDocuments.entrySet()) {
            if(progressListener.isCanceled()) {
                return null;
            }
            final List<DocumentBackedDocumentEntry> group = mapping.getValue();
            String identifier = mapping.getKey();
            // With several groups, each one gets its own labelled subtask. With one group no
            // subtask is begun; the listener only gets a start message and 5% progress.
            if(groupedDocuments.size() > 1) {
                groupProgress.beginSubtask("Assembling for \"" + identifier + "\"");   // Set the task message
            } else {
                groupProgress.setMessage("Starting assembly");   // Set the task message
                groupProgress.setProgress(0.05);
            }
            final TrimOptionsForAssembly trimOptions = assemblyOptions.getTrimOptions();
            // A null trim options object counts the same as the None method; here it only changes
            // the label of the first phase.
            boolean noTrimming = trimOptions == null || trimOptions.getMethod() == TrimOptionsForAssembly.Method.None;

            // The weights 0.1, 0.1, 0.6 and 0.2 match the four beginSubtask calls below: examining
            // or trimming, applying the trimming, assembling, and saving results.
            CompositeProgressListener compositeProgressForGroup = new CompositeProgressListener(groupProgress, 0.1, 0.1, 0.6, 0.2);

            compositeProgressForGroup.beginSubtask(noTrimming ? "Examining Reads" : "Trimming");
            TrimmedSequenceGetter trimmedSequenceGetter = new TrimmedSequenceGetter(assemblyOptions, referenceSequence, group);
            trimmedSequenceGetter.invoke(compositeProgressForGroup);
            // The lookups below key this map by sequence name, and by the string form of
            // getRefId() for the reference.
            Map<String, TrimmedSequence> trimmedSequences = trimmedSequenceGetter.getTrimmedSequences();

            boolean reattachTrimmedEnds = TrimmedSequenceGetter.shouldReattachTrimmedEnds(assemblyOptions);

            compositeProgressForGroup.beginSubtask();
            // Trimming is applied to the original sequences before assembly. The same
            // reattachTrimmedEnds flag is used later when slow-path contigs are post-processed.
            AssemblyUtilities.applyTrimmingChangesToOriginalSequences(reattachTrimmedEnds, new ArrayList<TrimmedSequence>(trimmedSequences.values()), compositeProgressForGroup);
            compositeProgressForGroup.beginSubtask("Assembling");

            final List<SequenceDocument> sequences = trimmedSequenceGetter.getSequences();

            AssemblyResult assemblyResult;
            // DO ASSEMBLY
            if (assemblyOptions.currentMethodOptions instanceof FastReferenceSequenceAssemblyOptions) {
                // Reference-based fast path. A selection of one document is treated as reassembly,
                // where the reference comes from the options rather than from the trimmed
                // sequences.
                boolean reassembling = documents.length == 1;

                // Outside reassembly the reference is looked up by the string form of getRefId(),
                // so id 3 gives key "3", and that entry's original sequence is used.
                SequenceDocument reference = reassembling ? referenceSequence : trimmedSequences.get(trimmedSequenceGetter.getRefId() + "").getOriginalSequence();

                List<SequenceDocument> reads = new ArrayList<SequenceDocument>();
                // Maps each original's name to its referenced sequence, so that contig rows can be
                // linked back to their source documents after assembly.
                Map<String, SequenceAlignmentDocument.ReferencedSequence> referenceDocs = new HashMap<String, SequenceAlignmentDocument.ReferencedSequence>();
                for (Map.Entry<String, TrimmedSequence> entry : trimmedSequences.entrySet()) {
                    TrimmedSequence trimmedSequence = entry.getValue();
                    SequenceDocument original = trimmedSequence.getOriginalSequence();
                    if(original != null) {
                        // When reassembling, the reference is not the same object as any trimmed
                        // original, so a sequence with the reference's name is excluded by name
                        // instead.
                        if(original != reference//the reference is in the trimmedSequences map too so here we are just checking we aren't adding it twice
                              && !(reassembling && reference.getName().equals(original.getName()))) {
                            reads.add(original);
                        }
                        // This is recorded even for the reference, so its contig row gets linked
                        // too.
                        referenceDocs.put(original.getName(), trimmedSequence.getReferencedSequence());
                    }
                    else {
                        // Entries without an original sequence become new reads built from their
                        // untrimmed residues and named by their map key. The entry whose key
                        // matches the reference's name is left out.
                        if(!entry.getKey().equals(reference.getName())) {
                            reads.add(new DefaultNucleotideSequence(entry.getKey(), trimmedSequence.getUntrimmed()));
                        }
                    }
                }
                FastReferenceSequenceAssembly.Result result = FastReferenceSequenceAssembly.referenceSequenceAssemble(assemblyOptions.fastReferenceAssemblyOptions, reference,
                        reads, compositeProgressForGroup);
                if (progressListener.isCanceled()) {
                    return null;
                }
                // Rows are relinked only when the contig holds 2 to 99 sequences. A contig of 1
                // sequence, or of 100 or more, keeps its rows unlinked.
                if (result.contig.getNumberOfSequences() > 1 && result.contig.getNumberOfSequences() < 100) {
                    for (int i=0; i < result.contig.getNumberOfSequences(); i++) {
                        String assembledName = result.contig.getSequence(i).getName();
                        SequenceAlignmentDocument.ReferencedSequence ref = referenceDocs.get(assembledName);
                        // reversed reads carry a suffix on their assembled name
                        if(ref == null) {
                            // For example, a row named "read1 (reversed)" falls back to the entry
                            // for "read1".
                            ref = referenceDocs.get(assembledName.replace(" (reversed)", ""));
                        }
                        if(ref != null) {
                            result.contig.setReferencedSequence(i, ref);
                        }
                    }
                }
                assemblyResult = new AssemblyResult();
                // The contig is kept only when it holds more than one sequence. With one sequence
                // the group yields an empty contig list.
                assemblyResult.contigs = result.contig.getNumberOfSequences() > 1 ? Collections.singletonList(result.contig) : Collections.<SequenceAlignmentDocument>emptyList();
                assemblyResult.unassembledDocs = new ArrayList<DocumentBackedDocumentEntry>();
                // Unused reads are mapped back by name to their source documents. A read with no
                // trimmed entry, or with no original document, is not reported as unassembled.
                for (NucleotideSequenceDocument read : result.unusedReads) {
                    final TrimmedSequence trimmedSeq = trimmedSequences.get(read.getName());
                    if(trimmedSeq != null) {
                        AnnotatedPluginDocument originalDoc = trimmedSeq.getOriginalDocument();
                        if (originalDoc != null) {
                            assemblyResult.unassembledDocs.add(new DocumentBackedDocumentEntry(originalDoc, -1));
                        }
                    }
                }

            } else {
                // Every other method assembles the trimmed sequence list. Each returned contig is
                // post-processed against the trimmed sequences and sorted. When a reference is
                // set, row 0 of the sorted contig is then marked as the reference.
                assemblyResult = SlowAssemblyImplementation.doAssembly(assemblyOptions, referenceSequence, trimmedSequenceGetter.getRefId(), sequences, compositeProgressForGroup, group);
                if (progressListener.isCanceled()) {
                    return null;
                }
                List<SequenceAlignmentDocument> processedContigs = new ArrayList<SequenceAlignmentDocument>();
                for(SequenceAlignmentDocument contig : assemblyResult.contigs) {
                    DefaultAlignmentDocument resultContig = AssemblyUtilities.postProcessContig(contig, trimmedSequences, reattachTrimmedEnds);
                    AssemblyUtilities.sortContig(resultContig, referenceSequence != null);
                    if(referenceSequence != null) {
                        resultContig.setContigReferenceSequenceIndex(0);
                    }
                    processedContigs.add(resultContig);
                }
                assemblyResult.contigs = processedContigs;
            }

            compositeProgressForGroup.beginSubtask("Saving Results");
            // Unassembled entries are recorded for each group even when it yields no contigs, so
            // the report covers every group.
            unassembledDocs.put(identifier, assemblyResult.unassembledDocs);
            List<AnnotatedPluginDocument> resultingContigs = new ArrayList<AnnotatedPluginDocument>();

            if(!assemblyResult.contigs.isEmpty()) {
                // two sub tasks per contig: creating the document and copying it to the results folder
                CompositeProgressListener creatingResults = new CompositeProgressListener(compositeProgressForGroup, assemblyResult.contigs.size() * 2);
                for (SequenceAlignmentDocument contig : assemblyResult.contigs) {
                    creatingResults.beginSubtask();
                    boolean documentAddedToResultsFolder = false;
                    // Cancelling while the document is being created throws, unlike the other
                    // cancellation checks, which return null.
                    AnnotatedPluginDocument annotatedContig = DocumentUtilities.createAnnotatedPluginDocument(contig, creatingResults);
                    if(creatingResults.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    creatingResults.beginSubtask();
                    // The group's map key becomes the contig name, so several contigs from one
                    // group share the same name.
                    if(identifier != null) {
                        annotatedContig.setName(identifier);
                    }
                    else {//todo possibly remove this...
                        annotatedContig.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));
                    }
                    // A contig is returned directly only if there is no results folder or the copy
                    // fails. When the copy succeeds, the copy rather than the original goes into
                    // the report map.
                    if (resultsFolder != null) {
                        try {
                            resultingContigs.add(resultsFolder.addDocumentCopy(annotatedContig, creatingResults));
                            documentAddedToResultsFolder = true;
                        } catch (DatabaseServiceException ex) {
                            //ignore
                        }
                    }
                    if (!documentAddedToResultsFolder) {
                        documentsToReturn.add(annotatedContig);
                        resultingContigs.add(annotatedContig);
                    }
                }
            }
            // Every group gets an entry, possibly an empty list, which completelyEmpty and the
            // report rely on.
            assembledContigs.put(identifier, resultingContigs);
        }
        if (progressListener.isCanceled()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        if (resultsFolderBaseName != null && !documentsToReturn.isEmpty()) {
            builder.append("Some of the resulting assemblies could not be added to seperate subfolders.  Instead they will be " +
                    "added to the folder that the unassembled sequences came from.\n\n");
        }

        // When no group produced a contig, a message is shown and no report is created, saved or
        // shown.
        if(completelyEmpty(assembledContigs)) {
            progressListener.setProgress(1.0);
            Dialogs.showMessageDialog("No Contigs found", "Assembly Results", null, Dialogs.DialogIcon.INFORMATION);
        } else {
            String name = "Assembly Report";
            // Inside a named results subfolder the plain name is kept; otherwise a unique name is
            // generated from it.
            if(assemblyOptions.getResultsFolderBaseName() == null) {
                name = DocumentUtilities.getUniqueNameForDocument(name);
            }
            AssemblyReportDocument report = new AssemblyReportDocument(name, groupedDocuments, assembledContigs, unassembledDocs);
            addOrDisplayReport(assemblyOptions, resultsFolder, documentsToReturn, assembledContigs, report);
            // Selection happens only inside the running application, and only when every result
            // landed in a folder.
            if (TestGeneious.isRunningApplication() && documentsToReturn.isEmpty()) {
                selectAppropriateDocuments(assemblyOptions, assembledContigs, report);
            }
        }
        return documentsToReturn;
    }

    /**
     * Builds one set of documents per group and passes it to the shared duplicate check. Contigs
     * are added as they are, while nucleotide sequences are wrapped in a temporary one-row
     * alignment. Entries whose document is not loaded, or is not a nucleotide sequence, are
     * skipped. The doRename result of each group is passed into the next group's check.
     */
    private void checkEachGroupForDuplicates(Map<String, List<DocumentBackedDocumentEntry>> groupedDocuments) throws DocumentOperationException {
        boolean doRename = false;
        for(List<DocumentBackedDocumentEntry> group : groupedDocuments.values()) {
            // A set, so a contig document listed twice in a group is added once.
            Set<AnnotatedPluginDocument> docsToCheck = new HashSet<AnnotatedPluginDocument>();
            for(DocumentBackedDocumentEntry entry : group) {
                AnnotatedPluginDocument annotatedDoc = entry.getDocument();
                if(entry.isContig()) {
                    docsToCheck.add(annotatedDoc);
                }
                else {
                    PluginDocument pluginDoc = annotatedDoc.getDocumentOrNull();
                    if(pluginDoc instanceof NucleotideSequenceDocument) {
                        SequenceDocument seq = (SequenceDocument) pluginDoc;
                        docsToCheck.add(DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(new SequenceDocument[]{seq},
                                new AnnotatedPluginDocument[] {annotatedDoc},
                                new CharSequence[]{seq.getCharSequence()}, "", null, "temp")));
                    }
                }
            }
            doRename = SequenceAlignmentUtilities.checkForDuplicateNamesAndDocuments(new ArrayList<AnnotatedPluginDocument>(docsToCheck), doRename);
        }
    }

    /**
     * When there is one group with one contig and every fragment assembled, that contig is
     * selected. Otherwise all contigs are selected, unless the report was saved.
     */
    private static void selectAppropriateDocuments(AssemblyOptions assemblyOptions, Map<String, List<AnnotatedPluginDocument>> assembledContigs, AssemblyReportDocument report) {
        AnnotatedPluginDocument onlyDocOrNull = getObviousResultOrNull(assembledContigs);
        if(onlyDocOrNull != null && report.allFragmentsAssembled()) {
            DocumentUtilities.selectDocument(onlyDocOrNull.getURN());
        } else {
            if(!assemblyOptions.saveReport()) { //check because if we saved the report, it was selected by addOrDisplayReport
                List<URN> urns = new ArrayList<URN>();
                for(List<AnnotatedPluginDocument> contigs : assembledContigs.values()) {
                    for(AnnotatedPluginDocument contig : contigs) {
                        urns.add(contig.getURN());
                    }
                }
                DocumentUtilities.selectDocuments(urns);
            }
        }
    }

    /**
     * Also returns true for an empty map.
     */
    private static boolean completelyEmpty(Map<String, List<AnnotatedPluginDocument>> assembledContigs) {
        for(List<AnnotatedPluginDocument> docs : assembledContigs.values()) {
            if(!docs.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the contig only when there is exactly one group holding exactly one contig; for
     * example, one group with two contigs gives null.
     */
    private static AnnotatedPluginDocument getObviousResultOrNull(Map<String, List<AnnotatedPluginDocument>> assembledContigs) {
        if(assembledContigs.size() == 1) {
            List<AnnotatedPluginDocument> results = assembledContigs.values().iterator().next();
            if(results.size() == 1) {
                return results.get(0);
            }
        }
        return null;
    }

    /**
     * A saved report is copied into the results folder, and it is returned to the caller if that
     * copy fails or there is no folder. An unsaved report is shown in a non-modal dialog only when
     * the result is not a single fully assembled contig. That dialog appears only inside the
     * running application, and not when run from a script.
     */
    private static void addOrDisplayReport(AssemblyOptions assemblyOptions, WritableDatabaseService resultsFolder, List<AnnotatedPluginDocument> documentsToReturn, Map<String, List<AnnotatedPluginDocument>> assembledContigs, AssemblyReportDocument report) {
        if (assemblyOptions.saveReport()) {
            AnnotatedPluginDocument annotatedReport = DocumentUtilities.createAnnotatedPluginDocument(report);
            boolean reportAdded = false;
            if (resultsFolder != null) {
                try {
                    annotatedReport = resultsFolder.addDocumentCopy(annotatedReport, ProgressListener.EMPTY);
                    reportAdded = true;
                    // The saved report is selected unless there is exactly one group and all
                    // fragments assembled.
                    if(assembledContigs.size() != 1 || !report.allFragmentsAssembled()) {
                        DocumentUtilities.selectDocument(annotatedReport.getURN());
                    }
                } catch (DatabaseServiceException ex) {
                    //ignore
                }
            }
            if (!reportAdded) {
                documentsToReturn.add(annotatedReport);
            }
        } else {
            if(getObviousResultOrNull(assembledContigs) == null || !report.allFragmentsAssembled()) {
                if (TestGeneious.isRunningApplication() && !PrivateApiUtilities.isRunningFromScript()) {
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Close"}, "Assembly Report", null);
                    dialogOptions.setModal(false);
                    Dialogs.showDialog(dialogOptions, AssemblyReportDocumentViewerFactory.createComponentToDisplayReport(report, true));
                }
            }
        }
    }

    /**
     * Finds the folder holding the first selected document by asking each local database in turn,
     * ignoring lookup errors. Without a base name that folder is returned. Otherwise a child
     * folder is created with a legal name derived from the base name. If there is no source folder
     * or the creation fails, it falls back to the source folder, which may be null.
     */
    private static WritableDatabaseService getResultsSubFolder(AnnotatedPluginDocument[] unassembledSequences, String resultsFolderBaseName) {
        WritableDatabaseService folderContainingSourceSequences = null;
        for (WritableDatabaseService database : PrivateApiUtilities.getLocalDatabaseServices()) {
            try {
                // Once a location is found, the remaining databases are still iterated but not
                // queried.
                if (folderContainingSourceSequences == null) {
                    //noinspection deprecation
                    folderContainingSourceSequences = database.getDocumentLocation(unassembledSequences[0].getURN());
                }
            } catch (DatabaseServiceException e) {
                //ignore
            }
        }
        if (resultsFolderBaseName == null) {
            return folderContainingSourceSequences;
        } else {
            try {
                if (folderContainingSourceSequences == null) {
                    return folderContainingSourceSequences;
                }
                return folderContainingSourceSequences.createChildFolder(FileUtils.getLegalSubFolderName(resultsFolderBaseName, folderContainingSourceSequences));
            } catch (DatabaseServiceException e) {
                //ignore
                return folderContainingSourceSequences;
            }
        }
    }

    /**
     * Options are built from the selection, which is loaded first because
     * loadDocumentsBeforeShowingOptions returns true.
     */
    public Options getOptions(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        return new AssemblyOptions(selectedDocuments);
    }

    /**
     * A mutable holder. The slow path returns one, whose contig list is then replaced with
     * post-processed copies; the fast path fills one in place.
     */
    public static class AssemblyResult {
        public List<SequenceAlignmentDocument> contigs;
        public List<DocumentBackedDocumentEntry> unassembledDocs;
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }
}
