/*
 * Builds a local BLAST database either from selected sequence documents or from an existing FASTA
 * file. createDatabase checks that the documents share one sequence type and gets a database name.
 * It then writes each sequence in binary form to a marker file, recording the byte offset where
 * each record starts. A temporary FASTA file is written whose headers carry those offsets, and
 * createBlastDatabase copies it into the install's data folder, optionally verifying residues and
 * duplicate names. Finally makeblastdb or formatdb is run there. Failures are shown in dialogs, or
 * thrown when running non-interactively or under test.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.fileimportexport.LineEndingReader;
import com.nordedex.geneious.common.SequenceDocumentCopier;
import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.OutputStreamThatCountsBytesWritten;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseType;
import com.nordedex.plugins.ncbi.blast.localblast.BlastInstallSettings;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

import org.virion.jam.util.SimpleListener;

/**
 * Miscellaneous methods for creating a blast database.
 */
class BlastDatabaseCreator {
    /**
     * A document reporting two sequence types, or documents of different single types, cause an
     * exception. Documents with no type are skipped, and the call fails only if no document had a
     * type. Progress is split 30% for exporting the FASTA file and 70% for building the database.
     */
    static void createDatabase(String nameSuggestion, AnnotatedPluginDocument[] pluginDocuments, ProgressListener listener,
                               Boolean checkFasta) throws DocumentOperationException {
        SequenceType sequenceType = null;
        for (AnnotatedPluginDocument doc : pluginDocuments) {
            List<SequenceType> types = SequenceUtilities.getSequenceType(doc);
            // A list of size two means the document mixes nucleotide and amino acid sequences.
            if(types.size() == 2) {
                throw new DocumentOperationException("The document " + doc.getName() + " has both Nucleotide and Amino " +
                        "Acid sequences. Cannot make a database out of both simultaneously; please either discard this" +
                        " document from your selection or extract the sequences into 2 separate lists before continuing");
            }else if(types.size() == 1) {
                SequenceType nextSequenceType = types.get(0);
                if(sequenceType == null) {
                    sequenceType = nextSequenceType;
                } else if(nextSequenceType != sequenceType) {
                    throw new DocumentOperationException("You selected documents with both Nucleotide and Amino Acid sequences. Can only make a database out of one type at a time");
                }
            }
        }
        if(sequenceType == null) {
            throw new DocumentOperationException(pluginDocuments.length == 1 ? "The selected document, " + pluginDocuments[0].getName() + ", did not have any " : "None of the selected documents had amino acid/nucleotide sequences. Please select one or more documents that do");
        }
        String nameToUse = resolveDatabaseName(nameSuggestion);
        // A null name ends the call without writing any file.
        if(nameToUse != null) {
            try {
                File fastaFile = FileUtilities.createTempFile(nameToUse, ".fasta", false);
                CompositeProgressListener mainProgress = new CompositeProgressListener(listener, 0.3, 0.7);
                // writeSequences must run first, because writeFastaFile puts its byte offsets into
                // the FASTA headers.
                ExportIndex index = writeSequences(nameToUse, pluginDocuments, sequenceType);
                writeFastaFile(index.sequenceCollections, index.offsets, sequenceType, fastaFile, mainProgress);
                mainProgress.beginNextSubtask();
                createBlastDatabase(nameToUse, fastaFile.getAbsolutePath(), sequenceType, mainProgress, LocalDatabaseManager.getChangeListener(), checkFasta);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException("out of memory");
            }
        }

    }

    /**
     * Gathers each displayable field value that is non-null and whose code is not in the copier's
     * excluded set, then every field of every document note. A note field whose copied
     * DocumentField equals an earlier key overwrites that value, and note values are stored even
     * when null.
     */
    private static Map<DocumentField, Object> collectFieldValues(AnnotatedPluginDocument document) {
        Map<DocumentField, Object> fieldToValueMap = new HashMap<DocumentField, Object>();
        for(DocumentField field : document.getDisplayableFields()) {
            if(!SequenceDocumentCopier.EXCLUDED_FIELD_CODES.contains(field.getCode())) {
                Object value = document.getFieldValue(field);
                if(value != null) {
                    fieldToValueMap.put(field, value);
                }
            }
        }

        for(DocumentNote note : document.getDocumentNotes(false).getAllNotes()) {
            for(DocumentNoteField noteField : note.getFields()) {
                fieldToValueMap.put(noteField.getDocumentFieldCopy(), note.getFieldValue(noteField.getCode()));
            }
        }
        return fieldToValueMap;
    }

