/*
 * Imports reads against reference sequences as the import job hands them over. importSequences
 * keeps only the references named in the file. It then either imports the whole input in one pass
 * or, for large input, has ReadSplittingImporter write the reads into sub-files and imports them
 * one chunk of references at a time, deleting each sub-file afterwards. Each import resolves a
 * coordinate offset, builds a ReferenceAlignmentImporter and a read importer, loads and reads the
 * file, then finishes the reference builders. finish imports the reads under the unknown reference
 * with no reference sequences.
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

public class ReadsImporter implements SamImportJob.ImportCallback {
    private File inputFile;
    private DocumentFileImporter.ImportCallback callback;
    private SamProgressTracker context;
    private SamRecordProcessor settings;
    private SamDocumentFactory documentFactory;
    private final OffsetResolver offsetResolver;

    ReadsImporter(File inputFile, DocumentFileImporter.ImportCallback callback, SamProgressTracker context,
                  SamRecordProcessor settings, SamDocumentFactory documentFactory, OffsetResolver offsetResolver) {
        this.inputFile = inputFile;
        this.callback = callback;
        this.context = context;
        this.settings = settings;
        this.documentFactory = documentFactory;
        this.offsetResolver = offsetResolver;
    }

    @Override
    public void onReferenceMatched(String oldName, String newName) throws DocumentImportException {
        settings.renameReference(oldName, newName);
    }

    @Override
    public void importSequences(SequenceDocumentList sequences, boolean setReferenceName) throws DocumentImportException, IOException {

        List<String> namesWrittenIntoThisChunk = new ArrayList<String>();
        IntList indicesOfDocsInThisChunk = new IntList();
        boolean readsExist = false;
        Set<String> referenceNames = settings.getReferences().keySet();
        // The indices and names line up, so position k of the filtered view is
        // sequences.get(indicesOfDocsInThisChunk.get(k)).
        for (int i = 0; i < sequences.size(); i++) {              // Collect the sequences that are references in the file
            SequenceDocument doc = sequences.get(i);
            String s = doc.getName();
            if(referenceNames.contains(s)) {
                readsExist = true;
                indicesOfDocsInThisChunk.add(i);
                namesWrittenIntoThisChunk.add(s);
            }
        }

        if (!readsExist) {
            return;
        }

        SequenceDocumentList subsequences = new FilteredReads(sequences, indicesOfDocsInThisChunk);    // Only the sequences that are references in the file
        // The writers are consumed in order: one sub-file for each chunk of chunkSize references,
        // then one further file after the loop.
        if (!settings.isSmallInput()) {                 // split the file into sub-files and import them chunk by chunk
            long t = System.currentTimeMillis();
            ReadSplittingImporter readImporter = new ReadSplittingImporter(namesWrittenIntoThisChunk,
                        context.sequenceProgress);
            readImporter.read(inputFile);
            readImporter.closeWriters();
            System.out.println("spent " + ((System.currentTimeMillis() - t) / 1000) + " seconds writing into sub-files");
            Iterator<ReadSplittingImporter.LazyBamWriter> writers = readImporter.writers.iterator();
            // For example, 25 references with a chunkSize of 10 give the windows 0-10, 10-20 and
            // 20-25.
            for (int i = 0; i < subsequences.size(); i += readImporter.chunkSize) {
                final int start = i;
                final int end = Math.min(i + readImporter.chunkSize, subsequences.size());
                // A window over subsequences that shifts every index by start, so writes go back
                // to the underlying list.
                SequenceDocumentList subList = new SequenceDocumentList() {
                    @Override
                    SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int i) {
                        return subsequences.getReferencedSequence(i + start);
                    }

                    public SequenceDocument getDocument(int i) {
                        return subsequences.get(i + start);
                    }

                    @Override
                    public int size() {
                        return end - start;
                    }
                    @Override
                    void addDocument(int i, AnnotatedPluginDocument docCreator) {
                        subsequences.addDocument(i + start, docCreator);
                    }

                    @Override
                    public Object get(int i) {
                        return getDocument(i);
                    }
                };
                File extract = writers.next().file;
                importChunk(subList, extract, false);
                extract.delete();
            }
            // The extra file is imported against all references only when setReferenceName is
            // false; it is deleted either way.
            File extract = writers.next().file;
            if(!setReferenceName) {
                importChunk(subsequences, extract, false);
            }
            extract.delete();
        } else {
            importChunk(subsequences, inputFile, setReferenceName);
        }
    }

    /**
     * The offset may come from a dialog, and the same offset goes to both importers so that
     * reference and read coordinates agree.
     */
    private void importChunk(SequenceDocumentList subsequences, File inputFile, boolean setReferenceName) throws DocumentImportException {
        context.setMessage("Importing reads");
        int sequenceOffset = offsetResolver.resolveOffset(subsequences, settings);
        ReferenceAlignmentImporter sequenceImporter = new ReferenceAlignmentImporter(subsequences, callback,
                context.sequenceProgress, inputFile.getName(), sequenceOffset, setReferenceName);

        // Lengths keyed by reference name are handed to the read importer.
        Map<String, Integer> nameToLength = new HashMap<String, Integer>();
        for (SequenceDocument sequence : subsequences) {
            nameToLength.put(sequence.getName(), sequence.getSequenceLength());
        }
        ReadDocumentImporter readImporter = documentFactory.createImporter(sequenceImporter, true,
                nameToLength, context.readProgress, sequenceOffset);
        finish(sequenceImporter, readImporter, inputFile);
    }

    @Override
    public void finish() throws DocumentImportException {
        ReferenceAlignmentImporter sequenceImporter = new ReferenceAlignmentImporter(SequenceDocumentList.EMPTY,
                callback, context.sequenceProgress, inputFile.getName(), 0, false);
        final ReadDocumentImporter importer = documentFactory.createNamedImporter(ReadImporter.UNKNOWN_REFERENCE, sequenceImporter,
                Collections.<String, Integer>emptyMap(), new CompositeProgressListener(ProgressListener.EMPTY, 1));
        finish(sequenceImporter, importer, inputFile);
    }

    /**
     * The file is loaded before it is read, and the reference builders are finished only after all
     * reads are in.
     */
    private void finish(ReferenceAlignmentImporter sequenceImporter, ReadDocumentImporter importer, File inputFile) throws DocumentImportException {
        importer.loadFile(inputFile);
        importer.read(inputFile);
        sequenceImporter.finishBuilders(context.referenceProgress);
    }

    interface OffsetResolver {
        int resolveOffset(SequenceDocumentList document, SamRecordProcessor settings) throws DocumentImportException;
    }

    /**
     * An index view over another list: item i is item indices.get(i) of the underlying list, and
     * added documents are written through to that position.
     */
    private static class FilteredReads extends SequenceDocumentList {
        private SequenceDocumentList reads;
        private IntList indices;

        FilteredReads(SequenceDocumentList reads, IntList indices) {
            this.reads = reads;
            this.indices = indices;
        }

        public SequenceDocument getDocument(int i) {
            return reads.get(indices.get(i));
        }

        @Override
        public Object get(int i) {
            return getDocument(i);
        }

        @Override
        public int size() {
            return indices.size();
        }

        @Override
        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int i) {
            return reads.getReferencedSequence(indices.get(i));
        }

        @Override
        void addDocument(int i, AnnotatedPluginDocument docCreator) {
            reads.addDocument(indices.get(i), docCreator);
        }
    }
}
