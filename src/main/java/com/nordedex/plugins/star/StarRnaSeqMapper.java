/*
 * Runs STAR as an assembler. The references are copied under sanitized names and written to FASTA,
 * and also to a GFF with matching ids when the GFF exporter produces one. STAR then builds a
 * genome index and maps every non-reference input document, and StarOutputImporter turns the
 * output into contigs. All steps share one temporary directory, which is also STAR's working
 * directory, so the bare file names passed as arguments resolve there. The map from sanitized to
 * original reference names carries over from the renaming step to the GFF rewrite and the import.
 */
package com.nordedex.plugins.star;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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
import com.nordedex.plugins.gff.GffFileUtilities;
import com.nordedex.utilities.k;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

/**
 * Uses STAR RNA-Seq mapper
 */
public class StarRnaSeqMapper extends Assembler {
    /**
     * Every system other than Mac, Windows included, looks under the linux folder for a bundled
     * binary.
     */
    private static final String platformDirectory = SystemUtilities.isMac() ? "mac" : "linux";
    /**
     * Read once at class load. Both STAR runs use two threads fewer than there are cores, and at
     * least one: 8 cores give 6, and 2 or fewer give 1.
     */
    private static final int availableCores = Runtime.getRuntime().availableProcessors();

    @Override
    public String getUniqueId() {
        return "StarRnaSeqAligner";
    }

    @Override
    public String getName() {
        return "Star: RNA-seq aligner";
    }

