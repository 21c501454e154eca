/*
 * Imports Vector NTI DNA/RNA (.ma4) and protein (.pa4) archives in two stages. The first stage
 * gives 70% of the progress to parsing records of type 0xd4. Each record is kept, and the URN of
 * each imported document is indexed by document name and by record offset. The second stage gives
 * 30% to a pass that links point-ligation parents, then a pass that links operation records and
 * gathers sequences whose .seq data was missing. Linking failures gather in a shared error list.
 * The gathered problems are shown in dialogs, or logged when running under tests.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.fileimportexport.ImportFileReader;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Importer for Vector NTI DNA/RNA and Protein archive files
 */
class MoleculeArchiveImporter extends VectorNtiArchiveImporter {

    /**
     * Keyed by document name, so when two documents share a name the later URN replaces the
     * earlier one.
     */
    private final Map<String, URN> documentUrnsByName = new HashMap<String, URN>();
    /**
     * Holds every record created, in parse order, so the finishing passes can link them after all
     * documents have URNs.
     */
    private final List<SequenceParser> moleculeRecords = new ArrayList<SequenceParser>();
    /**
     * Stays null until setParentUrns is called, and is passed on to point-ligation linking as it
     * is.
     */
    private Map<String, URN> parentUrns = null;
    /**
     * Keyed by record offset rather than by name, for linking records that refer to each other by
     * that identifier.
     */
    private Map<Integer, URN> urnsById = new HashMap<Integer, URN>();

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".ma4",".pa4"};
    }
    private final List<String> warnings = new ArrayList<String>();

    @Override
    protected boolean isValidArchive(File file) throws IOException, DocumentImportException {
        return VectorNtiFileUtils.hasRecordType(file, 0xd4);
    }

    @Override
    public String getFileTypeDescription() {
        return "molecule";
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener _progressListener) throws IOException, DocumentImportException {
        //Import is broadly divided into these 2 tasks.
        CompositeProgressListener progressListener = new CompositeProgressListener(_progressListener, 0.7d, 0.3d);
        progressListener.beginSubtask();
        importArchive(file, callback, progressListener);
        progressListener.beginSubtask();
        // Whether the file is treated as protein for the finishing stage depends only on the file
        // name ending in "pa4", not on its contents.
        finishImport(file.getName().endsWith("pa4"), progressListener);
    }

    @Override
    protected boolean importFromReader(File file, BufferedReader reader, ImportCallback callback, Cancelable cancelable)
            throws DocumentImportException, IOException {
        // 0xd4 is the same record type that isValidArchive looks for.
        return importRecords(file, reader, callback, 0xd4, cancelable);
    }

    @Override
    protected ParsedRecord createRecord(BufferedReader reader, File parent) throws DocumentImportException, IOException {
        // The record is kept before being returned, so it is linked and checked in finishImport
        // even if its document is not imported.
        SequenceParser record = createMoleculeRecord(reader, parent);
        moleculeRecords.add(record);
        return record;
    }

    protected SequenceParser createMoleculeRecord(BufferedReader reader, File file) throws IOException, DocumentImportException {
        // The record type passed to the parser depends on the file header: 0x18 for protein files,
        // 0xd2 otherwise.
        return new SequenceParser(reader, file, isProteinFile(file) ? 0x18 : 0xd2);
    }


    private boolean isProteinFile(File file) throws IOException, DocumentImportException {
        // Reopens the file and reads only its first line, so the header check runs once for each
        // record created.
        try (BufferedReader br = new ImportFileReader(new FileReader(file))) {
            String firstLine = br.readLine();
            return isProteinHeader(firstLine);
        }
    }

    @Override
    protected AnnotatedPluginDocument importDocumentRecord(ImportCallback callback, AnnotatedPluginDocument document, int recordOffset) {
        AnnotatedPluginDocument importedDocument = super.importDocumentRecord(callback, document, recordOffset);
        // A null result from the superclass means no document was imported, so nothing is indexed
        // for it.
        if(importedDocument != null) {
            documentUrnsByName.put(importedDocument.getName(), importedDocument.getURN());
            assert recordOffset != -1;
            // A repeated offset is only logged; the put below then replaces the earlier URN with
            // the new one.
            if(urnsById.containsKey(recordOffset)) {
                Logs.info("VNTI unique ID is not unique: " + recordOffset + " associated with URNs " + urnsById.get(recordOffset) + "," + importedDocument.getURN());
            }
            urnsById.put(recordOffset, importedDocument.getURN());
        }
        return importedDocument;
    }

    Map<String, URN> getDocumentUrns() {
        // A read-only live view, so later imports still show through it.
        return Collections.unmodifiableMap(documentUrnsByName);
    }

    void setParentUrns(Map<String, URN> parents) {
        parentUrns = parents;
    }

    public void finishImport(boolean isProteins, ProgressListener progressListener) {
        // Parent linking must run before the warnings report, because it adds failures to
        // associationErrors, which the report then shows.
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
        subProgress.beginSubtask();
        linkParentDocuments(subProgress);

        subProgress.beginSubtask();
        reportImportWarnings(isProteins, subProgress);
    }

    /**
     * Shared by both finishing passes and never cleared, so errors from one finishImport call
     * remain for the next.
     */
    List<String> associationErrors = new ArrayList<String>();


    private void reportImportWarnings(boolean isProteins, ProgressListener progress) {
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, moleculeRecords.size());

        List<String> missingFileNames = new ArrayList<String>();
        for (SequenceParser moleculeRecord : moleculeRecords) {
            subProgress.beginSubtask();
            try {
                // Failures are wrapped in bold tags here, unlike the entries linkParentDocuments
                // adds.
                moleculeRecord.linkOperationRecord(urnsById);
            } catch (DocumentOperationException e) {
                associationErrors.add("<b>" + moleculeRecord.getRecordName() + "</b> - " + e.getMessage());
            }
            // A non-null pair means the record's sequence file was missing or empty. Item B, shown
            // in bold, is paired with item A.
            Pair<String, String> sequenceFileError = moleculeRecord.getSequenceFile();
            if (sequenceFileError != null) {
                missingFileNames.add("<b>" + sequenceFileError.getItemB() + "</b> - " + sequenceFileError.getItemA());
            }
        }

        if (!missingFileNames.isEmpty()) {
            // One entry is shown inline in a plain dialog. Several entries are hidden behind a
            // "List Sequences" button. Example: 3 entries give the title "Missing Sequences" and
            // the text "Sequences for 3 files … have been substituted with Ns."
            boolean verboseMessage = missingFileNames.size() == 1;
            String s = verboseMessage ? "" : "s";
            String verb = verboseMessage ? "has" : "have";
            String detailMessage;
            String hiddenMessage;
            if (verboseMessage) {
                hiddenMessage = "";
                detailMessage = "Missing or empty sequence:<br><br>" + missingFileNames.get(0);
            } else {
                hiddenMessage = "<br>" + StringUtilities.join("<br>", missingFileNames);
                detailMessage = "Click <i>List Sequences</i> to get information about the missing files.";
            }
            String title = "Missing Sequence" + s;

            String message = "<html>" +
                    "<b>" + (verboseMessage ? "The sequence" : "Sequences") + " for " + missingFileNames.size() + " file" + s + " from the DNA/RNA sub-database " + verb + " been substituted with Ns.</b><br>" +
                    "<br>" +
                    "The *.seq file" + s + (verboseMessage ? " is" : " are") + " missing or empty, so residue information is not available. " +
                    " A sequence of Ns, equal to length of the maximum sequence annotation index, has been used instead.<br>" +
                    "<br>" + detailMessage + "</html>";

            // Under tests no dialog is shown. Instead the message, plus any hidden list, has its
            // <br> tags turned into newlines, its HTML stripped, and is logged as a warning.
            if (!TestGeneious.isRunningTest()) {
                if (verboseMessage) {
                    Dialogs.showMessageDialog(message, title);
                } else {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"OK"}, title);
                    options.setMoreOptionsButtonText("List Sequences", "Hide Sequences");
                    Dialogs.showMoreOptionsDialog(options, message, "<html>" + hiddenMessage + "</html>");
                }
            } else {
                Logs.warning(StringUtilities.stripHtmlTags((message + (verboseMessage ? "" : "<html>" + hiddenMessage + "</html>")).replaceAll("<br>", "\n"), false));
            }

        }

        if (!associationErrors.isEmpty()) {
            // The same single-versus-many layout as the missing-sequence report. Example: 2 errors
            // give the title "Parent/Descendant Relationships Lost".
            boolean verboseMessage = associationErrors.size() == 1;
            String s = verboseMessage ? "" : "s";
            // Only changes the sub-database wording; it comes from the file-name check in
            // importDocuments.
            String recordType = isProteins ? "Protein" : "DNA/RNA";
            String detailMessage;
            String hiddenMessage;
            if (verboseMessage) {
                detailMessage = "Sequence not associated with parent/s:<br><br>" + associationErrors.get(0);
                hiddenMessage = "";
            } else {
                detailMessage = "Click <i>List Sequences</i> to get information about the " + associationErrors.size() + " sequences.";
                hiddenMessage = "<br>" + StringUtilities.join("<br>", associationErrors);
            }
            String title = "Parent/Descendant Relationship" + s + " Lost";

            final String message = "<html>" +
                    "<b>Could not associate " + associationErrors.size() + " sequence" + s + " from the " + recordType + " sub-database with " + (verboseMessage ? "its parent sequence/s" : "their parent sequences") + ".</b><br>" +
                    "<br>" +
                    "The parent sequences may be missing from the database. The " + (verboseMessage ? "" : associationErrors.size() + " ") + "child sequence" + s + " imported successfully, but future changes will not be propagated from " + (verboseMessage ? "its parent/s" : "their parents") + ".<br>" +
                    "<br>" + detailMessage + "</html>";
            if (!TestGeneious.isRunningTest()) {
                if (verboseMessage) {
                    Dialogs.showMessageDialog(message, title);
                } else {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"OK"}, title);
                    options.setMoreOptionsButtonText("List Sequences", "Hide Sequences");
                    Dialogs.showMoreOptionsDialog(options, message, "<html>" + hiddenMessage + "</html>");
                }
            } else {
                Logs.warning(StringUtilities.stripHtmlTags((message + (verboseMessage ? "" : "<html>" + hiddenMessage + "</html>")).replaceAll("<br>", "\n"), false));
            }
        }

    }


    /**
     * Each record is linked against the name index, the offset index and parentUrns. A failure
     * adds an error and moves on to the next record instead of stopping.
     */
    private void linkParentDocuments(ProgressListener progress) {
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, moleculeRecords.size());
        for (SequenceParser moleculeRecord : moleculeRecords) {
            subProgress.beginSubtask();
            try {
                moleculeRecord.linkPointLigations(documentUrnsByName, urnsById, parentUrns);
            } catch (DocumentOperationException e) {
                associationErrors.add(moleculeRecord.getRecordName() + " - " + e.getMessage());
            }
        }
    }

    @Override
    public List<String> getWarnings() {
        // Read-only view of the warnings that collectWarnings gathers from each parsed record.
        return Collections.unmodifiableList(warnings );
    }

    @Override
    protected void collectWarnings(ParsedRecord parsedRecord) {
        // The cast holds because createRecord always produces a SequenceParser.
        warnings.addAll(((SequenceParser)parsedRecord).getWarnings());
    }

}
