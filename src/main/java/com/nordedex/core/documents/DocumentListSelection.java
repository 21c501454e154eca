/*
 * Carries a set of selected documents through the clipboard and drag and drop, and carries out the
 * resulting paste or move into a writable database. The constructors fix which data flavors are
 * offered, and getTransferData turns the selection into documents, a single sequence, plain text
 * or temporary export files, depending on the flavor asked for. setMoving or setMoveAndAlias picks
 * copy, move or alias paste before transferTo or transferToAsync runs performTransfer on a
 * background thread. performTransfer checks the destination for duplicate names, asks the user on
 * the UI thread, and then either copies through DocumentCopier or hands the documents to the
 * source list's DocumentMover. After the transfer the move flags are reset and, when
 * isSelectAfterTransfer is true, the document list is dropped.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.CommonFields;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.common.privateapi.ClipboardReader;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.Utils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Acts as both the Transferable placed on the clipboard and its ClipboardOwner, so it learns when
 * another owner replaces it.
 */
public class DocumentListSelection implements ClipboardOwner, Transferable {
    /**
     * Flavor whose getTransferData result is this selection object itself, after the one-time
     * memory check has run.
     */
    public static final DataFlavor annotatedDocumentListFlavor = new DataFlavor(DocumentList.class, "AnnotatedDocumentList");

    /**
     * Source list of the documents; setMoving refuses to start a move while it is null, and it is
     * cleared once a transfer finishes.
     */
    private DocumentList sourceList;
    private boolean moving;
    /**
     * When true, performTransfer pastes aliases of the documents rather than copies, and this
     * takes precedence over moving in the progress title.
     */
    private boolean pasteAsAliases;
    /**
     * Swapped for an empty list if the user declines the memory warning, and set to null after a
     * transfer when isSelectAfterTransfer is true, so later calls see whichever of these applies.
     */
    private List<AnnotatedPluginDocument> documents;
    private final String sourceIdentifier;
    private final Component sourceComponent;
    /**
     * Fixed by the constructor; nothing else changes it.
     */
    private DataFlavor[] flavors;
    /**
     * Once true, setMoving ignores every further call, so the move flags on the documents can no
     * longer change.
     */
    private boolean transferComplete = false;
    private boolean selectAfterTransfer = true;
    /**
     * Ensures the memory prompt in getTransferData is shown at most once per selection, however
     * many times the flavor is requested.
     */
    private boolean copyWarningShown = false;

    /**
     * Region offered through the sequence and string flavors; null when the selection carries no
     * region.
     */
    private final ClipboardReader.SelectedRegionFromDocument selectedRegion;
    /**
     * Set only when the selection is a single sequence; the string and sequence flavors read their
     * data from it.
     */
    private final SequenceDocument sequenceDocument;

    /**
     * Constructor for this class.
     * @param documentList a list of documents to carry selected documents
     * @param sourceUniqueIdentifier some identifier for the source of these documents
     * @param sourceComponent the component that initiated the transfer
     */
    public DocumentListSelection(List<AnnotatedPluginDocument> documentList, String sourceUniqueIdentifier, Component sourceComponent) {
        // Delegates with no region, so the next constructor works out the single-sequence case
        // itself.
        this(documentList, sourceUniqueIdentifier, sourceComponent, null);
    }

    /**
     * Constructor for this class.
     * @param documentList a list of documents to carry selected documents
     * @param sourceUniqueIdentifier some identifier for the source of these documents
     * @param sourceComponent the component that initiated the transfer
     * @param selectedRegionFromDocument the selected region associated with the documents, or null
     */
    public DocumentListSelection(List<AnnotatedPluginDocument> documentList, String sourceUniqueIdentifier, Component sourceComponent, ClipboardReader.SelectedRegionFromDocument selectedRegionFromDocument) {
        // Passes a sequence document only when the list holds exactly one document and, after
        // following any alias, that document is a sequence; otherwise it passes null. For example,
        // one alias to a nucleotide sequence yields the target sequence, and two sequences yield
        // null.
        this(documentList, sourceUniqueIdentifier, sourceComponent, selectedRegionFromDocument, documentList.size() == 1 && DocumentType.isSequence(AliasDocument.followAlias(documentList.get(0))) ? (SequenceDocument) AliasDocument.followAlias(documentList.get(0)).getDocumentOrNull() : null);
    }

