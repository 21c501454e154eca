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
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * A combination of Sequence Selection and the documents from which the selection points into.
 */
@SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
public class SequenceSelectionWithDocuments implements XMLSerializable {
    private List<AnnotatedPluginDocument> documents;
    private final SequenceSelection selection;

    private final ArrayList<PluginDocument> sequenceDocuments;

    // The selection must be non-null; documents are unwrapped once here so later lookups reuse the
    // same PluginDocument instances.
    public SequenceSelectionWithDocuments(List<AnnotatedPluginDocument> documents, SequenceSelection selection) throws DocumentOperationException {
        this.documents = documents;
        if (selection == null) {
            throw new NullPointerException("Null SequenceSelection is not allowed");
        }
        this.selection = selection;
        sequenceDocuments = new ArrayList<PluginDocument>(documents.size());
        for (AnnotatedPluginDocument apd : documents) {
            sequenceDocuments.add(apd.getDocument());
        }
    }

    public SequenceSelectionWithDocuments(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // The total selection requires all documents to share one sequence type and one document
        // type; an empty list passes null for both.
        this(documents, SequenceSelection.getTotalSelection(documents, sequenceTypeOf(documents), sequenceDocumentTypeOf(documents)));
    }

    // Builds a subset by picking the given indices from parallel lists, keeping documents and
    // their plugin documents aligned by position.
    private SequenceSelectionWithDocuments(List<Integer> documentIndices, List<AnnotatedPluginDocument> allDocuments, List<PluginDocument> allDocuments2, SequenceSelection selection) {
        this.documents = new ArrayList<AnnotatedPluginDocument>(documentIndices.size());
        this.sequenceDocuments = new ArrayList<PluginDocument>(documentIndices.size());

        for (int i : documentIndices) {
            this.documents.add(allDocuments.get(i));
            this.sequenceDocuments.add(allDocuments2.get(i));
        }
        this.selection = selection;
    }

    /**
     * @return the list of documents that this SequenceSelection points into.
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    /**
     * @return the SequenceSelection object associated with this set.
     */
    public SequenceSelection getSequenceSelection() {
        return selection;
    }

    /**
     * Returns the document which contains the interval the {@code i}-th interval in the selection.
     *
     * @param i the index (0-based) of the selection interval to find the document for.
     * @return the document containing the {@code i}-th selection interval.
     */
    public AnnotatedPluginDocument getContainingDocument(int i) {
        SequenceSelection.SelectionInterval selectionInterval = (SequenceSelection.SelectionInterval)selection.getIntervals(true).get(i);
        // Maps the interval's global sequence index back to the document that holds it.
        return documents.get(selectionInterval.getSequenceIndex().getContainingDocumentIndex(documents));
    }

    private List<SequenceDocument> sequences = null;

    /**
     * Returns a list of SequenceDocument objects corresponding to the selected intervals in this set of documents.
     *
     * Each element is either the whole containing sequence, when the interval covers all of it, or the
     * extracted selected region of that sequence.
     *
     * @return the sequences of this set corresponding to the selected intervals this set of documents.
     */
    public List<SequenceDocument> getSequences() {
        if (sequences != null) {
            return sequences;
        }
        final int size = selection.getIntervalCount();
        // The list is created once and cached; elements are built on each get and not stored.
        sequences = new AbstractList<SequenceDocument>() {

            @Override
            public synchronized SequenceDocument get(int index) {
                SelectionInterval interval = (SelectionInterval)selection.getIntervals(true).get(index);
                SequenceIndex sequenceIndex = interval.getSequenceIndex();
                SequenceDocument containingSequence = sequenceIndex.getSequenceFromPluginDocuments(sequenceDocuments);

                Interval currentInterval = interval.getIntervalInSequence(documents, containingSequence);
                // An interval covering the whole sequence returns the containing sequence itself
                // rather than a copy.
                if (currentInterval.getMin() == 0 && currentInterval.getMaxExclusive() == containingSequence.getSequenceLength()) {
                    return containingSequence;
                }

                // Extraction uses 1-based inclusive bounds; e.g. 0-based interval 4..9 becomes
                // 5..10.
                ExtractionOptions extractionOptions = new ExtractionOptions(1 + currentInterval.getMin(), 1 + currentInterval.getMaxInclusive());

                return SequenceExtractionUtilities.extract(containingSequence, extractionOptions);
            }

            @Override
            public int size() {
                return size;
            }
        };
        return sequences;
    }

