/*
 * Writes extraction results back into an existing alignment as referenced sequences. runExtraction
 * lets the base class build and name the documents, then flattens them with toSequences into one
 * sequence per extracted row. Each selected row of the alignment, at
 * extractor.getReferencedIndex(i), is then pointed at the document its sequence came from. On the
 * first selected row, the document is added to the open documents and kept in resultDocuments;
 * kept documents are removed from the returned map. getResultDocuments notifies the listener when
 * the alignment changed, so it belongs after extraction.
 */
package com.nordedex.plugins.sequenceviewer.extraction.output.task;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractedNameGenerator;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Extraction task for inline sequence extractions of referenced sequences that update the {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument}
 * with the extracted sequences as they are extracted
 */
public class ReferencedAlignmentExtraction extends DocumentExtractionTask {
    /**
     * Set once any alignment row has been replaced; it is never cleared.
     */
    private boolean modified = false;
    private final SimpleListener listener;
    private final ExtractedNameGenerator nameGenerator;


    private final SequenceAlignmentDocument alignment;
    /**
     * Documents this task has added to the open documents, accumulated across extract calls.
     */
    private final List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();

    /**
     *
     * @param options the extraction options
     * @param listener a listener notified when the alignment has been modified
     * @param alignmentDocument the alignment to perform the extraction on
     * @param name a base name for the document for extraction
     * @param useSingleName if true, list documents are named by {@code nameGenerator} from {@code name}; otherwise {@code name} is used directly
     * @param nameGenerator the generator for extracted sequences within the alignment
     */
    public ReferencedAlignmentExtraction(ExtractionOptions options, SimpleListener listener, SequenceAlignmentDocument alignmentDocument, String name, boolean useSingleName, ExtractedNameGenerator nameGenerator) {
        super(useSingleName, options, name);
        this.alignment = alignmentDocument;
        this.listener = listener;
        this.nameGenerator = nameGenerator;
    }


    /**
     * With several documents, each key is cast to SequenceDocument in map order. A single sequence
     * is wrapped in a list. Otherwise the single document must be a SequenceListDocument, and its
     * nucleotide sequences are returned, or its amino acid sequences when there are none. For
     * example, a list of three nucleotide sequences yields three entries, where entry i matches
     * extractor row i.
     */
    List<? extends SequenceDocument> toSequences(Map<PluginDocument,AnnotatedPluginDocument> newDocuments) {
        if(newDocuments.size() > 1) {
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            for(PluginDocument doc : newDocuments.keySet()) {
                sequences.add((SequenceDocument) doc);
            }
            return sequences;
        }
        PluginDocument newDocument = newDocuments.keySet().iterator().next();
        if(newDocument instanceof SequenceDocument) {
            return Collections.singletonList((SequenceDocument)newDocument);
        }
        SequenceListDocument list = (SequenceListDocument)newDocument;
        List<NucleotideSequenceDocument> nucleotides = list.getNucleotideSequences();
        if(!nucleotides.isEmpty()) {
            return nucleotides;
        }
        return list.getAminoAcidSequences();
    }

    @Override
    protected Map<PluginDocument, AnnotatedPluginDocument> runExtraction(SequenceListExtractor extractor, ProgressListener progressListener, List<AnnotatedPluginDocument> sourceDocuments, ExtractType type) throws DocumentOperationException {
        Map<PluginDocument,AnnotatedPluginDocument> newDocuments = super.runExtraction(extractor, progressListener, sourceDocuments, type);
        List<? extends SequenceDocument> sequences = toSequences(newDocuments);
        // The loop below relies on sequences holding at least extractor.size() entries.
        int length = extractor.size();

        boolean everyThingExtractedToOneSequenceDocument = newDocuments.size() == 1;
        // True when the one result is a list rather than a sequence. Each row then references the
        // list with its index i (row 2 gives index 2); separate documents get -1.
        boolean protein = everyThingExtractedToOneSequenceDocument && !(newDocuments.keySet().iterator().next() instanceof SequenceDocument);
                
        boolean documentAdded = false;
        for(int i = 0; i < length; ++i ) {
            if(extractor.isSelected(i)) {                
                SequenceDocument newDocument = sequences.get(i);
                // When everything went into one document, every row references that same annotated
                // document.
                AnnotatedPluginDocument toReference = everyThingExtractedToOneSequenceDocument ? newDocuments.values().iterator().next() : newDocuments.get(newDocument);
                if(!documentAdded) {
                    PluginDocument container = everyThingExtractedToOneSequenceDocument ? newDocuments.keySet().iterator().next() : newDocument;
                        // Skips documents already copied by this task, so repeated extract calls
                        // never copy the same document twice.
                        if(!resultDocuments.contains(toReference)) {
                        toReference = copyDocumentOrThrow(toReference);
                        // The map entry is replaced with the copy, so later rows in the
                        // one-document case and the removal loop below see the copy.
                        newDocuments.put(container, toReference);
                        resultDocuments.add(toReference);
                    }
                }
                SequenceAlignmentDocument.ReferencedSequence newReferencedSequence = new SequenceAlignmentDocument.ReferencedSequence(toReference, protein ? i : -1);
                // Rows are replaced at the extractor's recorded source index, not at the loop
                // index.
                alignment.setReferencedSequence(extractor.getReferencedIndex(i), newReferencedSequence);
                modified = true;
                documentAdded = true;
            }
        }
        // Iterates over a copy of the map so that removing entries from newDocuments is safe.
        // Entries held in resultDocuments are dropped, so the base extract does not also collect
        // them.
        for(Iterator<Map.Entry<PluginDocument,AnnotatedPluginDocument>> it = new LinkedHashMap<PluginDocument, AnnotatedPluginDocument>(newDocuments).entrySet().iterator(); it.hasNext();) {
            Map.Entry<PluginDocument,AnnotatedPluginDocument> entry = it.next();
            if(resultDocuments.contains(entry.getValue())) {
                newDocuments.remove(entry.getKey());
            }
        }
        return newDocuments;
    }

    @Override
    protected void applyName(boolean isList, AnnotatedPluginDocument document, ExtractionOptions options) throws DocumentOperationException {
        // With useSingleName, only list documents are renamed, to a unique name built from name;
        // other documents keep their generated name.
        if(useSingleName) {
            if(isList) {
                document.setName(nameGenerator.makeUniqueName(true, name));
            }
        }
        else {
            document.setName(name);
        }
    }

    @Override
    public List<AnnotatedPluginDocument> getResultDocuments() {
        // Notifies on every call once any row has changed, because modified is never reset.
        if(modified) {
            listener.objectChanged();
        }
        return resultDocuments;
    }

}
