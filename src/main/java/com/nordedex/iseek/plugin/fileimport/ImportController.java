/*
 * Keeps the registered document file importers, each with a file-chooser filter at the same list
 * position, plus the database folder importers, and decides which importer reads each file the
 * user picked. importAll sorts the picked files by base name and drops those the extension matcher
 * rejects. It offers the whole list, then each same-base-name group, to multi-file importers.
 * Files nobody claims go through importFiles, which calls chooseImporter per file, and then
 * through groupByImporter. chooseImporter narrows candidates by extension, then by sniffing the
 * file's first characters, and prompts the user when several remain. Importer indexes in an
 * ImportDecision are positions in the registration list, so that list must not change between
 * choosing and grouping.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.sorting.text.NameComparator;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

class ImportController {
    /**
     * Preferences key holding the type description last picked in the prompt, so the next prompt
     * preselects it.
     */
    private static final String DEFAULT_TYPE_KEY = "defaultTypeForUnrecognized";

    /**
     * Parallel to fileFilters: the filter at position i belongs to the importer at position i.
     * Both lists change only under this list's lock.
     */
    private final List<DocumentFileImporter> documentImporters = new ArrayList<DocumentFileImporter>();
    private final List<DatabaseFolderImporter> databaseImporters = new ArrayList<DatabaseFolderImporter>();
    /**
     * Marks "no importer chosen"; it also equals List.indexOf's not-found result, which the remove
     * methods rely on.
     */
    static final int NO_INDEX = -1;
    /**
     * U+FEFF, the Unicode byte order mark, stripped from sniffed text before detection.
     */
    private static final int BYTE_ORDER_MARK = 65279;

    private final List<FileUtils.LoadFileNameFilter> fileFilters = new ArrayList<FileUtils.LoadFileNameFilter>();
    /**
     * Description of the importer whose id is "flatfile", or null until one registers.
     * compareTypeNames sorts it ahead of every other type; if several register, the last one wins.
     */
    private String flatFileDescription;
    /**
     * Position in fileFilters preselected in the file prompt; NO_INDEX leaves the choice to
     * FileUtils.
     */
    private int filterIndex = NO_INDEX;
    /**
     * Created on the first importer registration and reused afterwards.
     */
    private FileImportActions fileChooser = null;

    /**
     * Rejects importers with null extensions or description before touching any list. The importer
     * and its filter are appended under one lock so their positions stay aligned.
     */
    void addDocumentFileImporter(final DocumentFileImporter importer) {
        if(importer.getPermissibleExtensions() == null) {
            throw new NullPointerException("DocumentFileImporter.getPermissibleExtensions() cannot return null");
        }
        if(importer.getFileTypeDescription() == null) {
            throw new NullPointerException("DocumentFileImporter.getFileTypeDescription() cannot return null");
        }
        if(importer.getUniqueId().equals("flatfile")) {
            flatFileDescription = importer.getFileTypeDescription();
        }
        // The filter's description comes from FileUtils.verboseFileTypeDescription, built from the
        // importer's description and its extensions.
        FileUtils.LoadFileNameFilter c = FileUtils.getSimpleLoadFileFilter(false, FileUtils.verboseFileTypeDescription(importer.getFileTypeDescription(), importer.getPermissibleExtensions()), importer.getPermissibleExtensions());
        synchronized (documentImporters) {
            documentImporters.add(importer);
            fileFilters.add(c);
        }
        if(fileChooser == null) {
            fileChooser = new FileImportActions() {
                @Override
                protected FileUtils.UserSelectedFiles selectFiles(boolean canSelectMultiple) {
                    // getFileFilters() is read each time the prompt opens, so importers registered
                    // after this object was created still appear.
                    return FileUtils.promptForLoadFile(getFileFilters(), filterIndex,
                            canSelectMultiple, true, FileUtils.FileSelectionType.FILES_ONLY,
                            "Choose Files to Import", "Import");
                }

                @Override
                protected FileUtils.UserSelectedFiles selectDirectory(boolean canSelectMultiple) {
                    // This chooser offers no directory selection and returns null for it.
                    return null;
                }
            };
        }
    }

    void addDatabaseFolderImporter(DatabaseFolderImporter importer) {
        synchronized(databaseImporters) {
            databaseImporters.add(importer);
        }
    }

    /**
     * Not checked against the number of filters here.
     */
    void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    /**
     * Returns null for fewer than two files without asking any importer. Otherwise importers are
     * asked in registration order, and the first to name a primary file gets the whole list.
     */
    private ImportInfoLogger findMultiFileImporter(List<File> fileList) {
        if(fileList.size() < 2) {
            return null;
        }
        for (DocumentFileImporter importer : getDocumentFileImporters()) {
            File primaryFile = importer.getPrimaryFileForMultipleFileImporter(fileList);
            if (primaryFile != null) {
                return new ImportInfoLogger(importer, fileList, primaryFile);
            }
        }
        return null;
    }
    
    /**
     * Returns the registration positions of importers whose extensions accept the file's name.
     * Each extension is also tried with every compression suffix appended, so a compressed file
     * matches its inner type.
     */
    private List<Integer> findMatchingImporterIndices(File firstFile) {
        List<Integer> indexesOfRelevantImporters = new ArrayList<Integer>();
        final List<DocumentFileImporter> allDocumentImporters = getDocumentFileImporters();
        for (DocumentFileImporter importer : allDocumentImporters) {
            String[] permissibleExtensions = importer.getPermissibleExtensions();
            // Importers with no extension, or only an empty one, are skipped here. They can still
            // be picked later by content detection.
            if(permissibleExtensions.length == 0 || (permissibleExtensions.length == 1 && permissibleExtensions[0].length() == 0)) {
                continue;
            }
            List<String> extensionsWithCompression = new ArrayList<String>();
            for(String extension : permissibleExtensions) {
                extensionsWithCompression.add(extension);
                for (CompressionUtilities.CompressionMethod method : CompressionUtilities.CompressionMethod.values()) {
                    for (String compressionExtension : method.getPossibleExtensions()) {
                        extensionsWithCompression.add(extension + compressionExtension);
                    }
                }
            }
            // Only the name is tested here; the file's contents are never read.
            if (((FilenameFilter) FileUtils.getSimpleLoadFileFilter(false, "", extensionsWithCompression.toArray(new String[extensionsWithCompression.size()]))).accept(firstFile.getParentFile(), firstFile.getName())) {
                indexesOfRelevantImporters.add(allDocumentImporters.indexOf(importer));
            }
        }
        return indexesOfRelevantImporters;
    }

    /**
     * Used when nothing matched, so the user is offered every registered importer.
     */
    private static List<Integer> allImporterIndices(int count) {
        List<Integer> indices = new ArrayList<Integer>();
        for(int i = 0; i < count; i++) {
            indices.add(i);
        }
        return indices;
    }

    /**
     * Narrows candidates with each importer's tentativeAutoDetect on the sniffed text. Null or
     * blank text returns the input unchanged. ACCEPT_FILE answers win. If there are none, the
     * MAYBE answers are returned instead, and the text importer is appended when more than one
     * said MAYBE. Example: no candidates, importers 0 and 2 say MAYBE, and the text importer sits
     * at 5, giving [0, 2, 5]. Other statuses drop the importer.
     */
    private static List<Integer> filterImportersByDetection(File file, List<Integer> relevantImportersIndices, String firstChars, List<DocumentFileImporter> allImporters) {
        if (firstChars == null || firstChars.trim().length() <= 0) {
            return relevantImportersIndices;
        }

        List<Integer> maybeImporters = new ArrayList<Integer>();
        // -1 when no importer with the text importer's id is registered; the append below is then
        // skipped.
        int textIndex = indexOfTextImporter(allImporters);

        List<DocumentFileImporter> importersToCall = allImporters;
        
        // With prior candidates only those are asked; with none, every registered importer is
        // asked.
        if(relevantImportersIndices.size() > 0) {
            importersToCall = new ArrayList<DocumentFileImporter>();
            for (Integer index : relevantImportersIndices) {
                importersToCall.add(allImporters.get(index));
            }
            // The caller's list is cleared and reused for the ACCEPT_FILE results, so callers that
            // still need the originals must pass a copy.
            relevantImportersIndices.clear();
        }

        for (DocumentFileImporter importer : importersToCall) {
            int index = allImporters.indexOf(importer);
            DocumentFileImporter.AutoDetectStatus autoDetectStatus = importer.tentativeAutoDetect(file, firstChars);
            // A null status breaks the importer contract and is reported with that importer's id.
            if (autoDetectStatus == null) {
                throw new NullPointerException("DocumentFileImporter.tentativeAutoDetect() returned null: " + importer.getUniqueId());
            }
            switch (autoDetectStatus) {
                case MAYBE:
                    maybeImporters.add(index);
                    break;
                case ACCEPT_FILE:
                    // Keeps each index only once.
                    if (relevantImportersIndices.indexOf(index) < 0) {
                        relevantImportersIndices.add(index);
                    }
            }
        }
        // If every candidate answered something other than ACCEPT_FILE or MAYBE, this returns an
        // empty list.
        if (relevantImportersIndices.size() == 0) {
            if(maybeImporters.size() > 1 && textIndex >= 0) {
                maybeImporters.add(textIndex);
            }
            relevantImportersIndices = maybeImporters;
        }
        return relevantImportersIndices;
    }

    /**
     * Returns the first position whose id matches, or -1.
     */
    private static int indexOfTextImporter(List<DocumentFileImporter> importers) {
        int result = -1;
        for(int i = 0; i < importers.size(); i++) {
            if(importers.get(i).getUniqueId().equals("com.nordedex.plugins.textImporter.TextDocumentImporter")) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Removes the importer and its filter at the same position, keeping the lists aligned.
     * Positions after it shift down by one.
     */
    void removeDocumentFileImporter(DocumentFileImporter importer) {
        synchronized (documentImporters) {
            int index = documentImporters.indexOf(importer);
            if(index != NO_INDEX) {
                documentImporters.remove(index);
                fileFilters.remove(index);
                return;
            }
        }
        // Reached only when the importer was never registered; nothing is changed.
        ActivityLog.warning("trying to remove file importer action that hasn't been added");
    }

    void removeDatabaseFolderImporter(DatabaseFolderImporter importer) {
        synchronized (databaseImporters) {
            int index = databaseImporters.indexOf(importer);
            if(index != NO_INDEX) {
                databaseImporters.remove(index);
                return;
            }
        }
        ActivityLog.warning("trying to remove database importer action that hasn't been added");
    }

    /**
     * Each getter returns a copy taken under the lock, so callers can iterate without holding it.
     * Positions match the registration list as it was at copy time.
     */
    List<DocumentFileImporter> getDocumentFileImporters() {
        synchronized (documentImporters) {
            return new ArrayList<DocumentFileImporter>(documentImporters);
        }
    }
    List<DatabaseFolderImporter> getDatabaseFolderImporters() {
        synchronized (databaseImporters) {
            return new ArrayList<DatabaseFolderImporter>(databaseImporters);
        }
    }
    /**
     * Guarded by documentImporters' lock because fileFilters changes only together with that list.
     */
    List<FileUtils.LoadFileNameFilter> getFileFilters() {
        synchronized (documentImporters) {
            return new ArrayList<FileUtils.LoadFileNameFilter>(fileFilters);
        }
    }

    /**
     * Returns an ImportDecision of an action and an importer index: 1 imports, 2 means use for
     * all, 3 skips, 4 cancels everything. A single extension match is taken as is. Otherwise the
     * decision comes from content detection, which can be repeated on a decompressed copy. If
     * candidates remain tied, a headless run takes the first sorted candidate, an earlier "Use For
     * All" decision is reused, or the user is prompted.
     */
    ImportDecision chooseImporter(final File firstFile, final boolean canSelectMultiple, boolean autoChoose, final Window owner, ImportDecision secondStageDecision) throws DocumentImportException {
        List<Integer> relevantImportersIndices = findMatchingImporterIndices(firstFile);
        final List<DocumentFileImporter> allImporters = getDocumentFileImporters();

        try {
            // Number of leading characters passed to tentativeAutoDetect.
            int autoDetectCharLimit = 512;
            // For a compressed file the sniffed text comes from the decompressed stream, so
            // detectors see the real content.
            CompressionUtilities.CompressedFileWrapper compressedFileWrapper = CompressionUtilities.getCompressedFile(firstFile);
            String firstChars;
            if(compressedFileWrapper != null) {
                firstChars = compressedFileWrapper.getFirstUncompressedCharacters(autoDetectCharLimit);
            } else {
                firstChars = FileUtilities.getTextFromFile(firstFile, autoDetectCharLimit);
            }

            // An empty file is rejected even when its extension matched exactly one importer.
            if(firstChars.isEmpty()) {
                String message = "The file " + firstFile.getName() + " could not be imported because it is empty.";
                // Non-interactive runs fail the import; interactive runs show a notice and skip
                // only this file.
                if(ClipboardAccess.isNonInteractive()) {
                    throw new DocumentImportException(message);
                } else {
                    Dialogs.showMessageDialog(message, "Message", owner, Dialogs.DialogIcon.INFORMATION);
                    return new ImportDecision(3, NO_INDEX);
                }
            }
            // Safe because the text is known to be non-empty.
            firstChars = firstChars.codePointAt(0) == BYTE_ORDER_MARK ? firstChars.substring(1) : firstChars; // strip BOM if any
            
            // Exactly one extension match skips content detection entirely.
            if(relevantImportersIndices.size() != 1) {
                // Copied first because filterImportersByDetection clears the list it is given.
                List<Integer> allRelevantImportersIndices = new ArrayList<Integer>(relevantImportersIndices);
                
                relevantImportersIndices = filterImportersByDetection(firstFile, relevantImportersIndices, firstChars, allImporters);
                
                // Only a still-ambiguous compressed file gets a second detection pass.
                if (relevantImportersIndices.size() != 1 && compressedFileWrapper != null) {
                
                    boolean cannotUseCompressedVersions = false;
                    // Flagged if any extension-matched importer cannot read this compression
                    // method.
                    for(Integer index : allRelevantImportersIndices) {
                        if (!allImporters.get(index).supportsCompression(compressedFileWrapper.getMethod())) {
                            cannotUseCompressedVersions = true;
                        }
                    }
    
                    if(allRelevantImportersIndices.isEmpty() || cannotUseCompressedVersions) {
                        // Detect again from the uncompressed contents when the extension matched no importer
                        // or a matching importer can't read this compression
                        File uncompressed = DocumentAggregatingImportCallback.writeToTempFile("test", compressedFileWrapper.getUncompressedInputStream(ProgressListener.EMPTY));
                        relevantImportersIndices = filterImportersByDetection(uncompressed, allRelevantImportersIndices, firstChars, allImporters);
                    }
                }
            }

        }
        catch (FileNotFoundException ignore) {}
        catch (IOException ignore) {}

        // If reading threw FileNotFoundException or IOException above, the indexes left by the
        // last completed step are used.
        int importerIndex;
        final String[] importersList;
        // One candidate gives a plain import decision at the end of the method.
        if (relevantImportersIndices.size() == 1) {
            importerIndex = relevantImportersIndices.get(0);
        } else {
            if(relevantImportersIndices.size() == 0) {
                // No candidate at all offers every registered importer.
                relevantImportersIndices = allImporterIndices(allImporters.size());
            }

            // Descriptions start in candidate order; position k refers to
            // relevantImportersIndices.get(k).
            importersList = new String[relevantImportersIndices.size()];
            int count = 0;
            for (Integer index : relevantImportersIndices) {
                DocumentFileImporter currentImporter = allImporters.get(index);
                importersList[count] = currentImporter.getFileTypeDescription();
                count++;
            }

            {
                // indexOrder[k] records which candidate position the description now at slot k
                // came from.
                int[] indexOrder = new int[importersList.length];
                for(int i = 0; i < indexOrder.length; i++) {
                    indexOrder[i] = i;
                }

                // Insertion sort by compareTypeNames, moving indexOrder in step with the
                // descriptions. Example: ["Text", "Alignment"] becomes ["Alignment", "Text"] with
                // indexOrder [1, 0]. Picking "Alignment" then maps to
                // relevantImportersIndices.get(1).
                for(int i = 1; i < importersList.length; i++) {
                    int j = i;
                    String currentDescription = importersList[i];
                    int currentIndex = indexOrder[i];

                    while (j > 0 && compareTypeNames(importersList[j - 1], currentDescription) > 0) {
                        indexOrder[j] = indexOrder[j - 1];
                        importersList[j] = importersList[j - 1];
                        j = j - 1;
                    }

                    importersList[j] = currentDescription;
                    indexOrder[j] = currentIndex;
                }
                if(autoChoose) {
                    int chosenIndex = relevantImportersIndices.get(indexOrder[0]);
                    return new ImportDecision(3, chosenIndex);
                } else if(Geneious.isHeadless()) {
                    // Choose the first in the list.
                    int chosenIndex = relevantImportersIndices.get(indexOrder[0]);
                    ActivityLog.info(firstFile.getName() + " detected as multiple file types.  Default to using " + allImporters.get(chosenIndex).getUniqueId() + ".  Suggested file types were:\n");
                    for (String importerType : importersList) {
                        ActivityLog.info(importerType);
                    }
                    return new ImportDecision(1, chosenIndex);
                }

                // Set by importFiles after a "Use For All" answer. It is reused only for files
                // that reach this point, not for files with a single match.
                if(secondStageDecision != null) {
                    return secondStageDecision;
                }

                // The full name goes in the message, while the title keeps only the first 40
                // characters plus "...". A 50-character name therefore shows 40 characters in the
                // title.
                final String description = "Select import type for " + firstFile.getName() + ":";
                String actualfilename = firstFile.getName();
                if (actualfilename.length() > 40) {
                    actualfilename = actualfilename.substring(0, 40) + "...";
                }
                final String title = "File type of " + actualfilename;
                // The Runnable can only write to effectively final variables, so its results come
                // back through these holders.
                final AtomicReference<String> typeToImportAs = new AtomicReference<String>();
                typeToImportAs.set("");
                // 0 = no choice beyond this file, 2 = use for all, 3 = skip, 4 = cancel
                final AtomicInteger action = new AtomicInteger(0);
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.DialogOptions dialogOptions;
                        // A single file gets OK/Cancel only; several files add the Use For All,
                        // Skip and Cancel All choices.
                        if (!canSelectMultiple) {
                            dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, title, owner, Dialogs.DialogIcon.INFORMATION);
                            dialogOptions.setMaxWidth(400);
                        } else {
                            dialogOptions = new Dialogs.DialogOptions(new String[]{"OK", "Use For All", "Skip File", "Cancel All"}, title, owner, Dialogs.DialogIcon.QUESTION);
                            dialogOptions.setMaxWidth(550);
                        }
                        JPanel comboInput = new JPanel(new BorderLayout(0, 10));
                        comboInput.setOpaque(false);
                        comboInput.add(Dialogs.createTextComponentForDialog(description, true, dialogOptions), BorderLayout.NORTH);
                        ActivityLog.fine("Prompting for file type. Types available=" + Arrays.toString(importersList));
                        JComboBox importersComboBox = new GComboBox(importersList);
                        Preferences preferences = Preferences.userNodeForPackage(ImportController.class);
                        // Falls back to the first sorted description when no preference is stored.
                        importersComboBox.setSelectedItem(preferences.get(DEFAULT_TYPE_KEY, importersList[0]));
                        importersComboBox.setMaximumRowCount(30);
                        importersComboBox.setOpaque(false);
                        comboInput.add(importersComboBox, BorderLayout.CENTER);
                        if (canSelectMultiple) {
                             comboInput.add(Dialogs.createTextComponentForDialog("<i><font color='#808080'>Choosing \u2018Use for All\u2019 will apply your selection to all files with an unknown file type, but not to those with a recognised file type (e.g. Geneious, fasta etc.)</font></i>", true, dialogOptions), BorderLayout.SOUTH);
                       }

                        Object selection = Dialogs.showDialog(dialogOptions, comboInput);
                       
                        // Recorded and saved as the default even when the user skips or cancels.
                        typeToImportAs.set((String) importersComboBox.getSelectedItem());
                        preferences.put(DEFAULT_TYPE_KEY, typeToImportAs.get());
                        // Both cancel buttons map to 4. OK leaves 0, which falls through to a
                        // plain import decision.
                        if (selection.equals("Cancel All") || selection.equals(Dialogs.CANCEL)) {
                            action.set(4);
                        } else if (selection.equals("Skip File")) {
                            action.set(3);
                        } else if (selection.equals("Use For All")) {
                            action.set(2);
                        }
                    }
                });
                // Maps the chosen description to its sorted slot, then through indexOrder to a
                // candidate position, then to an importer index. If two importers share a
                // description, the first slot wins.
                importerIndex = relevantImportersIndices.get(indexOrder[Arrays.asList(importersList).indexOf(typeToImportAs.get())]);

                // Skip, cancel and use-for-all are returned with the chosen importer index.
                if (action.get() != 0) {
                    return new ImportDecision(action.get(), importerIndex);
                }
            }
        }
        return new ImportDecision(1, importerIndex);
    }

    /**
     * The flat-file description sorts before every other name; the rest compare
     * case-insensitively.
     */
    private int compareTypeNames(String name1, String name2) {
        if (name1.equals(flatFileDescription)) {
            return -1;
        }
        if (name2.equals(flatFileDescription)) {
            return 1;
        }
        return name1.compareToIgnoreCase(name2);
    }

    /**
     * Builds one decision per file, in the selection's order. Each decision starts as an import
     * with the filter the user chose in the chooser. Returns null as soon as the user cancels all.
     */
    private ImportDecision[] importFiles(FileUtils.UserSelectedFiles fileSelection, boolean alwaysUseFirstOption, Window owner, List<File> skippedFiles) throws DocumentImportException{
        //check if each file exists first,
        File[] files = fileSelection.getFiles();
        ImportDecision[] importDecisions = new ImportDecision[files.length];
        ImportDecision firstImportDecision = null;
        List<DocumentFileImporter> allImporters = getDocumentFileImporters();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // fileType() is the chosen filter's position, or NO_INDEX when none was chosen.
            importDecisions[i] = new ImportDecision(1, fileSelection.fileType());
            // A missing file with a chosen filter is retried with each of that importer's
            // extensions appended.
            if (!file.exists()) {
                //if the filter index has matched the file, try and match the file to the actual file with one of the extensons
                if (importDecisions[i].getImporterIndex() != NO_INDEX) {
                    String path = file.getPath();
                    int matches = 0;
                    File actualFile = null;
                    DocumentFileImporter importerToUse = allImporters.get(importDecisions[i].getImporterIndex());
                    for (String extension : importerToUse.getPermissibleExtensions()) {
                        File testFile = new File(path + extension);
                        if (testFile.exists()) {
                            matches++;
                            actualFile = testFile;
                        }
                    }
                    // Example: "data" with extensions ".txt" and ".csv", where only "data.txt"
                    // exists, gives one match and "data.txt" is used. Zero or two matches treat
                    // the file as missing.
                    if (matches == 1) {
                        file = actualFile;
                    } else {
                        file = null;
                    }
                } else {
                    file = null;
                }
                if (file == null) {
                    String message = "File does not exist: " + files[i].getAbsolutePath();
                    // Non-interactive runs and tests fail the whole import; otherwise an error is
                    // shown and only this file is skipped.
                    if (ClipboardAccess.isNonInteractive() || TestGeneious.isRunningTest()){
                        throw new DocumentImportException(message);
                    }
                    Dialogs.showMessageDialog(message, "Import File not found", owner, Dialogs.DialogIcon.ERROR);
                    importDecisions[i] = new ImportDecision(3, NO_INDEX);
                    continue;
                } else {
                    files[i] = file;
                }
            }

            // if we know that we may be able to automatically work out the type of the file, do it
            if (importDecisions[i].getImporterIndex() == NO_INDEX) {
                // Only files without a chosen filter are detected; several files enable the
                // multi-file buttons in the prompt.
                importDecisions[i] = chooseImporter(file, files.length > 1, alwaysUseFirstOption, owner, firstImportDecision);
                // Cancel All abandons every file, including those already decided.
                if (importDecisions[i].getAction() == 4) {
                    return null;
                }
                // The use-for-all answer is kept for later ambiguous files, while this file is
                // recorded as a plain import.
                if (importDecisions[i].getAction() == 2) {
                    firstImportDecision = importDecisions[i];
                    importDecisions[i] = new ImportDecision(1, firstImportDecision.getImporterIndex());
                } else if (skippedFiles != null && file != null && importDecisions[i].getAction() == 3) {
                    skippedFiles.add(file);
                }
            }
        }
        return importDecisions;
    }

    /**
     * Pairs the i-th decision with the i-th file, so both must be the same length and order.
     * Skipped files are dropped; the rest map to the importer at the decision's index in a fresh
     * snapshot, whose positions must still match those used when choosing.
     */
    ListMultimap<DocumentFileImporter, ImportInfoLogger> groupByImporter(List<File> fileList, ImportDecision[] importDecisions) throws DocumentImportException {
        List<DocumentFileImporter> importers = getDocumentFileImporters();
        ListMultimap<DocumentFileImporter, ImportInfoLogger> fileMap = ArrayListMultimap.create();

        for (int i = 0; i < importDecisions.length; i++) {
            ImportDecision id = importDecisions[i];
            // Action 3 carries NO_INDEX after a missing or empty file, so it must be skipped
            // before the lookup.
            if (id.getAction() == 3){
                continue;
            }
            final DocumentFileImporter importer = importers.get(id.getImporterIndex());
            final File file = fileList.get(i);
            ImportInfoLogger il = new ImportInfoLogger(importer, file);
            fileMap.put(il.importer, il);
        }
        return fileMap;
    }

    /**
     * The whole filtered list is first offered to multi-file importers. If none claims it, each
     * run of files sharing a base name is offered separately. Files left over get per-file
     * decisions and are grouped by importer. Throws DocumentImportException.Canceled when the user
     * cancels or progress is cancelled.
     */
    ListMultimap<DocumentFileImporter, ImportInfoLogger> importAll(final FileUtils.UserSelectedFiles fileSelection, boolean alwaysUseFirstOption, ProgressListener progress, List<File> skippedFiles, ExtensionMatcher extensionMatcher) throws DocumentImportException {
        ListMultimap<DocumentFileImporter, ImportInfoLogger> resultsMap = ArrayListMultimap.create();
        final List<File> sortedList = new ArrayList<File>();
        //We first group files by name and look for multiple file importers. Files that are identified to be part of
        //multiple file importer's group of files are immediately added to the results list.
        ArrayList<File> files = new ArrayList<File>(Arrays.asList(fileSelection.getFiles()));
        //Sort the files by basename, this is to make it so that files that are intended to be
        //multi-file-importable and contain the same basename will be passed to those importers
        GeneralUtilities.sort(files, new Comparator() {

            // Lowercased name without its last extension; a dot at position 0 is kept. "Reads.TXT"
            // gives "reads", and ".hidden" stays ".hidden".
            private String baseNameLowercase(File file) {
                String name = file.getName().toLowerCase();
                int i = name.lastIndexOf(".");
                if (i > 0) {
                    name = name.substring(0, i);
                }
                return name;
            }

            // Ties on base name are broken by case-sensitive full name, so "a.csv" comes before
            // "a.txt" and the order is deterministic.
            public int compareByBaseName(File file1, File file2) {

                int result = NameComparator.compareNames(baseNameLowercase(file1), baseNameLowercase(file2));
                if (result == 0) {
                    result = file1.getName().compareTo(file2.getName());
                }
                return result;
            }

            public int compare(Object o1, Object o2) {
                return compareByBaseName((File) o1, (File) o2);
            }
        });

        // Filtering keeps the sorted order, so files sharing a base name stay adjacent for the
        // slicing below.
        List<File> filtered = Collections.unmodifiableList(filterByExtension(files, extensionMatcher));
        // Zero or one file skips multi-file detection and goes straight to per-file decisions.
        if(filtered.size() > 1) {
            ImportInfoLogger importInfoLogger = findMultiFileImporter(filtered);
            if(importInfoLogger != null) {
                resultsMap.put(importInfoLogger.importer, importInfoLogger);
            } else {
                String baseName = null;
                int sliceStart = 0;
                // Each time the base name changes, the run before it is flushed. Example: [a.x,
                // a.y, b.x] flushes an empty run at i=0, [a.x, a.y] at i=2, and [b.x] after the
                // loop. The comparison here is case-sensitive, unlike the sort.
                for(int i=0; i<filtered.size(); i++) {
                    // get fileName without extension
                    String fileName = filtered.get(i).getName();
                    int dotPosition = fileName.lastIndexOf('.');
                    // Names with no dot, or only a leading one, get a null base name. Each such
                    // file then forms a run of its own.
                    String currentBaseName = (dotPosition <= 0 ? null : fileName.substring(0, dotPosition));
                    if (currentBaseName == null || !currentBaseName.equals(baseName)) {
                        List<File> slice = filtered.subList(sliceStart, i);
                        addGroupedFiles(resultsMap, sortedList, slice);
                        baseName = currentBaseName;
                        sliceStart = i;
                    }
                }
                // Flushes the last run, which the loop never reaches.
                List<File> slice = filtered.subList(sliceStart, filtered.size());
                addGroupedFiles(resultsMap, sortedList, slice);
            }
        } else {
            // Reached with zero or one file; multi-file detection is skipped.
            sortedList.addAll(filtered);
        }

        ImportDecision[] importDecisions;
        {
            if (!sortedList.isEmpty()) {
                // Presents only the unclaimed files while keeping the user's original filter
                // choice.
                final FileUtils.UserSelectedFiles selectionWrapperForRemainingFiles = new FileUtils.UserSelectedFiles() {
                    @Override
                    public File[] getFiles() {
                        return sortedList.toArray(new File[sortedList.size()]);
                    }

                    @Override
                    public int fileType() {
                        return fileSelection.fileType();
                    }
                };
                importDecisions = importFiles(selectionWrapperForRemainingFiles, alwaysUseFirstOption, getWindow2(progress), skippedFiles);
                // Marks the progress frame complete before signalling the cancellation.
                if(importDecisions == null || progress.isCanceled()) {
                    if(progress instanceof ProgressFrame) {
                        ((ProgressFrame) progress).setComplete();
                    }
                    throw new DocumentImportException.Canceled();
                }
            } else {
                // Every file was claimed by a multi-file importer or filtered out, so there is
                // nothing to decide.
                importDecisions = null;
            }
        }

        //now resultsMap has lists of ImportInfoLoggers containing all files that should be imported by one importer. sortedList contains
        //the files not claimed by a multiple file importer. importDecisions corresponds to the indices of sortedList
        if(importDecisions != null) {
            ListMultimap<DocumentFileImporter, ImportInfoLogger> remainder = groupByImporter(sortedList, importDecisions);
            resultsMap.putAll(remainder);
        }

        return resultsMap;
    }

    /**
     * Keeps the files whose extension the matcher accepts, in their current order.
     */
    private ArrayList<File> filterByExtension(final List<File> files, final ExtensionMatcher extensionMatcher) {
        return files.stream().filter(file -> extensionMatcher.belongs(FileUtilities.getFileNameExtension(file))).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Receives the value of FileUtilities.getFileNameExtension for each file and decides whether
     * importAll handles it.
     */
    interface ExtensionMatcher {
        public boolean belongs(String extension);
    }

    /**
     * A claimed run becomes one multi-file import; otherwise its files join fileList for per-file
     * decisions. findMultiFileImporter never claims an empty or single-file run.
     */
    private void addGroupedFiles(ListMultimap<DocumentFileImporter, ImportInfoLogger> resultsMap, List<File> fileList, List<File> slice) {
        ImportInfoLogger importInfoLogger = findMultiFileImporter(slice);
        if(importInfoLogger != null) {
            resultsMap.put(importInfoLogger.importer, importInfoLogger);
        } else {
            fileList.addAll(slice);
        }
    }

    /**
     * Dialogs are parented to the progress frame's window when there is one, otherwise to null.
     */
    private static Window getWindow2(ProgressListener progress) {
        return (progress instanceof ProgressFrame ? ((ProgressFrame)progress).getWindow() : null);
    }

}