    /**
     * Returns the sub-list of this selection specified by {@code indices}.  The indices point into
     * the list of selection intervals.
     *
     * For example, {@code subSelection(3, 24, 53)} will return a selection with the
     * selection intervals at indices 3, 24 and 53.
     *
     * @param indices the indices to pick out of the existing selection.
     * @return the sub-selection.
     */
    public SequenceSelectionWithDocuments subSelection(int... indices) {
        try {
            if (indices.length == 0) {
                // No indices gives an empty selection over no documents.
                return new SequenceSelectionWithDocuments(Collections.<AnnotatedPluginDocument>emptyList(), new SequenceSelection());
            }
        } catch (DocumentOperationException e) {
            // Impossible; an empty list is passed to this constructor, which only throws a DOE when its retrieving a plugin document.
            throw new RuntimeException("Impossible; an empty list is passed to this constructor, which only throws a DOE when its retrieving a plugin document. But we gave it an empty list.", e);
        }
        List<SelectionInterval>  subSelectionIntervals = new ArrayList<SelectionInterval>(indices.length);
        for (int i : indices) {
            subSelectionIntervals.add((SelectionInterval) selection.getIntervals(true).get(i));
        }

        // The first interval's type is taken as the type of the whole sub-selection.
        SequenceType sequenceType = subSelectionIntervals.get(0).getSequenceIndex().getSequenceType();

        // Now that we know which intervals need to be retained, we make a list of document indices
        // that those intervals fall on
        List<Integer> newDocumentIndices = new LinkedList<Integer>();
        List<SelectionInterval> newSubSelection = new LinkedList<SelectionInterval>();
        List<Integer> documentAlignmentOffsets = new LinkedList<Integer>();
        List<Integer> sequenceOffsets = new LinkedList<Integer>();

        // Both of these start at 0
        documentAlignmentOffsets.add(0);
        sequenceOffsets.add(0);
        for (SelectionInterval interval : subSelectionIntervals) {
            SequenceIndex sequenceIndex = interval.getSequenceIndex();
            assert sequenceIndex.getSequenceType() == sequenceType;

            SequenceIndex.DocumentIndexAndSequenceIndex index = sequenceIndex.getDocumentIndexAndSequenceIndex(documents);
            int documentIndex = index.getDocumentIndex();
            AnnotatedPluginDocument doc = documents.get(index.getDocumentIndex());
            int offsetIntoDocument = index.getSequenceIndex().getSequenceIndex();

            int indexOfDocumentIndex = newDocumentIndices.indexOf(documentIndex);
            if (newDocumentIndices.contains(index.getDocumentIndex())) {
                int indexOfExistingDocument = indexOfDocumentIndex;

                int existingOffset;
                if(sequenceIndex.getSequenceDocumentType() == SequenceDocumentType.Alignment) {
                    // A document seen before reuses the offset recorded when it was first added.
                    existingOffset = documentAlignmentOffsets.get(indexOfExistingDocument) + offsetIntoDocument;
                } else {
                    existingOffset = sequenceOffsets.get(indexOfExistingDocument) + offsetIntoDocument;
                }
                SequenceIndex sequenceIndex1 = new SequenceIndex(existingOffset, sequenceIndex.getSequenceType(), sequenceIndex.getSequenceDocumentType());
                SelectionInterval selectionInterval = new SelectionInterval(sequenceIndex1, interval.getFromResidue(), interval.getToResidue());

                newSubSelection.add(selectionInterval);
            } else {
                // A new document's offset is the running total after the documents before it, and
                // the total then grows by its sequence count.
                Integer lastDocumentOffset = documentAlignmentOffsets.get(documentAlignmentOffsets.size() - 1);
                Integer lastSequenceOffset = sequenceOffsets.get(sequenceOffsets.size() - 1);

                newDocumentIndices.add(index.getDocumentIndex());
                int newOffset = sequenceIndex.getSequenceDocumentType() == SequenceDocumentType.Alignment ? lastDocumentOffset + offsetIntoDocument : lastSequenceOffset + offsetIntoDocument;
                SequenceIndex newSubSequenceIndex = new SequenceIndex(newOffset, sequenceIndex.getSequenceType(), sequenceIndex.getSequenceDocumentType());
                SelectionInterval selectionInterval1 = new SelectionInterval(newSubSequenceIndex, interval.getFromResidue(), interval.getToResidue());

                newSubSelection.add(selectionInterval1);

                if (DocumentType.isAlignment(doc)) {
                    lastDocumentOffset += SequenceSelection.getSequenceCount(doc, sequenceType == SequenceType.NUCLEOTIDE ? DocumentField.NUCLEOTIDE_SEQUENCE_COUNT : DocumentField.PROTEIN_SEQUENCE_COUNT);
                }
                if (DocumentType.isSequence(doc)) {
                    // A single sequence document adds one; a sequence list adds its count of the
                    // chosen sequence type.
                    lastSequenceOffset++;
                } else if(DocumentType.isSequenceList(doc)) {
                    lastSequenceOffset += SequenceSelection.getSequenceCount(doc, sequenceType == SequenceType.NUCLEOTIDE ? DocumentField.NUCLEOTIDE_SEQUENCE_COUNT : DocumentField.PROTEIN_SEQUENCE_COUNT);
                }

                documentAlignmentOffsets.add(lastDocumentOffset);
                sequenceOffsets.add(lastSequenceOffset);
                
            }
        }

        SequenceSelection newSelection = new SequenceSelection(newSubSelection);
        return new SequenceSelectionWithDocuments(newDocumentIndices, documents,  sequenceDocuments, newSelection);
    }

