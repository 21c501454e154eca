/*
 * Imports one or more SAM/BAM files, plus optional annotation files, as alignment documents. A
 * first pass reads each SAM/BAM file into its own SamReadCollector, and all of them share one
 * ImportState; when STAR output options supply a name map, references are renamed. A single file
 * is then imported directly, with its annotation import feeding the AlignmentBuilder. Several
 * files are instead grouped by identical reference-name sets, and each group runs the annotation
 * import once into a ReadCollectingCallback whose reads are replayed into each file's builder.
 * Documents collected by KeepImportedDocumentCallBack are then checked for reads lying outside the
 * reference, which shows at most one warning per document.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.ExistingDocumentsReceiver;
import com.nordedex.fileimportexport.annotationimporter.AnnotationFileSources;
import com.nordedex.fileimportexport.annotationimporter.AnnotationSourceNames;
import com.nordedex.geneious.plugins.CancellationChecker;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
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

public class SamImporter extends DocumentFileImporter implements ExistingDocumentsReceiver {

    public static final String[] supportedExtensions = new String[]{".sam", ".bam"};
    /**
     * Holds a copy made by setExistingDocuments and is passed to every ReadImporter; it stays null
     * if that method was never called.
     */
    private List<AnnotatedPluginDocument> existingDocuments;
    /**
     * Both STAR fields are set only by importDocumentsFromMultipleFilesReturningUnimported. The
     * other entry points see whatever the last such call left.
     */
    private boolean starOutputImport = false;
    private Map<String, String> referenceNameMap = null;

    public String getUniqueId() {
        return "samImporter";
    }


    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String initialBytesAsString) {
        if (initialBytesAsString.startsWith("@HD") || initialBytesAsString.startsWith("@SQ") ||
                initialBytesAsString.startsWith("BAM" + (char)1)) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        try {
            ReadImporter2 importer = new ReadImporter2(null, Collections.emptyMap(), new ImportState(), true, new CancellationChecker(ProgressListener.EMPTY, 2147483647L));
            importer.prepare(DocumentAssembler.DEFAULT_OPTIONS, true, Collections.<String, Integer>emptyMap(), new CompositeProgressListener(ProgressListener.EMPTY, 1), 0).importFile(file);
        }
        catch(Exception e) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.ACCEPT_FILE;
    }

    protected void importFiles(List<File> filesToImport, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // A single file goes in as the SAM/BAM list whatever its extension, with no annotation
        // files. Several files are split by extension, and every non-SAM/BAM file is treated as an
        // annotation file.
        if(filesToImport.size() == 1) {
            importFileGroups(callback, progress, filesToImport, Collections.<File>emptyList());
        }
        else {
            Pair<List<File>, List<File>> byType = partitionByType(filesToImport);
            importFileGroups(callback, progress, byType.getItemA(), byType.getItemB());
        }
    }
    private void importFileGroups(ImportCallback callback, ProgressListener progress,
                                  List<File> samOrBam, List<File> annotationFiles) throws DocumentImportException, IOException {
        String fileDescription = describeFiles(samOrBam);
        System.out.println("importing " + fileDescription);
        // Progress is split into two weighted subtasks: 0.1 for the first pass and 0.9 for
        // building documents.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progress, 0.1d, 0.9d);
        mainProgress.beginSubtask("Making first pass");
        // This one ImportState is shared by every file's first pass and by all the later imports
        // in this call.
        ImportState state = new ImportState();
        CompositeProgressListener firstPassProgress = new CompositeProgressListener(mainProgress, samOrBam.size());
        Map<File, SamReadCollector> fileMap = new LinkedHashMap<File, SamReadCollector>();
        for(File file : samOrBam) {
            firstPassProgress.beginSubtask();
            SamReadCollector batch = createBatch(state, firstPassProgress);
            batch.readFile(file);
            fileMap.put(file, batch);
            // With STAR options and a name map, each collector's references are renamed right
            // after its file is read.
            if(starOutputImport && null != referenceNameMap) {
                applyReferenceNameMap(batch);
            }
        }
        // Cancellation during the first pass is reported here, before any document is built.
        if(progress.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        mainProgress.beginSubtask("Importing documents");
        // The single-file path passes a null parent callback, so importFileWithState runs the
        // annotation import itself.
        if(samOrBam.size() == 1) {
            File file = samOrBam.get(0);
            SamReadCollector batch = fileMap.get(file);
            if(starOutputImport && null != referenceNameMap) {
                applyReferenceNameMap(batch);
            }
            importFileWithState(batch,
                    new KeepImportedDocumentCallBack(new NameAdjustingAddingCallback(callback, file)),
                    file,
                    annotationFiles,
                    mainProgress, state, null);
        }
        else {
            // Groups are visited in HashMap order, not in the order the files were given.
            Map<Set<String>, Map<File, SamReadCollector>> groupedFileMap = groupByReferenceSet(fileMap);
            CompositeProgressListener groupProgress = new CompositeProgressListener(mainProgress, groupedFileMap.size());
            for(Map.Entry<Set<String>, Map<File, SamReadCollector>> entry : groupedFileMap.entrySet()) {
                groupProgress.beginSubtask();
                importGroup(callback, annotationFiles, groupProgress, state, entry.getValue());
            }
            groupProgress.setComplete();
        }

    }

    /**
     * Applies only the entries whose target name is not yet a reference of the collector. For
     * example, the map {chr1→1, chr2→2} on a collector that already has "1" applies just chr2→2,
     * so running this twice does not rename a second time.
     */
    private void applyReferenceNameMap(SamReadCollector collector) throws DocumentImportException {
        Map<String, String> mappingRequired = new HashMap<String, String>();
        referenceNameMap.forEach((oldName, newName) -> {
            if(!collector.getReferenceNames().contains(newName)) {
                mappingRequired.put(oldName, newName);
            }
        });
        collector.applyReferenceMapping(mappingRequired);
    }

    /**
     * Runs the annotation import once for files that share one reference-name set, buffering its
     * output in a ReadCollectingCallback. It then imports each file in turn, replaying the
     * buffered reads into that file's builder. The first file's collector supplies the reference
     * names and reads for the annotation pass.
     */
    private void importGroup(ImportCallback callback, List<File> annotationFiles, CompositeProgressListener mainProgress, ImportState state, Map<File, SamReadCollector> files) throws DocumentImportException, IOException {
        ReadCollectingCallback readCollectingCallback = new ReadCollectingCallback();
        // Every collector in the group has the same reference-name set, so the first one's names
        // stand for all the files.
        SamReadCollector groupAsBatch = files.values().iterator().next();
        CompositeProgressListener firstPassProgress = new CompositeProgressListener(mainProgress, 0.1d, 0.9d);
        
        firstPassProgress.beginSubtask();
        // The sink is the ReadCollectingCallback, so annotation output is buffered rather than
        // turned into documents at this point.
        DocumentProcessor annotationSink = createProcessor(groupAsBatch, readCollectingCallback);
        Collection<String> referenceSequenceNames = groupAsBatch.getReferenceNames();
        ArrayList<File> fileList = new ArrayList<File>(files.keySet());

        ReadImporter annotationInterfaceImporter =
                new ReadImporter(annotationSink, referenceSequenceNames, fileList, readCollectingCallback, firstPassProgress, annotationFiles, existingDocuments);
        applyAnnotationImport(fileList, groupAsBatch.getReferenceReads(), annotationInterfaceImporter);
        
        firstPassProgress.beginSubtask();
        // The per-file weights are record counts; for example, files with 1000 and 3000 records
        // get 25% and 75% of this subtask.
        CompositeProgressListener secondPassProgress = new CompositeProgressListener(firstPassProgress, getSubtaskWeights(files.values()));
        for(File file : fileList) {
            SamReadCollector batch = files.get(file);
            ImportCallback importCallback = new NameAdjustingAddingCallback(callback, file);
            ImportCallback adjustingCallbackWithNote = new NoteAddingCallback(importCallback, file);
            secondPassProgress.beginSubtask();
            try {
                importFileWithState(batch, new KeepImportedDocumentCallBack(adjustingCallbackWithNote), file, annotationFiles,
                        secondPassProgress, state, readCollectingCallback);
            } catch (DocumentImportException e) {
                // The error is rethrown with the file name added, which stops the remaining files
                // of this group and all later groups.
                throw wrapImportException(e, file.getName());
            }
        }
    }

    /**
     * Overridable factory for the first-pass collector; the same holds for createProcessor and
     * createCallbackFactory further down.
     */
    protected SamReadCollector createBatch(ImportState state, CompositeProgressListener progress) {
        return new SamReadCollector(state, progress);
    }

    /**
     * More than ten files are described only by their count, for example "12 SAM/BAM files".
     * Otherwise the file names are joined into one phrase, and the result is used only for the
     * console line.
     */
    private String describeFiles(List<File> files) {
        if(files.size() > 10) {
            return files.size() + " SAM/BAM files";
        }
        List<String> names = new ArrayList<String>();
        for(File file : files) {
            names.add(file.getName());
        }
        return StringUtilities.humanJoin(names);
    }

    /**
     * The weights follow the iteration order of the group's HashMap values, the same map that
     * fileList was built from, so weight i belongs to the i-th file imported.
     */
    private double[] getSubtaskWeights(Collection<SamReadCollector> batches) {
        double[] weights = new double[batches.size()];
        int i = 0;
        for(SamReadCollector batch : batches) {
            weights[i++] = batch.getRecordCount();
        }
        return weights;
    }


    /**
     * Produces "Failed to import <name>:<message>" and keeps the original exception as the cause.
     */
    private static DocumentImportException wrapImportException(DocumentImportException exception, String fileName) {
        return new DocumentImportException("Failed to import " + fileName + ":" + exception.getMessage(), exception);
    }

    /**
     * Builds the documents for one file through an AlignmentBuilder. With a null parentCallback
     * the file is imported alone, and the annotation import writes straight into the builder.
     * Otherwise the group's buffered mappings are replayed, then the forward reads and then the
     * reverse reads. Afterwards every document this file produced is checked for reads outside the
     * reference.
     */
    private void importFileWithState(SamReadCollector batch, KeepImportedDocumentCallBack callback, File file,
                                     List<File> annotationFiles, CompositeProgressListener progress,
                                     ImportState state, ReadCollectingCallback parentCallback) throws IOException, DocumentImportException {
        Map<String, ReferenceReads> referenceReads = batch.getReferenceReads();
        boolean singleImport = null == parentCallback;
        ProgressContext progressContext = new ProgressContext(progress, batch, singleImport);
        // The read importer uses this collector's insert-size stats and the shared state, and
        // cancellation goes through the progress context.
        ReadImporter2 readImporter = new ReadImporter2(batch, batch.getInsertStats(), state, false, progressContext.cancellationChecker);
        AlignmentBuilder builder = new AlignmentBuilder(file, callback, progressContext, batch,
                readImporter, createCallbackFactory());
        if(singleImport) {
            DocumentProcessor documentProcessor = createProcessor(batch, builder);
            Collection<String> referenceSequenceNames = batch.getReferenceNames();

            ReadImporter annotationInterfaceImporter =
                    new ReadImporter(documentProcessor, referenceSequenceNames, Collections.singletonList(file),
                            builder, progressContext.progress, annotationFiles, existingDocuments);
            applyAnnotationImport(Collections.singletonList(file), referenceReads, annotationInterfaceImporter);
        }
        else {
            // Mappings are added before any sequence, the same order ReadCollectingCallback
            // requires for its own input.
            builder.addReferenceMappings(parentCallback.referenceMappings());
            List<ReferencedSequenceList> forwardReads = parentCallback.forwardReads();
            if(!forwardReads.isEmpty()) {
                for(ReferencedSequenceList sequenceList : forwardReads) {
                    builder.importSequences(sequenceList, false);
                }
            }
            List<ReferencedSequenceList> reverseReads = parentCallback.reverseReads();
            if(!reverseReads.isEmpty()) {
                for(ReferencedSequenceList sequenceList : reverseReads) {
                    builder.importSequences(sequenceList, true);
                }
            }
        }
        if(batch.getReferenceReads().isEmpty()) {
            //with no reference reads the import is finished here
            builder.finishImport();
        }
        // Only documents that passed through this file's KeepImportedDocumentCallBack are checked.
        for(AnnotatedPluginDocument document : callback.getImportedDocuments()) {
            warnAboutUnanchoredReads(document);
        }
    }

    /**
     * A read counts as outside when it ends at or before the reference's first column, or starts
     * at or after the column just past the reference's last residue. For example, with 10 leading
     * gaps and 100 residues the reference covers columns 10 to 109, so a read with 2 leading gaps
     * and 8 residues ends at 10 and triggers the dialog. The method returns after the first such
     * read. Null and non-alignment documents are skipped, and a DocumentOperationException is
     * printed, not thrown.
     */
    private void warnAboutUnanchoredReads(AnnotatedPluginDocument document) {
        try {
            if(null == document || !(document.getDocument() instanceof DefaultAlignmentDocument)) {
                return;
            }
            DefaultAlignmentDocument alignment = (DefaultAlignmentDocument)document.getDocument();
            int referenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
            SequenceDocument referenceSequence = alignment.getSequence(referenceSequenceIndex);
            // Despite its name, referenceLength holds the reference's leading gap count, which is
            // the column where the reference starts.
            int referenceLength = referenceSequence.getCharSequence().getLeadingGapsLength();
            int sequenceLength = referenceSequence.getCharSequence().getInternalCharSequence().length();

            List<SequenceDocument> sequences = alignment.getSequences();
            for(int i=0; i < sequences.size(); i++) {
                if(i == referenceSequenceIndex) {
                    continue;
                }
                SequenceDocument sequence = sequences.get(i);
                int leadingGaps = sequence.getCharSequence().getLeadingGapsLength();
                int length = sequence.getCharSequence().getInternalCharSequence().length();
                if(leadingGaps + length <= referenceLength || leadingGaps >= referenceLength + sequenceLength) {
                    Dialogs.showMessageDialog("<b>Reads outside reference sequence may import to incorrect location.</b>" +
                                    "<br/><br/>Your alignment \"" + alignment.getName() + "\" contains reads which do not " +
                                              "overlap with the reference sequence. These reads may be imported to a position immediately adjacent to " +
                                              "the reference sequence, which may not be the correct location.", "Position of Some Reads May Be Incorrect",
                            null, Dialogs.DialogIcon.WARNING);
                    return;
                }
            }
        }
        catch (DocumentOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the annotation import for the given files in a fixed order. It ensures a source option,
     * adds the sequences, records the files as annotation sources, sets the blank source option,
     * and then warns about missing annotations.
     */
    private void applyAnnotationImport(List<File> files, Map<String, ReferenceReads> referenceReads,
                                       ReadImporter annotationInterfaceImporter) throws IOException, DocumentImportException {
        List<String> referencesWithReads = new ArrayList<String>();
        for(Map.Entry<String, ReferenceReads> entry : referenceReads.entrySet()) {
            ReferenceReads reads = entry.getValue();
            if(reads.getMappedCount() > 0 || reads.getUnmappedCount() > 0) {
                referencesWithReads.add(entry.getKey());
            }
        }
        // Reads that carry no reference name do not count as a reference with reads.
        referencesWithReads.remove(AbstractSamReader.MISSING_VALUE);
        // The import is skipped only when no named reference has reads and the importer also has
        // no document sink.
        if(referencesWithReads.isEmpty() && !annotationInterfaceImporter.hasDocumentSink()) {
            return;
        }

        AnnotationSourceNames origins = annotationInterfaceImporter.getSourceNames();
        annotationInterfaceImporter.ensureSourceOption(referenceReads);

        annotationInterfaceImporter.addSequences();

        // Recording the file sources and warning about missing annotations both happen only when
        // the importer returns source names.
        if(origins != null) {
            origins.add(AnnotationFileSources.fromFiles(files));
        }
        annotationInterfaceImporter.setBlankSourceOption(referenceReads);
        
        if(origins != null) {
            annotationInterfaceImporter.warnAboutMissing(files, origins);
        }
    }

    protected AlignmentBuilder.BuilderFactory createCallbackFactory() {
        return new DefaultCallbackFactory();
    }

    /**
     * Files are grouped by the key set of their reference-read maps, compared by set equality. For
     * example, a.bam and b.bam on {chr1, chr2} form one group, and c.bam on {chr1} forms another.
     * Each inner HashMap does not keep the input order of the files.
     */
    private Map<Set<String>, Map<File, SamReadCollector>> groupByReferenceSet(Map<File, SamReadCollector> fileMap) {
        Map<Set<String>, Map<File, SamReadCollector>> grouped = new HashMap<Set<String>, Map<File, SamReadCollector>>();
        for(Map.Entry<File, SamReadCollector> entry : fileMap.entrySet()) {
            grouped.computeIfAbsent(entry.getValue().getReferenceReads().keySet(), (set)->new HashMap<File, SamReadCollector>()
            ).put(entry.getKey(), entry.getValue());
        }
        return grouped;
    }

    protected DocumentProcessor createProcessor(SamReadCollector batch, ReadImporter.ImportCallback outputSink) {
        return new DocumentProcessor(batch, outputSink);
    }

    /**
     * Reads the STAR options before importing and always returns an empty list, so no file is
     * reported as left unimported.
     */
    public List<File> importDocumentsFromMultipleFilesReturningUnimported(
            Options options, List<File> filesToImport,
            ImportCallback importCallback, ProgressListener progressListener
            ) throws IOException, DocumentImportException {
        if (options != null) {
            Options.Option option = options.getOption("isStarOutputImporterOptions");
            // An absent or non-boolean option leaves starOutputImport false.
            starOutputImport = option instanceof Options.BooleanOption && (boolean) ((Options.BooleanOption) option).getValue();
            if (starOutputImport) {
                option = options.getOption("referenceNameMap");
                // The name map is taken only when the option value is a Map, and it is cast
                // unchecked to String keys and values.
                if (option.getValue() instanceof Map) {
                    referenceNameMap = (Map<String, String>) option.getValue();
                }
            }
        } else {
            // Without options STAR handling is off. referenceNameMap is not cleared, but it is
            // only read while the flag is true.
            starOutputImport = false;
        }
        importFiles(filesToImport, importCallback, progressListener);
        return Collections.emptyList();
    }

    public void importDocumentsFromMultipleFiles(List<File> filesToImport, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importFiles(filesToImport, importCallback, progressListener);
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importFiles(Collections.singletonList(file), importCallback, progressListener);
    }

    public String[] getPermissibleExtensions() {
        return supportedExtensions;
    }

    public String getFileTypeDescription() {
        return "SAM/BAM alignments";
    }

    /**
     * Returns the first SAM/BAM file only when there is at least one and every other file has an
     * annotation extension; otherwise it returns null.
     */
    public File getPrimaryFileForMultipleFileImporter(List<File> filesToImport) {
        Pair<List<File>, List<File>> partitioned = partitionByType(filesToImport);
        if(partitioned.getItemA().size() >= 1 && allHaveValidExtensions(partitioned.getItemB())) {
            return partitioned.getItemA().get(0);
        }
        return null;
    }

    private boolean allHaveValidExtensions(List<File> items) {
        for(File f : items) {
            if(!hasValidExtension(f)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the text from the last dot onward, for example ".gff" for "genes.gff", or an empty
     * string when the name has no dot.
     */
    private static String getFileExtension(String fileName) {
        return fileName.substring(fileName.contains(".") ? fileName.lastIndexOf(".") : fileName.length());
    }

    /**
     * The comparison is exact and case-sensitive and includes the dot, unlike isSamOrBam, which
     * lower-cases the name first.
     */
    private boolean hasValidExtension(File f) {
        String extension = getFileExtension(f.getName());
        for(String valid : Utilities.ANNOTATION_FILE_EXTENSIONS) {
            if(extension.equals(valid)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSamOrBam(File file) {
        for(String extension : supportedExtensions) {
            if(file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;

    }
    private static Pair<List<File>, List<File>> partitionByType(List<File> files) {
        List<File> samOrBam = new ArrayList<File>();
        List<File> other = new ArrayList<File>();
        for(File file : files) {
            if(isSamOrBam(file)) {
                samOrBam.add(file);
            }
            else {
                other.add(file);
            }
        }
        return new Pair<>(samOrBam, other);
    }
    

    /**
     * The list is copied into a new ArrayList, so later changes to the caller's list do not reach
     * the import.
     */
    public void setExistingDocuments(List<AnnotatedPluginDocument> existingDocuments) {
        this.existingDocuments = new ArrayList<>(existingDocuments);
    }
    
    /**
     * Forwards every document to the delegate and records each document the delegate returns,
     * including a null one, so that it can be checked after the import.
     */
    private static class KeepImportedDocumentCallBack extends ImportCallback {

        private final ImportCallback delegate;
        private List<AnnotatedPluginDocument> importedDocuments = new ArrayList<AnnotatedPluginDocument>();

        public KeepImportedDocumentCallBack(ImportCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            AnnotatedPluginDocument imported = delegate.addDocument(document);
            importedDocuments.add(imported);
            return imported;
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            AnnotatedPluginDocument imported = delegate.addDocument(document);
            importedDocuments.add(imported);
            return imported;
        }

        public List<AnnotatedPluginDocument> getImportedDocuments() {
            return importedDocuments;
        }
    }
}
