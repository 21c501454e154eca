/*
 * Builds local BLAST databases, either from sequence documents or from an existing FASTA file.
 * createDatabase collects the sequences, asks for a free name on the Swing thread, writes the
 * sequences to an intermediate FASTA file in the user data directory and passes that file to
 * createDatabaseInBackground. That method checks the file and picks the target path under the
 * local BLAST data directory. It then starts a worker thread that copies the file, optionally
 * verifying it with copyAndVerifyFasta, and runs formatdb through formatBlastDatabase. Progress
 * and cancellation flow through one CompositeProgressListener, and the change listener is notified
 * after the formatting step.
 */
package unnamed;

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
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.NucleotideSummaryGenbankDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseType;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastDatabase;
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

/**
 * Creates local BLAST databases from sequence documents or FASTA files.
 */
class BlastDatabaseCreator {
    /**
     * Returns before the database exists, because formatting runs on the thread started by
     * createDatabaseInBackground. A null name from the dialog ends the call without writing
     * anything.
     */
    static void createDatabase(String databaseName, AnnotatedPluginDocument[] documents) throws IOException, DocumentOperationException {
        List<SequenceDocument> seqDocuments = collectSequences(documents);

        // The type of the whole database comes from the first collected sequence, so the documents
        // must yield at least one sequence; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        SequenceType sequenceType = SequenceUtilities.getSequenceType(seqDocuments.get(0));

        final String chosenName = askDatabaseName(databaseName, sequenceType);
        if (chosenName == null) {
            return;
        }

        // The intermediate FASTA is named after the chosen database and marked for deletion at JVM
        // exit, since the database is built from a copy of it.
        final File databaseFile = DataDirectory.getFileInUserDataDirectory(chosenName + ".fasta");
        databaseFile.deleteOnExit();

        final ProgressFrame frame = new ProgressFrame("Creating Database", "Loading Sequences", 500, false);
        // The frame's bar is split into 30% for writing the FASTA and 70% for the part that
        // createDatabaseInBackground divides again between copying and formatting.
        final CompositeProgressListener progressBar = new CompositeProgressListener(frame, new double[]{0.3, 0.7});
        writeFasta(seqDocuments, sequenceType, databaseFile, progressBar);

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                // Moves the bar into the 70% part before the background thread starts reporting
                // into it. validate is true, so the written file goes through copyAndVerifyFasta.
                progressBar.beginNextSubtask();
                final SimpleListener changeListener = BlastDatabases.getChangeListener();
                BlastDatabaseCreator.createDatabaseInBackground(chosenName, databaseFile.getAbsolutePath(), sequenceType, progressBar, changeListener, true);
            }
        });
    }

    private static void writeFasta(List<SequenceDocument> sequenceDocuments, SequenceType sequenceType, File fastaFile, CompositeProgressListener progressBar) throws IOException, DocumentOperationException {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(fastaFile);
            PrintWriter output = new PrintWriter(fileWriter);

            // Progress after each document is i/size; for example, the third of four documents
            // reports 2/4 = 0.5. A true result from setProgress stops writing early and leaves a
            // partial file. The finally block closes the writer on every exit path.
            for (int i = 0; i < sequenceDocuments.size(); i++) {
                SequenceDocument document = sequenceDocuments.get(i);
                writeSequence(document, sequenceType, progressBar, output);
                if (progressBar.setProgress((double) i / sequenceDocuments.size())) {
                    return;
                }
            }

        } finally {
            GeneralUtilities.attemptClose(fileWriter);
        }
    }

    /**
     * A document that is not a SequenceDocument is cast to SequenceListDocument, so any other type
     * raises ClassCastException. From a list, the nucleotide sequences are added first and then
     * the amino acid sequences.
     */
    private static List<SequenceDocument> collectSequences(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<SequenceDocument> seqDocuments = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument doc : documents) {
            PluginDocument document = doc.getDocument();
            if (document instanceof SequenceDocument) {
                seqDocuments.add((SequenceDocument) document);
            } else {
                SequenceListDocument listDocument = (SequenceListDocument) document;
                seqDocuments.addAll(listDocument.getNucleotideSequences());
                seqDocuments.addAll(listDocument.getAminoAcidSequences());
            }
        }
        return seqDocuments;
    }

    private static void writeSequence(SequenceDocument sequenceDocument, SequenceType sequenceType, CompositeProgressListener progress, PrintWriter output) throws DocumentOperationException {
        // Empty sequences and summary records produce no FASTA record at all.
        if (sequenceDocument.getSequenceLength() == 0) {
            return;
        }

        // summary records are skipped
        if (sequenceDocument instanceof NucleotideSummaryGenbankDocument) {
            return;
        }

        // Question marks become the maximal ambiguity symbol of the chosen type, so unknown
        // positions use a symbol of the sequence alphabet.
        String sequence = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(sequenceType, sequenceDocument.getSequenceString());

        // Spaces in the name become underscores, so the whole name stays one whitespace-free token
        // ahead of the optional description.
        output.println(">" + sequenceDocument.getName().replace(' ', '_') + (sequenceDocument.getDescription() != null ? " " + sequenceDocument.getDescription() : ""));
        int pos = 0;
        int length = sequence.length();
        // A 2500-residue sequence, for example, is written as lines of 1000, 1000 and 500
        // characters. A cancel stops between lines and leaves the record truncated.
        while (pos < length && !progress.isCanceled()) {
            int charactersToWrite = Math.min(1000, length - pos);
            output.println(sequence.substring(pos, pos + charactersToWrite));
            pos += 1000;
        }
    }

    private static String askDatabaseName(final String defaultName, final SequenceType sequenceType) {
        // The dialog runs on the Swing event thread while this thread waits, and the
        // AtomicReference carries the answer back. If the wait is interrupted, the reference stays
        // null and createDatabase treats it like a cancelled dialog.
        final AtomicReference<String> result = new AtomicReference<String>();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    result.set(BlastDatabases.getAvailableDatabaseName(defaultName, sequenceType));
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // A failure inside the dialog is rethrown as a RuntimeException whose cause is the
            // original exception.
            throw new RuntimeException(e.getCause());
        }

        return result.get();
    }

    /**
     * Copies a local database fasta file into the databases directory and creates the blast database files for it.
     *
     * @param databaseName The name of the database to use.
     * @param filePath     The full path to the fasta file to create the database from.
     * @param type         The sequence type (nucleotide or protein) in the fasta file.
     */
    static void createDatabaseInBackground(String databaseName, String filePath, SequenceType type, ProgressListener progressListener, final SimpleListener changeListener, final boolean validate) {
        final File file = new File(filePath);

        // The existence and directory checks show their error dialogs on the calling thread and
        // return before any thread is started.
        if (!file.exists()) {
            Dialogs.showMessageDialog("\"" + filePath + "\"" + " does not exist.",
                    "Cannot find " + file.getName(),
                    GuiUtilities.getMainFrame(),
                    Dialogs.DialogIcon.ERROR);
            return;
        }
        if (file.isDirectory()) {
            Dialogs.showMessageDialog("\"" + file.getName() + "\"" + " is not a file.",
                    "Error",
                    GuiUtilities.getMainFrame(),
                    Dialogs.DialogIcon.ERROR);
            return;
        }

        // The name is normalized with toUnderscored before the path is built, matching the names
        // that getAvailableDatabaseName checks.
        databaseName = BlastDatabaseUtilities.toUnderscored(databaseName);
        final String path = LocalBlastDatabase.getInstance().getPath();

        // For example, a nucleotide database named ecoli targets <local BLAST path>/data/ecoli.nt,
        // and a protein database targets ecoli.aa.
        final File databaseFile = new File(path + File.separator + "data" + File.separator + databaseName + BlastDatabases.getFileSuffix(type));

        final File sourceFileAbs = file.getAbsoluteFile();
        final File databaseFileAbs = databaseFile.getAbsoluteFile();
        progressListener.setMessage("Creating Database");
        // Of the part this call receives, 95% covers copying or verification and 5% covers
        // formatdb, which reports only indeterminate progress.
        final CompositeProgressListener finalProgressListener = new CompositeProgressListener(progressListener, new double[]{.95, .05});
        // All copying and formatting happens on this new thread, so the method returns at once.
        // Results reach the user only through dialogs and the change listener.
        new Thread("Create local blast database") {
            @Override
            public void run() {
                buildDatabase(sourceFileAbs, databaseFileAbs, type, finalProgressListener, changeListener, validate);
            }
        }.start();
    }

    /**
     * Every failure path deletes the target file. The final setProgress(1.0) is reached unless a
     * cancellation check returns early.
     */
    private static void buildDatabase(File source, final File target, SequenceType type,
                                      CompositeProgressListener progress, SimpleListener changeListener, boolean validate) {
        try {
            if (validate) {
                copyAndVerifyFasta(source, target, type, progress);
            } else {
                // Without validation the file is copied unchanged, and the copy fails if the
                // target already exists.
                FileUtilities.copyFile(source, target, FileUtilities.TargetExistsAction.Fail, progress);
            }

            // A cancel during copying leaves a partial target, which is deleted before formatdb
            // runs.
            if (progress.isCanceled()) {
                target.delete();
                return;
            }

            // Create the database using formatdb
            progress.beginNextSubtask();
            progress.setMessage("Formatting Database");
            progress.setIndeterminateProgress();

            // Only the file name is passed, because formatBlastDatabase runs formatdb with the
            // data directory as its working directory.
            formatBlastDatabase(target.getName(), type);

            if (progress.isCanceled()) {
                // A cancel seen after formatting deletes every file in the data directory whose
                // name starts with the target name, which covers the copy and formatdb's files.
                // Listeners are notified in either case.
                BlastDatabases.deleteDatabaseFiles(target.getName());
            }
            changeListener.objectChanged();

            if (progress.isCanceled()) {
                return;
            }

        } catch (final IOException ioException) {
            target.delete();
            // This dialog is posted to the Swing thread with invokeLater, while the
            // DocumentImportException dialog below is shown directly from the worker thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog("Could not create database: " + ioException.getMessage(), "Could not create database",
                            GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                }
            });
            target.delete();

        } catch (DocumentImportException e) { // the file wasn't a valid FASTA file
            // copyAndVerifyFasta raises this for an empty file, a first line without '>' or an
            // invalid residue.
            target.delete();
            Dialogs.showMessageDialog("Could not create database: " + e.getMessage(), "Could not create database",
                    GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        }

        // Completes the progress bar after success or after a handled error; the returns on
        // cancellation skip this step.
        progress.setProgress(1.0);
    }

    /**
     * @param databaseName file name of the database in the data directory
     * @param sequenceType type of the sequences in the database
     * @return true if formatdb was successful, false otherwise
     */
    public static boolean formatBlastDatabase(String databaseName, SequenceType sequenceType) {
        String path = LocalBlastDatabase.getInstance().getPath();

        // The formatdb executable is looked up under bin of the local BLAST installation.
        String command = path + File.separator + "bin" + File.separator + "formatdb";

        boolean nucleotide = sequenceType == SequenceType.NUCLEOTIDE;

        // A file ecoli.nt with a nucleotide type, for example, gives formatdb -iecoli.nt -pF, and
        // a protein type gives -pT. Each option is joined to its value with no space.
        final String[] params = new String[3];
        params[0] = command;
        params[1] = "-i" + databaseName;
        params[2] = "-p" + (nucleotide ? "F" : "T");

        Logs.temp(StringUtilities.join(" ", Arrays.asList(params)));
        // Stdout and stderr lines are collected into one text, each line ending in a newline. The
        // AtomicReference lets the anonymous listener replace the text.
        final AtomicReference<String> output = new AtomicReference<String>();
        output.set("");

        Execution.OutputListener outputListener = new Execution.OutputListener() {
            @Override
            public void stdoutWritten(String s) {
                Logs.temp(s);
                String oldMessage = output.get();
                output.set(oldMessage + s + "\n");
            }

            @Override
            public void stderrWritten(String s) {
                Logs.warning(s);
                String oldMessage = output.get();
                output.set(oldMessage + s + "\n");
            }
        };

        int result;

        // execute blocks until formatdb exits and returns its exit code. An interruption or I/O
        // failure only logs and returns false, with no dialog and no file cleanup.
        Execution execution = new Execution(params, ProgressListener.EMPTY, outputListener, null, true);
        execution.setWorkingDirectory(path + File.separator + "data");
        try {
            result = execution.execute();
            String out = output.get();
            Logs.temp(out);
        } catch (InterruptedException e1) {
            String out = e1.toString();
            Logs.temp(out);
            e1.printStackTrace();
            return false;
        } catch (IOException e1) {
            String out = e1.toString();
            Logs.temp(out);
            e1.printStackTrace();
            return false;
        }

        // Any output at all triggers the dialog, unless the code is running from a script. Exit
        // code 0 then shows a warning; any other code shows an error, deletes the files starting
        // with the database name and returns false. With empty output the exit code is not checked
        // and true is returned.
        if (!output.get().equals("") && !PrivateApiUtilities.isRunningFromScript()) {
            final boolean formatDBSuccessful = (result == 0);
            final String title = (formatDBSuccessful ? "Warning" : "Error ") + " Creating Blast Database";
            final Dialogs.DialogIcon error = formatDBSuccessful ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.ERROR;
            String message;
            if (formatDBSuccessful) {
                message = "Your blast database was created successfully.  Formatdb encountered some warnings:\n";
            } else {
                message = "Creation of blast database failed. Exit code was " + result + ". Formatdb encountered the following errors:\n";
            }
            final String finalMessage = message + output.get();

            Dialogs.showMessageDialog(finalMessage, title, GuiUtilities.getMainFrame(), error);

            if (!formatDBSuccessful) {
                BlastDatabases.deleteDatabaseFiles(databaseName);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies a fasta file, checking that it holds valid sequences of the given type.
     * <p/>
     * Changes in the copy:
     * <ol>
     * <li>Gaps are removed.
     * <li>Sequence lines longer than 1000 characters are wrapped.
     * <li>Duplicate sequence names get a "_#" suffix if the user agrees.
     * </ol>
     * The database type is remembered from the first sequence line that shows it.
     *
     * @param input            The original fasta file.
     * @param output           The file to write the checked copy to.
     * @param seqType          The type of sequences expected in the file.
     * @param progressListener A ProgressListener for monitoring the progress of the copy
     * @throws IOException             if there was an error reading from <code>input</code> or writing to <code>output</code>.
     * @throws DocumentImportException if the file is empty or is not a valid fasta file of the given type.
     */
    public static void copyAndVerifyFasta(File input, File output, SequenceType seqType, ProgressListener progressListener) throws IOException, DocumentImportException {
        progressListener.setMessage("Copying and Verifying \"" + input.getName() + "\"");
        // Both streams are closed explicitly before each exception thrown below and at the end.
        BufferedReader in = new BufferedReader(new FileReader(input));
        PrintWriter out = new PrintWriter(new FileWriter(output));

        String line = in.readLine();
        // Only the first line must be a header. An empty file or a first line without '>' fails
        // before any sequence is read, leaving the output created but empty.
        if (line == null) {
            in.close();
            out.close();
            throw new DocumentImportException("File " + input + " is empty");
        }

        if (!line.startsWith(">")) {
            in.close();
            out.close();
            throw new DocumentImportException(input.getName() + " is not a valid FASTA file!");
        }

        String currentName = line.substring(1, line.length());
        out.println(">" + currentName);

        // replaceNames stays null until the first duplicate, then holds the user's one answer for
        // the rest of the file, so the question is asked at most once.
        Boolean replaceNames = null;
        // names holds every header already written, including generated ones, so a new suffix
        // never repeats an earlier name.
        Set<String> names = new HashSet<String>();
        names.add(currentName);
        // totalBytes estimates the bytes read as characters plus one per line break. After three
        // 60-character lines of an 1830-byte file, for example, progress is 183/1830 = 0.1.
        long totalBytes = 0;
        // housePlantsGoodForCatsAndDogs becomes true once a database type has been recorded, so
        // rememberDatabaseType is called at most once.
        boolean housePlantsGoodForCatsAndDogs = false;

        String newLine;
        // stops early if the user cancels
        while ((newLine = in.readLine()) != null && !progressListener.isCanceled()) {
            totalBytes += newLine.length() + 1;
            line = newLine;
            progressListener.setProgress(totalBytes / (double) input.length());
            if (line.startsWith(">")) {
                String nextName = line.substring(1, line.length());

                // names.add returns false for a name already written. If the user declines
                // renaming, the duplicate is written unchanged.
                if (!names.add(nextName)) {
                    if (replaceNames == null) {
                        replaceNames = Dialogs.showYesNoDialog("<html>Your FASTA file contains multiple sequences with the same name.<br>" +
                                "Fix the names? (leaving the names as-is may affect BLAST results)</html>", "Duplicate Names", GuiUtilities.getMainFrame(),
                                Dialogs.DialogIcon.QUESTION);
                    }

                    if (replaceNames) {
                        // Suffixes start at _2 and count up until an unused name is found. A third
                        // seq after seq and seq_2, for example, becomes seq_3. Each candidate past
                        // 100 is logged.
                        int counter = 2;
                        String temp;

                        while (true) {
                            temp = nextName + "_" + counter;
                            if (counter > 100) {
                                Logs.temp(temp);
                            }
                            counter++;
                            if (names.add(temp)) {
                                break;
                            }
                        }

                        nextName = temp;
                    }
                }
                out.println(">" + nextName);
                continue;
            }

            // Gap characters are dropped before type detection and validation, so gapped FASTA is
            // accepted.
            String s = line.replace("-", "");

            if (!housePlantsGoodForCatsAndDogs) {
                // For nucleotides, the first line containing T or t records DNA, and otherwise one
                // containing U or u records RNA; lines with neither leave the type undecided. A
                // protein file records AMINO_ACID on its first sequence line. The output file name
                // is the key.
                if (seqType == SequenceType.NUCLEOTIDE) {
                    if (s.contains("T") || s.contains("t")) {
                        BlastDatabaseUtilities.rememberDatabaseType(output.getName(), DatabaseType.DNA);
                        housePlantsGoodForCatsAndDogs = true;
                    } else if (s.contains("U") || s.contains("u")) {
                        BlastDatabaseUtilities.rememberDatabaseType(output.getName(), DatabaseType.RNA);
                        housePlantsGoodForCatsAndDogs = true;
                    }
                } else {
                    BlastDatabaseUtilities.rememberDatabaseType(output.getName(), DatabaseType.AMINO_ACID);
                    housePlantsGoodForCatsAndDogs = true;

                }
            }

            // One invalid line aborts the whole copy. When the copy is called from buildDatabase,
            // the partial output is then deleted there.
            if (!isValidSequence(s, seqType)) {
                in.close();
                out.close();
                throw new DocumentImportException(input.getName() + " is not a valid " + BlastProgram.sequenceTypeToString(seqType) + " FASTA file!");
            }
            // Long lines are wrapped; a 1200-character line, for example, becomes lines of 1000
            // and 200.
            while (s.length() > 1000) {
                out.println(s.substring(0, 1000));
                s = s.substring(1000);
            }
            out.println(s);
        }
        in.close();
        out.close();
        // On cancel the incomplete copy is deleted here, and buildDatabase then sees the same
        // cancel flag.
        if (progressListener.isCanceled()) {
            output.delete();
        }
        progressListener.setProgress(1.0);
    }

    public static boolean isValidSequence(String s, SequenceType type) {
        // An empty string has no characters to reject and counts as valid, so blank lines pass.
        // Amino acid checks accept U or u even without a state. Only an invalid amino acid shows a
        // dialog naming the character and the line.
        for (int i = 0; i < s.length(); i++) {
            char curChar = s.charAt(i);
            if (type == SequenceType.NUCLEOTIDE) {
                if (Nucleotides.getState(curChar) == null) {
                    return false;
                }
            } else {
                if (AminoAcids.getState(curChar) == null) {
                    if (curChar == 'U' || curChar == 'u') {
                        continue;
                    }

                    Dialogs.showMessageDialog(curChar + " is invalid in " + s, "Invalid Residue");
                    return false;
                }
            }
        }
        return true;
    }
}
