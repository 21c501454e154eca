/*
 * Turns selected Geneious documents, or an existing FASTA file, into a local BLAST database.
 * createDatabase checks that the documents share one sequence type and resolves a database name.
 * It then writes each sequence in binary form through exportSequences, recording byte offsets, and
 * writes a FASTA file whose header lines carry those offsets. That file goes to buildDatabase and
 * prepareDatabase, which copy it into the data directory under the BLAST installation, optionally
 * checking residues and renaming duplicate headers through copyAndVerifyFasta. formatDatabase then
 * runs makeblastdb or formatdb in that directory, and errors surface as exceptions or dialogs
 * depending on shutdown or test state.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.fileimportexport.LineEndingReader;
import com.nordedex.geneious.common.DocumentCopies;
import com.nordedex.geneious.common.privateapi.GeneiousShutdownChecker;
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
import com.nordedex.plugins.ncbi.blast.SequenceAlphabet;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastConfig;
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

import unnamed.Logger;

/**
 * A utility for creating BLAST databases
 *
 */
class BlastDatabaseCreator {

    /**
     * Progress is split so that writing the FASTA file takes the first 30% and building the
     * database the remaining 70%. Nothing is built when the resolved name is null. IOException,
     * DatabaseServiceException and OutOfMemoryError are all rethrown as
     * DocumentOperationException.
     */
    static void createDatabase(String name, AnnotatedPluginDocument[] documents, final ProgressListener progressListener) throws DocumentOperationException {

        // Validate documents
        SequenceType type = null;
        // Documents that report no sequence type are skipped. The first typed document fixes the
        // type, and any later document of the other type is rejected. For example, nucleotide then
        // protein throws, while nucleotide, untyped, nucleotide passes.
        for(AnnotatedPluginDocument doc : documents)  {
            List<SequenceType> t = SequenceUtilities.getSequenceType(doc);
            if(t.size() == 2) {
                throw new DocumentOperationException("The document "+doc.getName()+" has both Nucleotide and Amino Acid sequences. Cannot make a "+
                        "database out of both simultaneously; please either discard this document from your selection or extract the sequences into 2 separate lists before continuing");
            }else if(t.size() == 1) {
                SequenceType thisType = t.get(0);
                if(type == null) {
                    type = thisType;
                }else if (thisType != type){
                    throw new DocumentOperationException("You selected documents with both Nucleotide and Amino Acid sequences. Can only make a database out of one type at a time");
                }
            }
        }
        // Reached when no document reported a type, including when the array is empty.
        if(type == null) {
            throw new DocumentOperationException(documents.length == 1 ? "The selected document, "+documents[0].getName()+", did not have any " : "None of " +
                                    "the selected documents had amino acid/nucleotide sequences. Please select one or more documents that do");
        }

        // A null result from name resolution, such as after an interrupted wait, makes the method
        // return without writing anything.
        String safeName = getNameOnEventThread(name);
        
        //create the fasta file
        if(safeName != null) {
            try {
                // The temporary FASTA file is named after the resolved name. The binary export
                // written by exportSequences goes to a separate file chosen by DatabaseFiles.
                File fastafile = FileUtilities.createTempFile(safeName, ".fasta", false);

                CompositeProgressListener composite = new CompositeProgressListener(progressListener, 0.3, 0.7);
                // Offsets and groups come back in the same traversal order, which writeFastaFile
                // relies on when it pairs the n-th sequence with the n-th offset.
                WrittenSequences writtenSequences = exportSequences(safeName, documents, type);
                writeFastaFile(writtenSequences.documentGroups, writtenSequences.offsets, type, fastafile, composite);

                // Moves to the 70% share so that buildDatabase reports into the second subtask.
                composite.beginNextSubtask();
                // Passing true makes the copy into the BLAST data directory check residues and
                // duplicate names.
                buildDatabase(safeName, fastafile.getAbsolutePath(), type, composite, DatabaseFiles.createChangeListener(), true);    
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }catch(OutOfMemoryError e) {
                throw new DocumentOperationException("out of memory");
            }
        }
    }

