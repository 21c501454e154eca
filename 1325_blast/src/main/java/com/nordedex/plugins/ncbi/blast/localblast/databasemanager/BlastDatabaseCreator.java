/*
 * Builds local BLAST databases either from sequence documents or from an existing FASTA file.
 * Documents must share one alphabet. They are first written in binary to a database file while
 * each one's byte offset is recorded, then exported as FASTA with that offset in each header. The
 * FASTA file is then copied into the base directory's data folder, either through a check or as a
 * plain copy. The check validates residues, records whether the content is DNA, RNA or protein,
 * and can rename duplicate names. formatdb then indexes the copy, and failures are shown as
 * dialogs.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.fileimportexport.ImportFileReader;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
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
import com.nordedex.plugins.ncbi.blast.FastaSequenceType;
import com.nordedex.plugins.ncbi.blast.localblast.DatabaseContext;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.Log;

/**
 * Creates local BLAST databases from sequence documents or FASTA files using formatdb.
 */
class BlastDatabaseCreator {

    /**
     * Counts nucleotide and protein sequences across all documents. A mix of both, or neither,
     * throws; otherwise the one alphabet present is returned.
     */
    private static SequenceDocument.Alphabet detectAlphabet(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        long nucs = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE);
        long prots = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.PROTEIN);

        if(nucs > 0 && prots > 0) {
            throw new DocumentOperationException("There are both nucleotide and amino acid sequences. Select sequence lists " +
                                                         "with just one type of sequence present.");
        } else if (nucs == 0 && prots == 0) {
            throw new DocumentOperationException("There are no sequences selected");
        } else if (nucs > 0) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        }
        return SequenceDocument.Alphabet.PROTEIN;
    }

    static void createDatabase(String pathToDatabase, AnnotatedPluginDocument[] documents, ProgressListener callback) throws IOException, DocumentOperationException {
        SequenceDocument.Alphabet alphabet = detectAlphabet(documents);
        // The first sequence decides the sequence type for the whole database, which relies on
        // detectAlphabet having allowed only one alphabet.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY);
        SequenceType sequenceType = SequenceUtilities.getSequenceType(sequences.get(0));
        String databaseFileName = resolveFileName(pathToDatabase);

        // A null name from resolveFileName means no database name was obtained, and nothing is
        // written.
        if(databaseFileName != null) {
            // temporary FASTA file the sequences are exported to
            File fastaFile = FileUtilities.createTempFile(databaseFileName, ".fasta", false);

            // Exporting takes the first 30% of the given progress and creating the database the
            // remaining 70%.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(callback, new double[] { 0.3, 0.7 });
            // Offsets are recorded in document order, so offset i in the list belongs to sequence
            // i.
            List<Long> offsets = writeSequencesAndRecordOffsets(databaseFileName, sequences, sequenceType);
            exportFasta(sequences, offsets, sequenceType, fastaFile, compositeProgressListener);
            compositeProgressListener.beginNextSubtask();
            // Duplicate names are allowed here, so the copy step checks residues and may rename
            // duplicate headers.
            createDatabaseFromFile(databaseFileName, fastaFile.getAbsolutePath(), sequenceType, compositeProgressListener, BlastDatabaseFiles.getChangeListener(), true);
        }
    }

    /**
     * Writes out the sequence documents to a file so that we can get the byte addresses.
     *
     * @param databaseFileName the name of the BLAST database
     * @param sequenceDocuments the sequences to write
     * @param type the type of the sequences
     * @return the list of byte addresses
     * @throws IOException if the file couldn't be written
     */
    private static List<Long> writeSequencesAndRecordOffsets(String databaseFileName, List<? extends SequenceDocument> sequenceDocuments, SequenceType type) throws IOException {
        OutputStreamThatCountsBytesWritten out = new OutputStreamThatCountsBytesWritten(new BufferedOutputStream(new FileOutputStream(BlastDatabaseFiles.getDatabaseFile(databaseFileName, type))));
        List<Long> byteAddresses = new ArrayList<Long>();
        DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {

            for(SequenceDocument sequence : sequenceDocuments) {
                // The count is read before writing, so each address is where its sequence starts.
                // The first is always 0, and if that sequence takes 120 bytes the second is 120.
                byteAddresses.add(out.getBytesWritten());
                DataInputOutputUtilities.writeSequence(dataOutputStream, sequence, ProgressListener.EMPTY);
            }
        } finally {
            GeneralUtilities.attemptClose(dataOutputStream);
        }
        return byteAddresses;
    }

    /**
     * Writes one FASTA record per document, pairing document i with byte address i, and updates
     * progress after each. The loop returns early when setProgress or setMessage returns true, and
     * the writer is closed in every case.
     */
    private static void exportFasta(List<? extends SequenceDocument> annotatedDocuments, List<Long> byteAddresses, SequenceType sequenceType, File fastaFile, CompositeProgressListener compositeProgressListener) throws IOException, DocumentOperationException {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(fastaFile);
            PrintWriter out = new PrintWriter(fileWriter);

            for(int i = 0; i < annotatedDocuments.size(); i++) {

                // A null address list makes each header read ByteAddress=null.
                writeFastaRecord(annotatedDocuments.get(i), byteAddresses == null ? null : byteAddresses.get(i), sequenceType, compositeProgressListener, out);
                // Progress is i divided by the count, so with 4 documents it reads 0, 0.25, 0.5
                // and 0.75. The message counts from 1.
                if(compositeProgressListener.setProgress(i / (double)annotatedDocuments.size()) || compositeProgressListener.setMessage("Exporting Sequences (" + (i + 1) + " of " + annotatedDocuments.size() +")")) {
                    return;
                }
            }

        } finally {
            GeneralUtilities.attemptClose(fileWriter);
        }
    }

    private static void writeFastaRecord(SequenceDocument doc, Long byteAddress, SequenceType sequenceType, CompositeProgressListener progress, PrintWriter out) throws DocumentOperationException {
        // Empty documents and GenBank contig summaries produce no record even though they were
        // given a byte address, so records and addresses no longer line up one to one.
        if(doc.getSequenceLength() == 0) {
            return;
        }
        if(doc instanceof GenBankContigSummarySequence) {
            return;
        }

        // Question marks are replaced with the maximal ambiguity symbol for the sequence type.
        String sequenceString = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(sequenceType, doc.getSequenceString());


        // For a document named my seq at address 42 with no description, the header line becomes
        // >my_seq ByteAddress=42, GeneiousOriginalName="my seq".
        String blastHeader = " ByteAddress=" + byteAddress + ", GeneiousOriginalName=\"" + escapeQuotes(doc.getName()) + "\"";
        if(doc.getDescription() != null) {
            blastHeader += ", " + doc.getDescription();
        }
        // Spaces become underscores so the whole name forms the first word of the header.
        out.println(">" + doc.getName().replace(' ','_') + blastHeader);

        int sequenceLength = sequenceString.length();
        // Residues are written at most 1000 per line, so 2500 residues give lines of 1000, 1000
        // and 500. Cancelling stops the record between lines.
        for(int i = 0; i < sequenceLength && !progress.isCanceled(); i+= 1000) {
            out.println(sequenceString.substring(i, Math.min(i + 1000, sequenceLength)));
        }
    }

    /**
     * takes a string and escapes all \ and " characters preceding them with an extra backslash
     * @param str the string whose quotes need to be escaped
     * @return the string that has its quotes escaped
     */
    public static String escapeQuotes(String str) {
        StringBuilder builder = new StringBuilder();
        // For the input a"b\c the result is a\"b\\c.
        for(char c : str.toCharArray()) {
            if (c == '\"') {
                builder.append("\\\"");
            } else if (c == '\\') {
                builder.append("\\\\");
            } else {
                builder.append(c);
            }
        }
        return builder.toString();

    }

    /**
     * Gets the database file name: on a server through DatabaseFormatter, otherwise through
     * BlastDatabaseFiles on the Swing event thread. That call is made directly when already on the
     * event thread, and otherwise waited for with invokeAndWait.
     */
    private static String resolveFileName(final String name) {
        if(Geneious.isServer()) {
            return DatabaseFormatter.resolveFileName(name);
        }
        if(SwingUtilities.isEventDispatchThread()) {
            return BlastDatabaseFiles.getDatabaseFileName(name);
        } else {
            final AtomicReference<String> databaseFileName = new AtomicReference<String>();
            try {
                // The name comes back through an AtomicReference because the anonymous Runnable
                // cannot assign a local variable.
                ThreadUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        databaseFileName.set(BlastDatabaseFiles.getDatabaseFileName(name));
                    }
                });
            } catch (InterruptedException e) {
                //ignore
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // A failure inside the Runnable is rethrown unchecked with its cause.
                throw new RuntimeException(e.getCause());

            }
            // After an interrupt nothing may have been set, so this can be null, which callers
            // treat as no name.
            return databaseFileName.get();
        }
    }

    /**
     * Shows an error dialog and returns if the FASTA path is missing or is a directory. Otherwise
     * it copies the file to the data folder under the resolved name and formats it there.
     */
    static void createDatabaseFromFile(String pathToDatabase, String fastaFile, SequenceType type, ProgressListener callback, SimpleListener changeListener, boolean allowDuplicateNames) {
        File fastaSequenceFile = new File(fastaFile);
        if(!fastaSequenceFile.exists()) {
            Dialogs.showMessageDialog("\""+fastaFile+"\"" + " does not exist.", "Cannot find " + fastaSequenceFile.getName(), GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
            return;
        } else if(fastaSequenceFile.isDirectory()) {
            Dialogs.showMessageDialog("\""+fastaSequenceFile.getName()+"\"" + " is not a file.", "Error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
            return;
        }
        String databaseFileName = resolveFileName(pathToDatabase);

        if(databaseFileName != null) {
            DatabaseContext context = DatabaseContext.getInstance();
            String pathToNewDatabases = context.getBaseDirectory();

            // With the name mydb, the target is <base>/data/mydb followed by the suffix
            // BlastDatabaseFiles gives for the type.
            File newFastaFile = new File(pathToNewDatabases + File.separator + "data" + File.separator + databaseFileName + BlastDatabaseFiles.getFileSuffix(type));
            File f = fastaSequenceFile.getAbsoluteFile();
            File g = newFastaFile.getAbsoluteFile();
            callback.setMessage("Creating Database");
            copyAndFormat(f, g, type, callback, changeListener, allowDuplicateNames);
        }
    }


    /**
     * Copying takes 95% of progress and formatting 5%. With duplicates allowed, the copy goes
     * through copyAndVerifyFasta; otherwise the file is copied as is, and an existing target makes
     * the copy fail.
     */
    private static void copyAndFormat(File fastaSequenceFile, File newFastaFile, SequenceType type, ProgressListener callback, SimpleListener changeListener, boolean allowDuplicateNames) {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(callback, new double[] { 0.95, 0.05 });
        try {
            if(allowDuplicateNames) {
                copyAndVerifyFasta(fastaSequenceFile, newFastaFile, type, compositeProgressListener);
            } else {
                FileUtilities.copyFile(fastaSequenceFile, newFastaFile, FileUtilities.TargetExistsAction.Fail, compositeProgressListener);
            }
            // A cancel during copying removes the partial copy before formatdb runs.
            if(compositeProgressListener.isCanceled()) {
                newFastaFile.delete();
                return;
            }
            compositeProgressListener.beginNextSubtask();
            compositeProgressListener.setMessage("Formatting Database");
            compositeProgressListener.setIndeterminateProgress();
            // Only the file name is passed because formatdb runs with the data folder as its
            // working directory.
            formatDatabase(newFastaFile.getName(), type);
            if(compositeProgressListener.isCanceled()) {
                // A cancel during formatting removes the new database's files, and the change
                // listener is still notified afterwards.
                BlastDatabaseFiles.removeDatabaseFiles(newFastaFile.getName());
            }
            changeListener.objectChanged();
            compositeProgressListener.setComplete();
        } catch (final IOException ex) {
            // The partial copy is removed, and the error dialog is queued on the Swing event
            // thread with invokeLater.
            newFastaFile.delete();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog("Could not create database: " + ex.getMessage(), "Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                }
            });
            newFastaFile.delete();
        } catch (DocumentImportException ex) {
            // A file that copyAndVerifyFasta rejects as empty, not FASTA, or holding invalid
            // residues has its copy removed and the reason shown.
            newFastaFile.delete();
            Dialogs.showMessageDialog("Could not create database: " + ex.getMessage(), "Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        }
    }

  /**
   * Runs formatdb from the bin folder on a file in the data folder, logging and collecting its
   * output. Returns false if the process cannot be run or waited for, and also when the dialog
   * branch below meets a non-zero exit code. In every other case it returns true.
   */
  public static boolean formatDatabase(String fastaFilePath, SequenceType sequenceType) {


        DatabaseContext context = DatabaseContext.getInstance();
        String pathToScripts = context.getBaseDirectory();
        String formatDBFullPath = pathToScripts + File.separator + "bin" + File.separator + "formatdb";

        boolean sequenceIsNucleotide = sequenceType == SequenceType.NUCLEOTIDE;
        String[] args = new String[] {formatDBFullPath, "-i" + fastaFilePath,  "-p" + (sequenceIsNucleotide ?  "F" : "T")};
        Log.info(StringUtilities.join(" ", Arrays.asList(args)));
        final ProcessOutputCollector collector = new ProcessOutputCollector();
        Execution.OutputListener listener = new Execution.OutputListener() {
            @Override
              public void stdoutWritten(String message) {
                Log.info(message);
                collector.appendLine(message);
            }

            @Override
             public void stderrWritten(String message) {
                Log.error(message);
                collector.appendLine(message);
            }
        };
        Execution execution = new Execution(args, ProgressListener.EMPTY, listener,  null, true);



        // The data folder is the working directory, so a bare file name given with -i resolves
        // there.
        execution.setWorkingDirectory(pathToScripts + File.separator + "data");

        int exitFlag;
        String errors;
        try {
            exitFlag = execution.execute();
        } catch (InterruptedException e) {
            Log.info(e.toString());
            e.printStackTrace();
            return false;
        }
        catch (IOException e) {
            Log.info(e.toString());
            e.printStackTrace();
            return false;
        } finally {
            // the collected output is read however formatdb ended
            try {
                // The collected output is read here whether formatdb returned or threw. If reading
                // fails, the text states why instead.
                collector.readAll();
                errors = collector.getText();
            } catch (IOException e) {
                errors = "Could not retrieve errors: " + e.getMessage();
            }
        }

        // This branch runs only when the collector's hasErrors is false and the session is
        // interactive. Exit code 0 shows a warning with the output and keeps the database. Any
        // other code shows an error, removes the database files and returns false.
        if(!collector.hasErrors() && !PrivateApiUtilities.isNonInteractive()) {
            boolean warning = exitFlag == 0;
            String title = (warning ? "Warning" : "Error ") + " Creating Blast Database";
            Dialogs.DialogIcon icon = warning ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.ERROR;
            String message = warning ? "Your blast database was created successfully.  Formatdb encountered some warnings:\n" : ("Creation of blast database failed. Exit code was " + exitFlag + ". Formatdb encountered the following errors:\n");
            Dialogs.showMessageDialog(message + errors, title, GuiUtilities.getMainFrame(), icon);
            if(!warning) {
                BlastDatabaseFiles.removeDatabaseFiles(fastaFilePath);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies a FASTA file line by line while validating it. The first line must be a header.
     * Headers are copied, optionally renaming duplicates. Sequence lines lose their dashes, are
     * checked against the alphabet, and are rewritten at most 1000 residues per line. A cancel
     * stops the copy and deletes the output.
     */
    public static void copyAndVerifyFasta(File in, File out, SequenceType type, ProgressListener progressListener) throws IOException, DocumentImportException {
        progressListener.setMessage("Copying and Verifying \"" + in.getName() + "\"");
        BufferedReader input = new ImportFileReader(new FileReader(in));
        PrintWriter output = new PrintWriter(new FileWriter(out));

        String line = input.readLine();
        if(line == null) {
            throw new DocumentImportException("File " + in + " is empty");
        } if(!line.startsWith(">")) {
            throw new DocumentImportException(in.getName() + " is not a valid FASTA file!");
        }

        // Names are stored without the leading > so duplicates are compared by name alone.
        line = line.substring(1, line.length());
        output.println(">" + line);
        HashSet<String> sequenceNames = new HashSet<String>();
        sequenceNames.add(line);
        // fixNames stays null until the user is asked at the first duplicate, and that answer is
        // reused for every later duplicate.
        Boolean fixNames = null;

        // Tracking stops once 1000 names are held, and later headers are copied with no duplicate
        // check.
        boolean fixingNames = true;
        long bytesRead = 0;

        boolean fileChecked = false;
        long length = in.length();
        while((line = input.readLine()) != null && !progressListener.isCanceled()) {
            // Progress is characters read plus one per line break, divided by the file length. In
            // a 10,000-byte file, 2,500 counted characters give 0.25.
            bytesRead += line.length() + 1;  // +1 is for the newline because we're reading the file line by line
            progressListener.setProgress(bytesRead /  (double)length);
            if(line.startsWith(">")) {

                line = line.substring(1, line.length());
                if(fixingNames) {
                    // The notice depends on the earlier answer: a user who was never asked is told
                    // duplicates are ignored, a yes answer is told renaming stops, and a no answer
                    // gets no notice.
                    if(sequenceNames.size() >= 1000) {
                        fixingNames = false;
                        if(fixNames == null) {
                            Dialogs.showMessageDialog("There are too many sequences in this file for Geneious to keep track of the names in order to detect duplicates.", "Duplicate Names Ignored" );
                        } else if(fixNames) {
                            Dialogs.showMessageDialog("There are too many sequences in this file for Geneious to keep track of the names in order to detect duplicates.  Names will no longer be fixed.", "Duplicate Names Ignored" );
                        }
                    }
                    if(!sequenceNames.add(line)) {
                        if(fixNames == null) {
                            fixNames = Dialogs.showYesNoDialog("<html>Your FASTA file contains multiple sequences with the same name.<br>Fix the names? (leaving the names as-is may affect BLAST results)</html>", "Duplicate Names", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
                        }
                        if(fixNames) {
                            // Suffixes are tried from _2 upward. If A and A_2 are taken, A_2 fails
                            // and i becomes 3, then A_3 is added and i becomes 4, so --i gives 3
                            // and the header becomes A_3.
                            int i = 2;
                            while(!sequenceNames.add(line + "_" + i++));
                            line += "_" + --i;
                        }
                    }
                }
                output.println(">" + line);
            } else {
                // Dashes are removed first, so alignment gaps do not count as invalid residues.
                line = line.replace("-", "");
                if(!fileChecked) {
                    if (type == SequenceType.NUCLEOTIDE){
                        // For nucleotides, the first line with T or t records DNA and the first
                        // with U or u records RNA. Lines with neither leave the check open for
                        // later lines.
                        if(line.contains("T") || line.contains("t")){
                            DatabaseFormatter.recordSequenceType(out.getName(), FastaSequenceType.DNA);
                            fileChecked = true;
                        } else if(line.contains("U") || line.contains("u")){
                            DatabaseFormatter.recordSequenceType(out.getName(), FastaSequenceType.RNA);
                            fileChecked = true;
                        }
                    } else {
                        DatabaseFormatter.recordSequenceType(out.getName(), FastaSequenceType.PROTEIN);
                        fileChecked = true;
                    }
                }
                // Both files are closed before throwing, and copyAndFormat then deletes the
                // partial output.
                if(!isValidResidues(line, type)) {
                    input.close();
                    output.close();
                    throw new DocumentImportException(in.getName() + " is not a valid " + BlastProgram.sequenceTypeToString(type) + " FASTA file!");
                }
                // A 2300-residue line becomes lines of 1000, 1000 and 300.
                while(line.length() > 1000) {
                    output.println(line.substring(0, 1000));
                    line = line.substring(1000);
                }
                output.println(line);
            }
        }
        input.close();
        output.close();
        // A cancelled copy is incomplete, so it is deleted.
        if(progressListener.isCanceled()) {
            out.delete();
        }
        progressListener.setProgress(1.0);
    }

    /**
     * Returns false at the first character the alphabet does not recognise. For protein, U and u
     * are also accepted and a rejected residue is shown in a dialog; nucleotide failures show no
     * dialog.
     */
    public static boolean isValidResidues(String sequenceString, SequenceType type){
        for(int i = 0; i < sequenceString.length(); i++){
            char c = sequenceString.charAt(i);
            if(type == SequenceType.NUCLEOTIDE){
                if(Nucleotides.getState(c) == null) {
                    return false;
                }
            } else {
                if(AminoAcids.getState(c) == null && c != 'U' && c != 'u') {
                    Dialogs.showMessageDialog(c + " is invalid in " + sequenceString, "Invalid Residue");
                    return false;
                }
            }
        }
        return true;
    }

}