    /**
     * Writes each sequence to the database marker file and returns, in document order, one
     * collection per input document together with one start offset per sequence. Flattening the
     * collections in order therefore lines up with the offsets list. For example, if the first
     * record takes 120 bytes, the offsets begin 0, 120. Sequence documents are copied and given
     * their field and note values; any other document is expanded into sequences of the requested
     * alphabet.
     */
    static ExportIndex writeSequences(String databaseName, AnnotatedPluginDocument[] docs, SequenceType type)
            throws IOException, DocumentOperationException {
        SequenceDocument.Alphabet alphabet = (type == SequenceType.NUCLEOTIDE) ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;

        OutputStreamThatCountsBytesWritten outputStream = new OutputStreamThatCountsBytesWritten(new BufferedOutputStream(new FileOutputStream(LocalDatabaseManager.getDatabaseMarkerPath(databaseName, type))));
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        List<Long> offsets = new ArrayList<Long>();
        List<Collection<SequenceDocument>> sequenceCollections = new ArrayList<Collection<SequenceDocument>>();
        try {
            Collection<SequenceDocument> sequences;
            for (AnnotatedPluginDocument doc : docs) {
                if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    sequences = new ArrayList<SequenceDocument>();
                    DefaultSequenceDocument sequence = SequenceDocumentCopier.toDefaultSequenceDocument((SequenceDocument)doc.getDocument());

                    Map<DocumentField, Object> notesAndFields = collectFieldValues(doc);
                    for(Map.Entry<DocumentField, Object> e : notesAndFields.entrySet()) sequence.setFieldValue(e.getKey(), e.getValue());
                    sequences.add(sequence);
                } else {
                    sequences = SequenceUtilities.getSequencesWithoutImmediateLoading(new AnnotatedPluginDocument[] {doc}, alphabet);
                }

                for (SequenceDocument seqDoc : sequences) {
                    // The byte count is read before writing, so it marks where this record starts
                    // in the marker file.
                    offsets.add(outputStream.getBytesWritten());
                    DataInputOutputUtilities.writeSequence(dataOutputStream, seqDoc, ProgressListener.EMPTY);
                }
                sequenceCollections.add(sequences);
            }
            // Closing explicitly and then nulling the reference makes the finally block a no-op on
            // success, while still closing the stream if an exception escapes.
            dataOutputStream.close();
            dataOutputStream = null;
            return new ExportIndex(offsets, sequenceCollections);
        } finally {
            GeneralUtilities.attemptClose(dataOutputStream);
        }
    }

    /**
     * Uses a single running index i across all collections, so the i-th sequence gets the i-th
     * offset recorded by writeSequences. Progress is reported before i is incremented: with 4
     * sequences it reads 0, 0.25, 0.5, 0.75. A true return from setProgress or setMessage stops
     * writing early, and the finally block still closes the writer.
     */
    private static void writeFastaFile(List<Collection<SequenceDocument>> sequenceCollections, List<Long> offsets, SequenceType type, File file, CompositeProgressListener mainProgress) throws IOException, DocumentOperationException {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            SafePrintWriter out = new SafePrintWriter(fileWriter);

            int sumOfAllSequentialCounts = 0;
            for (Collection<SequenceDocument> docs : sequenceCollections) sumOfAllSequentialCounts += docs.size();
            int i = 0;
            for (Collection<SequenceDocument> docs : sequenceCollections) {
                for (SequenceDocument doc : docs) {
                    // A null offsets list is passed through as a null offset for every record.
                    writeFastaRecord(doc, offsets == null ? null : offsets.get(i),
                            type, mainProgress, out);
                    if (mainProgress.setProgress((double) i / sumOfAllSequentialCounts) ||
                            mainProgress.setMessage("Exporting Sequences (" + (i + 1) + " of " + sumOfAllSequentialCounts + ")")) {
                        return;
                    }
                    i++;
                }
            }
            fileWriter.close();
            fileWriter = null;
        } finally {
            GeneralUtilities.attemptClose(fileWriter);
        }
    }

    private static void writeFastaRecord(SequenceDocument doc, Long offset,
                                         SequenceType type, CompositeProgressListener mainProgress, SafePrintWriter out) throws DocumentOperationException, IOException {
        // Empty sequences and contig summaries produce no record. The caller still advances its
        // index past them, so later records keep the correct offsets.
        if(doc.getSequenceLength() == 0) {
            return;
        }
        if(doc instanceof GenBankContigSummarySequence) {
            //GenBank contig summary sequences are not exported
            return;
        }
        String sequence = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(type, doc.getSequenceString());
        // The header keeps the name with spaces turned into underscores as the FASTA identifier.
        // The exact name goes into a quoted, escaped attribute. For example, "my seq" at offset
        // 120 becomes >my_seq ByteAddress=120, GeneiousOriginalName="my seq", followed by the
        // description if there is one.
        String description = " ByteAddress=" + offset + ", GeneiousOriginalName=\"" +
                escapeQuotes(doc.getName()) +
                '\"';
        if(doc.getDescription() != null) {
            description += ", " + doc.getDescription();
        }
        out.println(">" + doc.getName().replace(' ', '_') + description);
        int length = sequence.length();
        // Residues are written in 1000-character lines, so a 2500-residue sequence gives lines of
        // 1000, 1000 and 500. Cancellation is checked before each line and can leave a partial
        // record.
        int lineLength = 1000;
        for(int i = 0; i < length; i += lineLength) {
            if(mainProgress.isCanceled()) return;
            out.println(sequence.substring(i, Math.min(i + lineLength, length)));
        }
    }

    /**
     * Escapes quotes and backslashes in the given text.
     *
     * @param text the text to escape quotes in
     * @return the text with escaped quotes
     */
    public static String escapeQuotes(String text) {
        // Each character is handled independently. For example, a"b\c becomes a\"b\\c, so a reader
        // can undo the escaping unambiguously.
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\"') {
                escaped.append("\\\"");
            } else if (c == '\\') {
                escaped.append("\\\\");
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * In headless mode the suggestion is converted to an internal name with no prompt. On the
     * Swing event thread the chooser is called directly. From any other thread it runs on the
     * event thread via invokeAndWait, and the caller blocks until it returns.
     */
    private static String resolveDatabaseName(final String nameSuggestion) {
        if(Geneious.isHeadless()) {
            BlastLogger.log("Geneious is headless");
            return DatabaseTypeResolver.toInternalName(nameSuggestion);
        }else if(SwingUtilities.isEventDispatchThread()) {
            return LocalDatabaseManager.chooseDatabaseName(nameSuggestion);   
        } else{
            // The AtomicReference carries the chosen name out of the Runnable and across threads.
            final AtomicReference<String> nameToUse = new AtomicReference<String>();
            try {
                ThreadUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        nameToUse.set(LocalDatabaseManager.chooseDatabaseName(nameSuggestion));
                    }
                });
            } catch (InterruptedException e1) {
                // On interruption the stack trace is printed and the method falls through, so it
                // returns null if no name had been set yet.
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                throw new RuntimeException(e1.getCause());
            }
            // Null here means no name was chosen, and callers skip database creation when they get
            // it.
            return nameToUse.get();
        }       
    }

    /**
     * Create a blast database from a fasta file
     *
     * @param databaseName    the name the database should have
     * @param fileToOpen      the filename of the fasta file to import
     * @param type            the SequenceType of the database, either nucleotide or amino acid
     * @param listener        a listener to report the progress to
     * @param changeListener  a listener to report when the database has been created (or changes have occured)
     * @param checkFastaValue true if the file should be checked, false if not
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if there was a problem creating the database
     */
    static void createBlastDatabase(String databaseName, String fileToOpen,
                                    SequenceType type,
                                    ProgressListener listener, SimpleListener changeListener, boolean checkFastaValue) throws DatabaseServiceException {

        // A missing path or a directory produces an error dialog and a normal return, not an
        // exception.
        File fileToCheck = new File(fileToOpen);
        if(!fileToCheck.exists()) {
            Dialogs.showMessageDialog("\"" + fileToOpen + "\" does not exist.",
						 "Cannot find " + fileToCheck.getName(), GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
            return;
        }
        if(fileToCheck.isDirectory()) {
            Dialogs.showMessageDialog("\"" + fileToCheck.getName() + "\" is not a file."
                    , "Error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
            return;
        }

        // The supplied name goes through resolveDatabaseName again here, so in the interactive
        // paths the user is consulted at this point too.
        String filename = resolveDatabaseName(databaseName);


        BlastLogger.log("filename: " + filename);
        if(filename != null) {
            String pathToNcbi = BlastInstallSettings.getInstance().getNcbiFolder();

            // The copy is placed at <ncbi folder>/data/<name><type suffix>; formatDatabase later
            // runs in that same data folder.
            File newDatabase = new File(pathToNcbi + File.separator + "data" + File.separator + filename + LocalDatabaseManager.getFileSuffix(type));
            File loadedFileAbsolute = fileToCheck.getAbsoluteFile();
            File newDatabaseAbsolute = newDatabase.getAbsoluteFile();

            listener.setMessage("Creating Database");
            try {
                createDatabaseFromFile(loadedFileAbsolute, newDatabaseAbsolute, type, listener, changeListener, checkFastaValue);
            } catch (IOException e) {
                // Each of the three checked failures is rewrapped as a DatabaseServiceException
                // that keeps the original message.
                throw new DatabaseServiceException(e, e.getMessage(), false);
            } catch (DocumentImportException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }
    }

    /**
     * Creates a database from the given file.
     *
     * @param loadedFileAbsolute The absolute path to the fasta file to create a database from
     * @param newDatabase        The absolute path to where the database is to be created
     * @param type               The sequence type of the database
     * @param listener           Used to report progress
     * @param changeListener     Notified once the database has been created
     * @param checkFasta         true if the file should be verified while copying it
     * @throws IOException             if copying the file failed and dialogs are not shown
     * @throws DocumentImportException if the file is not valid and dialogs are not shown
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *                                 if formatting the database failed
     */
    private static void createDatabaseFromFile(File loadedFileAbsolute, File newDatabase, SequenceType type, ProgressListener listener, SimpleListener changeListener, boolean checkFasta) throws IOException, DocumentImportException, DocumentOperationException {
        // Progress is weighted 95% for copying or verifying and 5% for formatting, which reports
        // only indeterminate progress.
        CompositeProgressListener mainProgress = new CompositeProgressListener(listener, 0.95, 0.05);
        try {
            if(checkFasta) {
                copyAndVerifyFasta(loadedFileAbsolute, newDatabase, type, mainProgress);
            } else {
                // The copy fails rather than overwrite an existing file of the same name in the
                // data folder.
                FileUtilities.copyFile(loadedFileAbsolute, newDatabase, FileUtilities.TargetExistsAction.Fail, mainProgress);
            }
            // A cancel during copying removes the partial copy before formatting starts.
            if(mainProgress.isCanceled()) {
                newDatabase.delete();
                return;
            }
            mainProgress.beginNextSubtask();
            mainProgress.setMessage("Formatting Database");
            mainProgress.setIndeterminateProgress();
            // Only the file name is passed, which works because formatDatabase sets the data
            // folder as the working directory. Its boolean result is not examined here, and its
            // DocumentOperationException passes straight out of this method.
            formatDatabase(newDatabase.getName(), type);
            // Even after a cancel during formatting, the change listener is still fired and
            // progress is marked complete.
            if(mainProgress.isCanceled()) {
                LocalDatabaseManager.deleteDatabaseFiles(newDatabase.getName());
            }
            BlastLogger.log("Firing listener");
            changeListener.objectChanged();
            mainProgress.setComplete();
        } catch (IOException e) {
            // The copy is deleted before rethrowing or reporting. When interactive, the dialog is
            // posted to the event thread with invokeLater and the method returns normally.
            newDatabase.delete();
            if(ClipboardAccess.isNonInteractive()) {
                throw e;
            }
            final IOException ioException = e;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog("Could not create database: " + ioException.getMessage(),
                            "Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                }
            });
        } catch (DocumentImportException e) {
            newDatabase.delete();
            if(ClipboardAccess.isNonInteractive()) {
                throw e;
            }
            Dialogs.showMessageDialog("Could not create database: " + e.getMessage(),
                          "Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);

        }
    }

    /**
     * Converts the given fasta file into a blast database.
     *
     * @param databaseName File to be converted
     * @param type         Sequence type of the file (nucleotide or protein)
     * @return True if database was created without any apparent problems, false otherwise
     * @throws DocumentOperationException if makeblastdb or formatdb returns a non-zero value while dialogs are not shown
     */
    public static boolean formatDatabase(String databaseName, SequenceType type) throws DocumentOperationException {
        String pathToNcbi = BlastInstallSettings.getInstance().getNcbiFolder();
        boolean nucleotide = type == SequenceType.NUCLEOTIDE;
        final boolean localUsesMakeblastdb =
                BlastInstallSettings.usesMakeblastdb();
        // The tool is chosen from the install settings, and each tool needs its own argument form.
        // For nucleotides this gives either makeblastdb -in name -dbtype nucl or formatdb -iname
        // -pF. For formatdb, -pT marks a protein database.
        String command = localUsesMakeblastdb ? "makeblastdb" : "formatdb";
        String blastCommand = pathToNcbi + File.separator + "bin" + File.separator + command;
        String[] args;
        if(localUsesMakeblastdb) {
            args = new String[] {blastCommand, "-in", databaseName, "-dbtype", nucleotide ? "nucl" : "prot"};
        } else {
            args = new String[] {blastCommand, "-i" + databaseName, "-p" + (nucleotide ? "F" : "T")};
        }
        BlastLogger.log(StringUtilities.join(" ", Arrays.asList(args)));
        // Any stderr text is recorded as an error; stdout text is recorded as an error only when
        // formatdb is used.
        final FormatDbErrorLog errorLog = new FormatDbErrorLog();
        Execution.OutputListener outputListener = new Execution.OutputListener() {
            public void stdoutWritten(String s) {
                BlastLogger.log(s);
                if(!localUsesMakeblastdb)errorLog.addError(s);//stdout only counts as errors for formatdb
            }

            public void stderrWritten(String s) {
                BlastLogger.log(s);
                errorLog.addError(s);
            }
        };

        Execution e = new Execution(args, ProgressListener.EMPTY, outputListener, (String) null, true);
        // The data folder is the working directory, so the bare database name in the arguments
        // resolves to the copied file.
        e.setWorkingDirectory(pathToNcbi + File.separator + "data");
        int result;
        String errors;
        try {
            // If launching or waiting fails, false is returned without deleting any files; the
            // finally block still closes the error log first.
            result = e.execute();
        } catch (InterruptedException e1) {
            BlastLogger.log(e1.toString());
            e1.printStackTrace();
            return false;
        } catch (IOException e1) {
            BlastLogger.log(e1.toString());
            e1.printStackTrace();
            return false;
        } finally {
            try {
                errorLog.close();
                errors = errorLog.getErrorReport();
            } catch (IOException e1) {
                errors = "Could not retrieve errors: " + e1.getMessage();
            }
        }
        // The exit code is examined only when error text was recorded. With no recorded output the
        // method returns true whatever the exit code was.
        if(!errorLog.hasNoErrors()) {
            boolean success =
                    result == 0;
            String successMessage;
            if(success) {
                successMessage = "Your blast database was created successfully.  " + command + " encountered some warnings:\n";
            } else {
                successMessage = "Creation of blast database failed. Exit code was " + result + ". " + command + " encountered the following errors:\n";
            }
            successMessage += errors;
            // Without dialogs, a non-zero exit deletes the database files and throws the full
            // message, while a zero exit with output is only logged as an error.
            if(ClipboardAccess.isNonInteractive() || TestGeneious.isRunningTest()) {
                if(!success) {
                    LocalDatabaseManager.deleteDatabaseFiles(databaseName);
                    throw new DocumentOperationException(successMessage);
                } else {
                    BlastLogger.logError("error adding database:" + successMessage);
                }
            } else {
                // Interactively, a zero exit with output is shown as a warning and returns true. A
                // non-zero exit is shown as an error, the files are deleted and false is returned.
                String title = "Creating Blast Database";
                String titlePrefix = success ? "Warning" : "Error ";
                Dialogs.DialogIcon icon = success ?
                        Dialogs.DialogIcon.WARNING
                        : Dialogs.DialogIcon.ERROR;
                Dialogs.showMessageDialog(successMessage, titlePrefix + " " + title, GuiUtilities.getMainFrame(), icon);
                if(!success) {
                    LocalDatabaseManager.deleteDatabaseFiles(databaseName);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks that the fasta file contains only sequences of one type. If not, will throw a DocumentImportException.<br>
     * Also checks that there are not duplicate sequence names in the file and fixes them if necessary.
     *
     * @param fastaToCheck The fasta file to check
     * @param destination  Destination for the verified FASTA file
     * @param type         The sequence type of the file
     * @param listener     Used to report and check whether progress has been cancelled
     * @throws IOException             If writing/reading the file failed for some reason
     * @throws DocumentImportException If the file is not a protein- or a nucleotide-only fasta file
     */
    public static void copyAndVerifyFasta(File fastaToCheck, File destination, SequenceType type, ProgressListener listener) throws IOException, DocumentImportException {
        // Streams the file line by line into the destination. The first line must be a '>' header;
        // an empty file or any other first line deletes the destination and throws. Header lines
        // may be renamed to remove duplicates. Sequence lines lose their dashes, are validated,
        // are used to record the database type, and are rewrapped to at most 1000 characters. A
        // cancel stops the copy and deletes the destination.
        listener.setMessage("Copying and Verifying \"" + fastaToCheck.getName() + "\"");
        BufferedReader in = new LineEndingReader(new FileReader(fastaToCheck));

        SafePrintWriter writer = new SafePrintWriter(new FileWriter(destination));

        String firstLine = in.readLine();
        if(firstLine == null) {
            in.close();
            writer.close();
            destination.delete();
            throw new DocumentImportException("File " + fastaToCheck + " is empty");
        }
        if(firstLine.startsWith(">")) {
            // Starting at index 1 drops the '>' so the stored name can be compared with later
            // headers.
            int startOfDescription = 1;
            String name = firstLine.substring(startOfDescription, firstLine.length());
            writer.println(">" + name);

            Set<String> names = new HashSet<String>();
            names.add(name);

            // Null means the user has not been asked yet; after the first duplicate it holds the
            // answer for the rest of the file.
            Boolean fixNames = null;

            long bytesRead = 0;
            int LINE_LENGTH = 1000;
            boolean gotType = false;
            long length = fastaToCheck.length();
            boolean trackNames = true;
            for(String line; (line = in.readLine()) != null && !listener.isCanceled(); ) {

                // Adds one character per line for the terminator, so the progress fraction is an
                // estimate against the file's byte length.
                bytesRead += line.length() + 1;
                listener.setProgress(bytesRead / (double) length);
                if(line.startsWith(">")) {
                    String description = line.substring(1, line.length());


                    if(trackNames) {
                        // Tracking stops once 1000 names are stored. The notice depends on the
                        // earlier answer: a generic notice if never asked, a "no longer fixed"
                        // notice if fixing was chosen, and none if the user declined. The header
                        // that triggers the limit is still checked.
                        if(names.size() >= 1000) {
                            trackNames = false;
                            if(fixNames == null) {
                                Dialogs.showMessageDialog("There are too many sequences in this file for Geneious to keep track of the names in order to detect duplicates.", "Duplicate Names Ignored");
                            } else if(fixNames) {
                                Dialogs.showMessageDialog("There are too many sequences in this file for Geneious to keep track of the names in order to detect duplicates.  Names will no longer be fixed.", "Duplicate Names Ignored");
                            }

                        }
                        // Set.add returns false when the name is already present, which is how a
                        // duplicate is detected.
                        if(!names.add(description)) { // a sequence already has this name
                            if(fixNames == null) {
                                fixNames = Dialogs.showYesNoDialog("<html>Your FASTA file contains multiple sequences with the same name.<br>Fix the names? (leaving the names as-is may affect BLAST results)</html>", "Duplicate Names", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
                            }
                            // Tries suffixes from _2 upward until one is unused, so three headers
                            // named a become a, a_2 and a_3. Each generated name is added to the
                            // set, so later collisions with it are also caught.
                            if(fixNames) {

                                // find a name that doesn't exist yet, by appending a number
                                int i = 2;
                                while(true) {
                                    String newName = description + "_" + i;
                                    if(names.add(newName)) {
                                        description = newName;
                                        break;
                                    }
                                    i++;
                                }
                            }

                        }
                    }
                    writer.println(">" + description);
                    continue;
                }
                // Gap dashes are removed before type detection, validation and output, so
                // alignment-style FASTA is accepted.
                String subSequence = line.replace("-", "");

                // record the database type from the first sequence line that identifies it
                if(!gotType) {
                    // For nucleotides, a T or t records DNA, and failing that a U or u records
                    // RNA; T is checked first. A line with neither, such as ACGN, leaves the type
                    // unrecorded until a later line decides it. For proteins, the type is recorded
                    // from the first sequence line.
                    if(type == SequenceType.NUCLEOTIDE) {
                        if(subSequence.contains("T") ||
                                subSequence.contains("t")) {
                            DatabaseTypeResolver.storeType(destination.getName(), DatabaseType.DNA);
                            gotType = true;
                        } else if(subSequence.contains("U") ||
                                subSequence.contains("u")) {
                            DatabaseTypeResolver.storeType(destination.getName(), DatabaseType.RNA);
                            gotType = true;
                        }
                    } else {
                        DatabaseTypeResolver.storeType(destination.getName(), DatabaseType.AMINO_ACID);
                        gotType = true;
                    }
                }


                // The destination is not deleted here; createDatabaseFromFile's catch removes it.
                if(!isValidSequence(subSequence, type)) {
                    in.close();
                    writer.close();
                    throw new DocumentImportException(fastaToCheck.getName() + " is not a valid " + BlastProgram.sequenceTypeToString(type) + " FASTA file!");
                }

                // A 2500-character line is written as 1000, 1000 and 500. An empty line is written
                // through unchanged.
                while(subSequence.length() > LINE_LENGTH) {
                    writer.println(subSequence.substring(0, LINE_LENGTH));
                    subSequence = subSequence.substring(LINE_LENGTH);
                }
                writer.println(subSequence);
            }

        } else {
            in.close();
            writer.close();
            destination.delete();
            throw new DocumentImportException(fastaToCheck.getName() + " is not a valid FASTA file!");
        }
        in.close();
        writer.close();
        if(listener.isCanceled()) {
            destination.delete();
        }
        listener.setProgress(1);
    }

    /**
     * Every character must map to a state in the jebl alphabet for the given type; an empty string
     * is valid. For proteins, U and u are also accepted. An invalid protein residue shows a dialog
     * naming the character, while an invalid nucleotide returns false silently.
     */
    public static boolean isValidSequence(String subSequence, SequenceType type) {
        for(int i = 0; i < subSequence.length(); i++) {
            char c = subSequence.charAt(i);


            if(type == SequenceType.NUCLEOTIDE) {
                if(Nucleotides.getState(c) == null) return false;
            } else if(AminoAcids.getState(c) == null && c != 'U' && c != 'u') {
                Dialogs.showMessageDialog(c + " is invalid in " + subSequence, "Invalid Residue");
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs each sequence's start offset in the marker file with the per-document sequence
     * collections, in the same flattened order. Both are read-only views over the lists built in
     * writeSequences.
     */
    static class ExportIndex {
        public final List<Long> offsets;
        public final List<Collection<SequenceDocument>> sequenceCollections;

        ExportIndex(List<Long> offsets, List<Collection<SequenceDocument>> sequenceCollections) {
            this.offsets = Collections.unmodifiableList(offsets);
            this.sequenceCollections = Collections.unmodifiableList(sequenceCollections);
        }
    }
}
