/*
 * Document operation that exports selected sequences and sequence lists as image files by handing
 * them to SaveAsImageExporter. performOperation counts the files that will be written and asks for
 * confirmation above a threshold. It then takes an output directory from a chooser, or the user's
 * home directory under tests, and calls export. It adds no documents and returns an empty list on
 * every path that doesn't throw.
 */
package com.nordedex.plugins.sequenceviewer.imageexporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jebl.util.ProgressListener;

public class SaveAsImageOperation extends DocumentOperation {
    /**
     * The dialog appears only when the file count exceeds this value, so 101 files asks and 100
     * does not.
     */
    final int FILE_COUNT_CONFIRM_THRESHOLD = 100;

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Export as image", "Export documents as image files").setAvailableToWorkflows(true);
    }

    @Override
    public String getHelp() {
        return "Select standalone sequences or sequence list documents to export as individual images.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The predicate rejects a selection if any document is neither a sequence nor a sequence
        // list, or is a molecular structure. So a class that is both a sequence document and a
        // MolecularStructureDocument is still rejected.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forMatching(
                docs -> {
                        for (AnnotatedPluginDocument doc : (List<AnnotatedPluginDocument>) docs) {
                            Class docClass = doc.getDocumentClass();
                            if (!SequenceDocument.class.isAssignableFrom(docClass) && !SequenceListDocument.class.isAssignableFrom(docClass) ||
                                    MolecularStructureDocument.class.isAssignableFrom(docClass)
                            ) {
                                return false;
                            }
                        }
                        return true;
                })
        };
    }

    @Override
    public boolean isDocumentGenerator() {
        // Consistent with performOperation, which writes files but never returns documents.
        return false;
    }

    @Override
    public String getUniqueId() {
        return "SaveAsImage";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // Uses the exporter's options class, because export casts the options it receives to
        // SaveAsImageExporterOptions.
        return new SaveAsImageExporterOptions();
    }

    @Override
    public Options getGeneralOptions() {
        return new SaveAsImageExporterOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        SaveAsImageExporter plugin = new SaveAsImageExporter();
        // Counted the same way as the exporter's progress total: one per plain document and one
        // per sequence in a list.
        int size = 0;
        for (AnnotatedPluginDocument document : documents) {
            if(document.getDocument() instanceof SequenceListDocument){
                size += ((SequenceListDocument) document.getDocument()).getNucleotideSequences().size() + ((SequenceListDocument) document.getDocument()).getAminoAcidSequences().size();
            } else {
                size++;
            }
        }
        boolean doExport = true;
        if(size > FILE_COUNT_CONFIRM_THRESHOLD){
            doExport = Dialogs.showContinueCancelDialog(
                        String.format("The following operation will create %d files, are you sure you want to continue?", size),
                        "Many files", null, Dialogs.DialogIcon.WARNING);
        }
        if(doExport){
            try {
                File exportDirectory;
                // Under tests the chooser is skipped and files go to the user's home directory.
                if (TestGeneious.isRunningTest()) {
                    exportDirectory = new File(System.getProperty("user.home"));
                } else {
                    exportDirectory = ThreadUtilities.invokeNowOrWait(new Callable<File>() {
                        @Override
                        public File call() {
                            FileUtils.UserSelectedFiles selection = FileUtils.chooseDirectory();
                            // A null selection means the chooser was cancelled, which becomes an
                            // empty result below.
                            if (selection == null) {
                                return null;
                            }
                            // Only the first selected file is used as the output directory.
                            return selection.getFiles()[0];
                        }
                    });
                }
                if(exportDirectory == null){
                    // Cancelling ends the operation quietly rather than as an error.
                    return Collections.emptyList();
                }else if(!exportDirectory.exists()){
                    throw new DocumentOperationException("The selected output folder does not exist.");
                }

                // The operation's options are passed straight to the exporter, which casts them.
                plugin.export(exportDirectory, documents, progressListener, options);
            } catch (IOException e) {
                // Wrapped as unchecked because the exporter declares IOException.
                throw new RuntimeException(e);
            }
        }

        return Collections.emptyList();
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        // Documents aren't loaded before the operation runs; the counting loop and the exporter
        // call getDocument themselves.
        return false;
    }
}