    @Override
    public Options getOptions(OperationLocationOptions operationLocationOptions, AssemblerInput.Properties properties) {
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
    public void assemble(Options options, AssemblerInput assemblyInput, ProgressListener progress, Callback callback) throws DocumentOperationException {
        try {
            // Created per run, it holds every file STAR reads and writes; it is removed at the end
            // when no earlier step threw.
            File tempDir = FileUtilities.createTempDir(false);

            int numberOfReferenceSequences = assemblyInput.getNumberOfReferenceSequences();
            AnnotatedPluginDocument[] referenceSequenceDocumentsAnnotated = new AnnotatedPluginDocument[numberOfReferenceSequences];
            Set<AnnotatedPluginDocument> referenceSequenceDocuments = new HashSet<>();


            // Insertion-ordered map from each sanitized name to the stripped original, so " chr 1
            // " gives the entry "chr_1" to "chr 1". Two references whose names sanitize alike
            // share one entry, and the later original wins.
            Map<String, String> fastaNameToGeneiousName = new LinkedHashMap<>();
            for (int i = 0; i < numberOfReferenceSequences; i++) {
                // Only this wrapper is renamed and saved, so the sanitized name is what the FASTA
                // and the GFF see.
                AnnotatedPluginDocument docAnnot = DocumentUtilities.createAnnotatedPluginDocument(assemblyInput.getReferenceSequence(i, ProgressListener.EMPTY));

                String originalName = docAnnot.getName();
                String sanitizedName = GffFileUtilities.sanitizeName(originalName.strip());
                docAnnot.setName(sanitizedName);
                docAnnot.save();
                referenceSequenceDocumentsAnnotated[i] = docAnnot;
                fastaNameToGeneiousName.put(sanitizedName, originalName.strip());

                // Strip leading/trailing spaces from the referenced document's name
                AnnotatedPluginDocument referencedDocument = assemblyInput.getReferenceSequenceReference(i).getReferencedDocument();
                String name = referencedDocument.getName();
                // The referenced document is renamed and saved only when its name starts or ends
                // with a space, so names without one cause no save.
                if (name.charAt(0) == ' ' || name.charAt(name.length() - 1) == ' ') {
                    referencedDocument.setName(name.strip());
                    referencedDocument.save();

                }

                referenceSequenceDocuments.add(assemblyInput.getReferenceSequenceReference(i).getReferencedDocument());
            }

            // These names are fixed because StarOutputImporter opens ReferenceSequence.fasta from
            // the same folder, and the GFF's name is what buildGenomeIndex hands to STAR.
            final String GENOMIC_GFF = "ReferenceSequence.gff";
            File gffFile = new File(tempDir, GENOMIC_GFF);
            final String GENOMIC_SEQUENCES_FASTA = "ReferenceSequence.fasta";
            File referenceSequencesFastaFile = new File(tempDir, GENOMIC_SEQUENCES_FASTA);
            //////////////////////////////////////////////////////////
            // Build the STAR genome
            ////////////////////////////////////////////////////////

            // The reference sequences go to STAR as FASTA under their sanitized names.
            writeReferenceFasta(referenceSequencesFastaFile, referenceSequenceDocumentsAnnotated);

            // The annotations come from the GFF exporter; when it writes nothing (it needs a
            // licence) or is disabled, the genome is indexed without annotations.
            try {
                // Any DocumentOperationException, including the one for a disabled exporter, only
                // logs a warning, and the run goes on without annotations.
                GffFileUtilities.exportGff(gffFile, referenceSequenceDocumentsAnnotated, progress);
            } catch (DocumentOperationException e) {
                Logs.warning("Star: no annotations exported: " + e.getMessage());
            }

            // Ids are rewritten only when the exporter left a file; this turns the original
            // reference names in it into the sanitized ones used in the FASTA.
            if (gffFile.exists()) {
                GffFileUtilities.sanitizeGffIds(gffFile, fastaNameToGeneiousName);
            }

            // Shortest reference sequence length
            int GenomeSAindexNbases = Integer.MAX_VALUE;
            // Tracks the shortest reference length for the index-size parameter: lengths 5000 and
            // 1200 leave 1200. With no references it stays Integer.MAX_VALUE.
            for (int i = 0; i < numberOfReferenceSequences; i++) {
                long reference_seqLength = assemblyInput.getReferenceSequence(i, ProgressListener.EMPTY).getSequenceLength();
                int min = Math.min(Double.valueOf(reference_seqLength).intValue(), GenomeSAindexNbases);
                GenomeSAindexNbases = (int) min;
            }


            // Must run before mapping, because the mapping run finds the index through STAR's
            // default genome folder inside tempDir.
            buildGenomeIndex(progress, tempDir, referenceSequencesFastaFile, gffFile, GenomeSAindexNbases);

            final List<String> urnsOfReferences = new ArrayList<>();
            for (int i = 0; i < numberOfReferenceSequences; i++) {
                urnsOfReferences.add(assemblyInput.getReferenceSequenceReference(i).getReferencedDocument().getURN().toString());
            }
            // The reads are all input documents whose URN, compared as a string, differs from
            // every referenced document's URN.
            List<AnnotatedPluginDocument> unmappedPluginDocuments = assemblyInput.getAnnotatedPluginDocuments().stream()
                    .filter(d -> !urnsOfReferences.contains(d.getURN().toString()))
                    .collect(Collectors.toList());
            File sequencesFastaFile = GffFileUtilities.writeSequencesFasta(tempDir, unmappedPluginDocuments);

            // mapping
            mapReads(sequencesFastaFile, progress, tempDir);

            // import results
            StarOutputImporter importer = new StarOutputImporter();
            try {
                // No progress is forwarded to the import. tempDir is passed because the importer
                // reads the SAM output, the reference FASTA and the final log from it.
                importer.importAlignments(new ArrayList<>(referenceSequenceDocuments), tempDir, assemblyInput, callback, ProgressListener.EMPTY, fastaNameToGeneiousName);

            } catch (IOException e) {
                // Both kinds of import failure become DocumentOperationException, with the cause
                // kept.
                throw new DocumentOperationException("Sam import IO exception" + e.getMessage(), e);

            } catch (DocumentImportException e) {
                throw new DocumentOperationException("Sam import document import exception" + e.getMessage(), e);

            }

            // A failed delete is only logged, so it cannot discard results already handed to the
            // callback.
            try {
                FileUtilities.deleteFileOrDirectory(tempDir, FileUtilities.RetryPolicy.Later);
            } catch (Exception e) {
                Logs.warning("exception in deleting temporary folder" + e.getMessage());
            }
        } catch (IOException | InterruptedException e) {
            throw new DocumentOperationException("Failed to write FASTA file:" + e.getMessage(), e);
        }

    }

    private void buildGenomeIndex(ProgressListener progress, File tempDir, File FastaFile, File gffFile, long minSequenceLength) throws DocumentOperationException, InterruptedException, IOException {
        List<String> arguments = new ArrayList<String>();

        String starBinary = getStarBinary();

        arguments.add(starBinary);
        arguments.add("--runThreadN " + (availableCores <= 2 ? 1 : (availableCores - 2)));
        arguments.add("--runMode genomeGenerate ");
        // For a shortest reference of 1200: log2 is about 10.23, half is 5.11, the floor is 5,
        // minus one gives 4, and the cap of 14 keeps 4. A length near Integer.MAX_VALUE gives a
        // floor of 15, minus one 14.
        double genomeSAindexNbases = Math.floor(Math.log(minSequenceLength) / Math.log(2) / 2);
        int genomeSAind = Double.valueOf(genomeSAindexNbases).intValue() - 1;
        arguments.add("--genomeSAindexNbases " + (long) Math.min(14, genomeSAind));
        arguments.add("--genomeFastaFiles " + FastaFile.getName());

        // The GFF goes to STAR only when some non-comment line has at least four tab fields and
        // its third field, the feature type, is exon in any letter case; a GFF without exon lines
        // is left out.
        boolean withExon = gffFile.exists() && Files.lines(gffFile.toPath()).anyMatch(line -> {
            if (line.isBlank() || line.trim().startsWith("#")) {
                return false;
            }
            String[] fields = line.split("\t");
            return fields.length > 3 && "exon".equalsIgnoreCase(fields[2]);
        });
        if (withExon) {
            if (FileUtilities.exists(gffFile)) {
                arguments.add("--sjdbGTFfile " + gffFile.getName());
            } else {
                Logs.warning("Star: GFF file was not created with exon annotation");
            }
        }
        runStar(progress, tempDir, arguments, "Generating genome indexes files");
    }

    /**
     * Only threads and the read file are given, so STAR's default genome folder and output prefix
     * apply, both relative to tempDir. These defaults put the index from buildGenomeIndex and the
     * Aligned.out.sam and Log.final.out files that StarOutputImporter reads in the same folder.
     */
    private void mapReads(File sequencesToMapFastaFile, ProgressListener progress, File tempDir) throws IOException, DocumentOperationException, InterruptedException {
        ArrayList<String> arguments = new ArrayList<>();

        String starBinary = getStarBinary();
        arguments.add(starBinary);
        arguments.add("--runThreadN " + (availableCores <= 2 ? 1 : (availableCores - 2)));

        arguments.add("--readFilesIn " + sequencesToMapFastaFile.getName());
        runStar(progress, tempDir, arguments, "Mapping reads to the genome");
    }

    private void runStar(ProgressListener progress, File tempDir, List<String> arguments, String desc) throws DocumentOperationException {
        if (SystemUtilities.isWindows()) {
            // On Windows the argument list is replaced by what k.a returns for it, with stdout.txt
            // and stderr.txt in tempDir passed along.
            arguments = k.a(arguments, true, new File(tempDir, "stdout.txt"), new File(tempDir, "stderr.txt"));
        }
        // Runs in tempDir with no extra environment variables and reports to progress.
        ExecutionForOperation.OutputListenerThatNotifiesProgressListener execute = ExecutionForOperation.execute(desc, arguments, Collections.emptyMap(), tempDir, progress);

        // Cancellation is checked only once the process has returned, and it turns into the
        // Canceled exception instead of a normal return.
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Whatever STAR printed to standard error is logged as a warning after each run, even a
        // successful one.
        Logs.warning(execute.getStandardError());
    }

    private String getStarBinary() throws DocumentOperationException {
        // Where no binary is bundled, the STAR on the PATH (e.g. Debian's package rna-star) is used.
        if (getClass().getResource(platformDirectory + "/STAR") == null) {
            String path = System.getenv("PATH");
            if (path != null) {
                for (String dir : path.split(File.pathSeparator)) {
                    File installed = new File(dir, "STAR");
                    if (installed.canExecute()) {
                        return installed.getAbsolutePath();
                    }
                }
            }
        }
        // Reached when a binary is bundled or when no PATH directory holds an executable STAR.
        return FileUtilities.getBinaryResourceForClass(getClass(), platformDirectory + "/STAR").getAbsolutePath();
    }

    /**
     * Writes each reference sequence as one FASTA record, its header the document's (sanitized) name.
     */
    private static void writeReferenceFasta(File fastaFile, AnnotatedPluginDocument[] references) throws IOException, DocumentOperationException {
        // Each header is the wrapper's sanitized name, which matches the keys of
        // fastaNameToGeneiousName and the ids sanitizeGffIds writes. Each sequence goes on one
        // line, and a reference that is not a SequenceDocument fails at the cast.
        try (java.io.PrintWriter writer = new java.io.PrintWriter(Files.newBufferedWriter(fastaFile.toPath()))) {
            for (AnnotatedPluginDocument reference : references) {
                SequenceDocument sequence = (SequenceDocument) reference.getDocument();
                writer.println(">" + reference.getName());
                writer.println(sequence.getSequenceString());
            }
        }
    }


}