    /**
     * Constructor for this class.
     * @param documentList a list of documents to carry selected documents
     * @param sourceUniqueIdentifier some identifier for the source of these documents
     * @param sourceComponent the component that initiated the transfer
     * @param selectedRegionFromDocument the selected region associated with the documents, or null
     * @param sequenceDocumentIfSingleSequence the sequence if the selection is a single sequence, otherwise null
     */
    public DocumentListSelection(List<AnnotatedPluginDocument> documentList, String sourceUniqueIdentifier, Component sourceComponent,
                          ClipboardReader.SelectedRegionFromDocument selectedRegionFromDocument, SequenceDocument sequenceDocumentIfSingleSequence) {
        this.documents = documentList;
        this.sourceIdentifier = sourceUniqueIdentifier;
        this.sourceComponent = sourceComponent;

        // With no region given but a single sequence present, the region defaults to the whole
        // sequence: one interval on sequence index 0, from 0 to the sequence length, taken on the
        // alias-followed document.
        if (selectedRegionFromDocument == null && sequenceDocumentIfSingleSequence != null) {
            SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(0, SequenceUtilities.getSequenceType(sequenceDocumentIfSingleSequence), SequenceSelection.SequenceDocumentType.Sequence);
            SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[] { new SequenceSelection.SelectionInterval(sequenceIndex, 0, sequenceDocumentIfSingleSequence.getSequenceLength())});
            selectedRegionFromDocument = new ClipboardReader.SelectedRegionFromDocument(AliasDocument.followAlias(documentList.get(0)), selection);
        }
        this.selectedRegion = selectedRegionFromDocument;
        this.sequenceDocument = sequenceDocumentIfSingleSequence;

