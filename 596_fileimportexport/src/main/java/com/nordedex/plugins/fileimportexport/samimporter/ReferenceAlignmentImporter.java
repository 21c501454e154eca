/*
 * Routes aligned reads to one builder per reference name and, once reading ends, turns those
 * builders into documents tied to the matching reference sequences. registerReferences has to run
 * before any read arrives: for each name that has no mapped builder yet, it stores a mapped
 * builder when a sequence source exists and always stores an unmapped builder. While reads stream
 * in, getBuilderFor picks the mapped or the unmapped map and flushes the previous builder whenever
 * the target changes. finishBuilders then builds each name's mapped alignment and its unmapped
 * reads, and hands the created alignment's referenced document back to the shared reference list
 * at that reference's index.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.sequence.SequenceSource;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;

/**
 * Collects reads into per-reference builders; the two builder maps, the name-to-index map and
 * lastBuilder are the state shared between registration, read routing and finishing.
 */
class ReferenceAlignmentImporter extends AlignmentCollector {
    /**
     * Keyed by reference name; a key can map to null when a sequence source exists but no position
     * tracker does, which finishBuilders treats as "no mapped alignment".
     */
    private final Map<String, MappedReadsImporter> referenceBuilders = new LinkedHashMap<String, MappedReadsImporter>();
    /**
     * Keyed by reference name, including the empty reference name, and filled for every name
     * registerReferences handles, so finishBuilders expects an entry for any name it looks up.
     */
    private final Map<String, AbstractSamImporter> unmappedBuilders = new LinkedHashMap<String, AbstractSamImporter>();
    private SequenceDocumentList referenceSequences;
    private final String sourceName;
    /**
     * Position of each reference inside referenceSequences, used to fetch the reference document
     * and to write the created document back to the same slot.
     */
    private Map<String, Integer> sequenceIndexes = new HashMap<String, Integer>();
    private DocumentFileImporter.ImportCallback callback;
    private com.nordedex.geneious.plugins.ProgressReporter progressPlugin;
    private int endTolerance;
    private boolean skipUnmapped;

    /**
     * Create a new reference alignment importer.
     *
     * This class will create a new  {@link MappedReadsImporter} per reference sequence. The newly created alignment
     * document will be inserted into <code>referenceSequences</code> (by manipulating the document list)
     *
     * @param referenceSequences the reference sequences
     * @param callback the callback to add the documents to
     * @param progressPlugin a progress plugin for the importer to use
     * @param sourceName the source name
     * @param endTolerance how much tolerance there should be for reads going past the end
     * @param skipUnmapped if true completely skip unmapped reads
     */
    ReferenceAlignmentImporter(SequenceDocumentList referenceSequences, DocumentFileImporter.ImportCallback callback,
                               com.nordedex.geneious.plugins.ProgressReporter progressPlugin, String sourceName,
                               int endTolerance,
                               boolean skipUnmapped) {
        this.callback = callback;
        this.progressPlugin = progressPlugin;
        this.sourceName = sourceName;
        this.endTolerance = endTolerance;
        this.skipUnmapped = skipUnmapped;
        // With duplicate names the later index wins, because HashMap.put overwrites; for example
        // two entries named "chr1" at 0 and 3 leave "chr1" mapped to 3.
        for(int i=0; i < referenceSequences.size(); i++) {
            SequenceDocument document = referenceSequences.get(i);
            // A null slot in the list is recorded under the empty reference name, so reads without
            // a reference still resolve to an index.
            sequenceIndexes.put(document == null ? ReadImporter.EMPTY_REFERENCE_NAME : document.getName(), i);
        }
        this.referenceSequences = referenceSequences;
    }

    @Override
    void clearBuilders() {
        referenceBuilders.clear();
        unmappedBuilders.clear();
    }

    @Override
    void addReadsToBuilder(String reference, AlignedRead read) throws DocumentImportException {
        // Builder selection, including the flush of any previously used builder, happens before
        // the read is handed over.
        getBuilderFor(reference, read).importRead(read);
    }

