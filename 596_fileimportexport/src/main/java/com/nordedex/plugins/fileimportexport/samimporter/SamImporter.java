/*
 * Imports SAM and BAM files as alignment documents, optionally alongside other sequence files
 * passed in the same import. The SAM/BAM files are split from the rest and each gets a first pass
 * through a SamRecordProcessor, which gathers its references, record counts and pair statistics. A
 * single file is then imported on its own; several files are grouped by identical reference-name
 * sets, and each group first builds shared reference sequences in a SequenceCollector before every
 * file in the group is imported against them. Existing documents supplied through
 * setExistingDocuments are passed to every import job, and imported alignments whose reads fall
 * outside the reference trigger a warning dialog.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.ExistingDocumentsAware;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.annotationimporter.ReferenceSet;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileReader;

public class SamImporter extends DocumentFileImporter implements ExistingDocumentsAware {

    static {
        // Sets the library-wide default validation stringency to SILENT, so readers that use the
        // default do not reject records that fail validation.
        SAMFileReader.setDefaultValidationStringency(SAMFileReader.ValidationStringency.SILENT);
    }

    public static final String[] permissibleExtensions = new String[]{".sam", ".bam"};
    private List<AnnotatedPluginDocument> existingDocuments;

    @Override
    public String getUniqueId() {
        return "samImporter";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String beginningOfFile) {
        // "@HD" and "@SQ" open SAM header lines and "BAM\1" is the BAM magic, so files starting
        // with any of these are accepted without a trial import.
        if (beginningOfFile.startsWith("@HD") || beginningOfFile.startsWith("@SQ") || beginningOfFile.startsWith("BAM\1")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        // We need to test the import to be really sure that it will work.
        try {
            // A full trial import with empty progress decides the remaining cases; any exception
            // rejects the file, and the whole file is read for this check.
            com.nordedex.geneious.plugins.ProgressReporter progressPlugin =
                    new com.nordedex.geneious.plugins.ProgressReporter(ProgressListener.EMPTY, Integer.MAX_VALUE);
            SamDocumentFactory documentFactory = new SamDocumentFactory(null, Collections.emptyMap(), new SamFileReader(),
                    true, progressPlugin);

            SamDocumentCallback callback1 = documentFactory.createImporter(AlignmentCollector.DEFAULT_COLLECTOR, true,
                    Collections.emptyMap(), new CompositeProgressListener(ProgressListener.EMPTY, 1), 0);

            callback1.importFile(file);
        } catch (Exception e) {
            return AutoDetectStatus.REJECT_FILE;
        }

        return AutoDetectStatus.ACCEPT_FILE;
    }

    protected void importFiles(List<File> files, ImportCallback callback, ProgressListener progressListener) throws
            IOException, DocumentImportException {
        // A single file skips partitioning and is always treated as SAM/BAM, whatever its
        // extension, with no companion files.
        if(files.size() == 1) {
            importFilesInPasses(callback, progressListener, files, Collections.<File>emptyList());
            return;
        }

        // Files ending in .sam or .bam, in any letter case, are read as alignments; every other
        // file is passed along as a companion sequence file.
        Pair<List<File>, List<File>> partition = partitionFiles(files);
        importFilesInPasses(callback, progressListener, partition.getItemA(), partition.getItemB());
    }

    private void importFilesInPasses(ImportCallback importCallback, ProgressListener progressListener, List<File> samFiles, List<File> fastaFiles) throws DocumentImportException, IOException {
        String description = describeFiles(samFiles);
        System.out.println("importing " + description);

        // The first pass gets 10% of the progress and the actual import 90%.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, new double[]{0.1, 0.9});
        mainProgress.beginSubtask("Making first pass");

        SamFileReader reader = new SamFileReader();
        Map<File, SamRecordProcessor> samRecordProcessors = new LinkedHashMap<File, SamRecordProcessor>();
        {
            // Each file gets an equal share of the first-pass progress, regardless of its size.
            CompositeProgressListener reading = new CompositeProgressListener(mainProgress, samFiles.size());
            for (File file : samFiles) {
                reading.beginSubtask();
                final SamRecordProcessor samRecordProcessor = createSamReader(reader, reading);
                samRecordProcessor.processFile(file);
                // LinkedHashMap keeps the files in their given order for the later passes.
                samRecordProcessors.put(file, samRecordProcessor);
            }
        }

        // Cancellation is checked after the first pass on the caller's listener, before any
        // documents are created.
        if (progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        mainProgress.beginSubtask("Importing documents");
        if(samFiles.size() == 1) {
            File file = samFiles.get(0);
            SamRecordProcessor samRecordProcessor = samRecordProcessors.get(file);
            KeepImportedDocumentCallBack documentCallBack = new KeepImportedDocumentCallBack(
                    new NameAdjustingAddingCallback(importCallback, file));
            // A null reference collector tells importSingleFile to build its own references
            // instead of using shared ones.
            importSingleFile(samRecordProcessor, documentCallBack, file, fastaFiles, mainProgress, reader, null);
        }
        else {
            // We have multiple SAM files. Check to see if they overlap at all
            Map<Set<String>, Map<File, SamRecordProcessor>> sets = groupByReferenceNames(samRecordProcessors);

            CompositeProgressListener progressListener1 = new CompositeProgressListener(mainProgress, sets.size());
            for (Map.Entry<Set<String>, Map<File, SamRecordProcessor>> entry : sets.entrySet()) {
                progressListener1.beginSubtask();
                importGroup(importCallback, fastaFiles, progressListener1, reader, entry.getValue());
            }
            progressListener1.setComplete();
        }
    }

    private void importGroup(ImportCallback importCallback, List<File> fastaFiles, CompositeProgressListener progressListener, SamFileReader reader, Map<File, SamRecordProcessor> fileToSamRecordProcessor) throws DocumentImportException, IOException {
        final SequenceCollector referenceCollector = new SequenceCollector();

        // Every file in a group has the same reference names, so the first file's processor stands
        // in for the group when assembling references.
        SamRecordProcessor recordProcessor = fileToSamRecordProcessor.values().iterator().next();

        // Within a group, 10% of the progress goes to building shared references and 90% to
        // importing the files.
        CompositeProgressListener assembling = new CompositeProgressListener(progressListener, new double[]{0.1, 0.9});
        assembling.beginSubtask();

        BlankSequenceImporter assembler = createAssembler(recordProcessor, referenceCollector);

        Collection<String> allReferenceNames = recordProcessor.getReferenceNames();

        List<File> files = new ArrayList<File>(fileToSamRecordProcessor.keySet());
        SamImportJob samImportJob = new SamImportJob(assembler, allReferenceNames, files, referenceCollector, assembling,
                fastaFiles, existingDocuments);
        // Reads from all files in the group are processed once here, filling referenceCollector
        // with the sequences later used by each file.
        processMappedReads(files, recordProcessor.getReferences(), samImportJob);

        assembling.beginSubtask();
        // Each file's share of progress is proportional to its record count from the first pass.
        CompositeProgressListener progressListener1 = new CompositeProgressListener(assembling, getProgressWeights(fileToSamRecordProcessor.values()));
        for (File file : files) {
            NoteAddingCallback callback1 = new NoteAddingCallback(new NameAdjustingAddingCallback(importCallback, file), file);
            progressListener1.beginSubtask();

            try {
                importSingleFile(fileToSamRecordProcessor.get(file), new KeepImportedDocumentCallBack(callback1), file, fastaFiles, progressListener1, reader, referenceCollector);
            } catch (DocumentImportException e) {
                // The file name is added to the message so that a failure in a multi-file import
                // identifies its source.
                throw wrapImportException(e, file.getName());
            }
        }
    }

    /**
     * Overridable hook creating the first-pass processor for each file.
     */
    protected SamRecordProcessor createSamReader(SamFileReader reader, CompositeProgressListener reading) {
        return new SamRecordProcessor(reader, reading);
    }

    private String describeFiles(List<File> samFiles) {
        String description;
        // More than 10 files are described by their count, for example "12 SAM/BAM files";
        // otherwise the names are joined.
        if (samFiles.size() > 10) {
            description = "" + samFiles.size() + " SAM/BAM files";
        } else {
            List<String> names = new ArrayList<String>();
            for (File file : samFiles) {
                names.add(file.getName());
            }

            description = StringUtilities.humanJoin(names);
        }
        return description;
    }

    /**
     * Record counts of the processors, in the iteration order of the given collection.
     */
    private double[] getProgressWeights(Collection<SamRecordProcessor> processors) {
        double[] importWeights = new double[processors.size()];
        int i = 0;
        for (SamRecordProcessor entry : processors) {
            importWeights[i++] = entry.getRecordCount();
        }
        return importWeights;
    }

    private static DocumentImportException wrapImportException(DocumentImportException e, String fileName) {
        return new DocumentImportException("Failed to import " + fileName + ":" + e.getMessage(), e);
    }

    /**
     * Imports one SAM or BAM file.
     *
     * @param samRecordProcessor first pass results for the file
     * @param importCallback     callback that receives the imported documents
     * @param file               file to import
     * @param fastaFiles         the other, non SAM/BAM files being imported
     * @param progressListener   progress listener to update
     * @param reader             file reader that was used for the first pass
     * @param referenceCollector references shared by a group of files, or null when importing a single file
     */
    private void importSingleFile(SamRecordProcessor samRecordProcessor, KeepImportedDocumentCallBack importCallback,
                                  File file, List<File> fastaFiles, CompositeProgressListener progressListener,
                                  SamFileReader reader, SequenceCollector referenceCollector)
            throws IOException, DocumentImportException {

        // The first-pass references of this file decide both the import path below and whether the
        // callback needs finishing here.
        final Map<String, PositionTracker> references = samRecordProcessor.getReferences();
        // A null collector marks a standalone import; otherwise the file belongs to a group whose
        // references are already built.
        final boolean isSingleFile = referenceCollector == null;
        SamProgressTracker samProgressTracker = new SamProgressTracker(progressListener, samRecordProcessor, isSingleFile);

        SamDocumentFactory documentFactory = new SamDocumentFactory(samRecordProcessor, samRecordProcessor.getPairStats(),
                reader, false, samProgressTracker.sequenceProgress);

        FileImportCallback fileImportCallback = new FileImportCallback(file, importCallback, samProgressTracker, samRecordProcessor,  documentFactory, createCallbackFactory());

        // A standalone file builds its references itself, with the file callback receiving the
        // reference sequences.
        if (isSingleFile) {
            BlankSequenceImporter assembler = createAssembler(samRecordProcessor, fileImportCallback);
            Collection<String> allReferenceNames = samRecordProcessor.getReferenceNames();
            SamImportJob samImportJob = new SamImportJob(assembler, allReferenceNames,
                    Collections.singletonList(file), fileImportCallback, samProgressTracker.optionalProgress, fastaFiles, existingDocuments);
            processMappedReads(Collections.singletonList(file), references, samImportJob);
        } else {
            // Dependent files: Put reference sequences in before anything else
            final Map.Entry<String, String> nameReplacement = referenceCollector.getNameReplacement();
            // A collected name replacement is applied to the callback before any sequences are
            // imported.
            if (nameReplacement != null) {
                fileImportCallback.onReferenceMatched(nameReplacement.getKey(), nameReplacement.getValue());
            }

            // Unpaired sequence lists are imported before paired ones, each list flagged with
            // whether it is paired.
            List<SequenceDocumentList> unknownPaired = referenceCollector.getSequences();
            if (!unknownPaired.isEmpty()) {
                for(SequenceDocumentList list : unknownPaired ) {
                    fileImportCallback.importSequences(list, false);
                }
            }
            List<SequenceDocumentList> pairedSequences = referenceCollector.getPairedSequences();
            if (!pairedSequences.isEmpty()) {
                for(SequenceDocumentList list : pairedSequences ) {
                    fileImportCallback.importSequences(list, true);
                }
            }

        }
        // With no references from the first pass, the callback is finished here.
        if (samRecordProcessor.getReferences().isEmpty()) {
            fileImportCallback.finish();
        }
        // Every document passed through the callback is checked, so one import can show several
        // warnings.
        for(AnnotatedPluginDocument document : importCallback.getImportedDocuments()) {
            warnIfReadsOutsideReference(document);
        }
    }

    /**
     * Shows a warning dialog when any read in an alignment fails to overlap the reference span;
     * non-alignment documents and null are skipped.
     */
    private void warnIfReadsOutsideReference(AnnotatedPluginDocument document) {
        try {
            if(document == null || !(document.getDocument() instanceof DefaultAlignmentDocument)) {
                return;
            }
            DefaultAlignmentDocument alignmentDocument = (DefaultAlignmentDocument)document.getDocument();
            int refIndex = alignmentDocument.getContigReferenceSequenceIndex();
            SequenceDocument refSeq = alignmentDocument.getSequence(refIndex);
            // The reference span runs from its leading gaps to the end of its ungapped text; for
            // example 10 leading gaps and 100 bases give [10, 110).
            int referenceStart = refSeq.getCharSequence().getLeadingGapsLength();
            int referenceEnd = referenceStart + refSeq.getCharSequence().getInternalCharSequence().length();
            List<SequenceDocument> sequences = alignmentDocument.getSequences();
            boolean readOutsideReference = false;
            for(int i = 0; i < sequences.size(); i++) {
                if(i == refIndex) {
                    continue;
                }
                SequenceDocument readSeq = (SequenceDocument)sequences.get(i);
                int readStart = readSeq.getCharSequence().getLeadingGapsLength();
                int readEnd = readStart + readSeq.getCharSequence().getInternalCharSequence().length();
                // Touching the span edge counts as outside: with a reference span of [10, 110), a
                // read starting at 110 or ending at 10 triggers the warning.
                if((readEnd <= referenceStart || readStart >= referenceEnd)) {
                    // at least one read is outside the reference sequence so DO warn
                    readOutsideReference = true;
                    // One read outside the reference is enough, so the scan stops at the first one
                    // found.
                    break;
                }
            }
            if(readOutsideReference) {
                Dialogs.showMessageDialog("<b>Reads outside reference sequence may import to incorrect location.</b><br/><br/>" +
                        "Your alignment \"" + alignmentDocument.getName() + "\" contains reads which do not overlap with the reference sequence. "+
                        "These reads may be imported to a position immediately adjacent to the reference sequence, which may not be the correct location.",
                        "Position of Some Reads May Be Incorrect", null, Dialogs.DialogIcon.WARNING);
            }
        }
        catch (DocumentOperationException e) {
                    // A failure to load the document only prints a stack trace; the import carries
                    // on without the check.
                    e.printStackTrace();
        }

    }

    /**
     * Forwards every added document to the wrapped callback and records what it returned, so the
     * imported documents can be examined once the file is done.
     */
    private static class KeepImportedDocumentCallBack extends ImportCallback {

        private final ImportCallback delegate;
        private List<AnnotatedPluginDocument> importedDocuments = new ArrayList<>();

        public KeepImportedDocumentCallBack(ImportCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public AnnotatedPluginDocument addDocument(PluginDocument documentToAdd) {
            AnnotatedPluginDocument result = delegate.addDocument(documentToAdd);
            // Stores whatever the delegate returned, so the list can contain null, which
            // warnIfReadsOutsideReference skips.
            importedDocuments.add(result);
            return result;
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
            AnnotatedPluginDocument result = delegate.addDocument(annotatedPluginDocument);
            importedDocuments.add(result);
            return result;
        }

        public List<AnnotatedPluginDocument> getImportedDocuments() {
            return importedDocuments;
        }
    }

    /**
     * Runs the reference-building steps only for references that have positions or uses, in a
     * fixed order: resolve the blank source, add sequences, register the files with the reference
     * set, create the blank source, then warn about missing files.
     */
    private void processMappedReads(List<File> samFiles, Map<String, PositionTracker> entries, SamImportJob samImportJob) throws IOException, DocumentImportException {
        List<String> referenceNames = new ArrayList<String>();
        for (Map.Entry<String, PositionTracker> entry : entries.entrySet()) {
            PositionTracker positionTracker = entry.getValue();
            if(positionTracker.getPositionCount() > 0 || positionTracker.getUseCount() > 0) {
                referenceNames.add(entry.getKey());
            }
        }
        // The empty reference never counts, so files with only reference-less reads return without
        // building anything.
        referenceNames.remove(ReadImporter.EMPTY_REFERENCE_NAME);
        if (referenceNames.isEmpty()) {
            return;
        }
        // The reference set is fetched before the job's steps run, and the steps that use it are
        // skipped when it is null.
        ReferenceSet referenceSet = samImportJob.getReferenceSet();

        samImportJob.resolveBlankSource(entries);
        samImportJob.addSequences();
        if (referenceSet != null) {
            referenceSet.addFiles(samFiles);
        }
        samImportJob.createBlankSource(entries);
        if (referenceSet != null) {
            samImportJob.warnMissingFiles(samFiles, referenceSet);
        }
    }

    /**
     * Overridable hook supplying the callback factory used for each file import.
     */
    protected FileImportCallback.CallbackFactory createCallbackFactory() {
        return new DefaultImportCallback();
    }

    private Map<Set<String>, Map<File, SamRecordProcessor>> groupByReferenceNames(Map<File, SamRecordProcessor> samRecordProcessor) {
        final Map<Set<String>, Map<File, SamRecordProcessor>> collect = new HashMap<>();

        for (Map.Entry<File, SamRecordProcessor> entry : samRecordProcessor.entrySet()) {
            final Set<String> strings = entry.getValue().getReferences().keySet();
            // Set equality makes files with the same reference names fall into one group
            // regardless of name order; the groups themselves come out in HashMap order.
            collect.computeIfAbsent(strings, x -> new HashMap<>()).put(entry.getKey(), entry.getValue());
        }

        return collect;
    }

    /**
     * Overridable hook creating the assembler that builds reference sequences and reports them to
     * the given callback.
     */
    protected BlankSequenceImporter createAssembler(SamRecordProcessor samRecordProcessor, SamImportJob.ImportCallback referenceCollector) {
        return new BlankSequenceImporter(samRecordProcessor, referenceCollector);
    }

    @Override
    public void importDocumentsFromMultipleFiles(List<File> filesToImport, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Both entry points go through importFiles, so a single file takes the same path as a
        // one-element list.
        importFiles(filesToImport, callback, progressListener);
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importFiles(Collections.singletonList(file), callback, progressListener);
    }

    @Override
    public String[] getPermissibleExtensions() {
        return permissibleExtensions;
    }

    @Override
    public String getFileTypeDescription() {
        return "SAM/BAM alignments";
    }

    /**
     * Checks if we can import the given list of files.
     * <p/>
     * We will return the main SAM or BAM file to import if we have at least 1 SAM or BAM file and all other files have
     * a supported extension.
     */
    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> files) {
        // Returns the first SAM/BAM file when every other file's extension is listed in the
        // supported extensions; for example, a .bam file plus a .fasta file returns the .bam file
        // only if ".fasta" is listed.
        Pair<List<File>, List<File>> partition = partitionFiles(files);
        if (partition.getItemA().size() < 1 || !allHaveSupportedExtensions(partition.getItemB())) {
            return null;
        }
        return partition.getItemA().get(0);
    }

    private boolean allHaveSupportedExtensions(List<File> files) {
        for (File file : files) {
            if (!hasSupportedExtension(file)) {
                return false;
            }
        }
        return true;
    }

    private static String getExtension(String filePath) {
        // The extension includes the dot and is taken after the last dot, so "ref.fa.gz" gives
        // ".gz" and a name without a dot gives an empty string.
        int pos = filePath.contains(".") ? filePath.lastIndexOf(".") : filePath.length();
        return filePath.substring(pos);
    }

    private boolean hasSupportedExtension(File toCheck) {
        String extension = getExtension(toCheck.getName());
        for (String supported : Utilities.SUPPORTED_EXTENSIONS) {
            // This comparison is case-sensitive, unlike isSamOrBam, which lowercases the file name
            // first.
            if (extension.equals(supported)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSamOrBam(File file) {
        for (String permissibleExtension : permissibleExtensions) {
            if (file.getName().toLowerCase().endsWith(permissibleExtension)) {
                return true;
            }
        }
        return false;
    }

    private static Pair<List<File>, List<File>> partitionFiles(List<File> files) {
        List<File> sams = new ArrayList<File>();
        List<File> fastas = new ArrayList<File>();
        for (File file : files) {
            if (isSamOrBam(file)) {
                sams.add(file);
            } else {
                fastas.add(file);
            }
        }
        return new Pair<List<File>, List<File>>(sams, fastas);
    }

    @Override
    public void setExistingDocuments(List<AnnotatedPluginDocument> existingDocuments) {
        // Stores a copy, so later changes to the caller's list do not reach the import jobs.
        this.existingDocuments = new ArrayList<>(existingDocuments);
    }
}
