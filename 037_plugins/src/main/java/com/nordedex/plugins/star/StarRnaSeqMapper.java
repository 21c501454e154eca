/*
 * Runs a bundled STAR executable as an assembler. assemble works in a fresh temporary directory.
 * It trims surrounding spaces from reference names, exports the references to GFF and builds a
 * genome index. It then writes every non-reference input document as reads to FASTA, maps them,
 * and hands the SAM output and log to StarOutputImporter. Every STAR run goes through runStar,
 * which executes with that directory as the working directory, so file arguments are bare names.
 */
package com.nordedex.plugins.star;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.fileimportexport.samimporter.StarOutputImporter;
import com.nordedex.plugins.gff.GffExporter;
import com.nordedex.utilities.k;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

/**
 * RNA Seq Assembler plugin that integrates with STAR tool.
 * It takes a list of annotated reference sequences as an input. Reference sequences are used as genome reference sequences to build a genome index
 *
 * GFF file, that contains the annotations for reference sequences needs to be internally generated in order to pass it to star.
 */
public class StarRnaSeqMapper extends Assembler{

    /**
     * Any system that is not a Mac, Windows included, uses the linux folder.
     */
    private static final String platformFolder = SystemUtilities.isMac() ? "mac" : "linux";

    /**
     * Read once at class load. Both STAR runs leave two processors free: 8 processors give 6
     * threads, and 1 to 3 give 1.
     */
    private static final int threadCount = Runtime.getRuntime().availableProcessors();

    @Override
    public String getUniqueId() {
        return "StarRnaSeqAligner";
    }

    @Override
    public String getName() {
        return "Star: RNA-seq aligner";
    }