    /**
     * Gathers the document's displayable field values, leaving out DocumentCopies.EXCLUDED_FIELDS
     * and null values. It then adds each note field under a copy of its DocumentField. Note values
     * are put even when null and replace any earlier value under an equal key, so notes win over
     * displayable fields.
     */
    @SuppressWarnings( { "SuspiciousMethodCalls" })
    private static Map<DocumentField, Object> collectFieldValues(AnnotatedPluginDocument document) {
        Map<DocumentField, Object> fieldValuesMap = new HashMap<DocumentField, Object>();
        for(DocumentField field : document.getDisplayableFields()) {
            if(!DocumentCopies.EXCLUDED_FIELDS.contains(field)) {
                Object value = document.getFieldValue(field);
                if(value != null) {
                    fieldValuesMap.put(field, value);
                }
            }
        }

        for(DocumentNote note : document.getDocumentNotes(false).getAllNotes()) {
            for(DocumentNoteField field : note.getFields()) {
                fieldValuesMap.put(field.getDocumentFieldCopy(), note.getFieldValue(field.getCode()));
            }
        }
        return fieldValuesMap;
    }

    /**
     * Holds the byte offset of each exported sequence together with the per-document groups the
     * sequences came from. Offsets form one flat list across all groups, in the order the
     * sequences were written. Both lists are held as read-only views of the lists passed in.
     */
    static class WrittenSequences {
        public final List<Long> offsets;
        public final List<Collection<SequenceDocument>> documentGroups;

        WrittenSequences(List<Long> offsets, List<Collection<SequenceDocument>> documentGroups) {
            this.offsets = Collections.unmodifiableList(offsets);
            this.documentGroups = Collections.unmodifiableList(documentGroups);
        }
    }

