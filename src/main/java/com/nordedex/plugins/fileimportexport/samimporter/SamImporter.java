/*
 * Imports SAM and BAM files, alone or as a group with reference sequence files. importFiles splits
 * the input by extension. importFileGroups then scans every SAM/BAM file once with a FileImport to
 * learn its references and sections before choosing a strategy: one file alone, several files with
 * the same reference names imported against one ReferenceBuffer, or files paired with same-named
 * reference files. importFile wires a FileImport, a ReadProcessorFactory and a SequenceSink per
 * file, and importAlignments runs the ImportJob that loads references.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.NameFilter;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileReader;

public class SamImporter extends DocumentFileImporter {

    static {
        // Disable record validation for more permissive behaviour
        SAMFileReader.setDefaultValidationStringency(SAMFileReader.ValidationStringency.SILENT);
    }

    public static final String[] extensions = new String[]{".sam", ".bam"};



    public String getUniqueId() {
        return "samImporter";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewCharactersOfFirstLine) {
        if (firstFewCharactersOfFirstLine.startsWith("@HD")
                || firstFewCharactersOfFirstLine.startsWith("@SQ")
                || firstFewCharactersOfFirstLine.startsWith("BAM\1")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        try {
            // We actually try to parse the file to really work out if it's a file we can support or not
            new ReadProcessorFactory(null, Collections.emptyMap(), new ImmutableSequence.Builder(), true,
                    new com.nordedex.geneious.plugins.d(ProgressListener.EMPTY, Integer.MAX_VALUE))
                    .createProcessor(ReadSource.DEFAULT, true, Collections.emptyMap(),
                            new CompositeProgressListener(ProgressListener.EMPTY, 1))
                    .readFile(file);
        } catch (Exception e) {
            // if the file can't be parsed, assume we can't support it.
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.ACCEPT_FILE;
    }

    /**
     * A lone file is imported as the document file with no reference files, whatever its
     * extension.
     */
    protected void importFiles(List<File> files, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // Catch the simple case of a single file
        if (files.size() == 1) {
            importFileGroups(callback, progress, files, Collections.<File>emptyList());
            return;
        }

        // partition files by extension into SAM/BAM files and reference files
        Pair<List<File>, List<File>> byType = partitionByType(files);
        importFileGroups(callback, progress, byType.getItemA(), byType.getItemB());

    }

    private void importFileGroups(ImportCallback callback, ProgressListener progress, List<File> documentFiles, List<File> referenceFiles) throws DocumentImportException, IOException {
        String see = describeFiles(documentFiles);
        System.out.println("importing " + see);
        CompositeProgressListener split = new CompositeProgressListener(progress, new double[]{0.1, 0.9});
        split.beginSubtask("Making first pass");
        ImmutableSequence.Builder sequenceBuilder = new ImmutableSequence.Builder();
        // One first-pass subtask per document file.
        final CompositeProgressListener firstPass = new CompositeProgressListener(split, documentFiles.size());

        // Create and run the file parser so we can find out what references are in each file
        Map<File, FileImport> fileParsers = new LinkedHashMap<File, FileImport>();
        for (File file : documentFiles) {
            firstPass.beginSubtask();
            final FileImport parser = createFileParser(sequenceBuilder, firstPass);
            parser.scan(file);
            fileParsers.put(file, parser);
        }

        // Cancellation is checked only between the scan and the import.
        if (progress.isCanceled()){
            throw new DocumentImportException.Canceled();
        }

        split.beginSubtask("Importing documents");
        if(documentFiles.size() == 1) {
            final File file = documentFiles.get(0);
            importFile(fileParsers.get(file),
                    callback,
                    file,
                    referenceFiles,
                    split,
                    sequenceBuilder, null
            );
        } else {
            // Merging needs every file to report the same reference names. The references are then
            // read once, using the first file's names and sections, instead of once per file.
            if (canMergeFiles(fileParsers)) {
                // Import the references once into a shared buffer, then import each file using that buffer
                ReferenceBuffer referenceBuffer = new ReferenceBuffer();
                FileImport sourceFile = fileParsers.values().iterator().next();


                // Import all the references into a buffer
                final CompositeProgressListener refJob = new CompositeProgressListener(split, new double[]{0.1, 0.9});
                refJob.beginSubtask();
                final SequenceSource seqSource = createSequenceSource(sourceFile, referenceBuffer);
                final Collection<String> names = sourceFile.getReferenceNames();
                ImportJob importJob = new ImportJob(seqSource, names, documentFiles, referenceBuffer, refJob, referenceFiles);

                importAlignments(names, null, sourceFile.getSectionInfos(), importJob);

                refJob.beginSubtask();
                // Each file's share is its record count; for example, files of 300 and 100 records
                // get three quarters and one quarter.
                CompositeProgressListener subProgress = new CompositeProgressListener(refJob, progressWeights(fileParsers.values()));
                for (File file : documentFiles) {
                    subProgress.beginSubtask();
                    FileImport sequences = fileParsers.get(file);
                    try {
                        importFile(sequences,
                                callback,
                                file, referenceFiles,
                                subProgress,
                                sequenceBuilder,
                                referenceBuffer
                        );
                    } catch (DocumentImportException e) {
                        // Wrapping adds the failing file's name to the error.
                        throw wrapImportError(e, file.getName());
                    }
                }
            } else {
                // if we can't merge files, try to pair up file names and reference files
                final Map<File, File> pairedFiles = pairFilesByName(documentFiles, referenceFiles);
                if (pairedFiles == null) {
                    // Give up - we've tried everything.
                    DocumentImportException ex = new DocumentImportException("Could not import this combination of files. " +
                            "Please select a set of files that matches one of the following conditions:<ol>" +
                            "<li>One SAM/BAM file only (plus reference file(s) if these are being imported from a file)</li>" +
                            "<li>Multiple SAM/BAM files, all of which have the same set of references" +
                            " (plus reference file(s) if these are being imported from a file)</li>" +
                            "<li>Multiple SAM/BAM files, and for each SAM/BAM file, a file with a matching name (for example " +
                            "'myFile.sam' matches 'myFile.fasta') containing all the references for that SAM/BAM file</li>" +
                            "</ol>");
                    throw wrapImportError(ex, see);
                } else {

                    final CompositeProgressListener subProgress = new CompositeProgressListener(split, progressWeights(fileParsers.values()));

                    // import each file with its matching reference file.
                    for (Map.Entry<File, File> entry : pairedFiles.entrySet()) {
                        subProgress.beginSubtask();
                        File doc = entry.getKey();
                        FileImport sequences = fileParsers.get(doc);
                        try {
                            importFile(sequences,
                                    callback,
                                    doc, Collections.singletonList(entry.getValue()),
                                    subProgress,
                                    sequenceBuilder, null
                            );
                        } catch (DocumentImportException e) {
                            throw wrapImportError(e, doc.getName());
                        }
                    }
                }
            }
        }
    }

    protected FileImport createFileParser(ImmutableSequence.Builder sequenceBuilder, CompositeProgressListener progress) {
        return new FileImport(sequenceBuilder, progress);
    }

    /**
     * More than 10 files gives a count such as "12 SAM/BAM files"; otherwise the names are joined
     * into one readable list.
     */
    private String describeFiles(List<File> files) {
        if (files.size() > 10) {
            return "" + files.size() + " SAM/BAM files";
        }
        List<String> fileNames = new ArrayList<String>();
        for (File file : files) {
            fileNames.add(file.getName());
        }
        return StringUtilities.humanJoin(fileNames);
    }

    /**
     * Weights follow the collection's iteration order; with values taken from a LinkedHashMap,
     * that is document file order.
     */
    private double[] progressWeights(Collection<FileImport> sequences) {
        double[] result = new double[sequences.size()];
        int i = 0;
        for (FileImport f : sequences) {
            result[i++] = f.getRecordCount();
        }
        return result;
    }

    /**
     * Prefixes the message with "Failed to import " and the given name, and keeps the original
     * exception as the cause.
     */
    private static DocumentImportException wrapImportError(DocumentImportException e, String doc) {
        return new DocumentImportException("Failed to import " + doc + ":" + e.getMessage(), e);
    }

    /**
     * A null buffer means this file is imported alone, and its references are loaded here through
     * a SequenceSource feeding the SequenceSink. With a buffer, the references already loaded are
     * pushed into this file's sink: forward lists first with false, then reverse lists with true.
     */
    private void importFile(FileImport parser,
                            final ImportCallback callback,
                            File documentFile,
                            List<File> referenceFiles,
                            CompositeProgressListener progress,
                            ImmutableSequence.Builder sequenceBuilder, ReferenceBuffer buffer
    ) throws IOException, DocumentImportException {
        final Map<String, SectionInfo> sectionsByName = parser.getSectionInfos();
        boolean singleFile = buffer == null;
        final ImportProgress importProgress = new ImportProgress(progress, parser, singleFile);

        final ReadProcessorFactory readProcFactory = new ReadProcessorFactory(parser, parser.getSequences(),
                sequenceBuilder, false, importProgress.documentProgress);


        // Pass the referenced sequences on after we know where to split them
        final SequenceSink sequenceSink = new SequenceSink(documentFile, callback, importProgress, parser, readProcFactory);
        if (singleFile) {
            final SequenceSource seqSource = createSequenceSource(parser, sequenceSink);
            final Collection<String> names = parser.getReferenceNames();
            ImportJob job = new ImportJob(seqSource, names, Collections.singletonList(documentFile),
                    sequenceSink, importProgress.writeProgress, referenceFiles);

            importAlignments(names, documentFile, sectionsByName, job);
        } else {
            // Writes out separated sequences to where they need to be
            List<ReferencedSequenceList> forwardSequences = buffer.getForward();
            if (!forwardSequences.isEmpty()) {
                for (ReferencedSequenceList sequence : forwardSequences) {
                    sequenceSink.accept(sequence, false);
                }
            }

            List<ReferencedSequenceList> reverseSequences = buffer.getReverse();
            if (!reverseSequences.isEmpty()) {
                for (ReferencedSequenceList sequence : reverseSequences) {
                    sequenceSink.accept(sequence, true);
                }
            }
        }
        // The sink is finished here only when the parser has no separate references.
        if (!parser.hasSeparateReferences()) {
            sequenceSink.finish();
        }
    }

    private void importAlignments(Collection<String> names, File documentFile, Map<String, SectionInfo> sections, ImportJob job) throws IOException, DocumentImportException {
        // nothing to import when there are no references
        if (names.isEmpty()) {
            return;
        }

        // With more than 100 references, name filtering and the final file report are skipped, and
        // nameFilter stays null.
        NameFilter nameFilter = names.size() > 100 ? null :
                new NameFilter(names);

        // The calls run in a set order: set a blank source from the sections if none exists, run
        // the import over a copy of the names, finish the filter, create the blank source option,
        // then report files.
        job.setBlankSourceIfNone(sections);
        job.runImport(new ArrayList<String>(names), job.getProgress(), nameFilter);
        if (nameFilter != null) {
            nameFilter.finish();
        }
        job.createBlankSourceOption(sections);

        if (nameFilter != null) {
            job.reportFiles(documentFile, nameFilter);
        }
    }

    /**
     * Returns null when the two lists differ in size, when two reference files share a base name,
     * or when a SAM/BAM file has no reference file with its base name. Otherwise it maps each
     * SAM/BAM file, in input order, to its reference; for example, a.sam and b.bam with b.fasta
     * and a.fasta map a.sam to a.fasta and b.bam to b.fasta.
     */
    private Map<File, File> pairFilesByName(List<File> documentFiles, List<File> referenceFiles) {
        if (documentFiles.size() != referenceFiles.size()) {
            return null;
        }
        Map<String, File> referencePairs = new HashMap<String, File>();
        for (File file : referenceFiles) {
            if (referencePairs.put(FileUtilities.getFileNameWithoutExtension(file), file) != null) {
                return null;
            }
        }
        Map<File, File> groups = new LinkedHashMap<File, File>();
        for (File f : documentFiles) {
            File referenceFile = referencePairs.get(FileUtilities.getFileNameWithoutExtension(f));
            if (referenceFile == null){
                // no matching reference file
                return null;
            }
            groups.put(f, referenceFile);
        }
        return groups;
    }

    /**
     * Expects at least one parser. The first file must have records left after subtracting skipped
     * ones, and every other file must list exactly the same reference names as the first, in any
     * order, since key sets compare as sets.
     */
    private boolean canMergeFiles(Map<File, FileImport> files) {
        Iterator<FileImport> parsers = files.values().iterator();
        // Can't merge files if they have no reads
        FileImport first = parsers.next();
        if (first.getRecordCount() - first.skippedCount == 0) {
            return false;
        }
        while (parsers.hasNext()) {
            final Map<String, SectionInfo> firstReferences = first.getSectionInfos();
            final Map<String, SectionInfo> otherReferences = parsers.next().getSectionInfos();
            Set<String> referenceNames = firstReferences.keySet();
            Set<String> otherReferenceNames = otherReferences.keySet();
            if (!referenceNames.equals(otherReferenceNames)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the importer for the referenced sequences; subclasses may override this.
     *
     * @param fileImport Describes the sequences in the file
     * @param callback receives the imported sequences
     * @return the sequence importer
     */
    protected SequenceSource createSequenceSource(FileImport fileImport,
                                                    ImportJob.SequenceCallback callback) {
        return new SequenceSource(fileImport, callback);
    }


    @Override
    public void importDocumentsFromMultipleFiles(List<File> files, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importFiles(files, callback, progressListener);
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importFiles(Collections.singletonList(file), callback, progressListener);
    }

    public String[] getPermissibleExtensions() {
        return extensions;
    }

    public String getFileTypeDescription() {
        return "SAM/BAM sequence alignment/map files";
    }

    /**
     * Returns the first file with a SAM/BAM extension, or null when there is none.
     */
    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> fileList) {
        for (File candidate : fileList) {
            if (isSamOrBam(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The name is lowercased first, so file.BAM matches too.
     */
    private static boolean isSamOrBam(File file) {
        for (String extension : extensions) {
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Both lists keep the input order.
     */
    private static Pair<List<File>, List<File>> partitionByType(List<File> files) {
        List<File> samFiles = new ArrayList<File>();
        List<File> otherFiles = new ArrayList<File>();

        for (File file : files) {
            if (isSamOrBam(file)) {
                samFiles.add(file);
            } else {
                otherFiles.add(file);
            }
        }
        return new Pair<List<File>, List<File>>(samFiles, otherFiles);
    }

}