    @Override
    void addPairedReadsToBuilder(String reference, ReadGroupInfo readGroupInfo, boolean unknown, AlignedRead read) throws DocumentImportException {
        getBuilderFor(reference, read).addRead(readGroupInfo, read);
    }

    /**
     * Last builder that received a read, so its pending data is flushed once reads start going to
     * a different builder.
     */
    private AbstractSamImporter lastBuilder = null;

    private AbstractSamImporter getBuilderFor(String reference, AlignedRead read) throws DocumentImportException {
        // A read goes to the mapped builders only when it names a real reference and carries a
        // mapping; an unmapped read that still names a reference goes to that reference's unmapped
        // builder.
        Map<String, ? extends AbstractSamImporter> builders = !ReadImporter.EMPTY_REFERENCE_NAME.equals(reference) && read.mapping != null ? referenceBuilders : unmappedBuilders;
        AbstractSamImporter importer = builders.get(reference);
        // No builder means the reference was never registered; the message says which map was
        // missing the name and is raised unchecked with the "tellUser:" prefix.
        if (importer == null) {
            String message;
            if (builders == referenceBuilders) {
                message = "No mapped reference " + reference;
            } else if (ReadImporter.EMPTY_REFERENCE_NAME.equals(reference)) {
                message = "No unmapped reference builder for the empty reference";
            } else {
                message = "No unmapped reference builder for unmapped reads for reference " + reference;
            }
            throw new IllegalStateException("tellUser:" + message + ". If you would like to see this fixed, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON);
        }
        // Flushing on every change of target means reads interleaved between references, such as
        // chr1, chr2, chr1, flush chr1 and then chr2 before each switch.
        if (lastBuilder != null  && lastBuilder != importer) {
            lastBuilder.flushPending();
        }
        lastBuilder = importer;
        return importer;
    }

    /**
     * Loads the alignment document and returns the document it refers to at index 0; a null input
     * is returned unchanged, and a load failure is rethrown as an import exception.
     */
    private AnnotatedPluginDocument getReferencedDocument2(AnnotatedPluginDocument pluginDocument) throws DocumentImportException {
        if(pluginDocument != null) {
            final PluginDocument document;
            try {
                document = pluginDocument.getDocument();
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            // The cast assumes the mapped builder always returns an alignment document; any other
            // document type fails here with a ClassCastException.
            final SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            pluginDocument = alignment.getReferencedDocument(0);
        }
        return pluginDocument;
    }

    @Override
    void finishBuilders(CompositeProgressListener progressListener)
            throws DocumentImportException {
        // build the alignment for each reference, followed by its unmapped reads

        Set<String> allNames = new HashSet<String>();
        // The union of both key sets is iterated so that names with only unmapped reads are
        // handled as well; a HashSet gives no fixed order across references.
        allNames.addAll(referenceBuilders.keySet());
        allNames.addAll(unmappedBuilders.keySet());

        for (String name : allNames) {
            // Cancellation is checked once per reference, so a cancel request stops the import
            // before the next reference is built.
            if (progressListener.isCanceled()) {
                throw new DocumentImportException.Canceled();
            }

            final MappedReadsImporter importer = referenceBuilders.get(name);
            final AbstractSamImporter unmapped = unmappedBuilders.get(name);
            double[] bonusWeight;
            if(importer == null) {
                // Names without a mapped builder produce nothing when they have no unmapped reads
                // or unmapped reads are switched off.
                if(unmapped.getDocumentCount() == 0 || skipUnmapped) {
                    continue;
                }
                // Progress weights follow document counts; for example 300 mapped and 20 unmapped
                // documents give the mapped subtask 300/320 of this reference's share.
                bonusWeight = new double[] {unmapped.getDocumentCount()};

            } else {
                bonusWeight = new double[] {importer.getDocumentCount(), unmapped.getDocumentCount()};
            }

            progressListener.beginSubtask();
            CompositeProgressListener importProgress = new CompositeProgressListener(progressListener, bonusWeight);

            if (importer != null) {
                importProgress.beginSubtask();

                // The index recorded in the constructor links the builder back to its reference
                // slot, both to fetch the reference and to store the result.
                Integer index = sequenceIndexes.get(name);
                AnnotatedPluginDocument createdDocument = importer.addReferenceDocument(referenceSequences.getReferencedSequence(index), importProgress);

                // The alignment's referenced document is what gets written back into the reference
                // list, not the alignment itself.
                createdDocument = getReferencedDocument2(createdDocument);
                if(createdDocument != null) {
                    referenceSequences.addDocument(index, createdDocument);
                }
            }

            importProgress.beginSubtask();
            // Unmapped reads are always built after the mapped alignment of the same name, with no
            // reference document.
            unmapped.addReferenceDocument(null, importProgress);
        }

    }

    @Override
    void registerReferences(SamRecordProcessor samRecordProcessor, Map<String, SequenceSource> sources,
                            CompositeProgressListener progressListener, SamFileReader samFileReader) throws DocumentImportException {
        final Map<String, PositionTracker> referenceMap = samRecordProcessor.getReferences();
        // The empty reference name is added so that reads without any reference get an unmapped
        // builder as well.
        final Set<String> fastaRefNames = new HashSet<String>(referenceMap.keySet());
        fastaRefNames.add(ReadImporter.EMPTY_REFERENCE_NAME);

        // One sequence builder is created per call and shared by every builder registered here.
        ImmutableSequence.Builder sequenceBuilder = samFileReader.newSequenceBuilder(samRecordProcessor);

        for (String name : fastaRefNames) {
            // References that already have a builder keep it
            if (!referenceBuilders.containsKey(name)) {
                PositionTracker mapping = referenceMap.get(name);

                SequenceSource source = sources.get(name);

                if (source != null) {
                    // References with fewer than 1000 positions get no shared sequence builder;
                    // for example 999 positions pass null and 1000 positions pass sequenceBuilder.
                    MappedReadsImporter builder = mapping == null ? null : createMappedBuilder(source, progressListener,
                            mapping.getPositionCount() < 1000 ? null : sequenceBuilder, name, mapping, samRecordProcessor.hasMisnamedReads());
                    referenceBuilders.put(name, builder);
                }
                // Unmapped builders are created even when there is no source; the empty reference
                // name is passed on as an empty string.
                final UnmappedReadsImporter unmapped = new UnmappedReadsImporter(Integer.MAX_VALUE, callback,
                        progressPlugin,
                        ReadImporter.EMPTY_REFERENCE_NAME.equals(name) ? "" : name, sequenceBuilder, samRecordProcessor.hasMisnamedReads());
                unmappedBuilders.put(name, unmapped);
            }
        }
    }

    private MappedReadsImporter createMappedBuilder(SequenceSource source, CompositeProgressListener progressListener, ImmutableSequence.Builder passedBuilder, String name, PositionTracker mapping, boolean hasMisnamedReads) throws DocumentImportException {
        progressListener.beginSubtask();
        final Integer index = sequenceIndexes.get(name);
        SequenceDocument referenceDocument = referenceSequences.get(index);
        // Rejects the reference only when reads end past it and even the earliest read starts
        // beyond its length plus endTolerance; with 1000 bases and a tolerance of 50, a minStart
        // of 1100 throws while 1020 does not.
        if(mapping.maxEnd > referenceDocument.getSequenceLength() && mapping.minStart > referenceDocument.getSequenceLength() + endTolerance) {
            throw new DocumentImportException("Reference " + name + " has " + referenceDocument.getSequenceLength() + " bases " +
                    "but reads are mapped up to position " + mapping.minStart + ". Did you select the wrong reference?");
        }
        // Position count and total span from the first pass size the builder, and endTolerance is
        // passed on for reads running past the reference end.
        return new MappedReadsImporter(mapping.getPositionCount(), mapping.getTotalSpan(), callback, referenceDocument, progressPlugin, source, progressListener, passedBuilder, endTolerance, hasMisnamedReads);
    }
}
