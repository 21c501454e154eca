/*
 * Pairs a list of annotated documents with a SequenceSelection whose sequence indexes count across
 * those documents in list order, and keeps a parallel list of the documents' loaded plugin
 * documents for resolving sequences. When no selection is given, a total selection is derived,
 * after checking that every document shares one sequence type and one document kind. getSequences
 * builds a cached read-only view that turns each selected interval into a sequence, extracting a
 * copy when only part of it is selected. subSelection renumbers the kept intervals against a
 * reduced document list; toXML stores documents by URN beside the selection, and the Element
 * constructor reverses it, since fromXML is unsupported.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities.ExtractionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceDocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex.DocumentIndexAndSequenceIndex;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * Represents a selection of sequences that includes both the underlying documents and positional information.
 */
public class SequenceSelectionWithDocuments implements XMLSerializable {
    /**
     * Child element names must match what documentsFromXML and the Element constructor read back,
     * so renaming them stops previously written XML from loading.
     */
    private static final String XML_ROOT_ELEMENT_NAME = "XMLSerialisableRootElement";
    private static final String XML_DOCUMENTS_ELEMENT = "documentsElement";
    private static final String XML_SELECTION_ELEMENT = "selectionElement";

    /**
     * Held exactly as passed to the public constructors; its order matters because interval
     * sequence indexes are resolved against positions in this list.
     */
    private List<AnnotatedPluginDocument> documents;
    private final SequenceSelection selection;
    /**
     * Parallel to documents by index, filled once during construction so later getSequences calls
     * reuse these instances rather than calling getDocument again.
     */
    private final ArrayList<PluginDocument> pluginDocuments;
    /**
     * Lazily created view returned by getSequences; null until the first call.
     */
    private List<SequenceDocument> sequences = null;

    /**
     * documents must be non-null (its size is read); the selection null check runs before any
     * plugin document is loaded.
     */
    public SequenceSelectionWithDocuments(List<AnnotatedPluginDocument> documents, SequenceSelection selection) throws DocumentOperationException {
        this.documents = documents;
        if (selection == null) {
            throw new NullPointerException("Null SequenceSelection is not allowed");
        }
        this.selection = selection;
        pluginDocuments = new ArrayList<PluginDocument>(documents.size());
        for (AnnotatedPluginDocument curDoc : documents) {
            pluginDocuments.add(curDoc.getDocument());
        }
    }


    /**
     * Creates a SequenceSelectionWithDocuments with a total selection on the supplied documents
     * @param documents The docs to make a total selection on.
     */
    public SequenceSelectionWithDocuments(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // For an empty list both type helpers return null, and those nulls go straight to
        // getTotalSelection; mixed types throw IllegalArgumentException before any document is
        // loaded.
        this(documents, SequenceSelection.getTotalSelection(documents,
                sequenceTypeOfDocuments(documents), documentTypeOfDocuments(documents)));
    }



    /**
     * Used by subSelection: each entry of documentIndexes is an old position in anns2 and docs2,
     * so [2, 0] yields the documents at old positions 2 then 0, reusing already loaded plugin
     * documents without another getDocument call.
     */
    private SequenceSelectionWithDocuments(List<Integer> documentIndexes, List<AnnotatedPluginDocument> anns2,
                                           List<PluginDocument> docs2, SequenceSelection selection) {
        documents = new ArrayList<AnnotatedPluginDocument>(documentIndexes.size());
        pluginDocuments = new ArrayList<PluginDocument>(documentIndexes.size());
        for(int oldDocIndex : documentIndexes) {
            documents.add(anns2.get(oldDocIndex));
            pluginDocuments.add(docs2.get(oldDocIndex));
        }
        this.selection = selection;
    }


    /**
     * Gets the documents that are involved in this selection (ie: documents containing any of the selected sequences).
     *
     * @return A list of documents containing the sequences selected by {@link #getSequenceSelection()}.
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }


    /**
     * @return The intervals that are selected on the sequences
     */
    public SequenceSelection getSequenceSelection() {
        return selection;
    }


    /**
     * Gets the document containing the sequence at the specified interval.
     *
     * @param intervalIndex the index of the interval (within the SequenceSelection) to get the containing document for
     * @return the document containing the sequence at the specified interval index
     * @see #getSequenceSelection()
     */
    public AnnotatedPluginDocument getContainingDocument(int intervalIndex) {
        // intervalIndex counts positions in getIntervals(true), the same list getSequences and
        // subSelection index into; an out-of-range index throws IndexOutOfBoundsException.
        SelectionInterval selectionInterval = selection.getIntervals(true).get(intervalIndex);
        SequenceIndex sequenceIndex = selectionInterval.getSequenceIndex();
        // Maps the selection-wide sequence index to the position of the document holding it.
        return documents.get(sequenceIndex.getContainingDocumentIndex(documents));
    }


