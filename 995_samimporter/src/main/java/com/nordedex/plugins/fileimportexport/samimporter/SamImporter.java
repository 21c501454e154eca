/*
 * Imports SAM alignment files as reads aligned against reference sequences. The import first reads
 * the header to collect read groups, then makes a counting pass over every alignment line to
 * record reference names, start positions, sort order and read names. ReferenceImporter then finds
 * the reference sequences and hands each group to a consumer. The consumer streams that
 * reference's reads into a ReferenceSink, reading directly when the file is sorted or through a
 * sectioned writer when it is not. Reads with no reference get their own pass, and references
 * named by reads but never found make the import fail.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.SplitProgress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * SAM file importer.  Can import multiple reference sequences and sort reads into a matching reference where
 * available.
 */
public class SamImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".sam"};
    }

    public String getUniqueId() {
        return "samImporter";
    }

    public String getFileTypeDescription() {
        return "SAM sequence alignment/map files";
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstLine) {
        // A file starting with an @HD header is accepted at once. Otherwise the first line is
        // parsed as an alignment record with no read groups, and any exception rejects the file.
        if (firstLine.startsWith("@HD")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        try (BufferedReader fileReader = new BufferedReader(new FileReader(file))) {
            // Try and parse the first line since, with the lack of any headers, this is the only way to tell if the
            // file is indeed a SAM file.
            ProgressThrottle progress = new ProgressThrottle(ProgressListener.EMPTY, Integer.MAX_VALUE);
            HandlerFactory handlerFactory = new HandlerFactory(Collections.<String, ReadGroup>emptyMap(),
                    new ImmutableSequence.Builder(), true, progress);
            handlerFactory.createUnfiltered(AlignmentListener.EMPTY, true)
                    .processLine(fileReader.readLine());
        } catch (Exception ignored) {
            return AutoDetectStatus.REJECT_FILE;
        }

        return AutoDetectStatus.ACCEPT_FILE;
    }

    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> allFiles) {
        // Picks the first file whose name ends in .sam, ignoring case, or returns null when there
        // is none.
        for (File f : allFiles) {
            if (f.getName().toLowerCase().endsWith(".sam")) {
                return f;
            }
        }
        return null;
    }

    @Override
    public void importDocumentsFromMultipleFiles(List<File> files, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        File primaryFileForMultipleFileImporter = getPrimaryFileForMultipleFileImporter(files);
        List<File> otherFiles = new ArrayList<File>(files);
        // Every file except the SAM file is passed on as a possible source of reference sequences.
        otherFiles.remove(primaryFileForMultipleFileImporter);
        importFiles(primaryFileForMultipleFileImporter, callback, progressListener, otherFiles);
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        importFiles(file, callback, progress, null);
    }


    public void importFiles(File file, ImportCallback callback, final ProgressListener listener, final List<File> referenceFiles) throws IOException, DocumentImportException {
        long startTime = System.currentTimeMillis();

        // The first pass takes a tenth of the progress bar and the import takes the rest.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(listener, 0.1, 0.9);
        compositeProgressListener.beginSubtask("Making first pass");
        SamLineReader reader = new SamLineReader(file);
        reader.setProgressListener(compositeProgressListener);
        // After the header is read, the reader is positioned at the first alignment line.
        HeaderParser headerParser = readHeader(reader);
        Map<String, ReadGroup> headerReadGroups = headerParser.getReadGroups();

        ImmutableSequence.Builder consensusBuilder = new ImmutableSequence.Builder();
        SamLineProcessor lineProcessor = new SamLineProcessor(consensusBuilder, headerReadGroups);
        // The counting pass fills consensusBuilder with reference and read names and builds
        // per-reference stats and read groups.
        processLines(reader, lineProcessor);

        // This map can hold read groups that appear only on paired records as well as those from
        // the header.
        Map<String, ReadGroup> readGroupsFromFile = lineProcessor.getReadGroups();

        // Later passes report progress through ProgressThrottle rather than the reader.
        reader.setProgressListener(null);
        compositeProgressListener.beginSubtask("Importing documents");
        // Progress split: half for read passes, 0.3 for reference import, 0.2 for finishing sinks.
        List<ProgressListener> progressListeners = SplitProgress.createtSplitProgress(compositeProgressListener, new double[]{.5, .3, .2});

        // Total steps is lines times passes. For example, 3 references, unsorted, with 1000 lines
        // gives 1000 × (4 + 3) = 7000.
        int expectedPasses = (lineProcessor.isSingleReferenceOnly() ? 1 : lineProcessor.getReferenceStats().size() + 1);
        int lastPasses = lineProcessor.isAllSorted() ? 2 : 3;
        final ProgressThrottle progress = new ProgressThrottle(progressListeners.get(0), lineProcessor.getLineCount() * (expectedPasses + lastPasses));
        final CompositeProgressListener importProgress = new CompositeProgressListener(progressListeners.get(2), lineProcessor.getReferenceStats().size() + 1);

        final List<String> seenReferenceNames = new ArrayList<String>();
        final HandlerFactory handlerFactory = new HandlerFactory(readGroupsFromFile, consensusBuilder, false, progress);

        // Called once for each group of reference sequences that ReferenceImporter produces.
        ReferenceImporter.SequenceListConsumer consumer = new ReferenceImporter.SequenceListConsumer() {

            @Override
            public void accept(List<SequenceDocument> referenceSequences) throws DocumentImportException, IOException {
                AlignmentListener sink = new ReferenceSink(referenceSequences, callback, progress, lineProcessor.getUnnamedMaxPosition());
                listener.setMessage("Importing reads");

                String referenceName = referenceSequences.get(0).getName();
                // For unsorted input, the reads are written into position-based sections using
                // this reference's block starts and then replayed to the sink. The writers are
                // closed in finally even when a step throws.
                if(!lineProcessor.isAllSorted()) {
                    String sectionName = lineProcessor.isSingleReferenceOnly() ? "ALL_REFERENCES" : referenceName;
                    int[] blockSizes = lineProcessor.getReferenceStats().get(referenceName).getBlockStarts();
                    SectionedSamWriter writer = null;
                    try {
                        writer = handlerFactory.createSectioner(sectionName, blockSizes, referenceSequences.get(0).getSequenceLength());
                        writer.writeTo(reader);
                        writer.writeTo(handlerFactory.createUnfiltered(sink, lineProcessor.isSingleReferenceOnly()));
                    } finally {
                        if(writer != null) {
                            writer.closeWriters();
                        }
                    }
                } else if(lineProcessor.isSingleReferenceOnly()) {
                    // For sorted single-reference input, every line goes straight to the sink.
                    handlerFactory.createUnfiltered(sink, true).writeTo(reader);
                } else {
                    assert referenceSequences.size() == 1;
                    // For sorted input with several references, only lines for this reference are
                    // passed on.
                    handlerFactory.createForReference(referenceName, sink).writeTo(reader);
                }
                sink.finish(importProgress);

                // These names are later removed from the set of references the reads mention.
                for (SequenceDocument referenceSequence : referenceSequences) {
                    seenReferenceNames.add(referenceSequence.getName());
                }
            }
        };

        final ReferenceImporter refImporter = new ReferenceImporter(lineProcessor, file.getName());
        refImporter.importReferences(file.getParentFile(), consumer, progressListeners.get(1), referenceFiles);

        // With several references, another pass sends reads that have no reference name to a sink
        // with a null reference.
        if(!lineProcessor.isSingleReferenceOnly()) {
            ReferenceSink sink = new ReferenceSink(Collections.singletonList((SequenceDocument)null), callback, progress, lineProcessor.getUnnamedMaxPosition());
            handlerFactory.createForReference(null, sink).writeTo(reader);
            sink.finish(importProgress);
        }
        // getReferenceStats returns a copy, so removing from this key set leaves the processor's
        // stats unchanged.
        Set<String> missingReferences = lineProcessor.getReferenceStats().keySet();
        missingReferences.removeAll(seenReferenceNames);
        // The null key stands for reads without a reference, so it is never reported as missing.
        missingReferences.remove(null);

        if(!missingReferences.isEmpty()) {
            // Above 10 missing references only the count is given; otherwise the names are listed,
            // with "s" added when there is more than one.
            if(missingReferences.size() > 10) {
                throw new DocumentImportException("" + missingReferences.size() + " reference sequences not found in reference sequence file(s)");
            } else {
                throw new DocumentImportException("Reference sequence" + (missingReferences.size() == 1 ? " " : "s ") + StringUtilities.humanJoin(missingReferences) + " not found in reference sequence file(s)");
            }
        }
        Logs.temp("whole thing took " + (System.currentTimeMillis() - startTime) +" ms");
    }

    private void processLines(SamLineReader reader, SamLineProcessor lineProcessor) throws IOException, DocumentImportException {
        String line;
        // Drains the reader, handing each alignment line to the counting processor.
        while((line = reader.readLine()) != null) {
            lineProcessor.processLine(line);
        }
    }

    private HeaderParser readHeader(SamLineReader reader) throws IOException, DocumentImportException {
        HeaderParser headerParser = new HeaderParser();
        String line;
        reader.markPosition();
        line = reader.readLine();

        // A mark is set before each header line, so the reset below returns to the start of the
        // first line that does not begin with @.
        while (line != null && line.startsWith("@")) {
            reader.markPosition();
            headerParser.parseLine(line);
            line = reader.readLine();
        }
        if(line == null) {
            // A file with only header lines, or no lines at all, is refused.
            throw new DocumentImportException("No reads in file");
        }
        reader.resetToMark();
        return headerParser;
    }

}