    /** Exports sequences to a binary file in preparation for writing a fasta file.
     */
    static WrittenSequences exportSequences(final String name, final AnnotatedPluginDocument[] sequences, final SequenceType type) throws IOException, DocumentOperationException {

        // The alphabet matters only for documents that are not themselves SequenceDocuments, where
        // it selects which sequences are extracted.
        final SequenceDocument.Alphabet alphabet = type == SequenceType.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        // Counting bytes above the buffer gives the logical position in the file, so each recorded
        // offset marks where that sequence's record starts.
        final OutputStreamThatCountsBytesWritten outputStream = new OutputStreamThatCountsBytesWritten(
                new BufferedOutputStream(new FileOutputStream(DatabaseFiles.getFastaFile(name, type)))
        );
        DataOutputStream dataOut = new DataOutputStream(outputStream);
        final List<Long> offsets = new ArrayList<Long>();
        final List<Collection<SequenceDocument>> allSequences = new ArrayList<Collection<SequenceDocument>>();
        try{
            for(AnnotatedPluginDocument document : sequences) {
                Collection<SequenceDocument> sequenceDocuments;
                // A document whose class is a SequenceDocument is copied and given the values
                // gathered by collectFieldValues, so the exported record carries them. The cast
                // requires DocumentCopies.copy to return a DefaultSequenceDocument.
                if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    sequenceDocuments = new ArrayList<SequenceDocument>();
                    DefaultSequenceDocument copy = (DefaultSequenceDocument)DocumentCopies.copy((SequenceDocument) document.getDocument());
                    for(Map.Entry<DocumentField, Object> fieldAndValue : collectFieldValues(document).entrySet()) {
                        copy.setFieldValue(fieldAndValue.getKey(), fieldAndValue.getValue());
                    }
                    sequenceDocuments.add(copy);
                } else {
                    sequenceDocuments = SequenceUtilities.getSequencesWithoutImmediateLoading(new AnnotatedPluginDocument[]{document}, alphabet);
                }

                for (SequenceDocument sequenceDocument : sequenceDocuments){
                    // The offset is taken before writing. For example, the first sequence records
                    // 0, and a second records however many bytes the first used.
                    offsets.add(outputStream.getBytesWritten());
                    DataInputOutputUtilities.writeSequence(dataOut, sequenceDocument, ProgressListener.EMPTY);
                }
                // Each input document adds exactly one group, possibly empty, so groups line up
                // with the input documents.
                allSequences.add(sequenceDocuments);
            }
            // Closing here and nulling the reference leaves the finally block nothing to close on
            // success. On an exception the stream is still open, and the finally block closes it.
            dataOut.close();
            dataOut = null;
            return new WrittenSequences(offsets, allSequences);
        }finally{
            GeneralUtilities.attemptClose(dataOut);
        }
    }

    /**
     * Takes in a list of lists of sequence documents and writes them to a fasta file
     * @param documents The sequence documents to output
     * @param offsets File address offsets of the sequence with the matching index.  Can be null.
     * @param type Type of sequences
     * @param outputFile The fasta file where the sequences will be written
     * @param progressListener used for updating progress or aborting
     * @throws IOException If there is a problem writing
     */
    private static void writeFastaFile(List<Collection<SequenceDocument>> documents, List<Long> offsets, SequenceType type, File outputFile, CompositeProgressListener progressListener)
            throws IOException, DocumentOperationException {
        FileWriter out = null;
        try {
            out = new FileWriter(outputFile);
            SafePrintWriter safePrintWriter = new SafePrintWriter(out);
            // The total is counted first so progress can be a fraction. For example, with 4
            // sequences the third record reports 2/4 = 0.5 and the message "3 of 4".
            int totalNumberOfSequences = 0;
            for(Collection<SequenceDocument> seqOutput : documents) {
                totalNumberOfSequences += seqOutput.size();
            }
            int sequences = 0;
            for(Collection<SequenceDocument> seqOutput : documents) {
                for(SequenceDocument document : seqOutput) {
                    // The counter also advances for records that writeSequenceRecord skips. This
                    // keeps the index into offsets aligned with exportSequences, which recorded an
                    // offset for every sequence.
                    Long fileAddressOffset = offsets == null ? null : offsets.get(sequences);
                    writeSequenceRecord(document, fileAddressOffset, type, progressListener, safePrintWriter);
                    // A true result from either call stops writing early. The writer is then
                    // closed by the finally block, and the partly written file stays in place.
                    if(progressListener.setProgress(sequences / (double)totalNumberOfSequences) || progressListener.setMessage("Exporting Sequences ("+(sequences+1)+" of "+totalNumberOfSequences+")")) {
                        return;
                    }
                    sequences++;
                }
            }
            out.close();
            out = null;
        }
        finally
        {
			GeneralUtilities.attemptClose(out);
		}
    }

    /**
     * Empty sequences and contig summaries are skipped and write nothing. The header uses the
     * name, with spaces turned to underscores, as the identifier, then adds the byte offset, the
     * quoted original name and any description. For example, "my seq" at offset 128 with
     * description "clone 4" gives >my_seq ByteAddress=128, GeneiousOriginalName="my seq", clone 4.
     */
    private static void writeSequenceRecord(SequenceDocument sequence, Long fileAddressOffset, SequenceType type, CompositeProgressListener progressListener, SafePrintWriter safePrintWriter) throws DocumentOperationException, IOException {
        if(sequence.getSequenceLength() == 0) {
            return;
        }
        if(sequence instanceof GenBankContigSummarySequence) {
            return;
        }
        // Question marks become the type's maximal ambiguity symbol before writing.
        String sequenceString = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(type, sequence.getSequenceString());

        String defline = " ByteAddress="+(fileAddressOffset)+", GeneiousOriginalName=\""+escapeQuotes(sequence.getName())+"\"";
        if(sequence.getDescription() != null) {
            defline += ", "+sequence.getDescription();
        }

        safePrintWriter.println(">"+sequence.getName().replace(' ', '_') +defline);

        int length = sequenceString.length();
        // Residues are written 1000 per line, so 2500 residues give lines of 1000, 1000 and 500. A
        // cancel stops the loop between lines and leaves the record truncated.
        for(int i=0; i<length && !progressListener.isCanceled(); i+=1000) {
            safePrintWriter.println(sequenceString.substring(i, Math.min(i+1000, length)));
        }
    }

    /**
     * Puts a backslash before each double quote and backslash, so the name can sit inside the
     * quoted GeneiousOriginalName value. For example, the input a"b\c becomes a\"b\\c.
     */
    public static String escapeQuotes(String name) {
        StringBuilder result = new StringBuilder();
        for(char c : name.toCharArray()) {
            if(c == '"') {
                result.append("\\\"");
            } else if(c == '\\') {
                result.append("\\\\");
            } else {
                result.append(c);
            } 
        }
        return result.toString();
    }

    /**
     * Headless runs skip DatabaseFiles.resolveName and only replace spaces with underscores.
     * Otherwise resolveName always runs on the event dispatch thread: directly when already on it,
     * and through invokeAndWait from any other thread.
     */
    private static String getNameOnEventThread(String name) {
        if(Geneious.isHeadless()) {
            Logger.info("Geneious is headless");
            return DatabaseAlphabetStore.spacesToUnderscores(name);
        }

        if(SwingUtilities.isEventDispatchThread()) {
            return DatabaseFiles.resolveName(name);
        }else {
            final AtomicReference<String> name2 = new AtomicReference<String>();
            try {
                ThreadUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        name2.set(DatabaseFiles.resolveName(name));
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // An exception thrown inside resolveName is rethrown unchecked, carrying its
                // original cause.
                throw new RuntimeException(e.getCause());
            }
            return name2.get();
        }
    }

    /**
     * Creates a blast database from a fasta file
     * @param name Name of the database that will be created
     * @param filename Path to the fasta file that the database will be created from
     * @param type Type of sequences that will be added to the database.
     * @param progressListener a progressListener used for updating progress or aborting
     * @param databasesChangedListener notified when the database has been formatted
     * @param performCopyAndVerifyFile whether to verify the fasta file while copying it
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException If there is a problem writing the database
     */
    static void buildDatabase(String name, String filename, SequenceType type, ProgressListener progressListener, SimpleListener databasesChangedListener, boolean performCopyAndVerifyFile)
            throws DatabaseServiceException {
        // A missing path or a directory is reported in a dialog, and the method returns without
        // building or throwing.
        File file = new File(filename);
        if(!file.exists()) {
            Dialogs.showMessageDialog(
                "\"" + filename + "\"" + " does not exist.",
                "Cannot find " + file.getName(),
                GuiUtilities.getMainFrame(),
                Dialogs.DialogIcon.ERROR);
            return;
        }
        else if(file.isDirectory()) {
            Dialogs.showMessageDialog(
                "\"" + file.getName() + "\"" + " is not a file.",
                "Error",
                GuiUtilities.getMainFrame(),
                Dialogs.DialogIcon.ERROR);
            return;
        }


        // The name passed in is resolved here as well, and a null result means nothing is built.
        String filename2 = getNameOnEventThread(name);
        Logger.info("filename: "+filename2);
        if(filename2 != null) {
            String blastDirectory = LocalBlastConfig.getInstance().getBlastDirectory();
            // The destination is the data directory under the configured BLAST directory, named
            // from the resolved name plus a suffix chosen by sequence type. formatDatabase later
            // runs in that same directory.
            File newFile = new File(blastDirectory+File.separator+"data"+File.separator+filename2+DatabaseFiles.getFileSuffix(type));

            file = file.getAbsoluteFile();
            newFile = newFile.getAbsoluteFile();
            
            progressListener.setMessage("Creating Database");
            // Every checked exception from preparation is wrapped in DatabaseServiceException with
            // its message.
            try {
                prepareDatabase(file, newFile, type, progressListener, databasesChangedListener, performCopyAndVerifyFile);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
			} catch (DocumentImportException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
			} catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
			}
        }
    }

    /**
     * Copying takes 95% of the progress and formatting the last 5%. A cancel after copying deletes
     * the copy and returns without formatting or notifying the listener. A cancel noticed after
     * formatting removes the database but still fires the listener and marks progress complete.
     */
    private static void prepareDatabase(File file, File newFile, SequenceType type, ProgressListener progressListener, SimpleListener databasesChangedListener, boolean performCopyAndVerifyFile)  throws IOException, DocumentImportException, DocumentOperationException {
        
        final CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 0.95, 0.05);
        try {
            if(performCopyAndVerifyFile) {
                // With verification, the copy is checked and may be rewritten. Without it, the
                // bytes are copied unchanged, and an existing target makes the copy fail.
                copyAndVerifyFasta(file, newFile, type, overallProgress);
            }else{
                FileUtilities.copyFile(file, newFile, FileUtilities.TargetExistsAction.Fail, overallProgress);
            }

            if(overallProgress.isCanceled()) {
                newFile.delete();
                return;
            }
            overallProgress.beginNextSubtask();    //this task is setting progress to 1, so need to move on to the next one after

            //build database
            overallProgress.setMessage("Formatting Database");
            overallProgress.setIndeterminateProgress();
            // The tool is given only the file name, which works because its working directory is
            // the data directory that holds newFile.
            formatDatabase(newFile.getName(), type);

            if(overallProgress.isCanceled()) {
                DatabaseFiles.removeDatabase(newFile.getName());
            }

            Logger.info("Firing listener");
            databasesChangedListener.objectChanged();

            overallProgress.setComplete();
        } catch (IOException e) {
            newFile.delete();
            if(GeneiousShutdownChecker.isShuttingDown()) {
                throw e;
            }
            final IOException ex = e;
			SwingUtilities.invokeLater(new Runnable(){
            	public void run(){
                    Dialogs.showMessageDialog("Could not create database: "+ex.getMessage(), "Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);   
            	}
            });
        } catch (DocumentImportException e) {
            newFile.delete();
            if(GeneiousShutdownChecker.isShuttingDown()) {
                throw e;
            }
            Dialogs.showMessageDialog("Could not create database: "+e.getMessage(), "Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        }
    }

    /**Runs makeblastdb or formatdb on a fasta file in the blast data directory
     * @param database name of the fasta file to format
     */
    public static boolean formatDatabase(String database, SequenceType type) throws DocumentOperationException {
        final String blastDir = LocalBlastConfig.getInstance().getBlastDirectory();
        final int formatDatabaseType = type == SequenceType.NUCLEOTIDE ? 1 : 0;
        final boolean usesMakeblastdb = LocalBlastConfig.usesMakeblastdb();
        final String cmdName = usesMakeblastdb ? "makeblastdb" : "formatdb";
        final String cmd = blastDir+File.separator+"bin"+File.separator+cmdName;
        final String[] makeDBCmd;
        if(usesMakeblastdb) {
            makeDBCmd = new String[]{cmd, "-in", database, "-dbtype", formatDatabaseType != 0 ? "nucl" : "prot"};
        }else{
            makeDBCmd = new String[]{cmd, "-i"+database, "-p"+(formatDatabaseType != 0 ? "F" : "T")};
        }
        Logger.info(StringUtilities.join(" ", Arrays.asList(makeDBCmd)));

        // stderr is always collected, but stdout is collected only for formatdb, so makeblastdb's
        // normal output does not count as a problem. All output is also logged.
        final ProcessOutputCollector errors = new ProcessOutputCollector();
        Execution.OutputListener outputListener = new Execution.OutputListener() {
            public void stdoutWritten(String text) {
                Logger.info(text);
                if(!usesMakeblastdb) {
                    errors.append(text);
                }
            }

            public void stderrWritten(String text) {
                Logger.info(text);
                errors.append(text);
            }
        };
        
        // The execution gets an empty progress listener rather than the caller's. An interrupt or
        // IOException while running is logged and turns into a false result, with no dialog.
        Execution execution = new Execution(makeDBCmd, ProgressListener.EMPTY, outputListener, (String) null, true);
        execution.setWorkingDirectory(blastDir+File.separator+"data");
        int exitCode;
        String errorText;
        try{
            exitCode = execution.execute();
        }catch(InterruptedException itr) {
            Logger.info(itr.toString());
            itr.printStackTrace();
            return false;
        } catch (IOException e) {
            Logger.info(e.toString());
            e.printStackTrace();
            return false;
        } finally{
            // The collected text is read in the finally block, so it is available however the run
            // ended.
            try {
                errors.flush();
                errorText = errors.getText();
            } catch (IOException e1) {
                errorText = "Could not retrieve errors: "+e1.getMessage();
            }
        }
        // The exit code is examined only when some text was collected; with none, the method
        // returns true. A zero exit with text counts as success with warnings, and a nonzero exit
        // as failure.
        if(!errors.isEmpty()) {
            boolean success = exitCode == 0;
            String message = buildResultMessage(cmdName, exitCode, errorText, success);

            // When shutting down or under test, no dialog is shown. Warnings are only logged, and
            // a failure removes the partly built database and throws with the combined message.
            if(GeneiousShutdownChecker.isShuttingDown() || TestGeneious.isRunningTest()) {
                if(success) {
                    Logger.error("error adding database:" + message);
                }else{
                    DatabaseFiles.removeDatabase(database);
                    throw new DocumentOperationException(message);
                }
            }else{
                // Interactively, the message is shown as a warning or an error. On failure the
                // database is removed and false is returned, while success with warnings returns
                // true.
                String title = (success ? "Warning" : "Error ")+" Creating Blast Database";
                Dialogs.DialogIcon icon = success ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.ERROR;


                Dialogs.showMessageDialog(message, title, GuiUtilities.getMainFrame(), icon);
                if(!success) {
                    DatabaseFiles.removeDatabase(database);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Puts a header before the collected tool output, stating either success with warnings or
     * failure with the exit code. For example, exit code 2 from formatdb starts "Creation of blast
     * database failed. Exit code was 2. formatdb encountered the following errors:".
     */
    private static String buildResultMessage(String cmdName, int exitCode, String errorText, boolean success) {
        String message;
        if(success) {
            message = "Your blast database was created successfully.  " +
            cmdName + " encountered some warnings:\n" ;
        }else{
            message = "Creation of blast database failed. Exit code was " + exitCode + ". " +
                    cmdName + " encountered the following errors:\n";
        }
        message += errorText;
        return message;
    }

    /**
     * Copies the input fasta file to the output, checking the residues and optionally fixing duplicate sequence names
     *
     * @param inputFile   input file
     * @param outputFile  output file
     * @param type  Nucleotide or Amino acid?
     * @param progress  progress listener used for cancellation and observation
     * @throws IOException if the file can't be read/written/
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException if the input is not a valid fasta file
     */
    public static void copyAndVerifyFasta(File inputFile, File outputFile, SequenceType type, ProgressListener progress) throws IOException, DocumentImportException {
        // The first line must be a header. An empty file, or a first line not starting with '>',
        // deletes the output and throws DocumentImportException.
        progress.setMessage("Copying and Verifying \""+inputFile.getName()+"\"");
        BufferedReader br = new LineEndingReader(new FileReader(inputFile));
        SafePrintWriter out = new SafePrintWriter(new FileWriter(outputFile));
        String line = br.readLine();
        if(line == null) {
            br.close();
            out.close();
            outputFile.delete();
            throw new DocumentImportException("File "+inputFile+" is empty");
        }
        if(!line.startsWith(">")) {
            br.close();
            out.close();
            outputFile.delete();
            throw new DocumentImportException(inputFile.getName()+" is not a valid FASTA file!");
        }
        line = line.substring(1, line.length());
        out.println(">"+line);
        // The first header's name is added before the loop, so later duplicates of it are caught.
        Set<String> names = new HashSet<String>();
        names.add(line);
        // Null until the first duplicate is found, then holds the user's one-time answer on
        // whether duplicates should be renamed.
        Boolean fixNames = null;
        long bytesRead = 0;
        boolean checkedAlphabet = false;
        long length = inputFile.length();
        boolean lookForDuplicateNames = true;
        while((line = br.readLine()) != null && !progress.isCanceled()) {
            // Progress counts one byte per character plus one for the line ending, so it is
            // approximate for multibyte text or CRLF endings.
            bytesRead += line.length()+1; //we assume that it will be a single byte per character
            progress.setProgress(bytesRead/(double)length);
            if(line.startsWith(">")) {
                line = line.substring(1, line.length());

                if(lookForDuplicateNames) {
                    // Once 1000 names are stored, duplicate tracking stops for the rest of the
                    // file. A dialog explains why, unless the user declined renaming.
                    if(names.size() >= 1000) {
                        lookForDuplicateNames = false;
                        if(fixNames == null) {
                            Dialogs.showMessageDialog("There are too many sequences in this file for Geneious to keep track of the names in order to detect duplicates.", "Duplicate Names Ignored");
                        }else if(fixNames) {
                            Dialogs.showMessageDialog("There are too many sequences in this file for Geneious to keep track of the names in order to detect duplicates.  Names will no longer be fixed.", "Duplicate Names Ignored");
                        }
                    }

                    if(!names.add(line)) {
                        if(fixNames == null) {
                            fixNames = Dialogs.showYesNoDialog("<html>Your FASTA file contains multiple sequences with the same name.<br>Fix the names? (leaving the names as-is may affect BLAST results)</html>", "Duplicate Names", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
                         }
                        // Renaming appends the first free suffix, starting at 2. A second "seqA"
                        // becomes "seqA_2", and a third becomes "seqA_3" because "seqA_2" is
                        // taken. Each new name enters the set, so it stays unique too.
                        if(fixNames) {
                            int i = 2;
                            while(true) {
                                String nameIPlusOne = line+"_"+i;
                                i++;
                                if(names.add(nameIPlusOne)) {
                                    line = nameIPlusOne;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                out.println(">"+line);
            }else{
                // Gap characters are removed before checking and writing, so the database holds
                // ungapped sequences.
                String seq = line.replace("-", "");
                // The alphabet is stored once per output file name. Nucleotide data is recorded as
                // DNA at the first line containing T, or as RNA at the first containing U, and
                // lines with neither keep the check open. Protein data is stored at the first
                // sequence line.
                if(!checkedAlphabet) {
                    //record the alphabet of the database from the sequence lines
                    if(type == SequenceType.NUCLEOTIDE) {
                        if(seq.contains("T") || seq.contains("t")) {
                            DatabaseAlphabetStore.storeAlphabet(outputFile.getName(), SequenceAlphabet.DNA);
                            checkedAlphabet = true;
                        } else if(seq.contains("U") || seq.contains("u")) {
                            DatabaseAlphabetStore.storeAlphabet(outputFile.getName(), SequenceAlphabet.RNA);
                            checkedAlphabet = true;
                        }
                    }else{
                        DatabaseAlphabetStore.storeAlphabet(outputFile.getName(), SequenceAlphabet.PROTEIN);
                        checkedAlphabet = true;
                    }
                }
                // A line with an invalid residue closes both streams and aborts with
                // DocumentImportException.
                if(!isValidResidues(seq, type)) {
                    br.close();
                    out.close();
                    throw new DocumentImportException(inputFile.getName()+" is not a valid "+BlastProgram.sequenceTypeToString(type)+" FASTA file!");
                }

                // Lines are rewrapped at 1000 residues, so a 2300-residue line becomes 1000, 1000
                // and 300.
                while(seq.length() > 1000) {
                    out.println(seq.substring(0, 1000));
                    seq = seq.substring(1000);
                }
                out.println(seq);
            }
        }
        br.close();
        out.close();
        // A cancelled copy is deleted. Progress is set to 1 either way, and prepareDatabase then
        // moves to its next subtask.
        if(progress.isCanceled()) {
            outputFile.delete();
        }
        progress.setProgress(1);
    }

	/**
	 * Checks each character against the jebl state table for the given type; an empty string is
	 * valid. Amino acid data also accepts U or u. Only an invalid amino acid character shows a
	 * dialog naming it, while an invalid nucleotide returns false without one.
	 */
	public static boolean isValidResidues(String s, SequenceType type) {
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(type == SequenceType.NUCLEOTIDE) {
                if(Nucleotides.getState(c) == null) {
                    return false;
                }
            } else if(AminoAcids.getState(c) == null && c != 'U' && c != 'u') {
            	Dialogs.showMessageDialog(c + " is invalid in " + s, "Invalid Residue");
            	return false;
            }
        }
        return true;
    }
}
