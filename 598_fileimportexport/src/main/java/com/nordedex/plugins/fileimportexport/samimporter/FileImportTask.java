/*
 * Imports the reads of one SAM/BAM file against reference sequences that arrive through the
 * ImportJob callback. accept keeps only the offered references that the collector already recorded
 * for this file. It then either imports the whole file against them or splits the file into
 * sub-files and imports each block of references against its own sub-file. Every path builds a
 * ReferenceReadSource, has the factory create a SamRecordImporter, and ends in finishImport;
 * importUnmapped uses the same path for reads without a usable reference. The collector must have
 * scanned the file first, since its read positions and record count drive both decisions.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.IntList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A job to import a SAM or BAM file.  Reads mapped to known references are imported either directly, or, if the file
 * is too large, after the file has been split into smaller files by mapped reference.  Reads mapping to unknown
 * references are imported by importUnmapped.
 *
 */
public class FileImportTask implements ImportJob.SequenceCallback {
    /**
     * The file being imported; in the split path it is only the input to the splitter, and the
     * sub-files are imported instead.
     */
    private File file;
    private DocumentFileImporter.ImportCallback callback;
    private ImportContext context;
    /**
     * Holds the results of an earlier scan of the file: the references that have reads, and
     * whether a direct import is allowed.
     */
    private SamRecordCollector collector;
    private ReadProcessorFactory processorFactory;

    /**
     * Constructs the task, but does not yet perform it.
     */
    FileImportTask(File importFile, DocumentFileImporter.ImportCallback callback, ImportContext context,
                   SamRecordCollector collector, ReadProcessorFactory processorFactory)
    {
        this.file = importFile;
        this.callback = callback;
        this.context = context;
        this.collector = collector;
        this.processorFactory = processorFactory;
    }

    /**
     * A view on part of a referenced list
     */
    private static class FilteredReferencedSequenceList extends ReferencedSequenceList {
        /**
         * The underlying list; every index given to this view is translated through indices before
         * it is passed on.
         */
        private ReferencedSequenceList list;
        /**
         * Positions in list that this view exposes, in order; index i of the view is list index
         * indices.get(i).
         */
        private IntList indices;

        FilteredReferencedSequenceList(ReferencedSequenceList list, IntList indices) {
            this.list = list;
            this.indices = indices;
        }

        @Override
        public SequenceDocument get(int index) {
            return list.get(indices.get(index));
        }

        @Override
        public int size() {
            return indices.size();
        }

        @Override
        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
            return list.getReferencedSequence(indices.get(index));
        }

        @Override
        void setDocument(int index, AnnotatedPluginDocument document) {
            list.setDocument(indices.get(index), document);
        }
    }

    /**
     * Import the given set of referenced sequences, or if none of those sequences are known references, then don't
     * import anything.
     */
    public void accept(ReferencedSequenceList list, final boolean couldResolveTarget) throws DocumentImportException, IOException {
        // Collects the positions in list of references the collector knows, keeping the order of
        // list.
        IntList indicesToImport = new IntList();

        boolean gotMapped = false;
        // getReadPositions returns a fresh copy of the collector's map, so the key set is taken
        // once here and not for each loop step.
        Set<String> knownReferences = collector.getReadPositions().keySet();
        for (int i = 0; i < list.size(); i++) {
            if (knownReferences.contains(list.get(i).getName())) {
                gotMapped = true;
                indicesToImport.add(i);
            }
        }
        // None of the offered references occur in the file, so there is nothing to import and no
        // split is made.
        if (!gotMapped) {
            return;
        }
        final ReferencedSequenceList subList = new FilteredReferencedSequenceList(list, indicesToImport);

        // Direct import reads the original file once against all kept references; otherwise the
        // file is split first.
        if (collector.isDirectImport()) {
            importSequences(subList, file);

        } else {
            // The splitter is given reference names in the same order as subList, so its sub-files
            // can be matched to blocks of subList by position below.
            List<String> accessions = new ArrayList<String>();
            for (int i = 0; i < subList.size(); i++) {
                accessions.add(subList.get(i).getName());
            }

            long startTime = System.currentTimeMillis();

            BamSplitImporter splitter = new BamSplitImporter(accessions, context.pluginContext);
            // split writes the records into sub-files, and closeWriters is called before any
            // sub-file is read back.
            splitter.split(file);

            //remember to close writters
            splitter.closeWriters();
            System.out.println("spent " + (System.currentTimeMillis()-startTime)/1000 + " seconds writing into sub-files");
            //process the generated sub-file
            Iterator<BamSplitImporter.LazyBamWriter> fileIterator = splitter.writers.iterator();
            // Cuts subList into blocks of chunkSize; for 25 references and a chunkSize of 10 the
            // blocks are 0 to 10, 10 to 20 and 20 to 25, the last with size 5.
            for (int i = 0; i < subList.size(); i += splitter.chunkSize) {
                final int blockStart = i;
                final int blockEnd = Math.min(i+splitter.chunkSize, subList.size());
                final int size = blockEnd-blockStart;
                // An anonymous view that shifts every index by blockStart, so index 0 of the block
                // is subList index blockStart; setDocument writes through to the original list.
                importSequences(new ReferencedSequenceList() {
                    @Override
                    public SequenceDocument get(int index) {
                        return subList.get(index+blockStart);
                    }

                    @Override
                    public int size() {
                        return size;
                    }

                    @Override
                    SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
                        return subList.getReferencedSequence(index+blockStart);
                    }

                    @Override
                    void setDocument(int index, AnnotatedPluginDocument document) {
                        subList.setDocument(index + blockStart, document);
                    }
                }, fileIterator.next().file);
            }

        }
    }

    private void importSequences(ReferencedSequenceList subList, File file) throws DocumentImportException {
        context.setStatus("Importing reads");
        ReferenceReadSource readSource = new ReferenceReadSource(subList, callback, context.pluginContext, file.getName());
        // Maps each reference name to its sequence length for the processor; a duplicate name
        // keeps the length of the last sequence with that name.
        Map<String, Integer> referenceLengths = new HashMap<String, Integer>();

        for (SequenceDocument sequenceDocument : subList) {
            referenceLengths.put(sequenceDocument.getName(), sequenceDocument.getSequenceLength());
        }
        SamRecordImporter importer = processorFactory.createProcessor(readSource, true, referenceLengths, context.readProgress);
        finishImport(readSource, importer, file);
    }

    /**
     * Import all the reads mapping to unknown references.
     */
    public void importUnmapped() throws DocumentImportException {
        // With the empty list no reference indices are recorded, so this source only gets builders
        // for names the importer reports to it.
        ReferenceReadSource readSource = new ReferenceReadSource(ReferencedSequenceList.EMPTY, callback, context.pluginContext, file.getName());
        // A progress listener over the empty listener, so this import reports no progress to the
        // caller.
        SamRecordImporter importer = processorFactory.createProcessorForReference(SamRecordImporter2.UNMAPPED_REFERENCE_NAME, readSource,
                Collections.<String,Integer>emptyMap(), new CompositeProgressListener(ProgressListener.EMPTY, 1));
        finishImport(readSource, importer, file);
    }

    /**
     * The steps run in a fixed order: collectFile makes a first pass over the file, importFile a
     * second, and only then are the builders finished into documents, with progress on the main
     * listener.
     */
    private void finishImport(ReferenceReadSource readSource, SamRecordImporter importer, File file) throws DocumentImportException {
        importer.collectFile(file);
        importer.importFile(file);
        readSource.finishBuilders(context.mainProgress);
    }
}