    /**
     * @return a list of all sequence documents contained in the interval selection, in order. A sequence whose whole
     *         length is selected is returned as is; where only part of it is selected, an extracted copy is returned.
     * @see #getSequenceSelection()
     */
    public List<SequenceDocument> getSequences() {
        // Later calls return the same view, whose size was fixed by the first call.
        if (sequences != null) {
            return sequences;
        }
        // Captured once, so size() reports the interval count at the time the view was built.
        final int intervalCount = selection.getIntervals(true).size();


        // AbstractList without set or add gives a read-only list; each get recomputes its element
        // and repeats any extraction rather than caching results.
        return sequences = new AbstractList<SequenceDocument>() {
            @Override
            public synchronized SequenceDocument get(int index) {
                SelectionInterval curInterval = selection.getIntervals(true).get(index);
                SequenceIndex curIndex = curInterval.getSequenceIndex();
                SequenceDocument curSeq = curIndex.getSequenceFromPluginDocuments(pluginDocuments);
                Interval seqSelection = curInterval.getResidueInterval();
                // A copy is needed unless the interval covers the whole sequence: for a length of
                // 100, min 0 and maxExclusive 100 returns the sequence itself, while min 10 and
                // maxInclusive 49 extracts.
                boolean copy = (seqSelection.getMin() != 0
                        || seqSelection.getMaxExclusive() != curSeq.getSequenceLength());

                if (copy) {
                    // Adding 1 turns the 0-based interval into the positions shown in the name, so
                    // min 10 and maxInclusive 49 become 11 to 50.
                    ExtractionOptions opt = new ExtractionOptions(seqSelection.getMin() + 1, seqSelection.getMaxInclusive() + 1);
                    // With an annotation, its name feeds the extraction name; without one, a
                    // suffix such as " - bases 11 - 50" is appended so extracted names reflect the
                    // range.
                    opt.setOverrideName(SequenceExtractionUtilities.getExtractionName("extraction", selection.getAnnotation() == null ? null : selection.getAnnotation().getName(), curSeq.getName(), false)
                            + (selection.getAnnotation() != null ? "" : (" - bases "+(seqSelection.getMin() + 1)+" - "+(seqSelection.getMaxInclusive() + 1))));
                    curSeq = SequenceExtractionUtilities.extract(curSeq, opt);
                }
                return curSeq;
            }

            @Override
            public int size() {
                return intervalCount;
            }
        };
    }