    @Override
    public Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) {
        return new StarOptions();
    }

    @Override
    public ReferenceSequenceSupport getReferenceSequenceSupport() {
        return ReferenceSequenceSupport.MultipleReferenceSequences;
    }

    @Override
    public ContigOutputSupport getContigOutputSupport() {
        return ContigOutputSupport.ContigsOnly;
    }

    @Override
    public boolean providesUnusedReads() {
        return false;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public void assemble(Options options, AssemblerInput assemblyInput, ProgressListener progressListener, Callback callback) throws DocumentOperationException {

        try {
            // All inputs and STAR outputs of one run live in this directory.
            File tempDir = FileUtilities.createTempDir(false);

            int numberOfReferenceSequences = assemblyInput.getNumberOfReferenceSequences();

            AnnotatedPluginDocument[] refSequences = new AnnotatedPluginDocument[numberOfReferenceSequences];

            Set<AnnotatedPluginDocument> referencedDocuments = new HashSet<>();

            for (int i=0; i < numberOfReferenceSequences; i++) {
                AnnotatedPluginDocument sequence = DocumentUtilities.createAnnotatedPluginDocument(assemblyInput.getReferenceSequence(i, ProgressListener.EMPTY));
                String n = sequence.getName();
                // A leading or trailing space is stripped and saved on both the wrapped reference
                // and its referenced document, so " chr1 " becomes "chr1" in each.
                if (n.charAt(0) == ' ' || n.charAt(n.length() - 1) == ' ') {
                    sequence.setName(n.strip());
                    sequence.save();
                }

                refSequences[i] = sequence;

                AnnotatedPluginDocument referencedDocument = assemblyInput.getReferenceSequenceReference(i).getReferencedDocument();

                String n2 = referencedDocument.getName();
                if (n2.charAt(0) == ' ' || n2.charAt(n2.length() - 1) == ' ') {
                    referencedDocument.setName(n2.strip());
                    referencedDocument.save();
                }

                // Because this is a set, a document referenced more than once reaches the importer
                // only once.
                referencedDocuments.add(assemblyInput.getReferenceSequenceReference(i).getReferencedDocument());
            }

            File gffFile = new File(tempDir, "ReferenceSequence.gff");
            File fastaFile = new File(tempDir, "ReferenceSequence.fasta");

            // Exports the stripped copies held in refSequences, not the referenced documents.
            GffExporter.exportToGff(gffFile, refSequences, progressListener);

            // The shortest reference length sizes the suffix-array index. It stays at
            // Integer.MAX_VALUE when there are no references.
            int minLength = Integer.MAX_VALUE;
            for (int i=0; i<numberOfReferenceSequences; i++) {
                minLength = Math.min(assemblyInput.getReferenceSequence(i, ProgressListener.EMPTY).getSequenceLength(), minLength);
            }

            generateGenomeIndex(progressListener, tempDir, fastaFile, gffFile, minLength);

            List<String> refSeqUrnStrings = new ArrayList<>();
            // An input document whose URN string matches one of these counts as a reference and is
            // kept out of the reads file.
            for (int i=0; i<numberOfReferenceSequences; i++) {
                refSeqUrnStrings.add(assemblyInput.getReferenceSequenceReference(i).getReferencedDocument().getURN().toString());
            }

            // Every input document that is not a reference is written out as reads
            File sequences = GffExporter.writeSequencesToFasta(tempDir, assemblyInput.getAnnotatedPluginDocuments().stream()
                                                                                  .filter(apd -> !refSeqUrnStrings.contains(apd.getURN().toString()))
                                                                                  .collect(Collectors.toList()));

            mapReads(sequences, progressListener, tempDir);

            // Import failures are rethrown as DocumentOperationException with the cause's message
            // appended.
            try {
                StarOutputImporter samImporter = new StarOutputImporter();
                samImporter.importSamOutput(new ArrayList<>(referencedDocuments), tempDir, assemblyInput, callback, ProgressListener.EMPTY);
            } catch (IOException e) {
                throw new DocumentOperationException("Sam import IO exception" + e.getMessage(), e);
            } catch (DocumentImportException e) {
                throw new DocumentOperationException("Sam import document import exception" + e.getMessage(), e);
            }

            try {
                // Deletion failures are only logged, so the run is not failed after its results
                // have already gone to the callback.
                FileUtilities.deleteFileOrDirectory(tempDir,  FileUtilities.RetryPolicy.Later);
            } catch (Exception e) {
                Logs.warning("exception in deleting temporary folder"+ e.getMessage());
            }

        } catch (IOException | InterruptedException e) {
            throw new DocumentOperationException("Failed to write FASTA file:" + e.getMessage(), e);
        }


    }

    private void generateGenomeIndex(ProgressListener progressListener,
                                File tempDir,
                                File fastaFile,
                                File gffFile,
                                long minLength) throws DocumentOperationException, InterruptedException, IOException {

        List<String> commandArgs = new ArrayList<>();
        commandArgs.add(findStarExecutable());
        commandArgs.add("--runThreadN " + (threadCount <=2 ? 1 : threadCount - 2));
        commandArgs.add("--runMode genomeGenerate ");

        // Half of log2 of the shortest reference length minus one, capped at 14
        long genomeSAindexNbases = Math.min(14, Double.valueOf(Math.floor(Math.log(minLength) / Math.log(2) / 2)).intValue() - 1);

        // For a shortest reference of 1,000,000 bases: log2 is about 19.93, half is about 9.97,
        // the floor is 9, and minus one gives 8, which is under the cap. Lengths 4 to 15 give 0,
        // and lengths 1 to 3 give -1.
        commandArgs.add("--genomeSAindexNbases " + genomeSAindexNbases);
        // The bare name resolves against tempDir, the working directory that runStar uses.
        commandArgs.add("--genomeFastaFiles " + fastaFile.getName());
        // Only pass the annotation file when it contains exon features
        boolean gffExists = Files.lines(gffFile.toPath()).anyMatch(line -> {
            if (line.isBlank()) {
                return false;
            } else {
                String s = line.trim();

                if (s.startsWith("#")) {
                    return false;
                } else {
                    String[] split = line.split("\t");
                    return split.length > 3 && "exon".equalsIgnoreCase(split[2]);
                }
            }
        });

        if (gffExists){
            if (gffFile.exists()) {
                commandArgs.add("--sjdbGTFfile " + gffFile.getName());
            } else {
                Logs.warning("Star: GFF file was not created with exon annotation");
            }
        }

        runStar(progressListener, tempDir, commandArgs, "Generating genome indexes files");
    }

    /**
     * Runs in the same tempDir as the index step, which is where StarOutputImporter later reads
     * Aligned.out.sam and Log.final.out.
     */
    private void mapReads(File fastaFileWithAllSequences,
                             ProgressListener progressListener,
                             File tempDir) throws IOException, DocumentOperationException, InterruptedException {

        List<String> commandArgs = new ArrayList<>();
        commandArgs.add(findStarExecutable());
        commandArgs.add("--runThreadN " + (threadCount <=2 ? 1 : threadCount - 2));
        commandArgs.add("--readFilesIn " + fastaFileWithAllSequences.getName());

        runStar(progressListener, tempDir, commandArgs, "Mapping reads to the genome");

    }

    private void runStar(ProgressListener progressListener, File tempDir, List<String> commandArgs, String progressTitle) throws DocumentOperationException, IOException, InterruptedException {

        // On Windows the argument list is replaced by what k.a returns for it, given stdout.txt
        // and stderr.txt in tempDir.
        if (SystemUtilities.isWindows()) {
            commandArgs = k.a(commandArgs, true, new File(tempDir, "stdout.txt"), new File(tempDir, "stderr.txt"));
        }

        ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputListener = ExecutionForOperation.execute(progressTitle, commandArgs, Collections.emptyMap(), tempDir, progressListener);

        // Cancellation is checked only after the process has returned, and it surfaces as
        // DocumentOperationException.Canceled.
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // Standard error is logged as a warning after every run that gets this far, whatever it
        // contains.
        Logs.warning(outputListener.getStandardError());
    }

    /**
     * Resolves the bundled binary at mac/STAR or linux/STAR. A missing file, or an
     * IllegalStateException from the lookup, becomes a DocumentOperationException.
     */
    private String findStarExecutable() throws DocumentOperationException {
        try {
            File executable = FileUtilities.getResourceForClass(getClass(), platformFolder + "/STAR");

            if(!executable.exists()) {
                throw new DocumentOperationException("Can't find the star executable");
            }

            return executable.getAbsolutePath();

        } catch (IllegalStateException e) {
            throw new DocumentOperationException("Can't find the star executable: " + e.getMessage(), e);
        }
    }
}