    /**
     * Returns the SequenceType if all documents supplied have the same SequenceType.
     *
     * @param documents A list of documents that are sequences, sequence lists or alignments.
     * @return the SequenceType.
     * @throws IllegalArgumentException if the context contains mixed sequence types, or the documents contain
     * no sequences or both nucleotide and amino acid sequences.
     */
    private static SequenceType sequenceTypeOf(List<AnnotatedPluginDocument> documents) {
        // Empty input gives null rather than throwing, which feeds the total-selection
        // constructor.
        if (documents.isEmpty()) {
            return null;
        }

        SequenceType sequenceType = sequenceTypeOf(documents.get(0));
        for(AnnotatedPluginDocument apd : documents) {
            if(sequenceType != sequenceTypeOf(apd)) {
                throw new IllegalArgumentException("Documents don't have same sequence type");
            }
        }

        return sequenceType;
    }

    /**
     * Returns the SequenceType for this document.
     *
     * @param document A document that is a sequence, sequence list or alignment.
     * @return the SequenceType.
     * @throws IllegalArgumentException if the document contains mixed sequence types
     */
    private static SequenceType sequenceTypeOf(AnnotatedPluginDocument document) {
        if (DocumentType.isNucleotideSequence(document)) {
            return SequenceType.NUCLEOTIDE;
        } else if (DocumentType.isAminoAcidSequence(document)) {
            return SequenceType.AMINO_ACID;
        } else if (DocumentType.isSequenceList(document) || DocumentType.isAlignment(document)) {
            // Lists and alignments are typed by their stored sequence counts; mixed or zero counts
            // throw.
            boolean hasNucleotideSequences = SequenceSelection.getSequenceCount(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT) > 0;
            boolean hasAminoAcidSequences = SequenceSelection.getSequenceCount(document, DocumentField.PROTEIN_SEQUENCE_COUNT) > 0;
            
            if(hasNucleotideSequences && hasAminoAcidSequences) {
                throw new IllegalArgumentException("document has both nucleotide and amino acid sequences");
            } else if(hasNucleotideSequences) {
                return SequenceType.NUCLEOTIDE;
            } else if(hasAminoAcidSequences) {
                return SequenceType.AMINO_ACID;
            }

            throw new IllegalArgumentException("document has no sequences");
        }
        throw new IllegalArgumentException("Document in list was of unsupported type: " + document);
    }

    /**
     * Returns the SequenceDocumentType if all the documents supplied have the same type.
     *
     * @param documents list of documents of either type Alignment or Sequence
     * @return the SequenceDocumentType
     * @throws IllegalArgumentException if the context contains mixed document types.
     */
    private static SequenceSelection.SequenceDocumentType sequenceDocumentTypeOf(List<AnnotatedPluginDocument> documents) {
        if (documents.isEmpty()) {
            return null;
        }
        SequenceSelection.SequenceDocumentType sequenceDocumentType = sequenceDocumentTypeOf(documents.get(0));
        for(AnnotatedPluginDocument apd : documents) {
            if(sequenceDocumentTypeOf(apd) != sequenceDocumentType) {
                throw new IllegalArgumentException("Mixed document types");
            }
        }
        return sequenceDocumentType;
    }


    /**
     * Returns the SequenceDocumentType for this document.
     *
     * @param document document of type alignment or sequence
     * @return the SequenceDocumentType
     * @throws IllegalArgumentException if the document doesn't have a type string which is of Sequence or Alignment type.
     */
    private static SequenceSelection.SequenceDocumentType sequenceDocumentTypeOf(AnnotatedPluginDocument document) {
        if (DocumentType.isSequence(document)) {
            return SequenceSelection.SequenceDocumentType.Sequence;
        } else if (DocumentType.isSequenceList(document)) {
            return SequenceSelection.SequenceDocumentType.Sequence;
        } else if (DocumentType.isAlignment(document)) {
            return SequenceSelection.SequenceDocumentType.Alignment;
        }
        throw new IllegalArgumentException("Document in list was of unsupported type: " + document);
    }

    public Element toXML() {
        // Documents are stored by URN only and looked up again when read back.
        Element root = new Element("XMLSerialisableRootElement");
        Element docs = new Element("documentsElement");

        for (AnnotatedPluginDocument doc : documents) {
            docs.addContent(doc.getURN().toXML("urn"));
        }
        root.addContent(docs);
        root.addContent(XMLSerializer.classToXML("selectionElement", selection));
        return root;
    }

    public SequenceSelectionWithDocuments(Element element) throws XMLSerializationException, DocumentOperationException {
        this(documentsFromXML(element), (SequenceSelection) XMLSerializer.classFromXML(element.getChild("selectionElement")));
    }

    // Each URN is resolved through DocumentUtilities; a malformed one is reported as an
    // XMLSerializationException.
    private static List<AnnotatedPluginDocument> documentsFromXML(Element element) throws XMLSerializationException {
        List urnElements = element.getChild("documentsElement").getChildren();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(urnElements.size());
        for (Object o : urnElements) {
            Element urnElement = (Element) o;
            try {
                documents.add(DocumentUtilities.getDocumentByURN(URN.fromXML(urnElement)));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
        }
        return documents;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Instances are rebuilt through the Element constructor, so in-place deserialization is
        // refused.
        throw new UnsupportedOperationException("Use the constructor instead");
    }


}
