/*
 * Routes reads to one sequence builder per reference and turns those builders into documents once
 * a file is done. prepareBuilders adds a mapped and an unmapped builder for each new reference
 * name, to two maps in the same order. addRead and addPairedRead pick the map by the reference
 * name and whether the record has CIGAR data. finishBuilders walks both maps side by side: each
 * mapped builder becomes an assembly against its reference sequence, which is then put back into
 * the sequence list, and each unmapped builder becomes its own document.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.ImportProgress;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jebl.util.CompositeProgressListener;

import unnamed.NameCollection;

class ReferenceReadSource extends ReadSource {
    /**
     * Insertion ordered and filled together with unmappedBuilders, so both maps have the same keys
     * in the same order; a null value means the reference had no read positions.
     */
    Map<String, AbstractSequenceBuilder> mappedBuilders = new LinkedHashMap<String, AbstractSequenceBuilder>();
    Map<String, AbstractSequenceBuilder> unmappedBuilders = new LinkedHashMap<String, AbstractSequenceBuilder>();
    private ReferencedSequenceList sequences;
    /**
     * Reference name to position in sequences; a null entry in the list is stored under the
     * unmapped reference name, and a repeated name keeps the last position.
     */
    private Map<String, Integer> referenceIndices = new HashMap<String, Integer>();
    private DocumentFileImporter.ImportCallback callback;
    private ImportProgress pluginContext;
    private final String fileName;

    ReferenceReadSource(ReferencedSequenceList sequences, DocumentFileImporter.ImportCallback callback,
                               ImportProgress pluginContext, String fileName)
    {
        this.callback = callback;
        this.pluginContext = pluginContext;
        this.fileName = fileName;
        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument document = sequences.get(i);
            referenceIndices.put(document == null ? SamRecordImporter2.UNMAPPED_REFERENCE_NAME : document.getName(), i);
        }
        this.sequences = sequences;
    }

    @Override
    void addRead(String reference, ReadRecord record) throws DocumentImportException {
        builderFor(reference, record).addRead(record);
    }

    @Override
    void addPairedRead(String reference, ReadPair pair, boolean upstream, ReadRecord record) throws DocumentImportException {
        AbstractSequenceBuilder builder = builderFor(reference, record);
        if (builder == null) {
            throw new IllegalArgumentException("Map does not contain reference " + (record.cigarInfo == null ? SamRecordImporter2.UNMAPPED_REFERENCE_NAME : reference));
        }
        builder.addPairedRead(pair, record);
    }

    private AbstractSequenceBuilder builderFor(String reference, ReadRecord record) throws DocumentImportException {
        // A record goes to the unmapped builders when its reference is the unmapped name or it has
        // no CIGAR data; otherwise it goes to the mapped builder for that reference. The result is
        // null if prepareBuilders added no entry for the name.
        return (SamRecordImporter2.UNMAPPED_REFERENCE_NAME.equals(reference) || record.cigarInfo == null ? unmappedBuilders : mappedBuilders).get(reference);
    }

    /**
     * Loads the document built for a reference, which must be a sequence alignment, and returns
     * the document its first referenced sequence points to.
     */
    private AnnotatedPluginDocument unwrapReference(AnnotatedPluginDocument document) throws DocumentImportException {
        if (document == null) {
            return null;
        }
        PluginDocument sequenceAlignment = null;
        try {
            sequenceAlignment = document.getDocument();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return ((SequenceAlignmentDocument) sequenceAlignment).getReferencedDocument(0);
    }

    void finishBuilders(CompositeProgressListener mainProgress) throws DocumentImportException {
        Iterator<Map.Entry<String, AbstractSequenceBuilder>> builderIterator = mappedBuilders.entrySet().iterator();
        Iterator<AbstractSequenceBuilder> unmappedIterator = unmappedBuilders.values().iterator();
        while (builderIterator.hasNext()) {
            // Holds because prepareBuilders adds to both maps in the same step, so the iterators
            // advance in lockstep.
            assert unmappedIterator.hasNext();
            Map.Entry<String, AbstractSequenceBuilder> entry = builderIterator.next();
            AbstractSequenceBuilder unmappedBuilder = unmappedIterator.next();

            double[] sizes;
            // A null mapped builder means the reference had no read positions; if its unmapped
            // builder is also empty, the reference gets no progress subtask at all.
            if (entry.getValue() == null) {
                // an unmapped builder for a reference that has no mapped builder
                if (unmappedBuilder.getSequenceCount() == 0) {
                    //then there were none of these, so don't add a subtask to the progress
                    continue;
                }
                sizes = new double[] {unmappedBuilder.getSequenceCount()};

            } else {
                // The read counts weight the subtasks: 300 mapped and 20 unmapped reads give the
                // mapped assembly 300/320 of this reference's progress share.
                sizes = new double[] {entry.getValue().getSequenceCount(), unmappedBuilder.getSequenceCount()};
            }
            mainProgress.beginSubtask();
            CompositeProgressListener subTasks = new CompositeProgressListener(mainProgress, sizes);

            //update the sequence list so that it points to the referenced document
            if (entry.getValue() != null) {
                subTasks.beginSubtask();
                // The reference's position in sequences is looked up by name, so the assembly is
                // built against the right ReferencedSequence and the list entry at that position
                // is replaced by the new document.
                Integer reference = referenceIndices.get(entry.getKey());
                AnnotatedPluginDocument document = entry.getValue().addReferenceDocument(sequences.getReferencedSequence(reference), subTasks);
                document = unwrapReference(document);
                if(document != null) {
                    sequences.setDocument(reference, document);
                }
            }
            subTasks.beginSubtask();
            // The unmapped reads become a document of their own, so no reference is passed.
            unmappedBuilder.addReferenceDocument(null, subTasks);
        }
    }

    @Override
    void prepareBuilders(SamRecordCollector record, Map<String, NameCollection> collectedNames,
                                          CompositeProgressListener subTasks, ImmutableSequence.Builder userInput) throws DocumentImportException {

        Map<String,ReadPositions> readStarts = record.getReadPositions();

        String name;
        for (String reference : collectedNames.keySet()) {
            // References that already have an entry are skipped, so a repeated call keeps the
            // builders and reads already added.
            if (!mappedBuilders.containsKey(reference)) {
                ReadPositions readPositions = readStarts.get(reference);

                // The user input builder is passed only when the reference has at least 1000 read
                // positions; for fewer reads null is passed.
                AbstractSequenceBuilder builder = readPositions == null ? null //there were no reads, so currently there will be no builder
                        : createBuilder(collectedNames, subTasks, readPositions.getCount() < 1000 ? null : userInput, reference, readPositions, record.isMultiSegment());

                mappedBuilders.put(reference, builder);
                // Unmapped reads of the unmapped pseudo-reference are named after the file, others
                // after their reference.
                name = SamRecordImporter2.UNMAPPED_REFERENCE_NAME.equals(reference) ? fileName : reference;
                unmappedBuilders.put(reference, new UnmappedReadImporter(Integer.MAX_VALUE, callback, pluginContext, name, userInput, record.isMultiSegment()));
            }
        }
    }

    private ReferenceMappedImporter createBuilder(Map<String, NameCollection> collectedNames, CompositeProgressListener subTasks, ImmutableSequence.Builder userInput, String reference, ReadPositions readPositions, boolean multiSegment) throws DocumentImportException {
        // Starts a new subtask on the shared listener for each mapped builder before it is
        // constructed with the listener.
        subTasks.beginSubtask();
        ReferenceMappedImporter referenceMappedImporter =
                new ReferenceMappedImporter(readPositions.getCount(), callback, sequences.get(referenceIndices.get(reference)), pluginContext,
                        collectedNames.get(reference), subTasks, userInput, multiSegment);
        return referenceMappedImporter;
    }
}
