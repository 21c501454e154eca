/*
 * Builds a local BLAST database from selected sequence documents. createDatabase checks that all
 * documents hold one sequence type and resolves a database name. writeSequenceData then writes
 * each sequence in binary form to a data file and records the byte offset where each one starts.
 * writeFastaFile writes a temporary FASTA file whose headers carry those offsets, so each FASTA
 * record can be traced back to its binary entry. installDatabase copies that FASTA into the BLAST
 * install's data directory, either as a plain copy or through copyAndVerifyFasta, which renames
 * duplicates and checks residues, and then runs makeblastdb or formatdb on it.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.fileimportexport.ImportLineReader;
import com.nordedex.geneious.common.DocumentCopier;
import com.nordedex.geneious.common.privateapi.PrivateApiSettings;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.OutputStreamThatCountsBytesWritten;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.SequenceTypeMarkers;
import com.nordedex.plugins.ncbi.blast.localblast.BlastEnvironment;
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
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

import org.virion.jam.util.SimpleListener;

class BlastDatabaseMaker {
    /**
     * Entry point for turning documents into a database. The sequence type found here decides the
     * alphabet, the data file and the formatter flags used by every later step.
     */
    static void createDatabase(String baseName, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Boolean nameIssueAnswer) throws DocumentOperationException {
        SequenceType type = null;
        for (AnnotatedPluginDocument doc : documents) {
            List<SequenceType> docSequenceTypes = SequenceUtilities.getSequenceType(doc);
            // Two types returned for one document means it mixes nucleotide and amino acid
            // sequences, which a single database cannot hold.
            if (docSequenceTypes.size() == 2) {
                throw new DocumentOperationException("The document " + doc.getName() + " has both Nucleotide and Amino Acid sequences. Cannot make a database out of both simultaneously; please either discard this document from your selection or extract the sequences into 2 separate lists before continuing");
            } else if (docSequenceTypes.size() == 1) {
                SequenceType sequenceType = docSequenceTypes.get(0);
                // The first document that has a type fixes it for the whole batch, and any later
                // document of the other type aborts the run.
                if (type == null) {
                    type = sequenceType;
                } else if (sequenceType != type) {
                    throw new DocumentOperationException("You selected documents with both Nucleotide and Amino Acid sequences. Can only make a database out of one type at a time");
                }
            }
        }
        // Still null here means no document had any sequences; documents with zero types were
        // skipped by the loop above.
        if (type == null) {
            throw new DocumentOperationException(documents.length == 1 ? "The selected document, " + documents[0].getName() + ", did not have any " : "None of the selected documents had amino acid/nucleotide sequences. Please select one or more documents that do");
        }

        String databaseName = toDatabaseName(baseName);
        // A null name means the prompt was dismissed or interrupted, so the run ends quietly
        // without writing anything.
        if (databaseName == null) {
            return;
        }
        try {
            File fastaFile;
            try {
                fastaFile = FileUtilities.createTempFile(databaseName, ".fasta", false);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }

            // Splits the caller's progress so the FASTA export takes the first 30% and
            // installation the remaining 70%; beginNextSubtask below switches to the second part.
            CompositeProgressListener subListener = new CompositeProgressListener(progressListener, 0.3, 0.7);
            DatabaseSequences databaseSequences;
            // Writes the binary data file first, because the offsets it returns are needed in the
            // FASTA headers.
            databaseSequences = writeSequenceData(databaseName, documents, type);
            writeFastaFile(databaseSequences.sequences, databaseSequences.offsets, type, fastaFile, subListener);
            subListener.beginNextSubtask();
            // The chosen name is passed in as the base name, and installDatabase runs it through
            // toDatabaseName again before building the destination path.
            BlastDatabaseMaker.installDatabase(databaseName, fastaFile.getAbsolutePath(), type, subListener, DatabaseFiles.getDatabaseChangeListener(), nameIssueAnswer);
        } catch (final IOException|DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException("out of memory");
        }
    }

    /**
     * Gathers the values to carry onto the written sequence copy. Displayable fields are kept only
     * if they are editable and have a non-null value, while every note field is added even when
     * its value is null. Notes go in last, so a note field whose key equals a displayable field
     * replaces that value.
     */
    private static Map<DocumentField, Object> collectFieldValues(AnnotatedPluginDocument document) {
        Map<DocumentField, Object> map = new HashMap<DocumentField, Object>();

        List<DocumentField> fields = document.getDisplayableFields();
        for (DocumentField field : fields) {
            if (!field.isNeverEditable()) {
                Object fieldValue = document.getFieldValue(field);
                if (fieldValue == null) continue;
                map.put(field, fieldValue);
            }
        }

        for (DocumentNote note : document.getDocumentNotes(false).getAllNotes()) {
            for (DocumentNoteField noteField : note.getFields()) {
                String code = noteField.getCode();
                Object value = note.getFieldValue(code);
                map.put(noteField.getDocumentFieldCopy(), value);
            }
        }

        return map;
    }

    /**
     * Returns offsets as one flat list covering all documents in order, and the sequences grouped
     * per document. The total size of all groups equals the number of offsets, and writeFastaFile
     * relies on that when pairing them by index.
     */
    static DatabaseSequences writeSequenceData(final String databaseName, AnnotatedPluginDocument[] documents, SequenceType type) throws IOException, DocumentOperationException {
        SequenceDocument.Alphabet alphabet = type == SequenceType.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        // The counting wrapper sits outside the buffer, so its count is the logical position in
        // the file whatever the buffer has flushed. That makes it usable as a byte address.
        OutputStreamThatCountsBytesWritten bytesWritten = new OutputStreamThatCountsBytesWritten(new BufferedOutputStream(new FileOutputStream(DatabaseFiles.getSequenceDataFile(databaseName, type))));
        DataOutputStream output = new DataOutputStream(bytesWritten);
        List<Long> offsets = new ArrayList<Long>();
        List<Collection<SequenceDocument>> allSequences = new ArrayList<Collection<SequenceDocument>>();
        try {
            for (AnnotatedPluginDocument doc : documents) {
                Collection<SequenceDocument> sequences;
                // A plain sequence document is copied and given the annotated document's field
                // values, so the written record carries them. Other document kinds, such as lists
                // or alignments, are expanded into their sequences of the chosen alphabet.
                if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    sequences = new ArrayList<SequenceDocument>();
                    // Make a copy of the sequence
                    DefaultSequenceDocument docToWrite = DocumentCopier.copySequence((SequenceDocument) doc.getDocument());
                    // Copy fields over from the annotated plugin document.
                    Map<DocumentField, Object> fieldsToCopy = collectFieldValues(doc);
                    for (Map.Entry<DocumentField, Object> field : fieldsToCopy.entrySet()) {
                        docToWrite.setFieldValue(field.getKey(), field.getValue());
                    }
                    sequences.add(docToWrite);
                } else {
                    // Get all the sequences.
                    sequences = SequenceUtilities.getSequencesWithoutImmediateLoading(new AnnotatedPluginDocument[]{doc}, alphabet);
                }
                // The offset is read before each write, so it marks where that sequence begins.
                // For example, if the first sequence takes 120 bytes and the second 80, the
                // offsets run 0, 120, 200.
                for (SequenceDocument sequence : sequences) {
                    // Record the offset. We record it in each case, because we are going to need it later when writing the FASTA file
                    offsets.add(bytesWritten.getBytesWritten());
                    // Write the document.
                    DataInputOutputUtilities.writeSequence(output, sequence, ProgressListener.EMPTY);
                }
                allSequences.add(sequences);
            }
            // On the normal path close errors propagate. Setting output to null makes the finally
            // block act only when an earlier exception skipped this close.
            output.close(); // Properly close before swallowing the exception if the close fails
            output = null;
        } finally {
            GeneralUtilities.attemptClose(output);
        }
        return new DatabaseSequences(offsets, allSequences);
    }

    /**
     * Progress is the running index across all sequences, including those writeFastaRecord skips,
     * so offsets.get(progress) stays aligned with the offsets list. Cancelling returns early,
     * which leaves a partial file that the finally block still closes.
     */
    private static void writeFastaFile(List<Collection<SequenceDocument>> allSequences, List<Long> offsets, SequenceType type, File file, CompositeProgressListener progressListener) throws IOException {
        FileWriter out = null;
        try {
            out = new FileWriter(file);
            SafePrintWriter printer = new SafePrintWriter(out);
            int numSequences = 0;
            for (Collection<SequenceDocument> sequences : allSequences) {
                numSequences += sequences.size();
            }
            int progress = 0;
            for (Collection<SequenceDocument> sequences : allSequences) {
                for (SequenceDocument sequence : sequences) {
                    writeFastaRecord(sequence, offsets == null ? null : offsets.get(progress), type, progressListener, printer);
                    // With 4 sequences, progress reports 0, 0.25, 0.5 and 0.75 and the messages
                    // read "1 of 4" to "4 of 4". Either call returning true means cancelled;
                    // because of the short-circuit, setMessage is not called once setProgress
                    // reports a cancel.
                    if (progressListener.setProgress((double) progress / numSequences) || progressListener.setMessage("Exporting Sequences (" + (progress + 1) + " of " + numSequences + ")")) {  // True when the export was canceled
                        return;
                    }
                    progress++;
                }
            }
            out.close();  // Properly close before swallowing the exception if the close fails
            out = null;
        } finally {
            GeneralUtilities.attemptClose(out);
        }
    }

    /**
     * Empty sequences and contig summaries produce no record, but their offset slot is still used
     * up by the caller's index.
     */
    private static void writeFastaRecord(SequenceDocument sequence, Long offset, SequenceType type, CompositeProgressListener progressListener, SafePrintWriter fastaWriter) throws IOException {
        if (sequence.getSequenceLength() == 0) {
            return;
        }
        if (sequence instanceof GenBankContigSummarySequence) {
            // Contig summary sequences are left out of the database
            return;
        }
        String sequenceString = sequence.getSequenceString();
        // Question marks are replaced by the type's maximal-ambiguity symbol before the residues
        // are written.
        sequenceString = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(type, sequenceString);
        // A null offset is printed as "null" by string concatenation. The original name is quoted
        // and escaped so it survives even though the record name below has its spaces replaced.
        String geneiousAttributes = " ByteAddress=" + offset + ", GeneiousOriginalName=\"" + escapeQuotes(sequence.getName()) + "\"";
        if (sequence.getDescription() != null) {
            geneiousAttributes += ", " + sequence.getDescription();
        }
        // For a sequence named "my seq" at offset 512 without a description, the header reads
        // >my_seq ByteAddress=512, GeneiousOriginalName="my seq".
        fastaWriter.println(">" + sequence.getName().replace(' ', '_') + geneiousAttributes);
        int length = sequenceString.length();

        // Wraps residues at 1000 characters per line, so 2500 residues give lines of 1000, 1000
        // and 500. A cancel stops mid-record and leaves the record cut short.
        for (int pos = 0; pos < length; pos += 1000) {
            if (progressListener.isCanceled())
                break;
            fastaWriter.println(sequenceString.substring(pos, Math.min(pos + 1000, length)));
        }
    }

    /**
     * Escapes double quotes and backslashes in a string with a backslash.
     * @return The string with quotes escaped.
     * @param s the string to escape
     */
    public static String escapeQuotes(String s) {
        // Backslashes are escaped too, so a name ending in a backslash cannot swallow the closing
        // quote. For example, a"b\c becomes a\"b\\c.
        StringBuilder escaped = new StringBuilder();
        for(char c : s.toCharArray()){
            if(c == '"'){
                escaped.append("\\\"");
            }else if(c == '\\'){
                escaped.append("\\\\");
            }else{
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Returns the database name, or null when none was given. Headless runs take the name without
     * any UI. On the event thread the prompt is shown directly; elsewhere it runs on the event
     * thread while this thread blocks until it finishes.
     */
    private static String toDatabaseName(final String baseName) {
        String filename;
        if (Geneious.isHeadless()) {
            Logs.info("Geneious is headless");
            filename = SequenceTypeRecorder.getHeadlessDatabaseName(baseName);
        } else if (SwingUtilities.isEventDispatchThread()) {
            filename = DatabaseFiles.promptForDatabaseName(baseName);
        } else {
            final AtomicReference<String> nameHolder = new AtomicReference<>();
            try {
                ThreadUtilities.invokeAndWait(() -> nameHolder.set(DatabaseFiles.promptForDatabaseName(baseName)));
            } catch (InterruptedException e) {
                // On interruption the holder stays empty, so null is returned and callers treat it
                // as a cancel.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // The prompt's own exception is unwrapped from the invocation wrapper and rethrown
                // as unchecked.
                throw new RuntimeException(e.getCause());
            }
            filename = nameHolder.get();
        }
        return filename;
    }


    /**
     * A missing path or a directory only shows an error dialog and returns, so the caller gets no
     * exception. A null name from toDatabaseName also ends the call without building anything.
     */
    static void installDatabase(String baseName, String filepath, SequenceType type, ProgressListener progressListener, SimpleListener dbChangeListener, boolean fixNames) throws DatabaseServiceException {
        final File file = new File(filepath);
        if (!file.exists()) {
            Dialogs.showMessageDialog("\"" + filepath + "\" does not exist.", "Cannot find " + file.getName(), GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
            return;
        }
        if (file.isDirectory()) {
            Dialogs.showMessageDialog("\"" + file.getName() + "\" is not a file.", "Error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
            return;
        }

        String filename = toDatabaseName(baseName);
        Logs.info("filename: " + filename);
        if (filename != null) {
            String blastInstallDir = BlastEnvironment.getInstance().getInstallDirectory();

            // The database file goes into the install's data directory as the name plus the type's
            // extension. formatDatabase later runs in that directory and gets only the file name.
            final File destinationFile = new File(blastInstallDir + File.separator + "data" + File.separator + filename + DatabaseFiles.getExtension(type));

            File sourceFile = file.getAbsoluteFile();
            File destination = destinationFile.getAbsoluteFile();
            progressListener.setMessage("Creating Database");
            try {
                buildDatabase(sourceFile, destination, type, progressListener, dbChangeListener, fixNames);
            } catch (IOException | DocumentOperationException | DocumentImportException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }
    }



    /**
     * The copy takes 95% of progress and formatting the last 5%. A cancel after copying deletes
     * the copied file. A cancel during formatting deletes the database, but the change listener
     * still fires afterwards.
     */
    private static void buildDatabase(final File sourceFile, final File destination,
                                      SequenceType type, ProgressListener progressListener,
                                      final SimpleListener dbChangeListener, boolean fixNames) throws IOException, DocumentImportException, DocumentOperationException {
        CompositeProgressListener subListener = new CompositeProgressListener(progressListener, 0.95, 0.05);

        try {
            if (fixNames) {
                // With fixNames the FASTA is rewritten line by line, with duplicate names resolved
                // and residues checked. Otherwise the file is copied byte for byte, and the copy
                // fails if the target already exists.
                copyAndVerifyFasta(sourceFile, destination, type, subListener);
            } else {
                FileUtilities.copyFile(sourceFile, destination, FileUtilities.TargetExistsAction.Fail, subListener);
            }
            if (subListener.isCanceled()) {
                destination.delete();
                return;
            }

            subListener.beginNextSubtask();
            subListener.setMessage("Formatting Database");
            subListener.setIndeterminateProgress();
            // The returned flag is not checked here. A failure that formatDatabase throws
            // propagates without the cleanup in the catch blocks below.
            formatDatabase(destination.getName(), type);
            if (subListener.isCanceled()) {
                DatabaseFiles.deleteDatabase(destination.getName(), false);
            }

            Logs.info("Firing listener");
            dbChangeListener.objectChanged();
            subListener.setComplete();

        } catch (IOException ex) {
            destination.delete();
            if (PrivateApiSettings.isNonInteractive()) throw ex;
            SwingUtilities.invokeLater(() -> Dialogs.showMessageDialog("Could not create database: " + ex.getMessage(), "Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR));
        } catch (DocumentImportException ex) {
            destination.delete();
            if (PrivateApiSettings.isNonInteractive()) throw ex;
            Dialogs.showMessageDialog("Could not create database: " + ex.getMessage(), "Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        }
    }

    /**
     * Formats the given file.
     *
     * @param filename The name of the file to format
     * @param type     The type of sequences in the fasta file
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          If there was an error formatting the database, or if there was some problem with the formatdb program
     */
    public static boolean formatDatabase(String filename, SequenceType type) throws DocumentOperationException {
        // Returns true on success. Returns false when the process cannot be run, or when it fails
        // in an interactive session after the error dialog. Throws in non-interactive or test runs
        // when the formatter fails.
        String blastInstallDir = BlastEnvironment.getInstance().getInstallDirectory();
        int isNuc = type == SequenceType.NUCLEOTIDE ? 1 : 0;

        boolean makeblastdb = BlastEnvironment.isBlastPlus();
        String formatexe = makeblastdb ? "makeblastdb" : "formatdb";
        String formatdatabaseCmdPath = blastInstallDir + File.separator + "bin" + File.separator + formatexe;
        String[] formatdatabaseCmd;
        if (makeblastdb) {
            // BLAST+ takes separate arguments, for example makeblastdb -in name -dbtype nucl
            // -input_type fasta. Legacy formatdb joins each flag and value into one argument, with
            // -pF for nucleotide and -pT for protein.
            formatdatabaseCmd = new String[]{formatdatabaseCmdPath, "-in", filename, "-dbtype", isNuc != 0 ? "nucl" : "prot", "-input_type", "fasta"};
        } else {
            formatdatabaseCmd = new String[]{formatdatabaseCmdPath,
                    "-i" + filename,
                    "-p" + (isNuc != 0 ? "F" : "T"),
            };
        }
        int execReturn;

        Logs.info(StringUtilities.join(" ", Arrays.asList(formatdatabaseCmd)));
        final ProcessOutputCapture capture = new ProcessOutputCapture();
        // All output is logged. Stderr is always captured, but stdout is captured only for
        // formatdb, so for makeblastdb only stderr counts toward the report below.
        Execution.OutputListener output = new Execution.OutputListener() {
            public void stdoutWritten(String text) {
                Logs.info(text);
                if (!makeblastdb) {
                    capture.append(text);
                }
            }

            public void stderrWritten(String text) {
                Logs.info(text);
                capture.append(text);
            }
        };
        Execution execution = new Execution(formatdatabaseCmd, ProgressListener.EMPTY, output, (String) null, true);
        execution.setWorkingDirectory(blastInstallDir + File.separator + "data");
        String formatdbErrors;
        try {
            execReturn = execution.execute();
        } catch (InterruptedException | IOException e) {
            Logs.info(e.toString());
            e.printStackTrace();
            return false;
        } finally {
            // The capture is closed and read even when execution threw, so the text is final
            // before it is checked.
            try {
                capture.close();
                formatdbErrors = capture.getText();
            } catch (IOException e) {
                formatdbErrors = "Could not retrieve errors: " + e.getMessage();
            }
        }

        // A report is produced only when text was captured. With no captured text the method
        // returns true without looking at the exit code. Exit code 0 with text is shown as a
        // warning, and a non-zero code as an error.
        if (!capture.isEmpty()) {
            boolean success = execReturn == 0;
            String message = formatMessage(formatexe, execReturn, formatdbErrors, success);
            // Interactive sessions show a dialog and return false on failure. Headless and test
            // runs cannot show dialogs, so a failure throws with the same message and a success
            // with output is only logged.
            if (!PrivateApiSettings.isNonInteractive() && !TestGeneious.isRunningTest()) {
                String title = (success ? "Warning" : "Error ") + " Creating Blast Database";
                Dialogs.DialogIcon image = success ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.ERROR;
                Dialogs.showMessageDialog(message, title, GuiUtilities.getMainFrame(), image);
                if (!success) {
                    // The partially built database is removed so a failed format leaves no files
                    // behind.
                    DatabaseFiles.deleteDatabase(filename, false);
                    return false;
                }
            } else {
                if (!success) {
                    DatabaseFiles.deleteDatabase(filename, false);
                    throw new DocumentOperationException(message);
                } else {
                    Logs.warning("error adding database:" + message);
                }
            }
        }
        return true;
    }

    /**
     * The exit code appears only in the failure text. The captured output is appended after the
     * heading line in both cases.
     */
    private static String formatMessage(String binary, int exitCode, String formatdbErrors, boolean success) {
        String result;
        if (success) {
            result = "Your blast database was created successfully.  " + binary + " encountered some warnings:\n";
        } else {
            result = "Creation of blast database failed. Exit code was " + exitCode + ". " + binary + " encountered the following errors:\n";
        }
        result += formatdbErrors;
        return result;
    }


    /**
     * Copies a FASTA file while checking its residues and making sequence names unique. The header
     * check rejects an empty file or one that does not start with '>', closing both streams and
     * deleting the output first. A failed residue check closes the streams but leaves the output
     * on disk; buildDatabase deletes it when it catches that exception.
     */
    public static void copyAndVerifyFasta(File checkFasta, File newFile, SequenceType type, ProgressListener progressListener) throws IOException, DocumentImportException {
        progressListener.setMessage("Copying and Verifying \"" + checkFasta.getName() + "\"");
        BufferedReader reader = new ImportLineReader(new FileReader(checkFasta));
        SafePrintWriter writer = new SafePrintWriter(new FileWriter(newFile));
        String line = reader.readLine();
        if (line == null) {
            reader.close();
            writer.close();
            newFile.delete();
            throw new DocumentImportException("File " + checkFasta + " is empty");
        }

        if (!line.startsWith(">")) {
            reader.close();
            writer.close();
            newFile.delete();
            throw new DocumentImportException(checkFasta.getName() + " is not a valid FASTA file!");
        }
        // The name is the whole header after '>', description included, so duplicates are detected
        // on full header text and any suffix goes at the end of that text.
        String name = line.substring(1);
        line = name;
        writer.println(">" + line);
        HashSet<String> nameSet = new HashSet<String>();
        nameSet.add(name);
        // Stays null until the first duplicate appears; after that the user's answer is reused for
        // the rest of the file.
        Boolean fixIssue = null;

        long reads = 0;
        // Becomes 1 once the sequence type of the file has been recorded
        int seqCheck = 0;
        long length = checkFasta.length();
        boolean checkForEnoughSpacesForADictionary = true;

        while ((line = reader.readLine()) != null) {
            if (progressListener.isCanceled()) {
                break;

            }
            // Progress is estimated from characters plus one per line against the file length. The
            // first header is not counted, so progress is approximate.
            reads += (line.length() + 1);
            progressListener.setProgress((double) reads / length);
            if (line.startsWith(">")) {
                name = line.substring(1);
                if (checkForEnoughSpacesForADictionary) {
                    // Checked before the current name is added, so tracking stops once 1000 names,
                    // generated ones included, are stored. After that, duplicates pass through
                    // unchanged. The notice depends on whether the user was asked: not yet asked,
                    // fixing chosen, or fixing refused, which shows nothing.
                    if (nameSet.size() >= 1000) {
                        checkForEnoughSpacesForADictionary = false;
                        if (fixIssue == null) {
                            Dialogs.showMessageDialog("There are too many sequences in this file for Geneious to keep track of the names in order to detect duplicates.", "Duplicate Names Ignored");
                        } else if (fixIssue) {
                            Dialogs.showMessageDialog("There are too many sequences in this file for Geneious to keep track of the names in order to detect duplicates.  Names will no longer be fixed.", "Duplicate Names Ignored");
                        }
                    }

                    if (!nameSet.add(name)) {
                        if (fixIssue == null) {
                            fixIssue = Dialogs.showYesNoDialog("<html>Your FASTA file contains multiple sequences with the same name.<br>Fix the names? (leaving the names as-is may affect BLAST results)</html>", "Duplicate Names", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
                        }
                        if (fixIssue) {
                            String newName = null;
                            int counter = 2;
                            // Tries suffixes from _2 upward until one is unused. Headers A, A, A
                            // become A, A_2 and A_3, because the third A finds A_2 already taken.
                            do {
                                newName = name + "_" + counter;
                                counter++;
                            } while (!nameSet.add(newName));
                            name = newName;
                        }
                    }
                }

                line = name;
                writer.println(">" + line);
                continue;
            }
            // Gap dashes are removed so aligned input can be indexed as raw sequence.
            line = line.replace("-", "");
            // The subtype is recorded from the first residue line that shows it. T or t records
            // DNA, with T checked before U; U or u records RNA; a line with neither leaves it
            // unrecorded, so later lines are checked. Protein is recorded on the first residue
            // line.
            if (seqCheck == 0) {
                if (type == SequenceType.NUCLEOTIDE) {
                    if (line.contains("T") || line.contains("t")) {
                        SequenceTypeRecorder.setSequenceType(newFile.getName(), SequenceTypeMarkers.DNA);
                        seqCheck = 1;
                    } else if (line.contains("U") || line.contains("u")) {
                        SequenceTypeRecorder.setSequenceType(newFile.getName(), SequenceTypeMarkers.RNA);
                        seqCheck = 1;
                    }
                } else {
                    SequenceTypeRecorder.setSequenceType(newFile.getName(), SequenceTypeMarkers.PROTEIN);
                    seqCheck = 1;
                }

            }
            boolean validSequence = isValidSequence(line, type);
            if (!validSequence) {
                reader.close();
                writer.close();
                throw new DocumentImportException(checkFasta.getName() + " is not a valid " + BlastProgram.sequenceTypeToString(type) + " FASTA file!");
            }
            // Long lines are rewrapped at 1000 characters, so a 2300-character line becomes 1000,
            // 1000 and 300. An empty line is copied as an empty line.
            while (line.length() > 1000) {
                writer.println(line.substring(0, 1000));
                line = line.substring(1000);
            }
            writer.println(line);
        }

        reader.close();
        writer.close();
        // A cancel leaves a partial copy, so it is deleted. Progress is still set to complete
        // afterwards.
        if (progressListener.isCanceled()) {
            newFile.delete();
        }
        progressListener.setProgress(1.0);
    }

    /**
     * An empty string is valid. Nucleotide input fails on any character without a nucleotide
     * state, without a dialog. Protein input accepts U or u beyond the standard amino acids; any
     * other unknown character shows a dialog naming it before returning false.
     */
    public static boolean isValidSequence(String sequence, SequenceType type) {
        for (int x = 0; x < sequence.length(); x++) {
            char base = sequence.charAt(x);
            if (type == SequenceType.NUCLEOTIDE) {
                if (Nucleotides.getState(base) == null) {
                    return false;
                }
            }

            else {
                if (AminoAcids.getState(base) == null) {
                    if (!(base == 'U' || base == 'u')) {
                        Dialogs.showMessageDialog(base + " is invalid in " + sequence, "Invalid Residue");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Holds the result of writeSequenceData. The unmodifiable wrappers are views over the caller's
     * lists and block changes through this object. Offsets are flat, while sequences are grouped
     * per document, in the same order.
     */
    static class DatabaseSequences {
        public final List<Long> offsets;
        public final List<Collection<SequenceDocument>> sequences;

        DatabaseSequences(List<Long> offsets, List<Collection<SequenceDocument>> sequences) {
            this.offsets = Collections.unmodifiableList(offsets);
            this.sequences = Collections.unmodifiableList(sequences);
        }
    }
}