    /**
     * Creates a sub selection returning a SequenceSelectionWithDocuments containing the sequences at the specified indexes.
     *
     * @param intervalsToKeep The <b>0-based</b> indices of intervals to keep.  If no intervals remain, pass in <code>new int[0]</code>.
     * @return new Selection with only the sequences at the specified indices.
     */
    public SequenceSelectionWithDocuments subSelection(final int ... intervalsToKeep) {
        // An empty argument must be handled first, because the code below reads the first kept
        // interval.
        try {
            if (intervalsToKeep.length == 0) {
                return new SequenceSelectionWithDocuments(Collections.<AnnotatedPluginDocument>emptyList(), new SequenceSelection()); //special case to allow an empty Selection to be made
            }
        } catch (DocumentOperationException e) {
            throw new RuntimeException("Impossible; an empty list is passed to this constructor, which only throws a DOE when its " +
                    "retrieving a plugin document. But we gave it an empty list.", e);
        }
        // Intervals are kept in the requested order; a repeated index keeps a duplicate interval
        // and an out-of-range one throws.
        List<SelectionInterval> newSeqIntervals = new ArrayList<SelectionInterval>(intervalsToKeep.length);
        for(int intervalToKeep : intervalsToKeep) {
            newSeqIntervals.add(selection.getIntervals(true).get(intervalToKeep));
        }
        // The first kept interval fixes the sequence type used to pick which count field is read;
        // the assert below checks the rest only when assertions are enabled.
        SequenceType seqType = newSeqIntervals.get(0).getSequenceIndex().getSequenceType();
        // Positions in newDocuments are the new document indexes, and each value is the old index
        // passed to the private constructor.
        List<Integer> newDocuments = new LinkedList<Integer>(); //maps the new document indices to the old ones
        List<SelectionInterval> newIntervals = new LinkedList<SelectionInterval>();
        // Entry k holds where document k's alignment or sequence numbering starts in the new
        // selection, so these lists stay one longer than newDocuments and getLast is the running
        // total.
        LinkedList<Integer> newAlignmentIndices = new LinkedList<Integer>();
        LinkedList<Integer> newSequenceIndices = new LinkedList<Integer>();
        newAlignmentIndices.add(0);
        newSequenceIndices.add(0);
        for (SelectionInterval interval : newSeqIntervals) {
            SequenceIndex index = interval.getSequenceIndex();
            assert index.getSequenceType() == seqType;

            // Splits the selection-wide index into the old document position and the sequence
            // index within that document.
            DocumentIndexAndSequenceIndex docAndSeqIndex = index.locateDocument(documents);
            int newDocIndex = docAndSeqIndex.getDocumentIndex();
            AnnotatedPluginDocument document = documents.get(docAndSeqIndex.getDocumentIndex());
            int oldSeqIndex = docAndSeqIndex.getSequenceIndex().getSequenceIndex();

            //We need to deal with two cases, docs we've already got and ones we haven't.
            int indexOfDoc = newDocuments.indexOf(newDocIndex);
            // indexOfDoc is the document's position in the new list, which is also its offset
            // entry.
            if (newDocuments.contains(docAndSeqIndex.getDocumentIndex())) { //we have already dealt with this document.

                // Example: if the first new document is a three-sequence list, offsets become [0,
                // 3]; a later interval at sequence 2 in that list becomes 0 + 2 = 2.
                int newSequenceIndex = (index.getSequenceDocumentType() == SequenceDocumentType.Alignment) ?
                        newAlignmentIndices.get(indexOfDoc) + oldSeqIndex :  newSequenceIndices.get(indexOfDoc) + oldSeqIndex;

                // Only the sequence index is renumbered; the residue range is copied unchanged.
                newIntervals.add(new SelectionInterval(new SequenceIndex(newSequenceIndex, index.getSequenceType(), index.getSequenceDocumentType()), interval.getFromResidue(), interval.getToResidue()));
            }
            else { // we haven't dealt with this doc before.
                Integer biggestAli = newAlignmentIndices.getLast();
                Integer biggestSeq = newSequenceIndices.getLast();
                // Continuing the example, a single sequence added second gets 3 + 0 = 3, and the
                // sequence offsets grow to [0, 3, 4].
                int newSequenceIndex = (index.getSequenceDocumentType() == SequenceDocumentType.Alignment) ?
                        biggestAli + oldSeqIndex :  biggestSeq + oldSeqIndex;

                newDocuments.add(docAndSeqIndex.getDocumentIndex());
                newIntervals.add(new SelectionInterval(new SequenceIndex(newSequenceIndex, index.getSequenceType(), index.getSequenceDocumentType()), interval.getFromResidue(), interval.getToResidue()));


                // Alignments advance only the alignment offset by their count field; single
                // sequences add one and sequence lists add their count to the sequence offset.
                if (DocumentType.isAlignment(document)) {
                    biggestAli +=  sequenceCount(document, seqType == SequenceType.NUCLEOTIDE ? DocumentField.NUCLEOTIDE_SEQUENCE_COUNT : DocumentField.PROTEIN_SEQUENCE_COUNT);
                }

                if (DocumentType.isSequence(document)) {
                    biggestSeq += 1;
                } else if (DocumentType.isSequenceList(document)) {
                    biggestSeq += sequenceCount(document, seqType == SequenceType.NUCLEOTIDE ? DocumentField.NUCLEOTIDE_SEQUENCE_COUNT : DocumentField.PROTEIN_SEQUENCE_COUNT);
                }

                // Both lists get an entry for every newly added document, even if unchanged, so
                // their positions stay aligned with newDocuments.
                newAlignmentIndices.add(biggestAli);
                newSequenceIndices.add(biggestSeq);

            }
        }
        // The result holds only documents referenced by kept intervals, in order of first use.
        return new SequenceSelectionWithDocuments(newDocuments, documents, pluginDocuments, new SequenceSelection(newIntervals));
    }

    /**
     * Returns null for an empty list and throws if any document's sequence type differs from the
     * first's.
     */
    private static SequenceType sequenceTypeOfDocuments(List<AnnotatedPluginDocument> docs) {
        if (docs.isEmpty()) {
            return null;  //special case
        }
        SequenceType type = sequenceTypeOf(docs.get(0));
        for (AnnotatedPluginDocument curDoc : docs) {
            if (type != sequenceTypeOf(curDoc)) {
                throw new IllegalArgumentException("Documents don't have same sequence type");
            }
        }
        return type;
    }


