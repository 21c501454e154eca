/*
 * Presents one sequence and one alignment as a single document that is both an alignment and an
 * editable sequence. Sequence reads and edits go to the embedded sequence document, and alignment
 * reads and edits go to the embedded alignment document. Shared properties such as fields, name
 * and description are merged, and the preferSequence flag decides which side wins when both supply
 * a value. The constructor or fromXML must run configure before any merged property is read,
 * because configure sets the preferred and secondary documents. toHTML joins both HTML texts and
 * trims them to a fixed size cap.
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.Sequence;

import org.jdom.Element;

public abstract class CombinedAlignmentAndSequenceDocument extends SequenceAlignmentDocument implements EditableSequenceDocument {
    private EditableSequenceDocument sequenceDocument;
    private SequenceAlignmentDocument alignmentDocument;
    private boolean preferSequence;
    /**
     * Only reported by showSequenceView and stored in XML; the delegating methods here do not read
     * it.
     */
    private boolean sequenceView;
    /**
     * Set only by configure. When preferSequence is true it holds the sequence document, otherwise
     * the alignment document, and secondaryDocument holds the other one; the two are never the
     * same role.
     */
    private PluginDocument preferredDocument;
    private PluginDocument secondaryDocument;

    /**
     * sequenceView is assigned here, but the preference flag is stored by configure after both
     * documents are present. Because configure throws IllegalStateException when either document
     * is null, a null argument makes construction fail.
     */
    protected CombinedAlignmentAndSequenceDocument(EditableSequenceDocument sequenceDocument, SequenceAlignmentDocument alignmentDocument, boolean preferSequence, boolean sequenceView) {
        this.sequenceDocument = sequenceDocument;
        this.alignmentDocument = alignmentDocument;
        this.sequenceView = sequenceView;
        configure(preferSequence);
    }

    private void configure(boolean preferSequence) {
        if (sequenceDocument == null) {
            throw new IllegalStateException("sequenceDocument must not be null");
        }
        if (alignmentDocument == null) {
            throw new IllegalStateException("alignmentDocument must not be null");
        }
        // The same flag drives both assignments, so preferred and secondary always swap together.
        // For example, preferSequence false makes the alignment win field clashes, while the
        // sequence only fills gaps.
        preferredDocument = preferSequence ? sequenceDocument : alignmentDocument;
        secondaryDocument = preferSequence ? alignmentDocument : sequenceDocument;
        this.preferSequence = preferSequence;
    }

    /**
     * Leaves both documents and the preferred and secondary references null. getName,
     * getDisplayableFields and the delegating methods need fromXML to run first.
     */
    protected CombinedAlignmentAndSequenceDocument() {
        //needed for serialization
    }

    public boolean showSequenceView() {
        return sequenceView;
    }

    /**
     * @return The <code>EditableSequenceDocument</code> stored by this <code>CombinedAlignmentAndSequenceDocument</code>
     */
    public EditableSequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    /**
     * @return The <code>SequenceAlignmentDocument</code> stored by this <code>CombinedAlignmentAndSequenceDocument</code>
     */
    public SequenceAlignmentDocument getAlignmentDocument() {
        return alignmentDocument;
    }

    @Override
    public String toHTML() {
        // The alignment text comes first and the sequence text second, joined with the separator
        // by combine.
        return HtmlText.combine(alignmentDocument.toHTML(), sequenceDocument.toHTML());
    }

    static class HtmlText {
        static final String SEPARATOR = "<br><br>";

        /**
         * maxCombinedLength is 70000 minus the 8 characters of the separator, which is 69992, and
         * half of that is 34996. With alignment 10000 and protein 65000, the total of 75008 is
         * over 70000. The alignment is short, so the protein is trimmed with a limit of 69992 -
         * 10000 = 59992. With 40000 and 50000, neither text is short, so each is trimmed with a
         * limit of 34996.
         */
        static String combine(String alignment, String protein) {
            // 70000 is the maximum length of the combined HTML
            if(alignment.length() + SEPARATOR.length() + protein.length() > 70000) {
                // At least one of them is large enough that one needs to be trimmed.
                if(isShort(alignment)) {
                    protein = trimToRemainingLimit(alignment, protein);
                }
                else if(isShort(protein)) {
                    alignment = trimToRemainingLimit(protein, alignment);
                }
                else {
                    protein = trimToHalfLimit(protein);
                    alignment = trimToHalfLimit(alignment);
                }
            }
            return alignment + SEPARATOR + protein;
        }

        private static String trimToHalfLimit(String protein) {
            // Used on both texts when neither is short. Two halves plus the separator come to at
            // most 34996 * 2 + 8 = 70000.
            return StringUtilities.trimToLength(protein, maxCombinedLength() / 2, true);
        }

        private static String trimToRemainingLimit(String alignment, String protein) {
            // The first argument is the text kept whole. Its length is subtracted from the cap so
            // that the second text fills only the space that is left.
            return StringUtilities.trimToLength(protein, maxCombinedLength() - alignment.length(), true);
        }

        private static int maxCombinedLength() {
            return 70000 - SEPARATOR.length();
        }

        private static boolean isShort(String text) {
            return text.length() < maxCombinedLength() / 2;
        }
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        // The preferred document's fields come first, in their own order. Each secondary field
        // follows only if its code is not already present. If both documents list a field with the
        // same code, only the preferred one's DocumentField appears.
        List<DocumentField> primaryProperties = preferredDocument.getDisplayableFields();
        List<DocumentField> secondaryProperties = secondaryDocument.getDisplayableFields();
        List<DocumentField> retVal = new ArrayList<DocumentField>(primaryProperties);
        for (DocumentField field : secondaryProperties) {
            if (!containsFieldCode(primaryProperties, field.getCode())) {
                retVal.add(field);
            }
        }
        return retVal;
    }

    /**
     * Matches by code string with equals, not by DocumentField identity. The scan is linear and is
     * redone on every call.
     */
    private boolean containsFieldCode(List<DocumentField> fields, String fieldCode) {
        for (DocumentField field : fields) {
            if (field.getCode().equals(fieldCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A field shown by the preferred document is always taken from it, even when its value is
     * null. Otherwise a field shown only by the secondary document is taken from that document. A
     * code neither document displays is asked of the preferred document first, and its null falls
     * through to the secondary document.
     */
    public Object getFieldValue(String fieldCode) {
        if (containsFieldCode(preferredDocument.getDisplayableFields(), fieldCode)) {
            return preferredDocument.getFieldValue(fieldCode);
        }
        if (containsFieldCode(secondaryDocument.getDisplayableFields(), fieldCode)) {
            return secondaryDocument.getFieldValue(fieldCode);
        }
        Object result = preferredDocument.getFieldValue(fieldCode);
        if (result != null) {
            return result;
        }
        return secondaryDocument.getFieldValue(fieldCode);
    }

    /**
     * Picks the 'preferred' value based on this documents settings
     * @param sequenceVal value from sequence
     * @param alignmentVal value from alignment
     * @param <T> type of the values
     * @return the preferred value if both are non-null, otherwise whichever one is non-null
     */
    private <T> T pick(T sequenceVal, T alignmentVal) {
        if(sequenceVal != null && alignmentVal != null) {
            return preferSequence ? sequenceVal : alignmentVal;
        } else if(sequenceVal != null) {
            return sequenceVal;
        } else {
            return alignmentVal;
        }
    }

    /**
     * Name, URN, creation date and description are each resolved by pick. A null on one side falls
     * back to the other side whatever preferSequence says, and both sides being null gives null.
     */
    @Override
    public String getName() {
        return pick(sequenceDocument.getName(), alignmentDocument.getName());
    }

    @Override
    public URN getURN() {
        return pick(sequenceDocument.getURN(), alignmentDocument.getURN());
    }

    @Override
    public Date getCreationDate() {
        return pick(sequenceDocument.getCreationDate(), alignmentDocument.getCreationDate());
    }

    public String getDescription() {
        return pick(sequenceDocument.getDescription(), alignmentDocument.getDescription());
    }

    /**
     * Each flag attribute is written only when it is true. fromXML reads a missing attribute as
     * false, so both flags survive a round trip.
     */
    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        element.addContent(XMLSerializer.classToXML("sequence", sequenceDocument));
        element.addContent(XMLSerializer.classToXML("alignment", alignmentDocument));
        if(preferSequence) {
            element.setAttribute("obtainSharedPropertiesFromSequence", "true");
        }
        if(sequenceView) {
            element.setAttribute("showSequenceView", "true");
        }
        return element;
    }

    /**
     * Restores the embedded sequence and alignment and the display settings from XML.
     * @param element The xml element of the plugindocument
     * @throws XMLSerializationException if there is a problem deserialising
     */
    public void fromXML(Element element) throws XMLSerializationException {
        // Both documents must be restored before configure runs. configure checks them for null
        // and builds the preferred and secondary references from them, so a missing or failed
        // child ends in IllegalStateException.
        sequenceDocument = XMLSerializer.classFromXML(element.getChild("sequence"), EditableSequenceDocument.class);
        alignmentDocument = XMLSerializer.classFromXML(element.getChild("alignment"), SequenceAlignmentDocument.class);
        // Any value other than the exact string "true", including an absent attribute, gives
        // false.
        sequenceView = "true".equals(element.getAttributeValue("showSequenceView"));
        configure("true".equals(element.getAttributeValue("obtainSharedPropertiesFromSequence")));
    }

    /**
     * From here through isCircular, and in the three setters after it, sequence queries and edits
     * go only to the embedded sequence document.
     */
    @Override
    public String getSequenceString() {
        return sequenceDocument.getSequenceString();
    }

    @Override
    public int getSequenceLength() {
        return sequenceDocument.getSequenceLength();
    }

    @Override
    public SequenceCharSequence getCharSequence() {
        return sequenceDocument.getCharSequence();
    }

    @Override
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return sequenceDocument.getSequenceAnnotations();
    }

    @Override
    public boolean isCircular() {
        return sequenceDocument.isCircular();
    }

    @Override
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) throws UnsupportedOperationException {
        sequenceDocument.setSequenceAndAnnotations(sequence, annotations);
    }

    @Override
    public void setAnnotations(List<SequenceAnnotation> annotations) {
        sequenceDocument.setAnnotations(annotations);
    }

    @Override
    public void setCircular(boolean circular) {
        sequenceDocument.setCircular(circular);
    }

    /**
     * From here to the end, every alignment query and edit goes only to the embedded alignment
     * document.
     */
    @Override
    public int getNumberOfSequences() {
        return alignmentDocument.getNumberOfSequences();
    }

    @Override
    public SequenceDocument getSequence(int index) {
        return alignmentDocument.getSequence(index);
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
    public boolean setReferencedSequence(int index, ReferencedSequence referencedSequence){
        return alignmentDocument.setReferencedSequence(index, referencedSequence);
    }

    @Override
    public boolean isReferencedDocumentReversed(int index) {
        return alignmentDocument.isReferencedDocumentReversed(index);
    }

    /**
     * Reports whether the alignment is editable. The sequence setters above do not consult this
     * value.
     */
    @Override
    public boolean isEditable() {
        return alignmentDocument.isEditable();
    }

    @Override
    public void reorderSequences(int[] ordering) {
        alignmentDocument.reorderSequences(ordering);
    }

    @Override
    public void removeSequence(int index) {
        alignmentDocument.removeSequence(index);
    }

    @Override
    public boolean canAddAndRemoveSequences() {
        return alignmentDocument.canAddAndRemoveSequences();
    }

    @Override
    public void addSequence(SequenceDocument sequenceToAdd) {
        alignmentDocument.addSequence(sequenceToAdd);
    }

    @Override
    public void updateSequence(int index, CharSequence sequenceData, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean refreshDocumentNow) {
        alignmentDocument.updateSequence(index, sequenceData, annotations, graph, refreshDocumentNow);
    }

    @Override
    public boolean setReferencedDocument(int i, AnnotatedPluginDocument annotatedPluginDocument) {
        return alignmentDocument.setReferencedDocument(i, annotatedPluginDocument);
    }

    @Override
    public Alignment asJeblAlignment(final boolean forceFullAlignment) {
        return alignmentDocument.asJeblAlignment(forceFullAlignment);
    }

    @Override
    public Sequence getSequenceAsJeblSequence(int seqIndex) {
        return alignmentDocument.getSequenceAsJeblSequence(seqIndex);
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
    public void setSequenceName(int startIndex, String name, boolean updateValueNow) {
        alignmentDocument.setSequenceName(startIndex, name, updateValueNow);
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
    public void setAnnotations(int index, List<SequenceAnnotation> annotations, boolean refreshDocumentNow) {
        alignmentDocument.setAnnotations(index, annotations, refreshDocumentNow);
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
    public void setAnnotationsOnConsensus(List<SequenceAnnotation> limitAnnotationsToFirstSequence) {
        alignmentDocument.setAnnotationsOnConsensus(limitAnnotationsToFirstSequence);
    }
}
