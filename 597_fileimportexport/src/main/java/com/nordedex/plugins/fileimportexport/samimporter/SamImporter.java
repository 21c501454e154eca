package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.ImporterEntry;
import com.nordedex.fileimportexport.annotationimporter.SourceImporter;
import com.nordedex.fileimportexport.annotationimporter.SourceOptionValue;
import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMSequenceRecord;

public class SamImporter extends DocumentFileImporter {
    
    static {
        SAMFileReader.setDefaultValidationStringency(SAMFileReader.ValidationStringency.SILENT);
    }

    @Override
    public String getUniqueId() {
        return "samImporter";
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstLine) {
        if(firstLine.startsWith("@HD") || firstLine.startsWith("@SQ") || firstLine.startsWith("BAM\u0001")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        try {
            new ImporterFactory(null, Collections.<String, PairStats>emptyMap(), new ImmutableSequence.Builder(), true, new SubtaskProgress(ProgressListener.EMPTY, Integer.MAX_VALUE)).createImporter(ReadSink.noOp, true, Collections.<String, Integer>emptyMap(), ProgressListener.EMPTY).read(file);
            return AutoDetectStatus.ACCEPT_FILE;
        } catch (Exception ignore) {}
        return AutoDetectStatus.REJECT_FILE;
    }

    private static class ImportProgress {

        private final SubtaskProgress importProgress;
        private final CompositeProgressListener finishProgress;
        private final ProgressListener messageProgress;
        private final CompositeProgressListener sectionProgress;

        ImportProgress(ProgressListener parentProgress, ReferenceCollector collector) {
            List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(parentProgress, 0.5, 0.2, 0.2, 0.1);
            int numSections = collector.getReferences().size();
            int importMultiplier;
            if(collector.allSorted()) {
                if(collector.canImportDirectly()) {
                    importMultiplier = 3;
                } else {
                    importMultiplier = 2 * (numSections + 1) + 1;
                }
            } else {
                importMultiplier = 4 * (numSections + 1) + 1;
            }
            importProgress = new SubtaskProgress(progressListeners.get(0), collector.getRecordCount() * importMultiplier);
            messageProgress = progressListeners.get(1);
            finishProgress = new CompositeProgressListener(progressListeners.get(2), numSections + 1);
            sectionProgress = new CompositeProgressListener(progressListeners.get(3), collector.getReferences().size());
        }

        ProgressListener nextSectionProgress() {
            sectionProgress.beginSubtask();
            return sectionProgress;
        }

    }

    protected void importFile(final File file, final ImportCallback callback, final ProgressListener parentProgress, List<File> extraFiles) throws IOException, DocumentImportException {
        final CompositeProgressListener mainProgress = new CompositeProgressListener(parentProgress, .1, .9);
        mainProgress.beginSubtask("Making first pass");
        final ImmutableSequence.Builder sequenceBuilder = new ImmutableSequence.Builder();
        final ReferenceCollector collector = new ReferenceCollector(sequenceBuilder, mainProgress);
        collector.read(file);
        if(parentProgress.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        mainProgress.beginSubtask("Importing documents");
        final Map<String, ReferencePositions> references = collector.getReferences();
        final ImportProgress progress = new ImportProgress(mainProgress, collector);
        final ImporterFactory importerFactory = new ImporterFactory(collector, collector.getPairStats(), sequenceBuilder, false, progress.importProgress);
        AlignmentImportTask.Callback documentCallback = new AlignmentImportTask.Callback() {
            @Override
            public void accept(List<SequenceDocument> sequences, boolean isLast) throws DocumentImportException, IOException {
                for(SequenceDocument s : new ArrayList<SequenceDocument>(sequences)) {
                    if(!references.containsKey(s.getName())) {
                        sequences.remove(s);
                    }
                }
                if(sequences.isEmpty()) {
                    return;
                }
                ReferenceImporterSet importers = new ReferenceImporterSet(sequences, callback, progress.importProgress, file.getName(), collector.hasPadding());
                parentProgress.setMessage("Importing reads");
                String sectionIfNotUsingDeclaredLength = sequences.get(0).getName();
                Map<String, Integer> sequenceLengths = new HashMap<String, Integer>();
                for(SequenceDocument s : sequences) {
                    sequenceLengths.put(s.getName(), s.getSequenceLength());
                }
                if (!collector.allSorted()) {
                    String section = collector.canImportDirectly() ? "ALL_REFERENCES" : sectionIfNotUsingDeclaredLength;
                    ReferencePositions positions = references.get(sectionIfNotUsingDeclaredLength);
                    int[] chunkStarts = positions.getChunkStarts();
                    SAMFileHeader header = new SAMFileHeader();

                    for(SequenceDocument s : sequences) {
                        header.addSequence(new SAMSequenceRecord(s.getName(), s.getSequenceLength()));
                    }
                    SortingSamImporter importer = importerFactory.createCoverage(buildHeader(sectionIfNotUsingDeclaredLength, positions.maxEnd, file), section, chunkStarts, sequences.get(0).getSequenceLength());
                    importer.process(file);
                    importer.writeOutput(importerFactory.createImporter(importers, collector.canImportDirectly(), sequenceLengths, progress.nextSectionProgress()));
                } else if(collector.canImportDirectly()) {
                    SamRecordImporter importer = importerFactory.createImporter(importers, true, sequenceLengths, progress.nextSectionProgress());
                    importer.addFile(file);
                    importer.process(file);
                }  else {
                    assert sequences.size() == 1;

                    SamRecordImporter importer = importerFactory.createReferenceImporter(sectionIfNotUsingDeclaredLength, importers, sequenceLengths, progress.nextSectionProgress());
                    importer.addFile(file);
                    importer.process(file);
                }
                importers.importAll(isLast ? new CompositeProgressListener(ProgressListener.EMPTY, Integer.MAX_VALUE) : progress.finishProgress);
            }
        };
        SourceImporter sourceImporter = createSourceImporter(collector, references, documentCallback);
        new AlignmentImportTask(sourceImporter, collector, file, documentCallback, progress.messageProgress, extraFiles).run();
        if(!collector.canImportDirectly()) {
            ReferenceImporterSet importers = new ReferenceImporterSet(Collections.<SequenceDocument>singletonList(null), callback, progress.importProgress, file.getName(), collector.hasPadding());
            SamRecordImporter importer = importerFactory.createReferenceImporter(SamRecordProcessor.UNKNOWN_REFERENCE, importers, Collections.<String, Integer>emptyMap(), ProgressListener.EMPTY);
            importer.addFile(file);
            importer.process(file);
            importers.importAll(progress.finishProgress);
        }
    }

    public SourceImporter createSourceImporter(final ReferenceCollector collector, final Map<String, ReferencePositions> references, final AlignmentImportTask.Callback callback) {
        return new SourceImporter(true) {
            @Override
            protected void importSources(List<String> sources, String format, int derivativeCount) throws DocumentImportException, IOException {
                super.importSources(sources, format, derivativeCount);
                if(!sources.isEmpty()) {
                    emitSequences(collector, references, callback, sources);
                }
            }

            @Override
            protected String importEntry(ImporterEntry importerEntry, ProgressListener progress, SourceOptionValue sourceOption) throws DocumentImportException, IOException {
                String result = super.importEntry(importerEntry, progress, sourceOption);
                if(result == null) {
                    emitSequences(collector, references, callback, importerEntry.getSources());
                }
                return result;
            }
        };
    }

    private void emitSequences(ReferenceCollector collector, Map<String, ReferencePositions> references, AlignmentImportTask.Callback callback, Collection<String> names) throws DocumentImportException, IOException {
        if(collector.canImportDirectly()) {
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            for(String name : names) {
                DefaultNucleotideSequence sequence = createPlaceholderSequence(references, name);
                sequences.add(sequence);
            }
            callback.accept(sequences, true);
        } else {
            for(String name : names) {
                DefaultNucleotideSequence sequence = createPlaceholderSequence(references, name);
                callback.accept(Collections.<SequenceDocument>singletonList(sequence), true);
            }
        }
    }

    private DefaultNucleotideSequence createPlaceholderSequence(Map<String, ReferencePositions> references, String name) {
        return new DefaultNucleotideSequence(name, CharSequenceUtilities.repeatedCharSequence("?", references.get(name).maxEnd));
    }

    @Override
    public void importDocumentsFromMultipleFiles(List<File> fileList, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        File primaryFile = getPrimaryFileForMultipleFileImporter(fileList);
        List<File> files = new ArrayList<File>(fileList);
        files.remove(primaryFile);
        importFile(primaryFile, callback, progressListener, files);
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importFile(file, callback, progressListener, Collections.<File>emptyList());
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".sam", ".bam"};
    }

    @Override
    public String getFileTypeDescription() {
        return "SAM/BAM sequence alignment/map files";
    }
    
    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> files) {
        File aFile = null;
        for(File f : files) {
            for(String ext : getPermissibleExtensions()) {
                if(f.getName().toLowerCase().endsWith(ext)) {
                    if(aFile != null) { //Don't know which file is the sam file. Won't attempt to import
                        return null;
                    } else {
                        aFile = f;
                    }
                }
            }
        }
        return aFile;
    }
    
    private static SAMFileHeader buildHeader(String sequenceIfNoHeader, int sequenceLengthIfNoHeader, File input) {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord(sequenceIfNoHeader, sequenceLengthIfNoHeader));
        for(SAMReadGroupRecord group : readHeader(input).getReadGroups()) {
            header.addReadGroup(group);
        }
        return header;
    }

    private static SAMFileHeader readHeader(File file) {
        SAMFileReader parser = null;
        try {
            parser = SamRecordProcessor.openReader(file);
            return parser.getFileHeader();
        } finally {
            GeneralUtilities.attemptClose(parser);
        }

    }

}