    /**
     * Lists and alignments are typed by their count fields, so one with both counts positive, or
     * neither, throws.
     */
    private static SequenceType sequenceTypeOf(AnnotatedPluginDocument doc) {
        if (DocumentType.isNucleotideSequence(doc)) {
            return SequenceType.NUCLEOTIDE;
        } else if (DocumentType.isAminoAcidSequence(doc)) {
            return SequenceType.AMINO_ACID;
        }
        else if (DocumentType.isSequenceList(doc) || DocumentType.isAlignment(doc)) {
            boolean hasNucs = sequenceCount(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT) > 0;
            boolean hasAmino = sequenceCount(doc, DocumentField.PROTEIN_SEQUENCE_COUNT) > 0;
            if (hasNucs && hasAmino) {
                throw new IllegalArgumentException("document has both nucleotide and amino acid sequences");
            }
            else if (hasNucs) {
                return SequenceType.NUCLEOTIDE;
            }
            else if (hasAmino) {
                return SequenceType.AMINO_ACID;
            }
            else {
                throw new IllegalArgumentException("document has no sequences");
            }
        }
        else {
            throw new IllegalArgumentException("Document in list was of unsupported type: " + doc);
        }
    }

   
    /**
     * Sequences and sequence lists both map to SequenceDocumentType.Sequence and may be mixed, but
     * mixing either with alignments throws.
     */
    private static SequenceDocumentType documentTypeOfDocuments(List<AnnotatedPluginDocument> docs) {
        if (docs.isEmpty()) {
            return null;  //special case
        }
        SequenceDocumentType type = documentTypeOf(docs.get(0));
        for (AnnotatedPluginDocument curDoc : docs) {
            if (documentTypeOf(curDoc) != type) {
                throw new IllegalArgumentException("Mixed document types");
            }
        }
        return type;
    }


    private static SequenceDocumentType documentTypeOf(AnnotatedPluginDocument doc) {
        if (DocumentType.isSequence(doc) || DocumentType.isSequenceList(doc)) {
            return SequenceDocumentType.Sequence;
        } else if (DocumentType.isAlignment(doc)) {
            return SequenceDocumentType.Alignment;
        } else {
            throw new IllegalArgumentException("Document in list was of unsupported type: " + doc);
        }
    }

    @Override
    public Element toXML() {
        Element root = new Element(XML_ROOT_ELEMENT_NAME);

        //the documents are stored by URN
        Element documentsElement = new Element(XML_DOCUMENTS_ELEMENT);
        for(AnnotatedPluginDocument document : documents) {
            // Each URN becomes one child named "urn", written in list order because the
            // selection's indexes depend on that order.
            documentsElement.addContent(document.getURN().toXML("urn"));
        }
        root.addContent(documentsElement);
        // The selection is written with XMLSerializer.classToXML under the selection element,
        // which the Element constructor reads back with classFromXML.
        root.addContent(XMLSerializer.classToXML(XML_SELECTION_ELEMENT, selection));
        return root;
    }

    /**
     * Documents are looked up by URN before the main constructor runs, which then loads each
     * plugin document.
     */
    public SequenceSelectionWithDocuments(Element rootElement) throws XMLSerializationException, DocumentOperationException {
        this(documentsFromXML(rootElement), (SequenceSelection)XMLSerializer.classFromXML(rootElement.getChild(XML_SELECTION_ELEMENT)));
    }

    private static List<AnnotatedPluginDocument> documentsFromXML(Element rootElement) throws XMLSerializationException {
        Element documentsElement = rootElement.getChild(XML_DOCUMENTS_ELEMENT);
        if(documentsElement == null) {
            // A root lacking the documents element is rejected here rather than yielding an empty
            // document list.
            throw new XMLSerializationException("SequenceSelectionWithDocuments wasn't properly serialized prior to 5.4.4");
        }
        List<Element> elements = documentsElement.getChildren();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(elements.size());
        for (Element element : elements) {
            try {
                // A malformed URN is rethrown as XMLSerializationException with the same message.
                documents.add(DocumentUtilities.getDocumentByURN(URN.fromXML(element)));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
        }
        return documents;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Every field but documents is final and set only in constructors, so an instance cannot
        // be populated after construction.
        throw new UnsupportedOperationException("Use the constructor instead");
    }

    /** @return the number of sequences the document's count field holds (0 if the field has no value) */
    private static int sequenceCount(AnnotatedPluginDocument document, DocumentField countField) {
        // Any non-Number value, including null, counts as 0, which sequenceTypeOf treats as having
        // no sequences of that type.
        Object count = document.getFieldValue(countField);
        return count instanceof Number ? ((Number) count).intValue() : 0;
    }
}
