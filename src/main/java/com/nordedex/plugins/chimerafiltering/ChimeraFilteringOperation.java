/*
 * Removes chimeric reads from nucleotide sequence lists by running UCHIME as an external process
 * over FASTA files in a temporary directory. performOperation writes the reference database and
 * the query reads, runs the command built by the options, and parses the results file into a
 * bitset of chimeric query numbers. It then walks each input document again and splits its reads
 * into kept and chimeric lists. Query numbers are the link between the steps: export numbers
 * records across all documents in order, and import looks them up with counters shared across
 * documents. ExecutionFiles carries run-wide state such as the save-chimeras flag, the query count
 * and whether the internal-trim warning has been shown.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.u;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ChimeraFilteringOperation extends DocumentOperation {
    @SuppressWarnings({"HardCodedStringLiteral"})
    @Override
    public String getUniqueId() {
        return "ChimeraFiltering";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Remove Chimeric Reads...", "").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4102).setProOnly(true);
    }

    /**
     * HTML message shown by getOptions when any selected list holds amino acid sequences.
     */
    static final String INVALID_QUERY_MESSAGE = "<b>Invalid query document</b>.<br/><br/>Cannot remove chimeric reads from protein documents.<br/><br/>Query documents should be one or more nucleotide sequence lists.";

    @Override
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        AnnotatedPluginDocument[] allDocuments = input.getInputDocumentsArray();
        for (AnnotatedPluginDocument document : allDocuments) {
            if (((SequenceListDocument)document.getDocument()).getAminoAcidSequences().size() != 0) {
                throw new DocumentOperationException(INVALID_QUERY_MESSAGE);
            }
        }
        return new ChimeraFilteringOptions(allDocuments, input.getLocationOptions());
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Options with no input documents, used for the general preferences page rather than a
        // specific run.
        return new ChimeraFilteringOptions(null, true);
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }

    @Override
    public String getHelp() {
        return "<html>Removes chimeric reads using <a href=\"http://drive5.com/usearch/manual/uchime_algo.html\">UCHIME</a>.<br><br>Select " +
                "one or more nucleotide sequence list documents to run.</html>";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] allDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 5);
        ChimeraFilteringOptions options = (ChimeraFilteringOptions)_options;

        // Kept outside the try so the finally block can delete the directory even when a later
        // step throws.
        File tempDirectory = null;
        progress.beginSubtask();
        try {
            try {
                tempDirectory = FileUtilities.createTempDir(false);

                progress.beginSubtask("Exporting reference database");
                ExecutionFiles executionFiles = new ExecutionFiles(options.isSaveChimeras(), tempDirectory);

                exportReferenceDatabase(tempDirectory, options.getReferenceDatabase(), options.isReverseComplement(), options.getMinLength(), options.getMaxLength(), executionFiles, progress);

                progress.beginSubtask("Exporting query document" + (allDocuments.length > 1 ? "s" : ""));

                // Export must finish before UCHIME starts. The returned count is the number of
                // FASTA records written and is later used to size the chimera bitset.
                int querySequenceCount = exportQuerySequences(new File(executionFiles.directory, QUERY_FILE_NAME), Arrays.asList(allDocuments), options.getMinLength(), options.getMaxLength(), options.isSeparatePairedReads(), executionFiles, progress);
                executionFiles.setQueryCount(querySequenceCount);

                List<String> command = options.buildCommandLine();
                progress.beginSubtask("Executing UCHIME");
                // add the directory containing the bundled vcomp100.dll to PATH
                ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputListener = runUchime("UCHIME", command, Collections.singletonMap("PATH", getProgramPath()), tempDirectory, progress);

                // Checked after the process returns so a cancel during execution skips import
                // instead of parsing a partial results file.
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                progress.beginSubtask("Importing results from UCHIME");
                List<AnnotatedPluginDocument> results = importResults(Arrays.asList(allDocuments), tempDirectory, executionFiles, options.isSeparatePairedReads(), progress);

                if (!results.isEmpty()) {
                    // Each result document is passed with the command and the process output
                    // listener to u.a before being returned.
                    for (AnnotatedPluginDocument result : results) {
                        u.a("UCHIME", command, result, outputListener);
                    }

                    return results;
                }
            } catch (DocumentOperationException dre){
                // An IOException cause from the execution step is treated as an executable that
                // could not be launched. The message then depends on whether this runs on a server
                // host or on the desktop.
                if (dre.getCause() instanceof IOException) {
                    String errorMessage;

                    if (Geneious.isServer()){
                            errorMessage = options.getToolName() + ": File usearch could not be executed from PATH on Geneious Server execution host.<br/><br/>" +
                                    "Refer your system administrator to the <b>Removing Chimeric Reads</b> section of the <a href=\"" + AppBuild.links.getUserManualUrl() + "\">" + Geneious.getName() + " Manual</a>.";
                    }else {
                        errorMessage = options.getToolName() + ": The executable file specified in the options could not be found or could not be executed.";
                    }

                        throw new DocumentOperationException(buildErrorMessage(errorMessage), dre);
                }else {
                    // Other failures keep their own message, which buildErrorMessage may rewrite
                    // into a shorter user-facing form.
                    throw new DocumentOperationException(buildErrorMessage(dre.getMessage()), dre);
                }
            } catch(IOException e){
                throw new DocumentOperationException(buildErrorMessage(e.getMessage()), e);
            }
        } finally {
            // The temp directory is removed only when running from a distribution. In other setups
            // its FASTA and results files are left on disk.
            if (tempDirectory != null && PrivateApiUtilities.isRunningFromADistribution()) {
                FileUtilities.deleteDirectory(tempDirectory, ProgressListener.EMPTY);
            }
        }
        return Collections.emptyList();
    }

    @SuppressWarnings("RedundantIfStatement")
    static boolean hasLengthOutOfRange(AnnotatedPluginDocument[] documents, int minLength, int maxLength) {
        for (AnnotatedPluginDocument document : documents) {
            if(document == null) {
                continue;
            }
            Class<?> c = document.getDocumentClass();
            if((!SequenceListDocument.class.isAssignableFrom(c)) && (!DefaultAlignmentDocument.class.isAssignableFrom(c))) {
                continue;
            }
            if (document.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH) == null || document.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH) == null) {
                continue;
            }
            if ((Integer)document.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH) < minLength || (Integer)document.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH) > maxLength) {
                return true;
            }
        }
        return false;
    }


    /**
     * Switches the listener to indeterminate because the external process reports no measurable
     * progress, then hands off to ExecutionForOperation, which runs the command in workingDir with
     * the given environment.
     */
    private static ExecutionForOperation.OutputListenerThatNotifiesProgressListener runUchime(String operationName, List<String> argument, Map<String, String> env, File workingDir, ProgressListener progressListener) throws DocumentOperationException {
        progressListener.setIndeterminateProgress();
        return ExecutionForOperation.execute(operationName, argument, env, workingDir, progressListener);
    }

    static final String NO_QUERY_SEQUENCES_MESSAGE = "No query sequences provided.";

    static final String REF_DB_TOO_SMALL_MESSAGE = "Reference database must contain at least two sequences.";

    public static final String REF_DB_FILE_NAME = "refDb.fasta";

    /**
     * Exports the reference database of the given <code>document</code> to a temporary FASTA file in the given
     * <code>outputDir</code>.
     *
     * <p>If reverse complement is true, this will also store the reverse complement of each sequence in the reference
     * database</p>
     * @param outputDir The directory to store temporary files
     * @param document The document to use for the reference database
     * @param reverseComplement If true, also store the reverse complement of each entry in the reference database
     * @return The temporary FASTA file
     * @throws DocumentOperationException
     */
    static File exportReferenceDatabase(File outputDir, AnnotatedPluginDocument document, boolean reverseComplement,
                                        int minLength, int maxLength, ExecutionFiles executionFiles,
                                        ProgressListener progressListener) throws DocumentOperationException {
        // Four subtasks: the nucleotide check, collecting sequences, wrapping the list, and the
        // FASTA export.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 4);
        progress.beginSubtask();

        // The document as a whole must report a nonzero nucleotide count; an empty database fails
        // here with the too-small message before any file is written.
        if (hasNoNucleotides(new AnnotatedPluginDocument[] {document})) {
            throw new DocumentOperationException(REF_DB_TOO_SMALL_MESSAGE);
        }

        File referenceDatabaseFile = new File(outputDir, REF_DB_FILE_NAME);
        String message;
        // Built up front so both the zero-count case and the unsupported-document case throw the
        // same length hint.
        message = "No valid sequences were found in the reference database with " +
                "lengths between " + minLength + " and " + maxLength + " bp.<br/>" +
                "<br/>The permitted sequence lengths can be changed using the <b>Minimum Sequence Length</b> and <b>Maximum Sequence Length</b> options " +
                "under the <b>More Options</b> section.<br/>";

        DocumentOperationException exception = new DocumentOperationException(message);
        DefaultSequenceListDocument sequenceList = null;
        try {
            progress.beginSubtask();
            boolean isAlignment = false;
            Class<?> klass = document.getDocumentClass();

            List<? extends SequenceDocument> sequences = null;

            // Both checks run; if a class matched both, the alignment branch would replace the
            // sequences and set the gap-removal flag.
            if (SequenceListDocument.class.isAssignableFrom(klass)) {
                SequenceListDocument nucleotideSequencesDocument = (SequenceListDocument)document.getDocument();
                sequences = nucleotideSequencesDocument.getNucleotideSequences();
            }
            if (DefaultAlignmentDocument.class.isAssignableFrom(klass)) {
                sequences = ((DefaultAlignmentDocument)document.getDocument()).getSequences();
                isAlignment = true;
            }
            if (sequences != null) {
                SequenceListOnDisk.Builder sequencesBuilder =
                        new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
                int count = 0;

                // Elements are typed as Object because alignment sequences and list sequences come
                // from different list types.
                for (Object o : sequences) {
                    if (progress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    if (!(o instanceof SequenceDocument)) {
                        continue;
                    }

                    SequenceDocument sequence = (SequenceDocument)o;
                    // Only trimmed regions at the ends are cut off. A null interval means the
                    // sequence is empty or its end trims cover the whole read, so it is dropped.
                    SequenceAnnotationInterval trimmedInterval =
                            getTrimmedInterval(sequence, executionFiles);
                    if (trimmedInterval == null) {
                        continue;
                    }

                    // Extraction runs only when trimming actually shortened the sequence, so
                    // untrimmed sequences are used as they are.
                    if (trimmedInterval.getLength() != sequence.getSequenceLength()) {
                        sequence = SequenceExtractionUtilities.extractIntervals(sequence, new SequenceAnnotationInterval[]{trimmedInterval});
                    }

                    // The length limits are checked on the trimmed sequence. For alignments this
                    // happens before gaps are removed, so gap characters count toward the length.
                    if (sequence.getSequenceLength() < minLength || sequence.getSequenceLength() > maxLength) {
                        continue;
                    }

                    if (isAlignment) {
                        // If we are using an alignment we must remove the gaps
                        if (sequence.getCharSequence().contains('-')) {
                            // Alignment rows without gaps are still copied, presumably so the
                            // builder receives a standalone sequence rather than an alignment row.
                            sequence = SequenceExtractionUtilities.removeGaps(sequence);
                        } else {
                            sequence = SequenceUtilities.createSequenceCopy(sequence);
                        }
                    }
                    sequencesBuilder.addSequence(sequence, ProgressListener.EMPTY);
                    if (reverseComplement) {
                        // Stores the reverse complement as a separate named entry, so each
                        // accepted sequence adds two database records when reverseComplement is
                        // on.
                        sequencesBuilder.addSequence(new DefaultNucleotideSequence(sequence.getName() + " (reverse complement)",
                                sequence.getDescription(), SequenceUtilities.reverseComplement(sequence.getCharSequence()),
                                sequence.getCreationDate()), ProgressListener.EMPTY);
                        count += 2;
                    } else {
                        count++;
                    }
                }
                // No sequence survived the trim and length filters, so the run stops with the
                // length hint instead of running UCHIME on an empty database.
                if (count <= 0) {
                    throw exception;
                }

                sequenceList = sequencesBuilder.toSequenceListDocument(progress);
            }

            // Reached when the document was neither a sequence list nor an alignment, so no
            // sequence source was found.
            if (sequenceList == null) {
                throw exception;
            }

            progress.beginSubtask();
            AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[] {
                    DocumentUtilities.createAnnotatedPluginDocument(sequenceList)};
            progress.beginSubtask();
            // Exports through the registered FASTA exporter with its default options, writing
            // refDb.fasta in the working directory the command runs in.
            DocumentFileExporter exporter = PluginUtilities.getDocumentFileExporter("fasta");
            exporter.export(referenceDatabaseFile, documents, progress, exporter.getOptions(documents));
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }

        return referenceDatabaseFile;
    }


    /**
     * @return the PATH for running UCHIME/USEARCH: this process's, plus the folder of the bundled vcomp100.dll (which a
     * Windows USEARCH build needs) where that is bundled
     */
    static String getProgramPath() {
        String path = System.getenv("PATH");
        // The resource is checked before it is resolved to a file, so on installs without the
        // bundled library PATH is returned unchanged.
        if (ChimeraFilteringOperation.class.getResource("vcomp100.dll") != null) {
            path += File.pathSeparator + FileUtilities.getResourceForClass(ChimeraFilteringOperation.class, "vcomp100.dll").getParent();
        }
        return path;
    }

    /**
     * @return whether UCHIME is bundled with the application
     */
    static boolean hasBundledUchime() {
        return ChimeraFilteringOperation.class.getResource("uchime") != null;
    }

    public static final String RESULTS_UCHIME_FILE_NAME = "results.uchime";
    public static final String RESULTS_ALNS_FILE_NAME = "results.alns";

    static String getUchimePath() {
        // Resolves the bundled uchime resource folder and appends a platform subpath. A 64-bit OS
        // or VM selects the Mac, Windows or Linux build. Otherwise only 32-bit Windows is
        // supported, and any other platform throws IllegalStateException.
        String dirPath = FileUtilities.getResourceForClass(ChimeraFilteringOperation.class, "uchime").getAbsolutePath();
        if(SystemUtilities.is64BitOS() || SystemUtilities.is64BitVM()) {
            if(SystemUtilities.isMac()) {
                return dirPath+"/mac/uchime";
            } else if(SystemUtilities.isWindows()) {
                return dirPath+"\\win64\\uchime_64.exe";
            } else if(SystemUtilities.isLinux()) {
                return dirPath+"/linux/uchime";
            } else {
                throw new IllegalStateException("This operating system is not supported.");
            }
        } else {
            if(SystemUtilities.isWindows()) {
                return dirPath+"\\win32\\uchime_32.exe";
            } else {
                throw new IllegalStateException("This operating system is not supported.");
            }
        }
    }


    private static List<AnnotatedPluginDocument> importResults(List<AnnotatedPluginDocument> queryDocuments,
                                                               File outputDir, final ExecutionFiles executionFiles,
                                                               final boolean separatePairedReads,
                                                               ProgressListener progressListener)
            throws DocumentOperationException {
        // One subtask for parsing plus four per query document: non-chimera filter, chimera
        // filter, and the two document creations.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 1 + 4*queryDocuments.size());
        progress.beginSubtask();
        File results = new File(outputDir, RESULTS_UCHIME_FILE_NAME);
        final BitSet chimeraFlags = parseChimeraFlags(results, executionFiles.getQueryCount(), progress);

        // Two counters because filterSequences walks each document twice, once per selector. Each
        // walk must advance its own counter across all documents so numbering continues from where
        // the previous document stopped.
        final AtomicInteger sequenceCounter = new AtomicInteger(0);
        final AtomicInteger chimeraCounter = new AtomicInteger(0);
        List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>(queryDocuments.size() * 2);

        boolean atLeastOnNonChimera = false;
        for (AnnotatedPluginDocument queryDocument : queryDocuments) {
            // Non-list documents are skipped without starting their four subtasks or advancing
            // either counter.
            if(!SequenceListDocument.class.isAssignableFrom(queryDocument.getDocumentClass())) {
                continue;
            }

            progress.beginSubtask();
            DefaultSequenceListDocument nonChimeras = filterSequences((SequenceListDocument)queryDocument.getDocument(), sequenceCounter, new ReadSelector() {
                @Override
                public boolean accept(int index, int mateIndex) {
                    // A read is kept only when its own flag is clear and, when a mate index is
                    // given, that flag is clear too, so a pair survives only if neither side was
                    // flagged.
                    return !chimeraFlags.get(index) && (mateIndex < 0 || !chimeraFlags.get(mateIndex));
                }
            }, separatePairedReads, progress);
            if (nonChimeras != null) {
                atLeastOnNonChimera = true;
            }

            progress.beginSubtask();
            DefaultSequenceListDocument chimeras = filterSequences((SequenceListDocument)queryDocument.getDocument(), chimeraCounter, new ReadSelector() {
                @Override
                public boolean accept(int index, int mateIndex) {
                    // The complement of the keep rule: the read or pair counts as chimeric if
                    // either flagged position is set.
                    return chimeraFlags.get(index) || (mateIndex >= 0 && chimeraFlags.get(mateIndex));
                }
            }, separatePairedReads, progress);

            progress.beginSubtask();
            // A null list means no read passed the selector, so no "without chimeric reads"
            // document is produced for this input.
            if (nonChimeras != null) {
                copyFields(queryDocument, nonChimeras);
                AnnotatedPluginDocument nonChimerasApd = DocumentUtilities.createAnnotatedPluginDocument(nonChimeras, progress);
                if (nonChimerasApd != null) {
                    nonChimerasApd.setName(queryDocument.getName() + " (without chimeric reads)");
                    toReturn.add(nonChimerasApd);
                }
            }

            progress.beginSubtask();
            // Chimeric reads become a document only when the option asks for them; otherwise the
            // chimera list is built and discarded.
            if (executionFiles.isSaveChimeras() && chimeras != null) {
                copyFields(queryDocument, chimeras);
                AnnotatedPluginDocument chimerasApd = DocumentUtilities.createAnnotatedPluginDocument(chimeras, progress);
                if (chimerasApd != null) {
                    chimerasApd.setName(queryDocument.getName() + " (chimeric reads)");
                    toReturn.add(chimerasApd);
                }
            }
        }

        // Fails only when no document kept a single read and chimeras are not being saved, because
        // the result would otherwise be empty.
        if (!executionFiles.isSaveChimeras() && !atLeastOnNonChimera) {
            throw new DocumentOperationException("All reads were chimeric and you opted not to save chimeric reads.");
        }

        return toReturn;
    }


    /**
     * Reads the tab-separated results line by line and sets a bit at the query number of each line
     * classified as chimeric. The bitset size is only an initial capacity, so numbers at or beyond
     * queryCount still set bits. For example, a line whose second field is "7" and seventeenth
     * field is "Y" sets bit 7.
     */
    static BitSet parseChimeraFlags(File file, int queryCount, ProgressListener progressListener) throws DocumentOperationException {
        // RESULTS FORMAT: tab delimited, 17 columns
        // 1 Query sequence number
        // 16 Classification (Y,N or ?)

        BitSet chimeraFlags = new BitSet(queryCount);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                String[] fields = line.split("\\t");
                // Every line must split into exactly 17 fields; older result layouts fail here
                // with the version hint.
                if (fields.length != 17) {
                    throw new DocumentOperationException("Results file from UCHIME/USEARCH is not in correct format. Custom install of USEARCH must be v8 or newer.");
                }
                if (fields[16].equals("Y")) { // Chimera
                    try {
                        // The number is trimmed before parsing, so surrounding spaces are accepted
                        // but anything non-numeric aborts the whole parse.
                        chimeraFlags.set(Integer.parseInt(fields[1].trim()));
                    } catch (NumberFormatException e) {
                        throw new DocumentOperationException("Invalid sequence number. Sequences numbers should be integers", e);
                    }
                }
                else if(!fields[16].equals("N") && !fields[16].equals("?")) { // if it isn't "N" (non-chimera) or "?" (unknown)
                    throw new DocumentOperationException("Invalid classification character. Valid characters are " +
                            "'Y' when classified as a chimeric, 'N' when classified as non-chimeric, '?' when unclassified/can't be classified reliably.");
                }
            }
            // Closing here and nulling the reference means the finally block only has work to do
            // when an exception left the reader open.
            br.close();
            br = null;
        } catch (IOException ex) {
            throw new DocumentOperationException(ex);
        } finally {
            GeneralUtilities.attemptClose(br);
        }

        return chimeraFlags;
    }

    /**
     * Returns true only if every document reports a nucleotide count of zero, and also for an
     * empty array. The count field is unboxed, so each document must carry it.
     */
    static boolean hasNoNucleotides(AnnotatedPluginDocument[] allDocuments) {
        for (AnnotatedPluginDocument document: allDocuments) {
            if (((Long)document.getFieldValue(DocumentField.NUCLEOTIDES_COUNT)) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rebuilds a nucleotide list from the reads the selector accepts, keeping mate pairing where
     * the input is a paired list. Returns null when nothing was accepted. The counter supplies the
     * index passed to the selector and is shared across calls for successive documents.
     */
    private static DefaultSequenceListDocument filterSequences(SequenceListDocument queryDocument,
                                                               AtomicInteger sequenceCounter, ReadSelector chimeraFilter,
                                                               boolean separatePairedReads,
                                                               ProgressListener progressListener) throws DocumentOperationException {
        SequenceListOnDisk.Builder sequenceBuilder =
                new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        PairedReads pairedReads = queryDocument instanceof PairedReads ? (PairedReads)queryDocument : null;

        List<NucleotideSequenceDocument> sequences = queryDocument.getNucleotideSequences();
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        int count = 0;
        for (int i = 0; i < sequences.size(); i++) {
            if (progress.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }

            NucleotideSequenceDocument sequence = sequences.get(i);
            // Pairs are processed at the lower index of the two. The higher index is the mate
            // branch below, and -1 marks an unpaired read.
            int mateIndex = pairedReads != null ? pairedReads.getMateIndex(i) : -1;
            if (mateIndex > i) {
                assert pairedReads != null;
                // With separate pairs each read has its own bit, so the mate index is passed too.
                // Otherwise the pair was exported as one joined record and is judged by one bit
                // with no mate.
                if (chimeraFilter.accept(sequenceCounter.getAndIncrement(), separatePairedReads ? mateIndex : -1)) {
                    NucleotideSequenceDocument mate = sequences.get(mateIndex);
                    // Accepted pairs are added together with their expected distances so the
                    // result keeps its pairing.
                    sequenceBuilder.addSequenceWithMate(sequence, mate, pairedReads.getMateExpectedDistance(i),
                            pairedReads.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
                    count += 2;
                }
            }
            else if (mateIndex > -1) {
                // Mate already handled together with the earlier read of the pair
                if (separatePairedReads) {
                    // When reads were exported separately the mate had its own record number, so
                    // the counter still advances to stay in step. In joined mode the pair used one
                    // number already.
                    sequenceCounter.getAndIncrement();
                }
            }
            // Unpaired read
            else {
                if (chimeraFilter.accept(sequenceCounter.getAndIncrement(), -1)) {
                    sequenceBuilder.addSequence(sequence, ProgressListener.EMPTY);
                    count ++;
                }
            }
        }

        progress.beginNextSubtask();
        if (count > 0) {
            return sequenceBuilder.toSequenceListDocument(progress);
        }

        return null;
    }

    public static final String QUERY_FILE_NAME = "query.fasta";
    /**
     * Writes the reads of all documents into one FASTA file and returns how many records were
     * written. The running count is threaded through each document so record numbers stay unique
     * and continuous across documents.
     */
    static int exportQuerySequences(File queryFile, List<AnnotatedPluginDocument> queryDocuments, int minLength, int maxLength, boolean separatePairedReads, ExecutionFiles executionFiles, ProgressListener progressListener) throws DocumentOperationException {
        try {
            BufferedWriter queryWriter = new BufferedWriter(new FileWriter(queryFile));
            int queryCount = 0;

            CompositeProgressListener progress = new CompositeProgressListener(progressListener, queryDocuments.size());
            AnnotatedPluginDocument[] toArray = queryDocuments.toArray(new AnnotatedPluginDocument[queryDocuments.size()]);
            // Fails early when every document has a zero nucleotide count, before any per-read
            // work.
            if (hasNoNucleotides(toArray)) {
                throw new DocumentOperationException(NO_QUERY_SEQUENCES_MESSAGE);
            }

            for (AnnotatedPluginDocument queryDoc : queryDocuments) {
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                progress.beginSubtask();
                if (SequenceListDocument.class.isAssignableFrom(queryDoc.getDocumentClass())) {
                    SequenceListDocument nucleotideSequencesDocument = (SequenceListDocument) queryDoc.getDocument();
                    // The returned count becomes the starting number for the next document, e.g.
                    // 120 records from the first list make the second list start at 120.
                    queryCount = writeQuerySequences(queryWriter, nucleotideSequencesDocument, queryCount, minLength, maxLength, separatePairedReads, executionFiles, progress);
                }
                queryWriter.flush();
            }

            queryWriter.close();
            return queryCount;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Writes one document's reads as numbered records and returns the next free number. Unless
     * reads are to be separated, each pair is joined into one record. A document that writes
     * nothing aborts the whole run, even if other documents had valid reads.
     */
    private static int writeQuerySequences(BufferedWriter queryWriter, SequenceListDocument reads, int queryCount, int minLength, int maxLength, boolean separatePairedReads, ExecutionFiles executionFiles, ProgressListener progressListener) throws DocumentOperationException, IOException {
        PairedReads pairedReads = null;
        // With separatePairedReads set, pairing is ignored and every read is written as its own
        // record.
        if (!separatePairedReads && reads instanceof PairedReads) {
            pairedReads = (PairedReads)reads;
        }

        List<NucleotideSequenceDocument> sequences = reads.getNucleotideSequences();
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);

        boolean writtenOne = false;
        for (int i = 0; i < sequences.size(); i++) {
            if (progress.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
            NucleotideSequenceDocument sequence = sequences.get(i);
            SequenceAnnotationInterval trimInterval = getTrimmedInterval(sequence, executionFiles);
            if (trimInterval == null) {
                continue;
            }

            int mateIndex = pairedReads == null ? -1 : pairedReads.getMateIndex(i);
            // Only the lower index of a pair writes the joined record, and the higher index is
            // skipped. A pair is also dropped entirely if either read trims away to nothing.
            if (mateIndex >= 0) {
                if (mateIndex > i) {
                    NucleotideSequenceDocument mate = sequences.get(mateIndex);
                    SequenceAnnotationInterval mateTrimInterval = getTrimmedInterval(mate, executionFiles);
                    if (mateTrimInterval == null) {
                        continue;
                    }
                    // The limits apply to the combined trimmed length of both reads, e.g. 150 plus
                    // 140 gives 290, which must fall between minLength and maxLength.
                    if (trimInterval.getLength() + mateTrimInterval.getLength() < minLength ||
                            trimInterval.getLength() + mateTrimInterval.getLength() > maxLength) {
                        continue;
                    }

                    writeFastaRecord(queryWriter, queryCount++, Arrays.asList(trimInterval, mateTrimInterval), sequence, mate);
                    writtenOne = true;
                }
            }
            else {
                if (trimInterval.getLength() < minLength || trimInterval.getLength() > maxLength) {
                    continue;
                }
                writeFastaRecord(queryWriter, queryCount++, Collections.singletonList(trimInterval), sequence);
                writtenOne = true;
            }
        }

        if (!writtenOne) {
            throw new DocumentOperationException("No query sequences were exported. This might be because all of the provided sequences were of invalid lengths. " +
                    "<br/><br/>The permitted sequence lengths can be changed using the <b>Minimum Sequence Length</b> and <b>Maximum Sequence Length</b> options " +
                    "under the <b>More Options</b> section.<br/>");
        }

        return queryCount;
    }

    /**
     * Writes a header holding only the query number, then the uppercased trimmed bases of each
     * sequence joined without a separator, so a pair becomes one record. Sequences beyond the
     * interval list are written untrimmed.
     */
    private static void writeFastaRecord(BufferedWriter queryWriter, int queryCount, List<SequenceAnnotationInterval> trimIntervals, SequenceDocument... sequences) throws IOException {
        queryWriter.write(">" + queryCount + "\n");
        for (int i = 0; i < sequences.length; i++) {
            SequenceDocument sequence = sequences[i];
            if(i < trimIntervals.size()) {
                SequenceAnnotationInterval trim = trimIntervals.get(i);
                // Turns the 1-based inclusive interval into Java substring bounds; for interval 11
                // to 90 this takes substring(10, 90), which is 80 bases.
                queryWriter.write(sequence.getSequenceString().toUpperCase().substring(trim.getMinimumIndex() - 1, trim.getMaximumIndex()));
            }
            else{
                queryWriter.write(sequence.getSequenceString().toUpperCase());
            }
        }
        queryWriter.write("\n");
    }

    /**
     * Finds the untrimmed span by cutting annotations of type "trimmed" that touch either end of
     * the sequence, returned as a 1-based inclusive interval, or null when nothing usable is left.
     * For length 100 with trims 1 to 10 and 91 to 100, min becomes 11 and max becomes 90.
     */
    private static SequenceAnnotationInterval getTrimmedInterval(SequenceDocument sequence, ExecutionFiles executionFiles) throws DocumentOperationException.Canceled {
        Stream<SequenceAnnotation> trimmedAnnotations = SequenceUtilities.getSequenceAnnotationsIncludingImmutableSequencesTrims(sequence).stream().filter(annotation -> "trimmed".equals(annotation.getType()));
        List<SequenceAnnotation> annotations = trimmedAnnotations.collect(Collectors.toList());

        int length = sequence.getSequenceLength();
        if (length == 0) {
            return null;
        }

        int min = 1;
        int max = length;

        for (SequenceAnnotation annotation : annotations) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // A trim that touches neither end cannot be removed by shortening the span. It is
                // ignored, and the user is asked once per run whether to continue; choosing cancel
                // stops the operation.
                if (interval.getMinimumIndex() > 1 && interval.getMaximumIndex() < length) {
                    if (!executionFiles.isTrimWarningShown()) {
                        executionFiles.setTrimWarningShown(true);
                        boolean continueRun = Dialogs.showContinueCancelDialog("Geneious detected internal trimmed regions in one or more sequences. " +
                                "Only the Trimmed regions on either end of the sequence will be removed before running UCHIME.", "Internal Trimmed Annotations Detected", null, Dialogs.DialogIcon.INFORMATION);

                        if (!continueRun) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }

                    continue;
                }

                if (interval.getMinimumIndex() == 1) {
                    // Overlapping start trims can only push the start later, never back.
                    min = Math.max(min, interval.getMaximumIndex() + 1);
                }

                if (interval.getMaximumIndex() >= length) {
                    // Overlapping end trims can only pull the end earlier. A trim covering the
                    // whole sequence sets max to 0, which the next check rejects.
                    max = Math.min(max, interval.getMinimumIndex() - 1);
                }

                // Equal bounds are also rejected, so a single remaining base counts as fully
                // trimmed.
                if (max <= min) {
                    return null;
                }
            }
        }

        return new SequenceAnnotationInterval(min, max);
    }

    @SuppressWarnings("ConstantConditions")
    private static void copyFields(AnnotatedPluginDocument original, AbstractPluginDocument newDocument) throws DocumentOperationException {
        if (original != null) {
            SequenceExtractionUtilities.copyDocumentFields(original.getDocument(), newDocument, false);
            Object description = original.getFieldValue(DocumentField.DESCRIPTION_FIELD);
            if (description instanceof String) {
                newDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
            }
        }
    }

    /**
     * Rewrites UCHIME process failures into short messages and leaves other messages unchanged.
     * Memory failures are recognised either by both Mac allocation markers or by bad_alloc, since
     * the and binds before the or.
     */
    private static String buildErrorMessage(String message) {
        String genericError = "UCHIME ran into an unexpected error.";
        String details = "Click \"Show Details\" for more information.";
        if (message.startsWith("UCHIME failed with error code")) {
            if (message.contains("mach_vm_map") && message.contains("malloc") || message.contains("std::bad_alloc")) {
                return "UCHIME ran out&nbsp;of memory.<br/><br/>" + details;
            }

            if (!message.contains("---Fatal error---")) {
                return genericError + "<br/><br/>" + details;
            }

            // Blank lines are dropped before searching, so the reason is the first non-empty line
            // after the fatal-error marker. If the marker is the last line, the raw message is
            // returned.
            List<String> lines = Arrays.asList(message.split("\n|\r\n")).stream().filter(line -> !line.isEmpty()).collect(Collectors.toList());
            int index = lines.indexOf("---Fatal error---");
            if (index != -1 && index + 1 < lines.size()) {
                return genericError + " The reason given was: \"" + lines.get(index + 1) + "\"<br/><br/>" + details;
            }
        }

        return message;
    }

    /**
     * Decides whether a read, or a pair when mateIndex is not negative, belongs in a filtered
     * list. The index comes from the shared counter and is looked up in the chimera flags.
     */
    private interface ReadSelector {
        boolean accept(int index, int mateIndex);
    }
}
