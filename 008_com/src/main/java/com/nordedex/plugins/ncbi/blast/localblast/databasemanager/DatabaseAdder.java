/*
 * Builds a local BLAST database either from Geneious documents or from an existing FASTA file. For
 * documents, it gathers the sequences, writes them as FASTA into the user data directory, and
 * passes that file to the file path. The file path checks the file, resolves a name on the Swing
 * thread and starts a background thread. That thread copies the file into the database data folder
 * (optionally validating residues and fixing duplicate names), runs formatdb there and fires the
 * databases-changed listener. Progress is divided through nested CompositeProgressListeners so one
 * frame covers export, copy and format.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastDatabase;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.utilities.DataDirectory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class DatabaseAdder {
    /**
     * Entry point for documents. One ProgressFrame covers both export and database creation, and
     * the method returns once the creation thread has started, not when formatting ends.
     */
    static void addDatabase(final String nameToUse, final AnnotatedPluginDocument[] documents) throws IOException, DocumentOperationException {
        List<SequenceDocument> sequences = getSequences(documents);
        // The whole database takes its type from the first sequence, so at least one sequence is
        // required and every sequence is written under that one type.
        final SequenceType documentsSequenceType = SequenceUtilities.getSequenceType(sequences.get(0));

        final String finalName = getFinalNameForDatabase(nameToUse);
        // A null name means no usable name was settled on, so nothing is written.
        if(finalName == null) {
            return;
        }

        // The export lives in the user data directory and is only removed when the JVM exits,
        // because the background copy still reads it after this method returns.
        final File tempFile = DataDirectory.getFileInUserDataDirectory(finalName + ".fasta");
        tempFile.deleteOnExit();
        final ProgressFrame frame = new ProgressFrame("Creating Database", "Exporting Sequences", 500, true);
        // Export gets the first 30% of the frame and the creation step gets the remaining 70%.
        final CompositeProgressListener composite = new CompositeProgressListener(frame, 0.3, 0.7);
        writeDatabaseFile(sequences, documentsSequenceType, tempFile, composite);
        // beginNextSubtask moves the composite into its 70% share before the second overload
        // starts. verify is true, so the exported text is checked again while it is copied.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                composite.beginNextSubtask();
                addDatabase(finalName, tempFile.getAbsolutePath(), documentsSequenceType, composite, DatabaseManager.getDatabasesChangedListener(), true);
            }
        });
    }

    /**
     * Writes each sequence in order to outputFile and closes the writer in finally, even when
     * writing throws or is cancelled.
     */
    private static void writeDatabaseFile(List<SequenceDocument> sequences, SequenceType sequenceType, File outputFile, CompositeProgressListener progressListener) throws IOException, DocumentOperationException {
        FileWriter fw = null;
        try {
            fw = new FileWriter(outputFile);
            PrintWriter pw = new PrintWriter(fw);
            for (int i = 0, sequencesSize = sequences.size(); i < sequencesSize; i++) {
                SequenceDocument sequence = sequences.get(i);
                writeDocument(sequence, sequenceType, progressListener, pw);
                // Progress is reported before counting the sequence just written; with 4 sequences
                // the values go 0, 0.25, 0.5, 0.75.
                double progress = (double)i / sequencesSize;
                // Either call returning true is treated as a cancel: the loop stops and the partly
                // written file is left as is.
                if(progressListener.setProgress(progress)
                        || progressListener.setMessage("Exporting Sequences (" + (i + 1) + " of " + sequences.size() + ")")) {
                    return;
                }
            }
        } finally {
            GeneralUtilities.attemptClose(fw);
        }
    }

    /**
     * Plain sequence documents are added directly. Any other document is cast to a sequence list
     * and contributes its nucleotide sequences followed by its amino acid ones.
     */
    private static List<SequenceDocument> getSequences(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocument();
            if(DocumentType.isSequence(pluginDocument)) {
                sequences.add((SequenceDocument)pluginDocument);
            }else {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)pluginDocument;
                sequences.addAll(sequenceListDocument.getNucleotideSequences());
                sequences.addAll(sequenceListDocument.getAminoAcidSequences());
            }
        }
        return sequences;
    }

    /**
     * Writes one FASTA record; empty sequences and GenBankContigSummarySequence entries produce no
     * output.
     */
    private static void writeDocument(SequenceDocument sequence, SequenceType sequenceType, CompositeProgressListener progressListener, PrintWriter pw) throws DocumentOperationException {
        if(sequence.getSequenceLength() == 0) {
            return;
        }

        if(sequence instanceof GenBankContigSummarySequence) {
            return;
        }

        // Question marks become the maximal ambiguity symbol for the chosen type before the
        // residues are written.
        String sequenceString = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(sequenceType, sequence.getSequenceString());
        // Spaces in the name become underscores because a FASTA identifier ends at the first
        // whitespace. The description, when not null, follows after one space.
        pw.println(">"+sequence.getName().replace(' ', '_') + (sequence.getDescription() != null ? " "+sequence.getDescription() : ""));
        int length = sequenceString.length();
        // Residues are wrapped at 1000 per line, so 2500 residues give lines of 1000, 1000 and
        // 500. A cancel stops the record part-way.
        for (int i = 0; i < length && !progressListener.isCanceled(); i+=1000) {
            pw.println(sequenceString.substring(i, Math.min(i+1000, length)));
        }
    }

    /**
     * Calls DatabaseManager.getValidName on the Swing event thread: directly if already on it,
     * otherwise through invokeAndWait, which blocks the caller until the result is set.
     */
    private static String getFinalNameForDatabase(final String initialName) {
        if(SwingUtilities.isEventDispatchThread()) {
            return DatabaseManager.getValidName(initialName);
        } else {
            final AtomicReference<String> finalName = new AtomicReference<String>();
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        finalName.set(DatabaseManager.getValidName(initialName));
                    }
                });
            } catch (InterruptedException e) {
                // On interruption the reference is still empty, so null is returned and callers
                // abandon the operation.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // A failure inside getValidName resurfaces in the calling thread as an unchecked
                // exception wrapping the original cause.
                throw new RuntimeException(e.getCause());
            }
            return finalName.get();
        }
    }

    /**
     * Entry point for an existing file. It reports a missing path or a directory in an error
     * dialog, resolves the final name, then starts creation on a new thread and returns at once;
     * verify selects a validating copy.
     */
    static void addDatabase(final String nameToUse, final String fileName, final SequenceType sequenceType, final ProgressListener progressListener, final SimpleListener databasesChangedListener, final boolean verify) {
        File file = new File(fileName);
        if (!file.exists()) {
            Dialogs.showMessageDialog("\"" + fileName + "\"" + " does not exist.",
                    "Cannot find " + file.getName(),
                    GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
            return;
        }
        if(file.isDirectory()) {
            Dialogs.showMessageDialog("\"" + file.getName() + "\"" + " is not a file.",
                    "Error",
                    GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
            return;
        }
        final String finalName = getFinalNameForDatabase(nameToUse);


        if (finalName == null) {
            return;
        }

        String databasePath = LocalBlastDatabase.getInstance().getPath();

        // The destination is <database path>/data/<name><suffix>, with the suffix chosen by
        // DatabaseManager from the sequence type.
        File databaseFile = new File(databasePath + File.separator+ "data" + File.separator + finalName + DatabaseManager.getSuffix(sequenceType));

        final File inFile = file.getAbsoluteFile();
        final File outFile = databaseFile.getAbsoluteFile();

        progressListener.setMessage("Creating Database");

        // Copying gets 95% of the given listener and formatting gets the last 5%.
        final CompositeProgressListener listener = new CompositeProgressListener(progressListener, 0.95, 0.05);

        Thread thread = new Thread("Create local blast database") {
            public void run() {
                createLocalBlastDatabase(inFile, outFile, sequenceType, listener, databasesChangedListener, verify);
            }
        };
        thread.start();
    }

    /**
     * Runs on the creation thread: copy, then format, then notify. A cancel after copying deletes
     * the copy. An IOException or DocumentImportException deletes the output and shows an error
     * dialog.
     */
    private static void createLocalBlastDatabase(File inFile, File outFile, SequenceType sequenceType, CompositeProgressListener listener, final SimpleListener databasesChangedListener, boolean verify) {
        try {
            if (verify) {
                copyFileWithValidation(inFile, outFile, sequenceType, listener);
            } else {
                // Without validation the file is copied as is, and the copy fails if the
                // destination already exists.
                FileUtilities.copyFile(inFile, outFile, FileUtilities.TargetExistsAction.Fail, listener);
            }

            if (listener.isCanceled()) {
                outFile.delete();
                return;
            }

            // Formatting reports no measurable progress, so the second subtask shows an
            // indeterminate bar.
            listener.beginNextSubtask();
            listener.setMessage("Formatting Database");
            listener.setIndeterminateProgress();
            formatDatabase(outFile.getName(), sequenceType);
            if (listener.isCanceled()) { // remove database if it was formatted completely, but not quite done.
                DatabaseManager.removeDatabase(outFile.getName());
            }
            // The listener fires even after a cancel removed the database, so listeners are told
            // about the change either way.
            databasesChangedListener.objectChanged();

            if (listener.isCanceled()) {
                return;
            }
        } catch (IOException ex) {
            outFile.delete();
            // The dialog is posted to the Swing event thread because this code runs on the
            // creation thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog("Could not create database: " + ex.getMessage(), "Could not create database",
                            GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                }
            });
            outFile.delete();
        } catch (DocumentImportException e) {
            outFile.delete();
            Dialogs.showMessageDialog("Could not create database: " + e.getMessage(), "Could not create database",
                    GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        }
        // Reached after success or after a handled exception; cancelled runs return earlier and
        // skip it.
        listener.setProgress(1.0);
    }

    /**
     * Runs formatdb from <database path>/bin on a file in the data folder and returns whether
     * formatting counts as successful.
     */
    public static boolean formatDatabase(String fileToFormat, SequenceType sequenceType) {
        String databasePath = LocalBlastDatabase.getInstance().getPath();

        String execPath = databasePath + File.separator+ "bin" + File.separator + "formatdb";
        boolean proteins = sequenceType != SequenceType.NUCLEOTIDE;
        // Option values are appended without a space; a nucleotide file "mydb.nt" gives
        // "-imydb.nt" and "-pF". Any type other than NUCLEOTIDE counts as protein and gives "-pT".
        String[] command = {execPath, "-i" + fileToFormat, "-p" + (proteins ? "T" : "F")};
        Logs.temp(StringUtilities.join(" ", Arrays.asList(command)));
        final AtomicReference<String> errors = new AtomicReference<String>();
        // Both stdout and stderr are collected into one string, so any output at all from formatdb
        // is reported below as warnings or errors.
        errors.set("");
        Execution.OutputListener listener = new Execution.OutputListener() {
            public void stdoutWritten(String s) {
                Logs.temp(s);
                errors.set(errors.get()+s+"\n");
            }

            public void stderrWritten(String s) {
                Logs.warning(s);
                errors.set(errors.get()+s+"\n");
            }
        };
        Execution process = new Execution(command, ProgressListener.EMPTY, listener, null, true);
        // The working directory is the data folder, so the bare file name passed to -i resolves
        // there.
        process.setWorkingDirectory(databasePath + File.separator + "data");
        int exitStatus = 0;

        try {
            exitStatus = process.execute();
            Logs.temp(errors.get());
        } catch (InterruptedException e) {
            // If formatdb cannot be run or the wait is interrupted, false is returned with no
            // dialog and nothing removed.
            Logs.temp(e.toString());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Logs.temp(e.toString());
            e.printStackTrace();
            return false;
        }

        // A dialog appears only when formatdb printed something and the code is not running from a
        // script. With no output, true is returned whatever the exit status.
        if(!errors.get().equals("") && !PrivateApiUtilities.isRunningFromScript()) {
            // Exit status 0 makes the dialog a warning and keeps the database. Any other status
            // shows an error, removes the database and returns false.
            boolean successful = exitStatus == 0;
            String title = (successful ? "Warning" : "Error ") + " Creating Blast Database";
            Dialogs.DialogIcon icon = successful ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.ERROR;
            String message =
                successful ? "Your blast database was created successfully.  Formatdb encountered some warnings:\n"
                            : "Creation of blast database failed. Exit code was " + exitStatus + ". Formatdb encountered the following errors:\n";
            Dialogs.showMessageDialog(message + errors.get(),
                    title,
                    GuiUtilities.getMainFrame(),
                    icon);

            if (!successful) {
                DatabaseManager.removeDatabase(fileToFormat);
                return false;
            }
        }

        return true;
    }

    /**
     * Copies a FASTA file line by line while checking it. The first line must be a header,
     * duplicate headers may be renamed, dashes are stripped, residues are checked against the
     * sequence type and long lines are rewrapped. The first suitable sequence line also records
     * the database type.
     */
    public static void copyFileWithValidation(File sourceFile, File destFile, SequenceType sequenceType, ProgressListener listener)
            throws IOException, DocumentImportException {
        listener.setMessage("Copying and Verifying \"" + sourceFile.getName() + "\"");
        BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
        PrintWriter writer = new PrintWriter(new FileWriter(destFile));
        String line = reader.readLine();
        if (line == null) {
            throw new DocumentImportException("File " + sourceFile + " is empty");
        }
        if (!line.startsWith(">")) {
            throw new DocumentImportException(sourceFile.getName() + " is not a valid FASTA file!");
        }
        // Headers are stored without the '>' so later headers are compared by name alone.
        String header = line.substring(1, line.length());
        writer.println(">" + header);

        Set<String> sequenceNames = new HashSet<String>();
        sequenceNames.add(header);
        // Stays null until the first duplicate, so the user is asked at most once and that answer
        // applies to every later duplicate.
        Boolean renameCopies = null;


        long num = 0;
        boolean bStart = false;
        while((line = reader.readLine()) != null && !listener.isCanceled()) {
            // Each line after the first adds its length plus one for the newline, measured against
            // the file size. Two 99-character lines in a 400-byte file give 0.25 then 0.5; CRLF
            // endings make this approximate.
            num += line.length() + 1;
            listener.setProgress((double)num / sourceFile.length());
            if (line.startsWith(">")) {
                String newHeader = line.substring(1, line.length());
                boolean existed = !sequenceNames.add(newHeader);
                if(existed) {
                    if (renameCopies == null) {
                        renameCopies = Dialogs.showYesNoDialog(
                                "<html>Your FASTA file contains multiple sequences with the same name.<br>" +
                                "Fix the names? (leaving the names as-is may affect BLAST results)</html>",
                                "Duplicate Names", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
                    }
                    if(renameCopies) {
                        // Takes the first free suffix from _2 upward, so a third "seqA" becomes
                        // "seqA_3" once "seqA_2" is in the set. Each chosen name is added to the
                        // set so later records see it.
                        for (int i = 2; true; i++) {
                            String copyNewHeader = newHeader + "_" + i;
                            if(i > 100) {
                                Logs.temp(copyNewHeader);
                            }
                            if(sequenceNames.add(copyNewHeader)) {
                                newHeader = copyNewHeader;
                                break;
                            }
                        }
                    }
                }

                writer.println(">" + newHeader);
            }
            else {
                // Dashes are removed from sequence lines before checking, so gaps never reach the
                // copy.
                line = line.replace("-", "");
                //detect sequence type (DNA, RNA or amino acid)
                if (!bStart) {
                    if(sequenceType == SequenceType.NUCLEOTIDE) {
                        if (line.contains("T") || line.contains("t")) {
                            DatabaseManagerUtilities.setDatabaseType(destFile.getName(), com.nordedex.plugins.ncbi.blast.SequenceType.Dna);
                            bStart = true;
                        } else if (line.contains("U") || line.contains("u")) {
                            DatabaseManagerUtilities.setDatabaseType(destFile.getName(), com.nordedex.plugins.ncbi.blast.SequenceType.Rna);
                            bStart = true;
                        }
                    } else {
                        DatabaseManagerUtilities.setDatabaseType(destFile.getName(), com.nordedex.plugins.ncbi.blast.SequenceType.AminoAcid);
                        bStart = true;
                    }
                }

                // One invalid line aborts the copy with both streams closed;
                // createLocalBlastDatabase then deletes the partial destination.
                if (!residuesOK(line, sequenceType)) {
                    reader.close();
                    writer.close();
                    throw new DocumentImportException(sourceFile.getName() + " is not a valid " + BlastProgram.sequenceTypeToString(sequenceType) + " FASTA file!");
                }

                // Long lines are rewrapped at 1000 characters, matching the layout writeDocument
                // produces.
                while(line.length() > 1000) {
                    writer.println(line.substring(0, 1000));
                    line = line.substring(1000);
                }
                writer.println(line);
            }
        }

        reader.close();
        writer.close();
        // A cancelled copy removes its partial destination here before returning.
        if (listener.isCanceled()) {
            destFile.delete();
        }
        listener.setProgress(1.0);
    }

    /**
     * Returns true when every character maps to a state of the given alphabet; an empty string
     * passes.
     */
    public static boolean residuesOK(String residues, SequenceType sequenceType) {
        for (int i = 0; i < residues.length(); i++) {
            char residue = residues.charAt(i);

            if (sequenceType == SequenceType.NUCLEOTIDE) {
                if (Nucleotides.getState(residue) == null) {
                    return false;
                }
            } else {
                // For non-nucleotide types, U and u are accepted in addition to the AminoAcids
                // states, and the first bad residue is shown in a dialog. The nucleotide branch
                // returns false without a dialog.
                if (AminoAcids.getState(residue) == null && residue != 'U' && residue != 'u') {
                    Dialogs.showMessageDialog(residue + " is invalid in " + residues, "Invalid Residue");
                    return false;
                }
            }
        }
        return true;
    }

}
