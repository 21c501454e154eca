/*
 * Imports molecule archives in two phases. First, the base importFile reads each record through a
 * MoleculeSequenceRecordImporter, keeps every parser, and maps each added document's name to its
 * URN. Then connectRelationships goes over the kept parsers twice, first assigning ligations and
 * then recording operations, with both steps resolving references through that name map. Failures
 * from both steps go into one shared list, which is shown in a single dialog. None of this state
 * is cleared here, so it grows with every import made through the same instance.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.fileimportexport.ArchiveLineReader;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Imports MA4 and PA4 molecule archives and afterwards links the imported sequences to their parents
 */
class MoleculeArchiveImporter extends VectorNtiArchiveImporter {
    /**
     * Filled only by addDocument; a later document with the same name replaces the earlier URN.
     */
    private final Map<String, URN> urnsByName = new HashMap<String, URN>();
    /**
     * Holds one entry per created parser, in creation order, including parsers whose document was
     * never added.
     */
    private final List<MoleculeSequenceRecordImporter> molecules = new ArrayList<MoleculeSequenceRecordImporter>();

    public String[] getPermissibleExtensions() {
        return new String[] {".ma4", ".pa4"};
    }

    protected boolean isFormat(File importFile) throws IOException, DocumentImportException {
        return VectorNtiUtilities.firstLineEquals(importFile, 212);
    }

    public String getFileTypeDescription() {
        return "molecule";
    }

    public void importDocuments(File fileToImport, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Import and linking get 70% and 30% of the progress. Linking runs only if importFile
        // returns normally, and its DocumentOperationException is rewrapped as
        // DocumentImportException.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, .7, .3);
        compositeProgress.beginSubtask();
        importFile(fileToImport, callback, compositeProgress);
        try {
            compositeProgress.beginSubtask();
            connectRelationships(compositeProgress);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    protected boolean importRecords(File file, BufferedReader reader, ImportCallback callback, Cancelable cancelable) throws DocumentImportException, IOException {
        return importRecordsOfType(file, reader, callback, 212, cancelable);
    }

    protected AbstractRecordImporter createRecordParser(final BufferedReader reader, File importFile) throws DocumentImportException, IOException {
        MoleculeSequenceRecordImporter result = createMoleculeParser(reader, importFile);
        molecules.add(result);
        return result;
    }

    /**
     * Passes 24 when the file's first line is a header line and 210 otherwise; subclasses may
     * override this method to supply a different parser.
     */
    protected MoleculeSequenceRecordImporter createMoleculeParser(BufferedReader reader, File file) throws IOException, DocumentImportException {
        return new MoleculeSequenceRecordImporter(reader, file, usesShortRecords(file) ? 24 : 210);
    }

    /**
     * Opens the file again with its own reader and checks only the first line.
     */
    private boolean usesShortRecords(File importFile) throws IOException, DocumentImportException {
        BufferedReader reader = new ArchiveLineReader(new FileReader(importFile));
        String line = reader.readLine();
        return isHeaderLine(line);
    }
    
    @Override
    protected AnnotatedPluginDocument addDocument(ImportCallback callback, AnnotatedPluginDocument document) {
        // Only documents for which the base method returns non-null are registered, keyed by
        // document name, so the linking phase can find them.
        AnnotatedPluginDocument result = super.addDocument(callback, document);
        if(result != null) {
            urnsByName.put(result.getName(), result.getURN());
        }
        return result;
    }

    /**
     * linkParents runs before reportRelationshipFailures and each gets half of the progress.
     * Because both add to failures, the single dialog lists errors from both steps.
     */
    public void connectRelationships(ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        compositeProgress.beginSubtask();
        linkParents(compositeProgress);
        compositeProgress.beginSubtask();
        reportRelationshipFailures(compositeProgress);
    }

    /**
     * Shared by both linking steps and never cleared, so repeated calls on one instance keep
     * adding to it.
     */
    List<String> failures = new ArrayList<String>();

    /**
     * One molecule's recordOperation failure does not stop the rest. The dialog wording is chosen
     * by count: 1 failure gives "1 file ... its parent sequences", and 3 give "3 files ... their
     * parent sequences". No exception is thrown for these failures, so the imported sequences are
     * kept, and under tests the dialog is skipped.
     */
    private void reportRelationshipFailures(ProgressListener compositeProgress) throws DocumentOperationException {
        CompositeProgressListener progress = new CompositeProgressListener(compositeProgress, molecules.size());
        for (MoleculeSequenceRecordImporter molecule : molecules) {
            progress.beginSubtask();
            try {
                molecule.recordOperation(urnsByName);
            } catch (DocumentOperationException e) {
                failures.add(molecule.getRecordName() + " - " + e.getMessage());
            }
        }
        if(!failures.isEmpty()) {
            String plural = failures.size() == 1 ? "" : "s";
            if(TestGeneious.isRunningTest()) {
                //ignore
            } else {
                Dialogs.showMessageDialog("" + failures.size() +
                        " file" +
                        plural +
                        " from the DNA/RNA sub-database could not be connected to " +
                        (failures.size() == 1 ? "its" : "their") +
                        " parent sequences:\n" +
                        "\n" +
                        StringUtilities.join("\n", failures) +
                        "\n" +
                        "\n" +
                        "The sequence" +
                        plural +
                        " imported successfully, but future changes will not be propagated from " +
                        (failures.size() == 1 ? "its" : "their") +
                        " parents.", "Parent/Descendant Relationship" + plural + " Lost");
            }
        }
    }

    /**
     * Calls assignLigations on every kept parser, recording each failure by record name instead of
     * throwing, so the remaining molecules are still linked.
     */
    private void linkParents(ProgressListener compositeProgress) throws DocumentOperationException {
        CompositeProgressListener linkProgress = new CompositeProgressListener(compositeProgress, molecules.size());
        for (MoleculeSequenceRecordImporter molecule : molecules) {
            linkProgress.beginSubtask();
            try {
                molecule.assignLigations(urnsByName);
            } catch (DocumentOperationException e) {
                failures.add(molecule.getRecordName() + " - " + e.getMessage());
            }
        }
    }
}