        // The three document flavors are always offered; the order they are added in is the order
        // getTransferDataFlavors reports.
        List<Object> flavorList = new ArrayList<Object>();
        flavorList.add(annotatedDocumentListFlavor);
        flavorList.add(GuiUtilities.DOCUMENT_LIST_FLAVOR);
        flavorList.add(DataFlavor.javaFileListFlavor);
        // Sequence and text flavors appear only when a region exists, which includes the region
        // defaulted above for a single sequence.
        if(selectedRegion != null) {
            flavorList.add(Utils.SEQUENCE_DOCUMENT_FLAVOR);
            flavorList.add(DataFlavor.stringFlavor);
        }
        if(sequenceDocument != null) {
            flavorList.add(ClipboardReader.SELECTED_REGION_FLAVOR);
        }
        flavors = flavorList.toArray(new DataFlavor[flavorList.size()]);
    }

    /**
     * Also sets the source document list, which is needed for moving documents.
     */
    public DocumentListSelection(DocumentList sourceDocumentList, List<AnnotatedPluginDocument> documentList, String sourceUniqueIdentifier, Component sourceComponent) {
        // The delegated constructor has already built the flavors; setting the source list here is
        // what makes a later setMoving(true) allowed.
        this(documentList, sourceUniqueIdentifier, sourceComponent, null);
        this.sourceList = sourceDocumentList;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    public Component getSourceComponent() {
        return sourceComponent;
    }

    /**
     * Goes through setMoving, so the same rules apply: no change once the transfer is complete,
     * and a move needs a source list.
     */
    public void setMoveAndAlias(boolean moving, boolean pasteAsAliases) {
        setMoving(moving);
        this.pasteAsAliases = pasteAsAliases;
    }

    public void setMoving(boolean moving) {
        // After a transfer completes, the flags set on the documents stay as they were left.
        if(transferComplete) {
            return;
        }
        if(moving && sourceList == null) {
            throw new IllegalArgumentException("cannot move documents with no source");
        }
        // An unchanged value returns early, so the documents are not updated again.
        if(this.moving == moving) {
            return;
        }
        this.moving = moving;
        // Requires every document to be an AnnotatedDocumentImplementation, since each one is cast
        // to it to mark it as being moved or not.
        for(AnnotatedDocumentImplementation document : ((List<AnnotatedDocumentImplementation>) (List) documents)) {
            document.setBeingMoved(moving);
        }
    }

    public String getSourceIdentifier() {
        return sourceIdentifier;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    /**
     * Compares with equals against the flavors fixed at construction.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for(DataFlavor f : flavors) {
            if(flavor.equals(f)) return true;
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // The first request for this flavor checks memory using the largest single document, not
        // the total of all of them.
        if(flavor.equals(annotatedDocumentListFlavor)) {
            if(!copyWarningShown) {
                copyWarningShown = true;
                long largestDocumentSizeInBytes = 0;
                for(AnnotatedPluginDocument doc : documents) {
                    largestDocumentSizeInBytes = Math.max(largestDocumentSizeInBytes, ((AnnotatedDocumentImplementation)doc).getSize());
                }
                // A true result means the user declined, and from then on every flavor works on an
                // empty list.
                boolean declined = Utils.promptAboutInsufficientMemory(largestDocumentSizeInBytes, "copy these documents");
                if(declined)  {
                    //declined: nothing gets copied
                    documents = new ArrayList<AnnotatedPluginDocument>();
                }
            }
            // Returns the selection itself, so the receiver can reach the source identifier, the
            // move flags and the transfer methods.
            return this;
        }
        else if(flavor.equals(GuiUtilities.DOCUMENT_LIST_FLAVOR)) {
            return documents;
        }
        else if (flavor.equals(Utils.SEQUENCE_DOCUMENT_FLAVOR)) {
            return sequenceDocument;
        }
        else if(flavor.equals(DataFlavor.stringFlavor)) {
            // Reads the preference, with a default of 10,000,000 when the setting is absent.
            int maximumSequenceLengthToCopyAsText = UserEditablePreferences.getIntSettingIfNotPresent("CopyToClipboard.maximumSequenceLengthToCopyAsText", 10000000/*10 million*/);
            // A sequence longer than the limit, such as 12,000,000 residues against the default,
            // gets an explanatory message as its text instead of the residues.
            if(sequenceDocument.getSequenceLength() > maximumSequenceLengthToCopyAsText) {
                return "Large sequences can lock up Geneious if they are copied to the clipboard as text. This sequence has length " + StringUtilities.commaFormat(sequenceDocument.getSequenceLength()) +
                        " which is larger than the threshold of " + StringUtilities.commaFormat(maximumSequenceLengthToCopyAsText) + " which you can configure from Preferences->General->Advanced->" +
                        "CopyToClipboard.maximumSequenceLengthToCopyAsText";
            }
            return sequenceDocument.getSequenceString();
        }
        else if(flavor.equals(ClipboardReader.SELECTED_REGION_FLAVOR)) {
            return selectedRegion;
        }
        else if(flavor.equals(DataFlavor.javaFileListFlavor)) {
            // Both drag-export preferences are read on every request: the Geneious format defaults
            // to false and per-document export defaults to true.
            final boolean geneiousFormat = getDragDropExportSetting("geneiousFormat", false);
            final DocumentFileExporter genbankFlatExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
            // Without the GenBank exporter and without the Geneious format, no files can be made,
            // so the drop gets an empty list.
            if(genbankFlatExporter == null && !geneiousFormat) {
                return Collections.emptyList();
            }
            // The limit is 1,000,000 bytes in total. A document with no size field makes
            // totalSizeInBytes return Long.MAX_VALUE, which also yields an empty list.
            long totalSize = totalSizeInBytes(documents);
            if(totalSize > 1000*1000) {
                return Collections.emptyList();
            }
            final boolean exportEachDocumentSeparately = getDragDropExportSetting("useBatchExport", true);
            if(exportEachDocumentSeparately) {
                long start = System.currentTimeMillis();
                final NullIgnoringList<File> files = new NullIgnoringList<File>();

                // Each document, with aliases followed, is exported to its own temporary file
                // while a dialog shows progress.
                for (AnnotatedPluginDocument doc : documents) {
                    if(AliasDocument.isAlias(doc)) {
                        doc = AliasDocument.followAlias(doc);
                    }
                    List<AnnotatedPluginDocument> docList = Collections.singletonList(doc);
                    if(geneiousFormat) {
                        files.add(exportDocumentsInBackground(docList));   
                    }
                    else if(DocumentSelectionSignature.matches(genbankFlatExporter.getSelectionSignatures(), docList)) {
                        // Alignments are skipped in the GenBank path, even when the exporter's
                        // signature accepts them.
                        boolean isAlignment = SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass());
                        if(!isAlignment) {
                            files.add(exportDocumentsInBackground(docList, genbankFlatExporter));
                        }
                    }
                }
                long time = System.currentTimeMillis() - start;
                ActivityLog.info("Export took " + time + " milliseconds");
                // Returns the files gathered for every document that could be exported; a document
                // that was skipped produces no file.
                return files;
            }
            else if(geneiousFormat) {
                // A single Geneious-format file holds the whole selection.
                return toFileList(exportDocumentsInBackground(documents));
            }
            else if(DocumentSelectionSignature.matches(genbankFlatExporter.getSelectionSignatures(), documents)) {
                // Check that we don't have any alignments
                for (AnnotatedPluginDocument doc : documents) {
                    // A single alignment in the selection cancels the whole GenBank export.
                    if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                        return Collections.emptyList();
                    }
                }
                // toFileList turns a failed export that returned null into an empty list.
                return toFileList(exportDocumentsInBackground(documents, genbankFlatExporter));
            }
            else {
                // Reached when the exporter's selection signature does not accept the whole
                // selection.
                return Collections.emptyList();
            }
        }
        // Any flavor not matched above fails, including flavors listed by isDataFlavorSupported
        // whose branch is missing here.
        throw new UnsupportedFlavorException(flavor);
    }

    /**
     * Converts an export result into a file list: null gives an empty list, and any other value a
     * one-element list.
     */
    private List<File> toFileList(File singleFileOrNull) {
        if(singleFileOrNull == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(singleFileOrNull);
    }

    /**
     * Prefixes the name with "DragDropExport.", so "useBatchExport" reads the setting
     * "DragDropExport.useBatchExport".
     */
    private boolean getDragDropExportSetting(String settingName, boolean defaultValue) {
        return UserEditablePreferences.getBooleanSettingIfNotPresent("DragDropExport." + settingName, defaultValue);
    }

    /**
     * Runs the Geneious-format export through runExportWithDialog.
     */
    private File exportDocumentsInBackground(final List<AnnotatedPluginDocument> docs) {
        return runExportWithDialog(new Supplier<File>() {
            @Override
            public File get() {
                return exportToGeneiousFile(docs);
            }
        });
    }

    private File exportDocumentsInBackground(final List<AnnotatedPluginDocument> docs, final DocumentFileExporter exporter) {
        return runExportWithDialog(new Supplier<File>() {
            @Override
            public File get() {
                return exportToFile(docs, exporter);
            }
        });
    }

    /**
     * Runs the export task through DelayDialog and casts the result back to a File; the lambda
     * ignores the progress listener it is handed.
     */
    private File runExportWithDialog(Supplier<File> task) {
        return (File) DelayDialog.executeTask(null, "Exporting…", progressListener -> task.get(), true);
    }

    /**
     * Names the temporary file after describeDocuments, with characters illegal in file names
     * replaced by "_", and adds the .geneious extension.
     */
    private File exportToGeneiousFile(List<AnnotatedPluginDocument> docs) {
        String tmpFileNameUnescaped = describeDocuments(docs, sourceIdentifier);
        String tmpFileName = FileUtilities.getLegalFileName(tmpFileNameUnescaped, "_");
        File result = null;
        try {
            result = FileUtilities.createTempFile(tmpFileName + ".geneious", false);

            // If the temp file was created but writing it fails, the IOException is logged and the
            // partly written file is still returned; if creating the file fails, the result stays
            // null.
            PluginUtilities.exportDocumentsInGeneiousFormat(result, true, docs.toArray(new AnnotatedPluginDocument[0]));
        }
        catch (IOException e) {
            logExportFailure("Geneious", docs, e);
        }
        return result;
    }

    /**
     * Exports with the given exporter into a temporary file named like the Geneious export but
     * using the exporter's default extension.
     */
    private File exportToFile(List<AnnotatedPluginDocument> docs, DocumentFileExporter exporter) {
        final AnnotatedPluginDocument[] documentsAsArray = docs.toArray(new AnnotatedPluginDocument[0]);
        // Options, when the exporter provides any, are restored from saved preferences so the drag
        // export uses the user's last settings.
        Options options = exporter.getOptions(documentsAsArray);
        if(options != null) {
            options.restorePreferences();
        }

        String tmpFileNameUnescaped = describeDocuments(docs, sourceIdentifier);
        String tmpFileName = FileUtilities.getLegalFileName(tmpFileNameUnescaped, "_");
        File result = null;
        // The export-in-progress flag is raised before the temp file is made and is cleared in
        // finally, so it is reset even when the export fails.
        ClipboardAccess.setExportInProgress(true);
        try {
            result = FileUtilities.createTempFile(tmpFileName + exporter.getDefaultExtension(), false);
            exporter.export(result, documentsAsArray, ProgressListener.EMPTY, options);
        } catch (IOException e) {
            logExportFailure("Genbank", docs, e);
        } finally {
            ClipboardAccess.setExportInProgress(false);
        }
        // As with the Geneious export, this may be a file whose export failed, or null if the file
        // could not be created.
        return result;
    }

    /**
     * Logs the format and the comma-joined document names, followed by the exception message on a
     * new line.
     */
    private void logExportFailure(String format, List<AnnotatedPluginDocument> docs, IOException e) {
        ActivityLog.error("Failed to export documents in " + format + " format: " + docs.stream().map(AnnotatedPluginDocument::getName).collect(Collectors.joining(", ")) + "\n" + e.getMessage());
    }

    /**
     * Sums the size field over the documents, following aliases, and returns Long.MAX_VALUE as
     * soon as one document has no size. For example, sizes of 400,000 and 700,000 give 1,100,000,
     * which is over the drag-export limit.
     */
    private static long totalSizeInBytes(List<AnnotatedPluginDocument> docs) {
        long total = 0;
        for (AnnotatedPluginDocument doc : docs) {
            if(AliasDocument.isAlias(doc)) {
                doc = AliasDocument.followAlias(doc);
            }
            Object val = doc.getFieldValue(CommonFields.DOCUMENT_SIZE);
            if(val == null) {
                return Long.MAX_VALUE;
            }
            // Assumes the size field holds a LongDisplayedAsBytes.
            total += ((LongDisplayedAsBytes)val).longValue();
        }
        return total;
    }

    /**
     * Describes a list of documents, used to name exported temporary files.
     * @param documents The documents
     * @param fullSourcePath The identifier of the source of the documents
     * @return The human-readable description of the document list
     */
    private static String describeDocuments(List<AnnotatedPluginDocument> documents, String fullSourcePath) {
        // One document is named after itself; more than one is described by a count and the last
        // part of the source path.
        if(documents.size() == 1) {
            return documents.get(0).getName();
        }

        int lastSlash = fullSourcePath.lastIndexOf('/');
        // For "Local/Projects/Run 7" the last part is "Run 7". A path with no slash, or one ending
        // in a slash, gives "folder".
        String shortSourcePath = (lastSlash >= 0 && lastSlash < fullSourcePath.length() - 1) ? fullSourcePath.substring(lastSlash + 1) : "folder";

        // Three documents from "Local/Projects/Run 7" give "3 documents from Run 7".
        return String.format("%d documents from %s", documents.size(), shortSourcePath);
    }

    public String toString() {
        return "DocumentListFlavour: "+documents.size();
    }

    /**
     * When another owner replaces the clipboard contents, the pending move and alias modes are
     * turned off first.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        setMoveAndAlias(false, false);
        // Only a selection whose first document is in the local repository passes its URNs on to
        // DocumentTransferHandler; this reads the first element, so the list must not be empty.
        if(!isFirstInLocalRepository()) {
            return;
        }
        DocumentTransferHandler.documentLostOwnershipOfClipbaord(getUrns());
    }

    /**
     * Transfers to toDatabase, doing nothing extra when done.
     * @param toDatabase the database to transfer to.
     * @param policy how documents with duplicate names are handled.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void transferTo(final WritableDatabaseService toDatabase, final DocumentImporter.DuplicateNamePolicy policy) {
        // The listener does nothing, so the transfer runs in the background and nothing is told
        // when it ends.
        transferToAsync(toDatabase, policy, new SimpleListener() {
            // Do nothing
            public void objectChanged() {
            }            
        });
    }

    /**
     * Transfers the documents in this selection to toDatabase.
     * This method returns immediately.  alsoWhenDone will be invoked on a new thread regardless of the outcome.
     * @param toDatabase the database to transfer to.
     * @param policy how documents with duplicate names are handled.
     * @param alsoWhenDone some code to execute when done.
     */
    public void transferToAsync(final WritableDatabaseService toDatabase, final DocumentImporter.DuplicateNamePolicy policy, final SimpleListener alsoWhenDone) {
        // Runs on a new named thread, so the caller returns at once while performTransfer may
        // block on dialogs and database calls.
        new Thread("Transfer documents to " + toDatabase.getName()) {
            public void run() {
                try {
                    performTransfer(toDatabase, policy);
                }
                finally {
                    // The callback runs in finally, so it also runs if performTransfer throws; in
                    // that case the cleanup below does not run.
                    alsoWhenDone.objectChanged();
                }

                //All done.  Clear up after ourselves.
                setMoveAndAlias(false, false);
                // Set only after setMoveAndAlias above, because setMoving returns early once this
                // flag is true and would leave the documents marked as being moved.
                transferComplete = true;
                sourceList = null;
                // The document list is dropped only when isSelectAfterTransfer is true; otherwise
                // it stays for later calls such as getUrns.
                if(isSelectAfterTransfer()) {
                    //release the reference to the documents
                    documents = null;
                }
            }
        }.start();
    }

    /**
     * Runs on the transfer thread. It chooses between copying through DocumentCopier and moving
     * through the source's DocumentMover, and each path resolves name clashes with the destination
     * first.
     */
    private void performTransfer(final WritableDatabaseService toDatabase, final DocumentImporter.DuplicateNamePolicy policy) {
        // Alias paste takes precedence over moving for the title; with neither set, the title is
        // "Copying documents".
        String title = pasteAsAliases ? "Pasting aliases" : moving ? "Moving documents" : "Copying documents";
        
        final ProgressFrame progressFrame = new ProgressFrame(title, title);
        progressFrame.setCancelButtonLabel("Stop");

        DocumentMover mover = null;        
        // A mover is available only when the source list implements DocumentMover; otherwise a
        // move falls back to copying and then removing from the source.
        if(sourceList instanceof DocumentMover) {
            mover = (DocumentMover)sourceList;
        }

        // Maps each name in the destination to every document with that name there, so a duplicate
        // name keeps all of its documents.
        final Multimap<String, AnnotatedPluginDocument> documentsByName = ArrayListMultimap.create();
        // With the noAction policy the destination is never browsed, so no document counts as a
        // duplicate.
        if(policy != DocumentImporter.DuplicateNamePolicy.noAction) {
            try {
                // Browses the whole destination; pressing Stop in the progress frame cancels the
                // retrieval.
                toDatabase.retrieve(Query.Factory.createBrowseQuery(), new RetrieveCallback() {
                    protected boolean _isCanceled() {
                        return progressFrame.isCanceled();
                    }

                    // A browse of the destination is expected to return only annotated documents,
                    // so a bare PluginDocument is rejected.
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                        throw new UnsupportedOperationException("Can't add a PluginDocument");
                    }

                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        documentsByName.put(document.getName(), document);
                    }
                }, new URN[0]);
            }
            catch (DatabaseServiceException e) {
                // Cancelling the retrieval ends the transfer quietly; other errors are shown
                // unless the database is shutting down, and the transfer then goes on with
                // whatever names were collected.
                if (e instanceof DocumentRetrievalCanceledException) {
                    return;
                }
                if(!toDatabase.hasShutdownOrStartedShuttingDown()) {
                    ErrorUtilities.displayExceptionMessage("Failed to load contents of destination folder", e);
                }
            }
        }
        Set<String> allNames = new HashSet<String>();
        for (AnnotatedPluginDocument doc : documents) {
            allNames.add(doc.getName());   
        }

        // length is fixed here, and both loops below index documents by it.
        final int length = documents.size();
        // Shared by every prompt in the loop. A decision whose repeat flag is set applies to all
        // later duplicates without asking again.
        final AtomicReference<ReplacePolicy> decision = new AtomicReference<ReplacePolicy>(null);
        // Copies unless it is a move with a mover that supports this destination; a move without
        // one is done as a copy followed by removal from the source.
        if(!moving || mover == null || !mover.supportsMovingTo(toDatabase)) {
            // Documents to remove from the source list if this is a move and the copy succeeds.
            final Set<AnnotatedPluginDocument> copied = new HashSet<AnnotatedPluginDocument>();
            // Maps each incoming document to the destination document it will replace.
            Map<AnnotatedPluginDocument, AnnotatedPluginDocument> replaceMap = new HashMap<AnnotatedPluginDocument, AnnotatedPluginDocument>();
            // Documents the user chose not to bring in.
            final Set<AnnotatedPluginDocument> toRemove = new HashSet<AnnotatedPluginDocument>();
            // Names whose existing entries are dropped from the name set passed to the copier.
            Set<String> namesToFix = new HashSet<String>();
            boolean copySucceeded = false;

            try {
                for(int i = 0; i < length; i++) {
                    final AnnotatedPluginDocument document = documents.get(i);

                    // Aliases, and every document when pasting aliases, skip duplicate handling
                    // and are never added to copied, so a move leaves them in the source.
                    if(AliasDocument.isAlias(document) || pasteAsAliases) {
                        continue;
                    }

                    AnnotatedPluginDocument existingDocument = null;
                    // A clash is acted on only when exactly one destination document has the name;
                    // if several do, the name is only marked to be fixed.
                    if(documentsByName.containsKey(document.getName())) {
                        Collection<AnnotatedPluginDocument> docWithSameNameList = documentsByName.get(document.getName());
                        if(docWithSameNameList.size() == 1) {
                            existingDocument = docWithSameNameList.iterator().next();
                        }
                        else if(docWithSameNameList.size() > 1) {
                            namesToFix.add(document.getName());
                        }
                    }

                    // Only the promptAndReplace policy asks the user; in every other case the
                    // document is simply copied.
                    if(policy == DocumentImporter.DuplicateNamePolicy.promptAndReplace && existingDocument != null) {
                        final AnnotatedPluginDocument finalExistingDocument = existingDocument;

                        // Asks again unless the last answer was marked to apply to all.
                        if (decision.get() == null || !decision.get().isRepeat()) {
                            // The dialog runs on the UI thread while this transfer thread waits
                            // for the answer.
                            ThreadUtilities.invokeNowOrWait(new Runnable() {
                                public void run() {
                                    decision.set(promptForReplace(document, DocumentListSelection.this.documents.size() > 1));
                                }
                            });
                            // Cancel stops the whole transfer before anything has been copied or
                            // removed.
                            if(decision.get() == ReplacePolicy.CANCEL) {
                                progressFrame.setComplete();
                                return;
                            }
                        }

                        // Replace records the document it displaces and adds the incoming document
                        // under the name, so later documents with that name see more than one
                        // entry and are no longer prompted.
                        if(decision.get() == ReplacePolicy.REPLACE) {
                            replaceMap.put(document, finalExistingDocument);
                            copied.add(document);
                            documentsByName.put(document.getName(), document);
                        }
                        else if(decision.get() == ReplacePolicy.KEEP_SAME_NAME) {
                            // Keep Both marks the name to be fixed and adds the incoming document
                            // under it.
                            namesToFix.add(finalExistingDocument.getName());
                            documentsByName.put(document.getName(), document);
                        }
                        else {
                            // Any other decision leaves the document out of the paste.
                            toRemove.add(document);
                        }
                    }
                    else {
                        // Documents with no clash, or with a policy that does not prompt, are
                        // copied, and removed from the source after a successful move.
                        copied.add(document);
                    }
                }

                // Preparation and copying share the progress frame with weights 1 and 9, so
                // preparing fills the first tenth of the bar.
                List<AnnotatedPluginDocument> documentsToCopy = new ArrayList<AnnotatedPluginDocument>();
                CompositeProgressListener copyProgressListener = new CompositeProgressListener(progressFrame, new double[]{1, 9});
                // Preparation is split into one equal step per document.
                CompositeProgressListener removeProgressListener = new CompositeProgressListener(copyProgressListener, length);
                String copyAction = pasteAsAliases ? "alias" : "copy";
                copyProgressListener.beginSubtask("Preparing to " + copyAction);
                // Builds the copy list in the original order: it removes displaced documents from
                // the destination and cleans up names as it goes, checking for Stop on each step.
                for(int i = 0; i < length; i++) {
                    removeProgressListener.beginSubtask("Preparing to " + copyAction + " document " + (i + 1) + " of " + length);
                    if(removeProgressListener.isCanceled()) {
                        return;
                    }
                    AnnotatedPluginDocument document = documents.get(i);
                    // With alias paste, an alias is created here in place of the document, and
                    // this new object is what the later checks and the copy list use.
                    document = pasteAsAliases ? AliasDocument.createAlias(document) : document;
                    if(toRemove.contains(document)) {
                        continue;
                    }
                    // The displaced document's name is removed from the name map and the document
                    // itself is deleted from the destination before the copy.
                    if(replaceMap.containsKey(document)) {
                        AnnotatedPluginDocument nameToRemove = replaceMap.get(document);
                        documentsByName.removeAll(nameToRemove.getName());
                        toDatabase.removeDocument(nameToRemove, removeProgressListener);
                        if(removeProgressListener.isCanceled()) {
                            return;
                        }
                    }
                    else if(namesToFix.contains(document.getName())) {
                        // Removing the key through the key set drops every entry for that name.
                        for (Iterator<String> iterator = documentsByName.keySet().iterator(); iterator.hasNext(); ) {
                            String name = iterator.next();
                            if(name.equals(document.getName())) {
                                iterator.remove();
                            }
                        }
                    }
                    documentsToCopy.add(document);
                }
                // An empty subtask label moves progress on to the copy stage.
                copyProgressListener.beginSubtask("");

                DocumentCopier.CopyOptions options = new DocumentCopier.CopyOptions();
                options.withProgressListener(copyProgressListener);
                // Passes the names still recorded for the destination.
                options.withDocumentNames(documentsByName.keySet());

                List<AnnotatedPluginDocument> newDocuments = DocumentCopier.copyDocuments(documentsToCopy, toDatabase, options);

                // Selects the new documents only when isSelectAfterTransfer is false.
                if(!isSelectAfterTransfer()) {
                    selectDocuments(newDocuments);
                }
                // Reached only if the copy did not throw; removal from the source after a move
                // depends on it.
                copySucceeded = true;
            }
            catch (DatabaseServiceException e) {
                // An error caused by pressing Stop ends the transfer without a message.
                if(progressFrame.isCanceled()) {
                    return;
                }
                ErrorUtilities.displayExceptionMessage("Failed to import documents", e);
            }

            progressFrame.setComplete();

            // After a successful copy-based move, only the documents in copied are removed from
            // the source, so skipped and aliased documents stay.
            if(moving && copySucceeded) {
                sourceList.removeAll(copied);
            }
        }
        else {
            // Move path: afterReplace holds documents left where they are, and documentsToReplace
            // holds destination documents to delete first.
            List<AnnotatedPluginDocument> afterReplace = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> documentsToReplace = new ArrayList<AnnotatedPluginDocument>();

            for(int i = 0; i < length; i++) {
                final AnnotatedPluginDocument document = documents.get(i);

                AnnotatedPluginDocument existingDocument = null;
                // Clash detection works as in the copy path, except that a name held by more than
                // one destination document never triggers a prompt here.
                if(documentsByName.containsKey(document.getName())) {
                    Collection<AnnotatedPluginDocument> docWithSameNameList = documentsByName.get(document.getName());
                    if(docWithSameNameList.size() == 1) {
                        existingDocument = docWithSameNameList.iterator().next();
                    }

                    // A document already in the destination under its own name is not a clash with
                    // itself.
                    if(existingDocument == document) {
                        existingDocument = null;
                    }
                }

                if(policy == DocumentImporter.DuplicateNamePolicy.promptAndReplace && existingDocument != null) {
                    final AnnotatedPluginDocument finalExistingDocument = existingDocument;

                    if (decision.get() == null || !decision.get().isRepeat()) {
                        ThreadUtilities.invokeNowOrWait(new Runnable() {
                            public void run() {
                                decision.set(promptForReplace(document, DocumentListSelection.this.documents.size() > 1));
                            }
                        });
                        if(decision.get() == ReplacePolicy.CANCEL) {
                            progressFrame.setComplete();
                            return;
                        }
                    }

                    // Replace queues the existing document for deletion before the move and adds
                    // the incoming one under the name.
                    if(decision.get() == ReplacePolicy.REPLACE) {
                        documentsToReplace.add(finalExistingDocument);
                        documentsByName.put(document.getName(), document);
                    }
                    else if(decision.get() == ReplacePolicy.KEEP_SAME_NAME) {
                        // Keep Both moves the document in beside the existing one.
                        documentsByName.put(document.getName(), document);
                    }
                    else {
                        // Any other decision keeps the document out of the move.
                        afterReplace.add(document);
                    }
                }
            }

            // Deletion errors are shown one by one and the loop continues; Stop is checked after
            // each deletion.
            for (AnnotatedPluginDocument doc : documentsToReplace) {
                try {
                    toDatabase.removeDocument(doc, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to replace document", e);
                }
                if(progressFrame.isCanceled()) {
                    return;
                }
            }

            // Moves every document except those left out above, keeping their order.
            List<AnnotatedPluginDocument> documentsToMove = new ArrayList<AnnotatedPluginDocument>();
            documentsToMove.addAll(documents);
            documentsToMove.removeAll(afterReplace);

            try {
                // The mover reports progress on the progress frame; a failure is shown, and the
                // selection and completion steps below still run unless Stop was pressed.
                mover.moveDocuments(documentsToMove, toDatabase, progressFrame);
            } catch (DatabaseServiceException e) {
                ErrorUtilities.displayExceptionMessage("Failed to update Local Documents", e);
            }

            // After Stop, the progress frame is not set to complete.
            if(progressFrame.isCanceled()) {
                return;
            }

            // Selects the moved documents only when isSelectAfterTransfer is false.
            if(!isSelectAfterTransfer()) {
                selectDocuments(documentsToMove);
            }

            progressFrame.setComplete();
        }
    }

    /**
     * Collects the documents' URNs and selects them all in one call.
     */
    private static void selectDocuments(final List<? extends AnnotatedPluginDocument> documents) {
        List<URN> newDocumentURNs = new ArrayList<URN>();
        for(AnnotatedPluginDocument document : documents) {
            newDocumentURNs.add(document.getURN());
        }
        DocumentUtilities.selectDocuments(newDocumentURNs);
    }

    /**
     * Every document must come from a writable database, and when either database is not local
     * both must share the same root ID. An empty selection returns true.
     */
    public boolean canTransferTo(WritableDatabaseService destinationDatabase) {
        for(AnnotatedPluginDocument document : documents) {
            final DatabaseService sourceServiceOrNull = document.getDatabase();
            // A null source database fails this instanceof check, so such a document also blocks
            // the transfer.
            if(!(sourceServiceOrNull instanceof WritableDatabaseService)) {
                return false;
            }
            final WritableDatabaseService sourceDatabase = (WritableDatabaseService) sourceServiceOrNull;
            if(!sourceDatabase.isLocal() || !destinationDatabase.isLocal()) {
                if(!sourceDatabase.getDatabaseRoot().getUniqueID().equals(destinationDatabase.getDatabaseRoot().getUniqueID())) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setSelectAfterTransfer(boolean selectAfterTransfer) {
        this.selectAfterTransfer = selectAfterTransfer;
    }

    public boolean isSelectAfterTransfer() {
        return selectAfterTransfer;
    }

    /**
     * Returns the documents' URNs as strings, in list order.
     */
    public String[] getUrns() {
        String[] result = new String[documents.size()];
        for(int i = 0; i < documents.size(); i++) {
            result[i] = documents.get(i).getURN().toString();
        }
        return result;
    }

    /**
     * Reads only the first document, and fails on an empty list.
     */
    public boolean isFirstInLocalRepository() {
        return documents.get(0).isInLocalRepository();
    }

    /**
     * @return true if this selection holds no documents
     */
    public boolean isEmpty() {
        // Counts only the entries in the list; it does not check whether any document is readable.
        return documents.size() == 0;
    }

    /**
     * Shows the duplicate-name dialog for one document; the "apply to all" variant is offered only
     * when the selection holds more than one document.
     */
    private static ReplacePolicy promptForReplace(AnnotatedPluginDocument doc, boolean multipleDocs) {
        Dialogs.DialogAction keepBoth = new Dialogs.DialogAction("Keep Both") {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        Dialogs.DialogAction replace = new Dialogs.DialogAction("Replace") {
            public boolean performed(GDialog dialog) {
                return true;
            }

        };
        // The dialog offers three buttons, in this order: Keep Both, Replace and the standard
        // Cancel.
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{keepBoth, replace, Dialogs.CANCEL}, "Duplicates found",
                null, Dialogs.DialogIcon.WARNING);

        String message = String.format("<html>A document named <b>%1$s</b> already exists in this folder.<br><br>Do you want to replace it?</html>", doc.getName());
        Object action;
        boolean applyToAll = false;
        // With a single document the plain dialog is used, and applyToAll stays false.
        if (multipleDocs) {
            Dialogs.Result result = Dialogs.showApplyToAllDialog(options, message);
            action = result.button;
            applyToAll = result.applyToAll;
        } else {
            action = Dialogs.showDialog(options, message, null);
        }

        // Each button maps to a policy constant, and the apply-to-all choice is stored on that
        // constant before it is returned.
        if (action.equals(keepBoth)) {
            ReplacePolicy choice = ReplacePolicy.KEEP_SAME_NAME;
            choice.setRepeat(applyToAll);
            return choice;
        } else if (action.equals(replace)) {
            ReplacePolicy choice = ReplacePolicy.REPLACE;
            choice.setRepeat(applyToAll);
            return choice;
        } else if (action.equals(Dialogs.CANCEL)) {
            ReplacePolicy choice = ReplacePolicy.CANCEL;
            choice.setRepeat(applyToAll);
            return choice;
        } else {
            // Any result other than the three buttons is treated as an illegal state.
            throw new IllegalStateException("Dialogs returned funny result: " + action);
        }
    }


    /**
     * Decision returned by the replace dialog; the repeat flag decides whether later duplicates
     * are asked about again.
     */
    private enum ReplacePolicy {
        REPLACE(false), KEEP_SAME_NAME(false), MAKE_NAME_UNIQUE(false), CANCEL(false);

        /**
         * Stored on the enum constant itself, so every holder of that constant sees the value from
         * the last setRepeat call.
         */
        private boolean repeat;

        ReplacePolicy(boolean defaultRepeat) {
            this.repeat = defaultRepeat;
        }

        boolean isRepeat() {
            return repeat;
        }

        /**
         * Called by promptForReplace each time a decision is returned.
         */
        void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }
    }
}
