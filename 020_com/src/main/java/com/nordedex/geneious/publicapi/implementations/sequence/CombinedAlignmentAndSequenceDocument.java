/*
 * Presents one sequence document and one alignment document as a single document that is both an
 * alignment and an editable sequence. Sequence calls go to the wrapped sequence document and
 * alignment calls to the wrapped alignment document. Name, URN, creation date, description and
 * displayable fields are merged, with one side given precedence by a flag fixed at construction or
 * by fromXML. Instances built with the no-argument constructor hold null wrapped documents until
 * fromXML fills them, so a delegating call before that throws NullPointerException.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.Sequence;

import org.jdom.Element;

public abstract class CombinedAlignmentAndSequenceDocument extends SequenceAlignmentDocument implements EditableSequenceDocument {

    /**
     * Receives every sequence-level call; setSharedPropertySource rejects a null value both after
     * construction and after fromXML.
     */
    private EditableSequenceDocument sequenceDocument;
    private SequenceAlignmentDocument alignmentDocument;
    /**
     * Read by pickPreferred and written by toXML; it always matches the choice of primaryDocument
     * because setSharedPropertySource sets all three together.
     */
    private boolean obtainSharedPropertiesFromSequence;
    /**
     * Returned by showSequenceView and written as the showSequenceView attribute by toXML.
     */
    private boolean sequenceView;

    /**
     * The primary document's displayable fields and field values win in getDisplayableFields and
     * getFieldValue, and the secondary fills in the rest. They are set only through
     * setSharedPropertySource, so they are always the two wrapped documents in the chosen order.
     */
    private PluginDocument primaryDocument, secondaryDocument;

    /**
     * Construct given two documents to combine (one sequence and the other an alignment) and which to prefer when their properties differ (eg. should the displayed Name be
     * taken from the sequence or the alignment.
     *
     * @param sequenceDocument                  The document which has a sequence as its main data
     * @param alignmentDocument                 The document which has an alignment as its main data
     * @param obtainSharedPropertiesFromSequence
     *                                          Whether fields that are shared by both (such as name) to give precedence to the
     * values in the sequence document, or the alignment document
     * @param sequenceView                      whether the sequence view should be shown initially when opening the combined document
     */
    protected CombinedAlignmentAndSequenceDocument(EditableSequenceDocument sequenceDocument, SequenceAlignmentDocument alignmentDocument,
                                         boolean obtainSharedPropertiesFromSequence, boolean sequenceView) {
        // The fields must be assigned before setSharedPropertySource runs, because it checks them
        // for null and derives primary and secondary from them; a null argument ends construction
        // with IllegalStateException.
        this.sequenceDocument = sequenceDocument;
        this.alignmentDocument = alignmentDocument;
        this.sequenceView = sequenceView;

        setSharedPropertySource(obtainSharedPropertiesFromSequence);
    }

    /**
     * The constructor and fromXML both call this, so each path validates the wrapped documents and
     * sets primary, secondary and the preference flag together. For example, passing false makes
     * the alignment primary and the sequence secondary.
     */
    private void setSharedPropertySource(boolean obtainSharedPropertiesFromSequence) {
        if(sequenceDocument == null) {
            throw new IllegalStateException("sequenceDocument must not be null");    
        }
        if(alignmentDocument == null) {
            throw new IllegalStateException("alignmentDocument must not be null");
        }

        this.primaryDocument = obtainSharedPropertiesFromSequence ? sequenceDocument : alignmentDocument;
        this.secondaryDocument = obtainSharedPropertiesFromSequence ? alignmentDocument : sequenceDocument;
        this.obtainSharedPropertiesFromSequence = obtainSharedPropertiesFromSequence;
    }

    /**
     * Leaves both documents null and both flags false; fromXML must run before the object is used.
     */
    protected CombinedAlignmentAndSequenceDocument() {
        // no-op for serializable
    }

    /**
     * Does the document prefer the sequence view by default (as opposed to the alignment view)
     *
     * @return  true if this document prefers to show the sequence by default
     */
    public boolean showSequenceView() {
        return sequenceView;
    }

    /**
     * @return the sequence document
     */
    public EditableSequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    /**
     * @return the alignment document
     */
    public SequenceAlignmentDocument getAlignmentDocument() {
        return alignmentDocument;
    }

    /**
     * @return a HTML string, describing the document.
     */
    @Override
    public String toHTML() {
        // The alignment description always comes first, whatever the shared-property preference.
        return alignmentDocument.toHTML() + "<br><br>" + sequenceDocument.toHTML();
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        // Keeps all primary fields in order, then each secondary field whose code the primary list
        // lacks. For example, primary codes [name, length] and secondary codes [name, count] give
        // [name from primary, length, count]. Duplicates within the secondary list are kept, since
        // only the primary list is searched.
        List<DocumentField> prim = primaryDocument.getDisplayableFields();
        List<DocumentField> sec = secondaryDocument.getDisplayableFields();
        List<DocumentField> res = new ArrayList<DocumentField>(prim);

        for(DocumentField field : sec) {
            if(!containsFieldCode(prim, field.getCode())) {
                res.add(field);
            }
        }

        return res;
    }

    /**
     * Linear scan comparing codes with equals, so a field whose getCode returns null throws
     * NullPointerException.
     */
    private boolean containsFieldCode(List<DocumentField> fields, String fieldCode) {
        for(DocumentField field : fields) {
            if(field.getCode().equals(fieldCode)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        // A document that declares the code among its displayable fields answers even with a null
        // value. Only when neither declares it does the lookup fall back to the first non-null
        // value, primary first. For example, if the primary lists 'name' but returns null for it,
        // null is returned without asking the secondary.
        if(containsFieldCode(primaryDocument.getDisplayableFields(), fieldCode)) {
            return primaryDocument.getFieldValue(fieldCode);
        }
        if(containsFieldCode(secondaryDocument.getDisplayableFields(), fieldCode)) {
            return secondaryDocument.getFieldValue(fieldCode);
        }
        Object primVal = primaryDocument.getFieldValue(fieldCode);
        if(primVal != null) {
            return primVal;
        }
        return secondaryDocument.getFieldValue(fieldCode);
    }

    /**
     * When both values are present the preference flag decides; otherwise whichever is non-null
     * wins regardless of the flag, and two nulls give null. For example, a sequence name 'A' and a
     * null alignment name give 'A' even when the alignment is preferred.
     */
    private <T> T pickPreferred(T sequenceVal, T alignmentVal) {
        if(sequenceVal != null && alignmentVal != null) {
            return obtainSharedPropertiesFromSequence ? sequenceVal : alignmentVal;
        }
        return sequenceVal != null ? sequenceVal : alignmentVal;
    }

    @Override
    public String getName() {
        return pickPreferred(sequenceDocument.getName(), alignmentDocument.getName());
    }

    @Override
    public URN getURN() {
        return pickPreferred(sequenceDocument.getURN(), alignmentDocument.getURN());
    }

    @Override
    public Date getCreationDate() {
        return pickPreferred(sequenceDocument.getCreationDate(), alignmentDocument.getCreationDate());
    }

    @Override
    public String getDescription() {
        return pickPreferred(sequenceDocument.getDescription(), alignmentDocument.getDescription());
    }

    /**
     * Obtain XML representing this object.
     *
     * @return an XML document object that can be saved.
     */
    public Element toXML() {
        // The child names 'sequence' and 'alignment' and both attribute names must match what
        // fromXML reads. Flags are written only when true, and fromXML reads a missing attribute
        // as false.
        Element toRet = new Element("XMLSerialisableRootElement");
        toRet.addContent(XMLSerializer.classToXML("sequence",sequenceDocument));
        toRet.addContent(XMLSerializer.classToXML("alignment",alignmentDocument));
        if(obtainSharedPropertiesFromSequence) {
            toRet.setAttribute("obtainSharedPropertiesFromSequence", "true");
        }
        if(sequenceView) {
            toRet.setAttribute("showSequenceView", "true");
        }

        return toRet;
    }

    /**
     * Form this object based on XML.
     *
     * @param element element of xml.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        // Each wrapped document is rebuilt through XMLSerializer from its named child; if either
        // comes back null, setSharedPropertySource throws IllegalStateException. The preference is
        // applied last, after both documents are assigned, as in the constructor.
        sequenceDocument = (EditableSequenceDocument) XMLSerializer.classFromXML(element.getChild("sequence"), EditableSequenceDocument.class);
        alignmentDocument = (SequenceAlignmentDocument) XMLSerializer.classFromXML(element.getChild("alignment"), SequenceAlignmentDocument.class);
        sequenceView = "true".equals(element.getAttributeValue("showSequenceView"));
        setSharedPropertySource("true".equals(element.getAttributeValue("obtainSharedPropertiesFromSequence")));
    }


    //---------- Methods dealing with sequences---------

    public String getSequenceString() {
        // From here the EditableSequenceDocument methods act only on the wrapped sequence
        // document, not on any row of the alignment.
        return sequenceDocument.getSequenceString();
    }

    public int getSequenceLength() {
        return sequenceDocument.getSequenceLength();
    }

    public SequenceCharSequence getCharSequence() {
        return sequenceDocument.getCharSequence();
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return sequenceDocument.getSequenceAnnotations();
    }

    public boolean isCircular() {
        return sequenceDocument.isCircular();
    }

    /**
     * Any exception thrown by the wrapped sequence document passes through unchanged.
     */
    public void setSequenceAndAnnotations(CharSequence charSequence, List<SequenceAnnotation> annotations) throws UnsupportedOperationException {
        sequenceDocument.setSequenceAndAnnotations(charSequence, annotations);
    }

    /**
     * This single-argument overload changes the wrapped sequence's annotations, whereas
     * setAnnotations(row, annotations, flag) further down changes an alignment row.
     */
    public void setAnnotations(List<SequenceAnnotation> annotations) {
        sequenceDocument.setAnnotations(annotations);
    }

    public void setCircular(boolean circular) {
        sequenceDocument.setCircular(circular);
    }

    //---------methods dealing with alignments ------

    @Override
    public int getNumberOfSequences() {
        // From here alignment methods delegate to the wrapped alignment document, and row indices
        // are that alignment's rows.
        return alignmentDocument.getNumberOfSequences();
    }

    @Override
    public SequenceDocument getSequence(int sequenceNumber) {
        return alignmentDocument.getSequence(sequenceNumber);
    }

    @Override
    public List<SequenceDocument> getSequences() {
        return alignmentDocument.getSequences();
    }

    @Override
    public AnnotatedPluginDocument getReferencedDocument(int index) {
        return alignmentDocument.getReferencedDocument(index);
    }

    @Override
    public ReferencedSequence getReferencedSequence(int index) {
        return alignmentDocument.getReferencedSequence(index);
    }

    @Override
    public int getContigReferenceSequenceIndex() {
        return alignmentDocument.getContigReferenceSequenceIndex();
    }

    @Override
    public boolean setReferencedSequence(int row, ReferencedSequence toSet) {
        return alignmentDocument.setReferencedSequence(row, toSet);
    }

    @Override
    public boolean isReferencedDocumentReversed(int index) {
        return alignmentDocument.isReferencedDocumentReversed(index);
    }

    @Override
    public boolean isEditable() {
        // Editability reflects only the alignment; the wrapped sequence document is not consulted.
        return alignmentDocument.isEditable();
    }

    @Override
    public void reorderSequences(int[] newOrder) {
        alignmentDocument.reorderSequences(newOrder);
    }

    @Override
    public void removeSequence(int row) {
        alignmentDocument.removeSequence(row);
    }

    @Override
    public boolean canAddAndRemoveSequences()
    {
        return alignmentDocument.canAddAndRemoveSequences();
    }

    @Override
    public void addSequence(SequenceDocument sequence) {
        alignmentDocument.addSequence(sequence);
    }

    @Override
    public void updateSequence(int row, CharSequence newSequence, List<SequenceAnnotation> newSequenceAnnotations, NucleotideGraph newGraph, boolean fireEvent) {
        alignmentDocument.updateSequence(row, newSequence, newSequenceAnnotations, newGraph, fireEvent);
    }

    @Override
    public boolean setReferencedDocument(int i, AnnotatedPluginDocument annotatedPluginDocument) {
        return alignmentDocument.setReferencedDocument(i, annotatedPluginDocument);
    }

    @Override
    public Alignment asJeblAlignment(boolean addReferenceSequenceIfPresent) {
        return alignmentDocument.asJeblAlignment(addReferenceSequenceIfPresent);
    }

    @Override
    public Sequence getSequenceAsJeblSequence(int row) {
        return alignmentDocument.getSequenceAsJeblSequence(row);
    }

    @Override
    public boolean isContig() {
        return alignmentDocument.isContig();
    }

    @Override
    public boolean canSetSequenceNames() {
        return alignmentDocument.canSetSequenceNames();
    }

    @Override
    public void setSequenceName(int row, String sequenceName, boolean allowClearingOfFormationAlgorithm) {
        alignmentDocument.setSequenceName(row, sequenceName, allowClearingOfFormationAlgorithm);
    }

    @Override
    public boolean isFreeEndGapAlignment() {
        return alignmentDocument.isFreeEndGapAlignment();
    }

    @Override
    public boolean canSetAnnotations() {
        return alignmentDocument.canSetAnnotations();
    }

    @Override
    public void setAnnotations(int row, List<SequenceAnnotation> annotations, boolean allowClearingOfFormationAlgorithm) {
        alignmentDocument.setAnnotations(row, annotations, allowClearingOfFormationAlgorithm);
    }

    @Override
    public boolean canSetAnnotationsOnConsensus() {
        return alignmentDocument.canSetAnnotationsOnConsensus();
    }

    @Override
    public List<SequenceAnnotation> getAnnotationsOnConsensus() {
        return alignmentDocument.getAnnotationsOnConsensus();
    }

    @Override
    public void setAnnotationsOnConsensus(List<SequenceAnnotation> consensusAnnotations) {
        alignmentDocument.setAnnotationsOnConsensus(consensusAnnotations);
    }
}
